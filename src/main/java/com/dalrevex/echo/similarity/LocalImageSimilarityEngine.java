/*
 * Computes two kinds of image signature from a decoded bitmap: a 72-value unit-length histogram
 * (64 RGB cells plus 8 luma bands) compared with cosine, and a compact fingerprint (64-bit
 * difference hash plus coarse colour and luma keys) compared by a weighted score. The URI entry
 * points decode a small bitmap through BitmapDecodeManager, pass it to the Bitmap overloads and
 * recycle it in a finally block. Vectors travel as comma-separated text through serialize and
 * deserialize.
 */
package com.dalrevex.echo.similarity;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.dalrevex.echo.analysis.BitmapDecodeManager;

import java.util.Locale;

public final class LocalImageSimilarityEngine {
    public static final String PROVIDER = "local-histogram";
    public static final String MODEL = "echo-color-luma-64-v1";
    public static final String FINGERPRINT_PROVIDER = "echo-similarity-turbo";
    public static final String FINGERPRINT_MODEL = "dhash-color-luma-v1";

    /**
     * embed rescales to 96x96 and samples every second pixel in both directions, giving 48x48 =
     * 2304 samples per histogram.
     */
    private static final int TARGET_SIZE = 96;
    /**
     * Four levels per channel give 4*4*4 = 64 colour cells; with 8 luma bands the vector has 72
     * entries.
     */
    private static final int COLOR_BINS = 4;

    private LocalImageSimilarityEngine() {
    }

    /**
     * Both fields are null when decoding fails, and each is null on its own if its Bitmap overload
     * rejects the bitmap.
     */
    public static final class SimilarityAnalysis {
        public final float[] vector;
        public final SimilarityFingerprint fingerprint;

        public SimilarityAnalysis(float[] vector, SimilarityFingerprint fingerprint) {
            this.vector = vector;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Decodes once and derives both signatures from the same bitmap, instead of the two decodes
     * that calling embed and fingerprint separately would cost.
     */
    public static SimilarityAnalysis analyze(ContentResolver resolver, String uriString) {
        Bitmap bitmap = decodeSmall(resolver, uriString);
        if (bitmap == null) return new SimilarityAnalysis(null, null);
        try {
            return new SimilarityAnalysis(embed(bitmap), fingerprint(bitmap));
        } finally {
            // The Bitmap overloads recycle only their own scaled copies, so the decoded bitmap is
            // released here after both have run.
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
    }

    public static float[] embed(ContentResolver resolver, String uriString) {
        Bitmap bitmap = decodeSmall(resolver, uriString);
        if (bitmap == null) return null;
        try {
            return embed(bitmap);
        } finally {
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
    }

    public static SimilarityFingerprint fingerprint(ContentResolver resolver, String uriString) {
        Bitmap bitmap = decodeSmall(resolver, uriString);
        if (bitmap == null) return null;
        try {
            return fingerprint(bitmap);
        } finally {
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
    }

    public static float[] embed(Bitmap source) {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(source, TARGET_SIZE, TARGET_SIZE, true);
        // Layout: indices 0..63 are colour cells, 64..71 are luma bands.
        float[] vector = new float[COLOR_BINS * COLOR_BINS * COLOR_BINS + 8];
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int color = scaled.getPixel(x, y);
                int r = (color >> 16) & 255;
                int g = (color >> 8) & 255;
                int b = color & 255;

                // Example: r=200 gives 800/256 = 3 and r=100 gives 400/256 = 1.
                int rb = Math.min(COLOR_BINS - 1, (r * COLOR_BINS) / 256);
                int gb = Math.min(COLOR_BINS - 1, (g * COLOR_BINS) / 256);
                int bb = Math.min(COLOR_BINS - 1, (b * COLOR_BINS) / 256);
                // Example: rb=3, gb=1, bb=0 gives 48+4+0 = cell 52.
                int colorIndex = rb * COLOR_BINS * COLOR_BINS + gb * COLOR_BINS + bb;
                vector[colorIndex] += 1f;

                // Rounding luma/32 centres the bands: luma 16 rounds to band 1, and luma 255
                // rounds to 8 and is clamped into band 7.
                int luma = Math.min(7, Math.max(0, Math.round((0.299f * r + 0.587f * g + 0.114f * b) / 32f)));
                vector[COLOR_BINS * COLOR_BINS * COLOR_BINS + luma] += 1f;
            }
        }
        // createScaledBitmap may hand back the source itself when the size already matches, so the
        // identity check keeps the caller's bitmap alive.
        if (scaled != source && !scaled.isRecycled()) scaled.recycle();
        // Unit length makes the cosine of two vectors equal to their dot product.
        normalize(vector);
        return vector;
    }

    public static SimilarityFingerprint fingerprint(Bitmap source) {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) return null;
        // Nine columns give eight neighbour pairs per row; eight rows give the 64 bits, with bit
        // index y*8+x.
        Bitmap gray = Bitmap.createScaledBitmap(source, 9, 8, true);
        long hash = 0L;
        int bit = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int left = luma(gray.getPixel(x, y));
                int right = luma(gray.getPixel(x + 1, y));
                if (left > right) hash |= (1L << bit);
                bit++;
            }
        }
        if (gray != source && !gray.isRecycled()) gray.recycle();

        Bitmap small = Bitmap.createScaledBitmap(source, 16, 16, true);
        long rs = 0L;
        long gs = 0L;
        long bs = 0L;
        long ls = 0L;
        double lSquared = 0d;
        // Always 256 for the 16x16 bitmap.
        int count = Math.max(1, small.getWidth() * small.getHeight());
        for (int y = 0; y < small.getHeight(); y++) {
            for (int x = 0; x < small.getWidth(); x++) {
                int color = small.getPixel(x, y);
                int r = (color >> 16) & 255;
                int g = (color >> 8) & 255;
                int b = color & 255;
                int l = luma(color);
                rs += r;
                gs += g;
                bs += b;
                ls += l;
                lSquared += (double) l * l;
            }
        }
        if (small != source && !small.isRecycled()) small.recycle();

        float avgR = (float) rs / count;
        float avgG = (float) gs / count;
        float avgB = (float) bs / count;
        float avgL = (float) ls / count;
        // Variance is mean of squares minus squared mean, floored at 0 against float rounding; a
        // flat image gives contrast 0 and a standard deviation of 128 or more gives 1.
        double variance = Math.max(0d, lSquared / count - avgL * avgL);
        float contrast = (float) Math.min(1d, Math.sqrt(variance) / 128d);

        // Eight bins of 32 levels each, e.g. an average of 200 lands in bin 6.
        int rb = coarseBin(avgR, 8);
        int gb = coarseBin(avgG, 8);
        int bb = coarseBin(avgB, 8);
        int lb = coarseBin(avgL, 8);
        // Zero-padding to 16 digits keeps the length that hasDHash requires; the prefix's four
        // leading digits hold bits 63..48, i.e. rows 6 and 7 of the hash.
        String hex = String.format(Locale.US, "%016x", hash);
        String prefix = hex.length() <= 4 ? hex : hex.substring(0, 4);

        // Keys look like "c362" and "l5", one digit 0..7 per bin.
        return new SimilarityFingerprint(
                hex,
                prefix,
                "c" + rb + gb + bb,
                "l" + lb,
                source.getWidth(),
                source.getHeight(),
                avgL / 255f,
                contrast
        );
    }

    /**
     * Returns the maximum 64 when either hash is missing. parseUnsignedLong accepts values with
     * the top bit set; if parsing fails, each differing hex digit, and each digit of length
     * mismatch, counts as 4 bits, capped at 64.
     */
    public static int hammingDistance(SimilarityFingerprint a, SimilarityFingerprint b) {
        if (a == null || b == null || !a.hasDHash() || !b.hasDHash()) return 64;
        try {
            long av = Long.parseUnsignedLong(a.dHashHex, 16);
            long bv = Long.parseUnsignedLong(b.dHashHex, 16);
            return Long.bitCount(av ^ bv);
        } catch (Exception ignored) {
            int distance = 0;
            int max = Math.min(a.dHashHex.length(), b.dHashHex.length());
            for (int i = 0; i < max; i++) {
                if (a.dHashHex.charAt(i) != b.dHashHex.charAt(i)) distance += 4;
            }
            distance += Math.abs(a.dHashHex.length() - b.dHashHex.length()) * 4;
            return Math.min(64, distance);
        }
    }

    /**
     * Weights sum to 1. Example: distance 16 gives hash 0.75, equal colour keys 1, luma keys one
     * bin apart 0.72, brightness gap 0.1 gives 0.9, so 0.435+0.22+0.0864+0.072 = 0.8134.
     */
    public static float fastFingerprintScore(SimilarityFingerprint a, SimilarityFingerprint b) {
        if (a == null || b == null || !a.isValid() || !b.isValid()) return 0f;
        float hashScore = 1f - (Math.min(64, hammingDistance(a, b)) / 64f);
        float colorScore = safeEquals(a.colorKey, b.colorKey) ? 1f : neighboringColorScore(a.colorKey, b.colorKey);
        float lumaScore = safeEquals(a.lumaKey, b.lumaKey) ? 1f : neighboringLumaScore(a.lumaKey, b.lumaKey);
        float brightnessScore = 1f - Math.min(1f, Math.abs(a.brightness - b.brightness));
        return clamp01(0.58f * hashScore + 0.22f * colorScore + 0.12f * lumaScore + 0.08f * brightnessScore);
    }

    /**
     * Compares only the shared prefix when lengths differ and returns 0 if either side is all
     * zero; for non-negative histograms the result lies in 0..1.
     */
    public static float cosine(float[] a, float[] b) {
        if (a == null || b == null || a.length == 0 || b.length == 0) return 0f;
        int n = Math.min(a.length, b.length);
        double dot = 0d;
        double an = 0d;
        double bn = 0d;
        for (int i = 0; i < n; i++) {
            dot += a[i] * b[i];
            an += a[i] * a[i];
            bn += b[i] * b[i];
        }
        if (an <= 0d || bn <= 0d) return 0f;
        return (float) (dot / (Math.sqrt(an) * Math.sqrt(bn)));
    }

    /**
     * Locale.US forces a dot decimal separator, which Float.parseFloat in deserialize expects.
     */
    public static String serialize(float[] vector) {
        if (vector == null || vector.length == 0) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < vector.length; i++) {
            if (i > 0) b.append(',');
            b.append(String.format(Locale.US, "%.6f", vector[i]));
        }
        return b.toString();
    }

    /**
     * Unparseable entries become 0 so positions are preserved; blank text gives null, mirroring
     * the empty string serialize writes for null.
     */
    public static float[] deserialize(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String[] parts = text.split(",");
        float[] v = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                v[i] = Float.parseFloat(parts[i]);
            } catch (Exception ignored) {
                v[i] = 0f;
            }
        }
        return v;
    }

    /**
     * Clamps to 0..1 before rounding, e.g. 0.8134 becomes "81%".
     */
    public static String percent(float score) {
        return Math.round(Math.max(0f, Math.min(1f, score)) * 100f) + "%";
    }

    /**
     * A zero vector is left as is rather than divided by zero.
     */
    private static void normalize(float[] vector) {
        double sum = 0d;
        for (float v : vector) sum += v * v;
        if (sum <= 0d) return;
        float inv = (float) (1d / Math.sqrt(sum));
        for (int i = 0; i < vector.length; i++) vector[i] *= inv;
    }

    private static Bitmap decodeSmall(ContentResolver resolver, String uriString) {
        return BitmapDecodeManager.decodeForTinyHash(resolver, uriString);
    }

    /**
     * Uses BT.601 weights on RGB and ignores alpha.
     */
    private static int luma(int color) {
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        return Math.max(0, Math.min(255, Math.round(0.299f * r + 0.587f * g + 0.114f * b)));
    }

    /**
     * Example with 8 bins: 255 gives 7.97, truncated to 7.
     */
    private static int coarseBin(float value, int bins) {
        return Math.max(0, Math.min(bins - 1, (int) (bins * value / 256f)));
    }

    /**
     * Sums per-channel bin differences from the digits after the 'c'; e.g. "c362" against "c352"
     * differ by 1 and score 0.82, a difference of 3 or more scores 0.
     */
    private static float neighboringColorScore(String a, String b) {
        if (a == null || b == null || a.length() < 4 || b.length() < 4) return 0f;
        try {
            int dr = Math.abs(Character.digit(a.charAt(1), 10) - Character.digit(b.charAt(1), 10));
            int dg = Math.abs(Character.digit(a.charAt(2), 10) - Character.digit(b.charAt(2), 10));
            int db = Math.abs(Character.digit(a.charAt(3), 10) - Character.digit(b.charAt(3), 10));
            int d = dr + dg + db;
            if (d <= 1) return 0.82f;
            if (d == 2) return 0.55f;
        } catch (Exception ignored) {
        }
        return 0f;
    }

    /**
     * Example: "l5" against "l3" differ by 2 and score 0.44; only differences of 1 or 2 earn
     * credit.
     */
    private static float neighboringLumaScore(String a, String b) {
        if (a == null || b == null || a.length() < 2 || b.length() < 2) return 0f;
        try {
            int d = Math.abs(Character.digit(a.charAt(1), 10) - Character.digit(b.charAt(1), 10));
            if (d == 1) return 0.72f;
            if (d == 2) return 0.44f;
        } catch (Exception ignored) {
        }
        return 0f;
    }

    /**
     * Two null keys count as different, so missing keys never earn a full match.
     */
    private static boolean safeEquals(String a, String b) {
        return a != null && b != null && a.equals(b);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
