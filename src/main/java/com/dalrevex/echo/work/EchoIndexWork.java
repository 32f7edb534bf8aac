/*
 * Schedules and cancels the app's background WorkManager jobs: a daily media index run and a
 * one-off analysis run. Each job is enqueued under its own fixed unique name, so repeated calls
 * update or keep one job instead of stacking copies. Both jobs wait until battery and storage are
 * not low. A private preferences file keeps the highest media modification time reported by
 * successful scans, and cancel wipes that file together with both jobs.
 */
package com.dalrevex.echo.work;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;

import java.util.concurrent.TimeUnit;

public final class EchoIndexWork {
    public static final String PREFS = "echo_background_index";
    public static final String LAST_MEDIA_MODIFIED = "last_media_modified_seconds";

    /**
     * Unique work names; enqueue and cancel must use the same name or cancellation will miss the
     * job.
     */
    private static final String UNIQUE_WORK = "echo_incremental_media_index";
    private static final String UNIQUE_SMART_ANALYZE = "echo_smart_analyze_once";

    private EchoIndexWork() {}

    /**
     * KEEP leaves an already scheduled periodic job and its timing untouched, so calling this
     * repeatedly never resets the 24-hour cycle.
     */
    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build();
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(MediaIndexWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                UNIQUE_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                work
        );
    }

    /**
     * Does nothing while the queue controller reports a manual run. REPLACE cancels any pending or
     * running earlier request under the same name. Both limits are raised to at least 10, so an
     * ocrLimit of 0 or 3 is sent as 10.
     */
    public static void enqueueSmartAnalyze(Context context, boolean retryFailedOnly, int ocrLimit, int visualLimit) {
        if (SmartAnalyzeQueueController.isManualRunActive(context)) return;
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build();
        Data input = new Data.Builder()
                .putBoolean(SmartAnalyzeWorker.KEY_RETRY_FAILED_ONLY, retryFailedOnly)
                .putInt(SmartAnalyzeWorker.KEY_OCR_LIMIT, Math.max(10, ocrLimit))
                .putInt(SmartAnalyzeWorker.KEY_VISUAL_LIMIT, Math.max(10, visualLimit))
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SmartAnalyzeWorker.class)
                .setInputData(input)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                UNIQUE_SMART_ANALYZE,
                ExistingWorkPolicy.REPLACE,
                work
        );
    }

    public static void cancelSmartAnalyze(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(UNIQUE_SMART_ANALYZE);
    }

    /**
     * Clearing the preferences resets LAST_MEDIA_MODIFIED, so later reads fall back to their
     * default.
     */
    public static void cancel(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(UNIQUE_WORK);
        cancelSmartAnalyze(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Non-positive values are ignored, and the stored value only moves forward: with 500 stored,
     * recording 400 keeps 500 and recording 650 stores 650.
     */
    public static void recordSuccessfulScan(Context context, long maxMediaModifiedSeconds) {
        if (maxMediaModifiedSeconds <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long previous = prefs.getLong(LAST_MEDIA_MODIFIED, 0L);
        prefs.edit().putLong(LAST_MEDIA_MODIFIED, Math.max(previous, maxMediaModifiedSeconds)).apply();
    }
}
