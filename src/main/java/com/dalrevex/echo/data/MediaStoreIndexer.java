/*
 * Reads image metadata rows from the device MediaStore and upserts them as MemoryItem records
 * through EchoDbHelper, in batches of 250, with a progress callback after each batch. The Context
 * entry point asks MediaGenerationTracker for a plan and returns a skipped Result if the plan says
 * to skip. Otherwise it runs the shared private scan and hands the Result back to the tracker. The
 * watermark entry point builds a modified-delta plan and runs the same scan without recording
 * anything. The plan chooses the query filter: generation columns on Android R and later, a
 * DATE_MODIFIED lower bound, or no filter. After full or generation syncs, every current image ID
 * is collected so the database can prune rows that are gone.
 */
package com.dalrevex.echo.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.dalrevex.echo.model.MemoryItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads image metadata from Android's MediaStore. It does not load bitmaps or compute vectors.
 *
 * Uses generation deltas when available, otherwise a modified-time delta or a full sync.
 * Full and generation syncs also prune items whose images no longer exist.
 */
public final class MediaStoreIndexer {
    private static final String TAG = "EchoScan";
    /**
     * Rows are upserted and progress is reported each time this many items build up; any smaller
     * remainder is flushed after the cursor closes.
     */
    private static final int BATCH_SIZE = 250;

    /**
     * Receives the running total upserted in this run, not the size of the batch; 600 rows give
     * calls with 250, 500 and 600.
     */
    public interface ProgressCallback { void onBatchIndexed(int indexedInRun); }

    /**
     * Immutable outcome of one run; maxModifiedSeconds and maxGeneration are the highest
     * watermarks seen, and a null version or reason is stored as an empty string.
     */
    public static final class Result {
        public final int scanned;
        public final int indexed;
        public final long maxModifiedSeconds;
        public final long maxGeneration;
        public final int prunedMissing;
        public final boolean skipped;
        public final boolean generationDelta;
        public final boolean fullSync;
        public final String mediaStoreVersion;
        public final String reason;

        Result(int scanned, int indexed, long maxModifiedSeconds, long maxGeneration,
               int prunedMissing, boolean skipped, boolean generationDelta, boolean fullSync,
               String mediaStoreVersion, String reason) {
            this.scanned = scanned;
            this.indexed = indexed;
            this.maxModifiedSeconds = maxModifiedSeconds;
            this.maxGeneration = maxGeneration;
            this.prunedMissing = prunedMissing;
            this.skipped = skipped;
            this.generationDelta = generationDelta;
            this.fullSync = fullSync;
            this.mediaStoreVersion = mediaStoreVersion == null ? "" : mediaStoreVersion;
            this.reason = reason == null ? "" : reason;
        }

        /**
         * A skipped result returns only its reason; otherwise a generation delta takes precedence
         * over a full sync when naming the mode, e.g. "MediaStore full sync • scanned=10
         * indexed=10 pruned=2", and the pruned part is left out when it is zero.
         */
        public String summaryLine() {
            if (skipped) return reason;
            String mode = generationDelta ? "generation delta" : (fullSync ? "full sync" : "modified delta");
            return "MediaStore " + mode + " • scanned=" + scanned + " indexed=" + indexed
                    + (prunedMissing > 0 ? " pruned=" + prunedMissing : "");
        }
    }

    private MediaStoreIndexer() {}

    /**
     * A skipped plan performs no query and reports the current snapshot's generation and version,
     * or 0 and "" without one. A null context passes planning, then fails in the scan because the
     * resolver is null.
     */
    public static Result indexImages(Context context,
                                     EchoDbHelper db,
                                     ProgressCallback callback) {
        MediaGenerationTracker.Plan plan = MediaGenerationTracker.plan(context, db, true);
        if (plan.skipMediaScan) {
            Log.d(TAG, plan.reason);
            return new Result(0, 0, 0L, plan.current == null ? 0L : plan.current.generation,
                    0, true, false, false,
                    plan.current == null ? "" : plan.current.version, plan.reason);
        }
        ContentResolver resolver = context == null ? null : context.getContentResolver();
        Result result = indexImages(resolver, db, plan, callback);
        // Reached only when the scan returns normally; if the scan throws, the tracker records
        // nothing.
        MediaGenerationTracker.record(context, result);
        return result;
    }

    /** Scans images modified at or after the given watermark. */
    public static Result indexImages(ContentResolver resolver,
                                     EchoDbHelper db,
                                     long modifiedAfterSeconds,
                                     ProgressCallback callback) {
        // This path never calls the tracker, and a watermark of 0 or less leaves the query without
        // any filter.
        MediaGenerationTracker.Plan plan = MediaGenerationTracker.Plan.modifiedDelta(modifiedAfterSeconds);
        return indexImages(resolver, db, plan, callback);
    }

    private static Result indexImages(ContentResolver resolver,
                                      EchoDbHelper db,
                                      MediaGenerationTracker.Plan plan,
                                      ProgressCallback callback) {
        if (resolver == null) throw new IllegalArgumentException("ContentResolver is required");
        if (db == null) throw new IllegalArgumentException("EchoDbHelper is required");
        // A null plan is treated as a full sync over an empty snapshot, so the whole collection is
        // read and then reconciled.
        if (plan == null) plan = MediaGenerationTracker.Plan.full(
                new MediaGenerationTracker.Snapshot(false, "", 0L), "Safety full sync");
        Log.d(TAG, "MediaStore scan started reason=" + plan.reason);

        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] args = null;
        String sort = MediaStore.Images.Media.DATE_MODIFIED + " ASC";
        // Generation columns exist only from Android R, so on older devices a generation plan
        // falls through to the branch below. Both placeholders take the same value, and a row
        // passes if either generation is newer; with generationAfter=120, a row added at 100 and
        // modified at 130 is included.
        if (plan.generationDelta && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            selection = "(" + MediaStore.Images.Media.GENERATION_ADDED + " > ? OR "
                    + MediaStore.Images.Media.GENERATION_MODIFIED + " > ?)";
            args = new String[]{
                    String.valueOf(plan.generationAfter),
                    String.valueOf(plan.generationAfter)
            };
            sort = MediaStore.Images.Media.GENERATION_MODIFIED + " ASC";
        } else if (!plan.fullSync && plan.modifiedAfterSeconds > 0L) {
            selection = MediaStore.Images.Media.DATE_MODIFIED + " >= ?";
            args = new String[]{String.valueOf(plan.modifiedAfterSeconds)};
        }

        int scanned = 0;
        int indexed = 0;
        // Both maxima start at the previous values, so a run that finds no newer rows returns the
        // old watermarks instead of 0.
        long maxModified = plan.modifiedAfterSeconds;
        long maxGeneration = plan.current == null ? 0L : plan.current.generation;
        List<MemoryItem> batch = new ArrayList<>(BATCH_SIZE);

        // try-with-resources closes the cursor even when a row or an upsert throws; rows already
        // upserted stay written.
        try (Cursor cursor = resolver.query(collection, buildProjection(), selection, args, sort)) {
            if (cursor == null) throw new IllegalStateException("MediaStore returned no image cursor");
            // Only _ID and DISPLAY_NAME are required; the other columns may be absent (-1), and
            // value and longValue then return their defaults.
            int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int bucketCol = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int mimeCol = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            int sizeCol = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int addedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int modifiedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            int generationAddedCol = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? cursor.getColumnIndex(MediaStore.MediaColumns.GENERATION_ADDED) : -1;
            int generationModifiedCol = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? cursor.getColumnIndex(MediaStore.MediaColumns.GENERATION_MODIFIED) : -1;
            int relPathCol = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) : -1;

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idCol);
                // Missing or blank text columns get fixed placeholders, so every stored item has a
                // name, bucket and MIME type.
                String displayName = value(cursor, nameCol, "Untitled image");
                String bucket = value(cursor, bucketCol, "Gallery");
                String mime = value(cursor, mimeCol, "image/*");
                String relative = value(cursor, relPathCol, "");
                long modified = longValue(cursor, modifiedCol);

                MemoryItem item = new MemoryItem();
                item.mediaId = String.valueOf(id);
                item.uri = ContentUris.withAppendedId(collection, id).toString();
                item.displayName = displayName;
                item.bucketName = bucket;
                item.mimeType = mime;
                item.sizeBytes = longValue(cursor, sizeCol);
                item.dateAdded = longValue(cursor, addedCol);
                item.dateModified = modified;
                item.generationAdded = longValue(cursor, generationAddedCol);
                item.generationModified = longValue(cursor, generationModifiedCol);
                item.screenshot = isScreenshot(bucket, relative, displayName);
                item.sourceType = inferSource(bucket, relative, displayName);
                // Wall-clock milliseconds taken per row, so items in one batch can differ
                // slightly.
                item.indexedAt = System.currentTimeMillis();
                batch.add(item);

                scanned++;
                maxModified = Math.max(maxModified, modified);
                // Before Android R both generations read as 0, so maxGeneration stays at the
                // snapshot's value.
                maxGeneration = Math.max(maxGeneration,
                        Math.max(item.generationAdded, item.generationModified));
                if (batch.size() == BATCH_SIZE) {
                    db.upsertItems(batch);
                    indexed += batch.size();
                    batch.clear();
                    if (callback != null) callback.onBatchIndexed(indexed);
                }
            }
        }

        // Flushes the remainder and reports once more, including runs shorter than one batch; with
        // no rows the callback is never called.
        if (!batch.isEmpty()) {
            db.upsertItems(batch);
            indexed += batch.size();
            if (callback != null) callback.onBatchIndexed(indexed);
        }

        // A modified-time filter only returns rows that still exist, so deletions are reconciled
        // only after full or generation syncs.
        int pruned = (plan.fullSync || plan.generationDelta)
                ? reconcileDeletedImages(resolver, db) : 0;
        Log.d(TAG, "MediaStore scan complete " + (plan == null ? "" : plan.reason)
                + " scanned=" + scanned + " indexed=" + indexed + " pruned=" + pruned);
        return new Result(scanned, indexed, maxModified, maxGeneration, pruned, false,
                plan.generationDelta, plan.fullSync,
                plan.current == null ? "" : plan.current.version, plan.reason);
    }

    /**
     * Collects every current image ID as a decimal string, the same form as MemoryItem.mediaId,
     * and passes the set to the database. A null cursor or any query failure returns 0 without
     * pruning. Errors from pruneMissingMediaIds are outside the catch and propagate.
     */
    private static int reconcileDeletedImages(ContentResolver resolver, EchoDbHelper db) {
        Set<String> ids = new HashSet<>();
        try {
            try (Cursor cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    null,
                    null,
                    null)) {
                if (cursor == null) return 0;
                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                while (cursor.moveToNext()) ids.add(String.valueOf(cursor.getLong(idCol)));
            }
        } catch (Throwable t) {
            Log.w(TAG, "Deleted media reconciliation skipped: " + safe(t));
            return 0;
        }
        return db.pruneMissingMediaIds(ids);
    }

    /**
     * Case-insensitive match over all three fields together; a relative path like
     * "Pictures/Screenshots/" matches through "screenshot".
     */
    static boolean isScreenshot(String bucket, String relative, String displayName) {
        String value = joined(bucket, relative, displayName);
        return value.contains("screenshot") || value.contains("screen_shot")
                || value.contains("screen shot");
    }

    /**
     * The first match wins in the order shown. For example, bucket "Camera" with name
     * "download_1.jpg" yields "Download", because that check comes before the camera check.
     */
    static String inferSource(String bucket, String relative, String name) {
        String value = joined(bucket, relative, name);
        if (isScreenshot(bucket, relative, name)) return "Screenshot";
        if (value.contains("download")) return "Download";
        if (value.contains("whatsapp")) return "WhatsApp";
        if (value.contains("telegram")) return "Telegram";
        if (value.contains("messenger") || value.contains("facebook")) return "Social";
        if (value.contains("camera") || value.contains("dcim")) return "Camera";
        return "Photo";
    }

    /**
     * Nulls become empty strings, and the separating spaces keep the end of one field from joining
     * the next into a false keyword. Locale.US keeps lowercasing independent of the device locale.
     */
    private static String joined(String a, String b, String c) {
        return ((a == null ? "" : a) + " " + (b == null ? "" : b) + " "
                + (c == null ? "" : c)).toLowerCase(Locale.US);
    }

    private static String safe(Throwable t) {
        return t == null || t.getMessage() == null ? "unknown" : t.getMessage();
    }

    /**
     * A missing column, an SQL NULL or a whitespace-only string gives the fallback; non-blank text
     * is returned untrimmed.
     */
    private static String value(Cursor cursor, int column, String fallback) {
        if (column < 0 || cursor.isNull(column)) return fallback;
        String value = cursor.getString(column);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * A missing column or an SQL NULL reads as 0, which also leaves the max watermarks unaffected.
     */
    private static long longValue(Cursor cursor, int column) {
        if (column < 0 || cursor.isNull(column)) return 0L;
        return cursor.getLong(column);
    }

    /**
     * Columns are added under the same SDK checks used when their indexes are looked up, so every
     * index lookup on a supported level finds its column.
     */
    private static String[] buildProjection() {
        List<String> columns = new ArrayList<>();
        columns.add(MediaStore.Images.Media._ID);
        columns.add(MediaStore.Images.Media.DISPLAY_NAME);
        columns.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        columns.add(MediaStore.Images.Media.MIME_TYPE);
        columns.add(MediaStore.Images.Media.SIZE);
        columns.add(MediaStore.Images.Media.DATE_ADDED);
        columns.add(MediaStore.Images.Media.DATE_MODIFIED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            columns.add(MediaStore.MediaColumns.GENERATION_ADDED);
            columns.add(MediaStore.MediaColumns.GENERATION_MODIFIED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            columns.add(MediaStore.MediaColumns.RELATIVE_PATH);
        }
        return columns.toArray(new String[0]);
    }
}
