package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.VisualBrain;
import com.dalrevex.echo.vision.EdgeVisionAnalyzer;
import java.util.List;
import java.util.Locale;

// Echo SQLite database.
public class EchoDbHelper extends SQLiteOpenHelper {

    /**
     * Immutable value holder for one parsed classifier result.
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


    public List<MemoryItem> nextQueuedVisionCandidates(int limit, boolean retryFailedOnly) {
        // The retry filter takes only rows tried before: pending with attempts > 0, or failed.
        // Vision also takes items whose vision_status is failed even when the queue state differs.
        // All retries stop once attempts reaches 3.
        String stateQuery = retryFailedOnly
                ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed' OR i.vision_status = 'failed') AND q.attempts < 3"
                : "q.state = 'pending'";
        // Priority order: screenshots first, then source types containing "Imported", then
        // "Shared", then the rest. Within each tier the newest date_modified comes first.
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id " +
                "WHERE q.task_type = 'visual' AND (" + stateQuery + ") " +
                "ORDER BY CASE WHEN i.is_screenshot = 1 THEN 0 WHEN i.source_type LIKE '%Imported%' THEN 1 " +
                "WHEN i.source_type LIKE '%Shared%' THEN 2 ELSE 3 END, i.date_modified DESC LIMIT ?";
        // The limit is bound as a string argument, and SQLite coerces it for LIMIT.
        List<MemoryItem> out = mapQuery(sql, new String[]{String.valueOf(limit)});
        return out;
    }

    public List<MemoryItem> nextObjectCandidates(int limit, boolean retryFailedOnly) {
        String stateQuery = retryFailedOnly
                ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed') AND q.attempts < 3"
                : "q.state = 'pending'";
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id " +
                "WHERE q.task_type = 'object' AND (" + stateQuery + ") " +
                "ORDER BY CASE WHEN i.is_screenshot = 1 THEN 0 WHEN i.source_type LIKE '%Imported%' THEN 1 " +
                "WHEN i.source_type LIKE '%Shared%' THEN 2 ELSE 3 END, i.date_modified DESC LIMIT ?";
        List<MemoryItem> out = mapQuery(sql, new String[]{String.valueOf(limit)});
        return out;
    }

    public List<MemoryItem> nextEmbeddingCandidates(int limit) {
        // Defaults to pending rows only, not retries.
        return nextEmbeddingCandidates(limit, false);
    }

    public List<MemoryItem> nextEmbeddingCandidates(int limit, boolean retryFailedOnly) {
        String stateQuery = retryFailedOnly
                ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed') AND q.attempts < 3"
                : "q.state = 'pending'";
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id " +
                "WHERE q.task_type = 'embedding' AND (" + stateQuery + ") ORDER BY i.date_modified DESC LIMIT ?";
        List<MemoryItem> out = mapQuery(sql, new String[]{String.valueOf(limit)});
        return out;
    }

    public List<MemoryItem> nextCustomClassifierCandidates(int limit) {
        return nextCustomClassifierCandidates(limit, false);
    }

    public List<MemoryItem> nextCustomClassifierCandidates(int limit, boolean retryFailedOnly) {
        String stateQuery = retryFailedOnly
                ? "((q.state = 'pending' AND q.attempts > 0) OR q.state = 'failed') AND q.attempts < 3"
                : "q.state = 'pending'";
        String sql = "SELECT i.* FROM items i JOIN analyze_queue q ON i.id = q.item_id " +
                "WHERE q.task_type = 'custom' AND (" + stateQuery + ") " +
                "ORDER BY CASE WHEN i.is_screenshot = 1 THEN 0 WHEN i.mime_type LIKE 'image/%' THEN 1 ELSE 2 END, " +
                "i.date_modified DESC LIMIT ?";
        List<MemoryItem> out = mapQuery(sql, new String[]{String.valueOf(limit)});
        return out;
    }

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
     * Ensures a queue row exists, then overwrites its state. Skips itemId <= 0 and a null or blank
     * taskType. Only 'processing' and 'failed' pass attemptsUp, so a run marked processing and
     * then failed adds 2 to attempts. With the retry filter's attempts < 3, a task therefore gets
     * one retry pass: 0 → 2 after the first run, 2 → 4 after the second.
     */
    private void upsertAnalyzeTask(long itemId, String taskType, String state, String error, boolean attemptsUp) {
        if (itemId <= 0 || taskType == null || taskType.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        long now = System.currentTimeMillis();
        // The placeholder row starts as pending with 0 attempts. This lets the update and the
        // increment below always find a row, even for an item that was never queued.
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

    public void recordPreviewFailure(long itemId, String uri, String reason) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        // The first failure inserts fail_count 0 and the increment below makes it 1. Every later
        // call adds 1 and overwrites uri and reason.
        db.execSQL("INSERT OR IGNORE INTO preview_failures(item_id, uri, reason, fail_count, updated_at) VALUES(?, ?, '', 0, ?)",
                new Object[]{itemId, safe(uri, ""), System.currentTimeMillis()});
        ContentValues values = new ContentValues();
        values.put("uri", safe(uri, ""));
        values.put("reason", safe(reason, "preview unavailable"));
        values.put("updated_at", System.currentTimeMillis());
        db.update("preview_failures", values, "item_id = ?", new String[]{String.valueOf(itemId)});
        db.execSQL("UPDATE preview_failures SET fail_count = fail_count + 1 WHERE item_id = ?", new Object[]{itemId});
    }

    public void recordPreviewSuccess(long itemId) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        // Removing the row resets fail_count for the next failure.
        db.delete("preview_failures", "item_id = ?", new String[]{String.valueOf(itemId)});
    }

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

    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("items_fts", null, null);
        // The FTS5 table is cleared only when it is ready, and any error there is ignored so the
        // rest of the wipe still runs.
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
        db.delete("analyze_queue", null, null);
        db.delete("preview_failures", null, null);
        db.delete("index_events", null, null);
        // Rows keyed by item_id are deleted before items itself.
        db.delete("items", null, null);
        db.delete("excluded_media", null, null);
    }

    public void deleteItem(long itemId, boolean markExcluded) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            MemoryItem item = getItemById(db, itemId);
            // Returning inside the transaction skips setTransactionSuccessful, so endTransaction
            // rolls back.
            if (item == null) return;
            // Exclusion is recorded only for MediaStore URIs that have a mediaId. CONFLICT_REPLACE
            // refreshes excluded_at for an id already excluded.
            if (markExcluded && item.mediaId != null && item.uri != null && item.uri.startsWith("content://media/")) {
                ContentValues excluded = new ContentValues();
                excluded.put("media_id", item.mediaId);
                excluded.put("excluded_at", System.currentTimeMillis());
                db.insertWithOnConflict("excluded_media", null, excluded, SQLiteDatabase.CONFLICT_REPLACE);
            }
            DatabaseSearchTuner.deleteItem(db, itemId);
            db.delete("visual_labels", "item_id = ?", new String[]{String.valueOf(itemId)});
            db.delete("user_labels", "item_id = ?", new String[]{String.valueOf(itemId)});
            db.delete("memory_feedback", "item_id = ?", new String[]{String.valueOf(itemId)});
            db.delete("query_feedback", "item_id = ?", new String[]{String.valueOf(itemId)});
            db.delete("image_embeddings", "item_id = ?", new String[]{String.valueOf(itemId)});
            db.delete("image_fingerprints", "item_id = ?", new String[]{String.valueOf(itemId)});
            db.delete("similarity_groups", "item_id = ?", new String[]{String.valueOf(itemId)});
            db.delete("echo_classifications", "item_id = ?", new String[]{String.valueOf(itemId)});
            db.delete("items", "id = ?", new String[]{String.valueOf(itemId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateMemoryText(long itemId, String newText) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            MemoryItem item = getItemById(db, itemId);
            if (item == null) return;
            String clean = normalizeLongText(newText);
            // The item is updated first so classifyMemory and inferSmartTags see the new text.
            item.ocrText = clean;
            item.ocrStatus = "done";
            item.ocrIndexedAt = System.currentTimeMillis();
            // date_modified is stored in seconds, while ocr_indexed_at is stored in milliseconds.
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
            // FTS is rebuilt after the row update so the index reads the new text.
            rebuildFtsForItem(db, itemId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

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
            db.insertWithOnConflict("user_labels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The user tag is also stored as a visual label at full confidence 1.0 with source
            // "user".
            replaceOneVisualLabel(db, itemId, clean, 1.0f, "user");
            // Synonyms are appended to smart tags so searches for related words match this item.
            appendSmartTag(db, itemId, clean + " " + buildSynonymText(clean));
            rebuildFtsForItem(db, itemId);
            markMemoryGraphDirtyLocked(db, "user tag added");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeUserTag(long itemId, String tag) {
        String clean = VisualBrain.normalize(tag);
        if (itemId <= 0 || clean.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("user_labels",
                    "item_id = ? AND normalized_label = ?",
                    new String[]{String.valueOf(itemId), clean});
            // Only labels the user added are removed; model-sourced labels for the same name stay.
            db.delete("visual_labels",
                    "item_id = ? AND normalized_label = ? AND source = 'user'",
                    new String[]{String.valueOf(itemId), clean});
            ContentValues values = new ContentValues();
            values.put("item_id", itemId);
            values.put("label", clean);
            values.put("normalized_label", clean);
            // A negative row records that the user rejected this label.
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

    public void markNotThis(long itemId, String query) {
        String q = normalizeFeedbackQuery(query);
        if (itemId <= 0 || q.isEmpty()) return;
        // The query is recorded as rejected and then removed as a user tag. removeUserTag
        // normalizes it again with VisualBrain.normalize.
        upsertQueryFeedback(itemId, q, true, false);
        removeUserTag(itemId, q);
    }

    public void hideWeakMatch(long itemId, String query) {
        String q = normalizeFeedbackQuery(query);
        if (itemId <= 0 || q.isEmpty()) return;
        upsertQueryFeedback(itemId, q, false, true);
    }

    public void setFavorite(long itemId, boolean favorite) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("favorite", favorite ? 1 : 0);
        values.put("updated_at", System.currentTimeMillis());
        // Insert-if-missing then update changes only favorite and updated_at, so boost and
        // hidden_global are left as they are.
        db.insertWithOnConflict("memory_feedback", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.update("memory_feedback", values, "item_id = ?", new String[]{String.valueOf(itemId)});
        markMemoryGraphDirtyLocked(db, favorite ? "memory favorited" : "memory unfavorited");
    }

    public void boostResult(long itemId) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        // The row is created with zero counters if missing, so the increment always applies. Each
        // call adds 1 to boost.
        db.execSQL("INSERT OR IGNORE INTO memory_feedback(item_id, favorite, boost, hidden_global, updated_at) VALUES(?, 0, 0, 0, ?)",
                new Object[]{itemId, System.currentTimeMillis()});
        db.execSQL("UPDATE memory_feedback SET boost = boost + 1, updated_at = ? WHERE item_id = ?",
                new Object[]{System.currentTimeMillis(), itemId});
        markMemoryGraphDirtyLocked(db, "memory boosted");
    }

    public void updateCustomClassifierResult(long itemId, String labelsText, String defaultProvider) {
        if (itemId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            MemoryItem item = getItemById(db, itemId);
            if (item == null) return;
            List<CustomClassificationRecord> records = parseCustomClassificationRecords(labelsText, defaultProvider);
            // With no parsed records nothing is written, and the transaction ends without being
            // marked successful.
            if (records.isEmpty()) return;

            item.classifierTags = buildCustomClassifierTagText(records);
            // The category is recomputed from OCR text, smart tags and the new classifier tags
            // together.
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

    public String echoClassifierHealthReport() {
        StringBuilder out = new StringBuilder();
        out.append("Echo Custom Classifier Health\n");
        out.append("Classifications: ").append(echoClassifierCount()).append('\n');
        // Shows the 12 most frequent labels, ties broken by higher average confidence.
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
        // trim drops the trailing newline.
        return out.toString().trim();
    }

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
        // Keeps roughly the newest 2000 rows by id. With MAX(id) = 5000 the threshold is 3000, so
        // ids 3001..5000 remain. On a table with 2000 rows or fewer the threshold is at most 0,
        // and COALESCE makes an empty table yield -2000, so nothing is deleted.
        getWritableDatabase().execSQL("DELETE FROM model_performance_log WHERE id <= (SELECT COALESCE(MAX(id), 0) - 2000 FROM model_performance_log)");
    }

    public void updateImageAnalysisQuality(long itemId, float score, boolean mlkit, boolean object,
                                           boolean embedding, boolean custom) {
        if (itemId <= 0) return;
        String label = EdgeVisionAnalyzer.qualityLabel(score);
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        // The row must exist first so the read-back and the update below apply to it.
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
        // Done flags only ever go from 0 to 1. A stage reported false here keeps an earlier 1 read
        // from the row. If the read fails, the flags follow the arguments alone.
        values.put("mlkit_done", mlkit || mlkitDone > 0 ? 1 : 0);
        values.put("object_done", object || objectDone > 0 ? 1 : 0);
        values.put("embedding_done", embedding || embeddingDone > 0 ? 1 : 0);
        values.put("custom_done", custom || customDone > 0 ? 1 : 0);
        values.put("updated_at", now);
        db.update("image_analysis_quality", values, "item_id = ?", new String[]{String.valueOf(itemId)});
    }

}
