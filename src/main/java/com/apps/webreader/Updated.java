/*
 * Loads a list of recently updated stories from FanfictionNetSearch on a background thread and
 * shows them in a list, where tapping a row opens a dialog offering a preview or adding the story
 * to the library. A preview stores the summary flagged as a preview and fetches chapter 1. Adding
 * clears that flag, updates the stored row and fetches chapters in order behind a horizontal
 * progress dialog. Both fetch paths lock the screen orientation before their worker thread starts
 * and restore it when it ends. The fields _story, _currentStory and _progressDialog are shared
 * between the UI thread and the workers, and each new action overwrites them.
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

public class Updated extends Activity {
		
	public static final int HANDLE_TRANSITION_TIME = 100;

    
    private Spinner _languageSpinner;
    private Spinner _genreSpinner;
    private Spinner _ratingSpinner;
    private Spinner _wordSpinner;
    private Spinner _statusSpinner;
    private ListView _listview;
    private ProgressDialog _progressDialog;
    private Spinner _sectionsSpinner;
    private Spinner _categorySpinner;
    /**
     * Requested orientation saved by disableOrientationChange and put back by
     * enableOrientationChange.
     */
    private int _prevOrientation;
    private String _query;
    private FanfictionNetSearch _search;
    private SearchResultsAdapter _adapter = new SearchResultsAdapter();
    private DBHelper _db;
    private Story _story;
    /**
     * Summary picked in the most recent dialog; the dialog's click handler reads this field rather
     * than its parameter.
     */
    private StorySummary _currentStory;
    /**
     * Written by the search thread and read by the runnable it posts to the UI thread.
     */
    protected Vector<StorySummary> _itemsSet;
    
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_search);
        
        _db = DBHelper.instance(this);
        _listview = (ListView) findViewById(R.id.search_results_list);
        
        SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer);
        // The layout's sliding drawer is hidden on this screen.
        drawer.setVisibility(View.GONE);
        
        ListView search_list = (ListView)findViewById(R.id.search_results_list);
        // Same view as _listview, since both come from the same id.
        search_list.setAdapter(_adapter);
                
		
        // The list stays empty until this search finishes.
        doSearch();        
    }
    
    @Override
    protected void onDestroy() {    	
    	super.onDestroy();
    }    
    
	private void doSearch() {
		_progressDialog = ProgressDialog.show(
				this,"","Loading. Please wait...", true);
		Runnable task = new Runnable() {
			public void run() {
				// Created lazily on the worker thread and reused by later searches.
				if (_search == null) {
					_search = new FanfictionNetSearch();
				}
				_itemsSet = _search.updated();
				
				// Adapter changes and dialog dismissal are posted to the UI thread.
				runOnUiThread(new Runnable(){
					public void run() {
						if (_itemsSet != null) {
							_adapter.items = _itemsSet;							
						} else {
							// A null result empties the list instead of keeping earlier rows.
							_adapter.items.clear();
						}
						_adapter.notifyDataSetChanged();
						_progressDialog.dismiss();
					}
				});
			} 
		};
		
		Thread t = new Thread(task);
		t.start();
	}
	
	
	protected void launchDialog(final StorySummary summary) {
		// The order sets the indices checked in onClick: 0 is preview, 1 is add.
		CharSequence[] _alertItems = {"Preview", "Add To Library"};
		_currentStory = summary;
		
		// Alertbox code
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Story " + summary.page_id);
		builder.setItems(_alertItems, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) { // preview				
					previewStory(_currentStory);
				}
				else if (item == 1) { // add to library					
					addStoryToLibrary(_currentStory);
				} 				
			}
		});		 
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected void addStoryToLibrary(final StorySummary summary) {
		_story = new Story();
		
		// Stores the story, or completes the one a preview stored: one row, no longer a preview
		summary.ispreview = 0;
		_db.updateStory(summary);
				
		_story.summary = summary;
		
		_progressDialog = new ProgressDialog(this); 
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		
		// chapters is a string, so a non-numeric value throws NumberFormatException here before
		// the dialog shows.
		int numChapters = Integer.parseInt(_story.summary.chapters);       
		_progressDialog.setMax(numChapters);
		
		_progressDialog.show(); 
				
		Runnable task = new Runnable() {
			public void run() {		 								
				FanfictionNetStoryFetch nextWorker = new FanfictionNetStoryFetch();
				int numChapters = Integer.parseInt(_story.summary.chapters);
				
				// chapters are numbered from 1; stop at the first one that cannot be fetched
				for (int i=0; i<numChapters; i++) {
					// Progress is set before each fetch, so for "5" chapters the bar shows 0
					// through 4 and is dismissed without reaching 5.
					_progressDialog.setProgress(i);
					_story.summary.ispreview = 0;
					
					Chapter nextChapter = nextWorker.fetchChapter(_story.summary, i+1);
					if (nextChapter != null) {
						_db.updateChapter(nextChapter);
						_story.chapters.add(nextChapter);
					} else {
						break;
					}
				}
				
				// The story is cached even when the loop stopped early, holding only the chapters
				// fetched so far.
				StoryCache.insertStory(_story);
				
				_progressDialog.dismiss();
				// Runs on the worker thread after the dialog is dismissed.
				enableOrientationChange();
			} 
		};
		
		// Locked before the thread starts so a rotation does not recreate the activity while the
		// worker is still using its progress dialog.
		disableOrientationChange();
		Thread t = new Thread(task);
		t.start();
	}
	
	private void disableOrientationChange() {
		_prevOrientation = this.getRequestedOrientation();
		
		// Pins whatever orientation is current; any configuration other than landscape or portrait
		// falls back to NOSENSOR.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	private void enableOrientationChange() {
		this.setRequestedOrientation(_prevOrientation);
	}

	protected void previewStory(final StorySummary summary){
		_story = new Story();
		
		_story.summary = summary;
		// Flagged before the insert so the stored row is marked as a preview; addStoryToLibrary
		// later sets it to 0 on the same summary.
		_story.summary.ispreview = 1;
		
		_db.insertStory(summary);
		
		_progressDialog = ProgressDialog.show(
			this,"","Loading. Please wait...", true);
		Runnable task = new Runnable() {
			public void run() {
				FanfictionNetStoryFetch nextWorker = new FanfictionNetStoryFetch();
				// Only chapter 1 is fetched for a preview.
				Chapter nextChapter = nextWorker.fetchChapter(_story.summary, 1);
				if (nextChapter != null) {
					_db.insertChapter(nextChapter);
					_story.chapters.add(nextChapter);
				}
				
				// Cached whether or not chapter 1 was fetched.
				StoryCache.insertStory(_story);

				_progressDialog.dismiss();
				enableOrientationChange();
			} 
		};
		
		disableOrientationChange();
		
		Thread t = new Thread(task);
		t.start();
	}	
	



	
	/**
	 * Supplies rows from items and keeps a map from each row view to the summary it currently
	 * shows, so clicks resolve to a summary.
	 */
	class SearchResultsAdapter extends BaseAdapter {
		public Vector<StorySummary> items = new Vector<StorySummary>();
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.elementAt(position);
			}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		/**
		 * Keyed by view; a recycled view gets its entry overwritten, so the map holds at most one
		 * summary per view.
		 */
		private Hashtable<View, StorySummary> viewItemMap = new Hashtable<View, StorySummary>();
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)Updated.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_story_search, null);
			}
			
			// Put before the texts are filled so the click lookup matches the row just bound.
			viewItemMap.put(v, items.elementAt(position));
			
			TextView t = (TextView)v.findViewById(R.id.text);
			if (t != null) {
				// The summary's toString result is rendered as HTML.
				t.setText(Html.fromHtml(items.elementAt(position).toString()));
			}
			
			TextView d = (TextView)v.findViewById(R.id.desc);
			StorySummary curStory = items.elementAt(position);
			// The description is set and shown only when it is non-empty, and hidden otherwise.
			if(d != null && curStory != null && curStory.description.length() > 0){				
				d.setText(Html.fromHtml(curStory.description));				
				d.setVisibility(View.VISIBLE);
			}			
			else if (d != null) {
				d.setVisibility(View.GONE);
			}
			
			// The listener looks up the clicked view in viewItemMap instead of capturing position,
			// so it follows whatever summary the view was last bound to.
			OnClickListener onClick = new OnClickListener() {

				@Override
				public void onClick(View v) {
					StorySummary summary = viewItemMap.get(v);
					if (summary != null) {
						launchDialog(summary);
					}
				}
			};
			
			v.setOnClickListener(onClick);
			return v;
		}
	}
	
	
}
