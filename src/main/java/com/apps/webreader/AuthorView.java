/*
 * Lists the stories of the author held in StoryCache, a page at a time, and lets the user preview
 * a story or add it to the library. onCreate builds a "Load More" footer row and calls doSearch,
 * which fetches page 1 on a worker thread and replaces the list. Each footer tap calls
 * loadOneMorePage, which fetches the next page and appends it. Both copy the cached author into
 * every summary. A row tap opens a two-choice dialog: previewStory downloads chapter 1 and
 * addStoryToLibrary downloads every chapter. Both write to DBHelper and StoryCache and lock the
 * screen orientation until their worker thread ends.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.util.DBHelper;

import java.util.Hashtable;
import java.util.Vector;

public class AuthorView extends Activity {

	public static final int	HANDLE_TRANSITION_TIME	= 100;
	private SearchResultsAdapter	_adapter;
	private Spinner					_languageSpinner;
	private ProgressDialog			_progressDialog;
	private Spinner				_sectionsSpinner;
	private Spinner					_categorySpinner;
	private Spinner					_statusSpinner;
	private Spinner					_ratingSpinner;
	private Spinner					_genreSpinner;
	private Spinner					_wordSpinner;
	private FanfictionNetSearch		_search;
	private String					_query;
	protected Vector<StorySummary>			_itemsSet;
	private ListView		  _listview;
	private Story	_story;
	private DBHelper _db;
	/**
	 * Pages loaded so far: doSearch resets this to 1, and loadOneMorePage raises it before
	 * fetching and lowers it again if the fetch fails.
	 */
	private int _numPages;
	private int _prevOrientation;
	/**
	 * Summary the choice dialog was opened for; the dialog's click listener reads it when a choice
	 * is made.
	 */
	private StorySummary _currentStory;
	private View _footer;

	public AuthorView() {
		_adapter = new SearchResultsAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.story_search);

		_db = DBHelper.instance(this);
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer uses the same row layout as the results, so it looks like one more row.
		_footer = vi.inflate(R.layout.item_story_search, null);
		_listview = (ListView) findViewById(R.id.search_results_list);
		
		SlidingDrawer sd = (SlidingDrawer) findViewById(R.id.drawer);
		// This screen reuses the search layout but has no filter drawer.
		sd.setVisibility(View.GONE);
		
		ListView lv = (ListView) findViewById(R.id.search_results_list);
		TextView tv = (TextView) _footer.findViewById(R.id.text);
		// Makes the footer text 10 percent larger than the layout's size, so 20px becomes 22px.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.1f);
		tv.setTextColor(0xFFFFFF66);
		tv.setText("Load More");
		
		_footer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AuthorView.this.loadOneMorePage();
			}
		});
		
		// The footer stays hidden until the first page has been handled. It is added before
		// setAdapter, which older platform versions require.
		_footer.setVisibility(View.GONE);
		lv.addFooterView(_footer);
		lv.setAdapter(_adapter);

		doSearch();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each call asks for the next page. For example, after the first load _numPages is 1, a tap
	 * requests page 2, and a failed fetch sets it back to 1 so the next tap asks for page 2 again.
	 */
	protected void loadOneMorePage() {
		_numPages++;
		_progressDialog = ProgressDialog.show(AuthorView.this, "", "Loading. Please wait...", true);

		Runnable searchTask = new Runnable() {

			@Override
			public void run() {
				if (_search == null)
					_search = new FanfictionNetSearch();

				// Fetches using the cached author's page_id and the current page number, blocking
				// this worker thread.
				_itemsSet = _search.getAuthorStories(StoryCache.getCurrentAuthor().page_id, _numPages);

				// As in doSearch, each summary gets the cached author copied in
				if (_itemsSet != null)
					for (int i = 0; i < _itemsSet.size(); i++)
						_itemsSet.elementAt(i).author.copy(StoryCache.getCurrentAuthor());

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (_itemsSet != null) {
							// Appends to the vector the adapter already holds, which after
							// doSearch is the one the first fetch returned.
							_adapter.items.addAll(_itemsSet);
						} else {
							// The page failed: the next tap asks for it again
							_numPages--;
						}
						_adapter.notifyDataSetChanged();
						// dismiss dialog
						try {
							_progressDialog.dismiss();
						} catch (Exception e) {
						}

					}
				});

			}

		};
		Thread thread = new Thread(searchTask);
		thread.start();
		
	}

	/**
	 * Loads page 1 and replaces whatever the list held, leaving an empty list if the fetch fails.
	 */
	private void doSearch() {
		
		_numPages = 1;

		_progressDialog = ProgressDialog.show(AuthorView.this, "", "Loading. Please wait...", true);

		Runnable searchTask = new Runnable() {

			@Override
			public void run() {
				if (_search == null)
					_search = new FanfictionNetSearch();

				// Without a current author there is nothing to fetch, so the worker stops before
				// any request.
				if (StoryCache.getCurrentAuthor() == null) {
					_progressDialog.dismiss();
					return;
				}

				_itemsSet = _search.getAuthorStories(StoryCache.getCurrentAuthor().page_id, _numPages);
				
				if (_itemsSet != null)
				{
					int size = _itemsSet.size();
					for (int i =0; i < size; i++)
						_itemsSet.elementAt(i).author.copy(StoryCache.getCurrentAuthor());
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (_itemsSet != null) {
							_adapter.items = _itemsSet;
						} else {
							_adapter.items.clear();
						}
						_adapter.notifyDataSetChanged();

						// dismiss dialog
						try {
							_progressDialog.dismiss();
						} catch (IllegalArgumentException e) {
						}

						// The footer is shown after the first load whatever its outcome, so the
						// user can ask for more pages.
						_footer.setVisibility(View.VISIBLE);
					}
				});

			}

		};
		Thread thread = new Thread(searchTask);
		thread.start();

	}

	/**
	 * Binds story summaries to rows in the same way as the author search adapter, keeping a
	 * view-to-item map for the click listener.
	 */
	class SearchResultsAdapter extends BaseAdapter {

		public Vector<StorySummary>	items;
		private Hashtable<View, StorySummary> viewItemMap;

		public SearchResultsAdapter() {
			items = new Vector<StorySummary>();
			viewItemMap = new Hashtable<View, StorySummary>();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int index) {
			return items.elementAt(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View convertView, ViewGroup list) {
			View v;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_story_search, null);
			} else {
				v = convertView;
			}

			viewItemMap.put(v, items.elementAt(index));
			TextView text = (TextView) v.findViewById(R.id.text);
			if (text != null)
				text.setText(Html.fromHtml(items.elementAt(index).toString()));
			text = (TextView) v.findViewById(R.id.desc);
			StorySummary s = items.elementAt(index);
			// The description view is filled and shown only when the summary has a non-empty
			// description, and hidden otherwise, since the row may be a recycled one.
			if (text != null && s != null &&s.description.length() > 0)
			{
				text.setText(Html.fromHtml(s.description));
				text.setVisibility(View.VISIBLE);
			}
			else if (text != null)
				text.setVisibility(View.GONE);

			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					StorySummary summary = viewItemMap.get(v);
					if (summary != null)
					{
						AuthorView.this.launchDialog(summary);
					}
				}
			};

			v.setOnClickListener(listener);
			return v;
		}
	}

	protected void launchDialog(StorySummary s) {
		// Choice 0 previews the story and choice 1 adds it to the library; _currentStory carries
		// the summary into the listener.
		CharSequence[] items = {"Preview", "Add To Library"};
		_currentStory = s;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Story " + s.page_id);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (item == 0)
		    		previewStory(_currentStory);
		    	else if (item == 1)
		    		addStoryToLibrary(_currentStory);
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Marks the summary as no longer a preview, saves it, and then downloads every chapter on a
	 * worker thread with a horizontal progress dialog. The chapter count is parsed from the
	 * summary's chapters string, so a non-numeric value throws NumberFormatException before the
	 * download starts.
	 */
	protected void addStoryToLibrary(StorySummary s) {
		

		_story = new Story();
		// Stores the story, or completes the one a preview stored: one row, no longer a preview
		s.ispreview = 0;
		_db.updateStory(s);
		_story.summary = s;
		
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		int chapters = Integer.parseInt(_story.summary.chapters);
		// For example, chapters "12" gives a maximum of 12, and the loop fetches chapters 1 to 12.
		_progressDialog.setMax(chapters);
		_progressDialog.show();

		Runnable downloadTask = new Runnable() {

			@Override
			public void run() {

				{
					FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
					Chapter c;
					int numChapters = Integer.parseInt(_story.summary.chapters);

					for (int chapter = 0; chapter < numChapters; chapter++) {
						
						// Set before each fetch, so the bar shows the number of chapters already
						// finished, from 0 up to count minus 1.
						_progressDialog.setProgress(chapter);
						_story.summary.ispreview = 0;
						// The loop counts from 0 but fetchChapter takes chapter numbers from 1.
						c = fetch.fetchChapter(_story.summary, chapter+1);
						// The first chapter that fails ends the download; the chapters fetched
						// before it are kept and the story is still cached.
						if (c == null)
							break;

						_db.updateChapter(c);
						_story.chapters.add(c);
					}
					StoryCache.insertStory(_story);

					// DONE!
					
					try {
						_progressDialog.dismiss();
					} catch (IllegalArgumentException e) {
					}
					
					// Restores the orientation that disableOrientationChange saved before the
					// thread started.
					AuthorView.this.enableOrientationChange();

				}

			}

		};
		// Locks the orientation before the thread starts, so a rotation does not recreate the
		// activity while the download and its dialog are running.
		this.disableOrientationChange();
		Thread thread = new Thread(downloadTask);
		thread.start();		
	}

	/**
	 * Saves the requested orientation and locks to the current one, or to NOSENSOR when it is
	 * neither landscape nor portrait.
	 */
	private void disableOrientationChange() {
		// store the previous orientation
		_prevOrientation = this.getRequestedOrientation();

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	private void enableOrientationChange() {
		this.setRequestedOrientation(_prevOrientation);
	}
	/**
	 * Marks the summary as a preview, inserts its story row, and fetches only chapter 1 on a
	 * worker thread. If that chapter is null, the story is still put in StoryCache with no
	 * chapters.
	 */
	protected void previewStory(StorySummary s) {
		_story = new Story();
		_story.summary = s;
		_story.summary.ispreview = 1;
		_db.insertStory(s);
		_progressDialog = ProgressDialog.show(AuthorView.this, "", "Loading. Please wait...", true);

		Runnable downloadTask = new Runnable() {

			@Override
			public void run() {

				
				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
				Chapter c = fetch.fetchChapter(_story.summary, 1);

				if (c != null){
					_db.insertChapter(c);
					_story.chapters.add(c);
				}

				StoryCache.insertStory(_story);

				try {
					_progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
				
				AuthorView.this.enableOrientationChange();


			}

		};
		this.disableOrientationChange();
		Thread thread = new Thread(downloadTask);
		thread.start();

		
	}
}
