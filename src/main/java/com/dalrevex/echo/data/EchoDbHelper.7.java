package com.dalrevex.echo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.dalrevex.echo.graph.MemoryGraphEngine;
import com.dalrevex.echo.search.VisualBrain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EchoDbHelper extends SQLiteOpenHelper {

    /**
     * A null label is stored as "".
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
     * Each token is "label" or "label|confidence". Labels that normalize to empty are dropped.
     */
    private List<VisualLabelRecord> parseVisualLabelRecords(String labelsText) {
        List<VisualLabelRecord> records = new ArrayList<>();
        if (labelsText == null || labelsText.trim().isEmpty()) return records;
        // Newline-separated input is split by line, so a label may contain spaces. Otherwise every
        // whitespace run separates labels, so "red car" becomes two labels.
        String[] parts = labelsText.split(labelsText.contains("\n") ? "\\n+" : "\\s+");
        for (String part : parts) {
            String clean = part == null ? "" : part.trim();
            if (clean.isEmpty()) continue;
            String label = clean;
            // Tokens without "|", or with an unparsable number, keep this default. The value is
            // later clamped to 0..1, so "cat|1.7" stores 1.0 and "cat|-2" stores 0.0.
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

    private String buildLabelTagText(List<VisualLabelRecord> labels) {
        StringBuilder builder = new StringBuilder();
        for (VisualLabelRecord label : labels) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(label.label);
            // Index synonyms so related terms can find the same memory.
            for (String synonym : VisualBrain.expandTerms(label.label)) {
                // Only the synonym equal to the label itself is skipped. Repeats across labels
                // stay in the text.
                if (!label.label.equals(synonym)) builder.append(' ').append(synonym);
            }
        }
        return builder.toString().trim();
    }

    private void replaceVisualLabels(SQLiteDatabase db, long itemId, List<VisualLabelRecord> labels, String source) {
        // Only rows from this source are removed, so labels from other sources stay.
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
     * Each entry is "label", "label|confidence" or "label|confidence|provider". The result has one
     * record per label and provider pair.
     */
    private List<CustomClassificationRecord> parseCustomClassificationRecords(String labelsText,
                                                                             String defaultProvider) {
        List<CustomClassificationRecord> records = new ArrayList<>();
        if (labelsText == null || labelsText.trim().isEmpty()) return records;
        String fallbackProvider = safe(defaultProvider, "echo-custom-rules");
        Map<String, CustomClassificationRecord> best = new LinkedHashMap<>();
        // Without a newline, commas, semicolons and whitespace all separate entries, so "receipt,
        // chat" gives two labels.
        String[] parts = labelsText.split(labelsText.contains("\n") ? "\\n+" : "[,;]+|\\s+");
        for (String part : parts) {
            String clean = part == null ? "" : part.trim();
            if (clean.isEmpty()) continue;
            String label = clean;
            float confidence = 0.55f;
            String provider = fallbackProvider;
            if (clean.contains("|")) {
                // The limit of 3 keeps any further "|" inside the provider, so "a|0.9|x|y" has
                // provider "x|y".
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
            // Duplicates are keyed by label and provider together, so the same label from two
            // providers gives two records.
            String key = label + "|" + provider;
            CustomClassificationRecord previous = best.get(key);
            // Only a strictly higher confidence replaces an earlier entry. On ties the first one
            // wins, and the LinkedHashMap keeps first-seen order.
            if (previous == null || confidence > previous.confidence) {
                best.put(key, new CustomClassificationRecord(label, confidence, provider));
            }
        }
        records.addAll(best.values());
        return records;
    }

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
        // Collapses whitespace left by the alias text into single spaces.
        return builder.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Adds fixed search aliases for known normalized labels. Unknown labels add nothing, and
     * repeated aliases are dropped by appendTagToken.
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

    private void appendTagText(StringBuilder builder, String text) {
        if (text == null || text.trim().isEmpty()) return;
        for (String token : text.trim().split("\\s+")) {
            appendTagToken(builder, token);
        }
    }

    private void appendTagToken(StringBuilder builder, String token) {
        String normalized = VisualBrain.normalize(token);
        if (normalized.isEmpty()) return;
        // Padding both sides with spaces matches whole tokens only. "bill" already present does
        // not block "billing".
        String haystack = " " + builder.toString() + " ";
        if (haystack.contains(" " + normalized + " ")) return;
        if (builder.length() > 0) builder.append(' ');
        builder.append(normalized);
    }

    private void replaceEchoClassifications(SQLiteDatabase db, long itemId, List<CustomClassificationRecord> labels) {
        // Rows are cleared before the empty check, so an empty or null list removes all
        // classifications for the item.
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

    private void replaceCustomVisualLabels(SQLiteDatabase db, long itemId, List<CustomClassificationRecord> labels) {
        // Removes every source starting with "echo-custom", not only the default provider.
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

    private void rebuildVisualLabelsFromSmartTags(SQLiteDatabase db) {
        // Only items with vision_status "done" and non-blank smart_tags are read. An item whose
        // tags parse to nothing keeps its existing legacy rows.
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

    private long findItemId(SQLiteDatabase db, String mediaId) {
        Cursor cursor = db.rawQuery("SELECT id FROM items WHERE media_id = ? LIMIT 1", new String[]{mediaId});
        // Returns -1 when no item has this media id.
        try { return cursor.moveToFirst() ? cursor.getLong(0) : -1L; } finally { cursor.close(); }
    }

    /**
     * This flag is static, so all helper instances share it. While it is true, later dirty marks
     * skip the database write until a clean refresh resets it.
     */
    private static volatile boolean memoryGraphDirtyCached = false;

    public void markMemoryGraphDirty(String reason) {
        SQLiteDatabase db = getWritableDatabase();
        createMemoryGraphTables(db);
        markMemoryGraphDirtyLocked(db, reason);
    }

    private void markMemoryGraphDirtyLocked(SQLiteDatabase db, String reason) {
        // Because of the cache, only the first reason after a clean refresh is stored in
        // dirty_reason.
        if (db == null || memoryGraphDirtyCached) return;
        long now = System.currentTimeMillis();
        try {
            upsertMemoryGraphStateLocked(db, "dirty", "1", now);
            upsertMemoryGraphStateLocked(db, "dirty_reason", safe(reason, "local evidence changed"), now);
            upsertMemoryGraphStateLocked(db, "dirty_at", String.valueOf(now), now);
            memoryGraphDirtyCached = true;
        } catch (Throwable ignored) {
            // If the first write fails, the tables are created and the write is retried once. If
            // that also fails, the cache stays false, so the next call tries again.
            try {
                createMemoryGraphTables(db);
                upsertMemoryGraphStateLocked(db, "dirty", "1", now);
                upsertMemoryGraphStateLocked(db, "dirty_reason", safe(reason, "local evidence changed"), now);
                upsertMemoryGraphStateLocked(db, "dirty_at", String.valueOf(now), now);
                memoryGraphDirtyCached = true;
            } catch (Throwable ignoredAgain) { }
        }
    }

    private void markMemoryGraphCleanLocked(SQLiteDatabase db, String reason, int memberships, long now) {
        upsertMemoryGraphStateLocked(db, "dirty", "0", now);
        // The cache is reset as soon as the dirty flag is written as "0".
        memoryGraphDirtyCached = false;
        upsertMemoryGraphStateLocked(db, "dirty_reason", safe(reason, "clean"), now);
        upsertMemoryGraphStateLocked(db, "last_refresh_at", String.valueOf(now), now);
        upsertMemoryGraphStateLocked(db, "last_memberships", String.valueOf(Math.max(0, memberships)), now);
    }

    private void upsertMemoryGraphStateLocked(SQLiteDatabase db, String key, String value, long now) {
        ContentValues values = new ContentValues();
        values.put("key", safe(key, ""));
        values.put("value", safe(value, ""));
        values.put("updated_at", now);
        db.insertWithOnConflict("memory_graph_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String memoryGraphState(String key, String fallback) {
        if (key == null) return fallback;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM memory_graph_state WHERE key = ? LIMIT 1",
                new String[]{key})) {
            // A missing row, a null value or any error, such as a missing table, all return the
            // fallback.
            return cursor.moveToFirst() ? safe(cursor.getString(0), fallback) : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** Rebuilds the auto-generated memory collections and graph edges locally. */
    public int rebuildMemoryGraphCollections() {
        SQLiteDatabase db = getWritableDatabase();
        // Schema, tables and indexes are ensured before the transaction starts, so the rebuild
        // only writes data.
        DatabaseMigrationGuard.ensureCoreSchema(db);
        createMemoryGraphTables(db);
        createIndexes(db);
        long now = System.currentTimeMillis();
        db.beginTransaction();
        int totalMembership = 0;
        int beforeCollections = 0;
        int afterCollections = 0;
        try {
            // Counted before any changes, for the log message after the transaction.
            beforeCollections = safeCountLocked(db, "SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1", null);
            // All memberships and edges are cleared, but collection rows are kept and upserted.
            // This is why earlier action states survive the refresh.
            db.delete("memory_collection_items", null, null);
            // Memory links are rebuilt from local evidence on each refresh.
            db.delete("memory_graph_edges", null, null);
            for (MemoryGraphEngine.Definition def : MemoryGraphEngine.definitions()) {
                insertAutoCollectionLocked(db, def, now);
                // Counts are taken right after each definition inserts its items, and the sum is
                // the method's return value.
                totalMembership += updateCollectionCountLocked(db, def.id);
            }
            hideRetiredAutoCollectionsLocked(db, now);
            pruneWeakAutoCollectionsLocked(db, now);
            buildSimilarityEdgesLocked(db, now);
            afterCollections = safeCountLocked(db, "SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1 AND item_count > 0 AND hidden = 0", null);
            markMemoryGraphCleanLocked(db, "full refresh", totalMembership, now);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // This is reached only if the transaction block did not throw. The edge count is read
        // after the commit.
        DatabaseMigrationGuard.recordIndexEvent(db, "memory_graph", "ok",
                "Refreshed " + afterCollections + " visible auto collections • " + totalMembership + " memberships • " + memoryGraphEdgeCount() + " edges • preserved " + beforeCollections + " collection action states");
        return totalMembership;
    }

    /** Rebuilds only when local evidence changed since the last graph refresh. */
    public int refreshMemoryGraphIfStale() {
        return refreshMemoryGraphIfStale("auto", false);
    }

    public int refreshMemoryGraphIfStale(String reason, boolean force) {
        SQLiteDatabase db = getReadableDatabase();
        // If any graph table is missing, the staleness checks below cannot run, so a full rebuild
        // is done instead.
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
        // The rebuild is skipped only when it is not forced, the state is not dirty, collections
        // and memberships exist, and no evidence is newer than the last refresh. 0 then means
        // nothing was rebuilt.
        if (!force && !dirty && collections > 0 && memberships > 0 && newestEvidence <= newestCollection) return 0;
        return rebuildMemoryGraphCollections();
    }

    public int refreshMemoryGraphAfterScan(String reason) {
        // The dirty flag is set before the forced refresh, so it stays marked if the rebuild
        // throws.
        markMemoryGraphDirty(reason);
        return refreshMemoryGraphIfStale(reason, true);
    }

    private void insertAutoCollectionLocked(SQLiteDatabase db, MemoryGraphEngine.Definition def, long now) {
        // Definitions without an id or a non-blank where clause add no collection or items.
        if (db == null || def == null || def.id == null || def.whereClause == null || def.whereClause.trim().isEmpty()) return;
        ContentValues values = new ContentValues();
        values.put("id", def.id); values.put("title", safe(def.title, "Auto collection")); values.put("subtitle", safe(def.subtitle, "")); values.put("query", safe(def.query, "")); values.put("lens", safe(def.lens, ""));
        values.put("reason", safe(def.reason, "")); values.put("auto_generated", 1); values.put("sort_order", def.sortOrder); values.put("updated_at", now); values.put("last_refreshed_at", now);
        // Insert-if-missing and then update keeps columns not listed here, such as hidden, on
        // existing rows. A REPLACE would delete the row and reset them.
        db.insertWithOnConflict("memory_collections", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.update("memory_collections", values, "id = ?", new String[]{def.id});
        // Every item matching the definition's where clause, which uses alias i, gets a membership
        // with the definition's score. Existing pairs are overwritten.
        String sql = "INSERT OR REPLACE INTO memory_collection_items(collection_id, item_id, score, reason, anchor, updated_at) SELECT ?, i.id, ?, ?, ?, ? FROM items i WHERE " + def.whereClause;
        // The item reason falls back to the definition reason, and the anchor falls back to the
        // lens.
        db.execSQL(sql, new Object[]{def.id, def.score, safe(def.itemReason, def.reason), safe(def.anchor, def.lens), now});
    }

    private void hideRetiredAutoCollectionsLocked(SQLiteDatabase db, long now) {
        List<String> active = new ArrayList<>();
        for (MemoryGraphEngine.Definition def : MemoryGraphEngine.definitions()) active.add(def.id);
        StringBuilder placeholders = new StringBuilder();
        for (int index = 0; index < active.size(); index++) {
            if (index > 0) placeholders.append(',');
            placeholders.append('?');
        }
        // With no definitions, nothing is hidden at all.
        if (active.isEmpty()) return;
        ContentValues update = new ContentValues();
        update.put("hidden", 1); update.put("updated_at", now);
        // Auto collections whose id is no longer defined are only hidden, never deleted. Their
        // memberships were already cleared above.
        db.update("memory_collections", update, "auto_generated = 1 AND id NOT IN (" + placeholders + ")", active.toArray(new String[0]));
    }

    private void pruneWeakAutoCollectionsLocked(SQLiteDatabase db, long now) {
        // Intentionally leaves stored collections unchanged.
    }

    private int updateCollectionCountLocked(SQLiteDatabase db, String collectionId) {
        int count = 0;
        // Any query error leaves the count at 0, and 0 is still written to the collection.
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM memory_collection_items WHERE collection_id = ?", new String[]{safe(collectionId, "")})) {
            if (cursor.moveToFirst()) count = cursor.getInt(0);
        } catch (Throwable ignored) { }
        ContentValues update = new ContentValues();
        update.put("item_count", count); update.put("last_refreshed_at", System.currentTimeMillis()); update.put("updated_at", System.currentTimeMillis());
        db.update("memory_collections", update, "id = ?", new String[]{safe(collectionId, "")});
        return count;
    }

    private int safeCountLocked(SQLiteDatabase db, String sql, String[] args) {
        // Returns 0 when the query fails or yields no row.
        try (Cursor cursor = db.rawQuery(sql, args)) { return cursor.moveToFirst() ? cursor.getInt(0) : 0; } catch (Throwable ignored) { return 0; }
    }
}
