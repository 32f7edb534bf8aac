/*
 * Turns a requested Core Pressure mode plus device conditions into an immutable Snapshot of thread
 * targets, per-Core lane counts and a throttle delay. Public resolve reads the mode and the
 * enabled Cores from SmartAnalyzeQueueController; preview takes them as arguments instead. Both
 * reach the private resolve, which applies a fixed priority: critical heat, then quiet, then apex
 * (falling back to turbo when unavailable), then turbo, and balanced for everything else. Each
 * mode builder picks a tier from the thermal level and core count, and safetyNotes builds the
 * reason text. Low RAM never changes lane numbers, and power saver changes only the throttle in
 * turbo and apex. estimateFactor is a separate per-mode multiplier.
 */
package com.dalrevex.echo.analysis;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.Locale;

/**
 * Runtime/pressure profile for technical Core work.
 *
 * This class does not decide which files are scanned. It only decides how
 * many technical lanes OCR / Labels / Object / Embedding / Classifier may run.
 */
public final class CorePressureProfile {

    private CorePressureProfile() {
    }

    public static Snapshot resolve(Context context) {
        String requested = SmartAnalyzeQueueController.getCorePressureMode(context);
        return resolve(context,
                requested,
                SmartAnalyzeQueueController.isCoreObjectEnabled(context),
                SmartAnalyzeQueueController.isAnySemanticCoreEnabled(context),
                SmartAnalyzeQueueController.isCoreClassifierEnabled(context));
    }

    /**
     * Lets a caller see what a mode and Core selection would produce without the persisted
     * settings; the result is exactly what resolve would build for those inputs.
     */
    public static Snapshot preview(Context context,
                                   String requestedMode,
                                   boolean objectEnabled,
                                   boolean semanticEnabled,
                                   boolean classifierEnabled) {
        return resolve(context, requestedMode, objectEnabled, semanticEnabled, classifierEnabled);
    }

    private static Snapshot resolve(Context context,
                                    String requested,
                                    boolean objectEnabled,
                                    boolean semanticEnabled,
                                    boolean classifierEnabled) {
        // Normalising first means an unknown or null mode follows the balanced path below.
        requested = cleanMode(requested);
        // availableProcessors is clamped so later tier checks never see zero.
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        boolean lowRam = isLowRam(context);
        boolean powerSaver = isPowerSaver(context);
        // The value is 0 when the platform cannot report heat, so such devices are always treated
        // as cool.
        int thermal = thermalStatus(context);
        String thermalLabel = thermalLabel(thermal);

        // Heat is physical protection, not an importance decision.
        if (thermal >= thermalCritical()) {
            // The hard stop overrides every mode: it keeps the requested mode but applies quiet,
            // with one worker, no Core lanes and a 250 ms throttle.
            return snapshot(requested, "quiet", "Thermal Guard", false, true,
                    cores, lowRam, powerSaver, thermal, thermalLabel,
                    "critical heat stop",
                    1, 1, 0, 0, 0, 0, 0, 250);
        }

        // Quiet ignores core count and any heat below critical: it gives 2 workers, 1 OCR and 1
        // label lane, 1 lane for each enabled optional Core, and a 120 ms throttle.
        if ("quiet".equals(requested)) {
            return snapshot(requested, "quiet", "Quiet Protected", false, false,
                    cores, lowRam, powerSaver, thermal, thermalLabel,
                    safetyNotes(lowRam, powerSaver, thermal, "quiet mode"),
                    2, 2, 1, 1,
                    objectEnabled ? 1 : 0,
                    semanticEnabled ? 1 : 0,
                    classifierEnabled ? 1 : 0,
                    120);
        }

        // When apex is unavailable, requestedMode stays "apex" while appliedMode becomes "turbo",
        // and the lock message is passed through as the turbo reason.
        if ("apex".equals(requested) && !ApexAccessManager.isApexAvailable(context)) {
            return turboSnapshot(requested, cores, lowRam, powerSaver, thermal, thermalLabel,
                    objectEnabled, semanticEnabled, classifierEnabled,
                    "Apex premium locked - Turbo applied");
        }

        if ("apex".equals(requested)) {
            return apexSnapshot(requested, cores, lowRam, powerSaver, thermal, thermalLabel,
                    objectEnabled, semanticEnabled, classifierEnabled);
        }

        if ("turbo".equals(requested)) {
            return turboSnapshot(requested, cores, lowRam, powerSaver, thermal, thermalLabel,
                    objectEnabled, semanticEnabled, classifierEnabled, "turbo enforced throughput profile");
        }

        return balanceSnapshot(requested, cores, lowRam, powerSaver, thermal, thermalLabel,
                objectEnabled, semanticEnabled, classifierEnabled);
    }

    /**
     * Balanced has two tiers. Example: 4 cores and a cool device give 4 workers, OCR 2, Labels 2
     * and 45 ms; 3 cores, or severe heat, give 2 workers, 1 lane each and 100 ms.
     */
    private static Snapshot balanceSnapshot(String requested, int cores, boolean lowRam, boolean powerSaver, int thermal, String thermalLabel, boolean objectEnabled, boolean semanticEnabled, boolean classifierEnabled) {
        if (thermal >= thermalSevere() || cores <= 3) {
            return snapshot(requested, "balanced", "Balanced", false, false,
                    cores, lowRam, powerSaver, thermal, thermalLabel,
                    safetyNotes(lowRam, powerSaver, thermal, "protected balanced profile"),
                    2, 2, 1, 1,
                    objectEnabled ? 1 : 0,
                    semanticEnabled ? 1 : 0,
                    classifierEnabled ? 1 : 0,
                    100);
        }
        return snapshot(requested, "balanced", "Balanced", false, false,
                cores, lowRam, powerSaver, thermal, thermalLabel,
                safetyNotes(lowRam, powerSaver, thermal, "stable balanced profile"),
                4, 4, 2, 2,
                objectEnabled ? 1 : 0,
                semanticEnabled ? 1 : 0,
                classifierEnabled ? 1 : 0,
                45);
    }

    /**
     * Turbo has three tiers. The guarded tier uses its own note, so the reason argument shows up
     * only on the 4 to 7 core tier and the 8-or-more core tier.
     */
    private static Snapshot turboSnapshot(String requested, int cores, boolean lowRam, boolean powerSaver, int thermal, String thermalLabel, boolean objectEnabled, boolean semanticEnabled, boolean classifierEnabled, String reason) {
        if (thermal >= thermalSevere() || cores <= 3) {
            return snapshot(requested, "turbo", "Turbo Recall", false, false,
                    cores, lowRam, powerSaver, thermal, thermalLabel,
                    safetyNotes(lowRam, powerSaver, thermal, "guarded turbo profile"),
                    6, 6, 3, 3,
                    objectEnabled ? 1 : 0,
                    semanticEnabled ? 2 : 0,
                    classifierEnabled ? 1 : 0,
                    18);
        }
        // Example: 8 cores, all Cores enabled and power saver off gives 10 workers, OCR 4, Labels
        // 4, Obj 2, Sim/Emb 3, Classifier 2 and no throttle; power saver raises the throttle to 4
        // ms.
        if (cores >= 8) {
            return snapshot(requested, "turbo", "Turbo Recall", false, false,
                    cores, lowRam, powerSaver, thermal, thermalLabel,
                    safetyNotes(lowRam, powerSaver, thermal, reason),
                    10, 10, 4, 4,
                    objectEnabled ? 2 : 0,
                    semanticEnabled ? 3 : 0,
                    classifierEnabled ? 2 : 0,
                    powerSaver ? 4 : 0);
        }
        return snapshot(requested, "turbo", "Turbo Recall", false, false,
                cores, lowRam, powerSaver, thermal, thermalLabel,
                safetyNotes(lowRam, powerSaver, thermal, reason),
                8, 8, 4, 4,
                objectEnabled ? 2 : 0,
                semanticEnabled ? 2 : 0,
                classifierEnabled ? 2 : 0,
                powerSaver ? 6 : 2);
    }

    /**
     * Apex marks the snapshot premium and has four tiers: guarded (severe heat or 3 or fewer
     * cores), 8 or more cores, 6 to 7 cores, and 4 to 5 cores. Example: 6 cores without heat gives
     * 14 workers, OCR 6 and Labels 6.
     */
    private static Snapshot apexSnapshot(String requested, int cores, boolean lowRam, boolean powerSaver, int thermal, String thermalLabel, boolean objectEnabled, boolean semanticEnabled, boolean classifierEnabled) {
        if (thermal >= thermalSevere() || cores <= 3) {
            return snapshot(requested, "apex", "Apex Recall", true, false,
                    cores, lowRam, powerSaver, thermal, thermalLabel,
                    safetyNotes(lowRam, powerSaver, thermal, "apex thermal-guarded profile"),
                    8, 8, 4, 4,
                    objectEnabled ? 2 : 0,
                    semanticEnabled ? 2 : 0,
                    classifierEnabled ? 2 : 0,
                    8);
        }
        if (cores >= 8) {
            return snapshot(requested, "apex", "Apex Recall", true, false,
                    cores, lowRam, powerSaver, thermal, thermalLabel,
                    safetyNotes(lowRam, powerSaver, thermal, "apex proven 18-worker throughput profile"),
                    18, 18, 8, 8,
                    objectEnabled ? 4 : 0,
                    semanticEnabled ? 6 : 0,
                    classifierEnabled ? 4 : 0,
                    powerSaver ? 2 : 0);
        }
        if (cores >= 6) {
            return snapshot(requested, "apex", "Apex Recall", true, false,
                    cores, lowRam, powerSaver, thermal, thermalLabel,
                    safetyNotes(lowRam, powerSaver, thermal, "apex proven high throughput profile"),
                    14, 14, 6, 6,
                    objectEnabled ? 3 : 0,
                    semanticEnabled ? 4 : 0,
                    classifierEnabled ? 3 : 0,
                    powerSaver ? 3 : 0);
        }
        return snapshot(requested, "apex", "Apex Recall", true, false,
                cores, lowRam, powerSaver, thermal, thermalLabel,
                safetyNotes(lowRam, powerSaver, thermal, "apex compact throughput profile"),
                10, 10, 5, 5,
                objectEnabled ? 2 : 0,
                semanticEnabled ? 2 : 0,
                classifierEnabled ? 2 : 0,
                powerSaver ? 4 : 2);
    }

    /**
     * Severe heat suppresses the moderate note. Example: base "quiet mode" with low RAM and
     * moderate heat yields "quiet mode; low-RAM noted, lanes preserved; moderate heat watched".
     */
    private static String safetyNotes(boolean lowRam,
                                      boolean powerSaver,
                                      int thermal,
                                      String base) {
        StringBuilder notes = new StringBuilder(base == null ? "" : base);
        if (lowRam) appendNote(notes, "low-RAM noted, lanes preserved");
        if (powerSaver) appendNote(notes, "power saver noted, lanes preserved");
        if (thermal >= thermalSevere()) appendNote(notes, "severe heat guarded");
        else if (thermal >= thermalModerate()) appendNote(notes, "moderate heat watched");
        return notes.toString();
    }

    /**
     * The separator is added only after existing text, so a null or empty base does not produce a
     * leading "; ".
     */
    private static void appendNote(StringBuilder notes, String note) {
        if (notes.length() > 0) notes.append("; ");
        notes.append(note);
    }

    /**
     * Arguments are positional. Lane counts must come in the order OCR, labels, object, embedding,
     * classifier, followed by throttle milliseconds.
     */
    private static Snapshot snapshot(String requested,
                                     String applied,
                                     String title,
                                     boolean apex,
                                     boolean hardStop,
                                     int cpuCores,
                                     boolean lowRam,
                                     boolean powerSaver,
                                     int thermalStatus,
                                     String thermalLabel,
                                     String reason,
                                     int maxThreads,
                                     int targetActive,
                                     int ocrLanes,
                                     int labelLanes,
                                     int objectLanes,
                                     int embeddingLanes,
                                     int classifierLanes,
                                     int throttleMs) {
        return new Snapshot(requested, applied, title, apex, hardStop, cpuCores,
                lowRam, powerSaver, thermalStatus, thermalLabel, reason,
                maxThreads, targetActive,
                ocrLanes, labelLanes, objectLanes, embeddingLanes, classifierLanes,
                throttleMs);
    }

    /**
     * The mode is cleaned first, so unknown modes get balanced factors. Only the mode and core
     * count choose the value: turbo on 6 cores gives 0.56, and quiet gives 1.65 on any core count.
     */
    public static double estimateFactor(String mode, int cpuCores, boolean lowRam) {
        mode = cleanMode(mode);
        int cores = Math.max(1, cpuCores);
        if ("apex".equals(mode)) {
            return cores >= 8 ? 0.17d : cores >= 6 ? 0.24d : 0.35d;
        }
        if ("turbo".equals(mode)) {
            return cores >= 8 ? 0.50d : cores >= 6 ? 0.56d : 0.72d;
        }
        if ("quiet".equals(mode)) {
            return 1.65d;
        }
        return cores >= 8 ? 1.00d : cores >= 6 ? 1.05d : 1.25d;
    }

    /**
     * Matching is exact and case-sensitive, so null, "Apex" or any other text maps to "balanced".
     */
    public static String cleanMode(String mode) {
        if ("apex".equals(mode)) return "apex";
        if ("turbo".equals(mode)) return "turbo";
        if ("quiet".equals(mode)) return "quiet";
        return "balanced";
    }

    /**
     * A null context, a missing service or any exception reads as not low-RAM, so detection
     * problems never fail profile resolution.
     */
    private static boolean isLowRam(Context context) {
        try {
            if (context == null) return false;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return manager != null && manager.isLowRamDevice();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Same fallback as isLowRam: a null context, missing service or exception reads as power saver
     * off.
     */
    private static boolean isPowerSaver(Context context) {
        try {
            if (context == null) return false;
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return manager != null && manager.isPowerSaveMode();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * getCurrentThermalStatus exists only from Android Q, so older devices and any failure return
     * 0.
     */
    public static int thermalStatus(Context context) {
        try {
            if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return manager == null ? 0 : manager.getCurrentThermalStatus();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Below Q, thermalStatus always returns 0, so the numeric fallbacks in this threshold and the
     * next two are never reached from resolve.
     */
    public static int thermalModerate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PowerManager.THERMAL_STATUS_MODERATE : 3;
    }

    public static int thermalSevere() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PowerManager.THERMAL_STATUS_SEVERE : 4;
    }

    public static int thermalCritical() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PowerManager.THERMAL_STATUS_CRITICAL : 5;
    }

    /**
     * Checks run from hottest to coolest, so each status gets the highest label it reaches; below
     * Q the label is "not reported" whatever the status.
     */
    public static String thermalLabel(int status) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "not reported";
        if (status >= PowerManager.THERMAL_STATUS_CRITICAL) return "critical";
        if (status >= PowerManager.THERMAL_STATUS_SEVERE) return "severe";
        if (status >= PowerManager.THERMAL_STATUS_MODERATE) return "moderate";
        if (status >= PowerManager.THERMAL_STATUS_LIGHT) return "light";
        return "cool";
    }

    /**
     * Immutable result of resolve. The constructor clamps workers and target to at least 1, lanes
     * and throttle to at least 0, and replaces null labels and reasons.
     */
    public static final class Snapshot {
        public final String requestedMode;
        public final String appliedMode;
        public final String title;
        public final boolean premium;
        public final boolean hardStop;
        public final int cpuCores;
        public final boolean lowRam;
        public final boolean powerSaver;
        public final int thermalStatus;
        public final String thermalLabel;
        /**
         * Holds the safetyNotes text for every profile, not only downgraded ones.
         */
        public final String downgradeReason;
        public final int maxThreads;
        public final int targetActiveLanes;
        public final int ocrLanes;
        public final int labelLanes;
        public final int objectLanes;
        public final int embeddingLanes;
        public final int classifierLanes;
        public final int throttleMs;

        private Snapshot(String requestedMode,
                         String appliedMode,
                         String title,
                         boolean premium,
                         boolean hardStop,
                         int cpuCores,
                         boolean lowRam,
                         boolean powerSaver,
                         int thermalStatus,
                         String thermalLabel,
                         String downgradeReason,
                         int maxThreads,
                         int targetActiveLanes,
                         int ocrLanes,
                         int labelLanes,
                         int objectLanes,
                         int embeddingLanes,
                         int classifierLanes,
                         int throttleMs) {
            this.requestedMode = requestedMode;
            this.appliedMode = appliedMode;
            this.title = title;
            this.premium = premium;
            this.hardStop = hardStop;
            this.cpuCores = Math.max(1, cpuCores);
            this.lowRam = lowRam;
            this.powerSaver = powerSaver;
            this.thermalStatus = thermalStatus;
            this.thermalLabel = thermalLabel == null ? "unknown" : thermalLabel;
            this.downgradeReason = downgradeReason == null ? "" : downgradeReason;
            // Because of this clamp, the critical hard-stop profile still reports a target of 1 of
            // 1 workers.
            this.maxThreads = Math.max(1, maxThreads);
            this.targetActiveLanes = Math.max(1, targetActiveLanes);
            this.ocrLanes = Math.max(0, ocrLanes);
            this.labelLanes = Math.max(0, labelLanes);
            this.objectLanes = Math.max(0, objectLanes);
            this.embeddingLanes = Math.max(0, embeddingLanes);
            this.classifierLanes = Math.max(0, classifierLanes);
            this.throttleMs = Math.max(0, throttleMs);
        }

        /**
         * Example: "Balanced • worker target 4/4 • Core split OCR×2 Labels×2 Obj×1 Sim/Emb×0
         * Classifier×0".
         */
        public String laneLine() {
            return title + " • worker target " + targetActiveLanes + "/" + maxThreads +
                    " • Core split OCR×" + ocrLanes +
                    " Labels×" + labelLanes +
                    " Obj×" + objectLanes +
                    " Sim/Emb×" + embeddingLanes +
                    " Classifier×" + classifierLanes;
        }

        /**
         * Optional parts are appended only when set. Example: "8 CPU cores • thermal cool • power
         * saver note • turbo enforced throughput profile".
         */
        public String safetyLine() {
            StringBuilder text = new StringBuilder();
            text.append(cpuCores).append(" CPU cores");
            text.append(" • thermal ").append(thermalLabel);
            if (lowRam) text.append(" • low-RAM note");
            if (powerSaver) text.append(" • power saver note");
            if (!downgradeReason.isEmpty()) text.append(" • ").append(downgradeReason);
            return text.toString();
        }

        public String userSummary() {
            return laneLine() + "\n" + safetyLine() +
                    "\nCore Pressure changes lane pressure only. Selected Core Tech still controls what scans.";
        }

        /**
         * Locale.US keeps the digits and format stable whatever the device language is. Example:
         * "Turbo Recall • 8 lanes • OCR 4 / L 4 / O 2 / S 2 / C 2".
         */
        public String compact() {
            return String.format(Locale.US, "%s • %d lanes • OCR %d / L %d / O %d / S %d / C %d",
                    title, targetActiveLanes, ocrLanes, labelLanes, objectLanes, embeddingLanes, classifierLanes);
        }
    }
}
