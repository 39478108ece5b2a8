/*
 * Exports the library from the classic main menu, changes the library, then imports the export and
 * checks that the stored stories match what was exported and that the story cache is emptied.
 */
package com.apps.webreader;

import static com.apps.webreader.TestSupport.waitFor;
import static com.apps.webreader.services.TaskServiceTest.storeOld;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.SiteTest;
import com.apps.webreader.util.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSQLiteConnection;
import org.robolectric.shadows.ShadowToast;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class MainMenuBackupTest extends SiteTest {

    /**
     * Lays the rows out first; the list is not scrolled, so the child index is also the item
     * position and id passed to the click.
     */
    private static void click(ListView list, int row) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void importBringsBackTheExportedLibrary() throws Exception {
        // as on a device: the database keeps its latest changes in a write-ahead log beside it
        ShadowSQLiteConnection.setDefaultJournalMode("WAL");
        Application app = TestSupport.freshApp();
        // Keeps the start in the classic menu instead of handing over to the tabbed screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultlayout", "old").commit();
        long id = storeOld(DBHelper.instance(app));
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ListView list = menu.findViewById(R.id.main_menu_list);

        // Row 10 is Export; the toast confirms it has finished.
        click(list, 10);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Database exported to"));

        // the library changes after the export: its story goes, another comes
        DBHelper db = DBHelper.instance(app);
        Story s = db.getStory(id);
        db.deleteStory(s);
        s.summary.id = 0;
        s.summary.author.id = 0;
        s.summary.title = "Later";
        db.insertStory(s.summary);
        // The cache is filled with the changed library so the import can be seen to empty it.
        StoryCache.insertStories(db.selectAllStories());

        // Row 11 is Import, which asks for confirmation first.
        click(list, 11);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Database imported".equals(ShadowToast.getTextOfLatestToast()));

        Vector<Story> all = DBHelper.instance(app).selectAllStories();
        // Only the exported story comes back, with its one chapter, and the story added later is
        // gone.
        assertEquals(1, all.size());
        assertEquals("Roots Under Glass", all.get(0).summary.title);
        assertEquals(1, DBHelper.instance(app).getNumChapters(all.get(0).summary.id));
        assertEquals(0, StoryCache.getNumStories());
    }
}
