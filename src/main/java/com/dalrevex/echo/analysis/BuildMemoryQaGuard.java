/*
 * Builds a readiness diagnostic for the Build / Deepen Memory scan. It combines the queue
 * controller's running and paused flags, the saved scan session, a Core Pressure snapshot, queue
 * row counts and the device test report. inspect runs every check in a fixed order, adds one line
 * per check and counts blockers and warnings. Any blocker makes the status BLOCKED; otherwise any
 * warning gives READY WITH WARNINGS; otherwise the status is READY. shortLine reduces the result
 * to status plus summary, and report expands it into a checklist.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;

import com.dalrevex.echo.data.EchoDbHelper;

import java.util.ArrayList;

/**
 * QA check for Build / Deepen Memory.
 *
 * Inspects the current runtime/session/queue/pressure state and gives one
 * diagnostic result.
 */
public final class BuildMemoryQaGuard {

    /**
     * Only static entry points exist, so the class is never instantiated.
     */
    private BuildMemoryQaGuard() {
    }

    /**
     * The caller supplies the queue and pressure state, so the line reflects whatever the caller
     * last loaded; a result looks like "BLOCKED • 1 blocker(s), 2 warning(s)".
     */
    public static String shortLine(Context context,
                                   AnalyzeQueueState queue,
                                   CorePressureProfile.Snapshot pressure) {
        Report report = inspect(context, queue, pressure);
        return report.status + " • " + report.summary;
    }

    /**
     * Unlike shortLine, this loads the queue and pressure state itself, so it always inspects
     * fresh values.
     */
    public static String report(Context context,
                                EchoDbHelper dbHelper) {
        AnalyzeQueueState queue = null;
        if (dbHelper != null) {
            // A failed queue load is swallowed and leaves queue null, which inspect reports as a
            // warning rather than letting the report fail.
            try {
                queue = AnalyzeQueueState.from(dbHelper);
            } catch (Exception ignored) {
            }
        }
        CorePressureProfile.Snapshot pressure = CorePressureProfile.resolve(
                context != null ? context.getApplicationContext() : null);
        Report report = inspect(context, queue, pressure);
        StringBuilder out = new StringBuilder();
        out.append(report.status).append('\n');
        out.append(report.summary).append('\n');
        out.append('\n').append("Checks:\n");
        for (String line : report.lines) {
            out.append("• ").append(line).append('\n');
        }
        out.append('\n');
        out.append("Rule: Core Tech decides what scans. Core Pressure decides lane pressure only. No importance-based skipping.");
        // The result ends with the fixed rule sentence; trim only guards the edges of the
        // assembled text.
        return out.toString().trim();
    }

    private static Report inspect(Context context,
                                  AnalyzeQueueState queue,
                                  CorePressureProfile.Snapshot pressure) {
        // The application context is used so the controller, session and device lookups do not
        // hold a caller's Activity; it stays null when no context was given.
        Context app = context == null ? null : context.getApplicationContext();
        ArrayList<String> lines = new ArrayList<>();
        int blockers = 0;
        int warnings = 0;

        boolean queueRunning = SmartAnalyzeQueueController.isRunning(app);
        boolean queuePaused = SmartAnalyzeQueueController.isPaused(app);
        ScanSessionManager.Snapshot session = ScanSessionManager.snapshot(app, null);

        // Contradictory flags are checked first, so a session that is both running and paused
        // counts as a blocker instead of being reported as merely paused.
        if (queueRunning && queuePaused) {
            blockers++;
            lines.add("Running and paused flags are both active. Resume/Cancel should normalize the session before starting another scan.");
        } else if (queuePaused || (session != null && session.paused())) {
            lines.add("Saved session is paused. Resume will continue remaining selected work only.");
        } else if (queueRunning) {
            lines.add("A scan is running. Build / Deepen Memory should open the dashboard instead of starting a duplicate run.");
        } else {
            lines.add("No active duplicate scan flag detected.");
        }

        // A missing profile is only a warning, but an active thermal hard-stop blocks the run.
        if (pressure == null) {
            warnings++;
            lines.add("Pressure profile unavailable. Echo will fall back to Balanced at runtime.");
        } else if (pressure.hardStop) {
            blockers++;
            lines.add("Thermal hard-stop is active: " + pressure.safetyLine());
        } else {
            lines.add("Pressure profile ready: " + pressure.compact());
        }

        if (queue == null) {
            warnings++;
            lines.add("Queue state unavailable. Open Analyze Queue after indexing finishes.");
        } else {
            // OCR and visual counts always belong to the selected work, while object, embedding
            // and custom counts are added only when their Core is enabled. Example: OCR pending
            // 10, visual 5 and objects 3 with objects enabled gives pending 18; with objects
            // disabled it gives 15.
            int selectedPending = queue.pendingOcr + queue.pendingVisual;
            int selectedProcessing = queue.processingOcr + queue.processingVisual;
            int selectedFailed = queue.failedOcr + queue.failedVisual;
            int selectedDone = queue.completedOcr + queue.completedVisual;
            if (SmartAnalyzeQueueController.isCoreObjectEnabled(app)) {
                selectedPending += queue.pendingObjects;
                selectedProcessing += queue.processingObjects;
                selectedFailed += queue.failedObjects;
                selectedDone += queue.completedObjects;
            }
            if (SmartAnalyzeQueueController.isAnySemanticCoreEnabled(app)) {
                selectedPending += queue.pendingEmbeddings;
                selectedProcessing += queue.processingEmbeddings;
                selectedFailed += queue.failedEmbeddings;
                selectedDone += queue.completedEmbeddings;
            }
            if (SmartAnalyzeQueueController.isCoreClassifierEnabled(app)) {
                selectedPending += queue.pendingCustom;
                selectedProcessing += queue.processingCustom;
                selectedFailed += queue.failedCustom;
                selectedDone += queue.completedCustom;
            }

            lines.add("Selected work: done " + selectedDone
                    + " • pending " + selectedPending
                    + " • processing " + selectedProcessing
                    + " • failed " + selectedFailed + ".");

            // This uses the queue's own processingTotal rather than the selected sums above, so
            // processing rows of a disabled Core also raise this warning.
            if (queue.processingTotal() > 0 && !queueRunning) {
                warnings++;
                lines.add("Processing rows exist while no run is active. Rebuild Queue or Retry Failed will clear stale processing rows.");
            } else {
                lines.add("Processing rows match the current runtime state.");
            }

            // Exhausted retries take priority. When both kinds exist, only the exhausted count is
            // reported and it adds a warning; the eligible-only case adds none.
            if (queue.retryExhaustedTotal > 0) {
                warnings++;
                lines.add(queue.retryExhaustedTotal + " failed task(s) reached retry limit and need review.");
            } else if (queue.retryEligibleTotal > 0) {
                lines.add(queue.retryEligibleTotal + " failed task(s) are retry eligible.");
            } else {
                lines.add("No failed retry backlog requiring action.");
            }

            if (queue.skippedOcr > 0 || queue.skippedVisual > 0) {
                warnings++;
                lines.add("OCR/Label skipped-state rows exist. Verify they are technical/incompatible rows, not importance-based skipping.");
            } else {
                lines.add("OCR/Labels have no skipped-state rows from importance filtering.");
            }
        }

        // A missing report and one that is not reliable both give the same warning.
        DeviceCapabilityReport device = DeviceCapabilityReport.load(app);
        if (device == null || !device.hasReliableReport()) {
            warnings++;
            lines.add("Device test report is missing/stale; estimates will use placeholder weights.");
        } else {
            lines.add("Device test report is available for ETA estimates.");
        }

        // Example: 1 blocker and 2 warnings produce status "BLOCKED" and summary "1 blocker(s), 2
        // warning(s)"; 0 and 0 produce "READY" and the consistent-pipeline sentence.
        String status = blockers > 0 ? "BLOCKED" : warnings > 0 ? "READY WITH WARNINGS" : "READY";
        String summary = blockers > 0
                ? blockers + " blocker(s), " + warnings + " warning(s)"
                : warnings > 0 ? warnings + " warning(s)" : "Build Memory pipeline looks consistent";
        return new Report(status, summary, lines.toArray(new String[0]));
    }

    /**
     * Holds inspect's result. The constructor replaces null fields with "READY", "" and an empty
     * array, so callers can format it without null checks.
     */
    private static final class Report {
        final String status;
        final String summary;
        final String[] lines;

        Report(String status, String summary, String[] lines) {
            this.status = status == null ? "READY" : status;
            this.summary = summary == null ? "" : summary;
            this.lines = lines == null ? new String[0] : lines;
        }
    }
}
