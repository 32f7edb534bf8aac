package com.dalrevex.echo;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dalrevex.echo.ai.LocalMemoryAnswerEngine;
import com.dalrevex.echo.analysis.SmartMemoryAnalyzer;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.search.RecallSearchRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class MainActivity extends AppCompatActivity {

    private Handler mainHandler;
    private ExecutorService scanExecutor;
    private ExecutorService searchExecutor;
    private EchoDbHelper db;

        private TextView statusText;
        private EditText searchInput;
        private boolean screenshotsOnly = false;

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
            if (Build.VERSION.SDK_INT >= 34) {
                out.append("Android 14+ selected-photo permission path. READ_MEDIA_IMAGES=")
                    .append(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                    .append(", READ_MEDIA_VISUAL_USER_SELECTED=")
                    .append(ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED);
            } else if (Build.VERSION.SDK_INT >= 33) {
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
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Echo", text));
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
            if (question.length() < 2) {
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
                    java.util.List<MemoryItem> context = db.search(
                        recall.expandedQuery,
                        screenshotsOnly,
                        16,
                        recall.fromEpochSeconds,
                        recall.toEpochSeconds
                    );
                    String answer = LocalMemoryAnswerEngine.answer(question, context);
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
                item.ocrText = isText ? readTextFromUri(uri, 256 * 1024) : "";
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
                    }
                    return;
                }

                java.util.List<Uri> streams = new java.util.ArrayList<>();
                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    java.util.ArrayList<Uri> multiple = getSharedUris(intent);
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
            private java.util.ArrayList<Uri> getSharedUris(Intent intent) {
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
}
