/*
 * Checks, under Robolectric, that the service queued when the app starts updates stored stories
 * only when the update preference, the Wi-Fi state and the time of the last update allow it. setUp
 * takes a fresh app and the service intent queued during its start-up, and stores an old copy of a
 * story with one chapter. run then drives the service with that intent on a chosen Wi-Fi state and
 * waits until the service stops itself. The tests then check StoryCache's task list, the stored
 * chapter count and the lastupdate preference.
 */
package com.apps.webreader.services;

import static com.apps.webreader.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.apps.webreader.TestSupport;
import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.fanfictionnet.SiteTest;
import com.apps.webreader.util.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;


@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest extends SiteTest {
    private Application app;
    private SharedPreferences pref;
    private DBHelper db;
    private Intent started;
    private long id;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        // Read before anything else starts a service, so this is the intent queued while freshApp
        // set the app up; the first test requires it to name TaskService.
        started = shadowOf(app).getNextStartedService();
        db = DBHelper.instance(app);
        // Each test starts from this story with one stored chapter, so an update shows as the
        // count rising from 1 to 4.
        id = storeOld(db);
    }

    /** Stores story 5002 as it was when the site had one chapter of the four it has now; gives its id. */
    public static long storeOld(DBHelper db) {
        Story s = new FanfictionNetStoryFetch().fetchStory("5002");
        // The count is cut before insertStory, so the stored summary claims one chapter; only
        // chapter 0 is stored, under the id the summary holds after the insert.
        s.summary.chapters = "1";
        db.insertStory(s.summary);
        s.chapters.get(0).story_id = s.summary.id;
        db.insertChapter(s.chapters.get(0));
        return s.summary.id;
    }

    /** Runs the service with the intent the app started it with, on a network with or without Wi-Fi (null: a device with none). */
    private void run(Boolean wifi) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With null the Wi-Fi entry is removed; otherwise the network is Wi-Fi, connected for true
        // and disconnected for false, and the last argument gives isConnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi == null ? null : ShadowNetworkInfo.newInstance(wifi
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        // Runs onCreate, then onStartCommand with flags 0 and start id 1; the test then polls
        // until the service has called stopSelf.
        ServiceController<TaskService> c = Robolectric.buildService(TaskService.class, started).create().startCommand(0, 1);
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void appStartUpdatesStoredStoriesOnWifiAndKeepsTheDatabase() throws Exception {
        assertEquals(TaskService.class.getName(), started.getComponent().getClassName());
        run(true);
        // Waits for exactly one task, and for it to be completed, so the chapter checks below do
        // not race the update.
        waitFor(() -> StoryCache.tasks().size() == 1 && StoryCache.tasks().get(0).completed);

        assertEquals(4, db.getNumChapters(id));
        assertEquals("4", db.getStory(id).summary.chapters);
        // lastupdate must have been written within the last minute, that is, by this run.
        assertTrue(pref.getLong("lastupdate", 0) > System.currentTimeMillis() - 60000);
        // the app's database is still open for the screens that hold it
        assertSame(db, DBHelper.instance(app));
        assertEquals(1, db.selectAllStories().size());
    }

    @Test
    public void noUpdateWhenOffWithoutWifiOrRecent() throws Exception {
        // Four runs, each of which must start no update: auto-update off with Wi-Fi connected;
        // Wi-Fi only with Wi-Fi disconnected; Wi-Fi only with no Wi-Fi at all; and on, with Wi-Fi,
        // but with the last update an hour ago.
        pref.edit().putString("autoupdatepref", "off").commit();
        run(true);
        pref.edit().putString("autoupdatepref", "wifi").commit();
        run(false);
        run(null);
        long recent = System.currentTimeMillis() - 60 * 60 * 1000;
        pref.edit().putString("autoupdatepref", "on").putLong("lastupdate", recent).commit();
        run(true);

        assertTrue(StoryCache.tasks().isEmpty());
        assertEquals(1, db.getNumChapters(id));
        // lastupdate still holds the value set before the last run, so that run did not write it,
        // although it had Wi-Fi and auto-update on.
        assertEquals(recent, pref.getLong("lastupdate", 0));
    }
}
