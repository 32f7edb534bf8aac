/*
 * Decodes content-URI images into bitmaps sized for OCR, image labels, vision models or tiny
 * hashes. Each entry point picks a maximum side, in some cases clamped from the value
 * SmartAnalyzeQueueController reports. On API 29 and later, the label, vision and hash paths first
 * try ContentResolver.loadThumbnail. Otherwise they fall back to decode(), which reads the image
 * bounds, then reopens the stream and samples by a power of two. Failures return null instead of
 * throwing, and recycle() releases a returned bitmap when the caller is done with it.
 */
package com.dalrevex.echo.analysis;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import java.io.InputStream;

/**
 * Shared low-memory bitmap decode path for OCR and image-label work.
 *
 * <p>Images are sampled during decode so the result stays near the requested
 * maximum side.</p>
 */
public final class BitmapDecodeManager {

    private static final String TAG = "EchoBitmapDecode";
    /**
     * OCR_TURBO_SIDE and OCR_RETRY_SIDE are both 1600, which pins the retry decode to exactly 1600
     * whatever side is selected.
     */
    public static final int OCR_FAST_SIDE = 1280;
    public static final int OCR_MIN_SIDE = 960;
    public static final int OCR_TURBO_SIDE = 1600;
    public static final int OCR_RETRY_SIDE = 1600;
    public static final int OCR_QUIET_SIDE = 960;
    public static final int OCR_BALANCED_SIDE = 1280;
    public static final int LABEL_SIDE = 512;
    public static final int TINY_HASH_SIDE = 128;
    public static final int VISION_MODEL_SIDE = 768;

    private BitmapDecodeManager() { }

    public static Bitmap decodeForOcr(Context context, String uriText) {
        // Plain OCR decodes take the fast first-pass path.
        return decodeForOcrFast(context, uriText);
    }

    /**
     * First OCR pass, capped between OCR_MIN_SIDE and OCR_FAST_SIDE.
     */
    public static Bitmap decodeForOcrFast(Context context, String uriText) {
        int selected = SmartAnalyzeQueueController.currentOcrBitmapMaxSide(context);
        // Clamps the selected side into 960..1280. For example, 2000 gives 1280, 800 gives 960 and
        // 1100 stays 1100.
        int maxSide = Math.max(OCR_MIN_SIDE, Math.min(OCR_FAST_SIDE, Math.min(selected, OCR_FAST_SIDE)));
        return decode(context == null ? null : context.getContentResolver(), uriText, maxSide, Bitmap.Config.RGB_565);
    }

    /**
     * Larger one-off decode for difficult OCR frames.
     */
    public static Bitmap decodeForOcrRetry(Context context, String uriText) {
        int selected = SmartAnalyzeQueueController.currentOcrBitmapMaxSide(context);
        // The inner max lifts the selected side to at least 1600, and the min then caps it at
        // 1600. So selected 900 or 3000 both yield 1600.
        int maxSide = Math.max(OCR_RETRY_SIDE, Math.min(OCR_TURBO_SIDE, Math.max(selected, OCR_RETRY_SIDE)));
        return decode(context == null ? null : context.getContentResolver(), uriText, maxSide, Bitmap.Config.RGB_565);
    }

    public static Bitmap decodeForLabels(Context context, String uriText) {
        int selected = SmartAnalyzeQueueController.currentLabelBitmapMaxSide(context);
        // Clamps the selected side into 320..768. For example, 1024 gives 768 and 200 gives 320.
        int maxSide = Math.max(320, Math.min(VISION_MODEL_SIDE, selected));
        ContentResolver resolver = context == null ? null : context.getContentResolver();
        // A thumbnail is returned as is, so its pixel config may differ from the RGB_565 used by
        // the fallback decode.
        Bitmap thumbnail = tryLoadThumbnail(resolver, uriText, maxSide);
        if (thumbnail != null) return thumbnail;
        return decode(resolver, uriText, maxSide, Bitmap.Config.RGB_565);
    }

    private static Bitmap tryLoadThumbnail(ContentResolver resolver, String uriText, int maxSide) {
        // Returns null below API 29, for blank input, or on any Throwable, so every caller can
        // fall through to a full decode.
        if (resolver == null || uriText == null || uriText.trim().isEmpty()) return null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        try {
            Uri uri = Uri.parse(uriText);
            Size size = new Size(maxSide, maxSide);
            return resolver.loadThumbnail(uri, size, null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Decodes an ARGB_8888 frame capped at VISION_MODEL_SIDE for label/object models.
     */
    public static Bitmap decodeForVisionModel(Context context, String uriText) {
        ContentResolver resolver = context == null ? null : context.getContentResolver();
        // Prefer a Q+ thumbnail, converted to ARGB_8888 when needed.
        Bitmap thumbnail = tryLoadThumbnail(resolver, uriText, VISION_MODEL_SIDE);
        if (thumbnail != null) {
            if (thumbnail.getConfig() == Bitmap.Config.ARGB_8888) return thumbnail;
            try {
                // copy() allocates a second bitmap. The thumbnail is recycled only once the copy
                // exists; if the copy fails, the original thumbnail in its own config is returned
                // instead.
                Bitmap converted = thumbnail.copy(Bitmap.Config.ARGB_8888, false);
                if (converted != null) {
                    recycle(thumbnail);
                    return converted;
                }
            } catch (Throwable ignored) { }
            return thumbnail;
        }
        return decode(resolver, uriText, VISION_MODEL_SIDE, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap decodeForTinyHash(ContentResolver resolver, String uriText) {
        if (resolver == null || uriText == null || uriText.trim().isEmpty()) return null;
        Uri uri;
        try {
            uri = Uri.parse(uriText);
        } catch (Exception e) {
            return null;
        }
        // The same thumbnail-first approach, done inline at the 128-pixel hash size before the
        // sampled decode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Bitmap thumb = resolver.loadThumbnail(uri, new Size(TINY_HASH_SIDE, TINY_HASH_SIDE), null);
                if (thumb != null) return thumb;
            } catch (Throwable ignored) { }
        }
        return decode(resolver, uriText, TINY_HASH_SIDE, Bitmap.Config.RGB_565);
    }

    public static Bitmap decode(ContentResolver resolver,
                                String uriText,
                                int maxSide,
                                Bitmap.Config config) {
        if (resolver == null || uriText == null || uriText.trim().isEmpty()) return null;
        Uri uri;
        try {
            uri = Uri.parse(uriText);
        } catch (Exception e) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels. The stream
        // is then spent, which is why decode() opens a second one.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) return null;
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (Exception e) {
            Log.w(TAG, "Bounds decode failed: " + safe(e));
            return null;
        }

        // An unreadable or non-image stream leaves the dimensions at zero or below, and decode()
        // returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        BitmapFactory.Options decode = new BitmapFactory.Options();
        // The side is floored at 64, so a tiny or negative maxSide still yields a sane sample
        // size.
        decode.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, Math.max(64, maxSide));
        // A null config falls back to RGB_565, which uses 2 bytes per pixel instead of 4 for
        // ARGB_8888.
        decode.inPreferredConfig = config == null ? Bitmap.Config.RGB_565 : config;
        decode.inDither = true;
        decode.inMutable = false;

        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) return null;
            // BitmapFactory itself can still return null for data it cannot decode.
            return BitmapFactory.decodeStream(input, null, decode);
        } catch (Exception e) {
            Log.w(TAG, "Bitmap decode failed: " + safe(e));
            return null;
        }
    }

    /**
     * Doubles the sample until the longest side divided by it is at most maxSide. For example,
     * 4000x3000 with maxSide 1280 tries 1, then 2 (2000 is still too big), then 4 (1000), giving a
     * 1000x750 result. The output can therefore land anywhere between half of maxSide and maxSide.
     */
    public static int calculateInSampleSize(int width, int height, int maxSide) {
        int sample = 1;
        int longest = Math.max(width, height);
        while (longest / sample > maxSide) {
            sample *= 2;
        }
        return Math.max(1, sample);
    }

    public static void recycle(Bitmap bitmap) {
        // Null or already-recycled bitmaps are ignored, so calling this twice is harmless.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    private static String safe(Throwable e) {
        // Gives the log line fixed text when the exception or its message is null.
        return e == null || e.getMessage() == null ? "decode error" : e.getMessage();
    }
}
