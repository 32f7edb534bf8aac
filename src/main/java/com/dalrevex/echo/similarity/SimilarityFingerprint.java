/*
 * Holds one image fingerprint whose fields are normalised at construction: null strings become
 * empty, text is trimmed, sizes are floored at 0 and brightness and contrast clamped to 0..1, so
 * readers never meet null.
 */
package com.dalrevex.echo.similarity;

public final class SimilarityFingerprint {
    public final String dHashHex;
    public final String dHashPrefix;
    public final String colorKey;
    public final String lumaKey;
    public final int width;
    public final int height;
    public final float brightness;
    public final float contrast;

    public SimilarityFingerprint(String dHashHex, String dHashPrefix, String colorKey, String lumaKey,
                                 int width, int height, float brightness, float contrast) {
        this.dHashHex = safe(dHashHex);
        this.dHashPrefix = safe(dHashPrefix);
        this.colorKey = safe(colorKey);
        this.lumaKey = safe(lumaKey);
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.brightness = clamp(brightness);
        this.contrast = clamp(contrast);
    }

    /**
     * Needs any single key, so a fingerprint without a hash can still be scored on colour and
     * luma.
     */
    public boolean isValid() {
        return !dHashHex.isEmpty() || !colorKey.isEmpty() || !lumaKey.isEmpty();
    }

    /**
     * Sixteen hex digits are the full 64-bit hash that hammingDistance parses.
     */
    public boolean hasDHash() {
        return dHashHex.length() >= 16;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
