package com.apps.webreader;

import static com.apps.webreader.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.fanfictionnet.SiteTest;
import com.apps.webreader.util.DBHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** Runs the classic layout's screens as a user does, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClassicTest extends SiteTest {
    protected SharedPreferences pref;

    @Before
    public void classicLayout() {
        pref = PreferenceManager.getDefaultSharedPreferences(TestSupport.freshApp());
        pref.edit().putString("defaultlayout", "old").commit();
    }

    protected static DBHelper db() {
        return DBHelper.instance(RuntimeEnvironment.getApplication());
    }

    /** MainMenu, started as the launcher, with one of its rows tapped. */
    protected static MainMenu menu(String row) {
        MainMenu m = start(MainMenu.class, new Intent());
        tap((ListView) m.findViewById(R.id.main_menu_list), row);
        return m;
    }

    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    /** Starts, as the host does, the activity that the given one started last. */
    protected static <T extends Activity> T follow(Activity from, Class<T> c) {
        return start(c, next(from, c));
    }

    protected static Intent next(Activity from, Class<?> c) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Follows to the searchable activity, then hands it the query as the system search dialog does. */
    protected static <T extends Activity> T search(Activity from, Class<T> c, String query) {
        ActivityController<T> a = Robolectric.buildActivity(c, next(from, c)).setup();
        a.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        settle();
        return a.get();
    }

    /** Runs what is posted to the UI thread, frames too, as the time between two taps does. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits until the progress dialog shown last has gone. */
    protected static void settle() {
        Dialog d = ShadowDialog.getLatestDialog();
        waitFor(() -> !(d instanceof ProgressDialog) || !d.isShowing());
    }

    /** Taps the row that shows the text. */
    protected static void tap(ListView list, String text) {
        shadowOf(list).populateItems();
        View row = shadowOf(list).findItemContainingText(text);
        assertNotNull("no row " + text + " in " + rows(list), row);
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
        }
        idle();
    }

    /** Picks an item of the list dialog shown last. */
    protected static void pick(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int i = Arrays.asList(shadowOf(d).getItems()).indexOf(item);
        assertTrue("no item " + item, i >= 0);
        shadowOf(d).clickOnItem(i);
        idle();
    }

    /** Types into the text dialog shown last and presses its Ok. */
    protected static void type(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        ok();
    }

    protected static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The first line of each row the list shows, up to the author, as "a | b | c". */
    protected static String rows(ListView list) {
        shadowOf(list).populateItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.text);
            if (t != null && t.isShown()) {
                sb.append(sb.length() > 0 ? " | " : "").append(t.getText().toString().split("[\\n-]")[0]);
            }
        }
        return sb.toString();
    }

    /** The stored story of a site id with its stored chapters, or null. */
    protected static Story stored(String pageId) {
        Story s = db().getStory(pageId);
        if (s != null) {
            db().getChapters(s);
        }
        return s;
    }

    /** Stores stories as Fetch by Id does: the summary and the first chapter, marked as a preview. */
    protected static void seed(String... ids) {
        for (String id : ids) {
            Story s = new FanfictionNetStoryFetch().fetchStory(id);
            db().insertStory(s.summary);
            s.chapters.get(0).story_id = s.summary.id;
            db().insertChapter(s.chapters.get(0));
        }
    }

    /** Preview, then Add To Library, on the same result: one stored row, no longer a preview, every chapter. */
    protected static void previewThenAdd(ListView results, String title, String id, int chapters) {
        tap(results, title);
        pick("Preview");
        settle();
        Story s = stored(id);
        assertEquals(1, s.summary.ispreview);
        assertEquals(1, s.chapters.size());
        tap(results, title);
        pick("Add To Library");
        settle();
        s = stored(id);
        assertEquals(0, s.summary.ispreview);
        assertEquals(chapters, s.chapters.size());
        assertEquals(1, db().selectAllStories().size());
    }
}
