/*
 * Builds a plain-text answer to a search question entirely from local memory items. answer parses
 * the question into a QueryProfile and sorts the items by RecallRankingEngine score. It then
 * splits them into strong, possible and weak tiers and writes a confidence label, an ambiguity
 * note, match sections with clues, a weak-match warning and search suggestions. QueryProfile holds
 * the normalized query, its RecallQueryExpander expansion, ordered tokens and intent flags, which
 * drive the suggestions and clue extraction. scoreVisualQuery writes its component scores and
 * verdict back into the item it is given.
 */
package com.dalrevex.echo.ai;

import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.RecallQueryExpander;
import com.dalrevex.echo.search.RecallRankingEngine;
import com.dalrevex.echo.search.VisualBrain;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Offline answer layer for Echo.
 *
 * This is not a cloud LLM. It is a local evidence-based answer builder that turns
 * search results into a safer, clearer response on the phone.
 *
 * - breaks queries into local concepts/tokens
 * - expands meaning through RecallQueryExpander
 * - notes ambiguity instead of guessing too confidently
 * - separates strong, possible, and weak evidence
 * - shows "why this may match" from real local fields
 */
public final class LocalMemoryAnswerEngine {

    private LocalMemoryAnswerEngine() {}

    /**
     * A query whose first kept token is one of these broad type words is treated as ambiguous by
     * QueryProfile.isAmbiguous.
     */
    private static final Set<String> GENERIC_TERMS = new LinkedHashSet<>(Arrays.asList(
            "file", "photo", "image", "screenshot", "document", "pdf", "note", "memory", "saved", "download"
    ));

    private static final Set<String> MUSIC_RESUME_HINTS = new LinkedHashSet<>(Arrays.asList(
            "track", "song", "playlist", "album", "artist", "music", "listening", "offline", "playback", "player"
    ));

    /**
     * A null question becomes empty and a null list becomes empty. The list is copied before
     * sorting, so the caller's order is left untouched.
     */
    public static String answer(String question, List<MemoryItem> memories) {
        String q = safe(question).trim();
        List<MemoryItem> items = memories == null ? new ArrayList<>() : new ArrayList<>(memories);
        final QueryProfile profile = QueryProfile.from(q);
        // Highest score comes first. The comparator recomputes scores on every comparison, and
        // index 0 afterwards holds the top score.
        Collections.sort(items, (a, b) -> Integer.compare(score(b, profile), score(a, profile)));

        List<MemoryItem> strong = new ArrayList<>();
        List<MemoryItem> possible = new ArrayList<>();
        List<MemoryItem> weak = new ArrayList<>();
        for (MemoryItem item : items) {
            // Tiers by score: 95 goes to strong, 60 to possible, and 30 or a filtered -999 to
            // weak.
            int score = score(item, profile);
            if (score >= 80) strong.add(item);
            else if (score >= 45) possible.add(item);
            else weak.add(item);
        }

        StringBuilder answer = new StringBuilder();
        answer.append("Echo checked your local memory.");
        answer.append("\n\n");

        // This check runs before the generic empty case, so a photo-style question gets visual
        // index advice instead of text suggestions.
        if (items.isEmpty() && VisualBrain.isLikelyVisualQuery(q)) {
            answer.append("No strong visual match was found for \"").append(q).append("\".\n\n");
            answer.append("Echo did not substitute unrelated photos. Run Build / Deepen Memory or Rebuild Visual Index, then try again.\n\n");
            answer.append("Nothing was sent online. This answer was generated locally on your phone.");
            return answer.toString();
        }

        if (items.isEmpty()) {
            answer.append("I did not find a local memory for “").append(q).append(".”\n\n");
            answer.append("Try a more specific phrase, a file type, or a source: ").append(suggestionLine(profile)).append("\n\n");
            answer.append("Nothing was sent online. This answer was generated locally on your phone.");
            return answer.toString();
        }

        // items is non-empty here, and after sorting index 0 carries the best score.
        int bestScore = score(items.get(0), profile);
        String confidence = confidenceLabel(bestScore, strong.size(), possible.size(), profile);
        answer.append("Confidence: ").append(confidence).append("\n");
        answer.append("Found: ").append(items.size()).append(" local match").append(items.size() == 1 ? "" : "es").append("\n\n");

        if (profile.isAmbiguous()) {
            answer.append("Note: your search is broad/ambiguous. Echo will not guess intent. ");
            answer.append("For example, “resume” can mean a job CV or continue playback.\n\n");
        }

        // When nothing reaches 80, the possible tier is shown under the Best heading, up to four
        // entries. If both tiers are empty, appendSection writes nothing.
        appendSection(answer, "Best matches", strong.isEmpty() ? possible : strong, profile, 4);
        // A separate Possible section appears only when both tiers have entries and their first
        // items have different ids.
        if (!strong.isEmpty() && !possible.isEmpty() && !sameList(strong, possible)) {
            appendSection(answer, "Possible matches", possible, profile, 3);
        }
        if (!weak.isEmpty()) {
            appendWeakWarning(answer, weak, profile);
        }

        answer.append("\nNext search ideas: ").append(suggestionLine(profile)).append("\n");
        answer.append("\nPrivacy: local answer only. No network service was used.");
        // trim drops the trailing newline after the privacy line.
        return answer.toString().trim();
    }

    public static int score(MemoryItem item, String query) {
        return RecallRankingEngine.score(item, query);
    }

    /**
     * A null profile is scored against an empty query. raw is the trimmed original question, not
     * the lowercased normalized form.
     */
    public static int score(MemoryItem item, QueryProfile profile) {
        return RecallRankingEngine.score(item, profile == null ? "" : profile.raw);
    }

    @SuppressWarnings("unused")
    private static int scoreVisualQuery(MemoryItem item, String query) {
        // Items marked not-this or hidden for the query get -999 and a verdict, and all other
        // signals are skipped.
        if (item.notThisForQuery || item.hiddenForQuery) {
            item.searchFinalScore = -999;
            item.searchVerdict = "Filtered by local feedback";
            return -999;
        }

        int score = 0;
        score += item.userTagMatchScore;
        score += item.objectMatchScore;
        score += item.visualMatchScore;
        score += item.classifierMatchScore;

        // A query term in the file or folder name adds 30, and a term in the OCR text adds 20.
        // Both component scores are stored on the item.
        item.filenameFolderScore = VisualBrain.containsQueryTerm(safe(item.displayName) + " " + safe(item.bucketName), query) ? 30 : 0;
        item.ocrMatchScore = VisualBrain.containsQueryTerm(item.ocrText, query) ? 20 : 0;
        score += item.filenameFolderScore;
        score += item.ocrMatchScore;

        if (item.favorite) score += 40;
        // Each unit of positive boost adds 20, so a boost of 3 adds 60.
        if (item.userBoost > 0) score += item.userBoost * 20;

        item.searchFinalScore = score;
        // The verdict depends on hasStrongVisualSignal, not on the summed score.
        item.searchVerdict = item.hasStrongVisualSignal()
                ? "Strong visual match"
                : "Not a visual match; filtered as weak";
        return score;
    }

    /**
     * Writes a numbered list of up to limit items: the title cut to 70 characters, then source,
     * date, optional badges and score. An indented clue line follows when one exists.
     */
    private static void appendSection(StringBuilder answer, String title, List<MemoryItem> items, QueryProfile profile, int limit) {
        if (items == null || items.isEmpty()) return;
        answer.append(title).append(":\n");
        int count = Math.min(limit, items.size());
        for (int i = 0; i < count; i++) {
            MemoryItem item = items.get(i);
            answer.append(i + 1).append(". ")
                    .append(shorten(bestTitle(item), 70))
                    .append(" — ")
                    .append(item.getReadableSource())
                    .append(" • ")
                    .append(formatDate(item.dateModified))
                    .append(safe(item.getTrainingBadge()).isEmpty() ? "" : " • " + item.getTrainingBadge())
                    .append(safe(item.getSimilarityLabel()).isEmpty() ? "" : " • " + item.getSimilarityLabel())
                    .append(" • score ").append(score(item, profile))
                    .append("\n");
            String reason = bestClue(item, profile);
            if (!reason.isEmpty()) {
                answer.append("   Clue: ").append(reason).append("\n");
            }
        }
        answer.append("\n");
    }

    /**
     * Lists at most two weak items with a score from 1 to 44. Zero or negative scores such as -999
     * are skipped, and if none qualify nothing is written.
     */
    private static void appendWeakWarning(StringBuilder answer, List<MemoryItem> weak, QueryProfile profile) {
        int shown = 0;
        StringBuilder line = new StringBuilder();
        for (MemoryItem item : weak) {
            if (shown >= 2) break;
            int score = score(item, profile);
            if (score <= 0 || score >= 45) continue;
            if (line.length() > 0) line.append("; ");
            line.append(shorten(bestTitle(item), 48));
            shown++;
        }
        if (shown > 0) {
            answer.append("Weak matches: ").append(line)
                    .append(". These may only contain a loose keyword match, so Echo did not treat them as the answer.\n");
        }
    }

    /**
     * Sensitive items never expose text. Visual matches put the visual label before the snippet or
     * tags; other items fall back through snippet, OCR text, tags and then folder name.
     */
    private static String bestClue(MemoryItem item, QueryProfile profile) {
        if (item == null) return "";
        if (item.isSensitiveMemory()) return "Sensitive preview hidden.";

        String source = item.hasVisualMatch()
                ? item.getVisualMatchLabel() + " " + firstNonEmpty(item.searchSnippet, item.smartTags)
                : firstNonEmpty(item.searchSnippet, item.ocrText, item.smartTags, item.bucketName);
        source = source.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        if (source.isEmpty()) return "";

        String lower = source.toLowerCase(Locale.US);
        int pos = -1;
        // Uses the first token found in the lowercased text. Raw words come before expansion words
        // in the token list, so they are tried first.
        for (String token : profile.tokens) {
            pos = lower.indexOf(token);
            if (pos >= 0) break;
        }
        if (pos < 0) pos = 0;
        // Window runs from 45 characters before the hit to 115 after it. A hit at 100 in a
        // 300-character text gives 55 to 215, with an ellipsis on both ends. With no hit the
        // window starts at 0.
        int start = Math.max(0, pos - 45);
        int end = Math.min(source.length(), pos + 115);
        String clue = source.substring(start, end).trim();
        if (start > 0) clue = "… " + clue;
        if (end < source.length()) clue = clue + " …";
        return clue;
    }

    /**
     * Checked top-down: 130 with a strong item is High, 90 is Good, and 50 or any possible item is
     * Medium. Anything else is Low, worded by ambiguity.
     */
    private static String confidenceLabel(int bestScore, int strongCount, int possibleCount, QueryProfile profile) {
        if (bestScore >= 120 && strongCount >= 1) return "High — strong local match";
        if (bestScore >= 80) return "Good — likely match";
        if (bestScore >= 45 || possibleCount > 0) return "Medium — possible match";
        if (profile.isAmbiguous()) return "Low — search is too broad";
        return "Low — weak local evidence";
    }

    /**
     * Lists count as the same when they are one object or their first items share an id. Distinct
     * empty or null lists never match.
     */
    private static boolean sameList(List<MemoryItem> a, List<MemoryItem> b) {
        return a == b || (a != null && b != null && !a.isEmpty() && !b.isEmpty() && a.get(0).id == b.get(0).id);
    }

    /**
     * Returns one fixed hint line from the first rule that matches: resume, a visual query, then
     * the receipt, document, code and private flags in that order.
     */
    private static String suggestionLine(QueryProfile profile) {
        if (profile == null) return "receipt, PDF resume, Android error, OTP screenshot";
        if ("resume".equals(profile.mainTerm)) return "CV, job resume, resume PDF, resume examples, resume listening";
        if (VisualBrain.isLikelyVisualQuery(profile.raw)) return "try related visual words like cat, pusa, pet, animal, dog, food, car, shoe";
        if (profile.wantsReceipt) return "receipt total, gcash receipt, coffee receipt, invoice";
        if (profile.wantsDocument) return "PDF resume, certificate PDF, report document, imported file";
        if (profile.wantsCode) return "Android error, Firebase exception, Gradle error, Java code";
        if (profile.wantsPrivate) return "OTP screenshot, login code, password, verification code";
        return "add a source/type like screenshot, PDF, note, clipboard, receipt, code, or yesterday";
    }

    private static boolean containsAny(String text, Set<String> terms) {
        for (String term : terms) {
            if (text.contains(term)) return true;
        }
        return false;
    }

    /**
     * Falls back from display name to category, source type, then a placeholder, so the result is
     * never empty.
     */
    private static String bestTitle(MemoryItem item) {
        return firstNonEmpty(item.displayName, item.smartCategory, item.sourceType, "Untitled memory");
    }

    /**
     * Returns the first value that is not null or blank, trimmed, or an empty string if there is
     * none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String lower(String value) {
        return safe(value).toLowerCase(Locale.US);
    }

    /**
     * Collapses whitespace runs, then cuts to max characters plus an ellipsis, so the output can
     * be max+1 characters long.
     */
    private static String shorten(String value, int max) {
        String clean = safe(value).replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        if (clean.length() <= max) return clean;
        return clean.substring(0, max) + "…";
    }

    /**
     * The value is read as epoch seconds and multiplied by 1000 for Date. Zero or negative values
     * print unknown date, and formatting follows the default locale.
     */
    private static String formatDate(long seconds) {
        if (seconds <= 0) return "unknown date";
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(seconds * 1000L));
    }

    /**
     * Parsed view of one query, built only through from.
     */
    public static final class QueryProfile {
        public final String raw;
        public final String expanded;
        public final List<String> tokens;
        public final String mainTerm;
        public final String intent;
        public final int originalTokenCount;
        public final boolean wantsReceipt;
        public final boolean wantsDocument;
        public final boolean wantsCode;
        public final boolean wantsPrivate;
        public final boolean wantsNote;
        public final boolean wantsClipboard;

        private QueryProfile(String raw, String expanded, List<String> tokens, String mainTerm, String intent,
                             int originalTokenCount, boolean receipt, boolean document, boolean code,
                             boolean privateIntent, boolean note, boolean clipboard) {
            this.raw = raw;
            this.expanded = expanded;
            this.tokens = tokens;
            this.mainTerm = mainTerm;
            this.intent = intent;
            this.originalTokenCount = originalTokenCount;
            this.wantsReceipt = receipt;
            this.wantsDocument = document;
            this.wantsCode = code;
            this.wantsPrivate = privateIntent;
            this.wantsNote = note;
            this.wantsClipboard = clipboard;
        }

        public static QueryProfile from(String rawQuery) {
            // Lowercases, then turns every run of characters outside a-z, 0-9 and underscore into
            // one space: "Resume (PDF)!" becomes "resume pdf".
            String raw = lower(rawQuery).replaceAll("[^a-z0-9_]+", " ").trim();
            String expanded = RecallQueryExpander.expand(raw);
            LinkedHashSet<String> tokenSet = new LinkedHashSet<>();
            // Raw words are added before expansion words, and the set drops duplicates while
            // keeping that order.
            if (!raw.isEmpty()) tokenSet.addAll(Arrays.asList(raw.split("\\s+")));
            if (!expanded.isEmpty()) tokenSet.addAll(Arrays.asList(expanded.split("\\s+")));
            List<String> tokens = new ArrayList<>();
            for (String token : tokenSet) {
                // One-character tokens are dropped, so mainTerm becomes the second word when the
                // first word is a single letter.
                if (token.length() >= 2) tokens.add(token);
            }
            String mainTerm = tokens.isEmpty() ? "" : tokens.get(0);
            // Counts raw words, including one-letter ones, for isAmbiguous.
            int originalCount = raw.isEmpty() ? 0 : raw.split("\\s+").length;
            // Flags are substring checks on the expanded text, so "error" also matches "errors".
            boolean wantsReceipt = containsAny(expanded, "receipt", "invoice", "payment", "gcash", "amount", "total");
            boolean wantsDocument = containsAny(expanded, "pdf", "document", "resume", "cv", "certificate", "report");
            boolean wantsCode = containsAny(expanded, "code", "android", "firebase", "java", "gradle", "error", "exception");
            boolean wantsPrivate = containsAny(expanded, "private", "password", "otp", "login", "credential", "verification");
            boolean wantsNote = containsAny(expanded, "note", "idea", "thought", "manual");
            boolean wantsClipboard = containsAny(expanded, "clipboard", "copied");
            // Intent takes the first flag set, in the fixed priority receipt, code, private,
            // document, note, clipboard, and stays empty if none is set.
            String intent = "";
            if (wantsReceipt) intent = "receipt";
            else if (wantsCode) intent = "code";
            else if (wantsPrivate) intent = "private";
            else if (wantsDocument) intent = "document";
            else if (wantsNote) intent = "note";
            else if (wantsClipboard) intent = "clipboard";
            // raw stores the unmodified rawQuery, not the normalized string.
            return new QueryProfile(rawQuery, expanded, tokens, mainTerm, intent, originalCount, wantsReceipt,
                    wantsDocument, wantsCode, wantsPrivate, wantsNote, wantsClipboard);
        }

        /**
         * Ambiguous when the raw query has at most one word, or its first token is a generic type
         * word or "resume".
         */
        public boolean isAmbiguous() {
            return originalTokenCount <= 1
                    || GENERIC_TERMS.contains(mainTerm)
                    || "resume".equals(mainTerm);
        }

        private static boolean containsAny(String text, String... terms) {
            for (String term : terms) {
                if (text.contains(term)) return true;
            }
            return false;
        }
    }
}
