/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. No MediaPipe runtime is part
 * of this build: one embedding vector.
 */
package com.google.mediapipe.tasks.components.containers;

public final class Embedding {
    private final float[] floatEmbedding;

    public Embedding(float[] floatEmbedding) {
        this.floatEmbedding = floatEmbedding;
    }

    public float[] floatEmbedding() {
        return floatEmbedding;
    }
}
