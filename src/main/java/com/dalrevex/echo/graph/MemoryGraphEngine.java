/*
 * Builds a fixed catalog of auto-collection definitions, each pairing display text and two ranking
 * numbers with a SQL WHERE fragment that selects matching rows from an items table that the
 * fragment refers to as alias i. Most fragments come from has(), which ORs case-insensitive
 * substring tests against HAYSTACK, a single lowercased string built from the item's text columns.
 * The other fragments test MIME type, the screenshot flag, bucket and source names, the URI
 * prefix, or subqueries on the image_fingerprints, memory_feedback and user_labels tables.
 * definitions() builds a fresh list on every call, and byId searches that list.
 */
package com.dalrevex.echo.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MemoryGraphEngine {
    /**
     * Public marker string; nothing in this class reads it.
     */
    public static final String VERSION = "memory-graph-actions-refresh-v2";

    /**
     * Only static members are used, so the class cannot be instantiated.
     */
    private MemoryGraphEngine() {}

    /**
     * Each column is wrapped in COALESCE because SQL || yields NULL if any operand is NULL, which
     * would make every LIKE fail for that row. The single spaces keep the last word of one column
     * from fusing with the first word of the next, and LOWER lets the lowercased terms match any
     * stored case.
     */
    private static final String HAYSTACK = "LOWER(COALESCE(i.display_name,'') || ' ' || COALESCE(i.bucket_name,'') || ' ' || COALESCE(i.mime_type,'') || ' ' || COALESCE(i.source_type,'') || ' ' || COALESCE(i.smart_category,'') || ' ' || COALESCE(i.smart_tags,'') || ' ' || COALESCE(i.visual_tags,'') || ' ' || COALESCE(i.classifier_tags,'') || ' ' || COALESCE(i.ocr_text,''))";

    /**
     * The list order, which is insertion order, matches ascending sortOrder (10 to 130). Score is
     * a separate ranking value with its own order, for example important_saved at 98 and receipts
     * at 96.
     */
    public static List<Definition> definitions() {
        ArrayList<Definition> defs = new ArrayList<>();
        // Matching is by substring, so a term also hits inside longer words: "total" matches
        // "subtotal", and "bill" matches "billing".
        defs.add(def("receipts", "Receipts & payments", "Bills, invoices, GCash/Maya, order proofs", "receipt invoice gcash payment bill", "Receipt", "OCR/category payment signals", "receipt/payment signal", "receipt", 96, 10,
                has("receipt", "invoice", "gcash", "paymaya", "maya", "payment", "paid", "bill", "subtotal", "total", "order id")));
        // A link term alone is not enough: the row must also be flagged as a screenshot. The outer
        // parentheses keep the AND intact when the caller joins this fragment with other
        // conditions.
        defs.add(def("screenshots_links", "Screenshots with links", "Saved links, URLs, social posts, web references", "screenshot link url website http", "Links", "screenshot + URL/link text", "screenshot link signal", "link", 93, 20,
                "(i.is_screenshot = 1 AND " + has("http", "https", "www.", "link", "url", ".com", "facebook.com", "tiktok.com", "youtube.com") + ")"));
        defs.add(def("documents", "Documents & PDFs", "PDFs, certificates, resumes, reports, downloaded docs", "pdf document resume certificate report", "Document", "file type and document OCR signals", "document/pdf signal", "document", 92, 30,
                "(LOWER(COALESCE(i.mime_type,'')) = 'application/pdf' OR LOWER(COALESCE(i.mime_type,'')) LIKE 'text/%' OR " + has("document", "pdf", "resume", "certificate", "report", "clearance", "form", "application") + ")"));
        defs.add(def("school_files", "School files", "Assignments, exams, STI, capstone, class materials", "school assignment exam class sti capstone", "School", "school and class terms", "school/class signal", "school", 90, 40,
                has("school", "assignment", "exam", "quiz", "class", "student", "sti", "college", "capstone", "thesis", "gwa", "dean")));
        defs.add(def("code_errors", "Code errors", "Logcat, Gradle, Java/Kotlin, Android Studio screenshots", "code android error logcat gradle exception", "Code", "developer/error terms", "code/error signal", "code", 91, 50,
                has("error", "exception", "logcat", "gradle", "android studio", "java", "kotlin", "xml", "sqlite", "compile", "failed", "stacktrace")));
        defs.add(def("private_signals", "Private / OTP / login", "Sensitive-looking login, OTP, password, ID, account text", "private password otp login account verification", "Private", "private/sensitive text signals", "private/login signal", "private", 89, 60,
                has("password", "otp", "verification code", "2fa", "login", "credential", "account", "private", "pin", "id number", "one-time")));
        defs.add(def("chats", "Chats & messages", "Messenger, WhatsApp, Telegram, conversation screenshots", "chat message messenger whatsapp telegram", "Chat", "chat app/source signals", "chat/message signal", "chat", 86, 70,
                has("chat", "message", "messenger", "whatsapp", "telegram", "conversation", "sent", "reply")));
        defs.add(def("downloads", "Downloads", "Downloaded images, PDFs, shared/imported files", "download downloaded file imported", "Downloads", "download/import source signals", "download/import signal", "download", 84, 80,
                has("download", "downloaded", "downloads", "imported", "shared file", "saved file")));
        defs.add(def("notes_clipboard", "Notes & clipboard", "Manual memories, copied text, saved ideas", "note clipboard copied text idea", "Notes", "saved-note and clipboard source signals", "note/clipboard signal", "note", 84, 90,
                "(i.uri LIKE 'echo://memory/%' OR " + has("note", "clipboard", "copied", "manual memory", "idea", "thought", "remember") + ")"));
        // GLOB is case-sensitive, which works here because HAYSTACK is already lowercased. Padding
        // the haystack with spaces lets "memo" satisfy the [^a-z0-9] test on both sides even at
        // the very start or end. For example, "voice memo" becomes " voice memo " and matches, but
        // "memory" does not, because 'r' follows "memo".
        defs.add(def("voice_audio", "Voice & audio", "Recordings, voice memos, audio files", "voice audio recording memo sound", "Voice", "audio MIME/source signals", "voice/audio signal", "audio", 82, 100,
                "(LOWER(COALESCE(i.mime_type,'')) LIKE 'audio/%' OR " + has("voice", "audio", "recording", "sound", "mp3", "m4a")
                        + " OR (' ' || " + HAYSTACK + " || ' ') GLOB '*[^a-z0-9]memo[^a-z0-9]*')"));
        // No text terms are used here, only location and source names, and screenshots are
        // excluded outright.
        defs.add(def("camera_photos", "Camera photos", "DCIM/Camera memories separate from screenshots", "camera dcim photo image", "Camera", "camera/DCIM source signals", "camera photo signal", "camera", 78, 110,
                "(i.is_screenshot = 0 AND (LOWER(COALESCE(i.bucket_name,'')) LIKE '%camera%' OR LOWER(COALESCE(i.bucket_name,'')) LIKE '%dcim%' OR LOWER(COALESCE(i.source_type,'')) LIKE '%camera%' OR LOWER(COALESCE(i.source_type,'')) LIKE '%photo%'))"));
        // Selects items whose non-empty dhash_prefix is shared by at least two fingerprint rows.
        // For example, three rows with prefix 'ab12' and one row with 'cd34' put the three 'ab12'
        // items in the group and leave out the 'cd34' item. Blank prefixes are filtered at both
        // levels so unfingerprinted images never cluster together.
        defs.add(def("similar_photos", "Similar photos", "Fast groups from Similar Core Turbo fingerprints", "similar duplicate photo image", "Similar", "shared dHash/color fingerprint clusters", "similar fingerprint signal", "similar", 94, 120,
                "i.id IN (SELECT f.item_id FROM image_fingerprints f WHERE COALESCE(f.dhash_prefix,'') <> '' AND f.dhash_prefix IN (SELECT dhash_prefix FROM image_fingerprints WHERE COALESCE(dhash_prefix,'') <> '' GROUP BY dhash_prefix HAVING COUNT(*) > 1))"));
        // An item qualifies through memory_feedback (favorite set, or a positive boost) or through
        // any user label whose is_negative is 0.
        defs.add(def("important_saved", "Important / trained", "Favorites, boosted memories, user-tagged memories", "favorite important boosted user tag", "Important", "favorite/boost/user training signals", "favorite/boost/tag signal", "important", 98, 130,
                "(i.id IN (SELECT item_id FROM memory_feedback WHERE favorite = 1 OR boost > 0) OR i.id IN (SELECT item_id FROM user_labels WHERE is_negative = 0))"));
        // The wrapper stops callers from adding or removing entries. Because the list is rebuilt
        // on each call, callers share no list state.
        return Collections.unmodifiableList(defs);
    }

    /**
     * Builds the full catalog on every lookup and compares ids exactly and case-sensitively. A
     * null or unknown id returns null.
     */
    public static Definition byId(String id) {
        if (id == null) return null;
        for (Definition def : definitions()) if (id.equals(def.id)) return def;
        return null;
    }

    /**
     * Positional factory: the argument order, with score before sortOrder, must match the
     * Definition constructor, or the values end up in the wrong fields.
     */
    private static Definition def(String id, String title, String subtitle, String query, String lens, String reason,
                                  String itemReason, String anchor, int score, int sortOrder, String whereClause) {
        return new Definition(id, title, subtitle, query, lens, reason, itemReason, anchor, score, sortOrder, whereClause);
    }

    /**
     * Produces one parenthesized OR chain. For example, has("otp", "2fa") gives (HAYSTACK LIKE
     * '%otp%' OR HAYSTACK LIKE '%2fa%'), with HAYSTACK expanded inline.
     */
    private static String has(String... terms) {
        StringBuilder out = new StringBuilder("(");
        for (int i = 0; i < terms.length; i++) {
            if (i > 0) out.append(" OR ");
            out.append(HAYSTACK).append(" LIKE '%").append(sqlLikeSafe(terms[i])).append("%'");
        }
        out.append(")");
        return out.toString();
    }

    /**
     * Locale.US keeps the lowercasing the same whatever the device locale is. Doubling the single
     * quotes stops a term from closing the SQL string literal early. A null term becomes "", which
     * gives '%%' and matches every row, because HAYSTACK is never NULL.
     */
    private static String sqlLikeSafe(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.US).replace("'", "''");
    }

    /**
     * Immutable holder whose package-private constructor limits creation to this package.
     * whereClause is raw SQL, meant to go into a query that aliases the items table as i.
     */
    public static final class Definition {
        public final String id, title, subtitle, query, lens, reason, itemReason, anchor;
        public final int score, sortOrder;
        public final String whereClause;
        Definition(String id, String title, String subtitle, String query, String lens, String reason,
                   String itemReason, String anchor, int score, int sortOrder, String whereClause) {
            this.id = id; this.title = title; this.subtitle = subtitle; this.query = query; this.lens = lens;
            this.reason = reason; this.itemReason = itemReason; this.anchor = anchor; this.score = score;
            this.sortOrder = sortOrder; this.whereClause = whereClause;
        }
    }
}
