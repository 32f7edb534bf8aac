/*
 * Drives the whole app under Robolectric. EchoHost.start launches MainActivity over a temporary
 * folder of generated PNGs. Each test then clicks through dialogs and waits with Screen.waitUntil
 * for text the app writes when its work finishes. One test builds memory and searches for an image
 * by name. The other walks the build-memory wizard with an extra core and reads the outcome from
 * the Recall Profiler report and the stats line.
 */
package com.dalrevex.echo.host;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrevex.echo.MainActivity;
import com.dalrevex.echo.Screen;
import com.dalrevex.echo.analysis.RecallProfiler;
import com.dalrevex.echo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Native graphics lets the PNGs be drawn and decoded as real bitmaps, and the qualifiers fix the
 * screen size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp")
public class EchoStartTest {
    /**
     * Each test gets a new folder, which is deleted afterwards, so both tests can create one named
     * Camera.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void buildMemoryIndexesTheFolderAndSearchFindsAnImageByName() throws Exception {
        File folder = temp.newFolder("Camera");
        Screen.writePng(new File(folder, "beach_sunset.png"), Color.rgb(250, 120, 30));
        Screen.writePng(new File(folder, "forest_walk.png"), Color.rgb(30, 160, 60));
        Screen.writePng(new File(folder, "city_night.png"), Color.rgb(20, 20, 60));

        // get() blocks until the launched activity is available.
        MainActivity activity = EchoHost.start(folder, null).get();
        // First launch with permission asks to build memory.
        Dialog intro = ShadowDialog.getLatestDialog();
        intro.findViewById(R.id.dialogPositiveButton).performClick();
        // The stats must reach 3, one memory for each PNG written above.
        Screen.waitUntil("3 memories in the stats", () -> EchoHost.text(activity, R.id.statsText).startsWith("3 memories"));

        activity.findViewById(R.id.openRecallPlate).performClick();
        ((EditText) activity.findViewById(R.id.searchInput)).setText("forest");
        RecyclerView results = activity.findViewById(R.id.resultsRecycler);
        // Waits for both the exact status text and a single row, so only forest_walk.png may match
        // the query.
        Screen.waitUntil("one result", () -> "Search complete • 1 local match.".equals(EchoHost.text(activity, R.id.statusText))
                && results.getChildCount() == 1);
        TextView title = results.getChildAt(0).findViewById(R.id.memoryTitle);
        assertTrue(String.valueOf(title.getText()), title.getText().toString().contains("forest_walk"));
    }

    @Test
    public void theBuildMemoryWizardAnalysesTheSelectedCores() throws Exception {
        File folder = temp.newFolder("Camera");
        Screen.writePng(new File(folder, "red_door.png"), Color.RED);
        Screen.writePng(new File(folder, "blue_sea.png"), Color.BLUE);

        MainActivity activity = EchoHost.start(folder, null).get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
        // Index, Device Test, then the Core Tech step: add Similarity to OCR and Labels.
        Dialog tech = Screen.dialogWith(activity, R.id.techSimilarityCheck);
        tech.findViewById(R.id.techSimilarityCheck).performClick();
        tech.findViewById(R.id.techNextButton).performClick();
        Screen.dialogWith(activity, R.id.pressureBalanced).findViewById(R.id.pressureBalanced).performClick();
        Screen.dialogWith(activity, R.id.startScanButton).findViewById(R.id.startScanButton).performClick();

        // The run's result line, as the Recall Profiler report keeps it.
        Screen.waitUntil("the run's result", () -> RecallProfiler.lastReport(activity).contains("Result: Build / Deepen Memory finished"));
        String report = RecallProfiler.lastReport(activity);
        // Both PNGs must have passed the added similarity core.
        assertTrue(report, report.contains("2/2 similarity"));
        // Labels run as one of the cores that was already selected, so both images must end up
        // labeled.
        Screen.waitUntil("labels in the stats", () -> EchoHost.text(activity, R.id.statsText).contains("2 ML Kit labeled"));
    }
}
