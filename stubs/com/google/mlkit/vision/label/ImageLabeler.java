/*
 * Stand-in for ML Kit image labeling, which no registry serves here. The labeler a client of ImageLabeling.getClient is.
 */
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface ImageLabeler {
    Task<List<ImageLabel>> process(InputImage image);

    void close();
}
