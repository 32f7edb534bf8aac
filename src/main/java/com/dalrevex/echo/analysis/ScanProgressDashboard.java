/*
 * Gathers everything a scan-progress screen needs into one immutable snapshot: the analyze-queue
 * counts, the pressure profile, the device measurement report, the session state, and the run
 * state that SmartAnalyzeQueueController keeps in shared preferences. The from method does most of
 * the reading up front. Snapshot methods then sum and format the captured values, though a few
 * also call into other analysis classes or the clock. OCR and Labels always count toward the
 * totals. Objects, Similarity and Classifier count only when their core flags are on, and every
 * total, percentage and ETA follows that same rule.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrevex.echo.data.EchoDbHelper;

import java.util.Locale;

/**
 * UI-agnostic progress model: reads the raw measurements from {@link DeviceCapabilityReport}
 * and translates the current queue into an ETA + safety summary.
 */
public final class ScanProgressDashboard {
    private ScanProgressDashboard() {}

    /**
     * A null context or db does not fail: app and queue become null, every preference-backed value
     * falls back to false, empty, zero or "Ready", and all per-core sums later read as zero.
     */
    public static Snapshot from(Context context, EchoDbHelper db) {
        Context app = context == null ? null : context.getApplicationContext();
        // A null queue is what later makes every selected total zero and makes the ETA return its
        // fixed 12-second fallback.
        AnalyzeQueueState queue = db == null ? null : AnalyzeQueueState.from(db);
        CorePressureProfile.Snapshot profile = CorePressureProfile.resolve(app);
        DeviceCapabilityReport report = DeviceCapabilityReport.load(app);
        ScanSessionManager.Snapshot session = ScanSessionManager.snapshot(app, db);

        // Reads the run state that SmartAnalyzeQueueController writes, under its own keys.
        SharedPreferences prefs = app == null ? null : app.getSharedPreferences(SmartAnalyzeQueueController.PREFS, Context.MODE_PRIVATE);
        // Each read repeats the prefs null check so that a missing context yields the same
        // defaults the Snapshot constructor would substitute.
        boolean running = prefs != null && prefs.getBoolean(SmartAnalyzeQueueController.KEY_RUNNING, false);
        boolean paused = prefs != null && prefs.getBoolean(SmartAnalyzeQueueController.KEY_PAUSED, false);
        String stage = prefs == null ? "" : prefs.getString(SmartAnalyzeQueueController.KEY_LAST_STAGE, "");
        int stageCompleted = prefs == null ? 0 : prefs.getInt(SmartAnalyzeQueueController.KEY_LAST_COMPLETED, 0);
        int stageTotal = prefs == null ? 0 : prefs.getInt(SmartAnalyzeQueueController.KEY_LAST_TOTAL, 0);
        String status = prefs == null ? "Ready" : prefs.getString(SmartAnalyzeQueueController.KEY_LAST_STATUS, "Ready");
        // A value of zero means no run start was recorded; runtimeText shows an elapsed time only
        // when this is positive and running is true.
        long startedAt = prefs == null ? 0L : prefs.getLong(SmartAnalyzeQueueController.KEY_ACTIVE_RUN_STARTED, 0L);
        long updatedAt = prefs == null ? 0L : prefs.getLong(SmartAnalyzeQueueController.KEY_LAST_UPDATED, 0L);

        // These flags decide which optional cores enter the totals, the cards and the ETA; the
        // queue counts for disabled cores are still captured but ignored.
        boolean objects = SmartAnalyzeQueueController.isCoreObjectEnabled(app);
        boolean similarity = SmartAnalyzeQueueController.isCoreSimilarityEnabled(app);
        boolean classifier = SmartAnalyzeQueueController.isCoreClassifierEnabled(app);
        boolean embeddingEnabled = SmartAnalyzeQueueController.isCoreEmbeddingEnabled(app);

        return new Snapshot(app, queue, profile, report, session, running, paused, stage,
                stageCompleted, stageTotal, status, startedAt, updatedAt,
                objects, similarity, classifier, embeddingEnabled);
    }

    /**
     * Immutable point-in-time view; two calls to from can disagree if the queue or preferences
     * change in between.
     */
    public static final class Snapshot {
        public final Context context;
        public final AnalyzeQueueState queue;
        public final CorePressureProfile.Snapshot profile;
        public final DeviceCapabilityReport report;
        public final ScanSessionManager.Snapshot session;
        public final boolean running;
        public final boolean paused;
        public final String stage;
        public final int stageCompleted;
        public final int stageTotal;
        public final String status;
        public final long startedAtMs;
        public final long updatedAtMs;
        public final boolean objectEnabled;
        public final boolean similarityEnabled;
        public final boolean classifierEnabled;
        public final boolean embeddingEnabled;

        private Snapshot(Context context, AnalyzeQueueState queue, CorePressureProfile.Snapshot profile,
                         DeviceCapabilityReport report, ScanSessionManager.Snapshot session, boolean running, boolean paused, String stage,
                         int stageCompleted, int stageTotal, String status, long startedAtMs, long updatedAtMs,
                         boolean objectEnabled, boolean similarityEnabled, boolean classifierEnabled, boolean embeddingEnabled) {
            this.context = context;
            this.queue = queue;
            this.profile = profile;
            // A missing report is replaced by a default instance, so report methods can be called
            // without null checks; hasReliableReport still decides whether its measurements feed
            // the ETA.
            this.report = report == null ? new DeviceCapabilityReport() : report;
            this.session = session;
            this.running = running;
            this.paused = paused;
            this.stage = stage == null ? "" : stage;
            // Negative stored counts clamp to zero so the stage text never shows a negative
            // fraction.
            this.stageCompleted = Math.max(0, stageCompleted);
            this.stageTotal = Math.max(0, stageTotal);
            this.status = status == null ? "Ready" : status;
            this.startedAtMs = startedAtMs;
            this.updatedAtMs = updatedAtMs;
            this.objectEnabled = objectEnabled;
            this.similarityEnabled = similarityEnabled;
            this.classifierEnabled = classifierEnabled;
            this.embeddingEnabled = embeddingEnabled;
        }

        /**
         * Paused wins over running, so if both stored flags are true the title reads Paused.
         * Failed tasks alone are enough to offer "Ready to continue".
         */
        public String titleLine() {
            if (paused) return "Build / Deepen Memory • Paused";
            if (running) return "Build / Deepen Memory • Running";
            if (pendingSelectedTotal() > 0 || failedSelectedTotal() > 0) return "Build / Deepen Memory • Ready to continue";
            return "Build / Deepen Memory • Up to date";
        }

        public String summaryLine() {
            return "Selected Core Tech: " + SmartAnalyzeQueueController.selectedCoreTechSummary(context)
                    + "\nPressure: " + SmartAnalyzeQueueController.modeTitle(profile.requestedMode)
                    + (profile.premium ? " • Premium testing" : "")
                    + "\nFull coverage: selected cores scan every compatible pending file; no importance-based skipping.";
        }

        /**
         * Checks run in priority order: thermal hard stop, then a pause from either the stored
         * flag or the session, then an empty queue, and only then a numeric estimate. Failed tasks
         * never feed the estimate; with nothing pending or processing they only produce a retry
         * message.
         */
        public String etaLine() {
            int pending = pendingSelectedTotal();
            int processing = processingSelectedTotal();
            int failed = failedSelectedTotal();
            if (profile.hardStop) {
                return "ETA paused by thermal guard • " + profile.safetyLine();
            }
            if (paused || session != null && session.paused()) {
                return "ETA paused • tap Resume Scan when ready";
            }
            if (pending + processing <= 0) {
                if (failed > 0) return "ETA: retry needed for " + failed + " failed task(s)";
                return "ETA: selected Core Tech is currently up to date";
            }
            double etaSeconds = estimateRemainingSeconds();
            return "Estimated remaining: " + formatDurationRange(etaSeconds)
                    + "\nQueue left: pending " + pending + " • processing " + processing + " • failed " + failed
                    + "\nEstimate source: " + (report.hasReliableReport() ? "device test + current queue" : "placeholder + current queue");
        }

        /**
         * The denominator is at least 1, so a stage named "OCR" with a stored total of 0 shows
         * "OCR 0/1"; a blank or whitespace stage shows "none".
         */
        public String laneLine() {
            return profile.laneLine()
                    + "\nActive visible stage: " + (stage.trim().isEmpty() ? "none" : stage + " " + stageCompleted + "/" + Math.max(1, stageTotal))
                    + "\nSafety: " + profile.safetyLine();
        }

        /**
         * The five cards always appear in this order. OCR and Labels are always marked ON, while
         * Similarity is ON when either the similarity or the embedding flag is set and draws on
         * the embedding counts.
         */
        public String cardsText() {
            StringBuilder sb = new StringBuilder();
            appendCard(sb, "OCR", true,
                    queue == null ? 0 : queue.completedOcr,
                    queue == null ? 0 : queue.processingOcr,
                    queue == null ? 0 : queue.pendingOcr,
                    queue == null ? 0 : queue.failedOcr,
                    profile.ocrLanes);
            appendCard(sb, "Labels", true,
                    queue == null ? 0 : queue.completedVisual,
                    queue == null ? 0 : queue.processingVisual,
                    queue == null ? 0 : queue.pendingVisual,
                    queue == null ? 0 : queue.failedVisual,
                    profile.labelLanes);
            appendCard(sb, "Objects", objectEnabled,
                    queue == null ? 0 : queue.completedObjects,
                    queue == null ? 0 : queue.processingObjects,
                    queue == null ? 0 : queue.pendingObjects,
                    queue == null ? 0 : queue.failedObjects,
                    profile.objectLanes);
            appendCard(sb, "Similarity", similarityEnabled || embeddingEnabled,
                    queue == null ? 0 : queue.completedEmbeddings,
                    queue == null ? 0 : queue.processingEmbeddings,
                    queue == null ? 0 : queue.pendingEmbeddings,
                    queue == null ? 0 : queue.failedEmbeddings,
                    profile.embeddingLanes);
            appendCard(sb, "Classifier", classifierEnabled,
                    queue == null ? 0 : queue.completedCustom,
                    queue == null ? 0 : queue.processingCustom,
                    queue == null ? 0 : queue.pendingCustom,
                    queue == null ? 0 : queue.failedCustom,
                    profile.classifierLanes);
            return sb.toString();
        }

        /**
         * Percent is the done share of all four counts, rounded. For example done 3, running 1,
         * pending 4, failed 2 gives 30%. An empty card reads 100% when enabled, meaning nothing is
         * left, and 0% when off. Names are padded to 11 characters so the columns line up.
         */
        private void appendCard(StringBuilder sb, String name, boolean enabled, int done, int running, int pending, int failed, int lanes) {
            int total = Math.max(0, done + running + pending + failed);
            int pct = total <= 0 ? (enabled ? 100 : 0) : Math.min(100, Math.round((done * 100f) / Math.max(1, total)));
            sb.append(enabled ? "[ON]  " : "[OFF] ")
                    .append(pad(name, 11)).append(" ")
                    .append(pct).append("%")
                    .append(" • done ").append(done)
                    .append(" • running ").append(running)
                    .append(" • pending ").append(pending)
                    .append(" • failed ").append(failed)
                    .append(" • lanes ").append(lanes)
                    .append('\n');
        }

        public String runtimeText() {
            StringBuilder sb = new StringBuilder();
            sb.append("Runtime: ").append(paused ? "Paused" : (running ? "Running" : "Ready"));
            sb.append("\nLast status: ").append(status.trim().isEmpty() ? "None yet" : status);
            // The millisecond difference is divided to whole seconds before formatting.
            sb.append("\nElapsed: ").append(startedAtMs > 0L && running ? formatDurationShort((System.currentTimeMillis() - startedAtMs) / 1000L) : "not running");
            sb.append("\nDevice report: ").append(report.wizardLine());
            sb.append("\nReadiness: ").append(BuildMemoryQaGuard.shortLine(context, queue, profile));
            // A profiler total of zero or less is shown as "none yet".
            sb.append("\nProfiler total last run: ").append(RecallProfiler.lastTotalMs(context) > 0L ? formatDurationShort(RecallProfiler.lastTotalMs(context) / 1000L) : "none yet");
            return sb.toString();
        }

        /**
         * Either the stored flag or the session can put the line into the paused or running form.
         * When neither says running, the line offers to continue only if selected pending work
         * remains; failed tasks alone are not counted here.
         */
        public String notificationLine() {
            if (!paused && !(session != null && session.paused())) {
                if (running || (session != null && session.running())) {
                    String stageText = stageCode();
                    int pct = progressPercent();
                    return stageText + " • " + pct + "% • " + pendingSelectedTotal() + " pending • " + profile.targetActiveLanes + " lanes";
                }
                int pending = pendingSelectedTotal();
                return pending > 0 ? "Ready to continue • " + pending + " pending • " + profile.title : "Selected Core Tech up to date";
            }
            int pending = pendingSelectedTotal();
            return "Paused • " + pending + " pending • tap Resume";
        }

        /**
         * Paired with notificationTotal to drive the notification progress bar; both use the same
         * selected-core inclusion rule.
         */
        public int notificationCompleted() {
            return selectedDoneTotal();
        }

        /**
         * The total is floored at 1 so progressPercent and the notifier never divide by zero or
         * hide the bar. With nothing selected the bar shows 0 of 1.
         */
        public int notificationTotal() {
            int total = selectedDoneTotal() + pendingSelectedTotal() + processingSelectedTotal() + failedSelectedTotal();
            return Math.max(1, total);
        }

        /**
         * This and the three helpers below share one inclusion rule, also used in
         * estimateRemainingSeconds. Changing which cores count means changing all of them
         * together.
         */
        private int selectedDoneTotal() {
            if (queue == null) return 0;
            int total = queue.completedOcr + queue.completedVisual;
            if (objectEnabled) total += queue.completedObjects;
            if (similarityEnabled || embeddingEnabled) total += queue.completedEmbeddings;
            if (classifierEnabled) total += queue.completedCustom;
            return total;
        }

        /**
         * Public entry point to the pending count for callers outside the snapshot.
         */
        public int pendingSelectedTotalPublic() { return pendingSelectedTotal(); }
        private int pendingSelectedTotal() {
            if (queue == null) return 0;
            int total = queue.pendingOcr + queue.pendingVisual;
            if (objectEnabled) total += queue.pendingObjects;
            if (similarityEnabled || embeddingEnabled) total += queue.pendingEmbeddings;
            if (classifierEnabled) total += queue.pendingCustom;
            return total;
        }

        private int processingSelectedTotal() {
            if (queue == null) return 0;
            int total = queue.processingOcr + queue.processingVisual;
            if (objectEnabled) total += queue.processingObjects;
            if (similarityEnabled || embeddingEnabled) total += queue.processingEmbeddings;
            if (classifierEnabled) total += queue.processingCustom;
            return total;
        }

        private int failedSelectedTotal() {
            if (queue == null) return 0;
            int total = queue.failedOcr + queue.failedVisual;
            if (objectEnabled) total += queue.failedObjects;
            if (similarityEnabled || embeddingEnabled) total += queue.failedEmbeddings;
            if (classifierEnabled) total += queue.failedCustom;
            return total;
        }

        /**
         * For example 45 done out of a total of 60 gives 75%. The outer clamp keeps the value in
         * 0..100.
         */
        private int progressPercent() {
            int total = notificationTotal();
            return Math.max(0, Math.min(100, Math.round((notificationCompleted() * 100f) / Math.max(1, total))));
        }

        /**
         * Seconds are built from per-item costs for all queued and processing work. For example,
         * without a reliable report, 10 OCR and 10 label items with the optional cores off give
         * 3.5 s OCR, 2.8 s labels, 0.04 s database writes and 0.8 s decode, 7.14 s in total. That
         * sum is then scaled by the pressure profile's factor and floored at 5 seconds.
         */
        private double estimateRemainingSeconds() {
            if (queue == null) return 12.0;
            int pendingOcr = queue.pendingOcr + queue.processingOcr;
            int pendingLabels = queue.pendingVisual + queue.processingVisual;
            int pendingObjects = objectEnabled ? (queue.pendingObjects + queue.processingObjects) : 0;
            int pendingEmbeddings = (similarityEnabled || embeddingEnabled) ? (queue.pendingEmbeddings + queue.processingEmbeddings) : 0;
            int pendingClassifier = classifierEnabled ? (queue.pendingCustom + queue.processingCustom) : 0;

            // Measured values are bounded to plausible ranges. Missing, zero, negative or
            // non-finite measurements fall to the lower bound, and the fixed defaults apply when
            // the report is not reliable.
            double ocrMs = report.hasReliableReport() ? clamp(report.ocrMsPerImage, 140.0, 2500.0) : 350.0;
            double labelMs = report.hasReliableReport() ? clamp(report.labelMsPerImage, 80.0, 1800.0) : 280.0;
            double decodeMs = report.hasReliableReport() ? clamp(report.decodeMsPerImage, 8.0, 500.0) : 40.0;
            double dbMs = report.hasReliableReport() ? clamp(report.dbMsPerRow, 0.2, 20.0) : 2.0;

            double work = 0.0;
            work += (pendingOcr * ocrMs) / 1000.0;
            work += (pendingLabels * labelMs) / 1000.0;
            // Objects, embeddings and classifier have no measurement of their own, so they are
            // derived with floors. For example, labelMs 280 gives max(80, 210) = 210 ms per
            // object.
            work += (pendingObjects * Math.max(80.0, labelMs * 0.75)) / 1000.0;
            work += (pendingEmbeddings * Math.max(60.0, decodeMs * 2.1)) / 1000.0;
            work += (pendingClassifier * Math.max(50.0, labelMs * 0.45)) / 1000.0;
            work += ((pendingOcr + pendingLabels + pendingObjects + pendingEmbeddings + pendingClassifier) * dbMs) / 1000.0;
            // Decode time covers only OCR, label and embedding items and is capped at 12 seconds
            // in total, however large the queue.
            work += Math.min(12.0, ((pendingOcr + pendingLabels + pendingEmbeddings) * decodeMs) / 1000.0);
            work *= CorePressureProfile.estimateFactor(profile.requestedMode, profile.cpuCores, profile.lowRam);
            return Math.max(5.0, work);
        }

        /**
         * The first matching keyword wins, so a stage containing both "text" and "label" reports
         * OCR. "class" also matches a stage named "classifier". Anything unmatched is "Scan".
         */
        private String stageCode() {
            String s = stage.toLowerCase(Locale.US);
            if (s.contains("ocr") || s.contains("text")) return "OCR";
            if (s.contains("label") || s.contains("vision")) return "Labels";
            if (s.contains("object")) return "Objects";
            if (s.contains("embed") || s.contains("similar")) return "Similarity";
            if (s.contains("class")) return "Classifier";
            return "Scan";
        }
    }

    /**
     * Unlike ordinary clamping, NaN, infinite, zero and negative inputs return min, never max.
     */
    private static double clamp(double v, double min, double max) {
        if (Double.isNaN(v) || Double.isInfinite(v) || v <= 0) return min;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Pads on the right with spaces; strings already at least n long are returned unchanged and
     * not truncated.
     */
    private static String pad(String s, int n) {
        if (s == null) s = "";
        if (s.length() >= n) return s;
        StringBuilder b = new StringBuilder(s);
        while (b.length() < n) b.append(' ');
        return b.toString();
    }

    /**
     * Shows 85% to 120% of the estimate, with the lower end at least 5 s and the upper end at
     * least 3 s above it. For example 100 s gives "1m 25s – 2m 0s", and 5 s gives 4 raised to 5,
     * then max(8, 6) = 8, so "5s – 8s".
     */
    private static String formatDurationRange(double seconds) {
        int min = (int) Math.max(5L, Math.round(seconds * 0.85));
        int max = (int) Math.max(min + 3L, Math.round(seconds * 1.20));
        return formatDurationShort(min) + " – " + formatDurationShort(max);
    }

    /**
     * Rounds to whole seconds and treats negatives as 0; below one minute only seconds are shown,
     * for example 59.6 gives "1m 0s".
     */
    private static String formatDurationShort(double seconds) {
        long total = Math.max(0L, Math.round(seconds));
        long mins = total / 60L;
        long secs = total % 60L;
        if (mins <= 0L) return secs + "s";
        return mins + "m " + secs + "s";
    }
}
