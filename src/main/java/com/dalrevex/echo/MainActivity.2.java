/*
 * Drives the app's main screen: it reads index state and Memory Graph data on background
 * executors, then posts the results through mainHandler to update status text, panels and the card
 * list. refreshMemoryModeFromIndex sorts the screen into one of three modes, and
 * showRecallWorkspace switches between the recall workspace and the intro panel. A floating
 * collection menu opens and closes with staggered row animations. A family of dialogs lists auto
 * collections and lets the user open, search, pin, rename, hide, unhide or refresh them. Each of
 * these actions writes to db off the main thread and then reopens the collections dialog so it
 * shows fresh state.
 */
package com.dalrevex.echo;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.work.EchoIndexWork;
import java.util.concurrent.ExecutorService;

public class MainActivity extends AppCompatActivity {
    /**
     * In the code shown, every call on db runs inside an executor task, and every view update
     * waits for a posted runnable.
     */
    private EchoDbHelper db;
    /**
     * Within these methods it runs only the collection rename write; all other database work here
     * goes through searchExecutor.
     */
    private ExecutorService scanExecutor;
    /**
     * Runs index reads and collection updates. Several methods begin by checking this and db for
     * null and return silently when either is missing.
     */
    private ExecutorService searchExecutor;
    private TextView statusText;
    private TextView coreStatusPill;
    private TextView topSubtitle;
    private TextView buildMemoryButtonHint;
    private Button scanButton;
    private View buildResultPanel;
    private TextView buildResultTitle;
    private TextView buildResultSummary;
    private View recallWorkspace;
    private View coreIntroPanel;
    private View collectionFabLayer;
    private View collectionFabMenu;
    private View collectionFabButton;
    private View collectionFabScrim;
    private TextView collectionFabGlyph;
    private TextView resultsTitle;
    private TextView recallGuidanceText;
    private EditText searchInput;
    /**
     * Each background task hands its results back through this handler, and views are changed only
     * inside the posted runnables.
     */
    private Handler mainHandler;
    private MemoryAdapter memoryAdapter;
    /**
     * Holds the last value passed to showRecallWorkspace. refreshMemoryModeFromIndex ORs it into
     * its decision, so a refresh never hides a workspace that is already open.
     */
    private boolean recallWorkspaceVisible = false;
    /**
     * Set at the very start of toggleCollectionFabMenu, before any animation runs. Close
     * end-actions check it, so reopening the menu during the fade-out keeps the menu visible.
     */
    private boolean collectionFabMenuOpen = false;
    /**
     * Written inside a posted runnable. Being volatile makes each write visible to any thread that
     * reads the flag later.
     */
    private volatile boolean baseMemoryCoreReady = false;
    /**
     * Records that the build-memory intro was deferred because the permission rationale had to be
     * shown first.
     */
    private boolean pendingFirstLaunchMemoryIntro = false;

    /**
     * Reads counts and an index health snapshot on searchExecutor, then updates every status view
     * in one posted runnable. The result is one of three modes: STANDBY when nothing is indexed,
     * LOCAL when items exist but analysis is unfinished or has failures, and EXPLORE when the base
     * core is ready.
     */
    private void refreshMemoryModeFromIndex(boolean openWorkspace) {
        if (searchExecutor == null || db == null) return;
        searchExecutor.execute(() -> {
            final int total = db.totalCount();
            final int ocrReady = db.ocrReadyCount();
            final int labelReady = db.visionReadyCount();
            final com.dalrevex.echo.data.IndexHealthManager.Snapshot health =
                    new com.dalrevex.echo.data.IndexHealthManager(this, db).snapshot();
            // Base memory is ready only when nothing is pending or failed and some analysis completed.
            final boolean baseReady = total > 0
                    && health.ocrPending <= 0
                    && health.visualPending <= 0
                    && health.ocrFailed <= 0
                    && health.visualFailed <= 0
                    && (health.ocrCompleted > 0 || health.visualAnalyzed > 0);
            // The flag and the views change together in the same posted runnable, so the label
            // text always matches baseMemoryCoreReady.
            mainHandler.post(() -> {
                // Recall needs only at least one indexed item, while baseReady also needs the
                // health checks. For example, with total 120 and visualPending 3, recallReady is
                // true and baseReady is false.
                final boolean recallReady = total > 0;
                baseMemoryCoreReady = baseReady;
                if (coreStatusPill != null) {
                    // Tracing that example: the pill reads LOCAL, the button says Build Memory,
                    // and the summary reports 120 memories indexed locally.
                    coreStatusPill.setText(baseReady ? "EXPLORE" : (recallReady ? "LOCAL" : "STANDBY"));
                }
                if (topSubtitle != null) {
                    topSubtitle.setText(baseReady
                            ? "Echo memory feed ready • search your local recall"
                            : (recallReady
                            ? "Local recall index ready • OCR " + ocrReady + " • labels " + labelReady
                            : "Build private memory first. Nothing leaves this phone."));
                }
                if (scanButton != null) {
                    scanButton.setText(baseReady ? "Explore Memories" : "Build Memory");
                }
                if (buildMemoryButtonHint != null) {
                    buildMemoryButtonHint.setText(baseReady
                            ? "search the memory feed"
                            : "create the local index");
                }
                // The result panel appears whenever anything is indexed, and it stays hidden only
                // while the index is empty.
                if (buildResultPanel != null) buildResultPanel.setVisibility(recallReady ? View.VISIBLE : View.GONE);
                if (buildResultTitle != null) {
                    buildResultTitle.setText(baseReady
                            ? "Memory Feed ready"
                            : (recallReady ? "Memory Core active" : "Build Memory"));
                }
                if (buildResultSummary != null) {
                    buildResultSummary.setText(baseReady
                            ? "OCR and Vision are complete. Tap Explore Memories to search your Echo memory feed."
                            : (recallReady
                            ? total + " memories indexed locally. Use Scan Memory to continue selected Core Tech."
                            : "Create Echo's searchable local recall index."));
                }
                // The workspace opens when the caller asks for it, when it is already open, or
                // when the base core is ready. For that reason this call never hides a visible
                // workspace.
                showRecallWorkspace(openWorkspace || recallWorkspaceVisible || baseReady);
            });
        });
    }

    /**
     * Returns false when first launch was already recorded. Otherwise it records first launch and
     * returns true after starting the onboarding dialogs, so a caller can skip its own prompts.
     */
    private boolean showFirstLaunchOnboardingIfNeeded() {
        SharedPreferences prefs = getSharedPreferences("echo_launch_prefs", MODE_PRIVATE);
        // The flag is stored in private preferences, so onboarding runs once unless the app's
        // stored data is cleared.
        if (prefs.getBoolean("first_launch_done", false)) return false;

        // Mark first launch immediately, before any dialog is shown.
        prefs.edit().putBoolean("first_launch_done", true).apply();

        // Without media permission, the rationale is shown first and the pending flag remembers
        // that the intro was deferred. With permission, the intro dialog opens directly.
        if (!hasMediaPermission()) {
            pendingFirstLaunchMemoryIntro = true;
            showPermissionRationale(false);
        } else {
            showBuildMemoryIntroDialog();
        }
        return true;
    }

    /**
     * Choosing Build Memory runs prepareBuildMemoryThenShowCoreTech. Later passes a null action,
     * so that button does nothing beyond what the dialog itself does.
     */
    private void showBuildMemoryIntroDialog() {
        showEchoDecisionDialog(
                "PRIVATE RECALL",
                "Build Echo Memory",
                "Echo will build a private memory index on this phone. First it scans allowed photos, then runs a quick device test so the Build Memory estimate is ready before you choose Core Tech.",
                "Build Memory",
                "Later",
                this::prepareBuildMemoryThenShowCoreTech,
                null
        );
    }

    /**
     * Schedules background indexing only when media permission is granted. Any exception from
     * scheduling is logged and swallowed so the screen keeps working.
     */
    private void scheduleBackgroundIndexIfReady() {
        if (!hasMediaPermission()) return;
        try {
            EchoIndexWork.schedule(getApplicationContext());
        } catch (Exception error) {
            Log.w("EchoIndex", "Background index schedule skipped: " + error.getMessage());
        }
    }

    /**
     * Fades the root view in from alpha 0 while sliding it up 10 dp over 260 ms. It returns
     * without changes if the layout has no R.id.main.
     */
    private void animateEntrance() {
        View main = findViewById(R.id.main);
        if (main == null) return;
        main.setAlpha(0f);
        main.setTranslationY(dp(10));
        main.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(260L)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * This is the single place that switches the workspace and the intro panel, and the two always
     * have opposite visibility. It also redraws the scan visual from stored stage and percent. The
     * running-scan dock shows only when the workspace is shown and a scan is live.
     */
    private void showRecallWorkspace(boolean show) {
        recallWorkspaceVisible = show;
        if (recallWorkspace != null) recallWorkspace.setVisibility(show ? View.VISIBLE : View.GONE);
        if (coreIntroPanel != null) coreIntroPanel.setVisibility(show ? View.GONE : View.VISIBLE);
        updateCollectionFabVisibility(show);
        updateCoreScanVisual(currentStoredScanStage(), currentStoredScanPercent(), isScanLive());
        updateRunningScanDock(show && isScanLive(), safeStatusLine(), currentStoredScanStage(), currentStoredScanPercent());
    }

    /**
     * Hiding first closes the menu without animation, so no scrim or row is left visible under a
     * GONE layer. Showing restores the button and keeps the menu and scrim hidden unless the menu
     * is already open.
     */
    private void updateCollectionFabVisibility(boolean show) {
        if (collectionFabLayer == null) return;
        if (!show) {
            toggleCollectionFabMenu(false, false);
            collectionFabLayer.setVisibility(View.GONE);
            return;
        }

        collectionFabLayer.setVisibility(View.VISIBLE);
        if (collectionFabMenu != null && !collectionFabMenuOpen) collectionFabMenu.setVisibility(View.GONE);
        if (collectionFabScrim != null && !collectionFabMenuOpen) collectionFabScrim.setVisibility(View.GONE);
        if (collectionFabButton != null) collectionFabButton.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing unless the layer, the menu and the button all exist. Opening shows the scrim,
     * the menu and four rows staggered in order, and rotates the button 45 degrees. Closing
     * reverses this, and the glyph switches between × and ✦.
     */
    private void toggleCollectionFabMenu(boolean open, boolean animate) {
        if (collectionFabLayer == null || collectionFabMenu == null || collectionFabButton == null) return;
        collectionFabMenuOpen = open;
        if (collectionFabGlyph != null) collectionFabGlyph.setText(open ? "×" : "✦");

        // Rows are looked up by id on each call, and a missing row is skipped in both branches.
        final View[] rows = new View[]{
                findViewById(R.id.collectionFabImportRow),
                findViewById(R.id.collectionFabClipboardRow),
                findViewById(R.id.collectionFabNoteRow),
                findViewById(R.id.collectionFabCollectionsRow)
        };

        if (open) {
            collectionFabLayer.setVisibility(View.VISIBLE);
            if (collectionFabScrim != null) {
                collectionFabScrim.setVisibility(View.VISIBLE);
                // When animated, the scrim starts transparent and fades to full over 160 ms.
                // Otherwise it appears at full alpha at once.
                collectionFabScrim.setAlpha(animate ? 0f : 1f);
                if (animate) collectionFabScrim.animate().alpha(1f).setDuration(160L).start();
            }
            collectionFabMenu.setVisibility(View.VISIBLE);
            for (int index = 0; index < rows.length; index++) {
                final View row = rows[index];
                if (row == null) continue;
                row.setVisibility(View.VISIBLE);
                // Each animated row starts 10 dp low and transparent. Because the delay is index
                // times 22 ms, row 3 starts at 66 ms and finishes at 246 ms.
                if (animate) {
                    row.setAlpha(0f);
                    row.setTranslationY(dp(10));
                    row.animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setStartDelay(index * 22L)
                            .setDuration(180L)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                } else {
                    // Without animation the row is placed in its final state, clearing any
                    // leftover alpha or offset from an earlier close.
                    row.setAlpha(1f);
                    row.setTranslationY(0f);
                }
            }
            if (animate) {
                collectionFabButton.animate().rotation(45f).setDuration(180L).setInterpolator(new DecelerateInterpolator()).start();
            } else {
                collectionFabButton.setRotation(45f);
            }
        } else {
            if (collectionFabScrim != null) {
                // The scrim fades out only when animating and currently visible. Otherwise it is
                // hidden immediately so no end-action is left pending.
                if (animate && collectionFabScrim.getVisibility() == View.VISIBLE) {
                    collectionFabScrim.animate().alpha(0f).setDuration(120L).withEndAction(() -> collectionFabScrim.setVisibility(View.GONE)).start();
                } else {
                    collectionFabScrim.setAlpha(0f);
                    collectionFabScrim.setVisibility(View.GONE);
                }
            }
            for (int index = 0; index < rows.length; index++) {
                final View row = rows[index];
                if (row == null) continue;
                if (animate && collectionFabMenu.getVisibility() == View.VISIBLE) {
                    // Rows close in reverse order; the menu hides once the last row is gone.
                    final long delay = (rows.length - 1L - index) * 16L;
                    // With four rows, index 3 starts at once and index 0 after 48 ms, so every row
                    // has faded by 168 ms.
                    row.animate()
                            .alpha(0f)
                            .translationY(dp(8))
                            .setStartDelay(delay)
                            .setDuration(120L)
                            .withEndAction(() -> {
                                // Translation is reset after hiding so the row is not left 8 dp
                                // low for the next non-animated open.
                                row.setTranslationY(0f);
                                row.setVisibility(View.GONE);
                                // The menu hides only if it was not reopened meanwhile and this
                                // was the last visible row to finish.
                                if (!collectionFabMenuOpen && allFabRowsHidden()) collectionFabMenu.setVisibility(View.GONE);
                            })
                            .start();
                } else {
                    row.setAlpha(0f);
                    row.setTranslationY(0f);
                    row.setVisibility(View.GONE);
                }
            }
            // Without animation no end-action will hide the menu, so it is hidden here directly.
            if (!animate) collectionFabMenu.setVisibility(View.GONE);
            if (animate) {
                collectionFabButton.animate().rotation(0f).setDuration(160L).setInterpolator(new DecelerateInterpolator()).start();
            } else {
                collectionFabButton.setRotation(0f);
            }
        }
    }

    /**
     * Returns true when none of the four rows is visible. A row missing from the layout counts as
     * hidden.
     */
    private boolean allFabRowsHidden() {
        final int[] rowIds = new int[]{
                R.id.collectionFabImportRow,
                R.id.collectionFabClipboardRow,
                R.id.collectionFabNoteRow,
                R.id.collectionFabCollectionsRow
        };
        for (int id : rowIds) {
            View row = findViewById(id);
            if (row != null && row.getVisibility() == View.VISIBLE) return false;
        }
        return true;
    }

    private void showFolderPicker() {
        // Each option index maps to a fixed query in the switch below. Option 5, and any index
        // beyond it, falls to the default and passes an empty query.
        final String[] options = new String[]{"Camera / DCIM", "Screenshots", "Downloads", "Documents", "Clipboard / Notes", "All memories"};
        showEchoOptionListDialog("FOLDER RECALL", "Choose a memory source",
                "Echo will search by common local folder/source signals. Original files are not changed.", options, index -> {
                    switch (index) {
                        case 0:
                            applySmartQuery("camera dcim photo image");
                            break;
                        case 1:
                            applySmartQuery("screenshot screen capture");
                            break;
                        case 2:
                            applySmartQuery("download downloaded file");
                            break;
                        case 3:
                            applySmartQuery("document pdf file report certificate");
                            break;
                        case 4:
                            applySmartQuery("clipboard note manual memory copied text");
                            break;
                        default:
                            applySmartQuery("");
                            break;
                    }
                });
    }

    /**
     * Refreshes the graph only if it is stale, then loads up to 18 collections on searchExecutor.
     * With none, it shows the graph report. Otherwise it lists the collections followed by three
     * fixed entries.
     */
    private void showAutoCollectionsDialog() {
        if (searchExecutor == null || db == null) return;
        setBusy(true, "Refreshing Memory Graph...");
        searchExecutor.execute(() -> {
            int rebuilt = db.refreshMemoryGraphIfStale("collections opened", false);
            java.util.List<com.dalrevex.echo.model.MemoryCollection> collections = db.autoCollections(18);
            // The report is read only when the list is empty, inside the same background task, so
            // the UI thread never queries db.
            String reportText = collections.isEmpty() ? db.memoryGraphReport() : "";
            mainHandler.post(() -> {
                setBusy(false, rebuilt > 0 ? "Memory Graph refreshed." : "Memory Graph ready.");
                if (collections.isEmpty()) {
                    showReportDialog("MEMORY GRAPH", "Auto Collections", "Local-only grouped recall.", reportText,
                            "Share Echo Memory Graph");
                    return;
                }
                // Collections fill the first slots and the three fixed entries follow. With 5
                // collections the array holds 8, index 5 refreshes, index 6 shows hidden
                // collections and index 7 shows the report.
                String[] labels = new String[collections.size() + 3];
                for (int i = 0; i < collections.size(); i++) {
                    com.dalrevex.echo.model.MemoryCollection c = collections.get(i);
                    labels[i] = c.displayLabel() + "\n" + c.actionSummary() + " • " + safeShort(c.subtitle, 58);
                }
                labels[collections.size()] = "Refresh collections now\nRebuild memberships and related-memory graph after recent scans.";
                labels[collections.size() + 1] = "Hidden collections\nUnhide collections you previously removed from the main list.";
                labels[collections.size() + 2] = "Memory Graph report\nShow refresh state, counts, pinned/hidden state, memberships, and edges.";
                showEchoOptionListDialog("MEMORY GRAPH", "Auto Collections",
                        "Choose a collection, then open it, search inside it, pin it, rename it, hide it, or mark it important. No files are changed or uploaded.", labels, index -> {
                            // The chosen index is compared against the same list size used to
                            // build the labels, so each label maps back to its action.
                            if (index < collections.size()) showCollectionActions(collections.get(index));
                            else if (index == collections.size()) refreshAutoCollectionsNow();
                            else if (index == collections.size() + 1) showHiddenCollectionsDialog();
                            else showMemoryGraphReport();
                        });
            });
        });
    }

    private void showCollectionActions(com.dalrevex.echo.model.MemoryCollection collection) {
        if (collection == null) return;
        final String title = collection.effectiveTitle();
        // The pin and important labels are worded from the collection's current flags, so each
        // option offers the opposite state.
        final String[] options = new String[]{
                "Open collection\nShow the strongest local memories in this group.",
                "Search inside this collection\nFilter this group without searching the whole index.",
                (collection.pinned ? "Unpin collection" : "Pin collection") + "\nPinned collections stay at the top of Auto Collections.",
                "Rename collection\nGive this local group a clearer personal title.",
                (collection.important ? "Unmark important" : "Mark important") + "\nImportant collections remain visible even when small.",
                "Related-memory graph\nOpen the strongest memories, then use Related on a card.",
                "Hide collection\nRemove this group from the main collections list.",
                "Memory Graph report\nView refresh state and graph statistics."
        };
        showEchoOptionListDialog("COLLECTION ACTIONS", title, collection.guidanceLine(), options, index -> {
            // Index 5 opens the collection the same way as index 0, and any index past 6 shows the
            // graph report.
            switch (index) {
                case 0:
                    openAutoCollection(collection);
                    break;
                case 1:
                    promptSearchInsideCollection(collection);
                    break;
                case 2:
                    toggleCollectionPinned(collection);
                    break;
                case 3:
                    promptRenameCollection(collection);
                    break;
                case 4:
                    toggleCollectionImportant(collection);
                    break;
                case 5:
                    openAutoCollection(collection);
                    break;
                case 6:
                    hideCollection(collection);
                    break;
                default:
                    showMemoryGraphReport();
                    break;
            }
        });
    }

    /**
     * Loads up to 80 items and re-reads the collection by id, so the title and count reflect
     * renames and refreshes. If the lookup returns null, the passed object is displayed instead.
     */
    private void openAutoCollection(com.dalrevex.echo.model.MemoryCollection collection) {
        if (collection == null || searchExecutor == null || db == null) return;
        final String title = collection.effectiveTitle();
        setBusy(true, "Opening " + safeShort(title, 32) + "...");
        searchExecutor.execute(() -> {
            java.util.List<MemoryItem> items = db.itemsForCollection(collection.id, 80);
            com.dalrevex.echo.model.MemoryCollection fresh = db.memoryCollectionById(collection.id);
            final com.dalrevex.echo.model.MemoryCollection display = fresh == null ? collection : fresh;
            mainHandler.post(() -> {
                setBusy(false, display.effectiveTitle() + " ready.");
                // The workspace is forced open before results are written, so the list is visible
                // even when it was showing the intro panel.
                showRecallWorkspace(true);
                if (searchInput != null) searchInput.clearFocus();
                // The count is clamped at zero in the title. For example, a count of -1 displays
                // as (0).
                if (resultsTitle != null) resultsTitle.setText(display.effectiveTitle() + " (" + Math.max(0, display.count) + ")");
                if (recallGuidanceText != null) recallGuidanceText.setText(display.guidanceLine() + " • tap a card for preview, long-press for actions");
                if (statusText != null) statusText.setText("Memory Graph collection • " + display.actionSummary() + " • " + display.reason);
                if (memoryAdapter != null) {
                    // A null or empty item list shows a guidance message in place of cards.
                    if (items == null || items.isEmpty()) {
                        memoryAdapter.showMessage("This auto collection is empty right now. Build / Deepen Memory can add more OCR, labels, and similarity signals.");
                    } else {
                        memoryAdapter.submitList(items);
                    }
                }
            });
        });
    }

    /**
     * The typed query is trimmed, and null becomes empty. An empty query is still sent to the
     * collection search, and the title then shows All.
     */
    private void promptSearchInsideCollection(com.dalrevex.echo.model.MemoryCollection collection) {
        if (collection == null) return;
        showEchoTextInputDialog("COLLECTION SEARCH", "Search inside " + collection.effectiveTitle(),
                "Echo will search only this auto collection using local OCR, labels, tags, and metadata.",
                "example: gcash, pdf, gradle, school...", "", 1, "Search", query -> {
                    final String safeQuery = query == null ? "" : query.trim();
                    setBusy(true, "Searching inside collection...");
                    searchExecutor.execute(() -> {
                        java.util.List<MemoryItem> items = db.searchInCollection(collection.id, safeQuery, 80);
                        mainHandler.post(() -> {
                            setBusy(false, "Collection search ready.");
                            showRecallWorkspace(true);
                            if (resultsTitle != null) resultsTitle.setText(collection.effectiveTitle() + " • " + (safeQuery.isEmpty() ? "All" : safeQuery));
                            if (recallGuidanceText != null) recallGuidanceText.setText("Collection search • " + collection.guidanceLine());
                            if (statusText != null) statusText.setText("Searching inside " + collection.effectiveTitle());
                            if (memoryAdapter != null) {
                                if (items == null || items.isEmpty()) memoryAdapter.showMessage("No match inside this collection. Try a broader clue or open the whole collection.");
                                else memoryAdapter.submitList(items);
                            }
                        });
                    });
                });
    }

    /**
     * The passed collection is not changed here, so !collection.pinned is the new state in both
     * the write and the toast. The dialog reopens to show the updated order.
     */
    private void toggleCollectionPinned(com.dalrevex.echo.model.MemoryCollection collection) {
        if (collection == null) return;
        searchExecutor.execute(() -> {
            db.setCollectionPinned(collection.id, !collection.pinned);
            mainHandler.post(() -> {
                Toast.makeText(this, !collection.pinned ? "Collection pinned." : "Collection unpinned.", Toast.LENGTH_SHORT).show();
                showAutoCollectionsDialog();
            });
        });
    }

    /**
     * The same snapshot rule as pinning applies: !collection.important is the new state in both
     * the write and the toast.
     */
    private void toggleCollectionImportant(com.dalrevex.echo.model.MemoryCollection collection) {
        if (collection == null) return;
        searchExecutor.execute(() -> {
            db.setCollectionImportant(collection.id, !collection.important);
            mainHandler.post(() -> {
                Toast.makeText(this, !collection.important ? "Collection marked important." : "Collection unmarked important.", Toast.LENGTH_SHORT).show();
                showAutoCollectionsDialog();
            });
        });
    }

    /**
     * Pre-fills the input with the current effective title. Saving writes the new title on
     * scanExecutor, then reopens the collections dialog.
     */
    private void promptRenameCollection(com.dalrevex.echo.model.MemoryCollection collection) {
        if (collection == null) return;
        showEchoTextInputDialog("COLLECTION TITLE", "Rename collection",
                "This changes only the local display title. Auto grouping rules still refresh safely.",
                "Custom title", collection.effectiveTitle(), 1, "Save", title -> scanExecutor.execute(() -> {
                    db.renameCollection(collection.id, title);
                    mainHandler.post(() -> {
                        Toast.makeText(this, "Collection title saved.", Toast.LENGTH_SHORT).show();
                        showAutoCollectionsDialog();
                    });
                }));
    }

    /**
     * Asks for confirmation first. Only the Hide button runs the write, and Cancel passes no
     * action.
     */
    private void hideCollection(com.dalrevex.echo.model.MemoryCollection collection) {
        if (collection == null) return;
        showEchoDecisionDialog("HIDE COLLECTION", "Hide “" + collection.effectiveTitle() + "”?",
                "This removes the collection from the main Memory Graph list. The memories stay indexed and searchable. You can unhide it from Hidden collections.",
                "Hide", "Cancel", () -> searchExecutor.execute(() -> {
                    db.setCollectionHidden(collection.id, true);
                    mainHandler.post(() -> {
                        Toast.makeText(this, "Collection hidden.", Toast.LENGTH_SHORT).show();
                        showAutoCollectionsDialog();
                    });
                }), null);
    }

    /**
     * Reads up to 64 collections, then keeps only those whose hidden flag is set, filtering here
     * in the background task.
     */
    private void showHiddenCollectionsDialog() {
        if (searchExecutor == null || db == null) return;
        setBusy(true, "Reading hidden collections...");
        searchExecutor.execute(() -> {
            java.util.List<com.dalrevex.echo.model.MemoryCollection> all = db.autoCollections(64, true);
            java.util.List<com.dalrevex.echo.model.MemoryCollection> hidden = new java.util.ArrayList<>();
            for (com.dalrevex.echo.model.MemoryCollection c : all) if (c.hidden) hidden.add(c);
            mainHandler.post(() -> {
                setBusy(false, "Hidden collections ready.");
                // With nothing hidden, the user sees a toast and no dialog.
                if (hidden.isEmpty()) {
                    Toast.makeText(this, "No hidden collections.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] labels = new String[hidden.size()];
                for (int i = 0; i < hidden.size(); i++) labels[i] = hidden.get(i).displayLabel() + "\nTap to unhide and return it to Auto Collections.";
                showEchoOptionListDialog("HIDDEN COLLECTIONS", "Unhide collection",
                        "Hidden collections keep their memberships and can be restored anytime.", labels, index -> {
                            // The index points into the hidden list captured by this runnable,
                            // which is the same list the labels were built from.
                            com.dalrevex.echo.model.MemoryCollection c = hidden.get(index);
                            searchExecutor.execute(() -> {
                                db.setCollectionHidden(c.id, false);
                                mainHandler.post(() -> {
                                    Toast.makeText(this, "Collection restored.", Toast.LENGTH_SHORT).show();
                                    showAutoCollectionsDialog();
                                });
                            });
                        });
            });
        });
    }

    /**
     * Unlike the stale-only refresh in showAutoCollectionsDialog, this always rebuilds the graph.
     * The membership count it returns goes into the status line, and the fresh report is then
     * shown.
     */
    private void refreshAutoCollectionsNow() {
        if (searchExecutor == null || db == null) return;
        setBusy(true, "Rebuilding Memory Graph refresh cache...");
        searchExecutor.execute(() -> {
            int memberships = db.refreshMemoryGraphAfterScan("manual collection refresh");
            String report = db.memoryGraphReport();
            mainHandler.post(() -> {
                setBusy(false, "Memory Graph refreshed: " + memberships + " memberships.");
                showReportDialog("MEMORY GRAPH", "Refresh complete", "Collection memberships and related-memory edges updated.",
                        report, "Share Echo Memory Graph");
            });
        });
    }
}
