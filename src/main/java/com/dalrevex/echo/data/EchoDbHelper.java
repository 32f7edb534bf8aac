package com.dalrevex.echo.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.dalrevex.echo.model.MemoryItem;
import java.util.Locale;

public class EchoDbHelper extends SQLiteOpenHelper {

    private static final String TAG_DB = "EchoDb";
    private static final String TAG_SEARCH = "EchoSearch";

    private static final String DB_NAME = "echo_memory.db";
    /**
     * Stored version that triggers onUpgrade; the last step there is gated on oldVersion < 24, so
     * raising this number needs a matching new step.
     */
    private static final int DB_VERSION = 24;
    private static final int VISUAL_ANALYZER_VERSION = 371;
    private static final int OBJECT_ANALYZER_VERSION = 371;
    private static final int OCR_ANALYZER_VERSION = 371;
    private static final int CUSTOM_ANALYZER_VERSION = 371;
    private static final int EMBEDDING_ANALYZER_VERSION = 372;
    public static final int ANALYSIS_REVISION = 250;

    public static final int ANALYZE_MAX_RETRY_ATTEMPTS = 3;

    public static final String TECH_OCR = "ocr";
    public static final String TECH_VISUAL = "visual";
    public static final String TECH_OBJECT = "object";
    public static final String TECH_CUSTOM = "custom";
    public static final String TECH_EMBEDDING = "embedding";

    // Identity of a file version; any change means earlier analysis may be stale.
    private static final String FILE_SIGNATURE_SQL = "COALESCE(media_id,'') || '|' || COALESCE(uri,'') || '|' || COALESCE(display_name,'') || '|' || COALESCE(mime_type,'') || '|' || COALESCE(size_bytes,0) || '|' || COALESCE(date_modified,0) || '|' || COALESCE(date_added,0) || '|' || COALESCE(generation_added,0) || '|' || COALESCE(generation_modified,0) || '|' || COALESCE(source_type,'')";

    public static final String OCR_NOT_NEEDED = "not_needed";
    public static final String OCR_PENDING = "pending";
    public static final String OCR_PROCESSING = "processing";
    public static final String OCR_DONE = "done";
    public static final String OCR_FAILED = "failed";
    public static final String VISION_NOT_NEEDED = "not_needed";
    public static final String VISION_PENDING = "pending";
    public static final String VISION_PROCESSING = "processing";
    /**
     * Vision statuses share their strings with the OCR statuses, so done, failed, pending,
     * processing and not_needed compare equal across the two columns.
     */
    public static final String VISION_DONE = OCR_DONE;
    /**
     * Only the vision status has an empty-result value; OCR has no counterpart.
     */
    public static final String VISION_DONE_EMPTY = "done_empty";
    public static final String VISION_FAILED = OCR_FAILED;
    private static volatile boolean memoryGraphDirtyCached = false;
    private final Context appContext;

    public EchoDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Holds the application context, not the caller's, so the helper can outlive an Activity;
        // a null context leaves this null.
        appContext = context != null ? context.getApplicationContext() : null;
        // Set before the first open so the connection opens in WAL mode.
        setWriteAheadLoggingEnabled(true);
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only open skips every repair and schema step below, since none of them can write.
        if (!db.isReadOnly()) {
            DatabaseSearchTuner.applyPragmas(db);
            DatabaseMigrationGuard.ensureCoreSchema(db);
            DatabaseSearchTuner.ensureSearchSchema(db);
            invalidateStaleGeneratedEvidence(db);
            ensureFtsIntegrity(db);
        }
    }

    private void invalidateStaleGeneratedEvidence(SQLiteDatabase db) {
        // Intentionally a no-op: existing OCR/visual/object evidence is kept as-is.
    }

    private void ensureFtsIntegrity(SQLiteDatabase db) {
        // FTS tables are derived search indexes. Rebuild if the FTS4 row count differs from
        // items or it contains duplicate rows, and if FTS5 covers less than half of the items.
        Cursor c = db.rawQuery(
                "SELECT (SELECT COUNT(*) FROM items), " +
                        "(SELECT COUNT(*) FROM items_fts), " +
                        "(SELECT COUNT(*) FROM (SELECT item_id FROM items_fts GROUP BY item_id HAVING COUNT(*) > 1))",
                null);
        try {
            // An aggregate-only SELECT always yields exactly one row, so this branch runs whenever
            // the query succeeds.
            if (c.moveToFirst()) {
                int itemCount = c.getInt(0);
                int ftsCount = c.getInt(1);
                int duplicateGroups = c.getInt(2);
                // Equal counts alone can hide one item with no row while another has two; the
                // duplicate check catches that case.
                if (itemCount != ftsCount || duplicateGroups > 0) {
                    rebuildAllFts(db);
                    DatabaseMigrationGuard.recordAudit(db, "fts_repair", "ok", "Rebuilt duplicate or incomplete FTS rows");
                }
            }
        } finally {
            c.close();
        }

        if (DatabaseSearchTuner.isFts5Ready(db)) {
            int itemCount = safeCount("SELECT COUNT(*) FROM items", null);
            int fts5Count = safeCount("SELECT COUNT(*) FROM items_fts5", null);
            // Integer division sets the floor. With 10 items, fewer than 5 FTS5 rows triggers a
            // rebuild; with 3 items the floor is 1; with 1 item, Math.max keeps it at 1, so 0 rows
            // still rebuilds. An empty items table never rebuilds.
            if (itemCount > 0 && fts5Count < Math.max(1, itemCount / 2)) {
                rebuildAllFts(db);
                DatabaseMigrationGuard.recordAudit(db, "fts5_repair", "ok", "Rebuilt ranked FTS5 search rows");
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS items (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "media_id TEXT UNIQUE," +
                        "uri TEXT NOT NULL," +
                        "display_name TEXT," +
                        "bucket_name TEXT," +
                        "mime_type TEXT," +
                        "size_bytes INTEGER DEFAULT 0," +
                        "date_added INTEGER DEFAULT 0," +
                        "date_modified INTEGER DEFAULT 0," +
                        "generation_added INTEGER DEFAULT 0," +
                        "generation_modified INTEGER DEFAULT 0," +
                        "source_type TEXT DEFAULT 'Photo'," +
                        "is_screenshot INTEGER DEFAULT 0," +
                        "indexed_at INTEGER DEFAULT 0," +
                        "ocr_text TEXT DEFAULT ''," +
                        "ocr_status TEXT DEFAULT 'not_needed'," +
                        "ocr_indexed_at INTEGER DEFAULT 0," +
                        "smart_category TEXT DEFAULT 'Photo'," +
                        "smart_tags TEXT DEFAULT ''," +
                        "visual_tags TEXT DEFAULT ''," +
                        "classifier_tags TEXT DEFAULT ''," +
                        "vision_status TEXT DEFAULT 'pending'," +
                        "vision_indexed_at INTEGER DEFAULT 0," +
                        "analysis_revision INTEGER DEFAULT 0" +
                        ")"
        );

        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS items_fts USING fts4(item_id UNINDEXED,search_text)");

        // Runs after items_fts exists, so the search schema is built on top of the base FTS4
        // table.
        DatabaseSearchTuner.ensureSearchSchema(db);

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS excluded_media (" +
                        "media_id TEXT PRIMARY KEY," +
                        "excluded_at INTEGER DEFAULT 0" +
                        ")"
        );

        createVisualTables(db);
        createTrainingTables(db);
        createSimilarityTables(db);
        createMemoryGraphTables(db);

        // The same core-schema call ends onUpgrade and runs on every writable open, so fresh and
        // upgraded databases go through one schema path.
        DatabaseMigrationGuard.ensureCoreSchema(db);
        createIndexes(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative with no else. A database at version 1 runs every block in order,
        // and a later block may undo or redo an earlier one.
        if (oldVersion < 2) {
            // Any failure is swallowed, including a duplicate column, so a step that was partly
            // applied can run again.
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN ocr_text TEXT DEFAULT ''");
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN ocr_status TEXT DEFAULT 'not_needed'");
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN ocr_indexed_at INTEGER DEFAULT 0");
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN smart_category TEXT DEFAULT 'Photo'");
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN smart_tags TEXT DEFAULT ''");

            // Only empty or NULL statuses are filled; screenshots go to pending and everything
            // else to not_needed.
            db.execSQL(
                    "UPDATE items " +
                            "SET ocr_status = CASE WHEN is_screenshot = 1 THEN 'pending' ELSE 'not_needed' END " +
                            "WHERE ocr_status IS NULL OR ocr_status = ''"
            );
        }

        if (oldVersion < 3) {
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN vision_status TEXT DEFAULT 'pending'");
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN vision_indexed_at INTEGER DEFAULT 0");
            db.execSQL("UPDATE items SET vision_status = 'pending' WHERE vision_status IS NULL OR vision_status = ''");
        }

        // Queues PDFs, text and all images. Step 6 takes normal photos back out, and step 15
        // queues images again, so a database below 6 ends with images pending.
        if (oldVersion < 4) {
            db.execSQL(
                    "UPDATE items " +
                            "SET ocr_status = 'pending' " +
                            "WHERE (mime_type = 'application/pdf' OR mime_type LIKE 'text/%' OR mime_type LIKE 'image/%') " +
                            "AND (ocr_status IS NULL OR ocr_status = '' OR ocr_status = 'not_needed')"
            );
        }

        if (oldVersion < 5) {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS excluded_media (" +
                            "media_id TEXT PRIMARY KEY, " +
                            "excluded_at INTEGER DEFAULT 0" +
                            ")"
            );
        }

        if (oldVersion < 6) {
            // Normal photos should not enter the OCR queue.
            // Keep OCR for likely screenshots, imported/shared images, PDFs and text files.
            db.execSQL(
                    "UPDATE items " +
                            "SET ocr_status = 'not_needed' " +
                            "WHERE mime_type LIKE 'image/%' " +
                            "AND is_screenshot = 0 " +
                            "AND source_type NOT LIKE '%Imported%' " +
                            "AND source_type NOT LIKE '%Shared%' " +
                            "AND (ocr_status = 'pending' OR ocr_status = 'failed' OR ocr_status = 'processing')"
            );
        }


        if (oldVersion < 7) {
            createVisualTables(db);
            rebuildVisualLabelsFromSmartTags(db);
        }

        if (oldVersion < 8) {
            createTrainingTables(db);
            createSimilarityTables(db);
        }

        if (oldVersion < 9) {
            DatabaseMigrationGuard.ensureCoreSchema(db);
        }

        if (oldVersion < 10) {
            // Columns added by name rather than by raw ALTER, so this step is a no-op where the
            // column is already present.
            DatabaseMigrationGuard.addColumnIfMissing(db, "items", "preview_status", "TEXT DEFAULT ''");
            DatabaseMigrationGuard.addColumnIfMissing(db, "items", "last_preview_error", "TEXT DEFAULT ''");
        }

        if (oldVersion < 11) {
            DatabaseMigrationGuard.ensureCoreSchema(db);
            DatabaseMigrationGuard.recordIndexEvent(db, "migration", "ok", "V2.1 analyze queue schema verified");
        }

        if (oldVersion < 12) {
            DatabaseMigrationGuard.ensureCoreSchema(db);
            DatabaseMigrationGuard.recordIndexEvent(db, "migration", "ok", "V2.3 Edge Vision schema verified");
        }

        if (oldVersion < 14) {
            DatabaseMigrationGuard.ensureCoreSchema(db);
            DatabaseMigrationGuard.recordAudit(db, "v2_5_visual_search", "ok", "Visual evidence columns and analysis revision ensured");
        }

        if (oldVersion < 15) {
            // Normal photos can contain text. Photos marked not_needed are queued for OCR
            // once so their text can match search.
            DatabaseMigrationGuard.ensureCoreSchema(db);
            enablePhotoTextRecall(db);
            DatabaseMigrationGuard.recordAudit(db, "v3_6_1_photo_text_recall", "ok", "Queued OCR for normal photos so product labels and captured text become searchable");
        }

        if (oldVersion < 16) {
            DatabaseMigrationGuard.ensureCoreSchema(db);
            DatabaseMigrationGuard.recordAudit(db, "v3_6_3_incremental_core_tech", "ok", "Per-core-tech analysis state verified; completed OCR/labels/objects/embeddings/classifier work can be skipped safely per file signature");
        }

        if (oldVersion < 17) {
            // Existing rows lack MediaStore generation data, so their saved done/skipped
            // per-core-tech states are marked stale to be re-verified once.
            DatabaseMigrationGuard.ensureCoreSchema(db);
            // The timestamp is bound as an argument. Only done and skipped rows are marked stale;
            // pending or failed state is left alone.
            db.execSQL(
                    "UPDATE core_tech_analysis_state SET state = 'stale', updated_at = ? WHERE state IN ('done','skipped')",
                    new Object[]{System.currentTimeMillis()}
            );
            DatabaseMigrationGuard.recordAudit(db, "v3_6_5_adaptive_parallel_core_tech", "ok", "MediaStore generation signatures and adaptive parallel lanes enabled; existing per-tech state verified once");
        }

        if (oldVersion < 19) {
            // Similarity Turbo: add visual fingerprints and candidate groups, and request
            // a refresh of the embedding core tech.
            createSimilarityTables(db);
            // Marks every embedding row stale, whatever its current state.
            db.execSQL(
                    "UPDATE core_tech_analysis_state SET state = 'stale', updated_at = ? WHERE tech_type = ?",
                    new Object[]{System.currentTimeMillis(), TECH_EMBEDDING}
            );
            DatabaseMigrationGuard.recordAudit(db, "v3_8_22_similarity_turbo", "ok", "Similarity Turbo fingerprints and candidate clusters enabled; embedding core refresh requested");
        }

        if (oldVersion < 20) {
            // WAL/PRAGMA is applied in onOpen(); search tables are rebuilt at the end of the upgrade.
            DatabaseSearchTuner.ensureSearchSchema(db);
            DatabaseMigrationGuard.recordAudit(db, "v3_8_23_database_search_commit_engine", "ok", "WAL pragmas, ranked FTS5 when available, FTS4 fallback, and delayed search optimize enabled");
        }

        if (oldVersion < 21) {
            // No destructive schema change.
            DatabaseSearchTuner.ensureSearchSchema(db);
            DatabaseMigrationGuard.recordAudit(db, "v3_8_24_query_intelligence_recall_ranking", "ok", "Query intent detection, source-aware scoring, evidence explanations, and date-aware Explore search enabled");
        }

        if (oldVersion < 22) {
            // Ensure the search schema is ready.
            DatabaseSearchTuner.ensureSearchSchema(db);
            DatabaseMigrationGuard.recordAudit(db, "v3_8_25_recall_ux_guided_search", "ok", "Guided search UI, evidence cards, smarter empty states, and quiet FTS5 fallback cache enabled");
        }

        if (oldVersion < 23) {
            // Memory Graph + Auto Collections: only creates local database tables for derived data.
            createMemoryGraphTables(db);
            DatabaseMigrationGuard.recordAudit(db, "v3_8_26_memory_graph_auto_collections", "ok", "Memory Graph tables, auto collections, and local relation edges enabled");
        }

        if (oldVersion < 24) {
            // Collection actions: pinned/manual order, user titles, hidden collections,
            // and graph dirty state.
            createMemoryGraphTables(db);
            markMemoryGraphDirtyLocked(db, "v3.8.27 collection actions and refresh engine upgrade");
            DatabaseMigrationGuard.recordAudit(db, "v3_8_27_collection_actions_graph_refresh", "ok", "Collection actions, pinned/hidden/user titles, graph dirty state, and related-memory refresh enabled");
        }

        // These final steps run after any upgrade, whatever the old version was. FTS is rebuilt
        // only after the schema and indexes exist, and optimize runs last on the rebuilt tables.
        DatabaseMigrationGuard.ensureCoreSchema(db);
        DatabaseSearchTuner.ensureSearchSchema(db);
        createIndexes(db);
        rebuildAllFts(db);
        DatabaseSearchTuner.optimizeSearchTables(db);
    }

    /**
     * One shared timestamp is used for every queue row this call inserts.
     */
    private void enablePhotoTextRecall(SQLiteDatabase db) {
        long now = System.currentTimeMillis();

        // Resets ocr_indexed_at too, so flipped rows carry no prior OCR timestamp.
        db.execSQL(
                "UPDATE items " +
                        "SET ocr_status = 'pending', ocr_indexed_at = 0 " +
                        "WHERE mime_type LIKE 'image/%' " +
                        "AND (ocr_status IS NULL OR ocr_status = '' OR ocr_status = 'not_needed')"
        );

        // Runs after the UPDATE, so images just moved to pending are queued too. Done images are
        // excluded, and OR IGNORE skips rows that hit a unique constraint on analyze_queue.
        db.execSQL(
                "INSERT OR IGNORE INTO analyze_queue(item_id, task_type, state, attempts, last_error, updated_at) " +
                        "SELECT id, 'ocr', 'pending', 0, '', ? FROM items " +
                        "WHERE mime_type LIKE 'image/%' " +
                        "AND (ocr_status IS NULL OR ocr_status = '' OR ocr_status = 'pending' OR ocr_status = 'processing' OR ocr_status = 'failed')",
                new Object[]{now}
        );
    }

    /**
     * An image MIME type, matched case-insensitively, is required. Null items, null MIME types and
     * local text memories return false.
     */
    private boolean itemNeedsVision(MemoryItem item) {
        if (item == null || item.mimeType == null) {
            return false;
        }
        String mime = item.mimeType.toLowerCase(Locale.US);
        if (!mime.startsWith("image/")) {
            return false;
        }
        if (item.isLocalTextMemory()) {
            return false;
        }
        return true;
    }

    /**
     * A null MIME type falls back to the file name. A name like "Scan.PDF" with no MIME type still
     * matches after lowercasing. Local text memories never qualify.
     */
    private boolean itemNeedsTextAnalysis(MemoryItem item) {
        if (item == null || item.isLocalTextMemory()) {
            return false;
        }
        String mime = item.mimeType == null ? "" : item.mimeType.toLowerCase(Locale.US);
        String name = item.displayName == null ? "" : item.displayName.toLowerCase(Locale.US);
        return mime.startsWith("image/")
                || mime.equals("application/pdf")
                || mime.startsWith("text/")
                || name.endsWith(".pdf")
                || name.endsWith(".txt")
                || name.endsWith(".md")
                || name.endsWith(".csv");
    }

    private void createVisualTables(SQLiteDatabase db) {
        // The unique key includes source, so the same label from two sources is kept as two rows.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS visual_labels (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "item_id INTEGER NOT NULL," +
                        "label TEXT NOT NULL," +
                        "normalized_label TEXT NOT NULL," +
                        "confidence REAL DEFAULT 0," +
                        "source TEXT DEFAULT 'mlkit'," +
                        "created_at INTEGER DEFAULT 0," +
                        "UNIQUE(item_id, normalized_label, source)" +
                        ")"
        );
    }


    private void createTrainingTables(SQLiteDatabase db) {
        // These rows improve search/ranking by remembering user labels, favorites and false matches.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS user_labels (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "item_id INTEGER NOT NULL," +
                        "label TEXT NOT NULL," +
                        "normalized_label TEXT NOT NULL," +
                        "is_negative INTEGER DEFAULT 0," +
                        "created_at INTEGER DEFAULT 0," +
                        "UNIQUE(item_id, normalized_label, is_negative)" +
                        ")"
        );

        // item_id is the primary key, so each item has at most one feedback row.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS memory_feedback (" +
                        "item_id INTEGER PRIMARY KEY," +
                        "favorite INTEGER DEFAULT 0," +
                        "boost INTEGER DEFAULT 0," +
                        "hidden_global INTEGER DEFAULT 0," +
                        "updated_at INTEGER DEFAULT 0" +
                        ")"
        );

        // One row per item and normalized query; a repeat insert of the same pair violates the
        // unique key.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS query_feedback (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "item_id INTEGER NOT NULL," +
                        "normalized_query TEXT NOT NULL," +
                        "not_this INTEGER DEFAULT 0," +
                        "hide_weak INTEGER DEFAULT 0," +
                        "created_at INTEGER DEFAULT 0," +
                        "UNIQUE(item_id, normalized_query)" +
                        ")"
        );
    }


    private void createSimilarityTables(SQLiteDatabase db) {
        // On-device image vectors used for search/sort-by-similarity.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS image_embeddings (" +
                        "item_id INTEGER PRIMARY KEY," +
                        "vector TEXT NOT NULL," +
                        "dimension INTEGER DEFAULT 0," +
                        "provider TEXT DEFAULT 'local-histogram'," +
                        "model TEXT DEFAULT 'echo-color-luma-64-v1'," +
                        "updated_at INTEGER DEFAULT 0" +
                        ")"
        );

        // Lightweight local fingerprints for duplicate detection: dHash, color, luma and image shape.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS image_fingerprints (" +
                        "item_id INTEGER PRIMARY KEY," +
                        "dhash_hex TEXT DEFAULT ''," +
                        "dhash_prefix TEXT DEFAULT ''," +
                        "color_key TEXT DEFAULT ''," +
                        "luma_key TEXT DEFAULT ''," +
                        "width INTEGER DEFAULT 0," +
                        "height INTEGER DEFAULT 0," +
                        "brightness REAL DEFAULT 0," +
                        "contrast REAL DEFAULT 0," +
                        "provider TEXT DEFAULT 'echo-similarity-turbo'," +
                        "model TEXT DEFAULT 'dhash-color-luma-v1'," +
                        "updated_at INTEGER DEFAULT 0" +
                        ")"
        );

        // Persistent duplicate / variant candidate groups.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS similarity_groups (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "item_id INTEGER NOT NULL," +
                        "group_key TEXT NOT NULL," +
                        "group_type TEXT DEFAULT 'visual'," +
                        "confidence REAL DEFAULT 0," +
                        "updated_at INTEGER DEFAULT 0," +
                        "UNIQUE(item_id, group_key, group_type)" +
                        ")"
        );
    }

    private void createMemoryGraphTables(SQLiteDatabase db) {
        // Memory Graph + Auto Collections, with manual overrides and graph dirty tracking.
        // These tables are derived local data only.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS memory_collections (" +
                        "id TEXT PRIMARY KEY," +
                        "title TEXT NOT NULL," +
                        "subtitle TEXT DEFAULT ''," +
                        "query TEXT DEFAULT ''," +
                        "lens TEXT DEFAULT ''," +
                        "reason TEXT DEFAULT ''," +
                        "user_title TEXT DEFAULT ''," +
                        "pinned INTEGER DEFAULT 0," +
                        "hidden INTEGER DEFAULT 0," +
                        "important INTEGER DEFAULT 0," +
                        "manual_rank INTEGER DEFAULT 0," +
                        "auto_generated INTEGER DEFAULT 1," +
                        "sort_order INTEGER DEFAULT 0," +
                        "item_count INTEGER DEFAULT 0," +
                        "last_refreshed_at INTEGER DEFAULT 0," +
                        "updated_at INTEGER DEFAULT 0" +
                        ")"
        );
        // CREATE TABLE IF NOT EXISTS does not alter an existing memory_collections table, so each
        // newer column is added on its own to cover tables created with fewer columns.
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "user_title", "TEXT DEFAULT ''");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "pinned", "INTEGER DEFAULT 0");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "hidden", "INTEGER DEFAULT 0");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "important", "INTEGER DEFAULT 0");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "manual_rank", "INTEGER DEFAULT 0");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "last_refreshed_at", "INTEGER DEFAULT 0");
        // The composite key keeps an item in a given collection at most once.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS memory_collection_items (" +
                        "collection_id TEXT NOT NULL," +
                        "item_id INTEGER NOT NULL," +
                        "score INTEGER DEFAULT 0," +
                        "reason TEXT DEFAULT ''," +
                        "anchor TEXT DEFAULT ''," +
                        "updated_at INTEGER DEFAULT 0," +
                        "PRIMARY KEY(collection_id, item_id)" +
                        ")"
        );
        // One edge per direction and type. A to B and B to A are separate rows.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS memory_graph_edges (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "from_item_id INTEGER NOT NULL," +
                        "to_item_id INTEGER NOT NULL," +
                        "edge_type TEXT NOT NULL," +
                        "weight REAL DEFAULT 0," +
                        "reason TEXT DEFAULT ''," +
                        "updated_at INTEGER DEFAULT 0," +
                        "UNIQUE(from_item_id, to_item_id, edge_type)" +
                        ")"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS memory_graph_state (" +
                        "key TEXT PRIMARY KEY," +
                        "value TEXT DEFAULT ''," +
                        "updated_at INTEGER DEFAULT 0" +
                        ")"
        );
    }

    private void addColumnSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception ignored) {
        }
    }
}
