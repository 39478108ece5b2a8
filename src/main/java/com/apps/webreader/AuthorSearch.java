/*
 * Searches for authors by a text query and lists the results, with section, language and category
 * spinners to narrow the search. onCreate builds the drawer, the spinners (each holding only a
 * prompt) and the buttons. It then either searches at once with the query from an ACTION_SEARCH
 * intent or opens the system search UI, whose result arrives through onNewIntent. doSearch runs
 * the network call on a worker thread using getSearchParams, then on the UI thread swaps the
 * results into SearchResultsAdapter and refills the spinners through updateSettings. Tapping a
 * real result stores its author in StoryCache and opens AuthorView.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Html;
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
import com.apps.webreader.datastructs.AuthorSearchResults;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.util.DBHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class AuthorSearch extends Activity {

	/**
	 * Duration in milliseconds of the drawer handle's cross-fade, used both when opening and when
	 * closing.
	 */
	public static final int	HANDLE_TRANSITION_TIME	= 100;
	private SearchResultsAdapter	_adapter;
	private Spinner					_languageSpinner;
	private ProgressDialog			_progressDialog;
	/**
	 * Placeholder row shown when there are no results; its storyCount of -1 is what the row click
	 * handler checks to ignore it.
	 */
	private AuthorSearchResults		_emptySummary;
	private Spinner				_sectionsSpinner;
	private FanfictionNetSearch		_search;
	private String					_query;
	private Spinner					_categorySpinner;
	/**
	 * Parameter table reused from one search to the next; resetSearch sets it to null so the next
	 * getSearchParams starts a new table.
	 */
	private Hashtable<String, String>	_searchDic;
	/**
	 * Written by the worker thread in doSearch and read back in the runnable it posts to the UI
	 * thread.
	 */
	protected Vector<AuthorSearchResults>			_itemsSet;
	private AuthorSearchResults _currentAuthor;
	private ListView		  _listview;
	private Story	_story;
	private DBHelper _db;
	private int _prevOrientation;

	public AuthorSearch() {
		// The adapter is built here so that clearAdapter and setAdapter in onCreate can use it.
		_adapter = new SearchResultsAdapter();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.author_search);

		_db = DBHelper.instance(this);
		_listview = (ListView) findViewById(R.id.search_results_list);
		_emptySummary = new AuthorSearchResults();
		_emptySummary.author.name ="No Results Returned";
		_emptySummary.storyCount = -1;
		
		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer);
		drawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				// Closing the drawer reverses the handle's transition and shows the results list
				// again.
				TransitionDrawable t = (TransitionDrawable) ((ImageView) findViewById(R.id.handle)).getDrawable();
				t.setCrossFadeEnabled(true);
				t.reverseTransition(HANDLE_TRANSITION_TIME);
				_listview.setVisibility(View.VISIBLE);
			}
		});
		drawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				TransitionDrawable t = (TransitionDrawable) ((ImageView) findViewById(R.id.handle)).getDrawable();
				t.setCrossFadeEnabled(true);
				t.startTransition(HANDLE_TRANSITION_TIME);
				// The list is hidden while the drawer is open, so the drawer's controls are not
				// drawn over the results.
				_listview.setVisibility(View.GONE);
			}
		});

		_sectionsSpinner = (Spinner) findViewById(R.id.sections_spinner);

		Vector<String> sectionsVector = new Vector<String>();
		// Each spinner starts with a single prompt entry until a search supplies real options
		// through updateSettings.
		sectionsVector.add(getString(R.string.sections_prompt));
		ArrayAdapter<String> sectionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				sectionsVector);
		sectionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_sectionsSpinner.setAdapter(sectionsAdapter);

		_categorySpinner = (Spinner) findViewById(R.id.category_spinner);

		Vector<String> catVector = new Vector<String>();
		catVector.add(getString(R.string.category_prompt));
		ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				catVector);
		catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_categorySpinner.setAdapter(catAdapter);

		_languageSpinner = (Spinner) findViewById(R.id.language_spinner);

		Vector<String> langVector = new Vector<String>();
		langVector.add(getString(R.string.language_prompt));
		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				langVector);
		langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_languageSpinner.setAdapter(langAdapter);

		Button searchButton = (Button) findViewById(R.id.search_button);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});

		Button resetButton = (Button) findViewById(R.id.reset_search_button);
		resetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetSearch();
			}
		});

		// The list starts with the placeholder row before the adapter is bound.
		clearAdapter();

		ListView lv = (ListView) findViewById(R.id.search_results_list);
		lv.setAdapter(_adapter);

		final Intent intent = getIntent();
		// A search intent with a query searches at once; a missing query or any other action opens
		// the search UI instead.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			_query = intent.getStringExtra(SearchManager.QUERY);
			if (_query == null)
				onSearchRequested();
			else
				doSearch();
		} else {
			onSearchRequested();
		}

	}

	/**
	 * Shows an indeterminate progress dialog, runs the search on a new thread so the UI thread
	 * does not block, and posts the results back with runOnUiThread.
	 */
	private void doSearch() {

		_progressDialog = ProgressDialog.show(AuthorSearch.this, "", "Loading. Please wait...", true);

		Runnable searchTask = new Runnable() {

			@Override
			public void run() {
				// Created on the worker thread, before getSearchParams runs, so that
				// getSearchParams does not return null.
				if (_search == null)
					_search = new FanfictionNetSearch();

				if (_query == null) {
					// nothing to search for, so don't leave the dialog up
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The IllegalArgumentException is caught because dismiss throws it
							// when the dialog's window is no longer attached, for example after
							// the activity has gone.
							try {
								_progressDialog.dismiss();
							} catch (IllegalArgumentException e) {
							}
						}
					});
					return;
				}

				// Blocks this worker thread until the search returns; a null result falls back to
				// the placeholder row.
				_itemsSet = _search.authorsearch(_query, getSearchParams());

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (_itemsSet != null) {
							// The adapter takes the returned vector itself, so _itemsSet and the
							// adapter share one list from here on.
							_adapter.items = _itemsSet;
						} else {
							clearAdapter();
						}
						_adapter.notifyDataSetChanged();

						// Refills the spinners from the options the search object now holds, so
						// the spinner positions line up with its value lookups on the next search.
						updateSettings(_search);
						// dismiss dialog
						try {
							_progressDialog.dismiss();
						} catch (IllegalArgumentException e) {
						}

					}
				});

			}

		};
		Thread thread = new Thread(searchTask);
		thread.start();

	}

	/**
	 * Leaves exactly one row, the placeholder, whatever was listed before.
	 */
	private void clearAdapter() {
		_adapter.items.clear();
		_adapter.items.add(_emptySummary);
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Drops the stored parameters and returns each spinner to its single prompt entry, visible;
	 * the result list is left as it is.
	 */
	private void resetSearch() {
		_searchDic = null;

		// reset all the UI fields

		ArrayAdapter<String> a = (ArrayAdapter<String>) _sectionsSpinner.getAdapter();
		a.clear();
		a.add(getString(R.string.sections_prompt));
		a.notifyDataSetChanged();
		_sectionsSpinner.setVisibility(View.VISIBLE);

		a = (ArrayAdapter<String>) _categorySpinner.getAdapter();
		a.clear();
		a.add(getString(R.string.category_prompt));
		a.notifyDataSetChanged();
		_categorySpinner.setVisibility(View.VISIBLE);

		a = (ArrayAdapter<String>) _languageSpinner.getAdapter();
		a.clear();
		a.add(getString(R.string.language_prompt));
		a.notifyDataSetChanged();
		_languageSpinner.setVisibility(View.VISIBLE);

	}

	/**
	 * Maps each spinner's selected position through the search object's lookup to a value stored
	 * under "section", "language" or "category". A lookup that returns null stores "0". For
	 * example, section position 2 with getSectionValue(2) null gives section=0. A spinner with no
	 * entries leaves that key with the value from the previous search. Returns null until the
	 * first search has created the search object.
	 */
	private Dictionary<String, String> getSearchParams() {

		if (_search == null)
			return null;
		if (_searchDic == null)
			_searchDic = new Hashtable<String, String>();

		if (_sectionsSpinner.getCount() > 0) {
			int pos = _sectionsSpinner.getSelectedItemPosition();
			String value = _search.getSectionValue(pos);
			if (value == null)
				value = "0";
			_searchDic.put("section", value);
		}

		if (_languageSpinner.getCount() > 0) {
			int pos = _languageSpinner.getSelectedItemPosition();
			String value = _search.getLanguageValue(pos);
			if (value == null)
				value = "0";
			_searchDic.put("language", value);
		}

		if (_categorySpinner.getCount() > 0) {
			int pos = _categorySpinner.getSelectedItemPosition();
			String value = _search.getCategoryValue(pos);
			if (value == null)
				value = "0";
			_searchDic.put("category", value);
		}
		return _searchDic;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			_query = intent.getStringExtra(SearchManager.QUERY);
			doSearch();
		} else {
			onSearchRequested();
		}

	}

	/**
	 * For each of the three spinners, replaces its entries with the search object's options in
	 * their given order, which fixes the positions getSearchParams later maps. A spinner left with
	 * no options is hidden, and shown otherwise.
	 */
	private void updateSettings(SearchInterface si) {

		ArrayAdapter<String> a = (ArrayAdapter<String>) _sectionsSpinner.getAdapter();
		a.clear();
		Vector<String> items = si.getSectionOptions();
		if (items != null) {
			for (int i = 0; i < items.size(); i++)
				a.add(items.elementAt(i));
		}
		a.notifyDataSetChanged();
		if (a.getCount() == 0)
			_sectionsSpinner.setVisibility(View.GONE);
		else
			_sectionsSpinner.setVisibility(View.VISIBLE);

		a = (ArrayAdapter<String>) _languageSpinner.getAdapter();
		a.clear();
		items = si.getLanguageOptions();
		if (items != null) {
			for (int i = 0; i < items.size(); i++)
				a.add(items.elementAt(i));
		}
		a.notifyDataSetChanged();
		if (a.getCount() == 0)
			_languageSpinner.setVisibility(View.GONE);
		else
			_languageSpinner.setVisibility(View.VISIBLE);

		a = (ArrayAdapter<String>) _categorySpinner.getAdapter();
		a.clear();
		items = si.getCategoryOptions();
		if (items != null) {
			for (int i = 0; i < items.size(); i++)
				a.add(items.elementAt(i));
		}
		a.notifyDataSetChanged();
		if (a.getCount() == 0)
			_categorySpinner.setVisibility(View.GONE);
		else
			_categorySpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds the results to rows; viewItemMap records the item last bound to each row view so that
	 * the click listener finds the right item even after a view is recycled.
	 */
	class SearchResultsAdapter extends BaseAdapter {

		public Vector<AuthorSearchResults>	items;
		private Hashtable<View, AuthorSearchResults> viewItemMap;

		public SearchResultsAdapter() {
			items = new Vector<AuthorSearchResults>();
			viewItemMap = new Hashtable<View, AuthorSearchResults>();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int index) {
			return items.elementAt(index);
		}

		public long getItemId(int index) {
			// A row's id is simply its position.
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

			// Keyed by view, so binding a recycled view overwrites its previous entry instead of
			// adding a new one.
			viewItemMap.put(v, items.elementAt(index));
			TextView text = (TextView) v.findViewById(R.id.text);
			if (text != null)
				text.setText(Html.fromHtml(items.elementAt(index).toString()));

			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					AuthorSearchResults a = viewItemMap.get(v);
					// Skips the placeholder row, whose storyCount is -1.
					if (a != null && a.storyCount >= 0)
					{
						AuthorSearch.this.launchDialog(a);
					}
				}
			};

			v.setOnClickListener(listener);
			return v;
		}
	}
	/**
	 * Shows no dialog; the author is handed to AuthorView through StoryCache, and AuthorView reads
	 * it back with getCurrentAuthor.
	 */
	protected void launchDialog(AuthorSearchResults a) {
		StoryCache.setCurrentAuthor(a.author);
		Intent intent = new Intent(this, AuthorView.class);
		startActivity(intent);
	}
	/**
	 * Saves the current requested orientation, then locks to the present orientation, or to
	 * NOSENSOR when it is neither landscape nor portrait. enableOrientationChange restores the
	 * saved value, so the two calls must come in that order.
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
}
