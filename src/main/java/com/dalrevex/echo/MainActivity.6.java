/*
 * Main screen activity that runs the manual "Build / Deepen Memory" scan, opens saved memories and
 * builds the app's styled dialogs. A scan starts on the UI thread, which checks the queue
 * controller, starts a run id, session and profiler, and then hands a pass loop to ocrExecutor.
 * Each worker pass rebuilds the analyze queue in db, analyzes pending items and merges the counts.
 * Progress goes back through mainHandler to the status views and the notification. Dialogs all
 * come from buildEchoDialog, which gives every button the readable primary or secondary style.
 */
package com.dalrevex.echo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.dalrevex.echo.analysis.AnalyzeQueueState;
import com.dalrevex.echo.analysis.CorePressureProfile;
import com.dalrevex.echo.analysis.RecallBudgetPlanner;
import com.dalrevex.echo.analysis.RecallProfiler;
import com.dalrevex.echo.analysis.ScanProgressNotifier;
import com.dalrevex.echo.analysis.ScanSessionManager;
import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.analysis.SmartMemoryAnalyzer;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.work.EchoIndexWork;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public class MainActivity extends AppCompatActivity {

    /**
     * Callback for showEchoTextInputDialog; it receives the trimmed field text, or an empty string
     * when the layout has no input field.
     */
    private interface EchoTextSubmit {
        void submit(String value);
    }

    /**
     * Used from both the UI thread and the ocrExecutor worker during a scan, so every scan step
     * goes through this one helper.
     */
    private EchoDbHelper db;
    /**
     * Every scan callback and the final result go through this handler, so views are only touched
     * on the main thread.
     */
    private Handler mainHandler;
    /**
     * Runs the whole pass loop of runSmartOcrScan off the UI thread.
     */
    private ExecutorService ocrExecutor;
    private EditText searchInput;
    /**
     * Null-checked before each scan status update, so a missing status view only drops that text.
     */
    private TextView statusText;

    /**
     * Starts or resumes a manual deep scan. If a manual run is already active, it shows the
     * dashboard instead of starting a second run. If the queue is paused, it asks to resume and
     * then calls itself again. The budget, pass limit, pressure profile and run id are all fixed
     * here, before the worker starts, and every later check and progress update uses that run id.
     */
    private void runSmartOcrScan() {
        if (SmartAnalyzeQueueController.isManualRunActive(getApplicationContext())) {
            showScanDashboardDialog(); return;
        }
        if (SmartAnalyzeQueueController.isPaused(getApplicationContext())) {
            // The positive action resumes first, so the re-entered call gets past the paused check
            // and starts the run.
            showEchoDecisionDialog("BUILD / DEEPEN MEMORY", "Build / Deepen Memory is paused", "Resume the queue first, then Echo can continue adaptive OCR, visual labels, objects, similarity, and classifier lanes without redoing completed work.", "Resume", "Keep paused", () -> { resumeSmartAnalyze(); runSmartOcrScan(); }, null);
            return;
        }
        String mode = SmartAnalyzeQueueController.getCorePressureMode(getApplicationContext());
        String modeTitle = SmartAnalyzeQueueController.modeTitle(mode);
        // Clamped so a negative count from the helper can't reach the budget planner or the
        // profiler.
        int memoryCount = Math.max(0, db.totalCount());
        RecallBudgetPlanner.Budget budget = SmartAnalyzeQueueController.currentDeepenBudget(getApplicationContext(), memoryCount);
        int maxPasses = SmartAnalyzeQueueController.currentDeepenMaxPasses(getApplicationContext());
        // Scheduled smart analysis is cancelled before the manual run id is created.
        EchoIndexWork.cancelSmartAnalyze(getApplicationContext());
        String runId = SmartAnalyzeQueueController.beginManualRun(getApplicationContext(), "Running " + modeTitle + " Build / Deepen Memory");
        ScanSessionManager.startOrResume(getApplicationContext(), db, runId, "Running " + modeTitle + " with " + SmartAnalyzeQueueController.selectedCoreTechSummary(getApplicationContext()));
        RecallProfiler profiler = RecallProfiler.begin(getApplicationContext(), modeTitle + " • " + runId, memoryCount);
        showDeepenWorkingMode("Build / Deepen Memory • " + modeTitle + " • " + budget.summary());
        // Resolved once and made final, so every callback and the notification use the same lane
        // profile for the whole run.
        final CorePressureProfile.Snapshot activeProfile = CorePressureProfile.resolve(getApplicationContext());
        setBusy(true, "Build / Deepen Memory is running full coverage for selected Core Tech: " + SmartAnalyzeQueueController.selectedCoreTechSummary(getApplicationContext()) + " • " + budget.summary() + ". " + activeProfile.compact() + ". Core Pressure controls lanes only.");
        // Shared by all progress posts for the notification throttle; starting at 0 means the
        // first progress update is always shown.
        final AtomicLong lastNotifyMs = new AtomicLong(0L);
        // The total is floored at 1, so an empty library still gives a valid progress maximum.
        ScanProgressNotifier.show(getApplicationContext(), "Echo Deep Scan", modeTitle + " starting • " + activeProfile.compact() + " • " + SmartAnalyzeQueueController.selectedCoreTechSummary(getApplicationContext()), 0, Math.max(1, memoryCount));
        ocrExecutor.execute(() -> {
            SmartMemoryAnalyzer.Summary total = new SmartMemoryAnalyzer.Summary();
            int passes = 0;
            // Every check runs before each pass. For example, with maxPasses 3 and a queue that
            // never empties and keeps doing work, exactly three passes run. Thermal state is
            // checked only here, between passes, because the analyzer's stop supplier below does
            // not include it.
            while (!Thread.currentThread().isInterrupted() && !SmartAnalyzeQueueController.shouldStopRun(getApplicationContext(), runId) && !SmartAnalyzeQueueController.isPaused(getApplicationContext()) && !SmartAnalyzeQueueController.shouldStopForThermal(getApplicationContext()) && passes < maxPasses) {
                long queueStart = System.currentTimeMillis();
                // The queue is rebuilt before each pass, so it reflects what the previous pass
                // finished. An empty queue breaks before passes is incremented, so passes counts
                // only passes that analyzed something.
                db.rebuildAnalyzeQueue();
                AnalyzeQueueState queueBefore = AnalyzeQueueState.from(db);
                profiler.recordQueueRebuild(System.currentTimeMillis() - queueStart, queueBefore);
                if (queueBefore.pendingTotal() <= 0) break;
                passes++;
                // Final copy so the callback lambdas can capture this pass's number.
                final int passNo = passes;
                profiler.recordPassPlan(passNo, maxPasses, budget, queueBefore);
                SmartMemoryAnalyzer.Summary summary = SmartMemoryAnalyzer.analyzePending(getApplicationContext(), db, budget, false, new SmartMemoryAnalyzer.ProgressCallback() {
                    @Override public void onItemStart(String stage, int nextIndex, int total, MemoryItem item) {
                        mainHandler.post(() -> {
                            String livePassStage = "Pass " + passNo + " • " + stage;
                            // Starting item nextIndex is reported as nextIndex - 1 done, floored
                            // at 0. For example, starting item 5 of 20 shows 4/20.
                            SmartAnalyzeQueueController.updateProgressForRun(getApplicationContext(), runId, livePassStage, Math.max(0, nextIndex - 1), total);
                            updateTechnologyProgress(stage, Math.max(0, nextIndex - 1), total);
                            String line = liveAnalyzeStartLine(livePassStage, nextIndex, total, item);
                            if (statusText != null) statusText.setText(line);
                            setTextIfPresent(R.id.drawerRunningText, line);
                        });
                    }
                    @Override public void onItemResult(String stage, int completed, int total, MemoryItem item, boolean successful, String message) {
                        mainHandler.post(() -> {
                            updateTechnologyProgress(stage, completed, total);
                            String line = liveAnalyzeResultLine("Pass " + passNo + " • " + stage, completed, total, item, successful, message);
                            if (statusText != null) statusText.setText(line);
                            setTextIfPresent(R.id.drawerRunningText, line);
                        });
                    }
                    @Override public void onProgress(String stage, int completed, int total, int successful) {
                        mainHandler.post(() -> {
                            SmartAnalyzeQueueController.updateProgressForRun(getApplicationContext(), runId, "Pass " + passNo + " • " + stage, completed, total);
                            maybeShowScanProgressNotification(modeTitle, activeProfile, "Pass " + passNo + " • " + stage, completed, total, lastNotifyMs);
                            updateTechnologyProgress(stage, completed, total);
                        });
                    }
                }, () -> Thread.currentThread().isInterrupted() || SmartAnalyzeQueueController.shouldStopRun(getApplicationContext(), runId) || SmartAnalyzeQueueController.isPaused(getApplicationContext()), profiler, passNo);
                mergeAnalyzeSummary(total, summary);
                long afterQueueStart = System.currentTimeMillis();
                // A second rebuild after the pass gives the profiler and the session the remaining
                // queue state.
                db.rebuildAnalyzeQueue();
                AnalyzeQueueState afterQueue = AnalyzeQueueState.from(db);
                profiler.recordQueueRebuild(System.currentTimeMillis() - afterQueueStart, afterQueue);
                profiler.recordPassSummary(passNo, summary, afterQueue);
                ScanSessionManager.updateFromQueue(getApplicationContext(), db, "Pass " + passNo + " saved. Continuing remaining selected Core Tech only.");
                // The loop also ends when a pass returns no summary, was stopped, or did no work.
                // A pass that made no progress therefore doesn't repeat the same queue up to
                // maxPasses.
                if (summary == null || summary.stopped || !summary.didWork()) break;
            }
            final int passCount = passes;
            // The search index is optimized even after a stopped run. The memory graph refresh is
            // skipped when the run stopped.
            db.optimizeSearchIndex("manual Build / Deepen Memory");
            if (!total.stopped) db.refreshMemoryGraphIfStale("manual Build / Deepen Memory", false);
            mainHandler.post(() -> {
                String doneMessage;
                // Message choice, in order: stopped or thermal gives the "stopped safely" text,
                // any completed work gives the per-lane success/completed totals, and otherwise
                // the run reports up to date.
                if (total.stopped || SmartAnalyzeQueueController.shouldStopForThermal(getApplicationContext())) doneMessage = "Build / Deepen Memory stopped safely. Thermal or pause guard protected the phone after " + passCount + " measured pass(es).";
                else if (total.didWork()) doneMessage = "Build / Deepen Memory finished " + passCount + " measured full-coverage pass(es): " + total.ocrSuccessful + "/" + total.ocrCompleted + " text/PDF + " + total.visionSuccessful + "/" + total.visionCompleted + " labels + " + total.objectSuccessful + "/" + total.objectCompleted + " objects + " + total.embeddingSuccessful + "/" + total.embeddingCompleted + " similarity + " + total.customSuccessful + "/" + total.customCompleted + " classifier" + (total.failed > 0 ? " • " + total.failed + " failed/retry needed." : ".") + " Core Pressure only changed lanes; no selected compatible file is excluded by importance.";
                else doneMessage = "Build / Deepen Memory is up to date for the selected Core Tech. No compatible file was excluded by importance.";
                String reportSummary = profiler.finish(doneMessage);
                // The thermal guard is checked again here, on the main thread, so the session
                // state follows the current thermal state. Paused or stopped runs are recorded as
                // paused, thermal stops as failed, and all others as complete.
                if (!SmartAnalyzeQueueController.isPaused(getApplicationContext()) && !total.stopped) {
                    if (SmartAnalyzeQueueController.shouldStopForThermal(getApplicationContext())) ScanSessionManager.fail(getApplicationContext(), db, doneMessage);
                    else ScanSessionManager.complete(getApplicationContext(), db, doneMessage);
                } else ScanSessionManager.pause(getApplicationContext(), db, doneMessage);
                ScanProgressNotifier.finish(getApplicationContext(), safeShort(doneMessage, 96));
                db.recordIndexEvent("recall_profiler", "ok", firstProfilerLine(reportSummary));
                // The event status is "paused" for stopped runs, "ok" when work was done, and
                // "noop" otherwise.
                db.recordIndexEvent("analyze", total.stopped ? "paused" : (total.didWork() ? "ok" : "noop"), doneMessage);
                SmartAnalyzeQueueController.finishRun(getApplicationContext(), runId, doneMessage);
                setBusy(false, doneMessage);
                // The search is re-run with the current query and no delay, so results include the
                // newly analyzed data.
                updateStats(); updateCoreDrawerStatus(); showRecallWorkspace(true); scheduleSearch(searchInput.getText().toString(), 0L);
            });
        });
    }


    /**
     * Passing a null lastNotifyMs turns the throttle off. The final update (completed >= total)
     * always goes through. For example, after a post at t=1000 ms, an update at t=1800 ms for 5/10
     * is dropped, but one for 10/10 is shown.
     */
    private void maybeShowScanProgressNotification(String modeTitle, CorePressureProfile.Snapshot profile, String stage, int completed, int total, AtomicLong lastNotifyMs) {
        long now = System.currentTimeMillis();
        // Throttle updates to one per 1.2 s, except for the final one.
        if (lastNotifyMs != null) {
            long last = lastNotifyMs.get();
            if (last > 0L && now - last < 1200L && completed < total) return;
            lastNotifyMs.set(now);
        }
        String cleanStage = stage == null ? "Scan" : stage.replace('\n', ' ').trim();
        // Long stages are cut to 37 characters plus an ellipsis. For example, a 40-character stage
        // becomes 38 characters.
        if (cleanStage.length() > 38) cleanStage = cleanStage.substring(0, 37) + "…";
        // Without a snapshot, the line falls back to the controller's current pressure profile
        // instead of a lane count.
        String text = cleanStage + " " + completed + "/" + Math.max(1, total) + " • " + (profile == null ? SmartAnalyzeQueueController.currentPressureProfileLine(getApplicationContext()) : profile.targetActiveLanes + " lanes") + " • " + SmartAnalyzeQueueController.selectedCoreTechSummary(getApplicationContext());
        ScanProgressNotifier.show(getApplicationContext(), modeTitle == null ? "Echo Deep Scan" : modeTitle, text, completed, Math.max(1, total));
    }

    /**
     * Joins the non-blank lines among the report's first six with " • ". For example, "A\n\nB"
     * becomes "A • B". If those six lines are all blank, the result is an empty string.
     */
    private String firstProfilerLine(String report) {
        if (report == null || report.trim().isEmpty()) return "Recall profiler completed";
        String[] lines = report.split("\n");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(lines.length, 6); i++) {
            if (lines[i] == null || lines[i].trim().isEmpty()) continue;
            if (out.length() > 0) out.append(" • ");
            out.append(lines[i].trim());
        }
        return out.toString();
    }

    /**
     * Adds each lane's completed and successful counts into total. A stopped flag stays set once
     * any part sets it. A null total or part is ignored.
     */
    private void mergeAnalyzeSummary(SmartMemoryAnalyzer.Summary total, SmartMemoryAnalyzer.Summary part) {
        if (total == null || part == null) return;
        total.ocrCompleted += part.ocrCompleted; total.ocrSuccessful += part.ocrSuccessful;
        total.visionCompleted += part.visionCompleted; total.visionSuccessful += part.visionSuccessful;
        total.objectCompleted += part.objectCompleted; total.objectSuccessful += part.objectSuccessful;
        total.embeddingCompleted += part.embeddingCompleted; total.embeddingSuccessful += part.embeddingSuccessful;
        total.customCompleted += part.customCompleted; total.customSuccessful += part.customSuccessful;
        total.failed += part.failed;
        total.stopped = total.stopped || part.stopped;
    }


    /**
     * Image-like memories open in the image preview; everything else opens the details view.
     */
    private void openMemory(MemoryItem item) {
        if (item == null) return;
        if (isImageMemory(item)) showImagePreview(item);
        else showMemoryDetails(item);
    }

    private void openOriginalMemory(MemoryItem item) {
        if (item == null || item.uri == null || item.uri.trim().isEmpty()) {
            Toast.makeText(this, "This memory has no external file to open.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(item.uri), item.mimeType != null && !item.mimeType.isEmpty() ? item.mimeType : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Open memory"));
        } catch (Exception e) {
            db.recordPreviewFailure(item.id, item.uri, "open_original: " + e.getMessage());
            Log.e("EchoPreview", "Open original failed item=" + item.id + ": " + e.getMessage());
            Toast.makeText(this, "Unable to open this item. Echo kept the Details fallback available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Local text memories are never treated as images. Otherwise any one signal is enough: an
     * image/ MIME type, the screenshot flag, an image file extension, or "photo", "image" or
     * "screenshot" in the source type or smart category. All fields are lower-cased with
     * Locale.US, so "IMG.JPG" matches ".jpg".
     */
    private boolean isImageMemory(MemoryItem item) {
        if (item == null || item.isLocalTextMemory()) return false;
        String mime = item.mimeType == null ? "" : item.mimeType.toLowerCase(Locale.US);
        String name = item.displayName == null ? "" : item.displayName.toLowerCase(Locale.US);
        String source = item.sourceType == null ? "" : item.sourceType.toLowerCase(Locale.US);
        String category = item.smartCategory == null ? "" : item.smartCategory.toLowerCase(Locale.US);
        return mime.startsWith("image/")
                || item.screenshot
                || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".heic")
                || source.contains("photo") || source.contains("image") || source.contains("screenshot")
                || category.contains("photo") || category.contains("image") || category.contains("screenshot");
    }

    /**
     * Builds an untitled dialog from a layout and styles its buttons before the window is set up.
     * The window gets a transparent background so the layout's own background shows, takes the
     * full width and content height, and dims what is behind it.
     */
    private Dialog buildEchoDialog(int layoutRes) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        polishDialogButtons(dialog.findViewById(android.R.id.content));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0.78f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setWindowAnimations(R.style.EchoDialogAnimation);
        }
        return dialog;
    }

    /**
     * Walks the whole view tree depth-first. The Button and ViewGroup checks are separate, so
     * every button found at any depth gets restyled.
     */
    private void polishDialogButtons(View root) {
        if (root == null) return;
        if (root instanceof Button) {
            Button button = (Button) root;
            boolean primary = isPrimaryDialogButton(button.getId());
            styleReadableActionButton(button, primary);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                polishDialogButtons(group.getChildAt(i));
            }
        }
    }

    /**
     * Only these ids get the primary style; any other button in a dialog is styled as secondary.
     */
    private boolean isPrimaryDialogButton(int id) {
        return id == R.id.dialogPositiveButton
                || id == R.id.inputPositive
                || id == R.id.techNextButton
                || id == R.id.startScanButton
                || id == R.id.dashboardRunNow
                || id == R.id.previewOpenButton
                || id == R.id.detailOpenButton
                || id == R.id.reportShareButton
                || id == R.id.queueRunNow;
    }

    private void styleReadableActionButton(Button button, boolean primary) {
        if (button == null) return;
        // The tint is cleared first so the readable background drawable shows with its own colors,
        // not a theme tint.
        button.setBackgroundTintList(null);
        button.setAllCaps(false);
        button.setTextColor(ContextCompat.getColor(this, primary ? R.color.echo_bg : R.color.echo_text_primary));
        button.setBackgroundResource(primary ? R.drawable.bg_dialog_primary_action_readable : R.drawable.bg_dialog_secondary_action_readable);
    }

    /**
     * Null texts fall back to defaults. Each button dismisses the dialog before running its
     * optional callback, so a callback that opens another dialog, like the resume path in
     * runSmartOcrScan, doesn't stack on top of this one.
     */
    private void showEchoDecisionDialog(String eyebrow, String title, String message, String positive, String negative, Runnable onPositive, Runnable onNegative) {
        Dialog dialog = buildEchoDialog(R.layout.dialog_decision);
        TextView eyeView = dialog.findViewById(R.id.dialogEyebrow);
        TextView titleView = dialog.findViewById(R.id.dialogTitle);
        TextView messageView = dialog.findViewById(R.id.dialogMessage);
        Button positiveButton = dialog.findViewById(R.id.dialogPositiveButton);
        Button negativeButton = dialog.findViewById(R.id.dialogNegativeButton);
        eyeView.setText(eyebrow == null ? "ECHO" : eyebrow);
        titleView.setText(title == null ? "Echo" : title);
        messageView.setText(message == null ? "" : message);
        styleReadableActionButton(positiveButton, true);
        styleReadableActionButton(negativeButton, false);
        positiveButton.setText(positive == null ? "Okay" : positive);
        positiveButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (onPositive != null) onPositive.run();
        });
        // A blank negative label hides that button, leaving a single-action dialog.
        if (negative == null || negative.trim().isEmpty()) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negative);
            negativeButton.setOnClickListener(v -> {
                dialog.dismiss();
                if (onNegative != null) onNegative.run();
            });
        }
        showDialogWithMotion(dialog);
    }

    /**
     * Every view lookup is null-checked, so a layout without a view just skips it. A minLines of 1
     * or less gives a single-line field, and the line count never drops below 1. An initial value
     * puts the cursor at its end. Cancel only dismisses; onSubmit runs only from the positive
     * button.
     */
    private void showEchoTextInputDialog(String eyebrow, String title, String message, String hint, String initialValue, int minLines, String positiveText, EchoTextSubmit onSubmit) {
        Dialog dialog = buildEchoDialog(R.layout.dialog_text_input);
        TextView eyeView = dialog.findViewById(R.id.inputEyebrow);
        TextView titleView = dialog.findViewById(R.id.inputTitle);
        TextView messageView = dialog.findViewById(R.id.inputMessage);
        EditText input = dialog.findViewById(R.id.inputField);
        Button cancel = dialog.findViewById(R.id.inputCancel);
        Button positive = dialog.findViewById(R.id.inputPositive);
        if (eyeView != null) eyeView.setText(eyebrow == null ? "ECHO" : eyebrow);
        if (titleView != null) titleView.setText(title == null ? "Echo input" : title);
        if (messageView != null) messageView.setText(message == null ? "" : message);
        if (input != null) {
            input.setHint(hint == null ? "Type here" : hint);
            input.setMinLines(Math.max(1, minLines));
            input.setSingleLine(minLines <= 1);
            if (initialValue != null) {
                input.setText(initialValue);
                input.setSelection(input.getText().length());
            }
        }
        if (positive != null) {
            positive.setText(positiveText == null ? "Save" : positiveText);
            positive.setOnClickListener(v -> {
                // The value is read before dismissing, and trimmed, so a field holding only spaces
                // submits an empty string.
                String value = input == null || input.getText() == null ? "" : input.getText().toString().trim();
                dialog.dismiss();
                if (onSubmit != null) onSubmit.submit(value);
            });
        }
        if (cancel != null) cancel.setOnClickListener(v -> dialog.dismiss());
        showDialogWithMotion(dialog);
    }

}
