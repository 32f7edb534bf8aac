/*
 * Keeps analysis-run state in one private SharedPreferences file and turns it into settings and
 * status text. A run starts with beginManualRun or beginBackgroundRun, which store a time-stamped
 * id as the single active run. Workers pass that id to shouldStopRun, updateProgressForRun and
 * finishRun, which act only while the stored id still matches and the running flag is set.
 * Starting a newer run therefore makes older holders see a stop and drops their late writes. The
 * same file holds the pause flag, the pressure mode and four optional core switches; the mode
 * picks batch limits, bitmap sizes and processing mode, and the report methods mix these stored
 * values with profiles from CorePressureProfile.
 */
package com.dalrevex.echo.analysis;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SmartAnalyzeQueueController {

    /**
     * These strings are the only values kept under KEY_CORE_PRESSURE_MODE; any other stored value
     * reads back as balanced.
     */
    public static final String MODE_QUIET = "quiet";
    public static final String MODE_BALANCED = "balanced";
    public static final String MODE_TURBO = "turbo";
    public static final String MODE_APEX = "apex";

    /**
     * Every key below lives in this one file, opened in private mode through the application
     * context.
     */
    public static final String PREFS = "echo_smart_analyze_queue";
    public static final String KEY_PAUSED = "paused";
    public static final String KEY_RUNNING = "running";
    /**
     * Holds the id compared by isActiveRun; finishRun removes it, while setRunning leaves it in
     * place.
     */
    public static final String KEY_ACTIVE_RUN_ID = "active_run_id";
    public static final String KEY_ACTIVE_RUN_STARTED = "active_run_started";
    /**
     * Counts only together with KEY_RUNNING, as isManualRunActive requires both flags.
     */
    public static final String KEY_ACTIVE_RUN_MANUAL = "active_run_manual";
    public static final String KEY_LAST_STAGE = "last_stage";
    public static final String KEY_LAST_COMPLETED = "last_completed";
    public static final String KEY_LAST_TOTAL = "last_total";
    public static final String KEY_LAST_UPDATED = "last_updated";
    public static final String KEY_LAST_STATUS = "last_status";
    /**
     * Read back through getCorePressureMode, which turns unknown values into balanced.
     */
    public static final String KEY_CORE_PRESSURE_MODE = "core_pressure_mode";
    public static final String KEY_CORE_OBJECT_ENABLED = "core_object_enabled";
    public static final String KEY_CORE_SIMILARITY_ENABLED = "core_similarity_enabled";
    public static final String KEY_CORE_CLASSIFIER_ENABLED = "core_classifier_enabled";
    public static final String KEY_CORE_EMBEDDING_ENABLED = "core_embedding_enabled";

    /**
     * Only static members are used, so instances are never created.
     */
    private SmartAnalyzeQueueController() {
    }

    /**
     * Starts a user-triggered Build / Deepen Memory run and returns the run id.
     * Manual runs are never cancelled by background/auto scans.
     */
    public static String beginManualRun(Context context, String status) {
        return beginRun(context, true, status);
    }

    /**
     * Background/auto runs are yielded to a manual Deepen run so they cannot
     * kill a user-started job.
     */
    public static String beginBackgroundRun(Context context, String status) {
        // While a manual run is active this returns an empty id, which shouldStopRun turns into an
        // immediate stop and which isActiveRun, finishRun and updateProgressForRun ignore.
        if (isManualRunActive(context)) return "";
        return beginRun(context, false, status);
    }

    private static String beginRun(Context context, boolean manual, String status) {
        // The id is a kind prefix plus the current millis, so a manual run reads "manual-"
        // followed by the time.
        String runId = (manual ? "manual-" : "background-") + System.currentTimeMillis();
        // Overwrites any earlier run in one edit; the older id stops matching, so that run's
        // shouldStopRun turns true. apply updates the in-memory values at once, so checks made
        // right after see the new run.
        prefs(context).edit()
                .putBoolean(KEY_RUNNING, true)
                .putBoolean(KEY_ACTIVE_RUN_MANUAL, manual)
                .putString(KEY_ACTIVE_RUN_ID, runId)
                .putLong(KEY_ACTIVE_RUN_STARTED, System.currentTimeMillis())
                .putString(KEY_LAST_STATUS, status == null ? "Running Build / Deepen Memory" : status)
                .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                .apply();
        return runId;
    }

    public static boolean isManualRunActive(Context context) {
        SharedPreferences prefs = prefs(context);
        // Requiring both flags means a manual flag still set after setRunning(false) no longer
        // counts as active.
        return prefs.getBoolean(KEY_RUNNING, false)
                && prefs.getBoolean(KEY_ACTIVE_RUN_MANUAL, false);
    }

    public static boolean isActiveRun(Context context, String runId) {
        // Null or blank ids never match, including the empty id from a yielded background start.
        if (runId == null || runId.trim().isEmpty()) return false;
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean(KEY_RUNNING, false)
                && runId.equals(prefs.getString(KEY_ACTIVE_RUN_ID, ""));
    }

    public static boolean shouldStopRun(Context context, String runId) {
        // True when the id is blank, when a newer run replaced it, after finishRun, or after
        // setRunning(false) clears the running flag.
        return runId == null || runId.trim().isEmpty() || !isActiveRun(context, runId);
    }

    public static void finishRun(Context context, String runId, String status) {
        // A replaced run finishing late does nothing here, so it cannot mark the newer run as
        // stopped or overwrite its status.
        if (!isActiveRun(context, runId)) return;
        prefs(context).edit()
                .putBoolean(KEY_RUNNING, false)
                .putBoolean(KEY_ACTIVE_RUN_MANUAL, false)
                .remove(KEY_ACTIVE_RUN_ID)
                .remove(KEY_ACTIVE_RUN_STARTED)
                .putString(KEY_LAST_STATUS, status == null ? "Ready" : status)
                .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                .apply();
    }

    public static void updateProgressForRun(Context context, String runId, String stage, int completed, int total) {
        // Progress from a replaced or finished run is dropped rather than mixed into the current
        // run's counters.
        if (!isActiveRun(context, runId)) return;
        writeProgress(context, stage, completed, total);
    }

    public static boolean isPaused(Context context) {
        return prefs(context).getBoolean(KEY_PAUSED, false);
    }

    public static void setPaused(Context context, boolean paused) {
        // Only the pause flag and status change; the running flag and the active run id stay as
        // they were.
        prefs(context).edit()
                .putBoolean(KEY_PAUSED, paused)
                .putString(KEY_LAST_STATUS, paused ? "Paused by user" : "Ready")
                .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                .apply();
    }

    public static void setRunning(Context context, boolean running, String status) {
        // Changes the running flag without touching the run id: false makes every holder's
        // shouldStopRun true, and true makes a still-stored id active again. A null status is
        // stored as empty, which runtimeSummary shows as "None yet".
        prefs(context).edit()
                .putBoolean(KEY_RUNNING, running)
                .putString(KEY_LAST_STATUS, status == null ? "" : status)
                .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                .apply();
    }

    public static boolean isRunning(Context context) {
        return prefs(context).getBoolean(KEY_RUNNING, false);
    }

    public static void updateProgress(Context context, String stage, int completed, int total) {
        // Progress written without a run id is skipped while a manual run is active, so it cannot
        // overwrite that run's counters.
        if (isManualRunActive(context)) return;
        writeProgress(context, stage, completed, total);
    }

    private static void writeProgress(Context context, String stage, int completed, int total) {
        // Status is the stage plus counts, e.g. stage "OCR" with 3 of 10 gives "OCR 3/10"; a null
        // stage stores an empty stage and status "Analyzing 3/10".
        prefs(context).edit()
                .putString(KEY_LAST_STAGE, stage == null ? "" : stage)
                .putInt(KEY_LAST_COMPLETED, completed)
                .putInt(KEY_LAST_TOTAL, total)
                .putString(KEY_LAST_STATUS, (stage == null ? "Analyzing" : stage) + " " + completed + "/" + total)
                .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                .apply();
    }

    public static String getCorePressureMode(Context context) {
        String raw = prefs(context).getString(KEY_CORE_PRESSURE_MODE, MODE_BALANCED);
        // A missing or unknown stored value falls back to balanced, so callers always get one of
        // the four mode strings.
        if (MODE_APEX.equals(raw) || MODE_TURBO.equals(raw) || MODE_QUIET.equals(raw) || MODE_BALANCED.equals(raw)) return raw;
        return MODE_BALANCED;
    }

    public static boolean setCorePressureMode(Context context, String mode) {
        // Normalises the request: null or any unknown string becomes balanced.
        String clean = MODE_APEX.equals(mode)
                ? MODE_APEX
                : MODE_TURBO.equals(mode)
                ? MODE_TURBO
                : MODE_QUIET.equals(mode) ? MODE_QUIET : MODE_BALANCED;
        // When apex is asked for but not available, turbo is stored with an explanatory status and
        // false is returned, so false still means a mode was written.
        if (MODE_APEX.equals(clean) && !ApexAccessManager.isApexAvailable(context)) {
            prefs(context).edit()
                    .putString(KEY_CORE_PRESSURE_MODE, MODE_TURBO)
                    .putString(KEY_LAST_STATUS, "Apex Recall is Premium. Turbo selected instead.")
                    .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                    .apply();
            return false;
        }
        prefs(context).edit()
                .putString(KEY_CORE_PRESSURE_MODE, clean)
                .putString(KEY_LAST_STATUS, modeTitle(clean) + " selected")
                .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                .apply();
        return true;
    }

    public static void setCoreTechSelection(Context context,
                                            boolean object,
                                            boolean similarity,
                                            boolean classifier,
                                            boolean embedding) {
        // All four switches are written together; OCR and labels have no stored switch.
        prefs(context).edit()
                .putBoolean(KEY_CORE_OBJECT_ENABLED, object)
                .putBoolean(KEY_CORE_SIMILARITY_ENABLED, similarity)
                .putBoolean(KEY_CORE_CLASSIFIER_ENABLED, classifier)
                .putBoolean(KEY_CORE_EMBEDDING_ENABLED, embedding)
                .putString(KEY_LAST_STATUS, "Core Tech selection saved")
                .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                .apply();
    }

    /**
     * OCR and labels are always on, which is why selectedCoreTechSummary starts with them.
     */
    public static boolean isCoreOcrEnabled(Context context) { return true; }
    public static boolean isCoreLabelsEnabled(Context context) { return true; }

    public static boolean isCoreObjectEnabled(Context context) {
        // Each optional switch is off until setCoreTechSelection has saved it.
        return prefs(context).getBoolean(KEY_CORE_OBJECT_ENABLED, false);
    }

    public static boolean isCoreSimilarityEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CORE_SIMILARITY_ENABLED, false);
    }

    public static boolean isCoreClassifierEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CORE_CLASSIFIER_ENABLED, false);
    }

    public static boolean isCoreEmbeddingEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CORE_EMBEDDING_ENABLED, false);
    }

    public static boolean isAnySemanticCoreEnabled(Context context) {
        // Similarity and embedding count as one semantic flag, which is what currentDeepenBudget
        // passes on.
        return isCoreSimilarityEnabled(context) || isCoreEmbeddingEnabled(context);
    }

    public static String selectedCoreTechSummary(Context context) {
        // With objects and embedding on, the result is "OCR + Labels + Objects + Deep Embedding";
        // switches append in a fixed order.
        StringBuilder out = new StringBuilder("OCR + Labels");
        if (isCoreObjectEnabled(context)) out.append(" + Objects");
        if (isCoreSimilarityEnabled(context)) out.append(" + Similarity");
        if (isCoreClassifierEnabled(context)) out.append(" + Classifier");
        if (isCoreEmbeddingEnabled(context)) out.append(" + Deep Embedding");
        return out.toString();
    }

    /**
     * These read the stored requested mode, not the thermal-adjusted applied mode.
     */
    public static boolean isTurbo(Context context) { return MODE_TURBO.equals(getCorePressureMode(context)); }
    public static boolean isApex(Context context) { return MODE_APEX.equals(getCorePressureMode(context)); }
    public static boolean isQuiet(Context context) { return MODE_QUIET.equals(getCorePressureMode(context)); }

    public static String modeTitle(String mode) {
        if (MODE_APEX.equals(mode)) return "Apex Recall";
        if (MODE_TURBO.equals(mode)) return "Turbo Recall";
        if (MODE_QUIET.equals(mode)) return "Quiet Background";
        // Null or unknown modes get the balanced title; modeShortCode uses the same fallback.
        return "Balanced";
    }

    public static String modeShortCode(String mode) {
        if (MODE_APEX.equals(mode)) return "APX";
        if (MODE_TURBO.equals(mode)) return "TRB";
        if (MODE_QUIET.equals(mode)) return "QIT";
        return "BAL";
    }

    public static String modeDescription(Context context) {
        CorePressureProfile.Snapshot profile = CorePressureProfile.resolve(context);
        String base;
        // Branches on the requested mode, while the lane and safety lines come from the resolved
        // profile, so the text can show a request alongside reduced lanes.
        if (MODE_APEX.equals(profile.requestedMode)) {
            base = "Apex Recall • " + ApexAccessManager.statusLine(context) + " • maximum safe lane pressure for selected Core Tech.";
        } else if (MODE_TURBO.equals(profile.requestedMode)) {
            base = "Turbo Recall • faster lane pressure for selected Core Tech.";
        } else if (MODE_QUIET.equals(profile.requestedMode)) {
            base = "Quiet Background • gentle protected processing.";
        } else {
            base = "Balanced • stable lane pressure for selected Core Tech.";
        }
        return base + "\n" + profile.laneLine() + "\n" + profile.safetyLine();
    }



    public static int currentOcrBitmapMaxSide(Context context) {
        // First-pass OCR long edge, chosen by the applied (thermal-adjusted) profile.
        String mode = CorePressureProfile.resolve(context).appliedMode;
        // Apex and quiet both give 960, turbo 1120, and balanced or any other applied mode 1280.
        if (MODE_APEX.equals(mode)) return 960;
        if (MODE_TURBO.equals(mode)) return 1120;
        if (MODE_QUIET.equals(mode)) return 960;
        return 1280;
    }

    public static int currentLabelBitmapMaxSide(Context context) {
        // Uses the applied mode like the OCR size; balanced or unknown gives 640, apex the
        // smallest at 384.
        String mode = CorePressureProfile.resolve(context).appliedMode;
        if (MODE_APEX.equals(mode)) return 384;
        if (MODE_TURBO.equals(mode)) return 480;
        if (MODE_QUIET.equals(mode)) return 448;
        return 640;
    }


    public static int currentBatchLimit(Context context) {
        // Follows the stored requested mode, so thermal adjustment in the profile does not shrink
        // the batch; quiet caps at 120 against 2500 for balanced.
        String mode = getCorePressureMode(context);
        if (MODE_APEX.equals(mode)) return 6000;
        if (MODE_TURBO.equals(mode)) return 4000;
        if (MODE_QUIET.equals(mode)) return 120;
        return 2500;
    }

    public static EchoProcessingMode currentProcessingMode(Context context) {
        // Maps the stored mode to the enum with the same balanced fallback as the title methods.
        String mode = getCorePressureMode(context);
        if (MODE_APEX.equals(mode)) return EchoProcessingMode.APEX;
        if (MODE_TURBO.equals(mode)) return EchoProcessingMode.TURBO;
        if (MODE_QUIET.equals(mode)) return EchoProcessingMode.QUIET;
        return EchoProcessingMode.BALANCED;
    }

    public static RecallBudgetPlanner.Budget currentDeepenBudget(Context context, int itemCount) {
        // Negative item counts are clamped to zero before planning.
        int safeCount = Math.max(0, itemCount);
        return RecallBudgetPlanner.forCoreTechSelection(
                safeCount,
                true,
                true,
                isCoreObjectEnabled(context),
                isAnySemanticCoreEnabled(context),
                isCoreClassifierEnabled(context));
    }

    public static int currentDeepenMaxPasses(Context context) {
        // Always one pass, matching the "one pass" wording in performanceReport.
        return 1;
    }

    public static String deepenBudgetSummary(Context context, int itemCount) {
        // Joins the core list, the planner's summary and the pass count, e.g. "Selected Core Tech:
        // OCR + Labels • ... • passes 1".
        RecallBudgetPlanner.Budget budget = currentDeepenBudget(context, itemCount);
        return "Selected Core Tech: " + selectedCoreTechSummary(context)
                + " • " + budget.summary()
                + " • passes " + currentDeepenMaxPasses(context);
    }

    public static boolean shouldStopForThermal(Context context) {
        // The stop decision comes entirely from the resolved profile's hardStop flag.
        return CorePressureProfile.resolve(context).hardStop;
    }

    public static String performanceReport(Context context) {
        CorePressureProfile.Snapshot profile = CorePressureProfile.resolve(context);
        // Each call resolves the profile once for its fields, while the bitmap-size helpers
        // resolve it again; a premium profile adds the access report as an extra line.
        return "Core Pressure Mode: " + modeTitle(profile.requestedMode) + '\n'
                + "Applied profile: " + profile.title + (profile.premium ? " • Premium" : "") + '\n'
                + (profile.premium ? ApexAccessManager.report(context) + "\n" : "")
                + "Active lane target: " + profile.targetActiveLanes + " / max threads " + profile.maxThreads + '\n'
                + "Lane split: OCR " + profile.ocrLanes + " • Labels " + profile.labelLanes
                + " • Objects " + profile.objectLanes + " • Similarity/Embedding " + profile.embeddingLanes
                + " • Classifier " + profile.classifierLanes + '\n'
                + "Device safety: " + profile.safetyLine() + '\n'
                + "OCR adaptive pass 1: " + currentOcrBitmapMaxSide(context)
                + "px long edge; retry: up to 1600px only for explicit documents or tiny-text screenshots" + '\n'
                + "Visual image budget: " + currentLabelBitmapMaxSide(context) + "px long edge" + '\n'
                + "Selected Core Tech: " + selectedCoreTechSummary(context) + '\n'
                + "Core Pressure meaning: lane performance only, not core selection" + '\n'
                + "Build / Deepen Memory budget: full coverage for selected cores; one pass";
    }

    public static String currentPressureProfileLine(Context context) {
        return CorePressureProfile.resolve(context).compact();
    }


    public static String runtimeSummary(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean paused = prefs.getBoolean(KEY_PAUSED, false);
        boolean running = prefs.getBoolean(KEY_RUNNING, false);
        String status = prefs.getString(KEY_LAST_STATUS, "Ready");
        String stage = prefs.getString(KEY_LAST_STAGE, "");
        int completed = prefs.getInt(KEY_LAST_COMPLETED, 0);
        int total = prefs.getInt(KEY_LAST_TOTAL, 0);
        long updated = prefs.getLong(KEY_LAST_UPDATED, 0L);
        // A zero or negative timestamp means nothing was ever written and shows "Never"; a new
        // formatter is built per call in the device locale.
        String updatedText = updated <= 0
                ? "Never"
                : new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(new Date(updated));
        // Paused wins over running, so a paused queue with a run in flight still shows "Paused".
        return "Runtime: " + (paused ? "Paused" : running ? "Running" : "Ready") + '\n'
                + "Mode: " + modeTitle(getCorePressureMode(context)) + '\n'
                + "Last status: " + (status == null || status.trim().isEmpty() ? "None yet" : status) + '\n'
                + "Last stage: " + (stage == null || stage.trim().isEmpty() ? "None" : stage + " " + completed + "/" + total) + '\n'
                + "Last update: " + updatedText + '\n'
                + "Last profiler: " + shortProfilerLine(context);
    }

    private static boolean isLowRam(Context context) {
        // A null context, a missing service or any exception all read as not low-RAM.
        if (context == null) return false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return manager != null && manager.isLowRamDevice();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isPowerSaver(Context context) {
        // Failures read as power saver off, the same fallback as isLowRam.
        if (context == null) return false;
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return power != null && power.isPowerSaveMode();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int thermalStatus(Context context) {
        // Returns 0 before Android Q, for a null context or manager, and on any exception.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return power == null ? 0 : power.getCurrentThermalStatus();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String thermalLabel(int status) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "not reported";
        // Thresholds are checked from highest to lowest so the first match wins; before Q the text
        // is "not reported" whatever the status.
        if (status >= PowerManager.THERMAL_STATUS_CRITICAL) return "critical — stop required";
        if (status >= PowerManager.THERMAL_STATUS_SEVERE) return "severe — vision lanes reduced";
        if (status >= PowerManager.THERMAL_STATUS_MODERATE) return "moderate — throttling";
        if (status >= PowerManager.THERMAL_STATUS_LIGHT) return "light — safe watch";
        return "cool";
    }

    private static int thermalCritical() {
        // On Q and later this is the platform's critical level; on older versions a fixed fallback
        // value is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PowerManager.THERMAL_STATUS_CRITICAL : 5;
    }

    private static String shortProfilerLine(Context context) {
        // A stored total of zero or less means no run was measured.
        long last = RecallProfiler.lastTotalMs(context);
        if (last <= 0L) return "No run measured yet";
        // Splits milliseconds into whole minutes and seconds, e.g. 125000 gives "2m 5s", 45000
        // gives "45s" and a positive value under one second gives "0s".
        long minutes = last / 60000L;
        long seconds = (last % 60000L) / 1000L;
        return (minutes > 0 ? minutes + "m " : "") + seconds + "s";
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context means an activity context opens the same file; the context
        // must not be null here.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
