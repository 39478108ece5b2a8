/*
 * Shows a stored story one page at a time in a sliding text view and keeps the reader's place in a
 * per-story bookmark in the database. onCreate reads the preferences and measures the text area,
 * then loads or creates the bookmark and calls setCurrentChapter. That method splits the chapter
 * into pages on a background thread, or takes them from StoryCache, and hands the chosen page to
 * the UI thread. Volume keys, horizontal swipes, the menu and the page-seek dialog all turn pages
 * through setPage, which moves into the previous or next chapter at either end. _pages,
 * _pageOffsets and _pageIndex are written by the worker thread and read on the UI thread, and
 * saveBookmark writes nothing while _loading is set.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.DBObject;
import com.apps.webreader.datastructs.MyInteger;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.dialogs.PageSeekDialog;
import com.apps.webreader.util.DBHelper;
import com.apps.webreader.util.HelperUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Vector;

public class StoryView extends Activity implements PageSeekDialog.OnPageChangedListener
{
	/**
	 * Taken from StoryCache in onCreate; its chapters vector is indexed by _curChapterIndex.
	 */
	private Story _story;
	private int _curChapterIndex;
	private Bookmark _bookmark;
	private DBHelper _db;
	/**
	 * Serves both as the first bookmark position and as chapter index 0 in onPrepareOptionsMenu.
	 */
	private static final int START_OF_BOOK=0;
	private TextSwitcher _textSwitcher;

	/**
	 * setAnim picks a pair: going back slides the new page in from the left, going forward from
	 * the right.
	 */
	private Animation _inleft,_inright,_outleft,_outright;
	//Contains all rtf pages for current chapter
	private Vector<CharSequence> _pages;
	/**
	 * Index into _pages of the page on screen; the UI-thread part of a chapter load clamps it into
	 * range.
	 */
	private int _pageIndex;
	/**
	 * Size used to break text into pages: 70% of the display width and the display height less 240
	 * pixels, so a 1280x800 display gives 896x560.
	 */
	private int _width,_height;
	/**
	 * makeView sets this and _lineHeight from the inflated TextView, so pages are measured with
	 * the font actually shown.
	 */
	protected float _textSize;
	private int _lineHeight;

	protected CharSequence _toastMsg;
	private ProgressDialog _progressDialog;
	/**
	 * _landscape selects which cached page set StoryCache returns; _setLastPage makes the next
	 * chapter load open on its last page.
	 */
	private boolean _landscape,_setLastPage;
	// True from the start of a chapter load until its pages are shown on the UI thread.
	private boolean _loading;
	/**
	 * Custom colours, when enabled, override the light or dark choice.
	 */
	private boolean _darkbackground,_usecustomcolors;
	private int _fontcolor;
	private int _backgroundcolor;
	private SharedPreferences _pref;

	/**
	 * Page caching is on unless the preference is exactly "Off".
	 */
	private boolean _caching;
	/**
	 * Out-parameter that receives the index of the page holding the bookmark position.
	 */
	private MyInteger _setPage = new MyInteger();
	/**
	 * Element i is the offset where page i starts; saveBookmark stores it as the bookmark
	 * position.
	 */
	private Vector<Integer> _pageOffsets = new Vector<Integer>();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Volume up turns forward and volume down turns back; returning true keeps the keys from
		// changing the volume.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			setPage(_pageIndex+1);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
		{
			setPage(_pageIndex-1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) 
	{
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// The release is also consumed, so the system does not handle the key-up of a page turn.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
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
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_view);
		_pref = PreferenceManager.getDefaultSharedPreferences(this);
		String cachingPref = _pref.getString("cachingpref", "On");
		if(cachingPref.equals("Off")){
			_caching= false;
		}
		else{
			_caching = true;
		}
		String colorPref = _pref.getString("readingcolorpref", "Dark");
		if(colorPref.equals("Light"))
		{
			_darkbackground=false;
		}
		else
		{
			_darkbackground=true;
		}
		// The orientation is requested before the display is measured below.
		setScreenOrientation();

		_inleft  = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
		_outright = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);
		_inright = AnimationUtils.loadAnimation(this,R.anim.slide_in_right);
		_outleft = AnimationUtils.loadAnimation(this,R.anim.slide_out_left);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		_width = display.getWidth()*7/10; 
		_height = display.getHeight()-240;
		// Landscape is decided from the text area's proportions, not from the requested
		// orientation.
		if(_width>_height)
		{
			_landscape=true;
		}
		else
		{
			_landscape=false;
		}
		_usecustomcolors = _pref.getBoolean("usecustomcolors", false);
		_fontcolor = _pref.getInt("fontcolor", 0x00FFFFFF);
		_backgroundcolor = _pref.getInt("backgroundcolor", 0);
		if(_usecustomcolors)
		{
			findViewById(R.id.main).setBackgroundColor(_backgroundcolor);
		}
		else if(!_darkbackground)
		{
			findViewById(R.id.main).setBackgroundColor(Color.WHITE);
		}

		// setFactory builds the switcher's views at once, so _textSize and _lineHeight are filled
		// before the first chapter load.
		_textSwitcher = (TextSwitcher) findViewById(R.id.text_switch);
		_textSwitcher.setFactory(new ViewSwitcher.ViewFactory() 
		{
			@Override
			public View makeView() 
			{
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				TextView textView = (TextView) layoutInflater.inflate(R.layout.item_story_view, null);
				// A font size preference that is not a number falls back to 15.
				float fontsize=15.0f;
				try{
					fontsize = Float.parseFloat(_pref.getString("fontsizepref","15"));
				}catch(NumberFormatException e){
					fontsize=15.0f;
				}
				int color;
				if(!_darkbackground){
					textView.setBackgroundColor(Color.WHITE);
					color = Math.min(225, 34);
				}
				else{
					color = Math.max(30, 221);
				}
				textView.setTextSize(fontsize);
				textView.setTextColor(Color.argb(255, color, color, color));
				// Custom colours are applied last so they replace the grey text and white
				// background set above.
				if(_usecustomcolors)
				{
					textView.setBackgroundColor(_backgroundcolor);
					textView.setTextColor(_fontcolor);
				}
				_textSize = textView.getTextSize();
				_lineHeight = textView.getLineHeight();
				return textView;
			}
		});
		if(_usecustomcolors)
		{
			_textSwitcher.setBackgroundColor(_backgroundcolor);
		}
		else if(!_darkbackground)
		{
			_textSwitcher.setBackgroundColor(Color.WHITE);
		}

		// Forward animation by default until a load or page turn sets a direction.
		setAnim(false);
		_story = StoryCache.getCurrentStory();
		// With nothing to show the activity ends; finish calls saveBookmark, which returns while
		// _bookmark is still null.
		if(_story == null || _story.chapters == null || _story.chapters.size() == 0){
			finish();
			return;
		}
		_db = DBHelper.instance(this);
		_bookmark = _db.getBookmarkForStory(_story.summary.id);
		// A first visit stores a new bookmark at the first chapter, position 0.
		if(_bookmark ==null){
			_bookmark = new Bookmark();
			_bookmark.name = new String(_story.summary.title) +" Bookmark";
			_bookmark.chapter_id = _story.chapters.firstElement().id;
			_bookmark.story_id = _story.summary.id;
			_bookmark.position = START_OF_BOOK;
			_db.insertBookmark(_bookmark);
		}
		_curChapterIndex = 0;
		// Finds the bookmarked chapter's index; if no chapter id matches, reading starts at
		// chapter 0.
		for(int i=0;i<_story.chapters.size();i++){
			if(_story.chapters.elementAt(i).id == _bookmark.chapter_id){
				_curChapterIndex = i;
				break;
			}
		}
		setCurrentChapter(_curChapterIndex);
		AdView adView = (AdView)findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    // Opening the story marks it read.
	    _story.summary.isread = 1l;
	    _db.updateStory(_story);
	}
	private void setScreenOrientation() 
	{
		// Any value other than Portrait or Auto, including the default, locks landscape.
		String orientation = _pref.getString("orientationpref", "Landscape");
		if(orientation.equals("Portrait"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(orientation.equals("Auto"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else //Landscape
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

	}
	@Override
	public void finish() 
	{
		// Stores the reading place before the activity closes.
		saveBookmark();
		super.finish();
	}
	/**
	 * Nothing is stored while a chapter loads; the load stores the bookmark once its pages are
	 * shown. Otherwise the chapter is always stored. The position is stored only when _pageIndex
	 * indexes _pageOffsets, and otherwise the earlier position is kept.
	 */
	private void saveBookmark() 
	{	
		if(_bookmark == null || _loading)
			return ;
		_bookmark.chapter_id = _story.chapters.elementAt(_curChapterIndex).id;
		if(_pageOffsets == null || _pageIndex <0 ||_pageIndex>=_pageOffsets.size())
		{

		}
		else
			_bookmark.position = _pageOffsets.elementAt(_pageIndex);
		_db.updateBookmark(_bookmark);	
	}
	@Override
	protected void onPause() 
	{
		// Pausing and stopping both store the place, so it survives the process being killed.
		saveBookmark();
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() 
	{
		saveBookmark();
		super.onStop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.story_view_menu, menu);
		// Review is PagingWebStoryView's; this reader has no page for it.
		menu.removeItem(R.id.review);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
		case R.id.prev:
			setCurrentChapter(_curChapterIndex-1);
			return true;
		case R.id.next:
			setCurrentChapter(_curChapterIndex+1);
			return true;
		case R.id.gotochapter:
			launchChapterSelectDialog();
			return true;
		case R.id.gotopage:
			launchPageSelectDialog();
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	private void launchPageSelectDialog() {
		// The dialog gets the current page and the highest page index.
		PageSeekDialog pageSeekDialog = new PageSeekDialog(this,this,_pageIndex,_pages.size()-1);
		pageSeekDialog.show();

	}
	private void launchChapterSelectDialog() {
		CharSequence chapterNumbers[] = new CharSequence[_story.chapters.size()]; 
		for(int i=0;i<_story.chapters.size();i++){
			// Labels are numbered from 1, while the clicked item's index, from 0, goes straight to
			// setCurrentChapter.
			chapterNumbers[i] = i+1+"";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Go To Chapter");
		builder.setItems(chapterNumbers, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				setCurrentChapter(item);
				try
				{
					dialog.dismiss();
				}catch(Exception e){}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();


	}
	/**
	 * Returns false and changes nothing for an index outside the chapters; otherwise it shows a
	 * progress dialog, sets _loading, starts the load thread and returns true before the pages
	 * exist.
	 */
	private boolean setCurrentChapter(final int index)
	{
		if(index <0 || index>=_story.chapters.size())
			return false;
		_progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true); 
		boolean goingBack=false;
		// Moving to a lower chapter plays the backward animation.
		if(index<_curChapterIndex){
			goingBack  = true;
		}
		_curChapterIndex = index;
		_loading = true;

		final boolean left = goingBack;
		Runnable runnable = new Runnable()
		{

			public void run() 
			{
				// Reads _curChapterIndex when the thread runs, which is the index set just above.
				final Chapter chapter = _story.chapters.elementAt(_curChapterIndex);
				//////////////////////////////////////////////////////////////////////////
				//read chapter from SD card if story belong to a library
				//////////////////////////////////////////////////////////////////////////

				//get chapter from database
				if(chapter._state == DBObject.NEW)
				{
					// A NEW chapter, including one emptied by clearChapters, is reloaded from the
					// database.
					chapter.copy(_db.getChapter(chapter.number, _story.summary.id));
				}
				// Empty content with a file path means the text is read from storage; codes -1 and
				// -2 give a not-found or load-exception message for the UI thread to show.
				if(chapter.content.length()==0 && chapter.path!=null && chapter.path.length()>0)
				{
					//Read From SD Card
					final int readCode = readFromSDCard(chapter,_story);
					if(readCode<0)
					{
						if(readCode==-1)
							_toastMsg = _story.summary.title + ":Chapter "+chapter.number+" not found";
						else if(readCode==-2)
							_toastMsg = _story.summary.title + ":Chapter "+chapter.number+" load exception";
						else
							_toastMsg = "";
						runOnUiThread(new Runnable() { 
							public void run() { showToast(); } 
						});
					}
				}
				// The bookmark position only applies inside the bookmarked chapter; other chapters
				// start at offset 0.
				long curpos=0;
				boolean bookmarked = false;
				if(chapter.id==_bookmark.chapter_id)
				{
					curpos = _bookmark.position;
					bookmarked=true;
				}


				if(_caching){
					_pages=StoryCache.getPages((int)chapter.number,_landscape);
				}
				else{
					_pages=null;
				}
				if(_pages!=null){
					//Get page offsets
					_pageOffsets = StoryCache.getPageOffsets((int)chapter.number,_landscape);
					//When page offsets are null, pages must been deleted.
					if(_pageOffsets ==null){
						_pages=null;
					}
					else{
						//This code is only executed if chapter has already been cached.
						int stop = _pageOffsets.size();
						// Picks the page whose range holds curpos: with offsets [0,1200,2400] and
						// curpos 1500 the loop stops at page 1, and any position past the last
						// start gives the last page.
						for(int i=0;i<stop;i++){
							int pageOffset = _pageOffsets.elementAt(i);
							if(i==stop-1){
								_setPage.value=i;
								break;
							}
							else if(curpos>=pageOffset && curpos < _pageOffsets.elementAt(i+1)){
								_setPage.value = i;
								break;
							}
						}

					}
				}
				if(_pages==null){
					_pageOffsets = new Vector<Integer>();
					// Besides returning the pages, this fills _pageOffsets and sets _setPage for
					// curpos.
					_pages =HelperUtil.breakTextToPages(Html.fromHtml(chapter.content),_textSize,_width, _height,_lineHeight,curpos,_setPage,_pageOffsets);
					if(_caching){
						StoryCache.savePages((int)chapter.number, _pages, _pageOffsets,_landscape);
					}
				}
				// _setPage is only used for the bookmarked chapter; any other chapter opens on its
				// first page.
				if(bookmarked){
					_pageIndex=_setPage.value;
				}
				else
					_pageIndex = 0;
				// Turning back from the first page of the next chapter lands on this chapter's
				// last page.
				if(_setLastPage)
					_pageIndex=_pages.size()-1;
				_setLastPage=false;
				if(_pages==null || _textSwitcher == null){
					finish();
				}

				runOnUiThread(new Runnable() {
					public void run() 
					{
						setAnim(left);
						// Clamps the index so the lookup below stays in range when the last-page
						// index is -1 or the bookmark page is gone.
						_pageIndex = Math.max(0, _pageIndex);
						_pageIndex = Math.min(_pages.size()-1, _pageIndex);
						// A chapter with no text (its file could not be read) shows an empty page.
						_textSwitcher.setText(_pages.isEmpty() ? "" : _pages.elementAt(_pageIndex));

						// _loading is cleared first so that this saveBookmark stores the new
						// chapter and page.
						_loading = false;
						saveBookmark();
						//clear chapter content except current,previous and next.
						clearChapters();
						try
						{
							_progressDialog.dismiss();
						}
						catch(Exception e){}
					}
				});
			}

		};
		new Thread(runnable).start();
		return true;
	}
	/**
	 * An empty message shows no dialog.
	 */
	protected void showToast() {
		if(_toastMsg.length()>0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(_toastMsg)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}
	protected int readFromSDCard(Chapter chapter, Story story) 
	{
		// The chapter's file is read by Library, using this activity's story.
		return Library.readFromSDCard(chapter, _story);
	}
	/**
	 * Only the current chapter and its two neighbours keep their content and cached pages. At
	 * index 5, chapters 4 to 6 stay and all others are emptied and marked _state NEW.
	 */
	private void clearChapters()
	{
		// Runs on the UI thread after each chapter load, so only chapters far from the new index
		// are emptied.
		for(int i=0;i<_story.chapters.size();i++)
		{
			if(i<_curChapterIndex-1 || i>_curChapterIndex+1)
			{
				Chapter chapter = _story.chapters.elementAt(i);
				chapter._state = DBObject.NEW;
				chapter.content = "";
				StoryCache.clearPages((int)chapter.number);
			}
		}
	}
	/**
	 * An index below 0 loads the previous chapter at its last page, an index past the end loads
	 * the next chapter at its first page, and any other index shows that page.
	 */
	private void setPage(int index)
	{
		boolean goBack=false;
		if(index<_pageIndex)
			goBack=true;
		if(index<0)
		{
			_setLastPage = true;
			boolean ret = setCurrentChapter(_curChapterIndex-1);
			// On success the worker thread reads _setLastPage and clears it.
			if(!ret)
				_setLastPage=false;
			return;
		}
		// Reaching the last chapter's end does nothing, because setCurrentChapter rejects the
		// index.
		if(index>=_pages.size())
		{
			boolean ret = setCurrentChapter(_curChapterIndex+1);
			if(ret)
			{
			}
			else
				_setLastPage=false;

			return;
		}

		// The index is updated before saveBookmark, so the stored position is the new page's start
		// offset.
		_pageIndex = index;
		setAnim(goBack);
		saveBookmark();
		_textSwitcher.setText(_pages.elementAt(_pageIndex));
	}
	/**
	 * true slides pages to the right, as when going back; false slides them to the left.
	 */
	private void setAnim(boolean goBack) {
		if(goBack)
		{
			_textSwitcher.setInAnimation(_inleft);
			_textSwitcher.setOutAnimation(_outright);
		}
		else
		{
			_textSwitcher.setInAnimation(_inright);
			_textSwitcher.setOutAnimation(_outleft);
		}
	}
	/**
	 * Gesture state carried from ACTION_DOWN through ACTION_UP.
	 */
	private float _initialX;
	private float _initialY;
	private boolean _move;

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Thresholds are in dp, converted to pixels with this factor.
		final float pxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, getResources().getDisplayMetrics() );
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			_move=false;
			_initialX = event.getX();
			_initialY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			_move=true;
			float y = event.getY();
			// Only vertical drags that start within 50dp of the left edge are tracked; after each
			// step of more than 20dp the start point moves to the current y.
			if(_initialX>=50*pxPerDp)
			{
			}
			else if(Math.abs(y-_initialY)>20*pxPerDp)//scroll up or down
			{
				float diff = (y-_initialY)/pxPerDp;
				diff=diff*2;
				int brightness = (int)(221-diff);
				int min=0;
				int max=255;
				brightness = Math.min(max, Math.max(min, brightness));

				_initialY=y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if(_move)
			{
				float actionUpX = event.getX();
				float actionUpY = event.getY();
				// A swipe starting in the left 50dp strip turns no page; elsewhere a rightward
				// swipe goes back and a leftward one goes forward.
				if(_initialX<=50*pxPerDp)
				{
				}
				else //Scroll
				{
					if(_initialX<actionUpX)
					{
						setPage(_pageIndex-1);
					}
					else
					{
						setPage(_pageIndex+1);
					}
				}
			}
			_move=false;
		}
		return super.onTouchEvent(event);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Previous is disabled on the first chapter and next on the last; all three items are
		// disabled when there is no story.
		MenuItem menuNext = menu.findItem(R.id.next);
		MenuItem menuPrev = menu.findItem(R.id.prev);
		MenuItem gotoMenu = menu.findItem(R.id.gotochapter);
		gotoMenu.setEnabled(true);
		if(_story == null || _story.chapters==null)
		{
			gotoMenu.setEnabled(false);
			menuPrev.setEnabled(false);
			menuNext.setEnabled(false);
		}
		else if(_curChapterIndex==START_OF_BOOK && _story.chapters.size()>1)
		{
			menuPrev.setEnabled(false);
			menuNext.setEnabled(true);
		}
		else if(_curChapterIndex==START_OF_BOOK && _story.chapters.size()==1)
		{
			menuPrev.setEnabled(false);
			menuNext.setEnabled(false);
		}
		else if(_curChapterIndex==_story.chapters.size()-1)
		{
			menuPrev.setEnabled(true);
			menuNext.setEnabled(false);
		}
		else
		{
			menuPrev.setEnabled(true);
			menuNext.setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void pageChanged(int pageNumber) {
		// Page numbers outside the current chapter are ignored, so the dialog cannot trigger a
		// chapter change.
		if(pageNumber >=0 && pageNumber<_pages.size())
		{
			setPage(pageNumber);

		}
	}
}
