/*
 * Runs the main screen's Build Memory flow. A pressure-choice dialog leads to a start dialog. The
 * start dialog saves the plan, checks photo permission, and then runs either a first full media
 * index or the smart OCR scan. One BuildMemoryPlan instance is handed between those dialogs by
 * reference, so a choice made in one step is still there when the user moves back or forward.
 * Indexing runs on scanExecutor and report building on searchExecutor, and each result is posted
 * through mainHandler before any view is touched. The class also hosts the permission, privacy,
 * settings and feedback dialogs, plus read-only diagnostic reports that share one report panel
 * layout.
 */
package com.dalrevex.echo;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.dalrevex.echo.analysis.CorePressureProfile;
import com.dalrevex.echo.analysis.DeviceBenchmarkEngine;
import com.dalrevex.echo.analysis.DeviceCapabilityReport;
import com.dalrevex.echo.analysis.ScanPerformanceTruth;
import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.data.IndexHealthManager;
import com.dalrevex.echo.data.MediaStoreIndexer;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.RecallQueryProfile;
import com.dalrevex.echo.search.RecallSearchRequest;
import com.dalrevex.echo.search.VisualBrain;
import com.dalrevex.echo.vision.EdgeVisionModelRegistry;
import com.dalrevex.echo.work.EchoIndexWork;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class MainActivity extends AppCompatActivity {

    private TextView statusText;
    private EditText searchInput;
    private EchoDbHelper db;
    private ExecutorService searchExecutor;
    private ExecutorService scanExecutor;
    private Handler mainHandler;
    /**
     * Passed straight into db.searchDebug as the screenshot filter, and echoed in the debug text;
     * it starts false.
     */
    private boolean screenshotsOnly = false;
    /**
     * Set to true when a plan is stopped for missing photo permission, so the flow can tell that a
     * build was waiting on the grant.
     */
    private boolean pendingPermissionBuildPlan = false;

    /**
     * Mutable choices for one Build Memory run. The boolean cores default to false, and
     * pressureMode starts as "balanced" until the pressure step overwrites it.
     */
    private static class BuildMemoryPlan {
        boolean objectEnabled;
        boolean similarityEnabled;
        boolean embeddingEnabled;
        boolean classifierEnabled;
        String pressureMode = "balanced";

        /**
         * OCR + Labels is always included, and the enabled cores are appended in a fixed order
         * that differs from field order. Example: objectEnabled and embeddingEnabled true gives
         * "OCR + Labels + Objects + Deep Embedding".
         */
        String coreSummary() {
            StringBuilder out = new StringBuilder("OCR + Labels");
            if (objectEnabled) out.append(" + Objects");
            if (similarityEnabled) out.append(" + Similarity");
            if (classifierEnabled) out.append(" + Classifier");
            if (embeddingEnabled) out.append(" + Deep Embedding");
            return out.toString();
        }
    }

    /**
     * The report line joins the core summary with the memory estimate for this plan. Every forward
     * or back button carries the same plan object on to the next dialog.
     */
    private void showBuildMemoryPressureStep(BuildMemoryPlan plan) {
        Dialog dialog = buildEchoDialog(R.layout.dialog_core_pressure);
        TextView report = dialog.findViewById(R.id.pressureReportText);
        if (report != null) {
            report.setText(plan.coreSummary() + " • " + buildMemoryEstimateLine(plan));
        }
        // Each pressure button writes its mode into the shared plan before dismissing, so the
        // start dialog reads the mode just picked.
        bindCommand(dialog, R.id.pressureBalanced, () -> { plan.pressureMode = "balanced"; dialog.dismiss(); showBuildMemoryStartDialog(plan); });
        bindCommand(dialog, R.id.pressureTurbo, () -> { plan.pressureMode = "turbo"; dialog.dismiss(); showBuildMemoryStartDialog(plan); });
        bindCommand(dialog, R.id.pressureApex, () -> { plan.pressureMode = "apex"; dialog.dismiss(); showBuildMemoryStartDialog(plan); });
        bindCommand(dialog, R.id.pressureOpenQueue, () -> { dialog.dismiss(); showAnalyzeQueueDialog(); });
        // Learn More opens the guide without dismissing, so the pressure dialog is still
        // underneath when the guide closes.
        bindCommand(dialog, R.id.pressureLearnMore, this::showBuildMemoryGuideDialog);
        Button close = dialog.findViewById(R.id.pressureClose);
        styleReadableActionButton(close, false);
        // Close steps back to the tech-selection dialog with the same plan, rather than only
        // closing.
        if (close != null) close.setOnClickListener(v -> { dialog.dismiss(); showBuildMemoryTechDialog(plan); });
        showDialogWithMotion(dialog, true);
    }

    private void showBuildMemoryStartDialog(BuildMemoryPlan plan) {
        Dialog dialog = buildEchoDialog(R.layout.dialog_build_memory_start);
        TextView summary = dialog.findViewById(R.id.startSummaryText);
        TextView core = dialog.findViewById(R.id.startCoreText);
        TextView pressure = dialog.findViewById(R.id.startPressureText);
        TextView estimate = dialog.findViewById(R.id.startEstimateText);
        // Similarity and embedding are folded into one flag for the preview. For example, a plan
        // with only embeddingEnabled still previews similarity work.
        CorePressureProfile.Snapshot profile = CorePressureProfile.preview(getApplicationContext(), plan.pressureMode, plan.objectEnabled, plan.similarityEnabled || plan.embeddingEnabled, plan.classifierEnabled);
        if (summary != null) summary.setText("Echo is ready to build the selected memory cores.");
        if (core != null) core.setText(plan.coreSummary());
        // The premium suffix shows only when the chosen profile reports premium.
        if (pressure != null) pressure.setText(profile.title + (profile.premium ? " • Premium test" : ""));
        if (estimate != null) estimate.setText(buildMemoryReadyEstimateLine(plan));
        styleReadableActionButton(dialog.findViewById(R.id.startScanButton), true);
        styleReadableActionButton(dialog.findViewById(R.id.startDashboardButton), false);
        styleReadableActionButton(dialog.findViewById(R.id.startBackButton), false);
        bindCommand(dialog, R.id.startScanButton, () -> { dialog.dismiss(); startBuildMemoryPlan(plan); });
        bindCommand(dialog, R.id.startDashboardButton, () -> { dialog.dismiss(); showScanDashboardDialog(); });
        // Back returns to the pressure step with the plan unchanged, so the earlier mode stays
        // set.
        bindCommand(dialog, R.id.startBackButton, () -> { dialog.dismiss(); showBuildMemoryPressureStep(plan); });
        showDialogWithMotion(dialog, true);
    }

    private void startBuildMemoryPlan(BuildMemoryPlan plan) {
        // The plan is saved before the permission check, so a build interrupted by the permission
        // prompt can be read back from prefs later. A null plan re-saves what prefs already hold.
        saveBuildMemoryPlanToPrefs(plan == null ? readBuildMemoryPlanFromPrefs() : plan);
        if (!hasMediaPermission()) {
            pendingPermissionBuildPlan = true;
            showPermissionRationale(true);
            return;
        }
        // Unpauses the analyze queue so the scan that follows is not held back.
        SmartAnalyzeQueueController.setPaused(getApplicationContext(), false);
        // An empty database gets a full media index first; any existing index goes straight to the
        // smart OCR scan. A null db fails this test and also takes the OCR path.
        if (db != null && db.totalCount() == 0) {
            scanMedia();
        } else {
            runSmartOcrScan();
        }
    }

    private void runDeviceTestThen(Runnable after) {
        // Only one Device Test may run at a time; a second request is refused with a toast.
        if (DeviceBenchmarkEngine.isRunning()) {
            Toast.makeText(this, "Device Test already running.", Toast.LENGTH_LONG).show();
            return;
        }
        setBusy(true, "Running short local Device Test...");
        // Callbacks can arrive off the main thread, so each one is posted to mainHandler before it
        // updates views.
        DeviceBenchmarkEngine.runAsync(getApplicationContext(), db, new DeviceBenchmarkEngine.Callback() {
            @Override public void onProgress(String line) {
                mainHandler.post(() -> setBusy(true, line));
            }
            @Override public void onComplete(DeviceCapabilityReport report) {
                mainHandler.post(() -> {
                    setBusy(false, "Device Test complete. " + report.summaryLine());
                    Toast.makeText(MainActivity.this, "Device Test complete.", Toast.LENGTH_SHORT).show();
                    // The continuation runs after success and also after failure, so a failed test
                    // never blocks the step that follows.
                    if (after != null) after.run();
                });
            }
            @Override public void onError(Throwable error) {
                mainHandler.post(() -> {
                    // Falls back to "unknown" when the error or its message is null.
                    setBusy(false, "Device Test failed: " + (error == null || error.getMessage() == null ? "unknown" : error.getMessage()));
                    if (after != null) after.run();
                });
            }
        });
    }

    private void showPermissionRationale(boolean includeOcr) {
        // The selected-photos note is added only on SDK 34 and above, where partial access exists.
        String extra = Build.VERSION.SDK_INT >= 34
                ? "\n\nOn Android 14+, you can grant selected photos only. Echo will only index the images Android allows it to see."
                : "";
        showEchoDecisionDialog(
                "PERMISSION",
                "Allow photo access",
                "Echo needs photo access to build a private local search index. Original files stay in your gallery, and Echo does not upload them.\n\nThis powers search, timeline, OCR, image labels, object detection, similarity, and the Build Memory dashboard." + extra,
                "Continue",
                "Not now",
                () -> ActivityCompat.requestPermissions(this, requiredMediaPermissions(), 101),
                () -> statusText.setText("Permission needed before Echo can build your private index.")
        );
    }

    // Any one granted permission is enough, so partial photo access also counts.
    private boolean hasMediaPermission() {
        for (String permission : requiredMediaPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    /**
     * Picks permissions by SDK. 34+ asks for images plus user-selected visual media, 33 asks for
     * images only, and older versions ask for external storage read. Example: an SDK 33 device
     * gets a one-element array.
     */
    private String[] requiredMediaPermissions() {
        if (Build.VERSION.SDK_INT >= 34) return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        if (Build.VERSION.SDK_INT >= 33) return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private void scanMedia() {
        setBusy(true, "Building your private memory index...");
        // Indexing runs on scanExecutor. The progress callback posts each count to the main thread
        // because it is called from the worker.
        scanExecutor.execute(() -> {
            try {
                MediaStoreIndexer.Result result = MediaStoreIndexer.indexImages(getApplicationContext(), db,
                        count -> mainHandler.post(() -> statusText.setText("Building memory core • " + count + " items indexed...")));
                // The search index is optimized after the write. The memory graph refresh runs
                // only when the indexer did real work, not when it reports skipped.
                db.optimizeSearchIndex("foreground media index");
                if (!result.skipped) db.refreshMemoryGraphIfStale("foreground media index", false);
                // Recording, scheduling and UI updates happen together on the main thread, after
                // all database work has finished.
                mainHandler.post(() -> {
                    // Stores the newest modified time seen, for use by the background index work
                    // that is scheduled on the next line.
                    EchoIndexWork.recordSuccessfulScan(getApplicationContext(), result.maxModifiedSeconds);
                    EchoIndexWork.schedule(getApplicationContext());
                    db.recordIndexEvent("scan", "ok", result.summaryLine());
                    setBusy(false, result.skipped ? "Memory index already current. Next: Build / Deepen Memory." : "Index updated: " + result.indexed + " memories searchable. Next: Build / Deepen Memory.");
                    updateStats();
                    // Re-runs whatever is in the search box with zero delay, so visible results
                    // come from the new index.
                    scheduleSearch(searchInput.getText().toString(), 0L);
                    // After indexing, the flow comes back to the start dialog with the saved plan,
                    // so the user can go on to deeper analysis.
                    showBuildMemoryStartDialog(readBuildMemoryPlanFromPrefs());
                });
            } catch (Exception e) {
                db.recordIndexEvent("scan", "failed", e.getMessage());
                postStatus(false, "Build Memory failed: " + (e.getMessage() == null ? "unknown" : e.getMessage()));
            }
        });
    }

    private String formatDuration(double seconds) {
        // Rounds to whole seconds with a floor of 1. Examples: 0.2 gives "1 sec", 59.6 gives "1m
        // 0s", and 125.4 rounds to 125, which gives "2m 5s".
        int safe = (int) Math.max(1L, Math.round(seconds));
        int minutes = safe / 60;
        int sec = safe % 60;
        if (minutes <= 0) return sec + " sec";
        return minutes + "m " + sec + "s";
    }

    private void showBuildMemoryGuideDialog() {
        // Reuses the report panel with its share button hidden. The latest performance report is
        // appended after the fixed guide text.
        Dialog dialog = buildEchoDialog(R.layout.dialog_report_panel);
        TextView title = dialog.findViewById(R.id.reportTitle);
        TextView subtitle = dialog.findViewById(R.id.reportSubtitle);
        TextView body = dialog.findViewById(R.id.reportText);
        Button share = dialog.findViewById(R.id.reportShareButton);
        Button close = dialog.findViewById(R.id.reportCloseButton);
        if (title != null) title.setText("Core Details Vault");
        if (subtitle != null) subtitle.setText("The full explanation lives here so setup screens stay clean.");
        if (share != null) share.setVisibility(View.GONE);
        if (body != null) body.setText("Core Tech\n\nText Recall scans visible words in screenshots, documents, receipts, notes, IDs, product labels, PDFs, and text images.\n\nVision Core gives every image general visual meaning so photos can be recalled even without filenames.\n\nObject Core looks for concrete things like laptop, phone, bottle, book, bag, chair, cup, and similar objects.\n\nSimilar Core groups duplicate, near-duplicate, and visually related memories.\n\nCategory Core organizes memories into Echo-style buckets like school, work, payment, product, personal, and notes.\n\nDeep Visual Brain adds heavier visual meaning for stronger related-memory recall.\n\nCore Pressure\n\nBalance is the stable daily scan. Turbo opens faster lanes. Apex is premium maximum safe pressure and remains open during testing.\n\nFull Coverage Rule\n\nEcho does not decide a file is unimportant. If a Core Tech is selected, every compatible pending memory is scanned. Pressure changes speed only.\n\nLatest Performance Truth\n\n" + ScanPerformanceTruth.lastReport(this));
        if (close != null) close.setOnClickListener(v -> dialog.dismiss());
        showDialogWithMotion(dialog, true);
    }

    private void showPrivacyDialog() {
        // A single-button dialog. Null for the second label and both actions leaves only "Got it".
        showEchoDecisionDialog(
                "PRIVACY",
                "Echo Memory Core",
                "Echo combines photos, screenshots, OCR text, PDF page text, visual labels, notes, clipboard saves, imports, audio filenames, folders, shared memories, date-aware recall, local confidence scoring, visual-object ranking, and cinematic image previews in one local index.\n\nLocal mode uploads nothing. Ask Echo answers from the on-device index only and never uses network services.",
                "Got it",
                null,
                null,
                null
        );
    }

    private void showPermissionDeniedDialog() {
        // The status text is set before the dialog, so the reason stays visible after the dialog
        // is dismissed.
        statusText.setText("Photo permission is needed before Echo can build your private index.");
        showEchoDecisionDialog(
                "PERMISSION",
                "Photo access needed",
                "Echo cannot search your screenshots and photos until Android grants access. You can allow selected photos or full photo access, depending on your Android version.",
                "Open settings",
                "Not now",
                this::openAppSettings,
                null
        );
    }

    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: URI with this app's package name opens this app's own details page in
            // system settings.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Open Android Settings > Apps > Echo > Permissions.", Toast.LENGTH_LONG).show();
        }
    }

    private void shareFeedbackPrompt() {
        // The template carries only device model, OS release, SDK and app version. The search and
        // outcome lines are left blank for the user to fill in.
        String text = "Echo beta feedback\n\n" +
                "What I searched: \n" +
                "What happened: \n" +
                "Phone model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n" +
                "Echo version: " + getVersionNameSafe() + "\n\n" +
                "Note: Do not paste private OCR text, passwords, OTPs, IDs, or personal screenshots.";
        sharePlainText("Send Echo feedback", text);
    }

    /**
     * Every null argument is replaced with a default label. The view shows the trimmed report, but
     * share sends the untrimmed report, or an empty string when it is null.
     */
    private void showReportDialog(String eyebrow, String title, String subtitle, String report, String shareTitle) {
        Dialog dialog = buildEchoDialog(R.layout.dialog_report_panel);
        TextView eyebrowView = dialog.findViewById(R.id.reportEyebrow);
        TextView titleView = dialog.findViewById(R.id.reportTitle);
        TextView subtitleView = dialog.findViewById(R.id.reportSubtitle);
        TextView reportView = dialog.findViewById(R.id.reportText);
        Button share = dialog.findViewById(R.id.reportShareButton);
        Button close = dialog.findViewById(R.id.reportCloseButton);
        if (eyebrowView != null) eyebrowView.setText(eyebrow == null ? "ECHO" : eyebrow);
        if (titleView != null) titleView.setText(title == null ? "Echo report" : title);
        if (subtitleView != null) subtitleView.setText(subtitle == null ? "Local-only diagnostic view." : subtitle);
        if (reportView != null) reportView.setText(report == null ? "No report available." : report.trim());
        if (share != null) share.setOnClickListener(v -> sharePlainText(shareTitle == null ? "Share Echo report" : shareTitle, report == null ? "" : report));
        if (close != null) close.setOnClickListener(v -> dialog.dismiss());
        showDialogWithMotion(dialog, true);
    }

    private void showIndexHealthDialog() {
        setBusy(true, "Reading Index Health...");
        // Snapshot, reports and permission audit are all built on searchExecutor. Only the
        // finished strings and numbers cross to the main thread.
        searchExecutor.execute(() -> {
            IndexHealthManager manager = new IndexHealthManager(this, db);
            IndexHealthManager.Snapshot snapshot = manager.snapshot();
            String report = manager.buildHealthReport();
            String audit = permissionAuditText();
            // The detail report joins health, memory graph and permission audit text, and is shown
            // only through the Details button.
            String full = report + "\n\nMemory Graph\n" + db.memoryGraphReport() + "\n\nPermission audit\n" + audit;
            int percent = drawerIndexHealthPercent(snapshot);
            // Complete means at least one memory and a percent of 100 or more.
            boolean complete = snapshot.totalMemories > 0 && percent >= 100;
            // Any failed count in OCR, visual, object, embedding, classifier or previews marks the
            // index as having failures.
            boolean hasFailures = snapshot.ocrFailed > 0 || snapshot.visualFailed > 0 || snapshot.objectFailed > 0 || snapshot.embeddingFailed > 0 || snapshot.classifierFailed > 0 || snapshot.failedPreviews > 0;
            // State is chosen in order. Zero memories gives "Memory not built yet". Otherwise any
            // failure gives "Needs review", even at 100%. Otherwise complete gives "Memory index
            // ready", and anything else is "Still building".
            String state = snapshot.totalMemories <= 0 ? "Memory not built yet" : (complete && !hasFailures ? "Memory index ready" : (hasFailures ? "Needs review" : "Still building"));
            String summary = snapshot.totalMemories <= 0
                    ? "Allow photo access and build Echo Memory to create the local index."
                    : snapshot.totalMemories + " memories • " + (complete ? "selected scan work complete" : "scan work in progress") + (hasFailures ? " • retry available" : "");
            mainHandler.post(() -> {
                setBusy(false, "Index Health ready.");
                Dialog dialog = buildEchoDialog(R.layout.dialog_index_health);
                TextView percentView = dialog.findViewById(R.id.indexHealthPercent);
                TextView stateView = dialog.findViewById(R.id.indexHealthState);
                TextView summaryView = dialog.findViewById(R.id.indexHealthSummary);
                Button details = dialog.findViewById(R.id.indexHealthDetailsButton);
                Button close = dialog.findViewById(R.id.indexHealthCloseButton);
                // The percent label is forced to 0% when there are no memories, whatever the
                // helper returned.
                if (percentView != null) percentView.setText(snapshot.totalMemories <= 0 ? "0%" : percent + "%");
                if (stateView != null) stateView.setText(state);
                if (summaryView != null) summaryView.setText(summary);
                // Details closes the summary before opening the full report, so only one dialog
                // stays on screen.
                if (details != null) details.setOnClickListener(v -> { dialog.dismiss(); showReportDialog("CORE DETAILS", "Core Details Vault", "Index Health, permissions, model readiness, and schema audit.", full, "Share Echo Index Health"); });
                if (close != null) close.setOnClickListener(v -> dialog.dismiss());
                showDialogWithMotion(dialog);
            });
        });
    }

    private void showEdgeVisionStatusDialog() {
        setBusy(true, "Checking local Edge Vision models...");
        searchExecutor.execute(() -> {
            // The model dashboard and the database's edge vision health are read off the main
            // thread and joined into one report.
            String report = EdgeVisionModelRegistry.dashboard(getApplicationContext()) + "\n\n" + db.edgeVisionHealthReport();
            mainHandler.post(() -> {
                setBusy(false, "Edge Vision status ready.");
                showReportDialog("EDGE VISION", "Local vision stack", "ML Kit fallback, MediaPipe assets, model logs, and analysis quality.", report, "Share Echo Edge Vision Status");
            });
        });
    }

    private void showEchoClassifierStatusDialog() {
        setBusy(true, "Checking Echo Custom Classifier...");
        searchExecutor.execute(() -> {
            EdgeVisionModelRegistry.ModelStatus status = EdgeVisionModelRegistry.customClassifier(getApplicationContext());
            StringBuilder report = new StringBuilder();
            report.append("Echo Custom Classifier Status\n\n");
            // The header line depends only on whether the classifier asset is available. The rest
            // of the status block comes from the same ModelStatus.
            report.append(status.available ? "✅ Model asset ready" : "⚪ Custom model missing — rule fallback active")
                    .append("\nAsset: ").append(status.assetName)
                    .append("\nMode: ").append(status.statusLabel())
                    .append("\nPurpose: ").append(status.purpose)
                    .append("\n\n");
            // The fallback line and the category list are fixed text, written whatever the model
            // status is.
            report.append("Fallback rules: Ready\n");
            report.append("Categories: receipt, screenshot, document, app_error, school, chat, id_document, resume_document, food_memory, photo\n\n");
            // The database health section is appended last, so model status reads first.
            report.append(db.echoClassifierHealthReport());
            mainHandler.post(() -> {
                setBusy(false, "Echo Classifier status ready.");
                showReportDialog("ECHO CLASSIFIER", "Memory-specific categories", "Receipt, app error, school, chat, ID, resume, and fallback rules.", report.toString().trim(), "Share Echo Classifier Status");
            });
        });
    }

    private void showSearchDebugDialog() {
        // A null text is treated as empty, then trimmed.
        String query = searchInput.getText() == null ? "" : searchInput.getText().toString().trim();
        // Queries shorter than two characters are refused. For example, " a " trims to "a" and
        // shows the toast.
        if (query.length() < 2) {
            Toast.makeText(this, "Search something first, then open Search Debug.", Toast.LENGTH_LONG).show();
            return;
        }
        setBusy(true, "Building Search Debug...");
        searchExecutor.execute(() -> {
            RecallSearchRequest recallRequest = RecallSearchRequest.from(query);
            // The profile uses the expanded query when the request produced one, and the raw query
            // otherwise.
            RecallQueryProfile profile = RecallQueryProfile.from(recallRequest.expandedQuery == null ? query : recallRequest.expandedQuery);
            // Up to 12 ranked candidates are fetched with the same screenshot filter and date
            // range that the request parsed out.
            List<MemoryItem> items = db.searchDebug(recallRequest.expandedQuery, screenshotsOnly, 12, recallRequest.fromEpochSeconds, recallRequest.toEpochSeconds);
            StringBuilder out = new StringBuilder();
            out.append("Search: ").append(query).append("\n");
            out.append("Expanded: ").append(recallRequest.expandedQuery).append("\n");
            out.append("Intent: ").append(profile.label()).append(" / ").append(profile.intent).append("\n");
            out.append("Candidate terms: ").append(profile.candidateTerms).append("\n");
            // Visual term expansion is built from the raw query, not the expanded one.
            out.append("Visual terms: ").append(String.join(", ", VisualBrain.expandTerms(query))).append("\n");
            out.append("Screenshots only: ").append(screenshotsOnly).append("\n");
            out.append("Mode: local ranking + guided recall UX + memory graph collections\n\n");
            if (items.isEmpty()) {
                out.append("No ranked candidates. Try Build Memory + Build / Deepen Memory or a broader term.");
            } else {
                // Candidates are numbered from 1, and each name is shortened to 52 characters
                // before its score breakdown.
                int i = 1;
                for (MemoryItem item : items) {
                    out.append(i++).append(". ").append(shorten(item.displayName, 52)).append("\n");
                    out.append(debugBreakdown(item, query)).append("\n\n");
                }
            }
            mainHandler.post(() -> {
                setBusy(false, "Search Debug ready.");
                showReportDialog("SEARCH DEBUG", "Why this result ranked", "Debug-only scoring breakdown. Normal users will not see this.", out.toString().trim(), "Share Echo Search Debug");
            });
        });
    }

}
