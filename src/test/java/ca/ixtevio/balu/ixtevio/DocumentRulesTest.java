/*
 * Robolectric tests for the rules and failure paths under the everyday jobs: name checks on
 * rename, deleting the last page, copying into large and empty documents, moves at either end and
 * past page nine, and the grid's column count on a larger screen. Each test builds its own
 * documents through DocumentTestBase and drives the document view by its menu and page actions.
 */
package ca.ixtevio.balu.ixtevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The rules and error paths that the jobs rest on. */
public class DocumentRulesTest extends DocumentTestBase {

    static void renameFromMenu(DetailedDocumentView activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        // Opens the Rename dialog from the menu and enters the name, the same path a user takes
        // after the first prompt.
        rename(latestDialog(), name);
    }

    @Test
    public void renameRefusesForbiddenEmptyAndTakenNames() throws Exception {
        File doc = makeDocument("Scan", 1);
        makeDocument("Taken", 1);
        DetailedDocumentView activity = open(doc, true);
        // Using a taken name at the new-document prompt shows no toast at all, unlike the menu
        // rename below.
        rename(latestDialog(), "Taken");
        assertEquals(0, ShadowToast.shownToastCount());
        // A name containing a slash is refused as invalid.
        renameFromMenu(activity, "a/b");
        assertEquals("Invaild Document Name, Please Use Another Name", ShadowToast.getTextOfLatestToast());
        renameFromMenu(activity, "Taken");
        assertEquals("Document with Same Name already Exist..", ShadowToast.getTextOfLatestToast());
        // An empty name gets the same "already exist" toast as a taken name.
        renameFromMenu(activity, "");
        assertEquals("Document with Same Name already Exist..", ShadowToast.getTextOfLatestToast());
        // After every refusal, the folder and title are unchanged.
        assertTrue(new File(doc, "1.jpg").exists());
        assertEquals("Scan", activity.getTitle());
    }

    @Test
    public void deletingOnlyPageDeletesDocument() throws Exception {
        File doc = makeDocument("Scan", 1);
        List<Intent> deletes = broadcasts("delete_doc");
        DetailedDocumentView activity = open(doc, false);
        // Deleting the only page removes the whole document, sends delete_doc and closes the view.
        pageAction(activity, 0, 0);
        assertFalse(doc.exists());
        assertEquals(1, deletes.size());
        assertTrue(activity.isFinishing());
    }

    static void copyTo(DetailedDocumentView activity, String target) {
        pageAction(activity, 0, 1);
        // Looks up the target document by its name in the copy list, so the test does not depend
        // on the list's order.
        shadowOf(latestDialog()).clickOnItem(Arrays.asList(shadowOf(latestDialog()).getItems()).indexOf(target));
        idle();
    }

    @Test
    public void copyAppendsAfterLastPageInNaturalOrderAndFailsOnEmptyDocument() throws Exception {
        File big = makeDocument("Big", 11);
        makeDocument("Empty", 0);
        byte[] tenth = bytes(big, 10);
        File doc = makeDocument("Scan", 1);
        DetailedDocumentView activity = open(doc, false);
        copyTo(activity, "Big");
        // The copy lands as 12.jpg, after 11.jpg in natural order. If string order picked the last
        // page, 9.jpg would seem last and 10.jpg would be overwritten.
        assertArrayEquals(bytes(doc, 1), bytes(big, 12));
        assertArrayEquals(tenth, bytes(big, 10));
        copyTo(activity, "Empty");
        // Empty has no pages, so the copy fails, and the toast names the target.
        assertEquals("Failed to CopyEmpty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveFailsAtEitherEndAndSwapsNeighboursPastNine() throws Exception {
        File doc = makeDocument("Scan", 11);
        DetailedDocumentView activity = open(doc, false);
        // Moving the first page up fails, and moving the last page, index 10, down fails.
        pageAction(activity, 0, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to Move Page up!"));
        pageAction(activity, 10, 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to Move Page down!"));
        byte[] tenth = bytes(doc, 10);
        byte[] eleventh = bytes(doc, 11);
        // Index 10 moved up swaps 10.jpg and 11.jpg.
        pageAction(activity, 10, 2);
        assertArrayEquals(eleventh, bytes(doc, 10));
        assertArrayEquals(tenth, bytes(doc, 11));
        byte[] ninth = bytes(doc, 9);
        // Index 8 moved down swaps 9.jpg and 10.jpg. 10.jpg now holds the former eleventh page.
        pageAction(activity, 8, 3);
        assertArrayEquals(eleventh, bytes(doc, 9));
        assertArrayEquals(ninth, bytes(doc, 10));
    }

    @Test
    @Config(qualifiers = "w480dp-h960dp")
    public void gridHasThreeColumnsOnScreensOfSixAndAHalfInches() throws Exception {
        DetailedDocumentView activity = open(makeDocument("Scan", 1), false);
        assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
    }
}
