/*
 * Periodic worker that, when image read permission is held, indexes images into the local database
 * and records the newest modification time. It then runs a bounded analysis pass, optimises the
 * search index and refreshes the memory graph. It logs one combined event and returns counts as
 * output data. Missing permission and SecurityException end as success, so WorkManager does not
 * retry them. Any other exception is logged and retried a limited number of times.
 */
package com.dalrevex.echo.work;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalrevex.echo.analysis.SmartMemoryAnalyzer;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.data.MediaStoreIndexer;

public final class MediaIndexWorker extends Worker {
    public MediaIndexWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Without read access nothing can be indexed, and returning success avoids retry backoff
        // and leaves no failure event.
        if (!hasMediaPermission(context)) return Result.success();
        // try-with-resources closes the helper after all steps, including when an exception jumps
        // to the catch blocks.
        try (EchoDbHelper db = new EchoDbHelper(context)) {
            MediaStoreIndexer.Result indexResult = MediaStoreIndexer.indexImages(context, db, null);
            // The scan time is stored before analysis runs, so a later exception in analysis still
            // leaves the stored time advanced.
            EchoIndexWork.recordSuccessfulScan(context, indexResult.maxModifiedSeconds);
            // Passes two fixed numeric arguments and isStopped as the stop check, so a WorkManager
            // cancellation can end the analysis pass early.
            SmartMemoryAnalyzer.Summary smart = SmartMemoryAnalyzer.analyzePending(
                    context,
                    db,
                    12,
                    20,
                    null,
                    this::isStopped
            );
            String optimiseSummary = db.optimizeSearchIndex("background media worker").summaryLine();
            int graphMemberships = db.refreshMemoryGraphIfStale("background media worker", false);
            db.recordIndexEvent(
                    "worker",
                    "ok",
                    indexResult.summaryLine()
                            + " / OCR " + smart.ocrCompleted
                            + " / visual " + smart.visionCompleted
                            + " / objects " + smart.objectCompleted
                            + " / embeddings " + smart.embeddingCompleted
                            + " / " + optimiseSummary
                            + " / graph memberships " + graphMemberships
            );
            Data output = new Data.Builder()
                    .putInt("indexed_count", indexResult.indexed)
                    .putInt("ocr_count", smart.ocrCompleted)
                    .putInt("visual_count", smart.visionCompleted)
                    .putLong("last_modified_seconds", indexResult.maxModifiedSeconds)
                    .build();
            return Result.success(output);
        } catch (SecurityException securityFailure) {
            return Result.success();
        } catch (Exception failure) {
            // Opens a fresh helper because the first one is already closed. Errors while logging
            // are swallowed, so they cannot override the retry decision below.
            try (EchoDbHelper db = new EchoDbHelper(context)) {
                db.recordIndexEvent("worker", "failed", failure.getMessage());
            } catch (Exception ignored) {
            }
            // getRunAttemptCount starts at 0, so attempts 0, 1 and 2 retry and attempt 3 fails,
            // which allows up to four runs in all.
            return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        }
    }

    /**
     * On Android 14 and later, full or user-selected partial image access is enough. Android 13
     * needs READ_MEDIA_IMAGES, and older versions need READ_EXTERNAL_STORAGE.
     */
    private static boolean hasMediaPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return granted(context, Manifest.permission.READ_MEDIA_IMAGES)
                    || granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return granted(context, Manifest.permission.READ_MEDIA_IMAGES);
        }
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
