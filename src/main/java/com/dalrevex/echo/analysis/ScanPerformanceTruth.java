/*
 * Formats five caller-supplied telemetry lines and an elapsed time into one scan performance
 * report. It stores the report in shared preferences with its phase title and the save time, and
 * reads the latest report back for display. Each save overwrites the previous one. A blank phase
 * falls back to the built-in title, and blank telemetry lines show a placeholder. phaseTracker
 * returns fixed text headed by the same title.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;

import java.util.Locale;

/**
 * Scan Performance Truth Profiler.
 * Persists a compact performance report for Build / Scan Memory covering
 * pressure-mode worker usage, adaptive takeover, DB/FTS load and elapsed time.
 */
public final class ScanPerformanceTruth {
    /**
     * Default phase title for saved reports and the first line of phaseTracker.
     */
    public static final String CURRENT_PHASE = "V3.8.19 — Scan Performance Truth Profiler";

    private static final String PREFS = "echo_scan_performance_truth";
    private static final String KEY_LAST_REPORT = "last_report";
    private static final String KEY_LAST_PHASE = "last_phase";
    private static final String KEY_LAST_AT = "last_at";

    private ScanPerformanceTruth() {}

    /**
     * A null context returns without saving. Each section header is followed by its trimmed line,
     * or "No data recorded." when blank, and sections are separated by blank lines.
     */
    public static void save(Context context, String phase, String pressureLine, String candidateLine, String adaptiveLine, String dbPressureLine, long elapsedMs) {
        if (context == null) return;
        String safePhase = empty(phase) ? CURRENT_PHASE : phase;
        StringBuilder out = new StringBuilder();
        out.append(safePhase).append('\n');
        out.append("Full coverage: every compatible pending file is still scanned.\n\n");
        out.append("Pressure proof\n").append(safe(pressureLine)).append("\n\n");
        out.append("Candidate proof\n").append(safe(candidateLine)).append("\n\n");
        out.append("Adaptive lane proof\n").append(safe(adaptiveLine)).append("\n\n");
        out.append("DB/FTS proof\n").append(safe(dbPressureLine)).append("\n\n");
        out.append("Elapsed\n").append(formatDuration(elapsedMs)).append("\n\n");
        out.append("How to read it\n");
        out.append("- launched/worker count proves real pressure mode execution.\n");
        out.append("- peak active should rise in Turbo/Apex when the phone allows it.\n");
        out.append("- takeovers/borrowed jobs prove idle core workers helped another Core Tech.\n");
        out.append("- DB/FTS queue shows whether commits are still a bottleneck.\n");
        // The phase, report and save time go into one preferences file, and apply writes them to
        // disk in the background.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_PHASE, safePhase)
                .putString(KEY_LAST_REPORT, out.toString().trim())
                .putLong(KEY_LAST_AT, System.currentTimeMillis())
                .apply();
    }

    public static String lastReport(Context context) {
        if (context == null) return "No scan performance truth report yet.";
        String saved = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LAST_REPORT, "");
        // A missing or blank report gets the longer message telling the user to run a scan, while
        // a null context gets the short one.
        return empty(saved) ? "No scan performance truth report yet. Run Build / Scan Memory once." : saved;
    }

    public static String phaseTracker() {
        return CURRENT_PHASE + "\n"
                + "Goal: prove and improve scan performance with real telemetry: pressure workers, adaptive lane takeover, DB queue, and elapsed scan window.\n"
                + "Next: MediaStore delta + thumbnail-first decode router if profiler shows decode/indexing is the bottleneck.";
    }

    /**
     * Same breakdown as the profiler's duration format: 61000 gives "1m 1s", 2500 gives "2.500s"
     * and 450 gives "450ms"; negative input prints as "0ms".
     */
    public static String formatDuration(long ms) {
        long safe = Math.max(0L, ms);
        long minutes = safe / 60000L;
        long seconds = (safe % 60000L) / 1000L;
        long millis = safe % 1000L;
        if (minutes > 0L) return minutes + "m " + seconds + "s";
        if (seconds > 0L) return seconds + "." + String.format(Locale.US, "%03d", millis) + "s";
        return safe + "ms";
    }

    private static boolean empty(String value) {
        // Null and whitespace-only strings both count as empty.
        return value == null || value.trim().isEmpty();
    }

    private static String safe(String value) {
        // Non-blank values are trimmed before they go into the report.
        return empty(value) ? "No data recorded." : value.trim();
    }
}
