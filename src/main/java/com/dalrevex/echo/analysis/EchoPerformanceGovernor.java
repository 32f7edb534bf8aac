/*
 * Reads device signals (core count, low-RAM flag, battery saver, thermal status, charging state
 * and battery percent) and turns a requested processing mode into an immutable Decision of lane
 * counts, batch limits, bitmap side caps and a cooldown. decide checks conditions in a fixed
 * order. Critical heat returns a hard-stop decision at once. Low RAM, saver, battery at or under
 * 20%, severe heat or two or fewer cores force QUIET. TURBO or APEX drop to BALANCED under
 * moderate heat or four or fewer cores. Otherwise the requested mode stands. Each probe catches
 * its own exceptions and returns false, 0 or -1.
 */
package com.dalrevex.echo.analysis;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.Locale;

/**
 * Core Pressure safety governor.
 *
 * The UI modes are product-facing labels, but internally they express how much
 * core/background pressure Echo is allowed to apply. This class turns the chosen
 * mode into concrete lane/batch caps and backs off when the phone is memory-low,
 * battery-low/saver-on, or already thermally hot.
 */
public final class EchoPerformanceGovernor {
    private EchoPerformanceGovernor() {}

    /**
     * Uses the saved mode from EchoProcessingMode.current, which yields BALANCED for a null
     * context.
     */
    public static Decision decide(Context context) {
        return decide(context, EchoProcessingMode.current(context));
    }

    public static Decision decide(Context context, EchoProcessingMode requested) {
        EchoProcessingMode requestedMode = requested == null ? EchoProcessingMode.BALANCED : requested;
        // Clamped to at least 1 so the thread formulas below never start from zero cores.
        int cpu = Math.max(1, Runtime.getRuntime().availableProcessors());
        boolean lowRam = isLowRam(context);
        boolean saver = isPowerSaver(context);
        int thermalStatus = thermalStatus(context);
        boolean charging = isCharging(context);
        int battery = batteryPercent(context);
        // -1 means the level could not be read, so the >= 0 test keeps an unknown level from
        // counting as low; 20% is low, 21% is not.
        boolean lowBattery = battery >= 0 && battery <= 20;

        // Hard guard: when the phone is critically hot, only a minimal cooling pass runs.
        boolean hardStop = thermalStatus >= thermalCritical();
        // Critical or any hotter status returns before mode selection: one thread, zero lanes on
        // every stage and a 400 ms cooldown. The requested mode is still recorded so the report
        // can show what was asked for.
        if (hardStop) {
            return new Decision(requestedMode, EchoProcessingMode.QUIET, cpu, lowRam, saver, charging, battery, thermalStatus,
                    1, 0, 0, 0, 0, 0, 40, 40, 30, 30, 30, 960, 512, 400, true,
                    "phone is too hot; cooling before next item");
        }

        EchoProcessingMode effective = requestedMode;
        String reason = "safe";

        // The chained ternary names only the first true condition, so a phone that is both low on
        // RAM and in saver mode reports "low RAM guard". Below Android Q the thermal status is
        // always 0, so only the non-thermal guards can fire there.
        if (lowRam || saver || lowBattery || thermalStatus >= thermalSevere() || cpu <= 2) {
            effective = EchoProcessingMode.QUIET;
            reason = lowRam ? "low RAM guard"
                    : saver ? "battery saver guard"
                    : lowBattery ? "low battery guard"
                    : thermalStatus >= thermalSevere() ? "thermal guard" : "small CPU guard";
        } else if (requestedMode == EchoProcessingMode.TURBO || requestedMode == EchoProcessingMode.APEX) {
            // For example, TURBO on a cool 4-core phone becomes BALANCED with the reason "turbo
            // recall reduced by CPU budget", because the title "Turbo Recall" is lowercased.
            if (thermalStatus >= thermalModerate() || cpu <= 4) {
                effective = EchoProcessingMode.BALANCED;
                reason = requestedMode.title.toLowerCase(Locale.US) + (thermalStatus >= thermalModerate() ? " reduced by heat" : " reduced by CPU budget");
            } else if (requestedMode == EchoProcessingMode.APEX) {
                reason = charging ? "apex premium pressure available while charging/cool"
                        : "apex premium pressure available while cool";
            } else {
                reason = charging ? "turbo available while charging/cool" : "turbo available while cool";
            }
        } else if (requestedMode == EchoProcessingMode.QUIET) {
            // QUIET is already the effective mode here, so only the reason text is chosen.
            reason = charging && thermalStatus < thermalModerate() ? "gentle background, charging" : "gentle background";
        }

        // Reached either by request or by a guard. QUIET gets two threads, one OCR lane and one
        // classifier lane, and no object or embedding lane. It gets a label lane and the 140 ms
        // cooldown only below moderate heat; otherwise it has no label lane and a 220 ms cooldown.
        if (effective == EchoProcessingMode.QUIET) {
            return new Decision(requestedMode, effective, cpu, lowRam, saver, charging, battery, thermalStatus,
                    2, 1, thermalStatus >= thermalModerate() ? 0 : 1, 0, 0, 1,
                    100, 120, 60, 60, 120, 1280, 640, thermalStatus >= thermalModerate() ? 220 : 140,
                    false, reason);
        }

        if (effective == EchoProcessingMode.APEX) {
            // Apex pushes the selected Core Tech through more lanes and larger batches; it adds no cores.
            int apexOcr = cpu >= 8 ? 4 : 3;
            // Threads are cpu + 2 clamped to 8..12: 5 or 6 cores give 8, 8 cores give 10, and 16
            // cores give 12.
            return new Decision(requestedMode, effective, cpu, lowRam, saver, charging, battery, thermalStatus,
                    Math.min(12, Math.max(8, cpu + 2)), apexOcr, 2, 2, 2, 2,
                    640, 640, 420, 420, 640, 2200, 768, 10, false, reason);
        }

        if (effective == EchoProcessingMode.TURBO) {
            // Turbo raises lanes and batch budgets for whatever Core Tech is selected.
            int turboOcr = cpu >= 8 ? 3 : 2;
            // Threads are cpu clamped to 6..9: 5 cores give 6, 8 give 8, and 12 give 9.
            return new Decision(requestedMode, effective, cpu, lowRam, saver, charging, battery, thermalStatus,
                    Math.min(9, Math.max(6, cpu)), turboOcr, 2, 2, 2, 2,
                    520, 520, 360, 360, 520, 2200, 768, 25, false, reason);
        }

        // BALANCED, whether requested or downgraded from TURBO or APEX, runs with at least 3
        // cores. Threads are cpu - 1 clamped to 3..5: 3 or 4 cores give 3, and 8 give 5. Cooldown
        // rises from 60 to 110 ms under moderate heat.
        return new Decision(requestedMode, effective, cpu, lowRam, saver, charging, battery, thermalStatus,
                Math.min(5, Math.max(3, cpu - 1)), 2, 1, 1, 1, 1,
                260, 300, 220, 220, 300, 1760, 704, thermalStatus >= thermalModerate() ? 110 : 60, false, reason);
    }

    /**
     * Runs a full decide on every call, so each report probes the device again.
     */
    public static String report(Context context) {
        return decide(context).report();
    }

    /**
     * Any failure, including a null context or a missing service, reads as "not low RAM", so the
     * guard only engages on a positive answer.
     */
    private static boolean isLowRam(Context context) {
        try {
            if (context == null) return false;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am != null && am.isLowRamDevice();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isPowerSaver(Context context) {
        try {
            if (context == null) return false;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isPowerSaveMode();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Below Android Q (API 29) there is no thermal API, so 0 is returned and the heat guards never
     * engage.
     */
    private static int thermalStatus(Context context) {
        try {
            if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm == null ? 0 : pm.getCurrentThermalStatus();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static boolean isCharging(Context context) {
        try {
            if (context == null) return false;
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery Intent without registering anything.
            Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) return false;
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A FULL status also counts as charging.
            return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int batteryPercent(Context context) {
        try {
            if (context == null) return -1;
            Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) return -1;
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) return -1;
            // Float division then rounding, e.g. level 45 on scale 50 gives 90.
            return Math.round((level * 100f) / scale);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Below Q, thermalStatus always reports 0, so these fallback thresholds are never reached.
     */
    private static int thermalModerate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PowerManager.THERMAL_STATUS_MODERATE : 3;
    }

    private static int thermalSevere() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PowerManager.THERMAL_STATUS_SEVERE : 4;
    }

    private static int thermalCritical() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PowerManager.THERMAL_STATUS_CRITICAL : 5;
    }

    /**
     * Below Q every status prints "unknown"; on Q and later an unlisted code prints as its number.
     */
    private static String thermalName(int status) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unknown";
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE: return "cool";
            case PowerManager.THERMAL_STATUS_LIGHT: return "light";
            case PowerManager.THERMAL_STATUS_MODERATE: return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE: return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL: return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY: return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN: return "shutdown";
            default: return String.format(Locale.US, "%d", status);
        }
    }

    /**
     * Immutable snapshot whose constructor clamps every value. Threads are at least 1, lanes at
     * least 0, batch limits at least 20, OCR side at least 720 px and label side at least 384 px.
     * Null modes become BALANCED and a null reason becomes "safe". batchPercent is left unclamped
     * so -1 can still mean unknown.
     */
    public static final class Decision {
        public final EchoProcessingMode requestedMode;
        public final EchoProcessingMode effectiveMode;
        public final int cpuCores;
        public final boolean lowRam;
        public final boolean powerSaver;
        public final boolean charging;
        public final int batteryPercent;
        public final int thermalStatus;
        public final int maxThreads;
        public final int ocrLanes;
        public final int labelLanes;
        public final int objectLanes;
        public final int embeddingLanes;
        public final int classifierLanes;
        public final int ocrLimit;
        public final int visionLimit;
        public final int objectLimit;
        public final int embeddingLimit;
        public final int classifierLimit;
        public final int ocrMaxSide;
        public final int labelMaxSide;
        public final int cooldownMs;
        public final boolean hardStop;
        public final String reason;

        Decision(EchoProcessingMode requestedMode, EchoProcessingMode effectiveMode, int cpuCores, boolean lowRam,
                 boolean powerSaver, boolean charging, int batteryPercent, int thermalStatus, int maxThreads,
                 int ocrLanes, int labelLanes, int objectLanes, int embeddingLanes, int classifierLanes,
                 int ocrLimit, int visionLimit, int objectLimit, int embeddingLimit, int classifierLimit,
                 int ocrMaxSide, int labelMaxSide, int cooldownMs, boolean hardStop, String reason) {
            this.requestedMode = requestedMode == null ? EchoProcessingMode.BALANCED : requestedMode;
            this.effectiveMode = effectiveMode == null ? EchoProcessingMode.BALANCED : effectiveMode;
            this.cpuCores = Math.max(1, cpuCores);
            this.lowRam = lowRam;
            this.powerSaver = powerSaver;
            this.charging = charging;
            this.batteryPercent = batteryPercent;
            this.thermalStatus = Math.max(0, thermalStatus);
            this.maxThreads = Math.max(1, maxThreads);
            this.ocrLanes = Math.max(0, ocrLanes);
            this.labelLanes = Math.max(0, labelLanes);
            this.objectLanes = Math.max(0, objectLanes);
            this.embeddingLanes = Math.max(0, embeddingLanes);
            this.classifierLanes = Math.max(0, classifierLanes);
            this.ocrLimit = Math.max(20, ocrLimit);
            this.visionLimit = Math.max(20, visionLimit);
            this.objectLimit = Math.max(20, objectLimit);
            this.embeddingLimit = Math.max(20, embeddingLimit);
            this.classifierLimit = Math.max(20, classifierLimit);
            this.ocrMaxSide = Math.max(720, ocrMaxSide);
            this.labelMaxSide = Math.max(384, labelMaxSide);
            this.cooldownMs = Math.max(0, cooldownMs);
            this.hardStop = hardStop;
            this.reason = reason == null ? "safe" : reason;
        }

        /**
         * Counts stage lanes only, not maxThreads; a hard-stop decision totals 0.
         */
        public int totalLanes() {
            return ocrLanes + labelLanes + objectLanes + embeddingLanes + classifierLanes;
        }

        /**
         * VIS sums label, object and embedding lanes, e.g. BALANCED gives "Balanced • TXT×2 VIS×3
         * CLS×1".
         */
        public String shortLabel() {
            if (hardStop) return "Cooling guard";
            return effectiveMode.title + " • TXT×" + ocrLanes + " VIS×" + (labelLanes + objectLanes + embeddingLanes)
                    + " CLS×" + classifierLanes;
        }

        /**
         * Adds " guard" only when a guard or budget changed the mode, e.g. TURBO downgraded shows
         * "Balanced guard".
         */
        public String drawerTitle() {
            return effectiveMode.title + (effectiveMode == requestedMode ? "" : " guard");
        }

        public String drawerSubtitle() {
            return "TXT×" + ocrLanes + " • LBL×" + labelLanes + " • OBJ×" + objectLanes
                    + " • SIM×" + embeddingLanes + " • CLS×" + classifierLanes + " • " + reason;
        }

        /**
         * Multi-line text. The mode line shows "requested → effective" only when they differ, and
         * the battery part is left out when the percent is unknown.
         */
        public String report() {
            StringBuilder out = new StringBuilder();
            out.append("Performance Governor\n");
            out.append("Mode: ").append(requestedMode.title);
            if (effectiveMode != requestedMode) out.append(" → ").append(effectiveMode.title);
            out.append('\n');
            out.append("Core pressure: TXT×").append(ocrLanes)
                    .append(" • LBL×").append(labelLanes)
                    .append(" • OBJ×").append(objectLanes)
                    .append(" • SIM×").append(embeddingLanes)
                    .append(" • CLS×").append(classifierLanes).append('\n');
            out.append("Batch budget: OCR ").append(ocrLimit)
                    .append(" • visual ").append(visionLimit)
                    .append(" • object ").append(objectLimit)
                    .append(" • embedding ").append(embeddingLimit)
                    .append(" • classifier ").append(classifierLimit).append('\n');
            out.append("Bitmap budget: OCR ").append(ocrMaxSide).append("px • labels ").append(labelMaxSide).append("px\n");
            out.append("Phone: ").append(cpuCores).append(" cores")
                    .append(lowRam ? " • low RAM" : "")
                    .append(powerSaver ? " • battery saver" : "")
                    .append(charging ? " • charging" : "")
                    .append(batteryPercent >= 0 ? " • battery " + batteryPercent + "%" : "")
                    .append(" • thermal ").append(thermalName(thermalStatus)).append('\n');
            out.append("Decision: ").append(reason);
            return out.toString().trim();
        }
    }
}
