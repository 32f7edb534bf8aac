/*
 * Holds the results of a device benchmark, stores them in a private SharedPreferences file, and
 * turns them into time estimates and status text. Double fields are stored as raw long bits
 * because SharedPreferences has no double type. hasReliableReport decides whether freshness checks
 * pass and whether the text lines show real figures or placeholder wording. estimateSeconds clamps
 * each per-unit cost into a fixed range, so a missing or extreme measurement still gives a bounded
 * estimate.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Small persisted result from a manual, short on-device benchmark.
 */
public final class DeviceCapabilityReport {
    private static final String PREFS = "echo_device_capability_report";
    /**
     * Fourteen days in milliseconds, which is 1,209,600,000.
     */
    private static final long FRESH_MS = 14L * 24L * 60L * 60L * 1000L;

    public long measuredAtMs;
    public int totalMemoriesAtTest;
    public int imageSamples;
    public int ocrSamples;
    public int labelSamples;
    public int dbRows;
    public double decodeMsPerImage;
    public double ocrMsPerImage;
    public double labelMsPerImage;
    public double dbMsPerRow;
    public int cpuCores;
    public boolean lowRam;
    public String deviceNote;
    public String imageEmbedderBackend;
    public String objectDetectorBackend;
    public long imageEmbedderCpuMs;
    public long imageEmbedderGpuMs;
    public long objectDetectorCpuMs;
    public long objectDetectorGpuMs;
    public String acceleratorNote;

    /**
     * A report returned by load() when nothing was ever saved has all zeros and fails this check.
     */
    public boolean hasReliableReport() {
        return measuredAtMs > 0L && ocrMsPerImage > 0.0 && labelMsPerImage > 0.0;
    }

    /**
     * Reports older than 14 days are stale. If either memory count is zero, the count check is
     * skipped. Otherwise the allowed drift is max(80, count at test / 3). For example, 600
     * memories at test allows 200, so counts from 400 to 800 stay fresh; 90 at test allows 80.
     */
    public boolean isFreshFor(int memoryCount) {
        if (!hasReliableReport()) return false;
        if ((System.currentTimeMillis() - measuredAtMs) > FRESH_MS) return false;
        if (totalMemoriesAtTest <= 0 || memoryCount <= 0) return true;
        int allowed = Math.max(80, totalMemoriesAtTest / 3);
        return Math.abs(memoryCount - totalMemoriesAtTest) <= allowed;
    }

    /**
     * Example: 10 text items and 20 images with OCR 500 ms, labels 300 ms, decode 40 ms and DB 1
     * ms. That gives OCR 5 s, labels 6 s, DB 30 × 1 ms = 0.03 s and decode 0.8 s. The decode cap
     * is max(4, 11 × 0.18) = 4, so decode stays 0.8 and the base is 11.83 s. Optional stages, the
     * pressure factor and the 8 s floor are then applied.
     */
    public double estimateSeconds(int textCompatible,
                                  int images,
                                  boolean objectDetection,
                                  boolean visualSimilarity,
                                  boolean echoClassifier,
                                  boolean deepEmbedding,
                                  String pressureMode) {
        int text = Math.max(0, textCompatible);
        int img = Math.max(0, images);
        double ocr = text * clampMs(ocrMsPerImage, 140.0, 2500.0) / 1000.0;
        double labels = img * clampMs(labelMsPerImage, 80.0, 1800.0) / 1000.0;
        double db = (text + img) * clampMs(dbMsPerRow, 0.20, 20.0) / 1000.0;
        double decode = img * clampMs(decodeMsPerImage, 8.0, 500.0) / 1000.0;
        double sec = ocr + labels + Math.min(decode, Math.max(4.0, (ocr + labels) * 0.18)) + db;
        double labelUnit = clampMs(labelMsPerImage, 80.0, 1800.0) / 1000.0;
        double decodeUnit = clampMs(decodeMsPerImage, 8.0, 500.0) / 1000.0;
        // Each optional stage adds a per-image cost scaled from the label or decode unit, with a
        // floor. For example, labels at 300 ms make object detection cost 0.225 s per image.
        if (objectDetection) sec += img * Math.max(0.08, labelUnit * 0.75);
        if (visualSimilarity) sec += img * Math.max(0.06, decodeUnit * 2.10);
        if (echoClassifier) sec += img * Math.max(0.05, labelUnit * 0.45);
        if (deepEmbedding) sec += img * Math.max(0.12, labelUnit * 1.10);
        // The total is scaled by CorePressureProfile's factor for the mode, core count and low-RAM
        // flag.
        sec *= CorePressureProfile.estimateFactor(pressureMode, cpuCores, lowRam);
        return Math.max(8.0, sec);
    }

    public String sourceLine() {
        if (!hasReliableReport()) return "Estimate source: placeholder until Device Test runs";
        return "Estimate source: device test • OCR " + formatMs(ocrMsPerImage)
            + "/item • Labels " + formatMs(labelMsPerImage)
            + "/item • Decode " + formatMs(decodeMsPerImage)
            + "/image • DB " + formatMs(dbMsPerRow) + "/row"
            + acceleratorSuffix();
    }

    public String summaryLine() {
        if (!hasReliableReport()) return "Device test not available yet";
        return "Device Test: OCR " + formatMs(ocrMsPerImage) + "/item • Labels "
            + formatMs(labelMsPerImage) + "/item • Decode " + formatMs(decodeMsPerImage) + "/image • DB "
            + formatMs(dbMsPerRow) + "/row" + acceleratorSuffix()
            + " • samples OCR " + ocrSamples
            + ", labels " + labelSamples
            + " • " + cpuCores + " cores"
            + (lowRam ? " • low RAM" : "");
    }

    /**
     * Differs from summaryLine only in the text shown before a reliable report exists.
     */
    public String wizardLine() {
        if (!hasReliableReport()) return "Device Test: not run yet. Estimates use safe placeholders.";
        return summaryLine();
    }

    /**
     * Missing keys fall back to zeros, empty strings and false. A null context returns an
     * all-default report that fails hasReliableReport.
     */
    public static DeviceCapabilityReport load(Context context) {
        DeviceCapabilityReport out = new DeviceCapabilityReport();
        if (context == null) return out;
        SharedPreferences p = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        out.measuredAtMs = p.getLong("measuredAtMs", 0L);
        out.totalMemoriesAtTest = p.getInt("totalMemoriesAtTest", 0);
        out.imageSamples = p.getInt("imageSamples", 0);
        out.ocrSamples = p.getInt("ocrSamples", 0);
        out.labelSamples = p.getInt("labelSamples", 0);
        out.dbRows = p.getInt("dbRows", 0);
        // Reverses save's doubleToLongBits; the default is the bit pattern of 0.0.
        out.decodeMsPerImage = Double.longBitsToDouble(p.getLong("decodeMsPerImage", Double.doubleToLongBits(0.0)));
        out.ocrMsPerImage = Double.longBitsToDouble(p.getLong("ocrMsPerImage", Double.doubleToLongBits(0.0)));
        out.labelMsPerImage = Double.longBitsToDouble(p.getLong("labelMsPerImage", Double.doubleToLongBits(0.0)));
        out.dbMsPerRow = Double.longBitsToDouble(p.getLong("dbMsPerRow", Double.doubleToLongBits(0.0)));
        out.cpuCores = p.getInt("cpuCores", 0);
        out.lowRam = p.getBoolean("lowRam", false);
        out.deviceNote = p.getString("deviceNote", "");
        out.imageEmbedderBackend = p.getString("imageEmbedderBackend", "");
        out.objectDetectorBackend = p.getString("objectDetectorBackend", "");
        out.imageEmbedderCpuMs = p.getLong("imageEmbedderCpuMs", 0L);
        out.imageEmbedderGpuMs = p.getLong("imageEmbedderGpuMs", 0L);
        out.objectDetectorCpuMs = p.getLong("objectDetectorCpuMs", 0L);
        out.objectDetectorGpuMs = p.getLong("objectDetectorGpuMs", 0L);
        out.acceleratorNote = p.getString("acceleratorNote", "");
        return out;
    }

    /**
     * apply() writes to disk asynchronously. Null strings are stored as "", and negative
     * accelerator timings are stored as 0.
     */
    public void save(Context context) {
        if (context == null) return;
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong("measuredAtMs", measuredAtMs)
            .putInt("totalMemoriesAtTest", totalMemoriesAtTest)
            .putInt("imageSamples", imageSamples)
            .putInt("ocrSamples", ocrSamples)
            .putInt("labelSamples", labelSamples)
            .putInt("dbRows", dbRows)
            .putLong("decodeMsPerImage", Double.doubleToLongBits(decodeMsPerImage))
            .putLong("ocrMsPerImage", Double.doubleToLongBits(ocrMsPerImage))
            .putLong("labelMsPerImage", Double.doubleToLongBits(labelMsPerImage))
            .putLong("dbMsPerRow", Double.doubleToLongBits(dbMsPerRow))
            .putInt("cpuCores", cpuCores)
            .putBoolean("lowRam", lowRam)
            .putString("deviceNote", deviceNote == null ? "" : deviceNote)
            .putString("imageEmbedderBackend", imageEmbedderBackend == null ? "" : imageEmbedderBackend)
            .putString("objectDetectorBackend", objectDetectorBackend == null ? "" : objectDetectorBackend)
            .putLong("imageEmbedderCpuMs", Math.max(0L, imageEmbedderCpuMs))
            .putLong("imageEmbedderGpuMs", Math.max(0L, imageEmbedderGpuMs))
            .putLong("objectDetectorCpuMs", Math.max(0L, objectDetectorCpuMs))
            .putLong("objectDetectorGpuMs", Math.max(0L, objectDetectorGpuMs))
            .putString("acceleratorNote", acceleratorNote == null ? "" : acceleratorNote)
            .apply();
    }

    /**
     * Returns "" when both backends are blank. When only one is blank, that one is shown as CPU.
     */
    private String acceleratorSuffix() {
        String embedder = imageEmbedderBackend == null ? "" : imageEmbedderBackend.trim().toUpperCase(Locale.US);
        String object = objectDetectorBackend == null ? "" : objectDetectorBackend.trim().toUpperCase(Locale.US);
        if (embedder.isEmpty() && object.isEmpty()) return "";
        return " • Accelerator embedder " + (embedder.isEmpty() ? "CPU" : embedder)
            + " / object " + (object.isEmpty() ? "CPU" : object);
    }

    /**
     * Non-positive, NaN and infinite values map to the minimum, not the maximum. For example, with
     * limits 140 and 2500, an input of 0 gives 140 and 3000 gives 2500.
     */
    private static double clampMs(double value, double min, double max) {
        if (value <= 0.0 || Double.isNaN(value) || Double.isInfinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Values of 1000 or more show as seconds, so 1250 becomes "1.25s". Smaller values are rounded
     * to whole milliseconds, so 0.4 becomes "0ms".
     */
    private static String formatMs(double ms) {
        if (ms >= 1000.0) return String.format(Locale.US, "%.2fs", ms / 1000.0);
        return String.format(Locale.US, "%.0fms", ms);
    }
}
