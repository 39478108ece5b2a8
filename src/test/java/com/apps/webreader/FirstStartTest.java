/*
 * Checks a first start where a library is already in the database but storage permission is
 * denied. While it is denied, Main2 asks for the permission and lists nothing. Once the grant
 * arrives it lists the stored story. Its refresh menu item then runs a single update task that
 * stores the new chapters.
 */
package com.apps.webreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.fanfictionnet.SiteTest;
import com.apps.webreader.util.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.apps.webreader.TestSupport.waitFor;
import static com.apps.webreader.services.TaskServiceTest.storeOld;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends SiteTest {
    private static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE, READ_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    /** The titles of the stories that the library tab lists. */
    private static String shown(Main2 main) {
        ListView list = main.findViewById(R.id.library_list);
        shadowOf(list).populateItems();
        StringBuilder sb = new StringBuilder();
        // Header views come first and are skipped. Each title is followed by a semicolon, so an
        // empty list reads as an empty string.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void libraryOpensAndUpdatesOnceThePermissionIsGranted() throws Exception {
        Application app = TestSupport.freshApp();
        // a library left on the device, then a start as a user who has not yet allowed the storage
        DBHelper old = DBHelper.instance(app);
        long id = storeOld(old);
        old.close();
        shadowOf(app).denyPermissions(WRITE_STORAGE, READ_STORAGE);

        MainMenu menu = Robolectric.buildActivity(MainMenu.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // MainMenu hands over to Main2, so Main2 is built from the intent that MainMenu started,
        // as the host would start it.
        Main2 main = Robolectric.buildActivity(Main2.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DBHelper.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals("", shown(main));

        // the user allows it
        shadowOf(app).grantPermissions(WRITE_STORAGE, READ_STORAGE);
        // The shadow grant is made first, so permission checks made while handling the result
        // already pass.
        main.onRequestPermissionsResult(DBHelper.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{WRITE_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Roots Under Glass;", shown(main));

        // and the library's update stores the new chapters
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // The update runs in the background; the wait ends only when exactly one task exists and
        // it has completed.
        waitFor(() -> StoryCache.tasks().size() == 1 && StoryCache.tasks().get(0).completed);
        // The story stored by storeOld now has four chapters.
        assertEquals(4, DBHelper.instance(app).getNumChapters(id));
    }
}
