/*
 * Turns a free-text recall query into a profile of final fields holding terms and intent flags for
 * search code to read. from() normalizes the query and keeps the user's own words. It widens them
 * with terms from RecallQueryExpander and VisualBrain, sets keyword flags by whole-word checks,
 * and picks one intent by a fixed precedence. The finished instance answers later questions.
 * label() and noMatchSuggestion() read the intent and flags, sourceMatches() tests a MemoryItem's
 * source fields against the wanted-source flags, and scoringTerms() and strongTerms() choose
 * between the two term lists.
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
 * Query interpreter providing a high-level profile of the user's search intent.
 * 
 * Note that the intents described here (receipt, document, code, private, chat, visual, etc.) are approximations derived from simple keyword matching.
 */
public final class RecallQueryProfile {
    /**
     * Intent values stored in the intent field; INTENT_GENERAL is the fallback when from() sets no
     * deciding flag, and label() maps each value to a display string.
     */
    public static final String INTENT_GENERAL = "general";
    public static final String INTENT_VISUAL = "visual";
    public static final String INTENT_RECEIPT = "receipt";
    public static final String INTENT_DOCUMENT = "document";
    public static final String INTENT_CODE = "code";
    public static final String INTENT_PRIVATE = "private";
    public static final String INTENT_CHAT = "chat";
    public static final String INTENT_LINK = "link";
    public static final String INTENT_SCHOOL = "school";
    public static final String INTENT_NOTE = "note";
    public static final String INTENT_CLIPBOARD = "clipboard";
    public static final String INTENT_AUDIO = "audio";
    public static final String INTENT_PRODUCT = "product";

    /**
     * Filtered out only when building the user's own terms; tokens added from expansion or
     * VisualBrain are not checked against this set.
     */
    private static final Set<String> STOP_WORDS = new LinkedHashSet<>(Arrays.asList(
        "show", "me", "find", "where", "is", "are", "was", "were", "did", "i", "save", "saved", "saw", "the", "my", "that", "this", "from", "before", "after", "please", "can", "you", "look", "for", "a", "an", "of", "to", "in", "on", "at", "with", "and", "or", "what", "when", "which"
    ));
    /**
     * Consulted only for the broad check on the main term, after canonicalization, so a query
     * starting with "photos" is compared as "photo".
     */
    private static final Set<String> GENERIC_TERMS = new LinkedHashSet<>(Arrays.asList(
        "file", "photo", "image", "picture", "screenshot", "document", "pdf", "note", "memory", "saved", "download", "thing", "stuff"
    ));

    public final String raw;
    public final String normalizedRaw;
    public final String expanded;
    /**
     * The candidate terms joined by single spaces.
     */
    public final String candidateText;
    public final List<String> originalTerms;
    public final List<String> candidateTerms;
    public final String mainTerm;
    public final String intent;
    /**
     * visualFirst and textFirst can both be true: a visual query that also mentions a note,
     * clipboard, school or audio word keeps visualFirst and sets textFirst.
     */
    public final boolean visualFirst;
    public final boolean textFirst;
    /**
     * True when the query has at most one own term or its main term is generic, e.g. "photo of
     * cat" gives terms [photo, cat] with main "photo", so it is broad, while "cat eyes" is not.
     */
    public final boolean broad;
    public final boolean wantsScreenshot;
    public final boolean wantsPhoto;
    public final boolean wantsPdf;
    public final boolean wantsDownload;
    public final boolean wantsCamera;
    public final boolean wantsReceipt;
    public final boolean wantsDocument;
    public final boolean wantsCode;
    public final boolean wantsPrivate;
    public final boolean wantsChat;
    public final boolean wantsLink;
    public final boolean wantsSchool;
    public final boolean wantsNote;
    public final boolean wantsClipboard;
    public final boolean wantsAudio;
    public final boolean wantsProduct;

    private RecallQueryProfile(
        String raw,
        String normalizedRaw,
        String expanded,
        String candidateText,
        List<String> originalTerms,
        List<String> candidateTerms,
        String mainTerm,
        String intent,
        boolean visualFirst,
        boolean textFirst,
        boolean broad,
        boolean wantsScreenshot,
        boolean wantsPhoto,
        boolean wantsPdf,
        boolean wantsDownload,
        boolean wantsCamera,
        boolean wantsReceipt,
        boolean wantsDocument,
        boolean wantsCode,
        boolean wantsPrivate,
        boolean wantsChat,
        boolean wantsLink,
        boolean wantsSchool,
        boolean wantsNote,
        boolean wantsClipboard,
        boolean wantsAudio,
        boolean wantsProduct
    ) {
        // Null inputs become empty strings, empty lists or INTENT_GENERAL, so readers of these
        // public fields need no null checks; the lists are stored as given, not copied.
        this.raw = raw == null ? "" : raw;
        this.normalizedRaw = normalizedRaw == null ? "" : normalizedRaw;
        this.expanded = expanded == null ? "" : expanded;
        this.candidateText = candidateText == null ? "" : candidateText;
        this.originalTerms = originalTerms == null ? new ArrayList<>() : originalTerms;
        this.candidateTerms = candidateTerms == null ? new ArrayList<>() : candidateTerms;
        this.mainTerm = mainTerm == null ? "" : mainTerm;
        this.intent = intent == null ? INTENT_GENERAL : intent;
        this.visualFirst = visualFirst;
        this.textFirst = textFirst;
        this.broad = broad;
        this.wantsScreenshot = wantsScreenshot;
        this.wantsPhoto = wantsPhoto;
        this.wantsPdf = wantsPdf;
        this.wantsDownload = wantsDownload;
        this.wantsCamera = wantsCamera;
        this.wantsReceipt = wantsReceipt;
        this.wantsDocument = wantsDocument;
        this.wantsCode = wantsCode;
        this.wantsPrivate = wantsPrivate;
        this.wantsChat = wantsChat;
        this.wantsLink = wantsLink;
        this.wantsSchool = wantsSchool;
        this.wantsNote = wantsNote;
        this.wantsClipboard = wantsClipboard;
        this.wantsAudio = wantsAudio;
        this.wantsProduct = wantsProduct;
    }

    /**
     * Builds the profile in one pass; a null or blank query yields empty terms, empty main term,
     * broad true and intent general unless VisualBrain flags the empty text as visual.
     */
    public static RecallQueryProfile from(String rawQuery) {
        String raw = rawQuery == null ? "" : rawQuery.trim();
        String normalized = normalize(raw);
        String expanded = RecallQueryExpander.expand(normalized);
        LinkedHashSet<String> original = new LinkedHashSet<>();
        for (String token : split(normalized)) {
            String canonical = canonicalToken(token);
            // Tokens shorter than two characters and stop words are dropped, and the LinkedHashSet
            // keeps first-seen order while removing repeats.
            if (canonical.length() >= 2 && !STOP_WORDS.contains(canonical)) original.add(canonical);
        }

        // Candidate terms start as the user's own terms, so originalTerms is always a prefix of
        // candidateTerms.
        LinkedHashSet<String> candidate = new LinkedHashSet<>(original);
        for (String token : split(expanded)) {
            if (token.length() < 2) continue;
            // The size is checked before each add, so expansion terms stop once the set holds 24;
            // if the user's own terms already reach 24, none are added.
            if (candidate.size() >= 24) break;
            candidate.add(canonicalToken(token));
        }
        for (String token : VisualBrain.expandTerms(normalized)) {
            if (token.length() < 2) continue;
            // VisualBrain terms may fill the set up to 28, giving them at least four slots beyond
            // the expansion cap.
            if (candidate.size() >= 28) break;
            candidate.add(canonicalToken(token));
        }

        // Padding with spaces lets containsAny match a needle at the very start or end as a whole
        // word.
        String haystack = " " + normalized + " " + expanded + " ";
        boolean screenshot = containsAny(haystack, "screenshot", "screenshots", "screen capture", "screen", "capture");
        boolean photo = containsAny(haystack, "photo", "photos", "image", "images", "picture", "camera", "gallery", "dcim");
        boolean pdf = containsAny(haystack, "pdf", "document", "documents", "resume", "cv", "certificate", "report", "file", "form");
        boolean download = containsAny(haystack, "download", "downloads", "downloaded", "saved file");
        boolean camera = containsAny(haystack, "camera", "dcim", "gallery");
        boolean receipt = containsAny(haystack, "receipt", "invoice", "payment", "gcash", "cash", "amount", "total", "subtotal", "bill", "peso", "php");
        boolean document = pdf || containsAny(haystack, "scanned", "paper", "resume", "cv", "certificate", "report");
        boolean code = containsAny(haystack, "android", "studio", "java", "kotlin", "firebase", "gradle", "exception", "error", "crash", "logcat", "xml", "bug");
        // The bare word "code" counts as private only when no developer keyword is present. For
        // example, "java code" sets code and not private, while "android otp" sets both because
        // "otp" satisfies the second clause.
        boolean priv = containsAny(haystack, "private", "password", "otp", "login", "credential", "verification", "pin", "2fa", "code") && (!code || containsAny(haystack, "otp", "password", "login", "verification", "pin", "2fa", "credential"));
        boolean chat = containsAny(haystack, "chat", "message", "messenger", "whatsapp", "telegram", "conversation", "reply");
        boolean link = containsAny(haystack, "link", "url", "website", "http", "www", "browser");
        boolean school = containsAny(haystack, "school", "assignment", "exam", "quiz", "class", "student", "certificate", "gwa", "sti", "college");
        boolean note = containsAny(haystack, "note", "idea", "thought", "manual", "memo");
        boolean clipboard = containsAny(haystack, "clipboard", "copied", "copy", "paste");
        boolean audio = containsAny(haystack, "voice", "audio", "recording", "sound", "memo");
        boolean product = containsAny(haystack, "product", "label", "skincare", "moisturizer", "sunscreen", "spf", "aqua", "lotion");

        // Any receipt, document, code, private, chat or link signal cancels a visual reading,
        // while school, note, clipboard, audio and product words do not.
        boolean visual = VisualBrain.isLikelyVisualQuery(normalized) && !code && !receipt && !document && !priv && !chat && !link;
        // When visual is true, the first six flags here are already false, so textFirst then
        // depends only on school, note, clipboard or audio.
        boolean text = !visual || receipt || document || code || priv || chat || link || school || note || clipboard || audio;
        String intent = INTENT_GENERAL;
        // The first matching flag wins. "certificate" sets both document (through pdf) and school,
        // and resolves to school because school is checked first. "memo" sets note and audio and
        // resolves to note.
        if (visual) intent = INTENT_VISUAL;
        else if (receipt) intent = INTENT_RECEIPT;
        else if (code) intent = INTENT_CODE;
        else if (priv) intent = INTENT_PRIVATE;
        else if (chat) intent = INTENT_CHAT;
        else if (link) intent = INTENT_LINK;
        else if (school) intent = INTENT_SCHOOL;
        else if (document) intent = INTENT_DOCUMENT;
        else if (note) intent = INTENT_NOTE;
        else if (clipboard) intent = INTENT_CLIPBOARD;
        else if (audio) intent = INTENT_AUDIO;
        else if (product) intent = INTENT_PRODUCT;

        List<String> originalTerms = new ArrayList<>(original);
        List<String> candidateTerms = new ArrayList<>(candidate);
        // The main term is the first own term, else the first candidate term, else empty; a query
        // of only stop words can still get a main term from expansion.
        String main = originalTerms.isEmpty() ? (candidateTerms.isEmpty() ? "" : candidateTerms.get(0)) : originalTerms.get(0);
        boolean broad = originalTerms.size() <= 1 || GENERIC_TERMS.contains(main);

        return new RecallQueryProfile(
            raw,
            normalized,
            expanded,
            String.join(" ", candidateTerms),
            originalTerms,
            candidateTerms,
            main,
            intent,
            visual,
            text,
            broad,
            screenshot,
            photo,
            pdf,
            download,
            camera,
            receipt,
            document,
            code,
            priv,
            chat,
            link,
            school,
            note,
            clipboard,
            audio,
            product
        );
    }

    /**
     * Every non-visual intent gets its own label; audio is shown as "Voice recall", and general or
     * any other value falls to "Local recall".
     */
    public String label() {
        switch (intent) {
            case INTENT_VISUAL: return "Visual recall";
            case INTENT_RECEIPT: return "Receipt recall";
            case INTENT_DOCUMENT: return "Document recall";
            case INTENT_CODE: return "Code recall";
            case INTENT_PRIVATE: return "Private recall";
            case INTENT_CHAT: return "Chat recall";
            case INTENT_LINK: return "Link recall";
            case INTENT_SCHOOL: return "School recall";
            case INTENT_NOTE: return "Note recall";
            case INTENT_CLIPBOARD: return "Clipboard recall";
            case INTENT_AUDIO: return "Voice recall";
            case INTENT_PRODUCT: return "Product recall";
            default: return "Local recall";
        }
    }

    /**
     * Checks run in a different order from intent selection: document is tested before code, so a
     * query with both flags gets the document hint although its intent is code.
     */
    public String noMatchSuggestion() {
        if (visualFirst) return "try related visual words like cat, pusa, pet, dog, food, car, shoe, or run Visual Core again";
        if (wantsReceipt) return "receipt total, gcash receipt, invoice, store name, or yesterday";
        if (wantsDocument) return "PDF resume, certificate PDF, report document, imported file, or the filename";
        if (wantsCode) return "Android error, Firebase exception, Gradle error, Java code, or logcat";
        if (wantsPrivate) return "OTP screenshot, login code, password, verification code, or app name";
        if (wantsChat) return "messenger chat, telegram message, WhatsApp, contact name, or date";
        if (wantsLink) return "website name, URL, browser, link screenshot, or domain";
        return "add a source/type like screenshot, PDF, note, clipboard, receipt, code, chat, or yesterday";
    }

    /**
     * Returns true as soon as any wanted source flag is met; with no wanted flags set, or a null
     * item, it returns false.
     */
    public boolean sourceMatches(MemoryItem item) {
        if (item == null) return false;
        // Each field is normalized separately, so a mimeType of "application/pdf" becomes
        // "application pdf" and null fields add nothing but spaces.
        String source = field(item.sourceType) + " " + field(item.bucketName) + " " + field(item.smartCategory) + " " + field(item.mimeType) + " " + field(item.displayName);
        // Screenshots are judged by the item's own flag, not by text in its source fields.
        if (wantsScreenshot && item.screenshot) return true;
        // These tests are plain substring checks on the joined fields, unlike the whole-word
        // checks used on the query.
        if (wantsPdf && source.contains("pdf")) return true;
        if (wantsDownload && source.contains("download")) return true;
        if (wantsCamera && (source.contains("camera") || source.contains("dcim"))) return true;
        if (wantsPhoto && (source.contains("photo") || source.contains("image") || source.contains("camera") || source.contains("gallery"))) return true;
        return false;
    }

    /**
     * Since candidateTerms starts from originalTerms, an empty candidate list means the fallback
     * list is empty as well.
     */
    public List<String> scoringTerms() {
        return candidateTerms.isEmpty() ? originalTerms : candidateTerms;
    }

    /**
     * Prefers the user's own words and falls back to expanded terms only when every query word was
     * a stop word or too short.
     */
    public List<String> strongTerms() {
        return originalTerms.isEmpty() ? candidateTerms : originalTerms;
    }

    /**
     * Lowercases with Locale.US so results do not depend on the device locale, then turns every
     * run of other characters into one space. For example, "Where's my GCash receipt?!" becomes
     * "where s my gcash receipt", and accented letters are dropped as separators.
     */
    static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]+", " ").replaceAll("\\s+", " ").trim();
    }

    static String field(String value) {
        return normalize(value);
    }

    /**
     * Returns an empty list for blank input, because splitting an empty string would give one
     * empty token.
     */
    private static List<String> split(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(clean.split("\\s+")));
    }

    /**
     * Folds a few plural or past forms onto one term, mapping "pictures" and "images" to "photo"
     * as well; all other tokens pass through only lowercased and trimmed.
     */
    private static String canonicalToken(String token) {
        if (token == null) return "";
        String t = token.toLowerCase(Locale.US).trim();
        if ("photos".equals(t) || "pictures".equals(t) || "images".equals(t)) return "photo";
        if ("screenshots".equals(t)) return "screenshot";
        if ("documents".equals(t)) return "document";
        if ("receipts".equals(t)) return "receipt";
        if ("downloads".equals(t) || "downloaded".equals(t)) return "download";
        if ("messages".equals(t)) return "message";
        return t;
    }

    /**
     * Needles match whole words (or word runs such as "screen capture") of the padded haystack,
     * plain or with a plural "s", so "messages" finds "message" while "pin" is not found in
     * "shopping" nor "memo" in "memory".
     */
    private static boolean containsAny(String haystack, String... needles) {
        if (haystack == null) return false;
        for (String needle : needles) {
            // Null or empty needles are skipped, and the first hit ends the scan.
            if (needle != null && !needle.isEmpty() && (haystack.contains(" " + needle + " ") || haystack.contains(" " + needle + "s "))) return true;
        }
        return false;
    }
}
