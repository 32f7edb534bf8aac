/*
 * Drives Echo's own dialogs for previewing and inspecting memory items, records the user's
 * training feedback, and runs local similar-image and duplicate search. Clicks arrive on the main
 * thread. Database writes, bitmap loading and similarity scoring are handed to one of three
 * executors, and each result is posted back through mainHandler before any view or toast is
 * touched. Every training action ends by re-running the current search box text, so the results
 * list reflects the new signal. Similarity search reuses stored fingerprints or computes and
 * stores new ones, narrows candidates by hash, widens the pool when too few remain, and then ranks
 * by embedding cosine blended with hash score.
 */
package com.dalrevex.echo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.similarity.LocalImageSimilarityEngine;
import com.dalrevex.echo.similarity.SimilarityFingerprint;
import com.dalrevex.echo.similarity.SimilarityMatch;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class MainActivity extends AppCompatActivity {
    private TextView statusText;

    private EditText searchInput;
    private TextView assistantText;
    private TextView resultsTitle;
    private MemoryAdapter memoryAdapter;

    private EchoDbHelper db;
    /**
     * In this code scanExecutor carries the training writes (tags, favorite, boost, not-this,
     * hide-weak), ocrExecutor loads preview bitmaps, and searchExecutor runs similarity search.
     */
    private ExecutorService scanExecutor;
    private ExecutorService ocrExecutor;
    private ExecutorService searchExecutor;

    /**
     * Background tasks post to this handler because Android views and toasts must be used on the
     * main thread.
     */
    private Handler mainHandler;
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
            mainHandler.post(() -> {
                loading.setVisibility(View.GONE);
                // Both outcomes are recorded through db against item.id. A failure also logs,
                // shows a gallery placeholder and replaces the snippet, so a missing thumbnail
                // still leaves Open and Details usable.
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                    db.recordPreviewSuccess(item.id);
                } else {
                    db.recordPreviewFailure(item.id, item.uri, "thumbnail unavailable or permission denied");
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
}
