package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.RecallQueryProfile;
import com.dalrevex.echo.search.RecallRankingEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EchoDbHelper extends SQLiteOpenHelper {

    /**
     * IF NOT EXISTS makes this safe to run again on an existing database. The screenshot and date
     * index covers recent(), which filters on is_screenshot and orders by date_modified DESC.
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
     * Items whose mediaId is in the excluded set are skipped outright, so excluded media is never
     * re-inserted or refreshed. The whole batch runs in one transaction, and the graph is marked
     * dirty only after it ends.
     */
    public void upsertItems(List<MemoryItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Set<String> excluded = loadExcludedMediaIds(db);
            for (MemoryItem item : items) {
                if (excluded.contains(item.mediaId)) continue;
                long existingId = findItemId(db, item.mediaId);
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
                values.put("indexed_at", System.currentTimeMillis());
                long id;
                if (existingId == -1) {
                    values.put("ocr_text", "");
                    values.put("ocr_status", itemNeedsTextAnalysis(item) ? "pending" : "not_needed");
                    values.put("ocr_indexed_at", 0L);
                    values.put("smart_category", item.screenshot ? "Screenshot" : safe(item.sourceType, "Photo"));
                    values.put("smart_tags", inferMetadataTags(item));
                    values.put("visual_tags", "");
                    values.put("classifier_tags", "");
                    values.put("vision_status", itemNeedsVision(item) ? "pending" : "not_needed");
                    values.put("vision_indexed_at", 0L);
                    values.put("analysis_revision", 0);
                    // With CONFLICT_IGNORE, a clashing row makes insertWithOnConflict return -1,
                    // and the id > -1 check below then skips the FTS rebuild for it.
                    id = db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                } else {
                    // Only date, size and the two generation counters count as a change. If the
                    // existing row could not be loaded, changed stays false and no stale marking
                    // happens.
                    boolean changed = existing != null && (existing.dateModified != item.dateModified
                            || existing.sizeBytes != item.sizeBytes
                            || existing.generationAdded != item.generationAdded
                            || existing.generationModified != item.generationModified);
                    id = existingId;
                    if (changed) {
                        // On a real change, derived analysis is reset. OCR text and status are
                        // cleared only when the item still needs text analysis, so an item that no
                        // longer needs it keeps its old OCR fields.
                        markCoreTechStaleForItem(db, id);
                        values.put("smart_category", item.screenshot ? "Screenshot" : safe(item.sourceType, "Photo"));
                        values.put("smart_tags", inferMetadataTags(item));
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
                    // This runs even when nothing changed, so plain metadata such as uri, name and
                    // indexed_at is always refreshed for known items.
                    db.update("items", values, "id = ?", new String[]{String.valueOf(id)});
                    // Ensure existing items get OCR status set
                    ensureOcrStatusForExistingItem(db, id, item);
                }
                if (id > -1) rebuildFtsForItem(db, id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        markMemoryGraphDirty("media index changed");
    }

    /**
     * A null set returns 0 without deleting anything. An empty set is different: it would mark
     * every MediaStore image row as stale.
     */
    public int pruneMissingMediaIds(Set<String> currentMediaIds) {
        if (currentMediaIds == null) return 0;
        SQLiteDatabase db = getWritableDatabase();
        DatabaseMigrationGuard.ensureCoreSchema(db);
        List<Long> stale = new ArrayList<>();
        // Only rows whose uri looks like a MediaStore image URI are candidates, so items from
        // other sources are never pruned here.
        try (Cursor cursor = db.rawQuery(
                "SELECT id, COALESCE(media_id,'') AS media_id FROM items WHERE uri LIKE 'content://media/%/images/media/%'",
                null)) {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int mediaIndex = cursor.getColumnIndexOrThrow("media_id");
            while (cursor.moveToNext()) {
                String mediaId = cursor.getString(mediaIndex);
                // A blank media_id counts as stale even if the set contains an empty string.
                if (mediaId == null || mediaId.trim().isEmpty() || !currentMediaIds.contains(mediaId)) {
                    stale.add(cursor.getLong(idIndex));
                }
            }
        } catch (Throwable error) {
            Log.w("EchoDb", "Missing media prune skipped: " + safe(error.getMessage(), "unknown"));
            return 0;
        }
        if (stale.isEmpty()) return 0;
        // All deletions share one transaction, so a failure part-way leaves every item in place.
        db.beginTransaction();
        try {
            for (Long id : stale) {
                deleteItemEvidenceLocked(db, id == null ? -1 : id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        markMemoryGraphDirtyLocked(db, "deleted media pruned");
        DatabaseMigrationGuard.recordIndexEvent(
                db,
                "media_prune",
                "ok",
                "Removed " + stale.size() + " deleted MediaStore image(s)");
        return stale.size();
    }

    /**
     * The caller owns the transaction. Non-positive ids, including the -1 used for null list
     * entries, are ignored.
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
        // Edges are removed in both directions so no edge is left pointing at a deleted item.
        db.delete("memory_graph_edges", "from_item_id = ? OR to_item_id = ?",
                new String[] { String.valueOf(itemId), String.valueOf(itemId) });
        db.delete("object_detections", "item_id = ?", args);
        db.delete("image_analysis_quality", "item_id = ?", args);
        db.delete("echo_classifications", "item_id = ?", args);
        db.delete("core_tech_analysis_state", "item_id = ?", args);
        db.delete("analyze_queue", "item_id = ?", args);
        db.delete("preview_failures", "item_id = ?", args);
        // The items row goes last, after every table that references it by item_id.
        db.delete("items", "id = ?", args);
        markMemoryGraphDirtyLocked(db, "memory item deleted");
    }

    /**
     * This only promotes a null, blank or not_needed status to pending when the item now needs
     * text analysis. It never moves an item back from pending.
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

    public List<MemoryItem> searchDebug(String query, boolean screenshotsOnly, int limit) {
        return searchInternal(query, screenshotsOnly, limit, 0, 0, true);
    }

    public List<MemoryItem> searchDebug(String query, boolean screenshotsOnly, int limit, long dateFrom, long dateTo) {
        return searchInternal(query, screenshotsOnly, limit, dateFrom, dateTo, true);
    }

    private List<MemoryItem> searchInternal(String query, boolean screenshotsOnly, int limit,
            long dateFrom, long dateTo, boolean includeWeakMatches) {
        String normalized = query == null ? "" : query.trim();
        // An empty query shows the recent timeline instead of searching. It is labelled only when
        // a date bound greater than zero was given.
        if (normalized.isEmpty()) {
            List<MemoryItem> recent = recent(screenshotsOnly, limit, dateFrom, dateTo);
            boolean explicitTimeline = dateFrom > 0 || dateTo > 0;
            if (explicitTimeline) {
                for (MemoryItem item : recent) {
                    item.searchIntentLabel = "Timeline recall";
                    item.searchVerdict = item.searchIntentLabel;
                }
            }
            return recent;
        }
        // One-character queries return nothing rather than matching almost every row.
        if (normalized.length() < 2) return new ArrayList<>();

        RecallQueryProfile profile = RecallQueryProfile.from(normalized);
        // Each source fetches a wider pool than requested so re-ranking can promote items that
        // were low in one source. For example, limit 20 gives 120, limit 100 is capped at 360, and
        // limit 500 gives 500.
        int candidateLimit = Math.max(limit, Math.min(360, limit * 6));
        // The map is keyed by item id, so an item found by several sources appears once. Later
        // sources replace the stored object but keep its first position. The final order comes
        // from the sort below.
        Map<Long, MemoryItem> candidates = new LinkedHashMap<>();
        String matchQuery = toFtsQuery(profile.candidateText.isEmpty() ? normalized : profile.candidateText);
        // A query that reduces to an empty FTS expression skips full-text search, but the label,
        // evidence and LIKE searches still run.
        if (!matchQuery.trim().isEmpty()) {
            for (MemoryItem item : ftsSearch(matchQuery, screenshotsOnly, candidateLimit, dateFrom, dateTo)) {
                candidates.put(item.id, item);
            }
        }
        for (MemoryItem item : visualLabelSearch(normalized, screenshotsOnly, candidateLimit, dateFrom, dateTo)) {
            candidates.put(item.id, item);
        }
        // The profile's candidate text is searched as a second variant only when it differs from
        // the raw query.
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
        applySnippets(result, normalized);
        applyBestVisualMatches(result, normalized);
        applyObjectMatches(result, normalized);
        applyClassifierMatches(result, normalized);
        applyFeedbackState(result, normalized, !includeWeakMatches);
        boolean requiresVisual = profile.visualFirst;
        for (MemoryItem item : result) {
            RecallRankingEngine.apply(item, profile);
            // For visual-first queries, an item with no strong visual signal, no OCR hit and no
            // filename or folder hit is flagged as weak. It is still kept in the list.
            item.filteredAsWeak = requiresVisual
                    && !item.hasStrongVisualSignal()
                    && item.ocrMatchScore <= 0
                    && item.filenameFolderScore <= 0;
            buildSearchDebugExplanation(item, normalized, profile);
        }
        // Order is highest final score first. Ties go to items whose source matches the profile,
        // then to the newer item.
        result.sort((a, b) -> {
            int byRank = Integer.compare(b.searchFinalScore, a.searchFinalScore);
            if (byRank != 0) return byRank;
            int bySource = Boolean.compare(profile.sourceMatches(b), profile.sourceMatches(a));
            if (bySource != 0) return bySource;
            return Long.compare(b.dateModified, a.dateModified);
        });
        if (result.size() > limit) {
            Log.d("EchoSearch", "search intent=" + profile.intent
                    + " candidates=" + candidates.size() + " returned=" + limit + " debug=" + includeWeakMatches);
            // The slice is copied so the caller does not hold a view backed by the full candidate
            // list.
            return new ArrayList<>(result.subList(0, limit));
        }
        Log.d("EchoSearch", "search intent=" + profile.intent
                + " candidates=" + candidates.size() + " returned=" + result.size() + " debug=" + includeWeakMatches);
        return result;
    }

    private List<MemoryItem> ftsSearch(String matchQuery, boolean screenshotsOnly, int limit,
                                       long dateFrom, long dateTo) {
        // FTS4 is tried whenever FTS5 yields nothing. That covers FTS5 not being ready, failing,
        // or simply having no matches.
        List<MemoryItem> fts5 = fts5Search(matchQuery, screenshotsOnly, limit, dateFrom, dateTo);
        if (!fts5.isEmpty()) return fts5;
        return fts4Search(matchQuery, screenshotsOnly, limit, dateFrom, dateTo);
    }

    private List<MemoryItem> fts5Search(String matchQuery, boolean screenshotsOnly, int limit,
                                        long dateFrom, long dateTo) {
        SQLiteDatabase db = getReadableDatabase();
        // If the FTS5 table is not ready, an empty list is returned at once, which sends the
        // search to FTS4.
        if (!DatabaseSearchTuner.isFts5Ready(db)) return new ArrayList<>();
        try {
            StringBuilder sql = new StringBuilder("SELECT i.* FROM items_fts5 f JOIN items i ON i.id = f.rowid WHERE items_fts5 MATCH ? ");
            List<String> args = new ArrayList<>();
            args.add(matchQuery);
            if (screenshotsOnly) sql.append("AND i.is_screenshot = 1 ");
            appendDateFilter(sql, args, "i.", dateFrom, dateTo);
            // bm25 scores are lower for better matches, so ascending order puts the best first.
            // The nine weights apply to the FTS5 columns in declaration order. Ties fall back to
            // the newest item.
            sql.append("ORDER BY bm25(items_fts5, 4.0, 2.4, 0.5, 1.0, 2.2, 3.0, 3.2, 2.6, 1.4), i.date_modified DESC LIMIT ?");
            args.add(String.valueOf(limit));
            return mapQuery(sql.toString(), args.toArray(new String[0]));
        } catch (Throwable t) {
            Log.w("EchoSearch", "FTS5 ranked search fallback: " + safe(t.getMessage(), "unknown"));
            return new ArrayList<>();
        }
    }

    private List<MemoryItem> fts4Search(String matchQuery, boolean screenshotsOnly, int limit,
                                        long dateFrom, long dateTo) {
        // Unlike the FTS5 path, this has no catch, so a query error here reaches the caller.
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
        // "1 = 1" lets every optional filter be appended with a leading AND.
        StringBuilder sql = new StringBuilder("SELECT * FROM items WHERE 1 = 1 ");
        List<String> args = new ArrayList<>();
        if (screenshotsOnly) sql.append("AND is_screenshot = 1 ");
        appendDateFilter(sql, args, "", dateFrom, dateTo);
        sql.append("ORDER BY date_modified DESC LIMIT ?");
        args.add(String.valueOf(limit));
        return mapQuery(sql.toString(), args.toArray(new String[0]));
    }

}
