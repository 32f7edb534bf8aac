/*
 * Robolectric tests on MainActivity with native graphics. One test walks through the dialogs the
 * main screen opens: permission, clear index, note input, detail, image preview, AI answer,
 * folders, edge vision, index health, analyze queue, core pressure, the Build Memory steps and the
 * command center fallback. Each dialog is recognised by a view id its layout holds, and two
 * private builders are reached by reflection. The other test reads EchoOrbitView's private
 * animationsSuspended field to check that opening the core drawer suspends both orbits and closing
 * it releases them.
 */
package com.dalrevex.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.host.EchoHost;
import com.dalrevex.echo.model.MemoryItem;
import com.dalrevex.echo.ui.EchoOrbitView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp")
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;

    private Dialog dialogWith(int viewId) {
        return Screen.dialogWith(activity, viewId);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Invokes the first declared method with that name and argument count, whatever its access;
     * parameter types are not compared, so among same-count overloads the one getDeclaredMethods
     * returns first is called.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(activity, args);
            }
        }
        // No match ends the test with NoSuchMethodException.
        throw new NoSuchMethodException(name);
    }

    private View firstResultRow(String title) {
        return Screen.firstResultRow(activity, title);
    }

    /**
     * Writes a blue 64×48 PNG in the temp folder and inserts its record straight into the
     * database; the file name is what the later search for harbor finds.
     */
    private void addImage() throws Exception {
        File file = temp.newFile("harbor_view.png");
        Screen.writePng(file, Color.BLUE);
        MemoryItem item = new MemoryItem();
        item.mediaId = "7";
        item.uri = Uri.fromFile(file).toString();
        item.displayName = file.getName();
        item.bucketName = "Camera";
        item.mimeType = "image/png";
        item.dateAdded = 1_700_000_000L;
        item.dateModified = item.dateAdded;
        item.sourceType = "Camera";
        EchoDbHelper db = new EchoDbHelper(activity);
        db.upsertItems(List.of(item));
        db.close();
    }

    @Test
    public void eachDialogOpensThroughTheMethodThatBuildsIt() throws Exception {
        // setup takes the activity through create, start and resume, which opens the first-launch
        // dialog.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // First launch without media permission explains the permission in a decision dialog.
        dialogWith(R.id.dialogPositiveButton).dismiss();

        click(R.id.clearIndexButton);
        dialogWith(R.id.dialogNegativeButton).dismiss();

        click(R.id.noteButton);
        Dialog input = dialogWith(R.id.inputField);
        ((EditText) input.findViewById(R.id.inputField)).setText("Dentist appointment on Tuesday");
        input.findViewById(R.id.inputPositive).performClick();
        // The stats line counts the saved note only once the background save finishes.
        Screen.waitUntil("the note in the stats", () -> EchoHost.text(activity, R.id.statsText).startsWith("1 memories"));

        click(R.id.openRecallPlate);
        // A long press on a result opens its detail dialog; a plain click on the image row opens
        // the preview.
        firstResultRow("Echo Note").performLongClick();
        dialogWith(R.id.detailSnippet).dismiss();

        addImage();
        ((EditText) activity.findViewById(R.id.searchInput)).setText("harbor");
        // Setting the search text is enough; firstResultRow waits until the image's row is first.
        firstResultRow("harbor_view").performClick();
        dialogWith(R.id.previewImage).dismiss();

        ((EditText) activity.findViewById(R.id.searchInput)).setText("dentist");
        click(R.id.askAiButton);
        dialogWith(R.id.aiAnswerText).dismiss();

        click(R.id.foldersButton);
        // The folders list is expected to hold exactly six rows.
        assertEquals(6, ((LinearLayout) dialogWith(R.id.listContainer).findViewById(R.id.listContainer)).getChildCount());
        Screen.dialogWith(activity, R.id.listContainer).dismiss();

        click(R.id.cmdEdgeVision);
        dialogWith(R.id.reportText).dismiss();

        // Full photo access on Android 14 also grants the selected-photos permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // Permissions are granted before the diagnostics button, so the health report reads full
        // access.
        click(R.id.diagnosticsButton);
        dialogWith(R.id.indexHealthPercent).findViewById(R.id.indexHealthDetailsButton).performClick();
        String health = ((TextView) dialogWith(R.id.reportText).findViewById(R.id.reportText)).getText().toString();
        assertTrue(health, health.contains("Media permission: full image access granted"));
        dialogWith(R.id.reportText).dismiss();

        click(R.id.cmdAnalyzeQueue);
        dialogWith(R.id.analyzeQueueReportText).findViewById(R.id.queueDashboard).performClick();
        dialogWith(R.id.dashboardSummaryText).dismiss();

        click(R.id.cmdCorePressure);
        dialogWith(R.id.pressureReportText).dismiss();

        // The plan read from preferences is passed straight into the tech dialog, which then steps
        // through coverage, pressure and the start summary.
        call("showBuildMemoryTechDialog", call("readBuildMemoryPlanFromPrefs"));
        dialogWith(R.id.techCoverageText).findViewById(R.id.techNextButton).performClick();
        dialogWith(R.id.pressureBalanced).findViewById(R.id.pressureBalanced).performClick();
        dialogWith(R.id.startSummaryText).dismiss();

        call("showCommandCenterFallback");
        dialogWith(R.id.cmdClose).dismiss();
    }

    /**
     * Reads the private flag by reflection, since EchoOrbitView exposes only a setter for it.
     */
    private static boolean suspended(View orbit) throws Exception {
        Field field = EchoOrbitView.class.getDeclaredField("animationsSuspended");
        field.setAccessible(true);
        return field.getBoolean(orbit);
    }

    @Test
    public void theCoreDrawerPausesTheOrbitsWhileOpen() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View ambient = activity.findViewById(R.id.ambientOrbit);
        View hero = activity.findViewById(R.id.heroOrbit);

        click(R.id.toolsButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.coreDrawerOverlay).getVisibility());
        assertTrue(suspended(ambient) && suspended(hero));

        click(R.id.drawerCloseButton);
        // Waits until the overlay is GONE before checking that both flags are cleared.
        Screen.waitUntil("the drawer to close", () -> activity.findViewById(R.id.coreDrawerOverlay).getVisibility() == View.GONE);
        assertFalse(suspended(ambient) || suspended(hero));
    }
}
