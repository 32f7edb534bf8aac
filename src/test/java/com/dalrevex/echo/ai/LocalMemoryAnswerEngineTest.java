/*
 * Plain JUnit tests of LocalMemoryAnswerEngine.answer on hand-built image memories. They check
 * which section each match lands in and that every item is named only once in the answer.
 */
package com.dalrevex.echo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrevex.echo.model.MemoryItem;

import org.junit.Test;

import java.util.Arrays;

public class LocalMemoryAnswerEngineTest {
    /**
     * The item's id is also the last segment of its content URI.
     */
    private static MemoryItem image(long id, String name, String ocr) {
        MemoryItem item = new MemoryItem();
        item.id = id;
        item.displayName = name;
        item.ocrText = ocr;
        item.mimeType = "image/png";
        item.uri = "content://media/external/images/media/" + id;
        item.sourceType = "Camera";
        item.bucketName = "Camera";
        item.dateModified = 1_700_000_000L;
        return item;
    }

    private static int occurrences(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces; "a.png, a.png" split on "a.png"
        // gives three pieces, so the count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void possibleMatchesAreListedOnceWhenNothingIsStrong() {
        // Neither image contains "grocery": one has "receipt" only in its OCR text, the other only
        // in its name.
        String answer = LocalMemoryAnswerEngine.answer("grocery receipt",
                Arrays.asList(image(1, "notes.png", "receipt"), image(2, "receipt.png", "")));
        assertTrue(answer, answer.contains("Best matches"));
        assertEquals(answer, 1, occurrences(answer, "notes.png"));
        assertEquals(answer, 1, occurrences(answer, "receipt.png"));
    }

    @Test
    public void strongAndPossibleMatchesGetTheirOwnSections() {
        // receipt.png has the query word in both its name and its text, while notes.png has it in
        // neither; the answer must list receipt.png before the Possible matches heading and
        // notes.png after it.
        String answer = LocalMemoryAnswerEngine.answer("receipt",
                Arrays.asList(image(1, "receipt.png", "receipt"), image(2, "notes.png", "total 12.50 paid")));
        assertTrue(answer, answer.indexOf("receipt.png") < answer.indexOf("Possible matches"));
        assertTrue(answer, answer.indexOf("Possible matches") < answer.indexOf("notes.png"));
    }
}
