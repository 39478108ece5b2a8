package com.apps.webreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.FanfictionLink;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.util.DBHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared set-up: the app's process-wide singletons start empty in every test. */
public final class TestSupport {

    /** The application of a user who granted the storage permissions, with no database or story cache yet. */
    public static Application freshApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        clear(DBHelper.class, "_instance");
        clear(StoryCache.class, "_storyCache");
        return app;
    }

    /** Runs what the app's threads post to the main thread until the condition holds, for 20 s at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The titles of the menu's visible items, as "a, b, c" */
    public static String offered(Menu menu) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) sb.append(sb.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }
        return sb.toString();
    }

    /** A row that showed a description, as the list hands it back for a story with none, shows none. */
    public static void reusedRowShowsNoOtherDescription(ListView list) {
        ListAdapter a = list.getAdapter();
        View row = a.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.desc).getVisibility());
        Object item = a.getItem(1);
        (item instanceof FanfictionLink ? ((FanfictionLink) item).summary : (StorySummary) item).description = "";
        assertEquals(View.GONE, a.getView(1, row, list).findViewById(R.id.desc).getVisibility());
    }

    private static void clear(Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
