/*
 * Runs a short on-device timing benchmark in the background and hands back a
 * DeviceCapabilityReport. runAsync lets only one run proceed at a time through a static flag, then
 * starts a single low-priority worker thread. On that thread runNow picks up to 24 recent image
 * items and times bitmap decoding, OCR, image labelling, a SQLite write batch and the accelerator
 * backend choices, filling the report as it goes. The report is saved before onComplete is called.
 * Early rejections call onError on the caller's thread; every other callback arrives on the worker
 * thread.
 */
package com.dalrevex.echo.analysis;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.text.TextRecognizer;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceBenchmarkEngine {
    public interface Callback {
        void onProgress(String line);
        void onComplete(DeviceCapabilityReport report);
        void onError(Throwable error);
    }

    /**
     * Process-wide busy flag. It is claimed by compareAndSet in runAsync and cleared in that
     * task's finally block, so a failed run does not block later runs.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private DeviceBenchmarkEngine() {}

    public static boolean isRunning() {
        return RUNNING.get();
    }

    public static void runAsync(Context context, EchoDbHelper db, Callback callback) {
        if (context == null || db == null) {
            if (callback != null) callback.onError(new IllegalArgumentException("Device test unavailable"));
            return;
        }
        // The atomic claim lets exactly one concurrent caller through; the others get
        // IllegalStateException and no thread is created.
        if (!RUNNING.compareAndSet(false, true)) {
            if (callback != null) callback.onError(new IllegalStateException("Device Test is already running"));
            return;
        }
        // The worker keeps only the application context, not the context that was passed in.
        final Context app = context.getApplicationContext();
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "echo-device-test");
            // NORM_PRIORITY - 1 is 4; the max with MIN_PRIORITY keeps the value a legal thread
            // priority.
            thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
            return thread;
        });
        // The order is measure, save, then notify, so load() called from inside onComplete sees
        // the new values, because apply() updates the in-memory preferences at once.
        executor.execute(() -> {
            try {
                DeviceCapabilityReport report = runNow(app, db, callback);
                report.save(app);
                if (callback != null) callback.onComplete(report);
            } catch (Throwable t) {
                if (callback != null) callback.onError(t);
            } finally {
                RUNNING.set(false);
                // Shutting down from inside its own task lets this task finish and then lets the
                // one-shot thread exit.
                executor.shutdown();
            }
        });
    }

    /**
     * The stages run in a fixed sequence on the calling thread, each reporting progress first.
     * Stages that measured nothing are given fallback costs at the end.
     */
    private static DeviceCapabilityReport runNow(Context context, EchoDbHelper db, Callback callback) {
        DeviceCapabilityReport report = new DeviceCapabilityReport();
        report.measuredAtMs = System.currentTimeMillis();
        report.totalMemoriesAtTest = Math.max(0, db.totalCount());
        report.cpuCores = Math.max(1, Runtime.getRuntime().availableProcessors());
        report.lowRam = isLowRam(context);
        report.deviceNote = "local short benchmark";

        // Only the first 24 usable images among up to 80 recent items are kept, and their order is
        // preserved.
        List<MemoryItem> images = imageSamples(db.recent(false, 80), 24);
        report.imageSamples = images.size();

        // Warm-up happens before any clock starts, so its cost is not counted in any per-image
        // figure.
        ModelRegistry.warmUp(context);

        if (callback != null) callback.onProgress("Device Test • bitmap decode sample...");
        report.decodeMsPerImage = benchmarkDecode(context, images, Math.min(10, images.size()));

        if (callback != null) callback.onProgress("Device Test • OCR sample...");
        report.ocrMsPerImage = benchmarkOcr(context, images, Math.min(6, images.size()));
        // The recorded sample count is the number of images tried, not the number that succeeded;
        // decode failures do not lower it.
        report.ocrSamples = Math.min(6, images.size());

        if (callback != null) callback.onProgress("Device Test • image labels sample...");
        report.labelMsPerImage = benchmarkLabels(context, images, Math.min(10, images.size()));
        report.labelSamples = Math.min(10, images.size());

        if (callback != null) callback.onProgress("Device Test • SQLite batch write sample...");
        int rows = 30;
        long dbMs = db.benchmarkWriteTransaction(rows);
        report.dbRows = rows;
        // For example, 12 ms for 30 rows gives 0.4 ms per row, while 3 ms gives 0.1 ms, which is
        // floored to 0.20.
        report.dbMsPerRow = rows <= 0 ? 1.0 : Math.max(0.20, dbMs / (double) rows);

        if (callback != null) callback.onProgress("Device Test • accelerator sample...");
        EchoAcceleratorManager.BenchmarkChoice imageChoice = EchoAcceleratorManager.benchmarkImageEmbedder(context, images);
        EchoAcceleratorManager.BenchmarkChoice detectorChoice = EchoAcceleratorManager.benchmarkObjectDetector(context, images);
        report.imageEmbedderBackend = imageChoice.backend;
        report.imageEmbedderCpuMs = imageChoice.cpuMs;
        report.imageEmbedderGpuMs = imageChoice.gpuMs;
        report.objectDetectorBackend = detectorChoice.backend;
        report.objectDetectorCpuMs = detectorChoice.cpuMs;
        report.objectDetectorGpuMs = detectorChoice.gpuMs;
        report.acceleratorNote = imageChoice.reason + " / " + detectorChoice.reason;
        if (callback != null) {
            callback.onProgress(imageChoice.summaryLine("Image Embedder"));
            callback.onProgress(detectorChoice.summaryLine("Object Detector"));
        }

        // A stage with no successful samples returns 0.0, for example when there are no images or
        // every decode fails. These fallbacks keep the values positive, so hasReliableReport is
        // true even after such a run.
        if (report.decodeMsPerImage <= 0.0) report.decodeMsPerImage = 35.0;
        if (report.ocrMsPerImage <= 0.0) report.ocrMsPerImage = 480.0;
        if (report.labelMsPerImage <= 0.0) report.labelMsPerImage = 360.0;
        if (report.dbMsPerRow <= 0.0) report.dbMsPerRow = 1.5;
        return report;
    }

    /**
     * Skips null items, items with a blank uri and items whose lower-cased MIME type does not
     * start with "image/"; a null MIME type counts as "" and is rejected.
     */
    private static List<MemoryItem> imageSamples(List<MemoryItem> items, int limit) {
        List<MemoryItem> out = new ArrayList<>();
        if (items == null) return out;
        for (MemoryItem item : items) {
            if (item == null || item.uri == null || item.uri.trim().isEmpty()) continue;
            String mime = item.mimeType == null ? "" : item.mimeType.toLowerCase(Locale.US);
            if (!mime.startsWith("image/")) continue;
            out.add(item);
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * Wall time covers the whole loop, failed decodes included, and is divided by successes only.
     * For example, 10 tries with 2 failures taking 400 ms give 400 / 8 = 50 ms. The elapsed time
     * is at least 1 ms.
     */
    private static double benchmarkDecode(Context context, List<MemoryItem> images, int count) {
        if (context == null || images == null || count <= 0) return 0.0;
        int measured = 0;
        long started = SystemClock.elapsedRealtime();
        for (int i = 0; i < Math.min(count, images.size()); i++) {
            Bitmap image = BitmapDecodeManager.decodeForOcr(context, images.get(i).uri);
            if (image != null) {
                measured++;
                BitmapDecodeManager.recycle(image);
            }
        }
        long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - started);
        return measured <= 0 ? 0.0 : elapsed / (double) measured;
    }

    /**
     * Elapsed time includes decoding each bitmap as well as recognition. The result of awaitOcr is
     * ignored, so a failed or timed-out recognition still counts as measured and its time, up to 9
     * s, is averaged in.
     */
    private static double benchmarkOcr(Context context, List<MemoryItem> images, int count) {
        if (context == null || images == null || count <= 0) return 0.0;
        TextRecognizer recognizer = ModelRegistry.textRecognizer(context, 1);
        int measured = 0;
        long started = SystemClock.elapsedRealtime();
        for (int i = 0; i < Math.min(count, images.size()); i++) {
            Bitmap image = BitmapDecodeManager.decodeForOcr(context, images.get(i).uri);
            if (image == null) continue;
            try {
                awaitOcr(recognizer, InputImage.fromBitmap(image, 0), 9);
                measured++;
            } finally {
                // The bitmap is recycled even if awaitOcr throws.
                BitmapDecodeManager.recycle(image);
            }
        }
        long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - started);
        return measured <= 0 ? 0.0 : elapsed / (double) measured;
    }

    private static double benchmarkLabels(Context context, List<MemoryItem> images, int count) {
        if (context == null || images == null || count <= 0) return 0.0;
        ImageLabeler labeler = ModelRegistry.imageLabeler(context, 1);
        int measured = 0;
        long started = SystemClock.elapsedRealtime();
        for (int i = 0; i < Math.min(count, images.size()); i++) {
            // Uses the labelling decode path rather than the OCR one, so decode cost here can
            // differ from benchmarkDecode.
            Bitmap image = BitmapDecodeManager.decodeForLabels(context, images.get(i).uri);
            if (image == null) continue;
            try {
                awaitLabels(labeler, InputImage.fromBitmap(image, 0), 7);
                measured++;
            } finally {
                BitmapDecodeManager.recycle(image);
            }
        }
        long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - started);
        return measured <= 0 ? 0.0 : elapsed / (double) measured;
    }

    /**
     * Blocks until the success or failure listener counts down the latch, or until max(3, seconds)
     * seconds pass. It returns true only if the success listener ran. A timeout or an interrupt
     * returns false. Task listeners added without an executor run on the main thread, so this must
     * not be called from the main thread.
     */
    private static boolean awaitOcr(TextRecognizer recognizer, InputImage image, int seconds) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean(false);
        try {
            recognizer.process(image)
                .addOnSuccessListener(result -> {
                    ok.set(true);
                    latch.countDown();
                })
                .addOnFailureListener(error -> latch.countDown());
            latch.await(Math.max(3, seconds), TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return false;
        }
        return ok.get();
    }

    /**
     * Same waiting pattern as awaitOcr, applied to image labelling.
     */
    private static boolean awaitLabels(ImageLabeler labeler, InputImage image, int seconds) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean(false);
        try {
            labeler.process(image)
                .addOnSuccessListener(result -> {
                    ok.set(true);
                    latch.countDown();
                })
                .addOnFailureListener(error -> latch.countDown());
            latch.await(Math.max(3, seconds), TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return false;
        }
        return ok.get();
    }

    /**
     * Returns false when the context or the service is missing, or when the query throws.
     */
    private static boolean isLowRam(Context context) {
        if (context == null) return false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return manager != null && manager.isLowRamDevice();
        } catch (Exception ignored) {
            return false;
        }
    }
}
