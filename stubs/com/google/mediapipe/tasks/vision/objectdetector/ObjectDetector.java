/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. No MediaPipe runtime is part
 * of this build: the options builder keeps its values, and createFromOptions
 * always throws, so the project's code takes its own fallback path.
 */
package com.google.mediapipe.tasks.vision.objectdetector;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

public final class ObjectDetector implements AutoCloseable {
    private ObjectDetector() {
    }

    /**
     * This stub always throws IllegalStateException, unlike MediaPipe, which builds a detector
     * from the options' model. detect also always throws, and close does nothing.
     */
    public static ObjectDetector createFromOptions(Context context, ObjectDetectorOptions options) {
        throw new IllegalStateException("The MediaPipe runtime is not part of this build; no object detector can be created.");
    }

    public ObjectDetectorResult detect(MPImage image) {
        throw new IllegalStateException("The MediaPipe runtime is not part of this build.");
    }

    @Override
    public void close() {
    }

    public static final class ObjectDetectorOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final int maxResults;
        final float scoreThreshold;

        private ObjectDetectorOptions(Builder builder) {
            this.baseOptions = builder.baseOptions;
            this.runningMode = builder.runningMode;
            this.maxResults = builder.maxResults;
            this.scoreThreshold = builder.scoreThreshold;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            private int maxResults = -1;
            private float scoreThreshold;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                this.runningMode = runningMode;
                return this;
            }

            public Builder setMaxResults(int maxResults) {
                this.maxResults = maxResults;
                return this;
            }

            public Builder setScoreThreshold(float scoreThreshold) {
                this.scoreThreshold = scoreThreshold;
                return this;
            }

            public ObjectDetectorOptions build() {
                return new ObjectDetectorOptions(this);
            }
        }
    }
}
