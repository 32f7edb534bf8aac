/*
 * Runs the memory-core side drawer: it binds the drawer commands, slides the drawer shut, switches
 * the optional object, similar and category cores on or off, sets the pressure mode and repaints
 * the drawer from an index snapshot. A refresh takes two hops. updateCoreDrawerStatus reads an
 * IndexHealthManager snapshot and the SmartAnalyzeQueueController preferences on searchExecutor,
 * then posts every view and Toast change through mainHandler. Commands that change core selection
 * or pressure mode end by calling updateCoreDrawerStatus, which calls applyCorePressureVisuals, so
 * the drawer always mirrors the stored preferences, the snapshot and coreWorkingMode.
 */
package com.dalrevex.echo;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.data.IndexHealthManager;
import com.dalrevex.echo.ui.EchoCoreScanView;
import java.util.concurrent.ExecutorService;

public class MainActivity extends AppCompatActivity {

    /**
     * Runs the snapshot and preference reads for the drawer off the thread that touches views; the
     * drawer refresh and the core toggles both use it.
     */
    private ExecutorService searchExecutor;
    private Handler mainHandler;
    /**
     * Every method that needs a snapshot returns early while this is null, so nothing is queued
     * before it is set.
     */
    private EchoDbHelper db;

    /**
     * Drawer and scan views are each null-checked before use, so a layout without one of them just
     * skips that part of the repaint.
     */
    private View coreDrawerOverlay;
    private View coreDrawerPanel;
    private TextView coreStatusPill;
    private EchoCoreScanView coreScanView;
    private EchoCoreScanView liveScanMiniCore;

    /**
     * When true, the running line shows safeStatusLine() and the scan visual shows stored scan
     * progress even if the queue is neither running nor paused; it starts false.
     */
    private boolean coreWorkingMode = false;

    private void closeCoreDrawer() {
        // The guard makes a call on a hidden or absent drawer do nothing, so commands can call
        // this without checking first.
        if (coreDrawerOverlay == null || coreDrawerOverlay.getVisibility() != View.VISIBLE) return;
        if (coreDrawerPanel != null) {
            // Before layout the panel width is 0, so a 360dp width scaled by display density is
            // used to make sure the slide still moves it off screen.
            float width = coreDrawerPanel.getWidth() > 0 ? coreDrawerPanel.getWidth()
                    : 360f * getResources().getDisplayMetrics().density;
            // The extra 24 px pushes the panel fully past the left edge, so no shadow or border
            // stays visible.
            coreDrawerPanel.animate().translationX(-width - 24f).setDuration(160).start();
        }
        // The overlay fade (170 ms) outlasts the panel slide (160 ms), so the panel is gone before
        // the overlay is hidden.
        coreDrawerOverlay.animate().alpha(0f).setDuration(170).withEndAction(() -> {
            coreDrawerOverlay.setVisibility(View.GONE);
            // Resetting the translation after hiding means the panel sits at its laid-out position
            // the next time the overlay is shown.
            if (coreDrawerPanel != null) coreDrawerPanel.setTranslationX(0f);
            setCoreStageAnimationsSuspended(false);
        }).start();
    }

    /**
     * Commands that open another screen close the drawer first. Pause, resume and the optional
     * core cards leave it open, so their result shows in the drawer itself.
     */
    private void bindCoreDrawerCommands() {
        View root = findViewById(R.id.main);
        bindCommand(root, R.id.cmdExploreMemories, () -> { closeCoreDrawer(); showRecallSearchHub(); });
        bindCommand(root, R.id.cmdBuildMemory, () -> { closeCoreDrawer(); showBuildMemoryWizard(); });
        bindCommand(root, R.id.cmdScanSelectedCores, () -> { closeCoreDrawer(); showBuildMemoryTechDialog(readBuildMemoryPlanFromPrefs()); });
        bindCommand(root, R.id.cmdDeepenRecall, () -> { closeCoreDrawer(); showBuildMemoryWizard(); });
        bindCommand(root, R.id.cmdRebuildVisual, () -> { closeCoreDrawer(); rebuildVisualIndexUi(); });
        bindCommand(root, R.id.cmdAnalyzeQueue, () -> { closeCoreDrawer(); showAnalyzeQueueDialog(); });
        bindCommand(root, R.id.drawerPauseButton, () -> pauseSmartAnalyze(false));
        bindCommand(root, R.id.drawerResumeButton, () -> resumeSmartAnalyze(false));
        bindCommand(root, R.id.cmdCorePressure, () -> { closeCoreDrawer(); showCorePressureDialog(); });
        bindCommand(root, R.id.cmdBuildMemoryGuide, () -> { closeCoreDrawer(); showBuildMemoryGuideDialog(); });
        bindCommand(root, R.id.cmdIndexHealth, () -> { closeCoreDrawer(); showIndexHealthDialog(); });
        bindCommand(root, R.id.cmdSearchDebug, () -> { closeCoreDrawer(); toggleSearchDebug(); });
        bindCommand(root, R.id.cmdEdgeVision, () -> { closeCoreDrawer(); showEdgeVisionStatusDialog(); });
        bindCommand(root, R.id.cmdEchoClassifier, () -> { closeCoreDrawer(); showEchoClassifierStatusDialog(); });
        bindCommand(root, R.id.cmdSaveNote, () -> { closeCoreDrawer(); showSaveNoteDialog(); });
        bindCommand(root, R.id.cmdSaveClipboard, () -> { closeCoreDrawer(); saveClipboardAsMemory(); });
        bindCommand(root, R.id.cmdImport, () -> { closeCoreDrawer(); startImportFile(); });
        bindCommand(root, R.id.cmdFolders, () -> { closeCoreDrawer(); showFolderPicker(); });
        bindCommand(root, R.id.cmdPrivacy, () -> { closeCoreDrawer(); showPrivacyDialog(); });
        bindCommand(root, R.id.cmdFeedback, () -> { closeCoreDrawer(); shareFeedbackPrompt(); });
        bindCommand(root, R.id.cmdDiagnostics, () -> { closeCoreDrawer(); shareDiagnosticsReport(); });
        // The text and vision cores can't be switched; their cards only explain that, matching the
        // fixed true power state given to them in applyCorePressureVisuals.
        bindCommand(root, R.id.drawerOcrCard, () -> Toast.makeText(this, "Text Core is required and always powered.", Toast.LENGTH_SHORT).show());
        bindCommand(root, R.id.drawerLabelCard, () -> Toast.makeText(this, "Vision Core is required and always powered.", Toast.LENGTH_SHORT).show());
        bindCommand(root, R.id.drawerObjectCard, () -> toggleDrawerCoreTech("object"));
        bindCommand(root, R.id.drawerEmbedderCard, () -> toggleDrawerCoreTech("similar"));
        bindCommand(root, R.id.drawerClassifierCard, () -> toggleDrawerCoreTech("classifier"));
        bindCommand(root, R.id.drawerHealthCard, () -> { closeCoreDrawer(); showIndexHealthDialog(); });
    }

    /**
     * Uses a three-way rule per core: off turns on, on with stored results stays on, and on with
     * no results turns off. For example, an enabled object core with objectCompleted 0 and
     * objectMissing 3 counts 3 results and stays powered. An unknown key leaves all three flags as
     * read but still writes them back.
     */
    private void toggleDrawerCoreTech(String which) {
        if (db == null || which == null) return;
        searchExecutor.execute(() -> {
            // The snapshot is built on the executor thread because it reads the database; the
            // result is only used in this lambda.
            IndexHealthManager.Snapshot snapshot = new IndexHealthManager(this, db).snapshot();
            boolean objectEnabled = SmartAnalyzeQueueController.isCoreObjectEnabled(getApplicationContext());
            boolean semanticEnabled = SmartAnalyzeQueueController.isAnySemanticCoreEnabled(getApplicationContext());
            boolean classifierEnabled = SmartAnalyzeQueueController.isCoreClassifierEnabled(getApplicationContext());
            String message;
            // A core that already has scan results stays powered; otherwise the tap toggles it.
            if ("object".equals(which)) {
                // Items with no detected object count as scanned, the same sum the drawer status
                // uses for this core.
                int already = snapshot.objectCompleted + snapshot.objectMissing;
                if (!objectEnabled) {
                    objectEnabled = true;
                    message = "Object Core powered on. Tap Scan to confirm.";
                } else if (already > 0) {
                    message = "Object Core already scanned. It stays powered.";
                } else {
                    objectEnabled = false;
                    message = "Object Core powered off.";
                }
            } else if ("similar".equals(which)) {
                int already = snapshot.embeddingsCompleted;
                if (!semanticEnabled) {
                    semanticEnabled = true;
                    message = "Similar Core powered on. Tap Scan to confirm.";
                } else if (already > 0) {
                    message = "Similar Core already scanned. It stays powered.";
                } else {
                    semanticEnabled = false;
                    message = "Similar Core powered off.";
                }
            } else if ("classifier".equals(which)) {
                int already = snapshot.classifierCompleted + snapshot.classifierFallback;
                if (!classifierEnabled) {
                    classifierEnabled = true;
                    message = "Category Core powered on. Tap Scan to confirm.";
                } else if (already > 0) {
                    message = "Category Core already scanned. It stays powered.";
                } else {
                    classifierEnabled = false;
                    message = "Category Core powered off.";
                }
            } else {
                message = "Core Tech unchanged.";
            }
            // The new selection is stored before the UI hop, so the refresh below reads the
            // updated flags.
            SmartAnalyzeQueueController.setCoreTechSelection(getApplicationContext(), objectEnabled, semanticEnabled, classifierEnabled, semanticEnabled);
            // A lambda can capture only an effectively final local, so message, set in several
            // branches, is copied here.
            String finalMessage = message;
            mainHandler.post(() -> {
                updateCoreDrawerStatus();
                Toast.makeText(this, finalMessage, Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Maps the stored pressure mode to drawable sets. "apex" and "turbo" have their own; "quiet"
     * changes only the tech grid and scan stage; any other value, including "balanced", uses the
     * base drawables. The health and pressure cards always get the same glass background.
     */
    private void applyCorePressureVisuals() {
        View panel = findViewById(R.id.coreDrawerPanel);
        View heroCard = findViewById(R.id.drawerHeroCard);
        View techGrid = findViewById(R.id.drawerTechGrid);
        View pressureCard = findViewById(R.id.cmdCorePressure);
        View healthCard = findViewById(R.id.drawerHealthCard);
        View runningConsole = findViewById(R.id.drawerRunningConsole);
        View scanStage = findViewById(R.id.coreOrbitStage);
        String mode = SmartAnalyzeQueueController.getCorePressureMode(getApplicationContext());
        boolean apex = "apex".equals(mode);
        boolean turbo = "turbo".equals(mode);
        boolean quiet = "quiet".equals(mode);

        if (panel != null) {
            panel.setBackgroundResource(apex ? R.drawable.bg_memory_core_drawer_apex
                    : turbo ? R.drawable.bg_memory_core_drawer_turbo : R.drawable.bg_memory_core_drawer);
        }
        if (heroCard != null) {
            heroCard.setBackgroundResource(apex ? R.drawable.bg_drawer_hero_core_apex
                    : turbo ? R.drawable.bg_drawer_hero_core_turbo : R.drawable.bg_drawer_hero_core);
        }
        if (techGrid != null) {
            techGrid.setBackgroundResource(apex ? R.drawable.bg_core_reactor_panel_apex
                    : turbo ? R.drawable.bg_core_reactor_panel_turbo
                    : quiet ? R.drawable.bg_core_matrix_board_quiet : R.drawable.bg_core_reactor_panel);
        }
        if (healthCard != null) {
            healthCard.setBackgroundResource(R.drawable.bg_drawer_stat_glass);
        }
        if (runningConsole != null) {
            runningConsole.setBackgroundResource(apex ? R.drawable.bg_drawer_live_strip_apex
                    : turbo ? R.drawable.bg_drawer_live_strip_turbo : R.drawable.bg_drawer_live_strip);
        }
        if (pressureCard != null) {
            pressureCard.setBackgroundResource(R.drawable.bg_drawer_stat_glass);
        }
        if (scanStage != null) {
            scanStage.setBackgroundResource(apex ? R.drawable.bg_core_scan_stage_apex
                    : turbo ? R.drawable.bg_core_scan_stage_turbo
                    : quiet ? R.drawable.bg_core_scan_stage_quiet : R.drawable.bg_core_scan_stage_balanced);
        }
        // Both scan views get the raw mode string, so their animation matches the drawer
        // backgrounds.
        if (coreScanView != null) coreScanView.setPressureMode(mode);
        if (liveScanMiniCore != null) liveScanMiniCore.setPressureMode(mode);
        applyCoreTechPowerState(R.id.drawerOcrCard, true, mode);
        applyCoreTechPowerState(R.id.drawerLabelCard, true, mode);
        applyCoreTechPowerState(R.id.drawerObjectCard, SmartAnalyzeQueueController.isCoreObjectEnabled(getApplicationContext()), mode);
        applyCoreTechPowerState(R.id.drawerEmbedderCard, SmartAnalyzeQueueController.isAnySemanticCoreEnabled(getApplicationContext()), mode);
        applyCoreTechPowerState(R.id.drawerClassifierCard, SmartAnalyzeQueueController.isCoreClassifierEnabled(getApplicationContext()), mode);
        // The training card is always shown as powered, like the text and vision cards.
        applyCoreTechPowerState(R.id.drawerTrainingCard, true, mode);
    }

    /**
     * A disabled card gets the inactive background and 0.46 alpha whatever the mode. An enabled
     * card resets alpha to 1 so a card dimmed earlier comes back fully opaque; quiet and balanced
     * share the base node drawable.
     */
    private void applyCoreTechPowerState(int cardId, boolean enabled, String mode) {
        View card = findViewById(cardId);
        if (card == null) return;
        if (!enabled) {
            card.setBackgroundResource(R.drawable.bg_core_matrix_node_inactive);
            card.setAlpha(0.46f);
            return;
        }
        card.setAlpha(1f);
        if ("apex".equals(mode)) {
            card.setBackgroundResource(R.drawable.bg_core_matrix_node_apex);
        } else if ("turbo".equals(mode)) {
            card.setBackgroundResource(R.drawable.bg_core_matrix_node_turbo);
        } else {
            card.setBackgroundResource(R.drawable.bg_core_matrix_node);
        }
    }

    /**
     * Any value other than the three named modes, including "balanced" and null, reads as
     * "Balance".
     */
    private String currentPressureLabel(String mode) {
        if ("apex".equals(mode)) return "Apex Recall";
        if ("turbo".equals(mode)) return "Turbo Recall";
        if ("quiet".equals(mode)) return "Quiet";
        return "Balance";
    }

    /**
     * Each mode button stores the mode, dismisses the dialog and refreshes the drawer so the new
     * visuals appear at once.
     */
    private void showCorePressureDialog() {
        Dialog dialog = buildEchoDialog(R.layout.dialog_core_pressure);
        TextView report = dialog.findViewById(R.id.pressureReportText);
        if (report != null) {
            String mode = SmartAnalyzeQueueController.getCorePressureMode(getApplicationContext());
            report.setText(currentPressureLabel(mode) + " • current mode");
        }
        bindCommand(dialog, R.id.pressureBalanced, () -> {
            SmartAnalyzeQueueController.setCorePressureMode(getApplicationContext(), "balanced");
            dialog.dismiss();
            updateCoreDrawerStatus();
            Toast.makeText(this, "Core Pressure set to Balanced.", Toast.LENGTH_SHORT).show();
        });
        bindCommand(dialog, R.id.pressureTurbo, () -> {
            SmartAnalyzeQueueController.setCorePressureMode(getApplicationContext(), "turbo");
            dialog.dismiss();
            updateCoreDrawerStatus();
            Toast.makeText(this, "Turbo Recall enabled. Selected cores get faster lanes while safe.", Toast.LENGTH_LONG).show();
        });
        bindCommand(dialog, R.id.pressureApex, () -> {
            // setCorePressureMode returns whether apex was accepted; that flag only picks the
            // Toast text, while the drawer refresh shows whatever mode was stored.
            boolean allowed = SmartAnalyzeQueueController.setCorePressureMode(getApplicationContext(), "apex");
            dialog.dismiss();
            updateCoreDrawerStatus();
            Toast.makeText(this, allowed
                    ? "Apex Recall enabled. Premium max safe lanes are open for testing."
                    : "Apex Recall is premium-locked. Turbo was selected instead.", Toast.LENGTH_LONG).show();
        });
        // The dialog is dismissed before the queue dialog opens so the two are never stacked.
        bindCommand(dialog, R.id.pressureOpenQueue, () -> {
            dialog.dismiss();
            showAnalyzeQueueDialog();
        });
        Button close = dialog.findViewById(R.id.pressureClose);
        if (close != null) close.setOnClickListener(v -> dialog.dismiss());
        showDialogWithMotion(dialog, true);
    }

    /**
     * Database and preference reads run on searchExecutor, then all view updates are posted
     * through mainHandler. Running and paused are read inside the posted block, so they reflect
     * the moment of painting, not the moment of the snapshot.
     */
    private void updateCoreDrawerStatus() {
        if (db == null) return;
        searchExecutor.execute(() -> {
            IndexHealthManager.Snapshot snapshot = new IndexHealthManager(this, db).snapshot();
            // Healthy needs at least one memory and zero failures across OCR, visual, object and
            // previews; with no memories the pill shows STANDBY instead.
            boolean healthy = snapshot.totalMemories > 0
                    && snapshot.ocrFailed == 0 && snapshot.visualFailed == 0
                    && snapshot.objectFailed == 0 && snapshot.failedPreviews == 0;
            int healthPercent = drawerIndexHealthPercent(snapshot);
            String mode = SmartAnalyzeQueueController.getCorePressureMode(getApplicationContext());
            boolean objectCoreEnabled = SmartAnalyzeQueueController.isCoreObjectEnabled(getApplicationContext());
            boolean semanticCoreEnabled = SmartAnalyzeQueueController.isAnySemanticCoreEnabled(getApplicationContext());
            boolean classifierCoreEnabled = SmartAnalyzeQueueController.isCoreClassifierEnabled(getApplicationContext());
            mainHandler.post(() -> {
                // With no memories the title is forced to "0%"; otherwise, for example, 64 gives
                // "64%".
                setTextIfPresent(R.id.drawerHealthTitle, snapshot.totalMemories == 0 ? "0%" : healthPercent + "%");
                setTextIfPresent(R.id.drawerHealthSummary, snapshot.totalMemories <= 0 ? "not built" : healthPercent >= 100 ? "complete" : "building");
                // READY is checked first, so a fully built index never shows INDEX or SYNC.
                setTextIfPresent(R.id.drawerHealthIcon, healthPercent >= 100 ? "READY" : snapshot.totalMemories <= 0 ? "INDEX" : "SYNC");
                setTextIfPresent(R.id.drawerOcrStatus, drawerCoreState(true, snapshot.ocrCompleted, snapshot.ocrPending, snapshot.ocrFailed, "READY"));
                setTextIfPresent(R.id.drawerLabelStatus, drawerCoreState(true, snapshot.visualAnalyzed, snapshot.visualPending, snapshot.visualFailed, "READY"));
                // Optional cores pass 0 pending, so they show RETRY, READY, ON or OFF but never
                // WORKING.
                setTextIfPresent(R.id.drawerEmbedderStatus, drawerCoreState(semanticCoreEnabled, snapshot.embeddingsCompleted, 0, snapshot.embeddingFailed, "READY"));
                setTextIfPresent(R.id.drawerObjectStatus, drawerCoreState(objectCoreEnabled, snapshot.objectCompleted + snapshot.objectMissing, 0, snapshot.objectFailed, "READY"));
                setTextIfPresent(R.id.drawerClassifierStatus, drawerCoreState(classifierCoreEnabled, snapshot.classifierCompleted + snapshot.classifierFallback, 0, snapshot.classifierFailed, "READY"));
                setTextIfPresent(R.id.drawerTrainingStatus, snapshot.userTags + snapshot.favorites > 0 ? "ON" : "READY");
                boolean running = SmartAnalyzeQueueController.isRunning(getApplicationContext());
                boolean paused = SmartAnalyzeQueueController.isPaused(getApplicationContext());
                setTextIfPresent(R.id.drawerRunningTitle, paused ? "PAUSED" : running ? "SYNCING" : "CORE STATE");
                // Priority: the working-mode status line, then the pause prompt, then a full
                // index, then a hint to scan powered cores, then the default prompt.
                setTextIfPresent(R.id.drawerRunningText, coreWorkingMode
                        ? safeStatusLine()
                        : paused ? "Paused • tap Resume"
                        : healthPercent >= 100 ? "Ready to explore"
                        : (objectCoreEnabled || semanticCoreEnabled || classifierCoreEnabled)
                        ? "Tap Scan to finish powered cores"
                        : "Choose a Core or Scan");
                setDrawerRunControls(running, paused);
                if (!running && !paused) {
                    hideDrawerProgressPills();
                }
                View scanSelected = findViewById(R.id.cmdScanSelectedCores);
                // The scan button shows only when at least one optional core is powered and the
                // queue is idle, since scanning then has work to do.
                if (scanSelected != null) scanSelected.setVisibility((objectCoreEnabled || semanticCoreEnabled || classifierCoreEnabled) && !running && !paused ? View.VISIBLE : View.GONE);
                setTextIfPresent(R.id.drawerPressureTitle, SmartAnalyzeQueueController.modeTitle(mode));
                setTextIfPresent(R.id.drawerPressureSummary, "Current mode");
                setTextIfPresent(R.id.drawerPressureCode, SmartAnalyzeQueueController.modeShortCode(mode));
                applyCorePressureVisuals();
                String activeStage = currentStoredScanStage();
                // While a scan is live the stored scan progress is shown; otherwise the index health.
                boolean activeVisible = running || paused || coreWorkingMode;
                // While a scan is live or coreWorkingMode is set, the stored scan percent drives
                // the visual; otherwise the index health percent does.
                int activePercent = activeVisible ? currentStoredScanPercent() : healthPercent;
                updateCoreScanVisual(activeStage, activePercent, activeVisible);
                updateRunningScanDock(activeVisible, paused
                        ? "Paused • tap View Core to resume controls"
                        : safeStatusLine(), activeStage, activePercent);
                setTextIfPresent(R.id.techOcrText, "OCR\n" + shortState(snapshot.ocrCompleted, snapshot.ocrPending, snapshot.ocrFailed));
                setTextIfPresent(R.id.techLabelText, "Labels\n" + shortState(snapshot.visualLabelsCompleted, snapshot.visualPending, snapshot.visualFailed));
                setTextIfPresent(R.id.techObjectText, "Objects\n" + (objectCoreEnabled ? shortState(snapshot.objectCompleted + snapshot.objectMissing, 0, snapshot.objectFailed) : "off"));
                setTextIfPresent(R.id.techEmbedText, "Similar\n" + (semanticCoreEnabled ? shortState(snapshot.embeddingsCompleted, 0, snapshot.embeddingFailed) : "off"));
                setTextIfPresent(R.id.techClassifierText, "Classify\n" + (classifierCoreEnabled ? shortState(snapshot.classifierCompleted + snapshot.classifierFallback, 0, snapshot.classifierFailed) : "off"));
                if (coreStatusPill != null) coreStatusPill.setText(healthy ? "HEALTHY" : snapshot.totalMemories == 0 ? "STANDBY" : "LOCAL");
            });
        });
    }

    // Weighted completion over the text core, the vision core and every powered optional core.
    private int drawerIndexHealthPercent(IndexHealthManager.Snapshot snapshot) {
        if (snapshot == null || snapshot.totalMemories <= 0) return 0;
        int totalUnits = 0;
        int completedUnits = 0;
        // Taking the larger of the memory count and the OCR counter sum means OCR rows beyond
        // totalMemories still count.
        int ocrTotal = Math.max(snapshot.totalMemories, snapshot.ocrCompleted + snapshot.ocrPending + snapshot.ocrFailed);
        totalUnits += Math.max(1, ocrTotal);
        completedUnits += Math.min(ocrTotal, Math.max(0, snapshot.ocrCompleted));
        // With no images, the vision and optional cores add nothing, so health rests on OCR alone.
        int imageTotal = Math.max(snapshot.photosIndexed, snapshot.visualAnalyzed + snapshot.visualPending + snapshot.visualFailed);
        if (imageTotal > 0) {
            totalUnits += imageTotal;
            completedUnits += Math.min(imageTotal, Math.max(0, snapshot.visualAnalyzed));
        }
        if (SmartAnalyzeQueueController.isCoreObjectEnabled(getApplicationContext()) && imageTotal > 0) {
            totalUnits += imageTotal;
            completedUnits += Math.min(imageTotal, Math.max(0, snapshot.objectCompleted + snapshot.objectMissing));
        }
        if (SmartAnalyzeQueueController.isAnySemanticCoreEnabled(getApplicationContext()) && imageTotal > 0) {
            totalUnits += imageTotal;
            completedUnits += Math.min(imageTotal, Math.max(0, snapshot.embeddingsCompleted));
        }
        if (SmartAnalyzeQueueController.isCoreClassifierEnabled(getApplicationContext()) && imageTotal > 0) {
            totalUnits += imageTotal;
            completedUnits += Math.min(imageTotal, Math.max(0, snapshot.classifierCompleted + snapshot.classifierFallback));
        }
        if (totalUnits <= 0) return 0;
        // Because each completed part is capped at its total, the ratio can't pass 100; the final
        // clamp also bounds it to 0..100.
        int percent = Math.round((completedUnits * 100f) / totalUnits);
        return Math.max(0, Math.min(100, percent));
    }

    /**
     * Order matters: all zero gives "standby", any pending gives "working" even with failures,
     * failures with nothing done give "retry", else "ready". For example, (5, 0, 2) gives "ready".
     */
    private String stateText(int done, int pending, int failed) {
        if (done <= 0 && pending <= 0 && failed <= 0) return "standby";
        if (pending > 0) return "working";
        if (failed > 0 && done <= 0) return "retry";
        return "ready";
    }

    /**
     * Unlike stateText, failure with nothing done is checked before pending, so (0, 3, 1) gives
     * RETRY rather than WORKING. A powered core with all counts zero gives ON, and an unpowered
     * one always gives OFF.
     */
    private String drawerCoreState(boolean selected, int done, int pending, int failed, String readyLabel) {
        if (!selected) return "OFF";
        if (failed > 0 && done <= 0) return "RETRY";
        if (pending > 0) return "WORKING";
        if (done > 0) return readyLabel;
        return "ON";
    }

}
