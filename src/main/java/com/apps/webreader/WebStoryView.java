/*
 * Shows one chapter at a time of the story held in StoryCache inside a FanficWebview, wrapping the
 * chapter text in HTML that carries the font color and size from shared preferences. onCreate gets
 * the story, loads its chapters through HelperUtil if they are missing, finds or creates the
 * story's bookmark in the database, and opens that chapter with setCurrentChapter.
 * setCurrentChapter fills the chapter's content on a worker thread, from the database or from
 * storage, and then renders it on the UI thread. After rendering, the picture listener and
 * onLoadComplete call loadBookmark, which scrolls to the stored position and writes it back. The
 * position is saved again on pause, stop and finish. If a chapter cannot be read from storage, the
 * user is offered a redownload through fetchChapter, which restarts the activity.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.DBObject;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.interfaces.FanficWebviewInterface;
import com.apps.webreader.util.DBHelper;
import com.apps.webreader.util.HelperUtil;
import com.apps.webreader.util.NetworkUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class WebStoryView extends AppCompatActivity implements FanficWebviewInterface
{

  private Story _story;
  /**
   * Holds the story's chapter_id and position. The position is a character offset into the chapter
   * content, converted to and from a scroll offset in saveBookmark and loadBookmark.
   */
  private Bookmark _bookmark;
  private FanficWebview _webview;
  private float _fontSize;
  private DBHelper _db;
  /**
   * Index into _story.chapters of the chapter being shown. setCurrentChapter sets it before
   * starting its worker thread, so both the thread and the UI runnable read the new value.
   */
  private int _curChapterIndex;
  /**
   * Set when new HTML is loaded and cleared by the first picture callback after that, so the
   * bookmark is restored once per chapter load.
   */
  private boolean _newChap;
  private boolean _landscape;
  private int _width;
  private int _height;
  private SharedPreferences _pref;
  private ProgressDialog _progressDialog;
  /**
   * Requested orientation saved by disableOrientationChange and restored when fetchChapter
   * finishes.
   */
  private int _prevOrientation;

    /**
     * CSS color string inserted into each chapter's HTML wrapper.
     */
    private String _fontcolor;
    private boolean _darkbackground;


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {

    // The volume keys scroll the text by 100 pixels instead of doing their usual job. Returning
    // true marks the key as handled.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    {
      shiftUp();

      return true;
    }
    else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    {
      shiftDown();

      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  private void shiftDown()
  {
    if (_webview == null)
    {
      return;
    }

    _webview.scrollBy(0, 100);
  }

  private void shiftUp()
  {
    if (_webview == null)
    {
      return;
    }

    _webview.scrollBy(0, -100);
  }

  @Override
  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
  {
    return super.onKeyMultiple(keyCode, repeatCount, event);
  }

  @Override
  protected void onDestroy()
  {
      super.onDestroy();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // The matching key-up events are also reported as handled, to pair with onKeyDown.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    {
      return true;
    }
    else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    {
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.web_story_view);

    _pref = PreferenceManager.getDefaultSharedPreferences(this);

    // Any stored value other than "Light", including the default "Dark", selects the dark theme.
    _darkbackground = _pref.getString("readingcolorpref", "Dark").equals("Light") ? false : true;

    if (!_darkbackground)
    {
      _fontcolor = "#000000";
    }
    else
    {
      _fontcolor = "#FFFFFF";
    }

    if (!_darkbackground)
    {
      View main = findViewById(R.id.main);
      main.setBackgroundColor(Color.WHITE);
    }

    _webview = (FanficWebview) findViewById(R.id.text_story);
    if (_darkbackground)
    {
        _webview.setBackgroundColor(Color.BLACK);
    }
    else
    {
        _webview.setBackgroundColor(Color.WHITE);
    }

    // Custom colors override the theme. The background int is applied as it is, while the font
    // color becomes six hex digits. For example, 0xFF00FF00 gives "ff00ff00", which is cut to
    // "#00ff00", and 0xFF is padded to "#0000ff".
    if (_pref.getBoolean("usecustomcolors", false))
    {
        int foregroundcolor   = _pref.getInt("fontcolor",  0xFFFFFF);
        int backgroundcolor = _pref.getInt("backgroundcolor", 0x000000);

        String hexValue = Integer.toHexString(foregroundcolor);
        while(hexValue.length() < 6)
            hexValue = "0" + hexValue;

        _fontcolor = "#" + hexValue.substring(hexValue.length()-6);
        _webview.setBackgroundColor(backgroundcolor);
    }



    // The webview calls this after it draws. The _newChap check keeps only the first draw after a
    // chapter load from moving the scroll position.
    _webview.setPictureListener(new WebView.PictureListener()
    {
      @Override
      public void onNewPicture(WebView view, Picture picture)
      {
        if (_newChap)
        {
          loadBookmark();
          _newChap = false;
        }
      }
    });

    _webview.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        openOptionsMenu();

        return true;
      }
    });

    setScreenOrientation();

    _fontSize = 15;
    try
    {
      // The size is stored as a string. Text that cannot be parsed leaves the default of 15 px.
      _fontSize = Float.parseFloat(_pref.getString("fontsizepref", "15"));
    }
    catch (NumberFormatException e)
    {
      _fontSize = 15;
    }

    Display display = getWindowManager().getDefaultDisplay();

    // For example, a 1280x800 display gives a width of 896 and a height of 560, so _landscape
    // becomes true.
    _width = (display.getWidth() * 7) / 10;
    _height = display.getHeight() - 240;

    if (_width > _height)
      _landscape = true;
    else
      _landscape = false;

    _db = DBHelper.instance(this);
    _story = StoryCache.getCurrentStory();
      // With no cached story there is nothing to show. The dialog finishes the activity, and the
      // return skips the rest of setup, so _bookmark stays null.
      if (_story == null || _story.summary == null)
      {
          launchWarningDialog();
          return;
      }

      if (_story.chapters == null || _story.chapters.size() == 0)
    {
        // Makes one attempt to load the chapters. If they are still empty afterwards, the error
        // dialog closes the activity.
        HelperUtil.loadContent(_db, _story);
      if ((_story.chapters == null || _story.chapters.size() == 0)) {
        launchErrorDialog();
        return;
      }
    }

    _bookmark = _db.getBookmarkForStory(_story.summary.id);

    // The first time a story is opened, a bookmark at the start of its first chapter is created
    // and stored.
    if (_bookmark == null)
    {
      _bookmark = new Bookmark();
      _bookmark.name = new String(_story.summary.title) + " Bookmark";
      _bookmark.chapter_id = _story.chapters.firstElement().id;
      _bookmark.story_id = _story.summary.id;
      _bookmark.position = 0;

      _db.insertBookmark(_bookmark);
    }

    _curChapterIndex = 0;

    // Looks for the chapter the bookmark points to. If no chapter id matches, reading starts at
    // index 0.
    for (int x = 0; x < _story.chapters.size(); x++)
    {
      if (_story.chapters.elementAt(x).id == _bookmark.chapter_id)
      {
        _curChapterIndex = x;

        break;
      }
    }

    setCurrentChapter(_curChapterIndex);

    AdView mAdView = (AdView) findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);

    // Opening the story marks it as read and saves that to the database.
    _story.summary.isread = 1;
    _db.updateStory(_story);
  }

  protected int readFromSDCard(Chapter c, Story s)
  {
    // The caller treats -1 as chapter not found and -2 as a load exception. Any other negative
    // value shows no prompt.
    return Library.readFromSDCard(c, _story);
  }

  protected void loadBookmark()
  {
    // A height of 0 means the content has not been laid out, so no scroll offset can be computed.
    // Nothing is restored or saved in that case.
    if (_webview.getContentHeight() == 0)
      return;

    try
    {
      // For example, position 5000 in a 20000-character chapter whose content is 8000 pixels high
      // scrolls to ceil(5000*8000/20000) = 2000. Exceptions are swallowed, and the save below
      // still runs.
      Chapter c = _story.chapters.elementAt(_curChapterIndex);
      // the bookmark position is kept relative to the chapter text length; rounded up, so that
      // saveBookmark turns the scroll back into the same position
      if (c.id == _bookmark.chapter_id)
        _webview.scrollTo(0, (int) Math.ceil(_bookmark.position * (1.0d * _webview.getContentHeight()) / c.content.length()));
      else
        _webview.scrollTo(0, 0);
    }
    catch (Exception e)
    {
    }

    // Writes back the position taken from the actual scroll. When the shown chapter differs from
    // the bookmark's, this moves the bookmark to that chapter at offset 0.
    saveBookmark();
  }

  private void setScreenOrientation()
  {
    // "Landscape", the default, and any value that is not recognised all lock the screen to
    // landscape.
    String orientation = _pref.getString("orientationpref", "Landscape");

    if (orientation.equals("Portrait"))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else if (orientation.equals("Auto"))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    else
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.web_story_view_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // next and prev may pass an index outside the list. setCurrentChapter rejects such an index
    // without changing anything.
    switch (item.getItemId())
    {
      case R.id.next:
        setCurrentChapter(_curChapterIndex + 1);
        return true;
      case R.id.prev:
        setCurrentChapter(_curChapterIndex - 1);
        return true;
      case R.id.gotochapter:
        launchChapterSelectDialog();
        return true;
      case R.id.review:
        launchReviewPage();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void launchReviewPage()
  {
    Chapter curChapter = _story.chapters.elementAt(_curChapterIndex);

    if (curChapter == null)
      return;

    // The URL is built from NetworkUtil's scheme and authority plus the story's page_id and the
    // chapter number, and opened with ACTION_VIEW.
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(NetworkUtil.SCHEME + "://" + NetworkUtil.AUTHORITY + "/m/review.php?storyid=" + _story.summary.page_id + "&chapter=" + curChapter.number));
    startActivity(i);
  }

  private void launchChapterSelectDialog()
  {
    // The labels are 1-based, but the chosen item's 0-based position is passed straight to
    // setCurrentChapter as the chapter index.
    CharSequence[] chs = new CharSequence[_story.chapters.size()];

    for (int i = 0; i < _story.chapters.size(); i++)
      chs[i] = "" + (i + 1);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Go To Chapter");
    builder.setItems(chs, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int item)
      {
        setCurrentChapter(item);
          try
          {
              dialog.dismiss();
          }
          catch (Exception e)
          {

          }

      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }



  protected void showToast()
  {
    // _toastMsg is set in setCurrentChapter just before this call is posted. An empty message
    // shows nothing. "Yes" starts the redownload, and "No" closes the activity, which saves the
    // bookmark through finish.
    if (_toastMsg.length() > 0) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(_toastMsg).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int id) {
          fetchChapter();
          dialog.dismiss();
        }
      }).setNegativeButton("No", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            finish();
        }

      });
      AlertDialog alert = builder.create();
      alert.show();

    }

  }

  protected String _toastMsg;
  protected StorySummary _lostSummary;
  /**
   * These name the chapter to redownload. fetchChapter does nothing unless a summary is set and
   * the chapter number is above zero.
   */
  protected int _lostchapter;

  public void fetchChapter() {
    if (_lostSummary == null || _lostchapter <= 0)
      return;
    _progressDialog = new ProgressDialog(this);
    _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    _progressDialog.setMessage("Loading...");
    _progressDialog.setCancelable(false);
    _progressDialog.setMax(1);
    _progressDialog.show();

    Runnable r = new Runnable() {
      @Override
      public void run() {
        // Runs on a plain thread. A fetched chapter is stored with updateChapter, and a null
        // result stores nothing. The cached story's chapters are then cleared, and the activity
        // restarts with the same intent so that onCreate loads them again.
        FanfictionNetStoryFetch f = new FanfictionNetStoryFetch();
        Chapter c = f.fetchChapter(_lostSummary, _lostchapter);
        if (c != null) {
          _db.updateChapter(c);

        }
        _progressDialog.dismiss();
        enableOrientationChange();
        _lostchapter = -1;
        _lostSummary = null;
        _story = StoryCache.getCurrentStory();
        _story.chapters.clear();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            finish();
            startActivity(getIntent());
          }
        });
      }
    };
    // The screen is held in its current orientation while the fetch runs, and
    // enableOrientationChange restores the earlier request at the end.
    disableOrientationChange();
    new Thread(r).start();
  }

  private void disableOrientationChange() {
    _prevOrientation = getRequestedOrientation();
    // Locks to the orientation currently in effect, and uses NOSENSOR when the configuration
    // reports neither landscape nor portrait.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
  }

  private void enableOrientationChange() {
    setRequestedOrientation(_prevOrientation);
  }

  public void launchErrorDialog() {
    // Posted to the UI thread because setCurrentChapter's worker thread also calls this.
    runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog alertDialog = new AlertDialog.Builder(WebStoryView.this).setTitle("Error").setCancelable(false)
            .setMessage("There was an error in loading the story, please select the redownload option to fix the story").setPositiveButton("Ok", new DialogInterface.OnClickListener()

            {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
              }
            }).show();
      }
    });
  }

    public void launchWarningDialog()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog alertDialog = new AlertDialog.Builder(WebStoryView.this).setTitle("Error").setCancelable(false).setMessage("Something happening that caused the app to forget which story you're currently trying to read. Please try again.").setPositiveButton("Ok", new DialogInterface.OnClickListener()

                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
            }
        });
    }

  private boolean setCurrentChapter(int chapterIndex)
  {
    // An index out of range returns false, leaving the current chapter and the dialogs untouched.
    if (chapterIndex < 0 || chapterIndex >= _story.chapters.size())
      return false;

    // This dialog is dismissed either on the error path in the worker or in the UI runnable after
    // rendering.
    _progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

    final int prevChap = _curChapterIndex;
    _curChapterIndex = chapterIndex;

    Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
        final Chapter c = _story.chapters.elementAt(_curChapterIndex);

        // A chapter in state NEW, for example one emptied by clearChapters, is refilled from the
        // database by its number and story id. If no row is found, the error dialog is shown and
        // nothing is rendered.
        if (c._state == DBObject.NEW)
        {
          Chapter tempChapter = _db.getChapter(c.number, _story.summary.id);
          if (tempChapter == null)
          {
            _progressDialog.dismiss();
            launchErrorDialog();
            return;

          }

          c.copy(tempChapter);
        }

        int result = 0;
        // Empty content with a stored path means the text is read from storage. A negative result
        // prepares the redownload prompt, but rendering below still goes ahead with whatever
        // content the chapter holds.
        if (c.content.length() == 0 && c.path != null && c.path.length() > 0)
        {
          Log.w("Webstoryview","Chapter " + c.number + " is being read from SDCard");
          result = readFromSDCard(c, _story);

          if (result < 0)
          {
            _lostSummary = _story.summary;
            _lostchapter = (int) c.number;
            if (result == -1)
              _toastMsg = _story.summary.title + ":" + "Chapter " + c.number + " not found. Would you like to redownload the chapter?";
            else if(result==-2)
              _toastMsg=_story.summary.title+":"+"Chapter "+c.number+" load exception. Would you like to redownload the chapter?";
            else
               _toastMsg="";

            runOnUiThread(new Runnable()
            {
              public void run()
              {
                showToast();
              }
            });
          }
        }
        else
        {
          if(c.content.length() > 0)
            Log.w("Webstoryview","Not Read Chapter " + c.number + " |" + c.content +"|");
          else
          if(c.path != null)
            Log.w("Webstoryview","Not Read Chapter " + c.number + " path null");
          else
          if(c.content.length() > 0)
            Log.w("Webstoryview","Not Read Chapter " + c.number + " path |" + c.path +"|");
        }

        runOnUiThread(new Runnable()
        {
          public void run()
          {
            Chapter chap = _story.chapters.elementAt(_curChapterIndex);
            // For example, "#FFFFFF" and 15.0 give a div styled "color: #FFFFFF; font-size:
            // 15.0px;", because the float keeps its decimal when concatenated.
            String html = "<div style=\"color: "+_fontcolor+"; font-size: " + _fontSize + "px;\">" + chap.content + "</div>";

            // Set before loading, so that both the picture listener and onLoadComplete restore the
            // bookmark for this chapter.
            _newChap = true;
            _webview.setLoadCompleteListener(WebStoryView.this);
            _webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
            setTitle(Html.fromHtml(_story.summary.title + "-Chapter " + chap.number));
            // Rendering is done with the current chapter, so only it and its neighbours keep their
            // content in memory.
            clearChapters();

            try
            {
              // Any exception thrown while dismissing the progress dialog is ignored.
              _progressDialog.dismiss();
            }
            catch (Exception ex)
            {

            }
          }
        });
      }
    };

    new Thread(r).start();

    return true;
  }

  private void clearChapters()
  {
    for(int x=0; x < _story.chapters.size(); x++)
    {
      // With the current index 5, chapters 4, 5 and 6 are kept. All others are emptied and marked
      // state NEW.
      if (x < (_curChapterIndex-1) || x > (_curChapterIndex+1))
      {
        Chapter c = _story.chapters.elementAt(x);

        c._state = DBObject.NEW;
        c.content = "";
        // Also drops that chapter's pages from StoryCache, keyed by chapter number.
        StoryCache.clearPages((int)c.number);
      }
    }
  }

  /**
   * Saves the bookmark before every finish, including those started from the dialogs and the
   * restart in fetchChapter.
   */
  public void finish()
  {
    saveBookmark();

    super.finish();
  }

  private void saveBookmark()
  {
    // true makes the position be computed again from the current scroll offset, not just the
    // chapter id.
    saveBookmark(true);
  }

  private void saveBookmark(boolean newPos)
  {
    // A bookmark is missing when onCreate stopped early. Together with the layout and index checks
    // below, this guard leaves the database untouched.
    if (_bookmark == null)
      return;

    if (_webview.getContentHeight() == 0)
      return;

    if (_story.chapters == null)
      return;

    if (_curChapterIndex >= _story.chapters.size())
      return;

    if (_curChapterIndex < 0)
      return;

    _bookmark.chapter_id = _story.chapters.elementAt(_curChapterIndex).id;

    if (newPos)
    {
      try
      {
        // The inverse of loadBookmark, truncated toward zero. For example, 20000 characters,
        // scrollY 2000 and a content height of 8000 give 20000*2000/8000 = 5000.
        long position = (long)((_story.chapters.elementAt(_curChapterIndex).content.length() * 1.0d) * _webview.getScrollY() / _webview.getContentHeight());

        // A negative result keeps the old position, while the chapter id above is still updated.
        if (position >= 0)
        {
          _bookmark.position = position;
        }
      }
      catch (Exception e)
      {
      }
    }

    _db.updateBookmark(_bookmark);
  }

  @Override
  protected void onPause()
  {
    saveBookmark();

    super.onPause();
  }

  @Override
  protected void onResume()
  {
    // Restores the position now and again after 1000 ms on the main thread. Each call returns
    // early while the content height is still 0.
    Handler h = new Handler();
    h.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        loadBookmark();
      }
    }, 1000);
    loadBookmark();

    super.onResume();
  }

  @Override
  protected void onStop()
  {
    // Saved here as well as in onPause. Both calls go through the same guards.
    saveBookmark();

    super.onStop();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem nextm = menu.findItem(R.id.next);
    MenuItem prevm = menu.findItem(R.id.prev);
    MenuItem gotoMenu = menu.findItem(R.id.gotochapter);

    gotoMenu.setEnabled(true);

    // On the warning path there are no chapters, so all three navigation items are disabled.
    if (_story == null || _story.chapters == null)
    {
      gotoMenu.setEnabled(false);
      prevm.setEnabled(false);
      nextm.setEnabled(false);

      return super.onPrepareOptionsMenu(menu);
    }

    // For example, a single chapter at index 0 disables both items, and the last chapter of
    // several enables only prev.
    if (_curChapterIndex == 0 && _story.chapters.size() > 1)
    {
      prevm.setEnabled(false);
      nextm.setEnabled(true);
    }
    else if (_curChapterIndex == 0 && _story.chapters.size() == 1)
    {
      prevm.setEnabled(false);
      nextm.setEnabled(false);
    }
    else if (_curChapterIndex == _story.chapters.size() - 1)
    {
      prevm.setEnabled(true);
      nextm.setEnabled(false);
    }
    else
    {
      prevm.setEnabled(true);
      nextm.setEnabled(true);
    }

    return super.onPrepareOptionsMenu(menu);
  }


    /**
     * FanficWebview calls this once setCurrentChapter has registered the activity as its listener.
     * Unlike the picture listener, it restores the bookmark without checking _newChap.
     */
    @Override
    public void onLoadComplete()
    {
        loadBookmark();
    }

}
