/*
 * Runs the main screen's local memory index on top of EchoDbHelper. Database reads and stats go
 * through searchExecutor, and writes and indexing go through scanExecutor; every view update is
 * posted back through mainHandler. The Build Memory flow runs in this order:
 * showBuildMemoryWizard, a media permission check, prepareBuildMemoryThenShowCoreTech (which
 * indexes MediaStore only when the database is empty), a device test, the Core Tech dialog and
 * then the pressure step. updateStats sets baseMemoryCoreReady and setBusy reads it, while
 * SmartAnalyzeQueueController preferences hold the chosen plan between steps.
 */
package com.dalrevex.echo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.dalrevex.echo.analysis.CorePressureProfile;
import com.dalrevex.echo.analysis.DeviceCapabilityReport;
import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.data.IndexHealthManager;
import com.dalrevex.echo.data.MediaStoreIndexer;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.similarity.LocalImageSimilarityEngine;
import com.dalrevex.echo.ui.EchoOrbitView;
import com.dalrevex.echo.work.EchoIndexWork;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class MainActivity extends AppCompatActivity {
    private EchoDbHelper db;
    /**
     * Executor for read-only queries such as stats and visual cluster labels; its results reach
     * views only through mainHandler.
     */
    private ExecutorService searchExecutor;
    /**
     * Executor for database writes and the MediaStore indexing pass, kept apart from
     * searchExecutor.
     */
    private ExecutorService scanExecutor;
    /**
     * Handler used to hop back to the UI thread after executor work, because views may only be
     * touched there.
     */
    private Handler mainHandler;
    private EditText searchInput;
    private TextView assistantText;
    private TextView statusText;
    private TextView statsText;
    private TextView buildMemoryButtonHint;
    private View progressBar;
    private EchoOrbitView ambientOrbit;
    private EchoOrbitView heroOrbit;
    private Button scanButton;
    private Button smartScanButton;
    private View deepenTopButton;
    private Button askAiButton;
    private Button allButton;
    private Button screenshotsButton;
    private Button collectionsButton;
    /**
     * True while the Core view is active; it keeps updateStats from overwriting assistantText and
     * keeps run controls visible in setBusy, and it is cleared when setBusy is called with busy
     * false.
     */
    private boolean coreWorkingMode = false;
    /**
     * Written in updateStats' posted runnable and read by setBusy to choose between "Explore
     * Memories" and "Build Memory"; volatile makes each write visible across threads.
     */
    private volatile boolean baseMemoryCoreReady = false;
    private boolean screenshotsOnly = false;
    /**
     * Set to true by both Build Memory entry points whenever the media permission is absent, just
     * before the rationale is shown.
     */
    private boolean pendingPermissionBuildPlan = false;

    /**
     * Mutable set of optional Core Tech choices; OCR and labels are always part of a build and so
     * have no flags. One instance is passed from dialog to dialog, so every edit carries forward.
     */
    private static class BuildMemoryPlan {
        boolean objectEnabled;
        boolean similarityEnabled;
        boolean classifierEnabled;
        boolean embeddingEnabled;
        String pressureMode = "balanced";

        /**
         * Always starts with the two required techs and appends the enabled ones in a fixed order,
         * so objects and embedding give "OCR + Labels + Objects + Deep Embedding".
         */
        String coreSummary() {
            StringBuilder out = new StringBuilder();
            out.append("OCR + Labels");
            if (objectEnabled) out.append(" + Objects");
            if (similarityEnabled) out.append(" + Similarity");
            if (classifierEnabled) out.append(" + Classifier");
            if (embeddingEnabled) out.append(" + Deep Embedding");
            return out.toString();
        }
    }

    /**
     * Returns the stored embedding for an item, or computes one from the image and persists it; an
     * item with no id (id <= 0) or no uri gets null.
     */
    private float[] ensureEmbedding(MemoryItem item) {
        if (item == null || item.id <= 0 || item.uri == null) {
            return null;
        }

        float[] existing = db.getImageEmbedding(item.id);
        // An empty stored array counts as missing, so the image is analysed again rather than an
        // empty vector being returned.
        if (existing != null && existing.length > 0) {
            return existing;
        }

        // Reads the image through the content resolver, so this call blocks the thread it runs on.
        LocalImageSimilarityEngine.SimilarityAnalysis analysis = LocalImageSimilarityEngine.analyze(
                getContentResolver(),
                item.uri
        );
        // The fingerprint and the vector are saved independently; an invalid fingerprint does not
        // stop a usable vector from being stored, and the reverse also holds.
        if (analysis.fingerprint != null && analysis.fingerprint.isValid()) {
            db.upsertImageFingerprint(item.id, analysis.fingerprint);
        }
        if (analysis.vector != null && analysis.vector.length > 0) {
            db.upsertImageEmbedding(
                    item.id,
                    analysis.vector,
                    "local-histogram",
                    "echo-color-luma-64-v1"
            );
        }
        // Returns the freshly computed vector even when it was null or empty and nothing was
        // stored, so callers must check for both.
        return analysis.vector;
    }

    private void showVisualClusters() {
        // The cluster query runs off the UI thread, and the list is shown afterwards through
        // mainHandler.
        searchExecutor.execute(() -> {
            List<String> clusters = db.visualClusterLabels(18);
            mainHandler.post(() -> {
                // With no clusters the user is told to build memory first and no dialog opens.
                if (clusters.isEmpty()) {
                    Toast.makeText(
                            this,
                            "No visual groups yet. Run Build / Deepen Memory first.",
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                String[] labels = clusters.toArray(new String[0]);
                showEchoOptionListDialog(
                        "VISUAL GROUPS",
                        "Visual groups",
                        "Choose a generated visual cluster to recall.",
                        labels,
                        index -> {
                            // Strips a trailing count suffix before searching, so "Beach (12)"
                            // becomes the query "Beach"; a label without such a suffix passes
                            // through unchanged.
                            String label = labels[index].replaceFirst("\\s+\\(\\d+\\)$", "");
                            applySmartQuery(label);
                        }
                );
            });
        });
    }

    private void editTextMemory(MemoryItem item) {
        // Pre-fills the editor with the current OCR text, or an empty string when there is none.
        showEchoTextInputDialog(
                "MEMORY EDIT",
                "Edit memory",
                "Update this local text memory. Original photos/files are not changed.",
                "Memory text",
                item.ocrText == null ? "" : item.ocrText,
                4,
                "Save",
                text -> {
                    // An empty result is rejected with a toast and nothing is written.
                    if (text.isEmpty()) {
                        Toast.makeText(this, "Memory cannot be empty.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The write runs on scanExecutor; afterwards the stats and the current search
                    // are refreshed on the UI thread, so the edit shows at once.
                    scanExecutor.execute(() -> {
                        db.updateMemoryText(item.id, text);
                        mainHandler.post(() -> {
                            statusText.setText("Memory updated locally.");
                            updateStats();
                            scheduleSearch(searchInput.getText().toString(), 0);
                        });
                    });
                }
        );
    }

    private void confirmRemoveMemory(MemoryItem item) {
        // The confirm action deletes on scanExecutor and then refreshes stats and results exactly
        // as an edit does; the null final argument gives Cancel no extra action.
        showEchoDecisionDialog(
                "MEMORY RECORD",
                "Remove from Echo?",
                "This removes only Echo's searchable record. The original photo or file is never deleted.",
                "Remove",
                "Cancel",
                () -> scanExecutor.execute(() -> {
                    db.deleteItem(item.id, true);
                    mainHandler.post(() -> {
                        statusText.setText("Removed from Echo. The original file was not changed.");
                        updateStats();
                        scheduleSearch(searchInput.getText().toString(), 0);
                    });
                }),
                null
        );
    }

    private void copyOcrText(MemoryItem item) {
        // Guards a null item and items without OCR text before touching the clipboard.
        if (item == null || !item.hasOcrText()) {
            Toast.makeText(this, "No OCR text to copy yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // getSystemService may return null, and that case gets its own toast instead of a crash.
        if (clipboard == null) {
            Toast.makeText(this, "Clipboard unavailable.", Toast.LENGTH_SHORT).show();
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("Echo OCR text", item.ocrText));
        // Sensitive memories still go to the clipboard, but the toast says that sensitive text was
        // copied.
        Toast.makeText(this, item.isSensitiveMemory()
                ? "Sensitive OCR text copied."
                : "OCR text copied.", Toast.LENGTH_SHORT).show();
    }

    private void updateStats() {
        // Every count is queried on searchExecutor, and all view changes are made in one posted
        // runnable.
        searchExecutor.execute(() -> {
            int total = db.totalCount();
            int screenshots = db.screenshotCount();
            int ocr = db.ocrReadyCount();
            db.ocrPendingCount();
            int visionReady = db.visionReadyCount();
            int notes = db.categoryCount("Note");
            int clips = db.categoryCount("Clipboard");
            int docs = db.categoryCount("Document");
            long bytes = db.totalSizeBytes();

            // A new IndexHealthManager is built on every call to take a fresh health snapshot.
            IndexHealthManager.Snapshot healthSnapshot = new IndexHealthManager(
                    MainActivity.this,
                    db
            ).snapshot();
            // Ready needs items, no pending or failed OCR or visual work, and at least one
            // completed result; for example total 50 with 40 OCR completed and all else 0 is
            // ready, while a single visualFailed makes it not ready.
            boolean readyForBase = total > 0
                    && healthSnapshot.ocrPending <= 0
                    && healthSnapshot.visualPending <= 0
                    && healthSnapshot.ocrFailed <= 0
                    && healthSnapshot.visualFailed <= 0
                    && (healthSnapshot.ocrCompleted > 0 || healthSnapshot.visualAnalyzed > 0);
            // Builds a line such as "120 memories • 30 screenshots • 80 OCR • 60 ML Kit labeled •"
            // followed by the formatted total size.
            String stats = total + " memories • " + screenshots + " screenshots • " + ocr + " OCR • "
                    + visionReady + " ML Kit labeled • " + formatSize(bytes);

            String assistant;
            // There are three assistant messages: nothing indexed, fully ready, or a per-category
            // breakdown that encourages another scan.
            if (total <= 0) {
                assistant = "Build your private memory index. Nothing leaves your phone.";
            } else if (readyForBase) {
                assistant = "Echo memory feed is ready. Search anything you remember: text, screenshots, labels, or clues.";
            } else {
                assistant = "I can remember " + total + " items: "
                        + screenshots + " screenshots, "
                        + docs + " documents, " + notes + " notes, " + clips
                        + " clipboard saves. Scan Memory improves OCR, visual labels, object signals, and search confidence.";
            }

            mainHandler.post(() -> {
                // Stored before the labels below are set, so a later setBusy call shows the same
                // button text.
                baseMemoryCoreReady = readyForBase;
                statsText.setText(stats);
                // While the Core view is working, the assistant line is left as it is so progress
                // text is not replaced.
                if (!coreWorkingMode && assistantText != null) {
                    assistantText.setText(assistant);
                }
                if (scanButton != null) {
                    scanButton.setText(readyForBase ? "Explore Memories" : "Build Memory");
                }
                if (buildMemoryButtonHint != null) {
                    buildMemoryButtonHint.setText(readyForBase
                            ? "search the memory feed"
                            : "create the local index");
                }
                // OCR shows "active" once any item has OCR text, and Labels once any item is
                // labeled; otherwise both read "standby".
                setTextIfPresent(R.id.techOcrText, "OCR\n" + (ocr > 0 ? "active" : "standby"));
                setTextIfPresent(R.id.techLabelText, "Labels\n" + (visionReady > 0 ? "active" : "standby"));
            });
        });
    }

    /**
     * Paints the All and Screenshots pills as a two-way toggle from screenshotsOnly; exactly one
     * pill gets the active background and full opacity.
     */
    private void updateFilterButtons() {
        allButton.setSelected(!screenshotsOnly);
        screenshotsButton.setSelected(screenshotsOnly);

        allButton.setAlpha(screenshotsOnly ? 0.72f : 1f);
        screenshotsButton.setAlpha(screenshotsOnly ? 1f : 0.72f);

        allButton.setBackgroundResource(screenshotsOnly
                ? R.drawable.bg_pill
                : R.drawable.bg_pill_active);
        screenshotsButton.setBackgroundResource(screenshotsOnly
                ? R.drawable.bg_pill_active
                : R.drawable.bg_pill);

        // The collections pill is always reset to its unselected look here, whatever the filter
        // state.
        if (collectionsButton != null) {
            collectionsButton.setSelected(false);
            collectionsButton.setAlpha(0.86f);
            collectionsButton.setBackgroundResource(R.drawable.bg_pill);
        }

        TextView summary = findViewById(R.id.filterSummaryText);
        if (summary != null) {
            summary.setText(screenshotsOnly
                    ? "Showing screenshots only"
                    : "Filters hidden to keep feed large");
        }
    }

    /**
     * Touches views, so it must run on the UI thread; postStatus reaches it through mainHandler.
     */
    private void setBusy(boolean busy, String status) {
        if (progressBar != null) progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (ambientOrbit != null) ambientOrbit.setAlpha(busy ? 0.38f : 0.22f);
        if (heroOrbit != null) heroOrbit.setActive(true);

        boolean queueRunning = SmartAnalyzeQueueController.isRunning(getApplicationContext());
        boolean queuePaused = SmartAnalyzeQueueController.isPaused(getApplicationContext());
        // Run controls stay visible while the analyze queue is running or paused, or while the
        // Core view is active, even after the local busy flag is cleared.
        boolean runControlsVisible = queueRunning || queuePaused || coreWorkingMode;

        if (scanButton != null) {
            // When busy, the buttons stay enabled only if run controls are visible, so the user
            // can still reach the live Core view.
            scanButton.setEnabled(!busy || runControlsVisible);
            scanButton.setText(runControlsVisible
                    ? "Back to Search"
                    : (baseMemoryCoreReady ? "Explore Memories" : "Build Memory"));
        }
        if (smartScanButton != null) {
            smartScanButton.setEnabled(!busy || runControlsVisible);
            smartScanButton.setText(runControlsVisible ? "View Core" : "Build");
            // Listeners are set again on every call, and each new one replaces the previous one.
            smartScanButton.setOnClickListener(v -> handleCoreSurfaceAction(smartScanButton));
        }
        if (deepenTopButton != null) {
            deepenTopButton.setEnabled(!busy || runControlsVisible);
            if (deepenTopButton instanceof Button) {
                ((Button) deepenTopButton).setText(runControlsVisible ? "View Core" : "Build");
            }
            deepenTopButton.setOnClickListener(v -> handleCoreSurfaceAction(deepenTopButton));
        }
        if (askAiButton != null) {
            askAiButton.setEnabled(!busy || runControlsVisible);
        }
        if (statusText != null) {
            statusText.setText(status);
        }

        setDrawerRunControls(queueRunning, queuePaused);
        setTextIfPresent(R.id.drawerRunningText,
                busy ? safeStatusLine() : "Ready • no scan running");

        // A null status is treated as an empty string, which matches no keyword.
        String lower = status == null ? "" : status.toLowerCase(Locale.US);
        // Keyword match on the status text; "Preparing Build Memory..." with busy true counts as a
        // technology stage, while "Testing phone speed..." does not unless run controls are
        // visible.
        boolean technologyStage = busy && (
                lower.contains("deepen")
                        || lower.contains("build")
                        || lower.contains("scan")
                        || lower.contains("reading")
                        || lower.contains("label")
                        || lower.contains("embedding")
                        || lower.contains("ocr")
                        || lower.contains("vision")
                        || runControlsVisible
        );

        // When busy without a technology stage, neither branch runs, so the technology indicator
        // and scan dock keep their previous state.
        if (technologyStage) {
            setTechnologyWorking(true);
            updateRunningScanDock(
                    true,
                    status,
                    currentStoredScanStage(),
                    currentStoredScanPercent()
            );
        } else if (!busy) {
            // Going idle ends Core working mode, which lets updateStats write assistantText again.
            coreWorkingMode = false;
            setTechnologyWorking(false);
            updateRunningScanDock(
                    false,
                    status,
                    currentStoredScanStage(),
                    currentStoredScanPercent()
            );
        }
    }

    /**
     * Safe to call from worker threads because everything is posted; failures get a longer toast
     * than successes.
     */
    private void postStatus(boolean success, String status) {
        mainHandler.post(() -> {
            setBusy(false, status);
            Toast.makeText(this, status, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        });
    }

    // ===== Build Memory wizard helpers =====

    private void showBuildMemoryWizard() {
        // An existing running or paused queue opens the live Core stage instead of starting a
        // second build.
        if (SmartAnalyzeQueueController.isRunning(getApplicationContext())
                || SmartAnalyzeQueueController.isPaused(getApplicationContext())) {
            openLiveCoreStage();
            return;
        }

        if (!hasMediaPermission()) {
            pendingPermissionBuildPlan = true;
            showPermissionRationale(false);
            return;
        }

        prepareBuildMemoryThenShowCoreTech();
    }

    private void prepareBuildMemoryThenShowCoreTech() {
        // Checks the permission again because this method can be entered without going through the
        // wizard.
        if (!hasMediaPermission()) {
            pendingPermissionBuildPlan = true;
            showPermissionRationale(false);
            return;
        }

        // The "build" keyword in this status makes setBusy treat it as a technology stage.
        setBusy(true, "Preparing Build Memory...");
        scanExecutor.execute(() -> {
            boolean indexedNow = false;
            try {
                // Indexing only happens when the database is empty; otherwise this worker does
                // nothing and goes straight to the device test.
                if (db != null && db.totalCount() <= 0) {
                    MediaStoreIndexer.Result result = MediaStoreIndexer.indexImages(
                            getApplicationContext(),
                            db,
                            count -> mainHandler.post(() -> statusText.setText(
                                    "Preparing memory access • " + count + " items found..."
                            ))
                    );
                    // The newest modified time is recorded before background work is scheduled, so
                    // later passes can start from it.
                    EchoIndexWork.recordSuccessfulScan(
                            getApplicationContext(),
                            result.maxModifiedSeconds
                    );
                    EchoIndexWork.schedule(getApplicationContext());
                    db.recordIndexEvent(
                            "build_memory_prepare",
                            "ok",
                            result.summaryLine() + " before wizard"
                    );
                    indexedNow = true;
                }
            } catch (Exception error) {
                // getMessage may be null, which becomes "unknown" in both the log and the status.
                String message = error.getMessage() == null ? "unknown" : error.getMessage();
                if (db != null) {
                    db.recordIndexEvent("build_memory_prepare", "failed", message);
                }
                mainHandler.post(() -> {
                    setBusy(false, "Build Memory preparation failed: " + message);
                    showBuildMemoryTechDialog(readBuildMemoryPlanFromPrefs());
                });
                return;
            }

            // Copied into an effectively final local so the posted lambda can capture it.
            boolean finalIndexedNow = indexedNow;
            mainHandler.post(() -> {
                updateStats();
                // Refreshes stats and results first so a fresh index appears behind the dialog.
                scheduleSearch(searchInput != null && searchInput.getText() != null
                        ? searchInput.getText().toString()
                        : "", 0);
                setBusy(true, finalIndexedNow
                        ? "Memory access ready. Testing phone speed..."
                        : "Testing phone speed for Build Memory estimate...");
                // The dialog opens only after the device test finishes, so its estimate can use
                // the new report.
                runDeviceTestThen(() -> showBuildMemoryTechDialog(readBuildMemoryPlanFromPrefs()));
            });
        });
    }

    /**
     * Builds a plan from the stored Core Tech selection and pressure mode, so the dialog reopens
     * with the last choices.
     */
    private BuildMemoryPlan readBuildMemoryPlanFromPrefs() {
        BuildMemoryPlan plan = new BuildMemoryPlan();
        plan.objectEnabled = SmartAnalyzeQueueController.isCoreObjectEnabled(getApplicationContext());
        plan.similarityEnabled = SmartAnalyzeQueueController.isCoreSimilarityEnabled(getApplicationContext());
        plan.classifierEnabled = SmartAnalyzeQueueController.isCoreClassifierEnabled(getApplicationContext());
        plan.embeddingEnabled = SmartAnalyzeQueueController.isCoreEmbeddingEnabled(getApplicationContext());
        plan.pressureMode = SmartAnalyzeQueueController.getCorePressureMode(getApplicationContext());
        return plan;
    }

    /**
     * A null plan is ignored; otherwise the tech flags and the pressure mode are stored with two
     * calls.
     */
    private void saveBuildMemoryPlanToPrefs(BuildMemoryPlan plan) {
        if (plan == null) {
            return;
        }
        SmartAnalyzeQueueController.setCoreTechSelection(
                getApplicationContext(),
                plan.objectEnabled,
                plan.similarityEnabled,
                plan.classifierEnabled,
                plan.embeddingEnabled
        );
        SmartAnalyzeQueueController.setCorePressureMode(getApplicationContext(), plan.pressureMode);
    }

    private void showBuildMemoryTechDialog(BuildMemoryPlan plan) {
        Dialog dialog = buildEchoDialog(R.layout.dialog_build_memory_tech);
        CheckBox ocr = dialog.findViewById(R.id.techOcrCheck);
        CheckBox labels = dialog.findViewById(R.id.techLabelsCheck);
        CheckBox object = dialog.findViewById(R.id.techObjectCheck);
        CheckBox similarity = dialog.findViewById(R.id.techSimilarityCheck);
        CheckBox classifier = dialog.findViewById(R.id.techClassifierCheck);
        CheckBox embedding = dialog.findViewById(R.id.techEmbeddingCheck);
        TextView coverage = dialog.findViewById(R.id.techCoverageText);
        TextView estimate = dialog.findViewById(R.id.techEstimateText);

        // OCR and labels are forced on and disabled, in line with the fixed "OCR + Labels" prefix
        // of every plan.
        if (ocr != null) {
            ocr.setChecked(true);
            ocr.setEnabled(false);
        }
        if (labels != null) {
            labels.setChecked(true);
            labels.setEnabled(false);
        }
        if (object != null) object.setChecked(plan.objectEnabled);
        if (similarity != null) similarity.setChecked(plan.similarityEnabled);
        if (classifier != null) classifier.setChecked(plan.classifierEnabled);
        if (embedding != null) embedding.setChecked(plan.embeddingEnabled);

        // Copies the checkbox states into the shared plan and redraws coverage and estimate; a
        // checkbox missing from the layout reads as off.
        Runnable refresh = () -> {
            plan.objectEnabled = object != null && object.isChecked();
            plan.similarityEnabled = similarity != null && similarity.isChecked();
            plan.classifierEnabled = classifier != null && classifier.isChecked();
            plan.embeddingEnabled = embedding != null && embedding.isChecked();
            if (coverage != null) coverage.setText(buildMemoryCoverageLine(plan));
            if (estimate != null) estimate.setText(buildMemoryEstimateLine(plan));
        };

        if (object != null) object.setOnCheckedChangeListener((b, checked) -> refresh.run());
        if (similarity != null) similarity.setOnCheckedChangeListener((b, checked) -> refresh.run());
        if (classifier != null) classifier.setOnCheckedChangeListener((b, checked) -> refresh.run());
        if (embedding != null) embedding.setOnCheckedChangeListener((b, checked) -> refresh.run());

        // Tapping a card flips its checkbox, which fires the change listener and so refresh;
        // locked cards only show a toast.
        bindTechCardToggle(dialog, R.id.techOcrCard, ocr, true);
        bindTechCardToggle(dialog, R.id.techLabelsCard, labels, true);
        bindTechCardToggle(dialog, R.id.techObjectCard, object, false);
        bindTechCardToggle(dialog, R.id.techSimilarityCard, similarity, false);
        bindTechCardToggle(dialog, R.id.techClassifierCard, classifier, false);
        bindTechCardToggle(dialog, R.id.techEmbeddingCard, embedding, false);

        // Run once by hand so coverage and estimate are filled before any toggle is touched.
        refresh.run();
        styleReadableActionButton(dialog.findViewById(R.id.techNextButton), true);
        styleReadableActionButton(dialog.findViewById(R.id.techDeviceTestButton), false);
        styleReadableActionButton(dialog.findViewById(R.id.techCancelButton), false);

        bindCommand(dialog, R.id.techDeviceTestButton, () -> {
            dialog.dismiss();
            // Reopens with the same plan object after the test, so unsaved selections survive.
            runDeviceTestThen(() -> showBuildMemoryTechDialog(plan));
        });
        bindCommand(dialog, R.id.techNextButton, () -> {
            // Synced again before the dialog closes, so the next step gets the final state.
            refresh.run();
            dialog.dismiss();
            showBuildMemoryPressureStep(plan);
        });
        bindCommand(dialog, R.id.techCancelButton, () -> dialog.dismiss());
        showDialogWithMotion(dialog, true);
    }

    private void bindTechCardToggle(Dialog dialog, int cardId, CheckBox checkBox, boolean locked) {
        View card = dialog.findViewById(cardId);
        if (card == null || checkBox == null) {
            return;
        }
        card.setOnClickListener(v -> {
            if (locked) {
                Toast.makeText(this, "Required Core Tech", Toast.LENGTH_SHORT).show();
                return;
            }
            checkBox.setChecked(!checkBox.isChecked());
        });
    }

    private String buildMemoryCoverageLine(BuildMemoryPlan plan) {
        int total = db == null ? 0 : db.totalCount();
        // Starts at 2 for the required OCR and labels; with three optional techs on, this gives 5,
        // and a null plan gives 2.
        int selected = 2
                + (plan != null && plan.objectEnabled ? 1 : 0)
                + (plan != null && plan.similarityEnabled ? 1 : 0)
                + (plan != null && plan.classifierEnabled ? 1 : 0)
                + (plan != null && plan.embeddingEnabled ? 1 : 0);
        return total + " memories found • " + selected + " Core Tech selected";
    }

    private String buildMemoryEstimateLine(BuildMemoryPlan plan) {
        // Clamped to at least 1 so an empty index still gets an estimate instead of a zero count.
        int total = Math.max(1, db == null ? 0 : db.totalCount());
        int images = total;
        DeviceCapabilityReport report = DeviceCapabilityReport.load(getApplicationContext());
        // Uses the device report when it is reliable, with the plan's pressure mode or the stored
        // one when the plan is null; otherwise falls back to the fixed per-item rates below.
        double seconds = report.hasReliableReport()
                ? report.estimateSeconds(total, images, plan != null && plan.objectEnabled,
                plan != null && plan.similarityEnabled,
                plan != null && plan.classifierEnabled,
                plan != null && plan.embeddingEnabled,
                plan == null ? SmartAnalyzeQueueController.getCorePressureMode(getApplicationContext()) : plan.pressureMode)
                : placeholderEstimateSeconds(total, plan);
        return "Estimate " + formatDuration(seconds) + " • "
                + (report.hasReliableReport() ? "device tested" : "quick estimate");
    }

    /**
     * Adds a second line: the report summary when one is reliable, or a pointer to the Device
     * Test.
     */
    private String buildMemoryReadyEstimateLine(BuildMemoryPlan plan) {
        DeviceCapabilityReport report = DeviceCapabilityReport.load(getApplicationContext());
        return buildMemoryEstimateLine(plan) + "\n"
                + (report.hasReliableReport()
                ? report.summaryLine()
                : "Run Device Test anytime from Memory Core Guide.");
    }

    private double placeholderEstimateSeconds(int total, BuildMemoryPlan plan) {
        // Only the base has a 20-second floor; for 100 items with objects and embedding this gives
        // max(20, 55) + 16 + 20 = 91 seconds before the pressure factor.
        double seconds = Math.max(20d, total * 0.55d);
        if (plan != null && plan.objectEnabled) seconds += total * 0.16d;
        if (plan != null && plan.similarityEnabled) seconds += total * 0.12d;
        if (plan != null && plan.classifierEnabled) seconds += total * 0.10d;
        if (plan != null && plan.embeddingEnabled) seconds += total * 0.20d;
        // Scales by the pressure profile with the current core count, using "balanced" when no
        // plan is given.
        return seconds * CorePressureProfile.estimateFactor(
                plan == null ? "balanced" : plan.pressureMode,
                Runtime.getRuntime().availableProcessors(),
                false
        );
    }

}
