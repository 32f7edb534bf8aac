/*
 * Rewrites a free-text search into a space-separated term list widened with related words. expand
 * lowercases the query and turns every run of characters outside a–z, 0–9 and underscore into a
 * space. It then folds four plural nouns to singular and drops single-character tokens and
 * STOP_WORDS. Each remaining term that is a key in EXPANSIONS contributes its listed words,
 * appended in EXPANSIONS order. LinkedHashSet keeps first-seen order and removes duplicates, so
 * the typed terms always come first.
 */
package com.dalrevex.echo.search;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Query-side semantic bridge.
 *
 * Adds nearby words for the obvious search jobs:
 * e.g. "receipt" should also score invoices, store names, totals, cashier, GCash,
 * and peso/payment wording.
 */
public final class RecallQueryExpander {

    /**
     * Checked after plural folding, so only exact lowercase tokens are removed.
     */
    private static final Set<String> STOP_WORDS = new LinkedHashSet<>(Arrays.asList(
            "show", "me", "find", "where", "is", "did", "i", "save", "saved", "saw", "the", "my", "that",
            "from", "before", "after", "please", "can", "you", "look", "for"
    ));

    /**
     * Keys are single lowercase tokens, and values are space-separated words added when the key
     * was typed. Insertion order fixes where each group lands in the output.
     */
    private static final Map<String, String> EXPANSIONS = new LinkedHashMap<>();

    static {
        EXPANSIONS.put("receipt", "invoice payment total amount gcash store coffee restaurant cashier subtotal change peso php bill proof");
        EXPANSIONS.put("coffee", "cafe food drink receipt restaurant");
        EXPANSIONS.put("pdf", "document imported file download report certificate page text cv job career");
        EXPANSIONS.put("document", "pdf imported file download resume cv report certificate form proof scanned");
        EXPANSIONS.put("password", "private login credential account otp verification code");
        EXPANSIONS.put("otp", "private login verification code account");
        EXPANSIONS.put("school", "assignment exam quiz class student notes");
        EXPANSIONS.put("code", "android studio java firebase error logcat exception");
        EXPANSIONS.put("chat", "message messenger whatsapp telegram conversation");
        EXPANSIONS.put("link", "url website http www browser");
        EXPANSIONS.put("note", "idea thought manual memory");
        EXPANSIONS.put("voice", "audio recording memo sound imported");
        EXPANSIONS.put("resume", "cv job career document pdf imported");
        EXPANSIONS.put("certificate", "school proof document pdf imported award diploma completion recognition");
        EXPANSIONS.put("assignment", "school study task deadline document screenshot");
        EXPANSIONS.put("cv", "resume curriculum vitae job career document pdf imported");
        EXPANSIONS.put("error", "android studio java firebase exception crash logcat gradle bug");
        EXPANSIONS.put("gcash", "receipt payment total amount peso php transaction reference");
        // Putting an existing key again replaces its value, here with the same text, and keeps the
        // key's first insertion position in the LinkedHashMap.
        EXPANSIONS.put("otp", "private login verification code account");
        EXPANSIONS.put("wifi", "password network router login account");
    }

    private RecallQueryExpander() {}

    public static String expand(String rawQuery) {
        if (rawQuery == null || rawQuery.trim().isEmpty()) return "";

        // Non-ASCII letters also become separators, so an accented word splits into pieces.
        String normalized = rawQuery.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9_]+", " ")
                .trim();
        if (normalized.isEmpty()) return "";

        LinkedHashSet<String> terms = new LinkedHashSet<>();
        for (String raw : normalized.split("\\s+")) {
            String token = raw;
            if ("photos".equals(token)) token = "photo";
            if ("screenshots".equals(token)) token = "screenshot";
            if ("documents".equals(token)) token = "document";
            if ("receipts".equals(token)) token = "receipt";
            // Length is checked after folding, so tokens such as "i" or single digits are dropped.
            if (token.length() < 2) continue;
            if (STOP_WORDS.contains(token)) continue;
            terms.add(token);
        }

        // Expansions are looked up against this snapshot of typed terms only, so added words never
        // trigger their own groups: "receipt" adds "gcash" but not the gcash words.
        Set<String> requestedTerms = new LinkedHashSet<>(terms);
        for (Map.Entry<String, String> e : EXPANSIONS.entrySet()) {
            if (requestedTerms.contains(e.getKey())) terms.addAll(Arrays.asList(e.getValue().split(" ")));
        }

        // Example: "Show me receipts from coffee" keeps receipt and coffee, then adds the receipt
        // group, then cafe, food and drink, since coffee's other words are already present. A
        // query made only of stop words returns an empty string.
        return String.join(" ", terms);
    }
}
