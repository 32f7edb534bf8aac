/*
 * Records one analysis session's lifecycle in SharedPreferences and reports its progress.
 * startOrResume rebuilds the analyze queue, keeps or creates a session id, and writes RUNNING
 * together with the current pressure mode, core toggles and work counts. pause, resume, complete,
 * fail and cancel each call updateFromQueue first to refresh the done and failed counts, then
 * overwrite the status and timestamp. snapshot reads everything back into an immutable Snapshot,
 * using live counts from AnalyzeQueueState when a db helper is given and stored counts otherwise.
 * Live counts include only the stages switched on in SmartAnalyzeQueueController at read time,
 * with OCR and visual always counted.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrevex.echo.data.EchoDbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Resumable Build Memory session state.
 *
 * Keeps the session id, start time, last update time, pause/resume/cancel state
 * and a plain-language session summary in SharedPreferences.
 */
public final class ScanSessionManager {
    /**
     * These are the only statuses kept; normalizeStatus turns any other stored text into READY.
     * None of the write methods stores READY, so it appears only when nothing has been stored yet.
     */
    public static final String STATUS_READY = "READY";
    public static final String STATUS_RUNNING = "RUNNING";
    public static final String STATUS_PAUSED = "PAUSED";
    public static final String STATUS_COMPLETED = "COMPLETED";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_CANCELLED = "CANCELLED";

    /**
     * Preference file for every key below. startOrResume writes all of them, while updateFromQueue
     * touches only the timestamp, done and failed counts, and summary.
     */
    private static final String PREFS = "echo_build_memory_session";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_STATUS = "status";
    private static final String KEY_STARTED_AT = "started_at";
    private static final String KEY_LAST_UPDATED = "last_updated";
    /**
     * Pressure and the four core toggles are captured at session start and used only for the
     * display text. The live counts read the controller's current flags instead.
     */
    private static final String KEY_PRESSURE = "pressure";
    private static final String KEY_OBJECT = "core_object";
    private static final String KEY_SIMILARITY = "core_similarity";
    private static final String KEY_CLASSIFIER = "core_classifier";
    private static final String KEY_EMBEDDING = "core_embedding";
    private static final String KEY_TOTAL_ITEMS = "total_items";
    /**
     * Workload recorded when the session starts. While the same session continues, startOrResume
     * only ever raises this value and never lowers it.
     */
    private static final String KEY_INITIAL_WORK = "initial_work";
    private static final String KEY_COMPLETED_WORK = "completed_work";
    private static final String KEY_FAILED_WORK = "failed_work";
    private static final String KEY_LAST_SUMMARY = "last_summary";

    /**
     * Read-only view of one session. The constructor cleans its inputs, so readers never see a
     * null string or a negative count.
     */
    public static final class Snapshot {
        public final String sessionId;
        public final String status;
        public final String pressure;
        public final boolean objectEnabled;
        public final boolean similarityEnabled;
        public final boolean classifierEnabled;
        public final boolean embeddingEnabled;
        public final long startedAtMs;
        public final long updatedAtMs;
        public final int totalItems;
        public final int initialWork;
        public final int completedWork;
        public final int pendingWork;
        public final int failedWork;
        public final String lastSummary;

        private Snapshot(
            String sessionId,
            String status,
            String pressure,
            boolean objectEnabled,
            boolean similarityEnabled,
            boolean classifierEnabled,
            boolean embeddingEnabled,
            long startedAtMs,
            long updatedAtMs,
            int totalItems,
            int initialWork,
            int completedWork,
            int pendingWork,
            int failedWork,
            String lastSummary
        ) {
            // Blank or null strings fall back to defaults and are trimmed. The status is
            // normalized again so that unknown text reads as READY.
            this.sessionId = safe(sessionId, "");
            this.status = normalizeStatus(status);
            this.pressure = safe(pressure, "balanced");
            this.objectEnabled = objectEnabled;
            this.similarityEnabled = similarityEnabled;
            this.classifierEnabled = classifierEnabled;
            this.embeddingEnabled = embeddingEnabled;
            this.startedAtMs = startedAtMs;
            this.updatedAtMs = updatedAtMs;
            this.totalItems = Math.max(0, totalItems);
            this.initialWork = Math.max(0, initialWork);
            this.completedWork = Math.max(0, completedWork);
            this.pendingWork = Math.max(0, pendingWork);
            this.failedWork = Math.max(0, failedWork);
            this.lastSummary = safe(lastSummary, "No session yet");
        }

        /**
         * Uses the same RUNNING-or-PAUSED test as hasActiveOrPausedSession, applied to an existing
         * snapshot.
         */
        public boolean activeOrPaused() {
            return STATUS_RUNNING.equals(status) || STATUS_PAUSED.equals(status);
        }

        public boolean paused() {
            return STATUS_PAUSED.equals(status);
        }

        public boolean running() {
            return STATUS_RUNNING.equals(status);
        }

        /**
         * Computes done divided by (done + remaining + failed). For example, 40 done, 52 remaining
         * and 8 failed gives 40 / 100 = 40%. When all three counts are zero, the denominator
         * becomes 1 and the result is 0.
         */
        public int percent() {
            int denom = Math.max(1, completedWork + pendingWork + failedWork);
            return Math.max(0, Math.min(100, Math.round(completedWork * 100f / denom)));
        }

        /**
         * Builds five lines: progress, timestamps, selected stages, pressure title and summary.
         * The failed segment appears only when failedWork > 0. "OCR + Labels" is always listed,
         * and the other stages come from the stored toggles.
         */
        public String line() {
            return "Session: " + label() + " • " + percent() + "% • done " + completedWork + " • remaining " + pendingWork + (failedWork > 0 ? " • failed " + failedWork : "") + "\n" +
                "Started: " + format(startedAtMs) + " • Updated: " + format(updatedAtMs) + "\n" +
                "Selected: OCR + Labels" + (objectEnabled ? " + Objects" : "") + (similarityEnabled ? " + Similarity" : "") + (embeddingEnabled ? " + Embedding" : "") + (classifierEnabled ? " + Classifier" : "") + "\n" +
                "Pressure: " + SmartAnalyzeQueueController.modeTitle(pressure) + "\n" +
                lastSummary;
        }

        /**
         * Unknown or READY status falls through to "Ready", matching normalizeStatus.
         */
        public String label() {
            if (STATUS_RUNNING.equals(status)) return "Running";
            if (STATUS_PAUSED.equals(status)) return "Paused / Continue Later";
            if (STATUS_COMPLETED.equals(status)) return "Completed";
            if (STATUS_FAILED.equals(status)) return "Failed";
            if (STATUS_CANCELLED.equals(status)) return "Cancelled";
            return "Ready";
        }

        /**
         * A timestamp of zero or less, as a never-started session stores, prints as "not yet". The
         * date is formatted in the device's default locale.
         */
        private String format(long ms) {
            if (ms <= 0) return "not yet";
            return new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(new Date(ms));
        }
    }

    /**
     * Not instantiable; all state lives in SharedPreferences and is reached through static
     * methods.
     */
    private ScanSessionManager() {
    }

    /**
     * A null context returns a default READY snapshot without touching preferences.
     */
    public static Snapshot snapshot(Context context, EchoDbHelper db) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            return new Snapshot("", STATUS_READY, "balanced", false, false, false, false, 0L, 0L, 0, 0, 0, 0, 0, "No session yet");
        }
        SharedPreferences p = prefs(app);
        AnalyzeQueueState state = null;
        if (db != null) {
            // Any failure reading the queue leaves state null, so the counts below come from
            // preferences.
            try { state = AnalyzeQueueState.from(db); } catch (Exception ignored) {}
        }
        String sessionId = p.getString(KEY_SESSION_ID, "");
        String status = p.getString(KEY_STATUS, STATUS_READY);
        long startedAtMs = p.getLong(KEY_STARTED_AT, 0L);
        long updatedAtMs = p.getLong(KEY_LAST_UPDATED, 0L);
        int total = p.getInt(KEY_TOTAL_ITEMS, 0);
        int initialWork = p.getInt(KEY_INITIAL_WORK, 0);
        // With live state, remaining is pending plus processing. Without it, remaining is derived
        // from stored values, floored at zero. For example, initial work 100 with 40 done gives
        // 60.
        int completed = state == null ? p.getInt(KEY_COMPLETED_WORK, 0) : selectedDone(state, app);
        int failed = state == null ? p.getInt(KEY_FAILED_WORK, 0) : selectedFailed(state, app);
        int pending = state == null ? Math.max(0, initialWork - completed) : selectedPending(state, app) + selectedProcessing(state, app);
        // When a toggle or pressure was never stored, the controller's current setting is used.
        boolean object = p.getBoolean(KEY_OBJECT, SmartAnalyzeQueueController.isCoreObjectEnabled(app));
        boolean similarity = p.getBoolean(KEY_SIMILARITY, SmartAnalyzeQueueController.isCoreSimilarityEnabled(app));
        boolean classifier = p.getBoolean(KEY_CLASSIFIER, SmartAnalyzeQueueController.isCoreClassifierEnabled(app));
        boolean embedding = p.getBoolean(KEY_EMBEDDING, SmartAnalyzeQueueController.isCoreEmbeddingEnabled(app));
        String pressure = p.getString(KEY_PRESSURE, SmartAnalyzeQueueController.getCorePressureMode(app));
        String summary = p.getString(KEY_LAST_SUMMARY, "No session yet");
        return new Snapshot(sessionId, normalizeStatus(status), pressure, object, similarity, classifier, embedding, startedAtMs, updatedAtMs, total, initialWork, completed, pending, failed, summary);
    }

    /** Starts a new session, or continues a paused or running one. */
    public static Snapshot startOrResume(Context context, EchoDbHelper db, String runId, String summary) {
        // The application context is taken so the preferences and controller lookups do not depend
        // on an activity.
        Context app = context == null ? null : context.getApplicationContext();
        AnalyzeQueueState state = null;
        if (db != null) {
            try {
                // The queue is rebuilt before its state is read, so the counts recorded here
                // reflect the rebuilt queue. A failure in either step leaves state null, and
                // stored counts are reused.
                db.rebuildAnalyzeQueue();
                state = AnalyzeQueueState.from(db);
            } catch (Exception ignored) {}
        }
        SharedPreferences p = prefs(app);
        // One timestamp serves as the new id suffix, the start time and the last-update time.
        long now = System.currentTimeMillis();
        String existingId = p.getString(KEY_SESSION_ID, "");
        String previous = normalizeStatus(p.getString(KEY_STATUS, STATUS_READY));
        // A session is continued only when an id exists and the stored status is PAUSED or
        // RUNNING. After COMPLETED, FAILED or CANCELLED, a fresh "scan-<millis>" id is made and
        // the start time and initial workload are reset.
        boolean continueExisting = !existingId.trim().isEmpty() && (STATUS_PAUSED.equals(previous) || STATUS_RUNNING.equals(previous));
        String sessionId = continueExisting ? existingId : "scan-" + now;
        // Without a db helper, the previously stored item total is kept.
        int total = db == null ? p.getInt(KEY_TOTAL_ITEMS, 0) : Math.max(0, db.totalCount());
        // The whole selected workload: done + pending + processing + failed. For example,
        // 40 + 50 + 2 + 8 gives 100.
        int workload = state == null ? p.getInt(KEY_INITIAL_WORK, 0) : Math.max(0, selectedDone(state, app) + selectedPending(state, app) + selectedProcessing(state, app) + selectedFailed(state, app));
        // Done and failed counts are stored so that snapshot can fall back to them when no queue
        // state is available.
        int completed = state == null ? p.getInt(KEY_COMPLETED_WORK, 0) : selectedDone(state, app);
        int failed = state == null ? p.getInt(KEY_FAILED_WORK, 0) : selectedFailed(state, app);
        // All fields go into one editor so they are written together. apply updates the in-memory
        // preferences at once, so the snapshot below sees these values. A continued session keeps
        // its start time, and its initial work becomes the larger of the new and stored values:
        // stored 120 with a current workload of 100 stays 120. A fresh session stores the current
        // workload.
        p.edit()
            .putString(KEY_SESSION_ID, sessionId)
            .putString(KEY_STATUS, STATUS_RUNNING)
            .putString(KEY_PRESSURE, SmartAnalyzeQueueController.getCorePressureMode(app))
            .putBoolean(KEY_OBJECT, SmartAnalyzeQueueController.isCoreObjectEnabled(app))
            .putBoolean(KEY_SIMILARITY, SmartAnalyzeQueueController.isCoreSimilarityEnabled(app))
            .putBoolean(KEY_CLASSIFIER, SmartAnalyzeQueueController.isCoreClassifierEnabled(app))
            .putBoolean(KEY_EMBEDDING, SmartAnalyzeQueueController.isCoreEmbeddingEnabled(app))
            .putLong(KEY_STARTED_AT, continueExisting ? p.getLong(KEY_STARTED_AT, now) : now)
            .putLong(KEY_LAST_UPDATED, now)
            .putInt(KEY_TOTAL_ITEMS, total)
            .putInt(KEY_INITIAL_WORK, Math.max(workload, continueExisting ? p.getInt(KEY_INITIAL_WORK, 0) : 0))
            .putInt(KEY_COMPLETED_WORK, completed)
            .putInt(KEY_FAILED_WORK, failed)
            .putString(KEY_LAST_SUMMARY, safe(summary, "Build Memory session running"))
            .apply();
        // Returns a fresh snapshot, which reads the queue again rather than reusing the values
        // just written.
        return snapshot(app, db);
    }

    /**
     * Does nothing when no session id is stored. Otherwise it refreshes the timestamp, plus the
     * done and failed counts when the queue can be read. Status and remaining work are not written
     * here.
     */
    public static void updateFromQueue(Context context, EchoDbHelper db, String summary) {
        Context app = context == null ? null : context.getApplicationContext();
        SharedPreferences p = prefs(app);
        if (p.getString(KEY_SESSION_ID, "").trim().isEmpty()) return;
        AnalyzeQueueState state = null;
        if (db != null) {
            try { state = AnalyzeQueueState.from(db); } catch (Exception ignored) {}
        }
        // The timestamp is always refreshed, even when the queue state could not be read.
        SharedPreferences.Editor e = p.edit().putLong(KEY_LAST_UPDATED, System.currentTimeMillis());
        if (state != null) {
            e.putInt(KEY_COMPLETED_WORK, selectedDone(state, app));
            e.putInt(KEY_FAILED_WORK, selectedFailed(state, app));
        }
        // A null or blank summary keeps the previous summary.
        if (summary != null && !summary.trim().isEmpty()) e.putString(KEY_LAST_SUMMARY, summary);
        e.apply();
    }

    /**
     * Counts are refreshed before the status edit. The second edit then replaces the summary with
     * the trimmed reason, or with a default message when the reason is blank.
     */
    public static void pause(Context context, EchoDbHelper db, String reason) {
        Context app = context == null ? null : context.getApplicationContext();
        updateFromQueue(app, db, reason);
        prefs(app).edit()
            .putString(KEY_STATUS, STATUS_PAUSED)
            .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
            .putString(KEY_LAST_SUMMARY, safe(reason, "Paused — continue later without rescanning completed work"))
            .apply();
    }

    /**
     * The summary comes from the updateFromQueue call, because this edit sets only the status and
     * timestamp.
     */
    public static void resume(Context context, EchoDbHelper db) {
        Context app = context == null ? null : context.getApplicationContext();
        updateFromQueue(app, db, "Resumed — continuing remaining compatible selected work");
        prefs(app).edit()
            .putString(KEY_STATUS, STATUS_RUNNING)
            .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
            .apply();
    }

    /**
     * A blank summary becomes "Completed" after the counts are refreshed.
     */
    public static void complete(Context context, EchoDbHelper db, String summary) {
        Context app = context == null ? null : context.getApplicationContext();
        updateFromQueue(app, db, summary);
        prefs(app).edit()
            .putString(KEY_STATUS, STATUS_COMPLETED)
            .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
            .putString(KEY_LAST_SUMMARY, safe(summary, "Completed"))
            .apply();
    }

    /**
     * A blank summary becomes "Failed"; the counts are refreshed first, as in complete.
     */
    public static void fail(Context context, EchoDbHelper db, String summary) {
        Context app = context == null ? null : context.getApplicationContext();
        updateFromQueue(app, db, summary);
        prefs(app).edit()
            .putString(KEY_STATUS, STATUS_FAILED)
            .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
            .putString(KEY_LAST_SUMMARY, safe(summary, "Failed"))
            .apply();
    }

    /**
     * The fixed cancel message replaces the one updateFromQueue stored, so only the count refresh
     * from that call remains.
     */
    public static void cancel(Context context, EchoDbHelper db) {
        Context app = context == null ? null : context.getApplicationContext();
        updateFromQueue(app, db, "Cancelled by user");
        prefs(app).edit()
            .putString(KEY_STATUS, STATUS_CANCELLED)
            .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
            .putString(KEY_LAST_SUMMARY, "Cancelled by user. Completed Core Tech stays done; remaining work can be rebuilt later.")
            .apply();
    }

    /**
     * Passes no db helper, so only stored preferences are read and the queue is not queried.
     */
    public static boolean hasActiveOrPausedSession(Context context) {
        Snapshot s = snapshot(context, null);
        return STATUS_RUNNING.equals(s.status) || STATUS_PAUSED.equals(s.status);
    }

    /**
     * Builds a full snapshot on every call, including a queue read when db is not null.
     */
    public static String sessionLine(Context context, EchoDbHelper db) {
        return snapshot(context, db).line();
    }

    /**
     * Case-sensitive exact match against the five named statuses; null also maps to READY.
     */
    private static String normalizeStatus(String status) {
        if (STATUS_RUNNING.equals(status) || STATUS_PAUSED.equals(status) || STATUS_COMPLETED.equals(status) || STATUS_FAILED.equals(status) || STATUS_CANCELLED.equals(status)) return status;
        return STATUS_READY;
    }

    /**
     * Counts done work for the selected stages only. For example, with 10 OCR, 10 visual and 5
     * object items done, object on and no semantic core enabled, the result is 25. The embedding
     * count follows isAnySemanticCoreEnabled rather than the embedding toggle alone.
     */
    private static int selectedDone(AnalyzeQueueState s, Context context) {
        if (s == null) return 0;
        int total = s.completedOcr + s.completedVisual;
        if (SmartAnalyzeQueueController.isCoreObjectEnabled(context)) total += s.completedObjects;
        if (SmartAnalyzeQueueController.isAnySemanticCoreEnabled(context)) total += s.completedEmbeddings;
        if (SmartAnalyzeQueueController.isCoreClassifierEnabled(context)) total += s.completedCustom;
        return total;
    }

    /**
     * Uses the same stage selection as selectedDone, applied to pending items.
     */
    private static int selectedPending(AnalyzeQueueState s, Context context) {
        if (s == null) return 0;
        int total = s.pendingOcr + s.pendingVisual;
        if (SmartAnalyzeQueueController.isCoreObjectEnabled(context)) total += s.pendingObjects;
        if (SmartAnalyzeQueueController.isAnySemanticCoreEnabled(context)) total += s.pendingEmbeddings;
        if (SmartAnalyzeQueueController.isCoreClassifierEnabled(context)) total += s.pendingCustom;
        return total;
    }

    /**
     * Items currently being processed; snapshot adds them to remaining, and startOrResume adds
     * them to the workload.
     */
    private static int selectedProcessing(AnalyzeQueueState s, Context context) {
        if (s == null) return 0;
        int total = s.processingOcr + s.processingVisual;
        if (SmartAnalyzeQueueController.isCoreObjectEnabled(context)) total += s.processingObjects;
        if (SmartAnalyzeQueueController.isAnySemanticCoreEnabled(context)) total += s.processingEmbeddings;
        if (SmartAnalyzeQueueController.isCoreClassifierEnabled(context)) total += s.processingCustom;
        return total;
    }

    /**
     * Uses the same stage selection, applied to failed items, which are stored as failed_work.
     */
    private static int selectedFailed(AnalyzeQueueState s, Context context) {
        if (s == null) return 0;
        int total = s.failedOcr + s.failedVisual;
        if (SmartAnalyzeQueueController.isCoreObjectEnabled(context)) total += s.failedObjects;
        if (SmartAnalyzeQueueController.isAnySemanticCoreEnabled(context)) total += s.failedEmbeddings;
        if (SmartAnalyzeQueueController.isCoreClassifierEnabled(context)) total += s.failedCustom;
        return total;
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Opens the private preference file through the application context, so every caller shares
     * one file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
