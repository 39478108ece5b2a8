/*
 * Tests the classic Library screen through its options menu and its per-story dialog, checking the
 * list, the database and the preferences after each step. Each test seeds stories, opens Library
 * from the main menu and reads the list back as one string of row texts joined by " | ". A group
 * header reads as a name with a count in brackets, and tapping it opens or closes the group.
 * Saving, emailing, fetching and fixing end after the tap returns, so the tests settle or wait.
 * They then compare the requested orientation with the value read before, which must come back
 * when the work ends.
 */
package com.apps.webreader;

import static com.apps.webreader.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

public class LibraryTest extends ClassicTest {

    private static ListView list(Library l) {
        return (ListView) l.findViewById(R.id.library_list);
    }

    /**
     * Clicks the menu entry, picks the choice from the dialog it opens, then waits until the rows
     * read exactly as given, because the list redraws only after the choice is handled.
     */
    private static void menuItem(Library l, int id, String item, String rows) {
        shadowOf(l).clickMenuItem(id);
        pick(item);
        waitFor(() -> rows(list(l)).equals(rows));
    }

    @Test
    public void groupsOpenAndCloseAndSortByEachChoice() {
        seed("5002", "5006", "5001", "5017");
        Library l = follow(menu("Library"), Library.class);
        // newest update first
        assertEquals("Roots Under Glass | Under the Quince | Salt & Iron | Midnight Broth", rows(list(l)));
        menuItem(l, R.id.sort, "Author", "Midnight Broth | Roots Under Glass | Under the Quince | Salt & Iron");
        menuItem(l, R.id.sort, "Title", "Midnight Broth | Roots Under Glass | Salt & Iron | Under the Quince");
        menuItem(l, R.id.sort, "Updated Date", "Roots Under Glass | Under the Quince | Salt & Iron | Midnight Broth");

        // Grouping by title uses the first letter, so these four titles each get their own group
        // of one.
        menuItem(l, R.id.group, "Title", "M(1) | R(1) | S(1) | U(1)");
        menuItem(l, R.id.group, "Section", "Moonlit Kitchen(1) | Salt Road Chronicles(1) | The Glass Orchard(2)");
        menuItem(l, R.id.group, "Class", "Adventure(1) | Drama(1) | Humor(1) | Romance(1)");
        // None of the seeded stories has characters, so all four fall into one "unknown" group, as
        // they do for Tag below.
        menuItem(l, R.id.group, "Characters", "unknown(4)");
        menuItem(l, R.id.group, "Subsection", "Anime(1) | Books(3)");
        menuItem(l, R.id.group, "Tag", "unknown(4)");
        menuItem(l, R.id.group, "Author", "Ink & Ember(1) | Mara Quill(1) | Tobias Fenn(2)");

        // Opening a group lists its stories right under its header, in the current Updated Date
        // order.
        tap(list(l), "Tobias Fenn");
        assertEquals("Ink & Ember(1) | Mara Quill(1) | Tobias Fenn(2) | Under the Quince | Salt & Iron", rows(list(l)));
        tap(list(l), "Ink & Ember");
        tap(list(l), "Mara Quill");
        // sorting keeps the groups, all of them open, and reorders their stories
        menuItem(l, R.id.sort, "Title", "Ink & Ember(1) | Midnight Broth | Mara Quill(1) | Roots Under Glass"
                + " | Tobias Fenn(2) | Salt & Iron | Under the Quince");
        // The Author grouping is kept in preferences as "1", and the sort chosen after it leaves
        // that value alone.
        assertEquals("1", pref.getString("librarygroupby", ""));
        // Tapping an open header closes it, so its two story rows go.
        tap(list(l), "Tobias Fenn");
        assertEquals("Ink & Ember(1) | Midnight Broth | Mara Quill(1) | Roots Under Glass | Tobias Fenn(2)", rows(list(l)));

        // Grouping by Nothing drops every header and shows the stories flat in the stored Updated
        // Date order.
        menuItem(l, R.id.group, "Nothing", "Roots Under Glass | Under the Quince | Salt & Iron | Midnight Broth");
    }

    @Test
    public void sortingByUpdatedKeepsTheOrderOfStoriesWithNoReadableDate() {
        // Both stories get the same unreadable date, so sorting by Updated Date must leave their
        // order as it was shown.
        seed("5002", "5006");
        for (String id : new String[] {"5002", "5006"}) {
            Story s = stored(id);
            s.summary.updatedDate = "Unknown";
            db().updateStory(s.summary);
        }
        Library l = follow(menu("Library"), Library.class);
        String order = rows(list(l));
        // Clicked directly rather than through menuItem: the expected rows equal the current ones,
        // so a wait would pass at once and prove nothing.
        shadowOf(l).clickMenuItem(R.id.sort);
        pick("Updated Date");
        assertEquals(order, rows(list(l)));
    }

    @Test
    public void saveToSdCardThatCannotWriteSaysSo() throws Exception {
        seed("5002");
        Library l = follow(menu("Library"), Library.class);
        // Kept to check that the screen's orientation is put back once the save ends.
        int turns = l.getRequestedOrientation();
        // a file where the story's folder goes
        File dir = new File(Environment.getExternalStorageDirectory(), "FanfictionReader/stories/" + stored("5002").summary.id);
        dir.getParentFile().mkdirs();
        // A plain file must be created at the folder's path so that the save cannot write there.
        assertTrue(dir.createNewFile());
        tap(list(l), "Roots Under Glass");
        pick("Save To SD Card");
        settle();
        // Waits for both the error toast and the orientation coming back, since the failing path
        // must also restore it.
        waitFor(() -> "Exception in saving file".equals(ShadowToast.getTextOfLatestToast()) && l.getRequestedOrientation() == turns);
        dir.delete();
    }

    @Test
    public void fetchRestOfStoryCompletesAPreview() {
        seed("5002");
        Library l = follow(menu("Library"), Library.class);
        // A freshly seeded story is a preview, and its row shows the preview marker.
        assertEquals(View.VISIBLE, list(l).getChildAt(0).findViewById(R.id.preview).getVisibility());
        tap(list(l), "Roots Under Glass");
        pick("Fetch Rest of Story");
        settle();
        Story s = stored("5002");
        // Fetching the rest turns the preview into the full story of four chapters.
        assertEquals(0, s.summary.ispreview);
        assertEquals("4", s.summary.chapters);
        assertEquals(4, s.chapters.size());
        assertTrue(s.chapters.get(3).content.contains("Someone had been down there"));
        rows(list(l));
        // With the story complete, its row no longer shows the marker.
        assertEquals(View.GONE, list(l).getChildAt(0).findViewById(R.id.preview).getVisibility());
        tap(list(l), "Roots Under Glass");
        // A full story's dialog offers Check Updates as its first item.
        assertEquals("Check Updates", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
    }

    @Test
    public void storyDialogTagsReadsBrowsesTheAuthorAndDeletes() {
        seed("5002", "5001");
        Library l = follow(menu("Library"), Library.class);
        tap(list(l), "Roots Under Glass");
        pick("Tag");
        type("favourites");
        assertEquals("favourites", stored("5002").summary.tag);

        tap(list(l), "Roots Under Glass");
        pick("Read");
        settle();
        next(l, WebStoryView.class);
        // Read records the opened story's id as the current one; 0 is only the fallback when
        // nothing is stored.
        assertEquals(stored("5002").summary.id, pref.getLong("currentstoryid", 0));

        tap(list(l), "Roots Under Glass");
        pick("Browse Author");
        Intent author = next(l, AuthorSearch.class);
        // Browse Author hands over as a standard search intent, with the story's author as its
        // query.
        assertEquals(Intent.ACTION_SEARCH, author.getAction());
        assertEquals("Mara Quill", author.getStringExtra(SearchManager.QUERY));

        tap(list(l), "Salt & Iron");
        pick("Delete");
        // Delete asks first; only the confirmation removes the story and its row.
        ok();
        assertNull(stored("5001"));
        assertEquals("Roots Under Glass", rows(list(l)));
        // the deleted story was the current one
        menu("Resume Reading");
        assertEquals("Current Story has been removed and cannot be found.", message());
    }

    @Test
    public void emailsTheChapterFilesThatSaveToSdCardWrote() {
        seed("5002");
        Library l = follow(menu("Library"), Library.class);
        int turns = l.getRequestedOrientation();
        tap(list(l), "Roots Under Glass");
        pick("Fetch Rest of Story");
        settle();
        tap(list(l), "Roots Under Glass");
        pick("Email Story");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        // Emailing before any save only shows a message asking for the save first.
        waitFor(() -> message().equals("Story has not been saved to SD Card. Please do that first"));
        // the screen turns again once each of these ends
        assertEquals(turns, l.getRequestedOrientation());

        tap(list(l), "Roots Under Glass");
        pick("Save To SD Card");
        settle();
        // The orientation coming back marks the end of the save.
        waitFor(() -> l.getRequestedOrientation() == turns);
        Story s = stored("5002");
        File dir = new File(Environment.getExternalStorageDirectory(), "FanfictionReader/stories/" + s.summary.id);
        // After saving, each chapter's path names a file called by its number in the story's
        // folder, and its content in the database is emptied.
        for (Chapter c : s.chapters) {
            assertEquals(new File(dir, "" + c.number).getAbsolutePath(), c.path);
            assertEquals("", c.content);
        }
        assertTrue(new File(dir, "3").length() > 0);

        tap(list(l), "Roots Under Glass");
        pick("Email Story");
        View range = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).getRootView();
        ((Spinner) range.findViewById(R.id.fromchapter)).setSelection(1);
        // Letting the from-chapter choice take effect first rebuilds the to-chapter spinner to
        // start at chapter 2, so its index 1 is chapter 3, giving the range "2 to 3" in the
        // subject below.
        idle();
        ((Spinner) range.findViewById(R.id.tochapter)).setSelection(1);
        range.findViewById(R.id.ok).performClick();
        waitFor(() -> shadowOf(l).peekNextStartedActivity() != null);
        // The mail intent travels inside the started one under EXTRA_INTENT.
        Intent mail = shadowOf(l).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Roots Under Glass Chapters 2 to 3", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachments are the saved files of chapters 2 and 3 in order, and no others.
        assertEquals(Uri.fromFile(new File(dir, "2")), files.get(0));
        assertEquals(Uri.fromFile(new File(dir, "3")), files.get(1));
        assertEquals(2, files.size());
        waitFor(() -> l.getRequestedOrientation() == turns);
    }

    @Test
    public void fixUpdateAllAndFixAllRefreshFromTheSite() {
        seed("5002", "5017");
        for (String id : new String[] {"5002", "5017"}) {
            Story s = stored(id);
            s.summary.rating = "";
            s.summary.wordCount = "";
            db().updateStory(s.summary);
        }
        Library l = follow(menu("Library"), Library.class);
        tap(list(l), "Roots Under Glass");
        pick("Fix");
        settle();
        // Fix restores only the story it was chosen on; the other stays blank.
        assertEquals("K+", stored("5002").summary.rating);
        assertEquals("", stored("5017").summary.rating);

        // Update All fetches the missing chapters of both stories and turns the preview into a
        // full story.
        shadowOf(l).clickMenuItem(R.id.updateall);
        settle();
        assertEquals(4, stored("5002").chapters.size());
        assertEquals(2, stored("5017").chapters.size());
        assertEquals(0, stored("5017").summary.ispreview);

        // Fix All then restores the fields of the story that single Fix left blank.
        shadowOf(l).clickMenuItem(R.id.fixall);
        settle();
        assertEquals("T", stored("5017").summary.rating);
        assertEquals("18k", stored("5017").summary.wordCount);
    }
}
