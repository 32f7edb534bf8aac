/*
 * Tests EchoDbHelper on the SQLite database Robolectric provides, with a new helper for each test.
 * Builders write through the helper's own API: note adds a manual text memory, media upserts a
 * camera item and reads its id back, and addAnalysisRows spreads one item over every table in
 * ITEM_TABLES. Assertions then read the tables with raw SQL through count and category, so they
 * check the stored rows and not only what the helper returns.
 */
package com.dalrevex.echo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrevex.echo.model.MemoryItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EchoDbHelperTest {
    /**
     * Every table here has an item_id column. The remove test expects each one to drop the deleted
     * item's rows and keep the other item's rows, and the clear test expects each one to end
     * empty.
     */
    private static final String[] ITEM_TABLES = {"analyze_queue", "core_tech_analysis_state", "object_detections",
            "image_analysis_quality", "memory_collection_items", "preview_failures"};

    private EchoDbHelper db;

    @Before
    public void open() {
        db = new EchoDbHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Public and static and takes the helper as a parameter, so it works with any EchoDbHelper.
     * The title sets both mediaId and uri, so two notes with one title share those keys. The text
     * goes into ocrText and its char count into sizeBytes, for example 12 for "first memory".
     * Returns the id from insertManualMemory, which the tests use as the item id.
     */
    public static long note(EchoDbHelper db, String title, String text) {
        MemoryItem item = new MemoryItem();
        item.mediaId = "note-" + title;
        item.uri = "echo://note/" + title.hashCode();
        item.displayName = title;
        item.bucketName = "Note";
        item.mimeType = "text/plain";
        item.sizeBytes = text.length();
        item.dateAdded = 1_700_000_000L;
        item.dateModified = item.dateAdded;
        item.sourceType = "Note";
        item.smartCategory = "Note";
        item.ocrText = text;
        return db.insertManualMemory(item);
    }

    /**
     * rawQuery binds only strings, so each argument goes through String.valueOf first; a long id 7
     * becomes "7". Gives column 0 of the first row as an int, or 0 when there is no row.
     */
    private int count(String sql, Object... args) {
        String[] text = new String[args.length];
        for (int i = 0; i < args.length; i++) text[i] = String.valueOf(args[i]);
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, text)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Gives an item a row in every per-item analysis table that "Remove" and "Clear" must empty. */
    private void addAnalysisRows(long id) {
        // The raw inserts below fill three of the tables. Rows in the other three must come from
        // these helper calls, because the remove test expects rows for the kept item in every
        // table.
        SQLiteDatabase w = db.getWritableDatabase();
        db.markAnalyzeTaskProcessing(id, EchoDbHelper.TECH_OCR);
        db.markCoreTechFailed(id, EchoDbHelper.TECH_OCR, "test");
        db.updateAnalysisComponentStatus(id, "object", "done", "");
        w.execSQL("INSERT INTO object_detections(item_id, label, normalized_label) VALUES(?, 'cup', 'cup')", new Object[]{id});
        w.execSQL("INSERT OR REPLACE INTO memory_collection_items(collection_id, item_id, score) VALUES('c1', ?, 50)", new Object[]{id});
        w.execSQL("INSERT OR REPLACE INTO preview_failures(item_id, uri, reason, fail_count) VALUES(?, '', 'x', 1)", new Object[]{id});
    }

    /**
     * Reads the new row's id by media_id through count, so a result of 0 means the upsert stored
     * no row.
     */
    private long media(String name, String mime) {
        MemoryItem item = new MemoryItem();
        item.mediaId = "media-" + name;
        item.uri = "content://media/external/file/" + name.hashCode();
        item.displayName = name;
        item.bucketName = "Camera";
        item.mimeType = mime;
        item.sourceType = "Camera";
        db.upsertItems(List.of(item));
        return count("SELECT id FROM items WHERE media_id = ?", item.mediaId);
    }

    private String category(long id) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT smart_category FROM items WHERE id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void classifiedPhotoIsNoVoiceMemoWhileAudioIs() {
        long photo = media("beach_sunset.jpg", "image/jpeg");
        long audio = media("standup.m4a", "audio/mp4");
        // Results are given as label|score text. The photo gets a non-voice label and the audio a
        // memo label before collections are rebuilt from them.
        db.updateCustomClassifierResult(photo, "photo|0.9", "test");
        db.updateCustomClassifierResult(audio, "memo|0.9", "test");
        db.rebuildMemoryGraphCollections();
        List<Long> voice = new ArrayList<>();
        for (MemoryItem item : db.itemsForCollection("voice_audio", 50)) voice.add(item.id);
        assertNotEquals("Voice", category(photo));
        assertEquals("Voice", category(audio));
        assertEquals(List.of(audio), voice);
    }

    @Test
    public void manualMemoriesAreFoundBySearch() {
        note(db, "Dentist", "Dentist appointment on Tuesday at nine");
        note(db, "Groceries", "Buy milk, eggs and bread");
        // The lowercase query must still find the note titled Dentist and must not match the
        // grocery note. totalCount confirms that both notes were stored.
        List<MemoryItem> found = db.search("dentist", false, 80, 0, 0);
        assertEquals(1, found.size());
        assertEquals("Dentist", found.get(0).displayName);
        assertEquals(2, db.totalCount());
    }

    @Test
    public void relatedMemoriesListAnItemOnceWhenLinkedTwice() {
        long a = note(db, "Trip plan", "Train tickets for the trip");
        long b = note(db, "Trip hotel", "Hotel booking for the trip");
        // The edge and collection rows below are written after this refresh, so the refresh runs
        // before they exist.
        db.refreshMemoryGraphIfStale("test", true);
        SQLiteDatabase w = db.getWritableDatabase();
        // b is both a graph neighbour of a and a member of a collection with a.
        w.execSQL("INSERT OR REPLACE INTO memory_graph_edges(from_item_id, to_item_id, edge_type, weight, reason) VALUES(?, ?, 'test', 0.9, 'edge')", new Object[]{a, b});
        w.execSQL("INSERT OR REPLACE INTO memory_collection_items(collection_id, item_id, score, reason) VALUES('trip', ?, 70, 'trip')", new Object[]{a});
        w.execSQL("INSERT OR REPLACE INTO memory_collection_items(collection_id, item_id, score, reason) VALUES('trip', ?, 70, 'trip')", new Object[]{b});
        List<Long> ids = new ArrayList<>();
        for (MemoryItem item : db.relatedMemoriesForItem(a, 80)) ids.add(item.id);
        // b is reached both through the edge and through collection trip, yet it must appear only
        // once, and a itself must not be listed.
        assertEquals(List.of(b), ids);
    }

    @Test
    public void removeDeletesTheItemsAnalysisRows() {
        long keep = note(db, "Keep", "keep this memory");
        long gone = note(db, "Gone", "remove this memory");
        addAnalysisRows(keep);
        addAnalysisRows(gone);
        db.deleteItem(gone, true);
        for (String table : ITEM_TABLES) {
            // The table name is the assertion message, so a failure names the table that still
            // holds rows.
            assertEquals(table, 0, count("SELECT COUNT(*) FROM " + table + " WHERE item_id = ?", gone));
            assertTrue(table, count("SELECT COUNT(*) FROM " + table + " WHERE item_id = ?", keep) > 0);
        }
        assertEquals(1, db.totalCount());
    }

    @Test
    public void clearEmptiesEveryAnalysisTable() {
        addAnalysisRows(note(db, "One", "first memory"));
        db.clear();
        for (String table : ITEM_TABLES) assertEquals(table, 0, count("SELECT COUNT(*) FROM " + table));
        assertEquals(0, db.totalCount());
    }
}
