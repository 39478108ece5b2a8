/*
 * Drives the main activity from Main2Case through its tabs and list rows. Each click that opens a
 * screen is followed with follow, and results waits for a list to reach a row count because lists
 * fill in the background. Actions on a story row are taken by item index with choose. Background
 * downloads are awaited with tasksEnd, and the stored searchmarks, stories and chapter counts are
 * then read through db.
 */
package com.apps.webreader.fragments;

import static com.apps.webreader.TestSupport.reusedRowShowsNoOtherDescription;
import static com.apps.webreader.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.AuthorSearchFragmentActivity;
import com.apps.webreader.BrowseFragmentActivity;
import com.apps.webreader.Main2Case;
import com.apps.webreader.R;
import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.StorySummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The Browse, Bookmarked and Search tabs and the screens they open */
@RunWith(RobolectricTestRunner.class)
public class FindStoriesTest extends Main2Case {
    /**
     * The results list id, shared by the tab pages of the main screen and by the screens opened
     * from them here.
     */
    private static final int LIST = R.id.search_results_list;

    /** The titles of a result list's rows, once it shows n rows */
    private static List<String> results(Activity a, int n) {
        // Polls until n rows show, then reads them; n counts a trailing Load More row when one is
        // shown.
        waitFor(() -> texts(a, LIST).size() == n);
        return texts(a, LIST);
    }

    /** Previews one result and adds another to the library, each as a download task */
    private void previewAndAdd(Activity a, String preview, String add, String addId, int chapters) {
        // Both choices queue a task; tasksEnd(2) waits for the two before the task list and the
        // database are checked.
        choose(a, LIST, preview, 0);
        choose(a, LIST, add, 1);
        tasksEnd(2);
        assertEquals(2, StoryCache.tasks().size());
        // The preview was stored first, so it is the first story read back: it keeps one chapter
        // and ispreview 1, while the added story has ispreview 0 and all its chapters.
        StorySummary previewed = db.selectAllStories().get(0).summary;
        assertEquals(asList(preview, 1L), asList(previewed.title, previewed.ispreview));
        assertEquals(1, db.getNumChapters(previewed.id));
        StorySummary added = db.getStory(addId).summary;
        assertEquals(asList(add, 0L), asList(added.title, added.ispreview));
        assertEquals(chapters, db.getNumChapters(added.id));
    }

    @Test
    public void browseTabLeadsToACategorysStories() {
        // Tab 1 is Browse; each row click starts a new activity, which follow returns.
        tab(1);
        row(main, LIST, "Books").performClick();
        Activity books = follow(main);
        assertEquals(asList("Salt Road Chronicles", "The Glass Orchard", "Winter Ledger"), results(books, 3));
        Spinner select = books.findViewById(R.id.list_select_spinner);
        assertEquals(View.VISIBLE, select.getVisibility());
        // Picking the list filter's second entry opens a new list showing only the two categories
        // that have stories.
        select.setSelection(1);
        idle();
        assertEquals(asList("Salt Road Chronicles", "The Glass Orchard"), results(follow(books), 2));

        row(books, LIST, "The Glass Orchard").performClick();
        Activity orchard = follow(books);
        assertEquals("The Glass Orchard", ((TextView) orchard.findViewById(R.id.search_title)).getText().toString());
        // Six rows: five stories and Load More; pressing it inserts the next page's story before
        // that row, making seven with the new one at index 5.
        List<String> stories = results(orchard, 6);
        assertTrue(stories.get(0), stories.get(0).startsWith("Grafting Season-quietharbor The Glass Orchard, K+"));
        assertEquals("Load More", stories.get(5));
        row(orchard, LIST, "Load More").performClick();
        assertTrue(results(orchard, 7).get(5).startsWith("Le Verger de Verre"));

        // Bookmarking asks for a name; the stored searchmark holds the browse path and an empty
        // query.
        orchard.findViewById(R.id.bookmark_page).performClick();
        ok("Orchard");
        Searchmark mark = db.selectAllSearchmarks().get(0);
        assertEquals(asList("Orchard", "/book/The-Glass-Orchard/", ""), asList(mark.name, mark.path, mark.query));

        previewAndAdd(orchard, "Grafting Season", "Second Harvest", "5004", 3);
        reusedRowShowsNoOtherDescription(orchard.findViewById(LIST));

        // The filter drawer: Romance stories only
        assertEquals(View.VISIBLE, orchard.findViewById(R.id.drawer).getVisibility());
        Spinner genre = orchard.findViewById(R.id.genre_spinner);
        assertEquals("Romance", genre.getItemAtPosition(2));
        // Index 2 is Romance; the search button opens the filtered list as a new activity.
        genre.setSelection(2);
        orchard.findViewById(R.id.search_button).performClick();
        List<String> romance = results(follow(orchard), 4);
        assertTrue(romance.get(0).startsWith("Second Harvest"));
        assertTrue(romance.get(1).startsWith("Under the Quince"));
        assertTrue(romance.get(2).startsWith("Le Verger de Verre"));
    }

    @Test
    public void bookmarkedTabGoesToTheMarkedPageAndDeletes() {
        Searchmark old = new Searchmark();
        old.name = "Romance";
        old.path = "/book/The-Glass-Orchard/";
        // Each long name maps to a short one: sortid to srt, genreid to g1, subgenreid to g2,
        // languageid to lan, censorid to r, statusid to s, characterid1 to c1, subcharacterid to
        // c2, ppage to p, while words, ready and match are dropped.
        old.query = "&sortid=1&genreid=2&subgenreid=4&languageid=1&censorid=3&statusid=2"
                + "&characterid1=0&subcharacterid=0&words=0&ppage=1&ready=1&match=any";
        db.insertSearchmark(old);
        Searchmark anime = new Searchmark();
        anime.name = "Anime";
        anime.path = "/anime/";
        db.insertSearchmark(anime);
        tab(2);
        assertEquals(asList("Romance", "Anime"), texts(main, LIST));

        // Item 0 on a searchmark opens the browse screen, passing the path and the rewritten query
        // as extras.
        choose(main, LIST, "Romance", 0);
        Intent go = shadowOf(main).peekNextStartedActivity();
        assertEquals(BrowseFragmentActivity.class.getName(), go.getComponent().getClassName());
        assertEquals("/book/The-Glass-Orchard/", go.getStringExtra("path"));
        // old-style names rewritten, dropped ones gone, and subgenre/subcharacter not mistaken
        assertEquals("&srt=1&g1=2&g2=4&lan=1&r=3&s=2&c1=0&c2=0&p=1", go.getStringExtra("query"));
        List<String> found = results(follow(main), 3);
        assertTrue(found.get(0).startsWith("Second Harvest"));
        assertTrue(found.get(1).startsWith("Under the Quince"));

        // Item 1 deletes the mark once the confirmation is accepted.
        choose(main, LIST, "Anime", 1);
        ok(null);
        assertEquals(asList("Romance"), texts(main, LIST));
        assertEquals(1, db.selectAllSearchmarks().size());
    }

    @Test
    public void searchTabFindsStoriesAndAuthors() {
        // Tab 3 is Search; its button opens the results as a new activity.
        tab(3);
        ((EditText) main.findViewById(R.id.search)).setText("orchard");
        main.findViewById(R.id.searchbutton).performClick();
        Activity search = follow(main);
        List<String> found = results(search, 6);
        assertTrue(found.get(0).startsWith("Stars in the Orchard-Mara Quill"));
        assertTrue(found.get(4).startsWith("Under the Quince"));

        ((SlidingDrawer) search.findViewById(R.id.drawer)).open();
        Spinner genre = search.findViewById(R.id.genre_spinner);
        // Searching again with genre index 2 refills this same screen, now with four rows.
        genre.setSelection(2);
        search.findViewById(R.id.search_button).performClick();
        found = results(search, 4);
        assertTrue(found.get(1).startsWith("Tides Meet Trees"));
        search.findViewById(R.id.reset_search_button).performClick();
        assertEquals(1, genre.getCount());
        layout(search);
        search.findViewById(R.id.search_button).performClick();
        results(search, 6);
        row(search, LIST, "Load More").performClick();
        assertTrue(results(search, 7).get(5).startsWith("The Gardener's Ledger"));
        // This time a four-chapter story is added, so the chapter count shows it was fetched
        // whole.
        previewAndAdd(search, "Stars in the Orchard", "Roots Under Glass", "5002", 4);
        reusedRowShowsNoOtherDescription(search.findViewById(LIST));

        // An empty text searches too: every story, newest first
        ((EditText) main.findViewById(R.id.search)).setText("");
        main.findViewById(R.id.searchbutton).performClick();
        assertTrue(results(follow(main), 6).get(0).startsWith("Ashes of Iron Vale"));

        ((Spinner) main.findViewById(R.id.searchby)).setSelection(1);
        ((EditText) main.findViewById(R.id.search)).setText("mara");
        // With searchby at its second entry the button runs an author search instead.
        main.findViewById(R.id.searchbutton).performClick();
        Activity authors = follow(main);
        waitFor(() -> texts(authors, LIST).equals(asList("Mara Quill")));
        row(authors, LIST, "Mara Quill").performClick();
        Activity author = follow(authors);
        // Opening an author row sets StoryCache's current author to that author's page id.
        assertEquals("1001", StoryCache.getCurrentAuthor().page_id);
        List<String> own = results(author, 6);
        assertTrue(own.get(1).startsWith("Lanterns over the Harbor-Mara Quill"));

        // Opened with no query, the author search's own button frees the screen again
        Activity none = Robolectric.buildActivity(AuthorSearchFragmentActivity.class,
                new Intent(Intent.ACTION_SEARCH)).setup().get();
        // The screen was started with a search intent holding no query; the test passes once the
        // latest dialog has closed.
        none.findViewById(R.id.search_button).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
