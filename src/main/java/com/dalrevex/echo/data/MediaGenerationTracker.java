/*
 * Decides how much of the MediaStore library a sync must scan by comparing the live MediaStore
 * version and generation with values stored in private preferences. plan() returns a Plan that
 * skips the scan, asks for a full sync, asks for a delta after the stored generation, or, below
 * API 30 or when no version can be read, asks for a DATE_MODIFIED delta. record() must run after
 * each index pass so the next plan() has a baseline. On API 30 and above, with no recorded
 * version, plan() falls back to a full sync.
 */
package com.dalrevex.echo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.MediaStore;

import java.util.Set;

/** Tracks Android MediaStore generations so quick syncs avoid unnecessary full library passes. */
public final class MediaGenerationTracker {
    private static final String PREFS = "echo_media_generation_tracker";
    private static final String KEY_VERSION = "external_version";
    private static final String KEY_GENERATION = "external_generation";
    private static final String KEY_LAST_MODIFIED = "fallback_last_modified_seconds";

    private MediaGenerationTracker() {}

    /**
     * Checks run in order: legacy path, then baseline, then version, then generation. With a
     * stored generation of 120 and an unchanged version, a current generation of 150 gives a delta
     * after 120. A current generation of 120 gives a skip when allowSkipWhenUnchanged is true and
     * a full sync otherwise.
     */
    public static Plan plan(Context context, EchoDbHelper db, boolean allowSkipWhenUnchanged) {
        Context c = context == null ? null : context.getApplicationContext();
        boolean hasIndexedItems;
        // A database error counts as an empty index, and an empty index always leads to a full
        // sync.
        try {
            hasIndexedItems = db != null && db.totalCount() > 0;
        } catch (Throwable ignored) {
            hasIndexedItems = false;
        }
        if (c == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            long previous = c == null ? 0L : prefs(c).getLong(KEY_LAST_MODIFIED, 0L);
            return hasIndexedItems ? Plan.modifiedDelta(previous) : Plan.full(Snapshot.empty(), "First install • full media sync");
        }
        Snapshot current = snapshot(c);
        SharedPreferences prefs = prefs(c);
        // A snapshot without a readable version cannot be compared, so the modified-time delta is
        // used, as on older releases.
        if (current == null || !current.supported || current.version.trim().isEmpty()) {
            long previous = prefs.getLong(KEY_LAST_MODIFIED, 0L);
            return hasIndexedItems ? Plan.modifiedDelta(previous) : Plan.full(Snapshot.empty(), "First install • full media sync");
        }
        String previousVersion = prefs.getString(KEY_VERSION, "");
        long previousGeneration = prefs.getLong(KEY_GENERATION, 0L);
        if (!hasIndexedItems || previousVersion == null || previousVersion.trim().isEmpty()) {
            return Plan.full(current, "First generation baseline • full media sync");
        }
        // Generation numbers can only be compared within one MediaStore version, so a version
        // change forces a full sync.
        if (!current.version.equals(previousVersion)) {
            return Plan.full(current, "MediaStore version changed • full synchronization");
        }
        if (allowSkipWhenUnchanged && current.generation <= previousGeneration) {
            return Plan.skip(current, "MediaStore unchanged • index scan skipped");
        }
        if (current.generation > previousGeneration) {
            return Plan.generationDelta(current, previousGeneration);
        }
        // Generation is not ahead of the stored baseline; fall back to a full sync.
        return Plan.full(current, "Generation unavailable or reset • safety full sync");
    }

    /**
     * Reads the primary external volume, or the first name in the set when the set is non-empty
     * and lacks it; any exception, or a release below API 30, gives the unsupported empty
     * snapshot.
     */
    public static Snapshot snapshot(Context context) {
        Context c = context == null ? null : context.getApplicationContext();
        if (c == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Snapshot.empty();
        try {
            String volume = MediaStore.VOLUME_EXTERNAL_PRIMARY;
            Set<String> volumes = MediaStore.getExternalVolumeNames(c);
            if (volumes != null && !volumes.isEmpty() && !volumes.contains(volume)) volume = volumes.iterator().next();
            return new Snapshot(true, MediaStore.getVersion(c, volume), MediaStore.getGeneration(c, volume));
        } catch (Throwable ignored) {
            return Snapshot.empty();
        }
    }

    /**
     * Version and generation are stored together, and only when the result has a non-blank
     * version. The last-modified seconds only ever grow: with 500 stored and a result of 450, 500
     * is kept.
     */
    public static void record(Context context, MediaStoreIndexer.Result result) {
        Context c = context == null ? null : context.getApplicationContext();
        if (c == null || result == null) return;
        SharedPreferences.Editor editor = prefs(c).edit();
        if (result.mediaStoreVersion != null && !result.mediaStoreVersion.trim().isEmpty()) {
            editor.putString(KEY_VERSION, result.mediaStoreVersion);
            editor.putLong(KEY_GENERATION, Math.max(0L, result.maxGeneration));
        }
        if (result.maxModifiedSeconds > 0L) {
            long old = prefs(c).getLong(KEY_LAST_MODIFIED, 0L);
            editor.putLong(KEY_LAST_MODIFIED, Math.max(old, result.maxModifiedSeconds));
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The constructor turns a null version into "" and raises a negative generation to 0, so
     * callers can trim and compare it without null checks.
     */
    public static final class Snapshot {
        public final boolean supported;
        public final String version;
        public final long generation;

        Snapshot(boolean supported, String version, long generation) {
            this.supported = supported;
            this.version = version == null ? "" : version;
            this.generation = Math.max(0L, generation);
        }

        static Snapshot empty() { return new Snapshot(false, "", 0L); }
    }

    /**
     * At most one of skipMediaScan, fullSync and generationDelta is true. When all three are
     * false, the plan is the DATE_MODIFIED delta, with its cutoff in modifiedAfterSeconds.
     */
    public static final class Plan {
        public final boolean skipMediaScan;
        public final boolean fullSync;
        public final boolean generationDelta;
        public final long generationAfter;
        public final long modifiedAfterSeconds;
        public final String reason;
        public final Snapshot current;

        private Plan(boolean skipMediaScan, boolean fullSync, boolean generationDelta, long generationAfter, long modifiedAfterSeconds, String reason, Snapshot current) {
            this.skipMediaScan = skipMediaScan;
            this.fullSync = fullSync;
            this.generationDelta = generationDelta;
            this.generationAfter = Math.max(0L, generationAfter);
            this.modifiedAfterSeconds = Math.max(0L, modifiedAfterSeconds);
            this.reason = reason == null ? "Media index plan ready" : reason;
            this.current = current;
        }

        static Plan skip(Snapshot current, String reason) { return new Plan(true, false, false, 0L, 0L, reason, current); }
        static Plan full(Snapshot current, String reason) { return new Plan(false, true, false, 0L, 0L, reason, current); }
        static Plan generationDelta(Snapshot current, long previousGeneration) { return new Plan(false, false, true, previousGeneration, 0L, "MediaStore generation changed • delta sync only", current); }
        static Plan modifiedDelta(long previousModified) { return new Plan(false, false, false, 0L, previousModified, "Legacy DATE_MODIFIED delta sync", Snapshot.empty()); }
    }
}
