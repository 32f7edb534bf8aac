/*
 * Runs the on-device analysis engines over stored memory items and records each item's outcome in
 * the database. analyzePending walks five lanes in a fixed order. For each lane it asks the
 * database for candidates up to that lane's limit, feeds them to a fixed thread pool sized from
 * one pressure snapshot, and tallies outcomes in a Summary shared by every lane. Each per-item
 * method marks its task processing directly on the database, then queues its final writes on a
 * result buffer that is flushed after every lane and closed when the pass ends. analyzeOne reuses
 * the same per-item methods for a single item on the calling thread, with no callback, stop signal
 * or profiler.
 */
package com.dalrevex.echo.analysis;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.vision.EchoCustomClassifier;
import com.dalrevex.echo.vision.EdgeVisionAnalyzer;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One analyze pass over the Core Tech queue: the five lanes run in pipeline order (OCR, Labels,
 * Objects, Similarity, Classifier), each over its queued candidates up to the Budget's count for
 * that lane, on as many worker threads as CorePressureProfile gives the lane. Every claimed task
 * ends done, failed or skipped; results are written through a FullCoverageResultBuffer that is
 * flushed between lanes, so the Classifier reads fresh OCR text and labels. The caller owns the
 * queue rebuild, the run lifecycle and notifications; this class only polls the stop signal on the
 * calling thread between items and reports through the callback and the profiler.
 */
public final class SmartMemoryAnalyzer {
    /**
     * Stage names label callback events and profiler records, and in lower case they form worker
     * thread names such as echo-ocr-1.
     */
    private static final String STAGE_OCR = "OCR";
    private static final String STAGE_LABELS = "Labels";
    private static final String STAGE_OBJECTS = "Objects";
    private static final String STAGE_SIMILARITY = "Similarity";
    private static final String STAGE_CLASSIFIER = "Classifier";
    /**
     * Indexed by lane number 0 to 4, so its order must match laneBudget, laneWorkers, candidates,
     * stageName and workFor; timed uses TECHS[lane] to close a task against the right tech when an
     * engine throws unexpectedly.
     */
    private static final String[] TECHS = {EchoDbHelper.TECH_OCR, EchoDbHelper.TECH_VISUAL, EchoDbHelper.TECH_OBJECT,
            EchoDbHelper.TECH_EMBEDDING, EchoDbHelper.TECH_CUSTOM};

    /**
     * Same waits as the Device Test: OCR 9 s and labels 7 s per image.
     */
    private static final long OCR_TIMEOUT_MS = 9000L;
    /**
     * Passed to Tasks.await; when the wait runs out, Tasks.await throws a TimeoutException, which
     * labels catches and records as a failed item.
     */
    private static final long LABEL_TIMEOUT_MS = 7000L;
    /**
     * A screenshot or document whose first OCR pass reads fewer characters than this gets one
     * larger decode (BitmapDecodeManager.decodeForOcrRetry), for tiny text.
     */
    private static final int OCR_RETRY_MIN_CHARS = 12;

    /**
     * The 1-based lane number of the worker thread running an item; fixed per thread, so the
     * ModelRegistry and EdgeVisionAnalyzer pools keep one client per worker.
     */
    private static final ThreadLocal<Integer> LANE_NO = new ThreadLocal<>();

    /**
     * Only static entry points; per-pass state lives in Run.
     */
    private SmartMemoryAnalyzer() {}

    /**
     * Tallies filled by Run.count, which runs only on the thread that called analyzePending, so
     * plain ints are enough.
     */
    public static final class Summary {
        public int ocrCompleted, ocrSuccessful;
        public int visionCompleted, visionSuccessful;
        public int objectCompleted, objectSuccessful;
        public int embeddingCompleted, embeddingSuccessful;
        public int customCompleted, customSuccessful;
        /**
         * A failed item is counted here and also in its lane's completed count, so failed is never
         * larger than the sum of the completed fields.
         */
        public int failed;
        /**
         * Set by Run.lane when the stop signal fires or the waiting thread is interrupted;
         * analyzePending checks it before each lane, so the remaining lanes never start.
         */
        public boolean stopped;

        /**
         * True once any lane finished an item, successfully or not.
         */
        public boolean didWork() {
            return ocrCompleted + visionCompleted + objectCompleted + embeddingCompleted + customCompleted + failed > 0;
        }
    }

    /**
     * Progress of one lane. onProgress follows every finished item; the two item hooks are for
     * callers that show each item.
     */
    public interface ProgressCallback {
        /**
         * Called on the analyzing thread just before the item is submitted; nextIndex is 1-based
         * in submission order, e.g. 3 of 10 for the third item.
         */
        default void onItemStart(String stage, int nextIndex, int total, MemoryItem item) {}

        /**
         * completed counts items in finish order, not submission order, and item is null when the
         * worker's task ended in an ExecutionException.
         */
        default void onItemResult(String stage, int completed, int total, MemoryItem item,
                                  boolean successful, String message) {}

        /**
         * successful counts successes within this lane only, and skips are included.
         */
        void onProgress(String stage, int completed, int total, int successful);
    }

    /**
     * The analyzer's stop supplier, polled on the calling thread between items.
     */
    public interface StopSignal {
        boolean shouldStop();
    }

    /**
     * Background form: rebuilds the queue, then runs one pass with ocrLimit and visionLimit for
     * OCR and Labels and the incremental-sync budget for the other lanes. Like SmartAnalyzeWorker,
     * it yields to a paused queue and to a manual run.
     */
    public static Summary analyzePending(Context context, EchoDbHelper db, int ocrLimit, int visionLimit,
                                         ProgressCallback callback, StopSignal stop) {
        // Without a context or database the queue is not rebuilt and an empty Summary comes back.
        if (context == null || db == null) return new Summary();
        // The queue is rebuilt before any lane reads candidates, so items added since the last
        // pass can be claimed.
        db.rebuildAnalyzeQueue();
        RecallBudgetPlanner.Budget trickle = RecallBudgetPlanner.forIncrementalSync();
        // Replaces the trickle budget's OCR and Labels counts with the caller's limits and keeps
        // its Objects, Similarity and Classifier counts.
        RecallBudgetPlanner.Budget budget = new RecallBudgetPlanner.Budget(ocrLimit, visionLimit,
                trickle.objects, trickle.similarity, trickle.classifier);
        // Run.lane polls this before each submission, so pausing the queue or starting a manual
        // run halts new items mid-lane while those in flight finish.
        StopSignal yielding = () -> (stop != null && stop.shouldStop())
                || SmartAnalyzeQueueController.isPaused(context) || SmartAnalyzeQueueController.isManualRunActive(context);
        // Always pass 1, failed and pending items alike (retryFailedOnly false), and no profiler.
        return analyzePending(context, db, budget, false, callback, yielding, null, 1);
    }

    public static Summary analyzePending(Context context, EchoDbHelper db, RecallBudgetPlanner.Budget budget,
                                         boolean retryFailedOnly, ProgressCallback callback, StopSignal stop,
                                         RecallProfiler profiler, int pass) {
        Summary summary = new Summary();
        // A null budget also yields an empty Summary, with nothing flushed and no report saved.
        if (context == null || db == null || budget == null) return summary;
        // Prefers the application context and falls back to the given one when that is null; every
        // engine, settings check and report below receives this context.
        Context ctx = context.getApplicationContext() == null ? context : context.getApplicationContext();
        long startedAt = SystemClock.elapsedRealtime();
        // Resolved once per pass, so every lane's worker count comes from the same snapshot.
        CorePressureProfile.Snapshot pressure = CorePressureProfile.resolve(ctx);
        // Per-lane figures kept only for the report lines; a lane that never runs keeps 0 in both.
        int[] candidates = new int[5];
        int[] workers = new int[5];
        // The buffer spans the whole pass and is closed when it ends, including when a lane
        // throws.
        try (FullCoverageResultBuffer buffer = new FullCoverageResultBuffer(db)) {
            Run run = new Run(ctx, db, buffer, callback, stop, profiler, summary);
            // Once a stop is seen, the loop ends after flushing the current lane; e.g. a stop
            // during Labels leaves Objects, Similarity and Classifier at 0 candidates and 0
            // workers in the report.
            for (int lane = 0; lane < 5 && !summary.stopped; lane++) {
                int limit = laneBudget(budget, lane);
                // A limit of 0 or less skips the database query, but the lane still flushes the
                // buffer.
                List<MemoryItem> items = limit <= 0 ? Collections.emptyList() : candidates(db, lane, limit, retryFailedOnly);
                candidates[lane] = items.size();
                // Raised to at least 1 because Executors.newFixedThreadPool throws
                // IllegalArgumentException for a count below 1.
                workers[lane] = Math.max(1, laneWorkers(pressure, lane));
                if (!items.isEmpty()) run.lane(lane, items, workers[lane]);
                // The next lane's candidates and engines read what this lane wrote.
                buffer.flushAndWait();
            }
            // Reads, for example, Pass 2 candidates • OCR 12 • Labels 12 • Objects 0 • Similarity
            // 4 • Classifier 4.
            String candidateLine = "Pass " + pass + " candidates • OCR " + candidates[0] + " • Labels " + candidates[1]
                    + " • Objects " + candidates[2] + " • Similarity " + candidates[3] + " • Classifier " + candidates[4];
            // Each lane waits for all of its items before the next starts and keeps at most its
            // worker count in flight, so peak active never exceeds the largest entry in workers.
            String workerLine = "Workers per lane • OCR " + workers[0] + " • Labels " + workers[1] + " • Objects " + workers[2]
                    + " • Similarity " + workers[3] + " • Classifier " + workers[4] + " • peak active " + run.peakActive.get()
                    + " • lanes run one after another in pipeline order, so no takeovers";
            // The profiler is optional; without it the report below is still saved.
            if (profiler != null) {
                profiler.recordCandidatePlan(pass, candidates[0], candidates[1], candidates[2], candidates[3], candidates[4]);
                profiler.recordTruthLine(workerLine);
            }
            // Saved for every pass that reaches this line, stopped or not, with the elapsed time
            // since startedAt in milliseconds.
            ScanPerformanceTruth.save(ctx, null, pressure.compact(), candidateLine, workerLine, buffer.shortReport(),
                    SystemClock.elapsedRealtime() - startedAt);
        }
        return summary;
    }

    /**
     * Import path: runs the lanes a queue rebuild would give one new item, on the calling thread:
     * OCR for an image or PDF whose text is not read yet, and for an image Labels plus the
     * selected Objects, Similarity and Classifier cores. An item that was not inserted (id 0 or
     * less) is left alone.
     */
    public static void analyzeOne(Context context, EchoDbHelper db, MemoryItem item) {
        // An item that was never inserted, or a missing context, database or item, leaves nothing
        // to write.
        if (context == null || db == null || item == null || item.id <= 0) return;
        Context ctx = context.getApplicationContext() == null ? context : context.getApplicationContext();
        try (FullCoverageResultBuffer buffer = new FullCoverageResultBuffer(db)) {
            Run run = new Run(ctx, db, buffer, null, null, null, new Summary());
            // A PDF reaches ocr, which records a skip with OCR_NOT_NEEDED, and then the image
            // check below ends the work for it.
            if (!EchoDbHelper.OCR_DONE.equals(item.ocrStatus) && (isImage(item) || isPdf(item))) run.ocr(item, 1);
            // Documents and other non-images stop after OCR; only images go on to the vision
            // lanes.
            if (!isImage(item)) return;
            // Labels always runs for an image here; the next three steps depend on the core
            // settings read at call time.
            run.labels(item, 1);
            if (SmartAnalyzeQueueController.isCoreObjectEnabled(ctx)) run.objects(item, 1);
            if (SmartAnalyzeQueueController.isAnySemanticCoreEnabled(ctx)) run.similarity(item, 1);
            if (SmartAnalyzeQueueController.isCoreClassifierEnabled(ctx)) run.classifier(item, 1);
        }
    }

    /**
     * Maps lane index to its budget slot in the same order as TECHS and stageName.
     */
    private static int laneBudget(RecallBudgetPlanner.Budget budget, int lane) {
        switch (lane) {
            case 0: return budget.text;
            case 1: return budget.visual;
            case 2: return budget.objects;
            case 3: return budget.similarity;
            default: return budget.classifier;
        }
    }

    /**
     * Pressure lane counts may be 0 or negative; analyzePending raises them to 1.
     */
    private static int laneWorkers(CorePressureProfile.Snapshot pressure, int lane) {
        switch (lane) {
            case 0: return pressure.ocrLanes;
            case 1: return pressure.labelLanes;
            case 2: return pressure.objectLanes;
            case 3: return pressure.embeddingLanes;
            default: return pressure.classifierLanes;
        }
    }

    /**
     * retryFailedOnly is passed through unchanged, so each lane's query decides what counts as a
     * retry candidate.
     */
    private static List<MemoryItem> candidates(EchoDbHelper db, int lane, int limit, boolean retryFailedOnly) {
        switch (lane) {
            case 0: return db.nextQueuedOcrCandidates(limit, retryFailedOnly);
            case 1: return db.nextQueuedVisionCandidates(limit, retryFailedOnly);
            case 2: return db.nextObjectCandidates(limit, retryFailedOnly);
            case 3: return db.nextEmbeddingCandidates(limit, retryFailedOnly);
            default: return db.nextCustomClassifierCandidates(limit, retryFailedOnly);
        }
    }

    /**
     * A null MIME type never counts as an image.
     */
    private static boolean isImage(MemoryItem item) {
        return item.mimeType != null && item.mimeType.startsWith("image/");
    }

    /**
     * Matches by MIME type or by file name, so a file named Scan.PDF with a null MIME type counts;
     * Locale.US keeps the lowercasing independent of the device language.
     */
    private static boolean isPdf(MemoryItem item) {
        return "application/pdf".equals(item.mimeType)
                || (item.displayName != null && item.displayName.toLowerCase(Locale.US).endsWith(".pdf"));
    }

    /**
     * Tasks.await wraps a task's failure in ExecutionException, so the cause is unwrapped to reach
     * the engine's message; a blank message becomes the class name, e.g. IllegalStateException.
     */
    private static String errorText(Throwable error) {
        Throwable cause = error instanceof ExecutionException && error.getCause() != null ? error.getCause() : error;
        String message = cause.getMessage();
        return message == null || message.trim().isEmpty() ? cause.getClass().getSimpleName() : message.trim();
    }

    /**
     * What one item's work ended in: done, failed or technically skipped. A skip counts as
     * completed and successful, never as failed.
     */
    private static final class Outcome {
        final boolean success;
        final String message;

        /**
         * A null message becomes empty, so callbacks and profilers never receive null.
         */
        Outcome(boolean success, String message) {
            this.success = success;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * One lane's per-item step; laneNo selects the pooled engine client for the worker thread.
     */
    private interface ItemWork {
        Outcome run(MemoryItem item, int laneNo);
    }

    /**
     * The state one analyzePending call shares across its lanes.
     */
    private static final class Run {
        final Context ctx;
        final EchoDbHelper db;
        final FullCoverageResultBuffer buffer;
        final ProgressCallback callback;
        final StopSignal stop;
        final RecallProfiler profiler;
        final Summary summary;
        /**
         * Items currently inside timed across all worker threads; peakActive keeps the largest
         * value seen during the pass.
         */
        final AtomicInteger active = new AtomicInteger();
        final AtomicInteger peakActive = new AtomicInteger();

        Run(Context ctx, EchoDbHelper db, FullCoverageResultBuffer buffer, ProgressCallback callback,
            StopSignal stop, RecallProfiler profiler, Summary summary) {
            this.ctx = ctx;
            this.db = db;
            this.buffer = buffer;
            this.callback = callback;
            this.stop = stop;
            this.profiler = profiler;
            this.summary = summary;
        }

        /**
         * Adds the thermal check to the caller's signal; analyzeOne never polls this because it
         * does not go through lane.
         */
        boolean shouldStop() {
            return (stop != null && stop.shouldStop()) || SmartAnalyzeQueueController.shouldStopForThermal(ctx);
        }

        /**
         * Feeds the lane's items to its workers, at most one in flight per worker. The stop signal
         * is polled here, before each item starts; items already running finish and are written,
         * and items never started stay pending.
         */
        void lane(int lane, List<MemoryItem> items, int workerCount) {
            String stage = stageName(lane);
            ItemWork work = workFor(lane);
            AtomicInteger nextLaneNo = new AtomicInteger();
            // The factory numbers threads 1, 2, … in creation order and sets LANE_NO inside each
            // thread before its worker loop starts, so every item that thread runs sees the same
            // number.
            ExecutorService pool = Executors.newFixedThreadPool(workerCount, runnable -> {
                int laneNo = nextLaneNo.incrementAndGet();
                return new Thread(() -> {
                    LANE_NO.set(laneNo);
                    runnable.run();
                }, "echo-" + stage.toLowerCase(Locale.US) + "-" + laneNo);
            });
            // Results come back in finish order, which is why each result carries its own item.
            CompletionService<Object[]> done = new ExecutorCompletionService<>(pool);
            int total = items.size();
            int submitted = 0;
            int finished = 0;
            int successful = 0;
            boolean interrupted = false;
            try {
                while (true) {
                    // Refills up to workerCount items in flight; with 2 workers and 5 items, items
                    // 1 and 2 start, and each finish lets the next one start.
                    while (submitted < total && submitted - finished < workerCount && !summary.stopped) {
                        if (shouldStop()) {
                            summary.stopped = true;
                            break;
                        }
                        MemoryItem item = items.get(submitted);
                        if (callback != null) callback.onItemStart(stage, submitted + 1, total, item);
                        // The item is returned with its outcome because the completion service
                        // loses submission order.
                        done.submit(() -> new Object[]{item, timed(lane, work, item)});
                        submitted++;
                    }
                    // After a stop no more items are submitted, so this exits once the items
                    // already in flight have drained.
                    if (finished >= submitted) break;
                    Object[] result;
                    try {
                        // Blocks until any worker finishes; the Object[] holds the item and its
                        // Outcome.
                        result = done.take().get();
                    } catch (InterruptedException e) {
                        // The caller's interrupt is its stop signal: nothing new starts, and the
                        // items in flight are still awaited so none is left in processing.
                        interrupted = true;
                        summary.stopped = true;
                        // The interrupt status was cleared by the exception and is restored only
                        // in finally; restoring it here would make the next take throw at once and
                        // spin.
                        continue;
                    } catch (ExecutionException e) {
                        // Only a Throwable that is not a RuntimeException reaches here, as timed
                        // catches those; the item is unknown, so it is reported as null.
                        result = new Object[]{null, new Outcome(false, errorText(e))};
                    }
                    finished++;
                    Outcome outcome = (Outcome) result[1];
                    if (outcome.success) successful++;
                    // Tallied on this thread only, so Summary needs no locking.
                    count(lane, outcome.success);
                    if (callback != null) {
                        callback.onItemResult(stage, finished, total, (MemoryItem) result[0], outcome.success, outcome.message);
                        callback.onProgress(stage, finished, total, successful);
                    }
                }
            } finally {
                // Lets the pool's threads exit once idle; it does not wait for them.
                pool.shutdown();
                if (interrupted) Thread.currentThread().interrupt();
            }
        }

        /**
         * Runs on a worker thread and wraps one item's work with the active count, the error
         * fallback and the profiler timing.
         */
        private Outcome timed(int lane, ItemWork work, MemoryItem item) {
            int now = active.incrementAndGet();
            // accumulateAndGet with Math::max keeps the peak correct when several workers
            // increment at once.
            peakActive.accumulateAndGet(now, Math::max);
            long started = SystemClock.elapsedRealtime();
            Outcome outcome;
            try {
                // LANE_NO is set on pool threads; the fallback of 1 covers a thread that never had
                // it set.
                outcome = work.run(item, LANE_NO.get() == null ? 1 : LANE_NO.get());
            } catch (RuntimeException error) {
                // An engine error the lane did not expect still closes the claimed task.
                String message = errorText(error);
                // Queued like every other write, so the failure is flushed with the rest of the
                // lane's results.
                buffer.enqueue(d -> d.markCoreTechFailed(item.id, TECHS[lane], message));
                outcome = new Outcome(false, message);
            } finally {
                active.decrementAndGet();
            }
            // Every item's duration is recorded, failures included, under its stage name.
            if (profiler != null) profiler.recordStage(stageName(lane), SystemClock.elapsedRealtime() - started, outcome.success);
            return outcome;
        }

        /**
         * A skip arrives here as a success, so it raises both the completed and successful counts.
         */
        private void count(int lane, boolean success) {
            int ok = success ? 1 : 0;
            switch (lane) {
                case 0: summary.ocrCompleted++; summary.ocrSuccessful += ok; break;
                case 1: summary.visionCompleted++; summary.visionSuccessful += ok; break;
                case 2: summary.objectCompleted++; summary.objectSuccessful += ok; break;
                case 3: summary.embeddingCompleted++; summary.embeddingSuccessful += ok; break;
                default: summary.customCompleted++; summary.customSuccessful += ok; break;
            }
            if (!success) summary.failed++;
        }

        private static String stageName(int lane) {
            switch (lane) {
                case 0: return STAGE_OCR;
                case 1: return STAGE_LABELS;
                case 2: return STAGE_OBJECTS;
                case 3: return STAGE_SIMILARITY;
                default: return STAGE_CLASSIFIER;
            }
        }

        /**
         * Method references on this Run, so each item's work shares the run's buffer, context and
         * database.
         */
        private ItemWork workFor(int lane) {
            switch (lane) {
                case 0: return this::ocr;
                case 1: return this::labels;
                case 2: return this::objects;
                case 3: return this::similarity;
                default: return this::classifier;
            }
        }

        /**
         * The processing marks are written at once rather than buffered; every final status below
         * goes through the buffer.
         */
        Outcome ocr(MemoryItem item, int laneNo) {
            long id = item.id;
            db.markAnalyzeTaskProcessing(id, EchoDbHelper.TECH_OCR);
            db.markOcrStatus(id, EchoDbHelper.OCR_PROCESSING);
            // For a non-image the skip counts as success, and the item's OCR status ends as not
            // needed rather than failed.
            if (!isImage(item)) {
                // PDFs and other documents have no on-device text reader in this build.
                String reason = "no on-device text reader for " + (item.mimeType == null ? "this file" : item.mimeType);
                buffer.enqueue(d -> {
                    d.markCoreTechSkipped(id, EchoDbHelper.TECH_OCR, reason);
                    d.markOcrStatus(id, EchoDbHelper.OCR_NOT_NEEDED);
                });
                return new Outcome(true, "skipped: " + reason);
            }
            try {
                String text = recognize(BitmapDecodeManager.decodeForOcr(ctx, item.uri), laneNo);
                // E.g. a screenshot whose first read trims to 4 characters gets a second, larger
                // decode; the longer trimmed text wins, and a tie keeps the first.
                if (text.trim().length() < OCR_RETRY_MIN_CHARS && (item.screenshot || isPdf(item))) {
                    String retry = recognize(BitmapDecodeManager.decodeForOcrRetry(ctx, item.uri), laneNo);
                    if (retry.trim().length() > text.trim().length()) text = retry;
                }
                String finalText = text;
                buffer.enqueue(d -> d.updateOcrResult(id, finalText));
                // Trimmed text is split on runs of whitespace, so "Hello  world\n2" gives 3 words;
                // empty text is checked first because splitting it would give one word.
                int words = finalText.trim().isEmpty() ? 0 : finalText.trim().split("\\s+").length;
                return new Outcome(true, words + " words");
            } catch (Exception error) {
                String message = errorText(error);
                buffer.enqueue(d -> {
                    d.markCoreTechFailed(id, EchoDbHelper.TECH_OCR, message);
                    d.markOcrStatus(id, EchoDbHelper.OCR_FAILED);
                });
                return new Outcome(false, message);
            }
        }

        /**
         * Throws on a null bitmap and recycles the bitmap even when the wait throws; rotation 0
         * means the decoded bitmap is used as is.
         */
        private String recognize(Bitmap bitmap, int laneNo) throws Exception {
            if (bitmap == null) throw new IllegalStateException("image decode failed");
            try {
                return Tasks.await(ModelRegistry.textRecognizer(ctx, laneNo).process(InputImage.fromBitmap(bitmap, 0)),
                        OCR_TIMEOUT_MS, TimeUnit.MILLISECONDS).getText();
            } finally {
                BitmapDecodeManager.recycle(bitmap);
            }
        }

        Outcome labels(MemoryItem item, int laneNo) {
            long id = item.id;
            db.markAnalyzeTaskProcessing(id, EchoDbHelper.TECH_VISUAL);
            db.markVisionStatus(id, EchoDbHelper.VISION_PROCESSING);
            try {
                Bitmap bitmap = BitmapDecodeManager.decodeForLabels(ctx, item.uri);
                // Thrown into the catch below so a failed decode is recorded like any engine
                // error.
                if (bitmap == null) throw new IllegalStateException("image decode failed");
                List<ImageLabel> labels;
                try {
                    labels = Tasks.await(ModelRegistry.imageLabeler(ctx, laneNo).process(InputImage.fromBitmap(bitmap, 0)),
                            LABEL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } finally {
                    BitmapDecodeManager.recycle(bitmap);
                }
                // One "label|confidence" per line, the form updateVisionResult parses.
                StringBuilder text = new StringBuilder();
                for (ImageLabel label : labels) {
                    // Locale.US keeps a dot as decimal separator, e.g. Food|0.873, whatever the
                    // device language.
                    text.append(label.getText()).append('|')
                            .append(String.format(Locale.US, "%.3f", label.getConfidence())).append('\n');
                }
                // trim removes the last newline; an image with no labels stores an empty string
                // and still counts as success.
                String labelsText = text.toString().trim();
                buffer.enqueue(d -> {
                    d.updateVisionResult(id, labelsText);
                    d.updateAnalysisComponentStatus(id, "mlkit", "done", "");
                });
                return new Outcome(true, labels.size() + " labels");
            } catch (Exception error) {
                String message = errorText(error);
                buffer.enqueue(d -> {
                    d.markCoreTechFailed(id, EchoDbHelper.TECH_VISUAL, message);
                    d.markVisionStatus(id, EchoDbHelper.VISION_FAILED);
                    d.updateAnalysisComponentStatus(id, "mlkit", "failed", message);
                });
                return new Outcome(false, message);
            }
        }

        /**
         * Three endings: not attempted becomes a skip counted as success, attempted without
         * detections becomes a failure, and otherwise the detections replace the item's previous
         * ones.
         */
        Outcome objects(MemoryItem item, int laneNo) {
            long id = item.id;
            db.markAnalyzeTaskProcessing(id, EchoDbHelper.TECH_OBJECT);
            EdgeVisionAnalyzer.EdgeVisionPass result = EdgeVisionAnalyzer.analyzeObjectsComputeOnly(ctx, item, laneNo);
            if (!result.attempted) {
                buffer.enqueue(d -> {
                    d.markCoreTechSkipped(id, EchoDbHelper.TECH_OBJECT, result.message);
                    d.updateAnalysisComponentStatus(id, "object", "missing", result.message);
                });
                return new Outcome(true, "skipped: " + result.message);
            }
            if (!result.success || result.detections == null) {
                buffer.enqueue(d -> {
                    d.markCoreTechFailed(id, EchoDbHelper.TECH_OBJECT, result.message);
                    d.updateAnalysisComponentStatus(id, "object", "failed", result.message);
                });
                return new Outcome(false, result.message);
            }
            buffer.enqueue(d -> {
                d.replaceObjectDetections(id, result.detections, result.model);
                d.updateAnalysisComponentStatus(id, "object", "done", "");
            });
            return new Outcome(true, result.resultCount + " objects");
        }

        Outcome similarity(MemoryItem item, int laneNo) {
            long id = item.id;
            db.markAnalyzeTaskProcessing(id, EchoDbHelper.TECH_EMBEDDING);
            EdgeVisionAnalyzer.EmbeddingPass result = EdgeVisionAnalyzer.embedComputeOnly(ctx, item, laneNo);
            // A null or empty vector fails, with a default message when the engine gave none.
            if (result.vector == null || result.vector.length == 0) {
                String message = result.message == null || result.message.isEmpty() ? "no embedding vector" : result.message;
                buffer.enqueue(d -> {
                    d.markCoreTechFailed(id, EchoDbHelper.TECH_EMBEDDING, message);
                    d.updateAnalysisComponentStatus(id, "embedding", "failed", message);
                });
                return new Outcome(false, message);
            }
            buffer.enqueue(d -> {
                d.upsertImageEmbedding(id, result.vector, result.provider, result.model);
                if (result.fingerprint != null) d.upsertImageFingerprint(id, result.fingerprint);
                // The fingerprint is stored only when present, and the component status tells a
                // semantic vector from a fallback one.
                d.updateAnalysisComponentStatus(id, "embedding", result.semantic ? "done_mediapipe" : "done_fallback", "");
            });
            // E.g. a 128-value vector reports 128d followed by the provider.
            return new Outcome(true, result.vector.length + "d " + result.provider);
        }

        Outcome classifier(MemoryItem item, int laneNo) {
            long id = item.id;
            db.markAnalyzeTaskProcessing(id, EchoDbHelper.TECH_CUSTOM);
            try {
                EchoCustomClassifier.Result result = EchoCustomClassifier.classify(ctx, db, item, laneNo);
                String labelsText = result.toStorageText();
                // An unsuccessful result or blank storage text is thrown so that the one catch
                // below records every classifier failure the same way.
                if (!result.success || labelsText == null || labelsText.trim().isEmpty()) {
                    throw new IllegalStateException(result.message == null || result.message.isEmpty() ? "no classifier labels" : result.message);
                }
                buffer.enqueue(d -> {
                    d.updateCustomClassifierResult(id, labelsText, EchoCustomClassifier.PROVIDER_RULES);
                    d.updateAnalysisComponentStatus(id, "custom", "done", "");
                });
                return new Outcome(true, result.labels.size() + " categories");
            } catch (Exception error) {
                String message = errorText(error);
                buffer.enqueue(d -> {
                    d.markCoreTechFailed(id, EchoDbHelper.TECH_CUSTOM, message);
                    d.updateAnalysisComponentStatus(id, "custom", "failed", message);
                });
                return new Outcome(false, message);
            }
        }
    }
}
