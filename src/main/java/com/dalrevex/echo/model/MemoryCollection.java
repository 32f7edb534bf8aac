/*
 * Mutable holder for one collection's display state that merges the generated title and text with
 * user overrides (userTitle) and the pinned, important and hidden flags into display strings. The
 * methods only read fields, and nothing keeps the flags or counts consistent.
 */
package com.dalrevex.echo.model;

public class MemoryCollection {
    public String id;
    public String title;
    public String userTitle;
    public String subtitle;
    public String lens;
    public String query;
    public String reason;
    public int count;
    public int sortOrder;
    public long updatedAt;
    public long lastRefreshedAt;
    public boolean pinned;
    public boolean important;
    public boolean hidden;
    public int manualRank;

    /**
     * A non-blank userTitle, trimmed, wins over title. A null or blank title falls back to "Auto
     * collection".
     */
    public String effectiveTitle() {
        String custom = userTitle == null ? "" : userTitle.trim();
        if (!custom.isEmpty()) return custom;
        return title == null || title.trim().isEmpty() ? "Auto collection" : title.trim();
    }

    /**
     * A negative count shows as 0. For example, hidden with title "Receipts" and count -3 gives
     * "Hidden • Receipts (0)".
     */
    public String displayLabel() {
        return prefix() + effectiveTitle() + " (" + Math.max(0, count) + ")";
    }

    public String guidanceLine() {
        String safeSubtitle = subtitle == null ? "" : subtitle.trim();
        String safeReason = reason == null ? "" : reason.trim();
        StringBuilder out = new StringBuilder();
        out.append(Math.max(0, count)).append(" local memories");
        if (!safeSubtitle.isEmpty()) out.append(" • ").append(safeSubtitle);
        if (!safeReason.isEmpty()) out.append(" • ").append(safeReason);
        if (pinned) out.append(" • pinned");
        if (important) out.append(" • important");
        return out.toString();
    }

    /**
     * Labels are joined in the fixed order Pinned, Important, Hidden, Renamed. A collection with
     * none of these shows "Auto".
     */
    public String actionSummary() {
        StringBuilder out = new StringBuilder();
        if (pinned) out.append("Pinned");
        if (important) {
            if (out.length() > 0) out.append(" • ");
            out.append("Important");
        }
        if (hidden) {
            if (out.length() > 0) out.append(" • ");
            out.append("Hidden");
        }
        if (userTitle != null && !userTitle.trim().isEmpty()) {
            if (out.length() > 0) out.append(" • ");
            out.append("Renamed");
        }
        return out.length() == 0 ? "Auto" : out.toString();
    }

    /**
     * Hidden is checked first and hides the pinned and important state from the prefix, even
     * though guidanceLine still reports both.
     */
    private String prefix() {
        if (hidden) return "Hidden • ";
        if (pinned && important) return "Pinned important • ";
        if (pinned) return "Pinned • ";
        if (important) return "Important • ";
        return "";
    }
}
