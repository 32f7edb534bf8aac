/*
 * Pairs a memory item with a score and reason text; a null reason becomes "similar image".
 */
package com.dalrevex.echo.similarity;

import com.dalrevex.echo.model.MemoryItem;

public final class SimilarityMatch {
    public final MemoryItem item;
    public final float score;
    public final String reason;

    public SimilarityMatch(MemoryItem item, float score, String reason) {
        this.item = item;
        this.score = score;
        this.reason = reason == null ? "similar image" : reason;
    }
}
