/*
 * Drives the Echo main screen: recall searches and memory-graph reads run on a background executor
 * and post their results back through the main-thread handler to update the results list and
 * status text. The scan surfaces (core scan views, orbit chips, drawer pills and the running-scan
 * dock) are redrawn from two sources, the live running/paused state of SmartAnalyzeQueueController
 * and the last stage and progress it stored in the "echo_smart_analyze_queue" preferences. Stage
 * strings are reduced by stageChip to a fixed set of chip names, and every visual keys off those
 * names. The in-process coreWorkingMode flag lets a scan count as live before the queue controller
 * reports it running.
 */
package com.dalrevex.echo;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.RecallGuidanceEngine;
import com.dalrevex.echo.ui.EchoCoreScanView;
import com.dalrevex.echo.ui.EchoOrbitView;
import com.dalrevex.echo.ui.EchoSignalPulseView;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Holds view references that may be null, so every method checks each view before touching it and
 * skips the views that are absent.
 */
public class MainActivity extends AppCompatActivity {
    private EchoDbHelper db;

    /**
     * Background thread for database reads; every result it produces is handed to mainHandler
     * before any view is touched.
     */
    private ExecutorService searchExecutor;

    private Handler mainHandler;

    private EditText searchInput;

    private TextView statusText;

    private TextView recallGuidanceText;

    private TextView resultsTitle;

    private android.widget.Button scanButton;

    private View progressBar;

    private MemoryAdapter memoryAdapter;

    private EchoOrbitView ambientOrbit;

    private EchoOrbitView heroOrbit;

    private EchoCoreScanView coreScanView;

    private EchoCoreScanView liveScanMiniCore;

    private TextView coreStatusPill;

    private View coreDrawerOverlay;

    private View coreDrawerPanel;

    private View runningScanDock;

    private TextView runningScanTitle;

    private TextView runningScanSummary;

    private TextView runningScanPercent;

    /**
     * When true the recall lens is limited to screenshots; the lens menu sets it only for option
     * 1, and the search hub and applySmartQuery reset it.
     */
    private boolean screenshotsOnly = false;

    /**
     * Marks a Build / Deepen run started from this screen; isScanLive treats it as live even when
     * the queue controller reports neither running nor paused.
     */
    private boolean coreWorkingMode = false;

    /**
     * Volatile so a write made on another thread is seen by handlePrimaryMemoryAction on the main
     * thread, where it chooses between the search hub and the build wizard.
     */
    private volatile boolean baseMemoryCoreReady = false;

    /**
     * Ignores a null item or a missing executor or database; otherwise it loads up to 80 related
     * memories off the main thread and shows an explanatory message instead of an empty list.
     */
    private void showRelatedMemories(MemoryItem item) {
        if (item != null && searchExecutor != null && db != null) {
            setBusy(true, "Finding related memories...");
            searchExecutor.execute(() -> {
                List<MemoryItem> related = db.relatedMemoriesForItem(item.id, 80);
                // Views may only change on the main thread, so busy state, titles and the list are
                // all updated inside this posted block.
                mainHandler.post(() -> {
                    setBusy(false, "Related memories ready.");
                    showRecallWorkspace(true);
                    if (resultsTitle != null) {
                        resultsTitle.setText("Related to " + safeShort(item.displayName, 32));
                    }
                    if (recallGuidanceText != null) {
                        recallGuidanceText.setText("Memory Graph related recall • shared collections, fingerprints, source, and local evidence");
                    }
                    if (statusText != null) {
                        statusText.setText("Related memories from the local Memory Graph.");
                    }
                    if (memoryAdapter != null) {
                        if (related != null && !related.isEmpty()) {
                            memoryAdapter.submitList(related);
                        } else {
                            memoryAdapter.showMessage("No related memories yet. Build / Deepen Memory can add OCR, labels, and Similar Core fingerprints.");
                        }
                    }
                });
            });
            return;
        }
    }

    /**
     * Builds the graph report text on the executor, then opens it in a report dialog whose last
     * argument is the share title.
     */
    private void showMemoryGraphReport() {
        setBusy(true, "Reading Memory Graph...");
        searchExecutor.execute(() -> {
            String report = db.memoryGraphReport();
            mainHandler.post(() -> {
                setBusy(false, "Memory Graph report ready.");
                showReportDialog("MEMORY GRAPH", "Auto Collections", "Collection actions, refresh state, related-memory edges, receipts, documents, screenshots, code errors, private signals, and similar photos.", report, "Share Echo Memory Graph");
            });
        });
    }

    private void applySmartQuery(String query) {
        applySmartQuery(query, true);
    }

    /**
     * A null query becomes an empty search; the cursor is moved to the end of the inserted text so
     * further typing appends to the query.
     */
    private void applySmartQuery(String query, boolean resetSourceFilter) {
        String safe = query == null ? "" : query;
        if (searchInput != null) {
            searchInput.setText(safe);
            searchInput.setSelection(searchInput.getText() == null ? 0 : searchInput.getText().length());
        }
        // The lens menu passes false for its screenshot option so the screenshotsOnly flag it just
        // set survives this call.
        if (resetSourceFilter) {
            screenshotsOnly = false;
        }
        updateFilterButtons();
        showRecallWorkspace(true);
        scheduleSearch(safe, 0L);
    }

    private void showCoreControlMode(boolean open) {
        if (open) {
            openCoreDrawer();
        } else {
            closeCoreDrawer();
        }
    }

    /**
     * The label is lowercased with Locale.US so matching does not depend on the device locale. A
     * non-TextView source yields an empty label, leaving only isScanLive to decide; a button
     * reading "View Core" opens the live stage even when no scan is running.
     */
    private void handleCoreSurfaceAction(View source) {
        String label = "";
        if (source instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) source).getText();
            label = text == null ? "" : text.toString().toLowerCase(Locale.US);
        }
        boolean explicitViewCore = label.contains("view") && label.contains("core");
        if (explicitViewCore || isScanLive()) {
            openLiveCoreStage();
        } else {
            showBuildMemoryWizard();
        }
    }

    /**
     * With the queue neither running nor paused, a ready base core goes to search and an unready
     * one to the build wizard. While a scan runs or is paused it always goes to search and
     * refreshes the dock from the stored stage and percent.
     */
    private void handlePrimaryMemoryAction() {
        if (!SmartAnalyzeQueueController.isRunning(getApplicationContext())
                && !SmartAnalyzeQueueController.isPaused(getApplicationContext())) {
            if (baseMemoryCoreReady) {
                showRecallSearchHub();
            } else {
                showBuildMemoryWizard();
            }
        } else {
            showRecallSearchHub();
            updateRunningScanDock(true, safeStatusLine(), currentStoredScanStage(), currentStoredScanPercent());
        }
    }

    /**
     * Always clears the screenshot filter. A blank field runs an empty search; otherwise the
     * current text is searched again as typed, without trimming.
     */
    private void showRecallSearchHub() {
        showRecallWorkspace(true);
        screenshotsOnly = false;
        updateFilterButtons();
        if (searchInput != null) {
            searchInput.requestFocus();
            if (searchInput.getText() == null || searchInput.getText().toString().trim().isEmpty()) {
                scheduleSearch("", 0L);
            } else {
                scheduleSearch(searchInput.getText().toString(), 0L);
            }
        } else {
            scheduleSearch("", 0L);
        }
        if (statusText != null) {
            statusText.setText("Explore your Echo memory feed.");
        }
    }

    /**
     * Option 12 toggles search debugging and returns without changing filters or the query. Option
     * 1 turns on screenshotsOnly and keeps it by not resetting the source filter, and every other
     * option clears it.
     */
    private void showFilterMenu() {
        String[] options = RecallGuidanceEngine.lensOptions();
        showEchoOptionListDialog("RECALL LENS", "Echo Lens", "Choose the kind of memory you want Echo to surface. Scanning rules are unchanged.", options, index -> {
            if (index == 12) {
                toggleSearchDebug();
                return;
            }
            screenshotsOnly = index == 1;
            updateFilterButtons();
            applySmartQuery(RecallGuidanceEngine.queryForLensIndex(index), index != 1);
        });
    }

    private void attachTapFeedback(View view) {
        if (view == null) {
            return;
        }
        view.setSoundEffectsEnabled(true);
    }

    private void showDialogWithMotion(android.app.Dialog dialog) {
        showDialogWithMotion(dialog, false);
    }

    /**
     * Widens the dialog to full width with centered gravity and a strong dim behind it before
     * showing it; a dialog without a window is shown unchanged.
     */
    private void showDialogWithMotion(android.app.Dialog dialog, boolean wide) {
        if (dialog == null) {
            return;
        }
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = android.view.Gravity.CENTER;
            params.dimAmount = 0.78f;
            window.setAttributes(params);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
    }

    /**
     * Clamps the input before deriving the percent: total 0 becomes 1, and completed is held in
     * 0..total. For example, completed 3 of total 8 gives 3 * 100 / 8 = 37.5, rounded to 38, shown
     * as "Text Sync 38% • 3/8" for an OCR stage.
     */
    private void updateTechnologyProgress(String stage, int completed, int total) {
        String safeStage = stage == null ? "Core Tech" : stage;
        int safeTotal = Math.max(1, total);
        int safeDone = Math.max(0, Math.min(completed, safeTotal));
        int percent = Math.max(0, Math.min(100, Math.round((safeDone * 100f) / safeTotal)));
        String line = stageChip(safeStage) + " Sync " + percent + "% • " + safeDone + "/" + safeTotal;
        setTextIfPresent(R.id.drawerRunningTitle, "SYNCING");
        setTextIfPresent(R.id.drawerRunningText, line);
        setTextIfPresent(R.id.drawerHealthIcon, "SYNC");
        setTextIfPresent(R.id.drawerHealthTitle, percent + "%");
        setTextIfPresent(R.id.drawerHealthSummary, stageChip(safeStage));
        updateDrawerCoreProgressPill(safeStage, percent);
        // Pause and resume buttons follow the controller's stored paused state, while running is
        // forced true because a progress update means work is happening.
        setDrawerRunControls(true, SmartAnalyzeQueueController.isPaused(getApplicationContext()));
        updateCoreScanVisual(safeStage, percent, true);
        updateRunningScanDock(true, line, safeStage, percent);
        if (coreStatusPill != null) {
            coreStatusPill.setText("SYNC " + percent + "%");
        }
    }

    /**
     * Matches substrings in a fixed order and the first match wins, so "Saving OCR" maps to
     * "Text", not "Saving". Every returned chip name maps back to itself, so passing an existing
     * chip through again is harmless.
     */
    private String stageChip(String stage) {
        String clean = stage == null ? "" : stage.toLowerCase(Locale.US);
        if (clean.contains("ocr") || clean.contains("text")) return "Text";
        if (clean.contains("label") || clean.contains("vision")) return "Vision";
        if (clean.contains("object")) return "Objects";
        if (clean.contains("embed") || clean.contains("similar")) return "Similar";
        if (clean.contains("class") || clean.contains("category") || clean.contains("cat")) return "Category";
        if (clean.contains("commit") || clean.contains("db/fts") || clean.contains("saving") || clean.contains("save")) return "Saving";
        if (clean.contains("lane")) return "Lanes";
        return "Core";
    }

    /**
     * Only OCR/text, label/vision, object, embed/similar and class stages have a drawer pill;
     * saving, lane and core stages leave every pill unchanged. Unlike stageChip, "category" alone
     * does not match the classifier pill.
     */
    private void updateDrawerCoreProgressPill(String stage, int percent) {
        String clean = stage == null ? "" : stage.toLowerCase(Locale.US);
        int pillId = 0;
        int statusId = 0;
        if (clean.contains("ocr") || clean.contains("text")) {
            pillId = R.id.drawerOcrProgress;
            statusId = R.id.drawerOcrStatus;
        } else if (clean.contains("label") || clean.contains("vision")) {
            pillId = R.id.drawerLabelProgress;
            statusId = R.id.drawerLabelStatus;
        } else if (clean.contains("object")) {
            pillId = R.id.drawerObjectProgress;
            statusId = R.id.drawerObjectStatus;
        } else if (clean.contains("embed") || clean.contains("similar")) {
            pillId = R.id.drawerEmbedderProgress;
            statusId = R.id.drawerEmbedderStatus;
        } else if (clean.contains("class")) {
            pillId = R.id.drawerClassifierProgress;
            statusId = R.id.drawerClassifierStatus;
        }
        // A zero id means no stage matched, so no view lookup is attempted.
        if (pillId != 0) {
            android.widget.TextView pill = findViewById(pillId);
            if (pill != null) {
                pill.setVisibility(View.VISIBLE);
                pill.setText(percent + "%");
            }
        }
        if (statusId != 0) {
            setTextIfPresent(statusId, "SYNC");
        }
    }

    /**
     * Also hides the training pill, which updateDrawerCoreProgressPill never shows.
     */
    private void hideDrawerProgressPills() {
        int[] ids = new int[]{
                R.id.drawerOcrProgress,
                R.id.drawerLabelProgress,
                R.id.drawerObjectProgress,
                R.id.drawerEmbedderProgress,
                R.id.drawerClassifierProgress,
                R.id.drawerTrainingProgress
        };
        for (int id : ids) {
            View progressPill = findViewById(id);
            if (progressPill != null) {
                progressPill.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A paused scan shows resume and hides pause. Running and unpaused shows pause only. Neither
     * hides the whole control row.
     */
    private void setDrawerRunControls(boolean running, boolean paused) {
        View controls = findViewById(R.id.drawerRunControls);
        View pause = findViewById(R.id.drawerPauseButton);
        View resume = findViewById(R.id.drawerResumeButton);
        boolean active = running || paused;
        if (controls != null) {
            controls.setVisibility(active ? View.VISIBLE : View.GONE);
        }
        if (pause != null) {
            pause.setVisibility(running && !paused ? View.VISIBLE : View.GONE);
        }
        if (resume != null) {
            resume.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Counters are clamped to at least 1, so a null stage with index 0 of total 0 reads "Analyzing
     * • 1/1 • memory".
     */
    private String liveAnalyzeStartLine(String stage, int nextIndex, int total, MemoryItem item) {
        String name = item == null ? "memory" : safeShort(item.displayName, 42);
        return (stage == null ? "Analyzing" : stage) + " • " + Math.max(1, nextIndex) + "/" + Math.max(1, total) + " • " + name;
    }

    /**
     * Completed may be 0 but total is at least 1. The summary is appended, cut to 56 characters,
     * only when it is not blank.
     */
    private String liveAnalyzeResultLine(String stage, int completed, int total, MemoryItem item, boolean success, String summaryText) {
        String name = item == null ? "memory" : safeShort(item.displayName, 36);
        String result = success ? "done" : "needs retry";
        String extra = (summaryText == null || summaryText.trim().isEmpty()) ? "" : " • " + safeShort(summaryText, 56);
        return (stage == null ? "Analyzed" : stage) + " • " + Math.max(0, completed) + "/" + Math.max(1, total) + " • " + name + " • " + result + extra;
    }

    /**
     * Hides the recall workspace so the core stage is visible, and sets coreWorkingMode so
     * isScanLive reports live before the controller does. The visual and dock use the stored stage
     * and percent, not the line passed in.
     */
    private void showDeepenWorkingMode(String line) {
        coreWorkingMode = true;
        showRecallWorkspace(false);
        setTechnologyWorking(true);
        String safeLine = line == null ? "Build / Deepen Memory running…" : line;
        if (statusText != null) {
            statusText.setText(safeLine);
        }
        updateCoreScanVisual(currentStoredScanStage(), currentStoredScanPercent(), true);
        updateRunningScanDock(true, safeLine, currentStoredScanStage(), currentStoredScanPercent());
        setTextIfPresent(R.id.drawerRunningText, safeStatusLine());
        if (coreStatusPill != null) {
            coreStatusPill.setText("RUNNING");
        }
    }

    /**
     * Limits below 8 are raised to 8. Longer text keeps limit - 1 characters plus an ellipsis, so
     * "Receipt from the corner shop" with max 10 becomes "Receipt f…", exactly 10 characters.
     */
    private String safeShort(String value, int max) {
        String safe = value == null ? "" : value.trim().replace('\n', ' ');
        int limit = Math.max(8, max);
        return safe.length() <= limit ? safe : safe.substring(0, Math.max(0, limit - 1)) + "…";
    }

    /**
     * Converts dp to pixels, with density 1 when resources are unavailable; 16 at density 2.75
     * gives 44.
     */
    private int dp(int value) {
        float density = getResources() == null ? 1f : getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Used when the drawer opens so the animated core and orbit views stop drawing behind it. The
     * progress bar is toggled only when it is the pulse view.
     */
    private void setCoreStageAnimationsSuspended(boolean suspended) {
        if (coreScanView != null) {
            coreScanView.setAnimationsSuspended(suspended);
        }
        if (liveScanMiniCore != null) {
            liveScanMiniCore.setAnimationsSuspended(suspended);
        }
        if (ambientOrbit != null) {
            ambientOrbit.setAnimationsSuspended(suspended);
        }
        if (heroOrbit != null) {
            heroOrbit.setAnimationsSuspended(suspended);
        }
        if (progressBar instanceof EchoSignalPulseView) {
            ((EchoSignalPulseView) progressBar).setActive(!suspended);
        }
    }

    /**
     * The hero orbit is activated in both modes; only the ambient orbit's opacity and the pill
     * text reflect working. The core visual stays live if a queued scan is still running or
     * paused.
     */
    private void setTechnologyWorking(boolean working) {
        coreWorkingMode = working;
        if (heroOrbit != null) {
            heroOrbit.setActive(true);
        }
        if (ambientOrbit != null) {
            ambientOrbit.setAlpha(working ? 0.42f : 0.22f);
        }
        if (coreStatusPill != null) {
            coreStatusPill.setText(working ? "RUNNING" : "LOCAL");
        }
        updateCoreScanVisual(currentStoredScanStage(), currentStoredScanPercent(), working || isScanLive());
    }

    /**
     * The scan button now reads "Back to Search", and status text and pill both follow the
     * controller's paused flag.
     */
    private void openLiveCoreStage() {
        showRecallWorkspace(false);
        updateCoreScanVisual(currentStoredScanStage(), currentStoredScanPercent(), true);
        if (statusText != null) {
            statusText.setText(SmartAnalyzeQueueController.isPaused(getApplicationContext())
                    ? "Echo Core paused • open drawer controls or go back to Search."
                    : "Echo Core scanning • tap Back to Search anytime.");
        }
        if (scanButton != null) {
            scanButton.setText("Back to Search");
        }
        if (coreStatusPill != null) {
            coreStatusPill.setText(SmartAnalyzeQueueController.isPaused(getApplicationContext()) ? "PAUSED" : "RUNNING");
        }
    }

    /**
     * Combines the controller's persisted state with the in-process coreWorkingMode flag, so
     * either source makes the scan count as live.
     */
    private boolean isScanLive() {
        return SmartAnalyzeQueueController.isRunning(getApplicationContext())
                || SmartAnalyzeQueueController.isPaused(getApplicationContext()) || coreWorkingMode;
    }

    /**
     * No total stored, or a total of 0 or less, gives 0. Otherwise the ratio is clamped to 0..100,
     * so 5 completed of 3 reads 100, not 167.
     */
    private int currentStoredScanPercent() {
        SharedPreferences prefs = getSharedPreferences("echo_smart_analyze_queue", MODE_PRIVATE);
        int completed = prefs.getInt("last_completed", 0);
        int total = prefs.getInt("last_total", 0);
        if (total <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(100, Math.round((completed * 100f) / Math.max(1, total))));
    }

    /**
     * A blank stored stage falls back to the status line, and the result always passes through
     * stageChip, so callers get a chip name.
     */
    private String currentStoredScanStage() {
        String stage = getSharedPreferences("echo_smart_analyze_queue", MODE_PRIVATE).getString("last_stage", "");
        if (stage == null || stage.trim().isEmpty()) {
            stage = safeStatusLine();
        }
        return stageChip(stage);
    }

    /**
     * Running means live and not paused, so a paused scan shows its percent without motion. Index,
     * OCR and label chips are always powered, while object, semantic and classifier chips follow
     * the controller's toggles.
     */
    private void updateCoreScanVisual(String stage, int percent, boolean live) {
        boolean objectOn = SmartAnalyzeQueueController.isCoreObjectEnabled(getApplicationContext());
        boolean semanticOn = SmartAnalyzeQueueController.isAnySemanticCoreEnabled(getApplicationContext());
        boolean classifierOn = SmartAnalyzeQueueController.isCoreClassifierEnabled(getApplicationContext());
        boolean paused = SmartAnalyzeQueueController.isPaused(getApplicationContext());
        boolean running = live && !paused;
        int safePercent = Math.max(0, Math.min(100, percent));
        String chip = (stage == null || stage.trim().isEmpty()) ? "Core" : stageChip(stage);
        String pressureMode = SmartAnalyzeQueueController.getCorePressureMode(getApplicationContext());
        if (coreScanView != null) {
            coreScanView.setPressureMode(pressureMode);
            coreScanView.setCoreStates(true, true, true, objectOn, semanticOn, classifierOn, true);
            coreScanView.setScanState(running, paused, safePercent, chip);
        }
        if (liveScanMiniCore != null) {
            liveScanMiniCore.setPressureMode(pressureMode);
            liveScanMiniCore.setCoreStates(true, true, true, objectOn, semanticOn, classifierOn, true);
            liveScanMiniCore.setScanState(running, paused, safePercent, chip);
        }
        // A chip is highlighted only while live and its name equals the current stage chip; the
        // Saving and Lanes chips highlight no card.
        applyOrbitTechPowerState(R.id.orbitIndexCard, true, live && "Core".equals(chip));
        applyOrbitTechPowerState(R.id.orbitOcrCard, true, live && "Text".equals(chip));
        applyOrbitTechPowerState(R.id.orbitLabelCard, true, live && "Vision".equals(chip));
        applyOrbitTechPowerState(R.id.orbitObjectCard, objectOn, live && "Objects".equals(chip));
        applyOrbitTechPowerState(R.id.orbitEmbedCard, semanticOn, live && "Similar".equals(chip));
        applyOrbitTechPowerState(R.id.orbitClassifierCard, classifierOn, live && "Category".equals(chip));
    }

    /**
     * Unpowered wins over active, so a disabled technology stays dimmed at 0.46 even during its
     * stage. Active cards are fully opaque and idle powered cards sit at 0.82.
     */
    private void applyOrbitTechPowerState(int cardId, boolean powered, boolean active) {
        View card = findViewById(cardId);
        if (card == null) {
            return;
        }
        if (!powered) {
            card.setBackgroundResource(R.drawable.bg_tech_orbit_chip_inactive);
            card.setAlpha(0.46f);
        } else if (active) {
            card.setBackgroundResource(R.drawable.bg_tech_orbit_chip_active);
            card.setAlpha(1f);
        } else {
            card.setBackgroundResource(R.drawable.bg_tech_orbit_chip);
            card.setAlpha(0.82f);
        }
    }

    /**
     * The dock shows when the caller says live or the controller is running or paused, and is
     * hidden with an early return otherwise.
     */
    private void updateRunningScanDock(boolean live, String line, String stage, int percent) {
        if (runningScanDock == null) {
            return;
        }
        boolean show = live || SmartAnalyzeQueueController.isRunning(getApplicationContext())
                || SmartAnalyzeQueueController.isPaused(getApplicationContext());
        runningScanDock.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return;
        }
        boolean paused = SmartAnalyzeQueueController.isPaused(getApplicationContext());
        int safePercent = Math.max(0, Math.min(100, percent));
        // A blank stage falls back to the stored stage chip, so the summary never lacks a chip.
        String chip = (stage == null || stage.trim().isEmpty()) ? currentStoredScanStage() : stageChip(stage);
        if (liveScanMiniCore != null) {
            boolean objectOn = SmartAnalyzeQueueController.isCoreObjectEnabled(getApplicationContext());
            boolean semanticOn = SmartAnalyzeQueueController.isAnySemanticCoreEnabled(getApplicationContext());
            boolean classifierOn = SmartAnalyzeQueueController.isCoreClassifierEnabled(getApplicationContext());
            liveScanMiniCore.setPressureMode(SmartAnalyzeQueueController.getCorePressureMode(getApplicationContext()));
            liveScanMiniCore.setCoreStates(true, true, true, objectOn, semanticOn, classifierOn, true);
            // Unlike updateCoreScanVisual, the mini core here is marked running whenever not
            // paused, without consulting live.
            liveScanMiniCore.setScanState(!paused, paused, safePercent, chip);
        }
        if (runningScanTitle != null) {
            runningScanTitle.setText(paused ? "ECHO CORE PAUSED" : "ECHO CORE SCANNING");
        }
        if (runningScanSummary != null) {
            String safeLine = (line == null || line.trim().isEmpty()) ? safeStatusLine() : line;
            // Gives lines like "Text • 38% • " followed by the status cut to 72 characters; a
            // blank line falls back to the status line.
            runningScanSummary.setText(chip + " • " + safePercent + "% • " + safeShort(safeLine, 72));
        }
        if (runningScanPercent != null) {
            runningScanPercent.setText(safePercent + "%\nVIEW");
        }
    }

    private void showToolsMenu() {
        openCoreDrawer();
    }

    /**
     * Without both drawer views, the command-center fallback opens instead. Otherwise it closes
     * the collection menu and suspends stage animations before the drawer appears over them.
     */
    private void openCoreDrawer() {
        if (coreDrawerOverlay == null || coreDrawerPanel == null) {
            showCommandCenterFallback();
            return;
        }
        toggleCollectionFabMenu(false, false);
        setCoreStageAnimationsSuspended(true);
        updateCoreDrawerStatus();
        coreDrawerOverlay.setVisibility(View.VISIBLE);
        coreDrawerOverlay.setAlpha(0f);
        // Fall back to a 360dp estimate when the panel has not been laid out yet.
        float drawerWidth = coreDrawerPanel.getWidth() > 0
                ? coreDrawerPanel.getWidth()
                : getResources().getDisplayMetrics().density * 360f;
        // Starts the panel one panel width plus 24 pixels off the left edge so its edge is fully
        // hidden. It then slides to 0 over 220 ms while the overlay fades in from alpha 0 over 140
        // ms.
        coreDrawerPanel.setTranslationX(-drawerWidth - 24f);
        coreDrawerOverlay.animate().alpha(1f).setDuration(140L).start();
        coreDrawerPanel.animate().translationX(0f).setDuration(220L).setInterpolator(new DecelerateInterpolator()).start();
    }
}
