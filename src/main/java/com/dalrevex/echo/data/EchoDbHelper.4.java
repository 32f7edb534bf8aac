package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.vision.EdgeVisionModelRegistry;
import java.util.List;
import java.util.Locale;

public class EchoDbHelper extends SQLiteOpenHelper {
    private final Context appContext;

    private void insertCoreStateFromSql(SQLiteDatabase db, String tech, String state, String where, long now) {
        String sql = "INSERT OR IGNORE INTO core_tech_analysis_state(" +
                "item_id, tech_type, state, source_uri, media_store_id, display_name, mime_type, size_bytes, date_added, date_modified, generation_added, generation_modified, file_signature, analyzer_version, model_fingerprint, result_count, safe_summary, last_success_at, last_attempt_at, attempts, last_error, updated_at" +
                ") SELECT i.id, ?, ?, COALESCE(i.uri,''), COALESCE(i.media_id,''), COALESCE(i.display_name,''), COALESCE(i.mime_type,''), COALESCE(i.size_bytes,0), COALESCE(i.date_added,0), COALESCE(i.date_modified,0), COALESCE(i.generation_added,0), COALESCE(i.generation_modified,0), " + fileSignatureSql("i") + ", ?, ?, 0, '', ?, ?, 0, '', ? FROM items i WHERE " + where;
        // The order matches the placeholders: tech, state, version, fingerprint, then now for
        // last_success_at, last_attempt_at and updated_at. The where text is spliced in raw
        // against alias i, so it must not add placeholders.
        db.execSQL(sql, new Object[] { tech, state, currentAnalyzerVersion(tech), currentModelFingerprint(tech), now, now, now });
    }

    private void markStaleCoreTechStates(SQLiteDatabase db, long now) {
        // These five names must match the ones in currentAnalyzerVersion, currentModelFingerprint
        // and the reports.
        markStaleCoreTechState(db, "ocr", now);
        markStaleCoreTechState(db, "visual", now);
        markStaleCoreTechState(db, "object", now);
        markStaleCoreTechState(db, "embedding", now);
        markStaleCoreTechState(db, "custom", now);
    }

    private void markStaleCoreTechState(SQLiteDatabase db, String tech, long now) {
        // An item that no longer exists makes the subquery NULL, and a comparison with NULL is
        // never true, so only the NOT IN clause catches orphaned rows. Rows already stale are
        // matched again and get a new updated_at.
        db.execSQL("UPDATE core_tech_analysis_state SET state = 'stale', updated_at = ? WHERE tech_type = ? AND (file_signature != (SELECT " + fileSignatureSql("items") + " FROM items WHERE items.id = core_tech_analysis_state.item_id) OR analyzer_version != ? OR model_fingerprint != ? OR item_id NOT IN (SELECT id FROM items))", new Object[]{now, tech, currentAnalyzerVersion(tech), currentModelFingerprint(tech)});
    }

    private void markObjectTechSkippedIfModelMissing(SQLiteDatabase db, long now) {
        if (EdgeVisionModelRegistry.objectDetector(appContext).available) return;
        // INSERT OR REPLACE overwrites any existing object row for every image, even a done one,
        // with state skipped. Non-image items are untouched.
        db.execSQL("INSERT OR REPLACE INTO core_tech_analysis_state(" +
                "item_id, tech_type, state, source_uri, media_store_id, display_name, mime_type, size_bytes, date_added, date_modified, generation_added, generation_modified, file_signature, analyzer_version, model_fingerprint, result_count, safe_summary, last_success_at, last_attempt_at, attempts, last_error, updated_at" +
                ") SELECT i.id, ?, 'skipped', COALESCE(i.uri,''), COALESCE(i.media_id,''), COALESCE(i.display_name,''), COALESCE(i.mime_type,''), COALESCE(i.size_bytes,0), COALESCE(i.date_added,0), COALESCE(i.date_modified,0), COALESCE(i.generation_added,0), COALESCE(i.generation_modified,0), " + fileSignatureSql("i") + ", ?, ?, 0, 'object detector model missing', ?, ?, 0, '', ? FROM items i WHERE i.mime_type LIKE 'image/%'", new Object[]{"object", currentAnalyzerVersion("object"), currentModelFingerprint("object"), now, now, now});
    }


    private void markQueueDoneForOutOfScopeTech(SQLiteDatabase db, String tech, String activeScopeWhere, long now) {
        // A blank scope returns without change, so NOT () is never built and nothing is marked
        // done by default.
        if (db == null || tech == null || activeScopeWhere == null || activeScopeWhere.trim().isEmpty()) return;
        // Only pending rows change. Processing rows are left to finish.
        db.execSQL("UPDATE analyze_queue SET state = 'done', last_error = '', updated_at = ? WHERE task_type = ? AND state = 'pending' AND item_id IN (SELECT i.id FROM items i WHERE NOT (" + activeScopeWhere + "))", new Object[]{now, tech});
    }

    private void deferCoreTechNotSelected(SQLiteDatabase db, String tech, long now) {
        if (db == null || tech == null) return;
        // Processing rows are deferred too, not only pending ones.
        db.execSQL("UPDATE analyze_queue SET state = 'deferred', last_error = 'Deferred because this Core Tech is not selected in Build Memory. Core Pressure only changes lane speed.', updated_at = ? WHERE task_type = ? AND state IN ('pending','processing','deferred')", new Object[]{now, tech});
    }

    private void queuePendingForTech(SQLiteDatabase db, String tech, String where, long now) {
        // An item counts as up to date only through a done or skipped row that matches the current
        // signature, analyzer version and model fingerprint. Failed and stale rows never count.
        String notDone = "NOT EXISTS (SELECT 1 FROM core_tech_analysis_state s WHERE s.item_id = i.id AND s.tech_type = ? AND s.state IN ('done','skipped') AND s.file_signature = " + fileSignatureSql("i") + " AND s.analyzer_version = ? AND s.model_fingerprint = ?)";
        // The order must follow the placeholders: task_type, updated_at, then the three in
        // notDone. For this reason the where text must hold no placeholders of its own.
        Object[] args = {
                tech, now, tech, currentAnalyzerVersion(tech), currentModelFingerprint(tech)
        };
        // Rows that conflict under the table's constraints are left alone here. The update below
        // brings them back to pending.
        db.execSQL("INSERT OR IGNORE INTO analyze_queue(item_id, task_type, state, attempts, last_error, updated_at) SELECT i.id, ?, 'pending', 0, '', ? FROM items i WHERE " + where + " AND " + notDone, args);
        // Queue rows that were done, skipped or deferred but are no longer up to date become pending again.
        db.execSQL("UPDATE analyze_queue SET state = 'pending', last_error = '', updated_at = ? WHERE task_type = ? AND item_id IN (SELECT i.id FROM items i WHERE " + where + " AND " + notDone + ") AND state IN ('done','skipped','deferred')", new Object[]{now, tech, tech, currentAnalyzerVersion(tech), currentModelFingerprint(tech)});
    }

    private void markQueueDoneForUpToDateTech(SQLiteDatabase db, String tech, long now) {
        // Any queue state, including failed or processing, becomes done once a matching up-to-date
        // state row exists.
        db.execSQL("UPDATE analyze_queue SET state = 'done', last_error = '', updated_at = ? WHERE task_type = ? AND item_id IN (SELECT i.id FROM items i WHERE EXISTS (SELECT 1 FROM core_tech_analysis_state s WHERE s.item_id = i.id AND s.tech_type = ? AND s.state IN ('done','skipped') AND s.file_signature = " + fileSignatureSql("i") + " AND s.analyzer_version = ? AND s.model_fingerprint = ?))", new Object[]{now, tech, tech, currentAnalyzerVersion(tech), currentModelFingerprint(tech)});
    }

    /**
     * This must build the same string as fileSignature(MemoryItem), field for field and in this
     * order, for example "42|u|a.jpg|image/jpeg|1024|1700|1600|5|7|Camera". If the two differ,
     * every state row reads as changed. A blank alias gives unqualified columns, as used in the
     * correlated subquery against items.
     */
    private static String fileSignatureSql(String alias) {
        String prefix = alias == null || alias.trim().isEmpty() ? "" : alias.trim() + ".";
        return "COALESCE(" + prefix + "media_id,'') || '|' || COALESCE(" + prefix + "uri,'') || '|' || COALESCE(" + prefix + "display_name,'') || '|' || COALESCE(" + prefix + "mime_type,'') || '|' || COALESCE(" + prefix + "size_bytes,0) || '|' || COALESCE(" + prefix + "date_modified,0) || '|' || COALESCE(" + prefix + "date_added,0) || '|' || COALESCE(" + prefix + "generation_added,0) || '|' || COALESCE(" + prefix + "generation_modified,0) || '|' || COALESCE(" + prefix + "source_type,'')";
    }

    private String fileSignature(MemoryItem item) {
        if (item == null) return "";
        return safe(item.mediaId, "") + "|" + safe(item.uri, "") + "|" + safe(item.displayName, "") + "|" + safe(item.mimeType, "") + "|" + item.sizeBytes + "|" + item.dateModified + "|" + item.dateAdded + "|" + item.generationAdded + "|" + item.generationModified + "|" + safe(item.sourceType, "");
    }

    /**
     * Raising a version here makes existing state rows stale and requeues their items on the next
     * stale or queue pass. An unknown tech gets 1.
     */
    private int currentAnalyzerVersion(String tech) {
        if ("ocr".equals(tech)) return 371;
        if ("visual".equals(tech)) return 371;
        if ("object".equals(tech)) return 371;
        if ("embedding".equals(tech)) return 372;
        if ("custom".equals(tech)) return 371;
        return 1;
    }

    /**
     * The fingerprint includes the asset fingerprint or a fixed fallback, so adding, removing or
     * swapping a model file changes it and invalidates earlier results.
     */
    private String currentModelFingerprint(String tech) {
        if ("ocr".equals(tech)) return "mlkit-text-recognition-latin:16.0.1";
        if ("visual".equals(tech)) return "mlkit-image-labeling-default:17.0.9:threshold0.50";
        if ("object".equals(tech)) return "mediapipe-object-detector:" + EdgeVisionModelRegistry.assetFingerprint(appContext, "object_detector.tflite", "object_detector:missing");
        if ("embedding".equals(tech)) return "image-embedding:" + EdgeVisionModelRegistry.assetFingerprint(appContext, "image_embedder.tflite", "local-histogram:echo-color-luma-64-v1:dhash-color-luma-v1");
        if ("custom".equals(tech)) return "echo-classifier:echo-custom-rules:rules-v365:" + EdgeVisionModelRegistry.assetFingerprint(appContext, "echo_custom_classifier.tflite", "custom_model:missing");
        return "unknown";
    }

    public void markCoreTechDone(long itemId, String tech, int resultCount, String summary) {
        // A negative count is stored as 0.
        upsertCoreTechState(itemId, tech, "done", Math.max(0, resultCount), safe(summary, ""), "");
        markAnalyzeTaskDone(itemId, tech);
    }

    public void markCoreTechSkipped(long itemId, String tech, String summary) {
        upsertCoreTechState(itemId, tech, "skipped", 0, safe(summary, "up-to-date or unavailable"), "");
        markAnalyzeTaskDone(itemId, tech);
    }

    public void markCoreTechFailed(long itemId, String tech, String error) {
        upsertCoreTechState(itemId, tech, "failed", 0, "", safe(error, "analysis failed"));
        markAnalyzeTaskFailed(itemId, tech, error);
    }

    private void upsertCoreTechState(long itemId, String tech, String state, int resultCount, String summary, String error) {
        // Ids of 0 or less, blank techs and items not found are ignored without error.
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

    private void markCoreTechStaleForItem(SQLiteDatabase db, long itemId) {
        if (db == null || itemId <= 0) return;
        long now = System.currentTimeMillis();
        // Every tech for the item goes stale. Every queue row returns to pending whatever its
        // state, including failed and processing.
        db.execSQL("UPDATE core_tech_analysis_state SET state = 'stale', updated_at = ? WHERE item_id = ?", new Object[]{now, itemId});
        db.execSQL("UPDATE analyze_queue SET state = 'pending', last_error = '', updated_at = ? WHERE item_id = ?", new Object[]{now, itemId});
    }

    private String clipLocalSummary(String value) {
        // Line breaks and runs of whitespace collapse to single spaces. The result is at most 96
        // characters: for example, 120 characters become the first 95 plus "…".
        String v = safe(value, "").replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        if (v.length() <= 96) return v;
        return v.substring(0, 95) + "…";
    }

    /**
     * An empty or blank string gives 0, and "a  b" gives 2.
     */
    private int countWords(String value) {
        String v = safe(value, "").trim();
        if (v.isEmpty()) return 0;
        return v.split("\\s+").length;
    }

    public int countCoreTechState(String tech, String state) {
        return safeCount("SELECT COUNT(*) FROM core_tech_analysis_state WHERE tech_type = ? AND state = ?", new String[]{safe(tech, ""), safe(state, "")});
    }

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
        // trim drops the trailing newline of the last line.
        return out.toString().trim();
    }
    public void retryFailedAnalyzeTasks() {
        retryFailedAnalyzeTasks(false);
    }

    public void retryFailedAnalyzeTasks(boolean includeExhausted) {
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        long now = System.currentTimeMillis();
        // The leading space keeps the SQL valid. The threshold of 3 matches the one used in
        // failedAnalyzeTaskReport.
        String attemptWhere = includeExhausted ? "" : " AND attempts < 3";
        // The queue reset and the item status resets commit together. Only ocr and visual keep
        // item-level statuses.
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
     * Zero or a negative value resets every processing row. With 600000 at now = 1000000, only
     * rows with updated_at < 400000 reset. These statements are not run in a transaction.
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
        // maxAttempts is raised to at least 1. Together with retryExhaustedAnalyzeTaskCount it
        // covers every failed row.
        return safeCount("SELECT COUNT(*) FROM analyze_queue WHERE state = 'failed' AND attempts < ?", new String[]{String.valueOf(Math.max(1, maxAttempts))});
    }

    public int retryExhaustedAnalyzeTaskCount(int maxAttempts) {
        return safeCount("SELECT COUNT(*) FROM analyze_queue WHERE state = 'failed' AND attempts >= ?", new String[]{String.valueOf(Math.max(1, maxAttempts))});
    }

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
        // The LEFT JOIN keeps failed rows whose item is gone, with empty text. The rows with the
        // most attempts are listed first. A query error drops only the samples and still returns
        // the counts.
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

    private String shortError(String value) {
        // Same folding as clipLocalSummary, capped at 72 characters: 71 plus "…".
        String v = safe(value, "").replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        if (v.length() <= 72) return v;
        return v.substring(0, 71) + "…";
    }

    public List<MemoryItem> nextQueuedOcrCandidates(int limit, boolean retryFailedOnly) {
        // Retry mode takes pending rows with an earlier attempt, failed rows, or items whose
        // ocr_status failed, all capped below 3 attempts.
        String stateFilter = retryFailedOnly ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed' OR i.ocr_status = 'failed') AND q.attempts < 3" : "q.state = 'pending'";
        // Text files come first, then screenshots, imported, shared, PDFs and the rest, newest
        // modified first within each group.
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id WHERE q.task_type = 'ocr' AND (" + stateFilter + ") ORDER BY CASE WHEN i.mime_type LIKE 'text/%' THEN 0 WHEN i.is_screenshot = 1 THEN 1 WHEN i.source_type LIKE '%Imported%' THEN 2 WHEN i.source_type LIKE '%Shared%' THEN 3 WHEN i.mime_type = 'application/pdf' THEN 4 ELSE 5 END, i.date_modified DESC LIMIT ?";
        return mapQuery(sql, new String[]{String.valueOf(limit)});
    }

}
