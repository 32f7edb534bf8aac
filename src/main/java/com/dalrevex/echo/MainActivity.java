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

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrevex.echo.ai.LocalMemoryAnswerEngine;
import com.dalrevex.echo.analysis.AnalyzeQueueState;
import com.dalrevex.echo.analysis.CorePressureProfile;
import com.dalrevex.echo.analysis.DeviceBenchmarkEngine;
import com.dalrevex.echo.analysis.DeviceCapabilityReport;
import com.dalrevex.echo.analysis.RecallBudgetPlanner;
import com.dalrevex.echo.analysis.RecallProfiler;
import com.dalrevex.echo.analysis.ScanErrorRecoveryManager;
import com.dalrevex.echo.analysis.ScanPerformanceTruth;
import com.dalrevex.echo.analysis.ScanProgressDashboard;
import com.dalrevex.echo.analysis.ScanProgressNotifier;
import com.dalrevex.echo.analysis.ScanSessionManager;
import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.analysis.SmartMemoryAnalyzer;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.data.IndexHealthManager;
import com.dalrevex.echo.data.MediaStoreIndexer;
import com.dalrevex.echo.model.MemoryCollection;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.RecallGuidanceEngine;
import com.dalrevex.echo.search.RecallQueryProfile;
import com.dalrevex.echo.search.RecallSearchRequest;
import com.dalrevex.echo.search.VisualBrain;
import com.dalrevex.echo.similarity.LocalImageSimilarityEngine;
import com.dalrevex.echo.similarity.SimilarityFingerprint;
import com.dalrevex.echo.similarity.SimilarityMatch;
import com.dalrevex.echo.ui.EchoCoreScanView;
import com.dalrevex.echo.ui.EchoOrbitView;
import com.dalrevex.echo.ui.EchoSignalPulseView;
import com.dalrevex.echo.vision.EdgeVisionModelRegistry;
import com.dalrevex.echo.work.EchoIndexWork;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The flag is stored in private preferences, so onboarding runs once unless the app's
        // stored data is cleared.
        if (prefs.getBoolean(PREF_FIRST_LAUNCH_DONE, false)) return false;

        // Mark first launch immediately, before any dialog is shown.
        prefs.edit().putBoolean(PREF_FIRST_LAUNCH_DONE, true).apply();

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
            List<MemoryCollection> collections = db.autoCollections(18);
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
            List<MemoryItem> items = db.itemsForCollection(collection.id, 80);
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
                        List<MemoryItem> items = db.searchInCollection(collection.id, safeQuery, 80);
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
            List<MemoryCollection> all = db.autoCollections(64, true);
            List<MemoryCollection> hidden = new ArrayList<>();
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
        if (source instanceof TextView) {
            CharSequence text = ((TextView) source).getText();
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

    private void showDialogWithMotion(Dialog dialog) {
        showDialogWithMotion(dialog, false);
    }

    /**
     * Widens the dialog to full width with centered gravity and a strong dim behind it before
     * showing it; a dialog without a window is shown unchanged.
     */
    private void showDialogWithMotion(Dialog dialog, boolean wide) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.78f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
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
            TextView pill = findViewById(pillId);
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
        SharedPreferences prefs = getSharedPreferences(SmartAnalyzeQueueController.PREFS, MODE_PRIVATE);
        int completed = prefs.getInt(SmartAnalyzeQueueController.KEY_LAST_COMPLETED, 0);
        int total = prefs.getInt(SmartAnalyzeQueueController.KEY_LAST_TOTAL, 0);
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
        String stage = getSharedPreferences(SmartAnalyzeQueueController.PREFS, MODE_PRIVATE).getString(SmartAnalyzeQueueController.KEY_LAST_STAGE, "");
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

    /**
     * Callback for showEchoTextInputDialog; it receives the trimmed field text, or an empty string
     * when the layout has no input field.
     */
    private interface EchoTextSubmit {
        void submit(String value);
    }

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
    /**
     * Receives the zero-based index of the tapped entry in the options array given to
     * showEchoOptionListDialog.
     */
    private interface EchoOptionSelect { void select(int which); }

    /**
     * A null eyebrow, title or subtitle falls back to a default text. A null options array leaves
     * the list empty, so only the close button can end the dialog.
     */
    private void showEchoOptionListDialog(
            String eyebrow,
            String title,
            String subtitle,
            String[] options,
            EchoOptionSelect callback
    ) {
        Dialog dialog = buildEchoDialog(R.layout.dialog_option_list);
        TextView eyebrowView = dialog.findViewById(R.id.listEyebrow);
        TextView titleView = dialog.findViewById(R.id.listTitle);
        TextView subtitleView = dialog.findViewById(R.id.listSubtitle);
        LinearLayout container = dialog.findViewById(R.id.listContainer);
        Button close = dialog.findViewById(R.id.listClose);

        // Each looked-up view is null-checked, so the dialog still opens if the layout lacks that
        // view.
        if (eyebrowView != null) eyebrowView.setText(eyebrow == null ? "ECHO" : eyebrow);
        if (titleView != null) titleView.setText(title == null ? "Choose" : title);
        if (subtitleView != null) subtitleView.setText(subtitle == null ? "Select one option." : subtitle);

        if (container != null && options != null) {
            // Clearing first keeps any placeholder children in the layout out of the list, so
            // button i always maps to options[i].
            container.removeAllViews();
            for (int i = 0; i < options.length; i++) {
                // The loop counter is copied into a final local so that each click lambda captures
                // its own index rather than the changing loop variable.
                final int which = i;
                Button option = new Button(this);
                option.setAllCaps(false);
                option.setText(options[i]);
                option.setTextColor(ContextCompat.getColor(this, R.color.echo_text_primary));
                option.setTextSize(13);
                option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                option.setBackgroundResource(R.drawable.bg_lens_tile);
                option.setPadding(dp(14), dp(10), dp(14), dp(10));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(0, 0, 0, dp(8));
                container.addView(option, params);
                option.setOnClickListener(v -> {
                    // The dialog is dismissed before the callback runs, so a callback that opens
                    // another dialog never stacks it on top of this one.
                    dialog.dismiss();
                    if (callback != null) callback.select(which);
                });
            }
        }

        if (close != null) close.setOnClickListener(v -> dialog.dismiss());
        showDialogWithMotion(dialog, true);
    }

    /**
     * Text, badges and buttons are filled synchronously. The image itself arrives later from a
     * background load, and the dialog is shown before that load finishes.
     */
    private void showImagePreview(MemoryItem item) {
        Dialog dialog = buildEchoDialog(R.layout.dialog_image_preview);
        TextView title = dialog.findViewById(R.id.previewTitle);
        TextView subtitle = dialog.findViewById(R.id.previewSubtitle);
        TextView badge = dialog.findViewById(R.id.previewBadge);
        TextView visual = dialog.findViewById(R.id.previewVisualLabel);
        TextView snippet = dialog.findViewById(R.id.previewSnippet);
        TextView close = dialog.findViewById(R.id.previewCloseButton);
        ImageView image = dialog.findViewById(R.id.previewImage);
        ProgressBar loading = dialog.findViewById(R.id.previewProgress);
        Button details = dialog.findViewById(R.id.previewDetailsButton);
        Button open = dialog.findViewById(R.id.previewOpenButton);
        Button similar = dialog.findViewById(R.id.previewSimilarButton);
        Button favorite = dialog.findViewById(R.id.previewFavoriteButton);
        Button notThis = dialog.findViewById(R.id.previewNotThisButton);

        title.setText(item.displayName == null ? "Image memory" : item.displayName);
        subtitle.setText(formatDate(item.dateModified) + " • " + safe(item.bucketName));
        if (badge != null) badge.setText(item.getReadableSource() + " • " + item.getVisionStatusLabel());
        if (visual != null) {
            if (item.hasVisualMatch()) {
                visual.setVisibility(View.VISIBLE);
                visual.setText(item.getVisualMatchLabel());
            } else {
                visual.setVisibility(View.GONE);
            }
        }
        String previewBody;
        // Sensitive memories never show extracted text here. Otherwise the candidates are passed
        // in order of preference: visual label, search snippet, OCR text, smart tags, then a fixed
        // hint. An empty string takes the visual slot when there is no visual match.
        if (item.isSensitiveMemory()) {
            previewBody = "Sensitive text hidden. Long-press the result or open Details if this is your own device.";
        } else {
            previewBody = firstNonEmpty(
                    item.hasVisualMatch() ? item.getVisualMatchLabel() : "",
                    item.searchSnippet,
                    item.ocrText,
                    item.smartTags,
                    "Tap Details to inspect Echo's local memory metadata."
            );
        }
        // The preview caps its body at 260 characters, while the details dialog allows 900.
        snippet.setText(shorten(previewBody, 260));
        close.setOnClickListener(v -> dialog.dismiss());
        details.setOnClickListener(v -> {
            dialog.dismiss();
            showMemoryDetails(item);
        });
        open.setOnClickListener(v -> openOriginalMemory(item));
        if (similar != null) similar.setOnClickListener(v -> {
            dialog.dismiss();
            showSimilarImages(item, false);
        });
        if (favorite != null) favorite.setOnClickListener(v -> trainFavorite(item));
        if (notThis != null) notThis.setOnClickListener(v -> {
            dialog.dismiss();
            trainNotThis(item);
        });

        // The spinner is shown before the load is queued and hidden on the main thread whichever
        // way the load ends. The bitmap is requested within 1200 by 1200.
        loading.setVisibility(View.VISIBLE);
        ocrExecutor.execute(() -> {
            Bitmap bitmap = loadScaledBitmap(getContentResolver(), item.uri, 1200, 1200);
            // Both outcomes are recorded through db against item.id, here off the UI thread.
            if (bitmap != null) db.recordPreviewSuccess(item.id);
            else db.recordPreviewFailure(item.id, item.uri, "thumbnail unavailable or permission denied");
            mainHandler.post(() -> {
                loading.setVisibility(View.GONE);
                // A failure also logs, shows a gallery placeholder and replaces the snippet, so a
                // missing thumbnail still leaves Open and Details usable.
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                } else {
                    Log.e("EchoPreview", "Thumbnail unavailable item=" + item.id);
                    image.setImageResource(android.R.drawable.ic_menu_gallery);
                    snippet.setText("Echo found this memory, but Android did not allow a thumbnail preview right now. Tap Open original or Details. This fallback was logged in Index Health.");
                }
            });
        });
        showDialogWithMotion(dialog, true);
    }

    /**
     * A null item opens nothing. The meta block includes the visual, training and similarity lines
     * only when each has content, so a plain memory shows just category, status, album, type, size
     * and date.
     */
    private void showMemoryDetails(MemoryItem item) {
        if (item == null) return;
        Dialog dialog = buildEchoDialog(R.layout.dialog_memory_details);
        TextView title = dialog.findViewById(R.id.detailTitle);
        TextView meta = dialog.findViewById(R.id.detailMeta);
        TextView snippet = dialog.findViewById(R.id.detailSnippet);
        Button open = dialog.findViewById(R.id.detailOpenButton);
        Button copy = dialog.findViewById(R.id.detailCopyButton);
        Button edit = dialog.findViewById(R.id.detailEditButton);
        Button remove = dialog.findViewById(R.id.detailRemoveButton);
        Button close = dialog.findViewById(R.id.detailCloseButton);
        Button addTag = dialog.findViewById(R.id.detailAddTagButton);
        Button removeTag = dialog.findViewById(R.id.detailRemoveTagButton);
        Button notThis = dialog.findViewById(R.id.detailNotThisButton);
        Button favorite = dialog.findViewById(R.id.detailFavoriteButton);
        Button boost = dialog.findViewById(R.id.detailBoostButton);
        Button hideWeak = dialog.findViewById(R.id.detailHideWeakButton);
        Button similar = dialog.findViewById(R.id.detailSimilarButton);
        Button searchByImage = dialog.findViewById(R.id.detailSearchByImageButton);
        Button duplicates = dialog.findViewById(R.id.detailDuplicatesButton);
        Button clusters = dialog.findViewById(R.id.detailClustersButton);
        Button related = dialog.findViewById(R.id.detailRelatedButton);

        title.setText(item.displayName == null ? "Untitled memory" : item.displayName);
        meta.setText("Category: " + safe(item.getReadableSource()) + "\n"
                + "OCR: " + item.getOcrStatusLabel() + " • Visual: " + item.getVisionStatusLabel() + "\n"
                + (item.hasVisualMatch() ? "Best visual: " + item.getVisualMatchLabel() + "\n" : "")
                + (!safe(item.getTrainingBadge()).isEmpty() ? "Training: " + item.getTrainingBadge() + "\n" : "")
                + (!safe(item.getSimilarityLabel()).isEmpty() ? "Similarity: " + item.getSimilarityLabel() + "\n" : "")
                + "Album: " + safe(item.bucketName) + "\n"
                + "Type: " + safe(item.mimeType) + " • Size: " + formatSize(item.sizeBytes) + "\n"
                + "Modified: " + formatDate(item.dateModified));
        String detailBody;
        if (item.isSensitiveMemory()) {
            detailBody = "Sensitive text is hidden in previews. Echo keeps this local, and Copy text is available only after you intentionally tap it.";
        } else {
            detailBody = firstNonEmpty(
                    item.searchSnippet,
                    item.ocrText,
                    item.smartTags,
                    "No extracted text yet. Run Build / Deepen Memory to enrich this memory."
            );
        }
        snippet.setText(shorten(detailBody, 900));
        // The primary button depends on the memory kind. A local text memory edits, an image
        // memory previews, and anything else opens the original. For example, an image with OCR
        // text gets "Preview", not "Open".
        open.setText(item.isLocalTextMemory() ? "Edit" : isImageMemory(item) ? "Preview" : "Open");
        open.setOnClickListener(v -> {
            dialog.dismiss();
            if (item.isLocalTextMemory()) editTextMemory(item);
            else if (isImageMemory(item)) showImagePreview(item);
            else openOriginalMemory(item);
        });
        // Copy is offered only when the item has OCR text, and Edit only for local text memories.
        copy.setVisibility(item.hasOcrText() ? View.VISIBLE : View.GONE);
        copy.setOnClickListener(v -> copyOcrText(item));
        edit.setVisibility(item.isLocalTextMemory() ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(v -> {
            dialog.dismiss();
            editTextMemory(item);
        });
        remove.setOnClickListener(v -> {
            dialog.dismiss();
            confirmRemoveMemory(item);
        });
        if (addTag != null) addTag.setOnClickListener(v -> promptAddTag(item));
        if (removeTag != null) removeTag.setOnClickListener(v -> promptRemoveTag(item));
        // Actions that change which results apply, or that open another view, dismiss first.
        // Favorite, boost and the tag prompts leave the details dialog open.
        if (notThis != null) notThis.setOnClickListener(v -> { dialog.dismiss(); trainNotThis(item); });
        if (favorite != null) favorite.setOnClickListener(v -> trainFavorite(item));
        if (boost != null) boost.setOnClickListener(v -> trainBoost(item));
        if (hideWeak != null) hideWeak.setOnClickListener(v -> { dialog.dismiss(); trainHideWeak(item); });
        if (similar != null) similar.setOnClickListener(v -> { dialog.dismiss(); showSimilarImages(item, false); });
        if (searchByImage != null) searchByImage.setOnClickListener(v -> { dialog.dismiss(); showSimilarImages(item, false); });
        if (duplicates != null) duplicates.setOnClickListener(v -> { dialog.dismiss(); showSimilarImages(item, true); });
        if (clusters != null) clusters.setOnClickListener(v -> { dialog.dismiss(); showVisualClusters(); });
        if (related != null) related.setOnClickListener(v -> { dialog.dismiss(); showRelatedMemories(item); });
        close.setOnClickListener(v -> dialog.dismiss());
        showDialogWithMotion(dialog);
    }

    /**
     * Blank input is ignored. Otherwise the tag is written on scanExecutor, and only after the
     * write does the main thread show the toast and re-run the search, so the new ranking sees the
     * tag.
     */
    private void promptAddTag(MemoryItem item) {
        showEchoTextInputDialog(
                "TRAIN ECHO",
                "Add tag",
                "Teach Echo that this memory belongs to a word, object, or idea. This stays local.",
                "cat, pusa, receipt, school, project...",
                "",
                1,
                "Add",
                tag -> {
                    if (tag.isEmpty()) return;
                    scanExecutor.execute(() -> {
                        db.addUserTag(item.id, tag);
                        mainHandler.post(() -> {
                            Toast.makeText(this, "Tag added: " + tag, Toast.LENGTH_SHORT).show();
                            scheduleSearch(searchInput.getText().toString(), 0);
                        });
                    });
                }
        );
    }

    /**
     * Works like promptAddTag but calls removeUserTag. Blank input is ignored and the search
     * re-runs only after the write.
     */
    private void promptRemoveTag(MemoryItem item) {
        showEchoTextInputDialog(
                "TRAIN ECHO",
                "Remove tag",
                "Echo will remove this user tag and remember it as a negative signal for this memory.",
                "tag to remove / mark wrong",
                "",
                1,
                "Remove",
                tag -> {
            if (tag.isEmpty()) return;
            scanExecutor.execute(() -> {
                db.removeUserTag(item.id, tag);
                mainHandler.post(() -> {
                    Toast.makeText(this, "Tag removed: " + tag, Toast.LENGTH_SHORT).show();
                    scheduleSearch(searchInput.getText().toString(), 0);
                });
            });
                }
        );
    }

    /**
     * A not-this mark is stored against a query string, so it needs one from currentTrainingQuery.
     * With an empty search box and no visual label, nothing is written and only a toast appears.
     */
    private void trainNotThis(MemoryItem item) {
        String query = currentTrainingQuery(item);
        if (query.isEmpty()) {
            Toast.makeText(this, "Search first, then use Not this.", Toast.LENGTH_SHORT).show();
            return;
        }
        scanExecutor.execute(() -> {
            db.markNotThis(item.id, query);
            mainHandler.post(() -> {
                Toast.makeText(this, "Echo learned: not “" + query + "”.", Toast.LENGTH_SHORT).show();
                scheduleSearch(searchInput.getText().toString(), 0);
            });
        });
    }

    /**
     * Always sets favorite to true. Nothing here ever clears it.
     */
    private void trainFavorite(MemoryItem item) {
        scanExecutor.execute(() -> {
            db.setFavorite(item.id, true);
            mainHandler.post(() -> {
                Toast.makeText(this, "Favorited in Echo.", Toast.LENGTH_SHORT).show();
                scheduleSearch(searchInput.getText().toString(), 0);
            });
        });
    }

    private void trainBoost(MemoryItem item) {
        scanExecutor.execute(() -> {
            db.boostResult(item.id);
            mainHandler.post(() -> {
                Toast.makeText(this, "Boosted. Echo will rank this higher.", Toast.LENGTH_SHORT).show();
                scheduleSearch(searchInput.getText().toString(), 0);
            });
        });
    }

    /**
     * Like trainNotThis, hiding is tied to a query. With no query the item is left untouched.
     */
    private void trainHideWeak(MemoryItem item) {
        String query = currentTrainingQuery(item);
        if (query.isEmpty()) {
            Toast.makeText(this, "Search first, then hide weak matches.", Toast.LENGTH_SHORT).show();
            return;
        }
        scanExecutor.execute(() -> {
            db.hideWeakMatch(item.id, query);
            mainHandler.post(() -> {
                Toast.makeText(this, "Hidden for “" + query + "”.", Toast.LENGTH_SHORT).show();
                scheduleSearch(searchInput.getText().toString(), 0);
            });
        });
    }

    /**
     * Search box text wins over the visual label. Example: an empty box and visualMatchLabel " cat
     * " give "cat". The result is never null; an empty string means no query is available.
     */
    private String currentTrainingQuery(MemoryItem item) {
        String query = searchInput.getText() == null ? "" : searchInput.getText().toString().trim();
        if (!query.isEmpty()) return query;
        if (item != null && item.hasVisualMatch()) return item.visualMatchLabel == null ? "" : item.visualMatchLabel.trim();
        return "";
    }

    /**
     * Only image memories qualify. The busy state is set before the background work starts and
     * cleared in the posted callback, including when nothing matched.
     */
    private void showSimilarImages(MemoryItem target, boolean duplicateMode) {
        if (target == null || !isImageMemory(target)) {
            Toast.makeText(this, "Similar image search works on image memories.", Toast.LENGTH_SHORT).show();
            return;
        }
        setBusy(true, duplicateMode ? "Finding possible duplicates locally..." : "Finding similar images locally...");
        searchExecutor.execute(() -> {
            List<SimilarityMatch> matches = findSimilarImageMatches(target, duplicateMode);
            List<MemoryItem> out = new ArrayList<>();
            // The score and reason are written onto the matched MemoryItem objects themselves,
            // which is how the adapter receives them through submitList.
            for (SimilarityMatch match : matches) {
                match.item.similarityScore = match.score;
                match.item.similarityReason = match.reason;
                out.add(match.item);
            }
            mainHandler.post(() -> {
                setBusy(false, duplicateMode ? "Possible duplicates found locally." : "Similar images found locally.");
                // With no matches, only a message is shown and the results title and status text
                // keep their previous values.
                if (out.isEmpty()) {
                    memoryAdapter.showMessage(duplicateMode ? "No possible duplicates found yet." : "No similar images found yet. Try Build / Deepen Memory or pick another image.");
                    return;
                }
                resultsTitle.setText(duplicateMode ? "Possible duplicates" : "Similar images");
                memoryAdapter.submitList(out);
                statusText.setText((duplicateMode ? "Duplicate" : "Similarity") + " search used Similar Core Turbo locally.");
                assistantText.setText("Image intelligence: cheap hash clusters narrow candidates before local embedding ranking.");
            });
        });
    }

    /**
     * Runs on a background thread, because it may compute fingerprints and embeddings for every
     * candidate. It returns at most 40 matches, best first.
     */
    private List<SimilarityMatch> findSimilarImageMatches(MemoryItem target, boolean duplicateMode) {
        List<SimilarityMatch> out = new ArrayList<>();
        SimilarityFingerprint targetFp = ensureSimilarityFingerprint(target);
        float[] targetVector = ensureEmbedding(target);
        // Without a target embedding and without a valid target fingerprint, nothing can be
        // scored, so the result is empty.
        if (targetVector == null && (targetFp == null || !targetFp.isValid())) return out;
        // With a null target fingerprint the hash-narrowed list is empty, so the size check below
        // always pulls in the general pool of 420.
        List<MemoryItem> candidates = targetFp == null
                ? new ArrayList<>()
                : db.imageCandidatesForSimilarityTurbo(targetFp, duplicateMode, duplicateMode ? 260 : 360);

        // Too few hash-narrowed candidates: widen with the general candidate pool.
        int minimumUsefulTurboCandidates = duplicateMode ? 24 : 64;
        // Example: in duplicate mode a hash-narrowed list of 10 items is under 24, so it is merged
        // with the general pool. Hash candidates stay first and items already present are not
        // added again.
        if (candidates.size() < minimumUsefulTurboCandidates) {
            candidates = mergeSimilarityCandidates(candidates, db.imageCandidatesForSimilarity(420));
        }

        for (MemoryItem candidate : candidates) {
            // The target itself, null entries and non-image items are never scored.
            if (candidate == null || candidate.id == target.id || !isImageMemory(candidate)) continue;
            SimilarityFingerprint fp = ensureSimilarityFingerprint(candidate);
            float hashScore = LocalImageSimilarityEngine.fastFingerprintScore(targetFp, fp);
            float vectorScore = 0f;
            float[] vector = ensureEmbedding(candidate);
            if (targetVector != null && vector != null) vectorScore = LocalImageSimilarityEngine.cosine(targetVector, vector);
            // The blend only raises the score when the hash beats the vector. Example: vector 0.80
            // and hash 0.90 give 0.656 + 0.162 = 0.818, so the score is max(0.80, 0.818) = 0.818.
            // With no vector score the hash score is used alone.
            float score = vectorScore > 0f
                    ? Math.max(vectorScore, (vectorScore * 0.82f) + (hashScore * 0.18f))
                    : hashScore;
            // The thresholds are 0.925 for duplicates and 0.775 for similar images. The two
            // overrides admit pairs that are strong on both signals. Example: duplicate mode with
            // hash 0.93 and vector 0.87 scores only 0.8808, yet it is accepted by the override.
            boolean accepted = score >= (duplicateMode ? 0.925f : 0.775f);
            if (duplicateMode && hashScore >= 0.92f && vectorScore >= 0.86f) accepted = true;
            if (!duplicateMode && hashScore >= 0.86f && vectorScore >= 0.68f) accepted = true;
            if (accepted) {
                // The label shows which signals were positive: both gives Turbo, hash only gives
                // Hash, and the plain label covers a match with a vector score but a zero hash
                // score.
                String reason = vectorScore > 0f && hashScore > 0f
                        ? (duplicateMode ? "Turbo duplicate candidate" : "Turbo similar candidate")
                        : (hashScore > 0f ? (duplicateMode ? "Hash duplicate candidate" : "Hash similar candidate") : (duplicateMode ? "Possible duplicate" : "Similar image"));
                out.add(new SimilarityMatch(candidate, score, reason));
            }
        }
        // Sorted by descending score. The top 40 are copied into a new list, so the caller does
        // not hold a view backed by the full result.
        Collections.sort(out, (a, b) -> Float.compare(b.score, a.score));
        if (out.size() > 40) return new ArrayList<>(out.subList(0, 40));
        return out;
    }

    /**
     * Primary items keep their order and come first, and fallback items are appended. Nulls are
     * dropped, and any id already seen, even twice within primary, is kept only once. Example:
     * primary [3, 5] and fallback [5, 7] give [3, 5, 7].
     */
    private List<MemoryItem> mergeSimilarityCandidates(List<MemoryItem> primary, List<MemoryItem> fallback) {
        List<MemoryItem> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        if (primary != null) {
            for (MemoryItem item : primary) {
                if (item == null || !seen.add(item.id)) continue;
                out.add(item);
            }
        }
        if (fallback != null) {
            for (MemoryItem item : fallback) {
                if (item == null || !seen.add(item.id)) continue;
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Returns null for an item without a positive id or without a uri. A valid stored fingerprint
     * is reused. Otherwise one is computed from the image, and only a valid result is stored, so
     * an invalid one is returned but recomputed on the next call.
     */
    private SimilarityFingerprint ensureSimilarityFingerprint(MemoryItem item) {
        if (item == null || item.id <= 0 || item.uri == null) return null;
        SimilarityFingerprint existing = db.getImageFingerprint(item.id);
        if (existing != null && existing.isValid()) return existing;
        SimilarityFingerprint fp = LocalImageSimilarityEngine.fingerprint(getContentResolver(), item.uri);
        if (fp != null && fp.isValid()) db.upsertImageFingerprint(item.id, fp);
        return fp;
    }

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
                getSystemService(Context.CLIPBOARD_SERVICE);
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
        String extra = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? "\n\nOn Android 14+, you can grant selected photos only. Echo will only index the images Android allows it to see."
                : "";
        showEchoDecisionDialog(
                "PERMISSION",
                "Allow photo access",
                "Echo needs photo access to build a private local search index. Original files stay in your gallery, and Echo does not upload them.\n\nThis powers search, timeline, OCR, image labels, object detection, similarity, and the Build Memory dashboard." + extra,
                "Continue",
                "Not now",
                () -> ActivityCompat.requestPermissions(this, requiredMediaPermissions(), REQUEST_MEDIA_PERMISSION),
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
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
        if (query.length() < MIN_SEARCH_LENGTH) {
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

        private String debugSummary(MemoryItem item, String query) {
            if (item == null) return "no item";
            return "score " + item.searchFinalScore
                + (item.hasVisualMatch() ? " • " + item.getVisualMatchLabel() : "")
                + (item.favorite ? " • favorite" : "")
                + (item.userBoost > 0 ? " • boost ×" + item.userBoost : "");
        }

        private String debugBreakdown(MemoryItem item, String query) {
            if (item.searchDebugExplanation != null && !item.searchDebugExplanation.trim().isEmpty()) {
                return item.searchDebugExplanation;
            }
            StringBuilder out = new StringBuilder();
            int finalScore = LocalMemoryAnswerEngine.score(item, query);
            out.append("Final score: ").append(finalScore).append('\n');
            if (item.hasVisualMatch()) {
                out.append("Visual label ").append(item.getVisualMatchLabel()).append(" +").append(item.visualMatchScore).append('\n');
            }
            if (item.favorite) out.append("Favorite +30\n");
            if (item.userBoost > 0) out.append("Boost ×").append(item.userBoost).append(" +").append(item.userBoost * 12).append('\n');
            if (item.userTags != null && !item.userTags.trim().isEmpty()) out.append("User tags: ").append(item.userTags).append(" +signal\n");
            if (item.notThisForQuery) out.append("Not-this penalty -999\n");
            if (item.hiddenForQuery) out.append("Hidden weak match -signal\n");
            if (item.hasOcrText()) out.append("OCR text available +text signal\n");
            if (item.searchSnippet != null && !item.searchSnippet.trim().isEmpty()) {
                out.append("Snippet: ").append(shorten(item.searchSnippet, 120)).append('\n');
            }
            return out.toString().trim();
        }


        private String permissionAuditText() {
            StringBuilder out = new StringBuilder();
            out.append("SDK ").append(Build.VERSION.SDK_INT).append(" • ");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                out.append("Android 14+ selected-photo permission path. READ_MEDIA_IMAGES=")
                    .append(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                    .append(", READ_MEDIA_VISUAL_USER_SELECTED=")
                    .append(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                out.append("Android 13 granular media path. READ_MEDIA_IMAGES=")
                    .append(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);
            } else {
                out.append("Legacy media path. READ_EXTERNAL_STORAGE=")
                    .append(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            }
            return out.toString();
        }

        private void shareDiagnosticsReport() {
            setBusy(true, "Preparing local diagnostics...");
            searchExecutor.execute(() -> {
                int total = db.totalCount();
                int screenshots = db.screenshotCount();
                int ocrReady = db.ocrReadyCount();
                int ocrPending = db.ocrPendingCount();
                int visionReady = db.visionReadyCount();
                long size = db.totalSizeBytes();
                String diagnostics = "Echo diagnostics report\n"
                    + "Version: " + getVersionNameSafe() + "\n"
                    + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                    + "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
                    + "Indexed memories: " + total + "\n"
                    + "Screenshots: " + screenshots + "\n"
                    + "OCR ready: " + ocrReady + "\n"
                    + "OCR pending/retry: " + ocrPending + "\n"
                    + "Visual tags ready: " + visionReady + "\n"
                    + "Indexed media size: " + formatSize(size) + "\n"
                    + "Media permission: " + (hasMediaPermission() ? "granted" : "not granted") + "\n"
                    + "Local-first mode: enabled\n"
                    + "Schema: V2.0 Reliability Guard\n"
                    + "Failed previews: " + db.failedPreviewCount() + "\n"
                    + "Failed analyze retryable: " + db.retryEligibleAnalyzeTaskCount(3) + "\n"
                    + "Failed analyze needs review: " + db.retryExhaustedAnalyzeTaskCount(3) + "\n"
                    + "User tags: " + db.userTagCount() + "\n"
                    + "Favorites: " + db.favoriteCount() + "\n"
                    + "\nPrivacy note: This report excludes filenames, OCR text, and image content.";
                mainHandler.post(() -> {
                    setBusy(false, "Diagnostics ready. Share it with your tester/dev account if needed.");
                    sharePlainText("Share Echo diagnostics", diagnostics);
                });
            });
        }

        private void sharePlainText(String chooserTitle, String text) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                startActivity(Intent.createChooser(intent, chooserTitle));
            } catch (Exception ignored) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Echo", text));
                    Toast.makeText(this, "Copied to clipboard.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        private String getVersionNameSafe() {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                return info.versionName == null ? "unknown" : info.versionName;
            } catch (Exception ignored) {
                return "unknown";
            }
        }

        private void askEchoAi() {
            String question = searchInput.getText() == null ? "" : searchInput.getText().toString().trim();
            if (question.length() < MIN_SEARCH_LENGTH) {
                showEchoDecisionDialog(
                    "ASK ECHO",
                    "Start with a memory clue",
                    "Type what you are trying to remember first, like ‘coffee receipt’, ‘Android error’, ‘PDF resume’, or ‘OTP screenshot’. Echo will answer using only your local memory index.",
                    "Got it",
                    null,
                    null,
                    null
                );
                return;
            }

            setBusy(true, "Echo is reasoning locally over your private memory index...");
            searchExecutor.execute(() -> {
                try {
                    RecallSearchRequest recall = RecallSearchRequest.from(question);
                    List<MemoryItem> matches = db.search(
                        recall.expandedQuery,
                        screenshotsOnly,
                        16,
                        recall.fromEpochSeconds,
                        recall.toEpochSeconds
                    );
                    String answer = LocalMemoryAnswerEngine.answer(question, matches);
                    mainHandler.post(() -> {
                        setBusy(false, "Echo answered locally from the on-device index.");
                        showAiAnswerDialog(question, answer);
                    });
                } catch (Exception err) {
                    mainHandler.post(() -> setBusy(false, "Local Echo answer failed: " + err.getMessage()));
                }
            });
        }

        private void showAiAnswerDialog(String question, String answer) {
            Dialog dialog = buildEchoDialog(R.layout.dialog_ai_answer);
            TextView title = dialog.findViewById(R.id.aiTitle);
            TextView text = dialog.findViewById(R.id.aiAnswerText);
            Button close = dialog.findViewById(R.id.aiCloseButton);
            title.setText("Ask Echo: " + shorten(question, 42));
            text.setText(answer == null || answer.trim().isEmpty() ? "No answer returned." : answer.trim());
            close.setOnClickListener(v -> dialog.dismiss());
            showDialogWithMotion(dialog);
        }

        private String firstNonEmpty(String... values) {
            if (values == null) return "";
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) return value.trim();
            }
            return "";
    }

    private void showSaveNoteDialog() {
        showEchoTextInputDialog(
            "MANUAL MEMORY",
            "Save a memory note",
            "Use this for ideas, reminders, links, names, or anything you want Echo to remember locally.",
            "Example: Remember to check the Firebase error from my laptop later",
            "",
            3,
            "Save",
            text -> {
                if (text.isEmpty()) {
                    Toast.makeText(this, "Note is empty.", Toast.LENGTH_SHORT).show();
                    return;
                }
                saveTextMemory("Note", "Echo Note", text, "note idea thought manual memory");
            }
        );
    }

        private void saveClipboardAsMemory() {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemCount() == 0) {
                Toast.makeText(this, "Clipboard is empty or unavailable.", Toast.LENGTH_LONG).show();
                return;
            }
            CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
            String value = text == null ? "" : text.toString().trim();
            if (value.isEmpty()) {
                Toast.makeText(this, "Clipboard text is empty.", Toast.LENGTH_LONG).show();
                return;
            }
            saveTextMemory("Clipboard", "Clipboard memory", value, "clipboard copied text saved memory");
        }

        private void saveTextMemory(String source, String title, String text, String tags) {
        scanExecutor.execute(() -> {
            MemoryItem item = new MemoryItem();
            item.mediaId = source.toLowerCase(Locale.US) + "-" + System.currentTimeMillis();
            item.uri = "echo://" + source.toLowerCase(Locale.US) + "/" + System.currentTimeMillis();
            item.displayName = title + " • " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
            item.bucketName = source;
            item.mimeType = "text/plain";
            item.sizeBytes = text.length();
            item.dateAdded = System.currentTimeMillis() / 1000;
            item.dateModified = item.dateAdded;
            item.sourceType = source;
            item.smartCategory = source;
            item.smartTags = tags;
            item.ocrText = text;

                db.insertManualMemory(item);
                mainHandler.post(() -> {
                updateStats();
                searchInput.setText(source.equals("Clipboard") ? "clipboard" : "note");
                statusText.setText(source + " saved to your local Echo memory.");
                Toast.makeText(this, source + " saved.", Toast.LENGTH_SHORT).show();
            });
        });
        }

        private void startImportFile() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/pdf",
                "text/plain",
                "text/markdown",
                "text/csv",
                "image/*",
                "audio/*"
            });
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            try {
                importFileLauncher.launch(intent);
            } catch (Exception err) {
                Toast.makeText(this, "No file picker available.", Toast.LENGTH_LONG).show();
            }
        }

            private void importUriAsMemory(Uri uri, String fallbackName) {
                if (uri == null) return;
                setBusy(true, "Importing and analyzing this memory locally...");
                scanExecutor.execute(() -> {
                    try {
                        MemoryItem item = buildMemoryFromUri(uri, fallbackName);
                        item.id = db.insertManualMemory(item);
                        SmartMemoryAnalyzer.analyzeOne(getApplicationContext(), db, item);
                        mainHandler.post(() -> {
                            setBusy(false, "Imported and analyzed: " + item.displayName);
                            updateStats();
                            searchInput.setText(item.smartCategory != null && item.smartCategory.equalsIgnoreCase("Document")
                                    ? "pdf document" : item.getReadableSource().toLowerCase(Locale.US));
                            Toast.makeText(this, "Imported to Echo.", Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception err) {
                        postStatus(false, "Import failed: " + (err.getMessage() == null ? "file unavailable" : err.getMessage()));
                    }
                });
            }

            private MemoryItem buildMemoryFromUri(Uri uri, String fallbackName) {
                String displayName = fallbackName == null ? "Imported memory" : fallbackName;
                long size = 0;
                String mime = getContentResolver().getType(uri);
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIndex >= 0) displayName = safe(cursor.getString(nameIndex));
                        if (sizeIndex >= 0) size = cursor.getLong(sizeIndex);
                    }
                } catch (Exception ignored) { }
                if (mime == null || mime.trim().isEmpty()) mime = "application/octet-stream";

                MemoryItem item = new MemoryItem();
                item.mediaId = "import-" + Math.abs(uri.toString().hashCode()) + "-" + System.currentTimeMillis();
                item.uri = uri.toString();
                item.displayName = displayName;
                item.bucketName = "Imported";
                item.mimeType = mime;
                item.sizeBytes = size;
                item.dateAdded = System.currentTimeMillis() / 1000;
                item.dateModified = item.dateAdded;
                boolean isPdf = mime.equals("application/pdf") || displayName.toLowerCase(Locale.US).endsWith(".pdf");
                boolean isText = mime.startsWith("text/") || displayName.toLowerCase(Locale.US).endsWith(".txt") || displayName.toLowerCase(Locale.US).endsWith(".md") || displayName.toLowerCase(Locale.US).endsWith(".csv");
                boolean isAudio = mime.startsWith("audio/");
                boolean isImage = mime.startsWith("image/");
                item.sourceType = isImage ? "Imported Image" : (isAudio ? "Voice" : "Imported");
                item.smartCategory = isAudio ? "Voice" : (isPdf ? "Document" : (isText ? "Document" : (mime.startsWith("image/") ? "Photo" : "Document")));
                item.smartTags = "imported file document pdf download saved memory voice audio text " + displayName;
                item.ocrText = isText ? readTextFromUri(uri, TEXT_IMPORT_MAX_BYTES) : "";
                return item;
            }

            private String readTextFromUri(Uri uri, int maxBytes) {
                if (uri == null) return "";
                try (InputStream input = getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (input == null) return "";
                    byte[] buffer = new byte[4096];
                    int read;
                    int total = 0;
                    while ((read = input.read(buffer)) != -1 && total < maxBytes) {
                        int toWrite = Math.min(read, maxBytes - total);
                        output.write(buffer, 0, toWrite);
                        total += toWrite;
                    }
                    return new String(output.toByteArray(), StandardCharsets.UTF_8).replace('\u0000', ' ').replaceAll("\\s+", " ").trim();
                } catch (Exception ignored) {
                    return "";
                }
            }

            private boolean isPdf(MemoryItem item) {
                if (item == null) return false;
                String mime = item.mimeType == null ? "" : item.mimeType.toLowerCase(Locale.US);
                String name = item.displayName == null ? "" : item.displayName.toLowerCase(Locale.US);
                return mime.equals("application/pdf") || name.endsWith(".pdf");
            }

            private boolean isPlainTextFile(MemoryItem item) {
                if (item == null) return false;
                String mime = item.mimeType == null ? "" : item.mimeType.toLowerCase(Locale.US);
                String name = item.displayName == null ? "" : item.displayName.toLowerCase(Locale.US);
                return mime.startsWith("text/") || name.endsWith(".txt") || name.endsWith(".md") || name.endsWith(".csv");
            }

            private void handleIncomingShare(Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
                intent.setAction(null);
                String type = intent.getType() == null ? "" : intent.getType();
                if (type.startsWith("text/")) {
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (text != null && !text.trim().isEmpty()) {
                        saveTextMemory("Shared", "Shared text", text.trim(), "shared text link saved memory");
                        return;
                    }
                }

                List<Uri> streams = new ArrayList<>();
                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    ArrayList<Uri> multiple = getSharedUris(intent);
                    if (multiple != null) streams.addAll(multiple);
                } else {
                    Uri stream = getSharedUri(intent);
                    if (stream != null) streams.add(stream);
                }
                if (streams.isEmpty() && intent.getClipData() != null) {
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                        Uri uri = intent.getClipData().getItemAt(i).getUri();
                        if (uri != null) streams.add(uri);
                    }
                }
                for (Uri uri : streams) {
                    persistReadPermissionIfPossible(uri);
                    importUriAsMemory(uri, type.startsWith("image/") ? "Shared image" : "Shared file");
                }
            }

            private void persistReadPermissionIfPossible(Uri uri) {
                try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) { }
            }

            @SuppressWarnings("unchecked")
            private ArrayList<Uri> getSharedUris(Intent intent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
                }
                return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }

            private Uri getSharedUri(Intent intent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
                }
                return intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }

    private void confirmClearIndex() {
        // On confirm, the clear runs on scanExecutor so the database work stays off the UI thread;
        // the cancel button passes a null callback.
        showEchoDecisionDialog(
                "RESET",
                "Clear local index?",
                "This only deletes Echo's local search database. It will not delete your photos or screenshots.",
                "Clear",
                "Cancel",
                () -> scanExecutor.execute(() -> {
                    db.clear();
                    EchoIndexWork.cancel(getApplicationContext());
                    // Stats, search and status text are view updates, so they are posted back to
                    // the main thread after the clear finishes.
                    mainHandler.post(() -> {
                        updateStats();
                        // Re-runs an empty query with zero delay so the list reflects the
                        // now-empty index.
                        scheduleSearch("", 0L);
                        statusText.setText("Local index cleared.");
                    });
                }),
                null
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_MEDIA_PERMISSION) {
            // Any single granted entry counts as success, so results of [DENIED, GRANTED] still
            // proceed. An empty grantResults array, as after a cancelled request, counts as
            // denied.
            boolean granted = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
            if (granted) {
                // Background indexing is scheduled on every grant, before the flow-specific
                // follow-up runs.
                EchoIndexWork.schedule(getApplicationContext());
                // Priority order: first-launch intro, then build plan, then OCR scan, and a plain
                // media scan when no flag is set.
                if (pendingFirstLaunchMemoryIntro) {
                    pendingFirstLaunchMemoryIntro = false;
                    showBuildMemoryIntroDialog();
                } else if (pendingPermissionBuildPlan) {
                    prepareBuildMemoryThenShowCoreTech();
                } else if (pendingPermissionIncludesOcr) {
                    runSmartOcrScan();
                } else {
                    scanMedia();
                }
            } else {
                showPermissionDeniedDialog();
            }
            // The flags are reset on both the granted and denied paths so a later request cannot
            // replay an old flow.
            pendingPermissionIncludesOcr = false;
            pendingPermissionBuildPlan = false;
            pendingFirstLaunchMemoryIntro = false;
        }
    }

    /**
     * Takes seconds since the epoch, so it multiplies by 1000 for Date's milliseconds. Zero or
     * negative gives "Unknown date". The format follows the device's default locale.
     */
    private String formatDate(long dateSeconds) {
        if (dateSeconds <= 0) return "Unknown date";
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateSeconds * 1000L));
    }

    /**
     * Uses 1024-based units with Locale.US decimals. For example, 1,572,864 bytes is 1536 KB,
     * which is 1.5 MB and prints as "1.5 MB". Zero or negative gives "Unknown size".
     */
    private String formatSize(long bytes) {
        if (bytes <= 0) return "Unknown size";
        double kb = bytes / 1024.0;
        if (kb < 1024.0) return String.format(Locale.US, "%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024.0) return String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }

    /**
     * Line breaks become spaces before trimming. Text longer than maxChars is cut to maxChars
     * characters plus an ellipsis, so the result can be one character longer than maxChars. Null
     * gives "".
     */
    private String shorten(String text, int maxChars) {
        if (text == null) return "";
        String clean = text.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.length() <= maxChars) return clean;
        return clean.substring(0, maxChars) + "…";
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any queued search first, then stops thumbnail loading, interrupts the three
        // executors, and closes the database last.
        if (pendingSearch != null) mainHandler.removeCallbacks(pendingSearch);
        if (memoryAdapter != null) memoryAdapter.shutdown();
        searchExecutor.shutdownNow();
        scanExecutor.shutdownNow();
        ocrExecutor.shutdownNow();
        db.close();
    }

    /**
     * Returns null for a blank URI or any failure. On Android Q and later it tries
     * ContentResolver.loadThumbnail first. An OutOfMemoryError there returns null at once, while
     * any other exception falls through to the manual two-pass decode.
     */
    private static Bitmap loadScaledBitmap(ContentResolver resolver, String uriString, int reqWidth, int reqHeight) {
        if (uriString == null || uriString.trim().isEmpty()) return null;
        Uri uri = Uri.parse(uriString);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return resolver.loadThumbnail(uri, new Size(reqWidth, reqHeight), null);
            } catch (OutOfMemoryError ignored) {
                return null;
            } catch (Exception ignored) {
            }
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight and allocates no pixels. The stream is
        // reopened for the second pass because the first one has been consumed.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (Exception ignored) {
            return null;
        }

        BitmapFactory.Options decode = new BitmapFactory.Options();
        // Samples down by a power of two, and RGB_565 uses 2 bytes per pixel with no alpha, which
        // keeps each thumbnail small.
        decode.inSampleSize = calculateInSampleSize(bounds, reqWidth, reqHeight);
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream input = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, decode);
        } catch (OutOfMemoryError ignored) {
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the request.
     * For 4000x3000 at 160x160, the halves are 2000 and 1500; the size doubles 1→2→4→8→16 and
     * stops when 1500/16 = 93 drops below 160, giving 16 (about 250x187). If neither dimension
     * exceeds the request, it stays 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return Math.max(1, inSampleSize);
    }

    /**
     * These static variants exist because the static nested holder and diff classes cannot call
     * the instance helpers.
     */
    private static String safeStatic(String value) {
        return value == null ? "" : value;
    }

    private static String formatDateStatic(long dateSeconds) {
        if (dateSeconds <= 0) return "Unknown date";
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateSeconds * 1000L));
    }

    private static String formatSizeStatic(long bytes) {
        if (bytes <= 0) return "Unknown size";
        double kb = bytes / 1024.0;
        if (kb < 1024.0) return String.format(Locale.US, "%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024.0) return String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }

    private static String shortenStatic(String text, int maxChars) {
        if (text == null) return "";
        String clean = text.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.length() <= maxChars) return clean;
        return clean.substring(0, maxChars) + "…";
    }

    /**
     * One callback shape serves both tap and long-press on a result row.
     */
    private interface OnMemoryClick {
        void onMemoryClick(MemoryItem item);
    }

    private static class MessageHolder extends RecyclerView.ViewHolder {
        private final TextView messageText;

        MessageHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.memoryMessageText);
        }
    }

    /**
     * The new list is always a single message row. That row counts as the same item only when the
     * old list was already in message mode. Switching from items to a message therefore removes
     * every old row and inserts a fresh one. Message to message with changed text becomes a single
     * change.
     */
    private static class MessageDiff extends DiffUtil.Callback {
        private final int oldCount;
        private final boolean oldWasMessage;
        private final String oldMessage;
        private final String newMessage;

        MessageDiff(int oldCount, boolean oldWasMessage, String oldMessage, String newMessage) {
            this.oldCount = oldCount;
            this.oldWasMessage = oldWasMessage;
            this.oldMessage = oldMessage == null ? "" : oldMessage;
            this.newMessage = newMessage == null ? "" : newMessage;
        }

        @Override public int getOldListSize() { return oldCount; }
        @Override public int getNewListSize() { return 1; }
        @Override public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) { return oldWasMessage; }
        @Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldMessage.equals(newMessage);
        }
    }

    private static class MemoryHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final TextView title;
        private final TextView badge;
        private final TextView meta;
        private final TextView snippet;
        private final TextView why;
        private final TextView size;

        MemoryHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.memoryThumb);
            title = itemView.findViewById(R.id.memoryTitle);
            badge = itemView.findViewById(R.id.memoryBadge);
            meta = itemView.findViewById(R.id.memoryMeta);
            snippet = itemView.findViewById(R.id.memorySnippet);
            why = itemView.findViewById(R.id.memoryWhy);
            size = itemView.findViewById(R.id.memorySize);
        }

        /**
         * Snippet, reason and size views are hidden on every bind. The listeners are replaced on
         * each bind and capture the current item, so a recycled row never reports an earlier item.
         */
        void bind(
                MemoryItem item,
                OnMemoryClick openClick,
                OnMemoryClick longClick,
                Context context,
                Handler mainHandler,
                ExecutorService thumbExecutor,
                LruCache<String, Bitmap> thumbCache
        ) {
            // A null or whitespace-only name shows "Untitled memory".
            title.setText(item.displayName == null || item.displayName.trim().isEmpty() ? "Untitled memory" : item.displayName);
            badge.setText(memoryKindLabel(item));
            String date = MainActivity.formatDateStatic(item.dateModified);
            String folder = MainActivity.safeStatic(item.bucketName);
            // Shows "folder • date", or only the date when there is no bucket name.
            meta.setText(folder.isEmpty() ? date : folder + " • " + date);
            snippet.setVisibility(View.GONE);
            why.setVisibility(View.GONE);
            size.setVisibility(View.GONE);
            bindThumbnail(item, context, mainHandler, thumbExecutor, thumbCache);
            itemView.setOnClickListener(v -> openClick.onMemoryClick(item));
            itemView.setOnLongClickListener(v -> {
                longClick.onMemoryClick(item);
                return true;
            });
        }

        /**
         * Checks run in precedence order: text, then PDF, video, audio and image, with "MEMORY" as
         * the fallback. For example, MIME "application/octet-stream" with the name "notes.md" is
         * labelled TEXT by its extension.
         */
        private static String memoryKindLabel(MemoryItem item) {
            if (item == null) return "MEMORY";
            String mime = item.mimeType == null ? "" : item.mimeType.toLowerCase(Locale.US);
            String name = item.displayName == null ? "" : item.displayName.toLowerCase(Locale.US);
            if (item.isLocalTextMemory() || mime.startsWith("text/") || name.endsWith(".txt") || name.endsWith(".md")) return "TEXT";
            if (mime.equals("application/pdf") || name.endsWith(".pdf")) return "PDF";
            if (mime.startsWith("video/")) return "VIDEO";
            if (mime.startsWith("audio/")) return "AUDIO";
            if (mime.startsWith("image/")) return "IMAGE";
            return "MEMORY";
        }

        private void bindThumbnail(
                MemoryItem item,
                Context context,
                Handler mainHandler,
                ExecutorService executor,
                LruCache<String, Bitmap> cache
        ) {
            // A null URI becomes "" so the view tag and the cache key are never null.
            String uriString = item.uri == null ? "" : item.uri;
            boolean image = !item.isLocalTextMemory() && item.mimeType != null && item.mimeType.startsWith("image/");
            if (!image) {
                thumbnail.setImageResource(android.R.drawable.ic_menu_agenda);
                // The tag is set for non-image rows too, so an image load still in flight from an
                // earlier binding sees a mismatch and does nothing.
                thumbnail.setTag(uriString);
                return;
            }

            // The tag is set before the cache check and the async load; it is the token the
            // callback compares against.
            thumbnail.setTag(uriString);
            Bitmap cached = cache.get(uriString);
            if (cached != null) {
                thumbnail.setImageBitmap(cached);
                return;
            }

            // Clears the recycled view's previous image while the new one loads.
            thumbnail.setImageResource(android.R.color.transparent);
            executor.execute(() -> {
                Bitmap loaded = loadScaledBitmap(context.getContentResolver(), uriString, 160, 160);
                // Only successful decodes are cached, so a failed URI is tried again on its next
                // bind.
                if (loaded != null) cache.put(uriString, loaded);
                mainHandler.post(() -> {
                    // Skip if the view was rebound to another item meanwhile
                    Object tag = thumbnail.getTag();
                    // The callback checks the tag because the row may have been rebound while the
                    // bitmap was loading.
                    if (tag == null || !tag.equals(uriString)) return;
                    if (loaded != null) thumbnail.setImageBitmap(loaded);
                    else thumbnail.setImageResource(android.R.drawable.ic_menu_gallery);
                });
            });
        }
    }

    /**
     * Message rows never match any other row, so switching between message and list mode is a full
     * remove and insert. Rows match by id. Contents compare every displayed or search-related
     * field, with null strings treated as "".
     */
    private static class MemoryDiff extends DiffUtil.Callback {
        private final List<MemoryItem> oldItems;
        private final List<MemoryItem> newItems;
        private final boolean oldWasMessage;
        private final boolean newIsMessage;

        MemoryDiff(List<MemoryItem> oldItems, List<MemoryItem> newItems, boolean oldWasMessage, boolean newIsMessage) {
            this.oldItems = oldItems;
            this.newItems = newItems;
            this.oldWasMessage = oldWasMessage;
            this.newIsMessage = newIsMessage;
        }

        @Override public int getOldListSize() { return oldWasMessage ? 1 : oldItems.size(); }
        @Override public int getNewListSize() { return newIsMessage ? 1 : newItems.size(); }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            if (oldWasMessage || newIsMessage) return false;
            return oldItems.get(oldItemPosition).id == newItems.get(newItemPosition).id;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            if (oldWasMessage || newIsMessage) return false;
            MemoryItem oldItem = oldItems.get(oldItemPosition);
            MemoryItem newItem = newItems.get(newItemPosition);
            return oldItem.id == newItem.id
                    && MainActivity.safeStatic(oldItem.displayName).equals(MainActivity.safeStatic(newItem.displayName))
                    && MainActivity.safeStatic(oldItem.bucketName).equals(MainActivity.safeStatic(newItem.bucketName))
                    && MainActivity.safeStatic(oldItem.ocrStatus).equals(MainActivity.safeStatic(newItem.ocrStatus))
                    && MainActivity.safeStatic(oldItem.smartCategory).equals(MainActivity.safeStatic(newItem.smartCategory))
                    && MainActivity.safeStatic(oldItem.searchSnippet).equals(MainActivity.safeStatic(newItem.searchSnippet))
                    && MainActivity.safeStatic(oldItem.getSearchBadge()).equals(MainActivity.safeStatic(newItem.getSearchBadge()))
                    && MainActivity.safeStatic(oldItem.visionStatus).equals(MainActivity.safeStatic(newItem.visionStatus))
                    && oldItem.searchFinalScore == newItem.searchFinalScore
                    && MainActivity.safeStatic(oldItem.getTrainingBadge()).equals(MainActivity.safeStatic(newItem.getTrainingBadge()))
                    && MainActivity.safeStatic(oldItem.getSimilarityLabel()).equals(MainActivity.safeStatic(newItem.getSimilarityLabel()))
                    && oldItem.dateModified == newItem.dateModified
                    && oldItem.sizeBytes == newItem.sizeBytes;
        }
    }

    /**
     * Holds either one message row or the item list, never both. messageMode starts true, so a new
     * adapter shows one empty message row until submitList or showMessage is called.
     */
    private static class MemoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_MESSAGE = 0;
        private static final int TYPE_ITEM = 1;

        private final List<MemoryItem> items = new ArrayList<>();
        private final Context appContext;
        private final Handler mainHandler;
        private final OnMemoryClick openClick;
        private final OnMemoryClick longClick;
        /**
         * Its own two-thread pool for thumbnail decoding, separate from the activity's executors,
         * and stopped by shutdown().
         */
        private final ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(2);
        // Cache bounded by bitmap bytes (24 MB)
        private final LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
            // Sizes are counted in bitmap bytes, not entries. A 160x160 RGB_565 bitmap is 51,200
            // bytes, so roughly 491 of those fit.
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value == null ? 0 : value.getByteCount();
            }
        };

        private String message = "";
        private boolean messageMode = true;

        MemoryAdapter(Context appContext, Handler mainHandler, OnMemoryClick openClick, OnMemoryClick longClick) {
            this.appContext = appContext;
            this.mainHandler = mainHandler;
            this.openClick = openClick;
            this.longClick = longClick;
        }

        /**
         * Copies the caller's list, so later changes to it do not reach the adapter; null becomes
         * an empty list. The diff runs against the current state before any fields change, and
         * updates are dispatched only after the new state is stored, so the notified positions
         * match what the adapter then reports.
         */
        void submitList(List<MemoryItem> newItems) {
            List<MemoryItem> copy = newItems == null ? new ArrayList<>() : new ArrayList<>(newItems);
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new MemoryDiff(items, copy, messageMode, false));
            messageMode = false;
            items.clear();
            items.addAll(copy);
            result.dispatchUpdatesTo(this);
        }

        void showMessage(String text) {
            String safeMessage = text == null ? "" : text;
            // getItemCount() is read while the old mode is still set, so the diff's old size is
            // the count currently on screen.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new MessageDiff(getItemCount(), messageMode, message, safeMessage));
            messageMode = true;
            message = safeMessage;
            // The items are dropped because message mode shows only the message row.
            items.clear();
            result.dispatchUpdatesTo(this);
        }

        void shutdown() {
            thumbnailExecutor.shutdownNow();
            thumbnailCache.evictAll();
        }

        /**
         * Every row shares one view type, chosen by the current mode.
         */
        @Override public int getItemViewType(int position) { return messageMode ? TYPE_MESSAGE : TYPE_ITEM; }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_MESSAGE) {
                View view = inflater.inflate(R.layout.item_memory_message, parent, false);
                return new MessageHolder(view);
            }
            View view = inflater.inflate(R.layout.item_memory_result, parent, false);
            return new MemoryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MessageHolder) {
                ((MessageHolder) holder).messageText.setText(message);
                return;
            }
            MemoryItem item = items.get(position);
            ((MemoryHolder) holder).bind(item, openClick, longClick, appContext, mainHandler, thumbnailExecutor, thumbnailCache);
        }

        @Override
        public int getItemCount() {
            return messageMode ? 1 : items.size();
        }
    }
}
