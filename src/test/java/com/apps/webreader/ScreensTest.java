/*
 * Starts screens through AppStart with an empty database except for one stored story. By default
 * the launcher finishes and hands over to Main2, whose action bar offers five tabs and whose
 * library lists the story. With defaultlayout set to "old" the launcher stays open on a 13-row
 * menu. Every other screen, search screens included, must open without finishing.
 */
package com.apps.webreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Author;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.fanfictionnet.SiteTest;
import com.apps.webreader.util.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The launcher as the program joins it, and every other screen opening. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends SiteTest {

    /**
     * Stores the summary and only the first chapter, setting that chapter's story_id to the
     * summary's id before the insert.
     */
    private static Story storeStory(Application app, String id) {
        Story s = new FanfictionNetStoryFetch().fetchStory(id);
        DBHelper db = DBHelper.instance(app);
        db.insertStory(s.summary);
        s.chapters.get(0).story_id = s.summary.id;
        db.insertChapter(s.chapters.get(0));
        return s;
    }

    /**
     * Builds every row without a reused view and gathers the texts each one shows.
     */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.addAll(AppStart.shownTexts(adapter.getView(i, null, list)));
        }
        return texts;
    }

    /**
     * The intent a launcher sends to start the app.
     */
    private static Intent launchIntent(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstStartHandsOverToTheTabbedLayout() throws Exception {
        Application app = TestSupport.freshApp();
        storeStory(app, "5017");

        // With the default layout the first screen finishes at once and starts Main2.
        Activity menu = AppStart.start(launchIntent(app));
        assertTrue(menu.isFinishing());
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(Main2.class.getName(), next.getComponent().getClassName());

        Activity main2 = AppStart.start(next);
        ActionBar bar = ((AppCompatActivity) main2).getSupportActionBar();
        assertEquals(5, bar.getTabCount());
        assertEquals("Library", bar.getTabAt(0).getText());
        assertEquals("Downloads", bar.getTabAt(4).getText());
        assertEquals("Please Sign-in", bar.getTitle());
        ListView library = (ListView) main2.findViewById(R.id.library_list);
        // The row texts are the failure message, so a failing run shows what the list held.
        assertTrue(rowTexts(library).toString(), rowTexts(library).toString().contains("Under the Quince"));
    }

    @Test
    public void classicLayoutListsTheMenu() throws Exception {
        Application app = TestSupport.freshApp();
        // The classic layout keeps the first screen as the menu.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultlayout", "old").commit();

        Activity menu = AppStart.start(launchIntent(app));
        assertFalse(menu.isFinishing());
        ListView list = (ListView) menu.findViewById(R.id.main_menu_list);
        // Row 1 is Resume Reading and row 12, the last, is Exit.
        assertEquals(13, list.getAdapter().getCount());
        List<String> rows = rowTexts(list);
        assertEquals("Resume Reading", rows.get(1));
        assertEquals("Exit", rows.get(12));
        assertTrue(AppStart.shownTexts(menu.getWindow().getDecorView()).contains("Version 1.0"));
    }

    /** The readers open in ReadersTest. */
    @Test
    public void everyOtherScreenOpens() throws Exception {
        // The current author is set from the stored story's author, with page id 1002, before any
        // screen opens.
        Application app = TestSupport.freshApp();
        Story story = storeStory(app, "5017");
        Author author = new Author();
        author.name = story.summary.author.name;
        author.page_id = "1002";
        StoryCache.setCurrentAuthor(author);

        Class<?>[] screens = {Library.class, Updated.class, AuthorView.class, FanfictionBrowse.class,
                SearchmarkActivity.class, LibraryPreference.class, BrowseFragmentActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = AppStart.start(new Intent(app, screen));
            assertFalse(screen.getSimpleName(), activity.isFinishing());
            // A screen counts as opened when it is not finishing and its content root holds at
            // least one view.
            assertTrue(screen.getSimpleName(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        Class<?>[] searches = {StorySearch.class, AuthorSearch.class, SearchFragmentActivity.class,
                AuthorSearchFragmentActivity.class};
        for (Class<?> screen : searches) {
            // Search screens receive ACTION_SEARCH with the query "glass".
            Intent search = new Intent(app, screen).setAction(Intent.ACTION_SEARCH)
                    .putExtra(SearchManager.QUERY, "glass");
            Activity activity = AppStart.start(search);
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }
}
