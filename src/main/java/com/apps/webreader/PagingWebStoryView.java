/*
 * Shows a story one chapter at a time in a WebView and splits the chapter into screen-height pages
 * that the reader turns with the volume keys, horizontal swipes, menu items or a page-seek dialog.
 * onCreate reads the colour, font size and orientation preferences, takes the current story from
 * StoryCache, loads or creates its bookmark in the database, and opens the bookmarked chapter.
 * setCurrentChapter loads chapter text on a background thread, from the database or a local file,
 * and then renders it as HTML on the UI thread. Once the new content is drawn, the picture
 * listener calls loadBookmark. The reading position is saved as a character offset into the
 * chapter, on each page turn and on pause, stop and finish.
 */
package com.apps.webreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.DBObject;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.dialogs.PageSeekDialog;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.util.DBHelper;
import com.apps.webreader.util.HelperUtil;
import com.apps.webreader.util.NetworkUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Also acts as the listener for PageSeekDialog, which reports the chosen page back through
 * pageChanged.
 */
public class PagingWebStoryView extends AppCompatActivity implements PageSeekDialog.OnPageChangedListener {
    private Story _story;
    private WebView _webview;
    private SharedPreferences _pref;
    private Bookmark _bookmark;
    private DBHelper _db;
    private float _fontSize;
    private String _fontcolor;
    private int _width;
    private int _height;
    private boolean _landscape;
    /**
     * Index into _story.chapters of the chapter on screen. saveBookmark and loadBookmark use it to
     * find the chapter and its id.
     */
    private int _curChapterIndex;
    /**
     * Zero-based page within the current chapter, where one page is one adjusted webview height of
     * scrolled content.
     */
    private int _pageIndex;
    private boolean _darkbackground;
    /**
     * Set when new chapter HTML is loaded. The picture listener clears it after one call to
     * loadBookmark, so later redraws do not move the scroll position.
     */
    private boolean _newChap;
    /**
     * Set when paging backwards past the first page, so that loadBookmark lands on the last page
     * of the previous chapter instead of its top. It is cleared by loadBookmark or when the
     * chapter switch is refused.
     */
    private boolean _setLastPage;

    protected Object _setPage;

    private ProgressDialog _progressDialog;
    private int _prevOrientation;
    protected String _toastMsg;
    /**
     * Story summary and chapter number recorded when a chapter file could not be read.
     * fetchChapter uses them to download that chapter again and resets them afterwards.
     */
    protected StorySummary _lostSummary;
    protected int _lostchapter;
    /**
     * X coordinate of the last touch-down, compared with the touch-up position to detect a swipe.
     */
    protected float _prevX;
    protected float _prevY;
    protected boolean bookmarked_chapter;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume up moves forward one page and volume down moves back one. Returning true keeps
        // the system from changing the volume. At either end of a chapter, setPage crosses into
        // the neighbouring chapter.
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                setPage(_pageIndex + 1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                setPage(_pageIndex - 1);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up events are consumed as well, so the volume keys only turn pages
        // while this screen is shown.
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private int getWebviewAdjustedHeight() {
        // A page is the visible height less 15 pixels, so consecutive pages overlap slightly. The
        // floor of 1 keeps the divisions in numPages and posToPage off zero before layout.
        return Math.max(_webview.getHeight() - 15 , 1);
    }

    private int numPages() {
        // Example: content height 3000 at scale 1.0 in an 815-pixel webview gives an adjusted
        // height of 800, so floor(3000 / 800) + 1 = 4 pages, numbered 0 to 3.
        return (int) (Math.floor((_webview.getContentHeight() * _webview.getScale()) / (float) getWebviewAdjustedHeight()) + 1);
    }

    /**
     * Only an in-range page scrolls here and saves the bookmark. A page outside the chapter starts
     * a chapter switch, and the position is then saved later through loadBookmark.
     */
    private void setPage(int page) {
        int prev = _pageIndex;
        if (page < 0) {
            // go to 'last page' of previous chapter
            _setLastPage = true;
            boolean success = setCurrentChapter(_curChapterIndex - 1);
            // setCurrentChapter refuses an index before the first chapter. The flag is then reset,
            // so that a later chapter load does not jump to its last page.
            if (!success) {
                _setLastPage = false;
            }
            return;
        } else if (page >= numPages()) {
            // go to the first page of the next chapter
            boolean success = setCurrentChapter(_curChapterIndex + 1);
            if (!success) {
                _setLastPage = false;
            }
            return ;
        }
        _pageIndex = page;
        // The scroll target is the page times the page height, clamped between 0 and the scaled
        // content height. Example: page 2 with an adjusted height of 800 scrolls to 1600.
        _webview.scrollTo(0, (int) Math.min((_webview.getContentHeight() * _webview.getScale()), Math.max(0, _pageIndex * (getWebviewAdjustedHeight()))));
        saveBookmark();
    }

    private int posToPage(int pos) {
        // Integer division already rounds down. Example: scroll offset 1700 with a page height of
        // 800 is page 2.
        return (int) Math.floor(pos / (getWebviewAdjustedHeight()));
    }

    private int pageToPos(int page) {
        return page * (getWebviewAdjustedHeight());
    }

    /**
     * Called after loadBookmark restores a scroll offset, so that later page turns count from the
     * restored page.
     */
    private void setPageIndex(int pos) {
        _pageIndex = posToPage(pos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paging_web_story_view);

        _pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Any value other than "Light", including an unset preference, selects white text on
        // black.
        if (!_pref.getString("readingcolorpref", "Dark").equals("Light")) {
            this._darkbackground = true;
        } else {
            this._darkbackground = false;
        }
        if (!this._darkbackground) {
            _fontcolor = "#000000";
        } else {
            _fontcolor = "#FFFFFF";
        }


        if (!this._darkbackground) {
            findViewById(R.id.main).setBackgroundColor(Color.WHITE);
        }
        _webview = (WebView)findViewById(R.id.text_story);
        if (this._darkbackground) {
            _webview.setBackgroundColor(Color.BLACK);
        } else {
            _webview.setBackgroundColor(Color.WHITE);
        }
        // Custom colours replace the scheme colours. The font colour int is padded with leading
        // zeros, and only its last six hex digits are kept, which drops any alpha byte. Example:
        // 0xFF00FF00 becomes "ff00ff00" and then "#00ff00".
        if (_pref.getBoolean("usecustomcolors", false)) {
            int fontcolor = _pref.getInt("fontcolor", 0xFFFFFF);
            int backgroundcolor = _pref.getInt("backgroundcolor", 0x00000000);

            String hexValue = Integer.toHexString(fontcolor);
            while (hexValue.length() < 6) {
                hexValue = "0" + hexValue;
            }
            _fontcolor = "#" + hexValue.substring(hexValue.length() - 6);

            _webview.setBackgroundColor(backgroundcolor);
        }
        // The listener fires after each new drawing of the page. Only the first one after a
        // chapter load restores the position, because by then the content height is known.
        _webview.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView webView, Picture picture) {
                if (_newChap) {
                    loadBookmark();
                    _newChap = false;
                }
            }
        });

        // A long press opens the options menu, which lets the reader change chapter, jump to a
        // page or open the reviews page.
        _webview.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                openOptionsMenu();
                return true;
            }
        });
        // Zoom and the wide viewport are turned off so the scale stays fixed, which the page
        // arithmetic in numPages and setPage depends on.
        WebSettings settings = _webview.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(false);
        _webview.setOnTouchListener(new View.OnTouchListener() {
            /**
             * Turns the page on a horizontal swipe of more than 75 pixels.
             *
             * @param event The <code>MotionEvent</code> to be interpreted as a swipe.
             * @return Returns true for move events, else false.
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // keep x value for manual scrolling
                        _prevX = event.getX();
                        break;
                    // Move events are consumed so the webview does not scroll by dragging. The
                    // page changes only when the finger is lifted.
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    case MotionEvent.ACTION_UP:
                        // set page based on x posistion
                        if (_prevX >= 0) {
                            float dx = event.getX() - _prevX;
                            // A swipe to the right, with positive dx, goes back and a swipe to the
                            // left goes forward. Example: touch-down at 400 and release at 300
                            // gives dx = -100, which goes to the next page.
                            if (Math.abs(dx) > 75) {
                                if (dx > 0) {
                                    setPage(_pageIndex - 1);
                                } else {
                                    setPage(_pageIndex + 1);
                                }
                            }
                        }
                        break;
                }
                return false;
            }
        });
        setScreenOrientation();

        _fontSize = 15;
        // The font size preference is stored as a string. If it cannot be parsed, the size falls
        // back to 15.
        try {
            _fontSize = Float.parseFloat(_pref.getString("fontsizepref", "15"));
        } catch (NumberFormatException e) {
            _fontSize = 15;
        }
        Display display = getWindowManager().getDefaultDisplay();
        // Example: a 1280 x 720 display gives a width of 896 and a height of 480, so _landscape is
        // true.
        _width = display.getWidth() * 7 / 10;
        _height = display.getHeight() - 240;
        if (_width > _height) {
            _landscape = true;
        } else {
            _landscape = false;
        }


        _db = DBHelper.instance(this);
        // The story comes from StoryCache. Without a story or its summary, the warning dialog
        // closes the activity.
        _story = StoryCache.getCurrentStory();
        if (_story != null && _story.summary != null) {
            // If no chapters are loaded, HelperUtil.loadContent tries to fill them. If there are
            // still none, the error dialog is shown and onCreate returns before any bookmark or ad
            // work.
            if (_story.chapters == null || _story.chapters.size() == 0) {
                HelperUtil.loadContent(_db, _story);
                if (_story.chapters == null || _story.chapters.size() == 0) {
                    launchErrorDialog();
                    return;
                }
            }

            _bookmark = _db.getBookmarkForStory(_story.summary.id);
            // If no bookmark is stored for this story, a new one is created at the start of the
            // first chapter and inserted.
            if (_bookmark == null) {
                _bookmark = new Bookmark();
                _bookmark.name = new String(_story.summary.title) + " Bookmark";
                _bookmark.chapter_id = _story.chapters.firstElement().id;
                _bookmark.story_id = _story.summary.id;
                _bookmark.position = 0;
                _db.insertBookmark(_bookmark);
            }

            _curChapterIndex = 0;
            // Finds the chapter whose id matches the bookmark. If none matches, reading starts at
            // the first chapter.
            for (int i = 0; i < _story.chapters.size(); i++) {
                if (_story.chapters.elementAt(i).id == _bookmark.chapter_id) {
                    _curChapterIndex = i;
                    break;
                }
            }

            // The chapter loads asynchronously. The saved position is restored later, when the
            // picture listener calls loadBookmark.
            setCurrentChapter(_curChapterIndex);



            AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

            // Opening the story marks it as read in the database.
            _story.summary.isread = 1;
            _db.updateStory(_story);
        } else {
            launchWarningDialog();
        }
    }

    /**
     * setCurrentChapter treats -1 as "file not found", -2 as a load exception, and any other
     * negative value as a failure with no message.
     */
    protected int readFromSDCard(Chapter chap, Story story) {
        return Library.readFromSDCard(chap, _story);
    }

    /**
     * Reads an asset file into a string. Returns null if the asset cannot be opened or read.
     */
    private String getJsString(String name) {
        String js = "";
        try {
            InputStream is = getAssets().open(name);
            js = HelperUtil.convertStreamToString(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            js = null;
        }
        return js;
    }

    /**
     * Returns at once while the content height is 0, because there is nothing to position against
     * yet. onResume and the picture listener both call this method, and only the call after layout
     * does any work.
     */
    protected void loadBookmark() {
        if (_webview.getContentHeight() == 0) {
            return;
        }
        try {
            Chapter ch = _story.chapters.elementAt(_curChapterIndex);
            boolean bookmarked_chapter = ch.id == _bookmark.chapter_id;
            // When the chapter differs from the bookmarked one, reading starts at its last page if
            // the reader paged backwards, and otherwise at its top.
            if (!bookmarked_chapter) {
                if (_setLastPage) {
                    setPage(numPages() - 1);
                } else {
                    _webview.scrollTo(0, 0);
                    _pageIndex = 0;
                }
            } else {
                // Inverse of the conversion in saveBookmark: the character offset is scaled to the
                // content height. For example, position 5000 of 20000 characters with content
                // height 8000 scrolls to 5000 * 8000 / 20000 = 2000. Rounded up, so that saveBookmark
                // turns the scroll back into the same position.
                int pos = (int) Math.ceil((((_bookmark.position * 1.0) * _webview.getContentHeight()) / ch.content.length()));

                _webview.scrollTo(0, pos);
                setPageIndex(pos);
            }
        } catch (Exception e) {
            // ignore
        }
        // A failed restore leaves the scroll where it is, but the flag is still cleared. The
        // following save records the current chapter id in the bookmark.
        _setLastPage = false;
        saveBookmark();
    }

    private void setScreenOrientation() {
        // "Landscape" is the default, and any value that is not recognised also locks the screen
        // to landscape.
        String orientationstr = _pref.getString("orientationpref", "Landscape");

        if (orientationstr.equals("Portrait") ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientationstr.equals("Auto")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.story_view_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // setCurrentChapter ignores indexes outside the chapter list, so next and previous do
            // nothing at the last and first chapter.
            case R.id.next:
                setCurrentChapter(_curChapterIndex + 1);
                return true;
            case R.id.prev:
                setCurrentChapter(_curChapterIndex - 1);
                return true;
            case R.id.gotochapter:
                launchChapterSelectDialog();
                return true;
            // This case breaks instead of returning, so the item also reaches the superclass
            // handler after the dialog opens.
            case R.id.gotopage:
                launchPageSelectDialog();
                break;
            case R.id.review:
                launchReviewPage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void launchPageSelectDialog() {
        // The dialog receives the current page and the highest page index, and reports its choice
        // through pageChanged.
        PageSeekDialog pageSeekDialog = new PageSeekDialog(this, this, _pageIndex, numPages() - 1);
        pageSeekDialog.show();
    }

    private void launchReviewPage() {
        //Go to reviews page for a certain chapter.
        Chapter chapter = _story.chapters.elementAt(_curChapterIndex);

        if (chapter == null) {
            return;
        }
        // The review URL is built from the NetworkUtil scheme and authority, the story's page_id
        // and the chapter number.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NetworkUtil.SCHEME + "://" + NetworkUtil.AUTHORITY + "/m/review.php?storyid=" + _story.summary.page_id + "&chapter=" + chapter.number)));

    }

    private void launchChapterSelectDialog() {
        // The labels are numbered from 1, while the selected position is passed straight to
        // setCurrentChapter as a zero-based index.
        CharSequence[] chapters = new CharSequence[_story.chapters.size()];
        for (int i = 0; i < _story.chapters.size(); i++) {
            chapters[i] = "" + (i + 1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Go To Chapter");
        builder.setItems(chapters, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                setCurrentChapter(item);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        builder.create().show();
    }

    /**
     * Asks whether to download again a chapter whose file could not be read. An empty message,
     * used for unrecognised read errors, shows nothing. "Yes" runs fetchChapter and "No" closes
     * the activity.
     */
    protected void showToast() {
        if (_toastMsg.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(_toastMsg)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            fetchChapter();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Works only when a lost chapter is recorded with a number above 0. The download runs on a
     * background thread, and the activity is then restarted so the story is reloaded with the
     * stored chapter.
     */
    public void fetchChapter() {
        if (_lostSummary != null && _lostchapter > 0) {
            _progressDialog = new ProgressDialog(PagingWebStoryView.this);
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _progressDialog.setMessage("Loading...");
            _progressDialog.setCancelable(false);
            _progressDialog.setMax(1);
            _progressDialog.show();

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    FanfictionNetStoryFetch s = new FanfictionNetStoryFetch();
                    Chapter chapter = s.fetchChapter(_lostSummary, _lostchapter);
                    if (chapter != null) {
                        // A failed download leaves the database as it was, but the activity is
                        // still restarted.
                        _db.updateChapter(chapter);
                    }
                    _progressDialog.dismiss();

                    // Destroy and recreate activity so we get an updated story object
                    enableOrientationChange();
                    _lostchapter = -1;
                    _lostSummary = null;
                    _story = StoryCache.getCurrentStory();
                    // Clearing the chapter list makes the restarted onCreate load the chapters
                    // again through HelperUtil.loadContent.
                    _story.chapters.clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restarting has to happen on the UI thread. finish also saves the
                            // bookmark before the new instance opens.
                            finish();
                            startActivity(getIntent());
                        }
                    });
                }

            };

            // The orientation is locked while the download runs, so that a rotation does not
            // recreate the activity under the worker thread. It is restored before the restart.
            disableOrientationChange();
            new Thread(task).start();
        }
    }

    /**
     * Locks the screen to its current orientation, or to NOSENSOR when it is neither portrait nor
     * landscape. The previously requested orientation is kept for enableOrientationChange.
     */
    private void disableOrientationChange() {
        _prevOrientation = getRequestedOrientation();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    private void enableOrientationChange() {
        setRequestedOrientation(_prevOrientation);
    }

    /**
     * Posts the dialog to the UI thread, so background tasks can call it. Confirming the dialog
     * closes the activity.
     */
    public void launchErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(PagingWebStoryView.this)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage("There was an error in loading the story, please select the redownload option to fix the story")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shown when StoryCache has no current story, and it closes the activity once confirmed.
     */
    public void launchWarningDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(PagingWebStoryView.this)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage("Something happening that caused the app to forget which story you're currently trying to read. Please try again.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Returns false, and changes nothing, for an index outside the chapter list. Otherwise it
     * shows a progress dialog, starts loading and returns true. True means that loading has
     * started, not that it has finished.
     */
    private boolean setCurrentChapter(final int chapterIndex) {
        if (chapterIndex < 0 || chapterIndex >= _story.chapters.size()) {
            return false;
        }
        _progressDialog = ProgressDialog.show(PagingWebStoryView.this, "", "Loading. Please wait...", true);

        int oldChapter = _curChapterIndex;
        // The index is set before the background task starts, because the task and its UI runnable
        // read _curChapterIndex rather than chapterIndex.
        _curChapterIndex = chapterIndex;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread, so database and file reads do not block the screen.
                Chapter choice = _story.chapters.elementAt(_curChapterIndex);

                // state NEW: only a reference is loaded, fetch the full chapter from the database
                if (choice._state == DBObject.NEW) {
                    Chapter fullChapter = _db.getChapter(choice.number, _story.summary.id);
                    if (fullChapter == null) {
                        _progressDialog.dismiss();
                        launchErrorDialog();
                        return;
                    }
                    // The full chapter is copied into the object already in the list, so the list
                    // keeps the loaded text for later visits and for clearChapters.
                    choice.copy(fullChapter);
                }
                // chapter has no content but has a path to a local file
                if (choice.content.length() == 0  && choice.path != null && choice.path.length() > 0) {
                    Log.w("Webstoryview", "Chapter " + choice.number + " is being read from SDCard");
                    final int read = readFromSDCard(choice, _story);
                    // A negative result records the lost chapter and asks through showToast
                    // whether to download it again. The empty chapter is still rendered by the
                    // runnable below.
                    if (read < 0) {
                        _lostSummary = _story.summary;
                        _lostchapter = (int) choice.number;
                        if (read == -1) {
                            _toastMsg = _story.summary.title + ":Chapter " + choice.number + " not found. Would you like to redownload the chapter?";
                        } else if (read == -2) {
                            _toastMsg = _story.summary.title + ":Chapter " + choice.number + " load exception. Would you like to redownload the chapter?";
                        } else {
                            _toastMsg = "";
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showToast();
                            }
                        });

                    }
                } else {
                    if (choice.content.length() > 0) {
                        Log.w("Webstoryview", "Not Read Chapter " + choice.number + " |" + choice.content + "|");
                    } else if (choice.path != null) {
                        Log.w("Webstoryview", "Not Read Chapter " + choice.number + " path null");
                    } else if (choice.content.length() > 0) {
                        Log.w("Webstoryview", "Not Read Chapter " + choice.number + " path |" + choice.path + "|");
                    }
                }

                // Rendering runs on the UI thread because the WebView may only be used from there.
                // Setting _newChap lets the picture listener restore the position once the page is
                // drawn.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Chapter choice = _story.chapters.elementAt(_curChapterIndex);

                        // The chapter HTML is wrapped in a div that applies the chosen font colour
                        // and a font size in pixels.
                        String data = "<html><head></head><body><div style=\"color: " + _fontcolor + "; font-size: " + _fontSize + "px;\">" + choice.content + "</div></body>";
                        _newChap = true;
                        _webview.loadDataWithBaseURL(null, data, "text/html", "utf-8", "about:blank");
                        Spanned html = Html.fromHtml(_story.summary.title + "-Chapter " + choice.number);
                        setTitle(html);
                        // Frees the text of chapters away from the new current chapter once it is
                        // shown.
                        clearChapters();
                        try {
                            _progressDialog.dismiss();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                });
            }
        };
        new Thread(task).start();
        return true;
    }

    private void clearChapters() {
        for (int i = 0; i < _story.chapters.size(); i++) {
            // Keeps the text of the current chapter and its two neighbours; every other chapter is
            // reset to state NEW with empty content. For example, with the current index at 5, only
            // 4, 5 and 6 keep their text. setCurrentChapter then reloads a reset chapter from the
            // database.
            int mx = _curChapterIndex + 1;
            int mn = _curChapterIndex - 1;
            if (i >= mn && i <= mx) {
                continue;
            }
            Chapter chapter = _story.chapters.elementAt(i);
            chapter._state = DBObject.NEW;
            chapter.content = "";
            // The cached pages in StoryCache are dropped for each chapter that is reset.
            StoryCache.clearPages((int)chapter.number);
        }
    }

    @Override
    public void finish() {
        // Saves the position before closing, including when fetchChapter restarts the activity.
        saveBookmark();
        super.finish();
    }

    private void saveBookmark() {
        saveBookmark(true);
    }

    /**
     * Skips saving when there is no bookmark or database, before layout, or when the index is out
     * of range. The position is the character offset content length × scrollY / content height.
     * Example: 20000 characters, scrollY 2000 and content height 8000 give 5000. With update_pos
     * false, only the chapter id is updated.
     */
    private void saveBookmark(boolean update_pos) {
        if (_bookmark != null && _db != null && _webview.getContentHeight() != 0 && _story.chapters != null
                && _curChapterIndex < _story.chapters.size() && _curChapterIndex >= 0) {
            _bookmark.chapter_id = _story.chapters.elementAt(_curChapterIndex).id;
            if (update_pos) {
                try {
                    long bookmark_pos = (long)((_story.chapters.elementAt(_curChapterIndex).content.length() * 1.0 * _webview.getScrollY()) / (_webview.getContentHeight()));
                    if (bookmark_pos >= 0) {
                        _bookmark.position = bookmark_pos;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            _db.updateBookmark(_bookmark);
        }
    }

    @Override
    protected void onPause() {
        // Saving on pause keeps the position if the process is ended while in the background.
        saveBookmark();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The first onResume comes before layout, so only later resumes actually restore the
        // position.
        loadBookmark();
        super.onResume();
    }

    @Override
    protected void onStop() {
        saveBookmark();
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Previous is disabled on the first chapter and next on the last, and both are disabled
        // for a single chapter. Without a story or chapter list, chapter navigation is disabled as
        // well.
        MenuItem miNext = menu.findItem(R.id.next);
        MenuItem miPrev = menu.findItem(R.id.prev);
        MenuItem miChapters = menu.findItem(R.id.gotochapter);
        miChapters.setEnabled(true);
        if (_story == null || _story.chapters == null) {
            miChapters.setEnabled(false);
            miPrev.setEnabled(false);
            miNext.setEnabled(false);
        } else if (_curChapterIndex == 0 && _story.chapters.size() > 1) {
            miPrev.setEnabled(false);
            miNext.setEnabled(true);
        } else if (_curChapterIndex == 0 && _story.chapters.size() == 1) {
            miPrev.setEnabled(false);
            miNext.setEnabled(false);
        } else if (_curChapterIndex == _story.chapters.size() - 1) {
            miPrev.setEnabled(true);
            miNext.setEnabled(false);
        } else {
            miPrev.setEnabled(true);
            miNext.setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called by PageSeekDialog. Pages outside the current chapter are ignored, so the dialog can
     * never trigger a chapter switch.
     */
    public void pageChanged(int page) {
        if (page >= 0 && page < numPages()) {
            setPage(page);
        }
    }

}
