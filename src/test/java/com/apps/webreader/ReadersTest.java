/*
 * Drives the three readers, the scrolling WebStoryView, the paging PagingWebStoryView and the text
 * StoryView, on a story fetched with FanfictionNetStoryFetch and written into the DBHelper
 * database. Each test stores the story and may plant a bookmark or an SD-card chapter file. It
 * then makes the story current through HelperUtil.loadContent and StoryCache and opens a reader
 * with open, which keeps the ActivityController so leave can pause, stop and destroy it later.
 * Every input helper ends in settle, which waits out a loading dialog, lays the window out at
 * 320×470, draws it once and drains the main looper, so assertions on title, page, scroll and
 * bookmark see a finished load.
 */
package com.apps.webreader;

import static com.apps.webreader.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.ViewAnimator;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.fanfictionnet.SiteTest;
import com.apps.webreader.util.DBHelper;
import com.apps.webreader.util.HelperUtil;
import com.apps.webreader.util.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewAnimator;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The three readers, started as the library starts them, on stories stored from the site stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ReadersTest.Engine.class, ReadersTest.Animator.class})
public class ReadersTest extends SiteTest {

    /**
     * Stands for the WebView engine, which Robolectric leaves out: it lays the view out as a view, gives a
     * loaded page a content height (10 px a character), and tells the picture listener when it draws a
     * newly loaded page.
     */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * The WebView this shadow belongs to; the reflector calls need it to reach View's own
         * code.
         */
        @RealObject WebView real;
        /**
         * The listener the reader registers; onDraw calls it at most once per load.
         */
        private WebView.PictureListener pictures;
        /**
         * Set by each load and cleared by the next draw, so the listener fires on the first draw
         * after a load and not on later draws; webViewReportsEachLoadOnceItHasAHeight counts
         * exactly this.
         */
        private boolean newPicture;

        /**
         * Content height is the page's character count times 10, e.g. a 50-character page reports
         * 500 px. It is zero before anything is loaded.
         */
        @Implementation protected int getContentHeight() {
            return getLastLoadDataWithBaseURL() == null ? 0 : getLastLoadDataWithBaseURL().data.length() * 10;
        }
        @Implementation protected float getScale() { return 1; }
        @Implementation protected void onMeasure(int w, int h) { reflector(AsView.class, real).onMeasure(w, h); }
        @Implementation protected boolean setFrame(int l, int t, int r, int b) { return reflector(AsView.class, real).setFrame(l, t, r, b); }
        @Implementation protected void setPictureListener(WebView.PictureListener l) { pictures = l; }
        /**
         * super records the page so getLastLoadDataWithBaseURL, page() and getContentHeight see
         * it. setWillNotDraw(false) makes View.draw reach onDraw, where the pending picture is
         * reported.
         */
        @Implementation protected void loadDataWithBaseURL(String url, String data, String mime, String enc, String history) {
            super.loadDataWithBaseURL(url, data, mime, enc, history);
            real.setWillNotDraw(false);
            newPicture = true;
        }
        @Implementation protected void onDraw(Canvas c) {
            // The picture argument is null; only the call itself is what the readers under test
            // react to.
            if (newPicture && pictures != null) pictures.onNewPicture(real, null);
            newPicture = false;
        }
    }

    /**
     * Robolectric's own ViewAnimator shadow keeps the shown child apart from the real one, so that a
     * TextSwitcher writes every text into the same child; this one leaves ViewAnimator as Android has it.
     */
    @Implements(ViewAnimator.class)
    public static class Animator extends ShadowViewAnimator {
        /**
         * The animator whose real child switching the forwarding methods below reach.
         */
        @RealObject ViewAnimator real;

        /**
         * Each method forwards to ViewAnimator's own code. The displayed index and current view
         * then move together, and shown() reads the page the reader just set.
         */
        @Implementation protected int getDisplayedChild() { return reflector(AsAnimator.class, real).getDisplayedChild(); }
        @Implementation protected void setDisplayedChild(int i) { reflector(AsAnimator.class, real).setDisplayedChild(i); }
        @Implementation protected View getCurrentView() { return reflector(AsAnimator.class, real).getCurrentView(); }
        @Implementation protected void showNext() { reflector(AsAnimator.class, real).showNext(); }
        @Implementation protected void showPrevious() { reflector(AsAnimator.class, real).showPrevious(); }
    }

    // @Direct calls skip the shadow and run the framework implementation; without it the
    // forwarding in Animator would call itself again.
    @ForType(ViewAnimator.class)
    interface AsAnimator {
        @Direct int getDisplayedChild();
        @Direct void setDisplayedChild(int i);
        @Direct View getCurrentView();
        @Direct void showNext();
        @Direct void showPrevious();
    }

    // The same bypass for View, used by Engine so the web view measures and frames as a plain
    // view.
    @ForType(View.class)
    interface AsView {
        @Direct void onMeasure(int w, int h);
        @Direct boolean setFrame(int l, int t, int r, int b);
    }

    private Application app;
    private DBHelper db;
    private SharedPreferences pref;

    // freshApp resets the database and story cache singletons, so each test gets its own DBHelper
    // and starts with no stored stories.
    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        db = DBHelper.instance(app);
        pref = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The story fetched from the site and stored chapter by chapter, as a download stores it. */
    private Story store(String pageId) {
        FanfictionNetStoryFetch f = new FanfictionNetStoryFetch();
        Story s = f.fetchStory(pageId);
        s.summary.ispreview = 0;
        db.insertStory(s.summary);
        Chapter c;
        for (int n = 1; (c = f.fetchChapter(s.summary, n)) != null; n++) {
            db.updateChapter(c);
        }
        return db.getStory(s.summary.id);
    }

    /** The library's Read: the story's chapters loaded and the story made current. */
    private Story read(Story s) {
        // The readers open on the current story, so both steps must run before open.
        HelperUtil.loadContent(db, s);
        StoryCache.setCurrentStory(s, app);
        return s;
    }

    // Looks up the chapter's row id by chapter number; position is the character offset into the
    // chapter that the readers compare against.
    private void bookmark(Story s, int chapter, long position) {
        Bookmark b = new Bookmark();
        b.story_id = s.summary.id;
        b.chapter_id = db.getChapter(chapter, s.summary.id).id;
        b.position = position;
        db.insertBookmark(b);
    }

    /** What Save To SD Card leaves: the chapter's text in its file (none if text is null), the row only pointing there. */
    private File toCard(Story s, int chapter, String text) throws Exception {
        // The file is <external storage>/FanfictionReader/stories/<story id>/<chapter number>.
        // With text null the directory exists but the file does not, so the reader finds it
        // missing.
        File dir = new File(Environment.getExternalStorageDirectory(), "FanfictionReader/stories/" + s.summary.id);
        dir.mkdirs();
        File file = new File(dir, "" + chapter);
        if (text != null) try (FileWriter w = new FileWriter(file)) { w.write(text); }
        Chapter c = db.getChapter(chapter, s.summary.id);
        // Empty content leaves the file as the only source of the chapter's text.
        c.content = "";
        c.path = file.getAbsolutePath();
        db.updateChapter(c);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Filled by open and read by leave, so leave works only on activities started through open.
    private final Map<Activity, ActivityController<?>> started = new HashMap<>();

    private <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start and resume before settle waits for its
        // first chapter.
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        started.put(controller.get(), controller);
        return settle(controller.get());
    }

    private <T extends Activity> T open(Class<T> c) {
        return open(c, new Intent(app, c));
    }

    /** Waits for the chapter that is loading, then shows the screen once as the display would. */
    private static <T extends Activity> T settle(T a) {
        // The condition also holds when no dialog was ever shown, since getLatestDialog is then
        // null and instanceof fails.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        View v = a.getWindow().getDecorView();
        // A fixed 320×470 screen keeps page heights and page counts the same from run to run.
        v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 320, 470);
        // This draw reaches Engine.onDraw, which reports a newly loaded page to the reader's
        // picture listener.
        v.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        // Runs whatever the listener posted, e.g. the scroll to a bookmarked offset.
        idle();
        return a;
    }

    // RoboMenuItem carries only the item id, which is all onOptionsItemSelected is given here.
    private static <T extends Activity> T select(T a, int item) {
        a.onOptionsItemSelected(new RoboMenuItem(item));
        return settle(a);
    }

    // Down then up, as a physical key press arrives.
    private static <T extends Activity> T key(T a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return settle(a);
    }

    /** A horizontal swipe from x0 to x1 on the view (the activity's own window when v is null). */
    private static <T extends Activity> T swipe(T a, View v, float x0, float x1) {
        // Down, move and up at 0, 10 and 20 ms along y = 200, passing the midpoint; a swipe from
        // 100 to 250 moves through 175.
        for (MotionEvent e : new MotionEvent[] {MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 200, 0),
                MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 200, 0),
                MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, 200, 0)}) {
            if (v == null) a.dispatchTouchEvent(e); else v.dispatchTouchEvent(e);
        }
        return settle(a);
    }

    /** Which of Previous, Next and Go To Chapter the options menu offers. */
    private static String menu(Activity a) {
        // A PopupMenu only supplies an empty Menu to inflate into. onPrepareOptionsMenu sets which
        // items are enabled, giving e.g. "next goto" on the first chapter.
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return (m.findItem(R.id.prev).isEnabled() ? "prev " : "") + (m.findItem(R.id.next).isEnabled() ? "next " : "")
                + (m.findItem(R.id.gotochapter).isEnabled() ? "goto" : "");
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.text_story);
    }

    /** The page the reader handed to the web view. */
    private static String page(Activity a) {
        // Throws if the reader has loaded nothing, since the recorded load is then null.
        return ((ShadowWebView) Shadow.extract(web(a))).getLastLoadDataWithBaseURL().data;
    }

    /** The user leaves the reader: the host pauses, stops and destroys it. */
    private void leave(Activity a) {
        // Only after destroy do the tests read the bookmark the reader saved on the way out.
        started.get(a).pause().stop().destroy();
    }

    @Test
    public void scrollingReaderOpensWithThePreferencesAndReturnsWhereItWasLeft() {
        // Light scheme overridden by custom colors, 20 px font, portrait lock.
        pref.edit().putString("readingcolorpref", "Light").putBoolean("usecustomcolors", true)
                .putInt("fontcolor", 0xFF00FF00).putInt("backgroundcolor", 0xFF102030)
                .putString("fontsizepref", "20").putString("orientationpref", "Portrait").commit();
        Story s = read(store("5002"));
        WebStoryView a = open(WebStoryView.class);

        assertEquals("Roots Under Glass-Chapter 1", a.getTitle().toString());
        // The custom font color and size wrap the chapter text in a div; the page holds chapter 1
        // only.
        assertEquals("<div style=\"color: #00ff00; font-size: 20.0px;\"><p>The door was warm to the touch.</p></div>", page(a));
        // The web view takes the custom background while the main layout keeps the Light scheme's
        // white.
        assertEquals(0xFF102030, ((ShadowWebView) Shadow.extract(web(a))).getBackgroundColor());
        assertEquals(Color.WHITE, ((ColorDrawable) a.findViewById(R.id.main).getBackground()).getColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // Opening already writes a bookmark: chapter 1 at offset 0.
        Bookmark b = db.getBookmarkForStory(s.summary.id);
        assertEquals(s.chapters.get(0).id, b.chapter_id);
        assertEquals(0, b.position);

        // Two volume-down presses and one volume-up press leave the view at 100 px.
        key(key(key(a, KeyEvent.KEYCODE_VOLUME_DOWN), KeyEvent.KEYCODE_VOLUME_DOWN), KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(100, web(a).getScrollY());
        leave(a);
        b = db.getBookmarkForStory(s.summary.id);
        // the bookmark keeps a character offset of the chapter: here one character is about 24 px
        float perChar = web(a).getContentHeight() / (float) s.chapters.get(0).content.length();
        // A tolerance of one character, because the saved offset is a whole character count.
        assertEquals(100 / perChar, b.position, 1);

        WebStoryView again = open(WebStoryView.class);
        // Reopening converts the offset back to pixels, so it may land up to one character's
        // height away from 100.
        assertEquals(100, web(again).getScrollY(), perChar);
    }

    @Test
    public void scrollingReaderChangesChaptersFromTheMenu() {
        Story s = read(store("5002"));
        WebStoryView a = open(WebStoryView.class);
        // Chapter 1 of 4: no Previous.
        assertEquals("next goto", menu(a));

        select(a, R.id.next);
        assertEquals("Roots Under Glass-Chapter 2", a.getTitle().toString());
        // a placeholder until now: its text comes from the database
        assertTrue(page(a).contains("<p>Orla brought a lantern and a spade.</p>"));
        assertEquals("prev next goto", menu(a));

        // Go To Chapter lists the four chapters; item 3 is chapter 4 since items count from 0.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.gotochapter));
        AlertDialog chapters = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, chapters.getListView().getAdapter().getCount());
        shadowOf(chapters).clickOnItem(3);
        settle(a);
        assertEquals("Roots Under Glass-Chapter 4", a.getTitle().toString());
        // The last chapter has no Next.
        assertEquals("prev goto", menu(a));

        select(a, R.id.prev);
        assertEquals("Roots Under Glass-Chapter 3", a.getTitle().toString());
        assertTrue(page(a).contains("<p>Below the roots the air smelled of pears.</p>"));
        // The bookmark follows each change of chapter.
        assertEquals(s.chapters.get(2).id, db.getBookmarkForStory(s.summary.id).chapter_id);
    }

    @Test
    public void scrollingReaderReadsTheSdCardAndDownloadsALostChapterAgain() throws Exception {
        // Chapter 1 is read from a card file, while chapter 2's row points to a file that was
        // never written.
        Story s = store("5002");
        toCard(s, 1, "<p>Read from the card.</p>");
        toCard(s, 2, null);
        read(s);
        WebStoryView a = open(WebStoryView.class);
        assertTrue(page(a).contains("<p>Read from the card.</p>"));

        // Moving to chapter 2 finds its file missing and asks to download it again.
        select(a, R.id.next);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Roots Under Glass:Chapter 2 not found. Would you like to redownload the chapter?",
                shadowOf(offer).getMessage().toString());
        // Yes downloads the chapter and closes the reader, hence the wait for isFinishing.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        Chapter c = db.getChapter(2, s.summary.id);
        // The download puts the text back in the row and clears the path, so the chapter no longer
        // depends on the card.
        assertEquals("<p>Orla brought a lantern and a spade.</p>", c.content);
        assertEquals("", c.path);

        // The reader starts a new WebStoryView, which this opens, landing on chapter 2.
        Intent reopen = shadowOf(a).getNextStartedActivity();
        assertEquals(WebStoryView.class.getName(), reopen.getComponent().getClassName());
        WebStoryView b = open(WebStoryView.class, reopen);
        assertEquals("Roots Under Glass-Chapter 2", b.getTitle().toString());
        assertTrue(page(b).contains("<p>Orla brought a lantern and a spade.</p>"));
    }

    @Test
    public void bothWebReadersOfferToDownloadAChapterFileThatCannotBeRead() throws Exception {
        Story s = store("5002");
        File file = toCard(s, 1, null);
        // a file that opens but fails on reading
        Files.createSymbolicLink(file.toPath(), new File("/proc/self/mem").toPath());
        read(s);
        // Both web readers give the same load-exception message, unlike the not-found message of a
        // missing file.
        for (Class<? extends Activity> reader : new Class[] {WebStoryView.class, PagingWebStoryView.class}) {
            open(reader);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Roots Under Glass:Chapter 1 load exception. Would you like to redownload the chapter?",
                    shadowOf(offer).getMessage().toString());
            assertEquals("Yes", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        }
    }

    // Review must start an ACTION_VIEW intent; its URL is returned for comparison.
    private static String review(Activity a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.review));
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        return browse.getDataString();
    }

    @Test
    public void reviewOpensTheSitesReviewPageOfTheChapter() {
        read(store("5017"));
        // Chapter 2 because the reader is moved one chapter on before Review.
        String expected = "http://" + NetworkUtil.AUTHORITY + "/m/review.php?storyid=5017&chapter=2";
        Activity a = select(open(WebStoryView.class), R.id.next);
        assertEquals(expected, review(a));
        leave(a);
        // the paging reader opens at the chapter that the scrolling one left bookmarked
        assertEquals(expected, review(open(PagingWebStoryView.class)));
    }

    @Test
    public void pagingReaderTurnsPagesAcrossChaptersAndReturnsToThePage() {
        pref.edit().putString("readingcolorpref", "Light").putString("fontsizepref", "18").putString("orientationpref", "Auto").commit();
        Story s = store("5002");
        bookmark(s, 2, 20);
        read(s);
        PagingWebStoryView a = open(PagingWebStoryView.class);
        WebView w = web(a);
        // Each page step is the view height less 15 px, and pages counts partial pages by integer
        // division: e.g. height 1500 and page 455 give 3 + 1 = 4.
        int page = w.getHeight() - 15, height = w.getContentHeight(), pages = height / page + 1;
        assertEquals("Roots Under Glass-Chapter 2", a.getTitle().toString());
        // The bookmark's 20 characters map to ceil(20 × height / chapter length) pixels.
        assertEquals(Math.ceil(20.0 * height / s.chapters.get(1).content.length()), w.getScrollY(), 0);
        // Opening at a bookmark leaves its position as it was.
        assertEquals(20, db.getBookmarkForStory(s.summary.id).position);
        assertTrue(page(a).contains("<div style=\"color: #000000; font-size: 18.0px;\"><p>Orla brought"));
        assertEquals(Color.WHITE, ((ShadowWebView) Shadow.extract(w)).getBackgroundColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        assertEquals(4, pages);

        // One volume-up from the bookmarked scroll ends at two page steps.
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(2 * page, w.getScrollY());
        // Two more presses run past the end of chapter 2 into the top of chapter 3.
        key(key(a, KeyEvent.KEYCODE_VOLUME_UP), KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Roots Under Glass-Chapter 3", a.getTitle().toString());
        assertEquals(0, w.getScrollY());
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(page, w.getScrollY());

        // Two swipes from 100 to 250 go back one page each: to the top of chapter 3, then to
        // chapter 2's last page.
        swipe(swipe(a, w, 100, 250), w, 100, 250);
        assertEquals("Roots Under Glass-Chapter 2", a.getTitle().toString());
        assertEquals((pages - 1) * page, w.getScrollY());

        // Go To Page shows the page count as its maximum; progress 1 is the second page, one page
        // step down.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.gotopage));
        Dialog seek = ShadowDialog.getLatestDialog();
        assertEquals("" + pages, ((TextView) seek.findViewById(R.id.maxpos)).getText().toString());
        ((SeekBar) seek.findViewById(R.id.pageseek)).setProgress(1);
        seek.findViewById(R.id.ok).performClick();
        assertEquals(page, w.getScrollY());

        leave(a);
        Bookmark b = db.getBookmarkForStory(s.summary.id);
        assertEquals(s.chapters.get(1).id, b.chapter_id);
        // The saved offset is scroll × chapter length / content height in integer arithmetic.
        assertEquals(page * s.chapters.get(1).content.length() / height, b.position);
        PagingWebStoryView again = open(PagingWebStoryView.class);
        // One character's height in pixels is the reopening tolerance.
        assertEquals(page, web(again).getScrollY(), height / s.chapters.get(1).content.length());
    }

    // The text on the TextSwitcher's current child, which the Animator shadow keeps in step with
    // the real child.
    private static String shown(StoryView a) {
        return ((TextView) ((TextSwitcher) a.findViewById(R.id.text_switch)).getCurrentView()).getText().toString();
    }

    @Test
    public void textReaderTurnsPagesAcrossChaptersAndKeepsEachChaptersOffsets() {
        // A 60 px font makes several pages per chapter, and the Text method makes the library's
        // Read open StoryView.
        pref.edit().putString("fontsizepref", "60").putString("scrollingmethodpref", "Text").commit();
        Story s = store("5002");
        bookmark(s, 2, 25);
        // Plain text of the chapters, to compare against what the text view shows.
        String two = Html.fromHtml(db.getChapter(2, s.summary.id).content).toString();
        String three = Html.fromHtml(db.getChapter(3, s.summary.id).content).toString();
        Library library = open(Library.class);
        ClassicTest.tap(library.findViewById(R.id.library_list), "Roots Under Glass");
        ClassicTest.pick("Read");
        // The reader is opened with the intent the library started, as the user's Read would.
        StoryView a = open(StoryView.class, ClassicTest.next(settle(library), StoryView.class));
        int start = two.indexOf(shown(a));
        // The shown page holds character 25, so the bookmark opened mid-chapter and not at the
        // start.
        assertTrue(start > 0 && start <= 25 && 25 < start + shown(a).length());

        // At most 20 page turns, stopping once the shown page is no longer part of chapter 2.
        for (int i = 0; i < 20 && two.contains(shown(a)); i++) key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(three.startsWith(shown(a)));
        // A leftward swipe turns one page on; the bookmark then records where that page starts in
        // chapter 3.
        swipe(a, null, 300, 100);
        Bookmark b = db.getBookmarkForStory(s.summary.id);
        assertEquals(db.getChapter(3, s.summary.id).id, b.chapter_id);
        assertTrue(b.position > 0 && three.startsWith(shown(a), (int) b.position));

        // A rightward swipe goes back, and volume-down goes back again into the last page of
        // chapter 2.
        key(swipe(a, null, 100, 300), KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(two.endsWith(shown(a)));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.gotopage));
        Dialog seek = ShadowDialog.getLatestDialog();
        // On the last page the current and maximum page labels agree.
        assertEquals(((TextView) seek.findViewById(R.id.curpos)).getText(), ((TextView) seek.findViewById(R.id.maxpos)).getText());
        ((SeekBar) seek.findViewById(R.id.pageseek)).setProgress(1);
        seek.findViewById(R.id.ok).performClick();
        String left = shown(a);
        leave(a);
        // Reopening after leave shows the page that was left.
        assertEquals(left, shown(open(StoryView.class)));
    }

    @Test
    public void textReaderStaysOpenOnAChapterWhoseFileIsGone() throws Exception {
        Story s = store("5002");
        toCard(s, 1, null);
        read(s);
        StoryView a = open(StoryView.class);
        assertEquals("Roots Under Glass:Chapter 1 not found",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", shown(a));
        select(a, R.id.next);
        assertTrue(Html.fromHtml(db.getChapter(2, s.summary.id).content).toString().startsWith(shown(a)));
    }

    @Test
    public void textReaderPagesAChapterInAFontTooLargeForTheScreen() {
        // at 250 a line is taller than the page; at 100 a page holds one line and a word is wider than it
        for (String[] run : new String[][] {{"5002", "250"}, {"5004", "100"}}) {
            pref.edit().putString("fontsizepref", run[1]).commit();
            Story s = read(store(run[0]));
            String one = Html.fromHtml(s.chapters.get(0).content).toString();
            StoryView a = open(StoryView.class);
            StringBuilder pages = new StringBuilder();
            // Up to 60 pages are joined until they reach the chapter's length; equality shows no
            // text was dropped or repeated by the paging.
            for (int i = 0; i < 60 && pages.length() < one.length(); i++, key(a, KeyEvent.KEYCODE_VOLUME_UP)) pages.append(shown(a));
            assertEquals(one, pages.toString());
        }
    }

    /** The items of the menu that the screen's action bar holds. */
    private static String bar(Activity a) {
        // The menu is read from the window's own action_bar Toolbar, which must be showing.
        assertTrue(a.getActionBar().isShowing());
        return TestSupport.offered(((Toolbar) a.getWindow().getDecorView().findViewById(
                a.getResources().getIdentifier("action_bar", "id", "android"))).getMenu());
    }

    @Test
    public void libraryAndTextReaderOfferTheirMenusInTheActionBar() {
        read(store("5002"));
        assertEquals("Fix All, Update All, Group, Sort", bar(open(Library.class)));
        assertEquals("Previous, Next, Go To Chapter, Go To Page", bar(open(StoryView.class)));
    }

    @Test
    public void webViewReportsEachLoadOnceItHasAHeight() {
        // No reader is involved: the view is built directly and counted through its load-complete
        // listener.
        FanficWebview w = new FanficWebview(app, null);
        int[] calls = {0};
        w.setLoadCompleteListener(() -> calls[0]++);
        Canvas c = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // A draw before any load must not count.
        w.draw(c);
        w.loadDataWithBaseURL(null, "<p>one</p>", "text/html", "utf-8", null);
        w.draw(c);
        // A second draw of the same page adds nothing.
        w.draw(c);
        assertEquals(1, calls[0]);
        w.loadDataWithBaseURL(null, "<p>two</p>", "text/html", "utf-8", null);
        w.draw(c);
        assertEquals(2, calls[0]);
    }
}
