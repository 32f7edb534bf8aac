package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.model.MemoryItem;

import java.util.ArrayList;
import java.util.List;

public class EchoDbHelper extends SQLiteOpenHelper {

    private final Context appContext;

    /**
     * A null label is stored as "", so label is never null. score is the only mutable field.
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

    public List<MemoryItem> nextOcrCandidates(int limit) {
        // Priority: text files, then screenshots, imported, shared, pdf and plain images. Newest
        // date_modified comes first within each tier.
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
        // Rows in "processing" are selected again, as are rows with a NULL or empty status. Any
        // item whose status was never set or whose run never finished is offered again.
        return mapQuery(sql, new String[]{"pending", "failed", "processing", String.valueOf(limit)});
    }

    public void markOcrStatus(long itemId, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ocr_status", status);
        db.update("items", values, "id = ?", new String[]{String.valueOf(itemId)});
    }

    public void updateOcrResult(long itemId, String text) {
        SQLiteDatabase db = getWritableDatabase();
        // The OCR text, the FTS rebuild and the graph dirty mark commit together or not at all.
        db.beginTransaction();
        try {
            MemoryItem current = getItemById(db, itemId);
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back and an
            // unknown id writes nothing.
            if (current == null) return;
            String cleanText = normalizeLongText(text);
            current.ocrText = cleanText;
            current.ocrStatus = "done";
            current.ocrIndexedAt = System.currentTimeMillis();
            // Category and tags are derived from the normalized text, before it is written, so
            // they match what is stored.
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
            // A word count of 0 gives the detail "no readable text found". For example, 12 words
            // gives "captured 12 text words".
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
            if (item.mediaId == null || item.mediaId.trim().isEmpty()) item.mediaId = "manual-" + System.currentTimeMillis();
            if (item.uri == null || item.uri.trim().isEmpty()) item.uri = "echo://memory/" + item.mediaId;
            if (item.displayName == null || item.displayName.trim().isEmpty()) item.displayName = "Saved memory";
            if (item.mimeType == null || item.mimeType.trim().isEmpty()) item.mimeType = "text/plain";
            if (item.sourceType == null || item.sourceType.trim().isEmpty()) item.sourceType = "Saved";
            if (item.smartCategory == null || item.smartCategory.trim().isEmpty()) item.smartCategory = classifyMemory(item, item.ocrText);
            // Existing tags are kept and the inferred ones are appended. trim drops the leading
            // space when there were none before.
            item.smartTags = (safe(item.smartTags, "") + " " + inferSmartTags(item, item.ocrText)).trim();
            boolean needsTextAnalysis = itemNeedsTextAnalysis(item);
            // Status is "done" when text is already present, "pending" when text analysis is
            // needed, and otherwise "not_needed".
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
            // With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and the
            // new row inserted. -1 means the insert failed.
            id = db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // FTS is rebuilt only for a real row id. On failure the method still commits and
            // returns -1.
            if (id > -1) rebuildFtsForItem(db, id);
            markMemoryGraphDirtyLocked(db, "manual memory saved");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    public List<MemoryItem> nextVisionCandidates(int limit) {
        String sql = "SELECT * FROM items " +
                "WHERE (vision_status = ? OR vision_status = ? OR vision_status = ? OR vision_status IS NULL OR vision_status = '') " +
                "AND (mime_type LIKE 'image/%') " +
                "ORDER BY CASE " +
                "WHEN is_screenshot = 1 THEN 0 " +
                "WHEN source_type LIKE '%Imported%' THEN 1 " +
                "WHEN source_type LIKE '%Shared%' THEN 2 " +
                "ELSE 3 END, date_modified DESC LIMIT ?";
        // The status rules match nextOcrCandidates: pending, failed, processing, NULL and empty
        // rows are all eligible.
        return mapQuery(sql, new String[]{"pending", "failed", "processing", String.valueOf(limit)});
    }

    public void markVisionStatus(long itemId, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("vision_status", status);
        db.update("items", values, "id = ?", new String[]{String.valueOf(itemId)});
    }

    public void updateVisionResult(long itemId, String labelsText) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            MemoryItem current = getItemById(db, itemId);
            if (current == null) return;

            List<VisualLabelRecord> labels = parseVisualLabelRecords(labelsText);
            String visualTags = buildLabelTagText(labels);
            current.visualTags = visualTags;
            // The category uses both OCR text and the new visual tags, so image-only items can
            // still be classified.
            current.smartCategory = classifyMemory(current, safe(current.ocrText, "") + " " + visualTags);
            // "done_empty" records a finished run with no labels, so the item is not taken for an
            // unprocessed one. The bootstrap query counts both values as done.
            current.visionStatus = labels.isEmpty() ? "done_empty" : "done";

            current.visionIndexedAt = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("visual_tags", current.visualTags);
            values.put("smart_category", current.smartCategory);
            values.put("vision_status", current.visionStatus);
            values.put("vision_indexed_at", current.visionIndexedAt);
            // The bootstrap query counts a visual result as done only when analysis_revision is at
            // least 250, so this stamp is what lets the queue rebuild treat the item as finished.
            values.put("analysis_revision", 250);
            db.update("items", values, "id = ?", new String[]{String.valueOf(itemId)});
            // Labels are stored under source "mlkit", which is the source visionReadyCount counts.
            replaceVisualLabels(db, itemId, labels, "mlkit");
            rebuildFtsForItem(db, itemId);
            markCoreTechDone(itemId, "visual", labels.size(), labels.isEmpty() ? "no confident labels" : labels.size() + " visual labels");
            markMemoryGraphDirtyLocked(db, "visual labels changed");
            db.setTransactionSuccessful();
            Log.d("EchoDb", "Saved ML Kit labels item=" + itemId + " count=" + labels.size() + " status=" + current.visionStatus);
        } finally {
            db.endTransaction();
        }
    }

    public int totalCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM items", null);
        int value = 0;
        // With no row returned, the count stays 0.
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public long benchmarkWriteTransaction(int rows) {
        // Clamps to 1..200. For example, 0 becomes 1 and 500 becomes 200.
        int safeRows = Math.max(1, Math.min(200, rows));
        SQLiteDatabase db = getWritableDatabase();
        long started = System.currentTimeMillis();
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS device_capability_benchmark (id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, created_at INTEGER)");
            // The table is emptied before and after the run, so repeated runs start empty and
            // leave no rows behind.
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
        // At least 1 ms is returned, so a run that finishes within the same millisecond never
        // reports zero.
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
        // Unlike nextOcrCandidates, rows with a NULL or empty ocr_status are not counted here.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM items WHERE ocr_status = ? OR ocr_status = ? OR ocr_status = ?", new String[]{"pending", "failed", "processing"});
        int value = 0;
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public int visionReadyCount() {
        SQLiteDatabase db = getReadableDatabase();
        // Counts items, not labels. An item is counted only if at least one of its mlkit labels
        // has confidence 0.50 or higher.
        Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT item_id) FROM visual_labels WHERE source = 'mlkit' AND confidence >= 0.50", null);
        int value = 0;
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public int categoryCount(String category) {
        SQLiteDatabase db = getReadableDatabase();
        // An item counts once whether its smart_category, its source_type, or both match, ignoring
        // case.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM items WHERE LOWER(smart_category) = LOWER(?) OR LOWER(source_type) = LOWER(?)", new String[]{category, category});
        int value = 0;
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public List<String> listFolders() {
        SQLiteDatabase db = getReadableDatabase();
        // Blank or NULL folder names are skipped. Entries read "name (count)", largest first, with
        // ties sorted by name ignoring case.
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
        // COALESCE returns 0 for an empty table instead of NULL.
        Cursor cursor = db.rawQuery("SELECT COALESCE(SUM(size_bytes), 0) FROM items", null);
        long value = 0L;
        if (cursor.moveToFirst()) value = cursor.getLong(0);
        cursor.close();
        return value;
    }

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

    public void rebuildAnalyzeQueue() {
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        // One timestamp is shared by every step, so all rows touched in a single rebuild carry the
        // same updated_at.
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // Existing results are recorded before queuing, so items already analysed are not
            // queued again from scratch.
            bootstrapCoreTechState(db, now);
            markStaleCoreTechStates(db, now);
            markObjectTechSkippedIfModelMissing(db, now);

            boolean objectCoreEnabled = SmartAnalyzeQueueController.isCoreObjectEnabled(appContext);
            boolean semanticCoreEnabled = SmartAnalyzeQueueController.isAnySemanticCoreEnabled(appContext);
            boolean classifierCoreEnabled = SmartAnalyzeQueueController.isCoreClassifierEnabled(appContext);

            // These document checks mirror the pdf, text, md and csv conditions in
            // nextOcrCandidates. textNeed adds every image to them.
            String textDocNeed = "(i.mime_type = 'application/pdf' OR i.mime_type LIKE 'text/%' OR LOWER(i.display_name) LIKE '%.pdf' OR LOWER(i.display_name) LIKE '%.txt' OR LOWER(i.display_name) LIKE '%.md' OR LOWER(i.display_name) LIKE '%.csv')";
            String textNeed = "(i.mime_type LIKE 'image/%' OR " + textDocNeed + ")";
            String imageNeed = "(i.mime_type LIKE 'image/%')";
            String visualNeed = imageNeed;
            // The condition "0" is never true in SQLite, so no item counts as needing a disabled
            // tech.
            String embeddingNeed = semanticCoreEnabled ? imageNeed : "0";
            String customNeed = classifierCoreEnabled ? imageNeed : "0";

            // Order matters. Out-of-scope tasks are closed first, then needed ones are queued,
            // then up-to-date ones are marked done, so the last step wins for items that already
            // have results.
            markQueueDoneForOutOfScopeTech(db, "ocr", textNeed, now);
            markQueueDoneForOutOfScopeTech(db, "visual", visualNeed, now);
            markQueueDoneForOutOfScopeTech(db, "object", objectCoreEnabled ? imageNeed : "0", now);
            markQueueDoneForOutOfScopeTech(db, "embedding", embeddingNeed, now);
            markQueueDoneForOutOfScopeTech(db, "custom", customNeed, now);

            queuePendingForTech(db, "ocr", textNeed, now);
            queuePendingForTech(db, "visual", visualNeed, now);
            if (objectCoreEnabled) queuePendingForTech(db, "object", imageNeed, now);
            else deferCoreTechNotSelected(db, "object", now);
            if (semanticCoreEnabled) queuePendingForTech(db, "embedding", imageNeed, now);
            else deferCoreTechNotSelected(db, "embedding", now);
            if (classifierCoreEnabled) queuePendingForTech(db, "custom", imageNeed, now);
            else deferCoreTechNotSelected(db, "custom", now);

            markQueueDoneForUpToDateTech(db, "ocr", now);
            markQueueDoneForUpToDateTech(db, "visual", now);
            markQueueDoneForUpToDateTech(db, "object", now);
            markQueueDoneForUpToDateTech(db, "embedding", now);
            markQueueDoneForUpToDateTech(db, "custom", now);

            // Final sweep: OCR tasks for items marked not_needed that fall outside the text scope
            // are closed, and their last_error is cleared.
            db.execSQL("UPDATE analyze_queue SET state = 'done', last_error = '', updated_at = ? " +
                    "WHERE task_type = 'ocr' AND item_id IN (SELECT i.id FROM items i WHERE i.ocr_status = 'not_needed' AND NOT (" + textNeed + "))", new Object[]{now});
            // Same sweep for the image-based techs, keyed on vision_status and the image mime
            // check.
            db.execSQL("UPDATE analyze_queue SET state = 'done', last_error = '', updated_at = ? " +
                    "WHERE task_type IN ('visual','object','embedding','custom') AND item_id IN (SELECT i.id FROM items i WHERE i.vision_status = 'not_needed' AND NOT (" + visualNeed + "))", new Object[]{now});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void bootstrapCoreTechState(SQLiteDatabase db, long now) {
        // Record core tech state for work whose results already exist in the item and index tables.
        insertCoreStateFromSql(db, "ocr", "done",
                "i.ocr_status = 'done'", now);

        insertCoreStateFromSql(db, "visual", "done",
                "i.mime_type LIKE 'image/%' AND (i.vision_status = 'done' OR i.vision_status = 'done_empty') AND i.analysis_revision >= 250", now);

        insertCoreStateFromSql(db, "object", "done",
                "i.mime_type LIKE 'image/%' AND EXISTS (SELECT 1 FROM image_analysis_quality q WHERE q.item_id = i.id AND q.object_done = 1)", now);

        insertCoreStateFromSql(db, "embedding", "done",
                "i.mime_type LIKE 'image/%' AND EXISTS (SELECT 1 FROM image_embeddings e WHERE e.item_id = i.id)", now);

        // Screenshots count here even when their mime type is not an image type.
        insertCoreStateFromSql(db, "custom", "done",
                "(i.mime_type LIKE 'image/%' OR i.is_screenshot = 1) AND EXISTS (SELECT 1 FROM echo_classifications c WHERE c.item_id = i.id)", now);
    }

}
