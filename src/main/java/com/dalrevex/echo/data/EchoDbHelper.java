/*
 * Keeps the on-device SQLite store behind media memories: item rows, their full-text search rows,
 * per-technique analysis state and work queue, user feedback, similarity fingerprints, and auto
 * collections with graph edges. Scans feed upsertItems, which writes item rows and pending
 * statuses. Analysis workers take candidates from the queue readers, mark them processing, and
 * pass results to the update methods; those rebuild the item's search row, record the technique as
 * done and flag the memory graph dirty. searchInternal merges candidates from several indexes,
 * adds evidence and feedback to them, and ranks them. A process-wide dirty flag and
 * rebuildAnalyzeQueue's fixed pass order connect the parts.
 */
package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.graph.MemoryGraphEngine;
import com.dalrevex.echo.model.MemoryCollection;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.RecallQueryProfile;
import com.dalrevex.echo.search.RecallRankingEngine;
import com.dalrevex.echo.search.VisualBrain;
import com.dalrevex.echo.similarity.LocalImageSimilarityEngine;
import com.dalrevex.echo.similarity.SimilarityFingerprint;
import com.dalrevex.echo.vision.EdgeVisionAnalyzer;
import com.dalrevex.echo.vision.EdgeVisionModelRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One instance owns one SQLite database. Write methods that touch several tables wrap them in a
 * transaction. Helper calls made inside that transaction reach the same database object through
 * getWritableDatabase, so their writes commit or roll back together with it.
 */
public class EchoDbHelper extends SQLiteOpenHelper {

    private static final String TAG_DB = "EchoDb";
    private static final String TAG_SEARCH = "EchoSearch";

    private static final String DB_NAME = "echo_memory.db";
    /**
     * Stored version that triggers onUpgrade; the last step there is gated on oldVersion < 25, so
     * raising this number needs a matching new step.
     */
    private static final int DB_VERSION = 25;
    /**
     * Per-technique analyzer versions, stored in core_tech_analysis_state.analyzer_version through
     * currentAnalyzerVersion. Raising one makes markStaleCoreTechState mark that technique's rows
     * stale, and queuePendingForTech then queues the work again on the next rebuildAnalyzeQueue.
     * Each value is compared on its own, so raising only EMBEDDING_ANALYZER_VERSION re-queues only
     * embedding work.
     */
    private static final int VISUAL_ANALYZER_VERSION = 371;
    private static final int OBJECT_ANALYZER_VERSION = 371;
    private static final int OCR_ANALYZER_VERSION = 371;
    private static final int CUSTOM_ANALYZER_VERSION = 371;
    private static final int EMBEDDING_ANALYZER_VERSION = 372;
    /**
     * Stamped into items.analysis_revision by updateVisionResult. bootstrapCoreTechState counts a
     * visual result as done only when analysis_revision >= 250, the same number written there as a
     * literal. rebuildVisualIndex resets the column to 0.
     */
    public static final int ANALYSIS_REVISION = 250;

    /**
     * Retry cap for analyze_queue rows. The retry filters and the failure report in this class
     * write the same limit as the literal 3: attempts < 3 is retryable, and attempts >= 3 needs
     * review.
     */
    public static final int ANALYZE_MAX_RETRY_ATTEMPTS = 3;

    /**
     * Technique names stored in the tech_type and task_type columns. Most queries here spell the
     * same strings as literals, so a rename has to cover both the constants and the literals.
     */
    public static final String TECH_OCR = "ocr";
    public static final String TECH_VISUAL = "visual";
    public static final String TECH_OBJECT = "object";
    public static final String TECH_CUSTOM = "custom";
    public static final String TECH_EMBEDDING = "embedding";

    // Identity of a file version; any change means earlier analysis may be stale.
    private static final String FILE_SIGNATURE_SQL = "COALESCE(media_id,'') || '|' || COALESCE(uri,'') || '|' || COALESCE(display_name,'') || '|' || COALESCE(mime_type,'') || '|' || COALESCE(size_bytes,0) || '|' || COALESCE(date_modified,0) || '|' || COALESCE(date_added,0) || '|' || COALESCE(generation_added,0) || '|' || COALESCE(generation_modified,0) || '|' || COALESCE(source_type,'')";

    /**
     * Status values for items.ocr_status and items.vision_status. A pending row is picked up,
     * processing marks work in flight, done or failed records the outcome, and not_needed keeps an
     * item out of that pipeline. The vision constants reuse the OCR strings for done and failed,
     * so both columns share those spellings. done_empty is used only for vision and means the
     * analysis ran but found no labels.
     */
    public static final String OCR_NOT_NEEDED = "not_needed";
    public static final String OCR_PENDING = "pending";
    public static final String OCR_PROCESSING = "processing";
    public static final String OCR_DONE = "done";
    public static final String OCR_FAILED = "failed";
    public static final String VISION_NOT_NEEDED = "not_needed";
    public static final String VISION_PENDING = "pending";
    public static final String VISION_PROCESSING = "processing";
    public static final String VISION_DONE = OCR_DONE;
    public static final String VISION_DONE_EMPTY = "done_empty";
    public static final String VISION_FAILED = OCR_FAILED;
    /**
     * Process-wide cache of the memory graph's dirty flag, shared by every helper instance. Once
     * it is true, markMemoryGraphDirtyLocked returns without writing, so only the first reason
     * after a refresh is stored. markMemoryGraphCleanLocked sets it back to false after a full
     * rebuild.
     */
    private static volatile boolean memoryGraphDirtyCached = false;
    /**
     * The application context, or null when the constructor got null. It is passed to
     * SmartAnalyzeQueueController and EdgeVisionModelRegistry to read which techniques are enabled
     * and which model assets exist.
     */
    private final Context appContext;

    public EchoDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The application context is kept rather than the caller's context, so the helper does not
        // keep a shorter-lived context alive.
        appContext = context != null ? context.getApplicationContext() : null;
        // Write-ahead logging lets reads go ahead while a write transaction is open, for example a
        // search while analysis results are being written.
        setWriteAheadLoggingEnabled(true);
    }


    /**
     * Runs each time the database opens, after onCreate or onUpgrade if either ran. The repair
     * steps write, so they are skipped when the database is opened read-only. The schema guards
     * run before the FTS check because that check queries items, items_fts and items_fts5.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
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

    /**
     * Called from onOpen, so a damaged or partly filled search index is repaired when the database
     * opens rather than during a search. Each rebuild is followed by an audit row that names the
     * index that was repaired.
     */
    private void ensureFtsIntegrity(SQLiteDatabase db) {
        // FTS tables are derived search indexes. Rebuild if the FTS4 row count differs from
        // items or it contains duplicate rows, and if FTS5 covers less than half of the items.
        Cursor c = db.rawQuery(
                "SELECT (SELECT COUNT(*) FROM items), " +
                        "(SELECT COUNT(*) FROM items_fts), " +
                        "(SELECT COUNT(*) FROM (SELECT item_id FROM items_fts GROUP BY item_id HAVING COUNT(*) > 1))",
                null);
        try {
            if (c.moveToFirst()) {
                int itemCount = c.getInt(0);
                int ftsCount = c.getInt(1);
                // duplicateGroups counts item ids that have more than one FTS4 row. Take 10 items
                // and 10 FTS rows where one item appears twice and another not at all: itemCount
                // equals ftsCount, but duplicateGroups is 1, so the rebuild still runs.
                int duplicateGroups = c.getInt(2);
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
            // Math.max keeps the threshold at 1 or more. With 10 items the threshold is 5, so 4
            // FTS5 rows trigger a rebuild and 5 do not. An empty items table never triggers it.
            if (itemCount > 0 && fts5Count < Math.max(1, itemCount / 2)) {
                rebuildAllFts(db);
                DatabaseMigrationGuard.recordAudit(db, "fts5_repair", "ok", "Rebuilt ranked FTS5 search rows");
            }
        }
    }

    /**
     * Runs only when the database file has no schema yet. Existing databases go through onUpgrade
     * instead, and onOpen then runs the same schema guards again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // media_id is UNIQUE, so one media entry maps to at most one row. upsertItems looks rows
        // up by media_id, and insertManualMemory replaces on it. The column defaults here match
        // the defaults the upgrade steps give when they add the same columns.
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

        // FTS4 search index. item_id is stored but not tokenized, and search_text holds the text
        // built by buildSearchText. fts4Search joins back to items through item_id.
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS items_fts USING fts4(item_id UNINDEXED,search_text)");

        DatabaseSearchTuner.ensureSearchSchema(db);

        // Media ids the user deleted with markExcluded set. upsertItems skips them, so a rescan
        // does not add them back. clear() empties this table.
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

        // The core schema guard runs after the tables above and before createIndexes.
        // createIndexes also indexes object_detections, model_performance_log and
        // image_analysis_quality, which this class never creates itself, and CREATE INDEX fails
        // when its table is absent.
        DatabaseMigrationGuard.ensureCoreSchema(db);
        createIndexes(db);
    }

    /**
     * Each step is gated on oldVersion alone, so a database several versions behind runs every
     * later step in order. For example, oldVersion 22 runs the < 23, < 24 and < 25 steps and then
     * the shared tail. Where the thresholds skip a number, a version in the gap is handled by the
     * next gate up.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // addColumnSafely discards the error SQLite raises when the column already exists, so
            // this step can run on a table that already has some of these columns.
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN ocr_text TEXT DEFAULT ''");
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN ocr_status TEXT DEFAULT 'not_needed'");
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN ocr_indexed_at INTEGER DEFAULT 0");
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN smart_category TEXT DEFAULT 'Photo'");
            addColumnSafely(db, "ALTER TABLE items ADD COLUMN smart_tags TEXT DEFAULT ''");

            // Fills in empty statuses only. Screenshots become pending for OCR and everything else
            // becomes not_needed; rows that already have a status keep it.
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

        if (oldVersion < 4) {
            // Queues OCR for PDFs, text files and images whose status is empty or not_needed. Rows
            // that are done, failed or processing are left as they are.
            db.execSQL(
                    "UPDATE items " +
                            "SET ocr_status = 'pending' " +
                            "WHERE (mime_type = 'application/pdf' OR mime_type LIKE 'text/%' OR mime_type LIKE 'image/%') " +
                            "AND (ocr_status IS NULL OR ocr_status = '' OR ocr_status = 'not_needed')"
            );
        }

        if (oldVersion < 5) {
            // Same statement as in onCreate. IF NOT EXISTS makes it do nothing when the table is
            // already present.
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
            // Turns the smart_tags text of items whose vision_status is done into visual_labels
            // rows under source 'legacy'. See rebuildVisualLabelsFromSmartTags for how the text is
            // split.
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
            // Every image whose OCR status is empty or not_needed becomes pending, including
            // ordinary camera photos that the < 6 step had set to not_needed.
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
            // Marks embedding state stale for every item, whatever its current state. The next
            // rebuildAnalyzeQueue then queues embedding again for all images, as long as the
            // embedding technique is enabled.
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
            // Writes the dirty state directly; the cached flag starts false in a fresh process, so
            // the write happens. The next refresh check sees dirty = 1 and rebuilds the
            // collections.
            markMemoryGraphDirtyLocked(db, "v3.8.27 collection actions and refresh engine upgrade");
            DatabaseMigrationGuard.recordAudit(db, "v3_8_27_collection_actions_graph_refresh", "ok", "Collection actions, pinned/hidden/user titles, graph dirty state, and related-memory refresh enabled");
        }

        if (oldVersion < 25) {
            // The old FTS5 table read its text from items, so deletes after an item changed left
            // stale tokens; the steps below create it again with its own copy and refill it.
            db.execSQL("DROP TABLE IF EXISTS items_fts5");
        }

        // The tail runs on every upgrade, whatever oldVersion was. The schema guards recreate what
        // the steps above dropped, including items_fts5 after the < 25 step, and the indexes are
        // ensured. rebuildAllFts then refills both search tables from items before they are
        // optimized.
        DatabaseMigrationGuard.ensureCoreSchema(db);
        DatabaseSearchTuner.ensureSearchSchema(db);
        createIndexes(db);
        rebuildAllFts(db);
        DatabaseSearchTuner.optimizeSearchTables(db);
    }

    /**
     * The UPDATE must run first: it turns empty and not_needed image rows into pending, and only
     * then does the INSERT's status filter select them. INSERT OR IGNORE leaves any existing queue
     * row that conflicts untouched, so earlier attempts and states survive.
     */
    private void enablePhotoTextRecall(SQLiteDatabase db) {
        long now = System.currentTimeMillis();

        db.execSQL(
                "UPDATE items " +
                        "SET ocr_status = 'pending', ocr_indexed_at = 0 " +
                        "WHERE mime_type LIKE 'image/%' " +
                        "AND (ocr_status IS NULL OR ocr_status = '' OR ocr_status = 'not_needed')"
        );

        db.execSQL(
                "INSERT OR IGNORE INTO analyze_queue(item_id, task_type, state, attempts, last_error, updated_at) " +
                        "SELECT id, 'ocr', 'pending', 0, '', ? FROM items " +
                        "WHERE mime_type LIKE 'image/%' " +
                        "AND (ocr_status IS NULL OR ocr_status = '' OR ocr_status = 'pending' OR ocr_status = 'processing' OR ocr_status = 'failed')",
                new Object[]{now}
        );
    }

    /**
     * True only for image MIME types, compared case-insensitively, and never for local text
     * memories. A null item or a null MIME type gives false. For example, image/PNG gives true and
     * application/pdf gives false. The answer decides whether vision_status starts as pending or
     * not_needed.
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
     * Text analysis covers images, PDFs and text MIME types. It also covers files whose lowercased
     * name ends in .pdf, .txt, .md or .csv when the MIME type says otherwise; for example,
     * application/octet-stream named Notes.MD qualifies. Local text memories and a null item never
     * qualify.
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
        // The UNIQUE key (item_id, normalized_label, source) allows one row per label per source
        // on an item, so an mlkit 'cat' and a user 'cat' are separate rows. A CONFLICT_REPLACE
        // insert of the same triple overwrites the earlier confidence.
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


    /**
     * is_negative is part of the user_labels unique key, so a positive and a negative row for the
     * same label can both exist. removeUserTag deletes the positive one and inserts the negative
     * one.
     */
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

        // One row per item, with item_id as the key. setFavorite and boostResult insert a zero row
        // first and then update only their own column, so the other values in the row are kept.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS memory_feedback (" +
                        "item_id INTEGER PRIMARY KEY," +
                        "favorite INTEGER DEFAULT 0," +
                        "boost INTEGER DEFAULT 0," +
                        "hidden_global INTEGER DEFAULT 0," +
                        "updated_at INTEGER DEFAULT 0" +
                        ")"
        );

        // One row per item and normalized query. upsertQueryFeedback only ever sets not_this and
        // hide_weak to 1.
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


    /**
     * image_embeddings and image_fingerprints are keyed by item_id, so each item has at most one
     * of each and the upserts replace it. vector holds the text form from
     * LocalImageSimilarityEngine.serialize. similarity_groups allows one row per item, key and
     * type; replaceSimilarityGroupsForFingerprint rewrites only the dhash, color and luma types.
     */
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

    /**
     * memory_collections.id is the definition id from MemoryGraphEngine, so each rebuild updates
     * the same row. user_title, pinned, hidden, important and manual_rank hold user actions that
     * insertAutoCollectionLocked never writes, which is how they survive a refresh.
     */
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
        // CREATE TABLE IF NOT EXISTS does not change a table that already exists, so these calls
        // add the columns listed above to an existing copy of the table that lacks them.
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "user_title", "TEXT DEFAULT ''");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "pinned", "INTEGER DEFAULT 0");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "hidden", "INTEGER DEFAULT 0");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "important", "INTEGER DEFAULT 0");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "manual_rank", "INTEGER DEFAULT 0");
        DatabaseMigrationGuard.addColumnIfMissing(db, "memory_collections", "last_refreshed_at", "INTEGER DEFAULT 0");
        // The (collection_id, item_id) key makes the INSERT OR REPLACE in
        // insertAutoCollectionLocked overwrite an item's score and reason instead of adding a
        // second membership.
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
        // The unique key on (from, to, type) lets INSERT OR IGNORE in buildSimilarityEdgesLocked
        // skip pairs that are already linked. Edges are written with from < to, and readers query
        // both directions.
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
        // Key-value store for graph bookkeeping: dirty, dirty_reason, dirty_at, last_refresh_at
        // and last_memberships, all written through upsertMemoryGraphStateLocked.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS memory_graph_state (" +
                        "key TEXT PRIMARY KEY," +
                        "value TEXT DEFAULT ''," +
                        "updated_at INTEGER DEFAULT 0" +
                        ")"
        );
    }

    /**
     * Runs one ALTER TABLE and discards any exception. A column that already exists is skipped
     * without an error, and any other error is discarded too.
     */
    private void addColumnSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception ignored) {
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so the method can run again on create, on every upgrade
     * and before each graph rebuild without failing. Some composite indexes match query shapes
     * used here: (is_screenshot, date_modified DESC) serves screenshot timelines, and the
     * memory_collections indexes follow the ORDER BY columns of the collection readers.
     */
    private void createIndexes(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_date_modified ON items(date_modified DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_generation ON items(generation_modified, generation_added)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_source_type ON items(source_type)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_screenshot ON items(is_screenshot)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_screenshot_date ON items(is_screenshot, date_modified DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_ocr_status ON items(ocr_status)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_category ON items(smart_category)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_vision_status ON items(vision_status)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_visual_labels_item ON visual_labels(item_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_visual_labels_label ON visual_labels(normalized_label)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_visual_labels_confidence ON visual_labels(confidence DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_user_labels_item ON user_labels(item_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_user_labels_label ON user_labels(normalized_label)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_feedback_boost ON memory_feedback(boost DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_query_feedback_query ON query_feedback(normalized_query)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_embeddings_provider ON image_embeddings(provider)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_image_fingerprints_color ON image_fingerprints(color_key, luma_key)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_image_fingerprints_dhash ON image_fingerprints(dhash_prefix)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_image_fingerprints_updated ON image_fingerprints(updated_at DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_similarity_groups_key ON similarity_groups(group_key)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_memory_collections_order ON memory_collections(auto_generated, hidden, pinned DESC, important DESC, item_count DESC, sort_order)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_memory_collections_actions ON memory_collections(hidden, pinned DESC, important DESC, manual_rank DESC, item_count DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_memory_collection_items_collection ON memory_collection_items(collection_id, score DESC, item_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_memory_collection_items_item ON memory_collection_items(item_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_memory_graph_edges_from ON memory_graph_edges(from_item_id, edge_type, weight DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_memory_graph_edges_to ON memory_graph_edges(to_item_id, edge_type, weight DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_object_detections_item ON object_detections(item_id, normalized_label, confidence DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_model_perf_model ON model_performance_log(model_name, created_at DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_quality_item ON image_analysis_quality(item_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_mime_date ON items(mime_type, date_modified DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_status_queue ON items(ocr_status, vision_status)");
    }

    /**
     * Writes all items in one transaction, so a failure leaves none of the batch applied. Each
     * item is matched by media_id. A new item is inserted with fresh analysis statuses; an
     * existing one gets its metadata refreshed and, if the file changed, its analysis reset. The
     * graph is flagged dirty only after the transaction ends.
     */
    public void upsertItems(List<MemoryItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Loaded once per batch; each item is then checked against it by media_id.
            Set<String> excluded = loadExcludedMediaIds(db);
            for (MemoryItem item : items) {
                if (excluded.contains(item.mediaId)) continue;
                long existingId = findItemId(db, item.mediaId);
                // The stored row is read before the update so the change test below compares the
                // old values with the new ones.
                MemoryItem existing = existingId == -1 ? null : getItemById(db, existingId);
                ContentValues values = new ContentValues();
                values.put("media_id", item.mediaId);
                values.put("uri", item.uri);
                values.put("display_name", item.displayName);
                values.put("bucket_name", item.bucketName);
                values.put("mime_type", item.mimeType);
                values.put("size_bytes", item.sizeBytes);
                values.put("date_added", item.dateAdded);
                values.put("date_modified", item.dateModified);
                values.put("generation_added", item.generationAdded);
                values.put("generation_modified", item.generationModified);
                values.put("source_type", item.sourceType);
                values.put("is_screenshot", item.screenshot ? 1 : 0);
                // indexed_at is rewritten on every upsert, and refreshMemoryGraphIfStale treats
                // that time as new evidence.
                values.put("indexed_at", System.currentTimeMillis());
                long id;
                if (existingId == -1) {
                    values.put("ocr_text", "");
                    // The starting statuses come from tests that mirror the scope used by
                    // rebuildAnalyzeQueue. A new image starts pending for both OCR and vision,
                    // while an audio file, for example, starts not_needed for both.
                    values.put("ocr_status", itemNeedsTextAnalysis(item) ? "pending" : "not_needed");
                    values.put("ocr_indexed_at", 0L);
                    // Screenshots get the category Screenshot; other items get their source type,
                    // or Photo when the source type is blank.
                    values.put("smart_category", item.screenshot ? "Screenshot" : safe(item.sourceType, "Photo"));
                    values.put("smart_tags", inferMetadataTags(item));
                    values.put("visual_tags", "");
                    values.put("classifier_tags", "");
                    values.put("vision_status", itemNeedsVision(item) ? "pending" : "not_needed");
                    values.put("vision_indexed_at", 0L);
                    values.put("analysis_revision", 0);
                    // CONFLICT_IGNORE returns -1 when another row already holds this media_id, and
                    // the FTS step below is then skipped for this item.
                    id = db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                } else {
                    // A change in modified date, size or either generation counts as a new file
                    // version. For example, the same media_id stored at size 1000 and scanned at
                    // 1200 resets analysis. A rename alone does not reset it here, although the
                    // display name is part of the file signature that rebuildAnalyzeQueue
                    // compares.
                    boolean changed = existing != null && (existing.dateModified != item.dateModified
                            || existing.sizeBytes != item.sizeBytes
                            || existing.generationAdded != item.generationAdded
                            || existing.generationModified != item.generationModified);
                    id = existingId;
                    if (changed) {
                        // Marks every technique stale and every queue row of the item pending
                        // before the statuses below are reset.
                        markCoreTechStaleForItem(db, id);
                        values.put("smart_category", item.screenshot ? "Screenshot" : safe(item.sourceType, "Photo"));
                        values.put("smart_tags", inferMetadataTags(item));
                        // The OCR text is cleared only when the item still needs text analysis;
                        // otherwise the old text and status stay.
                        if (itemNeedsTextAnalysis(item)) {
                            values.put("ocr_text", "");
                            values.put("ocr_status", "pending");
                            values.put("ocr_indexed_at", 0L);
                        }
                        if (itemNeedsVision(item)) {
                            values.put("vision_status", "pending");
                            values.put("vision_indexed_at", 0L);
                        }
                    }
                    // Columns not put into values keep what is stored, so an unchanged item keeps
                    // its OCR text, tags and statuses.
                    db.update("items", values, "id = ?", new String[]{String.valueOf(id)});
                    // Ensure existing items get OCR status set
                    ensureOcrStatusForExistingItem(db, id, item);
                }
                // Runs after the row is written because rebuildFtsForItem reads the item back from
                // items.
                if (id > -1) rebuildFtsForItem(db, id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs outside the transaction. markMemoryGraphDirty opens the writable database again and
        // ensures the graph tables exist before it writes.
        markMemoryGraphDirty("media index changed");
    }

    /**
     * Removes items whose media image no longer exists. Only rows whose uri is a media images
     * content uri are considered; each one with a blank media_id or a media_id missing from
     * currentMediaIds is deleted together with all its evidence. For example, the set {5, 7}
     * against rows with media ids 5, 9 and blank deletes two rows and returns 2. A null set
     * returns 0 without reading anything; an empty set deletes every such row.
     */
    public int pruneMissingMediaIds(Set<String> currentMediaIds) {
        if (currentMediaIds == null) return 0;
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        List<Long> stale = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(
                "SELECT id, COALESCE(media_id,'') AS media_id FROM items WHERE uri LIKE 'content://media/%/images/media/%'",
                null)) {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int mediaIndex = cursor.getColumnIndexOrThrow("media_id");
            while (cursor.moveToNext()) {
                String mediaId = cursor.getString(mediaIndex);
                if (mediaId == null || mediaId.trim().isEmpty() || !currentMediaIds.contains(mediaId)) {
                    stale.add(cursor.getLong(idIndex));
                }
            }
        } catch (Throwable error) {
            // A failed read returns 0 before anything is deleted, so a partial list is never acted
            // on.
            Log.w(TAG_DB, "Missing media prune skipped: " + safe(error.getMessage(), "unknown"));
            return 0;
        }
        if (stale.isEmpty()) return 0;
        // Deletion runs in its own transaction after the cursor is closed, so either all the stale
        // items go or none do.
        db.beginTransaction();
        try {
            for (Long id : stale) {
                // A null id becomes -1, which deleteItemEvidenceLocked ignores.
                deleteItemEvidenceLocked(db, id == null ? -1 : id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The graph state and the index event are written after the transaction commits.
        markMemoryGraphDirtyLocked(db, "deleted media pruned");
        DatabaseMigrationGuard.recordIndexEvent(
                db,
                "media_prune",
                "ok",
                "Removed " + stale.size() + " deleted MediaStore image(s)");
        return stale.size();
    }

    /**
     * Deletes one item and every row keyed to it, including its FTS rows through
     * DatabaseSearchTuner.deleteItem and graph edges at either end. The item row itself goes last.
     * This method opens no transaction; callers wrap it in one so that a failure leaves the item
     * intact. Ids of zero or below are ignored.
     */
    private void deleteItemEvidenceLocked(SQLiteDatabase db, long itemId) {
        if (db == null || itemId <= 0) return;
        String[] args = { String.valueOf(itemId) };
        DatabaseSearchTuner.deleteItem(db, itemId);
        db.delete("visual_labels", "item_id = ?", args);
        db.delete("user_labels", "item_id = ?", args);
        db.delete("memory_feedback", "item_id = ?", args);
        db.delete("query_feedback", "item_id = ?", args);
        db.delete("image_embeddings", "item_id = ?", args);
        db.delete("image_fingerprints", "item_id = ?", args);
        db.delete("similarity_groups", "item_id = ?", args);
        db.delete("memory_collection_items", "item_id = ?", args);
        db.delete("memory_graph_edges", "from_item_id = ? OR to_item_id = ?",
                new String[] { String.valueOf(itemId), String.valueOf(itemId) });
        db.delete("object_detections", "item_id = ?", args);
        db.delete("image_analysis_quality", "item_id = ?", args);
        db.delete("echo_classifications", "item_id = ?", args);
        db.delete("core_tech_analysis_state", "item_id = ?", args);
        db.delete("analyze_queue", "item_id = ?", args);
        db.delete("preview_failures", "item_id = ?", args);
        db.delete("items", "id = ?", args);
        markMemoryGraphDirtyLocked(db, "memory item deleted");
    }

    /**
     * Only raises a status. An empty, blank or not_needed OCR status becomes pending when the
     * scanned item qualifies for text analysis, and a screenshot also gets the category
     * Screenshot. A status of done, failed, pending or processing is left alone.
     */
    private void ensureOcrStatusForExistingItem(SQLiteDatabase db, long itemId, MemoryItem latestMediaState) {
        Cursor cursor = db.rawQuery("SELECT ocr_status FROM items WHERE id = ? LIMIT 1",
                new String[]{String.valueOf(itemId)});
        try {
            if (cursor.moveToFirst()) {
                String status = cursor.getString(0);
                // If status is null, empty, or not_needed, set to pending
                if (status == null || status.trim().isEmpty() || "not_needed".equals(status)) {
                    if (itemNeedsTextAnalysis(latestMediaState)) {
                        ContentValues update = new ContentValues();
                        update.put("ocr_status", "pending");
                        if (latestMediaState != null && latestMediaState.screenshot) {
                            update.put("smart_category", "Screenshot");
                        }
                        db.update("items", update, "id = ?", new String[]{String.valueOf(itemId)});
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    public List<MemoryItem> search(String query, boolean screenshotsOnly, int limit) {
        return search(query, screenshotsOnly, limit, 0, 0);
    }

    public List<MemoryItem> search(String query, boolean screenshotsOnly, int limit, long dateFrom, long dateTo) {
        return searchInternal(query, screenshotsOnly, limit, dateFrom, dateTo, false);
    }

    /**
     * The debug variants keep items the user hid or marked not-this, with their flags set, so the
     * result can show why those items would be filtered.
     */
    public List<MemoryItem> searchDebug(String query, boolean screenshotsOnly, int limit) {
        return searchInternal(query, screenshotsOnly, limit, 0, 0, true);
    }

    public List<MemoryItem> searchDebug(String query, boolean screenshotsOnly, int limit, long dateFrom, long dateTo) {
        return searchInternal(query, screenshotsOnly, limit, dateFrom, dateTo, true);
    }

    /**
     * A blank query returns recent items, and a one-character query returns nothing. Anything
     * longer merges candidates from FTS, visual labels, evidence tables and LIKE matches, keyed by
     * item id. The merged items then get snippets, label, object and classifier matches and
     * feedback, are scored by RecallRankingEngine, and are sorted.
     */
    private List<MemoryItem> searchInternal(String query, boolean screenshotsOnly, int limit,
            long dateFrom, long dateTo, boolean includeWeakMatches) {
        String normalized = query == null ? "" : query.trim();
        if (normalized.isEmpty()) {
            List<MemoryItem> recent = recent(screenshotsOnly, limit, dateFrom, dateTo);
            // An explicit date range labels the recent list as timeline recall; without a range
            // the items keep their default labels.
            boolean explicitTimeline = dateFrom > 0 || dateTo > 0;
            if (explicitTimeline) {
                for (MemoryItem item : recent) {
                    item.searchIntentLabel = "Timeline recall";
                    item.searchVerdict = item.searchIntentLabel;
                }
            }
            return recent;
        }
        if (normalized.length() < 2) return new ArrayList<>();

        RecallQueryProfile profile = RecallQueryProfile.from(normalized);
        // Each source may return more than the caller asked for, which leaves ranking room to
        // reorder. A limit of 20 gives max(20, min(360, 120)) = 120 candidates per source, a limit
        // of 100 gives 360, and a limit above 360 is used as it is.
        int candidateLimit = Math.max(limit, Math.min(360, limit * 6));
        // Insertion order is kept. A later source replaces an earlier copy of the same id without
        // moving it, and every copy is a fresh row read from items.
        Map<Long, MemoryItem> candidates = new LinkedHashMap<>();
        // toFtsQuery turns the text into prefix terms joined by OR. If no word has at least two
        // characters, the match string is empty and the FTS pass is skipped.
        String matchQuery = toFtsQuery(profile.candidateText.isEmpty() ? normalized : profile.candidateText);
        if (!matchQuery.trim().isEmpty()) {
            for (MemoryItem item : ftsSearch(matchQuery, screenshotsOnly, candidateLimit, dateFrom, dateTo)) {
                candidates.put(item.id, item);
            }
        }
        // Each source runs on the raw query and, when the profile's candidateText differs from it,
        // on that text too.
        for (MemoryItem item : visualLabelSearch(normalized, screenshotsOnly, candidateLimit, dateFrom, dateTo)) {
            candidates.put(item.id, item);
        }
        if (!profile.candidateText.equals(normalized)) {
            for (MemoryItem item : visualLabelSearch(profile.candidateText, screenshotsOnly, candidateLimit, dateFrom, dateTo)) {
                candidates.put(item.id, item);
            }
        }
        for (MemoryItem item : evidenceTableSearch(normalized, screenshotsOnly, candidateLimit, dateFrom, dateTo)) {
            candidates.put(item.id, item);
        }
        if (!profile.candidateText.equals(normalized)) {
            for (MemoryItem item : evidenceTableSearch(profile.candidateText, screenshotsOnly, candidateLimit, dateFrom, dateTo)) {
                candidates.put(item.id, item);
            }
        }
        for (MemoryItem item : fallbackLikeSearch(normalized, screenshotsOnly, candidateLimit, dateFrom, dateTo)) {
            candidates.put(item.id, item);
        }
        if (!profile.candidateText.equals(normalized)) {
            for (MemoryItem item : fallbackLikeSearch(profile.candidateText, screenshotsOnly, candidateLimit, dateFrom, dateTo)) {
                candidates.put(item.id, item);
            }
        }

        List<MemoryItem> result = new ArrayList<>(candidates.values());
        // Snippets come first because applyBestVisualMatches only fills a snippet that is still
        // empty.
        applySnippets(result, normalized);
        applyBestVisualMatches(result, normalized);
        applyObjectMatches(result, normalized);
        applyClassifierMatches(result, normalized);
        // In a normal search, hidden and not-this items are removed here; in a debug search they
        // stay, with their flags set.
        applyFeedbackState(result, normalized, !includeWeakMatches);
        boolean requiresVisual = profile.visualFirst;
        for (MemoryItem item : result) {
            RecallRankingEngine.apply(item, profile);
            // Only visual-first profiles can flag an item as weak: one with no strong visual
            // signal, no OCR score and no filename or folder score. This step only sets the flag;
            // nothing here acts on it.
            item.filteredAsWeak = requiresVisual
                    && !item.hasStrongVisualSignal()
                    && item.ocrMatchScore <= 0
                    && item.filenameFolderScore <= 0;
            buildSearchDebugExplanation(item, normalized, profile);
        }
        // Highest final score first. Ties go to items that match the profile's source, then to the
        // newer file.
        result.sort((a, b) -> {
            int byRank = Integer.compare(b.searchFinalScore, a.searchFinalScore);
            if (byRank != 0) return byRank;
            int bySource = Boolean.compare(profile.sourceMatches(b), profile.sourceMatches(a));
            if (bySource != 0) return bySource;
            return Long.compare(b.dateModified, a.dateModified);
        });
        if (result.size() > limit) {
            Log.d(TAG_SEARCH, "search intent=" + profile.intent
                    + " candidates=" + candidates.size() + " returned=" + limit + " debug=" + includeWeakMatches);
            // A copy is returned so the caller does not get a view into result.
            return new ArrayList<>(result.subList(0, limit));
        }
        Log.d(TAG_SEARCH, "search intent=" + profile.intent
                + " candidates=" + candidates.size() + " returned=" + result.size() + " debug=" + includeWeakMatches);
        return result;
    }

    /**
     * FTS5 is tried first. An empty FTS5 result falls through to the unranked FTS4 search, whether
     * it came from no match, a missing table or an error.
     */
    private List<MemoryItem> ftsSearch(String matchQuery, boolean screenshotsOnly, int limit,
                                       long dateFrom, long dateTo) {
        List<MemoryItem> fts5 = fts5Search(matchQuery, screenshotsOnly, limit, dateFrom, dateTo);
        if (!fts5.isEmpty()) return fts5;
        return fts4Search(matchQuery, screenshotsOnly, limit, dateFrom, dateTo);
    }

    private List<MemoryItem> fts5Search(String matchQuery, boolean screenshotsOnly, int limit,
                                        long dateFrom, long dateTo) {
        SQLiteDatabase db = getReadableDatabase();
        if (!DatabaseSearchTuner.isFts5Ready(db)) return new ArrayList<>();
        try {
            // The join uses rowid = item id, so the FTS5 table's rows are keyed by item id.
            StringBuilder sql = new StringBuilder("SELECT i.* FROM items_fts5 f JOIN items i ON i.id = f.rowid WHERE items_fts5 MATCH ? ");
            List<String> args = new ArrayList<>();
            args.add(matchQuery);
            if (screenshotsOnly) sql.append("AND i.is_screenshot = 1 ");
            appendDateFilter(sql, args, "i.", dateFrom, dateTo);
            // bm25 gives lower values to better matches, so ascending order puts the best first.
            // The nine numbers weight the table's columns in order, and ties go to the newer file.
            sql.append("ORDER BY bm25(items_fts5, 4.0, 2.4, 0.5, 1.0, 2.2, 3.0, 3.2, 2.6, 1.4), i.date_modified DESC LIMIT ?");
            args.add(String.valueOf(limit));
            return mapQuery(sql.toString(), args.toArray(new String[0]));
        } catch (Throwable t) {
            Log.w(TAG_SEARCH, "FTS5 ranked search fallback: " + safe(t.getMessage(), "unknown"));
            return new ArrayList<>();
        }
    }

    private List<MemoryItem> fts4Search(String matchQuery, boolean screenshotsOnly, int limit,
                                        long dateFrom, long dateTo) {
        // FTS4 has no ranking here; matches are ordered newest first.
        StringBuilder sql = new StringBuilder("SELECT i.* FROM items i JOIN items_fts f ON i.id = f.item_id WHERE f.search_text MATCH ? ");
        List<String> args = new ArrayList<>();
        args.add(matchQuery);
        if (screenshotsOnly) sql.append("AND i.is_screenshot = 1 ");
        appendDateFilter(sql, args, "i.", dateFrom, dateTo);
        sql.append("ORDER BY i.date_modified DESC LIMIT ?");
        args.add(String.valueOf(limit));
        return mapQuery(sql.toString(), args.toArray(new String[0]));
    }

    public List<MemoryItem> recent(boolean screenshotsOnly, int limit) {
        return recent(screenshotsOnly, limit, 0, 0);
    }

    private List<MemoryItem> recent(boolean screenshotsOnly, int limit, long dateFrom, long dateTo) {
        // WHERE 1 = 1 lets every optional filter be appended with a leading AND.
        StringBuilder sql = new StringBuilder("SELECT * FROM items WHERE 1 = 1 ");
        List<String> args = new ArrayList<>();
        if (screenshotsOnly) sql.append("AND is_screenshot = 1 ");
        appendDateFilter(sql, args, "", dateFrom, dateTo);
        sql.append("ORDER BY date_modified DESC LIMIT ?");
        args.add(String.valueOf(limit));
        return mapQuery(sql.toString(), args.toArray(new String[0]));
    }

    /**
     * The label and confidence of one visual_labels row. score is filled only in
     * applyBestVisualMatches, where it picks the best-scoring label per item. A null label is
     * stored as an empty string.
     */
    private static final class VisualLabelRecord {
        int score;
        final String label;
        final float confidence;

        VisualLabelRecord(String label, float confidence) {
            this.label = label == null ? "" : label;
            this.confidence = confidence;
        }
    }

    /**
     * Reads the OCR work list from the item status columns, not from analyze_queue. Rows still
     * marked processing are included, so an item left processing by an interrupted run is offered
     * again. The order is text files, screenshots, imported, shared, PDFs, other images, then the
     * rest, newest first within each group.
     */
    public List<MemoryItem> nextOcrCandidates(int limit) {
        String sql = "SELECT * FROM items " +
                "WHERE (ocr_status = ? OR ocr_status = ? OR ocr_status = ? OR ocr_status IS NULL OR ocr_status = '') " +
                "AND (" +
                "mime_type LIKE 'image/%' OR is_screenshot = 1 OR source_type LIKE '%Imported%' OR source_type LIKE '%Shared%' OR " +
                "mime_type = 'application/pdf' OR mime_type LIKE 'text/%' OR LOWER(display_name) LIKE '%.pdf' OR LOWER(display_name) LIKE '%.txt' OR LOWER(display_name) LIKE '%.md' OR LOWER(display_name) LIKE '%.csv'" +
                ") " +
                "ORDER BY CASE " +
                "WHEN mime_type LIKE 'text/%' THEN 0 " +
                "WHEN is_screenshot = 1 THEN 1 " +
                "WHEN source_type LIKE '%Imported%' THEN 2 " +
                "WHEN source_type LIKE '%Shared%' THEN 3 " +
                "WHEN mime_type = 'application/pdf' THEN 4 " +
                "WHEN mime_type LIKE 'image/%' THEN 5 " +
                "ELSE 6 END, date_modified DESC LIMIT ?";
        return mapQuery(sql, new String[]{"pending", "failed", "processing", String.valueOf(limit)});
    }

    /**
     * Writes only the item column; the analyze_queue row and the core state are not changed here.
     */
    public void markOcrStatus(long itemId, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ocr_status", status);
        db.update("items", values, "id = ?", new String[]{String.valueOf(itemId)});
    }

    /**
     * Stores OCR text and everything derived from it in one transaction. The text has its
     * whitespace collapsed and is capped at 6000 characters, the category and smart tags are
     * recomputed from it, the search row is rebuilt, and OCR is recorded as done with its word
     * count. Example: 'Total  120\n paid' becomes 'Total 120 paid', three words, category Receipt,
     * summary 'captured 3 text words'. A missing item returns before anything is written.
     */
    public void updateOcrResult(long itemId, String text) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            MemoryItem current = getItemById(db, itemId);
            if (current == null) return;
            String cleanText = normalizeLongText(text);
            current.ocrText = cleanText;
            current.ocrStatus = "done";
            current.ocrIndexedAt = System.currentTimeMillis();
            current.smartCategory = classifyMemory(current, cleanText);
            current.smartTags = inferSmartTags(current, cleanText);
            ContentValues values = new ContentValues();
            values.put("ocr_text", cleanText);
            values.put("ocr_status", "done");
            values.put("ocr_indexed_at", current.ocrIndexedAt);
            values.put("smart_category", current.smartCategory);
            values.put("smart_tags", current.smartTags);
            db.update("items", values, "id = ?", new String[]{String.valueOf(itemId)});
            rebuildFtsForItem(db, itemId);
            // markCoreTechDone writes through getWritableDatabase, which returns the same database
            // object, so its state and queue rows are part of this transaction.
            markCoreTechDone(itemId, "ocr", countWords(cleanText), countWords(cleanText) > 0 ? "captured " + countWords(cleanText) + " text words" : "no readable text found");
            markMemoryGraphDirtyLocked(db, "ocr result changed");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public long insertManualMemory(MemoryItem item) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        long id;
        try {
            // Blank identity fields get defaults, so the row meets the uri NOT NULL rule and the
            // unique media_id. The generated media id uses the current time in milliseconds.
            if (item.mediaId == null || item.mediaId.trim().isEmpty()) item.mediaId = "manual-" + System.currentTimeMillis();
            if (item.uri == null || item.uri.trim().isEmpty()) item.uri = "echo://memory/" + item.mediaId;
            if (item.displayName == null || item.displayName.trim().isEmpty()) item.displayName = "Saved memory";
            if (item.mimeType == null || item.mimeType.trim().isEmpty()) item.mimeType = "text/plain";
            if (item.sourceType == null || item.sourceType.trim().isEmpty()) item.sourceType = "Saved";
            if (item.smartCategory == null || item.smartCategory.trim().isEmpty()) item.smartCategory = classifyMemory(item, item.ocrText);
            // Any smart tags already present are kept, and the inferred tags are appended after
            // them.
            item.smartTags = (safe(item.smartTags, "") + " " + inferSmartTags(item, item.ocrText)).trim();
            boolean needsTextAnalysis = itemNeedsTextAnalysis(item);
            // Supplied text counts as finished OCR: status done, stamped now. Without text the
            // item is pending when it qualifies for text analysis, and not_needed otherwise.
            item.ocrStatus = item.hasOcrText() ? "done" : (needsTextAnalysis ? "pending" : "not_needed");
            item.ocrIndexedAt = item.hasOcrText() ? System.currentTimeMillis() : 0L;
            item.indexedAt = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("media_id", item.mediaId);
            values.put("uri", item.uri);
            values.put("display_name", item.displayName);
            values.put("bucket_name", safe(item.bucketName, item.sourceType));
            values.put("mime_type", item.mimeType);
            values.put("size_bytes", item.sizeBytes);
            values.put("date_added", item.dateAdded);
            values.put("date_modified", item.dateModified);
            values.put("generation_added", item.generationAdded);
            values.put("generation_modified", item.generationModified);
            values.put("source_type", item.sourceType);
            values.put("is_screenshot", item.screenshot ? 1 : 0);
            values.put("indexed_at", item.indexedAt);
            values.put("ocr_text", safe(item.ocrText, ""));
            values.put("ocr_status", item.ocrStatus);
            values.put("ocr_indexed_at", item.ocrIndexedAt);
            values.put("smart_category", item.smartCategory);
            values.put("smart_tags", item.smartTags);
            values.put("vision_status", itemNeedsVision(item) ? "pending" : "not_needed");
            values.put("vision_indexed_at", 0L);
            // With CONFLICT_REPLACE, a media_id that already exists has its old row deleted and a
            // new row inserted with a new id. The returned id belongs to that new row, or is -1 on
            // failure.
            id = db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (id > -1) rebuildFtsForItem(db, id);
            markMemoryGraphDirtyLocked(db, "manual memory saved");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    /**
     * Status-column work list for vision, limited to images. Rows still marked processing are
     * offered again, as in nextOcrCandidates. Screenshots come first, then imported, shared and
     * other images, newest first.
     */
    public List<MemoryItem> nextVisionCandidates(int limit) {
        String sql = "SELECT * FROM items " +
                "WHERE (vision_status = ? OR vision_status = ? OR vision_status = ? OR vision_status IS NULL OR vision_status = '') " +
                "AND (mime_type LIKE 'image/%') " +
                "ORDER BY CASE " +
                "WHEN is_screenshot = 1 THEN 0 " +
                "WHEN source_type LIKE '%Imported%' THEN 1 " +
                "WHEN source_type LIKE '%Shared%' THEN 2 " +
                "ELSE 3 END, date_modified DESC LIMIT ?";
        return mapQuery(sql, new String[]{"pending", "failed", "processing", String.valueOf(limit)});
    }

    public void markVisionStatus(long itemId, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("vision_status", status);
        db.update("items", values, "id = ?", new String[]{String.valueOf(itemId)});
    }

    /**
     * Stores one labeling result in one transaction. Example: 'cat|0.91\nsofa|0.7' gives two
     * labels, visual_tags holding the labels and their synonyms, vision_status done and summary '2
     * visual labels'. An empty or blank text gives no labels and status done_empty, and the item's
     * previous mlkit labels are deleted.
     */
    public void updateVisionResult(long itemId, String labelsText) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            MemoryItem current = getItemById(db, itemId);
            if (current == null) return;

            List<VisualLabelRecord> labels = parseVisualLabelRecords(labelsText);
            String visualTags = buildLabelTagText(labels);
            current.visualTags = visualTags;
            // The category is recomputed from the OCR text plus the new visual tags, so a label
            // can move an item into a different category.
            current.smartCategory = classifyMemory(current, safe(current.ocrText, "") + " " + visualTags);
            current.visionStatus = labels.isEmpty() ? "done_empty" : "done";

            current.visionIndexedAt = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("visual_tags", current.visualTags);
            values.put("smart_category", current.smartCategory);
            values.put("vision_status", current.visionStatus);
            values.put("vision_indexed_at", current.visionIndexedAt);
            // The bootstrap query counts a visual result as done only when analysis_revision is at
            // least ANALYSIS_REVISION, so this stamp is what lets the queue rebuild treat the item as
            // finished.
            values.put("analysis_revision", ANALYSIS_REVISION);
            db.update("items", values, "id = ?", new String[]{String.valueOf(itemId)});
            // Only rows with source mlkit are replaced; user, legacy and classifier labels stay.
            replaceVisualLabels(db, itemId, labels, "mlkit");
            rebuildFtsForItem(db, itemId);
            markCoreTechDone(itemId, "visual", labels.size(), labels.isEmpty() ? "no confident labels" : labels.size() + " visual labels");
            markMemoryGraphDirtyLocked(db, "visual labels changed");
            db.setTransactionSuccessful();
            Log.d(TAG_DB, "Saved ML Kit labels item=" + itemId + " count=" + labels.size() + " status=" + current.visionStatus);
        } finally {
            db.endTransaction();
        }
    }

    public int totalCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM items", null);
        int value = 0;
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    /**
     * Times a write transaction on a scratch table. rows is clamped to 1..200, so 0 gives 1 and
     * 500 gives 200. All rows are inserted and then deleted again, and the elapsed milliseconds
     * are returned, at least 1.
     */
    public long benchmarkWriteTransaction(int rows) {
        int safeRows = Math.max(1, Math.min(200, rows));
        SQLiteDatabase db = getWritableDatabase();
        long started = System.currentTimeMillis();
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS device_capability_benchmark (id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, created_at INTEGER)");
            db.delete("device_capability_benchmark", null, null);
            for (int i = 0; i < safeRows; i++) {
                ContentValues values = new ContentValues();
                values.put("label", "bench-" + i);
                values.put("created_at", System.currentTimeMillis());
                db.insert("device_capability_benchmark", null, values);
            }
            db.delete("device_capability_benchmark", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return Math.max(1L, System.currentTimeMillis() - started);
    }

    public int screenshotCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM items WHERE is_screenshot = 1", null);
        int value = 0;
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public int ocrReadyCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM items WHERE ocr_status = ?", new String[]{"done"});
        int value = 0;
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public int ocrPendingCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM items WHERE ocr_status = ? OR ocr_status = ? OR ocr_status = ?", new String[]{"pending", "failed", "processing"});
        int value = 0;
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public int visionReadyCount() {
        SQLiteDatabase db = getReadableDatabase();
        // Counts items, not labels: an item with several mlkit labels at 0.50 or more counts once.
        Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT item_id) FROM visual_labels WHERE source = 'mlkit' AND confidence >= 0.50", null);
        int value = 0;
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public int categoryCount(String category) {
        SQLiteDatabase db = getReadableDatabase();
        // Matches either column, ignoring case. An item whose category and source both match is
        // still one row and counts once.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM items WHERE LOWER(smart_category) = LOWER(?) OR LOWER(source_type) = LOWER(?)", new String[]{category, category});
        int value = 0;
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public List<String> listFolders() {
        SQLiteDatabase db = getReadableDatabase();
        // Each entry is 'name (count)', largest folders first, with ties ordered by name ignoring
        // case. Blank folder names are left out.
        Cursor cursor = db.rawQuery("SELECT bucket_name, COUNT(*) AS item_count FROM items WHERE bucket_name IS NOT NULL AND TRIM(bucket_name) != '' GROUP BY bucket_name ORDER BY item_count DESC, bucket_name COLLATE NOCASE ASC", null);
        List<String> folders = new ArrayList<>();
        try {
            while (cursor.moveToNext()) folders.add(cursor.getString(0) + " (" + cursor.getInt(1) + ")");
        } finally {
            cursor.close();
        }
        return folders;
    }

    public long totalSizeBytes() {
        SQLiteDatabase db = getReadableDatabase();
        // COALESCE turns the SUM of an empty table, which is NULL, into 0.
        Cursor cursor = db.rawQuery("SELECT COALESCE(SUM(size_bytes), 0) FROM items", null);
        long value = 0L;
        if (cursor.moveToFirst()) value = cursor.getLong(0);
        cursor.close();
        return value;
    }

    /**
     * The count readers below go through safeCount, so a missing table reads as 0 instead of
     * throwing.
     */
    public int visualLabelCount() {
        return safeCount("SELECT COUNT(*) FROM visual_labels", null);
    }

    public int embeddingCount() {
        return safeCount("SELECT COUNT(*) FROM image_embeddings", null);
    }

    public int userTagCount() {
        return safeCount("SELECT COUNT(*) FROM user_labels WHERE is_negative = 0", null);
    }

    public int favoriteCount() {
        return safeCount("SELECT COUNT(*) FROM memory_feedback WHERE favorite = 1", null);
    }

    public int hiddenResultCount() {
        return safeCount("SELECT COUNT(*) FROM query_feedback WHERE not_this = 1 OR hide_weak = 1", null);
    }

    public int failedPreviewCount() {
        // Sums fail_count, so it counts failures rather than items: two items that failed 3 times
        // and once give 4.
        return safeCount("SELECT COALESCE(SUM(fail_count), 0) FROM preview_failures", null);
    }

    public String schemaAuditText() {
        return DatabaseMigrationGuard.auditSchema(getReadableDatabase());
    }


    public void recordIndexEvent(String eventType, String status, String message) {
        DatabaseMigrationGuard.recordIndexEvent(getWritableDatabase(), eventType, status, message);
    }

    public DatabaseSearchTuner.SearchMaintenanceReport optimizeSearchIndex(String reason) {
        SQLiteDatabase db = getWritableDatabase();
        // The report's ok flag decides whether the event is logged as ok or fallback. A blank
        // reason is logged as manual.
        DatabaseSearchTuner.SearchMaintenanceReport report = DatabaseSearchTuner.optimizeSearchTables(db);
        DatabaseMigrationGuard.recordIndexEvent(
                db,
                "search_maintenance",
                report.ok ? "ok" : "fallback",
                safe(reason, "manual") + " • " + report.summaryLine()
        );
        return report;
    }

    public String searchEngineHealthLine() {
        return DatabaseSearchTuner.healthLine(getReadableDatabase());
    }

    /**
     * Recomputes the whole queue from items, core state and the enabled techniques in one
     * transaction. The passes run in a fixed order: record existing results as state, mark
     * outdated state stale, mark object work skipped when its model is absent, close pending work
     * outside each technique's scope, queue what is not up to date, defer disabled techniques,
     * close work whose state is current, and finally close rows for items the pipelines do not
     * cover.
     */
    public void rebuildAnalyzeQueue() {
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            bootstrapCoreTechState(db, now);
            markStaleCoreTechStates(db, now);
            markObjectTechSkippedIfModelMissing(db, now);

            // The switches are read through SmartAnalyzeQueueController with the application
            // context. OCR and visual have no switch here and are always in scope.
            boolean objectCoreEnabled = SmartAnalyzeQueueController.isCoreObjectEnabled(appContext);
            boolean semanticCoreEnabled = SmartAnalyzeQueueController.isAnySemanticCoreEnabled(appContext);
            boolean classifierCoreEnabled = SmartAnalyzeQueueController.isCoreClassifierEnabled(appContext);

            String textDocNeed = "(i.mime_type = 'application/pdf' OR i.mime_type LIKE 'text/%' OR LOWER(i.display_name) LIKE '%.pdf' OR LOWER(i.display_name) LIKE '%.txt' OR LOWER(i.display_name) LIKE '%.md' OR LOWER(i.display_name) LIKE '%.csv')";
            // The scope expressions are SQL text over the alias i, inserted into the passes below.
            // OCR covers images and text documents, and visual covers images. A disabled technique
            // gets the literal 0, which is false for every row.
            String textNeed = "(i.mime_type LIKE 'image/%' OR " + textDocNeed + ")";
            String imageNeed = "(i.mime_type LIKE 'image/%')";
            String visualNeed = imageNeed;
            String embeddingNeed = semanticCoreEnabled ? imageNeed : "0";
            String customNeed = classifierCoreEnabled ? imageNeed : "0";

            // With scope 0, NOT (0) holds for every item, so this pass closes every pending row of
            // a disabled technique as done before deferCoreTechNotSelected runs.
            markQueueDoneForOutOfScopeTech(db, "ocr", textNeed, now);
            markQueueDoneForOutOfScopeTech(db, "visual", visualNeed, now);
            markQueueDoneForOutOfScopeTech(db, "object", objectCoreEnabled ? imageNeed : "0", now);
            markQueueDoneForOutOfScopeTech(db, "embedding", embeddingNeed, now);
            markQueueDoneForOutOfScopeTech(db, "custom", customNeed, now);

            queuePendingForTech(db, "ocr", textNeed, now);
            queuePendingForTech(db, "visual", visualNeed, now);
            // A disabled technique is not queued; its processing and deferred rows are set to
            // deferred with a message instead.
            if (objectCoreEnabled) queuePendingForTech(db, "object", imageNeed, now);
            else deferCoreTechNotSelected(db, "object", now);
            if (semanticCoreEnabled) queuePendingForTech(db, "embedding", imageNeed, now);
            else deferCoreTechNotSelected(db, "embedding", now);
            if (classifierCoreEnabled) queuePendingForTech(db, "custom", imageNeed, now);
            else deferCoreTechNotSelected(db, "custom", now);

            // Runs after queuing, so any row, whatever its state, is closed when its state row
            // matches the current file signature, analyzer version and model fingerprint.
            markQueueDoneForUpToDateTech(db, "ocr", now);
            markQueueDoneForUpToDateTech(db, "visual", now);
            markQueueDoneForUpToDateTech(db, "object", now);
            markQueueDoneForUpToDateTech(db, "embedding", now);
            markQueueDoneForUpToDateTech(db, "custom", now);

            // These two passes close rows, whatever their state, for items whose status column
            // says not_needed and that fall outside the scope expression.
            db.execSQL("UPDATE analyze_queue SET state = 'done', last_error = '', updated_at = ? " +
                    "WHERE task_type = 'ocr' AND item_id IN (SELECT i.id FROM items i WHERE i.ocr_status = 'not_needed' AND NOT (" + textNeed + "))", new Object[]{now});
            db.execSQL("UPDATE analyze_queue SET state = 'done', last_error = '', updated_at = ? " +
                    "WHERE task_type IN ('visual','object','embedding','custom') AND item_id IN (SELECT i.id FROM items i WHERE i.vision_status = 'not_needed' AND NOT (" + visualNeed + "))", new Object[]{now});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * INSERT OR IGNORE means an existing state row is never overwritten here. Only items without a
     * state row get a done row, stamped with their current signature and versions.
     */
    private void bootstrapCoreTechState(SQLiteDatabase db, long now) {
        // Record core tech state for work whose results already exist in the item and index tables.
        insertCoreStateFromSql(db, "ocr", "done",
                "i.ocr_status = 'done'", now);

        // A visual result counts only when analysis_revision is 250 or more, the value
        // updateVisionResult stamps. Rows that rebuildVisualIndex reset to 0 are not recorded.
        insertCoreStateFromSql(db, "visual", "done",
                "i.mime_type LIKE 'image/%' AND (i.vision_status = 'done' OR i.vision_status = 'done_empty') AND i.analysis_revision >= 250", now);

        // Object, embedding and classifier results are recognized by their own tables: a set
        // object_done flag, an embedding row, or a classification row.
        insertCoreStateFromSql(db, "object", "done",
                "i.mime_type LIKE 'image/%' AND EXISTS (SELECT 1 FROM image_analysis_quality q WHERE q.item_id = i.id AND q.object_done = 1)", now);

        insertCoreStateFromSql(db, "embedding", "done",
                "i.mime_type LIKE 'image/%' AND EXISTS (SELECT 1 FROM image_embeddings e WHERE e.item_id = i.id)", now);

        insertCoreStateFromSql(db, "custom", "done",
                "(i.mime_type LIKE 'image/%' OR i.is_screenshot = 1) AND EXISTS (SELECT 1 FROM echo_classifications c WHERE c.item_id = i.id)", now);
    }

    /**
     * Copies the item's identity fields and signature into a new state row for every item that
     * matches where, which is SQL text inserted into the statement. Binding order is tech, state,
     * analyzer version, model fingerprint, then now for last_success_at, last_attempt_at and
     * updated_at. The result count 0, the empty summary and attempts 0 are fixed.
     */
    private void insertCoreStateFromSql(SQLiteDatabase db, String tech, String state, String where, long now) {
        String sql = "INSERT OR IGNORE INTO core_tech_analysis_state(" +
                "item_id, tech_type, state, source_uri, media_store_id, display_name, mime_type, size_bytes, date_added, date_modified, generation_added, generation_modified, file_signature, analyzer_version, model_fingerprint, result_count, safe_summary, last_success_at, last_attempt_at, attempts, last_error, updated_at" +
                ") SELECT i.id, ?, ?, COALESCE(i.uri,''), COALESCE(i.media_id,''), COALESCE(i.display_name,''), COALESCE(i.mime_type,''), COALESCE(i.size_bytes,0), COALESCE(i.date_added,0), COALESCE(i.date_modified,0), COALESCE(i.generation_added,0), COALESCE(i.generation_modified,0), " + fileSignatureSql("i") + ", ?, ?, 0, '', ?, ?, 0, '', ? FROM items i WHERE " + where;
        db.execSQL(sql, new Object[] { tech, state, currentAnalyzerVersion(tech), currentModelFingerprint(tech), now, now, now });
    }

    private void markStaleCoreTechStates(SQLiteDatabase db, long now) {
        markStaleCoreTechState(db, "ocr", now);
        markStaleCoreTechState(db, "visual", now);
        markStaleCoreTechState(db, "object", now);
        markStaleCoreTechState(db, "embedding", now);
        markStaleCoreTechState(db, "custom", now);
    }

    /**
     * A row becomes stale when the item's signature, the analyzer version or the model fingerprint
     * differs, or when the item is gone. The NOT IN clause is needed for the last case: the
     * signature subquery returns NULL for a deleted item, and a comparison with NULL is never
     * true. Example: a file edited so its size goes from 1000 to 1200 gets a new signature, and
     * its state goes stale.
     */
    private void markStaleCoreTechState(SQLiteDatabase db, String tech, long now) {
        db.execSQL("UPDATE core_tech_analysis_state SET state = 'stale', updated_at = ? WHERE tech_type = ? AND (file_signature != (SELECT " + fileSignatureSql("items") + " FROM items WHERE items.id = core_tech_analysis_state.item_id) OR analyzer_version != ? OR model_fingerprint != ? OR item_id NOT IN (SELECT id FROM items))", new Object[]{now, tech, currentAnalyzerVersion(tech), currentModelFingerprint(tech)});
    }

    private void markObjectTechSkippedIfModelMissing(SQLiteDatabase db, long now) {
        // When the registry reports the object detector as available, nothing is written.
        if (EdgeVisionModelRegistry.objectDetector(appContext).available) return;
        // Every image gets an object state of skipped, with its current signature and versions,
        // overwriting any row it conflicts with. queuePendingForTech then treats object work as up
        // to date, and the summary says the model is missing.
        db.execSQL("INSERT OR REPLACE INTO core_tech_analysis_state(" +
                "item_id, tech_type, state, source_uri, media_store_id, display_name, mime_type, size_bytes, date_added, date_modified, generation_added, generation_modified, file_signature, analyzer_version, model_fingerprint, result_count, safe_summary, last_success_at, last_attempt_at, attempts, last_error, updated_at" +
                ") SELECT i.id, ?, 'skipped', COALESCE(i.uri,''), COALESCE(i.media_id,''), COALESCE(i.display_name,''), COALESCE(i.mime_type,''), COALESCE(i.size_bytes,0), COALESCE(i.date_added,0), COALESCE(i.date_modified,0), COALESCE(i.generation_added,0), COALESCE(i.generation_modified,0), " + fileSignatureSql("i") + ", ?, ?, 0, 'object detector model missing', ?, ?, 0, '', ? FROM items i WHERE i.mime_type LIKE 'image/%'", new Object[]{"object", currentAnalyzerVersion("object"), currentModelFingerprint("object"), now, now, now});
    }


    /**
     * Closes only pending rows; processing, failed and deferred rows are left as they are. A blank
     * scope does nothing.
     */
    private void markQueueDoneForOutOfScopeTech(SQLiteDatabase db, String tech, String activeScopeWhere, long now) {
        if (db == null || tech == null || activeScopeWhere == null || activeScopeWhere.trim().isEmpty()) return;
        db.execSQL("UPDATE analyze_queue SET state = 'done', last_error = '', updated_at = ? WHERE task_type = ? AND state = 'pending' AND item_id IN (SELECT i.id FROM items i WHERE NOT (" + activeScopeWhere + "))", new Object[]{now, tech});
    }

    private void deferCoreTechNotSelected(SQLiteDatabase db, String tech, long now) {
        if (db == null || tech == null) return;
        // Changes pending, processing and deferred rows; done and failed rows keep their state.
        // The fixed message is stored in last_error.
        db.execSQL("UPDATE analyze_queue SET state = 'deferred', last_error = 'Deferred because this Core Tech is not selected in Build Memory. Core Pressure only changes lane speed.', updated_at = ? WHERE task_type = ? AND state IN ('pending','processing','deferred')", new Object[]{now, tech});
    }

    /**
     * notDone is true for an item that has no done or skipped state row matching its current
     * signature, analyzer version and model fingerprint. Missing queue rows are inserted as
     * pending with 0 attempts, and existing done, skipped or deferred rows are reopened. Failed
     * and processing rows are not changed here.
     */
    private void queuePendingForTech(SQLiteDatabase db, String tech, String where, long now) {
        String notDone = "NOT EXISTS (SELECT 1 FROM core_tech_analysis_state s WHERE s.item_id = i.id AND s.tech_type = ? AND s.state IN ('done','skipped') AND s.file_signature = " + fileSignatureSql("i") + " AND s.analyzer_version = ? AND s.model_fingerprint = ?)";
        // The values follow placeholder order: the task type and timestamp for the SELECT list,
        // then tech, analyzer version and model fingerprint inside notDone. The UPDATE below puts
        // now and the task type first instead.
        Object[] args = {
                tech, now, tech, currentAnalyzerVersion(tech), currentModelFingerprint(tech)
        };
        db.execSQL("INSERT OR IGNORE INTO analyze_queue(item_id, task_type, state, attempts, last_error, updated_at) SELECT i.id, ?, 'pending', 0, '', ? FROM items i WHERE " + where + " AND " + notDone, args);
        // Queue rows that were done, skipped or deferred but are no longer up to date become pending again.
        db.execSQL("UPDATE analyze_queue SET state = 'pending', last_error = '', updated_at = ? WHERE task_type = ? AND item_id IN (SELECT i.id FROM items i WHERE " + where + " AND " + notDone + ") AND state IN ('done','skipped','deferred')", new Object[]{now, tech, tech, currentAnalyzerVersion(tech), currentModelFingerprint(tech)});
    }

    /**
     * Sets any row to done, including failed and processing ones, once its state row is current,
     * so work finished by another path is not left open.
     */
    private void markQueueDoneForUpToDateTech(SQLiteDatabase db, String tech, long now) {
        db.execSQL("UPDATE analyze_queue SET state = 'done', last_error = '', updated_at = ? WHERE task_type = ? AND item_id IN (SELECT i.id FROM items i WHERE EXISTS (SELECT 1 FROM core_tech_analysis_state s WHERE s.item_id = i.id AND s.tech_type = ? AND s.state IN ('done','skipped') AND s.file_signature = " + fileSignatureSql("i") + " AND s.analyzer_version = ? AND s.model_fingerprint = ?))", new Object[]{now, tech, tech, currentAnalyzerVersion(tech), currentModelFingerprint(tech)});
    }

    /**
     * SQL counterpart of fileSignature: the same ten fields joined by '|' in the same order, with
     * NULL turned into '' or 0. Both forms must produce identical text, because state rows store
     * the Java form and the passes compare it with this SQL form. Example: media 42, uri u, name
     * a.jpg, image/jpeg, size 1200, modified 10, added 5, generations 3 and 4, source Photo give
     * 42|u|a.jpg|image/jpeg|1200|10|5|3|4|Photo. A blank alias gives unprefixed columns.
     */
    private static String fileSignatureSql(String alias) {
        String prefix = alias == null || alias.trim().isEmpty() ? "" : alias.trim() + ".";
        return "COALESCE(" + prefix + "media_id,'') || '|' || COALESCE(" + prefix + "uri,'') || '|' || COALESCE(" + prefix + "display_name,'') || '|' || COALESCE(" + prefix + "mime_type,'') || '|' || COALESCE(" + prefix + "size_bytes,0) || '|' || COALESCE(" + prefix + "date_modified,0) || '|' || COALESCE(" + prefix + "date_added,0) || '|' || COALESCE(" + prefix + "generation_added,0) || '|' || COALESCE(" + prefix + "generation_modified,0) || '|' || COALESCE(" + prefix + "source_type,'')";
    }

    /**
     * Java form of the signature that upsertCoreTechState stores. Blank strings become empty, and
     * a null item gives an empty signature.
     */
    private String fileSignature(MemoryItem item) {
        if (item == null) return "";
        return safe(item.mediaId, "") + "|" + safe(item.uri, "") + "|" + safe(item.displayName, "") + "|" + safe(item.mimeType, "") + "|" + item.sizeBytes + "|" + item.dateModified + "|" + item.dateAdded + "|" + item.generationAdded + "|" + item.generationModified + "|" + safe(item.sourceType, "");
    }

    /**
     * An unknown technique gets version 1, a value none of the constants use.
     */
    private int currentAnalyzerVersion(String tech) {
        if ("ocr".equals(tech)) return OCR_ANALYZER_VERSION;
        if ("visual".equals(tech)) return VISUAL_ANALYZER_VERSION;
        if ("object".equals(tech)) return OBJECT_ANALYZER_VERSION;
        if ("embedding".equals(tech)) return EMBEDDING_ANALYZER_VERSION;
        if ("custom".equals(tech)) return CUSTOM_ANALYZER_VERSION;
        return 1;
    }

    /**
     * Model identity stored with each state row; any change in the returned text makes
     * markStaleCoreTechState mark that technique stale. Object, embedding and classifier include a
     * fingerprint of a model asset from EdgeVisionModelRegistry, with a fixed fallback text passed
     * in. An unknown technique gets 'unknown'.
     */
    private String currentModelFingerprint(String tech) {
        if ("ocr".equals(tech)) return "mlkit-text-recognition-latin:16.0.1";
        if ("visual".equals(tech)) return "mlkit-image-labeling-default:17.0.9:threshold0.50";
        if ("object".equals(tech)) return "mediapipe-object-detector:" + EdgeVisionModelRegistry.assetFingerprint(appContext, EdgeVisionModelRegistry.OBJECT_DETECTOR_ASSET, "object_detector:missing");
        if ("embedding".equals(tech)) return "image-embedding:" + EdgeVisionModelRegistry.assetFingerprint(appContext, EdgeVisionModelRegistry.IMAGE_EMBEDDER_ASSET, "local-histogram:echo-color-luma-64-v1:dhash-color-luma-v1");
        if ("custom".equals(tech)) return "echo-classifier:echo-custom-rules:rules-v365:" + EdgeVisionModelRegistry.assetFingerprint(appContext, EdgeVisionModelRegistry.CUSTOM_CLASSIFIER_ASSET, "custom_model:missing");
        return "unknown";
    }

    /**
     * Records success in the core state and closes the queue row. The result count is floored at
     * 0.
     */
    public void markCoreTechDone(long itemId, String tech, int resultCount, String summary) {
        upsertCoreTechState(itemId, tech, "done", Math.max(0, resultCount), safe(summary, ""), "");
        markAnalyzeTaskDone(itemId, tech);
    }

    /**
     * Counts as success for up-to-date checks, the same as done.
     */
    public void markCoreTechSkipped(long itemId, String tech, String summary) {
        upsertCoreTechState(itemId, tech, "skipped", 0, safe(summary, "up-to-date or unavailable"), "");
        markAnalyzeTaskDone(itemId, tech);
    }

    /**
     * Records the failure in both places; the queue row's attempts go up by one.
     */
    public void markCoreTechFailed(long itemId, String tech, String error) {
        upsertCoreTechState(itemId, tech, "failed", 0, "", safe(error, "analysis failed"));
        markAnalyzeTaskFailed(itemId, tech, error);
    }

    /**
     * Copies the item's identity and signature into the state row so later passes can tell whether
     * the file changed since this result. An invalid id, a blank technique or a missing item
     * writes nothing. last_success_at is written only for done and skipped.
     */
    private void upsertCoreTechState(long itemId, String tech, String state, int resultCount, String summary, String error) {
        if (itemId <= 0 || tech == null || tech.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        MemoryItem item = getItemById(db, itemId);
        if (item == null) return;
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("item_id", itemId);
        v.put("tech_type", tech);
        v.put("state", safe(state, "done"));
        v.put("source_uri", safe(item.uri, ""));
        v.put("media_store_id", safe(item.mediaId, ""));
        v.put("display_name", safe(item.displayName, ""));
        v.put("mime_type", safe(item.mimeType, ""));
        v.put("size_bytes", item.sizeBytes);
        v.put("date_added", item.dateAdded);
        v.put("date_modified", item.dateModified);
        v.put("generation_added", item.generationAdded);
        v.put("generation_modified", item.generationModified);
        v.put("file_signature", fileSignature(item));
        v.put("analyzer_version", currentAnalyzerVersion(tech));
        v.put("model_fingerprint", currentModelFingerprint(tech));
        v.put("result_count", Math.max(0, resultCount));
        v.put("safe_summary", clipLocalSummary(summary));
        if ("done".equals(state) || "skipped".equals(state)) v.put("last_success_at", now);
        v.put("last_attempt_at", now);
        v.put("last_error", safe(error, ""));
        v.put("updated_at", now);
        // Insert the row if it is missing, then update it so an earlier last_success_at survives failures.
        db.insertWithOnConflict("core_tech_analysis_state", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        db.update("core_tech_analysis_state", v, "item_id = ? AND tech_type = ?", new String[]{String.valueOf(itemId), tech});
    }

    /**
     * Every technique's state becomes stale, and every queue row becomes pending with last_error
     * cleared. Attempts are not reset.
     */
    private void markCoreTechStaleForItem(SQLiteDatabase db, long itemId) {
        if (db == null || itemId <= 0) return;
        long now = System.currentTimeMillis();
        db.execSQL("UPDATE core_tech_analysis_state SET state = 'stale', updated_at = ? WHERE item_id = ?", new Object[]{now, itemId});
        db.execSQL("UPDATE analyze_queue SET state = 'pending', last_error = '', updated_at = ? WHERE item_id = ?", new Object[]{now, itemId});
    }

    /**
     * Whitespace is collapsed first. Up to 96 characters are kept as they are; longer text becomes
     * its first 95 characters plus an ellipsis, 96 in all.
     */
    private String clipLocalSummary(String value) {
        String v = safe(value, "").replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        if (v.length() <= 96) return v;
        return v.substring(0, 95) + "…";
    }

    /**
     * Counts whitespace-separated tokens after trimming: '  a  b\tc ' gives 3, and blank or null
     * gives 0.
     */
    private int countWords(String value) {
        String v = safe(value, "").trim();
        if (v.isEmpty()) return 0;
        return v.split("\\s+").length;
    }

    public int countCoreTechState(String tech, String state) {
        return safeCount("SELECT COUNT(*) FROM core_tech_analysis_state WHERE tech_type = ? AND state = ?", new String[]{safe(tech, ""), safe(state, "")});
    }

    /**
     * One line per technique, for example 'OCR: 10 ready • 0 skipped • 2 stale • 1 failed'. Counts
     * read as 0 when the state table cannot be read.
     */
    public String incrementalCoreTechReport() {
        StringBuilder out = new StringBuilder();
        out.append("Incremental Core Tech Engine\n");
        for (String tech : new String[]{"ocr", "visual", "object", "embedding", "custom"}) {
            out.append(tech.toUpperCase(Locale.US))
                    .append(": ").append(countCoreTechState(tech, "done")).append(" ready")
                    .append(" • ").append(countCoreTechState(tech, "skipped")).append(" skipped")
                    .append(" • ").append(countCoreTechState(tech, "stale")).append(" stale")
                    .append(" • ").append(countCoreTechState(tech, "failed")).append(" failed")
                    .append('\n');
        }
        return out.toString().trim();
    }
    public void retryFailedAnalyzeTasks() {
        retryFailedAnalyzeTasks(false);
    }

    /**
     * Failed queue rows go back to pending with last_error cleared. By default only rows with
     * fewer than 3 attempts qualify, so a row with 2 attempts is retried and one with 3 stays
     * failed unless includeExhausted is set. Attempts are kept. Items whose OCR or visual row is
     * now pending and whose status column says failed are also set back to pending, so the status
     * readers agree with the queue.
     */
    public void retryFailedAnalyzeTasks(boolean includeExhausted) {
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        long now = System.currentTimeMillis();
        String attemptWhere = includeExhausted ? "" : " AND attempts < 3";
        db.beginTransaction();
        try {
            db.execSQL("UPDATE analyze_queue SET state = 'pending', last_error = '', updated_at = ? WHERE state = 'failed'" + attemptWhere, new Object[]{now});
            db.execSQL("UPDATE items SET ocr_status = 'pending' WHERE ocr_status = 'failed' AND id IN (SELECT item_id FROM analyze_queue WHERE task_type = 'ocr' AND state = 'pending')");
            db.execSQL("UPDATE items SET vision_status = 'pending' WHERE vision_status = 'failed' AND id IN (SELECT item_id FROM analyze_queue WHERE task_type = 'visual' AND state = 'pending')");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void resetProcessingAnalyzeTasks() {
        resetProcessingAnalyzeTasks(0L);
    }

    /**
     * With olderThanMs above 0, only processing rows last updated longer ago than that are reset;
     * for example, 600000 resets rows last updated more than ten minutes ago. Item status columns
     * are then reset where the item's OCR or visual row is pending. With 0, every processing row
     * and every processing item status is reset.
     */
    public void resetProcessingAnalyzeTasks(long olderThanMs) {
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        long now = System.currentTimeMillis();
        if (olderThanMs > 0L) {
            db.execSQL("UPDATE analyze_queue SET state = 'pending', updated_at = ? WHERE state = 'processing' AND updated_at < ?", new Object[]{now, now - olderThanMs});
            db.execSQL("UPDATE items SET ocr_status = 'pending' WHERE ocr_status = 'processing' AND id IN (SELECT item_id FROM analyze_queue WHERE task_type = 'ocr' AND state = 'pending')");
            db.execSQL("UPDATE items SET vision_status = 'pending' WHERE vision_status = 'processing' AND id IN (SELECT item_id FROM analyze_queue WHERE task_type = 'visual' AND state = 'pending')");
        } else {
            db.execSQL("UPDATE analyze_queue SET state = 'pending', updated_at = ? WHERE state = 'processing'", new Object[]{now});
            db.execSQL("UPDATE items SET ocr_status = 'pending' WHERE ocr_status = 'processing'");
            db.execSQL("UPDATE items SET vision_status = 'pending' WHERE vision_status = 'processing'");
        }
    }

    public int retryEligibleAnalyzeTaskCount(int maxAttempts) {
        // A maxAttempts below 1 is treated as 1.
        return safeCount("SELECT COUNT(*) FROM analyze_queue WHERE state = 'failed' AND attempts < ?", new String[]{String.valueOf(Math.max(1, maxAttempts))});
    }

    public int retryExhaustedAnalyzeTaskCount(int maxAttempts) {
        return safeCount("SELECT COUNT(*) FROM analyze_queue WHERE state = 'failed' AND attempts >= ?", new String[]{String.valueOf(Math.max(1, maxAttempts))});
    }

    /**
     * Per-technique counts split at 3 attempts, then up to sampleLimit failed rows (at least 1),
     * most attempts first. Each sample shows the task type, attempt count, shortened error and
     * MIME type. A read error drops the sample section but keeps the counts.
     */
    public String failedAnalyzeTaskReport(int sampleLimit) {
        SQLiteDatabase db = getReadableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        StringBuilder out = new StringBuilder();
        out.append("Failure breakdown\n");
        for (String tech : new String[]{"ocr", "visual", "object", "embedding", "custom"}) {
            int failed = safeCount("SELECT COUNT(*) FROM analyze_queue WHERE task_type = ? AND state = 'failed'", new String[]{tech});
            int eligible = safeCount("SELECT COUNT(*) FROM analyze_queue WHERE task_type = ? AND state = 'failed' AND attempts < ?", new String[]{tech, String.valueOf(3)});
            int exhausted = safeCount("SELECT COUNT(*) FROM analyze_queue WHERE task_type = ? AND state = 'failed' AND attempts >= ?", new String[]{tech, String.valueOf(3)});
            out.append(tech.toUpperCase(Locale.US)).append(": ")
                    .append(failed).append(" failed • ")
                    .append(eligible).append(" retryable • ")
                    .append(exhausted).append(" needs review")
                    .append('\n');
        }
        int limit = Math.max(1, sampleLimit);
        try (Cursor c = db.rawQuery("SELECT q.task_type, q.attempts, q.last_error, COALESCE(i.mime_type,''), COALESCE(i.display_name,'') FROM analyze_queue q LEFT JOIN items i ON i.id = q.item_id WHERE q.state = 'failed' ORDER BY q.attempts DESC, q.updated_at DESC LIMIT ?", new String[]{String.valueOf(limit)})) {
            if (c.moveToFirst()) {
                out.append("\nRecent failed samples\n");
                do {
                    out.append("• ").append(c.getString(0))
                            .append(" attempt ").append(c.getInt(1))
                            .append(" • ").append(shortError(c.getString(2)))
                            .append(" • ").append(shortError(c.getString(3)))
                            .append('\n');
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {}
        return out.toString().trim();
    }

    /**
     * Same collapsing as clipLocalSummary, with a 72-character limit: longer text keeps 71
     * characters plus an ellipsis.
     */
    private String shortError(String value) {
        String v = safe(value, "").replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        if (v.length() <= 72) return v;
        return v.substring(0, 71) + "…";
    }

    /**
     * Normal mode returns pending queue rows. Retry mode takes pending rows already attempted,
     * failed rows, and rows whose item OCR status is failed, but only below 3 attempts: a row with
     * 2 attempts is offered, one with 3 is not. The order is text, screenshots, imported, shared,
     * PDFs, then the rest, newest first.
     */
    public List<MemoryItem> nextQueuedOcrCandidates(int limit, boolean retryFailedOnly) {
        String stateFilter = retryFailedOnly ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed' OR i.ocr_status = 'failed') AND q.attempts < 3" : "q.state = 'pending'";
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id WHERE q.task_type = 'ocr' AND (" + stateFilter + ") ORDER BY CASE WHEN i.mime_type LIKE 'text/%' THEN 0 WHEN i.is_screenshot = 1 THEN 1 WHEN i.source_type LIKE '%Imported%' THEN 2 WHEN i.source_type LIKE '%Shared%' THEN 3 WHEN i.mime_type = 'application/pdf' THEN 4 ELSE 5 END, i.date_modified DESC LIMIT ?";
        return mapQuery(sql, new String[]{String.valueOf(limit)});
    }

    /**
     * One parsed classifier signal. The parser keeps the highest confidence for each label and
     * provider.
     */
    private static final class CustomClassificationRecord {
        final String label;
        final float confidence;
        final String provider;

        CustomClassificationRecord(String label, float confidence, String provider) {
            this.label = label;
            this.confidence = confidence;
            this.provider = provider;
        }
    }


    /**
     * Same retry rules as nextQueuedOcrCandidates, for visual tasks; an item vision status of
     * failed also counts.
     */
    public List<MemoryItem> nextQueuedVisionCandidates(int limit, boolean retryFailedOnly) {
        String stateQuery = retryFailedOnly
                ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed' OR i.vision_status = 'failed') AND q.attempts < 3"
                : "q.state = 'pending'";
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id " +
                "WHERE q.task_type = 'visual' AND (" + stateQuery + ") " +
                "ORDER BY CASE WHEN i.is_screenshot = 1 THEN 0 WHEN i.source_type LIKE '%Imported%' THEN 1 " +
                "WHEN i.source_type LIKE '%Shared%' THEN 2 ELSE 3 END, i.date_modified DESC LIMIT ?";
        return mapQuery(sql, new String[]{String.valueOf(limit)});
    }

    /**
     * Object rows only; retry mode does not look at any item status column.
     */
    public List<MemoryItem> nextObjectCandidates(int limit, boolean retryFailedOnly) {
        String stateQuery = retryFailedOnly
                ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed') AND q.attempts < 3"
                : "q.state = 'pending'";
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id " +
                "WHERE q.task_type = 'object' AND (" + stateQuery + ") " +
                "ORDER BY CASE WHEN i.is_screenshot = 1 THEN 0 WHEN i.source_type LIKE '%Imported%' THEN 1 " +
                "WHEN i.source_type LIKE '%Shared%' THEN 2 ELSE 3 END, i.date_modified DESC LIMIT ?";
        return mapQuery(sql, new String[]{String.valueOf(limit)});
    }

    public List<MemoryItem> nextEmbeddingCandidates(int limit) {
        return nextEmbeddingCandidates(limit, false);
    }

    /**
     * Embedding work is ordered by file date only, newest first.
     */
    public List<MemoryItem> nextEmbeddingCandidates(int limit, boolean retryFailedOnly) {
        String stateQuery = retryFailedOnly
                ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed') AND q.attempts < 3"
                : "q.state = 'pending'";
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id " +
                "WHERE q.task_type = 'embedding' AND (" + stateQuery + ") ORDER BY i.date_modified DESC LIMIT ?";
        return mapQuery(sql, new String[]{String.valueOf(limit)});
    }

    public List<MemoryItem> nextCustomClassifierCandidates(int limit) {
        return nextCustomClassifierCandidates(limit, false);
    }

    /**
     * Screenshots first, then images, then anything else, newest first within each group.
     */
    public List<MemoryItem> nextCustomClassifierCandidates(int limit, boolean retryFailedOnly) {
        String stateQuery = retryFailedOnly
                ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed') AND q.attempts < 3"
                : "q.state = 'pending'";
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id " +
                "WHERE q.task_type = 'custom' AND (" + stateQuery + ") " +
                "ORDER BY CASE WHEN i.is_screenshot = 1 THEN 0 WHEN i.mime_type LIKE 'image/%' THEN 1 ELSE 2 END, " +
                "i.date_modified DESC LIMIT ?";
        return mapQuery(sql, new String[]{String.valueOf(limit)});
    }

    /**
     * Starting work counts as an attempt. A run marked processing and then failed adds 2 to
     * attempts, while markAnalyzeTaskDone adds nothing.
     */
    public void markAnalyzeTaskProcessing(long itemId, String taskType) {
        upsertAnalyzeTask(itemId, taskType, "processing", "", true);
    }

    public void markAnalyzeTaskDone(long itemId, String taskType) {
        upsertAnalyzeTask(itemId, taskType, "done", "", false);
    }

    public void markAnalyzeTaskFailed(long itemId, String taskType, String error) {
        upsertAnalyzeTask(itemId, taskType, "failed", safe(error, "analysis failed"), true);
    }

    /**
     * Creates a pending row with 0 attempts if none exists, then writes the state and error. When
     * attemptsUp is set, attempts are incremented in a separate statement. Ids of 0 or below and
     * blank task types are ignored.
     */
    private void upsertAnalyzeTask(long itemId, String taskType, String state, String error, boolean attemptsUp) {
        if (itemId <= 0 || taskType == null || taskType.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        long now = System.currentTimeMillis();
        db.execSQL("INSERT OR IGNORE INTO analyze_queue(item_id, task_type, state, attempts, last_error, updated_at) VALUES(?, ?, 'pending', 0, '', ?)",
                new Object[]{itemId, taskType, now});
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("last_error", safe(error, ""));
        values.put("updated_at", now);
        db.update("analyze_queue", values, "item_id = ? AND task_type = ?", new String[]{String.valueOf(itemId), taskType});
        if (attemptsUp) {
            db.execSQL("UPDATE analyze_queue SET attempts = attempts + 1 WHERE item_id = ? AND task_type = ?",
                    new Object[]{itemId, taskType});
        }
    }

    /**
     * The first failure creates the row with count 0, and the increment makes it 1. Each later
     * call updates the uri and reason and adds 1. A blank reason is stored as preview unavailable.
     */
    public void recordPreviewFailure(long itemId, String uri, String reason) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        db.execSQL("INSERT OR IGNORE INTO preview_failures(item_id, uri, reason, fail_count, updated_at) VALUES(?, ?, '', 0, ?)",
                new Object[]{itemId, safe(uri, ""), System.currentTimeMillis()});
        ContentValues values = new ContentValues();
        values.put("uri", safe(uri, ""));
        values.put("reason", safe(reason, "preview unavailable"));
        values.put("updated_at", System.currentTimeMillis());
        db.update("preview_failures", values, "item_id = ?", new String[]{String.valueOf(itemId)});
        db.execSQL("UPDATE preview_failures SET fail_count = fail_count + 1 WHERE item_id = ?", new Object[]{itemId});
    }

    /**
     * A success deletes the row, so a later failure starts the count again at 1.
     */
    public void recordPreviewSuccess(long itemId) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("preview_failures", "item_id = ?", new String[]{String.valueOf(itemId)});
    }

    /**
     * Any exception, including a missing table or a bad query, reads as 0. The cursor is closed
     * either way.
     */
    private int safeCount(String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, args);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Empties every table this class uses, including exclusions and index events, one DELETE at a
     * time without a transaction. The FTS5 table is cleared only when it is ready, and errors from
     * that step are ignored.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("items_fts", null, null);
        if (DatabaseSearchTuner.isFts5Ready(db)) {
            try { db.delete("items_fts5", null, null); } catch (Throwable ignored) { }
        }
        db.delete("visual_labels", null, null);
        db.delete("user_labels", null, null);
        db.delete("memory_feedback", null, null);
        db.delete("query_feedback", null, null);
        db.delete("image_embeddings", null, null);
        db.delete("image_fingerprints", null, null);
        db.delete("similarity_groups", null, null);
        db.delete("memory_collection_items", null, null);
        db.delete("memory_graph_edges", null, null);
        db.delete("memory_collections", null, null);
        db.delete("echo_classifications", null, null);
        db.delete("object_detections", null, null);
        db.delete("image_analysis_quality", null, null);
        db.delete("core_tech_analysis_state", null, null);
        db.delete("analyze_queue", null, null);
        db.delete("preview_failures", null, null);
        db.delete("index_events", null, null);
        db.delete("items", null, null);
        db.delete("excluded_media", null, null);
    }

    /**
     * With markExcluded set, a media item's media_id is added to excluded_media so later scans
     * skip it; items with other uris are deleted without an exclusion. A missing item returns
     * before anything is written, and the transaction rolls back.
     */
    public void deleteItem(long itemId, boolean markExcluded) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            MemoryItem item = getItemById(db, itemId);
            if (item == null) return;
            if (markExcluded && item.mediaId != null && item.uri != null && item.uri.startsWith("content://media/")) {
                ContentValues excluded = new ContentValues();
                excluded.put("media_id", item.mediaId);
                excluded.put("excluded_at", System.currentTimeMillis());
                db.insertWithOnConflict("excluded_media", null, excluded, SQLiteDatabase.CONFLICT_REPLACE);
            }
            deleteItemEvidenceLocked(db, itemId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the memory's text the way OCR would: the text is normalized and marked done, and
     * the category and tags are recomputed. date_modified is set to the current time in seconds,
     * which also changes the file signature, so the next rebuildAnalyzeQueue marks the item's
     * technique state stale.
     */
    public void updateMemoryText(long itemId, String newText) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            MemoryItem item = getItemById(db, itemId);
            if (item == null) return;
            String clean = normalizeLongText(newText);
            item.ocrText = clean;
            item.ocrStatus = "done";
            item.ocrIndexedAt = System.currentTimeMillis();
            item.dateModified = System.currentTimeMillis() / 1000L;
            item.smartCategory = classifyMemory(item, clean);
            item.smartTags = inferSmartTags(item, clean);

            ContentValues values = new ContentValues();
            values.put("ocr_text", clean);
            values.put("ocr_status", "done");
            values.put("ocr_indexed_at", item.ocrIndexedAt);
            values.put("date_modified", item.dateModified);
            values.put("smart_category", item.smartCategory);
            values.put("smart_tags", item.smartTags);
            db.update("items", values, "id = ?", new String[]{String.valueOf(itemId)});
            rebuildFtsForItem(db, itemId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A normalized tag becomes a positive user label, a user-source visual label at confidence
     * 1.0, and extra smart_tags text with its synonyms; then the search row is rebuilt. A tag that
     * is empty after normalization, or an id of 0 or below, does nothing.
     */
    public void addUserTag(long itemId, String tag) {
        String clean = VisualBrain.normalize(tag);
        if (itemId <= 0 || clean.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("item_id", itemId);
            values.put("label", clean);
            values.put("normalized_label", clean);
            values.put("is_negative", 0);
            values.put("created_at", System.currentTimeMillis());
            // is_negative is part of the unique key, so this replace leaves a negative row for the
            // same label in place.
            db.insertWithOnConflict("user_labels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            replaceOneVisualLabel(db, itemId, clean, 1.0f, "user");
            appendSmartTag(db, itemId, clean + " " + buildSynonymText(clean));
            rebuildFtsForItem(db, itemId);
            markMemoryGraphDirtyLocked(db, "user tag added");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the positive label and its user-source visual label, then records a negative label
     * so that loading feedback lists it under negativeTags.
     */
    public void removeUserTag(long itemId, String tag) {
        String clean = VisualBrain.normalize(tag);
        if (itemId <= 0 || clean.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("user_labels",
                    "item_id = ? AND normalized_label = ?",
                    new String[]{String.valueOf(itemId), clean});
            db.delete("visual_labels",
                    "item_id = ? AND normalized_label = ? AND source = 'user'",
                    new String[]{String.valueOf(itemId), clean});
            ContentValues values = new ContentValues();
            values.put("item_id", itemId);
            values.put("label", clean);
            values.put("normalized_label", clean);
            values.put("is_negative", 1);
            values.put("created_at", System.currentTimeMillis());
            db.insertWithOnConflict("user_labels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            rebuildFtsForItem(db, itemId);
            markMemoryGraphDirtyLocked(db, "user tag removed");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The query is normalized and cut to 80 characters, stored as not-this feedback, and also
     * recorded as a negative label through removeUserTag.
     */
    public void markNotThis(long itemId, String query) {
        String q = normalizeFeedbackQuery(query);
        if (itemId <= 0 || q.isEmpty()) return;
        upsertQueryFeedback(itemId, q, true, false);
        removeUserTag(itemId, q);
    }

    /**
     * Only the hide_weak flag is set; a normal search then removes the item for this exact
     * normalized query.
     */
    public void hideWeakMatch(long itemId, String query) {
        String q = normalizeFeedbackQuery(query);
        if (itemId <= 0 || q.isEmpty()) return;
        upsertQueryFeedback(itemId, q, false, true);
    }

    /**
     * Insert-ignore then update, so an existing boost or hidden flag is kept and only favorite
     * changes.
     */
    public void setFavorite(long itemId, boolean favorite) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("favorite", favorite ? 1 : 0);
        values.put("updated_at", System.currentTimeMillis());
        db.insertWithOnConflict("memory_feedback", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.update("memory_feedback", values, "item_id = ?", new String[]{String.valueOf(itemId)});
        markMemoryGraphDirtyLocked(db, favorite ? "memory favorited" : "memory unfavorited");
    }

    /**
     * Each call adds 1. The first call creates the row at 0, and the update makes it 1.
     */
    public void boostResult(long itemId) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO memory_feedback(item_id, favorite, boost, hidden_global, updated_at) VALUES(?, 0, 0, 0, ?)",
                new Object[]{itemId, System.currentTimeMillis()});
        db.execSQL("UPDATE memory_feedback SET boost = boost + 1, updated_at = ? WHERE item_id = ?",
                new Object[]{System.currentTimeMillis(), itemId});
        markMemoryGraphDirtyLocked(db, "memory boosted");
    }

    /**
     * Parses classifier output. If any signal survives, it stores classifier_tags with synonyms
     * and aliases, and recomputes the category from OCR text, smart tags and those tags. It then
     * replaces the classification rows and classifier visual labels and marks the technique done.
     * Empty output returns before any write, so the technique is not marked done.
     */
    public void updateCustomClassifierResult(long itemId, String labelsText, String defaultProvider) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            MemoryItem item = getItemById(db, itemId);
            if (item == null) return;
            List<CustomClassificationRecord> records = parseCustomClassificationRecords(labelsText, defaultProvider);
            if (records.isEmpty()) return;

            item.classifierTags = buildCustomClassifierTagText(records);
            item.smartCategory = classifyMemory(item, safe(item.ocrText, "") + " " + safe(item.smartTags, "") + " " + item.classifierTags);

            ContentValues values = new ContentValues();
            values.put("classifier_tags", item.classifierTags);
            values.put("smart_category", item.smartCategory);
            db.update("items", values, "id = ?", new String[]{String.valueOf(itemId)});

            replaceEchoClassifications(db, itemId, records);
            replaceCustomVisualLabels(db, itemId, records);
            rebuildFtsForItem(db, itemId);
            markCoreTechDone(itemId, "custom", records.size(), records.size() + " classifier signals");
            markMemoryGraphDirtyLocked(db, "classifier result changed");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int echoClassifierCount() {
        return safeCount("SELECT COUNT(*) FROM echo_classifications", null);
    }

    /**
     * Lists the twelve most frequent classifier labels, each with its count and its mean
     * confidence to two decimals.
     */
    public String echoClassifierHealthReport() {
        StringBuilder out = new StringBuilder();
        out.append("Echo Custom Classifier Health\n");
        out.append("Classifications: ").append(echoClassifierCount()).append('\n');
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT normalized_label, COUNT(*), AVG(confidence) FROM echo_classifications" +
                        " GROUP BY normalized_label ORDER BY COUNT(*) DESC, AVG(confidence) DESC LIMIT 12",
                null);
        try {
            while (cursor.moveToNext()) {
                out.append("• ").append(cursor.getString(0)).append(" — ")
                        .append(cursor.getInt(1)).append(" — avg ")
                        .append(String.format(Locale.US, "%.2f", cursor.getFloat(2))).append('\n');
            }
        } finally {
            cursor.close();
        }
        return out.toString().trim();
    }

    /**
     * Appends one log row, then trims the table to the newest ids: rows with an id at or below
     * MAX(id) - 2000 are deleted. With MAX(id) 2500, ids up to 500 are deleted.
     */
    public void recordModelPerformance(String modelName, String status, String assetName,
                                      long latencyMs, float confidence, String detail) {
        ContentValues values = new ContentValues();
        values.put("model_name", safe(modelName, "unknown"));
        values.put("status", safe(status, ""));
        values.put("asset_name", safe(assetName, ""));
        values.put("elapsed_ms", latencyMs);
        values.put("confidence", confidence);
        values.put("message", safe(detail, ""));
        values.put("created_at", System.currentTimeMillis());
        getWritableDatabase().insert("model_performance_log", null, values);
        getWritableDatabase().execSQL("DELETE FROM model_performance_log WHERE id <= (SELECT COALESCE(MAX(id), 0) - 2000 FROM model_performance_log)");
    }

    /**
     * Done flags only ever turn on here: a stored flag of 1 stays 1 even when the call passes
     * false. bootstrapCoreTechState reads object_done as proof of a finished object pass. The
     * score and quality label are overwritten on each call.
     */
    public void updateImageAnalysisQuality(long itemId, float score, boolean mlkit, boolean object,
                                           boolean embedding, boolean custom) {
        if (itemId <= 0) return;
        String label = EdgeVisionAnalyzer.qualityLabel(score);
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        db.execSQL("INSERT OR IGNORE INTO image_analysis_quality(item_id, updated_at) VALUES(?, ?)",
                new Object[]{itemId, now});
        // Stages that are already done stay marked as done.
        int mlkitDone = 0, objectDone = 0, embeddingDone = 0, customDone = 0;
        try (Cursor cursor = db.rawQuery("SELECT mlkit_done, object_done, embedding_done, custom_done FROM image_analysis_quality WHERE item_id = ?",
                new String[]{String.valueOf(itemId)})) {
            if (cursor.moveToFirst()) {
                mlkitDone = cursor.getInt(0);
                objectDone = cursor.getInt(1);
                embeddingDone = cursor.getInt(2);
                customDone = cursor.getInt(3);
            }
        } catch (Exception ignored) { }
        ContentValues values = new ContentValues();
        values.put("quality_score", score);
        values.put("quality_label", label);
        values.put("mlkit_done", mlkit || mlkitDone > 0 ? 1 : 0);
        values.put("object_done", object || objectDone > 0 ? 1 : 0);
        values.put("embedding_done", embedding || embeddingDone > 0 ? 1 : 0);
        values.put("custom_done", custom || customDone > 0 ? 1 : 0);
        values.put("updated_at", now);
        db.update("image_analysis_quality", values, "item_id = ?", new String[]{String.valueOf(itemId)});
    }

    /**
     * Maps a component name to its status and done columns; an unknown name does nothing. Unlike
     * updateImageAnalysisQuality, this can clear a done flag: any status not starting with done
     * writes 0, while done and done_empty write 1. The column names come only from the switch.
     */
    public void updateAnalysisComponentStatus(long itemId, String component, String status, String error) {
        if (itemId <= 0L) return;
        String column;
        String doneColumn;
        switch (safe(component, "")) {
            case "mlkit": column = "mlkit_status"; doneColumn = "mlkit_done"; break;
            case "object": column = "object_status"; doneColumn = "object_done"; break;
            case "embedding": column = "embedding_status"; doneColumn = "embedding_done"; break;
            case "custom": column = "custom_status"; doneColumn = "custom_done"; break;
            default: return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO image_analysis_quality(item_id, updated_at) VALUES(?, ?)",
                new Object[]{itemId, System.currentTimeMillis()});
        ContentValues v = new ContentValues();
        v.put(column, safe(status, "missing"));
        v.put(doneColumn, status != null && status.startsWith("done") ? 1 : 0);
        v.put("last_error", safe(error, ""));
        v.put("updated_at", System.currentTimeMillis());
        db.update("image_analysis_quality", v, "item_id = ?", new String[]{String.valueOf(itemId)});
    }

    /**
     * Replaces all detections of an item in one transaction: the old rows are deleted, then each
     * detection with a non-empty normalized label is inserted. Object work is marked done even for
     * a null or empty list. The result count is the list size, including any entries that were
     * skipped.
     */
    public void replaceObjectDetections(long itemId, List<EdgeVisionAnalyzer.DetectionRecord> detections, String model) {
        if (itemId <= 0L) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("object_detections", "item_id = ?", new String[]{String.valueOf(itemId)});
            if (detections != null) {
                for (EdgeVisionAnalyzer.DetectionRecord d : detections) {
                    if (d == null || VisualBrain.normalize(d.label).isEmpty()) continue;
                    ContentValues v = new ContentValues();
                    v.put("item_id", itemId);
                    v.put("label", d.label);
                    v.put("normalized_label", VisualBrain.normalize(d.label));
                    v.put("confidence", d.confidence);
                    v.put("left_norm", d.left);
                    v.put("top_norm", d.top);
                    v.put("right_norm", d.right);
                    v.put("bottom_norm", d.bottom);
                    v.put("provider", "mediapipe-object-detector");
                    v.put("model", safe(model, ""));
                    v.put("created_at", System.currentTimeMillis());
                    db.insertWithOnConflict("object_detections", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            markCoreTechDone(itemId, "object", detections == null ? 0 : detections.size(), detections == null || detections.isEmpty() ? "no objects detected" : detections.size() + " objects detected");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears all generated image evidence and its state and queue rows while keeping user labels.
     * It also resets the vision columns on images and rebuilds the search rows, all in one
     * transaction. After the commit, rebuildAnalyzeQueue queues the visual techniques again from
     * scratch, and an index event is recorded. OCR text and OCR state are not touched.
     */
    public void rebuildVisualIndex() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("visual_labels", "source != 'user'", null);
            db.delete("object_detections", null, null);
            db.delete("image_embeddings", null, null);
            db.delete("image_fingerprints", null, null);
            db.delete("echo_classifications", null, null);
            db.delete("image_analysis_quality", null, null);
            db.delete("core_tech_analysis_state", "tech_type IN ('visual','object','embedding','custom')", null);
            db.delete("analyze_queue", "task_type IN ('visual','object','embedding','custom')", null);
            db.execSQL("UPDATE items SET visual_tags = '', classifier_tags = '', vision_status = 'pending', vision_indexed_at = 0, analysis_revision = 0 WHERE mime_type LIKE 'image/%'");
            rebuildAllFts(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        rebuildAnalyzeQueue();
        recordIndexEvent("visual_rebuild", "ok", "Generated visual evidence reset; user labels and feedback preserved");
    }

    /**
     * Counts from the evidence tables, quality labels by frequency, then the eight newest model
     * log rows.
     */
    public String edgeVisionHealthReport() {
        StringBuilder out = new StringBuilder();
        out.append("Edge Vision Health\n");
        out.append("Object detections: ").append(safeCount("SELECT COUNT(*) FROM object_detections", null)).append('\n');
        out.append("Model logs: ").append(safeCount("SELECT COUNT(*) FROM model_performance_log", null)).append('\n');
        out.append("Quality ratings: ").append(safeCount("SELECT COUNT(*) FROM image_analysis_quality", null)).append('\n');
        out.append("Echo classifications: ").append(echoClassifierCount()).append('\n');
        Cursor c = getReadableDatabase().rawQuery("SELECT quality_label, COUNT(*) FROM image_analysis_quality GROUP BY quality_label ORDER BY COUNT(*) DESC", null);
        try {
            while (c.moveToNext()) out.append("Quality ").append(c.getString(0)).append(": ").append(c.getInt(1)).append('\n');
        } finally { c.close(); }
        c = getReadableDatabase().rawQuery("SELECT model_name, status, elapsed_ms, confidence, message FROM model_performance_log ORDER BY id DESC LIMIT 8", null);
        try {
            out.append("\nRecent model events:\n");
            while (c.moveToNext()) {
                out.append("• ").append(c.getString(0)).append(" — ").append(c.getString(1)).append(" — ").append(c.getLong(2)).append("ms")
                        .append(" — ").append(String.format(Locale.US, "%.2f", c.getFloat(3))).append(" — ").append(c.getString(4)).append('\n');
            }
        } finally { c.close(); }
        return out.toString().trim();
    }

    /**
     * Ignores an id of 0 or below and a null or empty vector. Stores the serialized vector with
     * its dimension, marks embedding done with the dimension as the result count, and flags the
     * graph dirty. There is no transaction here, so the embedding row and the state rows are
     * written separately.
     */
    public void upsertImageEmbedding(long itemId, float[] vector, String provider, String model) {
        if (itemId <= 0L || vector == null || vector.length == 0) return;
        ContentValues v = new ContentValues();
        v.put("item_id", itemId);
        v.put("vector", LocalImageSimilarityEngine.serialize(vector));
        v.put("dimension", vector.length);
        v.put("provider", safe(provider, "local-histogram"));
        v.put("model", safe(model, "echo-color-luma-64-v1"));
        v.put("updated_at", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict("image_embeddings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        markCoreTechDone(itemId, "embedding", vector.length, "embedding vector ready • " + vector.length + "d");
        markMemoryGraphDirtyLocked(db, "image embedding changed");
    }

    /**
     * Returns null when the item has no embedding.
     */
    public float[] getImageEmbedding(long itemId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT vector FROM image_embeddings WHERE item_id = ? LIMIT 1", new String[]{String.valueOf(itemId)});
        try {
            if (!c.moveToFirst()) return null;
            return LocalImageSimilarityEngine.deserialize(c.getString(0));
        } finally { c.close(); }
    }

    /**
     * Invalid fingerprints are ignored. Otherwise the fingerprint row is replaced, the item's
     * dhash, color and luma groups are rewritten from it, and the graph is flagged dirty. No core
     * state is written here.
     */
    public void upsertImageFingerprint(long itemId, SimilarityFingerprint fingerprint) {
        if (itemId <= 0L || fingerprint == null || !fingerprint.isValid()) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("item_id", itemId);
        v.put("dhash_hex", safe(fingerprint.dHashHex, ""));
        v.put("dhash_prefix", safe(fingerprint.dHashPrefix, ""));
        v.put("color_key", safe(fingerprint.colorKey, ""));
        v.put("luma_key", safe(fingerprint.lumaKey, ""));
        v.put("width", fingerprint.width);
        v.put("height", fingerprint.height);
        v.put("brightness", fingerprint.brightness);
        v.put("contrast", fingerprint.contrast);
        v.put("provider", "echo-similarity-turbo");
        v.put("model", "dhash-color-luma-v1");
        v.put("updated_at", System.currentTimeMillis());
        db.insertWithOnConflict("image_fingerprints", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        replaceSimilarityGroupsForFingerprint(db, itemId, fingerprint);
        markMemoryGraphDirtyLocked(db, "similarity fingerprint changed");
    }

    public SimilarityFingerprint getImageFingerprint(long itemId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT dhash_hex, dhash_prefix, color_key, luma_key, width, height, brightness, contrast FROM image_fingerprints WHERE item_id = ? LIMIT 1", new String[]{String.valueOf(itemId)});
        try {
            if (!c.moveToFirst()) return null;
            return new SimilarityFingerprint(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getFloat(6), c.getFloat(7));
        } finally { c.close(); }
    }

    public int imageFingerprintCount() {
        return safeCount("SELECT COUNT(*) FROM image_fingerprints", null);
    }

    /**
     * Without a valid target, this falls back to the newest image candidates. Otherwise it returns
     * images that share the dHash prefix, color key or luma key with the target. duplicatesOnly
     * orders dHash matches first; the other mode orders color matches first. The limit is at least
     * 40, and the feedback pass removes items the user hid globally.
     */
    public List<MemoryItem> imageCandidatesForSimilarityTurbo(SimilarityFingerprint target, boolean duplicatesOnly, int limit) {
        if (target == null || !target.isValid()) return imageCandidatesForSimilarity(limit);
        String scope = "(i.mime_type LIKE 'image/%' OR i.is_screenshot = 1 OR LOWER(i.smart_category) LIKE '%photo%' OR LOWER(i.source_type) LIKE '%image%')";
        String sql;
        String[] args;
        int safeLimit = Math.max(40, limit);
        if (duplicatesOnly) {
            sql = "SELECT i.* FROM items i JOIN image_fingerprints f ON f.item_id = i.id WHERE " + scope +
                    " AND (f.dhash_prefix = ? OR f.color_key = ? OR f.luma_key = ?) " +
                    "ORDER BY CASE WHEN f.dhash_prefix = ? THEN 0 WHEN f.color_key = ? THEN 1 ELSE 2 END, i.date_modified DESC LIMIT ?";
            args = new String[]{safe(target.dHashPrefix, ""), safe(target.colorKey, ""), safe(target.lumaKey, ""), safe(target.dHashPrefix, ""), safe(target.colorKey, ""), String.valueOf(safeLimit)};
        } else {
            sql = "SELECT i.* FROM items i JOIN image_fingerprints f ON f.item_id = i.id WHERE " + scope +
                    " AND (f.color_key = ? OR f.luma_key = ? OR f.dhash_prefix = ?) " +
                    "ORDER BY CASE WHEN f.color_key = ? THEN 0 WHEN f.luma_key = ? THEN 1 ELSE 2 END, i.date_modified DESC LIMIT ?";
            args = new String[]{safe(target.colorKey, ""), safe(target.lumaKey, ""), safe(target.dHashPrefix, ""), safe(target.colorKey, ""), safe(target.lumaKey, ""), String.valueOf(safeLimit)};
        }
        List<MemoryItem> items = mapQuery(sql, args);
        applyFeedbackState(items, "");
        return items;
    }

    /**
     * Each key becomes a group with a fixed confidence: dHash 0.86, color 0.72, luma 0.54. A blank
     * key adds no group, and group types other than these three are left alone.
     */
    private void replaceSimilarityGroupsForFingerprint(SQLiteDatabase db, long itemId, SimilarityFingerprint f) {
        db.delete("similarity_groups", "item_id = ? AND group_type IN ('dhash','color','luma')", new String[]{String.valueOf(itemId)});
        long now = System.currentTimeMillis();
        insertSimilarityGroup(db, itemId, f.dHashPrefix, "dhash", 0.86f, now);
        insertSimilarityGroup(db, itemId, f.colorKey, "color", 0.72f, now);
        insertSimilarityGroup(db, itemId, f.lumaKey, "luma", 0.54f, now);
    }

    private void insertSimilarityGroup(SQLiteDatabase db, long itemId, String key, String type, float confidence, long now) {
        if (key == null || key.trim().isEmpty()) return;
        ContentValues v = new ContentValues();
        v.put("item_id", itemId);
        v.put("group_key", key.trim());
        v.put("group_type", type);
        v.put("confidence", confidence);
        v.put("updated_at", now);
        db.insertWithOnConflict("similarity_groups", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns at least 20 items. Besides images and screenshots, the scope also takes rows whose
     * category mentions photo or whose source type mentions image.
     */
    public List<MemoryItem> imageCandidatesForSimilarity(int limit) {
        String sql = "SELECT * FROM items WHERE mime_type LIKE 'image/%' OR is_screenshot = 1 OR LOWER(smart_category) LIKE '%photo%' OR LOWER(source_type) LIKE '%image%' ORDER BY date_modified DESC LIMIT ?";
        List<MemoryItem> items = mapQuery(sql, new String[]{String.valueOf(Math.max(20, limit))});
        applyFeedbackState(items, "");
        return items;
    }

    public List<String> visualClusterLabels(int limit) {
        // Only labels seen on at least two rows with confidence 0.55 or more. Each entry is 'label
        // (count)', and the limit is at least 8.
        Cursor c = getReadableDatabase().rawQuery("SELECT normalized_label, COUNT(*) AS c, AVG(confidence) AS avg_conf FROM visual_labels WHERE confidence >= 0.55 GROUP BY normalized_label HAVING c >= 2 ORDER BY c DESC, avg_conf DESC LIMIT ?", new String[]{String.valueOf(Math.max(8, limit))});
        List<String> labels = new ArrayList<>();
        try {
            while (c.moveToNext()) labels.add(c.getString(0) + " (" + c.getInt(1) + ")");
        } finally { c.close(); }
        return labels;
    }

    /**
     * Creates the row with both flags at 0 if it is missing, then sets only the requested flags to
     * 1. No flag is ever cleared here, so not-this followed by hide-weak leaves both set.
     */
    private void upsertQueryFeedback(long itemId, String normalizedQuery, boolean notThis, boolean hideWeak) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO query_feedback(item_id, normalized_query, not_this, hide_weak, created_at) VALUES(?, ?, 0, 0, ?)",
                new Object[]{itemId, normalizedQuery, System.currentTimeMillis()});
        ContentValues v = new ContentValues();
        if (notThis) v.put("not_this", 1);
        if (hideWeak) v.put("hide_weak", 1);
        v.put("created_at", System.currentTimeMillis());
        db.update("query_feedback", v, "item_id = ? AND normalized_query = ?", new String[]{String.valueOf(itemId), normalizedQuery});
        markMemoryGraphDirtyLocked(db, notThis ? "not-this feedback changed" : "hide weak feedback changed");
    }

    /**
     * Appends the text to the item's smart_tags and collapses whitespace; repeated words are not
     * removed.
     */
    private void appendSmartTag(SQLiteDatabase db, long itemId, String extraTags) {
        MemoryItem item = getItemById(db, itemId);
        if (item == null) return;
        String merged = safe(item.smartTags, "") + " " + safe(extraTags, "");
        ContentValues v = new ContentValues(); v.put("smart_tags", merged.replaceAll("\\s+", " ").trim());
        db.update("items", v, "id = ?", new String[]{String.valueOf(itemId)});
    }

    /**
     * Writes one visual label with the given confidence; a blank source is stored as user.
     */
    private void replaceOneVisualLabel(SQLiteDatabase db, long itemId, String label, float confidence, String source) {
        ContentValues v = new ContentValues();
        v.put("item_id", itemId); v.put("label", label); v.put("normalized_label", VisualBrain.normalize(label));
        v.put("confidence", confidence); v.put("source", safe(source, "user")); v.put("created_at", System.currentTimeMillis());
        db.insertWithOnConflict("visual_labels", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String buildSynonymText(String label) {
        StringBuilder b = new StringBuilder();
        for (String term : VisualBrain.expandTerms(label)) { if (b.length() > 0) b.append(' '); b.append(term); }
        return b.toString();
    }

    /**
     * Normalized text cut to 80 characters and trimmed again. query_feedback rows store and match
     * this form.
     */
    private String normalizeFeedbackQuery(String query) {
        String normalized = VisualBrain.normalize(query);
        if (normalized.length() > 80) normalized = normalized.substring(0, 80).trim();
        return normalized;
    }

    private void applyFeedbackState(List<MemoryItem> items, String query) {
        applyFeedbackState(items, query, true);
    }

    /**
     * Sets feedback fields on the given items in place, using three queries: favorites, boosts and
     * global hides; positive and negative user labels; and not-this or hide-weak flags for this
     * exact query. A positive label that matches the query gives userTagMatchScore 180. With
     * removeFiltered, hidden and not-this items are then removed from the list.
     */
    private void applyFeedbackState(List<MemoryItem> items, String query, boolean removeFiltered) {
        if (items == null || items.isEmpty()) return;
        // The id list contains only digits and commas built from numeric ids, which is why it can
        // be placed directly into the SQL text.
        String idList = buildIdInList(items);
        if (idList.isEmpty()) return;
        Map<Long, MemoryItem> byId = new HashMap<>();
        for (MemoryItem item : items) byId.put(item.id, item);
        SQLiteDatabase db = getReadableDatabase();
        Cursor fb = db.rawQuery("SELECT item_id, favorite, boost, hidden_global FROM memory_feedback WHERE item_id IN (" + idList + ")", null);
        try {
            while (fb.moveToNext()) {
                MemoryItem item = byId.get(fb.getLong(0));
                if (item == null) continue;
                item.favorite = fb.getInt(1) == 1;
                item.userBoost = fb.getInt(2);
                if (fb.getInt(3) == 1) item.hiddenForQuery = true;
            }
        } finally { fb.close(); }
        Cursor labels = db.rawQuery("SELECT item_id, normalized_label, is_negative FROM user_labels WHERE item_id IN (" + idList + ") ORDER BY created_at DESC", null);
        try {
            while (labels.moveToNext()) {
                MemoryItem item = byId.get(labels.getLong(0));
                if (item == null) continue;
                String label = labels.getString(1);
                if (labels.getInt(2) == 1) item.negativeTags = appendListText(item.negativeTags, label);
                else {
                    item.userTags = appendListText(item.userTags, label);
                    int tier = VisualBrain.matchTier(query, label);
                    if (tier > 0) { item.userTagMatchScore = 180; item.userTagMatchLabel = label; }
                }
            }
        } finally { labels.close(); }
        String normalizedQuery = normalizeFeedbackQuery(query);
        if (!normalizedQuery.isEmpty()) {
            Cursor qf = db.rawQuery("SELECT item_id, not_this, hide_weak FROM query_feedback WHERE normalized_query = ? AND item_id IN (" + idList + ")", new String[]{normalizedQuery});
            try {
                while (qf.moveToNext()) {
                    MemoryItem item = byId.get(qf.getLong(0));
                    if (item == null) continue;
                    item.notThisForQuery = qf.getInt(1) == 1;
                    item.hiddenForQuery = item.hiddenForQuery || qf.getInt(2) == 1;
                }
            } finally { qf.close(); }
        }
        if (removeFiltered) {
            // Walks backwards so that removing an entry does not shift the entries still to be
            // checked.
            for (int i = items.size() - 1; i >= 0; i--) {
                MemoryItem item = items.get(i);
                if (item.hiddenForQuery || item.notThisForQuery) items.remove(i);
            }
        }
    }

    /**
     * Appends to a comma-separated list unless the trimmed value is already one of its entries:
     * 'cat, dog' plus 'dog' stays 'cat, dog', and plus 'cow' becomes 'cat, dog, cow'. A blank
     * value leaves the list unchanged.
     */
    private String appendListText(String current, String value) {
        if (value == null || value.trim().isEmpty()) return current;
        if (current == null || current.trim().isEmpty()) return value.trim();
        if ((", " + current + ", ").contains(", " + value.trim() + ", ")) return current;
        return current + ", " + value.trim();
    }

    /**
     * Null items and ids of 0 or below are skipped, so the result can be empty.
     */
    private String buildIdInList(List<MemoryItem> items) {
        StringBuilder b = new StringBuilder();
        for (MemoryItem item : items) {
            if (item == null || item.id <= 0) continue;
            if (b.length() > 0) b.append(',');
            b.append(item.id);
        }
        return b.toString();
    }

    /**
     * Splits on newlines when the text has any, otherwise on whitespace. Each part is 'label' or
     * 'label|confidence'. Confidence defaults to 0.65, a number that cannot be parsed keeps the
     * default, and values are clamped to 0..1. Example: 'cat|0.91\ndog|1.4\nsofa' gives cat 0.91,
     * dog 1.0 and sofa 0.65. Without a newline, 'red car|0.8' becomes 'red' at 0.65 and 'car' at
     * 0.8.
     */
    private List<VisualLabelRecord> parseVisualLabelRecords(String labelsText) {
        List<VisualLabelRecord> records = new ArrayList<>();
        if (labelsText == null || labelsText.trim().isEmpty()) return records;
        String[] parts = labelsText.split(labelsText.contains("\n") ? "\\n+" : "\\s+");
        for (String part : parts) {
            String clean = part == null ? "" : part.trim();
            if (clean.isEmpty()) continue;
            String label = clean;
            float confidence = 0.65f;
            if (clean.contains("|")) {
                String[] pair = clean.split("\\|", 2);
                label = pair[0].trim();
                try { confidence = Float.parseFloat(pair[1].trim()); } catch (Exception ignored) { }
            }
            label = VisualBrain.normalize(label);
            if (!label.isEmpty()) records.add(new VisualLabelRecord(label, Math.max(0f, Math.min(1f, confidence))));
        }
        return records;
    }

    /**
     * Space-separated label text followed by each label's synonyms. It is stored as
     * items.visual_tags, so the search row carries these words.
     */
    private String buildLabelTagText(List<VisualLabelRecord> labels) {
        StringBuilder builder = new StringBuilder();
        for (VisualLabelRecord label : labels) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(label.label);
            // Index synonyms so related terms can find the same memory.
            for (String synonym : VisualBrain.expandTerms(label.label)) {
                if (!label.label.equals(synonym)) builder.append(' ').append(synonym);
            }
        }
        return builder.toString().trim();
    }

    /**
     * Deletes this source's labels for the item, then inserts the new list; an empty list only
     * removes them.
     */
    private void replaceVisualLabels(SQLiteDatabase db, long itemId, List<VisualLabelRecord> labels, String source) {
        db.delete("visual_labels", "item_id = ? AND source = ?", new String[]{String.valueOf(itemId), source});
        long now = System.currentTimeMillis();
        for (VisualLabelRecord label : labels) {
            ContentValues values = new ContentValues();
            values.put("item_id", itemId);
            values.put("label", label.label);
            values.put("normalized_label", VisualBrain.normalize(label.label));
            values.put("confidence", label.confidence);
            values.put("source", source);
            values.put("created_at", now);
            db.insertWithOnConflict("visual_labels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }


    /**
     * Splits on newlines when present, otherwise on commas, semicolons and whitespace. Each part
     * is 'label|confidence|provider', the last two optional. Confidence defaults to 0.55 and is
     * clamped, and the provider defaults to the given one or echo-custom-rules. Only the highest
     * confidence per label and provider is kept, in first-seen order: 'receipt|0.4, receipt|0.8'
     * gives one receipt at 0.8.
     */
    private List<CustomClassificationRecord> parseCustomClassificationRecords(String labelsText,
                                                                             String defaultProvider) {
        List<CustomClassificationRecord> records = new ArrayList<>();
        if (labelsText == null || labelsText.trim().isEmpty()) return records;
        String fallbackProvider = safe(defaultProvider, "echo-custom-rules");
        Map<String, CustomClassificationRecord> best = new LinkedHashMap<>();
        String[] parts = labelsText.split(labelsText.contains("\n") ? "\\n+" : "[,;]+|\\s+");
        for (String part : parts) {
            String clean = part == null ? "" : part.trim();
            if (clean.isEmpty()) continue;
            String label = clean;
            float confidence = 0.55f;
            String provider = fallbackProvider;
            if (clean.contains("|")) {
                String[] pair = clean.split("\\|", 3);
                label = pair.length > 0 ? pair[0].trim() : "";
                if (pair.length > 1) {
                    try { confidence = Float.parseFloat(pair[1].trim()); } catch (Exception ignored) {}
                }
                if (pair.length > 2 && pair[2] != null && !pair[2].trim().isEmpty()) {
                    provider = pair[2].trim();
                }
            }
            label = VisualBrain.normalize(label);
            if (label.isEmpty()) continue;
            confidence = Math.max(0f, Math.min(1f, confidence));
            String key = label + "|" + provider;
            CustomClassificationRecord previous = best.get(key);
            if (previous == null || confidence > previous.confidence) {
                best.put(key, new CustomClassificationRecord(label, confidence, provider));
            }
        }
        records.addAll(best.values());
        return records;
    }

    /**
     * Builds classifier_tags from each label, its synonyms and its fixed alias words, with each
     * token normalized and added once.
     */
    private String buildCustomClassifierTagText(List<CustomClassificationRecord> labels) {
        StringBuilder builder = new StringBuilder();
        if (labels == null) return "";
        for (CustomClassificationRecord label : labels) {
            appendTagToken(builder, label.label);
            for (String synonym : VisualBrain.expandTerms(label.label)) {
                appendTagToken(builder, synonym);
            }
            appendCustomClassifierAliases(builder, label.label);
        }
        return builder.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Adds a fixed list of search words for certain normalized classifier labels; a label without
     * an entry adds nothing.
     */
    private void appendCustomClassifierAliases(StringBuilder builder, String label) {
        String normalized = VisualBrain.normalize(label);
        if (normalized.equals("receipt")) {
            appendTagText(builder, "resibo invoice bill payment total amount gcash maya cashier subtotal reference peso php");
        } else if (normalized.equals("screenshot")) {
            appendTagText(builder, "screen capture phone screenshot app image saved");
        } else if (normalized.equals("document")) {
            appendTagText(builder, "pdf file paper report certificate form scanned text document");
        } else if (normalized.equals("app_error")) {
            appendTagText(builder, "android error crash exception logcat gradle java kotlin cannot find symbol unresolved reference bug stacktrace");
        } else if (normalized.equals("school")) {
            appendTagText(builder, "assignment quiz exam student class college sti gwa honor certificate school");
        } else if (normalized.equals("chat")) {
            appendTagText(builder, "message messenger whatsapp telegram conversation reply sent typing social chat");
        } else if (normalized.equals("id_document")) {
            appendTagText(builder, "id valid id passport license sss philhealth pagibig tin identity credential private document");
        } else if (normalized.equals("resume_document")) {
            appendTagText(builder, "resume cv curriculum vitae job application portfolio career document pdf");
        } else if (normalized.equals("food_memory")) {
            appendTagText(builder, "food meal restaurant coffee cafe drink pagkain receipt");
        } else if (normalized.equals("photo")) {
            appendTagText(builder, "photo image picture camera gallery memory");
        }
    }

    /**
     * Splits on whitespace and passes each token to appendTagToken, which normalizes it and skips
     * duplicates.
     */
    private void appendTagText(StringBuilder builder, String text) {
        if (text == null || text.trim().isEmpty()) return;
        for (String token : text.trim().split("\\s+")) {
            appendTagToken(builder, token);
        }
    }

    /**
     * Adds the normalized token only if it is not already a whole space-separated word in the
     * builder, so an alias that repeats the label adds nothing.
     */
    private void appendTagToken(StringBuilder builder, String token) {
        String normalized = VisualBrain.normalize(token);
        if (normalized.isEmpty()) return;
        String haystack = " " + builder.toString() + " ";
        if (haystack.contains(" " + normalized + " ")) return;
        if (builder.length() > 0) builder.append(' ');
        builder.append(normalized);
    }

    /**
     * Replaces all classification rows of the item. Confidence is clamped again, and the model is
     * a fixed name.
     */
    private void replaceEchoClassifications(SQLiteDatabase db, long itemId, List<CustomClassificationRecord> labels) {
        db.delete("echo_classifications", "item_id = ?", new String[]{String.valueOf(itemId)});
        if (labels == null || labels.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (CustomClassificationRecord label : labels) {
            if (label == null || label.label == null || label.label.trim().isEmpty()) continue;
            ContentValues values = new ContentValues();
            values.put("item_id", itemId);
            values.put("label", label.label);
            values.put("normalized_label", VisualBrain.normalize(label.label));
            values.put("confidence", Math.max(0f, Math.min(1f, label.confidence)));
            values.put("provider", safe(label.provider, "echo-custom-rules"));
            values.put("model", "echo-custom-classifier-v1");
            values.put("created_at", now);
            db.insertWithOnConflict("echo_classifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Deletes only labels whose source starts with echo-custom, then stores each signal with its
     * provider as the source.
     */
    private void replaceCustomVisualLabels(SQLiteDatabase db, long itemId, List<CustomClassificationRecord> labels) {
        db.delete("visual_labels", "item_id = ? AND source LIKE ?", new String[]{String.valueOf(itemId), "echo-custom%"});
        if (labels == null || labels.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (CustomClassificationRecord label : labels) {
            if (label == null || label.label == null || label.label.trim().isEmpty()) continue;
            ContentValues values = new ContentValues();
            values.put("item_id", itemId);
            values.put("label", label.label);
            values.put("normalized_label", VisualBrain.normalize(label.label));
            values.put("confidence", Math.max(0f, Math.min(1f, label.confidence)));
            values.put("source", safe(label.provider, "echo-custom-rules"));
            values.put("created_at", now);
            db.insertWithOnConflict("visual_labels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Used by the < 7 upgrade step. For each item with vision done and non-empty smart_tags, the
     * tags are parsed as label text, so without newlines each word becomes a label at 0.65, stored
     * under source legacy.
     */
    private void rebuildVisualLabelsFromSmartTags(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT id, smart_tags FROM items WHERE vision_status = ? AND smart_tags IS NOT NULL AND TRIM(smart_tags) != ''", new String[]{"done"});
        try {
            while (cursor.moveToNext()) {
                long itemId = cursor.getLong(0);
                String tags = cursor.getString(1);
                List<VisualLabelRecord> labels = parseVisualLabelRecords(tags);
                if (!labels.isEmpty()) replaceVisualLabels(db, itemId, labels, "legacy");
            }
        } finally { cursor.close(); }
    }

    private Set<String> loadExcludedMediaIds(SQLiteDatabase db) {
        Set<String> result = new HashSet<>();
        Cursor cursor = db.rawQuery("SELECT media_id FROM excluded_media", null);
        try { while (cursor.moveToNext()) result.add(cursor.getString(0)); } finally { cursor.close(); }
        return result;
    }

    /**
     * Returns -1 when no row has this media_id.
     */
    private long findItemId(SQLiteDatabase db, String mediaId) {
        Cursor cursor = db.rawQuery("SELECT id FROM items WHERE media_id = ? LIMIT 1", new String[]{mediaId});
        try { return cursor.moveToFirst() ? cursor.getLong(0) : -1L; } finally { cursor.close(); }
    }

    /**
     * Makes sure the graph tables exist before flagging, for callers outside a migration or
     * transaction.
     */
    public void markMemoryGraphDirty(String reason) {
        SQLiteDatabase db = getWritableDatabase();
        createMemoryGraphTables(db);
        markMemoryGraphDirtyLocked(db, reason);
    }

    /**
     * Writes dirty, the reason and the time, unless the cached flag says the graph is already
     * dirty. If the writes throw, the tables are created and the writes tried once more. A second
     * failure is ignored and the flag stays false, so a later call tries again.
     */
    private void markMemoryGraphDirtyLocked(SQLiteDatabase db, String reason) {
        if (db == null || memoryGraphDirtyCached) return;
        long now = System.currentTimeMillis();
        try {
            upsertMemoryGraphStateLocked(db, "dirty", "1", now);
            upsertMemoryGraphStateLocked(db, "dirty_reason", safe(reason, "local evidence changed"), now);
            upsertMemoryGraphStateLocked(db, "dirty_at", String.valueOf(now), now);
            memoryGraphDirtyCached = true;
        } catch (Throwable ignored) {
            try {
                createMemoryGraphTables(db);
                upsertMemoryGraphStateLocked(db, "dirty", "1", now);
                upsertMemoryGraphStateLocked(db, "dirty_reason", safe(reason, "local evidence changed"), now);
                upsertMemoryGraphStateLocked(db, "dirty_at", String.valueOf(now), now);
                memoryGraphDirtyCached = true;
            } catch (Throwable ignoredAgain) { }
        }
    }

    /**
     * Resets the cached flag along with the stored dirty value, so the next change writes a new
     * reason. It also records the refresh time and the membership count, floored at 0.
     */
    private void markMemoryGraphCleanLocked(SQLiteDatabase db, String reason, int memberships, long now) {
        upsertMemoryGraphStateLocked(db, "dirty", "0", now);
        memoryGraphDirtyCached = false;
        upsertMemoryGraphStateLocked(db, "dirty_reason", safe(reason, "clean"), now);
        upsertMemoryGraphStateLocked(db, "last_refresh_at", String.valueOf(now), now);
        upsertMemoryGraphStateLocked(db, "last_memberships", String.valueOf(Math.max(0, memberships)), now);
    }

    /**
     * CONFLICT_REPLACE on the key column keeps one row per key.
     */
    private void upsertMemoryGraphStateLocked(SQLiteDatabase db, String key, String value, long now) {
        ContentValues values = new ContentValues();
        values.put("key", safe(key, ""));
        values.put("value", safe(value, ""));
        values.put("updated_at", now);
        db.insertWithOnConflict("memory_graph_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the fallback for a null key, a missing row, a blank value or a read error.
     */
    private String memoryGraphState(String key, String fallback) {
        if (key == null) return fallback;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM memory_graph_state WHERE key = ? LIMIT 1",
                new String[]{key})) {
            return cursor.moveToFirst() ? safe(cursor.getString(0), fallback) : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** Rebuilds the auto-generated memory collections and graph edges locally. */
    public int rebuildMemoryGraphCollections() {
        // Memberships and edges are deleted and rebuilt in one transaction, while collection rows
        // are updated in place, so user titles, pins, hides, importance and manual rank survive.
        // For each MemoryGraphEngine definition, the items matching its SQL become members.
        // Collections no longer defined are hidden, similarity and shared-collection edges are
        // added, and the graph is marked clean. Returns the sum of the per-collection counts, so
        // an item in two collections counts twice.
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        createMemoryGraphTables(db);
        createIndexes(db);
        long now = System.currentTimeMillis();
        db.beginTransaction();
        int totalMembership = 0;
        int beforeCollections = 0;
        int afterCollections = 0;
        try {
            // Counted before the rebuild, only for the event text.
            beforeCollections = safeCountLocked(db, "SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1", null);
            db.delete("memory_collection_items", null, null);
            // Memory links are rebuilt from local evidence on each refresh.
            db.delete("memory_graph_edges", null, null);
            for (MemoryGraphEngine.Definition def : MemoryGraphEngine.definitions()) {
                insertAutoCollectionLocked(db, def, now);
                totalMembership += updateCollectionCountLocked(db, def.id);
            }
            hideRetiredAutoCollectionsLocked(db, now);
            pruneWeakAutoCollectionsLocked(db, now);
            buildSimilarityEdgesLocked(db, now);
            afterCollections = safeCountLocked(db, "SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1 AND item_count > 0 AND hidden = 0", null);
            markMemoryGraphCleanLocked(db, "full refresh", totalMembership, now);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Recorded after the commit; the edge count is read fresh.
        DatabaseMigrationGuard.recordIndexEvent(db, "memory_graph", "ok",
                "Refreshed " + afterCollections + " visible auto collections • " + totalMembership + " memberships • " + memoryGraphEdgeCount() + " edges • preserved " + beforeCollections + " collection action states");
        return totalMembership;
    }

    /** Rebuilds only when local evidence changed since the last graph refresh. */
    public int refreshMemoryGraphIfStale() {
        return refreshMemoryGraphIfStale("auto", false);
    }

    /**
     * Rebuilds when a graph table is missing, when forced, when flagged dirty, when there are no
     * collections or memberships, or when evidence is newer than the last refresh. Evidence time
     * is the newest of item index time, fingerprint, embedding and feedback updates, and user
     * label creation. For example, a last refresh at 1000 and a user label created at 1200 trigger
     * a rebuild. Otherwise it returns 0 without writing.
     */
    public int refreshMemoryGraphIfStale(String reason, boolean force) {
        SQLiteDatabase db = getReadableDatabase();
        if (!DatabaseMigrationGuard.tableExists(db, "memory_collections")
                || !DatabaseMigrationGuard.tableExists(db, "memory_collection_items")
                || !DatabaseMigrationGuard.tableExists(db, "memory_graph_state")) return rebuildMemoryGraphCollections();
        long newestItem = maxLong("SELECT MAX(indexed_at) FROM items", null);
        long newestEvidence = Math.max(newestItem, maxLong("SELECT MAX(updated_at) FROM image_fingerprints", null));
        newestEvidence = Math.max(newestEvidence, maxLong("SELECT MAX(updated_at) FROM image_embeddings", null));
        newestEvidence = Math.max(newestEvidence, maxLong("SELECT MAX(updated_at) FROM memory_feedback", null));
        newestEvidence = Math.max(newestEvidence, maxLong("SELECT MAX(created_at) FROM user_labels", null));
        long newestCollection = maxLong("SELECT MAX(last_refreshed_at) FROM memory_collections WHERE auto_generated = 1", null);
        int collections = autoCollectionCount();
        int memberships = safeCount("SELECT COUNT(*) FROM memory_collection_items", null);
        boolean dirty = "1".equals(memoryGraphState("dirty", "0"));
        if (!force && !dirty && collections > 0 && memberships > 0 && newestEvidence <= newestCollection) return 0;
        return rebuildMemoryGraphCollections();
    }

    /**
     * Flags the graph dirty first so the reason is recorded, then forces the rebuild.
     */
    public int refreshMemoryGraphAfterScan(String reason) {
        markMemoryGraphDirty(reason);
        return refreshMemoryGraphIfStale(reason, true);
    }

    /**
     * Insert-ignore then update writes only definition fields, so the user action columns keep
     * their values. The members are all items matching the definition's whereClause, which is
     * inserted into the SQL, with the definition's score and reason; the anchor falls back to the
     * lens. A definition without an id or a clause is skipped.
     */
    private void insertAutoCollectionLocked(SQLiteDatabase db, MemoryGraphEngine.Definition def, long now) {
        if (db == null || def == null || def.id == null || def.whereClause == null || def.whereClause.trim().isEmpty()) return;
        ContentValues values = new ContentValues();
        values.put("id", def.id); values.put("title", safe(def.title, "Auto collection")); values.put("subtitle", safe(def.subtitle, "")); values.put("query", safe(def.query, "")); values.put("lens", safe(def.lens, ""));
        values.put("reason", safe(def.reason, "")); values.put("auto_generated", 1); values.put("sort_order", def.sortOrder); values.put("updated_at", now); values.put("last_refreshed_at", now);
        db.insertWithOnConflict("memory_collections", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.update("memory_collections", values, "id = ?", new String[]{def.id});
        String sql = "INSERT OR REPLACE INTO memory_collection_items(collection_id, item_id, score, reason, anchor, updated_at) SELECT ?, i.id, ?, ?, ?, ? FROM items i WHERE " + def.whereClause;
        db.execSQL(sql, new Object[]{def.id, def.score, safe(def.itemReason, def.reason), safe(def.anchor, def.lens), now});
    }

    /**
     * Sets hidden on every auto collection whose id is not among the current definitions; with no
     * definitions nothing changes. This method only sets hidden and never clears it.
     */
    private void hideRetiredAutoCollectionsLocked(SQLiteDatabase db, long now) {
        List<String> active = new ArrayList<>();
        for (MemoryGraphEngine.Definition def : MemoryGraphEngine.definitions()) active.add(def.id);
        StringBuilder placeholders = new StringBuilder();
        for (int index = 0; index < active.size(); index++) {
            if (index > 0) placeholders.append(',');
            placeholders.append('?');
        }
        if (active.isEmpty()) return;
        ContentValues update = new ContentValues();
        update.put("hidden", 1); update.put("updated_at", now);
        db.update("memory_collections", update, "auto_generated = 1 AND id NOT IN (" + placeholders + ")", active.toArray(new String[0]));
    }

    private void pruneWeakAutoCollectionsLocked(SQLiteDatabase db, long now) {
        // Intentionally leaves stored collections unchanged.
    }

    /**
     * Stores the collection's membership count and refresh time and returns the count; a read
     * error stores 0.
     */
    private int updateCollectionCountLocked(SQLiteDatabase db, String collectionId) {
        int count = 0;
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM memory_collection_items WHERE collection_id = ?", new String[]{safe(collectionId, "")})) {
            if (cursor.moveToFirst()) count = cursor.getInt(0);
        } catch (Throwable ignored) { }
        ContentValues update = new ContentValues();
        update.put("item_count", count); update.put("last_refreshed_at", System.currentTimeMillis()); update.put("updated_at", System.currentTimeMillis());
        db.update("memory_collections", update, "id = ?", new String[]{safe(collectionId, "")});
        return count;
    }

    /**
     * A version of safeCount that uses the given database object inside the open transaction.
     * Errors read as 0.
     */
    private int safeCountLocked(SQLiteDatabase db, String sql, String[] args) {
        try (Cursor cursor = db.rawQuery(sql, args)) { return cursor.moveToFirst() ? cursor.getInt(0) : 0; } catch (Throwable ignored) { return 0; }
    }

    /**
     * Adds two kinds of edge. Items sharing a non-empty dHash prefix get similar_hash at 0.92, and
     * items together in one of the listed collections get same_collection at 0.62. The a.item_id <
     * b.item_id test stores each pair once and never links an item to itself, so three items with
     * one prefix give three edges. Errors are logged and the rebuild goes on.
     */
    private void buildSimilarityEdgesLocked(SQLiteDatabase db, long now) {
        if (db == null || !DatabaseMigrationGuard.tableExists(db, "image_fingerprints")) {
            return;
        }
        try {
            db.execSQL("INSERT OR IGNORE INTO memory_graph_edges(from_item_id, to_item_id, edge_type, weight, reason, updated_at) "
                    + "SELECT a.item_id, b.item_id, 'similar_hash', 0.92, 'same Similar Core Turbo fingerprint', ? "
                    + "FROM image_fingerprints a JOIN image_fingerprints b ON a.dhash_prefix = b.dhash_prefix "
                    + "WHERE COALESCE(a.dhash_prefix,'') <> '' AND a.item_id < b.item_id", new Object[]{now});
            db.execSQL("INSERT OR IGNORE INTO memory_graph_edges(from_item_id, to_item_id, edge_type, weight, reason, updated_at) "
                    + "SELECT a.item_id, b.item_id, 'same_collection', 0.62, 'same auto collection', ? "
                    + "FROM memory_collection_items a JOIN memory_collection_items b ON a.collection_id = b.collection_id "
                    + "WHERE a.item_id < b.item_id AND a.collection_id IN ('receipts','documents','school_files','code_errors','private_signals','screenshots_links')", new Object[]{now});
        } catch (Throwable error) {
            Log.w(TAG_DB, "Memory graph similarity edges skipped: " + safe(error.getMessage(), "unknown"));
        }
    }

    public List<MemoryCollection> autoCollections(int limit) {
        return autoCollections(limit, false);
    }

    /**
     * Collections that have items; hidden ones only when asked for. The order is pinned,
     * important, higher manual rank, definition order, then larger collections. The limit is at
     * least 1, and read errors give an empty list.
     */
    public List<MemoryCollection> autoCollections(int limit, boolean includeHidden) {
        SQLiteDatabase db = getReadableDatabase();
        if (!DatabaseMigrationGuard.tableExists(db, "memory_collections")) return new ArrayList<>();
        List<MemoryCollection> out = new ArrayList<>();
        int safeLimit = Math.max(1, limit);
        String hiddenClause = includeHidden ? "" : " AND hidden = 0";
        try (Cursor cursor = db.rawQuery("SELECT id, title, subtitle, query, lens, reason, item_count, sort_order, updated_at, user_title, pinned, hidden, important, manual_rank, last_refreshed_at FROM memory_collections "
                + "WHERE auto_generated = 1 AND item_count > 0" + hiddenClause
                + " ORDER BY pinned DESC, important DESC, manual_rank DESC, sort_order ASC, item_count DESC LIMIT ?", new String[]{String.valueOf(safeLimit)})) {
            while (cursor.moveToNext()) out.add(mapMemoryCollection(cursor));
        } catch (Throwable error) {
            Log.w(TAG_DB, "Auto collections read skipped: " + safe(error.getMessage(), "unknown"));
        }
        return out;
    }

    /**
     * Reads any collection by id, hidden or not. Returns null when the collection is missing or
     * cannot be read.
     */
    public MemoryCollection memoryCollectionById(String collectionId) {
        if (collectionId == null || collectionId.trim().isEmpty()) return null;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, title, subtitle, query, lens, reason, item_count, sort_order, updated_at, user_title, pinned, hidden, important, manual_rank, last_refreshed_at FROM memory_collections WHERE id = ? LIMIT 1", new String[]{collectionId})) {
            if (cursor.moveToFirst()) return mapMemoryCollection(cursor);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Column positions follow the SELECT lists in autoCollections and memoryCollectionById, so
     * changing one of the three means changing the other two the same way.
     */
    private MemoryCollection mapMemoryCollection(Cursor c) {
        MemoryCollection collection = new MemoryCollection();
        collection.id = c.getString(0);
        collection.title = c.getString(1);
        collection.subtitle = c.getString(2);
        collection.query = c.getString(3);
        collection.lens = c.getString(4);
        collection.reason = c.getString(5);
        collection.count = c.getInt(6);
        collection.sortOrder = c.getInt(7);
        collection.updatedAt = c.getLong(8);
        collection.userTitle = c.getString(9);
        collection.pinned = c.getInt(10) == 1;
        collection.hidden = c.getInt(11) == 1;
        collection.important = c.getInt(12) == 1;
        collection.manualRank = c.getInt(13);
        collection.lastRefreshedAt = c.getLong(14);
        return collection;
    }

    public void setCollectionPinned(String collectionId, boolean value) { updateCollectionAction(collectionId, "pinned", value ? 1 : 0, value ? "collection pinned" : "collection unpinned"); }
    public void setCollectionHidden(String collectionId, boolean value) { updateCollectionAction(collectionId, "hidden", value ? 1 : 0, value ? "collection hidden" : "collection unhidden"); }
    public void setCollectionImportant(String collectionId, boolean value) { updateCollectionAction(collectionId, "important", value ? 1 : 0, value ? "collection marked important" : "collection unmarked important"); }

    /**
     * A graph rebuild leaves these columns untouched, so no graph refresh is flagged here.
     */
    private void updateCollectionAction(String collectionId, String column, int value, String reason) {
        if (collectionId == null || collectionId.trim().isEmpty()) return;
        // Only the known action columns may be written.
        if (!"pinned".equals(column) && !"hidden".equals(column) && !"important".equals(column)) return;
        SQLiteDatabase db = getWritableDatabase();
        createMemoryGraphTables(db);
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        cv.put("updated_at", System.currentTimeMillis());
        db.update("memory_collections", cv, "id = ?", new String[]{collectionId});
        DatabaseMigrationGuard.recordIndexEvent(db, "memory_collection_action", "ok", reason + " • " + collectionId);
    }

    /**
     * A null or blank title is stored as an empty string, trimmed.
     */
    public void renameCollection(String collectionId, String userTitle) {
        if (collectionId == null || collectionId.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        createMemoryGraphTables(db);
        ContentValues cv = new ContentValues();
        cv.put("user_title", safe(userTitle, "").trim());
        cv.put("updated_at", System.currentTimeMillis());
        db.update("memory_collections", cv, "id = ?", new String[]{collectionId});
        DatabaseMigrationGuard.recordIndexEvent(db, "memory_collection_action", "ok", "collection renamed • " + collectionId);
    }

    /**
     * Members ordered by collection score, then newest first. Their search fields are filled with
     * the membership evidence.
     */
    public List<MemoryItem> itemsForCollection(String collectionId, int limit) {
        if (collectionId == null || collectionId.trim().isEmpty()) return new ArrayList<>();
        String sql = "SELECT i.* FROM items i JOIN memory_collection_items m ON m.item_id = i.id "
                + "WHERE m.collection_id = ? ORDER BY m.score DESC, i.date_modified DESC LIMIT ?";
        List<MemoryItem> out = mapQuery(sql, new String[]{collectionId, String.valueOf(Math.max(1, limit))});
        applyCollectionEvidence(collectionId, out);
        return out;
    }

    /**
     * Takes up to four query terms, each matched by LIKE against any of eight text columns, with
     * the terms joined by OR. A query with no usable terms returns the plain member list. Example:
     * 'red shoes' binds the collection id, 16 LIKE patterns and the limit.
     */
    public List<MemoryItem> searchInCollection(String collectionId, String query, int limit) {
        if (collectionId == null || collectionId.trim().isEmpty()) return new ArrayList<>();
        List<String> terms = toSearchTerms(query);
        if (terms.isEmpty()) return itemsForCollection(collectionId, limit);
        StringBuilder sql = new StringBuilder("SELECT i.* FROM items i JOIN memory_collection_items m ON m.item_id = i.id WHERE m.collection_id = ? AND (");
        List<String> args = new ArrayList<>();
        args.add(collectionId);
        for (int i=0;i<terms.size();i++) {
            if (i>0) sql.append(" OR ");
            sql.append("(i.display_name LIKE ? OR i.bucket_name LIKE ? OR i.source_type LIKE ? OR i.smart_category LIKE ? OR i.smart_tags LIKE ? OR i.visual_tags LIKE ? OR i.classifier_tags LIKE ? OR i.ocr_text LIKE ?)");
            String like = "%" + terms.get(i) + "%";
            for (int j=0;j<8;j++) args.add(like);
        }
        sql.append(") ORDER BY m.score DESC, i.date_modified DESC LIMIT ?");
        args.add(String.valueOf(Math.max(1, limit)));
        List<MemoryItem> out = mapQuery(sql.toString(), args.toArray(new String[0]));
        applyCollectionEvidence(collectionId, out);
        return out;
    }

    /**
     * Overwrites the items' search fields with their membership score, reason and anchor, so the
     * list shows why each item is in the collection. The ids are bound as parameters.
     */
    private void applyCollectionEvidence(String collectionId, List<MemoryItem> items) {
        if (items == null || items.isEmpty()) return;
        Map<Long, MemoryItem> byId = mapItemsById(items);
        StringBuilder sql = new StringBuilder("SELECT item_id, score, reason, anchor FROM memory_collection_items WHERE collection_id = ? AND item_id IN (");
        List<String> args = new ArrayList<>();
        args.add(safe(collectionId, ""));
        boolean first = true;
        for (Long id : byId.keySet()) { if(!first) sql.append(','); sql.append('?'); args.add(String.valueOf(id)); first=false; }
        sql.append(")");
        try (Cursor cursor = getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while(cursor.moveToNext()) {
                MemoryItem item = byId.get(cursor.getLong(0));
                if (item == null) continue;
                item.searchFinalScore = cursor.getInt(1);
                item.searchIntentLabel = "Auto collection";
                item.searchEvidenceLabel = safe(cursor.getString(3), "graph");
                item.searchVerdict = "Memory Graph";
                item.searchDebugExplanation = "Auto collection: " + safe(collectionId, "") + "\nReason: " + safe(cursor.getString(2), "local graph signal");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Refreshes the graph if it is stale, then returns neighbors from edges in either direction
     * and from shared collections. Collection scores are divided by 100 to sit on the edge weight
     * scale: a score of 80 becomes 0.8, between the edge weights 0.92 and 0.62. LIMIT applies
     * before duplicates are dropped, so fewer than limit items can come back.
     */
    public List<MemoryItem> relatedMemoriesForItem(long itemId, int limit) {
        if (itemId <= 0L) return new ArrayList<>();
        refreshMemoryGraphIfStale("related memories", false);
        int n = Math.max(1, limit);
        // Neighbours come from graph edges in either direction and from shared collection membership.
        String sql = "SELECT i.* FROM items i JOIN ("
                + "SELECT CASE WHEN from_item_id = ? THEN to_item_id ELSE from_item_id END AS related_id, MAX(weight) AS best_weight, MAX(reason) AS best_reason "
                + "FROM memory_graph_edges WHERE from_item_id = ? OR to_item_id = ? GROUP BY related_id "
                + "UNION "
                + "SELECT m2.item_id AS related_id, MAX(m2.score / 100.0) AS best_weight, MAX(m2.reason) AS best_reason "
                + "FROM memory_collection_items m1 JOIN memory_collection_items m2 ON m1.collection_id = m2.collection_id "
                + "WHERE m1.item_id = ? AND m2.item_id <> ? GROUP BY m2.item_id"
                + ") r ON r.related_id = i.id ORDER BY r.best_weight DESC, i.date_modified DESC LIMIT ?";
        List<MemoryItem> out = mapQuery(sql, new String[]{String.valueOf(itemId), String.valueOf(itemId), String.valueOf(itemId), String.valueOf(itemId), String.valueOf(itemId), String.valueOf(n)});
        // An item that is both a graph neighbour and a collection mate comes back from each side
        // of the UNION; the first, higher-weighted row is kept.
        Set<Long> seen = new HashSet<>();
        out.removeIf(item -> !seen.add(item.id));
        for (MemoryItem item : out) {
            item.searchIntentLabel = "Related memory";
            item.searchEvidenceLabel = "graph";
            item.searchVerdict = "Memory Graph";
            item.searchDebugExplanation = "Related through Memory Graph edges, shared collections, or Similar Core Turbo fingerprints.";
        }
        return out;
    }

    public int autoCollectionCount() {
        return safeCount("SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1 AND item_count > 0 AND hidden = 0", null);
    }

    public int hiddenAutoCollectionCount() {
        return safeCount("SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1 AND item_count > 0 AND hidden = 1", null);
    }

    public int pinnedAutoCollectionCount() {
        return safeCount("SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1 AND item_count > 0 AND pinned = 1", null);
    }

    public int memoryGraphEdgeCount() {
        return safeCount("SELECT COUNT(*) FROM memory_graph_edges", null);
    }

    /**
     * Refreshes first if the graph is stale, so the counts below describe a current graph.
     */
    public String memoryGraphReport() {
        refreshMemoryGraphIfStale("report", false);
        StringBuilder out = new StringBuilder();
        out.append("Memory Graph + Auto Collections\n");
        out.append("Version: ").append(MemoryGraphEngine.VERSION).append('\n');
        out.append("Auto collections: ").append(autoCollectionCount()).append('\n');
        out.append("Pinned collections: ").append(pinnedAutoCollectionCount()).append('\n');
        out.append("Hidden collections: ").append(hiddenAutoCollectionCount()).append('\n');
        out.append("Collection memberships: ").append(safeCount("SELECT COUNT(*) FROM memory_collection_items", null)).append('\n');
        out.append("Graph edges: ").append(memoryGraphEdgeCount()).append('\n');
        out.append("Dirty: ").append(memoryGraphState("dirty", "0")).append(" • ").append(memoryGraphState("dirty_reason", "clean")).append("\n\n");
        List<MemoryCollection> collections = autoCollections(16);
        if (collections.isEmpty()) {
            out.append("No auto collections yet. Build Memory and Build / Deepen Memory first so Echo has OCR, labels, and fingerprints to group.");
        } else {
            out.append("Top collections\n");
            for (MemoryCollection c : collections) {
                out.append("• ").append(c.displayLabel()).append(" — ").append(c.actionSummary()).append(" — ").append(safe(c.reason, "local signals")).append('\n');
            }
        }
        return out.toString().trim();
    }

    /**
     * MAX over no rows yields NULL, which getLong reads as 0; errors also give 0.
     */
    private long maxLong(String sql, String[] args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            if (c.moveToFirst()) return c.getLong(0);
        } catch (Throwable ignored) {}
        return 0L;
    }

    /**
     * Returns null when the id has no row. The cursor is closed either way.
     */
    private MemoryItem getItemById(SQLiteDatabase db, long itemId) {
        Cursor cursor = db.rawQuery("SELECT * FROM items WHERE id = ? LIMIT 1", new String[]{String.valueOf(itemId)});
        try {
            if (cursor.moveToFirst()) return fromCursor(cursor);
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Clears both search tables and writes one row per item again through rebuildFtsForItem,
     * reading each item once. The FTS5 delete runs only when that table is ready, and its errors
     * are ignored.
     */
    private void rebuildAllFts(SQLiteDatabase db) {
        db.delete("items_fts", null, null);
        if (DatabaseSearchTuner.isFts5Ready(db)) {
            try { db.delete("items_fts5", null, null); } catch (Throwable ignored) {}
        }
        Cursor cursor = db.rawQuery("SELECT id FROM items", null);
        try {
            while (cursor.moveToNext()) rebuildFtsForItem(db, cursor.getLong(0));
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the row back, so the search text reflects everything written so far in the current
     * transaction. Callers call it after they update items.
     */
    private void rebuildFtsForItem(SQLiteDatabase db, long itemId) {
        MemoryItem item = getItemById(db, itemId);
        if (item == null) return;
        DatabaseSearchTuner.upsertItem(db, item, buildSearchText(item));
    }

    /**
     * Items that have a visual label from any source equal to one of the expanded query terms. One
     * row per item, strongest label confidence first.
     */
    private List<MemoryItem> visualLabelSearch(String query, boolean screenshotsOnly, int limit, long fromEpochSeconds, long toEpochSeconds) {
        List<String> terms = VisualBrain.expandTerms(query);
        if (terms.isEmpty()) return new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT i.* FROM items i JOIN visual_labels vl ON i.id = vl.item_id ");
        sql.append("WHERE vl.normalized_label IN (");
        List<String> args = new ArrayList<>();
        for (int i=0;i<terms.size();i++) {
            if(i>0) sql.append(',');
            sql.append('?');
            args.add(VisualBrain.normalize(terms.get(i)));
        }
        sql.append(") ");
        if (screenshotsOnly) sql.append("AND i.is_screenshot = 1 ");
        appendDateFilter(sql, args, "i.", fromEpochSeconds, toEpochSeconds);
        sql.append("GROUP BY i.id ORDER BY MAX(vl.confidence) DESC, i.date_modified DESC LIMIT ?");
        args.add(String.valueOf(limit));
        return mapQuery(sql.toString(), args.toArray(new String[0]));
    }

    /**
     * Loads every visual label of the candidates and keeps, per item, the label that scores
     * highest against the query. ML Kit labels are also listed on the item with their confidence
     * as a percentage, for example 'cat 91%'. The best match fills the visual match fields and, if
     * no snippet exists yet, a visual snippet.
     */
    private void applyBestVisualMatches(List<MemoryItem> items, String query) {
        if (items == null || items.isEmpty()) return;
        Map<Long, MemoryItem> itemsById = mapItemsById(items);
        List<String> terms = VisualBrain.expandTerms(query);
        if (terms.isEmpty()) return;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT item_id, label, normalized_label, confidence, source FROM visual_labels WHERE item_id IN (");
        List<String> args = new ArrayList<>();
        for (int i=0;i<items.size();i++) {
            if(i>0) sql.append(',');
            sql.append('?');
            args.add(String.valueOf(items.get(i).id));
        }
        sql.append(")");
        Map<Long, VisualLabelRecord> bestByItem = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0])) ) {
            while (cursor.moveToNext()) {
                long itemId = cursor.getLong(0);
                String label = cursor.getString(1);
                float confidence = cursor.getFloat(3);
                String source = cursor.getString(4);
                // ML Kit labels are also listed on the item, whether or not they match the query.
                if ("mlkit".equals(source)) {
                    MemoryItem item = itemsById.get(itemId);
                    if (item != null) item.visualLabelsFound = appendListText(item.visualLabelsFound, label + " " + Math.round(confidence * 100f) + "%");
                }
                int score = VisualBrain.scoreVisualLabel(query, label, confidence);
                if (score <= 0) continue;
                VisualLabelRecord previous = bestByItem.get(itemId);
                if (previous == null || score > previous.score) {
                    VisualLabelRecord record = new VisualLabelRecord(label, confidence);
                    record.score = score;
                    bestByItem.put(itemId, record);
                }
            }
        }
        for (MemoryItem item : items) {
            VisualLabelRecord record = bestByItem.get(item.id);
            if (record == null) continue;
            item.visualMatchLabel = VisualBrain.titleCase(record.label);
            item.visualMatchConfidence = record.confidence;
            item.visualMatchScore = record.score;
            item.visualMatchReason = "visual label";
            if (item.searchSnippet == null || item.searchSnippet.trim().isEmpty()) {
                item.searchSnippet = "Visual match: " + item.visualMatchLabel + " (" + VisualBrain.confidencePercent(item.visualMatchConfidence) + ")";
            }
        }
    }

    /**
     * Lists every detection on the item and keeps the best score: an exact match scores 150, a
     * specific synonym 115, and a broad synonym 35 only at confidence 0.75 or more. For example, a
     * broad-synonym detection scores 35 at 0.80 and 0 at 0.70. The highest score per item wins.
     */
    private void applyObjectMatches(List<MemoryItem> items, String query) {
        if (items == null || items.isEmpty()) return;

        Map<Long, MemoryItem> byId = mapItemsById(items);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT item_id, label, confidence " +
                        "FROM object_detections " +
                        "WHERE item_id IN (" + buildIdInList(items) + ") " +
                        "ORDER BY confidence DESC",
                null
        );

        try {
            while (cursor.moveToNext()) {
                MemoryItem item = byId.get(cursor.getLong(0));

                if (item == null) continue;

                String label = cursor.getString(1);
                float confidence = cursor.getFloat(2);

                item.objectDetectionsFound = appendListText(
                        item.objectDetectionsFound,
                        label + " " + Math.round(confidence * 100f) + "%"
                );

                int matchTier = VisualBrain.matchTier(query, label);
                int score = 0;

                if (matchTier == VisualBrain.MATCH_EXACT) {
                    score = 150;
                } else if (matchTier == VisualBrain.MATCH_SPECIFIC_SYNONYM) {
                    score = 115;
                } else if (matchTier == VisualBrain.MATCH_BROAD_SYNONYM && confidence >= 0.75f) {
                    // Loose matches only count when the detection is confident.
                    score = 35;
                }

                if (score > item.objectMatchScore) {
                    item.objectMatchScore = score;
                    item.objectMatchLabel = VisualBrain.titleCase(label);
                    item.objectMatchConfidence = confidence;
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Classifier matches score lower than objects: 60 for an exact match and 45 for any other
     * positive tier.
     */
    private void applyClassifierMatches(List<MemoryItem> items, String query) {
        if (items == null || items.isEmpty()) return;

        Map<Long, MemoryItem> byId = mapItemsById(items);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT item_id, label, confidence, provider " +
                        "FROM echo_classifications " +
                        "WHERE item_id IN (" + buildIdInList(items) + ") " +
                        "ORDER BY confidence DESC",
                null
        );

        try {
            while (cursor.moveToNext()) {
                MemoryItem item = byId.get(cursor.getLong(0));

                if (item == null) continue;

                String label = cursor.getString(1);
                float confidence = cursor.getFloat(2);

                item.classifierLabelsFound = appendListText(
                        item.classifierLabelsFound,
                        label + " " + Math.round(confidence * 100f) + "%"
                );

                int matchTier = VisualBrain.matchTier(query, label);
                int score = 0;

                if (matchTier == VisualBrain.MATCH_EXACT) {
                    score = 60;
                } else if (matchTier > 0) {
                    score = 45;
                }

                if (score > item.classifierMatchScore) {
                    item.classifierMatchScore = score;
                    item.classifierMatchLabel = VisualBrain.titleCase(label);
                    item.classifierMatchConfidence = confidence;
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Null items are skipped; a repeated id keeps the last item.
     */
    private Map<Long, MemoryItem> mapItemsById(List<MemoryItem> items) {
        Map<Long, MemoryItem> out = new HashMap<>();
        for (MemoryItem item : items) {
            if (item != null) {
                out.put(item.id, item);
            }
        }
        return out;
    }

    /**
     * The explanation from the ranking engine followed by the evidence lists, with none shown for
     * an empty list.
     */
    private void buildSearchDebugExplanation(
            MemoryItem item,
            String query,
            RecallQueryProfile profile
    ) {
        StringBuilder out = new StringBuilder();

        out.append(RecallRankingEngine.explain(item, profile))
                .append('\n');

        out.append("Visual labels found: ")
                .append(
                        safe(
                                item.visualLabelsFound,
                                "none"
                        )
                )
                .append('\n');

        out.append("Object detections found: ")
                .append(
                        safe(
                                item.objectDetectionsFound,
                                "none"
                        )
                )
                .append('\n');

        out.append("User tags found: ")
                .append(
                        safe(
                                item.userTags,
                                "none"
                        )
                )
                .append('\n');

        out.append("Echo classifications: ")
                .append(
                        safe(
                                item.classifierLabelsFound,
                                "none"
                        )
                );

        item.searchDebugExplanation = out.toString();
    }

    /**
     * Items that have any of the expanded terms as a positive user label, an object detection or a
     * classifier label. The same placeholder list appears in three subqueries, so the term values
     * are bound three times, before the date and limit values. Newest first.
     */
    private List<MemoryItem> evidenceTableSearch(
            String query,
            boolean screenshotsOnly,
            int limit,
            long fromEpochSeconds,
            long toEpochSeconds
    ) {
        List<String> terms = VisualBrain.expandTerms(query);
        if (terms.isEmpty()) {
            return new ArrayList<>();
        }

        StringBuilder labelPlaceholders = new StringBuilder();
        List<String> labelArgs = new ArrayList<>();

        for (String term : terms) {
            if (labelPlaceholders.length() > 0) {
                labelPlaceholders.append(',');
            }

            labelPlaceholders.append('?');
            labelArgs.add(VisualBrain.normalize(term));
        }

        String labelIn = labelPlaceholders.toString();

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT i.* FROM ")
                .append("items")
                .append(" i ")
                .append("WHERE i.id IN (")
                .append("SELECT item_id FROM ")
                .append("user_labels")
                .append(" WHERE ")
                .append("is_negative")
                .append(" = 0 AND ")
                .append("normalized_label")
                .append(" IN (")
                .append(labelIn)
                .append(") ")
                .append("UNION ")
                .append("SELECT item_id FROM ")
                .append("object_detections")
                .append(" WHERE ")
                .append("normalized_label")
                .append(" IN (")
                .append(labelIn)
                .append(") ")
                .append("UNION ")
                .append("SELECT item_id FROM ")
                .append("echo_classifications")
                .append(" WHERE ")
                .append("normalized_label")
                .append(" IN (")
                .append(labelIn)
                .append(")")
                .append(") ");

        List<String> args = new ArrayList<>();
        args.addAll(labelArgs);
        args.addAll(labelArgs);
        args.addAll(labelArgs);

        if (screenshotsOnly) {
            sql.append("AND i.")
                    .append("is_screenshot")
                    .append(" = 1 ");
        }

        appendDateFilter(
                sql,
                args,
                "i.",
                fromEpochSeconds,
                toEpochSeconds
        );

        sql.append("ORDER BY i.")
                .append("date_modified")
                .append(" DESC LIMIT ?");

        args.add(String.valueOf(limit));

        return mapQuery(
                sql.toString(),
                args.toArray(new String[0])
        );
    }

    /**
     * LIKE search over eight text columns, using at most four terms from toSearchTerms; a row
     * matches if any term matches. Example: 'blue car' gives two groups and 16 bound patterns,
     * %blue% and %car%. The screenshot filter goes before the group and the date filter after it.
     */
    private List<MemoryItem> fallbackLikeSearch(
            String query,
            boolean screenshotsOnly,
            int limit,
            long fromEpochSeconds,
            long toEpochSeconds
    ) {
        List<String> terms = toSearchTerms(query);
        if (terms.isEmpty()) {
            return new ArrayList<>();
        }

        StringBuilder sql = new StringBuilder("SELECT * FROM ")
                .append("items")
                .append(" WHERE ");

        List<String> args = new ArrayList<>();

        if (screenshotsOnly) {
            sql.append("is_screenshot = 1 AND ");
        }

        sql.append("(");

        for (int i = 0; i < terms.size(); i++) {
            if (i > 0)
                sql.append(" OR ");

            sql.append("(")
                    .append("display_name LIKE ? OR ")
                    .append("bucket_name LIKE ? OR ")
                    .append("source_type LIKE ? OR ")
                    .append("smart_category LIKE ? OR ")
                    .append("smart_tags LIKE ? OR ")
                    .append("visual_tags LIKE ? OR ")
                    .append("classifier_tags LIKE ? OR ")
                    .append("ocr_text LIKE ?")
                    .append(")");

            String like = "%" + terms.get(i) + "%";

            for (int a = 0; a < 8; a++)
                args.add(like);
        }

        sql.append(") ");

        appendDateFilter(
                sql,
                args,
                "",
                fromEpochSeconds,
                toEpochSeconds
        );

        sql.append("ORDER BY date_modified DESC LIMIT ?");

        args.add(String.valueOf(limit));

        return mapQuery(
                sql.toString(),
                args.toArray(new String[0])
        );
    }

    /**
     * 0 leaves that side open. The lower bound is inclusive and the upper exclusive: from 100 and
     * to 200 keep rows with 100 <= date_modified < 200. The values must be in the same unit as
     * items.date_modified, and prefix is the table alias.
     */
    private void appendDateFilter(
            StringBuilder sql,
            List<String> args,
            String prefix,
            long fromEpochSeconds,
            long toEpochSeconds
    ) {
        if (fromEpochSeconds > 0L) {
            sql.append("AND ")
                    .append(prefix)
                    .append("date_modified >= ? ");
            args.add(String.valueOf(fromEpochSeconds));
        }

        if (toEpochSeconds > 0L) {
            sql.append("AND ")
                    .append(prefix)
                    .append("date_modified < ? ");
            args.add(String.valueOf(toEpochSeconds));
        }
    }

    // Splits the query into at most four lowercase terms of two or more characters.
    private List<String> toSearchTerms(String input) {
        // Example: 'C++ & js?' cleans to 'c     js', and the one-letter c is dropped, leaving
        // [js]. Any terms after the fourth are ignored.
        String cleaned = input == null
                ? ""
                : input.replaceAll("[^A-Za-z0-9_ ]", " ").toLowerCase(Locale.US).trim();

        List<String> terms = new ArrayList<>();
        if (cleaned.isEmpty()) {
            return terms;
        }

        for (String part : cleaned.split("\\s+")) {
            if (part.length() >= 2 && terms.size() < 4) {
                terms.add(part);
            }
        }

        return terms;
    }

    /**
     * Every row goes through fromCursor, so the SQL must select the items columns; that is why the
     * joins use i.*.
     */
    private List<MemoryItem> mapQuery(String sql, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        List<MemoryItem> result = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                result.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * id, media_id, uri and the other core columns are required and throw if absent. The
     * generation, visual, classifier, revision and vision columns are optional and fall back to 0,
     * empty or not_needed.
     */
    private MemoryItem fromCursor(Cursor cursor) {
        MemoryItem item = new MemoryItem();

        item.id = cursor.getLong(
                cursor.getColumnIndexOrThrow("id")
        );

        item.mediaId = cursor.getString(
                cursor.getColumnIndexOrThrow("media_id")
        );

        item.uri = cursor.getString(
                cursor.getColumnIndexOrThrow("uri")
        );

        item.displayName = cursor.getString(
                cursor.getColumnIndexOrThrow("display_name")
        );

        item.bucketName = cursor.getString(
                cursor.getColumnIndexOrThrow("bucket_name")
        );

        item.mimeType = cursor.getString(
                cursor.getColumnIndexOrThrow("mime_type")
        );

        item.sizeBytes = cursor.getLong(
                cursor.getColumnIndexOrThrow("size_bytes")
        );

        item.dateAdded = cursor.getLong(
                cursor.getColumnIndexOrThrow("date_added")
        );

        item.dateModified = cursor.getLong(
                cursor.getColumnIndexOrThrow("date_modified")
        );

        int generationAddedIndex = cursor.getColumnIndex("generation_added");
        int generationModifiedIndex = cursor.getColumnIndex("generation_modified");

        item.generationAdded = generationAddedIndex >= 0
                ? cursor.getLong(generationAddedIndex)
                : 0L;

        item.generationModified = generationModifiedIndex >= 0
                ? cursor.getLong(generationModifiedIndex)
                : 0L;

        item.sourceType = cursor.getString(
                cursor.getColumnIndexOrThrow("source_type")
        );

        item.screenshot = cursor.getInt(
                cursor.getColumnIndexOrThrow("is_screenshot")
        ) == 1;

        item.indexedAt = cursor.getLong(
                cursor.getColumnIndexOrThrow("indexed_at")
        );

        item.ocrText = cursor.getString(
                cursor.getColumnIndexOrThrow("ocr_text")
        );

        item.ocrStatus = cursor.getString(
                cursor.getColumnIndexOrThrow("ocr_status")
        );

        item.ocrIndexedAt = cursor.getLong(
                cursor.getColumnIndexOrThrow("ocr_indexed_at")
        );

        item.smartCategory = cursor.getString(
                cursor.getColumnIndexOrThrow("smart_category")
        );

        item.smartTags = cursor.getString(
                cursor.getColumnIndexOrThrow("smart_tags")
        );

        int visualTagsIndex =
                cursor.getColumnIndex("visual_tags");

        int classifierTagsIndex =
                cursor.getColumnIndex("classifier_tags");

        int analysisRevisionIndex =
                cursor.getColumnIndex("analysis_revision");

        item.visualTags = visualTagsIndex >= 0
                ? cursor.getString(visualTagsIndex)
                : "";

        item.classifierTags = classifierTagsIndex >= 0
                ? cursor.getString(classifierTagsIndex)
                : "";

        item.analysisRevision = analysisRevisionIndex >= 0
                ? cursor.getInt(analysisRevisionIndex)
                : 0;

        int visionStatusIndex =
                cursor.getColumnIndex("vision_status");

        int visionIndexedAtIndex =
                cursor.getColumnIndex("vision_indexed_at");

        item.visionStatus = visionStatusIndex >= 0
                ? cursor.getString(visionStatusIndex)
                : "not_needed";

        item.visionIndexedAt = visionIndexedAtIndex >= 0
                ? cursor.getLong(visionIndexedAtIndex)
                : 0L;

        return item;
    }

    /**
     * Text for one item's search row: the stored fields, the vision status word, fixed words for
     * screenshots or photos, extra document words for PDFs, and the metadata tags. Everything
     * written here becomes searchable, and a change here reaches search only after the rows are
     * rebuilt.
     */
    private String buildSearchText(MemoryItem item) {
        StringBuilder builder = new StringBuilder();

        builder.append(safe(item.displayName, "")).append(" ")
                .append(safe(item.bucketName, "")).append(" ")
                .append(safe(item.mimeType, "")).append(" ")
                .append(safe(item.sourceType, "")).append(" ")
                .append(safe(item.smartCategory, "")).append(" ")
                .append(safe(item.smartTags, "")).append(" ")
                .append(safe(item.visualTags, "")).append(" ")
                .append(safe(item.classifierTags, "")).append(" ")
                .append(safe(item.ocrText, "")).append(" ")
                .append(safe(item.visionStatus, "")).append(" ");

        builder.append(item.screenshot
                        ? "screenshot screen capture phone saved image receipt code chat app text ocr"
                        : "photo image camera gallery")
                .append(" ");

        builder.append(safe(item.mimeType, "").equals("application/pdf")
                        ? " pdf document file resume report certificate pages scanned text "
                        : "")
                .append(" ");

        builder.append(inferMetadataTags(item));

        return builder.toString();
    }

    /**
     * Adds fixed words when the lowercased name, folder or source contains a keyword; for example,
     * a folder named Screenshots adds ' screenshot screen capture'. Matching is by substring and
     * every rule can fire. The result starts with a space or is empty.
     */
    private String inferMetadataTags(MemoryItem item) {
        String haystack = (safe(item.displayName, "") + " "
                + safe(item.bucketName, "") + " "
                + safe(item.sourceType, "")).toLowerCase(Locale.US);

        StringBuilder builder = new StringBuilder();

        if (haystack.contains("screenshot")) {
            builder.append(" screenshot screen capture");
        }
        if (haystack.contains("download")) {
            builder.append(" download saved file");
        }
        if (haystack.contains("camera") || haystack.contains("dcim")) {
            builder.append(" camera photo picture");
        }
        if (haystack.contains("receipt") || haystack.contains("invoice")) {
            builder.append(" receipt invoice payment bill");
        }
        if (haystack.contains("facebook") || haystack.contains("messenger")) {
            builder.append(" facebook messenger chat social");
        }
        if (haystack.contains("whatsapp")) {
            builder.append(" whatsapp chat social");
        }
        if (haystack.contains("telegram")) {
            builder.append(" telegram chat social");
        }
        if (haystack.contains("code") || haystack.contains("android") || haystack.contains("studio")) {
            builder.append(" code android studio programming developer");
        }
        if (haystack.contains("pdf")) {
            builder.append(" pdf document file download imported resume report certificate pages");
        }
        if (haystack.contains("clipboard")) {
            builder.append(" clipboard copied text saved memory");
        }
        if (haystack.contains("note")) {
            builder.append(" note idea thought manual memory");
        }
        if (haystack.contains("voice") || haystack.contains("audio")) {
            builder.append(" voice audio recording memo sound");
        }

        return builder.toString();
    }

    /**
     * Metadata tags plus keyword rules over the name, folder, source and the given text. The rules
     * are plain substring tests, so a keyword also fires inside longer words: 'card' contains
     * 'car'. Repeated words are not removed.
     */
    private String inferSmartTags(MemoryItem item, String text) {
        String haystack = (safe(item.displayName, "") + " "
                + safe(item.bucketName, "") + " "
                + safe(item.sourceType, "") + " "
                + safe(text, "")).toLowerCase(Locale.US);

        StringBuilder tags = new StringBuilder(inferMetadataTags(item));

        appendIf(tags, haystack, "receipt", " receipt invoice payment total amount gcash cash card bill store");
        appendIf(tags, haystack, "invoice", " receipt invoice payment total amount bill");
        appendIf(tags, haystack, "\u20b1", " peso philippines money payment receipt amount");
        appendIf(tags, haystack, "php", " peso philippines money payment receipt amount");
        appendIf(tags, haystack, "public class", " java code android programming developer error build");
        appendIf(tags, haystack, "package com", " java android code package developer");
        appendIf(tags, haystack, "exception", " error crash bug logcat developer debug");
        appendIf(tags, haystack, "firebase", " firebase android code app developer");
        appendIf(tags, haystack, "http", " link website url browser web saved");
        appendIf(tags, haystack, "www.", " link website url browser web saved");
        appendIf(tags, haystack, "messenger", " chat conversation message social");
        appendIf(tags, haystack, "whatsapp", " chat conversation message social");
        appendIf(tags, haystack, "telegram", " chat conversation message social");
        appendIf(tags, haystack, "exam", " school study assignment quiz class student");
        appendIf(tags, haystack, "assignment", " school study task deadline student");
        appendIf(tags, haystack, "password", " account login credential private security");
        appendIf(tags, haystack, "otp", " account login verification code security");
        appendIf(tags, haystack, "pdf", " pdf document file imported download saved resume report certificate pages");
        appendIf(tags, haystack, "clipboard", " clipboard copied text saved memory");
        appendIf(tags, haystack, "note", " note idea thought manual memory");
        appendIf(tags, haystack, "food", " food meal restaurant coffee receipt");
        appendIf(tags, haystack, "coffee", " coffee cafe drink receipt place");
        appendIf(tags, haystack, "moisturizer", " moisturizer skincare lotion cosmetic product label personal care");
        appendIf(tags, haystack, "aqua", " aqua water skincare moisturizer product label");
        appendIf(tags, haystack, "spf", " sunscreen skincare cosmetic product label");
        appendIf(tags, haystack, "car", " vehicle car transport parking");
        appendIf(tags, haystack, "clothing", " clothes outfit fashion red shoes");
        appendIf(tags, haystack, "voice", " voice audio recording memo sound");
        appendIf(tags, haystack, "resume", " resume cv job career document pdf");
        appendIf(tags, haystack, "certificate", " certificate school proof document pdf");

        return tags.toString().trim();
    }

    private void appendIf(StringBuilder tags, String haystack, String needle, String value) {
        if (haystack.contains(needle)) {
            tags.append(value);
        }
    }

    // Picks the first matching category in priority order; falls back to screenshot or source type.
    private String classifyMemory(MemoryItem item, String text) {
        String haystack = (safe(item.displayName, "") + " "
                + safe(item.bucketName, "") + " "
                + safe(item.sourceType, "") + " "
                + safe(text, "")).toLowerCase(Locale.US);

        // Order matters: text containing both 'total' and 'java' becomes Receipt, because this
        // rule is checked first.
        if (containsAny(haystack, "receipt", "invoice", "subtotal", "total", "amount", "payment", "gcash",
                "cashier", "change", "\u20b1", "php")) {
            return "Receipt";
        }
        if (containsAny(haystack, "public class", "package com", "import android", "firebase", "exception",
                "gradle", "xml", "java", "kotlin", "logcat")) {
            return "Code";
        }
        if (containsAny(haystack, "messenger", "whatsapp", "telegram", "typing", "sent", "delivered",
                "reacted", "conversation")) {
            return "Chat";
        }
        if (containsAny(haystack, "http://", "https://", "www.", ".com", ".ph", "link")) {
            return "Link";
        }
        if (containsAny(haystack, "exam", "assignment", "quiz", "student", "school", "class", "deadline",
                "gwa", "sti")) {
            return "School";
        }
        if (containsAny(haystack, "password", "username", "otp", "verification code", "login", "pin", "2fa")) {
            return "Private";
        }
        if (containsAny(haystack, "pdf", "document", "application/pdf", "resume", "certificate", "report")) {
            return "Document";
        }
        // memo must be a whole word, unlike the substring tests; (?s) lets the pattern span
        // newlines.
        if (containsAny(haystack, "voice", "audio", "recording") || haystack.matches("(?s).*\\bmemo\\b.*")) {
            return "Voice";
        }
        if (containsAny(haystack, "clipboard", "copied text")) {
            return "Clipboard";
        }
        if (containsAny(haystack, "note", "idea", "thought")) {
            return "Note";
        }
        if (containsAny(haystack, "moisturizer", "skincare", "lotion", "sunscreen", "aqua", "spf")) {
            return "Product";
        }
        if (containsAny(haystack, "food", "meal", "coffee", "restaurant", "cafe")) {
            return "Food";
        }
        if (item.screenshot) {
            return "Screenshot";
        }

        return safe(item.sourceType, "Photo");
    }

    private boolean containsAny(String haystack, String... needles) {
        for (String needle : needles) {
            if (haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds its own profile from the query and replaces a snippet only when the ranking engine
     * returns non-blank text.
     */
    private void applySnippets(List<MemoryItem> result, String query) {
        if (result == null || result.isEmpty()) return;

        RecallQueryProfile profile = RecallQueryProfile.from(query);

        for (MemoryItem item : result) {
            String snippet = RecallRankingEngine.bestSnippet(item, profile);
            if (snippet != null && !snippet.trim().isEmpty()) {
                item.searchSnippet = snippet;
            }
        }
    }

    // Builds a prefix-match FTS query: "term1* OR term2* ...".
    private String toFtsQuery(String input) {
        // Example: 'Red shoes!' gives 'red* OR shoes*'. One-character words are dropped, so 'a b'
        // gives an empty string, which searchInternal treats as no FTS pass.
        String cleaned = input.replaceAll("[^A-Za-z0-9_ ]", " ").toLowerCase(Locale.US).trim();
        if (cleaned.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (String part : cleaned.split("\\s+")) {
            if (part.length() >= 2) {
                if (builder.length() > 0) {
                    builder.append(" OR ");
                }
                builder.append(part).append('*');
            }
        }

        return builder.toString();
    }

    // Collapses whitespace and caps the text at 6000 characters.
    private String normalizeLongText(String value) {
        if (value == null) {
            return "";
        }

        String clean = value.replaceAll("\\s+", " ").trim();
        return clean.length() > 6000 ? clean.substring(0, 6000) : clean;
    }

    /**
     * Blank or whitespace-only text counts as missing; a present value is returned untrimmed.
     */
    private String safe(String value, String fallback) {
        return value != null && !value.trim().isEmpty() ? value : fallback;
    }

    /**
     * Throws any Throwable without declaring a checked exception, because the cast to T is erased
     * at run time.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
