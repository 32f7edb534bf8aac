/*
 * Runs a local media "memory" index screen. Database clearing and scans run on background
 * executors, and results come back to the UI through a main-thread Handler. Results show in a
 * RecyclerView whose adapter switches between a single status-message row and a list of MemoryItem
 * rows. Before a permission request, pending flags record which flow to resume, and the permission
 * callback reads and resets them. Thumbnails decode off the main thread into a byte-bounded LRU
 * cache, and a view tag check stops stale images. Static copies of the formatting helpers serve
 * the static nested holder classes, which have no activity instance.
 */
package com.dalrevex.echo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.work.EchoIndexWork;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Used from scanExecutor tasks and closed in onDestroy after the executors are shut down.
     */
    private EchoDbHelper db;
    private ExecutorService searchExecutor;
    private ExecutorService scanExecutor;
    private ExecutorService ocrExecutor;
    private Handler mainHandler;
    /**
     * The last search Runnable queued on mainHandler; onDestroy removes it so it cannot fire after
     * teardown.
     */
    private Runnable pendingSearch;
    private MemoryAdapter memoryAdapter;

    /**
     * Set before the media permission request. onRequestPermissionsResult checks these three flags
     * in a fixed priority order, then clears all of them.
     */
    private boolean pendingPermissionIncludesOcr = false;
    private boolean pendingPermissionBuildPlan = false;
    private boolean pendingFirstLaunchMemoryIntro = false;

    private TextView statusText;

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
        // 101 is the media permission request
        if (requestCode == 101) {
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

    private interface EchoTextSubmit { void submit(String value); }

    private interface EchoOptionSelect { void select(int index); }

    /**
     * coreSummary always starts with "OCR + Labels" and appends the enabled stages in a fixed
     * order. For example, objects plus embedding gives "OCR + Labels + Objects + Deep Embedding".
     * pressureMode defaults to "balanced" and does not appear in the summary.
     */
    private static class BuildMemoryPlan {
        boolean objectEnabled;
        boolean similarityEnabled;
        boolean classifierEnabled;
        boolean embeddingEnabled;
        String pressureMode = "balanced";

        String coreSummary() {
            StringBuilder out = new StringBuilder("OCR + Labels");
            if (objectEnabled) out.append(" + Objects");
            if (similarityEnabled) out.append(" + Similarity");
            if (classifierEnabled) out.append(" + Classifier");
            if (embeddingEnabled) out.append(" + Deep Embedding");
            return out.toString();
        }
    }
}
