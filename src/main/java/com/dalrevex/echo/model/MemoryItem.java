/*
 * Mutable record for one stored memory. It holds source metadata, OCR and tag text, per-signal
 * match scores with labels and confidences, indexing status, and per-search results. Its helpers
 * only read these fields and turn them into display labels. The visual-evidence helpers check
 * signals in one fixed priority: user tag, object, visual, classifier. The status helpers map the
 * raw status strings to user-facing text.
 */
package com.dalrevex.echo.model;

public class MemoryItem {
    public long   id;
    public String uri;
    public String mediaId;
    public String displayName;
    public long   dateModified;
    public long   dateAdded;
    public long   sizeBytes;
    public boolean screenshot;
    public String sourceType;
    public String bucketName;
    public String mimeType;
    public String ocrText;
    public String classifierTags;
    public String smartCategory;
    public String smartTags;
    public String visualTags;
    public String objectDetectionsFound;
    public String classifierLabelsFound;
    public String visualLabelsFound;
    public String negativeTags;
    public int    analysisRevision;
    public int    filenameFolderScore;
    public int    visualMatchScore;
    public String visualMatchLabel;
    public float  visualMatchConfidence;
    public String visualMatchReason;
    public int    objectMatchScore;
    public String objectMatchLabel;
    public float  objectMatchConfidence;
    public int    classifierMatchScore;
    public String classifierMatchLabel;
    public float  classifierMatchConfidence;
    public int    userTagMatchScore;
    public String userTagMatchLabel;
    public String userTags;
    public int    userBoost;
    public boolean favorite;

    public boolean filteredAsWeak;
    public String searchVerdict;
    public String searchEvidenceLabel;
    public String searchIntentLabel;
    public String searchSnippet;
    public int searchFinalScore;
    public String searchDebugExplanation;

    public boolean hiddenForQuery;
    public boolean notThisForQuery;
    public long visionIndexedAt;
    public long ocrIndexedAt;
    public int ocrMatchScore;
    public long indexedAt;
    public long generationAdded;
    public long generationModified;
    public String ocrStatus;
    public String visionStatus;

    public float  similarityScore;
    public String similarityReason;

    public boolean isLocalTextMemory() {
        return uri != null && uri.startsWith("echo://");
    }

    /**
     * smartCategory is used unless it is blank or equals "Photo" in any case; it is returned
     * untrimmed. After that the method falls back to sourceType, then to the screenshot flag, then
     * to "Photo".
     */
    public String getReadableSource() {
        if (smartCategory != null && !smartCategory.trim().isEmpty() && !"Photo".equalsIgnoreCase(smartCategory)) return smartCategory;
        if (sourceType != null && !sourceType.trim().isEmpty()) return sourceType;
        if (screenshot) return "Screenshot";
        return "Photo";
    }

    public boolean hasOcrText() { return ocrText != null && !ocrText.trim().isEmpty(); }

    public boolean isSensitiveMemory() {
        // Null fields become empty strings, and toLowerCase uses the default locale. Matching is
        // by substring: smartTags "Bank OTP" becomes "bank otp", contains "otp", and so returns
        // true.
        String tags = ((smartCategory == null ? "" : smartCategory) + " " + (smartTags == null ? "" : smartTags) + " " + (ocrText == null ? "" : ocrText)).toLowerCase();
        return tags.contains("private") || tags.contains("password") || tags.contains("otp") || tags.contains("verification code") || tags.contains("credential") || tags.contains("login") || tags.contains("2fa");
    }

    public boolean hasVisualMatch() { return hasStrongVisualSignal(); }

    /**
     * Any positive user-tag score is enough on its own. Object and visual scores need at least 80,
     * and the classifier needs at least 60. For example, visual 79 with classifier 60 is still
     * strong.
     */
    public boolean hasStrongVisualSignal() {
        return userTagMatchScore > 0
                || objectMatchScore >= 80
                || visualMatchScore >= 80
                || classifierMatchScore >= 60;
    }

    /**
     * Returns a label for the first positive score in priority order, even a score below the
     * strong thresholds. For example, objectMatchScore 10 still yields "Object match - ...". "No
     * visual match" appears only when every score is zero and filteredAsWeak is set.
     */
    public String getVisualMatchLabel() {
        if (userTagMatchScore > 0) {
            return "User tag - " + safeValue(userTagMatchLabel);
        }
        if (objectMatchScore > 0) {
            return "Object match - " + withConfidence(objectMatchLabel, objectMatchConfidence);
        }
        if (visualMatchScore > 0) {
            return "Visual match - " + withConfidence(visualMatchLabel, visualMatchConfidence);
        }
        if (classifierMatchScore > 0) {
            return "Echo classifier - " + withConfidence(classifierMatchLabel, classifierMatchConfidence);
        }
        if (filteredAsWeak) return "No visual match";
        return "";
    }

    /**
     * Priority order is user tag, then favorite and boost combined, then favorite, then boost,
     * then the trimmed free-text userTags.
     */
    public String getTrainingBadge() {
        if (userTagMatchScore > 0) return "User tag - " + safeValue(userTagMatchLabel);
        if (favorite && userBoost > 0) return "Favorite - Boosted x" + userBoost;
        if (favorite) return "Favorite";
        if (userBoost > 0) return "Boosted x" + userBoost;
        if (userTags != null && !userTags.trim().isEmpty()) return "User tags - " + userTags.trim();
        return "";
    }

    /**
     * The score is clamped to 0..1 before it becomes a percent: 0.876 gives 88, and 1.3 gives 100.
     * A non-positive score hides the label entirely.
     */
    public String getSimilarityLabel() {
        if (similarityScore <= 0f) return "";
        int pct = Math.round(Math.max(0f, Math.min(1f, similarityScore)) * 100f);
        return (similarityReason == null || similarityReason.trim().isEmpty() ? "Similar image" : similarityReason) + " • " + pct + "%";
    }

    /**
     * Text memories never report vision status. The switch compares exact, case-sensitive values,
     * and an unrecognised status is shown as-is.
     */
    public String getVisionStatusLabel() {
        if (isLocalTextMemory()) return "Saved text";
        if (visionStatus == null || visionStatus.trim().isEmpty()) return "Visual tags pending";
        switch (visionStatus) {
            case "done": return "Visual tags ready";
            case "done_empty": return "Analyzed - no visual labels";
            case "failed": return "Visual retry needed";
            case "processing": return "Reading image";
            case "pending": return "Visual tags pending";
            default: return visionStatus;
        }
    }

    /**
     * With no status, screenshots show as awaiting OCR and other items as metadata-only. A "done"
     * status with blank text shows "No text found".
     */
    public String getOcrStatusLabel() {
        if (ocrStatus == null || ocrStatus.trim().isEmpty()) return screenshot ? "OCR pending" : "Metadata only";
        switch (ocrStatus) {
            case "done": return hasOcrText() ? "OCR ready" : "No text found";
            case "failed": return "OCR retry needed";
            case "processing": return "Reading text";
            case "pending": return "OCR pending";
            default: return ocrStatus;
        }
    }
    /**
     * Fallback order is visual evidence with favorite and boost appended, then favorite or boost
     * alone, then searchVerdict with an optional evidence label, then the weak or no-match text.
     * For example, object score 50, label "cat", confidence 0.9, favorite and boost 2 give "Object
     * match - cat 90% - Favorite - Boosted x2".
     */
    public String getSearchBadge() {
        String evidence = getVisualMatchLabel();
        // "No visual match" is no evidence; a weak item goes on to its verdict or fallback.
        if (!evidence.isEmpty() && !"No visual match".equals(evidence)) {
            if (favorite) evidence += " - Favorite";
            if (userBoost > 0) evidence += " - Boosted x" + userBoost;
            return evidence;
        }
        if (favorite) return userBoost > 0 ? "Favorite - Boosted x" + userBoost : "Favorite";
        if (userBoost > 0) return "Boosted x" + userBoost;
        if (searchVerdict != null && !searchVerdict.trim().isEmpty()) {
            if (searchEvidenceLabel != null && !searchEvidenceLabel.trim().isEmpty()) {
                return searchVerdict.trim() + " - " + searchEvidenceLabel.trim();
            }
            return searchVerdict.trim();
        }
        if (filteredAsWeak) return "Weak match - No visual match";
        return "No visual match";
    }

    /**
     * Clamps confidence to 0..1 before rounding. For example, label " dog " with confidence 1.4
     * gives "dog 100%". A null label leaves only " 100%".
     */
    private static String withConfidence(String label, float confidence) {
        int pct = Math.round(Math.max(0f, Math.min(1f, confidence)) * 100f);
        return safeValue(label) + " " + pct + "%";
    }

    private static String safeValue(String text) {
        return text == null ? "" : text.trim();
    }
}
