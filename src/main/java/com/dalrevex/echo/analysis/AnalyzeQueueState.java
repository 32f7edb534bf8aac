/*
 * Builds a read-only snapshot of how much image-analysis work is queued, running, done, skipped or
 * stale, broken down by five task types. The static from() first asks the database helper to
 * rebuild the analyze queue. It then runs one scalar query per field, mostly against
 * analyze_queue, with the skipped and stale counts taken from core_tech_analysis_state. The total
 * helpers sum the five per-type fields of one state, hasWork() combines three of those totals, and
 * summary() renders a multi-line text report.
 */
package com.dalrevex.echo.analysis;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrevex.echo.data.EchoDbHelper;

/**
 * Instances come only from from(), so every field is a count taken at construction and never
 * changes afterwards.
 */
public final class AnalyzeQueueState {
    /**
     * Pending, failed, processing and completed fields count analyze_queue rows whose task_type
     * matches the suffix; the Objects suffix maps to task_type 'object' and Embeddings to
     * 'embedding'.
     */
    public final int pendingOcr;
    public final int pendingVisual;
    public final int pendingObjects;
    public final int pendingEmbeddings;
    public final int pendingCustom;
    public final int failedOcr;
    public final int failedVisual;
    public final int failedObjects;
    public final int failedEmbeddings;
    public final int failedCustom;
    public final int processingOcr;
    public final int processingVisual;
    public final int processingObjects;
    public final int processingEmbeddings;
    public final int processingCustom;
    /**
     * Completed fields count rows whose state is 'done'; no row is counted under a state named
     * 'completed'.
     */
    public final int completedOcr;
    public final int completedVisual;
    public final int completedObjects;
    public final int completedEmbeddings;
    public final int completedCustom;
    /**
     * Skipped fields come from core_tech_analysis_state, matched on tech_type rather than
     * task_type, so they are not a subset of analyze_queue rows.
     */
    public final int skippedOcr;
    public final int skippedVisual;
    public final int skippedObjects;
    public final int skippedEmbeddings;
    public final int skippedCustom;
    /**
     * Counts stale rows of core_tech_analysis_state across all tech types, not per type.
     */
    public final int staleTotal;
    /**
     * Sum of the attempts column over every analyze_queue row in any state; COALESCE makes an
     * empty table read as 0 rather than NULL.
     */
    public final int attemptsTotal;
    /**
     * Failed rows with fewer than 3 attempts, across all task types; for example attempts 0, 1 or
     * 2 count here.
     */
    public final int retryEligibleTotal;
    /**
     * Failed rows with 3 or more attempts. Together with retryEligibleTotal this splits every
     * failed row at the 3-attempt threshold.
     */
    public final int retryExhaustedTotal;

    /**
     * Takes 29 int parameters in the same order as the field declarations. Because every argument
     * is an int, swapping two positions in from() still compiles and silently mislabels the
     * counts.
     */
    private AnalyzeQueueState(int pendingOcr,
                              int pendingVisual,
                              int pendingObjects,
                              int pendingEmbeddings,
                              int pendingCustom,
                              int failedOcr,
                              int failedVisual,
                              int failedObjects,
                              int failedEmbeddings,
                              int failedCustom,
                              int processingOcr,
                              int processingVisual,
                              int processingObjects,
                              int processingEmbeddings,
                              int processingCustom,
                              int completedOcr,
                              int completedVisual,
                              int completedObjects,
                              int completedEmbeddings,
                              int completedCustom,
                              int skippedOcr,
                              int skippedVisual,
                              int skippedObjects,
                              int skippedEmbeddings,
                              int skippedCustom,
                              int staleTotal,
                              int attemptsTotal,
                              int retryEligibleTotal,
                              int retryExhaustedTotal) {
        this.pendingOcr = pendingOcr;
        this.pendingVisual = pendingVisual;
        this.pendingObjects = pendingObjects;
        this.pendingEmbeddings = pendingEmbeddings;
        this.pendingCustom = pendingCustom;
        this.failedOcr = failedOcr;
        this.failedVisual = failedVisual;
        this.failedObjects = failedObjects;
        this.failedEmbeddings = failedEmbeddings;
        this.failedCustom = failedCustom;
        this.processingOcr = processingOcr;
        this.processingVisual = processingVisual;
        this.processingObjects = processingObjects;
        this.processingEmbeddings = processingEmbeddings;
        this.processingCustom = processingCustom;
        this.completedOcr = completedOcr;
        this.completedVisual = completedVisual;
        this.completedObjects = completedObjects;
        this.completedEmbeddings = completedEmbeddings;
        this.completedCustom = completedCustom;
        this.skippedOcr = skippedOcr;
        this.skippedVisual = skippedVisual;
        this.skippedObjects = skippedObjects;
        this.skippedEmbeddings = skippedEmbeddings;
        this.skippedCustom = skippedCustom;
        this.staleTotal = staleTotal;
        this.attemptsTotal = attemptsTotal;
        this.retryEligibleTotal = retryEligibleTotal;
        this.retryExhaustedTotal = retryExhaustedTotal;
    }

    public static AnalyzeQueueState from(EchoDbHelper db) {
        // The rebuild runs before any count is read, so the snapshot reflects the rebuilt queue
        // rather than whatever rows existed beforehand.
        db.rebuildAnalyzeQueue();
        SQLiteDatabase readable = db.getReadableDatabase();
        // Each count is a separate query with no enclosing transaction. The argument order here
        // must match the constructor's parameter order one to one.
        return new AnalyzeQueueState(
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'ocr' AND state = 'pending'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'visual' AND state = 'pending'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'object' AND state = 'pending'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'embedding' AND state = 'pending'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'custom' AND state = 'pending'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'ocr' AND state = 'failed'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'visual' AND state = 'failed'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'object' AND state = 'failed'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'embedding' AND state = 'failed'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'custom' AND state = 'failed'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'ocr' AND state = 'processing'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'visual' AND state = 'processing'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'object' AND state = 'processing'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'embedding' AND state = 'processing'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'custom' AND state = 'processing'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'ocr' AND state = 'done'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'visual' AND state = 'done'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'object' AND state = 'done'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'embedding' AND state = 'done'"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE task_type = 'custom' AND state = 'done'"),
                count(readable, "SELECT COUNT(*) FROM core_tech_analysis_state WHERE tech_type = 'ocr' AND state = 'skipped'"),
                count(readable, "SELECT COUNT(*) FROM core_tech_analysis_state WHERE tech_type = 'visual' AND state = 'skipped'"),
                count(readable, "SELECT COUNT(*) FROM core_tech_analysis_state WHERE tech_type = 'object' AND state = 'skipped'"),
                count(readable, "SELECT COUNT(*) FROM core_tech_analysis_state WHERE tech_type = 'embedding' AND state = 'skipped'"),
                count(readable, "SELECT COUNT(*) FROM core_tech_analysis_state WHERE tech_type = 'custom' AND state = 'skipped'"),
                count(readable, "SELECT COUNT(*) FROM core_tech_analysis_state WHERE state = 'stale'"),
                count(readable, "SELECT COALESCE(SUM(attempts), 0) FROM analyze_queue"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE state = 'failed' AND attempts < 3"),
                count(readable, "SELECT COUNT(*) FROM analyze_queue WHERE state = 'failed' AND attempts >= 3")
        );
    }

    /**
     * Pending and completed counts are printed per type, while processing, failed and skipped are
     * printed only as totals. pendingTotal() is never printed, and the skipped total is shown
     * under the Up-to-date label.
     */
    public String summary() {
        return "Memory Scan Queue"
                + "\nPending OCR: " + pendingOcr
                + "\nPending visual labels: " + pendingVisual
                + "\nPending objects: " + pendingObjects
                + "\nPending embeddings: " + pendingEmbeddings
                + "\nPending Echo classifier: " + pendingCustom
                + "\nProcessing: " + processingTotal()
                + "\nFailed / retry needed: " + failedTotal()
                + "\nRetry eligible: " + retryEligibleTotal
                + "\nNeeds review after max attempts: " + retryExhaustedTotal
                + "\nUp-to-date / skipped: " + skippedTotal()
                + "\nStale because file/model changed: " + staleTotal
                + "\nCompleted OCR: " + completedOcr
                + "\nCompleted visual labels: " + completedVisual
                + "\nCompleted objects: " + completedObjects
                + "\nCompleted embeddings: " + completedEmbeddings
                + "\nCompleted Echo classifier: " + completedCustom
                + "\nTotal attempts: " + attemptsTotal;
    }

    /**
     * Each of these totals adds the five per-type fields of one state. For example, failed counts
     * of 1, 0, 2, 0 and 0 give 3.
     */
    public int failedTotal() {
        return failedOcr + failedVisual + failedObjects + failedEmbeddings + failedCustom;
    }

    public int pendingTotal() {
        return pendingOcr + pendingVisual + pendingObjects + pendingEmbeddings + pendingCustom;
    }

    public int processingTotal() {
        return processingOcr + processingVisual + processingObjects + processingEmbeddings + processingCustom;
    }

    public int skippedTotal() {
        return skippedOcr + skippedVisual + skippedObjects + skippedEmbeddings + skippedCustom;
    }

    /**
     * Only pending, failed and processing rows count as work; completed, skipped and stale rows do
     * not. For example, 0 pending, 2 failed and 0 processing returns true.
     */
    public boolean hasWork() {
        return pendingTotal() + failedTotal() + processingTotal() > 0;
    }

    /**
     * Reads the first column of the first row as an int. An empty result returns 0, and so does
     * any exception, so a failing query looks the same as a count of zero.
     */
    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }
}
