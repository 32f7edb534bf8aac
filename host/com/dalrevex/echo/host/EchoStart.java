package com.dalrevex.echo.host;

import android.content.Intent;

import com.dalrevex.echo.MainActivity;
import com.dalrevex.echo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Echo's start under Robolectric, its host here:
 * mvn -B -q test -Dtest=EchoStart -Decho.images=FOLDER [-Decho.share=TEXT]
 * serves FOLDER's images as the phone's MediaStore, starts Echo (with a shared text, if given),
 * prints the main screen's stats and status lines and writes target/echo-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
public class EchoStart {
    @Test
    public void start() throws Exception {
        String folder = System.getProperty("echo.images", "");
        String share = System.getProperty("echo.share", "");
        Intent intent = null;
        if (!share.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        }
        ActivityController<MainActivity> controller = EchoHost.start(folder.isEmpty() ? null : new File(folder), intent);
        MainActivity activity = controller.get();
        System.out.println("Echo stats: " + EchoHost.text(activity, R.id.statsText));
        System.out.println("Echo status: " + EchoHost.text(activity, R.id.statusText));
        File png = EchoHost.screenshot(activity, new File("target/echo-screen.png"));
        System.out.println("Echo screenshot: " + png.getAbsolutePath());
    }
}
