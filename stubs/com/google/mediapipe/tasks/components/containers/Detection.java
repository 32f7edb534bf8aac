/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. No MediaPipe runtime is part
 * of this build: one detection: its box and categories.
 */
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;

import java.util.List;

public final class Detection {
    private final RectF boundingBox;
    private final List<Category> categories;

    public Detection(RectF boundingBox, List<Category> categories) {
        this.boundingBox = boundingBox;
        this.categories = categories;
    }

    public RectF boundingBox() {
        return boundingBox;
    }

    public List<Category> categories() {
        return categories;
    }
}
