/*
 * Matches search queries against image labels and tags using a fixed static synonym table filled
 * once at class load. Queries are normalized into lowercase tokens of two or more characters, and
 * expandTerms adds every synonym group linked to a token. matchTier checks the raw tokens against
 * the label first for an exact hit, then the expanded terms for synonym hits, where broad terms
 * rank lower. scoreVisualLabel turns the tier into 130, 100, 25 or 0. scoreVisualMemory falls back
 * to tag scores of 45 or 10 only when the label scores 0. isLikelyVisualQuery decides whether a
 * query names a visual subject at all.
 */
package com.dalrevex.echo.search;

import com.dalrevex.echo.model.MemoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Deterministic visual-term matching.
 *
 * Groups words that are related to each other and ranks exact visual label
 * matches above synonym and tag matches.
 */
public final class VisualBrain {
    /**
     * Tiers are ordered so that a higher value means a stronger match.
     */
    public static final int MATCH_NONE = 0;
    public static final int MATCH_BROAD_SYNONYM = 1;
    public static final int MATCH_SPECIFIC_SYNONYM = 2;
    public static final int MATCH_EXACT = 3;

    /**
     * Maps a key to its group, and every group lists its own key first. A word may appear in
     * several groups; "coffee" appears in both food and coffee, and expansion pulls in each group
     * that holds it. Insertion order keeps the expandTerms output stable.
     */
    private static final Map<String, String[]> SYNONYMS = new LinkedHashMap<>();
    /**
     * One of these words anywhere in a query makes isLikelyVisualQuery return false, even next to
     * visual words. "receipt" sits here and also heads a synonym group, so a query for "receipt"
     * is not treated as visual.
     */
    private static final Set<String> TEXT_FIRST_HINTS = new LinkedHashSet<>(Arrays.asList(
            "android", "error", "code", "java", "kotlin", "gradle", "firebase", "exception", "receipt",
            "invoice", "otp", "password", "login", "pdf", "resume", "cv", "document", "note", "clipboard",
            "assignment", "certificate", "chat", "link", "url"
    ));
    /**
     * A label hit on one of these counts as MATCH_BROAD_SYNONYM, and a tag hit scores 10 instead
     * of 45.
     */
    private static final Set<String> BROAD_VISUAL_TERMS = new LinkedHashSet<>(Arrays.asList(
            "animal", "pet", "photo", "image", "picture", "object", "thing", "nature", "device"
    ));

    static {
        put("cat", "cat", "kitty", "kitten", "feline", "pet", "animal", "pusa");
        put("dog", "dog", "puppy", "canine", "pet", "animal", "aso");
        put("bird", "bird", "ibon", "animal", "pet");
        put("food", "food", "meal", "dish", "restaurant", "coffee", "drink", "snack", "pagkain", "ulam");
        put("coffee", "coffee", "cafe", "drink", "beverage", "cup", "food");
        put("car", "car", "vehicle", "automobile", "parking", "transport", "sasakyan");
        put("motorcycle", "motorcycle", "bike", "motorbike", "scooter", "vehicle");
        put("person", "person", "people", "human", "portrait", "selfie", "tao");
        put("face", "face", "portrait", "selfie", "person", "people");
        put("flower", "flower", "plant", "garden", "nature", "bulaklak");
        put("plant", "plant", "flower", "tree", "garden", "nature", "halaman");
        put("shoe", "shoe", "sneaker", "footwear", "clothing", "sapatos");
        put("clothing", "clothing", "shirt", "dress", "outfit", "fashion", "shoe", "damit");
        put("phone", "phone", "mobile", "smartphone", "device", "screen");
        put("laptop", "laptop", "computer", "keyboard", "screen", "device", "pc");
        put("book", "book", "notebook", "paper", "document", "school");
        put("bag", "bag", "backpack", "handbag", "pouch");
        put("money", "money", "cash", "coin", "wallet", "pera");
        put("receipt", "receipt", "invoice", "bill", "payment", "resibo");
    }

    private VisualBrain() {}

    private static void put(String key, String... values) {
        SYNONYMS.put(key, values);
    }

    /**
     * All tokens are checked for text hints before any visual check, so a single hint vetoes the
     * query. A query with no tokens of two or more characters returns false.
     */
    public static boolean isLikelyVisualQuery(String query) {
        List<String> tokens = baseTokens(query);
        if (tokens.isEmpty()) return false;
        for (String token : tokens) {
            if (TEXT_FIRST_HINTS.contains(token)) return false;
        }
        for (String token : tokens) {
            if (isKnownVisualTerm(token)) return true;
        }
        return false;
    }

    /**
     * Scans every group linearly after normalizing, so "Cat!" counts as known.
     */
    public static boolean isKnownVisualTerm(String token) {
        String clean = normalize(token);
        if (clean.isEmpty()) return false;
        if (SYNONYMS.containsKey(clean)) return true;
        for (String[] group : SYNONYMS.values()) {
            if (contains(group, clean)) return true;
        }
        return false;
    }

    public static boolean isBroadVisualTerm(String token) {
        return BROAD_VISUAL_TERMS.contains(normalize(token));
    }

    /**
     * "kitten" gives kitten, then the whole cat group: cat, kitty, feline, pet, animal, pusa. The
     * set drops the repeat of kitten. "pet" matches the cat, dog and bird groups and pulls in all
     * three.
     */
    public static List<String> expandTerms(String query) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String token : baseTokens(query)) {
            out.add(token);
            for (Map.Entry<String, String[]> entry : SYNONYMS.entrySet()) {
                if (entry.getKey().equals(token) || contains(entry.getValue(), token)) {
                    out.add(entry.getKey());
                    out.addAll(Arrays.asList(entry.getValue()));
                }
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Confidence matters only for the broad tier; below 0.75 a broad hit scores 0.
     */
    public static int scoreVisualLabel(String query, String label, float confidence) {
        int tier = matchTier(query, label);
        if (tier == MATCH_EXACT) return 130;
        if (tier == MATCH_SPECIFIC_SYNONYM) return 100;
        if (tier == MATCH_BROAD_SYNONYM && confidence >= 0.75f) {
            return 25;
        }
        return 0;
    }

    /**
     * Query "kitten" against label "Cat" has no exact hit. Its expansion contains "cat", which is
     * not broad, so the tier is MATCH_SPECIFIC_SYNONYM. Against label "animal", expansion reaches
     * "animal" and returns MATCH_BROAD_SYNONYM.
     */
    public static int matchTier(String query, String label) {
        String cleanLabel = normalize(label);
        List<String> queryTokens = baseTokens(query);
        if (cleanLabel.isEmpty() || queryTokens.isEmpty()) return MATCH_NONE;

        // Splitting the label into words lets the label "tabby cat" match the query "cat" exactly.
        List<String> labelTokens = Arrays.asList(cleanLabel.split(" "));
        for (String token : queryTokens) {
            if (cleanLabel.equals(token) || labelTokens.contains(token)) {
                return MATCH_EXACT;
            }
        }

        for (String expanded : expandTerms(query)) {
            if (cleanLabel.equals(expanded) || labelTokens.contains(expanded)) {
                // The first expanded term, in expandTerms order, that hits the label decides the
                // tier.
                return BROAD_VISUAL_TERMS.contains(expanded) ? MATCH_BROAD_SYNONYM : MATCH_SPECIFIC_SYNONYM;
            }
        }
        return MATCH_NONE;
    }

    public static boolean containsQueryTerm(String text, String query) {
        // Padding with spaces makes only whole words match, so "cat" does not match inside
        // "category".
        String haystack = " " + normalize(text) + " ";
        for (String token : baseTokens(query)) {
            if (haystack.contains(" " + token + " ")) return true;
        }
        return false;
    }

    public static int scoreVisualMemory(MemoryItem item, String query) {
        if (item == null) return 0;
        // Any nonzero label score returns at once, and the tag fallback is skipped.
        int visual = scoreVisualLabel(query, item.visualMatchLabel, item.visualMatchConfidence);
        if (visual > 0) return visual;

        // Tag fallback keeps the best hit on a whole tag word: 45 for a specific term, 10 for a
        // broad one. Both stay below every nonzero label score.
        String tags = normalize(item.smartTags + " " + item.smartCategory);
        int fallback = 0;
        for (String term : expandTerms(query)) {
            if (containsQueryTerm(tags, term)) {
                // containsQueryTerm tokenizes each expanded term again. Math.max keeps the best
                // hit, so one specific term outweighs any number of broad ones.
                fallback = Math.max(fallback, isBroadVisualTerm(term) ? 10 : 45);
            }
        }
        return fallback;
    }

    /**
     * Every character outside a-z, 0-9 and underscore becomes a space, so punctuation and accented
     * letters split words. Null becomes "".
     */
    public static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9_]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * "hot-dog stand" becomes "Hot Dog Stand".
     */
    public static String titleCase(String value) {
        String clean = normalize(value);
        if (clean.isEmpty()) return "";
        String[] parts = clean.split(" ");
        StringBuilder b = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.length() > 1 ? part.substring(1) : "");
        }
        return b.toString();
    }

    public static String confidencePercent(float confidence) {
        // Clamps to the range 0 to 1 before rounding: 0.756 gives "76%" and 1.2 gives "100%".
        int pct = Math.round(Math.max(0f, Math.min(1f, confidence)) * 100f);
        return pct + "%";
    }

    /**
     * Tokens shorter than two characters are dropped, so "a" or a single digit never matches.
     * Duplicate tokens are kept.
     */
    private static List<String> baseTokens(String query) {
        String clean = normalize(query);
        List<String> tokens = new ArrayList<>();
        if (clean.isEmpty()) return tokens;
        for (String token : clean.split(" ")) {
            if (token.length() >= 2) tokens.add(token);
        }
        return tokens;
    }

    /**
     * Uses exact, case-sensitive equality; callers pass values that are already lowercase.
     */
    private static boolean contains(String[] values, String token) {
        for (String value : values) {
            if (value.equals(token)) return true;
        }
        return false;
    }
}
