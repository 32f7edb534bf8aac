/*
 * Collects timing and counts for one recall run and renders them into a text report. begin starts
 * the clock and writes the first timeline line. The record methods then append timestamped
 * timeline lines, add to candidate totals or accumulate per-stage timing, and finish builds the
 * report, stores it with the total time in shared preferences and logs it. The public recording
 * methods and finish are synchronized on the instance, so several threads can record into one
 * profiler. lastReport and lastTotalMs read back the most recently stored report.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Recall Profiler.
 * Captures wall-clock timing for Deepen Recall / scan jobs so users can see
 * how long each pass, Core Tech stage and queue rebuild took.
 */
public final class RecallProfiler {
    private static final String PREFS = "echo_recall_profiler";
    private static final String KEY_LAST_REPORT = "last_report";
    private static final String KEY_LAST_TOTAL_MS = "last_total_ms";
    private static final String TAG = "EchoRecallProfiler";

    /**
     * Application context rather than the caller's; it is null when begin gets a null context, and
     * finish then skips storing the report.
     */
    private final Context appContext;
    private final String modeTitle;
    private final int memoryCount;
    private final long startedAt;
    private final StringBuilder timeline = new StringBuilder();
    /**
     * Insertion-ordered, so the report lists stages in the order each was first recorded.
     */
    private final LinkedHashMap<String, StageStats> stageStats = new LinkedHashMap<>();

    private int passCount;
    private long queueRebuildMs;
    private int totalOcrCandidates;
    private int totalLabelCandidates;
    private int totalObjectCandidates;
    private int totalEmbeddingCandidates;
    private int totalClassifierCandidates;

    private RecallProfiler(Context context, String modeTitle, int memoryCount) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.modeTitle = modeTitle == null ? "Deepen Recall" : modeTitle;
        this.memoryCount = Math.max(0, memoryCount);
        this.startedAt = System.currentTimeMillis();
        addLine("Started " + this.modeTitle + " • memories=" + this.memoryCount);
    }

    public static RecallProfiler begin(Context context, String modeTitle, int memoryCount) {
        return new RecallProfiler(context, modeTitle, memoryCount);
    }

    /**
     * A negative duration adds nothing to the total and prints as 0ms.
     */
    public synchronized void recordQueueRebuild(long ms, AnalyzeQueueState state) {
        queueRebuildMs += Math.max(0L, ms);
        if (state != null) {
            addLine("Queue rebuild " + formatMs(ms) + " • pending=" + state.pendingTotal() + " failed=" + state.failedTotal());
        } else {
            addLine("Queue rebuild " + formatMs(ms));
        }
    }

    public synchronized void recordPassPlan(int pass, int maxPasses, RecallBudgetPlanner.Budget budget, AnalyzeQueueState state) {
        // Keeps the highest pass number seen, so repeated or out-of-order passes never lower the
        // count.
        passCount = Math.max(passCount, pass);
        String budgetText = budget == null
                ? "budget=default"
                : "budget OCR=" + budget.text + " labels=" + budget.visual + " objects=" + budget.objects
                + " similarity=" + budget.similarity + " classifier=" + budget.classifier;
        String queueText = state == null ? "" : " • queue pending=" + state.pendingTotal() + " failed=" + state.failedTotal();
        addLine("Pass " + pass + "/" + maxPasses + " • " + budgetText + queueText);
    }

    public synchronized void recordCandidatePlan(int pass, int ocr, int labels, int objects, int embeddings, int classifier) {
        // Adds to run-wide totals; negative counts add nothing, though the timeline line still
        // shows the raw values.
        totalOcrCandidates += Math.max(0, ocr);
        totalLabelCandidates += Math.max(0, labels);
        totalObjectCandidates += Math.max(0, objects);
        totalEmbeddingCandidates += Math.max(0, embeddings);
        totalClassifierCandidates += Math.max(0, classifier);
        addLine("Pass " + pass + " candidates • OCR=" + ocr + " labels=" + labels + " objects=" + objects
                + " similarity=" + embeddings + " classifier=" + classifier);
    }

    public synchronized void recordStage(String stageName, long ms, boolean success) {
        // Names are folded into fixed buckets, so for example "ocr-batch" and "textScan" share one
        // OCR/Text entry.
        String key = normalizeStage(stageName);
        StageStats stats = stageStats.get(key);
        if (stats == null) {
            stats = new StageStats(key);
            stageStats.put(key, stats);
        }
        // Each call counts as one file in the report's stage line.
        stats.add(Math.max(0L, ms), success);
    }

    public synchronized void recordTruthLine(String line) {
        if (line == null || line.trim().isEmpty()) return;
        addLine("Truth • " + line.trim());
    }

    public synchronized void recordPassSummary(int pass, SmartMemoryAnalyzer.Summary summary, AnalyzeQueueState state) {
        String queueText = state == null ? "" : " • remaining pending=" + state.pendingTotal() + " failed=" + state.failedTotal();
        if (summary == null) {
            addLine("Pass " + pass + " summary unavailable" + queueText);
            return;
        }
        addLine("Pass " + pass + " done • OCR=" + summary.ocrCompleted + " labels=" + summary.visionCompleted
                + " objects=" + summary.objectCompleted + " similarity=" + summary.embeddingCompleted
                + " classifier=" + summary.customCompleted + " failed=" + summary.failed + queueText);
    }

    /**
     * Total time runs from construction to this call. Example stage line: three calls taking 100,
     * 200 and 400 ms show 3 files, avg 233ms (integer division), max 400ms, total 700ms.
     */
    public synchronized String finish(String resultMessage) {
        long total = Math.max(0L, System.currentTimeMillis() - startedAt);
        StringBuilder report = new StringBuilder();
        report.append("Recall Profiler\n");
        report.append("Mode: ").append(modeTitle).append('\n');
        report.append("Memories: ").append(memoryCount).append('\n');
        report.append("Total time: ").append(formatDuration(total)).append('\n');
        report.append("Passes: ").append(passCount).append('\n');
        report.append("Queue rebuild total: ").append(formatMs(queueRebuildMs)).append('\n');
        report.append("Candidate totals: OCR ").append(totalOcrCandidates)
                .append(" • labels ").append(totalLabelCandidates)
                .append(" • objects ").append(totalObjectCandidates)
                .append(" • similarity ").append(totalEmbeddingCandidates)
                .append(" • classifier ").append(totalClassifierCandidates)
                .append('\n');
        report.append("Stage timing:\n");
        if (stageStats.isEmpty()) {
            report.append("- no stage timings recorded\n");
        } else {
            for (StageStats stats : stageStats.values()) {
                long avg = stats.averageMs();
                report.append("- ").append(stats.name)
                        .append(": ").append(stats.count).append(" files")
                        .append(" • avg ").append(formatMs(avg))
                        .append(" • max ").append(formatMs(stats.maxMs))
                        .append(" • total ").append(formatDuration(stats.totalMs))
                        .append(" • success ").append(stats.successCount).append('/').append(stats.count)
                        .append('\n');
            }
        }
        report.append("Timeline:\n");
        // Every timeline entry already ends in a newline, so the buffer is appended as is.
        report.append(timeline);
        if (resultMessage != null && !resultMessage.trim().isEmpty()) {
            report.append("Result: ").append(resultMessage.trim()).append('\n');
        }
        // Trimming drops the final newline before the text is stored and returned.
        String finalReport = report.toString().trim();
        if (appContext != null) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LAST_REPORT, finalReport)
                    .putLong(KEY_LAST_TOTAL_MS, total)
                    .apply();
        }
        Log.d(TAG, finalReport);
        return finalReport;
    }

    public static String lastReport(Context context) {
        if (context == null) return "No Recall Profiler report yet.";
        String value = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LAST_REPORT, "");
        // A null context, a missing key and a blank stored report all yield the same placeholder.
        return value == null || value.trim().isEmpty() ? "No Recall Profiler report yet." : value;
    }

    public static long lastTotalMs(Context context) {
        // Returns 0 when no run has been stored yet or the context is null.
        if (context == null) return 0L;
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_TOTAL_MS, 0L);
    }

    private synchronized void addLine(String line) {
        // Prefixes each line with time since start, for example "+1.250s  Pass 1/3 ...".
        long elapsed = Math.max(0L, System.currentTimeMillis() - startedAt);
        timeline.append('+').append(formatDuration(elapsed)).append("  ")
                .append(line == null ? "" : line)
                .append('\n');
    }

    /**
     * Checks run in order, so a name containing both "text" and "label" is bucketed as OCR/Text;
     * unmatched names keep their trimmed form and blank or null names become "Other".
     */
    private static String normalizeStage(String stageName) {
        String lower = stageName == null ? "" : stageName.toLowerCase(Locale.US);
        if (lower.contains("ocr") || lower.contains("text")) return "OCR/Text";
        if (lower.contains("label") || lower.contains("visual")) return "Visual labels";
        if (lower.contains("object")) return "Objects";
        if (lower.contains("embed") || lower.contains("similar")) return "Similarity";
        if (lower.contains("classif") || lower.contains("custom")) return "Classifier";
        return stageName == null || stageName.trim().isEmpty() ? "Other" : stageName.trim();
    }

    private static String formatMs(long ms) {
        return Math.max(0L, ms) + "ms";
    }

    /**
     * From one minute up only whole minutes and seconds show, e.g. 125500 ms gives "2m 5s"; from 1
     * s to 59.999 s millis are padded to three digits, e.g. 1050 gives "1.050s"; below a second it
     * prints milliseconds.
     */
    private static String formatDuration(long ms) {
        long safe = Math.max(0L, ms);
        long minutes = safe / 60000L;
        long seconds = (safe % 60000L) / 1000L;
        long millis = safe % 1000L;
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        if (seconds > 0L) {
            return seconds + "." + String.format(Locale.US, "%03d", millis) + "s";
        }
        return millis + "ms";
    }

    private static final class StageStats {
        final String name;
        int count;
        int successCount;
        long totalMs;
        long maxMs;

        StageStats(String name) {
            this.name = name;
        }

        /**
         * Callers pass already-clamped durations, so totals and max stay non-negative.
         */
        void add(long ms, boolean success) {
            count++;
            if (success) successCount++;
            totalMs += ms;
            if (ms > maxMs) maxMs = ms;
        }

        long averageMs() {
            // Guards against division by zero when nothing was recorded.
            return count <= 0 ? 0L : totalMs / count;
        }
    }
}
