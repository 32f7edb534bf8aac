/*
 * Stand-in for ML Kit image labeling, which no registry serves here. Options of a labeler over a local model; the model
 * itself is not read by the stand-in labeler.
 */
package com.google.mlkit.vision.label.custom;

import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

public class CustomImageLabelerOptions extends ImageLabelerOptionsBase {
    private final LocalModel localModel;

    private CustomImageLabelerOptions(Builder builder) {
        super(builder.confidenceThreshold, builder.maxResultCount);
        this.localModel = builder.localModel;
    }

    public static class Builder {
        private final LocalModel localModel;
        private float confidenceThreshold = 0.5f;
        private int maxResultCount = 10;

        public Builder(LocalModel localModel) {
            this.localModel = localModel;
        }

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public Builder setMaxResultCount(int maxResultCount) {
            this.maxResultCount = maxResultCount;
            return this;
        }

        public CustomImageLabelerOptions build() {
            return new CustomImageLabelerOptions(this);
        }
    }
}
