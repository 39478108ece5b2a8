/*
 * Drives a full app start against a local story site. NetworkUtil is pointed at the site's
 * loopback port before any activity exists, and every permission that the manifest requests is
 * granted. The launcher activity is started, followed by each activity it hands over to. The last
 * one is measured and laid out at 480 by 800, its visible texts are printed, and its drawing is
 * written as a PNG.
 */
package com.apps.webreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apps.webreader.util.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import site.StorySite;

/**
 * The start command (README): does the host's part. It starts the story-site stand-in on
 * loopback, points the app at it, grants the manifest's permissions as the installer does for
 * this target, starts the launcher activity and each activity that it hands over to, then prints
 * the texts that the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StorySite site = StorySite.start(0);
        NetworkUtil.SCHEME = "http";
        // The port is read back from the running site, so the authority names the port that the
        // site actually listens on.
        NetworkUtil.AUTHORITY = "127.0.0.1:" + site.port();

        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        // GET_PERMISSIONS fills requestedPermissions with the manifest's list, and that whole list
        // is granted at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launch);
        Intent next;
        // getNextStartedActivity removes the intent it returns, so the loop ends once the latest
        // activity has started nothing more.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = start(next);
        }

        View screen = activity.getWindow().getDecorView();
        // Exact measure specs give the decor view the same 480 by 800 bounds as the bitmap it is
        // drawn into below.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : shownTexts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
        site.stop();
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume; idling the main looper then runs the work that
        // those callbacks posted.
        Activity activity = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts that a view and its children show, in layout order. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden view's whole subtree is skipped, and a TextView with empty text adds nothing to
        // the list.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(shownTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
