/*
 * Robolectric tests for auto collections: four notes are seeded, three of them receipts, before
 * the activity starts through EchoHost with a temporary Pictures folder. Each test opens the
 * collections list and picks options by the start of their text in the newest dialog's list. It
 * then checks either that opening the receipts collection shows its three memories in the recall
 * workspace, or that a rename keeps the new title together with the member count.
 */
package com.dalrevex.echo;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrevex.echo.data.EchoDbHelper;
import com.dalrevex.echo.data.EchoDbHelperTest;
import com.dalrevex.echo.host.EchoHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Auto collections built from the Memory Graph, opened and edited from the collections list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp")
public class CollectionsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;

    /**
     * The notes go in before the activity starts, and the database is closed first, so the
     * collections are built from them.
     */
    @Before
    public void startWithReceipts() throws Exception {
        EchoDbHelper db = new EchoDbHelper(RuntimeEnvironment.getApplication());
        EchoDbHelperTest.note(db, "Groceries", "Grocery receipt total 12.50 paid cash");
        EchoDbHelperTest.note(db, "Pharmacy", "Pharmacy receipt total 8.20 paid card");
        EchoDbHelperTest.note(db, "Hardware", "Hardware store receipt total 30 paid");
        EchoDbHelperTest.note(db, "Idea", "App idea: plant watering reminder");
        db.close();
        activity = EchoHost.start(temp.newFolder("Pictures"), null).get();
        // The first-launch decision dialog must be declined before the main screen's buttons are
        // driven.
        Screen.dialogWith(activity, R.id.dialogNegativeButton).findViewById(R.id.dialogNegativeButton).performClick();
    }

    /** Taps the option whose text starts with the label in the newest option list. */
    private void choose(String label) {
        // waitUntil runs the main looper, so the list that background work builds has time to
        // appear.
        Screen.waitUntil("the option " + label, () -> option(label) != null);
        option(label).performClick();
    }

    private View option(String label) {
        // Only the latest dialog is searched, so each label must belong to the list the previous
        // choice opened.
        LinearLayout list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listContainer);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Every child is cast to TextView; the first child whose text starts with the label
            // wins.
            if (((TextView) list.getChildAt(i)).getText().toString().startsWith(label)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void openingACollectionListsItsMemories() {
        activity.findViewById(R.id.collectionsButton).performClick();
        // The count in the label is the three receipt notes out of the four seeded.
        choose("Receipts & payments (3)");
        choose("Open collection");
        Screen.waitUntil("the collection's title", () -> EchoHost.text(activity, R.id.resultsTitle).startsWith("Receipts & payments"));
        RecyclerView results = activity.findViewById(R.id.resultsRecycler);
        // Waits for one row per receipt, three in all.
        Screen.waitUntil("three receipts", () -> results.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recallWorkspace).getVisibility());
    }

    @Test
    public void aRenamedCollectionKeepsItsNewTitle() {
        activity.findViewById(R.id.collectionsButton).performClick();
        choose("Receipts & payments (3)");
        choose("Rename");
        Dialog input = Screen.dialogWith(activity, R.id.inputField);
        ((EditText) input.findViewById(R.id.inputField)).setText("Shop receipts");
        input.findViewById(R.id.inputPositive).performClick();
        // Finding the new name with the same count shows the rename kept all three members.
        choose("Shop receipts (3)");
    }
}
