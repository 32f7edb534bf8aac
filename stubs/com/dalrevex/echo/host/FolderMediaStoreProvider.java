/*
 * Stand-in for Android's MediaStore, which has no provider under Robolectric (Echo's host here).
 * Registered by the start for authority "media", it serves the images of one folder as
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI: ids from the file names, bucket = the folder's
 * name, mime type from the extension, size and dates from the file; the generation of a file is
 * its last-modified second. query answers the projections, the "column op ?" selections joined by
 * OR, and the "column ASC|DESC" orders that MediaStoreIndexer uses; openFile opens the real file;
 * call answers MediaStore.getVersion and getGeneration.
 */
package com.dalrevex.echo.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderMediaStoreProvider extends ContentProvider {
    private static final Pattern TERM = Pattern.compile("\\(?\\s*(\\w+)\\s*(>=|<=|>|<|=)\\s*\\?\\s*\\)?");

    private volatile File folder;

    /**
     * The folder whose images this provider serves.
     */
    public void serve(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE};
        List<File> files = images();
        String idSegment = uri.getPathSegments().isEmpty() ? "" : uri.getLastPathSegment();
        List<File> rows = new ArrayList<>();
        for (File file : files) {
            if (idSegment.matches("\\d+") && id(file) != Long.parseLong(idSegment)) continue;
            if (matches(file, selection, selectionArgs)) rows.add(file);
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] parts = sortOrder.trim().split("\\s+");
            Comparator<File> order = Comparator.comparingLong(file -> {
                Object value = value(file, parts[0]);
                return value instanceof Long ? (Long) value : 0L;
            });
            if (parts.length > 1 && parts[1].equalsIgnoreCase("DESC")) order = order.reversed();
            rows.sort(order);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File file : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = value(file, columns[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileFor(uri);
        return file == null ? null : mimeType(file);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        if (file == null) throw new FileNotFoundException("No image for " + uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("get_version".equals(method)) {
            // get_version answers with the folder path, whereas MediaStore.getVersion gives an
            // opaque version string for the volume.
            out.putString(Intent.EXTRA_TEXT, "folder:" + (folder == null ? "" : folder.getAbsolutePath()));
        } else if ("get_generation".equals(method)) {
            long generation = 0L;
            // The generation is the newest last-modified second among the images, so it can drop
            // when a file is removed, unlike MediaStore, whose generation only grows over time.
            for (File file : images()) generation = Math.max(generation, file.lastModified() / 1000L);
            out.putLong(Intent.EXTRA_INDEX, generation);
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write throws here, while MediaStore accepts inserts, updates and deletes from apps
        // that are allowed to make them.
        throw new UnsupportedOperationException("The folder is read only.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The folder is read only.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The folder is read only.");
    }

    private List<File> images() {
        List<File> out = new ArrayList<>();
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return out;
        for (File file : files) {
            if (file.isFile() && mimeType(file) != null) out.add(file);
        }
        return out;
    }

    private File fileFor(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return null;
        for (File file : images()) {
            if (id(file) == Long.parseLong(last)) return file;
        }
        return null;
    }

    private static long id(File file) {
        // Ids are a hash of the file name plus one, unlike MediaStore, where _ID is the database
        // row id.
        return (file.getName().hashCode() & 0x7fffffffL) + 1L;
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".bmp")) return "image/bmp";
        return null;
    }

    private Object value(File file, String column) {
        if (file == null) return null;
        long modifiedSeconds = file.lastModified() / 1000L;
        switch (column) {
            case MediaStore.Images.Media._ID: return id(file);
            case MediaStore.Images.Media.DISPLAY_NAME: return file.getName();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return file.getParentFile().getName();
            case MediaStore.MediaColumns.RELATIVE_PATH: return file.getParentFile().getName() + "/";
            case MediaStore.Images.Media.MIME_TYPE: return mimeType(file);
            case MediaStore.Images.Media.SIZE: return file.length();
            case MediaStore.Images.Media.DATE_ADDED:
            case MediaStore.Images.Media.DATE_MODIFIED:
            case MediaStore.MediaColumns.GENERATION_ADDED:
            case MediaStore.MediaColumns.GENERATION_MODIFIED:
                // Both dates and both generation columns give the same last-modified second,
                // unlike MediaStore, where these columns are kept apart.
                return modifiedSeconds;
            default: return null;
        }
    }

    /**
     * A row matches when any OR-joined "column op ?" term holds; a null selection matches all.
     */
    private boolean matches(File file, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) return true;
        int argIndex = 0;
        for (String term : selection.split("(?i)\\s+OR\\s+")) {
            Matcher m = TERM.matcher(term.trim());
            // Any term other than a single column compared with ? throws, whereas MediaStore runs
            // the selection as SQL.
            if (!m.matches()) throw new IllegalArgumentException("Unsupported selection: " + selection);
            String arg = args == null || argIndex >= args.length ? null : args[argIndex];
            argIndex++;
            Object value = value(file, m.group(1));
            if (value == null || arg == null) continue;
            int cmp = value instanceof Long
                    ? Long.compare((Long) value, Long.parseLong(arg))
                    : String.valueOf(value).compareTo(arg);
            switch (m.group(2)) {
                case ">=": if (cmp >= 0) return true; break;
                case "<=": if (cmp <= 0) return true; break;
                case ">": if (cmp > 0) return true; break;
                case "<": if (cmp < 0) return true; break;
                default: if (cmp == 0) return true; break;
            }
        }
        return false;
    }
}
