/*
 * Chooses, per local vision model, whether MediaPipe runs it on the CPU or GPU delegate, and keeps
 * that choice in one private SharedPreferences file under keys of the form "<model>_<suffix>". The
 * two benchmark entry points decode the first image memory, time a full create-and-run cycle on
 * CPU and, on devices that pass the GPU heuristic, on GPU, then pass both results to choose and
 * save the verdict. baseOptions later reads the saved verdict back through selectedBackend when a
 * model is built. The display helpers format the same stored values, and the class holds no state
 * of its own beyond that preferences file.
 */
package com.dalrevex.echo.analysis;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Embedding;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.imageembedder.ImageEmbedder;
import com.google.mediapipe.tasks.vision.imageembedder.ImageEmbedderResult;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.vision.EdgeVisionModelRegistry;

import java.util.List;
import java.util.Locale;

/**
 * Picks the MediaPipe delegate (CPU or GPU) for each local vision model.
 *
 * <p>CPU is always the safe fallback; GPU is selected only when a benchmark shows it is clearly
 * faster than CPU, or when CPU fails and GPU works, and only on devices that look GPU capable.</p>
 */
public final class EchoAcceleratorManager {
    private static final String PREFS = "echo_accelerator_manager";
    /**
     * Thirty days in milliseconds (2,592,000,000). It is only used to label a measurement "stale"
     * in modelBackendLine, and selectedBackend keeps honouring an old choice regardless of its
     * age.
     */
    private static final long FRESH_MS = 30L * 24L * 60L * 60L * 1000L;

    public static final String MODEL_IMAGE_EMBEDDER = "image_embedder";
    public static final String MODEL_OBJECT_DETECTOR = "object_detector";
    public static final String BACKEND_CPU = "cpu";
    public static final String BACKEND_GPU = "gpu";
    /**
     * Default returned when nothing has been saved yet; selectedBackend resolves it to CPU, and
     * saveBackend never writes it.
     */
    public static final String BACKEND_AUTO = "auto";

    private EchoAcceleratorManager() {
    }

    /**
     * Builds options from the saved choice. If setting the delegate throws, it retries with CPU,
     * and if that also throws the delegate is left unset so the library default applies.
     */
    public static BaseOptions baseOptions(@NonNull Context context, @NonNull String modelKey, @NonNull String assetPath) {
        String backend = selectedBackend(context, modelKey);
        BaseOptions.Builder builder = BaseOptions.builder().setModelAssetPath(assetPath);
        try {
            builder.setDelegate(BACKEND_GPU.equals(backend) ? Delegate.GPU : Delegate.CPU);
        } catch (Throwable ignored) {
            try {
                builder.setDelegate(Delegate.CPU);
            } catch (Throwable ignoredAgain) {
                // Default MediaPipe delegate.
            }
        }
        return builder.build();
    }

    /**
     * A saved "gpu" is rechecked against looksGpuCandidate on every call, so it is demoted to CPU
     * on a device that fails the heuristic. Every value other than "gpu" or "cpu", including the
     * unset default "auto", resolves to CPU.
     */
    public static String selectedBackend(@Nullable Context context, @NonNull String modelKey) {
        if (context == null) return BACKEND_CPU;
        SharedPreferences prefs = prefs(context);
        String backend = prefs.getString(key(modelKey, "backend"), BACKEND_AUTO);
        if (BACKEND_GPU.equals(backend) && !looksGpuCandidate(context)) {
            return BACKEND_CPU;
        }
        if (BACKEND_GPU.equals(backend) || BACKEND_CPU.equals(backend)) return backend;
        return BACKEND_CPU;
    }

    /**
     * Does nothing for a null context or model key. Any backend string other than exactly "gpu" is
     * stored as "cpu", negative timings are clamped to 0, and a null reason becomes an empty
     * string. apply() updates the in-memory preferences at once and writes them to disk in the
     * background.
     */
    public static void saveBackend(@Nullable Context context, @Nullable String modelKey, @NonNull String backend, @Nullable String reason, long cpuMs, long gpuMs) {
        if (context == null || modelKey == null) return;
        SharedPreferences prefs = prefs(context);
        String safeBackend = BACKEND_GPU.equals(backend) ? BACKEND_GPU : BACKEND_CPU;
        prefs.edit()
                .putString(key(modelKey, "backend"), safeBackend)
                .putString(key(modelKey, "reason"), reason == null ? "" : reason)
                .putLong(key(modelKey, "cpuMs"), Math.max(0L, cpuMs))
                .putLong(key(modelKey, "gpuMs"), Math.max(0L, gpuMs))
                .putLong(key(modelKey, "measuredAt"), System.currentTimeMillis())
                .apply();
    }

    /**
     * Reports the resolved backends, not the raw stored strings, so a saved GPU choice on a
     * non-candidate device shows as CPU here.
     */
    public static String backendSummary(@Nullable Context context) {
        if (context == null) return "Accelerator: CPU fallback";
        return "Accelerator: embedder " + selectedBackend(context, MODEL_IMAGE_EMBEDDER).toUpperCase(Locale.US)
                + " • object " + selectedBackend(context, MODEL_OBJECT_DETECTOR).toUpperCase(Locale.US)
                + (looksGpuCandidate(context) ? " • GPU candidate" : " • CPU-safe device");
    }

    public static String modelBackendLine(@Nullable Context context, @NonNull String modelKey) {
        if (context == null) return modelKey + ": CPU fallback";
        SharedPreferences prefs = prefs(context);
        String backend = selectedBackend(context, modelKey).toUpperCase(Locale.US);
        long cpu = prefs.getLong(key(modelKey, "cpuMs"), 0L);
        long gpu = prefs.getLong(key(modelKey, "gpuMs"), 0L);
        String reason = prefs.getString(key(modelKey, "reason"), "");
        long measuredAt = prefs.getLong(key(modelKey, "measuredAt"), 0L);
        // A missing timestamp reads as 0 and gives "not benchmarked". Because the missing-model
        // and no-image paths also call saveBackend, those outcomes count as benchmarked and carry
        // a timestamp.
        String fresh = measuredAt <= 0L ? "not benchmarked" : (System.currentTimeMillis() - measuredAt > FRESH_MS ? "stale" : "fresh");
        return modelKey + ": " + backend
                + " • CPU " + formatMs(cpu)
                + " • GPU " + formatMs(gpu)
                + " • " + fresh
                + (reason == null || reason.trim().isEmpty() ? "" : " • " + reason);
    }

    /**
     * Heuristic only: it needs API 26 or later, a device not flagged as low-RAM, and a build
     * fingerprint and model that do not match common emulator markers. If the ActivityManager
     * lookup throws, the RAM check is skipped rather than failing the device.
     */
    public static boolean looksGpuCandidate(@Nullable Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.isLowRamDevice()) return false;
        } catch (Throwable ignored) {
            // Fall through to the emulator checks below.
        }
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.US);
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US);
        return !(fingerprint.contains("generic")
                || fingerprint.contains("emulator")
                || model.contains("sdk_gphone"));
    }

    /**
     * Every exit path calls saveBackend, so a run with no model or no usable image still
     * overwrites any earlier choice with CPU. Decoding and model creation happen on the calling
     * thread. CPU is always measured first.
     */
    public static BenchmarkChoice benchmarkImageEmbedder(@NonNull Context context, @Nullable List<MemoryItem> memories) {
        EdgeVisionModelRegistry.ModelStatus embedder = EdgeVisionModelRegistry.imageEmbedder(context);
        if (!embedder.available) {
            saveBackend(context, MODEL_IMAGE_EMBEDDER, BACKEND_CPU, "embedder model missing", 0L, 0L);
            return new BenchmarkChoice(BACKEND_CPU, false, 0L, 0L, "embedder model missing");
        }
        MemoryItem image = firstImage(memories);
        if (image == null) {
            saveBackend(context, MODEL_IMAGE_EMBEDDER, BACKEND_CPU, "no image sample", 0L, 0L);
            return new BenchmarkChoice(BACKEND_CPU, false, 0L, 0L, "no image sample");
        }
        BenchResult cpu = benchEmbedder(context, embedder.assetName, image, BACKEND_CPU);
        // A skipped GPU run has success false and 0 ms, so choose falls through to its CPU-only
        // branches.
        BenchResult gpu = looksGpuCandidate(context) ? benchEmbedder(context, embedder.assetName, image, BACKEND_GPU) : BenchResult.skipped("not GPU candidate");
        BenchmarkChoice choice = choose(cpu, gpu, "embedder");
        saveBackend(context, MODEL_IMAGE_EMBEDDER, choice.backend, choice.reason, cpu.ms, gpu.ms);
        return choice;
    }

    /**
     * Same flow as the embedder benchmark, writing to the object-detector keys and using the
     * "object" label.
     */
    public static BenchmarkChoice benchmarkObjectDetector(@NonNull Context context, @Nullable List<MemoryItem> memories) {
        EdgeVisionModelRegistry.ModelStatus detector = EdgeVisionModelRegistry.objectDetector(context);
        if (!detector.available) {
            saveBackend(context, MODEL_OBJECT_DETECTOR, BACKEND_CPU, "object model missing", 0L, 0L);
            return new BenchmarkChoice(BACKEND_CPU, false, 0L, 0L, "object model missing");
        }
        MemoryItem image = firstImage(memories);
        if (image == null) {
            saveBackend(context, MODEL_OBJECT_DETECTOR, BACKEND_CPU, "no image sample", 0L, 0L);
            return new BenchmarkChoice(BACKEND_CPU, false, 0L, 0L, "no image sample");
        }
        BenchResult cpu = benchObjectDetector(context, detector.assetName, image, BACKEND_CPU);
        BenchResult gpu = looksGpuCandidate(context) ? benchObjectDetector(context, detector.assetName, image, BACKEND_GPU) : BenchResult.skipped("not GPU candidate");
        BenchmarkChoice choice = choose(cpu, gpu, "object");
        saveBackend(context, MODEL_OBJECT_DETECTOR, choice.backend, choice.reason, cpu.ms, gpu.ms);
        return choice;
    }

    /**
     * Both succeeded: GPU wins only if it is at least about 12% faster. If exactly one succeeded,
     * that one wins. If neither did, the result is CPU marked unreliable. The label prefixes the
     * saved reason text.
     */
    private static BenchmarkChoice choose(BenchResult cpu, BenchResult gpu, String label) {
        if (gpu.success && cpu.success) {
            // Example: cpu 100 ms gives round(88.0) = 88, so GPU must take 87 ms or less. With cpu
            // 1 ms the threshold is max(1, 1) = 1, and a successful GPU run is always at least 1
            // ms, so CPU is kept.
            if (gpu.ms > 0L && gpu.ms < Math.max(1L, Math.round(cpu.ms * 0.88d))) {
                return new BenchmarkChoice(BACKEND_GPU, true, cpu.ms, gpu.ms, label + " GPU faster");
            }
            return new BenchmarkChoice(BACKEND_CPU, true, cpu.ms, gpu.ms, label + " CPU safer/faster");
        }
        if (gpu.success) return new BenchmarkChoice(BACKEND_GPU, true, cpu.ms, gpu.ms, label + " CPU failed; GPU works");
        if (cpu.success) return new BenchmarkChoice(BACKEND_CPU, true, cpu.ms, gpu.ms, label + " GPU unavailable; CPU works");
        return new BenchmarkChoice(BACKEND_CPU, false, cpu.ms, gpu.ms, label + " benchmark failed; CPU fallback");
    }

    /**
     * Timing starts before decoding, so the figure covers decode, model creation and one
     * inference, which is a cold-start cost rather than steady-state speed. Any Throwable,
     * including errors from native loading, is turned into a failed result instead of propagating.
     */
    private static BenchResult benchEmbedder(@NonNull Context context, @NonNull String assetPath, @NonNull MemoryItem image, @NonNull String backend) {
        long start = SystemClock.elapsedRealtime();
        Bitmap bitmap = null;
        ImageEmbedder embedder = null;
        try {
            bitmap = BitmapDecodeManager.decodeForVisionModel(context, image.uri);
            if (bitmap == null) return BenchResult.failed("decode failed");
            MPImage mpImage = new BitmapImageBuilder(bitmap).build();
            try {
                ImageEmbedder.ImageEmbedderOptions.Builder builder = ImageEmbedder.ImageEmbedderOptions.builder()
                        .setBaseOptions(baseOptionsForBackend(assetPath, backend))
                        .setRunningMode(RunningMode.IMAGE)
                        .setL2Normalize(true)
                        .setQuantize(false);
                embedder = ImageEmbedder.createFromOptions(context.getApplicationContext(), builder.build());
                ImageEmbedderResult result = embedder.embed(mpImage);
                List<Embedding> embeddings = result.embeddingResult().embeddings();
                // Success needs at least one embedding with a non-empty float vector. Quantization
                // is switched off, so the float form is what the embedder should fill.
                boolean ok = !embeddings.isEmpty()
                        && embeddings.get(0).floatEmbedding() != null
                        && embeddings.get(0).floatEmbedding().length > 0;
                return ok ? BenchResult.success(SystemClock.elapsedRealtime() - start) : BenchResult.failed("empty embedding");
            } finally {
                // The MPImage wrapper is closed here, before the outer finally recycles the bitmap
                // it was built from.
                mpImage.close();
            }
        } catch (Throwable error) {
            // Exceptions without a message fall back to, for example, "gpu failed".
            return BenchResult.failed(error.getMessage() == null ? backend + " failed" : error.getMessage());
        } finally {
            // Cleanup errors are swallowed so they cannot replace the result already being
            // returned.
            try {
                if (embedder != null) embedder.close();
            } catch (Throwable ignored) {
            }
            try {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Mirrors benchEmbedder for the detector, with at most 10 results at a 0.45 score threshold.
     * Zero detections still count as success.
     */
    private static BenchResult benchObjectDetector(@NonNull Context context, @NonNull String assetPath, @NonNull MemoryItem image, @NonNull String backend) {
        long start = SystemClock.elapsedRealtime();
        Bitmap bitmap = null;
        ObjectDetector detector = null;
        try {
            bitmap = BitmapDecodeManager.decodeForVisionModel(context, image.uri);
            if (bitmap == null) return BenchResult.failed("decode failed");
            MPImage mpImage = new BitmapImageBuilder(bitmap).build();
            try {
                ObjectDetector.ObjectDetectorOptions options = ObjectDetector.ObjectDetectorOptions.builder()
                        .setBaseOptions(baseOptionsForBackend(assetPath, backend))
                        .setRunningMode(RunningMode.IMAGE)
                        .setMaxResults(10)
                        .setScoreThreshold(0.45f)
                        .build();
                detector = ObjectDetector.createFromOptions(context.getApplicationContext(), options);
                ObjectDetectorResult result = detector.detect(mpImage);
                // A null result or a null detection list counts as zero detections.
                int found = result == null || result.detections() == null ? 0 : result.detections().size();
                // Adds 1 ms when anything was detected. For example, 120 ms elapsed with 3
                // detections records 121 ms.
                return BenchResult.success(SystemClock.elapsedRealtime() - start + Math.min(1, found));
            } finally {
                mpImage.close();
            }
        } catch (Throwable error) {
            return BenchResult.failed(error.getMessage() == null ? backend + " failed" : error.getMessage());
        } finally {
            try {
                if (detector != null) detector.close();
            } catch (Throwable ignored) {
            }
            try {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
    }


    /**
     * Unlike baseOptions, this has no catch. A delegate that cannot be set throws into the
     * benchmark's catch and is recorded as a failed run for that backend.
     */
    private static BaseOptions baseOptionsForBackend(@NonNull String assetPath, @NonNull String backend) {
        BaseOptions.Builder builder = BaseOptions.builder().setModelAssetPath(assetPath);
        builder.setDelegate(BACKEND_GPU.equals(backend) ? Delegate.GPU : Delegate.CPU);
        return builder.build();
    }

    /**
     * Returns the first item in list order that has a non-blank URI and a MIME type starting with
     * "image/" (case-insensitive). A null list, null items or no match all lead to null.
     */
    @Nullable
    private static MemoryItem firstImage(@Nullable List<MemoryItem> memories) {
        if (memories == null) return null;
        for (MemoryItem item : memories) {
            if (item == null || item.uri == null || item.uri.trim().isEmpty()) continue;
            String mime = item.mimeType == null ? "" : item.mimeType.toLowerCase(Locale.US);
            if (mime.startsWith("image/")) return item;
        }
        return null;
    }

    /**
     * Going through the application context means every caller reads and writes the same
     * preferences file, whatever context it holds.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * For example, key("object_detector", "gpuMs") gives "object_detector_gpuMs"; a null model key
     * uses the prefix "model".
     */
    private static String key(String modelKey, String suffix) {
        return (modelKey == null ? "model" : modelKey) + "_" + suffix;
    }

    /**
     * Zero or negative values mean not measured or failed and print "n/a"; 1500 prints "1.50s" and
     * 999 prints "999ms".
     */
    private static String formatMs(long ms) {
        if (ms <= 0L) return "n/a";
        if (ms >= 1000L) return String.format(Locale.US, "%.2fs", ms / 1000d);
        return ms + "ms";
    }

    /**
     * Outcome of one timed run. Failed and skipped runs are built identically (success false, 0
     * ms), so choose treats them the same way.
     */
    private static final class BenchResult {
        final boolean success;
        final long ms;
        final String message;

        private BenchResult(boolean success, long ms, String message) {
            this.success = success;
            this.ms = Math.max(0L, ms);
            this.message = message == null ? "" : message;
        }

        static BenchResult success(long ms) {
            // Clamping to at least 1 ms keeps every successful run distinct from the 0 ms of a
            // failure and lets it pass the gpu.ms > 0 test in choose.
            return new BenchResult(true, Math.max(1L, ms), "ok");
        }

        static BenchResult failed(String message) {
            return new BenchResult(false, 0L, message);
        }

        static BenchResult skipped(String message) {
            return new BenchResult(false, 0L, message);
        }
    }

    /**
     * Result handed back to benchmark callers. reliable is false when the model or sample was
     * missing or when neither backend ran, and in those cases the backend is always CPU.
     */
    public static final class BenchmarkChoice {
        public final String backend;
        public final boolean reliable;
        public final long cpuMs;
        public final long gpuMs;
        public final String reason;

        BenchmarkChoice(String backend, boolean reliable, long cpuMs, long gpuMs, String reason) {
            this.backend = backend == null ? BACKEND_CPU : backend;
            this.reliable = reliable;
            this.cpuMs = Math.max(0L, cpuMs);
            this.gpuMs = Math.max(0L, gpuMs);
            this.reason = reason == null ? "" : reason;
        }

        /**
         * For example, label "Embedder" with GPU, 100 and 80 ms and reason "embedder GPU faster"
         * gives "Embedder accelerator • selected GPU • CPU 100ms • GPU 80ms • embedder GPU
         * faster".
         */
        public String summaryLine(@NonNull String label) {
            return label + " accelerator • selected " + backend.toUpperCase(Locale.US)
                    + " • CPU " + formatMs(cpuMs)
                    + " • GPU " + formatMs(gpuMs)
                    + (reason.isEmpty() ? "" : " • " + reason);
        }
    }
}
