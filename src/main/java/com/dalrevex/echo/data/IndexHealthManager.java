/*
 * Gathers counts and status lines about the local media index into one Snapshot, and renders them
 * as a plain-text report. snapshot() opens one readable database, fills each numeric field from a
 * COUNT or SUM query or a helper counter, and adds the latest scan and analyze times, the newest
 * migration log row, the media permission and text from the schema audit, model registry and
 * search tuner. buildHealthReport() takes a new snapshot on each call, so every report shows the
 * database as it is at that moment. A failed query turns into zero or a fallback string instead of
 * stopping the report.
 */
package com.dalrevex.echo.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dalrevex.echo.vision.EdgeVisionModelRegistry;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** Read-only diagnostics snapshot of the index. */
public final class IndexHealthManager {
    /**
     * Application context only, so holding this manager does not keep an activity alive; it is
     * used for the permission check and model readiness.
     */
    private final Context context;
    private final EchoDbHelper db;

    public IndexHealthManager(Context context, EchoDbHelper db) {
        this.context = context.getApplicationContext();
        this.db = db;
    }

    /**
     * Runs every query on one readable handle and returns a new Snapshot; each call queries again,
     * so a screen should read all its numbers from a single snapshot.
     */
    public Snapshot snapshot() {
        SQLiteDatabase database = db.getReadableDatabase();
        Snapshot s = new Snapshot();
        s.totalMemories = db.totalCount();
        // LIKE 'image/%' counts every image subtype, so image/jpeg and image/png both count.
        s.photosIndexed = count(database, "SELECT COUNT(*) FROM items WHERE mime_type LIKE 'image/%'");
        s.screenshotsIndexed = db.screenshotCount();
        // An item counts as a PDF by its MIME type or by its name ending in .pdf; LOWER makes a
        // name like Report.PDF match too.
        s.pdfsIndexed = count(database, "SELECT COUNT(*) FROM items WHERE mime_type = 'application/pdf' OR LOWER(display_name) LIKE '%.pdf'");
        s.ocrCompleted = db.ocrReadyCount();
        s.ocrPending = count(database, "SELECT COUNT(*) FROM items WHERE ocr_status = 'pending'");
        s.ocrFailed = count(database, "SELECT COUNT(*) FROM items WHERE ocr_status = 'failed'");
        // done_empty rows are counted here and again, on their own, in visualNoMatch, so
        // visualNoMatch is part of this total.
        s.visualAnalyzed = count(database, "SELECT COUNT(*) FROM items WHERE vision_status IN ('done','done_empty')");
        // DISTINCT item_id counts images, not labels: an item with five ML Kit labels adds one.
        s.visualLabelsCompleted = count(database, "SELECT COUNT(DISTINCT item_id) FROM visual_labels WHERE source = 'mlkit'");
        s.visualNoMatch = count(database, "SELECT COUNT(*) FROM items WHERE vision_status = 'done_empty'");
        s.visualPending = count(database, "SELECT COUNT(*) FROM items WHERE vision_status = 'pending'");
        s.visualFailed = count(database, "SELECT COUNT(*) FROM items WHERE vision_status = 'failed'");
        s.embeddingsCompleted = count(database, "SELECT COUNT(*) FROM image_embeddings");
        s.similarityFingerprints = count(database, "SELECT COUNT(*) FROM image_fingerprints");
        s.autoCollections = count(database, "SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1 AND item_count > 0 AND hidden = 0");
        s.pinnedCollections = count(database, "SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1 AND item_count > 0 AND pinned = 1");
        s.hiddenCollections = count(database, "SELECT COUNT(*) FROM memory_collections WHERE auto_generated = 1 AND item_count > 0 AND hidden = 1");
        s.collectionMemberships = count(database, "SELECT COUNT(*) FROM memory_collection_items");
        s.memoryGraphEdges = count(database, "SELECT COUNT(*) FROM memory_graph_edges");
        s.semanticEmbeddings = count(database, "SELECT COUNT(*) FROM image_embeddings WHERE provider = 'mediapipe-image-embedder'");
        s.fallbackEmbeddings = count(database, "SELECT COUNT(*) FROM image_embeddings WHERE provider = 'local-histogram'");
        s.embeddingFailed = count(database, "SELECT COUNT(*) FROM image_analysis_quality WHERE embedding_status = 'failed'");
        s.objectCompleted = count(database, "SELECT COUNT(*) FROM image_analysis_quality WHERE object_status = 'done'");
        s.objectMissing = count(database, "SELECT COUNT(*) FROM image_analysis_quality WHERE object_status = 'missing'");
        s.objectFailed = count(database, "SELECT COUNT(*) FROM image_analysis_quality WHERE object_status = 'failed'");
        // DISTINCT item_id counts each item once, however many classifications it has; failures
        // are taken from image_analysis_quality instead.
        s.classifierCompleted = count(database, "SELECT COUNT(DISTINCT item_id) FROM echo_classifications WHERE provider = 'echo-custom-mlkit'");
        s.classifierFallback = count(database, "SELECT COUNT(DISTINCT item_id) FROM echo_classifications WHERE provider = 'echo-custom-rules'");
        s.classifierFailed = count(database, "SELECT COUNT(*) FROM image_analysis_quality WHERE custom_status = 'failed'");
        s.userTags = count(database, "SELECT COUNT(*) FROM user_labels WHERE is_negative = 0");
        s.favorites = count(database, "SELECT COUNT(*) FROM memory_feedback WHERE favorite = 1");
        // Because of the OR, a row with both flags set still counts once.
        s.hiddenResults = count(database, "SELECT COUNT(*) FROM query_feedback WHERE not_this = 1 OR hide_weak = 1");
        // Adds up the per-preview failure counts instead of counting rows; SUM over no rows is
        // NULL, and COALESCE turns that into 0.
        s.failedPreviews = count(database, "SELECT COALESCE(SUM(fail_count), 0) FROM preview_failures");
        s.lastScanTime = latestEvent(database, "scan");
        s.lastAnalyzeTime = latestEvent(database, "analyze");
        s.lastMigrationStatus = latestMigration(database);
        s.permissionState = permissionState();
        s.schemaAudit = DatabaseMigrationGuard.auditSchema(database);
        s.modelReadiness = EdgeVisionModelRegistry.dashboard(context);
        s.searchEngine = DatabaseSearchTuner.healthLine(database);
        return s;
    }

    /**
     * Lines follow a fixed order, and counts with several states are joined with " / ", for
     * example "OCR pending / failed: 3 / 1".
     */
    public String buildHealthReport() {
        Snapshot s = snapshot();
        StringBuilder out = new StringBuilder();
        out.append("Echo Index Health\n\n");
        out.append("Total memories: ").append(s.totalMemories).append('\n');
        out.append("Photos indexed: ").append(s.photosIndexed).append('\n');
        out.append("Screenshots indexed: ").append(s.screenshotsIndexed).append('\n');
        out.append("PDFs indexed: ").append(s.pdfsIndexed).append('\n');
        out.append("OCR completed: ").append(s.ocrCompleted).append('\n');
        out.append("OCR pending / failed: ").append(s.ocrPending).append(" / ").append(s.ocrFailed).append('\n');
        out.append("Visual analysis completed: ").append(s.visualAnalyzed).append('\n');
        out.append("Images with ML Kit labels: ").append(s.visualLabelsCompleted).append('\n');
        out.append("Analyzed with no labels: ").append(s.visualNoMatch).append('\n');
        out.append("Visual pending / failed: ").append(s.visualPending).append(" / ").append(s.visualFailed).append('\n');
        out.append("Object detection done / missing / failed: ").append(s.objectCompleted).append(" / ").append(s.objectMissing).append(" / ").append(s.objectFailed).append('\n');
        out.append("Embeddings semantic / fallback / failed: ").append(s.semanticEmbeddings).append(" / ").append(s.fallbackEmbeddings).append(" / ").append(s.embeddingFailed).append('\n');
        out.append("Similarity Turbo fingerprints: ").append(s.similarityFingerprints).append('\n');
        out.append("Auto collections / memberships / graph edges: ").append(s.autoCollections).append(" / ").append(s.collectionMemberships).append(" / ").append(s.memoryGraphEdges).append('\n');
        // DatabaseSearchTuner supplies this line whole, so no label is added here.
        out.append(s.searchEngine).append('\n');
        out.append("Echo classifier model / fallback / failed: ").append(s.classifierCompleted).append(" / ").append(s.classifierFallback).append(" / ").append(s.classifierFailed).append('\n');
        out.append("User tags: ").append(s.userTags).append('\n');
        out.append("Favorites: ").append(s.favorites).append('\n');
        out.append("Hidden results: ").append(s.hiddenResults).append('\n');
        out.append("Failed previews: ").append(s.failedPreviews).append('\n');
        // format prints "never" for a time of zero or less.
        out.append("Last scan: ").append(format(s.lastScanTime)).append('\n');
        out.append("Last analyze: ").append(format(s.lastAnalyzeTime)).append('\n');
        out.append("Media permission: ").append(s.permissionState).append('\n');
        out.append("Migration: ").append(s.lastMigrationStatus).append("\n\n");
        out.append("Schema audit\n").append(s.schemaAudit).append("\n\nModel readiness\n").append(s.modelReadiness);
        return out.toString();
    }

    /**
     * Returns the first column of the first row as an int, or 0 when there is no row or the query
     * throws (for example on a missing table or column), so the report shows 0 instead of failing.
     */
    private int count(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns the newest created_at of events whose type equals eventType or starts with it, so
     * "scan" also matches a type such as "scan_full"; a missing table or a query error gives 0.
     */
    private long latestEvent(SQLiteDatabase db, String eventType) {
        if (!DatabaseMigrationGuard.tableExists(db, "index_events")) return 0L;
        try (Cursor cursor = db.rawQuery("SELECT MAX(created_at) FROM index_events WHERE event_type = ? OR event_type LIKE ?",
                new String[]{eventType, eventType + "%"})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Shows the row with the highest id as "event / status"; a missing table and an empty table
     * both give "no log yet", while a query error gives "audit unavailable".
     */
    private String latestMigration(SQLiteDatabase db) {
        if (!DatabaseMigrationGuard.tableExists(db, "migration_log")) return "no log yet";
        try (Cursor cursor = db.rawQuery("SELECT event, status FROM migration_log ORDER BY id DESC LIMIT 1", null)) {
            if (!cursor.moveToFirst()) return "no log yet";
            return cursor.getString(0) + " / " + cursor.getString(1);
        } catch (Exception ignored) {
            return "audit unavailable";
        }
    }

    /**
     * The first granted permission wins. Full image access is reported before selected-photo
     * access, which Android 14 also grants with full access, and the legacy storage permission is
     * only consulted below API 33.
     */
    private String permissionState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
            return "full image access granted";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
            return "partial or selected access granted";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return "legacy storage access granted";
        }
        return "not granted";
    }

    /**
     * The value is read as epoch milliseconds and printed in the default locale, with a medium
     * date and a short time.
     */
    private String format(long millis) {
        if (millis <= 0L) return "never";
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Mutable holder that snapshot() fills once; the two time fields are epoch milliseconds, and 0
     * means no event was found.
     */
    public static final class Snapshot {
        public int totalMemories;
        public int photosIndexed;
        public int screenshotsIndexed;
        public int pdfsIndexed;
        public int ocrCompleted;
        public int ocrPending;
        public int ocrFailed;
        public int visualAnalyzed;
        public int visualLabelsCompleted;
        public int visualNoMatch;
        public int visualPending;
        public int visualFailed;
        public int embeddingsCompleted;
        public int similarityFingerprints;
        public int autoCollections;
        public int pinnedCollections;
        public int hiddenCollections;
        public int collectionMemberships;
        public int memoryGraphEdges;
        public int semanticEmbeddings;
        public int fallbackEmbeddings;
        public int embeddingFailed;
        public int objectCompleted;
        public int objectMissing;
        public int objectFailed;
        public int classifierCompleted;
        public int classifierFallback;
        public int classifierFailed;
        public int userTags;
        public int favorites;
        public int hiddenResults;
        public int failedPreviews;
        public long lastScanTime;
        public long lastAnalyzeTime;
        public String lastMigrationStatus;
        public String permissionState;
        public String schemaAudit;
        public String modelReadiness;
        public String searchEngine;
    }
}
