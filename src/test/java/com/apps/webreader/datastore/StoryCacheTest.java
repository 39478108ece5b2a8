/*
 * Checks that StoryCache can still give the current story after that story has left the cache. The
 * story's summary is written through DBHelper, and the story is cached and made current. It is
 * then removed from the cache and the current story is set to null. getCurrentStory must still
 * return a story with the same id and title.
 */
package com.apps.webreader.datastore;

import static org.junit.Assert.*;

import android.app.Application;

import com.apps.webreader.TestSupport;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.util.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryCacheTest {

    @Test
    public void currentStoryIsRestoredFromTheDatabase() {
        Application app = TestSupport.freshApp();
        DBHelper db = DBHelper.instance(app);
        Story s = new Story();
        s.summary = new StorySummary();
        s.summary.title = "Kept";
        db.insertStory(s.summary);
        StoryCache.insertStory(s);
        StoryCache.setCurrentStory(s, app);

        StoryCache.removeStory(s);
        StoryCache.setCurrentStory(null, app);

        Story restored = StoryCache.getCurrentStory();
        assertEquals(s.summary.id, restored.summary.id);
        assertEquals("Kept", restored.summary.title);
    }
}
