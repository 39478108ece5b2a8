/*
 * Runs a story search screen: a free-text query plus seven filter spinners is sent to a
 * FanfictionNetSearch, the returned summaries fill a paged list, and tapping a result offers a
 * one-chapter preview or a full download into the library. A search starts from the incoming
 * search intent or the search button, runs on a worker thread through getSearchParams, then on the
 * UI thread replaces the list and refills the spinners through updateSettings with the options the
 * search object now reports. The "Load More" footer repeats the query with the page counter
 * advanced and appends the rows. Fields such as _search, _searchDic, _numPages, _itemsSet,
 * _progressDialog and _story are shared between the UI thread and these worker threads, and filter
 * values only become meaningful after a first search has supplied spinner options.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.util.DBHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class StorySearch  extends Activity {

	/**
	 * Each filter spinner starts with one prompt entry; updateSettings replaces its entries with
	 * the search object's options, and getSearchParams turns the selected position back into a
	 * request value.
	 */
	private Spinner _sectionsSpinner;
	private Spinner _categorySpinner;
	private Spinner _genreSpinner;
	private Spinner _languageSpinner;
	private Spinner _ratingSpinner;
	private Spinner _wordSpinner;
	private Spinner _statusSpinner;

	private ListView _listview;
	/**
	 * A row inflated from the result-row layout and reused as the "Load More" footer; it stays
	 * hidden until the first search completes.
	 */
	private View _footer;
	/**
	 * Created lazily on a worker thread by the first search and then reused, so its option lists
	 * and value lookups persist between searches.
	 */
	private FanfictionNetSearch _search;
	/**
	 * Filter map reused across searches and refilled by getSearchParams; resetSearch drops it so
	 * the next call starts from an empty map.
	 */
	private Hashtable<String, String> _searchDic;
	
	/**
	 * Page number sent as the "page" value: set to 1 by a new search and raised by one for each
	 * "Load More".
	 */
	private int _numPages;
	
	/**
	 * Last page returned by the search, written on a worker thread and read in the UI-thread
	 * callback that follows it.
	 */
	protected Vector<StorySummary> _itemsSet;
	private ProgressDialog _progressDialog;
	private SearchResultsAdapter _adapter = new SearchResultsAdapter();
	/**
	 * Placeholder row shown when a search returns null; it is removed before further pages are
	 * appended.
	 */
	private StorySummary _emptySummary;
	private StorySummary _currentStory;
	/**
	 * Story being downloaded; each preview or library add replaces it with a new Story before
	 * starting its worker thread.
	 */
	private Story _story;
	private DBHelper _db;
	/**
	 * Requested orientation saved by disableOrientationChange and put back by
	 * enableOrientationChange once a download ends.
	 */
	private int _prevOrientation;
	
    /**
     * Duration in milliseconds of the drawer handle's cross-fade.
     */
    public static final int HANDLE_TRANSITION_TIME = 100;
	private String _query;

	/**
	 * Builds the drawer, spinners, buttons and result list, then either runs the search carried by
	 * the launching intent or opens the system search box.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.story_search);
		
		_db = DBHelper.instance(this);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_footer = inflater.inflate(R.layout.item_story_search, null);
		_listview = (ListView) findViewById(R.id.search_results_list);
		
		// The list always starts with this placeholder so it is never empty before a search.
		_emptySummary = new StorySummary();
		_emptySummary.title = "No Results Returned";
		
		// Opening the drawer hides the result list and closing it shows it again; the handle image
		// fades forward or back to match.
		final SlidingDrawer sdrawer = (SlidingDrawer) findViewById(R.id.drawer);
		
		sdrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				// The handle's drawable must be a TransitionDrawable, otherwise this cast throws.
				TransitionDrawable transition = (TransitionDrawable) ((ImageView)findViewById(R.id.handle)).getDrawable();
				transition.setCrossFadeEnabled(true);
				transition.reverseTransition(HANDLE_TRANSITION_TIME);
				_listview.setVisibility(View.VISIBLE);
			}
		
		});
		
		sdrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			public void onDrawerOpened() {
				TransitionDrawable transition = (TransitionDrawable) ((ImageView)findViewById(R.id.handle)).getDrawable();
				transition.setCrossFadeEnabled(true);
				transition.startTransition(HANDLE_TRANSITION_TIME);
				_listview.setVisibility(View.GONE);
			}
		
		});
		
		// Each spinner gets an adapter holding only its prompt string, so before the first refill
		// getSearchParams sees one entry and looks up position 0.
		_sectionsSpinner = (Spinner) findViewById(R.id.sections_spinner);
		Vector<String> sectionPrompt = new Vector<String>();
		sectionPrompt.add(this.getString(R.string.sections_prompt));
		ArrayAdapter<String> sectionSpinA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item , sectionPrompt);
		sectionSpinA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_sectionsSpinner.setAdapter(sectionSpinA);

		_categorySpinner = (Spinner) findViewById(R.id.category_spinner);
		Vector<String> categoryPrompt = new Vector<String>();
		categoryPrompt.add(this.getString(R.string.category_prompt));
		ArrayAdapter<String> categorySpinA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item , categoryPrompt);
		categorySpinA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_categorySpinner.setAdapter(categorySpinA);
		
		
		_genreSpinner = (Spinner) findViewById(R.id.genre_spinner);
		Vector<String> genrePrompt = new Vector<String>();
		genrePrompt.add(this.getString(R.string.genre_prompt));
		ArrayAdapter<String> genreSpinA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item , genrePrompt);
		genreSpinA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_genreSpinner.setAdapter(genreSpinA);
		
		
		_languageSpinner = (Spinner) findViewById(R.id.language_spinner);
		Vector<String> languagePrompt = new Vector<String>();
		languagePrompt.add(this.getString(R.string.language_prompt));
		ArrayAdapter<String> languageSpinA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item , languagePrompt);
		languageSpinA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_languageSpinner.setAdapter(languageSpinA);
		
		
		_ratingSpinner = (Spinner) findViewById(R.id.rating_spinner);
		Vector<String> ratingPrompt = new Vector<String>();
		ratingPrompt.add(this.getString(R.string.rating_prompt));
		ArrayAdapter<String> ratingSpinA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item , ratingPrompt);
		ratingSpinA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_ratingSpinner.setAdapter(ratingSpinA);
		
		
		_wordSpinner = (Spinner) findViewById(R.id.words_spinner);
		Vector<String> wordsPrompt = new Vector<String>();
		wordsPrompt.add(this.getString(R.string.words_prompt));
		ArrayAdapter<String> wordsSpinA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item , wordsPrompt);
		wordsSpinA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_wordSpinner.setAdapter(wordsSpinA);
		
		
		_statusSpinner = (Spinner) findViewById(R.id.status_spinner);
		Vector<String> statusPrompt = new Vector<String>();
		statusPrompt.add(this.getString(R.string.status_prompt));
		ArrayAdapter<String> statusSpinA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item , statusPrompt);
		statusSpinA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_statusSpinner.setAdapter(statusSpinA);
		
		
		Button btnSearch = (Button) findViewById(R.id.search_button);
		btnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doSearch();
			}
		});
		
		Button btnResetSearch = (Button) findViewById(R.id.reset_search_button);
		btnResetSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				resetSearch();
			}
		});
		
		// Puts the placeholder row into the list before any search has run.
		clearAdapter();
		
		ListView lv = (ListView) findViewById(R.id.search_results_list);
		
		
		TextView tv = (TextView) _footer.findViewById(R.id.text);
		// getTextSize returns pixels, so the new size is set in pixels too: 20px becomes 22px.
		float oldSize = tv.getTextSize();
		float newSize = oldSize * 1.1f;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
		// Opaque light yellow, in ARGB form.
		tv.setTextColor(0xffffff66);
		tv.setText("Load More");
		_footer.setOnClickListener(new OnClickListener() { public void onClick(View v) { loadOneMorePage(); }});
		_footer.setVisibility(View.GONE);
		// The footer is added before setAdapter, which older ListView versions require.
		lv.addFooterView(_footer);
		
		lv.setAdapter(_adapter);
		
	    Intent intent = getIntent();
	    // An ACTION_SEARCH intent with a query searches at once; without a query, or with any
	    // other action, the search box is opened instead.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			_query = intent.getStringExtra(SearchManager.QUERY);
			if(_query != null)
				doSearch();
			else 
				this.onSearchRequested();
	    }
		else
		{
			this.onSearchRequested();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Fetches the next page with the same query and filters and appends it to the current results.
	 * The page counter is advanced before the request and moved back when the result is null, so
	 * the next tap asks for the failed page again.
	 */
	protected void loadOneMorePage() {
		// Raised before the worker thread starts so getSearchParams sends the new page: 1 becomes
		// 2 and "page" is "2".
		_numPages += 1;
		_progressDialog = ProgressDialog.show(StorySearch.this, "", "Loading. Please wait...", true);

		Runnable doLoadMoreSearch = new Runnable() {
			public void run() {
				if(_search == null)
					_search = new FanfictionNetSearch();
	
				// Same query and filters as the last search; only the "page" value differs.
				_itemsSet = _search.search(_query, getSearchParams());
				
				StorySearch.this.runOnUiThread(new Runnable() {
				    public void run() {
						if(_itemsSet != null) {
							// Drops the placeholder, if present, so it does not end up above the
							// appended rows.
							_adapter.items.remove(_emptySummary);
							_adapter.items.addAll(_itemsSet);
						}
						else {
							// Undo the increment on failure: 2 falls back to 1, so the next tap
							// asks for page 2 again.
							_numPages -= 1;
						}
						_adapter.notifyDataSetChanged();
						// A failure to dismiss is ignored so the list update above still stands.
						try {
							_progressDialog.dismiss();
						}
						catch(Exception e) { }
				    }
				});
			}
		};
		
		Thread searchThread = new Thread(doLoadMoreSearch);
		searchThread.start();  	
	}

	/**
	 * Starts a fresh search on a worker thread; results replace the list rather than extend it.
	 */
	private void doSearch() {
		_numPages = 1;
		
		_progressDialog = ProgressDialog.show(StorySearch.this, "", "Loading. Please wait...", true);

		Runnable doSearch = new Runnable() {
			public void run() {
				
				if(_search == null)
					_search = new FanfictionNetSearch();
	
				_itemsSet = _search.search(_query, getSearchParams());
				
				StorySearch.this.runOnUiThread(new Runnable() {
				    public void run() {
						if(_itemsSet != null) {
							// The adapter takes the returned vector itself, so a non-null empty
							// result shows no rows, not the placeholder.
							_adapter.items = _itemsSet;
						}
						else {
							clearAdapter();
						}
						_adapter.notifyDataSetChanged();
						
						// Refills the spinners from the options the search object holds after this
						// request.
						updateSettings(_search);							

						_progressDialog.dismiss();
						// The footer is shown after every completed search, whether or not results
						// came back.
						_footer.setVisibility(View.VISIBLE);
				    }
				});
			}
		};
			
		Thread searchThread = new Thread(doSearch);
		searchThread.start();  	
	}


	/**
	 * Leaves exactly one row, the placeholder, in the list.
	 */
	private void clearAdapter() {
		_adapter.items.clear();
		_adapter.items.add(_emptySummary);
		_adapter.notifyDataSetChanged();
	}

	
	/**
	 * Restores every spinner to its single prompt entry and makes it visible; results and the
	 * query are left as they are.
	 */
	private void resetSearch() {
		_searchDic = null;
		
		ArrayAdapter<String> sectionSpinA = (ArrayAdapter<String>) _sectionsSpinner.getAdapter();
		sectionSpinA.clear();
		sectionSpinA.add(this.getString(R.string.sections_prompt));
		sectionSpinA.notifyDataSetChanged();
		_sectionsSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<String> categorySpinA = (ArrayAdapter<String>) _categorySpinner.getAdapter();
		categorySpinA.clear();
		categorySpinA.add(this.getString(R.string.category_prompt));
		categorySpinA.notifyDataSetChanged();
		_categorySpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<String> genreSpinA = (ArrayAdapter<String>) _genreSpinner.getAdapter();
		genreSpinA.clear();
		genreSpinA.add(this.getString(R.string.genre_prompt));
		genreSpinA.notifyDataSetChanged();
		_genreSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<String> langSpinA = (ArrayAdapter<String>) _languageSpinner.getAdapter();
		langSpinA.clear();
		langSpinA.add(this.getString(R.string.language_prompt));
		langSpinA.notifyDataSetChanged();
		_languageSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<String> ratingSpinA = (ArrayAdapter<String>) _ratingSpinner.getAdapter();
		ratingSpinA.clear();
		ratingSpinA.add(this.getString(R.string.rating_prompt));
		ratingSpinA.notifyDataSetChanged();
		_ratingSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<String> wordsSpinA = (ArrayAdapter<String>) _wordSpinner.getAdapter();
		wordsSpinA.clear();
		wordsSpinA.add(this.getString(R.string.words_prompt));
		wordsSpinA.notifyDataSetChanged();
		_wordSpinner.setVisibility(View.VISIBLE);

		ArrayAdapter<String> statusSpinA = (ArrayAdapter<String>) _statusSpinner.getAdapter();
		statusSpinA.clear();
		statusSpinA.add(this.getString(R.string.status_prompt));
		statusSpinA.notifyDataSetChanged();
		_statusSpinner.setVisibility(View.VISIBLE);
	
	
	}
	/**
	 * Builds the request values from the spinners' selected positions, mapped through the search
	 * object; returns null when no search object exists yet.
	 */
	private Dictionary<String, String> getSearchParams() {
		
		if(_search == null)
			return null;
		
		if(_searchDic == null) {
			_searchDic = new Hashtable<String, String>();
		}
		
		// A spinner with no entries is skipped, so its key keeps whatever value the reused map
		// already held.
		if(_statusSpinner.getCount() > 0) {
			String search_status = _search.getStatusValue(_statusSpinner.getSelectedItemPosition());
			if(search_status == null) {
				// A position with no mapped value is sent as "0".
				search_status = "0";
			}
			_searchDic.put("status", search_status);
		}
		
		if(_sectionsSpinner.getCount() > 0) {				
			String search_section = _search.getSectionValue(_sectionsSpinner.getSelectedItemPosition());
			if(search_section == null)
				search_section = "0";
			_searchDic.put("section", search_section);
		}
		
		if(_ratingSpinner.getCount() > 0) {
			String search_rating = _search.getRatingValue(_ratingSpinner.getSelectedItemPosition());
			if(search_rating == null)
				search_rating = "0";
			_searchDic.put("rating", search_rating);
		}
	
		if(_languageSpinner.getCount() > 0) {	
			String search_language = _search.getLanguageValue(_languageSpinner.getSelectedItemPosition());
			if(search_language == null)
				search_language = "0";
			_searchDic.put("language", search_language);
		}
		
		if(_wordSpinner.getCount() > 0) {
			String search_words = _search.getWordValue(_wordSpinner.getSelectedItemPosition());
			if(search_words == null)
				search_words = "0";
			_searchDic.put("word", search_words);
		}
	
		if(_categorySpinner.getCount() > 0) {
			String search_category = _search.getCategoryValue(_categorySpinner.getSelectedItemPosition());
			if(search_category == null)
				search_category = "0";
			_searchDic.put("category", search_category);
		}
		
		if(_genreSpinner.getCount() > 0) {
			String search_genre = _search.getGenreValue(_genreSpinner.getSelectedItemPosition());
			if(search_genre == null)
				search_genre = "0";
			
			_searchDic.put("genre", search_genre);
		}
		
		// Always written last: with _numPages 3 the map carries "page" = "3".
		_searchDic.put("page", "" + _numPages);
		
		return _searchDic;
	}

	/**
	 * A new search intent delivered to the running activity searches immediately; unlike onCreate,
	 * the query is not checked for null first.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			_query = intent.getStringExtra(SearchManager.QUERY);
			doSearch();
		}
		else
		{
			this.onSearchRequested();
		}
	}

	/**
	 * For each filter spinner, replaces its entries with the matching option list from the search
	 * and hides it when the list is null or empty.
	 */
	private void updateSettings(SearchInterface search) {
		
		ArrayAdapter<String> sectionSpinA = (ArrayAdapter<String>) _sectionsSpinner.getAdapter();
		sectionSpinA.clear();
		Vector<String> sections = search.getSectionOptions();
		if(sections != null) {
			for(int i = 0; i < sections.size(); i++) {
				sectionSpinA.add(sections.elementAt(i));
			}
		}
		sectionSpinA.notifyDataSetChanged();
		// Hidden spinners have zero entries, so getSearchParams skips them.
		if(sectionSpinA.getCount() == 0) {
			_sectionsSpinner.setVisibility(View.GONE);
		}
		else {
			_sectionsSpinner.setVisibility(View.VISIBLE);
		}

		ArrayAdapter<String> ratingSpinA = (ArrayAdapter<String>) _ratingSpinner.getAdapter();
		ratingSpinA.clear();
		Vector<String> ratings = search.getRatingOptions();
		if(ratings != null) {
			for(int i = 0; i < ratings.size(); i++) {
				ratingSpinA.add(ratings.elementAt(i));
			}
		}
		ratingSpinA.notifyDataSetChanged();
		if(ratingSpinA.getCount() == 0) {
			_ratingSpinner.setVisibility(View.GONE);
		}
		else {
			_ratingSpinner.setVisibility(View.VISIBLE);
		}
		
		ArrayAdapter<String> langSpinA = (ArrayAdapter<String>) _languageSpinner.getAdapter();
		langSpinA.clear();
		Vector<String> language = search.getLanguageOptions();
		if(language != null) {
			for(int i = 0; i < language.size(); i++) {
				langSpinA.add(language.elementAt(i));
			}
		}
		langSpinA.notifyDataSetChanged();
		if(langSpinA.getCount() == 0) {
			_languageSpinner.setVisibility(View.GONE);
		}
		else {
			_languageSpinner.setVisibility(View.VISIBLE);
		}
		
		ArrayAdapter<String> genreSpinA = (ArrayAdapter<String>) _genreSpinner.getAdapter();
		genreSpinA.clear();
		Vector<String> genre = search.getGenreOptions();
		if(genre != null) {
			for(int i = 0; i < genre.size(); i++) {
				genreSpinA.add(genre.elementAt(i));
			}
		}
		genreSpinA.notifyDataSetChanged();
		if(genreSpinA.getCount() == 0) {
			_genreSpinner.setVisibility(View.GONE);
		}
		else {
			_genreSpinner.setVisibility(View.VISIBLE);
		}
		
		
		ArrayAdapter<String> wordsSpinA = (ArrayAdapter<String>) _wordSpinner.getAdapter();
		wordsSpinA.clear();
		Vector<String> words = search.getWordOptions();
		if(words != null) {
			for(int i = 0; i < words.size(); i++) {
				wordsSpinA.add(words.elementAt(i));
			}
		}
		wordsSpinA.notifyDataSetChanged();
		if(wordsSpinA.getCount() == 0) {
			_wordSpinner.setVisibility(View.GONE);
		}
		else {
			_wordSpinner.setVisibility(View.VISIBLE);
		}
		
		ArrayAdapter<String> statusSpinA = (ArrayAdapter<String>) _statusSpinner.getAdapter();
		statusSpinA.clear();
		Vector<String> status = search.getStatusOptions();
		if(status != null) {
			for(int i = 0; i < status.size(); i++) {
				statusSpinA.add(status.elementAt(i));
			}
		}
		statusSpinA.notifyDataSetChanged();
		if(statusSpinA.getCount() == 0) {
			_statusSpinner.setVisibility(View.GONE);
		}
		else {
			_statusSpinner.setVisibility(View.VISIBLE);
		}
		
		ArrayAdapter<String> categorySpinA = (ArrayAdapter<String>) _categorySpinner.getAdapter();
		categorySpinA.clear();
		Vector<String> category = search.getCategoryOptions();
		if(category != null) {
			for(int i = 0; i < category.size(); i++) {
				categorySpinA.add(category.elementAt(i));
			}
		}
		categorySpinA.notifyDataSetChanged();
		if(categorySpinA.getCount() == 0) {
			_categorySpinner.setVisibility(View.GONE);
		}
		else {
			_categorySpinner.setVisibility(View.VISIBLE);
		}
		
	}
		
	/**
	 * Supplies result rows from items and remembers which summary each row view shows, so a tap
	 * resolves to the summary currently bound to that view.
	 */
	class SearchResultsAdapter extends BaseAdapter {

		/**
		 * Replaced wholesale by doSearch and appended to by loadOneMorePage, both on the UI
		 * thread.
		 */
		public Vector<StorySummary> items = new Vector<StorySummary>();
		private Hashtable<View, StorySummary> viewItemMap = new Hashtable<View, StorySummary>();
		
		public int getCount() {
			 return items.size();
		}
	
		public Object getItem(int position) {
			return items.elementAt(position);
		}
	
		/**
		 * Row ids are positions, so ids shift when rows are removed.
		 */
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {

	        View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.item_story_search, null);
	        }

	        // A recycled view overwrites its entry, so the map holds one entry per distinct row
	        // view.
	        viewItemMap.put(v, items.elementAt(position));
	        
	        TextView tt = (TextView) v.findViewById(R.id.text);
			if (tt != null) {
				// The summary's toString output is rendered as HTML.
				tt.setText(Html.fromHtml(items.elementAt(position).toString()));
			}
			
			TextView desc = (TextView) v.findViewById(R.id.desc);
			StorySummary summary = items.elementAt(position);
			// summary.description must be non-null here, since its length is read.
			if (desc != null && summary != null) {
				// The description is shown only when it is non-empty; a recycled row hides it.
				if(summary.description.length() > 0) {
					desc.setText(Html.fromHtml(summary.description));
					desc.setVisibility(View.VISIBLE);
				}
				else {
					desc.setVisibility(View.GONE);
				}
			}

			// The listener reads the map at tap time instead of capturing position, so a recycled
			// row opens the summary it now shows.
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					StorySummary s = viewItemMap.get(v);
					// Rows with an empty page id are not actionable.
					if(s != null && s.page_id.length() > 0) {
						launchDialog(s);
					}
				}});
	        return v;
	    }
     }
	
	/**
	 * Offers two actions for a summary: index 0 previews it and index 1 adds it to the library.
	 */
	protected void launchDialog(final StorySummary s) {
	    final CharSequence[] items = {"Preview", "Add To Library"};
	    
	    // Kept in a field so the dialog callback acts on the summary chosen last.
	    _currentStory = s;
	    
    	AlertDialog.Builder builder = new AlertDialog.Builder(StorySearch.this);
    	builder.setTitle("Story " + s.page_id);
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	        if(item == 0) {
    	        	previewStory(_currentStory);
    	        }
    	        else if(item == 1) {
    	        	addStoryToLibrary(_currentStory);
    	        }
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
	
	/**
	 * Marks the summary as a full story, then downloads every chapter on a worker thread behind a
	 * non-cancelable horizontal progress dialog.
	 */
	protected void addStoryToLibrary(StorySummary s) {
		
		_story = new Story();

		// Stores the story, or completes the one a preview stored: one row, no longer a preview
		s.ispreview = 0;
		_db.updateStory(s);
		
		_story.summary = s;
		
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		
		// try to get the chapter number
		int numberOfChapters = 1;
		// Sets the progress maximum: "12" gives 12, while a non-number such as "?" is rewritten to
		// "1" so the worker's parse succeeds.
		try {
			numberOfChapters = Integer.parseInt(_story.summary.chapters);
		}
		catch(NumberFormatException e) {
			_story.summary.chapters = "1";
		}
		_progressDialog.setMax(numberOfChapters);

		_progressDialog.show();


		Runnable runDownloadStoryChapters = new Runnable() {
			public void run() {
				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
		    			    	
				// Chapters are fetched by 1-based number; with 3 chapters progress reads 0, 1, 2
				// while chapters 1, 2, 3 are requested.
				for(int i = 0, e = Integer.parseInt(_story.summary.chapters); i < e; ++i) {
					_progressDialog.setProgress(i);
					Chapter c = fetch.fetchChapter(_story.summary, i + 1);
					_story.summary.ispreview = 0;
					
					if(c != null) {
						_db.updateChapter(c);
						
						_story.chapters.add(c);
					}
					else {
						// Stops at the first chapter that fails; chapters already fetched stay
						// stored and in the story.
						break;
					}
				}
				// Always add it to the in memory cache
				StoryCache.insertStory(_story);

				_progressDialog.dismiss();
				enableOrientationChange();
			}
		};
		// Orientation is locked before the thread starts and restored by the thread when it
		// finishes.
		disableOrientationChange();

		Thread thread = new Thread(runDownloadStoryChapters);
		thread.start();
	}

	/**
	 * Saves the current requested orientation and pins the screen to its current landscape or
	 * portrait; any other configuration gets NOSENSOR.
	 */
	private void disableOrientationChange() {
		_prevOrientation = this.getRequestedOrientation();
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	/**
	 * Restores whatever orientation was requested before disableOrientationChange ran.
	 */
	private void enableOrientationChange() {
		setRequestedOrientation(_prevOrientation);
	}

	/**
	 * Stores the summary as a preview and fetches only chapter 1 on a worker thread, then caches
	 * the story.
	 */
	protected void previewStory(StorySummary s) {
		_story = new Story();
		s.ispreview = 1;

		// Previews use insertStory, while addStoryToLibrary later uses updateStory on the same
		// summary.
		_db.insertStory(s);

		_story.summary = s;

		_progressDialog = ProgressDialog.show(StorySearch.this, "", "Loading. Please wait...", true);

		Runnable downloadPreviewChapter = new Runnable() {
			public void run() {

				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();

				Chapter c = fetch.fetchChapter(_story.summary, 1); // preview is always first chapter

				// If chapter 1 fails, nothing is stored for it and the cached story has no
				// chapters.
				if(c != null) {

					_db.insertChapter(c);
					_story.chapters.add(c);
				}
					
				// Always add it to the in memory cache
				_story.summary.ispreview = 1;
				StoryCache.insertStory(_story);

				_progressDialog.dismiss();
				enableOrientationChange();
			}
		};

		// Locked before the worker starts; the worker restores it after dismissing the dialog.
		disableOrientationChange();
		
		Thread thread = new Thread(downloadPreviewChapter);
		thread.start();
	}
}
