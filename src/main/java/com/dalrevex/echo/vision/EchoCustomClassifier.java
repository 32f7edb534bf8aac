/*
 * Assigns category labels to a memory item by combining keyword rules over its text fields with an
 * optional on-device ML Kit custom image labeler. classify runs the rules first. Only when
 * EdgeVisionModelRegistry reports the custom classifier asset as valid does it also run the model
 * and merge both into one Result, where a label seen twice keeps its higher confidence and that
 * source's provider. Labelers are cached in a fixed pool of twelve slots chosen by lane number and
 * shared across threads, and a model run blocks the calling thread for up to twelve seconds. Each
 * outcome is logged to the database, and any non-null item yields at least one label.
 */
package com.dalrevex.echo.vision;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;
import com.dalrevex.echo.analysis.BitmapDecodeManager;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.VisualBrain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class EchoCustomClassifier {
    public static final String PROVIDER_MLKIT_CUSTOM = "echo-custom-mlkit";
    public static final String PROVIDER_RULES = "echo-custom-rules";
    private static final int CUSTOM_POOL_SIZE = 12;
    private static final int CUSTOM_IMAGE_MAX_SIDE = 768;
    private static final Object CUSTOM_LOCK = new Object();
    /**
     * Lazily filled pool with one labeler per slot picked by poolIndex; a slot is only written
     * under CUSTOM_LOCK but is first read without it.
     */
    private static final ImageLabeler[] CACHED_CUSTOM_LABELERS = new ImageLabeler[CUSTOM_POOL_SIZE];

    private EchoCustomClassifier() {
    }

    /**
     * One category with its confidence clamped to 0..1 and the provider that produced it, where a
     * null provider becomes the rules provider; normalized is fixed, while confidence and provider
     * may be raised in place by Result.add.
     */
    public static final class Label {
        public final String normalized;
        public float confidence;
        public String provider;

        Label(String normalized, float confidence, String provider) {
            this.normalized = VisualBrain.normalize(normalized);
            this.confidence = Math.max(0f, Math.min(1f, confidence));
            this.provider = provider == null ? PROVIDER_RULES : provider;
        }
    }

    /**
     * Labels kept unique by normalized text in insertion order; success and message describe the
     * run that produced them.
     */
    public static final class Result {
        public boolean success;
        public String message = "";
        public final List<Label> labels = new ArrayList<>();

        /**
         * Drops labels that normalize to empty. For a duplicate only a strictly higher confidence
         * wins: adding receipt at 0.9 over an existing 0.88 from rules replaces both confidence
         * and provider, while 0.88 or 0.7 leaves the entry untouched.
         */
        public void add(String label, float confidence, String provider) {
            String normalized = VisualBrain.normalize(label);
            if (normalized.isEmpty()) return;
            float safeConfidence = Math.max(0f, Math.min(1f, confidence));
            for (Label existing : labels) {
                if (existing.normalized.equals(normalized)) {
                    if (safeConfidence > existing.confidence) {
                        existing.confidence = safeConfidence;
                        existing.provider = provider;
                    }
                    return;
                }
            }
            labels.add(new Label(normalized, safeConfidence, provider));
        }

        /**
         * Goes through add, so duplicates resolve by confidence; success becomes true if either
         * side had it, and the other message is taken only when this one is null or blank.
         */
        public void merge(Result other) {
            if (other == null) return;
            for (Label label : other.labels) add(label.normalized, label.confidence, label.provider);
            if (other.success) success = true;
            if (message == null || message.trim().isEmpty()) message = other.message;
        }

        /**
         * Returns 0 when there are no labels.
         */
        public float bestConfidence() {
            float best = 0f;
            for (Label label : labels) best = Math.max(best, label.confidence);
            return best;
        }

        /**
         * One label per line as name|confidence|provider, with confidence at four decimals in US
         * locale so the separator is always a dot, e.g. receipt|0.8800|echo-custom-rules; no
         * trailing newline, and empty text for no labels.
         */
        public String toStorageText() {
            StringBuilder out = new StringBuilder();
            for (Label label : labels) {
                if (out.length() > 0) out.append('\n');
                out.append(label.normalized)
                        .append('|')
                        .append(String.format(Locale.US, "%.4f", label.confidence))
                        .append('|')
                        .append(label.provider == null ? PROVIDER_RULES : label.provider);
            }
            return out.toString();
        }
    }

    /**
     * Lane 1 maps to pool slot 0.
     */
    public static Result classify(Context context, EchoDbHelper db, MemoryItem item) {
        return classify(context, db, item, 1);
    }

    /**
     * laneNo selects the cached labeler slot through poolIndex; a null item returns with success
     * false and no labels.
     */
    public static Result classify(Context context, EchoDbHelper db, MemoryItem item, int laneNo) {
        long start = SystemClock.elapsedRealtime();
        Result out = new Result();
        if (item == null) {
            out.message = "No item";
            return out;
        }

        Result rules = classifyWithRules(item);
        out.merge(rules);

        // The asset is reopened and validated on every call; only a valid asset enables the model
        // pass.
        EdgeVisionModelRegistry.ModelStatus modelStatus = EdgeVisionModelRegistry.customClassifier(context);
        if (modelStatus.available) {
            Result model = classifyWithModel(context, item, laneNo);
            out.merge(model);
            // Elapsed time covers rules plus model, and the logged confidence is the best over the
            // merged labels, not the model's alone.
            record(db, "echo_custom_classifier", model.success ? "model_done" : "model_failed", modelStatus.assetName, SystemClock.elapsedRealtime() - start, out.bestConfidence(), model.message);
        } else {
            record(db, "echo_custom_classifier", "rules_fallback", modelStatus.assetName, SystemClock.elapsedRealtime() - start, out.bestConfidence(), "custom model missing; Echo rule classifier used");
        }

        // Added directly rather than through add, as a last resort when neither source produced a
        // label.
        if (out.labels.isEmpty()) out.labels.add(new Label("photo", 0.35f, PROVIDER_RULES));
        // Marked successful even when the model failed or timed out, since rule labels or the
        // default still stand.
        out.success = true;
        // Only used when no merged result supplied a message.
        if (out.message == null || out.message.trim().isEmpty()) out.message = modelStatus.available ? "custom model + rules" : "rules fallback";
        return out;
    }

    /**
     * Joins the item's text fields, with null as empty, into one lowercase blob and tests it
     * against keyword groups; each matching group adds its label at a fixed confidence. Matches
     * are plain substrings, so a short term can match inside a longer word, e.g. sent inside
     * present adds chat.
     */
    public static Result classifyWithRules(MemoryItem item) {
        Result out = new Result();
        out.success = true;
        out.message = "Echo local rules";
        String blob = (safe(item.displayName) + " " + safe(item.bucketName) + " " + safe(item.mimeType) + " " + safe(item.sourceType) + " " + safe(item.smartCategory) + " " + safe(item.smartTags) + " " + safe(item.ocrText)).toLowerCase(Locale.US);

        if (item.screenshot) out.add("screenshot", 0.82f, PROVIDER_RULES);
        if (containsAny(blob, "receipt", "resibo", "invoice", "subtotal", "total", "payment", "paid", "gcash", "maya", "cashier", "amount", "reference no", "transaction")) {
            out.add("receipt", 0.88f, PROVIDER_RULES);
        }
        if (containsAny(blob, "exception", "fatal exception", "error", "gradle", "android studio", "firebase", "java.lang", "crash", "logcat", "unresolved reference", "cannot find symbol")) {
            out.add("app_error", 0.88f, PROVIDER_RULES);
        }
        if (containsAny(blob, "messenger", "telegram", "whatsapp", "message", "chat", "sent", "typing", "reply")) {
            out.add("chat", 0.78f, PROVIDER_RULES);
        }
        if (containsAny(blob, "school", "assignment", "student", "sti", "college", "certificate", "diploma", "grade", "gwa", "honor", "cum laude", "dean")) {
            out.add("school", 0.80f, PROVIDER_RULES);
        }
        if (containsAny(blob, "passport", "driver license", "student id", "valid id", "sss", "philhealth", "pag-ibig", "tin", "birthdate", "date of birth", "signature")) {
            out.add("id_document", 0.82f, PROVIDER_RULES);
        }
        // Parsed as (MIME contains pdf) or (name ends with .pdf).
        if (item.mimeType != null && item.mimeType.toLowerCase(Locale.US).contains("pdf") || safe(item.displayName).toLowerCase(Locale.US).endsWith(".pdf")) {
            out.add("document", 0.76f, PROVIDER_RULES);
        }
        if (containsAny(blob, "resume", "curriculum vitae", "cv", "job", "application", "portfolio")) {
            out.add("resume_document", 0.76f, PROVIDER_RULES);
            // If the PDF check already added document at 0.76, add keeps 0.76 over this 0.70.
            out.add("document", 0.70f, PROVIDER_RULES);
        }
        if (containsAny(blob, "food", "coffee", "meal", "restaurant", "drink", "pagkain")) {
            out.add("food_memory", 0.62f, PROVIDER_RULES);
        }
        // When this does not fire and nothing else matched, classify adds its own lower photo
        // default at 0.35.
        if (out.labels.isEmpty() && item.mimeType != null && item.mimeType.toLowerCase(Locale.US).startsWith("image/")) {
            out.add("photo", 0.45f, PROVIDER_RULES);
        }
        return out;
    }

    /**
     * Decodes a downscaled bitmap, or lets ML Kit read the URI when decoding gives null, then
     * blocks on the latch until the asynchronous labeler calls back. The listeners write out on
     * the callback thread, and the completed await makes those writes visible before out is
     * returned.
     */
    private static Result classifyWithModel(Context context, MemoryItem item, int laneNo) {
        Result out = new Result();
        CountDownLatch latch = new CountDownLatch(1);
        Bitmap bitmap = null;
        try {
            ImageLabeler labeler = customLabeler(laneNo);
            Uri uri = Uri.parse(item.uri);
            bitmap = BitmapDecodeManager.decodeForVisionModel(context, item.uri);
            // Rotation 0 is passed, so the image is labeled as decoded.
            InputImage image = bitmap != null ? InputImage.fromBitmap(bitmap, 0) : InputImage.fromFilePath(context, uri);
            labeler.process(image)
                    .addOnSuccessListener(labels -> {
                        for (ImageLabel label : labels) out.add(label.getText(), label.getConfidence(), PROVIDER_MLKIT_CUSTOM);
                        out.success = true;
                        out.message = "custom model returned " + labels.size() + " labels";
                        latch.countDown();
                    })
                    .addOnFailureListener(error -> {
                        out.success = false;
                        out.message = error != null && error.getMessage() != null ? error.getMessage() : "custom classifier failed";
                        latch.countDown();
                    });
            if (!latch.await(12, TimeUnit.SECONDS)) {
                // ML Kit may still read the bitmap and fill out later, so neither is touched again.
                bitmap = null;
                Result late = new Result();
                late.message = "custom classifier timeout";
                return late;
            }
        } catch (Exception e) {
            out.success = false;
            out.message = e.getMessage() == null ? "custom classifier unavailable" : e.getMessage();
        } finally {
            // Recycled on every path but a timeout, including exceptions thrown before processing
            // starts.
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        return out;
    }
    private static ImageLabeler customLabeler() {
        return customLabeler(1);
    }

    /**
     * Double-checked creation: a filled slot returns without locking, otherwise it is built once
     * under CUSTOM_LOCK. Each labeler returns at most eight labels, each with confidence 0.45 or
     * higher.
     */
    private static ImageLabeler customLabeler(int laneNo) {
        int index = poolIndex(laneNo, CUSTOM_POOL_SIZE);
        ImageLabeler current = CACHED_CUSTOM_LABELERS[index];
        if (current != null) return current;
        synchronized (CUSTOM_LOCK) {
            if (CACHED_CUSTOM_LABELERS[index] == null) {
                LocalModel model = new LocalModel.Builder()
                        .setAssetFilePath(EdgeVisionModelRegistry.CUSTOM_CLASSIFIER_ASSET)
                        .build();
                CustomImageLabelerOptions options = new CustomImageLabelerOptions.Builder(model)
                        .setConfidenceThreshold(0.45f)
                        .setMaxResultCount(8)
                        .build();
                CACHED_CUSTOM_LABELERS[index] = ImageLabeling.getClient(options);
            }
            return CACHED_CUSTOM_LABELERS[index];
        }
    }

    /**
     * Lanes 1 and up map to slots 0..size-1 in turn; lane 0 or a negative lane shares slot 0, and
     * lane 13 with size 12 gives (13-1)%12 = 0, wrapping back to slot 0.
     */
    private static int poolIndex(int laneNo, int size) {
        if (size <= 1) return 0;
        int safe = laneNo > 0 ? laneNo - 1 : 0;
        return Math.abs(safe) % size;
    }

    /**
     * Two-pass decode: the first pass reads only dimensions, the second decodes with a
     * power-of-two sample size and RGB_565 at two bytes per pixel. The stream is opened twice
     * because the first pass consumes it; any failure or unreadable size gives null.
     */
    private static Bitmap loadBitmapForMl(ContentResolver resolver, Uri uri, int maxSide) {
        if (resolver == null || uri == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (Exception e) {
            return null;
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxSide);
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, decode);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Doubles until the longest side fits, e.g. 3000x2000 with 768 tries 3000, 1500, then 750 and
     * returns 4.
     */
    private static int calculateInSampleSize(int width, int height, int maxSide) {
        int largest = Math.max(width, height);
        int sample = 1;
        while ((largest / sample) > maxSide) sample *= 2;
        return Math.max(1, sample);
    }

    /**
     * A null db skips logging, and database errors are swallowed so they never change the
     * classification result.
     */
    private static void record(EchoDbHelper db, String model, String status, String asset, long elapsedMs, float confidence, String message) {
        if (db == null) return;
        try {
            db.recordModelPerformance(model, status, asset, elapsedMs, confidence, message);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each term is lowercased before matching; the blob from classifyWithRules is already
     * lowercase.
     */
    private static boolean containsAny(String text, String... terms) {
        if (text == null) return false;
        for (String term : terms) {
            if (term != null && text.contains(term.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
