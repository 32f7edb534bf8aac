/*
 * Builds a plain-text report on failed analysis tasks from the database, covering tasks still
 * eligible for retry, tasks past the attempt limit, per-lane failure counts when the queue state
 * can be read, a detail list and fixed explanatory text. The same attempt-limit constant goes to
 * both database count queries and into the printed text, so changing it keeps them in step.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;

import com.dalrevex.echo.data.EchoDbHelper;

/**
 * Scan Error Recovery.
 * Produces a clear user-facing explanation for failed Core Tech tasks and
 * shows how many are still retry-eligible versus likely need manual review.
 */
public final class ScanErrorRecoveryManager {
    public static final int DEFAULT_MAX_ATTEMPTS = 3;

    private ScanErrorRecoveryManager() {}

    public static String recoveryReport(Context context, EchoDbHelper db) {
        if (db == null) return "Scan Error Recovery\nDatabase unavailable";
        AnalyzeQueueState state = null;
        // A failure reading queue state only drops the per-lane section; the later database calls
        // are not wrapped, so their exceptions reach the caller.
        try { state = AnalyzeQueueState.from(db); } catch (Exception ignored) {}
        int retryable = db.retryEligibleAnalyzeTaskCount(DEFAULT_MAX_ATTEMPTS);
        int exhausted = db.retryExhaustedAnalyzeTaskCount(DEFAULT_MAX_ATTEMPTS);
        StringBuilder out = new StringBuilder();
        out.append("Scan Error Recovery\n");
        out.append("Retry policy: up to ").append(DEFAULT_MAX_ATTEMPTS).append(" attempts per Core Tech task\n");
        out.append("Retry-eligible failed tasks: ").append(retryable).append('\n');
        out.append("Needs review after max attempts: ").append(exhausted).append('\n');
        if (state != null) {
            out.append("Failed OCR: ").append(state.failedOcr).append('\n');
            out.append("Failed labels: ").append(state.failedVisual).append('\n');
            out.append("Failed objects: ").append(state.failedObjects).append('\n');
            out.append("Failed similarity/embedding: ").append(state.failedEmbeddings).append('\n');
            out.append("Failed classifier: ").append(state.failedCustom).append('\n');
        }
        String details = db.failedAnalyzeTaskReport(8);
        // A blank detail report adds nothing; otherwise it follows after an empty line.
        if (!details.trim().isEmpty()) out.append('\n').append(details);
        out.append("\n\nWhat this means:\n");
        out.append("• DONE and DONE_EMPTY are successful final states. They are not retried.\n");
        out.append("• FAILED means the enabled Core Tech tried to scan the file but hit an error.\n");
        out.append("• Retry only re-runs failed compatible work and keeps completed results done.\n");
        out.append("• After ").append(DEFAULT_MAX_ATTEMPTS).append(" failed attempts, Echo keeps the item visible as needs review instead of spinning forever.");
        // Trimming removes surrounding whitespace, so the report ends without a newline.
        return out.toString().trim();
    }
}
