/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. No MediaPipe runtime is part
 * of this build: the options builder keeps its values, and createFromOptions
 * always throws, so the project's code takes its own fallback path.
 */
package com.google.mediapipe.tasks.vision.imageembedder;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

public final class ImageEmbedder implements AutoCloseable {
    private ImageEmbedder() {
    }

    /**
     * This stub always throws IllegalStateException, unlike MediaPipe, which builds an embedder
     * from the options' model. embed also always throws, and close does nothing.
     */
    public static ImageEmbedder createFromOptions(Context context, ImageEmbedderOptions options) {
        throw new IllegalStateException("The MediaPipe runtime is not part of this build; no image embedder can be created.");
    }

    public ImageEmbedderResult embed(MPImage image) {
        throw new IllegalStateException("The MediaPipe runtime is not part of this build.");
    }

    @Override
    public void close() {
    }

    public static final class ImageEmbedderOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final boolean l2Normalize;
        final boolean quantize;

        private ImageEmbedderOptions(Builder builder) {
            this.baseOptions = builder.baseOptions;
            this.runningMode = builder.runningMode;
            this.l2Normalize = builder.l2Normalize;
            this.quantize = builder.quantize;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            private boolean l2Normalize;
            private boolean quantize;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                this.runningMode = runningMode;
                return this;
            }

            public Builder setL2Normalize(boolean l2Normalize) {
                this.l2Normalize = l2Normalize;
                return this;
            }

            public Builder setQuantize(boolean quantize) {
                this.quantize = quantize;
                return this;
            }

            public ImageEmbedderOptions build() {
                return new ImageEmbedderOptions(this);
            }
        }
    }
}
