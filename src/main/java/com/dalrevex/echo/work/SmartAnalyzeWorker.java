/*
 * One-off worker for a deeper analysis pass. It skips quietly when the queue controller reports a
 * pause or a manual run, and otherwise registers a background run and gets its run id. The run id
 * ties together progress updates, stop checks and finishRun, which is called on both the success
 * and failure paths. Between those points it rebuilds the analyze queue, builds a budget from the
 * input limits and recommended values, and runs the analyzer under a profiler. It then optimises
 * the search index, logs events and returns per-stage counts.
 */
package com.dalrevex.echo.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalrevex.echo.analysis.RecallBudgetPlanner;
import com.dalrevex.echo.analysis.RecallProfiler;
import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.analysis.SmartMemoryAnalyzer;
import com.dalrevex.echo.data.EchoDbHelper;

public final class SmartAnalyzeWorker extends Worker {
    /**
     * Input keys, filled by EchoIndexWork.enqueueSmartAnalyze.
     */
    public static final String KEY_RETRY_FAILED_ONLY = "retry_failed_only";
    public static final String KEY_OCR_LIMIT = "ocr_limit";
    public static final String KEY_VISUAL_LIMIT = "visual_limit";

    public SmartAnalyzeWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Both early exits return success, so WorkManager neither retries nor reports failure.
        if (SmartAnalyzeQueueController.isPaused(context)) return Result.success();
        if (SmartAnalyzeQueueController.isManualRunActive(context)) return Result.success();
        boolean retryFailedOnly = getInputData().getBoolean(KEY_RETRY_FAILED_ONLY, false);
        String runId = SmartAnalyzeQueueController.beginBackgroundRun(
                context,
                retryFailedOnly ? "Retrying failed Core Tech lanes" : "Running background Build / Deepen Memory"
        );
        // A null or blank id means no run was registered. Returning here, before any database
        // work, also skips finishRun.
        if (runId == null || runId.trim().isEmpty()) return Result.success();
        try (EchoDbHelper db = new EchoDbHelper(context)) {
            // The queue is rebuilt first, and only then are failed tasks reset for retry when
            // requested.
            db.rebuildAnalyzeQueue();
            if (retryFailedOnly) db.retryFailedAnalyzeTasks();
            RecallBudgetPlanner.Budget recommended = SmartAnalyzeQueueController.currentDeepenBudget(context, db.totalCount());
            // A missing key falls back to the recommended budget, and negative values clamp to 0,
            // so -5 becomes 0. Requests from enqueueSmartAnalyze always carry both keys with
            // values of at least 10.
            int textLimit = Math.max(0, getInputData().getInt(KEY_OCR_LIMIT, recommended.text));
            int visualLimit = Math.max(0, getInputData().getInt(KEY_VISUAL_LIMIT, recommended.visual));
            // Only the text and visual limits come from input; the objects, similarity and
            // classifier limits stay at the recommended values.
            RecallBudgetPlanner.Budget runBudget = new RecallBudgetPlanner.Budget(
                    textLimit,
                    visualLimit,
                    recommended.objects,
                    recommended.similarity,
                    recommended.classifier
            );
            RecallProfiler profiler = RecallProfiler.begin(
                    context,
                    retryFailedOnly ? "Background retry" : "Background Build / Deepen Memory",
                    db.totalCount()
            );
            // The progress callback forwards each stage's counts under this run id. The stop check
            // is re-evaluated during the pass and becomes true on WorkManager cancellation, a
            // pause, a manual run or the controller's stop signal for this run. summary.stopped
            // reports an early end.
            SmartMemoryAnalyzer.Summary summary = SmartMemoryAnalyzer.analyzePending(
                    context,
                    db,
                    runBudget,
                    retryFailedOnly,
                    (stage, completed, total, successful) -> SmartAnalyzeQueueController.updateProgressForRun(context, runId, stage, completed, total),
                    () -> isStopped()
                            || SmartAnalyzeQueueController.isPaused(context)
                            || SmartAnalyzeQueueController.isManualRunActive(context)
                            || SmartAnalyzeQueueController.shouldStopRun(context, runId),
                    profiler,
                    1
            );
            String summaryLine = "Background Build / Deepen Memory: "
                    + "OCR " + summary.ocrCompleted
                    + " / labels " + summary.visionCompleted
                    + " / objects " + summary.objectCompleted
                    + " / similarity " + summary.embeddingCompleted
                    + " / classifier " + summary.customCompleted
                    + (summary.stopped ? " / paused" : " / complete");
            String profileSummary = profiler.finish(summaryLine);
            String optimize = db.optimizeSearchIndex("background Build / Deepen Memory").summaryLine();
            // A stopped pass skips the graph refresh and reports 0 memberships.
            int graph = summary.stopped ? 0 : db.refreshMemoryGraphIfStale("background Build / Deepen Memory", false);
            // Only the first line of the profiler summary is stored, and a null summary is
            // replaced by fixed text.
            db.recordIndexEvent("recall_profiler", "ok", profileSummary == null ? "Background profiler complete" : profileSummary.split("\n")[0]);
            db.recordIndexEvent("analyze_worker", summary.stopped ? "paused" : "ok", summaryLine + " / " + optimize + " / graph memberships " + graph);
            // Closes out the run under its id with the same summary line that was logged.
            SmartAnalyzeQueueController.finishRun(context, runId, summaryLine);
            return Result.success(new Data.Builder()
                    .putInt("ocr_count", summary.ocrCompleted)
                    .putInt("visual_count", summary.visionCompleted)
                    .putInt("object_count", summary.objectCompleted)
                    .putInt("embedding_count", summary.embeddingCompleted)
                    .putInt("custom_count", summary.customCompleted)
                    .putBoolean("stopped", summary.stopped)
                    .build());
        } catch (Exception failure) {
            // finishRun comes before logging, so the run is closed even if logging fails. runId is
            // always set here, because exceptions can only come from inside the try block.
            SmartAnalyzeQueueController.finishRun(context, runId, "Background Build / Deepen Memory failed: " + failure.getMessage());
            try (EchoDbHelper db = new EchoDbHelper(context)) {
                db.recordIndexEvent("analyze_worker", "failed", failure.getMessage());
            } catch (Exception ignored) {
            }
            // Attempts 0 and 1 retry and attempt 2 fails, which allows up to three runs, one fewer
            // than the media worker.
            return getRunAttemptCount() < 2 ? Result.retry() : Result.failure();
        }
    }
}
