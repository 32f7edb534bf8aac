/*
 * Robolectric tests of the main screen's jobs, with the activity started through EchoHost and a
 * temporary Pictures folder. They cover shared text, a shared text file and a shared gallery image
 * arriving by intent, removing a memory, adding a tag, clearing the index, and pausing and
 * resuming the analyze queue from the drawer. The results are read from the status and stats text,
 * because the work finishes on background executors. Screen.waitUntil drives those executors and
 * the main looper until the text shows.
 */
package com.dalrevex.echo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dalrevex.echo.analysis.SmartAnalyzeQueueController;
import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.data.EchoDbHelperTest;
import com.dalrevex.echo.host.EchoHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The main screen's capture, share and memory-record jobs, through the start's path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp")
public class MainScreenJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;

    private void startWithNotes(String... texts) throws Exception {
        EchoDbHelper db = new EchoDbHelper(org.robolectric.RuntimeEnvironment.getApplication());
        // Each note's title is its first word, so "Locker code 4711" is titled "Locker", which
        // firstResultRow matches later.
        for (String text : texts) EchoDbHelperTest.note(db, text.split(" ")[0], text);
        db.close();
        // The notes are written and the database closed before the activity starts, so the first
        // load sees them.
        activity = EchoHost.start(temp.newFolder("Pictures"), null).get();
        // The first-launch offer to build memory is declined.
        Screen.dialogWith(activity, R.id.dialogNegativeButton).findViewById(R.id.dialogNegativeButton).performClick();
        // Opens the recall plate so the search input and result list are shown.
        activity.findViewById(R.id.openRecallPlate).performClick();
    }

    private void search(String query, int matches) {
        ((EditText) activity.findViewById(R.id.searchInput)).setText(query);
        // For 1 match the status reads "1 local match.", for 0 it reads "0 local matches.".
        String expected = "Search complete • " + matches + " local match" + (matches == 1 ? "." : "es.");
        Screen.waitUntil(expected, () -> expected.equals(EchoHost.text(activity, R.id.statusText)));
    }

    private void statsStartWith(String prefix) {
        Screen.waitUntil(prefix, () -> EchoHost.text(activity, R.id.statsText).startsWith(prefix));
    }

    @Test
    public void aSharedTextAndASharedTextFileBecomeMemories() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Parking level 3, spot 42");
        // The share is the launch intent, so it is handled during start rather than through
        // onNewIntent.
        ActivityController<MainActivity> controller = EchoHost.start(temp.newFolder("Pictures"), share);
        activity = controller.get();
        statsStartWith("1 memories");
        search("parking", 1);
        // A text file shared as a stream, with no text extra, is imported as a file.
        File file = temp.newFile("shopping.txt");
        Files.writeString(file.toPath(), "Milk, eggs and bread");
        // The second share reaches the running activity through the controller, and the count
        // rises to two.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        statsStartWith("2 memories");
    }

    @Test
    public void anImageSharedFromTheGalleryIsImportedAndLabelled() throws Exception {
        File folder = temp.newFolder("Pictures");
        // The PNG is written into the Pictures folder before start, so it is in the MediaStore by
        // the time of the query.
        Screen.writePng(new File(folder, "shared_photo.png"), Color.rgb(250, 200, 0));
        ActivityController<MainActivity> controller = EchoHost.start(folder, null);
        activity = controller.get();
        Uri image;
        // Takes the first image id from the MediaStore; moveToFirst is not checked, so an empty
        // scan fails on getLong.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            c.moveToFirst();
            image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
        // A share reaches the running screen through onNewIntent (singleTop).
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
        // OCR cannot run on this host; the labels still come from the image's pixels.
        statsStartWith("1 memories • 0 screenshots • 0 OCR • 1 ML Kit labeled");
        // Matching "yellow" depends on the label drawn from the image's colour, since no OCR text
        // exists.
        search("yellow", 1);
    }

    @Test
    public void removeFromEchoDeletesTheRecord() throws Exception {
        startWithNotes("Locker code 4711", "Wifi password hunter2");
        search("locker", 1);
        Screen.firstResultRow(activity, "Locker").performLongClick();
        Screen.dialogWith(activity, R.id.detailRemoveButton).findViewById(R.id.detailRemoveButton).performClick();
        // Removal asks for confirmation, and only the positive button deletes the record.
        Screen.dialogWith(activity, R.id.dialogPositiveButton).findViewById(R.id.dialogPositiveButton).performClick();
        // One memory remains, the Wifi note, and the locker search then finds nothing.
        statsStartWith("1 memories");
        search("locker", 0);
    }

    @Test
    public void anAddedTagFindsTheMemory() throws Exception {
        startWithNotes("Blue jacket in the hall closet");
        search("jacket", 1);
        Screen.firstResultRow(activity, "Blue").performLongClick();
        Screen.dialogWith(activity, R.id.detailAddTagButton).findViewById(R.id.detailAddTagButton).performClick();
        Dialog input = Screen.dialogWith(activity, R.id.inputField);
        ((EditText) input.findViewById(R.id.inputField)).setText("winterwear");
        input.findViewById(R.id.inputPositive).performClick();
        // The tag alone must find the note, since "winterwear" does not appear in its text.
        search("winterwear", 1);
    }

    @Test
    public void clearLocalIndexEmptiesTheMemory() throws Exception {
        startWithNotes("Passport renewal due in May", "Library books due Friday");
        statsStartWith("2 memories");
        activity.findViewById(R.id.clearIndexButton).performClick();
        // Both notes go only after the confirmation is accepted.
        Screen.dialogWith(activity, R.id.dialogPositiveButton).findViewById(R.id.dialogPositiveButton).performClick();
        statsStartWith("0 memories");
        search("passport", 0);
    }

    @Test
    public void pauseAndResumeFromTheDrawerHoldTheQueue() throws Exception {
        startWithNotes("Anything");
        activity.findViewById(R.id.toolsButton).performClick();
        activity.findViewById(R.id.drawerPauseButton).performClick();
        // The pause state is read right after the click, with no wait, so it must be set
        // synchronously.
        assertTrue(SmartAnalyzeQueueController.isPaused(activity));
        activity.findViewById(R.id.drawerResumeButton).performClick();
        assertFalse(SmartAnalyzeQueueController.isPaused(activity));
    }
}
