/*
 * Builds the user-facing text for the recall search screen: titles, a one-line guidance summary,
 * empty-state help, a status line and per-card evidence strings, plus the fixed list of lens names
 * and the query each lens runs. Every public text method first normalizes the raw query with
 * clean. A blank query selects fixed feed or screenshot wording; otherwise RecallQueryProfile
 * supplies the label and the no-match suggestion. A request counts as date-scoped when either
 * epoch-second bound is positive, and dateWindowLabel renders that window. Card evidence comes
 * from MemoryItem's search labels and match scores, and guidanceLine reuses it for the first
 * result.
 */
package com.dalrevex.echo.search;

import com.dalrevex.echo.model.MemoryItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * UI-facing recall coaching.
 *
 * Explains the current lens and shows why a result matched.
 */
public final class RecallGuidanceEngine {

    /**
     * Holds only static helpers, so the private constructor blocks instantiation.
     */
    private RecallGuidanceEngine() {}

    /**
     * A negative resultCount omits the count, so a title can be shown before results exist: count
     * 4 gives the label plus " • 4", while count -1 gives the label alone. For a blank query the
     * date flag is ignored.
     */
    public static String titleFor(String rawQuery, boolean screenshotsOnly, RecallSearchRequest request, int resultCount) {
        String query = clean(rawQuery);
        boolean dateScoped = request != null && (request.fromEpochSeconds > 0L || request.toEpochSeconds > 0L);
        if (query.isEmpty()) return screenshotsOnly ? "Recent screenshots" : "Recent memories";

        RecallQueryProfile profile = RecallQueryProfile.from(query);
        String suffix = resultCount >= 0 ? " • " + resultCount : "";
        return profile.label() + suffix + (dateScoped ? " • date-aware" : "");
    }

    public static String guidanceLine(String rawQuery, boolean screenshotsOnly, RecallSearchRequest request, List<MemoryItem> results) {
        String query = clean(rawQuery);
        int count = results == null ? 0 : results.size();
        boolean dateScoped = request != null && (request.fromEpochSeconds > 0L || request.toEpochSeconds > 0L);

        if (query.isEmpty()) {
            if (screenshotsOnly) return "Guided lens: showing screenshots. Try Collections, Receipts, Code errors, OTP, or This week.";
            return "Guided lens: try Collections, Receipts, PDFs, Code errors, Private/OTP, Screenshots, or This week.";
        }

        RecallQueryProfile profile = RecallQueryProfile.from(query);
        StringBuilder out = new StringBuilder();
        out.append(profile.label()).append(" • ");
        // A null results list counts as zero and takes this branch.
        if (count <= 0) {
            out.append("no strong match yet • try ").append(profile.noMatchSuggestion());
        } else {
            // Pluralizes by count: 1 gives "1 local match", 3 gives "3 local matches".
            out.append(count).append(" local match").append(count == 1 ? "" : "es");
            String evidence = topEvidence(results);
            if (!evidence.isEmpty()) out.append(" • ").append(evidence);
        }
        if (screenshotsOnly) out.append(" • screenshots only");
        if (dateScoped) out.append(" • ").append(dateWindowLabel(request));
        return out.toString();
    }

    public static String emptyState(String rawQuery, boolean screenshotsOnly, RecallSearchRequest request) {
        String query = clean(rawQuery);
        if (query.isEmpty()) {
            return screenshotsOnly
                    ? "No screenshots indexed yet. Build / Deepen Memory, then try Screenshots, Receipts, Code errors, or OTP."
                    : "No memories indexed yet. Tap Build / Deepen Memory to create Echo's local recall index.";
        }

        RecallQueryProfile profile = RecallQueryProfile.from(query);
        StringBuilder out = new StringBuilder();
        out.append("No strong local match for “").append(query).append("”.\n\n");
        out.append("Try: ").append(profile.noMatchSuggestion()).append('.');
        // The screenshot hint appears only when the profile asks for screenshots and the
        // screenshots-only lens is not already on.
        if (!screenshotsOnly && profile.wantsScreenshot) out.append("\nYou can also tap Screens to narrow to screenshots.");
        if (request != null && (request.fromEpochSeconds > 0L || request.toEpochSeconds > 0L)) {
            out.append("\nDate lens is active: ").append(dateWindowLabel(request)).append('.');
        }
        out.append("\n\nNothing was uploaded. Search stays local.");
        return out.toString();
    }

    public static String statusLine(String rawQuery, boolean screenshotsOnly, RecallSearchRequest request, List<MemoryItem> results) {
        String query = clean(rawQuery);
        int count = results == null ? 0 : results.size();
        if (query.isEmpty()) return screenshotsOnly ? "Showing screenshot recall lens." : "Showing local memory feed.";
        boolean dateScoped = request != null && (request.fromEpochSeconds > 0L || request.toEpochSeconds > 0L);
        // Unlike guidanceLine, the count is printed even when it is zero, and the line always ends
        // with a period.
        return "Search complete • " + count + " local match" + (count == 1 ? "" : "es") +
                (screenshotsOnly ? " • screenshots lens" : "") +
                (dateScoped ? " • date-aware" : "") + ".";
    }

    /**
     * Parts follow a fixed order: intent label, then the evidence label or, if that is blank, the
     * visual match label, then the verdict, then one tag per positive score, then favorite. join
     * drops blank parts and cleans the rest.
     */
    public static String evidenceForCard(MemoryItem item) {
        if (item == null) return "";
        ArrayList<String> parts = new ArrayList<>();
        if (!isEmpty(item.searchIntentLabel)) parts.add(item.searchIntentLabel);
        if (!isEmpty(item.searchEvidenceLabel)) parts.add(item.searchEvidenceLabel);
        else if (item.hasVisualMatch()) parts.add(item.getVisualMatchLabel());
        // The verdict is skipped when any earlier part already contains it, compared
        // case-insensitively after cleaning, so text repeating the evidence label is not shown
        // twice.
        if (!isEmpty(item.searchVerdict) && !containsJoined(parts, item.searchVerdict)) parts.add(item.searchVerdict);
        if (item.filenameFolderScore > 0) parts.add("filename/folder");
        if (item.ocrMatchScore > 0) parts.add("OCR");
        if (item.objectMatchScore > 0) parts.add("object");
        if (item.classifierMatchScore > 0) parts.add("classifier");
        if (item.favorite) parts.add("favorite");
        String joined = join(parts, " • ");
        // Caps the text at 148 characters, the first 147 plus one ellipsis character.
        if (joined.length() > 150) joined = joined.substring(0, 147) + "…";
        return joined;
    }

    /**
     * Each entry's position is the index that queryForLensIndex expects, so the two lists must
     * change together.
     */
    public static String[] lensOptions() {
        return new String[] {
                "All memories",
                "Screenshots",
                "Receipts this week",
                "PDFs / documents",
                "Code errors",
                "Private / OTP",
                "Chats",
                "Links",
                "Downloads",
                "Camera photos",
                "Notes / Clipboard",
                "Voice / audio",
                "Search Debug"
        };
    }

    /**
     * Index 0 and any index outside 1–11, including 12 for the last lens name, return the empty
     * query, which the text methods treat as the plain recent feed.
     */
    public static String queryForLensIndex(int index) {
        switch (index) {
            case 0: return "";
            case 1: return "screenshot screen capture";
            case 2: return "receipt payment gcash this week";
            case 3: return "pdf document resume certificate report";
            case 4: return "android error logcat exception gradle java";
            case 5: return "private otp password login verification code";
            case 6: return "chat message messenger whatsapp telegram";
            case 7: return "link website url browser http";
            case 8: return "download downloaded file";
            case 9: return "camera dcim photo image";
            case 10: return "note clipboard copied text idea";
            case 11: return "voice audio recording memo sound";
            default: return "";
        }
    }

    /**
     * Only the first result is inspected; its card evidence wins, and the OCR and visual fallbacks
     * apply only when that evidence string is empty.
     */
    private static String topEvidence(List<MemoryItem> results) {
        if (results == null || results.isEmpty()) return "";
        MemoryItem first = results.get(0);
        String card = evidenceForCard(first);
        if (!card.isEmpty()) return "top evidence: " + card;
        if (first.hasOcrText()) return "OCR text available";
        if (first.hasVisualMatch()) return "visual evidence available";
        return "ranked by local metadata";
    }

    /**
     * Epoch seconds are multiplied by 1000 for Date, and the format uses the default locale and
     * time zone.
     */
    private static String dateWindowLabel(RecallSearchRequest r) {
        if (r == null || (r.fromEpochSeconds <= 0L && r.toEpochSeconds <= 0L)) return "all dates";
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        if (r.fromEpochSeconds > 0L && r.toEpochSeconds > 0L) {
            // The upper bound is shown one second earlier, so a bound at exactly midnight displays
            // the previous day.
            return df.format(new Date(r.fromEpochSeconds * 1000L)) + "–" + df.format(new Date((r.toEpochSeconds - 1L) * 1000L));
        }
        if (r.fromEpochSeconds > 0L) return "after " + df.format(new Date(r.fromEpochSeconds * 1000L));
        // Reached only when the lower bound is not positive and the upper bound is.
        return "before " + df.format(new Date(r.toEpochSeconds * 1000L));
    }

    private static boolean containsJoined(List<String> parts, String value) {
        String target = clean(value).toLowerCase(Locale.US);
        // A blank value counts as already present, so nothing empty is appended.
        if (target.isEmpty()) return true;
        for (String part : parts) if (clean(part).toLowerCase(Locale.US).contains(target)) return true;
        return false;
    }

    private static String join(List<String> values, String sep) {
        StringBuilder out = new StringBuilder();
        for (String v : values) {
            if (isEmpty(v)) continue;
            if (out.length() > 0) out.append(sep);
            out.append(clean(v));
        }
        return out.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Turns CR and LF into spaces, collapses whitespace runs to one space and trims; null becomes
     * the empty string.
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }
}
