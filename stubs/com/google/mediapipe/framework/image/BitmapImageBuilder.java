/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. No MediaPipe runtime is part
 * of this build: the builder wraps the bitmap in an MPImage.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public MPImage build() {
        return new MPImage(bitmap);
    }
}
