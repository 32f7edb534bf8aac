/*
 * Stand-in for ML Kit image labeling, which no registry serves here. Options of the general-purpose labeler.
 */
package com.google.mlkit.vision.label.defaults;

import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

public class ImageLabelerOptions extends ImageLabelerOptionsBase {
    private ImageLabelerOptions(float confidenceThreshold) {
        super(confidenceThreshold, Integer.MAX_VALUE);
    }

    public static class Builder {
        private float confidenceThreshold = 0.5f;

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public ImageLabelerOptions build() {
            return new ImageLabelerOptions(confidenceThreshold);
        }
    }
}
