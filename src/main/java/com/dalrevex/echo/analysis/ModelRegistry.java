/*
 * Lazily creates and caches ML Kit text recognizers and image labelers in two fixed 24-slot pools,
 * each guarded by its own lock so OCR and labeling callers never block on the same monitor. A
 * caller passes a worker id, which poolIndex maps to a slot. The first request for a slot builds
 * the client under that pool's lock, and later requests return it without locking. warmUp
 * pre-builds the first four slots of each pool, and closeAll closes and clears every slot so the
 * next request builds a fresh client.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;

import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/** Reusable ML Kit clients with OCR/Visual lane isolation. */
public final class ModelRegistry {
    private static final int OCR_POOL_SIZE = 24;
    private static final int LABEL_POOL_SIZE = 24;
    private static final Object OCR_LOCK = new Object();
    private static final Object LABEL_LOCK = new Object();
    private static final TextRecognizer[] TEXT_RECOGNIZERS = new TextRecognizer[OCR_POOL_SIZE];
    private static final ImageLabeler[] IMAGE_LABELERS = new ImageLabeler[LABEL_POOL_SIZE];

    private ModelRegistry() {}

    public static TextRecognizer textRecognizer(Context context) {
        return textRecognizer(context, 0);
    }

    public static TextRecognizer textRecognizer(Context context, int workerId) {
        // Worker ids 0 and 1 both land in slot 0 (see poolIndex).
        int idx = poolIndex(workerId, OCR_POOL_SIZE);
        TextRecognizer existing = TEXT_RECOGNIZERS[idx];
        // Fast path: a filled slot is returned without taking the lock.
        if (existing != null) return existing;
        synchronized (OCR_LOCK) {
            // Re-check under the lock so two threads racing on an empty slot create only one
            // client.
            if (TEXT_RECOGNIZERS[idx] == null) {
                TEXT_RECOGNIZERS[idx] = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            }
            return TEXT_RECOGNIZERS[idx];
        }
    }

    public static ImageLabeler imageLabeler(Context context) {
        return imageLabeler(context, 0);
    }

    public static ImageLabeler imageLabeler(Context context, int workerId) {
        int idx = poolIndex(workerId, LABEL_POOL_SIZE);
        ImageLabeler existing = IMAGE_LABELERS[idx];
        if (existing != null) return existing;
        synchronized (LABEL_LOCK) {
            // Labels below 0.50 confidence are dropped by the client itself.
            if (IMAGE_LABELERS[idx] == null) {
                IMAGE_LABELERS[idx] = ImageLabeling.getClient(
                        new ImageLabelerOptions.Builder().setConfidenceThreshold(0.50f).build()
                );
            }
            return IMAGE_LABELERS[idx];
        }
    }

    /**
     * Hands out the same monitor that guards recognizer creation and closeAll, so code
     * synchronizing on it is serialized with those.
     */
    public static Object ocrLock() { return OCR_LOCK; }
    public static Object labelLock() { return LABEL_LOCK; }

    public static void warmUp(Context context) {
        // Starts at 1 because ids 1 to 4 map to slots 0 to 3; creation exceptions are swallowed so
        // warm-up cannot fail its caller.
        for (int i = 1; i <= Math.min(4, OCR_POOL_SIZE); i++) {
            try { textRecognizer(context, i); } catch (Exception ignored) {}
        }
        for (int i = 1; i <= Math.min(4, LABEL_POOL_SIZE); i++) {
            try { imageLabeler(context, i); } catch (Exception ignored) {}
        }
    }

    public static void closeAll() {
        synchronized (OCR_LOCK) {
            for (int i = 0; i < TEXT_RECOGNIZERS.length; i++) {
                if (TEXT_RECOGNIZERS[i] != null) {
                    // A failed close is ignored and the slot is still cleared, so a later request
                    // creates a new client instead of reusing a half-closed one.
                    try { TEXT_RECOGNIZERS[i].close(); } catch (Exception ignored) {}
                    TEXT_RECOGNIZERS[i] = null;
                }
            }
        }
        synchronized (LABEL_LOCK) {
            for (int i = 0; i < IMAGE_LABELERS.length; i++) {
                if (IMAGE_LABELERS[i] != null) {
                    try { IMAGE_LABELERS[i].close(); } catch (Exception ignored) {}
                    IMAGE_LABELERS[i] = null;
                }
            }
        }
    }

    /**
     * Worker id n maps to slot (n - 1) mod size, and zero or negative ids count as 0; for example
     * id 25 gives 24 % 24 = 0, sharing slot 0 with ids 0 and 1.
     */
    private static int poolIndex(int workerId, int size) {
        if (size <= 1) return 0;
        int base = workerId > 0 ? workerId - 1 : 0;
        return Math.abs(base) % size;
    }
}
