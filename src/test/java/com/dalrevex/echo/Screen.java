package com.dalrevex.echo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits on Echo's screen the way a person watches it: until what they expect shows up. */
public final class Screen {
    private Screen() {}

    /** Runs the main looper while the app's executors work, until the condition holds (at most two minutes). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 120_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SystemClock.sleep(20);
        }
    }

    /** Writes a one-colour PNG, a stand-in for a photo. */
    public static void writePng(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The newest dialog, once it is showing and built from the layout that holds viewId. */
    public static Dialog dialogWith(Activity activity, int viewId) {
        waitUntil(activity.getResources().getResourceEntryName(viewId), () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The first result row, once the list shows a memory whose title contains the text. */
    public static View firstResultRow(Activity activity, String title) {
        RecyclerView results = activity.findViewById(R.id.resultsRecycler);
        waitUntil("a result titled " + title, () -> {
            View row = results.getChildAt(0);
            TextView text = row == null ? null : row.findViewById(R.id.memoryTitle);
            return text != null && text.getText().toString().contains(title);
        });
        return results.getChildAt(0);
    }
}
