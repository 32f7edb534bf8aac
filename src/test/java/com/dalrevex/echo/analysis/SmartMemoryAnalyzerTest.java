/*
 * Robolectric tests that write small one-colour PNGs, insert them as items, rebuild the analyze
 * queue and run SmartMemoryAnalyzer.analyzePending once. Each test then checks the returned
 * Summary and the database rows. The cases are labels, embeddings and classifications being
 * filled; an OCR failure recorded with its attempts; the stop signal ending a pass; a retry taking
 * only failed tasks; and a background pass yielding to a manual run. A fresh EchoDbHelper is
 * opened before each test and closed after it.
 */
package com.dalrevex.echo.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import com.dalrevex.echo.Screen;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One analyze pass over a Robolectric database of generated images, as Build Memory runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartMemoryAnalyzerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private EchoDbHelper db;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // As at process start: ML Kit's InputImage needs its context.
        MlKitContext.initializeIfNeeded(app);
        db = new EchoDbHelper(app);
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Each image gets mediaId 100 + i and a dateAdded one second apart, so the rows differ and
     * keep their insertion order by id.
     */
    private void addImages(int... colors) throws Exception {
        List<MemoryItem> items = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            File file = temp.newFile("photo_" + i + ".png");
            Screen.writePng(file, colors[i]);
            MemoryItem item = new MemoryItem();
            item.mediaId = String.valueOf(100 + i);
            item.uri = Uri.fromFile(file).toString();
            item.displayName = file.getName();
            item.bucketName = "Camera";
            item.mimeType = "image/png";
            item.sizeBytes = file.length();
            item.dateAdded = 1_700_000_000L + i;
            item.dateModified = item.dateAdded;
            item.sourceType = "Camera";
            items.add(item);
        }
        db.upsertItems(items);
        // The queue is rebuilt after the upsert, so every inserted item has tasks pending before
        // the pass.
        db.rebuildAnalyzeQueue();
    }

    /**
     * Returns the first column of each row as a string, in the query's order.
     */
    private List<String> column(String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    @Test
    public void aPassFillsLabelsSimilarityAndClassifierResults() throws Exception {
        SmartAnalyzeQueueController.setCoreTechSelection(app, false, true, true, false);
        addImages(Color.rgb(30, 160, 60), Color.rgb(20, 60, 220));
        List<String> progress = new ArrayList<>();
        // The progress callback records "stage completed/total" strings, and the stop check always
        // answers false, so the pass runs to its end.
        SmartMemoryAnalyzer.Summary summary = SmartMemoryAnalyzer.analyzePending(app, db,
                new RecallBudgetPlanner.Budget(0, 10, 0, 10, 10), false,
                (stage, completed, total, successful) -> progress.add(stage + " " + completed + "/" + total),
                () -> false, null, 1);

        assertEquals(2, summary.visionSuccessful);
        assertEquals(2, summary.embeddingSuccessful);
        assertEquals(2, summary.customSuccessful);
        assertEquals(0, summary.failed);
        assertTrue(summary.didWork());
        assertTrue(progress.toString(), progress.contains("Labels 2/2") && progress.contains("Classifier 2/2"));
        // The labeler's real result on real pixels reaches the index.
        assertEquals(List.of("green", "blue"), column("SELECT visual_tags FROM items ORDER BY id"));
        // No MediaPipe model ships, so similarity falls back to Echo's local embedding.
        assertEquals(List.of("local-histogram", "local-histogram"), column("SELECT provider FROM image_embeddings"));
        assertEquals(2, column("SELECT DISTINCT item_id FROM echo_classifications").size());
        // After the pass every non-OCR task is done, so this query returns no rows.
        assertEquals(List.of(), column("SELECT task_type FROM analyze_queue WHERE task_type <> 'ocr' AND state <> 'done'"));
    }

    @Test
    public void anOcrFailureIsRecordedAsAFailedTaskWithItsAttempt() throws Exception {
        addImages(Color.WHITE);
        SmartMemoryAnalyzer.Summary summary = SmartMemoryAnalyzer.analyzePending(app, db,
                new RecallBudgetPlanner.Budget(5, 0, 0, 0, 0), false, null, () -> false, null, 1);

        // The white image counts as an OCR completion and as a failure, but not as an OCR success.
        assertEquals(1, summary.ocrCompleted);
        assertEquals(0, summary.ocrSuccessful);
        assertEquals(1, summary.failed);
        // State and attempts are joined into one string, so a single row is checked in one
        // comparison.
        assertEquals(List.of("failed 2"), column("SELECT state || ' ' || attempts FROM analyze_queue WHERE task_type = 'ocr'"));
        assertEquals(List.of("failed"), column("SELECT ocr_status FROM items"));
    }

    @Test
    public void theStopSignalEndsThePassAndLeavesUnstartedTasksPending() throws Exception {
        addImages(Color.RED, Color.GREEN, Color.BLUE);
        AtomicInteger polls = new AtomicInteger();
        SmartMemoryAnalyzer.Summary summary = SmartMemoryAnalyzer.analyzePending(app, db,
                new RecallBudgetPlanner.Budget(0, 10, 0, 0, 0), false, null,
                () -> polls.incrementAndGet() > 1, null, 1);

        assertTrue(summary.stopped);
        assertEquals(1, summary.visionCompleted);
        // ORDER BY state sorts "done" before "pending", which fixes the expected list's order.
        assertEquals(List.of("done", "pending", "pending"),
                column("SELECT state FROM analyze_queue WHERE task_type = 'visual' ORDER BY state"));
    }

    @Test
    public void retryFailedOnlyTakesJustTheFailedTasks() throws Exception {
        addImages(Color.RED, Color.GREEN, Color.BLUE);
        long failedId = Long.parseLong(column("SELECT id FROM items ORDER BY id LIMIT 1").get(0));
        // Marking the task processing and then failed puts the first item's visual task in the
        // failed state that a retry run picks up.
        db.markAnalyzeTaskProcessing(failedId, EchoDbHelper.TECH_VISUAL);
        db.markCoreTechFailed(failedId, EchoDbHelper.TECH_VISUAL, "decode failed");

        SmartMemoryAnalyzer.Summary summary = SmartMemoryAnalyzer.analyzePending(app, db,
                new RecallBudgetPlanner.Budget(0, 10, 0, 0, 0), true, null, () -> false, null, 1);

        assertEquals(1, summary.visionCompleted);
        assertEquals(1, summary.visionSuccessful);
        assertFalse(summary.stopped);
        // Only the retried item's task has left pending, now done, and the other two were never
        // started.
        assertEquals(List.of("done " + failedId),
                column("SELECT state || ' ' || item_id FROM analyze_queue WHERE task_type = 'visual' AND state <> 'pending'"));
    }

    @Test
    public void theBackgroundPassYieldsToAManualRun() throws Exception {
        addImages(Color.RED);
        SmartAnalyzeQueueController.beginManualRun(app, "Running Build / Deepen Memory");
        // Because the manual run has begun, this background pass stops before doing any work, and
        // the single image's two queued tasks stay pending.
        SmartMemoryAnalyzer.Summary summary = SmartMemoryAnalyzer.analyzePending(app, db, 12, 20, null, () -> false);

        assertTrue(summary.stopped);
        assertFalse(summary.didWork());
        assertEquals(List.of("pending", "pending"), column("SELECT state FROM analyze_queue"));
    }
}
