/*
 * Reports whether the app's on-device vision models are present and usable by reading their
 * packaged assets and checking the file format. status reads at most 32 MB of an asset and rejects
 * anything under 1024 bytes. It accepts either a zip holding a .tflite or .task entry or a
 * FlatBuffer with TFL3 at bytes 4 to 7, and turns the outcome into a ModelStatus whose available
 * flag is that validity. status caches nothing and re-reads the asset on each call, while
 * assetFingerprint caches its SHA-256-based string in a shared synchronized map. dashboard renders
 * every status plus accelerator lines as a text report.
 */
package com.dalrevex.echo.vision;

import android.content.Context;
import android.os.SystemClock;

import com.dalrevex.echo.analysis.EchoAcceleratorManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class EdgeVisionModelRegistry {
    public static final String IMAGE_EMBEDDER_ASSET = "image_embedder.tflite";
    public static final String OBJECT_DETECTOR_ASSET = "object_detector.tflite";
    public static final String CUSTOM_CLASSIFIER_ASSET = "echo_custom_classifier.tflite";
    /**
     * Keyed by asset name plus fallback id and guarded by its own monitor; failures are cached as
     * well, so a missing asset is not reopened.
     */
    private static final Map<String, String> FINGERPRINT_CACHE = new HashMap<>();

    private EdgeVisionModelRegistry() {
    }

    /**
     * Immutable snapshot with strings trimmed and null stored as empty; checkedAtElapsedMs is time
     * since boot from SystemClock.elapsedRealtime.
     */
    public static final class ModelStatus {
        public final String name;
        public final String assetName;
        public final String purpose;
        public final boolean available;
        public final String mode;
        public final long checkedAtElapsedMs;

        ModelStatus(String name, String assetName, String purpose, boolean available, String mode, long checkedAtElapsedMs) {
            this.name = safe(name);
            this.assetName = safe(assetName);
            this.purpose = safe(purpose);
            this.available = available;
            this.mode = safe(mode);
            this.checkedAtElapsedMs = checkedAtElapsedMs;
        }

        public String statusLabel() {
            return mode;
        }
    }

    public static ModelStatus imageEmbedder(Context context) {
        return status(context, "MediaPipe Image Embedder", IMAGE_EMBEDDER_ASSET, "semantic similarity, search by selected image, visual clusters");
    }

    public static ModelStatus objectDetector(Context context) {
        return status(context, "MediaPipe Object Detector", OBJECT_DETECTOR_ASSET, "object boxes, object confidence, stronger visual badges");
    }

    public static ModelStatus customClassifier(Context context) {
        return status(context, "Echo Custom Classifier", CUSTOM_CLASSIFIER_ASSET, "receipt/screenshot/document/error/chat/school/ID categories");
    }

    /**
     * The two bundled entries are always reported available without touching assets; the last
     * three go through status.
     */
    public static List<ModelStatus> all(Context context) {
        List<ModelStatus> out = new ArrayList<>();
        out.add(new ModelStatus("ML Kit Text Recognition", "bundled-dependency", "OCR text scan", true, "Ready and active", SystemClock.elapsedRealtime()));
        out.add(new ModelStatus("ML Kit Image Labeling", "bundled-dependency", "400+ general visual labels fallback", true, "Ready and active", SystemClock.elapsedRealtime()));
        out.add(imageEmbedder(context));
        out.add(objectDetector(context));
        out.add(customClassifier(context));
        return out;
    }

    /**
     * Builds asset:length:hex plus :valid or :invalid from at most 64 MB of the asset, where hex
     * is the first eight SHA-256 bytes as 16 characters. Its validity test needs only 8 bytes, not
     * the 1024 that validateAsset requires. A null context or blank name returns fallbackId, or
     * missing, without caching.
     */
    public static String assetFingerprint(Context context, String assetName, String fallbackId) {
        if (context == null || assetName == null || assetName.trim().isEmpty()) return fallbackId == null ? "missing" : fallbackId;
        String cacheKey = assetName + "|" + fallbackId;
        // Lookup and store are separate locked sections, so two threads may both compute the same
        // fingerprint; the later put writes the same value.
        synchronized (FINGERPRINT_CACHE) {
            String cached = FINGERPRINT_CACHE.get(cacheKey);
            if (cached != null) return cached;
        }
        try (InputStream in = context.getAssets().open(assetName)) {
            byte[] bytes = readAll(in, 64 * 1024 * 1024);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < Math.min(8, hash.length); i++) {
                hex.append(String.format(Locale.US, "%02x", hash[i] & 0xff));
            }
            boolean valid = bytes.length >= 8 && (hasTfliteMagic(bytes) || (bytes[0] == 'P' && bytes[1] == 'K' && inspectZip(bytes).hasModelEntry));
            String fingerprint = assetName + ":" + bytes.length + ":" + hex + (valid ? ":valid" : ":invalid");
            synchronized (FINGERPRINT_CACHE) {
                FINGERPRINT_CACHE.put(cacheKey, fingerprint);
            }
            return fingerprint;
        } catch (Exception ignored) {
            // A failure caches assetName:missing unless a non-blank fallback id is given.
            String fallback = fallbackId == null || fallbackId.trim().isEmpty() ? assetName + ":missing" : fallbackId;
            synchronized (FINGERPRINT_CACHE) {
                FINGERPRINT_CACHE.put(cacheKey, fallback);
            }
            return fallback;
        }
    }

    /**
     * Uses full validation, so an asset that exists but fails the format checks counts as absent.
     */
    public static boolean hasAsset(Context context, String assetName) {
        return status(context, "asset", assetName, "").available;
    }

    /**
     * The numbered pipeline list is fixed text and is not derived from the statuses; the final
     * trim drops trailing whitespace.
     */
    public static String dashboard(Context context) {
        StringBuilder out = new StringBuilder();
        out.append("Echo Edge Vision Model Status\n\n");
        out.append("Ready means the dependency/model asset is installed and passes basic validation. Runtime success is shown separately in Recent model events.\n\n");
        for (ModelStatus status : all(context)) {
            out.append(status.available ? "✅ " : "⚠️ ")
                    .append(status.name)
                    .append("\nAsset: ")
                    .append(status.assetName)
                    .append("\nStatus: ")
                    .append(status.statusLabel())
                    .append("\nPurpose: ")
                    .append(status.purpose)
                    .append("\n\n");
        }
        out.append(EchoAcceleratorManager.backendSummary(context)).append("\n")
                .append(EchoAcceleratorManager.modelBackendLine(context, EchoAcceleratorManager.MODEL_IMAGE_EMBEDDER)).append("\n")
                .append(EchoAcceleratorManager.modelBackendLine(context, EchoAcceleratorManager.MODEL_OBJECT_DETECTOR)).append("\n\n");
        out.append("Pipeline order:\n");
        out.append("1. OCR text\n");
        out.append("2. ML Kit general labels\n");
        out.append("3. MediaPipe object detection when a valid model exists\n");
        out.append("4. MediaPipe image embedding when a valid model exists\n");
        out.append("5. Custom Echo classifier when a valid model exists\n");
        out.append("6. User tags/corrections\n");
        out.append("7. Local ranking engine");
        return out.toString().trim();
    }

    /**
     * bundled-dependency marks library-provided models and is always ready. For other assets the
     * mode text tells missing, invalid and valid apart, but available carries only the validity
     * flag.
     */
    private static ModelStatus status(Context context, String name, String assetName, String purpose) {
        if ("bundled-dependency".equals(assetName)) {
            return new ModelStatus(name, assetName, purpose, true, "Ready and active", SystemClock.elapsedRealtime());
        }
        AssetValidation validation = validateAsset(context, assetName);
        String mode;
        if (!validation.exists) {
            mode = "Missing model asset - using declared fallback";
        } else if (!validation.valid) {
            mode = "Invalid model asset - " + validation.message + "; using fallback";
        } else {
            mode = "Ready to run (asset validated; verify runtime event below)";
        }
        return new ModelStatus(name, assetName, purpose, validation.valid, mode, SystemClock.elapsedRealtime());
    }

    /**
     * The size check runs before the format checks, and a PK prefix routes to zip inspection, so a
     * zip is never tested for TFL3. Only the first 32 MB are read and checked.
     */
    private static AssetValidation validateAsset(Context context, String assetName) {
        if (context == null || assetName == null || assetName.trim().isEmpty()) {
            return new AssetValidation(false, false, "no asset name");
        }
        byte[] bytes;
        try (InputStream in = context.getAssets().open(assetName)) {
            bytes = readAll(in, 32 * 1024 * 1024);
        } catch (Exception ignored) {
            return new AssetValidation(false, false, "not found");
        }
        if (bytes.length < 1024) return new AssetValidation(true, false, "file is too small to be a model");

        boolean looksLikeZip = bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K';
        if (looksLikeZip) {
            ZipCheck zipCheck = inspectZip(bytes);
            if (!zipCheck.hasModelEntry) {
                return new AssetValidation(true, false, "zip contains no .tflite/.task model entry; likely labels-only download");
            }
            return new AssetValidation(true, true, "zip/task model archive validated");
        }

        if (!hasTfliteMagic(bytes)) {
            return new AssetValidation(true, false, "binary is not a TensorFlow Lite FlatBuffer (missing TFL3 header)");
        }
        return new AssetValidation(true, true, "TFLite FlatBuffer validated");
    }

    /**
     * Copies until end of stream or maxBytes, trimming the last chunk to fit; a 10000-byte cap
     * with 8192-byte reads keeps 8192, then 1808. The read happens before the total check, so one
     * more chunk may be read and discarded at the cap.
     */
    private static byte[] readAll(InputStream in, int maxBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        int total = 0;
        while ((read = in.read(buffer)) != -1 && total < maxBytes) {
            int allowed = Math.min(read, maxBytes - total);
            out.write(buffer, 0, allowed);
            total += allowed;
        }
        return out.toByteArray();
    }

    /**
     * Checks the FlatBuffer file identifier TFL3, which sits after the four-byte root offset.
     */
    private static boolean hasTfliteMagic(byte[] bytes) {
        return bytes != null && bytes.length >= 8
                && bytes[4] == 'T'
                && bytes[5] == 'F'
                && bytes[6] == 'L'
                && bytes[7] == '3';
    }

    private static final class ZipCheck {
        boolean hasModelEntry;
        boolean hasLabelsOnlySignal;
    }

    /**
     * Lowercases entry names with the default locale. A read error ends the walk silently and
     * keeps any flags already set, so a corrupt archive counts as having no model unless a model
     * entry came first.
     */
    private static ZipCheck inspectZip(byte[] bytes) {
        ZipCheck out = new ZipCheck();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName() == null ? "" : entry.getName().toLowerCase();
                if (name.endsWith(".tflite") || name.endsWith(".task")) out.hasModelEntry = true;
                if (name.endsWith("labels.txt")) out.hasLabelsOnlySignal = true;
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * exists separates a missing asset from one that is present but unusable; message feeds the
     * invalid mode text.
     */
    private static final class AssetValidation {
        final boolean exists;
        final boolean valid;
        final String message;

        AssetValidation(boolean exists, boolean valid, String message) {
            this.exists = exists;
            this.valid = valid;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * Unlike the classifier's helper of the same name, this one also trims.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
