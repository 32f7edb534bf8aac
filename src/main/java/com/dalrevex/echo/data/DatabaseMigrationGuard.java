package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reliability/schema guard for the local Echo memory database.
 *
 * Keeps idempotent local tables/columns, safe indexes and audit logs.
 */
public final class DatabaseMigrationGuard {
    private static final String TAG = "EchoMigration";
    /**
     * Appears in the audit message written at the end of ensureCoreSchema and in the auditSchema
     * header; recordAuditOnce matches on that message, so changing the number produces one new
     * audit row.
     */
    public static final int RELIABILITY_SCHEMA_VERSION = 387;

    /**
     * Only static members exist, so instances are never created.
     */
    private DatabaseMigrationGuard() {
    }

    /**
     * Tables are created first, then missing columns are added, then indexes are built, so each
     * index finds its table already present; every step checks before it changes anything, which
     * makes repeated calls cheap and leaves existing data alone.
     */
    public static void ensureCoreSchema(SQLiteDatabase db) {
        // migration_log is created first so that any later statement that fails can be recorded
        // there by safeExec.
        createMigrationLogTable(db);
        createIndexEventsTable(db);
        createAnalyzeQueueTable(db);
        createPreviewFailuresTable(db);
        createReliabilityAuditTable(db);
        createEdgeVisionTables(db);
        createEchoClassifierTables(db);
        createCoreTechAnalysisStateTable(db);

        // items is not created here; without this check, columnExists would find no columns, the
        // ALTER would fail, and a failed row would be logged for each column on every call.
        if (tableExists(db, "items")) {
            addColumnIfMissing(db, "items", "preview_status", "TEXT DEFAULT ''");
            addColumnIfMissing(db, "items", "last_preview_error", "TEXT DEFAULT ''");
            addColumnIfMissing(db, "items", "visual_tags", "TEXT DEFAULT ''");
            addColumnIfMissing(db, "items", "classifier_tags", "TEXT DEFAULT ''");
            addColumnIfMissing(db, "items", "analysis_revision", "INTEGER DEFAULT 0");
            addColumnIfMissing(db, "items", "generation_added", "INTEGER DEFAULT 0");
            addColumnIfMissing(db, "items", "generation_modified", "INTEGER DEFAULT 0");
        }

        // Search-related schema is handled elsewhere, after the items columns are ensured and
        // before the label and feedback tables below.
        DatabaseSearchTuner.ensureSearchSchema(db);

        // The UNIQUE constraint allows one row per item, normalized label and source, so the same
        // label from two sources is stored twice.
        safeExec(db, "CREATE TABLE IF NOT EXISTS visual_labels ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "item_id INTEGER NOT NULL,"
                + "label TEXT NOT NULL,"
                + "normalized_label TEXT NOT NULL,"
                + "confidence REAL DEFAULT 0,"
                + "source TEXT DEFAULT 'mlkit',"
                + "created_at INTEGER DEFAULT 0,"
                + "UNIQUE(item_id, normalized_label, source))", "ensure visual_labels");

        // is_negative is part of the uniqueness, so one item can hold the same label both as a
        // positive and as a negative entry.
        safeExec(db, "CREATE TABLE IF NOT EXISTS user_labels ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "item_id INTEGER NOT NULL,"
                + "label TEXT NOT NULL,"
                + "normalized_label TEXT NOT NULL,"
                + "is_negative INTEGER DEFAULT 0,"
                + "created_at INTEGER DEFAULT 0,"
                + "UNIQUE(item_id, normalized_label, is_negative))", "ensure user_labels");

        // Keyed by item_id alone, so each item has at most one feedback row.
        safeExec(db, "CREATE TABLE IF NOT EXISTS memory_feedback ("
                + "item_id INTEGER PRIMARY KEY,"
                + "favorite INTEGER DEFAULT 0,"
                + "boost INTEGER DEFAULT 0,"
                + "hidden_global INTEGER DEFAULT 0,"
                + "updated_at INTEGER DEFAULT 0)", "ensure memory_feedback");

        // One row per item and normalized query pair; indexed below by query plus both flags.
        safeExec(db, "CREATE TABLE IF NOT EXISTS query_feedback ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "item_id INTEGER NOT NULL,"
                + "normalized_query TEXT NOT NULL,"
                + "not_this INTEGER DEFAULT 0,"
                + "hide_weak INTEGER DEFAULT 0,"
                + "created_at INTEGER DEFAULT 0,"
                + "UNIQUE(item_id, normalized_query))", "ensure query_feedback");

        // One embedding per item, with the vector stored as TEXT.
        safeExec(db, "CREATE TABLE IF NOT EXISTS image_embeddings ("
                + "item_id INTEGER PRIMARY KEY,"
                + "vector TEXT NOT NULL,"
                + "dimension INTEGER DEFAULT 0,"
                + "provider TEXT DEFAULT 'local-histogram',"
                + "model TEXT DEFAULT 'echo-color-luma-64-v1',"
                + "updated_at INTEGER DEFAULT 0)", "ensure image_embeddings");

        // One fingerprint row per item; dhash_prefix is kept in its own column so it can be
        // indexed below for equality lookups.
        safeExec(db, "CREATE TABLE IF NOT EXISTS image_fingerprints ("
                + "item_id INTEGER PRIMARY KEY,"
                + "dhash_hex TEXT DEFAULT '',"
                + "dhash_prefix TEXT DEFAULT '',"
                + "color_key TEXT DEFAULT '',"
                + "luma_key TEXT DEFAULT '',"
                + "width INTEGER DEFAULT 0,"
                + "height INTEGER DEFAULT 0,"
                + "brightness REAL DEFAULT 0,"
                + "contrast REAL DEFAULT 0,"
                + "provider TEXT DEFAULT 'echo-similarity-turbo',"
                + "model TEXT DEFAULT 'dhash-color-luma-v1',"
                + "updated_at INTEGER DEFAULT 0)", "ensure image_fingerprints");

        // An item can belong to several groups, but to each group key and type only once.
        safeExec(db, "CREATE TABLE IF NOT EXISTS similarity_groups ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "item_id INTEGER NOT NULL,"
                + "group_key TEXT NOT NULL,"
                + "group_type TEXT DEFAULT 'visual',"
                + "confidence REAL DEFAULT 0,"
                + "updated_at INTEGER DEFAULT 0,"
                + "UNIQUE(item_id, group_key, group_type))", "ensure similarity_groups");

        // Keyed by a TEXT id rather than an autoincrement integer.
        safeExec(db, "CREATE TABLE IF NOT EXISTS memory_collections ("
                + "id TEXT PRIMARY KEY,"
                + "title TEXT NOT NULL,"
                + "subtitle TEXT DEFAULT '',"
                + "query TEXT DEFAULT '',"
                + "lens TEXT DEFAULT '',"
                + "reason TEXT DEFAULT '',"
                + "user_title TEXT DEFAULT '',"
                + "pinned INTEGER DEFAULT 0,"
                + "hidden INTEGER DEFAULT 0,"
                + "important INTEGER DEFAULT 0,"
                + "manual_rank INTEGER DEFAULT 0,"
                + "auto_generated INTEGER DEFAULT 1,"
                + "sort_order INTEGER DEFAULT 0,"
                + "item_count INTEGER DEFAULT 0,"
                + "last_refreshed_at INTEGER DEFAULT 0,"
                + "updated_at INTEGER DEFAULT 0)", "ensure memory_collections");
        // CREATE TABLE IF NOT EXISTS leaves an older table unchanged, so columns added to the
        // definition later are added here; on a new database each of these calls finds the column
        // and does nothing.
        addColumnIfMissing(db, "memory_collections", "user_title", "TEXT DEFAULT ''");
        addColumnIfMissing(db, "memory_collections", "pinned", "INTEGER DEFAULT 0");
        addColumnIfMissing(db, "memory_collections", "hidden", "INTEGER DEFAULT 0");
        addColumnIfMissing(db, "memory_collections", "important", "INTEGER DEFAULT 0");
        addColumnIfMissing(db, "memory_collections", "manual_rank", "INTEGER DEFAULT 0");
        addColumnIfMissing(db, "memory_collections", "last_refreshed_at", "INTEGER DEFAULT 0");

        // The composite primary key holds one score and reason per item in each collection.
        safeExec(db, "CREATE TABLE IF NOT EXISTS memory_collection_items ("
                + "collection_id TEXT NOT NULL,"
                + "item_id INTEGER NOT NULL,"
                + "score INTEGER DEFAULT 0,"
                + "reason TEXT DEFAULT '',"
                + "anchor TEXT DEFAULT '',"
                + "updated_at INTEGER DEFAULT 0,"
                + "PRIMARY KEY(collection_id, item_id))", "ensure memory_collection_items");

        // Edges are directed and unique per from, to and type; indexes below cover lookups from
        // either end.
        safeExec(db, "CREATE TABLE IF NOT EXISTS memory_graph_edges ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "from_item_id INTEGER NOT NULL,"
                + "to_item_id INTEGER NOT NULL,"
                + "edge_type TEXT NOT NULL,"
                + "weight REAL DEFAULT 0,"
                + "reason TEXT DEFAULT '',"
                + "updated_at INTEGER DEFAULT 0,"
                + "UNIQUE(from_item_id, to_item_id, edge_type))", "ensure memory_graph_edges");

        // Plain key and value store with a timestamp.
        safeExec(db, "CREATE TABLE IF NOT EXISTS memory_graph_state ("
                + "key TEXT PRIMARY KEY,"
                + "value TEXT DEFAULT '',"
                + "updated_at INTEGER DEFAULT 0)", "ensure memory_graph_state");

        // CREATE INDEX IF NOT EXISTS skips any index whose name already exists, even if its
        // columns differ, so changing an index definition needs a new name.
        safeIndex(db, "idx_visual_labels_item", "visual_labels(item_id)");
        safeIndex(db, "idx_visual_labels_label", "visual_labels(normalized_label, confidence DESC)");
        safeIndex(db, "idx_user_labels_item", "user_labels(item_id)");
        safeIndex(db, "idx_user_labels_label", "user_labels(normalized_label, is_negative)");
        safeIndex(db, "idx_query_feedback_query", "query_feedback(normalized_query, not_this, hide_weak)");
        safeIndex(db, "idx_image_embeddings_updated", "image_embeddings(updated_at DESC)");
        safeIndex(db, "idx_image_fingerprints_color", "image_fingerprints(color_key, luma_key)");
        safeIndex(db, "idx_image_fingerprints_dhash", "image_fingerprints(dhash_prefix)");
        safeIndex(db, "idx_image_fingerprints_updated", "image_fingerprints(updated_at DESC)");
        safeIndex(db, "idx_similarity_groups_key", "similarity_groups(group_key, group_type)");
        // Two orderings of the same table: this one leads with auto_generated, the next with
        // hidden and manual_rank.
        safeIndex(db, "idx_memory_collections_order", "memory_collections(auto_generated, hidden, pinned DESC, important DESC, item_count DESC, sort_order)");
        safeIndex(db, "idx_memory_collections_actions", "memory_collections(hidden, pinned DESC, important DESC, manual_rank DESC, item_count DESC)");
        safeIndex(db, "idx_memory_collection_items_collection", "memory_collection_items(collection_id, score DESC, item_id)");
        safeIndex(db, "idx_memory_collection_items_item", "memory_collection_items(item_id)");
        safeIndex(db, "idx_memory_graph_edges_from", "memory_graph_edges(from_item_id, edge_type, weight DESC)");
        safeIndex(db, "idx_memory_graph_edges_to", "memory_graph_edges(to_item_id, edge_type, weight DESC)");

        // object_detections was created earlier by createEdgeVisionTables, so this index has its
        // table.
        safeIndex(db, "idx_object_detections_item", "object_detections(item_id, normalized_label, confidence DESC)");

        safeIndex(db, "idx_echo_classifications_item", "echo_classifications(item_id, normalized_label, confidence DESC)");
        safeIndex(db, "idx_echo_classifications_label", "echo_classifications(normalized_label, confidence DESC)");

        safeIndex(db, "idx_model_perf_model", "model_performance_log(model_name, created_at DESC)");
        safeIndex(db, "idx_quality_item", "image_analysis_quality(item_id)");
        // Matches the analyze_queue columns created at the start of this method.
        safeIndex(db, "idx_analyze_queue_status", "analyze_queue(state, task_type, updated_at DESC)");

        safeIndex(db, "idx_core_tech_state_item", "core_tech_analysis_state(item_id, tech_type)");
        safeIndex(db, "idx_core_tech_state_status", "core_tech_analysis_state(tech_type, state, last_success_at DESC)");
        // If items is absent this statement fails, and safeExec writes a failed row to
        // migration_log on each call instead of throwing.
        safeIndex(db, "idx_items_generation", "items(generation_modified, generation_added)");

        safeIndex(db, "idx_preview_failures_item", "preview_failures(item_id, updated_at DESC)");

        // The same columns are already in the CREATE statement; these calls only change tables
        // made from an older definition.
        addColumnIfMissing(db, "image_analysis_quality", "mlkit_status", "TEXT DEFAULT 'missing'");
        addColumnIfMissing(db, "image_analysis_quality", "object_status", "TEXT DEFAULT 'missing'");
        addColumnIfMissing(db, "image_analysis_quality", "embedding_status", "TEXT DEFAULT 'missing'");
        addColumnIfMissing(db, "image_analysis_quality", "custom_status", "TEXT DEFAULT 'missing'");
        addColumnIfMissing(db, "image_analysis_quality", "last_error", "TEXT DEFAULT ''");

        // Brings older core_tech_analysis_state tables up to the current column set; a new table
        // already has all of them.
        addColumnIfMissing(db, "core_tech_analysis_state", "source_uri", "TEXT DEFAULT ''");
        addColumnIfMissing(db, "core_tech_analysis_state", "media_store_id", "TEXT DEFAULT ''");
        addColumnIfMissing(db, "core_tech_analysis_state", "display_name", "TEXT DEFAULT ''");
        addColumnIfMissing(db, "core_tech_analysis_state", "mime_type", "TEXT DEFAULT ''");
        addColumnIfMissing(db, "core_tech_analysis_state", "size_bytes", "INTEGER DEFAULT 0");
        addColumnIfMissing(db, "core_tech_analysis_state", "date_added", "INTEGER DEFAULT 0");
        addColumnIfMissing(db, "core_tech_analysis_state", "date_modified", "INTEGER DEFAULT 0");
        addColumnIfMissing(db, "core_tech_analysis_state", "generation_added", "INTEGER DEFAULT 0");
        addColumnIfMissing(db, "core_tech_analysis_state", "generation_modified", "INTEGER DEFAULT 0");

        // Trimming runs before the audit write, so the newest row is never removed in the same
        // call.
        trimLogs(db);
        // Writes only when no identical row exists; if trimLogs later drops that row after 300
        // newer entries, the next call records it again.
        recordAuditOnce(db, "schema_guard", "ok", "Reliability schema " + RELIABILITY_SCHEMA_VERSION + " ensured");
    }

    /**
     * Any null argument makes the method return silently; table and column are concatenated into
     * the SQL, so they must be valid identifiers, and within this class every call passes literal
     * names. An existing column is never altered, even when its type differs.
     */
    public static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String typeSql) {
        if (db == null || table == null || column == null || typeSql == null) return;
        if (columnExists(db, table, column)) return;
        safeExec(db, "ALTER TABLE " + table + " ADD COLUMN " + column + " " + typeSql, "add column " + table + "." + column);
    }

    /**
     * Builds a text report with a header line and one line per name in the fixed list, such as
     * "visual_labels: 42 rows" or "migration_log: missing"; trim drops the final newline.
     */
    public static String auditSchema(SQLiteDatabase db) {
        StringBuilder out = new StringBuilder();
        out.append("Schema guard: ").append(RELIABILITY_SCHEMA_VERSION).append('\n');
        for (String table : new String[]{"items", "items_fts", "echo_search_features", "visual_labels", "user_labels", "memory_feedback", "query_feedback", "image_embeddings", "image_fingerprints", "similarity_groups", "memory_collections", "memory_collection_items", "memory_graph_edges", "memory_graph_state", "items_fts5", "object_detections", "model_performance_log", "image_analysis_quality", "model_status_cache", "echo_classifications", "core_tech_analysis_state", "analyze_queue", "index_events", "preview_failures", "migration_log"}) {
            // rowCount checks existence again and returns 0 if reading the count fails.
            boolean exists = tableExists(db, table);
            out.append(table).append(": ").append(exists ? rowCount(db, table) + " rows" : "missing").append('\n');
        }
        return out.toString().trim();
    }

    /**
     * Returns the newest rows first, ordered by id, each formatted as "event • status • message".
     * An absent table gives an empty list; a limit of 0 or below is raised to 1, so one row is
     * still returned.
     */
    public static List<String> recentMigrationLog(SQLiteDatabase db, int limit) {
        List<String> out = new ArrayList<>();
        if (!tableExists(db, "migration_log")) return out;
        // The limit is bound as a string and SQLite converts it to a number for LIMIT.
        Cursor c = db.rawQuery("SELECT event, status, message, created_at FROM migration_log ORDER BY id DESC LIMIT ?", new String[]{String.valueOf(Math.max(1, limit))});
        try {
            while (c.moveToNext()) {
                out.add(c.getString(0) + " • " + c.getString(1) + " • " + c.getString(2));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Returns true as soon as sqlite_master holds a row of either listed type with this name.
     */
    public static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','virtual table') AND name = ? LIMIT 1", new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Returns 0 for an absent table and for any exception while the count is read; the table name
     * is concatenated into the SQL.
     */
    public static int rowCount(SQLiteDatabase db, String table) {
        if (!tableExists(db, table)) return 0;
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception ignored) {
            return 0;
        } finally {
            c.close();
        }
    }

    public static boolean columnExists(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                // Returns at the first match; the finally block still closes the cursor.
                if (column.equalsIgnoreCase(c.getString(1))) return true;
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Creates index_events if needed, so events can be recorded before ensureCoreSchema has run;
     * nulls become empty strings and the timestamp is in milliseconds.
     */
    public static void recordIndexEvent(SQLiteDatabase db, String eventType, String status, String message) {
        createIndexEventsTable(db);
        ContentValues cv = new ContentValues();
        cv.put("event_type", safe(eventType));
        cv.put("status", safe(status));
        cv.put("message", safe(message));
        cv.put("created_at", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that result is not
        // checked here.
        db.insert("index_events", null, cv);
    }

    /**
     * Appends a row on every call with no deduplication; safeExec calls this, and the table
     * creation inside it goes through safeExec without recursing, because its event name contains
     * "migration_log".
     */
    public static void recordAudit(SQLiteDatabase db, String event, String status, String message) {
        createMigrationLogTable(db);
        ContentValues cv = new ContentValues();
        cv.put("event", safe(event));
        cv.put("status", safe(status));
        cv.put("message", safe(message));
        cv.put("created_at", System.currentTimeMillis());
        db.insert("migration_log", null, cv);
    }

    /**
     * Skips the insert when a row with exactly the same event, status and message already exists.
     */
    private static void recordAuditOnce(SQLiteDatabase db, String event, String status, String message) {
        createMigrationLogTable(db);
        Cursor c = db.rawQuery("SELECT 1 FROM migration_log WHERE event = ? AND status = ? AND message = ? LIMIT 1",
                new String[]{safe(event), safe(status), safe(message)});
        try {
            if (c.moveToFirst()) return;
        } finally {
            c.close();
        }
        recordAudit(db, event, status, message);
    }

    /**
     * Keeps the newest 300 migration rows and 500 index events by id; with 350 migration rows, the
     * 50 lowest ids are deleted. AUTOINCREMENT ids only grow, so id order is insertion order.
     */
    private static void trimLogs(SQLiteDatabase db) {
        try {
            db.execSQL("DELETE FROM migration_log WHERE id NOT IN (SELECT id FROM migration_log ORDER BY id DESC LIMIT 300)");
            db.execSQL("DELETE FROM index_events WHERE id NOT IN (SELECT id FROM index_events ORDER BY id DESC LIMIT 500)");
        } catch (Exception ignored) {
        }
    }

    /**
     * Called before each audit write and at the start of ensureCoreSchema, so it must remain safe
     * to repeat.
     */
    private static void createMigrationLogTable(SQLiteDatabase db) {
        safeExec(db, "CREATE TABLE IF NOT EXISTS migration_log ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event TEXT NOT NULL,"
                + "status TEXT DEFAULT 'ok',"
                + "message TEXT DEFAULT '',"
                + "created_at INTEGER DEFAULT 0)", "ensure migration_log");
    }

    /**
     * Same shape as migration_log, with the event column named event_type.
     */
    private static void createIndexEventsTable(SQLiteDatabase db) {
        safeExec(db, "CREATE TABLE IF NOT EXISTS index_events ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_type TEXT NOT NULL,"
                + "status TEXT DEFAULT 'ok',"
                + "message TEXT DEFAULT '',"
                + "created_at INTEGER DEFAULT 0)", "ensure index_events");
    }

    /**
     * One state row per item and task type; new rows start as 'pending' with zero attempts.
     */
    private static void createAnalyzeQueueTable(SQLiteDatabase db) {
        safeExec(db, "CREATE TABLE IF NOT EXISTS analyze_queue ("
                + "item_id INTEGER NOT NULL,"
                + "task_type TEXT NOT NULL,"
                + "state TEXT DEFAULT 'pending',"
                + "attempts INTEGER DEFAULT 0,"
                + "last_error TEXT DEFAULT '',"
                + "updated_at INTEGER DEFAULT 0,"
                + "PRIMARY KEY(item_id, task_type))", "ensure analyze_queue");
    }

    /**
     * One row per item, which holds a running fail_count rather than a row per failure.
     */
    private static void createPreviewFailuresTable(SQLiteDatabase db) {
        safeExec(db, "CREATE TABLE IF NOT EXISTS preview_failures ("
                + "item_id INTEGER PRIMARY KEY,"
                + "uri TEXT DEFAULT '',"
                + "reason TEXT DEFAULT '',"
                + "fail_count INTEGER DEFAULT 0,"
                + "updated_at INTEGER DEFAULT 0)", "ensure preview_failures");
    }

    /**
     * Creates four tables in one step; ensureCoreSchema builds indexes on object_detections,
     * model_performance_log and image_analysis_quality afterwards.
     */
    private static void createEdgeVisionTables(SQLiteDatabase db) {
        safeExec(db, "CREATE TABLE IF NOT EXISTS object_detections ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "item_id INTEGER NOT NULL,"
                + "label TEXT NOT NULL,"
                + "normalized_label TEXT NOT NULL,"
                + "confidence REAL DEFAULT 0,"
                + "left_norm REAL DEFAULT 0,"
                + "top_norm REAL DEFAULT 0,"
                + "right_norm REAL DEFAULT 0,"
                + "bottom_norm REAL DEFAULT 0,"
                + "provider TEXT DEFAULT 'mediapipe-object-detector',"
                + "model TEXT DEFAULT '',"
                + "created_at INTEGER DEFAULT 0,"
                + "UNIQUE(item_id, normalized_label, provider))", "ensure object_detections");

        safeExec(db, "CREATE TABLE IF NOT EXISTS model_performance_log ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "model_name TEXT NOT NULL,"
                + "status TEXT DEFAULT '',"
                + "asset_name TEXT DEFAULT '',"
                + "elapsed_ms INTEGER DEFAULT 0,"
                + "confidence REAL DEFAULT 0,"
                + "message TEXT DEFAULT '',"
                + "created_at INTEGER DEFAULT 0)", "ensure model_performance_log");

        // One quality row per item, with a done flag and a status text for each stage.
        safeExec(db, "CREATE TABLE IF NOT EXISTS image_analysis_quality ("
                + "item_id INTEGER PRIMARY KEY,"
                + "quality_score REAL DEFAULT 0,"
                + "quality_label TEXT DEFAULT 'unknown',"
                + "mlkit_done INTEGER DEFAULT 0,"
                + "object_done INTEGER DEFAULT 0,"
                + "embedding_done INTEGER DEFAULT 0,"
                + "custom_done INTEGER DEFAULT 0,"
                + "mlkit_status TEXT DEFAULT 'missing',"
                + "object_status TEXT DEFAULT 'missing',"
                + "embedding_status TEXT DEFAULT 'missing',"
                + "custom_status TEXT DEFAULT 'missing',"
                + "last_error TEXT DEFAULT '',"
                + "updated_at INTEGER DEFAULT 0)", "ensure image_analysis_quality");

        // Keyed by model_name, so each model has one cached availability row.
        safeExec(db, "CREATE TABLE IF NOT EXISTS model_status_cache ("
                + "model_name TEXT PRIMARY KEY,"
                + "asset_name TEXT DEFAULT '',"
                + "available INTEGER DEFAULT 0,"
                + "status TEXT DEFAULT '',"
                + "checked_at INTEGER DEFAULT 0)", "ensure model_status_cache");
    }

    /**
     * UNIQUE on item, normalized label and provider, the same rule object_detections uses.
     */
    private static void createEchoClassifierTables(SQLiteDatabase db) {
        safeExec(db, "CREATE TABLE IF NOT EXISTS echo_classifications ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "item_id INTEGER NOT NULL,"
                + "label TEXT NOT NULL,"
                + "normalized_label TEXT NOT NULL,"
                + "confidence REAL DEFAULT 0,"
                + "provider TEXT DEFAULT 'echo-custom-rules',"
                + "model TEXT DEFAULT '',"
                + "created_at INTEGER DEFAULT 0,"
                + "UNIQUE(item_id, normalized_label, provider))", "ensure echo_classifications");
    }

    /**
     * One row per item and tech type; ensureCoreSchema adds the media metadata columns separately
     * for older tables.
     */
    private static void createCoreTechAnalysisStateTable(SQLiteDatabase db) {
        safeExec(db, "CREATE TABLE IF NOT EXISTS core_tech_analysis_state ("
                + "item_id INTEGER NOT NULL,"
                + "tech_type TEXT NOT NULL,"
                + "state TEXT DEFAULT 'pending',"
                + "source_uri TEXT DEFAULT '',"
                + "media_store_id TEXT DEFAULT '',"
                + "display_name TEXT DEFAULT '',"
                + "mime_type TEXT DEFAULT '',"
                + "size_bytes INTEGER DEFAULT 0,"
                + "date_added INTEGER DEFAULT 0,"
                + "date_modified INTEGER DEFAULT 0,"
                + "generation_added INTEGER DEFAULT 0,"
                + "generation_modified INTEGER DEFAULT 0,"
                + "file_signature TEXT DEFAULT '',"
                + "analyzer_version INTEGER DEFAULT 0,"
                + "model_fingerprint TEXT DEFAULT '',"
                + "result_count INTEGER DEFAULT 0,"
                + "safe_summary TEXT DEFAULT '',"
                + "last_success_at INTEGER DEFAULT 0,"
                + "last_attempt_at INTEGER DEFAULT 0,"
                + "attempts INTEGER DEFAULT 0,"
                + "last_error TEXT DEFAULT '',"
                + "updated_at INTEGER DEFAULT 0,"
                + "PRIMARY KEY(item_id, tech_type))", "ensure core_tech_analysis_state");
    }

    /**
     * Key and value table with a timestamp, created in ensureCoreSchema alongside the log tables.
     */
    private static void createReliabilityAuditTable(SQLiteDatabase db) {
        safeExec(db, "CREATE TABLE IF NOT EXISTS reliability_audit ("
                + "key TEXT PRIMARY KEY,"
                + "value TEXT DEFAULT '',"
                + "updated_at INTEGER DEFAULT 0)", "ensure reliability_audit");
    }

    /**
     * expression supplies the table and column list placed after ON, for example
     * "visual_labels(item_id)".
     */
    private static void safeIndex(SQLiteDatabase db, String name, String expression) {
        safeExec(db, "CREATE INDEX IF NOT EXISTS " + name + " ON " + expression, "index " + name);
    }

    /**
     * Catches only SQLiteException; any other runtime exception from execSQL still reaches the
     * caller.
     */
    private static void safeExec(SQLiteDatabase db, String sql, String event) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            Log.e(TAG, safe(event) + " failed: " + safe(e.getMessage()));
            // Failures on the log table itself are not recorded there.
            if (event == null || !event.toLowerCase(Locale.US).contains("migration_log")) {
                // A failing audit insert is swallowed, so a failed log write never hides the
                // original error, which was already sent to Log.e.
                try {
                    recordAudit(db, event, "failed", e.getMessage());
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Turns null into an empty string so NOT NULL columns and query bind arguments never receive
     * null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
