/*
 * Turns a memory count plus either a set of enabled analysis lanes or a processing mode into a
 * Budget of per-lane counts for OCR, visual labels, objects, similarity/embedding and classifier.
 * Full-run budgets give each enabled lane the whole memory count and zero to the rest, while the
 * incremental budget uses fixed small numbers regardless of memory count.
 */
package com.dalrevex.echo.analysis;

/** Central smart recall budgets. */
public final class RecallBudgetPlanner {
    private RecallBudgetPlanner() {}

    public static final class Budget {
        public final int text;
        public final int visual;
        public final int objects;
        public final int similarity;
        public final int classifier;

        /**
         * Negative inputs clamp to 0, so every lane count is non-negative.
         */
        public Budget(int text, int visual, int objects, int similarity, int classifier) {
            this.text = Math.max(0, text);
            this.visual = Math.max(0, visual);
            this.objects = Math.max(0, objects);
            this.similarity = Math.max(0, similarity);
            this.classifier = Math.max(0, classifier);
        }

        /**
         * Largest of the OCR and label counts; the other three lanes are not considered.
         */
        public int maxPrimaryLane() {
            return Math.max(text, visual);
        }

        /**
         * Labels follow constructor order: OCR is text and labels is visual.
         */
        public String summary() {
            return "OCR " + text
                    + " • labels " + visual
                    + " • objects " + objects
                    + " • similarity/embedding " + similarity
                    + " • classifier " + classifier;
        }
    }

    public static Budget forCoreTechSelection(
            int memoryCount,
            boolean ocr,
            boolean labels,
            boolean objects,
            boolean similarityOrEmbedding,
            boolean classifier
    ) {
        // Negative counts clamp to 0; for example 500 memories with only OCR and labels enabled
        // gives Budget(500, 500, 0, 0, 0).
        int m = Math.max(0, memoryCount);
        return new Budget(
                ocr ? m : 0,
                labels ? m : 0,
                objects ? m : 0,
                similarityOrEmbedding ? m : 0,
                classifier ? m : 0
        );
    }

    public static Budget forDeepenRecall(int memoryCount, EchoProcessingMode processingMode) {
        int m = Math.max(0, memoryCount);
        // A null mode is treated as BALANCED.
        EchoProcessingMode mode = processingMode == null ? EchoProcessingMode.BALANCED : processingMode;
        if (mode == EchoProcessingMode.QUIET) return new Budget(m, m, 0, 0, 0);
        // TURBO and APEX budget all five lanes, while QUIET, BALANCED and any other mode get OCR
        // and labels only.
        if (mode == EchoProcessingMode.TURBO || mode == EchoProcessingMode.APEX) return new Budget(m, m, m, m, m);
        return new Budget(m, m, 0, 0, 0);
    }

    public static Budget forIncrementalSync() {
        // Small fixed trickle budget per lane.
        return new Budget(30, 40, 12, 8, 24);
    }
}
