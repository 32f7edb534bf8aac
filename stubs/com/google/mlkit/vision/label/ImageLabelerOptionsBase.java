/*
 * Stand-in for ML Kit image labeling, which no registry serves here. What both option kinds share.
 */
package com.google.mlkit.vision.label;

public abstract class ImageLabelerOptionsBase {
    final float confidenceThreshold;
    final int maxResultCount;

    protected ImageLabelerOptionsBase(float confidenceThreshold, int maxResultCount) {
        this.confidenceThreshold = confidenceThreshold;
        this.maxResultCount = maxResultCount;
    }
}
