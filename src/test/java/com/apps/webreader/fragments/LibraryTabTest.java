/*
 * Exercises the main screen's Library tab over the five stories that seed supplies. Header
 * controls open dialogs whose items header taps by index, rows are found by their text, and story
 * dialogs are driven by item index through choose. The list refreshes in the background, so many
 * checks wait with waitFor, tasksEnd or idle before comparing rows or the stored stories read
 * through db. Grouping is also checked in the default shared preferences under librarygroupby, and
 * edit-mode state is checked across tab switches.
 */
package com.apps.webreader.fragments;

import static com.apps.webreader.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.AuthorSearch;
import com.apps.webreader.Main2Case;
import com.apps.webreader.R;
import com.apps.webreader.WebStoryView;
import com.apps.webreader.datastructs.StorySummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The Library tab: its header, its edit mode and a story's dialog */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabTest extends Main2Case {
    private static final int LIB = R.id.library_list;
    private static final String ROOTS = "Roots Under Glass";
    private static final String QUINCE = "Under the Quince";
    private static final String BROTH = "Midnight Broth";
    private static final String ASHES = "Ashes of Iron Vale";
    private static final String STARS = "Stars in the Orchard";

    /** Shown newest first: Ashes, Stars, Roots, Quince, Broth */
    @Override
    protected void seed() {
        // Quince alone gets 1 as the last argument; it is the story the tests treat as a preview,
        // whose dialog offers Fetch Rest of Story.
        story("5002", ROOTS, "Mara Quill", "03/15/2021", 2, 0);
        story("5017", QUINCE, "Tobias Fenn", "09/09/2019", 1, 1);
        story("5006", BROTH, "Ink & Ember", "11/01/2017", 1, 0);
        story("5010", ASHES, "quietharbor", "09/09/2023", 1, 0);
        story("5013", STARS, "Mara Quill", "05/05/2023", 1, 0);
    }

    /**
     * Row texts in display order; a group header reads as its name followed by its story count in
     * parentheses.
     */
    private List<String> rows() {
        return texts(main, LIB);
    }

    /** Taps a header control, then an item of the dialog it opens */
    private void header(int control, int item) {
        // The dialog the control opened is read at once; idle then runs the work the chosen item
        // queued.
        main.findViewById(control).performClick();
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    private void filter(String text) {
        ((EditText) main.findViewById(R.id.search_box)).setText(text);
    }

    private void check(String title) {
        row(main, LIB, title).findViewById(R.id.storycheck).performClick();
    }

    private String data(String title) {
        return ((TextView) row(main, LIB, title).findViewById(R.id.data)).getText().toString();
    }

    private StorySummary stored(String pageId) {
        return db.getStory(pageId).summary;
    }

    /**
     * Counts seeded rows whose data line is visible: 5 when all are expanded, 0 when collapsed.
     */
    private int expanded() {
        int n = 0;
        for (String title : asList(ROOTS, QUINCE, BROTH, ASHES, STARS)) {
            n += row(main, LIB, title).findViewById(R.id.data).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    @Test
    public void headerGroupsSortsExpandsAndFilters() {
        // The default order is newest updated date first, as the seed's dates give.
        assertEquals(asList(ASHES, STARS, ROOTS, QUINCE, BROTH), rows());
        // Group item 1 groups by author; the lowercase name sorts after the capitalized ones, as a
        // case-sensitive comparison gives.
        header(R.id.group_section, 1);
        List<String> authors = asList("Ink & Ember(1)", "Mara Quill(2)", "Tobias Fenn(1)", "quietharbor(1)");
        waitFor(() -> rows().equals(authors));
        // Clicking a header expands it, with its stories below it newest first; a second click
        // collapses it.
        row(main, LIB, "Mara Quill").performClick();
        idle();
        assertEquals(asList("Ink & Ember(1)", "Mara Quill(2)", STARS, ROOTS, "Tobias Fenn(1)", "quietharbor(1)"), rows());
        row(main, LIB, "Mara Quill").performClick();
        idle();
        assertEquals(authors, rows());

        header(R.id.group_section, 0);
        waitFor(() -> rows().size() == 5);
        // Sort item 0 orders by title: first letters A, M, R, S and U give Ashes, Broth, Roots,
        // Stars, Quince.
        header(R.id.sort_section, 0);
        waitFor(() -> rows().equals(asList(ASHES, BROTH, ROOTS, STARS, QUINCE)));
        header(R.id.sort_section, 1);
        waitFor(() -> rows().equals(asList(BROTH, ROOTS, STARS, ASHES, QUINCE)));
        // The grouping is kept as a string, "0" meaning no grouping.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(main).getString("librarygroupby", ""));

        assertEquals(5, expanded());
        main.findViewById(R.id.expand_section).performClick();
        assertEquals(0, expanded());
        main.findViewById(R.id.expand_section).performClick();
        assertEquals(5, expanded());
        // The data line holds the author, then the chapter count and the updated date with its u
        // prefix.
        assertEquals("Mara Quill\n2, u03/15/2021", data(ROOTS));

        // Matching ignores case: upper-case QUINCE still finds the title.
        filter("QUINCE");
        waitFor(() -> rows().equals(asList(QUINCE)));
        filter("");
        waitFor(() -> rows().size() == 5);
    }

    @Test
    public void editMenuActsOnTheCheckedStories() {
        // Edit mode turns the edit label into Cancel and hides the group, sort and search controls
        // behind the edit menu.
        main.findViewById(R.id.edit_section).performClick();
        idle();
        assertEquals("Cancel", ((TextView) main.findViewById(R.id.edit_text)).getText());
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_menu_section).getVisibility());
        for (int id : new int[] {R.id.group_section, R.id.sort_section, R.id.search_box}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        check(ROOTS);
        check(BROTH);

        // Edit menu items act only on checked rows: item 1 tags them, and the unchecked 5017 keeps
        // an empty tag.
        header(R.id.edit_menu_section, 1);
        ok("fav");
        assertEquals(asList("fav", "", "fav"), asList(stored("5002").tag, stored("5017").tag, stored("5006").tag));
        // Item 6 marks the checked stories unread: their isread goes to 0 while 5017 stays 1, and
        // the row's new-story marker shows.
        header(R.id.edit_menu_section, 6);
        assertEquals(asList(0L, 1L, 0L), asList(stored("5002").isread, stored("5017").isread, stored("5006").isread));
        assertEquals(View.VISIBLE, row(main, LIB, ROOTS).findViewById(R.id.newstory).getVisibility());

        // Check Updates: the list shows the new chapter count when the task ends
        header(R.id.edit_menu_section, 0);
        tasksEnd(1);
        assertEquals("4", stored("5002").chapters);
        assertEquals(4, db.getNumChapters(stored("5002").id));
        // The row's data text is rebuilt from the refreshed summary, so the new count shows next
        // to the genre and word count.
        assertTrue(data(ROOTS), data(ROOTS).contains("Drama, 4, 8k"));

        // Recorded first, so the wait below can tell when the orientation request is back to what
        // it was.
        int turns = main.getRequestedOrientation();
        // Item 3 saves the checked stories' chapters to files; a saved chapter's path becomes
        // non-empty.
        header(R.id.edit_menu_section, 3);
        waitFor(() -> db.getChapter(4, stored("5002").id).path.length() > 0
                && db.getChapter(1, stored("5006").id).path.length() > 0);
        // the screen turns again once the save ends
        waitFor(() -> main.getRequestedOrientation() == turns);
        assertTrue(new File(db.getChapter(4, stored("5002").id).path).isFile());

        // Item 4 refreshes summaries from the site: 5006's category changes while 5002's stays as
        // it was.
        header(R.id.edit_menu_section, 4);
        waitFor(() -> "Moonlit Kitchen".equals(stored("5006").category));
        assertEquals("The Glass Orchard", stored("5002").category);

        // Item 5 refetches chapter content; two task ends are awaited, after which both stories
        // hold the site's text.
        header(R.id.edit_menu_section, 5);
        tasksEnd(2);
        assertEquals("<p>The door was warm to the touch.</p>", db.getChapter(1, stored("5002").id).content);
        assertEquals("<p>The onion was not enough.</p><p>It never is.</p>", db.getChapter(1, stored("5006").id).content);

        header(R.id.edit_menu_section, 2);
        ok(null);
        assertEquals(asList(ASHES, STARS, QUINCE), rows());
        assertEquals(3, db.selectAllStories().size());
    }

    @Test
    public void storyDialogRunsEachAction() {
        // A preview fetches the rest of the story; the row shows its chapters when that ends.
        row(main, LIB, QUINCE).performClick();
        // Item 0 depends on the story: a preview offers to fetch the rest, while a full story, as
        // seen below, offers Check Updates.
        assertEquals("Fetch Rest of Story", shadowOf(dialog()).getItems()[0]);
        shadowOf(dialog()).clickOnItem(0);
        tasksEnd(1);
        assertEquals(asList("2", 0L), asList(stored("5017").chapters, stored("5017").ispreview));
        assertTrue(data(QUINCE).contains("Romance, 2, 18k"));
        assertEquals(View.GONE, row(main, LIB, QUINCE).findViewById(R.id.preview).getVisibility());

        row(main, LIB, ROOTS).performClick();
        assertEquals("Story 5002", shadowOf(dialog()).getTitle());
        assertEquals("Check Updates", shadowOf(dialog()).getItems()[0]);
        // The reader starts some time after the tap, hence the wait.
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(WebStoryView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Story dialog items used by index: 2 tag, 9 mark unread, 5 save, 4 e-mail, 6 author
        // search, 8 refetch, 7 fix summary, 3 delete.
        choose(main, LIB, ROOTS, 2);
        ok("fav");
        assertEquals("fav", stored("5002").tag);
        choose(main, LIB, ROOTS, 9);
        assertEquals(0, stored("5002").isread);
        assertEquals(View.VISIBLE, row(main, LIB, ROOTS).findViewById(R.id.newstory).getVisibility());

        int turns = main.getRequestedOrientation();
        choose(main, LIB, ROOTS, 5);
        // Saving sets the path of chapter 2, the last chapter of this two-chapter story.
        waitFor(() -> db.getChapter(2, stored("5002").id).path.length() > 0);
        // the screen turns again once the save, then the e-mail, ends
        waitFor(() -> main.getRequestedOrientation() == turns);
        // The e-mail dialog's end-chapter spinner is then set to index 1, chapter 2, so the
        // subject and file list cover chapters 1 to 2.
        choose(main, LIB, ROOTS, 4);
        ((Spinner) dialog().findViewById(R.id.tochapter)).setSelection(1);
        dialog().findViewById(R.id.ok).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The started intent carries the mail intent under EXTRA_INTENT; its stream list holds one
        // Uri per chapter file, chapter 2 at index 1.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Roots Under Glass Chapters 1 to 2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(db.getChapter(2, stored("5002").id).path)), files.get(1));
        waitFor(() -> main.getRequestedOrientation() == turns);

        choose(main, LIB, ROOTS, 6);
        Intent author = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthorSearch.class.getName(), author.getComponent().getClassName());
        assertEquals("Mara Quill", author.getStringExtra("query"));

        choose(main, LIB, ROOTS, 8);
        // Two task ends are awaited; afterwards chapter 2 holds the site's text and the row shows
        // four chapters.
        tasksEnd(2);
        assertEquals("4", stored("5002").chapters);
        assertEquals("<p>Orla brought a lantern and a spade.</p>", db.getChapter(2, stored("5002").id).content);
        assertTrue(data(ROOTS).contains("Drama, 4, 8k"));
        choose(main, LIB, BROTH, 7);
        waitFor(() -> "Moonlit Kitchen".equals(stored("5006").category));
        // The stored category changes before the row is redrawn, so the row is waited on
        // separately.
        waitFor(() -> data(BROTH).contains("Moonlit Kitchen"));

        choose(main, LIB, ROOTS, 3);
        ok(null);
        assertEquals(asList(ASHES, STARS, QUINCE, BROTH), rows());
        assertNull(db.getStory("5002"));
    }

    @Test
    public void filterHidesGroupsWithoutAMatchingStory() {
        // Grouped by author, the four headers show collapsed; two are then expanded so the filter
        // meets open groups too.
        header(R.id.group_section, 1);
        waitFor(() -> rows().size() == 4);
        row(main, LIB, "Mara Quill").performClick();
        row(main, LIB, "Tobias Fenn").performClick();
        idle();
        filter("quince");
        // "quince" matches one story, so only its header and that story remain.
        waitFor(() -> rows().equals(asList("Tobias Fenn(1)", QUINCE)));
        // a group shows while one of its stories matches, and only the matching stories
        filter("glass");
        waitFor(() -> rows().equals(asList("Mara Quill(2)", ROOTS)));
        filter("");
        // Seven rows: four headers plus the three stories of the two expanded groups, two under
        // one and one under the other.
        waitFor(() -> rows().size() == 7);
    }

    @Test
    public void checkModeClearsItsMarksAndOutlastsATabSwitch() {
        main.findViewById(R.id.edit_section).performClick();
        check(ROOTS);
        check(QUINCE);
        // Leaving edit mode hides the checkboxes; entering again must show both earlier marks
        // cleared.
        main.findViewById(R.id.edit_section).performClick();
        assertEquals(View.GONE, row(main, LIB, ROOTS).findViewById(R.id.storycheck).getVisibility());
        main.findViewById(R.id.edit_section).performClick();
        idle();
        for (String title : asList(ROOTS, QUINCE)) {
            assertFalse(((CheckBox) row(main, LIB, title).findViewById(R.id.storycheck)).isChecked());
        }
        tab(1);
        tab(0);
        assertEquals("Cancel", ((TextView) main.findViewById(R.id.edit_text)).getText());
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_menu_section).getVisibility());
        assertEquals(View.VISIBLE, row(main, LIB, ROOTS).findViewById(R.id.storycheck).getVisibility());
        check(ASHES);
        // Only the newly checked 5010 goes unread; 5002 and 5017 keep isread 1 because their marks
        // were cleared.
        header(R.id.edit_menu_section, 6);
        assertEquals(asList(1L, 1L, 0L), asList(stored("5002").isread, stored("5017").isread, stored("5010").isread));
    }

    @Test
    public void sortKeepsTheGroupsWhenAllAreExpanded() {
        header(R.id.group_section, 1);
        waitFor(() -> rows().size() == 4);
        for (String author : asList("Ink", "Mara", "Tobias", "quiet")) {
            row(main, LIB, author).performClick();
            idle();
        }
        assertEquals(asList("Ink & Ember(1)", BROTH, "Mara Quill(2)", STARS, ROOTS, "Tobias Fenn(1)", QUINCE, "quietharbor(1)", ASHES), rows());
        // Sort by title reorders stories inside each group while the groups keep their places, so
        // Roots now comes before Stars.
        header(R.id.sort_section, 0);
        waitFor(() -> rows().equals(asList("Ink & Ember(1)", BROTH, "Mara Quill(2)", ROOTS, STARS, "Tobias Fenn(1)", QUINCE, "quietharbor(1)", ASHES)));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("librarygroupby", ""));

        // Emptied, the library keeps its grouping when the tab shows again and sorts
        main.findViewById(R.id.edit_section).performClick();
        for (String title : asList(ROOTS, QUINCE, BROTH, ASHES, STARS)) {
            check(title);
        }
        header(R.id.edit_menu_section, 2);
        ok(null);
        tab(1);
        tab(0);
        assertEquals(asList(), rows());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("librarygroupby", ""));
    }

    @Test
    public void sortByDateKeepsTheOrderOfDatesItCannotRead() {
        // dates in the site's "updated: 5/6/2021" form
        story("6001", "Alder", "Lotte Vries", "pdated: 5/6/2021", 1, 0);
        story("6002", "Birch", "Lotte Vries", "pdated: 4/4/2021", 1, 0);
        // Switching away and back reloads the list with the two stories added after it first
        // showed.
        tab(1);
        tab(0);
        // Dates in this form land after every seeded story, Alder before Birch.
        assertEquals(asList(ASHES, STARS, ROOTS, QUINCE, BROTH, "Alder", "Birch"), rows());
        // Sort item 2 leaves the list unchanged: the two stories with unreadable dates keep their
        // order.
        header(R.id.sort_section, 2);
        assertEquals(asList(ASHES, STARS, ROOTS, QUINCE, BROTH, "Alder", "Birch"), rows());
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndLetsTheScreenTurn() throws Exception {
        // a file stands where the story's folder goes
        File dir = new File(Environment.getExternalStorageDirectory(), "FanfictionReader/stories/" + stored("5006").id);
        // mkdirs makes the parent stories folder and createNewFile puts a plain file at the
        // story's id; both must succeed for the save to run into that file.
        assertTrue(dir.getParentFile().mkdirs() && dir.createNewFile());
        int turns = main.getRequestedOrientation();
        choose(main, LIB, BROTH, 5);
        // The failure shows as a toast; the test then waits for the orientation request to return
        // and the dialog to close.
        waitFor(() -> "Exception in saving file".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> main.getRequestedOrientation() == turns && !dialog().isShowing());
    }
}
