/*
 * Runs the main screen of a local memory-scanning app: it opens a command center and several
 * dialogs that report scan progress, and it routes user choices to pause, resume, cancel, rebuild,
 * queue or retry analysis. Database reads and analysis run on background executors, searchExecutor
 * for snapshots and queue upkeep and ocrExecutor for the in-process retry run, and every view
 * change is posted back through mainHandler. The scan dashboard polls a fresh snapshot every 900
 * ms while a scan is running or paused, and it stops when its dialog is dismissed. Methods here
 * dereference db, mainHandler and the executors without checks, so those fields must be set first.
 */
package com.dalrevex.echo;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.dalrevex.echo.analysis.AnalyzeQueueState;
import com.dalrevex.echo.analysis.RecallBudgetPlanner;
import com.dalrevex.echo.analysis.RecallProfiler;
import com.dalrevex.echo.analysis.ScanErrorRecoveryManager;
import com.dalrevex.echo.analysis.ScanProgressDashboard;
import com.dalrevex.echo.analysis.ScanProgressNotifier;
import com.dalrevex.echo.analysis.ScanSessionManager;
import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.analysis.SmartMemoryAnalyzer;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.work.EchoIndexWork;
import java.util.concurrent.ExecutorService;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by the main thread and both executors; most calls on it are made from executor
     * threads, but some retry follow-up counts run on the main thread.
     */
    private EchoDbHelper db;

    private EditText searchInput;
    private TextView statusText;
    /**
     * In this class it is used only by retryFailedAnalyze, which runs the whole analysis pass on
     * it.
     */
    private ExecutorService ocrExecutor;
    /**
     * Carries snapshot building, queue rebuilds and visual index resets, so these never block the
     * UI thread.
     */
    private ExecutorService searchExecutor;

    private View coreDrawerOverlay;

    /**
     * Every view update that starts on an executor thread is posted through this handler, and it
     * also schedules the dashboard's repeating refresh.
     */
    private Handler mainHandler;

    /**
     * When this is false during a live scan, Back opens the recall hub instead of leaving the
     * screen.
     */
    private boolean recallWorkspaceVisible = false;

    /**
     * Checked by onBackPressed so that an open FAB menu closes before any other Back behavior.
     */
    private boolean collectionFabMenuOpen = false;

    /**
     * Flipped only by toggleSearchDebug.
     */
    private boolean searchDebugEnabled = false;

    /**
     * Pending work outranks failures, so (3, 2, 1) gives "3 done • 2 pending", while (3, 0, 1)
     * gives "3 done • 1 retry". Only when all three counts are zero or below does it return
     * "standby".
     */
    private String shortState(int done, int pending, int failed) {
        if (done <= 0 && pending <= 0 && failed <= 0) return "standby";
        if (pending > 0) return done + " done • " + pending + " pending";
        if (failed > 0) return done + " done • " + failed + " retry";
        return done + " done";
    }


    /**
     * An id that is missing from the current layout is skipped without error.
     */
    private void setTextIfPresent(int id, String value) {
        TextView view = findViewById(id);
        if (view != null) view.setText(value);
    }

    /**
     * Trims the status text and caps it at 96 characters; a 120-character line becomes its first
     * 96 characters plus "…". A null view, null text or blank line falls back to the fixed running
     * message.
     */
    private String safeStatusLine() {
        if (statusText == null || statusText.getText() == null) return "Local operation running";
        String line = statusText.getText().toString().trim();
        if (line.length() > 96) line = line.substring(0, 96) + "…";
        return line.isEmpty() ? "Local operation running" : line;
    }

    /**
     * Each command dismisses this dialog before opening its target, so two dialogs are never
     * stacked. Build Memory and Deepen Recall both open the same wizard.
     */
    private void showCommandCenterFallback() {
        Dialog dialog = buildEchoDialog(R.layout.dialog_command_center);
        Button close = dialog.findViewById(R.id.cmdClose);
        if (close != null) close.setOnClickListener(v -> dialog.dismiss());
        bindCommand(dialog, R.id.cmdExploreMemories, () -> { dialog.dismiss(); showRecallSearchHub(); });
        bindCommand(dialog, R.id.cmdBuildMemory, () -> { dialog.dismiss(); showBuildMemoryWizard(); });
        bindCommand(dialog, R.id.cmdDeepenRecall, () -> { dialog.dismiss(); showBuildMemoryWizard(); });
        bindCommand(dialog, R.id.cmdAnalyzeQueue, () -> { dialog.dismiss(); showAnalyzeQueueDialog(); });
        bindCommand(dialog, R.id.cmdBuildMemoryGuide, () -> { dialog.dismiss(); showBuildMemoryGuideDialog(); });
        bindCommand(dialog, R.id.cmdIndexHealth, () -> { dialog.dismiss(); showIndexHealthDialog(); });
        bindCommand(dialog, R.id.cmdEdgeVision, () -> { dialog.dismiss(); showEdgeVisionStatusDialog(); });
        bindCommand(dialog, R.id.cmdEchoClassifier, () -> { dialog.dismiss(); showEchoClassifierStatusDialog(); });
        showDialogWithMotion(dialog, true);
    }

    /**
     * View-rooted overload: a null root, a missing view or a null action each leave the click
     * doing nothing.
     */
    private void bindCommand(View root, int viewId, Runnable action) {
        if (root == null) return;
        View view = root.findViewById(viewId);
        if (view != null) view.setOnClickListener(v -> { if (action != null) action.run(); });
    }

    /**
     * Back is handled in priority order: open drawer, open FAB menu, live scan outside the recall
     * workspace, and only then the default behavior.
     */
    @Override
    public void onBackPressed() {
        if (coreDrawerOverlay != null && coreDrawerOverlay.getVisibility() == View.VISIBLE) {
            closeCoreDrawer();
            return;
        }
        if (collectionFabMenuOpen) {
            toggleCollectionFabMenu(false, true);
            return;
        }
        // During a live scan, Back returns the user to the recall hub so the scan screen is not
        // simply left.
        if (!recallWorkspaceVisible && isScanLive()) {
            showRecallSearchHub();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Dialog overload; unlike the View overload it has no null check on the dialog, so callers
     * pass one returned by buildEchoDialog.
     */
    private void bindCommand(Dialog dialog, int viewId, Runnable action) {
        View view = dialog.findViewById(viewId);
        if (view != null) view.setOnClickListener(v -> { if (action != null) action.run(); });
    }

    /**
     * Each call flips the flag and shows a toast; the debug dialog opens only when the flag turns
     * on.
     */
    private void toggleSearchDebug() {
        searchDebugEnabled = !searchDebugEnabled;
        Toast.makeText(this, searchDebugEnabled ? "Search Debug enabled." : "Search Debug disabled.", Toast.LENGTH_SHORT).show();
        if (searchDebugEnabled) showSearchDebugDialog();
    }

    /**
     * The snapshot is read on searchExecutor, then the dialog is built on the main thread once the
     * data is ready.
     */
    private void showScanDashboardDialog() {
        searchExecutor.execute(() -> {
            ScanProgressDashboard.Snapshot snapshot = ScanProgressDashboard.from(getApplicationContext(), db);
            mainHandler.post(() -> {
                Dialog dialog = buildEchoDialog(R.layout.dialog_scan_dashboard);
                renderScanDashboardDialog(dialog, snapshot);

                // Run Now sends the user to the core drawer, which holds the pause and resume
                // controls named in runText.
                bindCommand(dialog, R.id.dashboardRunNow, () -> {
                    dialog.dismiss();
                    openCoreDrawer();
                });

                Button close = dialog.findViewById(R.id.dashboardClose);
                if (close != null) close.setOnClickListener(v -> dialog.dismiss());
                startScanDashboardLiveRefresh(dialog);
                showDialogWithMotion(dialog, true);
            });
        });
    }

    /**
     * Does nothing for a null dialog or snapshot, which lets the live refresh call it repeatedly
     * without extra checks.
     */
    private void renderScanDashboardDialog(Dialog dialog, ScanProgressDashboard.Snapshot snapshot) {
        if (dialog == null || snapshot == null) return;

        TextView titleText = dialog.findViewById(R.id.dashboardTitleText);
        TextView summaryText = dialog.findViewById(R.id.dashboardSummaryText);
        TextView etaText = dialog.findViewById(R.id.dashboardEtaText);
        TextView laneText = dialog.findViewById(R.id.dashboardLaneText);
        TextView cardsText = dialog.findViewById(R.id.dashboardCoreCardsText);
        TextView runText = dialog.findViewById(R.id.dashboardRunText);

        int sync = liveSyncPercent(snapshot);
        // Precedence is paused, then running, then "Ready" if any selected work is pending;
        // otherwise the scan counts as "Done".
        String state = snapshot.paused ? "Paused" : snapshot.running ? "Running" : snapshot.pendingSelectedTotalPublic() > 0 ? "Ready" : "Done";

        if (titleText != null) titleText.setText(snapshot.paused ? "Memory Sync Paused" : snapshot.running ? "Build Memory Running" : "Memory Sync Ready");
        if (etaText != null) etaText.setText(sync + "%\nSYNC");
        if (laneText != null) laneText.setText(SmartAnalyzeQueueController.modeTitle(snapshot.profile.requestedMode) + "\n" + snapshot.profile.targetActiveLanes + " lanes\n" + state);
        if (summaryText != null) {
            // A blank or null stage shows a waiting label, and stageTotal is floored at 1 so the
            // counter never reads "x/0".
            String stage = snapshot.stage == null || snapshot.stage.trim().isEmpty() ? "Waiting for selected Core Tech" : snapshot.stage;
            summaryText.setText(stageChip(stage) + " • " + snapshot.stageCompleted + "/" + Math.max(1, snapshot.stageTotal) + " • " + safeShort(snapshot.status, 58));
        }
        if (cardsText != null) cardsText.setText(compactDashboardCards(snapshot.cardsText()));
        if (runText != null) runText.setText("Pause and Resume are now inside the Echo Core drawer. Open the drawer anytime while the scan runs.");
    }

    /**
     * While running or paused with a nonzero stageTotal, the percent tracks the current stage: 45
     * of 120 gives 4500/120 = 37.5, which rounds to 38. In any other case it uses the notification
     * totals. The result is clamped to 0–100, and the denominator is floored at 1, so a zero total
     * yields 0%.
     */
    private int liveSyncPercent(ScanProgressDashboard.Snapshot snapshot) {
        if (snapshot == null) return 0;
        if ((snapshot.running || snapshot.paused) && snapshot.stageTotal > 0) {
            return Math.max(0, Math.min(100, Math.round((snapshot.stageCompleted * 100f) / Math.max(1, snapshot.stageTotal))));
        }
        return Math.max(0, Math.min(100, Math.round((snapshot.notificationCompleted() * 100f) / Math.max(1, snapshot.notificationTotal()))));
    }

    /**
     * Keeps at most five non-blank card lines and shortens each to 72 characters, swapping the
     * on/off markers for dots and shortening the state words. Empty input yields a two-line
     * default in which both lanes show as ready.
     */
    private String compactDashboardCards(String cards) {
        if (cards == null || cards.trim().isEmpty()) return "Text     ready\nVision   ready";
        String[] lines = cards.split("\n");
        StringBuilder out = new StringBuilder();
        int used = 0;
        for (String line : lines) {
            if (line == null || line.trim().isEmpty()) continue;
            String clean = line.replace("[ON]", "●").replace("[OFF]", "○").replace(" • running ", " • run ").replace(" • pending ", " • left ").replace(" • failed ", " • retry ");
            if (out.length() > 0) out.append('\n');
            out.append(safeShort(clean.trim(), 72));
            used++;
            if (used >= 5) break;
        }
        return out.toString();
    }

    private void startScanDashboardLiveRefresh(Dialog dialog) {
        // Refresh stops once the dialog is dismissed or the scan is no longer live.
        boolean[] alive = new boolean[]{true};
        // Single-element arrays let the lambdas change the alive flag and let the pulse runnable
        // reschedule itself.
        Runnable[] pulse = new Runnable[1];
        pulse[0] = () -> {
            // The dialog is checked both before and after the background fetch, because it can be
            // dismissed while a snapshot is loading.
            if (!alive[0] || dialog == null || !dialog.isShowing()) return;
            searchExecutor.execute(() -> {
                ScanProgressDashboard.Snapshot live = ScanProgressDashboard.from(getApplicationContext(), db);
                mainHandler.post(() -> {
                    if (!alive[0] || dialog == null || !dialog.isShowing()) return;
                    renderScanDashboardDialog(dialog, live);
                    // A new pulse is scheduled only while the scan is running or paused; after
                    // that, the last render stays on screen.
                    if (live.running || live.paused) mainHandler.postDelayed(pulse[0], 900L);
                });
            });
        };
        // Dismissing the dialog clears alive, which stops any pulse that is still pending or in
        // flight.
        dialog.setOnDismissListener(d -> alive[0] = false);
        // The first refresh waits 900 ms because the initial render has already been drawn by the
        // caller.
        mainHandler.postDelayed(pulse[0], 900L);
    }

    /**
     * The queue is rebuilt before the snapshots are taken, so the report reflects the current
     * index. The whole message is assembled off the main thread.
     */
    private void showAnalyzeQueueDialog() {
        searchExecutor.execute(() -> {
            db.rebuildAnalyzeQueue();
            AnalyzeQueueState queue = AnalyzeQueueState.from(db);
            ScanProgressDashboard.Snapshot dashboard = ScanProgressDashboard.from(getApplicationContext(), db);
            String message = dashboard.etaLine() + "\n\n" + dashboard.laneLine() + "\n\n" + dashboard.cardsText() + "\n\nQueue snapshot\n" + queue.summary() + "\n\nRecovery\n" + ScanErrorRecoveryManager.recoveryReport(getApplicationContext(), db) + "\n\nMore diagnostics are in the Core Details Vault.";
            mainHandler.post(() -> {
                Dialog dialog = buildEchoDialog(R.layout.dialog_analyze_queue);
                TextView status = dialog.findViewById(R.id.analyzeQueueStatusText);
                TextView report = dialog.findViewById(R.id.analyzeQueueReportText);
                if (status != null) status.setText("Queue control • Run, pause, resume, or retry selected work.");
                if (report != null) report.setText(message);
                bindCommand(dialog, R.id.queueDashboard, () -> { dialog.dismiss(); showScanDashboardDialog(); });
                bindCommand(dialog, R.id.queueRunNow, () -> { dialog.dismiss(); runSmartOcrScan(); });
                bindCommand(dialog, R.id.queueRetryFailed, () -> { dialog.dismiss(); retryFailedAnalyze(); });
                bindCommand(dialog, R.id.queuePause, () -> { dialog.dismiss(); pauseSmartAnalyze(); });
                bindCommand(dialog, R.id.queueResume, () -> { dialog.dismiss(); resumeSmartAnalyze(); });
                bindCommand(dialog, R.id.queueRebuild, () -> { dialog.dismiss(); rebuildAnalyzeQueueUi(); });
                bindCommand(dialog, R.id.queueRebuildVisual, () -> { dialog.dismiss(); rebuildVisualIndexUi(); });
                bindCommand(dialog, R.id.queueBackground, () -> { dialog.dismiss(); enqueueBackgroundSmartAnalyze(false); });
                bindCommand(dialog, R.id.queueCancelSession, () -> { dialog.dismiss(); cancelSmartAnalyzeSession(); });
                Button close = dialog.findViewById(R.id.queueClose);
                if (close != null) close.setOnClickListener(v -> dialog.dismiss());
                showDialogWithMotion(dialog, true);
            });
        });
    }

    /**
     * The no-argument form also reopens the queue dialog afterwards.
     */
    private void pauseSmartAnalyze() { pauseSmartAnalyze(true); }

    /**
     * Order matters here. The paused flag is set first, then the background work is cancelled,
     * then tasks left in processing are reset so they can be picked up again, and only then are
     * the session and the notification updated.
     */
    private void pauseSmartAnalyze(boolean openQueue) {
        SmartAnalyzeQueueController.setPaused(getApplicationContext(), true);
        EchoIndexWork.cancelSmartAnalyze(getApplicationContext());
        db.resetProcessingAnalyzeTasks();
        ScanSessionManager.pause(getApplicationContext(), db, "Paused by user. Completed Core Tech stays done; remaining selected work can resume later.");
        // The notification is shown with progress 0 of 1.
        ScanProgressNotifier.show(getApplicationContext(), "Echo Build Memory paused", ScanSessionManager.sessionLine(getApplicationContext(), db), 0, 1);
        setBusy(false, "Memory scan paused and saved. Current completed OCR/Labels/deep core states will not be rescanned.");
        setDrawerRunControls(false, true);
        updateCoreDrawerStatus();
        if (openQueue) showAnalyzeQueueDialog();
    }

    /**
     * The no-argument form also reopens the queue dialog afterwards.
     */
    private void resumeSmartAnalyze() { resumeSmartAnalyze(true); }

    /**
     * Resuming only clears the paused flag and restores the session; no work starts until the user
     * runs or continues, as the status message says.
     */
    private void resumeSmartAnalyze(boolean openQueue) {
        SmartAnalyzeQueueController.setPaused(getApplicationContext(), false);
        ScanSessionManager.resume(getApplicationContext(), db);
        setBusy(false, "Memory scan session resumed. Run / Continue Now to process only remaining selected work.");
        setDrawerRunControls(true, false);
        updateCoreDrawerStatus();
        if (openQueue) showAnalyzeQueueDialog();
    }

    /**
     * The destructive steps run only if the user confirms. The paused flag is cleared as well, so
     * a later run is not blocked by a stale pause.
     */
    private void cancelSmartAnalyzeSession() {
        showEchoDecisionDialog(
                "CANCEL SESSION",
                "Cancel saved Build Memory session?",
                "This stops the current saved session and clears active processing markers. Completed OCR, labels, objects, similarity, and classifier results stay done. You can start Build / Deepen Memory again later without importance-based skipping.",
                "Cancel Session",
                "Keep Session",
                () -> {
                SmartAnalyzeQueueController.setPaused(getApplicationContext(), false);
                SmartAnalyzeQueueController.setRunning(getApplicationContext(), false, "Build Memory session cancelled");
                EchoIndexWork.cancelSmartAnalyze(getApplicationContext());
                db.resetProcessingAnalyzeTasks();
                ScanSessionManager.cancel(getApplicationContext(), db);
                ScanProgressNotifier.finish(getApplicationContext(), "Build Memory session cancelled");
                setBusy(false, "Saved Build Memory session cancelled. Completed Core Tech stays done; pending work can be rebuilt later.");
                showAnalyzeQueueDialog();
                },
                null
        );
    }

    /**
     * The rebuild and its index event are written on searchExecutor; the status text and the queue
     * dialog follow on the main thread.
     */
    private void rebuildAnalyzeQueueUi() {
        searchExecutor.execute(() -> {
            db.rebuildAnalyzeQueue();
            db.recordIndexEvent("analyze_queue", "ok", "Queue rebuilt from current memory index");
            mainHandler.post(() -> {
                setBusy(false, "Memory scan queue rebuilt. Already analyzed items stay done; unselected cores stay deferred.");
                showAnalyzeQueueDialog();
            });
        });
    }

    /**
     * The rebuild asks for confirmation first. The busy state is set on the main thread before the
     * reset starts in the background.
     */
    private void rebuildVisualIndexUi() {
        showEchoDecisionDialog(
                "VISUAL INDEX",
                "Rebuild Visual Index",
                "Re-run ML Kit and local MediaPipe analysis for current images? User tags, favorites, boosts, and Not-this feedback are preserved.",
                "Rebuild",
                "Cancel",
                () -> {
                setBusy(true, "Resetting generated visual evidence...");
                searchExecutor.execute(() -> {
                    db.rebuildVisualIndex();
                    mainHandler.post(() -> {
                        setBusy(false, "Visual index reset. Run queued batch now to analyze current images.");
                        showAnalyzeQueueDialog();
                    });
                });
                },
                null
        );
    }

    /**
     * The paused flag is cleared before queuing. The budget is derived from the total item count,
     * and only its text and visual parts are handed to the background work.
     */
    private void enqueueBackgroundSmartAnalyze(boolean retryFailedOnly) {
        SmartAnalyzeQueueController.setPaused(getApplicationContext(), false);
        searchExecutor.execute(() -> {
            db.rebuildAnalyzeQueue();
            if (retryFailedOnly) db.retryFailedAnalyzeTasks();
            RecallBudgetPlanner.Budget budget = SmartAnalyzeQueueController.currentDeepenBudget(getApplicationContext(), db.totalCount());
            db.recordIndexEvent("analyze_queue", "queued", retryFailedOnly ? "Background retry failed queued" : "Background Build / Deepen Memory queued with " + budget.summary());
            EchoIndexWork.enqueueSmartAnalyze(getApplicationContext(), retryFailedOnly, budget.text, budget.visual);
            mainHandler.post(() -> setBusy(false, retryFailedOnly ? "Retry failed queued in background." : "Build / Deepen Memory queued in background with selected-core budget: " + budget.summary()));
        });
    }

    /**
     * Retries failed work in process on ocrExecutor rather than queuing it, and reports live
     * progress to statusText as it goes.
     */
    private void retryFailedAnalyze() {
        SmartAnalyzeQueueController.setPaused(getApplicationContext(), false);
        setBusy(true, "Retrying failed Core Tech lanes...");
        ocrExecutor.execute(() -> {
            // Tasks stuck in processing for more than 10 × 60 × 1000 = 600000 ms (ten minutes) are
            // reset before counting.
            db.resetProcessingAnalyzeTasks(10 * 60 * 1000L);
            // Eligible tasks are counted with a limit of 3 before failed tasks are re-flagged, and
            // a count of zero ends the run early.
            int retryable = db.retryEligibleAnalyzeTaskCount(3);
            db.retryFailedAnalyzeTasks(false);
            if (retryable <= 0) {
                String recovery = ScanErrorRecoveryManager.recoveryReport(getApplicationContext(), db);
                db.recordIndexEvent("analyze_retry", "none", "No retry-eligible failed work. " + recovery);
                mainHandler.post(() -> {
                    SmartAnalyzeQueueController.setRunning(getApplicationContext(), false, "No retry-eligible failed work");
                    setBusy(false, "No retry-eligible failed work. Some items may need review after max attempts.");
                    showAnalyzeQueueDialog();
                });
                return;
            }
            RecallBudgetPlanner.Budget retryBudget = SmartAnalyzeQueueController.currentDeepenBudget(getApplicationContext(), db.totalCount());
            RecallProfiler retryProfiler = RecallProfiler.begin(getApplicationContext(), "Retry failed Core Tech", db.totalCount());
            SmartMemoryAnalyzer.Summary summary = SmartMemoryAnalyzer.analyzePending(
                    getApplicationContext(),
                    db,
                    retryBudget,
                    true,
                    new SmartMemoryAnalyzer.ProgressCallback() {
                        @Override
                        public void onItemStart(String stage, int nextIndex, int total, MemoryItem item) {
                            mainHandler.post(() -> {
                                // The count shown is nextIndex − 1, clamped at 0, so starting item
                                // 1 of 20 reads 0/20 until that item finishes.
                                SmartAnalyzeQueueController.updateProgress(getApplicationContext(), "Retry " + stage, Math.max(0, nextIndex - 1), total);
                                updateTechnologyProgress(stage, Math.max(0, nextIndex - 1), total);
                                if (statusText != null) statusText.setText("Retry • " + liveAnalyzeStartLine(stage, nextIndex, total, item));
                            });
                        }

                        @Override
                        public void onItemResult(String stage, int completed, int total, MemoryItem item, boolean success, String summaryText) {
                            mainHandler.post(() -> {
                                updateTechnologyProgress(stage, completed, total);
                                if (statusText != null) statusText.setText("Retry • " + liveAnalyzeResultLine(stage, completed, total, item, success, summaryText));
                            });
                        }

                        @Override
                        public void onProgress(String stage, int completed, int total, int successful) {
                            mainHandler.post(() -> SmartAnalyzeQueueController.updateProgress(getApplicationContext(), "Retry " + stage, completed, total));
                        }
                    },
                    () -> Thread.currentThread().isInterrupted() || SmartAnalyzeQueueController.isPaused(getApplicationContext()),
                    retryProfiler,
                    1);
            // The profiler is finished on the worker thread, and its report allows for a null
            // summary.
            final String retryProfilerReport = retryProfiler.finish("Retry failed Core Tech finished with " + (summary == null ? "no summary" : summary.failed + " failed."));
            mainHandler.post(() -> {
                // A null summary is replaced by an empty Summary so the message logic below can
                // read its fields.
                SmartMemoryAnalyzer.Summary safeSummary = summary == null ? new SmartMemoryAnalyzer.Summary() : summary;
                String msg;
                if (safeSummary.stopped) msg = "Retry paused.";
                else if (safeSummary.didWork()) msg = "Retry finished. Failed tasks recovered: " + (safeSummary.ocrSuccessful + safeSummary.visionSuccessful + safeSummary.objectSuccessful + safeSummary.embeddingSuccessful + safeSummary.customSuccessful) + ".";
                else msg = "No retry-eligible failed analyze work found.";
                // Remaining retryable and review counts use the same limit of 3 as the earlier
                // check.
                msg += " " + db.retryEligibleAnalyzeTaskCount(3) + " retryable remain, " + db.retryExhaustedAnalyzeTaskCount(3) + " need review.";
                db.recordIndexEvent("analyze_retry", safeSummary.stopped ? "paused" : "ok", msg + " " + retryProfilerReport);
                SmartAnalyzeQueueController.setRunning(getApplicationContext(), false, msg);
                setBusy(false, msg);
                updateStats();
                // Reruns the current query with no delay so the results reflect the newly analyzed
                // items.
                scheduleSearch(searchInput.getText().toString(), 0L);
                showAnalyzeQueueDialog();
            });
        });
    }

}
