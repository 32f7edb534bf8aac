package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.dalrevex.echo.model.MemoryCollection;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.VisualBrain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EchoDbHelper extends SQLiteOpenHelper {

    /**
     * A null label is stored as an empty string. The score is set after construction.
     */
    private static final class VisualLabelRecord {
        final String label;
        final float confidence;
        int score;
        VisualLabelRecord(String label, float confidence) {
            this.label = label == null ? "" : label;
            this.confidence = confidence;
        }
    }

    /**
     * Adds fingerprint and collection edges stamped with now. When the fingerprint table is
     * absent, both inserts are skipped, including the collection edges.
     */
    private void buildSimilarityEdgesLocked(SQLiteDatabase db, long now) {
        if (db == null || !DatabaseMigrationGuard.tableExists(db, "image_fingerprints")) {
            return;
        }
        try {
            // The a.item_id < b.item_id test stores each unordered pair once, with the smaller id
            // in from_item_id, and never pairs an item with itself. OR IGNORE skips rows a
            // constraint rejects instead of aborting the whole statement.
            db.execSQL("INSERT OR IGNORE INTO memory_graph_edges(from_item_id, to_item_id, edge_type, weight, reason, updated_at) "
                    + "SELECT a.item_id, b.item_id, 'similar_hash', 0.92, 'same Similar Core Turbo fingerprint', ? "
                    + "FROM image_fingerprints a JOIN image_fingerprints b ON a.dhash_prefix = b.dhash_prefix "
                    + "WHERE COALESCE(a.dhash_prefix,'') <> '' AND a.item_id < b.item_id", new Object[]{Long.valueOf(now)});
            db.execSQL("INSERT OR IGNORE INTO memory_graph_edges(from_item_id, to_item_id, edge_type, weight, reason, updated_at) "
                    + "SELECT a.item_id, b.item_id, 'same_collection', 0.62, 'same auto collection', ? "
                    + "FROM memory_collection_items a JOIN memory_collection_items b ON a.collection_id = b.collection_id "
                    + "WHERE a.item_id < b.item_id AND a.collection_id IN ('receipts','documents','school_files','code_errors','private_signals','screenshots_links')", new Object[]{Long.valueOf(now)});
        } catch (Throwable error) {
            // Any failure is logged and swallowed. An insert that already ran stays in place.
            Log.w("EchoDb", "Memory graph similarity edges skipped: " + safe(error.getMessage(), "unknown"));
        }
    }

    public List<MemoryCollection> autoCollections(int limit) {
        return autoCollections(limit, false);
    }

    public List<MemoryCollection> autoCollections(int limit, boolean includeHidden) {
        SQLiteDatabase db = getReadableDatabase();
        if (!DatabaseMigrationGuard.tableExists(db, "memory_collections")) return new ArrayList<>();
        List<MemoryCollection> out = new ArrayList<>();
        // A limit of zero or less still returns up to one row.
        int safeLimit = Math.max(1, limit);
        // The clause is a fixed literal chosen by the flag and never built from caller text.
        String hiddenClause = includeHidden ? "" : " AND hidden = 0";
        try (Cursor cursor = db.rawQuery("SELECT id, title, subtitle, query, lens, reason, item_count, sort_order, updated_at, user_title, pinned, hidden, important, manual_rank, last_refreshed_at FROM memory_collections "
                + "WHERE auto_generated = 1 AND item_count > 0" + hiddenClause
                + " ORDER BY pinned DESC, important DESC, manual_rank DESC, sort_order ASC, item_count DESC LIMIT ?", new String[]{String.valueOf(safeLimit)})) {
            while (cursor.moveToNext()) out.add(mapMemoryCollection(cursor));
        } catch (Throwable error) {
            // Rows read before a failure are still returned.
            Log.w("EchoDb", "Auto collections read skipped: " + safe(error.getMessage(), "unknown"));
        }
        return out;
    }

    public MemoryCollection memoryCollectionById(String collectionId) {
        if (collectionId == null || collectionId.trim().isEmpty()) return null;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, title, subtitle, query, lens, reason, item_count, sort_order, updated_at, user_title, pinned, hidden, important, manual_rank, last_refreshed_at FROM memory_collections WHERE id = ? LIMIT 1", new String[]{collectionId})) {
            if (cursor.moveToFirst()) return mapMemoryCollection(cursor);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Reads columns by position, so the SELECT lists that feed it must keep this exact column
     * order. Flags count as true only when stored as exactly 1.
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

    private void updateCollectionAction(String collectionId, String column, int value, String reason) {
        // A blank id writes nothing and records no event.
        if (collectionId == null || collectionId.trim().isEmpty()) return;
        // Only the known action columns may be written.
        if (!"pinned".equals(column) && !"hidden".equals(column) && !"important".equals(column)) return;
        SQLiteDatabase db = getWritableDatabase();
        createMemoryGraphTables(db);
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        cv.put("updated_at", System.currentTimeMillis());
        // An unknown id updates no rows, but the event below is still recorded.
        db.update("memory_collections", cv, "id = ?", new String[]{collectionId});
        DatabaseMigrationGuard.recordIndexEvent(db, "memory_collection_action", "ok", reason + " • " + collectionId);
    }

    public void renameCollection(String collectionId, String userTitle) {
        if (collectionId == null || collectionId.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        createMemoryGraphTables(db);
        ContentValues cv = new ContentValues();
        // The user title is stored trimmed.
        cv.put("user_title", safe(userTitle, "").trim());
        cv.put("updated_at", System.currentTimeMillis());
        db.update("memory_collections", cv, "id = ?", new String[]{collectionId});
        DatabaseMigrationGuard.recordIndexEvent(db, "memory_collection_action", "ok", "collection renamed • " + collectionId);
    }

    public List<MemoryItem> itemsForCollection(String collectionId, int limit) {
        if (collectionId == null || collectionId.trim().isEmpty()) return new ArrayList<>();
        String sql = "SELECT i.* FROM items i JOIN memory_collection_items m ON m.item_id = i.id "
                + "WHERE m.collection_id = ? ORDER BY m.score DESC, i.date_modified DESC LIMIT ?";
        List<MemoryItem> out = mapQuery(sql, new String[]{collectionId, String.valueOf(Math.max(1, limit))});
        applyCollectionEvidence(collectionId, out);
        return out;
    }

    public List<MemoryItem> searchInCollection(String collectionId, String query, int limit) {
        if (collectionId == null || collectionId.trim().isEmpty()) return new ArrayList<>();
        List<String> terms = toSearchTerms(query);
        // With no usable terms, this returns the plain collection listing.
        if (terms.isEmpty()) return itemsForCollection(collectionId, limit);
        StringBuilder sql = new StringBuilder("SELECT i.* FROM items i JOIN memory_collection_items m ON m.item_id = i.id WHERE m.collection_id = ? AND (");
        List<String> args = new ArrayList<>();
        args.add(collectionId);
        // Each term adds one group of eight LIKE tests and exactly eight matching arguments. Terms
        // are ORed, so an item matches if any term hits any column. Two terms give 1 + 16 + 1 = 18
        // arguments.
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
     * Overwrites the search fields with the stored membership score, reason and anchor. Items with
     * no membership row keep their fields, and query errors are ignored.
     */
    private void applyCollectionEvidence(String collectionId, List<MemoryItem> items) {
        if (items == null || items.isEmpty()) return;
        Map<Long, MemoryItem> byId = mapItemsById(items);
        StringBuilder sql = new StringBuilder("SELECT item_id, score, reason, anchor FROM memory_collection_items WHERE collection_id = ? AND item_id IN (");
        List<String> args = new ArrayList<>();
        args.add(safe(collectionId, ""));
        boolean first = true;
        // The map keys give one placeholder per distinct id.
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

    public List<MemoryItem> relatedMemoriesForItem(long itemId, int limit) {
        // Ids of zero or less return an empty list without refreshing the graph.
        if (itemId <= 0L) return new ArrayList<>();
        // The refresh runs before the query so the neighbours come from current edges.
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
        // The six arguments fill the placeholders in order: five copies of the item id (CASE test,
        // both edge filters, the collection match, the self-exclusion), then the limit.
        List<MemoryItem> out = mapQuery(sql, new String[]{String.valueOf(itemId), String.valueOf(itemId), String.valueOf(itemId), String.valueOf(itemId), String.valueOf(itemId), String.valueOf(n)});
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

    /**
     * Pinned collections are counted whether or not they are hidden.
     */
    public int pinnedAutoCollectionCount() {
        return safeCount("SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1 AND item_count > 0 AND pinned = 1", null);
    }

    public int memoryGraphEdgeCount() {
        return safeCount("SELECT COUNT(*) FROM memory_graph_edges", null);
    }

    public String memoryGraphReport() {
        refreshMemoryGraphIfStale("report", false);
        StringBuilder out = new StringBuilder();
        out.append("Memory Graph + Auto Collections\n");
        out.append("Version: ").append("memory-graph-actions-refresh-v2").append('\n');
        out.append("Auto collections: ").append(autoCollectionCount()).append('\n');
        out.append("Pinned collections: ").append(pinnedAutoCollectionCount()).append('\n');
        out.append("Hidden collections: ").append(hiddenAutoCollectionCount()).append('\n');
        out.append("Collection memberships: ").append(safeCount("SELECT COUNT(*) FROM memory_collection_items", null)).append('\n');
        out.append("Graph edges: ").append(memoryGraphEdgeCount()).append('\n');
        out.append("Dirty: ").append(memoryGraphState("dirty", "0")).append(" • ").append(memoryGraphState("dirty_reason", "clean")).append("\n\n");
        // The report lists at most 16 collections, all of them visible ones.
        List<MemoryCollection> collections = autoCollections(16);
        if (collections.isEmpty()) {
            out.append("No auto collections yet. Build Memory and Build / Deepen Memory first so Echo has OCR, labels, and fingerprints to group.");
        } else {
            out.append("Top collections\n");
            for (MemoryCollection c : collections) {
                out.append("• ").append(c.displayLabel()).append(" — ").append(c.actionSummary()).append(" — ").append(safe(c.reason, "local signals")).append('\n');
            }
        }
        // The trim drops the trailing newline after the last line.
        return out.toString().trim();
    }

    /**
     * Returns 0 when there is no row or the query fails, so callers cannot tell the two cases
     * apart.
     */
    private long maxLong(String sql, String[] args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            if (c.moveToFirst()) return c.getLong(0);
        } catch (Throwable ignored) {}
        return 0L;
    }

    /**
     * Returns null when the id is absent. The cursor is closed on every path.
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
     * Both indexes are emptied before refilling. An FTS5 failure is ignored, but a failure
     * clearing items_fts stops the rebuild.
     */
    private void rebuildAllFts(SQLiteDatabase db) {
        db.delete("items_fts", null, null);
        if (DatabaseSearchTuner.isFts5Ready(db)) {
            try { db.delete("items_fts5", null, null); } catch (Throwable ignored) {}
        }
        // Each id triggers its own item lookup and upsert, so the cost grows with the number of
        // items.
        Cursor cursor = db.rawQuery("SELECT id FROM items", null);
        try {
            while (cursor.moveToNext()) rebuildFtsForItem(db, cursor.getLong(0));
        } finally {
            cursor.close();
        }
    }

    private void rebuildFtsForItem(SQLiteDatabase db, long itemId) {
        MemoryItem item = getItemById(db, itemId);
        if (item == null) return;
        DatabaseSearchTuner.upsertItem(db, item, buildSearchText(item));
    }

    /**
     * Arguments must follow placeholder order: the normalized labels, then any date bounds, then
     * the limit. GROUP BY returns an item once even when several of its labels match, ranked by
     * its best confidence.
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
     * Reads every label of the given items, not only the matching ones. Unlike
     * applyCollectionEvidence, query errors propagate to the caller.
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
                    // Confidence is shown as a rounded percent, for example 0.874 becomes "87%".
                    if (item != null) item.visualLabelsFound = appendListText(item.visualLabelsFound, label + " " + Math.round(confidence * 100f) + "%");
                }
                int score = VisualBrain.scoreVisualLabel(query, label, confidence);
                if (score <= 0) continue;
                VisualLabelRecord previous = bestByItem.get(itemId);
                // The strict comparison keeps the first-read label when two labels score the same.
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
            // A snippet that is already set takes precedence over the visual-match text.
            if (item.searchSnippet == null || item.searchSnippet.trim().isEmpty()) {
                item.searchSnippet = "Visual match: " + item.visualMatchLabel + " (" + VisualBrain.confidencePercent(item.visualMatchConfidence) + ")";
            }
        }
    }
}
