/*
 * Tunes SQLite connection settings and keeps two full-text indexes of memory items: an FTS4 table
 * that is always created and filled, and an FTS5 table with one column per item field, created
 * only when the SQLite build accepts it. ensureSearchSchema decides once whether FTS5 works, keeps
 * that verdict in a process-wide field and stores it in a feature table, so later calls and
 * restarts skip the probe. upsertItem and deleteItem touch FTS5 only when isFts5Ready confirms
 * both the verdict and the table, so ensureSearchSchema must run before FTS5 rows are written.
 * Database failures are caught and logged or ignored, so callers get false, zero or empty strings
 * instead of exceptions.
 */
package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dalrevex.echo.model.MemoryItem;

import java.util.Locale;

/**
 * Performance and search-index helper.
 *
 * - SQLite PRAGMA tuning.
 * - Runtime FTS5 detection with FTS4 fallback.
 * - Low-overhead index maintenance/health report helpers.
 */
public final class DatabaseSearchTuner {
    private static final String TAG = "EchoDbTuner";
    /**
     * Holds probe results across restarts, one row per feature keyed by its name.
     */
    private static final String FEATURE_TABLE = "echo_search_features";
    private static final String FEATURE_FTS5 = "fts5_supported";

    public static final String FTS5_TABLE = "items_fts5";
    public static final String FTS4_TABLE = "items_fts";

    /**
     * Process-wide FTS5 verdict, where null means not known yet; once set it takes precedence over
     * the stored row and applies to every database handle passed in.
     */
    private static volatile Boolean processFts5Support;

    private DatabaseSearchTuner() {}

    /**
     * Result of optimizeSearchTables; ok is true when at least one of the two index optimizations
     * succeeded.
     */
    public static final class SearchMaintenanceReport {
        public final boolean ok;
        public final boolean fts5Enabled;
        public final int itemCount;
        public final long elapsedMs;
        public final String message;

        SearchMaintenanceReport(boolean ok, boolean fts5Enabled, int itemCount, long elapsedMs, String message) {
            this.ok = ok;
            this.fts5Enabled = fts5Enabled;
            this.itemCount = itemCount;
            // A negative duration, for example after the wall clock was moved back during the run,
            // is clamped to zero.
            this.elapsedMs = Math.max(0L, elapsedMs);
            this.message = message == null ? "" : message;
        }

        /**
         * Example: message "FTS optimize FTS4 • 42 memories", 15 ms and no FTS5 give "FTS optimize
         * FTS4 • 42 memories • 15ms • FTS4 fallback ready".
         */
        public String summaryLine() {
            return message + " • " + elapsedMs + "ms" + (fts5Enabled ? " • ranked FTS5 ready" : " • FTS4 fallback ready");
        }
    }

    public static void applyPragmas(SQLiteDatabase db) {
        if (db == null || db.isReadOnly()) return;
        safeRaw(db, "PRAGMA journal_mode=WAL", "journal_mode WAL");
        safeRaw(db, "PRAGMA synchronous=NORMAL", "synchronous NORMAL");
        safeRaw(db, "PRAGMA temp_store=MEMORY", "temp_store MEMORY");
        safeRaw(db, "PRAGMA wal_autocheckpoint=1000", "wal_autocheckpoint");
    }

    /**
     * Returns true only when the FTS5 table was created or already existed during this call; the
     * FTS4 table is created first and unconditionally, so the fallback exists even when FTS5 is
     * rejected.
     */
    public static boolean ensureSearchSchema(SQLiteDatabase db) {
        if (db == null || db.isReadOnly()) return false;
        ensureFeatureTable(db);

        safeExec(db,
                "CREATE VIRTUAL TABLE IF NOT EXISTS " + FTS4_TABLE + " USING fts4(" +
                        "item_id UNINDEXED," +
                        "search_text)",
                "ensure FTS4 fallback");

        // Only a known false returns early; a true or unknown verdict still goes through the probe
        // and the CREATE, which does nothing when the table already exists.
        Boolean known = getCachedFts5Support(db);
        if (Boolean.FALSE.equals(known)) return false;

        // The probe is tri-state: only a definite FALSE is recorded as unsupported, while null
        // falls through so the CREATE attempt itself decides.
        Boolean compileOption = probeFts5CompileOption(db);
        if (Boolean.FALSE.equals(compileOption)) {
            rememberFts5Support(db, false, "compile_options_missing_enable_fts5");
            return false;
        }

        // The table keeps its own copy of the indexed text, so deleting a rowid removes exactly the
        // tokens it indexed, even after the items row changed. FTS5 rowid must equal items.id,
        // which upsertItem writes explicitly.
        boolean created = safeExec(db,
                "CREATE VIRTUAL TABLE IF NOT EXISTS " + FTS5_TABLE + " USING fts5(" +
                        "display_name, " +
                        "bucket_name, " +
                        "mime_type, " +
                        "source_type, " +
                        "smart_category, " +
                        "smart_tags, " +
                        "visual_tags, " +
                        "classifier_tags, " +
                        "ocr_text," +
                        "tokenize='unicode61')",
                "ensure FTS5 ranked index");
        // The outcome is stored in memory and in the feature table with a reason that
        // fts5SupportLine shows later.
        rememberFts5Support(db, created, created ? "available" : "create_failed");
        return created;
    }

    /**
     * Needs both a positive verdict and the table, so a cached true left by another handle still
     * yields false where the table is absent.
     */
    public static boolean isFts5Ready(SQLiteDatabase db) {
        return db != null && Boolean.TRUE.equals(getCachedFts5Support(db)) && DatabaseMigrationGuard.tableExists(db, FTS5_TABLE);
    }

    /**
     * Maps true, false and unknown to three texts and appends the stored reason when present, e.g.
     * "FTS5: enabled • available".
     */
    public static String fts5SupportLine(SQLiteDatabase db) {
        if (db == null) return "FTS5: unknown";
        Boolean support = getCachedFts5Support(db);
        String reason = getFeatureReason(db, FEATURE_FTS5);
        if (Boolean.TRUE.equals(support)) {
            return "FTS5: enabled" + (reason.isEmpty() ? "" : " • " + reason);
        }
        if (Boolean.FALSE.equals(support)) {
            return "FTS5: unsupported on this SQLite build" + (reason.isEmpty() ? "" : " • " + reason);
        }
        return "FTS5: not probed yet";
    }

    /**
     * Ids of zero or below are ignored; the FTS4 row is matched by rowid or by its item_id column,
     * while FTS5 has no id column and is matched by rowid only.
     */
    public static void deleteItem(SQLiteDatabase db, long itemId) {
        if (db == null || itemId <= 0L) return;
        String idText = String.valueOf(itemId);
        safeDelete(db, FTS4_TABLE, "rowid = ? OR item_id = ?", new String[] {idText, idText}, "delete FTS4 item");
        if (isFts5Ready(db)) {
            safeDelete(db, FTS5_TABLE, "rowid = ?", new String[] {idText}, "delete FTS5 item");
        }
    }

    public static void upsertItem(SQLiteDatabase db, MemoryItem item, String combinedSearchText) {
        if (db == null || item == null || item.id <= 0L) return;
        // Removing old rows first keeps one row per item in each index, and the item_id match also
        // clears FTS4 rows stored under a different rowid.
        deleteItem(db, item.id);

        ContentValues fts4 = new ContentValues();
        // The rowid is set to the item id so deleteItem can find the row again by rowid.
        fts4.put("rowid", item.id);
        fts4.put("item_id", item.id);
        fts4.put("search_text", safe(combinedSearchText));
        safeInsert(db, FTS4_TABLE, fts4, "insert FTS4 item");

        // The FTS4 row is always written; before ensureSearchSchema has marked FTS5 ready, only
        // FTS4 is kept current.
        if (!isFts5Ready(db)) return;

        // Null fields become empty strings, so every FTS5 column gets a value.
        ContentValues fts5 = new ContentValues();
        fts5.put("rowid", item.id);
        fts5.put("display_name", safe(item.displayName));
        fts5.put("bucket_name", safe(item.bucketName));
        fts5.put("mime_type", safe(item.mimeType));
        fts5.put("source_type", safe(item.sourceType));
        fts5.put("smart_category", safe(item.smartCategory));
        fts5.put("smart_tags", safe(item.smartTags));
        fts5.put("visual_tags", safe(item.visualTags));
        fts5.put("classifier_tags", safe(item.classifierTags));
        fts5.put("ocr_text", safe(item.ocrText));
        safeInsert(db, FTS5_TABLE, fts5, "insert FTS5 item");
    }

    /**
     * Timing starts before the null check; optimize merges each index's segments, and the passive
     * checkpoint copies WAL frames without waiting on readers.
     */
    public static SearchMaintenanceReport optimizeSearchTables(SQLiteDatabase db) {
        long started = System.currentTimeMillis();
        if (db == null) {
            return new SearchMaintenanceReport(false, false, 0, 0L, "database unavailable");
        }
        // FTS commands are sent as an insert into the hidden column that carries the table's own
        // name.
        boolean fts4Optimized = safeExec(db, "INSERT INTO " + FTS4_TABLE + "(" + FTS4_TABLE + ") VALUES('optimize')", "optimize FTS4");
        boolean fts5 = false;
        if (isFts5Ready(db)) {
            fts5 = safeExec(db, "INSERT INTO " + FTS5_TABLE + "(" + FTS5_TABLE + ") VALUES('optimize')", "optimize FTS5");
        }
        safeRaw(db, "PRAGMA wal_checkpoint(PASSIVE)", "passive WAL checkpoint");
        int itemCount = rowCount(db, "items");
        // isFts5Ready is checked again; when FTS5 is ready but its optimize failed, the text reads
        // e.g. "FTS optimize FTS4 + FTS5-unavailable • 42 memories".
        String message = "FTS optimize " + (fts4Optimized ? "FTS4" : "FTS4-fallback") +
                (isFts5Ready(db) ? (fts5 ? " + FTS5" : " + FTS5-unavailable") : "") +
                " • " + itemCount + " memories";
        return new SearchMaintenanceReport(fts4Optimized || fts5, fts5, itemCount, System.currentTimeMillis() - started, message);
    }

    /**
     * FTS5 is reported as the ranked engine only when its row count reaches the threshold computed
     * below.
     */
    public static String healthLine(SQLiteDatabase db) {
        if (db == null) return "Search engine: unavailable";
        int items = rowCount(db, "items");
        int fts4 = rowCount(db, FTS4_TABLE);
        boolean fts5Ready = isFts5Ready(db);
        int fts5 = fts5Ready ? rowCount(db, FTS5_TABLE) : 0;
        // Threshold is half the item count rounded down, at least 1, capped at the item count: 10
        // items need 5 rows, 1 item needs 1, and 0 items need 0, so an empty ready index counts as
        // ranked.
        String engine = fts5Ready && fts5 >= Math.max(0, Math.min(items, Math.max(1, items / 2))) ?
                "ranked FTS5 + FTS4 fallback" : "FTS4 fallback";
        return "Search engine: " + engine + " • items " + items + " • FTS4 " + fts4 +
                (fts5Ready ? " • FTS5 " + fts5 : " • " + fts5SupportLine(db));
    }

    /**
     * supported defaults to -1, which getCachedFts5Support reads as unknown.
     */
    private static void ensureFeatureTable(SQLiteDatabase db) {
        safeExec(db,
                "CREATE TABLE IF NOT EXISTS " + FEATURE_TABLE + " (" +
                        "feature TEXT PRIMARY KEY," +
                        "supported INTEGER DEFAULT -1," +
                        "reason TEXT DEFAULT ''," +
                        "checked_at INTEGER DEFAULT 0)",
                "ensure search feature cache");
    }

    /**
     * The process field wins; otherwise a stored 1 or 0 sets it, while -1, a missing row or a
     * query error returns null and leaves it unset.
     */
    private static Boolean getCachedFts5Support(SQLiteDatabase db) {
        if (processFts5Support != null) return processFts5Support;
        if (db == null || !DatabaseMigrationGuard.tableExists(db, FEATURE_TABLE)) return null;
        try (Cursor cursor = db.rawQuery("SELECT supported FROM " + FEATURE_TABLE + " WHERE feature = ? LIMIT 1",
                new String[] {FEATURE_FTS5})) {
            if (!cursor.moveToFirst()) return null;
            int value = cursor.getInt(0);
            if (value == 1) processFts5Support = true;
            else if (value == 0) processFts5Support = false;
            return processFts5Support;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns an empty string when the table, row or query fails, so callers can append it
     * directly.
     */
    private static String getFeatureReason(SQLiteDatabase db, String feature) {
        if (db == null || feature == null || !DatabaseMigrationGuard.tableExists(db, FEATURE_TABLE)) return "";
        try (Cursor cursor = db.rawQuery("SELECT reason FROM " + FEATURE_TABLE + " WHERE feature = ? LIMIT 1",
                new String[] {feature})) {
            return cursor.moveToFirst() ? safe(cursor.getString(0)) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The in-memory verdict is set before the read-only check, so it holds for the process even
     * when it cannot be stored; replace on the feature key overwrites the previous row.
     */
    private static void rememberFts5Support(SQLiteDatabase db, boolean supported, String reason) {
        processFts5Support = supported;
        if (db == null || db.isReadOnly()) return;
        ensureFeatureTable(db);
        ContentValues values = new ContentValues();
        values.put("feature", FEATURE_FTS5);
        values.put("supported", supported ? 1 : 0);
        values.put("reason", safe(reason));
        values.put("checked_at", System.currentTimeMillis());
        try {
            db.insertWithOnConflict(FEATURE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * TRUE if any option contains ENABLE_FTS5, FALSE if options were listed without it, null if
     * none could be read; Locale.US keeps uppercasing independent of the device locale.
     */
    private static Boolean probeFts5CompileOption(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("PRAGMA compile_options", null)) {
            boolean sawAny = false;
            while (cursor.moveToNext()) {
                sawAny = true;
                String value = cursor.getString(0);
                if (value != null && value.toUpperCase(Locale.US).contains("ENABLE_FTS5")) {
                    return true;
                }
            }
            return sawAny ? Boolean.FALSE : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns 0 both for a missing table and for a failed query, so the count cannot tell empty
     * from absent.
     */
    private static int rowCount(SQLiteDatabase db, String tableName) {
        if (db == null || tableName == null || !DatabaseMigrationGuard.tableExists(db, tableName)) return 0;
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns whether the statement ran; both catch branches log the operation label and the error
     * message.
     */
    private static boolean safeExec(SQLiteDatabase db, String sql, String operation) {
        try {
            db.execSQL(sql);
            return true;
        } catch (SQLiteException error) {
            Log.w(TAG, safe(operation) + " skipped: " + safe(error.getMessage()));
            return false;
        } catch (Throwable error) {
            Log.w(TAG, safe(operation) + " skipped: " + safe(error.getMessage()));
            return false;
        }
    }

    /**
     * A missing table returns false without logging anything.
     */
    private static boolean safeDelete(SQLiteDatabase db, String table, String where, String[] args, String operation) {
        if (db == null || table == null || !DatabaseMigrationGuard.tableExists(db, table)) return false;
        try {
            db.delete(table, where, args);
            return true;
        } catch (Throwable error) {
            Log.w(TAG, safe(operation) + " skipped: " + safe(error.getMessage()));
            return false;
        }
    }

    /**
     * CONFLICT_REPLACE overwrites any existing row with the same key, such as the same rowid.
     */
    private static boolean safeInsert(SQLiteDatabase db, String table, ContentValues values, String operation) {
        if (db == null || table == null || values == null || !DatabaseMigrationGuard.tableExists(db, table)) return false;
        try {
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (Throwable error) {
            Log.w(TAG, safe(operation) + " skipped: " + safe(error.getMessage()));
            return false;
        }
    }

    /**
     * moveToFirst forces the statement to run, because Android cursors execute lazily; any result
     * rows are discarded and the cursor is closed in finally.
     */
    private static void safeRaw(SQLiteDatabase db, String sql, String operation) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) cursor.moveToFirst();
        } catch (Throwable error) {
            Log.w(TAG, safe(operation) + " skipped: " + safe(error.getMessage()));
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Maps null to an empty string so concatenations and ContentValues never receive null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
