package com.apps.webreader;

import static com.apps.webreader.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.SiteTest;
import com.apps.webreader.tasks.DownloadStoryTask;
import com.apps.webreader.util.DBHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app started as a new user starts it (MainMenu hands over to Main2) on the stand-in site,
 * with the few steps the tests of the tabbed layout take on its screens.
 */
public abstract class Main2Case extends SiteTest {
    protected ActivityController<? extends Activity> last;
    /** Main2's controller */
    protected ActivityController<? extends Activity> app;
    protected Main2 main;
    protected DBHelper db;

    @Before
    public void startApp() {
        TestSupport.freshApp();
        db = DBHelper.instance(RuntimeEnvironment.getApplication());
        seed();
        main = (Main2) follow(Robolectric.buildActivity(MainMenu.class).setup().get());
        app = last;
    }

    /** What the user has stored before this start; nothing unless a test class says */
    protected void seed() {
    }

    /** A library story as the app stores it: its summary and its first n chapters */
    protected StorySummary story(String pageId, String title, String author, String updated, int n, int preview) {
        StorySummary s = new StorySummary();
        s.page_id = pageId;
        s.title = title;
        s.author.name = author;
        s.updatedDate = "u" + updated;
        s.chapters = "" + n;
        s.isread = 1;
        s.ispreview = preview;
        db.insertStory(s);
        for (int i = 1; i <= n; i++) {
            Chapter c = new Chapter();
            c.number = i;
            c.story_id = s.id;
            c.content = "<p>old</p>";
            db.updateChapter(c);
        }
        return s;
    }

    /** Starts the activity that the given one started last, as the host would */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            last = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
        return last.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the first n download tasks have ended */
    protected static void tasksEnd(int n) {
        waitFor(() -> {
            List<DownloadStoryTask> t = StoryCache.tasks();
            for (int i = 0; i < n; i++) {
                if (t.size() < n || !t.get(i).completed) {
                    return false;
                }
            }
            return true;
        });
    }

    protected void tab(int i) {
        main.getSupportActionBar().getTabAt(i).select();
        idle();
    }

    /** A list of the screen, laid out */
    protected static ListView list(Activity a, int id) {
        ListView lv = a.findViewById(id);
        shadowOf(lv).populateItems();
        return lv;
    }

    /** The texts of a list's shown rows */
    protected static List<String> texts(Activity a, int id) {
        ListView lv = list(a, id);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.text);
            if (t != null && lv.getChildAt(i).getVisibility() == View.VISIBLE) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    /** The row of a list whose text starts with the given one */
    protected static View row(Activity a, int id, String text) {
        ListView lv = list(a, id);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.text);
            if (t != null && t.getText().toString().startsWith(text)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Lays the screen out, as the host does between two touches */
    protected static void layout(Activity a) {
        View screen = a.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a row, then the given item of the dialog it opens */
    protected static void choose(Activity a, int id, String row, int item) {
        row(a, id, row).performClick();
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /** Types the text (if any) into the latest dialog and presses its Ok */
    protected static void ok(String text) {
        if (text != null) {
            ((EditText) shadowOf(dialog()).getView()).setText(text);
        }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
