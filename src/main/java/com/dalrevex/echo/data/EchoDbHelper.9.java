package com.dalrevex.echo.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.RecallQueryProfile;
import com.dalrevex.echo.search.RecallRankingEngine;
import com.dalrevex.echo.search.VisualBrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EchoDbHelper extends SQLiteOpenHelper {

    private void applyObjectMatches(List<MemoryItem> items, String query) {
        // Returns before querying, so an empty id list never reaches the SQL IN clause.
        if (items == null || items.isEmpty()) return;

        Map<Long, MemoryItem> byId = mapItemsById(items);

        SQLiteDatabase db = getReadableDatabase();
        // Rows come highest confidence first. Because a score replaces the stored one only when
        // strictly greater, the first, most confident label wins among labels of equal tier. The
        // found-list text is also written in falling confidence order.
        Cursor cursor = db.rawQuery(
                "SELECT item_id, label, confidence " +
                        "FROM object_detections " +
                        "WHERE item_id IN (" + buildIdInList(items) + ") " +
                        "ORDER BY confidence DESC",
                null
        );

        try {
            while (cursor.moveToNext()) {
                // Rows whose item_id has no entry in byId are skipped.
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

                // Tier 3 scores 150 and tier 2 scores 115. Tier 1 scores 35 only at confidence
                // 0.75 or higher. Every other row scores 0 and cannot replace a positive stored
                // score.
                if (matchTier == 3) {
                    score = 150;
                } else if (matchTier == 2) {
                    score = 115;
                } else if (matchTier == 1 && confidence >= 0.75f) {
                    // Loose matches only count when the detection is confident.
                    score = 35;
                }

                // Strictly greater, so a later, less confident row of the same tier never
                // displaces the label already kept. These fields are not reset here, so scores
                // from earlier calls still compete.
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

                // Classifier scores are lower than object scores (60 for tier 3, 45 for tiers 1
                // and 2). Unlike object detections, they have no confidence threshold.
                if (matchTier == 3) {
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
     * Null items are skipped. If ids repeat, the later item wins.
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

    private List<MemoryItem> evidenceTableSearch(
            String query,
            boolean screenshotsOnly,
            int limit,
            long fromEpochSeconds,
            long toEpochSeconds
    ) {
        List<String> terms = VisualBrain.expandTerms(query);
        // Returns early so an empty label list never produces "IN ()" in the SQL.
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
            // Terms are normalized to match the normalized_label columns they are compared
            // against.
            labelArgs.add(VisualBrain.normalize(term));
        }

        String labelIn = labelPlaceholders.toString();

        StringBuilder sql = new StringBuilder();

        // UNION removes duplicate item ids, so an item matched through several tables appears
        // once. Only user labels with is_negative = 0 count.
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

        // The label placeholders appear three times in the SQL above: once each for user_labels,
        // object_detections and echo_classifications. The label arguments are added once per use
        // in that same order, so these three lines must change together with the subqueries.
        List<String> args = new ArrayList<>();
        args.addAll(labelArgs);
        args.addAll(labelArgs);
        args.addAll(labelArgs);

        // This is appended after the closing parenthesis of the IN subquery, so it filters items
        // rather than labels. The "i." alias is required here.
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

        // LIMIT is the last placeholder in the SQL, so its argument must be added after the label
        // and date arguments.
        args.add(String.valueOf(limit));

        return mapQuery(
                sql.toString(),
                args.toArray(new String[0])
        );
    }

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

        // This goes before the parenthesised OR group so it restricts every term, not just the
        // first.
        if (screenshotsOnly) {
            sql.append("is_screenshot = 1 AND ");
        }

        // These parentheses hold every term's OR group together. Without them, the screenshot
        // condition and the trailing AND date filters would attach only to the last OR branch.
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

            // Terms only contain letters, digits, underscores and spaces, so "%" cannot appear in
            // them. A kept "_" still acts as LIKE's single-character wildcard.
            String like = "%" + terms.get(i) + "%";

            // The 8 must equal the number of LIKE columns in the group above. Each term binds one
            // value per column, so four terms give 32 arguments.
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

        // Bound last to match the trailing LIMIT placeholder. SQLite converts the text argument to
        // a number.
        args.add(String.valueOf(limit));

        return mapQuery(
                sql.toString(),
                args.toArray(new String[0])
        );
    }

    /**
     * Each bound is optional: a value of zero or less skips it. The lower bound is inclusive and
     * the upper bound is exclusive. Prefix must match the table alias used in the query, such as
     * "i." or "".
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
        // A null or symbol-only query yields no terms. For example, "Coffee @ cafe x" becomes
        // ["coffee", "cafe"]: the one-character "x" is dropped.
        String cleaned = input == null
                ? ""
                : input.replaceAll("[^A-Za-z0-9_ ]", " ").toLowerCase(Locale.US).trim();

        List<String> terms = new ArrayList<>();
        if (cleaned.isEmpty()) {
            return terms;
        }

        for (String part : cleaned.split("\\s+")) {
            // After four terms, the loop keeps running but adds nothing more.
            if (part.length() >= 2 && terms.size() < 4) {
                terms.add(part);
            }
        }

        return terms;
    }

    /**
     * The cursor is closed even if mapping a row throws.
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
     * Required columns use getColumnIndexOrThrow, which throws if the result set lacks them.
     * Optional columns fall back to 0, "" or "not_needed", so SELECT * and SELECT i.* both map.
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

        // Only a stored value of exactly 1 counts as a screenshot.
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
     * Fields are joined with spaces, and blank fields contribute empty text. Fixed synonym sets
     * are added by screenshot flag, by an exact "application/pdf" MIME type, and by metadata
     * keywords.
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
     * Matching uses plain substrings over lowercased name, bucket and source type. For example,
     * "notebook" triggers the "note" tags. Several matches simply concatenate their tags.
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
     * Starts from the metadata tags, then adds content tags found anywhere in the name, bucket,
     * source or text. Needles are substrings, so "car" also fires inside "card". Repeated words
     * are kept, and only the outer spaces are trimmed.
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
        if (containsAny(haystack, "voice", "audio", "recording", "memo")) {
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
     * The query profile is built once for the whole list. A blank or null snippet leaves any
     * existing searchSnippet unchanged.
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
        // The cap counts UTF-16 chars. A 7000-char text keeps its first 6000.
        return clean.length() > 6000 ? clean.substring(0, 6000) : clean;
    }

    /**
     * Whitespace-only values count as missing. Non-blank values are returned untrimmed.
     */
    private String safe(String value, String fallback) {
        return value != null && !value.trim().isEmpty() ? value : fallback;
    }

    /**
     * Because of type erasure, the cast to T is unchecked, so any Throwable, including a checked
     * one, propagates without being declared. The method never returns. The RuntimeException
     * return type lets callers write "throw rethrow$(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A null label becomes "". Score can change later, while label and confidence are fixed at
     * construction.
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
}
