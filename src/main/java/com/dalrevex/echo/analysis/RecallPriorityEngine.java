/*
 * Scores memory items so analysis lanes can process the most useful ones first, either as a SQL
 * expression for ranking rows in a query or directly in Java for a loaded MemoryItem. Both forms
 * start from a recency tier (900 within two days, 450 within thirty, 80 otherwise), add 700 for
 * screenshots and 550 for imported, shared or downloaded sources, then add a lane-specific bonus
 * or penalty chosen by the tech string. Only the SQL form counts feedback favorites and boosts,
 * and only the Java form dates items by the later of their added and modified times.
 */
package com.dalrevex.echo.analysis;

import com.dalrevex.echo.model.MemoryItem;

import java.util.Locale;

/** Central smart-priority scoring for Core Tech analysis and semantic fallback. */
public final class RecallPriorityEngine {
    public static final int TARGETED_SEARCH_SCORE = 10_000;
    private RecallPriorityEngine() {}

    public static String sqlScore(String alias, String tech) {
        // A blank or null alias falls back to "i", so the expression expects the items table under
        // that alias in the enclosing query.
        String a = alias == null || alias.trim().isEmpty() ? "i" : alias.trim();
        String src = "LOWER(COALESCE(" + a + ".source_type,''))";
        String mime = "LOWER(COALESCE(" + a + ".mime_type,''))";
        String name = "LOWER(COALESCE(" + a + ".display_name,''))";
        // date_added is compared with strftime('%s', ...) epoch seconds, so it must be stored in
        // Unix seconds; a favorite adds 1000 and each unit of feedback boost adds 120, with the
        // COALESCE giving 0 when no feedback row exists.
        String base = "(CASE WHEN " + a + ".date_added >= strftime('%s','now','-2 days') THEN 900 WHEN " + a + ".date_added >= strftime('%s','now','-30 days') THEN 450 ELSE 80 END) + "
                + "(CASE WHEN " + a + ".is_screenshot = 1 THEN 700 ELSE 0 END) + "
                + "(CASE WHEN " + src + " LIKE '%imported%' OR " + src + " LIKE '%shared%' OR " + src + " LIKE '%download%' THEN 550 ELSE 0 END) + "
                + "(CASE WHEN EXISTS (SELECT 1 FROM memory_feedback mf WHERE mf.item_id = " + a + ".id AND mf.favorite = 1) THEN 1000 ELSE 0 END) + "
                + "(COALESCE((SELECT boost FROM memory_feedback mf WHERE mf.item_id = " + a + ".id),0) * 120)";
        if ("ocr".equals(tech)) {
            // OCR favors screenshots, PDFs and text files (+900), then camera shots from the last
            // 30 days (+420), and lowers everything else by 180.
            return base + " + (CASE WHEN " + a + ".is_screenshot = 1 OR " + mime + " = 'application/pdf' OR " + mime + " LIKE 'text/%' OR " + name + " LIKE '%.pdf' OR " + name + " LIKE '%.txt' THEN 900 WHEN " + src + " LIKE '%camera%' AND " + a + ".date_added >= strftime('%s','now','-30 days') THEN 420 ELSE -180 END)";
        }
        if ("embedding".equals(tech)) {
            return base + " + (CASE WHEN " + a + ".date_added >= strftime('%s','now','-30 days') THEN 300 ELSE -350 END)";
        }
        if ("visual".equals(tech) || "object".equals(tech)) {
            return base + " + (CASE WHEN " + mime + " LIKE 'image/%' THEN 350 ELSE -500 END)";
        }
        // Any other tech string, including null, gets a mild +220 for images here, while score
        // adds no lane term for it.
        return base + " + (CASE WHEN " + mime + " LIKE 'image/%' THEN 220 ELSE 0 END)";
    }

    public static int score(MemoryItem item, String tech, long nowUnix) {
        if (item == null) return 0;
        // Takes the newer of the two timestamps, so a recently edited old file counts as recent;
        // nowUnix must use the same seconds scale as the 24 * 60 * 60 day constants.
        long ts = Math.max(item.dateAdded, item.dateModified);
        long age = Math.max(0L, nowUnix - ts);
        // Example: a one-day-old screenshot scored for "ocr" gets 900 + 700 + 900 = 2500, while a
        // 60-day-old non-image with no source bonus scored for "visual" gets 80 - 500 = -420.
        int score = age <= 2L * 24L * 60L * 60L ? 900 : (age <= 30L * 24L * 60L * 60L ? 450 : 80);
        if (item.screenshot) score += 700;
        String source = safe(item.sourceType);
        if (source.contains("imported") || source.contains("shared") || source.contains("download")) score += 550;
        String mime = safe(item.mimeType);
        if ("ocr".equals(tech)) {
            if (item.screenshot || mime.equals("application/pdf") || mime.startsWith("text/")) score += 900;
            else if (source.contains("camera") && age <= 30L * 24L * 60L * 60L) score += 420;
            else score -= 180;
        } else if ("embedding".equals(tech)) {
            score += age <= 30L * 24L * 60L * 60L ? 300 : -350;
        } else if ("visual".equals(tech) || "object".equals(tech)) {
            score += mime.startsWith("image/") ? 350 : -500;
        }
        return score;
    }

    /**
     * Lowercasing with Locale.US keeps the substring checks independent of the device locale.
     */
    private static String safe(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }
}
