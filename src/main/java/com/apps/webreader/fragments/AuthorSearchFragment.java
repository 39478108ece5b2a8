/*
 * Author search screen: a list of author results, plus a sliding drawer holding section, category
 * and language spinners and search and reset buttons. onActivityCreated wires the views, seeds
 * each spinner with a prompt string and shows a placeholder row, then either runs doSearch for a
 * preset query or asks the activity to open its search UI. doSearch turns spinner positions into
 * filter values, queries on a worker thread, and on the UI thread swaps the results into the
 * adapter and refills the spinners from the search object's option lists. Tapping a real result
 * stores its author in StoryCache and opens AuthorView.
 */
package com.apps.webreader.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.apps.webreader.AuthorView;
import com.apps.webreader.R;
import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.AuthorSearchResults;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.util.DBHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class AuthorSearchFragment extends Fragment {

	private ListView _listview;
	private SearchResultsAdapter _adapter = new SearchResultsAdapter();

	private DBHelper _db;
	/**
	 * Read by onActivityCreated and doSearch; when it is non-null at activity creation the search
	 * starts at once, otherwise the activity's search UI is requested.
	 */
	public String _query;
	protected Vector<AuthorSearchResults> _itemsSet;
	/**
	 * Created lazily on the first search thread and reused, so the option lists and value lookups
	 * used by getSearchParams and updateSettings come from the same object that ran the last
	 * search.
	 */
	private FanfictionNetSearch _search;

	public static final int HANDLE_TRANSITION_TIME = 100;

	/**
	 * Placeholder row shown when there are no results; its storyCount of -1 is what the row click
	 * handler checks to ignore it.
	 */
	private AuthorSearchResults _emptySummary;
	private Story _story;
	private ProgressDialog _progressDialog;
	private int _prevOrientation;
	private Spinner _sectionsSpinner;
	private Spinner _categorySpinner;
	private Spinner _languageSpinner;
	/**
	 * Filter values sent with each search; the same table is reused between searches and dropped
	 * by resetSearch.
	 */
	private Hashtable<String, String> _searchDic;
	private AuthorSearchResults _currentAuthor;

	public AuthorSearchFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.author_search_fragment, container,
				false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_db = DBHelper.instance(getActivity());

		_listview = (ListView) getActivity().findViewById(
				R.id.search_results_list);

		_emptySummary = new AuthorSearchResults();
		_emptySummary.author.name = "No Results Returned";
		_emptySummary.storyCount = -1;

		final SlidingDrawer drawer = (SlidingDrawer) getActivity()
				.findViewById(R.id.drawer);
		// Closing the drawer plays the handle transition backwards and shows the result list;
		// opening it plays the transition forwards and removes the list from layout.
		drawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				final ImageView handle = (ImageView) getActivity()
						.findViewById(R.id.handle);
				final TransitionDrawable trans = (TransitionDrawable) handle
						.getDrawable();
				trans.setCrossFadeEnabled(true);
				trans.reverseTransition(HANDLE_TRANSITION_TIME);
				_listview.setVisibility(View.VISIBLE);
			}
		});
		drawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				final ImageView handle = (ImageView) getActivity()
						.findViewById(R.id.handle);
				final TransitionDrawable trans = (TransitionDrawable) handle
						.getDrawable();
				trans.setCrossFadeEnabled(true);
				trans.startTransition(HANDLE_TRANSITION_TIME);
				_listview.setVisibility(View.GONE);
			}
		});

		_sectionsSpinner = (Spinner) getActivity().findViewById(
				R.id.sections_spinner);
		// Each spinner starts with a single prompt entry; real options replace it only after a
		// search returns, in updateSettings.
		final Vector<String> sectionsSpinnerArray = new Vector<String>();
		sectionsSpinnerArray.add(this.getString(R.string.sections_prompt));

		final ArrayAdapter<String> adapterSections = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				sectionsSpinnerArray);
		adapterSections
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_sectionsSpinner.setAdapter(adapterSections);

		_categorySpinner = (Spinner) getActivity().findViewById(
				R.id.category_spinner);
		final Vector<String> categorySpinnerArray = new Vector<String>();
		categorySpinnerArray.add(this.getString(R.string.category_prompt));

		final ArrayAdapter<String> adapterCategory = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				categorySpinnerArray);
		adapterCategory
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_categorySpinner.setAdapter(adapterCategory);

		_languageSpinner = (Spinner) getActivity().findViewById(
				R.id.language_spinner);
		final Vector<String> languageSpinnerArray = new Vector<String>();
		languageSpinnerArray.add(this.getString(R.string.language_prompt));

		final ArrayAdapter<String> adapterLanguage = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				languageSpinnerArray);
		adapterLanguage
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_languageSpinner.setAdapter(adapterLanguage);

		Button button = (Button) getActivity().findViewById(R.id.search_button);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch();
			}
		});

		button = (Button) getActivity().findViewById(R.id.reset_search_button);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetSearch();
			}
		});

		// Start with only the placeholder row so the list has one row before the first result
		// arrives.
		clearAdapter();
		_listview = (ListView) getActivity().findViewById(
				R.id.search_results_list);
		_listview.setAdapter(_adapter);

		if (_query != null)
			doSearch();
		else
			getActivity().onSearchRequested();

	}

	/**
	 * The search runs on a new thread. The adapter, spinners and progress dialog are touched again
	 * only inside the runOnUiThread block, except that with no query the dialog is dismissed at once
	 * (dismiss hands itself to the UI thread).
	 */
	public void doSearch() {
		// Shown before the worker starts and dismissed on the UI thread once the results have been
		// applied.
		_progressDialog = ProgressDialog.show(getActivity(), "",
				"Loading. Please wait...", true);

		final Runnable r = new Runnable() {

			@Override
			public void run() {

				// getSearchParams returns null while _search is null, so the search object has to
				// exist before the parameters are built.
				if (_search == null)
					_search = new FanfictionNetSearch();

				if (_query == null) {
					_progressDialog.dismiss();
					return;
				}

				// Blocking call on the worker thread; a null result leads to clearAdapter, which
				// leaves only the placeholder row.
				_itemsSet = _search.authorsearch(_query, getSearchParams());

				// the fragment may have been detached while searching
				final Activity activity = getActivity();
				if (activity == null)
					return;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Results replace the adapter's list object rather than being copied into
						// it, so a later clearAdapter empties this same vector.
						if (_itemsSet != null)
							_adapter.items = _itemsSet;
						else
							clearAdapter();

						_adapter.notifyDataSetChanged();
						// Refills the spinners from the search object's options, so the positions
						// read on the next search map onto these values.
						updateSettings(_search);
						_progressDialog.dismiss();
					}
				});
			}
		};

		Thread t = new Thread(r);
		t.start();

	}

	/**
	 * Empties the adapter down to the one placeholder row and redraws.
	 */
	private void clearAdapter() {
		_adapter.items.clear();
		_adapter.items.add(_emptySummary);
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Drops the saved filter values and puts each spinner back to its prompt entry, showing any
	 * that updateSettings had hidden. The result list is left as it is.
	 */
	private void resetSearch() {
		_searchDic = null;

		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) _sectionsSpinner
				.getAdapter();
		adapter.clear();
		adapter.add(this.getString(R.string.sections_prompt));
		adapter.notifyDataSetChanged();
		_sectionsSpinner.setVisibility(View.VISIBLE);

		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapterC = (ArrayAdapter<String>) _categorySpinner
				.getAdapter();
		adapterC.clear();
		adapterC.add(this.getString(R.string.category_prompt));
		adapterC.notifyDataSetChanged();
		_categorySpinner.setVisibility(View.VISIBLE);

		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapterL = (ArrayAdapter<String>) _languageSpinner
				.getAdapter();
		adapterL.clear();
		adapterL.add(this.getString(R.string.language_prompt));
		adapterL.notifyDataSetChanged();
		_languageSpinner.setVisibility(View.VISIBLE);

	}

	/**
	 * Turns each spinner's selected position into a value through the search object. A spinner
	 * with no entries adds no key, and a position the search object maps to null is sent as "0".
	 * Example: with only the prompt entry, position 0 is looked up, and if that gives null the
	 * section key is "0". Returns null before any search object exists.
	 */
	private Dictionary<String, String> getSearchParams() {
		if (_search == null)
			return null;

		if (_searchDic == null)
			_searchDic = new Hashtable<String, String>();

		int selection;
		String value;

		if (_sectionsSpinner.getCount() > 0) {

			selection = _sectionsSpinner.getSelectedItemPosition();
			value = _search.getSectionValue(selection);

			if (value == null)
				value = "0";

			_searchDic.put("section", value);
		}

		if (_languageSpinner.getCount() > 0) {
			selection = _languageSpinner.getSelectedItemPosition();
			value = _search.getLanguageValue(selection);

			if (value == null)
				value = "0";

			_searchDic.put("language", value);
		}

		if (_categorySpinner.getCount() > 0) {

			selection = _categorySpinner.getSelectedItemPosition();
			value = _search.getCategoryValue(selection);

			if (value == null)
				value = "0";

			_searchDic.put("category", value);
		}

		return _searchDic;
	}

	/**
	 * For each of section, language and category the adapter is emptied and filled from the
	 * matching option list. A null or empty list hides that spinner, otherwise it is shown. The
	 * prompt entry is not re-added here.
	 */
	private void updateSettings(SearchInterface search) {

		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapterS = (ArrayAdapter<String>) _sectionsSpinner
				.getAdapter();
		adapterS.clear();
		Vector<String> temp = search.getSectionOptions();

		if (temp != null)
			for (int i = 0; i < temp.size(); i++)
				adapterS.add(temp.elementAt(i));

		adapterS.notifyDataSetChanged();

		if (adapterS.getCount() == 0)
			_sectionsSpinner.setVisibility(View.GONE);
		else
			_sectionsSpinner.setVisibility(View.VISIBLE);

		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapterL = (ArrayAdapter<String>) _languageSpinner
				.getAdapter();
		adapterL.clear();
		temp = search.getLanguageOptions();

		if (temp != null)
			for (int i = 0; i < temp.size(); i++)
				adapterL.add(temp.elementAt(i));

		adapterL.notifyDataSetChanged();

		if (adapterL.getCount() == 0)
			_languageSpinner.setVisibility(View.GONE);
		else
			_languageSpinner.setVisibility(View.VISIBLE);

		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapterC = (ArrayAdapter<String>) _categorySpinner
				.getAdapter();
		adapterC.clear();
		temp = search.getCategoryOptions();

		if (temp != null)
			for (int i = 0; i < temp.size(); i++)
				adapterC.add(temp.elementAt(i));

		adapterC.notifyDataSetChanged();

		if (adapterC.getCount() == 0)
			_categorySpinner.setVisibility(View.GONE);
		else
			_categorySpinner.setVisibility(View.VISIBLE);

	}

	/**
	 * The author travels through StoryCache rather than the intent, so AuthorView is started with
	 * no extras.
	 */
	protected void launchDialog(AuthorSearchResults item) {
		StoryCache.setCurrentAuthor(item.author);
		Intent intent = new Intent(getActivity(), AuthorView.class);
		startActivity(intent);
	}

	/**
	 * Saves the requested orientation, then locks to the current one, falling back to NOSENSOR
	 * when it is neither landscape nor portrait. enableOrientationChange restores the saved value,
	 * so it has to follow a call to this method.
	 */
	private void disableOrientationChange() {
		_prevOrientation = getActivity().getRequestedOrientation();

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	private void enableOrientationChange() {
		getActivity().setRequestedOrientation(_prevOrientation);
	}

	class SearchResultsAdapter extends BaseAdapter {

		public Vector<AuthorSearchResults> items = new Vector<AuthorSearchResults>();
		/**
		 * Maps each row view to the item it last showed. Because getView reuses views, put
		 * replaces the old entry, and the click handler reads the current item from here.
		 */
		private Hashtable<View, AuthorSearchResults> viewItemMap = new Hashtable<View, AuthorSearchResults>();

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
			// Row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_story_search, null);

			}

			viewItemMap.put(v, items.elementAt(position));

			TextView text = (TextView) v.findViewById(R.id.text);

			// Row text is the result's toString rendered as HTML.
			if (text != null) {
                //noinspection deprecation
                text.setText(Html.fromHtml(items.elementAt(position).toString()));
			}

            // A new listener is set each time a row is bound; it finds its item through
            // viewItemMap rather than a captured position.
            v.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					AuthorSearchResults item = viewItemMap.get(v);

					if (item == null)
						return;

					// Negative count marks the "no results" placeholder
					if (item.storyCount < 0)
						return;

					AuthorSearchFragment.this.launchDialog(item);
				}
			});

			return v;
		}

	}
}
