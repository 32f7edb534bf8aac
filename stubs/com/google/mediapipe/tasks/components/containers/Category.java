/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. No MediaPipe runtime is part
 * of this build: a detected category as the object detector result carries it.
 */
package com.google.mediapipe.tasks.components.containers;

public final class Category {
    private final String categoryName;
    private final String displayName;
    private final float score;

    public Category(String categoryName, String displayName, float score) {
        this.categoryName = categoryName;
        this.displayName = displayName;
        this.score = score;
    }

    public String categoryName() {
        return categoryName;
    }

    public String displayName() {
        return displayName;
    }

    public float score() {
        return score;
    }
}
