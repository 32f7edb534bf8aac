/*
 * Stand-in for ML Kit image labeling, which no registry serves here. A general-purpose labeling model is not to be had, so
 * the labeler works out its labels from the image's own pixels by one plain rule: every sampled
 * pixel is named by its colour (black, white and gray by lightness and saturation, else by hue:
 * red, orange, yellow, green, cyan, blue, purple, pink), and each colour name becomes a label whose
 * confidence is its share of the pixels. Labels below the options' confidence threshold are dropped,
 * the rest are returned largest share first, at most the options' result count. The result is a
 * completed Task; an image without a bitmap gives a failed one.
 */
package com.google.mlkit.vision.label;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImageLabeling {
    private static final int SAMPLES_PER_SIDE = 64;

    private ImageLabeling() {
    }

    public static ImageLabeler getClient(ImageLabelerOptionsBase options) {
        return new ColourLabeler(options);
    }

    private static final class ColourLabeler implements ImageLabeler {
        private final ImageLabelerOptionsBase options;

        ColourLabeler(ImageLabelerOptionsBase options) {
            this.options = options;
        }

        @Override
        public Task<List<ImageLabel>> process(InputImage image) {
            Bitmap bitmap = image == null ? null : image.getBitmapInternal();
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                return Tasks.forException(new IllegalArgumentException("The image has no bitmap to label."));
            }
            Map<String, Integer> counts = new LinkedHashMap<>();
            int stepX = Math.max(1, bitmap.getWidth() / SAMPLES_PER_SIDE);
            int stepY = Math.max(1, bitmap.getHeight() / SAMPLES_PER_SIDE);
            int total = 0;
            float[] hsv = new float[3];
            for (int y = 0; y < bitmap.getHeight(); y += stepY) {
                for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                    Color.colorToHSV(bitmap.getPixel(x, y), hsv);
                    counts.merge(colourName(hsv), 1, Integer::sum);
                    total++;
                }
            }
            List<ImageLabel> labels = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                float share = entry.getValue() / (float) total;
                if (share >= options.confidenceThreshold) labels.add(new ImageLabel(entry.getKey(), share));
            }
            labels.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
            if (labels.size() > options.maxResultCount) labels = new ArrayList<>(labels.subList(0, options.maxResultCount));
            return Tasks.forResult(labels);
        }

        @Override
        public void close() {
        }

        private static String colourName(float[] hsv) {
            float hue = hsv[0];
            float saturation = hsv[1];
            float value = hsv[2];
            if (value < 0.2f) return "Black";
            if (saturation < 0.15f) return value > 0.85f ? "White" : "Gray";
            if (hue < 15f || hue >= 345f) return "Red";
            if (hue < 45f) return "Orange";
            if (hue < 70f) return "Yellow";
            if (hue < 160f) return "Green";
            if (hue < 200f) return "Cyan";
            if (hue < 260f) return "Blue";
            if (hue < 300f) return "Purple";
            return "Pink";
        }
    }
}
