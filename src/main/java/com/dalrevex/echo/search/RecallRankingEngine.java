/*
 * Ranks a MemoryItem against a parsed search query by summing weighted points for where query
 * terms and intent keywords appear in the item's text fields, plus feedback, favorite and boost
 * adjustments. A query profile built from the raw string decides the route: visual-first queries
 * add up match scores already stored on the item, while all other queries go through phrase, token
 * and intent matching. Scoring writes partial scores, the evidence label and the verdict back onto
 * the item, and apply then sets the final score, labels and snippet that explain reads back, so
 * explain reflects an earlier apply call.
 */
package com.dalrevex.echo.search;

import com.dalrevex.echo.model.MemoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Local-first ranking layer for Echo search.
 */
public final class RecallRankingEngine {
    /**
     * Broad query words that only say what kind of file is wanted; a broad query whose main term
     * is one of these loses 18 points unless the item matches the source intent or an original
     * term hit it.
     */
    private static final Set<String> GENERIC_TERMS = new LinkedHashSet<>(Arrays.asList(
            "file", "photo", "image", "picture", "screenshot", "document", "pdf", "note",
            "memory", "saved", "download"
    ));

    /**
     * Substrings that mark audio items; any of them in an item's combined text costs 60 points on
     * a query whose main term is "resume".
     */
    private static final Set<String> MUSIC_RESUME_HINTS = new LinkedHashSet<>(Arrays.asList(
            "track", "song", "playlist", "album", "artist", "music", "listening",
            "offline", "playback", "player"
    ));

    private RecallRankingEngine() {
        // Static engine helper.
    }

    /**
     * Parses the raw query into a profile on every call, then scores as the profile overload does,
     * including its writes to the item.
     */
    public static int score(MemoryItem item, String query) {
        return score(item, RecallQueryProfile.from(query));
    }

    /**
     * A null item or profile scores 0 and touches nothing. Otherwise the item's own fields are
     * updated as a side effect of scoring, not only by apply.
     */
    public static int score(MemoryItem item, RecallQueryProfile profile) {
        if (item == null || profile == null) {
            return 0;
        }
        // Both paths return -999 for items with not-this or hidden feedback; the text path floors
        // every other result at 0.
        if (profile.visualFirst) {
            return scoreVisualQuery(item, profile);
        }
        return scoreTextQuery(item, profile, false);
    }

    /**
     * Sets searchFinalScore, intent, evidence and verdict on the item and returns the same number
     * score returned.
     */
    public static int apply(MemoryItem item, RecallQueryProfile profile) {
        int score = score(item, profile);
        if (item != null && profile != null) {
            item.searchFinalScore = score;
            item.searchIntentLabel = profile.label();
            // Runs after score, so on text queries it returns the evidence label that
            // scoreTextQuery just stored.
            item.searchEvidenceLabel = evidenceLabel(item, profile);
            // Replaces any verdict written during scoring; for a weak visual item, "Not a visual
            // match; ranked weak" becomes "Weak visual evidence".
            item.searchVerdict = verdict(item, profile, score);
            // An existing snippet is kept; once set here it also adds 4 points whenever the item
            // is text-scored again.
            if (item.searchSnippet == null || item.searchSnippet.trim().isEmpty()) {
                item.searchSnippet = bestSnippet(item, profile);
            }
        }
        return score;
    }

    /**
     * Builds a multi-line breakdown from the values stored on the item, without rescoring.
     */
    public static String explain(MemoryItem item, RecallQueryProfile profile) {
        if (item == null || profile == null) {
            return "No ranking explanation.";
        }
        StringBuilder out = new StringBuilder();
        out.append("Final score: ").append(item.searchFinalScore).append('\n');
        out.append("Intent: ").append(profile.label()).append('\n');
        out.append("Original terms: ")
                .append(profile.originalTerms.isEmpty() ? "none" : String.join(", ", profile.originalTerms))
                .append('\n');
        out.append("Candidate terms: ")
                .append(profile.candidateTerms.isEmpty() ? "none" : String.join(", ", profile.candidateTerms))
                .append('\n');
        out.append("Evidence: ").append(safe(item.searchEvidenceLabel, "weak local evidence")).append('\n');
        if (item.userTagMatchScore > 0) {
            out.append("User tag ").append(item.userTagMatchLabel).append(" +").append(item.userTagMatchScore).append('\n');
        }
        if (item.objectMatchScore > 0) {
            out.append("Object match ").append(item.objectMatchLabel).append(" +").append(item.objectMatchScore).append('\n');
        }
        if (item.visualMatchScore > 0) {
            out.append("ML Kit visual label ").append(item.visualMatchLabel).append(" +").append(item.visualMatchScore).append('\n');
        }
        if (item.classifierMatchScore > 0) {
            out.append("Echo classifier ").append(item.classifierMatchLabel).append(" +").append(item.classifierMatchScore).append('\n');
        }
        if (item.filenameFolderScore > 0) {
            out.append("Filename/folder/source signal +").append(item.filenameFolderScore).append('\n');
        }
        if (item.ocrMatchScore > 0) {
            out.append("OCR/text signal +").append(item.ocrMatchScore).append('\n');
        }
        // The source boost is 38 for broad queries and 24 otherwise, so no number is printed here.
        if (profile.sourceMatches(item)) {
            out.append("Source intent match +source boost\n");
        }
        if (item.favorite) {
            out.append("Favorite +40\n");
        }
        if (item.userBoost > 0) {
            // The +40 above and this boost times 20 repeat the constants used in both scoring
            // paths; a change there must be made here as well.
            out.append("Boost x").append(item.userBoost).append(" +").append(item.userBoost * 20).append('\n');
        }
        if (item.notThisForQuery) {
            out.append("Not-this feedback -999\n");
        }
        if (item.hiddenForQuery) {
            out.append("Hidden weak feedback -999\n");
        }
        out.append("Verdict: ").append(safe(item.searchVerdict, verdict(item, profile, item.searchFinalScore)));
        return out.toString();
    }

    /**
     * Falls back to a fixed list of example queries when there is no profile.
     */
    public static String suggestionLine(RecallQueryProfile profile) {
        return profile == null ? "receipt, PDF resume, Android error, OTP screenshot" : profile.noMatchSuggestion();
    }

    /**
     * Sums per-signal match scores read from the item as already computed; this method only adds
     * the filename/folder and OCR checks, favorite and boost.
     */
    private static int scoreVisualQuery(MemoryItem item, RecallQueryProfile profile) {
        if (item.notThisForQuery || item.hiddenForQuery) {
            item.searchFinalScore = -999;
            item.searchVerdict = "Filtered by local feedback";
            return -999;
        }

        // Example: object 50, visual 30, a filename hit of 30, favorite 40 and boost 2 give 50 +
        // 30 + 30 + 40 + 40 = 190.
        int score = 0;
        score += item.userTagMatchScore;
        score += item.objectMatchScore;
        score += item.visualMatchScore;
        score += item.classifierMatchScore;
        // The assignment inside the sum stores 30 or 0 on the item and adds the same value, so
        // explain can show it later.
        score += item.filenameFolderScore = VisualBrain.containsQueryTerm(safe(item.displayName) + " " + safe(item.bucketName), profile.raw) ? 30 : 0;
        score += item.ocrMatchScore = VisualBrain.containsQueryTerm(item.ocrText, profile.raw) ? 20 : 0;
        if (item.favorite) {
            score += 40;
        }
        if (item.userBoost > 0) {
            score += item.userBoost * 20;
        }

        item.searchFinalScore = score;
        // Recorded here, but apply overwrites it with its own verdict.
        item.searchVerdict = item.hasStrongVisualSignal() ? "Strong visual match" : "Not a visual match; ranked weak";
        return score;
    }

    /**
     * With dryRun true the item is left unchanged and only the number is returned; with false the
     * filename/folder score, OCR score and evidence label are stored. Matching is by substring on
     * normalized lower-case text, so a token also hits inside longer words.
     */
    private static int scoreTextQuery(MemoryItem item, RecallQueryProfile profile, boolean dryRun) {
        if (item.notThisForQuery || item.hiddenForQuery) {
            if (!dryRun) {
                item.searchFinalScore = -999;
                item.searchVerdict = "Filtered by local feedback";
            }
            return -999;
        }

        String title = field(item.displayName);
        String category = field(item.smartCategory);
        String source = field(item.sourceType);
        String bucket = field(item.bucketName);
        String tags = field(item.smartTags);
        String visualTags = field(item.visualTags);
        String classifierTags = field(item.classifierTags);
        String ocr = field(item.ocrText);
        String mime = field(item.mimeType);
        String userTags = field(item.userTags);
        // Space-joined so the intent keyword checks can search every field at once.
        String combined = title + ' ' + category + ' ' + source + ' ' + bucket + ' ' + tags + ' '
                + visualTags + ' ' + classifierTags + ' ' + ocr + ' ' + mime + ' ' + userTags;

        int score = 0;
        int tokenHits = 0;
        int strongHits = 0;
        int filenameFolder = 0;
        int ocrScore = 0;
        List<String> evidence = new ArrayList<>();

        // Whole-phrase hits are worth more than the per-token hits below and count only for
        // phrases of three or more characters, so one- or two-letter queries earn no phrase
        // points.
        String rawPhrase = profile.normalizedRaw;
        if (rawPhrase.length() >= 3) {
            if (title.contains(rawPhrase)) {
                score += 80;
                filenameFolder += 45;
                evidence.add("filename phrase");
            }
            if (ocr.contains(rawPhrase)) {
                score += 65;
                ocrScore += 45;
                evidence.add("OCR phrase");
            }
            // One phrase bonus whether the phrase is found in smart tags, user tags or both.
            if (tags.contains(rawPhrase) || userTags.contains(rawPhrase)) {
                score += 58;
                evidence.add("tag phrase");
            }
        }

        // Tokens shorter than two characters are skipped. Each field check adds points on its own,
        // so one token can score in several fields.
        for (String token : profile.scoringTerms()) {
            if (token == null || token.length() < 2) {
                continue;
            }
            boolean hit = false;
            boolean original = profile.originalTerms.contains(token);
            // Terms typed by the user count double against expanded candidate terms; an original
            // token in the title adds 36 to the score and 20 to filename/folder.
            int multiplier = original ? 2 : 1;

            // titleContains also tries the title with underscores and hyphens turned into spaces.
            if (titleContains(title, token)) {
                score += multiplier * 18;
                filenameFolder += multiplier * 10;
                hit = true;
                addEvidence(evidence, "filename");
            }
            if (categoryContains(category, token)) {
                score += multiplier * 16;
                hit = true;
                addEvidence(evidence, "category");
            }
            if (source.contains(token)) {
                score += multiplier * 10;
                filenameFolder += multiplier * 6;
                hit = true;
                addEvidence(evidence, "source");
            }
            if (bucket.contains(token)) {
                score += multiplier * 9;
                filenameFolder += multiplier * 5;
                hit = true;
                addEvidence(evidence, "folder");
            }
            if (userTags.contains(token)) {
                score += multiplier * 24;
                hit = true;
                addEvidence(evidence, "user tag");
            }
            if (tags.contains(token)) {
                score += multiplier * 9;
                hit = true;
                addEvidence(evidence, "smart tag");
            }
            if (visualTags.contains(token)) {
                score += multiplier * 7;
                hit = true;
                addEvidence(evidence, "visual tag");
            }
            if (classifierTags.contains(token)) {
                score += multiplier * 9;
                hit = true;
                addEvidence(evidence, "classifier");
            }
            if (ocr.contains(token)) {
                score += multiplier * 8;
                ocrScore += multiplier * 8;
                hit = true;
                addEvidence(evidence, "OCR");
            }
            if (mime.contains(token)) {
                score += multiplier * 5;
                hit = true;
                addEvidence(evidence, "file type");
            }

            // tokenHits counts tokens that hit any field; strongHits counts only original tokens,
            // feeding the bonuses and the generic-term penalty below.
            if (hit) {
                tokenHits++;
            }
            if (hit && original) {
                strongHits++;
            }
        }

        // Intent points can add evidence entries, so they come before the source match and before
        // the label is built.
        score += intentScore(item, profile, combined, evidence);

        if (profile.sourceMatches(item)) {
            // Broad queries get the larger source boost.
            score += profile.broad ? 38 : 24;
            addEvidence(evidence, "source match");
        }

        // A text-first profile gets no points for strong visual signals.
        if (item.hasStrongVisualSignal() && !profile.textFirst) {
            score += 18;
        }
        if (item.favorite) {
            score += 40;
        }
        if (item.userBoost > 0) {
            score += item.userBoost * 20;
        }
        if (item.userTags != null && !item.userTags.trim().isEmpty()) {
            score += 18;
        }
        if (item.hasOcrText()) {
            score += 4;
        }
        if (item.searchSnippet != null && !item.searchSnippet.trim().isEmpty()) {
            score += 4;
        }
        // Multi-token bonus is 10 per hit capped at 60: 3 hits add 30, 7 hits add 60; a single hit
        // adds nothing.
        if (tokenHits > 1) {
            score += Math.min(60, tokenHits * 10);
        }
        // Uncapped: two original-term hits add 28, three add 42.
        if (strongHits > 1) {
            score += strongHits * 14;
        }

        // Audio/music items mentioning "resume" should not rank high
        // for resume queries just because both contain the word resume.
        if ("resume".equals(profile.mainTerm) && containsAny(combined, MUSIC_RESUME_HINTS)) {
            score -= 60;
        }

        // Generic file-type words are clues, not enough alone for broad search.
        if (profile.broad && GENERIC_TERMS.contains(profile.mainTerm) && !profile.sourceMatches(item) && strongHits <= 0) {
            score -= 18;
        }
        // Small nudge so non-PDF screenshots sort below PDFs on PDF queries.
        if (profile.wantsPdf && item.screenshot && !mime.contains("pdf")) {
            score -= 8;
        }

        // Partial scores are floored at 0; the evidence label keeps only the first three entries
        // in the order they were added.
        if (!dryRun) {
            item.filenameFolderScore = Math.max(0, filenameFolder);
            item.ocrMatchScore = Math.max(0, ocrScore);
            item.searchEvidenceLabel = evidence.isEmpty() ? "weak local evidence" : joinEvidence(evidence);
        }

        // Penalties can drive the sum below zero; the floor keeps unfiltered items at 0 or more,
        // so only feedback-filtered items carry -999.
        return Math.max(0, score);
    }

    /**
     * Each wanted intent adds the higher amount when the smart category names that intent and the
     * lower one when only keywords in the combined text do; several intents can add together.
     * Example: a receipt query on an item with category "receipt" and the word "total" in OCR adds
     * 70 plus a "receipt signal" evidence entry.
     */
    private static int intentScore(MemoryItem item, RecallQueryProfile profile, String combined, List<String> evidence) {
        int score = 0;
        String category = field(item.smartCategory);
        String mime = field(item.mimeType);
        String source = field(item.sourceType);

        // Keywords are plain substrings of the combined text, so short ones also match inside
        // longer words.
        if (profile.wantsReceipt && containsAny(combined, "receipt", "invoice", "payment", "gcash", "amount", "total", "subtotal", "bill", "peso", "php")) {
            score += category.contains("receipt") ? 70 : 40;
            addEvidence(evidence, "receipt signal");
        }
        // Unlike the other intents, this one also fires on a PDF mime type, a document category or
        // an import source with no keyword, and the PDF case scores highest.
        if (profile.wantsDocument && (mime.contains("pdf") || category.contains("document") || source.contains("import") || containsAny(combined, "resume", "cv", "certificate", "report"))) {
            score += mime.contains("pdf") ? 72 : 42;
            addEvidence(evidence, "document signal");
        }
        if (profile.wantsCode && containsAny(combined, "android", "java", "kotlin", "firebase", "gradle", "exception", "error", "logcat", "package com")) {
            score += category.contains("code") ? 72 : 45;
            addEvidence(evidence, "code signal");
        }
        if (profile.wantsPrivate && containsAny(combined, "private", "password", "otp", "login", "credential", "verification", "pin", "2fa")) {
            score += category.contains("private") ? 66 : 38;
            addEvidence(evidence, "private signal");
        }
        if (profile.wantsChat && containsAny(combined, "chat", "message", "messenger", "whatsapp", "telegram", "conversation", "reply")) {
            score += category.contains("chat") ? 62 : 34;
            addEvidence(evidence, "chat signal");
        }
        if (profile.wantsLink && containsAny(combined, "link", "url", "http", "www", "browser", "website", ".com", ".ph")) {
            score += category.contains("link") ? 62 : 34;
            addEvidence(evidence, "link signal");
        }
        if (profile.wantsSchool && containsAny(combined, "school", "assignment", "exam", "quiz", "student", "class", "certificate", "sti", "college")) {
            score += category.contains("school") ? 56 : 30;
            addEvidence(evidence, "school signal");
        }
        if (profile.wantsNote && containsAny(combined, "note", "idea", "thought", "manual", "memo")) {
            score += category.contains("note") ? 54 : 28;
            addEvidence(evidence, "note signal");
        }
        if (profile.wantsClipboard && containsAny(combined, "clipboard", "copied", "copy", "paste")) {
            score += category.contains("clipboard") ? 54 : 28;
            addEvidence(evidence, "clipboard signal");
        }
        if (profile.wantsAudio && containsAny(combined, "voice", "audio", "recording", "sound")) {
            score += category.contains("voice") ? 54 : 28;
            addEvidence(evidence, "voice signal");
        }
        if (profile.wantsProduct && containsAny(combined, "product", "label", "skincare", "moisturizer", "sunscreen", "spf", "aqua", "lotion")) {
            score += category.contains("product") ? 54 : 28;
            addEvidence(evidence, "product signal");
        }
        return score;
    }

    /**
     * Visual-first queries report the first signal with a positive score in a fixed priority: user
     * tag, object, visual label, classifier, OCR, then filename/folder.
     */
    private static String evidenceLabel(MemoryItem item, RecallQueryProfile profile) {
        if (item == null) {
            return "";
        }
        if (profile != null && profile.visualFirst) {
            if (item.userTagMatchScore > 0) return "User tag • " + safe(item.userTagMatchLabel);
            if (item.objectMatchScore > 0) return "Object • " + safe(item.objectMatchLabel);
            if (item.visualMatchScore > 0) return "Visual label • " + safe(item.visualMatchLabel);
            if (item.classifierMatchScore > 0) return "Echo classifier • " + safe(item.classifierMatchLabel);
            if (item.ocrMatchScore > 0) return "OCR text";
            if (item.filenameFolderScore > 0) return "Filename/folder";
            return "weak visual evidence";
        }
        // For text queries the label stored by scoreTextQuery wins; the fallbacks below apply only
        // when it is blank.
        if (item.searchEvidenceLabel != null && !item.searchEvidenceLabel.trim().isEmpty()) {
            return item.searchEvidenceLabel;
        }
        if (item.ocrMatchScore > 0) return "OCR text";
        if (item.filenameFolderScore > 0) return "Filename/folder";
        if (item.hasVisualMatch()) return item.getVisualMatchLabel();
        return "weak local evidence";
    }

    /**
     * Thresholds on the final score: 150 gives "strong match", 95 "likely match", 50 "possible
     * match"; below 45, broad queries read "broad clue" and others "weak evidence".
     */
    private static String verdict(MemoryItem item, RecallQueryProfile profile, int score) {
        if (item == null || profile == null) {
            return "Local recall";
        }
        if (item.notThisForQuery || item.hiddenForQuery) {
            return "Filtered by local feedback";
        }
        if (profile.visualFirst) {
            return item.hasStrongVisualSignal() ? "Strong visual match" : "Weak visual evidence";
        }
        if (score >= 130) return profile.label() + " • strong match";
        if (score >= 80) return profile.label() + " • likely match";
        if (score >= 45) return profile.label() + " • possible match";
        if (profile.broad) return profile.label() + " • broad clue";
        return profile.label() + " • weak evidence";
    }

    /**
     * Tries fields in a fixed order, OCR text first and folder name last, and returns the first
     * non-empty excerpt around a strong query term. Since snippetFrom also returns the head of a
     * field with no term hit, the first non-blank field always yields the snippet.
     */
    public static String bestSnippet(MemoryItem item, RecallQueryProfile profile) {
        if (item == null || profile == null) {
            return "";
        }
        // Sensitive items never expose their text, whatever the query.
        if (item.isSensitiveMemory()) {
            return "Sensitive preview hidden.";
        }
        List<String> fields = new ArrayList<>();
        fields.add(item.ocrText);
        fields.add(item.smartTags);
        fields.add(item.visualTags);
        fields.add(item.classifierTags);
        fields.add(item.bucketName);

        for (String source : fields) {
            String snippet = snippetFrom(source, profile.strongTerms());
            if (!snippet.isEmpty()) {
                return snippet;
            }
        }
        return "";
    }

    /**
     * Whitespace, including line breaks, is collapsed to single spaces first so offsets match the
     * displayed text. The first term found, in list order, anchors the window.
     */
    private static String snippetFrom(String source, List<String> terms) {
        String clean = source == null ? "" : source.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        if (clean.isEmpty()) {
            return "";
        }
        String lower = clean.toLowerCase(Locale.US);
        int idx = -1;
        if (terms != null) {
            for (String term : terms) {
                if (term != null && term.length() >= 2) {
                    idx = lower.indexOf(term.toLowerCase(Locale.US));
                    if (idx >= 0) {
                        break;
                    }
                }
            }
        }
        // No term found: up to the first 120 characters, with an ellipsis when cut.
        if (idx < 0) {
            return clean.length() <= 120 ? clean : clean.substring(0, 120).trim() + " …";
        }
        // The window runs from 42 characters before the hit to 118 after. Example: a hit at 200 in
        // 500 characters gives 158 to 318 with ellipses on both sides; a hit at 10 gives 0 to 128
        // and only a trailing ellipsis.
        int start = Math.max(0, idx - 42);
        int end = Math.min(clean.length(), idx + 118);
        String snippet = clean.substring(start, end).trim();
        if (start > 0) {
            snippet = "… " + snippet;
        }
        if (end < clean.length()) {
            snippet = snippet + " …";
        }
        return snippet;
    }

    /**
     * The second check can only add matches for tokens containing a space, which then match across
     * an underscore or hyphen in the title.
     */
    private static boolean titleContains(String title, String token) {
        return title.contains(token) || title.replace('_', ' ').replace('-', ' ').contains(token);
    }

    /**
     * Same as titleContains, but only underscores are turned into spaces.
     */
    private static boolean categoryContains(String category, String token) {
        return category.contains(token) || category.replace('_', ' ').contains(token);
    }

    /**
     * Lower-cases and replaces every run of characters other than a-z, digits, underscore, dot,
     * slash and colon with one space; null gives "". Example: "Invoice #7 (Final).PDF" becomes
     * "invoice 7 final .pdf".
     */
    private static String field(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9_./:]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * True on the first word found as a substring; a null text or set gives false.
     */
    private static boolean containsAny(String text, Set<String> words) {
        if (text == null || words == null) return false;
        for (String word : words) if (word != null && text.contains(word)) return true;
        return false;
    }

    /**
     * Same as the set form, but also skips empty words, which would otherwise match any text.
     */
    private static boolean containsAny(String text, String... words) {
        if (text == null || words == null) return false;
        for (String word : words) if (word != null && !word.isEmpty() && text.contains(word)) return true;
        return false;
    }

    /**
     * Keeps insertion order and drops duplicates, so the label shows the first three distinct
     * kinds of evidence.
     */
    private static void addEvidence(List<String> evidence, String value) {
        if (evidence == null || value == null || value.trim().isEmpty()) return;
        if (!evidence.contains(value)) evidence.add(value);
    }

    /**
     * Joins at most three entries with " + ", e.g. "filename + OCR + source".
     */
    private static String joinEvidence(List<String> evidence) {
        if (evidence == null || evidence.isEmpty()) return "weak local evidence";
        StringBuilder b = new StringBuilder();
        int count = Math.min(3, evidence.size());
        for (int i = 0; i < count; i++) {
            if (i > 0) b.append(" + ");
            b.append(evidence.get(i));
        }
        return b.toString();
    }

    /**
     * Null becomes "", and other values are trimmed.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Null or blank values give the fallback, and other values are trimmed.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
