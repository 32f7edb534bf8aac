/*
 * Runs on-device MediaPipe object detection and image embedding on a MemoryItem's image, falling
 * back to a local colour/luma histogram vector when the embedder model is missing or the embedding
 * fails. Each analysis has a compute-only form that only returns its result and a form that also
 * saves detections, per-component status and performance rows through EchoDbHelper. Detectors and
 * embedders are cached in 12-slot pools chosen by a 1-based pool index. A slot is rebuilt whenever
 * the selected backend or the calling thread changes, and a failed GPU build saves CPU as the
 * backend and retries. Separate helpers turn the presence of OCR text, labels, an embedding and
 * tags into a coarse 0..1 quality score and a word for it.
 */
package com.dalrevex.echo.vision;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.components.containers.Embedding;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.imageembedder.ImageEmbedder;
import com.google.mediapipe.tasks.vision.imageembedder.ImageEmbedderResult;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult;
import com.dalrevex.echo.analysis.BitmapDecodeManager;
import com.dalrevex.echo.analysis.EchoAcceleratorManager;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.similarity.LocalImageSimilarityEngine;
import com.dalrevex.echo.similarity.SimilarityFingerprint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class EdgeVisionAnalyzer {
    /**
     * Stored in EmbeddingPass.provider; the MediaPipe value marks a semantic vector, and the
     * fallback value marks the histogram vector from LocalImageSimilarityEngine.
     */
    public static final String PROVIDER_MEDIAPIPE_EMBEDDING = "mediapipe-image-embedder";
    public static final String PROVIDER_FALLBACK_EMBEDDING = "local-histogram";
    private static final String TAG = "EchoModel";
    private static final int MODEL_IMAGE_MAX_SIDE = 768;

    /**
     * Only the static members are used, so no instance is ever created.
     */
    private EdgeVisionAnalyzer() {
    }

    /**
     * Result of one object-detection pass. attempted is false only when the model asset is
     * missing, and ready is always equal to success. message and model are never null, while
     * detections is null on every failure path and for the database-writing entry point.
     */
    public static final class EdgeVisionPass {
        public final boolean attempted;
        public final boolean ready;
        public final boolean success;
        public final String message;
        public final long elapsedMs;
        public final float confidence;
        public final int resultCount;
        public final String model;
        public final List<DetectionRecord> detections;

        /**
         * Used by the database-writing path: the model is left empty and detections null, because
         * the records have already been saved through EchoDbHelper.
         */
        EdgeVisionPass(boolean attempted, boolean success, String message, long elapsedMs, float confidence, int resultCount) {
            this(attempted, success, message, elapsedMs, confidence, resultCount, "", null);
        }

        EdgeVisionPass(boolean attempted, boolean success, String message, long elapsedMs, float confidence, int resultCount,
                       String model, List<DetectionRecord> detections) {
            this.attempted = attempted;
            this.ready = success;
            this.success = success;
            this.message = message == null ? "" : message;
            this.elapsedMs = elapsedMs;
            this.confidence = confidence;
            this.resultCount = resultCount;
            this.model = model == null ? "" : model;
            this.detections = detections;
        }
    }

    /**
     * Result of one embedding pass. semantic is true only for a MediaPipe vector. vector is null
     * when the histogram fallback also fails. fingerprint is null whenever the 7-argument
     * constructor is used.
     */
    public static final class EmbeddingPass {
        public final float[] vector;
        public final String provider;
        public final String model;
        public final boolean semantic;
        public final String message;
        public final long elapsedMs;
        public final float confidence;
        public final SimilarityFingerprint fingerprint;

        EmbeddingPass(float[] vector, String provider, String model, boolean semantic, String message) {
            this(vector, provider, model, semantic, message, 0L, quality(vector), null);
        }

        /**
         * Used for the failure returns, which carry no fingerprint.
         */
        EmbeddingPass(float[] vector, String provider, String model, boolean semantic, String message,
                      long elapsedMs, float confidence) {
            this(vector, provider, model, semantic, message, elapsedMs, confidence, null);
        }

        EmbeddingPass(float[] vector, String provider, String model, boolean semantic, String message,
                      long elapsedMs, float confidence, SimilarityFingerprint fingerprint) {
            this.vector = vector;
            this.provider = provider;
            this.model = model;
            this.semantic = semantic;
            this.message = message;
            this.elapsedMs = elapsedMs;
            this.confidence = confidence;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * One kept label per detected object. The box coordinates are fractions of the decoded
     * bitmap's width and height, clamped to 0..1.
     */
    public static final class DetectionRecord {
        public final String label;
        public final float confidence;
        public final float left;
        public final float top;
        public final float right;
        public final float bottom;

        DetectionRecord(String label,
                        float confidence,
                        float left,
                        float top,
                        float right,
                        float bottom) {
            this.label = label;
            this.confidence = confidence;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Guards building and replacing entries in the cache arrays. The per-slot locks below
     * serialise inference on a slot.
     */
    private static final Object OBJECT_LOCK = new Object();
    private static final Object EMBEDDER_LOCK = new Object();

    /** Compute only: runs object detection and label extraction without writing to the database. */
    public static EdgeVisionPass analyzeObjectsComputeOnly(Context context, MemoryItem item, int poolIndex) {
        long startedAt = SystemClock.elapsedRealtime();
        // Availability is checked before any decoding, so a missing model costs no image work and
        // returns attempted=false.
        EdgeVisionModelRegistry.ModelStatus status = EdgeVisionModelRegistry.objectDetector(context);
        if (!status.available) {
            return new EdgeVisionPass(false, false,
                "Object detector model missing. Using ML Kit labels fallback.", 0L, 0f, 0, status.assetName, null);
        }
        // A null item passes a null uri to the decoder, and a null bitmap returns a failed pass
        // with attempted=true.
        Bitmap bitmap = BitmapDecodeManager.decodeForVisionModel(context, item == null ? null : item.uri);
        if (bitmap == null) {
            return new EdgeVisionPass(true, false, "Object detector image decode failed",
                SystemClock.elapsedRealtime() - startedAt, 0f, 0, status.assetName, null);
        }
        // The finally recycles the bitmap on success and failure alike. It runs after the inner
        // try-with-resources has already closed the MPImage that wraps the bitmap.
        try {
            List<DetectionRecord> records = new ArrayList<>();
            float topConfidence = 0f;
            try (MPImage mpImage = new BitmapImageBuilder(bitmap).build()) {
                ObjectDetectorResult result;
                // The same slot index is used for the lock and for the cached detector, so the
                // detector fetched here cannot be closed by a rebuild while detect runs on it.
                synchronized (OBJECT_SLOT_LOCKS[poolIndex(poolIndex, OBJECT_POOL_SIZE)]) {
                    result = objectDetector(context, status.assetName, poolIndex).detect(mpImage);
                }
                // For each detection, the first category with a non-blank categoryName, or failing
                // that a non-blank displayName, becomes the single record for that detection.
                // Categories with neither are passed over, and the break stops after the first
                // usable one.
                for (Detection detection : result.detections()) {
                    RectF box = detection.boundingBox();
                    for (Category category : detection.categories()) {
                        String label = category.categoryName();
                        if (label == null || label.trim().isEmpty()) label = category.displayName();
                        if (label != null && !label.trim().isEmpty()) {
                            // topConfidence is the highest score among the kept labels and stays 0
                            // when nothing was kept.
                            topConfidence = Math.max(topConfidence, category.score());
                            // Pixel boxes become fractions of the bitmap size. For example,
                            // box.left 192 on a 768-wide bitmap gives 0.25, and a box edge lying
                            // outside the image is clamped to 0 or 1.
                            records.add(new DetectionRecord(label, category.score(),
                                clamp(box.left / bitmap.getWidth()),
                                clamp(box.top / bitmap.getHeight()),
                                clamp(box.right / bitmap.getWidth()),
                                clamp(box.bottom / bitmap.getHeight())));
                            break;
                        }
                    }
                }
            }
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            // The backend is read again here for the message, not taken from the detector's cached
            // slot.
            String message = "MediaPipe " + EchoAcceleratorManager.selectedBackend(context, EchoAcceleratorManager.MODEL_OBJECT_DETECTOR).toUpperCase(Locale.US)
                + " inference completed; " + records.size() + " object(s) ready";
            return new EdgeVisionPass(true, true, message, elapsed, topConfidence, records.size(), status.assetName, records);
        } catch (Exception error) {
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            String message = safeMessage(error);
            Log.e(TAG, "Object detector compute failed item=" + (item == null ? 0L : item.id) + ": " + message);
            return new EdgeVisionPass(true, false, "Object detector failed; ML Kit labels remain active",
                elapsed, 0f, 0, status.assetName, null);
        } finally {
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
    }

    public static EdgeVisionPass analyzeObjectsIfModelReady(Context context, EchoDbHelper db, MemoryItem item) {
        // Pool index 1 maps to slot 0.
        return analyzeObjectsIfModelReady(context, db, item, 1);
    }

    /**
     * Runs the same detection as the compute-only form, but saves the results and status. item and
     * db must both be non-null, because item.id, item.uri and db are dereferenced directly.
     */
    public static EdgeVisionPass analyzeObjectsIfModelReady(Context context,
                                                            EchoDbHelper db,
                                                            MemoryItem item,
                                                            int poolIndex) {
        long startedAt = SystemClock.elapsedRealtime();
        EdgeVisionModelRegistry.ModelStatus status = EdgeVisionModelRegistry.objectDetector(context);
        if (!status.available) {
            // record tolerates a null db, but the next line calls db directly.
            record(db, "object_detector", "skipped", status.assetName, 0L, 0f, "model asset missing; ML Kit labels remain fallback");
            db.updateAnalysisComponentStatus(item.id, "object", "missing", "model asset missing");
            return new EdgeVisionPass(false, false,
                "Object detector model missing. Using ML Kit labels fallback.", 0L, 0f, 0);
        }

        Bitmap bitmap = BitmapDecodeManager.decodeForVisionModel(context, item.uri);
        if (bitmap == null) {
            db.updateAnalysisComponentStatus(item.id, "object", "failed", "image decode failed");
            return new EdgeVisionPass(true, false, "Object detector image decode failed",
                SystemClock.elapsedRealtime() - startedAt, 0f, 0);
        }

        try {
            List<DetectionRecord> records = new ArrayList<>();
            float topConfidence = 0f;
            try (MPImage mpImage = new BitmapImageBuilder(bitmap).build()) {
                ObjectDetectorResult result;
                synchronized (OBJECT_SLOT_LOCKS[poolIndex(poolIndex, OBJECT_POOL_SIZE)]) {
                    result = objectDetector(context, status.assetName, poolIndex).detect(mpImage);
                }
                for (Detection detection : result.detections()) {
                    RectF box = detection.boundingBox();
                    for (Category category : detection.categories()) {
                        String label = category.categoryName();
                        if (label == null || label.trim().isEmpty()) label = category.displayName();
                        // A category with no usable name is skipped, and the next category of the
                        // same detection is tried.
                        if (label == null || label.trim().isEmpty()) continue;
                        topConfidence = Math.max(topConfidence, category.score());
                        records.add(new DetectionRecord(label, category.score(),
                            clamp(box.left / bitmap.getWidth()),
                            clamp(box.top / bitmap.getHeight()),
                            clamp(box.right / bitmap.getWidth()),
                            clamp(box.bottom / bitmap.getHeight())));
                        break;
                    }
                }
            }
            // Called even when the list is empty, so a run that finds no objects still hands an
            // empty list to the database.
            db.replaceObjectDetections(item.id, records, status.assetName);
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            String message = "MediaPipe " + EchoAcceleratorManager.selectedBackend(context, EchoAcceleratorManager.MODEL_OBJECT_DETECTOR).toUpperCase(Locale.US)
                + " inference completed; " + records.size() + " object(s) saved";
            record(db, "object_detector", "inference_done", status.assetName, elapsed, topConfidence, message);
            // The status is marked done only after the detections and the metric are saved. A
            // throw from replaceObjectDetections or from this call lands in the catch, which marks
            // the component failed.
            db.updateAnalysisComponentStatus(item.id, "object", "done", "");
            Log.d(TAG, "Object detector item=" + item.id + " results=" + records.size());
            // Detections and the model name are not returned here; callers read them from the
            // database.
            return new EdgeVisionPass(true, true, message, elapsed, topConfidence, records.size());
        } catch (Exception error) {
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            String message = safeMessage(error);
            // The failure metric is written through record, which swallows its own errors. The
            // status update after it can still throw out of this catch.
            record(db, "object_detector", "inference_failed", status.assetName, elapsed, 0f, message);
            db.updateAnalysisComponentStatus(item.id, "object", "failed", message);
            Log.e(TAG, "Object detector failed item=" + item.id + ": " + message);
            return new EdgeVisionPass(true, false, "Object detector failed; ML Kit labels remain active", elapsed, 0f, 0);
        } finally {
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
    }

    /** Compute only: runs image embedding (or the local histogram fallback) without writing to the database. */
    public static EmbeddingPass embedComputeOnly(Context context, MemoryItem item, int poolIndex) {
        long startedAt = SystemClock.elapsedRealtime();
        EdgeVisionModelRegistry.ModelStatus status = EdgeVisionModelRegistry.imageEmbedder(context);
        // The image is decoded only when the embedder model is present; otherwise control goes
        // straight to the histogram fallback.
        Bitmap bitmap = status.available
            ? BitmapDecodeManager.decodeForVisionModel(context, item == null ? null : item.uri)
            : null;
        if (bitmap != null) {
            // The fingerprint is taken from the bitmap before inference and before the finally
            // recycles it, so the MediaPipe pass carries it too.
            SimilarityFingerprint semanticFingerprint = LocalImageSimilarityEngine.fingerprint(bitmap);
            try (MPImage mpImage = new BitmapImageBuilder(bitmap).build()) {
                ImageEmbedderResult result;
                synchronized (EMBEDDER_SLOT_LOCKS[poolIndex(poolIndex, EMBEDDER_POOL_SIZE)]) {
                    result = imageEmbedder(context, status.assetName, poolIndex).embed(mpImage);
                }
                List<Embedding> embeddings = result.embeddingResult().embeddings();
                // Only the first embedding's float vector is used. An empty list or an empty
                // vector is turned into an exception, so it takes the same fallback path as an
                // inference error.
                float[] vector = embeddings.isEmpty() ? null : embeddings.get(0).floatEmbedding();
                if (vector == null || vector.length <= 0) {
                    throw new IllegalStateException("MediaPipe returned no embedding vector");
                }
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                String message = "MediaPipe " + EchoAcceleratorManager.selectedBackend(context, EchoAcceleratorManager.MODEL_IMAGE_EMBEDDER).toUpperCase(Locale.US)
                    + " inference completed";
                return new EmbeddingPass(vector, PROVIDER_MEDIAPIPE_EMBEDDING, status.assetName, true, message,
                    elapsed, quality(vector), semanticFingerprint);
            } catch (Exception error) {
                String message = safeMessage(error);
                Log.e(TAG, "Image embedder compute failed item="
                    + (item == null ? 0L : item.id) + "; using histogram: " + message);
            } finally {
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
        }

        try {
            // The fallback reads the image again through the content resolver and does not reuse
            // the recycled bitmap.
            LocalImageSimilarityEngine.SimilarityAnalysis analysis =
                LocalImageSimilarityEngine.analyze(context.getContentResolver(), item == null ? null : item.uri);
            float[] vector = analysis.vector;
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            // status.available is true both when inference threw and when decoding returned null,
            // so both cases get the "MediaPipe failed" message.
            String message = status.available
                ? "MediaPipe failed; local histogram fallback used"
                : "model missing; local histogram fallback used";
            // analysis.vector may be null; quality then returns 0, and the pass still carries the
            // analysis fingerprint.
            return new EmbeddingPass(vector, PROVIDER_FALLBACK_EMBEDDING, "echo-color-luma-64-v1",
                false, message, elapsed, quality(vector), analysis.fingerprint);
        } catch (Exception error) {
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            return new EmbeddingPass(null, PROVIDER_FALLBACK_EMBEDDING,
                "echo-color-luma-64-v1", false, safeMessage(error), elapsed, 0f);
        }
    }

    public static EmbeddingPass embedWithBestAvailable(Context context, EchoDbHelper db, MemoryItem item) {
        // Pool index 1 maps to slot 0.
        return embedWithBestAvailable(context, db, item, 1);
    }

    /**
     * Same two-stage flow as embedComputeOnly, plus metrics and component status. The embedding
     * vector itself is not written here; it is only returned. item and db must be non-null.
     */
    public static EmbeddingPass embedWithBestAvailable(Context context,
                                                       EchoDbHelper db,
                                                       MemoryItem item,
                                                       int poolIndex) {
        long startedAt = SystemClock.elapsedRealtime();
        EdgeVisionModelRegistry.ModelStatus status = EdgeVisionModelRegistry.imageEmbedder(context);
        Bitmap bitmap = status.available
            ? BitmapDecodeManager.decodeForVisionModel(context, item.uri)
            : null;
        if (bitmap != null) {
            SimilarityFingerprint semanticFingerprint = LocalImageSimilarityEngine.fingerprint(bitmap);
            try (MPImage mpImage = new BitmapImageBuilder(bitmap).build()) {
                ImageEmbedderResult result;
                synchronized (EMBEDDER_SLOT_LOCKS[poolIndex(poolIndex, EMBEDDER_POOL_SIZE)]) {
                    result = imageEmbedder(context, status.assetName, poolIndex).embed(mpImage);
                }
                List<Embedding> embeddings = result.embeddingResult().embeddings();
                float[] vector = embeddings.isEmpty() ? null : embeddings.get(0).floatEmbedding();
                if (vector == null || vector.length <= 0) {
                    throw new IllegalStateException("MediaPipe returned no embedding vector");
                }
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                // The confidence recorded is quality(vector), which is a fixed 0.65 for any
                // non-empty vector and is not a measure of embedding quality.
                record(db, "image_embedder", "inference_done", status.assetName, elapsed, quality(vector),
                    "MediaPipe " + EchoAcceleratorManager.selectedBackend(context, EchoAcceleratorManager.MODEL_IMAGE_EMBEDDER).toUpperCase(Locale.US)
                        + " semantic embedding saved; dimension=" + vector.length);
                db.updateAnalysisComponentStatus(item.id, "embedding", "done_mediapipe", "");
                Log.d(TAG, "Image embedder item=" + item.id + " dimension=" + vector.length);
                return new EmbeddingPass(vector, PROVIDER_MEDIAPIPE_EMBEDDING, status.assetName, true,
                    "MediaPipe " + EchoAcceleratorManager.selectedBackend(context, EchoAcceleratorManager.MODEL_IMAGE_EMBEDDER).toUpperCase(Locale.US)
                        + " inference completed", elapsed, quality(vector), semanticFingerprint);
            } catch (Exception error) {
                String message = safeMessage(error);
                // Only a metric is written here. The component status is set by the fallback block
                // below, which always runs after this catch.
                record(db, "image_embedder", "inference_failed_fallback", status.assetName,
                    SystemClock.elapsedRealtime() - startedAt, 0f, message);
                Log.e(TAG, "Image embedder failed item=" + item.id + "; using histogram: " + message);
            } finally {
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
        }

        try {
            LocalImageSimilarityEngine.SimilarityAnalysis analysis =
                LocalImageSimilarityEngine.analyze(context.getContentResolver(), item.uri);
            float[] vector = analysis.vector;
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            String message = status.available
                ? "MediaPipe failed; local histogram fallback used"
                : "model missing; local histogram fallback used";
            record(db, "image_embedder", "histogram_fallback", status.assetName, elapsed,
                quality(vector), message);
            // A null fallback vector marks the component failed with the message. A non-null
            // vector marks it done_fallback with an empty detail.
            db.updateAnalysisComponentStatus(item.id, "embedding", vector == null ? "failed" : "done_fallback",
                vector == null ? message : "");
            return new EmbeddingPass(vector, PROVIDER_FALLBACK_EMBEDDING, "echo-color-luma-64-v1",
                false, message, elapsed, quality(vector), analysis.fingerprint);
        } catch (Exception error) {
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            String message = safeMessage(error);
            // Reached when the histogram analysis throws. A throw from the status update inside
            // this catch leaves the method.
            record(db, "image_embedder", "failed", status.assetName, elapsed, 0f, message);
            db.updateAnalysisComponentStatus(item.id, "embedding", "failed", message);
            return new EmbeddingPass(null, PROVIDER_FALLBACK_EMBEDDING, "echo-color-luma-64-v1",
                false, message, elapsed, 0f);
        }
    }

    public static float estimateAnalyzeQuality(MemoryItem item, String mlKitLabels, float[] embedding) {
        // Same score, with no credit for a custom object detector.
        return estimateAnalyzeQuality(item, mlKitLabels, embedding, false);
    }

    /**
     * Additive score: base 0.15, plus 0.20 for OCR text, 0.30 for labels, 0.22 for an embedding,
     * 0.18 for a custom object pass and 0.15 for user tags. The full sum is 1.20, clamped to 1.
     * For example, labels and an embedding alone give 0.15+0.30+0.22=0.67.
     */
    public static float estimateAnalyzeQuality(MemoryItem item, String mlKitLabels, float[] embedding, boolean customObjectUsed) {
        float score = 0.15f;
        if (item != null && item.hasOcrText()) score += 0.20f;
        if (mlKitLabels != null && !mlKitLabels.trim().isEmpty()) score += 0.30f;
        if (embedding != null && embedding.length > 0) score += 0.22f;
        if (customObjectUsed) score += 0.18f;
        if (item != null && item.userTags != null && !item.userTags.trim().isEmpty()) score += 0.15f;
        return Math.max(0f, Math.min(1f, score));
    }

    /**
     * Bands: 0.85 and up, 0.65 and up, 0.40 and up. So 0.67 gives "good", and the bare base score
     * of 0.15 gives "weak".
     */
    public static String qualityLabel(float quality) {
        if (quality >= 0.85f) return "excellent";
        if (quality >= 0.65f) return "good";
        if (quality >= 0.40f) return "partial";
        return "weak";
    }

    /**
     * Presence check only: 0.65 for any non-empty vector, 0 for null or empty, whatever the values
     * in it.
     */
    private static float quality(float[] vector) {
        return vector == null || vector.length <= 0 ? 0f : 0.65f;
    }

    private static Bitmap loadBitmap(ContentResolver resolver, String uriText, int maxSide) {
        if (resolver == null || uriText == null || uriText.trim().isEmpty()) return null;
        Uri uri = Uri.parse(uriText);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (Exception ignored) {
            return null;
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > maxSide) sampleSize *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static ObjectDetector objectDetector(Context context, String assetName) {
        return objectDetector(context, assetName, 1);
    }

    // One detector cached per worker lane, bound to the thread that created it.
    private static final int OBJECT_POOL_SIZE = 12;
    /**
     * Three arrays indexed by slot describe one cached detector together: the instance, the
     * backend it was built for, and the id of the thread that built it. They are written only
     * while holding OBJECT_LOCK.
     */
    private static final ObjectDetector[] CACHED_OBJECT_DETECTORS = new ObjectDetector[OBJECT_POOL_SIZE];
    private static final String[] CACHED_OBJECT_BACKENDS = new String[OBJECT_POOL_SIZE];
    private static final long[] CACHED_OBJECT_THREAD_IDS = new long[OBJECT_POOL_SIZE];
    // One lock per slot, held from fetching the slot's detector to the end of its inference, so a
    // thread that rebuilds the slot never closes a detector that another thread is still running.
    private static final Object[] OBJECT_SLOT_LOCKS = slotLocks(OBJECT_POOL_SIZE);

    /**
     * Returns the slot's detector and rebuilds it when the selected backend or the calling thread
     * differs from the ones it was built for. Callers hold the slot's lock around this call and
     * the inference that follows.
     */
    private static ObjectDetector objectDetector(Context context, String assetName, int poolIndex) {
        int slot = poolIndex(poolIndex, OBJECT_POOL_SIZE);
        String backend = EchoAcceleratorManager.selectedBackend(context, EchoAcceleratorManager.MODEL_OBJECT_DETECTOR);
        long threadId = Thread.currentThread().getId();
        ObjectDetector cached = CACHED_OBJECT_DETECTORS[slot];
        // Fast path without OBJECT_LOCK: reuse the detector only when it matches both the backend
        // and the current thread.
        if (cached != null && backend.equals(CACHED_OBJECT_BACKENDS[slot])
            && CACHED_OBJECT_THREAD_IDS[slot] == threadId) return cached;
        synchronized (OBJECT_LOCK) {
            // Checked again under the lock, because another thread may have rebuilt the slot since
            // the fast-path check.
            if (CACHED_OBJECT_DETECTORS[slot] != null && backend.equals(CACHED_OBJECT_BACKENDS[slot])
                && CACHED_OBJECT_THREAD_IDS[slot] == threadId) {
                return CACHED_OBJECT_DETECTORS[slot];
            }
            if (CACHED_OBJECT_DETECTORS[slot] != null) {
                // Backend or owning thread changed: close the old detector and recreate it.
                try { CACHED_OBJECT_DETECTORS[slot].close(); } catch (Exception ignored) { }
                CACHED_OBJECT_DETECTORS[slot] = null;
            }
            try {
                // IMAGE mode handles one still image per call. MediaPipe returns at most 10
                // detections and drops categories scoring below 0.45.
                CACHED_OBJECT_DETECTORS[slot] = ObjectDetector.createFromOptions(
                    context.getApplicationContext(),
                    ObjectDetector.ObjectDetectorOptions.builder()
                        .setBaseOptions(EchoAcceleratorManager.baseOptions(context, EchoAcceleratorManager.MODEL_OBJECT_DETECTOR, assetName))
                        .setRunningMode(RunningMode.IMAGE)
                        .setMaxResults(10)
                        .setScoreThreshold(0.45f)
                        .build());
                CACHED_OBJECT_BACKENDS[slot] = backend;
                CACHED_OBJECT_THREAD_IDS[slot] = threadId;
            } catch (Throwable error) {
                // A failure on any backend other than GPU is rethrown wrapped, leaving the slot
                // null for the next call to retry. A GPU failure saves CPU as the backend and
                // builds once more, and a failure of that retry propagates to the caller.
                if (!EchoAcceleratorManager.BACKEND_GPU.equals(backend)) throw new RuntimeException(error);
                EchoAcceleratorManager.saveBackend(context, EchoAcceleratorManager.MODEL_OBJECT_DETECTOR, EchoAcceleratorManager.BACKEND_CPU,
                    "GPU init failed; CPU fallback", 0L, 0L);
                CACHED_OBJECT_DETECTORS[slot] = ObjectDetector.createFromOptions(
                    context.getApplicationContext(),
                    ObjectDetector.ObjectDetectorOptions.builder()
                        .setBaseOptions(EchoAcceleratorManager.baseOptions(context, EchoAcceleratorManager.MODEL_OBJECT_DETECTOR, assetName))
                        .setRunningMode(RunningMode.IMAGE)
                        .setMaxResults(10)
                        .setScoreThreshold(0.45f)
                        .build());
                // The slot is tagged CPU, matching the backend just saved.
                CACHED_OBJECT_BACKENDS[slot] = EchoAcceleratorManager.BACKEND_CPU;
                CACHED_OBJECT_THREAD_IDS[slot] = threadId;
            }
            return CACHED_OBJECT_DETECTORS[slot];
        }
    }

    // One image embedder cached per worker lane, mirroring OBJECT_POOL_SIZE.
    private static final int EMBEDDER_POOL_SIZE = 12;
    /**
     * Same slot layout as the detector pool, written only while holding EMBEDDER_LOCK.
     */
    private static final ImageEmbedder[] CACHED_IMAGE_EMBEDDERS = new ImageEmbedder[EMBEDDER_POOL_SIZE];
    private static final String[] CACHED_EMBEDDER_BACKENDS = new String[EMBEDDER_POOL_SIZE];
    private static final long[] CACHED_EMBEDDER_THREAD_IDS = new long[EMBEDDER_POOL_SIZE];
    private static final Object[] EMBEDDER_SLOT_LOCKS = slotLocks(EMBEDDER_POOL_SIZE);

    private static ImageEmbedder imageEmbedder(Context context, String assetName) {
        return imageEmbedder(context, assetName, 1);
    }

    /**
     * Same fetch-or-rebuild rules as objectDetector, keyed by the embedder backend and guarded by
     * EMBEDDER_LOCK.
     */
    private static ImageEmbedder imageEmbedder(Context context, String assetName, int poolIndex) {
        int slot = poolIndex(poolIndex, EMBEDDER_POOL_SIZE);
        String backend = EchoAcceleratorManager.selectedBackend(context, EchoAcceleratorManager.MODEL_IMAGE_EMBEDDER);
        long threadId = Thread.currentThread().getId();
        ImageEmbedder cached = CACHED_IMAGE_EMBEDDERS[slot];
        if (cached != null && backend.equals(CACHED_EMBEDDER_BACKENDS[slot])
            && CACHED_EMBEDDER_THREAD_IDS[slot] == threadId) return cached;
        synchronized (EMBEDDER_LOCK) {
            if (CACHED_IMAGE_EMBEDDERS[slot] != null && backend.equals(CACHED_EMBEDDER_BACKENDS[slot])
                && CACHED_EMBEDDER_THREAD_IDS[slot] == threadId) {
                return CACHED_IMAGE_EMBEDDERS[slot];
            }
            if (CACHED_IMAGE_EMBEDDERS[slot] != null) {
                // Backend or owning thread changed: close the old embedder and recreate it.
                try { CACHED_IMAGE_EMBEDDERS[slot].close(); } catch (Exception ignored) { }
                CACHED_IMAGE_EMBEDDERS[slot] = null;
            }
            try {
                // L2 normalisation with quantisation off makes floatEmbedding return a unit-length
                // float vector, so vectors from this model can be compared directly.
                CACHED_IMAGE_EMBEDDERS[slot] = ImageEmbedder.createFromOptions(
                    context.getApplicationContext(),
                    ImageEmbedder.ImageEmbedderOptions.builder()
                        .setBaseOptions(EchoAcceleratorManager.baseOptions(context, EchoAcceleratorManager.MODEL_IMAGE_EMBEDDER, assetName))
                        .setRunningMode(RunningMode.IMAGE)
                        .setL2Normalize(true)
                        .setQuantize(false)
                        .build());
                CACHED_EMBEDDER_BACKENDS[slot] = backend;
                CACHED_EMBEDDER_THREAD_IDS[slot] = threadId;
            } catch (Throwable error) {
                // Only a GPU build gets the CPU retry; any other failure leaves the slot empty and
                // is rethrown wrapped.
                if (!EchoAcceleratorManager.BACKEND_GPU.equals(backend)) throw new RuntimeException(error);
                EchoAcceleratorManager.saveBackend(context, EchoAcceleratorManager.MODEL_IMAGE_EMBEDDER, EchoAcceleratorManager.BACKEND_CPU,
                    "GPU init failed; CPU fallback", 0L, 0L);
                CACHED_IMAGE_EMBEDDERS[slot] = ImageEmbedder.createFromOptions(
                    context.getApplicationContext(),
                    ImageEmbedder.ImageEmbedderOptions.builder()
                        .setBaseOptions(EchoAcceleratorManager.baseOptions(context, EchoAcceleratorManager.MODEL_IMAGE_EMBEDDER, assetName))
                        .setRunningMode(RunningMode.IMAGE)
                        .setL2Normalize(true)
                        .setQuantize(false)
                        .build());
                CACHED_EMBEDDER_BACKENDS[slot] = EchoAcceleratorManager.BACKEND_CPU;
                CACHED_EMBEDDER_THREAD_IDS[slot] = threadId;
            }
            return CACHED_IMAGE_EMBEDDERS[slot];
        }
    }

    /**
     * Builds one distinct monitor object per slot. It is used in the static field initialisers, so
     * the lock arrays exist before any analysis runs.
     */
    private static Object[] slotLocks(int size) {
        Object[] locks = new Object[size];
        for (int i = 0; i < size; i++) locks[i] = new Object();
        return locks;
    }

    /**
     * Maps a 1-based pool index to a slot. Zero or negative values go to slot 0, and larger values
     * wrap: with 12 slots, 1 gives 0, 12 gives 11 and 13 gives 0 again.
     */
    private static int poolIndex(int poolIndex, int poolSize) {
        if (poolSize <= 1) return 0;
        int index = poolIndex > 0 ? poolIndex - 1 : 0;
        return Math.abs(index) % poolSize;
    }

    /**
     * Keeps normalised box edges inside 0..1, for boxes that extend past the image.
     */
    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * A null error or a null message becomes "unknown model error", so the stored status and log
     * text are never null.
     */
    private static String safeMessage(Throwable error) {
        return error == null || error.getMessage() == null ? "unknown model error" : error.getMessage();
    }

    /**
     * Writes one performance row. A null db makes it a no-op, and any exception from the write is
     * dropped, so a metrics failure never changes an analysis result.
     */
    private static void record(EchoDbHelper db,
                               String stage,
                               String status,
                               String model,
                               long elapsedMs,
                               float confidence,
                               String message) {
        if (db == null) return;
        try {
            db.recordModelPerformance(stage, status, model, elapsedMs, confidence, message);
        } catch (Exception ignored) {
            // Metrics failures are ignored.
        }
    }
}
