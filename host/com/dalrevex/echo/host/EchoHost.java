package com.dalrevex.echo.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.dalrevex.echo.MainActivity;
import com.dalrevex.echo.R;
import com.google.mlkit.common.internal.MlKitInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The host's part of starting Echo under Robolectric, and no more: it registers the MediaStore
 * stand-in on a folder of images, creates the manifest's content providers as Android does at
 * process start (Robolectric skips them), grants the media permission as a user's "Allow" would,
 * and starts MainActivity with the launch (or share) intent. ML Kit text recognition's engine is an
 * Android native library that a desktop JVM cannot load, so its tasks never complete here and Echo
 * records each OCR task as failed when its wait runs out.
 */
public final class EchoHost {
    private static boolean mlKitStarted;

    private EchoHost() {}

    public static ActivityController<MainActivity> start(File imageFolder, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        FolderMediaStoreProvider media = Robolectric.setupContentProvider(FolderMediaStoreProvider.class, "media");
        media.serve(imageFolder);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dalrevex.echo.androidx-startup");
        // A process creates ML Kit's context once; Robolectric keeps it for every test of a JVM.
        if (!mlKitStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.dalrevex.echo.mlkitinitprovider");
            mlKitStarted = true;
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launch = intent != null ? intent
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle(controller.get());
        return controller;
    }

    /**
     * Runs the main looper, 100 ms of its clock per step, until Echo's busy indicator is hidden
     * and the stats and status lines have stayed the same for a second of real time, so the app's
     * executors have posted their results; gives up after three minutes.
     */
    public static void settle(Activity activity) {
        long deadline = System.currentTimeMillis() + 180_000L;
        String last = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View busy = activity.findViewById(R.id.progressBar);
            String now = text(activity, R.id.statsText) + "\n" + text(activity, R.id.statusText)
                    + (busy != null && busy.getVisibility() == View.VISIBLE ? "\nbusy" : "");
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (!now.endsWith("\nbusy") && System.currentTimeMillis() - stableSince >= 1000L) {
                return;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
