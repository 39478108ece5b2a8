/*
 * A fragment that pairs a search form of seven filter spinners, held in a sliding drawer, with a
 * list of story summaries returned by a FanfictionNetSearch. doSearch and loadOneMorePage run the
 * search on a new thread, using parameters that getSearchParams builds from the spinner positions.
 * They then post back to the UI thread to replace or extend the adapter's rows. After each full
 * search, updateSettings refills the spinners from the option lists the search object reports.
 * Tapping a result opens a dialog that stores the summary through DBHelper and starts a
 * DownloadStoryTask registered with StoryCache, either as a preview or as a library entry.
 * _search, _searchDic, _numPages and _itemsSet are shared between the worker threads and the UI
 * thread.
 */
package com.apps.webreader.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.R;
import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StoryDownloadRequest;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.tasks.DownloadStoryTask;
import com.apps.webreader.util.DBHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class SearchFragment extends Fragment {

	/**
	 * Search text passed to every search call; if it is still null when the activity is created,
	 * the activity's search UI is requested instead of searching.
	 */
	public String _query;
	private ProgressDialog _progressDialog;
	private Spinner _languageSpinner;
	private Spinner _sectionsSpinner;
	private Spinner _genreSpinner;
	private Spinner _ratingSpinner;
	private Spinner _categorySpinner;
	private Spinner _wordSpinner;
	private Spinner _statusSpinner;
	
	/**
	 * Milliseconds for the drawer handle's cross-fade, passed to startTransition and
	 * reverseTransition.
	 */
	public static final int HANDLE_TRANSITION_TIME = 100;
	
    /**
     * Created on the first search thread and reused afterwards; it supplies the spinner option
     * lists and turns spinner positions into request values.
     */
    private FanfictionNetSearch _search;
    /**
     * Parameter dictionary reused from one search to the next; resetSearch sets it to null so the
     * next getSearchParams call builds a fresh one.
     */
    private Hashtable<String,String> _searchDic;
    /**
     * Latest result vector, written on the worker thread and read in the UI-thread callback that
     * follows.
     */
    protected Vector<StorySummary> _itemsSet;
    
    /**
     * Placeholder row that clearAdapter leaves as the only item when there are no results.
     */
    private StorySummary _emptySummary;
    /**
     * Page number sent as the "page" parameter; doSearch resets it to 1, and loadOneMorePage
     * raises it before searching.
     */
    private int _numPages;
    /**
     * "Load More" row attached as the list footer; it stays hidden until the first doSearch
     * finishes.
     */
    private View _footer;
    private ListView _listview;
	private Story _story;
    
    /**
     * Builds result rows from items. viewItemMap ties each row view to the summary it currently
     * shows, so a click finds the right item even after the view has been recycled for another
     * position.
     */
    class SearchResultsAdapter extends BaseAdapter {
    	public Vector<StorySummary> items = new Vector<StorySummary>();
    	/**
    	 * getView overwrites the entry for a reused view, so each view object maps to at most one
    	 * summary, the one bound last.
    	 */
    	private Hashtable<View,StorySummary> viewItemMap = new Hashtable<View,StorySummary>();
    	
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
    		// Ids are plain positions, so they change whenever doSearch replaces the item list.
    		return position;
    	}
    	
    	@Override
    	public View getView(int position, View v, ViewGroup parent) {
    		View view = v;
    		// A new row is inflated only when the list offers no recycled view.
    		if (view == null) {
    			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			view = inflater.inflate(R.layout.item_story_search, null);
    		}

			// The binding is recorded before the row is filled, so the click listener below reads
			// the current summary.
			viewItemMap.put(view, items.elementAt(position));
    		
    		TextView tv = (TextView)view.findViewById(R.id.text);
    		if (tv != null)
    			tv.setText(Html.fromHtml(items.elementAt(position).toString()));

    		TextView desc = (TextView)view.findViewById(R.id.desc);
    		StorySummary summary = items.elementAt(position);
    		// A summary with an empty description hides the field, so a recycled row does not keep
    		// the previous item's text.
    		if (desc != null && summary != null && summary.description.length() > 0) {
    			desc.setText(Html.fromHtml(summary.description));
    			desc.setVisibility(View.VISIBLE);
    		} else if (desc != null) {
    			desc.setVisibility(View.GONE);
    		}
    		
    		// The listener resolves the summary from the clicked view at click time rather than
    		// capturing the position.
    		view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					StorySummary p = SearchResultsAdapter.this.viewItemMap.get(view);
	    			
					// Rows whose page_id is empty open no dialog.
					if (p != null && p.page_id.length() > 0)
	    				launchDialog(p);
				}
			});

    		return view;
    	}
    };
    
    /**
     * One adapter for the fragment's lifetime; doSearch can swap its items vector for the returned
     * one.
     */
    private SearchResultsAdapter _adapter = new SearchResultsAdapter();
	/**
	 * Summary that the open dialog's choice acts on; set by launchDialog.
	 */
	private StorySummary _currentStory;
	private DBHelper _db;
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_fragment, container, false);  
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_db = DBHelper.instance(getActivity());
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer reuses the result-row layout and is restyled further down.
		_footer = inflater.inflate(R.layout.item_story_search, null);
		
		_listview = (ListView)getActivity().findViewById(R.id.search_results_list);
		
		_emptySummary = new StorySummary();
		_emptySummary.title = "No Results Returned";
		
		SlidingDrawer drawer = (SlidingDrawer)getActivity().findViewById(R.id.drawer);
		// Closing the drawer reverses the handle fade and shows the result list. Opening it runs
		// the fade forward and hides the list, so the form and the results take turns on screen.
		drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
			@Override
			public void onDrawerClosed() {
				ImageView img = (ImageView) getActivity().findViewById(R.id.handle);
				TransitionDrawable drawable = (TransitionDrawable)img.getDrawable();
				drawable.setCrossFadeEnabled(true);
				drawable.reverseTransition(HANDLE_TRANSITION_TIME);
				_listview.setVisibility(View.VISIBLE);
			}
		});
		
		drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){
			@Override
			public void onDrawerOpened() {
				ImageView img = (ImageView) getActivity().findViewById(R.id.handle);
				TransitionDrawable drawable = (TransitionDrawable)img.getDrawable();
				drawable.setCrossFadeEnabled(true);
				drawable.startTransition(HANDLE_TRANSITION_TIME);
				_listview.setVisibility(View.GONE);
			}
		});

		// Each spinner starts with a single prompt entry until updateSettings replaces its
		// contents. Until then its count is 1, so getSearchParams passes position 0 to the
		// matching value lookup.
		_sectionsSpinner = (Spinner)getActivity().findViewById(R.id.sections_spinner);
		Vector<String> sectionsSpinnerArray = new Vector<String>();
		sectionsSpinnerArray.add(getString(R.string.sections_prompt));
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sectionsSpinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   		_sectionsSpinner.setAdapter(spinnerArrayAdapter);
   		
   		_categorySpinner = (Spinner)getActivity().findViewById(R.id.category_spinner);
		Vector<String> categorySpinnerArray = new Vector<String>();
		categorySpinnerArray.add(getString(R.string.category_prompt));
		spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categorySpinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   		_categorySpinner.setAdapter(spinnerArrayAdapter);

   		_genreSpinner = (Spinner)getActivity().findViewById(R.id.genre_spinner);
		Vector<String> genreSpinnerArray = new Vector<String>();
		genreSpinnerArray.add(getString(R.string.genre_prompt));
		spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genreSpinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   		_genreSpinner.setAdapter(spinnerArrayAdapter);

   		_languageSpinner = (Spinner)getActivity().findViewById(R.id.language_spinner);
		Vector<String> languageSpinnerArray = new Vector<String>();
		languageSpinnerArray.add(getString(R.string.language_prompt));
		spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, languageSpinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   		_languageSpinner.setAdapter(spinnerArrayAdapter);

   		_ratingSpinner = (Spinner)getActivity().findViewById(R.id.rating_spinner);
		Vector<String> ratingSpinnerArray = new Vector<String>();
		ratingSpinnerArray.add(getString(R.string.rating_prompt));
		spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ratingSpinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   		_ratingSpinner.setAdapter(spinnerArrayAdapter);

   		_wordSpinner = (Spinner)getActivity().findViewById(R.id.words_spinner);
		Vector<String> wordSpinnerArray = new Vector<String>();
		wordSpinnerArray.add(getString(R.string.words_prompt));
		spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, wordSpinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   		_wordSpinner.setAdapter(spinnerArrayAdapter);

   		_statusSpinner = (Spinner)getActivity().findViewById(R.id.status_spinner);
		Vector<String> statusSpinnerArray = new Vector<String>();
		statusSpinnerArray.add(getString(R.string.status_prompt));
		spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, statusSpinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   		_statusSpinner.setAdapter(spinnerArrayAdapter);

   		((Button)getActivity().findViewById(R.id.search_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
   		
   		((Button)getActivity().findViewById(R.id.reset_search_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetSearch();
			}
		});
   		
   		// Starts the list with the placeholder row before any search has run.
   		clearAdapter();
		ListView listview = (ListView)getActivity().findViewById(R.id.search_results_list);
		TextView tv = (TextView)_footer.findViewById(R.id.text);
		// Enlarges the footer text by ten percent; for example, 20 px becomes 22 px.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.10f);
		tv.setTextColor(0xFFFFFF66);
		tv.setText("Load More");
   		_footer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadOneMorePage();
			}
		});
   		// Hidden here; the UI-thread part of doSearch shows it once results arrive.
   		_footer.setVisibility(View.GONE);
		listview.addFooterView(_footer);
		listview.setAdapter(_adapter);
		
		// A query set before creation is searched at once; otherwise the activity's search UI is
		// opened.
		if (_query != null)
			doSearch();
		else
			getActivity().onSearchRequested();
   		
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fetches the next page and appends it. The counter is raised first, so after doSearch's page
	 * 1 the first tap sends page 2, the next sends 3, and so on.
	 */
	protected void loadOneMorePage() {
		_numPages++;
		_progressDialog = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true);
		Runnable searchTask = new Runnable() {
			@Override
			public void run() {
				if (_search == null)
					_search = new FanfictionNetSearch();
				// Blocking search call made off the UI thread; the parameters carry the page
				// number raised above.
				_itemsSet = _search.search(_query, getSearchParams());
				// the fragment may have been detached while searching
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null result appends nothing, but the list is still refreshed and the
						// dialog dismissed.
						if (_itemsSet != null)
							_adapter.items.addAll(_itemsSet);
						_adapter.notifyDataSetChanged();
						// Any exception thrown while dismissing the progress dialog is ignored.
						try {
							_progressDialog.dismiss();
						}catch(Exception e) {}
					}});
			}
		};
		new Thread(searchTask).start();
	}

	/**
	 * Starts a fresh search at page 1. The returned vector becomes the adapter's list, a null
	 * result falls back to the placeholder row, and updateSettings then refills the spinners from
	 * the search object. The footer is shown only after this first page has arrived.
	 */
	public void doSearch() {
		_numPages = 1;
		_progressDialog = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true);
		Runnable searchTask = new Runnable() {
			@Override
			public void run() {
				if (_search == null)
					_search = new FanfictionNetSearch();
				_itemsSet = _search.search(_query, getSearchParams());
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter now holds the same vector object as _itemsSet; a later
						// loadOneMorePage assigns a new vector to _itemsSet and appends its
						// contents to this one.
						if (_itemsSet != null)
							_adapter.items = _itemsSet;
						else
							clearAdapter();
						_adapter.notifyDataSetChanged();
						// Runs after each full search, so spinner options only come from the
						// backend once a search has completed.
						updateSettings(_search);
						_progressDialog.dismiss();
						_footer.setVisibility(View.VISIBLE);
					}});
			}
		};
		new Thread(searchTask).start();
	}

	/**
	 * Leaves exactly one row, the placeholder summary.
	 */
	private void clearAdapter() {
		_adapter.items.clear();
		_adapter.items.add(_emptySummary);
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Drops the cached parameters and puts every spinner back to its single prompt entry, visible
	 * again. The result list is left as it is.
	 */
	private void resetSearch() {
		_searchDic = null;
		
		ArrayAdapter<String> aa = (ArrayAdapter<String>) _sectionsSpinner.getAdapter();
		aa.clear();
   		aa.add(getString(R.string.sections_prompt));
		aa.notifyDataSetChanged();
		_sectionsSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _categorySpinner.getAdapter();
		aa.clear();
   		aa.add(getString(R.string.category_prompt));
		aa.notifyDataSetChanged();
		_categorySpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _genreSpinner.getAdapter();
		aa.clear();
   		aa.add(getString(R.string.genre_prompt));
		aa.notifyDataSetChanged();
		_genreSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _languageSpinner.getAdapter();
		aa.clear();
   		aa.add(getString(R.string.language_prompt));
		aa.notifyDataSetChanged();
		_languageSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _ratingSpinner.getAdapter();
		aa.clear();
   		aa.add(getString(R.string.rating_prompt));
		aa.notifyDataSetChanged();
		_ratingSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _wordSpinner.getAdapter();
		aa.clear();
   		aa.add(getString(R.string.words_prompt));
		aa.notifyDataSetChanged();
		_wordSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _statusSpinner.getAdapter();
		aa.clear();
   		aa.add(getString(R.string.status_prompt));
		aa.notifyDataSetChanged();
		_statusSpinner.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Returns null until a search object exists. For each spinner holding at least one entry, the
	 * selected position is mapped to a request value through _search, and a null value becomes
	 * "0". For example, genre position 2 calls getGenreValue(2); if that returns null, "genre" is
	 * set to "0". The same dictionary is updated and returned on every call, with "page" taken
	 * from _numPages, so page 3 becomes "3".
	 */
	private Dictionary<String,String> getSearchParams() {
		if (_search == null)
			return null;
		
		if (_searchDic == null)
			_searchDic = new Hashtable<String,String>();
		
		if (_statusSpinner.getCount() > 0) {
			String val = _search.getStatusValue(_statusSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("status", val);
		}
		
		if (_sectionsSpinner.getCount() > 0) {
			String val = _search.getSectionValue(_sectionsSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("section", val);
		}
		
		if (_ratingSpinner.getCount() > 0) {
			String val = _search.getRatingValue(_ratingSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("rating", val);
		}
		
		if (_languageSpinner.getCount() > 0) {
			String val = _search.getLanguageValue(_languageSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("language", val);
		}
		
		if (_wordSpinner.getCount() > 0) {
			String val = _search.getWordValue(_wordSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("word", val);
		}
		
		if (_categorySpinner.getCount() > 0) {
			String val = _search.getCategoryValue(_categorySpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("category", val);
		}

		if (_genreSpinner.getCount() > 0) {
			String val = _search.getGenreValue(_genreSpinner.getSelectedItemPosition());
			if (val == null)
				val = "0";
			_searchDic.put("genre", val);
		}
		
		_searchDic.put("page", "" + _numPages);
		
		return _searchDic;
	}

	/**
	 * Replaces each spinner's entries with the options the search object reports. A null or empty
	 * list leaves that spinner with no entries and hides it, and getSearchParams then skips it
	 * because its count is 0.
	 */
	private void updateSettings(SearchInterface search) {
		
		ArrayAdapter<String> aa = (ArrayAdapter<String>) _sectionsSpinner.getAdapter();
		aa.clear();
		Vector<String> options = search.getSectionOptions();
		if (options != null) {
			for (int i = 0; i< options.size(); i++)
				aa.add(options.elementAt(i));
		}
		aa.notifyDataSetChanged();
		if (aa.getCount() == 0)
			_sectionsSpinner.setVisibility(View.GONE);
		else
			_sectionsSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _ratingSpinner.getAdapter();
		aa.clear();
		options = search.getRatingOptions();
		if (options != null) {
			for (int i = 0; i< options.size(); i++)
				aa.add(options.elementAt(i));
		}
		aa.notifyDataSetChanged();
		if (aa.getCount() == 0)
			_ratingSpinner.setVisibility(View.GONE);
		else
			_ratingSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _languageSpinner.getAdapter();
		aa.clear();
		options = search.getLanguageOptions();
		if (options != null) {
			for (int i = 0; i< options.size(); i++)
				aa.add(options.elementAt(i));
		}
		aa.notifyDataSetChanged();
		if (aa.getCount() == 0)
			_languageSpinner.setVisibility(View.GONE);
		else
			_languageSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _genreSpinner.getAdapter();
		aa.clear();
		options = search.getGenreOptions();
		if (options != null) {
			for (int i = 0; i< options.size(); i++)
				aa.add(options.elementAt(i));
		}
		aa.notifyDataSetChanged();
		if (aa.getCount() == 0)
			_genreSpinner.setVisibility(View.GONE);
		else
			_genreSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _wordSpinner.getAdapter();
		aa.clear();
		options = search.getWordOptions();
		if (options != null) {
			for (int i = 0; i< options.size(); i++)
				aa.add(options.elementAt(i));
		}
		aa.notifyDataSetChanged();
		if (aa.getCount() == 0)
			_wordSpinner.setVisibility(View.GONE);
		else
			_wordSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _statusSpinner.getAdapter();
		aa.clear();
		options = search.getStatusOptions();
		if (options != null) {
			for (int i = 0; i< options.size(); i++)
				aa.add(options.elementAt(i));
		}
		aa.notifyDataSetChanged();
		if (aa.getCount() == 0)
			_statusSpinner.setVisibility(View.GONE);
		else
			_statusSpinner.setVisibility(View.VISIBLE);

		aa = (ArrayAdapter<String>) _categorySpinner.getAdapter();
		aa.clear();
		options = search.getCategoryOptions();
		if (options != null) {
			for (int i = 0; i< options.size(); i++)
				aa.add(options.elementAt(i));
		}
		aa.notifyDataSetChanged();
		if (aa.getCount() == 0)
			_categorySpinner.setVisibility(View.GONE);
		else
			_categorySpinner.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows a two-choice menu for a result: index 0 previews it and index 1 adds it to the
	 * library. The summary is kept in _currentStory for the listener to use.
	 */
	protected void launchDialog(StorySummary p) {

		final CharSequence[] items = {"Preview", "Add To Library"};
		this._currentStory = p;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Story " + p.page_id);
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
	
	protected void addStoryToLibrary(final StorySummary s) {
		_story = new Story();
		// The summary is written to the database before the chapter count is checked. It stores the
		// story, or completes the one a preview stored: one row, no longer a preview.
		s.ispreview = 0;
		_db.updateStory(s);
		_story.summary = s;
		try {
			// Called only to test whether the chapter count is numeric; a value such as "abc" is
			// replaced by "1" so the download has a count to work with.
			Integer.parseInt(_story.summary.chapters);
		} catch (NumberFormatException e) {
			_story.summary.chapters = "1";
		}
		DownloadStoryTask task = new DownloadStoryTask(getActivity(), s);
		StoryDownloadRequest req = new StoryDownloadRequest();
		req.summary = s;
		req.db = _db;
		// The task is registered with StoryCache before it starts executing.
		StoryCache.addTask(task);
		task.execute(req);
	}
	
    /**
     * Requested orientation saved by disableOrientationChange and restored by
     * enableOrientationChange.
     */
    private int _prevOrientation;
    
    /**
     * Locks the activity to its current orientation; when the configuration reports neither
     * landscape nor portrait, it requests a no-sensor orientation.
     */
    private void disableOrientationChange() {
    	_prevOrientation = this.getActivity().getRequestedOrientation();
    	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	else
    		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
    
    private void enableOrientationChange() {
    	this.getActivity().setRequestedOrientation(_prevOrientation);
    }
    
	/**
	 * Marks the summary as a preview and inserts it as a new row, then downloads it with the same
	 * chapter-count fallback as addStoryToLibrary.
	 */
	protected void previewStory(StorySummary s) {
		_story = new Story();
		s.ispreview = 1L;
		_db.insertStory(s);
		_story.summary = s;
		try {
			Integer.parseInt(_story.summary.chapters);
		} catch (NumberFormatException e) {
			_story.summary.chapters = "1";
		}
		DownloadStoryTask task = new DownloadStoryTask(this.getActivity(), s);
		StoryDownloadRequest req = new StoryDownloadRequest();
		req.summary = s;
		req.db = _db;
		// The preview request sets isReplace, which the library request leaves unset.
		req.isReplace = true;
		StoryCache.addTask(task);
		task.execute(req);
	}
	
}
