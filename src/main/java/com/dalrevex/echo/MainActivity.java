/*
 * Runs the main screen: it binds the layout's views, connects every button, chip and menu entry to
 * its action, and runs recall searches against the local EchoDbHelper index. Search text flows
 * from the search box into scheduleSearch. That method debounces on the main-thread Handler,
 * queries the database on a single-thread executor, and posts results back only if no newer search
 * has started; the shared searchGeneration counter tracks this. onCreate must create db, the
 * executors and mainHandler before any listener or search runs, because scheduleSearch silently
 * returns while any of them is null. Share intents are handled both when the activity is created
 * and when it receives a new intent.
 */
package com.dalrevex.echo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.RecallGuidanceEngine;
import com.dalrevex.echo.search.RecallSearchRequest;
import com.dalrevex.echo.ui.EchoCoreScanView;
import com.dalrevex.echo.ui.EchoOrbitView;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_MEDIA_PERMISSION = 101;
    /**
     * Debounce window for typing. Each keystroke cancels the previous pending search, so
     * characters typed less than 220 ms apart produce one query, run 220 ms after the last one.
     */
    private static final long SEARCH_DEBOUNCE_MS = 220L;
    /**
     * Maximum number of rows requested from the database per search, for both the normal and the
     * debug query.
     */
    private static final int SEARCH_LIMIT = 80;
    private static final int MIN_SEARCH_LENGTH = 2;
    private static final int SMART_BATCH_LIMIT = 800;
    /**
     * 256 * 1024 evaluates to 262,144 bytes.
     */
    private static final int TEXT_IMPORT_MAX_BYTES = 256 * 1024;
    private static final String PREFS_NAME = "echo_launch_prefs";
    private static final String PREF_FIRST_LAUNCH_DONE = "first_launch_done";

    private EditText searchInput;
    private TextView statsText;
    private TextView statusText;
    private TextView resultsTitle;
    private TextView recallGuidanceText;
    private RecyclerView resultsRecycler;
    private View progressBar;

    private Button scanButton;
    private Button smartScanButton;
    private Button askAiButton;
    private Button screenshotsButton;
    private Button foldersButton;

    private Button allButton;
    private Button collectionsButton;
    private Button receiptsButton;
    private Button codeButton;
    private Button chatsButton;
    private Button linksButton;
    private Button feedbackButton;
    private Button diagnosticsButton;
    private Button pdfsButton;
    private Button notesChipButton;
    private Button clipboardChipButton;
    private Button schoolButton;
    private Button privateButton;

    private Button voiceButton;
    private TextView assistantText;
    private ImageButton clearSearchButton;
    private EchoOrbitView ambientOrbit;
    private EchoOrbitView heroOrbit;
    private EchoCoreScanView coreScanView;
    private EchoCoreScanView liveScanMiniCore;
    private View runningScanDock;
    private TextView runningScanTitle;
    private TextView runningScanSummary;
    private TextView runningScanPercent;
    private View coreDrawerOverlay;
    private View coreDrawerPanel;
    private View drawerScrim;
    private View collectionFabLayer;
    private View collectionFabScrim;
    private View collectionFabMenu;
    private View collectionFabButton;
    private View collectionFabCollections;
    private View collectionFabNote;
    private View collectionFabClipboard;
    private View collectionFabImport;
    private TextView collectionFabGlyph;
    private View coreIntroPanel;
    private View recallWorkspace;
    private View buildResultPanel;
    private View deepenRecommendationPanel;
    private View buildMemoryButtonShell;
    private View coreCompletedCommandDock;
    private View openRecallPlate;
    private View coreRebuildMemoryPlate;
    private View deepenTopButton;
    private TextView buildResultTitle;
    private TextView buildResultSummary;
    private TextView buildMemoryButtonHint;
    private Button noteButton;
    private Button clipboardMemoryButton;
    private Button importMemoryButton;
    private TextView coreStatusPill;
    private TextView topSubtitle;
    /**
     * The flags below are plain fields read and written on the main thread, except where noted.
     */
    private boolean recallWorkspaceVisible = false;
    private boolean coreWorkingMode = false;
    private boolean collectionFabMenuOpen = false;
    /**
     * volatile, so a write from a background executor is seen by a later read on the main thread
     * without extra locking.
     */
    private volatile boolean baseMemoryCoreReady = false;
    /**
     * Filter toggled by the All and Screenshots buttons; passed to the database search and to
     * every guidance text built from its results.
     */
    private boolean screenshotsOnly = false;
    /**
     * Local index used by all search paths. It is created in onCreate, and scheduleSearch does
     * nothing until it exists.
     */
    private EchoDbHelper db;
    /**
     * Three separate single-thread executors: searches, scans and OCR each run strictly one at a
     * time, and a long scan never queues ahead of a search.
     */
    private ExecutorService searchExecutor;
    private ExecutorService scanExecutor;
    private ExecutorService ocrExecutor;
    private Handler mainHandler;
    /**
     * The latest debounced search posted to mainHandler. It is kept so the next scheduleSearch can
     * remove it before it fires.
     */
    private Runnable pendingSearch;
    private MemoryAdapter memoryAdapter;
    /**
     * Incremented on every scheduleSearch call. A finished search compares its captured value with
     * the current one and discards itself if they differ, so only the newest query can update the
     * screen.
     */
    private final AtomicInteger searchGeneration = new AtomicInteger(0);

    private boolean pendingPermissionIncludesOcr = false;

    private boolean pendingPermissionBuildPlan = false;
    private boolean pendingFirstLaunchMemoryIntro = false;

    /**
     * When true, searches call db.searchDebug instead of db.search with the same arguments.
     */
    private boolean searchDebugEnabled = false;

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed, before it is started, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> importFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Intent data = result.getData();
                // Only a successful result carrying a Uri is imported. A cancelled picker or an
                // empty result does nothing.
                if (result.getResultCode() == RESULT_OK && data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    // Tries to keep read access to the document beyond this session. Providers
                    // that did not offer a persistable grant make this throw; the error is only
                    // logged and the import still proceeds with the temporary grant.
                    try {
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception error) {
                        Log.w("EchoPreview", "Persistable import permission unavailable: " + error.getClass().getSimpleName());
                    }
                    importUriAsMemory(uri, "Imported file");
                }
            }
    );
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bar. Returning the insets unconsumed lets child views receive them too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        db = new EchoDbHelper(this);
        searchExecutor = Executors.newSingleThreadExecutor();
        scanExecutor = Executors.newSingleThreadExecutor();
        ocrExecutor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());

        bindViews();
        setupRecycler();
        setupListeners();
        applyCorePressureVisuals();
        updateFilterButtons();
        updateStats();
        // An empty query with no delay populates the results list as soon as the screen opens.
        scheduleSearch("", 0L);
        refreshMemoryModeFromIndex(false);
        // When the first-launch onboarding is shown, background indexing is not scheduled from
        // here.
        boolean showedFirstLaunchFlow = showFirstLaunchOnboardingIfNeeded();
        if (!showedFirstLaunchFlow) {
            scheduleBackgroundIndexIfReady();
        }
        // Handles content shared into the app that started this activity. Later shares arrive
        // through onNewIntent.
        handleIncomingShare(getIntent());
        animateEntrance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this share rather than the one
        // that launched the activity.
        setIntent(intent);
        handleIncomingShare(intent);
    }

    /**
     * findViewById returns null for ids absent from the inflated layout. Several of these fields
     * are therefore null-checked before use in setupListeners and scheduleSearch.
     */
    private void bindViews() {
        searchInput = findViewById(R.id.searchInput);
        statsText = findViewById(R.id.statsText);
        statusText = findViewById(R.id.statusText);
        resultsTitle = findViewById(R.id.resultsTitle);
        recallGuidanceText = findViewById(R.id.recallGuidanceText);
        resultsRecycler = findViewById(R.id.resultsRecycler);
        progressBar = findViewById(R.id.progressBar);

        scanButton = findViewById(R.id.scanButton);
        smartScanButton = findViewById(R.id.smartScanButton);
        askAiButton = findViewById(R.id.askAiButton);
        screenshotsButton = findViewById(R.id.screenshotsButton);
        foldersButton = findViewById(R.id.foldersButton);

        allButton = findViewById(R.id.allButton);
        collectionsButton = findViewById(R.id.collectionsButton);
        receiptsButton = findViewById(R.id.receiptsButton);
        codeButton = findViewById(R.id.codeButton);
        chatsButton = findViewById(R.id.chatsButton);
        linksButton = findViewById(R.id.linksButton);
        feedbackButton = findViewById(R.id.feedbackButton);
        diagnosticsButton = findViewById(R.id.diagnosticsButton);
        noteButton = findViewById(R.id.noteButton);
        clipboardMemoryButton = findViewById(R.id.clipboardMemoryButton);
        importMemoryButton = findViewById(R.id.importMemoryButton);
        pdfsButton = findViewById(R.id.pdfsButton);
        notesChipButton = findViewById(R.id.notesChipButton);
        clipboardChipButton = findViewById(R.id.clipboardChipButton);
        schoolButton = findViewById(R.id.schoolButton);
        privateButton = findViewById(R.id.privateButton);

        voiceButton = findViewById(R.id.voiceButton);
        assistantText = findViewById(R.id.assistantText);
        clearSearchButton = findViewById(R.id.clearSearchButton);
        ambientOrbit = findViewById(R.id.ambientOrbit);
        heroOrbit = findViewById(R.id.heroOrbit);
        coreScanView = findViewById(R.id.coreScanView);
        liveScanMiniCore = findViewById(R.id.liveScanMiniCore);
        runningScanDock = findViewById(R.id.runningScanDock);
        runningScanTitle = findViewById(R.id.runningScanTitle);
        runningScanSummary = findViewById(R.id.runningScanSummary);
        runningScanPercent = findViewById(R.id.runningScanPercent);
        coreDrawerOverlay = findViewById(R.id.coreDrawerOverlay);
        coreDrawerPanel = findViewById(R.id.coreDrawerPanel);
        drawerScrim = findViewById(R.id.drawerScrim);
        collectionFabLayer = findViewById(R.id.collectionFabLayer);
        collectionFabScrim = findViewById(R.id.collectionFabScrim);
        collectionFabMenu = findViewById(R.id.collectionFabMenu);
        collectionFabButton = findViewById(R.id.collectionFabButton);
        collectionFabCollections = findViewById(R.id.collectionFabCollections);
        collectionFabNote = findViewById(R.id.collectionFabNote);
        collectionFabClipboard = findViewById(R.id.collectionFabClipboard);
        collectionFabImport = findViewById(R.id.collectionFabImport);
        collectionFabGlyph = findViewById(R.id.collectionFabGlyph);
        coreIntroPanel = findViewById(R.id.coreIntroPanel);
        recallWorkspace = findViewById(R.id.recallWorkspace);
        buildResultPanel = findViewById(R.id.buildResultPanel);
        deepenRecommendationPanel = findViewById(R.id.deepenRecommendationPanel);
        buildMemoryButtonShell = findViewById(R.id.buildMemoryButtonShell);
        coreCompletedCommandDock = findViewById(R.id.coreCompletedCommandDock);
        openRecallPlate = findViewById(R.id.openRecallPlate);
        coreRebuildMemoryPlate = findViewById(R.id.coreRebuildMemoryPlate);
        deepenTopButton = findViewById(R.id.deepenTopButton);
        buildResultTitle = findViewById(R.id.buildResultTitle);
        buildResultSummary = findViewById(R.id.buildResultSummary);
        buildMemoryButtonHint = findViewById(R.id.buildMemoryButtonHint);
        coreStatusPill = findViewById(R.id.coreStatusPill);
        topSubtitle = findViewById(R.id.topSubtitle);
    }

    private void setupRecycler() {
        // The adapter receives the application context rather than the Activity, plus the main
        // Handler and two callbacks: one for opening an item and one for showing its details.
        memoryAdapter = new MemoryAdapter(getApplicationContext(), mainHandler, this::openMemory, this::showMemoryDetails);
        resultsRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Rows vary in height, so the list does not assume a fixed size.
        resultsRecycler.setHasFixedSize(false);
        // Keeps up to 18 off-screen rows bound, so scrolling back does not rebind them.
        resultsRecycler.setItemViewCacheSize(18);
        // Disabling the item animator avoids change animations every time a new result list
        // replaces the old one.
        resultsRecycler.setItemAnimator(null);
        resultsRecycler.setAdapter(memoryAdapter);
    }

    private void setupListeners() {
        // The scan button and the optional build-memory shell share the same primary action.
        scanButton.setOnClickListener(v -> handlePrimaryMemoryAction());
        // Optional views are null-checked because their ids may be missing from the layout.
        if (buildMemoryButtonShell != null) buildMemoryButtonShell.setOnClickListener(v -> handlePrimaryMemoryAction());
        if (coreRebuildMemoryPlate != null) coreRebuildMemoryPlate.setOnClickListener(v -> showBuildMemoryWizard());
        if (openRecallPlate != null) openRecallPlate.setOnClickListener(v -> showRecallWorkspace(true));
        if (runningScanDock != null) runningScanDock.setOnClickListener(v -> openLiveCoreStage());
        smartScanButton.setOnClickListener(v -> handleCoreSurfaceAction(smartScanButton));
        if (deepenTopButton != null) deepenTopButton.setOnClickListener(v -> handleCoreSurfaceAction(deepenTopButton));
        askAiButton.setOnClickListener(v -> askEchoAi());

        // Both filter buttons flip screenshotsOnly, refresh the chip styling, and rerun the
        // current text immediately with no debounce.
        allButton.setOnClickListener(v -> {
            screenshotsOnly = false;
            updateFilterButtons();
            scheduleSearch(searchInput.getText().toString(), 0L);
        });
        screenshotsButton.setOnClickListener(v -> {
            screenshotsOnly = true;
            updateFilterButtons();
            scheduleSearch(searchInput.getText().toString(), 0L);
        });
        foldersButton.setOnClickListener(v -> showFolderPicker());
        if (collectionsButton != null) collectionsButton.setOnClickListener(v -> showAutoCollectionsDialog());

        // Each topic chip runs a fixed keyword string through applySmartQuery instead of reading
        // the search box.
        receiptsButton.setOnClickListener(v -> applySmartQuery("receipt"));
        codeButton.setOnClickListener(v -> applySmartQuery("code android error"));
        chatsButton.setOnClickListener(v -> applySmartQuery("chat message messenger whatsapp telegram"));
        linksButton.setOnClickListener(v -> applySmartQuery("link website url http"));
        pdfsButton.setOnClickListener(v -> applySmartQuery("pdf document imported file resume certificate report"));
        notesChipButton.setOnClickListener(v -> applySmartQuery("note idea thought manual memory"));
        clipboardChipButton.setOnClickListener(v -> applySmartQuery("clipboard copied text"));
        schoolButton.setOnClickListener(v -> applySmartQuery("school assignment exam class"));
        privateButton.setOnClickListener(v -> applySmartQuery("private password otp login"));
        voiceButton.setOnClickListener(v -> applySmartQuery("voice audio recording memo sound"));
        noteButton.setOnClickListener(v -> showSaveNoteDialog());
        clipboardMemoryButton.setOnClickListener(v -> saveClipboardAsMemory());
        importMemoryButton.setOnClickListener(v -> startImportFile());
        feedbackButton.setOnClickListener(v -> shareFeedbackPrompt());
        diagnosticsButton.setOnClickListener(v -> showIndexHealthDialog());
        // Clearing the text fires onTextChanged, which hides this button and schedules a debounced
        // empty search.
        clearSearchButton.setOnClickListener(v -> searchInput.setText(""));
        findViewById(R.id.privacyCard).setOnClickListener(v -> showCoreControlMode(true));
        findViewById(R.id.topBar).setOnClickListener(v -> showCoreControlMode(true));
        findViewById(R.id.clearIndexButton).setOnClickListener(v -> confirmClearIndex());
        findViewById(R.id.toolsButton).setOnClickListener(v -> showToolsMenu());
        findViewById(R.id.filterMoreButton).setOnClickListener(v -> showFilterMenu());
        if (drawerScrim != null) drawerScrim.setOnClickListener(v -> closeCoreDrawer());

        // Toggles to the opposite of the current menu state; the scrim and each menu entry always
        // close it first.
        if (collectionFabButton != null) collectionFabButton.setOnClickListener(v -> toggleCollectionFabMenu(!collectionFabMenuOpen, true));
        if (collectionFabScrim != null) collectionFabScrim.setOnClickListener(v -> toggleCollectionFabMenu(false, true));
        if (collectionFabCollections != null) collectionFabCollections.setOnClickListener(v -> {
            toggleCollectionFabMenu(false, true);
            showAutoCollectionsDialog();
        });
        if (collectionFabNote != null) collectionFabNote.setOnClickListener(v -> {
            toggleCollectionFabMenu(false, true);
            showSaveNoteDialog();
        });
        if (collectionFabClipboard != null) collectionFabClipboard.setOnClickListener(v -> {
            toggleCollectionFabMenu(false, true);
            saveClipboardAsMemory();
        });
        if (collectionFabImport != null) collectionFabImport.setOnClickListener(v -> {
            toggleCollectionFabMenu(false, true);
            startImportFile();
        });
        View drawerClose = findViewById(R.id.drawerCloseButton);
        if (drawerClose != null) drawerClose.setOnClickListener(v -> closeCoreDrawer());
        bindCoreDrawerCommands();

        // Called for every tappable view, including optional ones that may be null.
        attachTapFeedback(scanButton);
        attachTapFeedback(buildMemoryButtonShell);
        attachTapFeedback(coreRebuildMemoryPlate);
        attachTapFeedback(openRecallPlate);
        attachTapFeedback(smartScanButton);
        attachTapFeedback(deepenTopButton);
        attachTapFeedback(askAiButton);
        attachTapFeedback(noteButton);
        attachTapFeedback(clipboardMemoryButton);
        attachTapFeedback(importMemoryButton);
        attachTapFeedback(feedbackButton);
        attachTapFeedback(diagnosticsButton);
        attachTapFeedback(allButton);
        attachTapFeedback(screenshotsButton);
        attachTapFeedback(foldersButton);
        attachTapFeedback(collectionsButton);
        attachTapFeedback(receiptsButton);
        attachTapFeedback(codeButton);
        attachTapFeedback(chatsButton);
        attachTapFeedback(linksButton);
        attachTapFeedback(pdfsButton);
        attachTapFeedback(notesChipButton);
        attachTapFeedback(clipboardChipButton);
        attachTapFeedback(voiceButton);
        attachTapFeedback(schoolButton);
        attachTapFeedback(privateButton);
        attachTapFeedback(findViewById(R.id.toolsButton));
        attachTapFeedback(findViewById(R.id.filterMoreButton));
        attachTapFeedback(collectionFabButton);
        attachTapFeedback(collectionFabCollections);
        attachTapFeedback(collectionFabNote);
        attachTapFeedback(collectionFabClipboard);
        attachTapFeedback(collectionFabImport);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Guards against a null CharSequence so the length check and search never see
                // null.
                String query = s == null ? "" : s.toString();
                clearSearchButton.setVisibility(query.length() > 0 ? View.VISIBLE : View.GONE);
                // Every edit goes through the debounce rather than querying at once. For example,
                // "a" at 0 ms is due at 220 ms; "b" at 100 ms removes that pending search and
                // posts a new one due at 320 ms.
                scheduleSearch(query, SEARCH_DEBOUNCE_MS);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Debounces and runs one recall search. The caller passes the raw query and a delay, with 0
     * meaning run on the next main-loop pass. The work hops from the main Handler to
     * searchExecutor for the database query and back to the main thread for UI updates.
     */
    private void scheduleSearch(String rawQuery, long delayMs) {
        // Does nothing until onCreate has created the Handler, executor and database.
        if (mainHandler == null || searchExecutor == null || db == null) return;
        String query = rawQuery == null ? "" : rawQuery.trim();
        // The counter is bumped before anything is posted. Even a search that is later cancelled
        // invalidates results still in flight from earlier calls.
        int generation = searchGeneration.incrementAndGet();

        // Only one debounced search is ever pending; a newer call removes the older one before it
        // reaches the executor.
        if (pendingSearch != null) mainHandler.removeCallbacks(pendingSearch);
        pendingSearch = () -> searchExecutor.execute(() -> {
            // RecallSearchRequest turns the query into search text plus an optional time range in
            // epoch seconds, and both parts go to the database.
            RecallSearchRequest request = RecallSearchRequest.from(query);
            // A null expanded query becomes an empty search string.
            String searchText = request.expandedQuery == null ? "" : request.expandedQuery.trim();

            List<MemoryItem> results;
            try {
                results = searchDebugEnabled
                        ? db.searchDebug(searchText, screenshotsOnly, SEARCH_LIMIT, request.fromEpochSeconds, request.toEpochSeconds)
                        : db.search(searchText, screenshotsOnly, SEARCH_LIMIT, request.fromEpochSeconds, request.toEpochSeconds);
            } catch (Exception searchError) {
                Log.e("EchoSearch", "Search failed: " + searchError.getMessage(), searchError);
                mainHandler.post(() -> {
                    if (generation != searchGeneration.get()) return;
                    setBusy(false, "Search failed safely: " + safeShort(searchError.getMessage(), 90));
                    if (memoryAdapter != null) {
                        memoryAdapter.showMessage("Echo could not complete this search yet. Try rebuilding the index or checking diagnostics.");
                    }
                });
                // Returning here keeps the success path from running with no results assigned.
                return;
            }

            mainHandler.post(() -> {
                // Drop results from a search that a newer one has replaced
                if (generation != searchGeneration.get()) return;
                // A null result list is treated as zero results for the title.
                int resultCount = results == null ? 0 : results.size();
                if (resultsTitle != null) {
                    resultsTitle.setText(RecallGuidanceEngine.titleFor(query, screenshotsOnly, request, resultCount));
                }
                if (recallGuidanceText != null) {
                    recallGuidanceText.setText(RecallGuidanceEngine.guidanceLine(query, screenshotsOnly, request, results));
                }
                if (memoryAdapter != null) {
                    // An empty or null result shows a guidance message in place of rows rather
                    // than an empty list.
                    if (results == null || results.isEmpty()) {
                        memoryAdapter.showMessage(RecallGuidanceEngine.emptyState(query, screenshotsOnly, request));
                    } else {
                        memoryAdapter.submitList(results);
                    }
                }
                if (statusText != null) {
                    statusText.setText(RecallGuidanceEngine.statusLine(query, screenshotsOnly, request, results));
                }
            });
        });
        // Negative delays are clamped to 0, so a bad argument still runs the search instead of
        // failing.
        mainHandler.postDelayed(pendingSearch, Math.max(0L, delayMs));
    }
}
