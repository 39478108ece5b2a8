/*
 * Walks the classic layout's find screens as a user would: it starts from MainMenu rows, follows
 * each started activity, and compares the listed rows and the stored stories with the results the
 * local story site serves. Downloads on these screens show a progress dialog, so settle waits for
 * it. The last two tests build the tabbed fragment activities directly; their downloads show no
 * dialog, so those tests poll the database with waitFor instead.
 */
package com.apps.webreader;

import static com.apps.webreader.TestSupport.reusedRowShowsNoOtherDescription;
import static com.apps.webreader.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.Story;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Search, Updated Stories, Search by Author, Browse and Bookmarked, from MainMenu. */
public class FindTest extends ClassicTest {

    private static ListView results(Activity a) {
        return (ListView) a.findViewById(R.id.search_results_list);
    }

    private static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    @Test
    public void storySearchFiltersResetsLoadsMoreAndAdds() {
        StorySearch s = search(menu("Search"), StorySearch.class, "orchard");
        assertEquals("Stars in the Orchard | Roots Under Glass | Second Harvest | Tides Meet Trees"
                + " | Under the Quince | Load More", rows(results(s)));
        // rows keeps only the text before a newline or dash, so the description is looked up on
        // the row views themselves.
        assertNotNull(shadowOf(results(s)).findItemContainingText("Wren finds a door beneath the orchard"));
        tap(results(s), "Load More");
        settle();
        // Load More appends the next page before itself, so it stays the last row.
        assertTrue(rows(results(s)).endsWith("Under the Quince | The Gardener's Ledger | Load More"));

        // the filters come from the result page; a second search applies them
        SlidingDrawer drawer = (SlidingDrawer) s.findViewById(R.id.drawer);
        drawer.open();
        // An open drawer hides the result list, so rows is only read after the drawer is closed
        // again.
        assertEquals(View.GONE, results(s).getVisibility());
        assertEquals("Romance", spinner(s, R.id.genre_spinner).getItemAtPosition(2));
        // The spinners are filled from the result page, and genre position 2 is Romance. The
        // filtered search keeps three of the five first-page stories.
        assertEquals(10, spinner(s, R.id.sections_spinner).getCount());
        spinner(s, R.id.genre_spinner).setSelection(2);
        s.findViewById(R.id.search_button).performClick();
        settle();
        drawer.close();
        assertEquals("Second Harvest | Tides Meet Trees | Under the Quince | Load More", rows(results(s)));
        drawer.open();
        s.findViewById(R.id.reset_search_button).performClick();
        // After a reset the genre spinner holds a single entry until the next search fills it
        // again. idle runs the posted UI work before the search button is pressed.
        assertEquals(1, spinner(s, R.id.genre_spinner).getCount());
        idle();
        s.findViewById(R.id.search_button).performClick();
        settle();
        drawer.close();
        assertTrue(rows(results(s)), rows(results(s)).startsWith("Stars in the Orchard | Roots Under Glass"));

        // Second Harvest has site id 5004 and three chapters, so the add must turn the one-chapter
        // preview into a full row that is no longer a preview.
        previewThenAdd(results(s), "Second Harvest", "5004", 3);
        reusedRowShowsNoOtherDescription(results(s));
    }

    @Test
    public void searchWithNoResultListsNothingAndStoresNothing() {
        StorySearch s = search(menu("Search"), StorySearch.class, "no such story");
        // With no match only the Load More row is listed, and tapping it still fetches nothing.
        assertEquals("Load More", rows(results(s)));
        tap(results(s), "Load More");
        settle();
        assertEquals("Load More", rows(results(s)));
        // The genre spinner is still filled from the empty result page, and nothing reaches the
        // database.
        assertEquals(7, spinner(s, R.id.genre_spinner).getCount());
        assertTrue(db().selectAllStories().isEmpty());
    }

    @Test
    public void addingAStoryPreviewedFromAnEarlierSearchCompletesIt() {
        StorySearch s = search(menu("Search"), StorySearch.class, "quince");
        tap(results(s), "Under the Quince");
        pick("Preview");
        settle();
        // A second search rebuilds the result list, so the row tapped next is a fresh result for a
        // story that is already stored as a preview. Adding it must update that stored row,
        // leaving one story with both of its chapters.
        s.findViewById(R.id.search_button).performClick();
        settle();
        tap(results(s), "Under the Quince");
        pick("Add To Library");
        settle();
        assertEquals(1, db().selectAllStories().size());
        assertEquals(0, stored("5017").summary.ispreview);
        assertEquals(2, stored("5017").chapters.size());
    }

    @Test
    public void updatedStoriesListsTheSiteAndAdds() {
        Updated u = follow(menu("Updated Stories"), Updated.class);
        // settle waits for the progress dialog of the update list's download.
        settle();
        assertEquals("Ashes of Iron Vale | Stars in the Orchard | Knife Work | Grafting Season"
                + " | Lanterns over the Harbor", rows(results(u)));
        previewThenAdd(results(u), "Knife Work", "5007", 3);
        assertEquals("Ink & Ember", stored("5007").summary.author.name);
        reusedRowShowsNoOtherDescription(results(u));
    }

    @Test
    public void authorSearchOpensTheAuthorsStoriesWhoseNextPageKeepsTheAuthor() {
        AuthorSearch a = search(menu("Search by Author"), AuthorSearch.class, "mara");
        // Only one author matches. Tapping that author starts AuthorView, which loads the author's
        // stories.
        assertEquals("Mara Quill", rows(results(a)));
        tap(results(a), "Mara Quill");
        AuthorView v = follow(a, AuthorView.class);
        settle();
        assertEquals("Stars in the Orchard | Lanterns over the Harbor | Roots Under Glass | Second Harvest"
                + " | The Gardener's Ledger | Load More", rows(results(v)));
        tap(results(v), "Load More");
        settle();
        // Rows read "title-author"; after Load More the author is still Mara Quill, which shows
        // that the next page kept the author.
        assertNotNull(shadowOf(results(v)).findItemContainingText("Cold Case Coffee-Mara Quill"));
        previewThenAdd(results(v), "Cold Case Coffee", "5009", 1);
        assertEquals("Mara Quill", stored("5009").summary.author.name);
        reusedRowShowsNoOtherDescription(results(v));
    }

    @Test
    public void authorViewWithNoAuthorInTheCacheLeavesNoDialogUp() {
        // With no current author in the cache, AuthorView still has to dismiss the progress dialog
        // it shows.
        StoryCache.setCurrentAuthor(null);
        start(AuthorView.class, new Intent(RuntimeEnvironment.getApplication(), AuthorView.class));
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void browseListsCategoriesFiltersLoadsMoreAddsAndBookmarks() {
        FanfictionBrowse root = follow(menu("Browse"), FanfictionBrowse.class);
        assertTrue(rows(results(root)).startsWith("Anime | Books | Cartoons"));
        tap(results(root), "Books");
        FanfictionBrowse books = follow(root, FanfictionBrowse.class);
        settle();
        assertEquals("Salt Road Chronicles | The Glass Orchard | Winter Ledger", rows(results(books)));
        // the list select: only the categories with stories
        spinner(books, R.id.list_select_spinner).setSelection(1);
        // idle runs the selection's listener, which starts another FanfictionBrowse for the
        // filtered list.
        idle();
        FanfictionBrowse withStories = follow(books, FanfictionBrowse.class);
        settle();
        assertEquals("Salt Road Chronicles | The Glass Orchard", rows(results(withStories)));

        tap(results(withStories), "The Glass Orchard");
        FanfictionBrowse orchard = follow(withStories, FanfictionBrowse.class);
        settle();
        assertEquals("Grafting Season | Roots Under Glass | Second Harvest | Under the Quince"
                + " | The Gardener's Ledger | Load More", rows(results(orchard)));
        tap(results(orchard), "Load More");
        settle();
        assertTrue(rows(results(orchard)).endsWith("The Gardener's Ledger | Le Verger de Verre | Load More"));
        ((SlidingDrawer) orchard.findViewById(R.id.drawer)).open();
        spinner(orchard, R.id.genre_spinner).setSelection(2);
        orchard.findViewById(R.id.search_button).performClick();
        // Pressing search on a browse page starts a new FanfictionBrowse with the filter query,
        // rather than reloading the current one.
        FanfictionBrowse romance = follow(orchard, FanfictionBrowse.class);
        settle();
        assertEquals("Second Harvest | Under the Quince | Le Verger de Verre | Load More", rows(results(romance)));
        previewThenAdd(results(romance), "Under the Quince", "5017", 2);
        reusedRowShowsNoOtherDescription(results(romance));

        romance.findViewById(R.id.bookmark_page).performClick();
        type("Orchard romance");
        // The bookmark keeps the page's path and query, and the query's genreid matches genre
        // position 2 picked above.
        Searchmark mark = db().selectAllSearchmarks().get(0);
        assertEquals("/book/The-Glass-Orchard/", mark.path);
        assertTrue(mark.query, mark.query.contains("&genreid=2"));
    }

    @Test
    public void bookmarkedGoesToTheSavedPageAndDeletes() {
        Searchmark mark = new Searchmark();
        mark.name = "Orchard romance";
        mark.path = "/book/The-Glass-Orchard/";
        // The query string has the form a filtered browse page stores, so Go To Link must reopen
        // the same romance list.
        mark.query = "&sort=0&genreid=2&g1=2";
        db().insertSearchmark(mark);
        SearchmarkActivity marks = follow(menu("Bookmarked"), SearchmarkActivity.class);
        tap(results(marks), "Orchard romance");
        pick("Go To Link");
        FanfictionBrowse page = follow(marks, FanfictionBrowse.class);
        settle();
        assertEquals("Second Harvest | Under the Quince | Le Verger de Verre | Load More", rows(results(page)));

        // The bookmark list activity is still alive after Go To Link, so its row can be tapped
        // again; ok confirms the deletion.
        tap(results(marks), "Orchard romance");
        pick("Delete");
        ok();
        assertEquals("", rows(results(marks)));
        assertTrue(db().selectAllSearchmarks().isEmpty());
    }

    /** The tabbed layout's search and browse screens download in the background, with no progress dialog. */
    private static void previewThenAddInBackground(Activity a, String title, String id, int chapters) {
        tap(results(a), title);
        pick("Preview");
        // With no dialog to wait for, the preview counts as done once the story is stored with one
        // chapter, and the add once every chapter is stored.
        waitFor(() -> stored(id) != null && stored(id).chapters.size() == 1);
        tap(results(a), title);
        pick("Add To Library");
        waitFor(() -> stored(id).chapters.size() == chapters);
        Story s = stored(id);
        assertEquals(0, s.summary.ispreview);
        assertEquals(1, db().selectAllStories().size());
    }

    @Test
    public void tabbedSearchAddsAfterPreviewAsWell() {
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchFragmentActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "quince");
        // The activity is built straight from an ACTION_SEARCH intent carrying the query, without
        // going through MainMenu, and its results arrive in the background.
        Activity a = Robolectric.buildActivity(SearchFragmentActivity.class, search).setup().get();
        waitFor(() -> rows(results(a)).startsWith("Under the Quince"));
        previewThenAddInBackground(a, "Under the Quince", "5017", 2);
    }

    @Test
    public void tabbedBrowseAddsAfterPreviewAsWell() {
        Intent browse = new Intent(RuntimeEnvironment.getApplication(), BrowseFragmentActivity.class)
                .putExtra("title", "Salt Road Chronicles").putExtra("path", "/book/Salt-Road-Chronicles/").putExtra("query", "");
        // BrowseFragment reads the title, path and query extras itself; here the query is empty
        // and the path names one category.
        Activity a = Robolectric.buildActivity(BrowseFragmentActivity.class, browse).setup().get();
        waitFor(() -> rows(results(a)).startsWith("Salt & Iron"));
        previewThenAddInBackground(a, "Salt & Iron", "5001", 3);
    }
}
