/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. No MediaPipe runtime is part
 * of this build: an MPImage only holds the bitmap it was built from.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage implements AutoCloseable {
    private Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void close() {
        bitmap = null;
    }
}
