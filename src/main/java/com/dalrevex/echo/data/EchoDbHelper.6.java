package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.VisualBrain;
import com.dalrevex.echo.similarity.LocalImageSimilarityEngine;
import com.dalrevex.echo.similarity.SimilarityFingerprint;
import com.dalrevex.echo.vision.EdgeVisionAnalyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EchoDbHelper extends SQLiteOpenHelper {

    public void updateAnalysisComponentStatus(long itemId, String component, String status, String error) {
        if (itemId <= 0L) return;
        String column;
        String doneColumn;
        // An unknown or null component writes nothing, not even the placeholder row.
        switch (safe(component, "")) {
            case "mlkit": column = "mlkit_status"; doneColumn = "mlkit_done"; break;
            case "object": column = "object_status"; doneColumn = "object_done"; break;
            case "embedding": column = "embedding_status"; doneColumn = "embedding_done"; break;
            case "custom": column = "custom_status"; doneColumn = "custom_done"; break;
            default: return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // The row is created only if missing, so the update below always has a target and leaves
        // the other components' status columns untouched.
        db.execSQL("INSERT OR IGNORE INTO image_analysis_quality(item_id, updated_at) VALUES(?, ?)",
                new Object[]{itemId, System.currentTimeMillis()});
        ContentValues v = new ContentValues();
        v.put(column, safe(status, "missing"));
        // The done flag follows the status prefix: "done" or "done-partial" give 1, while null or
        // "failed" give 0. A null status is stored as "missing".
        v.put(doneColumn, status != null && status.startsWith("done") ? 1 : 0);
        v.put("last_error", safe(error, ""));
        v.put("updated_at", System.currentTimeMillis());
        db.update("image_analysis_quality", v, "item_id = ?", new String[]{String.valueOf(itemId)});
    }

    public void replaceObjectDetections(long itemId, List<EdgeVisionAnalyzer.DetectionRecord> detections, String model) {
        if (itemId <= 0L) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Old rows are deleted first so detections missing from the new list do not survive. A
            // null list therefore just clears the item.
            db.delete("object_detections", "item_id = ?", new String[]{String.valueOf(itemId)});
            if (detections != null) {
                for (EdgeVisionAnalyzer.DetectionRecord d : detections) {
                    // Entries whose label normalizes to nothing are skipped rather than stored
                    // with an empty key.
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
            // getWritableDatabase returns the same connection, so this state write joins the open
            // transaction and commits or rolls back together with the detections.
            markCoreTechDone(itemId, "object", detections == null ? 0 : detections.size(), detections == null || detections.isEmpty() ? "no objects detected" : detections.size() + " objects detected");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void rebuildVisualIndex() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Labels with source 'user' are kept. Everything else here is generated and can be
            // recomputed.
            db.delete("visual_labels", "source != 'user'", null);
            db.delete("object_detections", null, null);
            db.delete("image_embeddings", null, null);
            db.delete("image_fingerprints", null, null);
            db.delete("echo_classifications", null, null);
            db.delete("image_analysis_quality", null, null);
            db.delete("core_tech_analysis_state", "tech_type IN ('visual','object','embedding','custom')", null);
            db.delete("analyze_queue", "task_type IN ('visual','object','embedding','custom')", null);
            // Only items with an image MIME type are reset. Screenshots or photo-category items
            // with other MIME types keep their tags.
            db.execSQL("UPDATE items SET visual_tags = '', classifier_tags = '', vision_status = 'pending', vision_indexed_at = 0, analysis_revision = 0 WHERE mime_type LIKE 'image/%'");
            // FTS is rebuilt inside the same transaction, so search text never reflects tags that
            // were just cleared.
            rebuildAllFts(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The queue is rebuilt only after the reset commits, so it sees every image back in the
        // pending state.
        rebuildAnalyzeQueue();
        recordIndexEvent("visual_rebuild", "ok", "Generated visual evidence reset; user labels and feedback preserved");
    }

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
                // Locale.US keeps the decimal point as '.' on every device. For example, 0.8765
                // prints as "0.88".
                out.append("• ").append(c.getString(0)).append(" — ").append(c.getString(1)).append(" — ").append(c.getLong(2)).append("ms")
                        .append(" — ").append(String.format(Locale.US, "%.2f", c.getFloat(3))).append(" — ").append(c.getString(4)).append('\n');
            }
        } finally { c.close(); }
        // Trimming removes the trailing newline from the last line.
        return out.toString().trim();
    }

    public void upsertImageEmbedding(long itemId, float[] vector, String provider, String model) {
        // Null or zero-length vectors are ignored, so a stored embedding always has dimension of
        // at least 1.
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
        // Embedding changes invalidate the memory graph, so it is marked for recomputation.
        markMemoryGraphDirtyLocked(db, "image embedding changed");
    }

    /**
     * Returns null when the item has no stored embedding.
     */
    public float[] getImageEmbedding(long itemId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT vector FROM image_embeddings WHERE item_id = ? LIMIT 1", new String[]{String.valueOf(itemId)});
        try {
            if (!c.moveToFirst()) return null;
            return LocalImageSimilarityEngine.deserialize(c.getString(0));
        } finally { c.close(); }
    }

    public void upsertImageFingerprint(long itemId, SimilarityFingerprint fingerprint) {
        // Invalid fingerprints are ignored, which leaves the previous fingerprint and its groups
        // unchanged.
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

    public List<MemoryItem> imageCandidatesForSimilarityTurbo(SimilarityFingerprint target, boolean duplicatesOnly, int limit) {
        // Without a usable fingerprint this falls back to the recency-ordered image list.
        if (target == null || !target.isValid()) return imageCandidatesForSimilarity(limit);
        String scope = "(i.mime_type LIKE 'image/%' OR i.is_screenshot = 1 OR LOWER(i.smart_category) LIKE '%photo%' OR LOWER(i.source_type) LIKE '%image%')";
        String sql;
        String[] args;
        // The limit is raised to at least 40: a limit of 10 becomes 40 and a limit of 100 stays
        // 100. Feedback filtering can still return fewer rows.
        int safeLimit = Math.max(40, limit);
        // Duplicate search ranks dHash-prefix matches first, then color, then luma. The general
        // search ranks color first instead.
        if (duplicatesOnly) {
            sql = "SELECT i.* FROM items i JOIN image_fingerprints f ON f.item_id = i.id WHERE " + scope +
                    " AND (f.dhash_prefix = ? OR f.color_key = ? OR f.luma_key = ?) " +
                    "ORDER BY CASE WHEN f.dhash_prefix = ? THEN 0 WHEN f.color_key = ? THEN 1 ELSE 2 END, i.date_modified DESC LIMIT ?";
            // The argument order must match the placeholders: three for the match clause, two for
            // the CASE ranking, then the limit.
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

    private void replaceSimilarityGroupsForFingerprint(SQLiteDatabase db, long itemId, SimilarityFingerprint f) {
        // Only this item's dhash, color and luma groups are replaced, and other group types are
        // left in place. The fixed confidences rank dhash (0.86) above color (0.72) above luma
        // (0.54).
        db.delete("similarity_groups", "item_id = ? AND group_type IN ('dhash','color','luma')", new String[]{String.valueOf(itemId)});
        long now = System.currentTimeMillis();
        insertSimilarityGroup(db, itemId, f.dHashPrefix, "dhash", 0.86f, now);
        insertSimilarityGroup(db, itemId, f.colorKey, "color", 0.72f, now);
        insertSimilarityGroup(db, itemId, f.lumaKey, "luma", 0.54f, now);
    }

    private void insertSimilarityGroup(SQLiteDatabase db, long itemId, String key, String type, float confidence, long now) {
        // A blank key produces no group, so a fingerprint with a missing component simply has
        // fewer groups.
        if (key == null || key.trim().isEmpty()) return;
        ContentValues v = new ContentValues();
        v.put("item_id", itemId);
        v.put("group_key", key.trim());
        v.put("group_type", type);
        v.put("confidence", confidence);
        v.put("updated_at", now);
        db.insertWithOnConflict("similarity_groups", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<MemoryItem> imageCandidatesForSimilarity(int limit) {
        String sql = "SELECT * FROM items WHERE mime_type LIKE 'image/%' OR is_screenshot = 1 OR LOWER(smart_category) LIKE '%photo%' OR LOWER(source_type) LIKE '%image%' ORDER BY date_modified DESC LIMIT ?";
        // The limit is raised to at least 20.
        List<MemoryItem> items = mapQuery(sql, new String[]{String.valueOf(Math.max(20, limit))});
        applyFeedbackState(items, "");
        return items;
    }

    public List<String> visualClusterLabels(int limit) {
        // A label qualifies only with at least two entries of confidence 0.55 or more. The limit
        // is at least 8, and rows read as "label (count)".
        Cursor c = getReadableDatabase().rawQuery("SELECT normalized_label, COUNT(*) AS c, AVG(confidence) AS avg_conf FROM visual_labels WHERE confidence >= 0.55 GROUP BY normalized_label HAVING c >= 2 ORDER BY c DESC, avg_conf DESC LIMIT ?", new String[]{String.valueOf(Math.max(8, limit))});
        List<String> labels = new ArrayList<>();
        try {
            while (c.moveToNext()) labels.add(c.getString(0) + " (" + c.getInt(1) + ")");
        } finally { c.close(); }
        return labels;
    }

    /**
     * The flags are only ever raised to 1 here and never cleared, so repeated feedback
     * accumulates. The first call creates the row with both flags at 0.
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

    private void appendSmartTag(SQLiteDatabase db, long itemId, String extraTags) {
        MemoryItem item = getItemById(db, itemId);
        if (item == null) return;
        String merged = safe(item.smartTags, "") + " " + safe(extraTags, "");
        // Runs of whitespace collapse to a single space. Repeated tags are not removed.
        ContentValues v = new ContentValues(); v.put("smart_tags", merged.replaceAll("\\s+", " ").trim());
        db.update("items", v, "id = ?", new String[]{String.valueOf(itemId)});
    }

    private void replaceOneVisualLabel(SQLiteDatabase db, long itemId, String label, float confidence, String source) {
        ContentValues v = new ContentValues();
        v.put("item_id", itemId); v.put("label", label); v.put("normalized_label", VisualBrain.normalize(label));
        // A null source defaults to "user", which makes the label survive rebuildVisualIndex.
        v.put("confidence", confidence); v.put("source", safe(source, "user")); v.put("created_at", System.currentTimeMillis());
        db.insertWithOnConflict("visual_labels", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String buildSynonymText(String label) {
        StringBuilder b = new StringBuilder();
        for (String term : VisualBrain.expandTerms(label)) { if (b.length() > 0) b.append(' '); b.append(term); }
        return b.toString();
    }

    private String normalizeFeedbackQuery(String query) {
        String normalized = VisualBrain.normalize(query);
        // Queries are capped at 80 characters and re-trimmed, so long queries share a feedback key
        // with their first 80 characters.
        if (normalized.length() > 80) normalized = normalized.substring(0, 80).trim();
        return normalized;
    }

    private void applyFeedbackState(List<MemoryItem> items, String query) {
        applyFeedbackState(items, query, true);
    }

    /**
     * Items are mutated in place. The id list holds only numeric ids, which is what lets it be
     * concatenated into the IN clauses.
     */
    private void applyFeedbackState(List<MemoryItem> items, String query, boolean removeFiltered) {
        if (items == null || items.isEmpty()) return;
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
                // Global hiding applies to every query, so it sets the same flag that query-level
                // hiding uses.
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
            // Removal runs backwards so removing an element does not shift the indices still to be
            // visited.
            for (int i = items.size() - 1; i >= 0; i--) {
                MemoryItem item = items.get(i);
                if (item.hiddenForQuery || item.notThisForQuery) items.remove(i);
            }
        }
    }

    private String appendListText(String current, String value) {
        // A blank value leaves current unchanged, and a blank current yields just the trimmed
        // value.
        if (value == null || value.trim().isEmpty()) return current;
        if (current == null || current.trim().isEmpty()) return value.trim();
        if (current.contains(value)) return current;
        return current + ", " + value.trim();
    }

    private String buildIdInList(List<MemoryItem> items) {
        StringBuilder b = new StringBuilder();
        for (MemoryItem item : items) {
            // Null items and non-positive ids are skipped. The result is empty when none remain,
            // and callers return early on that.
            if (item == null || item.id <= 0) continue;
            if (b.length() > 0) b.append(',');
            b.append(item.id);
        }
        return b.toString();
    }
}
