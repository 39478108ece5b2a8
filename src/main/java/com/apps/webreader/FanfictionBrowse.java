/*
 * Lets the user browse a catalogue of links, page through results, filter them, and save stories
 * for reading. With no title or path extras, it lists fixed category links; otherwise a worker
 * thread calls FanfictionNetSearch.gotolink for the current path and query, and the UI thread
 * fills the list and rebuilds the filter spinners from the options the search object reports.
 * Tapping a plain link starts a new instance of this activity through the title, path and query
 * extras. Tapping a story row offers preview or add-to-library; both write through DBHelper and
 * StoryCache and fetch chapters on a worker thread while screen rotation is locked.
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
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.FanfictionLink;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetSearch;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.util.DBHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class FanfictionBrowse extends Activity {

	/**
	 * Backs the results list. doPath replaces its items with the fetched vector, loadOneMorePage
	 * appends to them, and initLinks fills them at the root.
	 */
	private SearchResultsAdapter _adapter = new SearchResultsAdapter();
	private String _query;
	private FanfictionNetSearch _search;
	private SlidingDrawer _slider;
	private Spinner _listselect;
	private Spinner _sortSpinner;
	private Spinner _char1Spinner;
	private Spinner _char2Spinner;
	private Spinner _statusSpinner;
	private Spinner _languageSpinner;
	private Spinner _ratingSpinner;
	private Spinner _lengthSpinner;
	private Spinner _verseSpinner;
	private Spinner _genreSpinner;
	private ProgressDialog _progressDialog;
	private ListView _listview;
	private View _footer;
	/**
	 * Set by updateSettings just before it refills the list-select spinner, so that the selection
	 * event that follows is swallowed once instead of navigating away.
	 */
	private boolean _lselectjustupdated;
	/**
	 * These three fields name the page on show. Paging, bookmarks, the search button and list
	 * selection all build their requests from them, and at the root all three are empty strings.
	 */
	private String _linkName;
	private String _linkPath;
	private String _linkQuery;
	private TextView _titleView;
	private DBHelper _db;
	/**
	 * Duration in milliseconds of the drawer handle's cross-fade, used both when opening and when
	 * closing.
	 */
	public static final int HANDLE_TRANSITION_TIME = 100;
	private StorySummary _currentStory;
	private Story _story;
	private Hashtable<String, String> _searchDic;
	/**
	 * Highest page number requested so far. It starts at 1 for the page doPath fetches, and
	 * loadOneMorePage raises it before each request.
	 */
	private int _numPages = 1;
	private Button _bookmark;
	private Vector<Searchmark> _searchmarks;
	/**
	 * Requested orientation saved by disableOrientationChange and put back by
	 * enableOrientationChange once a story fetch ends.
	 */
	private int _prevOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fanfiction_browse);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated from the same row layout as the results and is reused as the
		// "Load More" entry.
		_footer = inflater.inflate(R.layout.item_story_search, null);
		clearAdapter();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_linkName = extras.getString("title");
			_linkPath = extras.getString("path");
			_linkQuery = extras.getString("query");
		}
		
		// A missing title or path means the root page. The fixed category links are listed, and
		// the fields become empty strings so the length checks and string joins below do not meet
		// null.
		if (_linkName == null || _linkPath == null) {
			initLinks();
			_linkName = "";
			_linkPath = "";
			_linkQuery = "";
		}
		
		_titleView = (TextView)findViewById(R.id.search_title);
		if (_linkName.length() > 0)
			_titleView.setText(_linkName);
		// The query is shown only when it has 1 to 19 characters. For example, name "Books" with
		// query "l=2" gives the title "Books?l=2", while a longer filter query leaves just the
		// name.
		if (_linkQuery.length() > 0 && _linkQuery.length() < 20)
			_titleView.setText(_linkName + "?" + _linkQuery);
		
		_db = DBHelper.instance(this);
		
		_listselect = (Spinner) findViewById(R.id.list_select_spinner);
		// The spinner stays hidden until updateSettings receives a non-empty option list for it.
		_listselect.setVisibility(View.GONE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new Vector<String>());		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_listselect.setAdapter(adapter);
		_listselect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
				listSelectLink(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) { }
		});
		
		_bookmark = (Button)findViewById(R.id.bookmark_page);
		_bookmark.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				bookmarkPage();
			}
		});
		
		_listview = (ListView) findViewById(R.id.search_results_list);
		
		initSlider();
		initOptionsList();
		initSearchMarks();

		ListView list = (ListView) findViewById(R.id.search_results_list);
		
		TextView text = (TextView)_footer.findViewById(R.id.text);
		// Makes the footer text 10% larger than the row text, so a 20px size becomes 22px.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize()*1.1f);
		text.setTextColor(0xFFFFFF66);
		text.setText("Load More");
		_footer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				loadOneMorePage();
			}
		});
		// The footer appears only after doPath finishes, and updateSettings hides it again when
		// list-select options exist.
		_footer.setVisibility(View.GONE);		
		// The footer is added before setAdapter because older Android versions reject
		// addFooterView once an adapter is set.
		list.addFooterView(_footer);
		list.setAdapter(_adapter);
		
		// Only a non-root page triggers a network fetch; the root relies on the links initLinks
		// added.
		if (_linkPath != null && _linkPath.length() > 0) {
			doPath();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	/**
	 * Loads bookmarks from the database only when the StoryCache copy is null. saveBookmark clears
	 * that copy to force a reload that includes the new row.
	 */
	private void initSearchMarks() {
		_searchmarks = StoryCache.getSearchMarks();
		if (_searchmarks == null) {
			_searchmarks = _db.selectAllSearchmarks();
			StoryCache.setSearchMarks(_searchmarks);
		}	
	}
	
	/**
	 * Asks for a name and stores the current path and query under it. The name is passed on as
	 * typed, including an empty string.
	 */
	protected void bookmarkPage() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(this)			
			.setTitle("Save Bookmark")
			.setMessage("Enter Bookmark Name:")
			.setView(input)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
			         Editable value = input.getText();
			         saveBookmark(value.toString());
			     }
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
			         try {
			         	dialog.dismiss();
			         }
			         catch(Exception e) {}
				} }).show();						
	}
	
	/**
	 * The stored query is _linkQuery as opened. The "p=" paging suffix is built locally in
	 * loadOneMorePage and is never part of it, so a bookmark reopens at page 1.
	 */
	protected void saveBookmark(String bookmarkName) {
		Searchmark s = new Searchmark();
		s.name = bookmarkName;
		s.query = _linkQuery;
		s.path = _linkPath;
		_db.insertSearchmark(s);
		StoryCache.setSearchMarks(null);
		initSearchMarks();
	}

	/**
	 * The page number is raised on the UI thread before the fetch. For example, with _numPages at
	 * 1, an empty query becomes "p=2", and "l=3" becomes "l=3&p=2".
	 */
	protected void loadOneMorePage() {
		_numPages++;
		_progressDialog = ProgressDialog.show(FanfictionBrowse.this, "",
				"Loading. Please wait...", true);
		Runnable loader = new Runnable() {
			public void run() {
				// The search object is created lazily and then reused, so the filter option
				// lookups keep reading the state of the latest gotolink call.
				if (_search == null) {
					_search = new FanfictionNetSearch();
				}
				String query = _linkQuery;
				if (query.length() == 0)
					query = "p="+_numPages;
				else query += "&p=" + _numPages;				
				// gotolink runs on this worker thread, and its result is handed to the UI thread
				// through the shared _itemsSet field.
				_itemsSet = _search.gotolink(_linkPath, query);

				runOnUiThread(new Runnable() {
					public void run() {
						if (_itemsSet != null)
							_adapter.items.addAll(_itemsSet);
						else _numPages--; // the page failed: the next tap asks for it again
						_adapter.notifyDataSetChanged();
						try { _progressDialog.dismiss(); } catch(Exception e){}
					}
				});
			}
		};
		new Thread(loader).start();		
	}

	private void initLinks() {
		// Each root entry carries a name, an empty second field and a site path. Selecting one
		// goes through moveToLink, because these entries have no story summary.
		_adapter.items.add(new FanfictionLink("Anime", "", "/anime/"));
		_adapter.items.add(new FanfictionLink("Books", "", "/book/"));
		_adapter.items.add(new FanfictionLink("Cartoons", "", "/cartoon/"));
		_adapter.items.add(new FanfictionLink("Comics", "", "/comic/"));
		_adapter.items.add(new FanfictionLink("Game", "", "/game/"));
		_adapter.items.add(new FanfictionLink("Misc", "", "/misc/"));
		_adapter.items.add(new FanfictionLink("Movies", "", "/movie/"));
		_adapter.items.add(new FanfictionLink("Plays", "", "/play/"));
		_adapter.items.add(new FanfictionLink("TV", "", "/tv/"));
		_adapter.items.add(new FanfictionLink("Anime Crossovers", "", "/crossovers/anime/"));
		_adapter.items.add(new FanfictionLink("Book Crossovers", "", "/crossovers/book/"));
		_adapter.items.add(new FanfictionLink("Cartoon Crossovers", "", "/crossovers/cartoon/"));
		_adapter.items.add(new FanfictionLink("Comic Crossovers", "", "/crossovers/comic/"));
		_adapter.items.add(new FanfictionLink("Game Crossovers", "", "/crossovers/game/"));
		_adapter.items.add(new FanfictionLink("Misc Crossovers", "", "/crossovers/misc/"));
		_adapter.items.add(new FanfictionLink("Movie Crossovers", "", "/crossovers/movie/"));
		_adapter.items.add(new FanfictionLink("Play Crossovers", "", "/crossovers/play/"));
		_adapter.items.add(new FanfictionLink("TV Crossovers", "", "/crossovers/tv/"));
	}

	/**
	 * The drawer stays hidden until updateSettings finds filter options. Opening it hides the
	 * results and bookmark button, and closing shows them again. The handle view must be an
	 * ImageView whose drawable is a TransitionDrawable, or the casts here throw.
	 */
	private void initSlider() {
		_slider = (SlidingDrawer) findViewById(R.id.drawer);
		_slider.setVisibility(View.GONE);
		_slider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				View v = (View) findViewById(R.id.handle);
				TransitionDrawable trans = (TransitionDrawable) ((ImageView) v)
						.getDrawable();
				trans.setCrossFadeEnabled(true);
				trans.reverseTransition(HANDLE_TRANSITION_TIME);

				_listview.setVisibility(View.VISIBLE);
				_bookmark.setVisibility(View.VISIBLE);
			}
		});
		_slider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				View v = (View) findViewById(R.id.handle);
				TransitionDrawable trans = (TransitionDrawable) ((ImageView) v)
						.getDrawable();
				trans.setCrossFadeEnabled(true);
				trans.startTransition(HANDLE_TRANSITION_TIME);

				_listview.setVisibility(View.GONE);
				_bookmark.setVisibility(View.GONE);
			}
		});
		
		Button btn = (Button)findViewById(R.id.search_button);
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Submits the filters by opening a new instance for the same path. Its query is
				// built by genOptions from the spinner selections that getSearchParams converts.
				FanfictionLink link = new FanfictionLink(_linkName, "", _linkPath, _search.genOptions(getSearchParams()));
				moveToLink(link);
			}
		});
	}

	/**
	 * Gives each filter spinner a single prompt entry until updateSettings replaces its contents.
	 * Each adapter is built over a Vector because ArrayAdapter.clear and add change the backing
	 * list, which must therefore be mutable.
	 */
	private void initOptionsList() {
		_sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
		Vector<String> empty = new Vector<String>();
		empty.add(getString(R.string.sort_prompt));
		ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, empty);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_sortSpinner.setAdapter(sortAdapter);

		_char1Spinner = (Spinner) findViewById(R.id.character1_spinner);
		empty = new Vector<String>();
		empty.add(getString(R.string.char1_prompt));
		ArrayAdapter<String> char1Adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, empty);
		char1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_char1Spinner.setAdapter(char1Adapter);

		_char2Spinner = (Spinner) findViewById(R.id.character2_spinner);
		empty = new Vector<String>();
		empty.add(getString(R.string.char2_prompt));
		ArrayAdapter<String> char2Adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, empty);
		char2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_char2Spinner.setAdapter(char2Adapter);

		_genreSpinner = (Spinner) findViewById(R.id.genre_spinner);
		empty = new Vector<String>();
		empty.add(getString(R.string.genre_prompt));
		ArrayAdapter<String> genreAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, empty);
		genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_genreSpinner.setAdapter(genreAdapter);

		_languageSpinner = (Spinner) findViewById(R.id.language_spinner);
		empty = new Vector<String>();
		empty.add(getString(R.string.language_prompt));
		ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, empty);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_languageSpinner.setAdapter(languageAdapter);

		_ratingSpinner = (Spinner) findViewById(R.id.rating_spinner);
		empty = new Vector<String>();
		empty.add(getString(R.string.rating_prompt));
		ArrayAdapter<String> ratingAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, empty);
		ratingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_ratingSpinner.setAdapter(ratingAdapter);

		_lengthSpinner = (Spinner) findViewById(R.id.length_spinner);
		empty = new Vector<String>();
		empty.add(getString(R.string.length_prompt));
		ArrayAdapter<String> lengthAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, empty);
		lengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_lengthSpinner.setAdapter(lengthAdapter);

		_statusSpinner = (Spinner) findViewById(R.id.status_spinner);
		empty = new Vector<String>();
		empty.add(getString(R.string.status_prompt));
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, empty);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_statusSpinner.setAdapter(statusAdapter);
		
		_verseSpinner = (Spinner) findViewById(R.id.verse_spinner);
		empty = new Vector<String>();
		empty.add(getString(R.string.verse_prompt));
		ArrayAdapter<String> verseAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, empty);
		verseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_verseSpinner.setAdapter(verseAdapter);
	}
	
	/**
	 * Written by worker threads in doPath and loadOneMorePage, and read only inside their
	 * runOnUiThread blocks.
	 */
	protected Vector<FanfictionLink> _itemsSet;
	/**
	 * Fetches the current path and query. On success the adapter takes the returned vector itself;
	 * on null the list is emptied. Either way updateSettings then rebuilds every spinner from the
	 * search object.
	 */
	private void doPath() {
		_progressDialog = ProgressDialog.show(FanfictionBrowse.this, "",
				"Loading. Please wait...", true);
		Runnable loader = new Runnable() {
			public void run() {
				if (_search == null)
					_search = new FanfictionNetSearch();
				_itemsSet = _search.gotolink(_linkPath, _linkQuery);

				runOnUiThread(new Runnable() {
					public void run() {
						// The footer is shown before updateSettings runs, because that call hides
						// it again when the list-select spinner has options.
						_footer.setVisibility(View.VISIBLE);
						if (_itemsSet != null)
							_adapter.items = _itemsSet;
						else clearAdapter();
						_adapter.notifyDataSetChanged();
						updateSettings(_search);
						try { _progressDialog.dismiss(); } catch(Exception e){}
					}
				});

			}
		};

		new Thread(loader).start();
	}
	
	private void doSearch() {
		_progressDialog = ProgressDialog.show(FanfictionBrowse.this, "",
				"Loading. Please wait...", true);
		Runnable loader = new Runnable() {
			public void run() {
				if (_search == null)
					_search = new FanfictionNetSearch();
			}
		};
		
		new Thread(loader).start();
	}

	/**
	 * Also runs in onCreate before initLinks, so the root list starts from an empty item vector.
	 */
	private void clearAdapter() {
		_adapter.items.clear();
		_adapter.notifyDataSetChanged();
	}
	
	@SuppressWarnings("unused")
	private void resetSearch() {
		_searchDic = null;
		ArrayAdapter<String> adapter;
		adapter = (ArrayAdapter<String>)_sortSpinner.getAdapter();
		adapter.clear();			
		adapter.add(getString(R.string.sections_prompt));
		adapter.notifyDataSetChanged();
		_sortSpinner.setVisibility(View.VISIBLE);
		
		adapter = (ArrayAdapter<String>)_char1Spinner.getAdapter();
		adapter.clear();			
		adapter.add(getString(R.string.category_prompt));
		adapter.notifyDataSetChanged();
		_char1Spinner.setVisibility(View.VISIBLE);
		
		adapter = (ArrayAdapter<String>)_genreSpinner.getAdapter();
		adapter.clear();			
		adapter.add(getString(R.string.genre_prompt));
		adapter.notifyDataSetChanged();
		_genreSpinner.setVisibility(View.VISIBLE);

		adapter = (ArrayAdapter<String>)_languageSpinner.getAdapter();
		adapter.clear();			
		adapter.add(getString(R.string.language_prompt));
		adapter.notifyDataSetChanged();
		_languageSpinner.setVisibility(View.VISIBLE);
		
		adapter = (ArrayAdapter<String>)_ratingSpinner.getAdapter();
		adapter.clear();			
		adapter.add(getString(R.string.rating_prompt));
		adapter.notifyDataSetChanged();
		_ratingSpinner.setVisibility(View.VISIBLE);
		
		adapter = (ArrayAdapter<String>)_lengthSpinner.getAdapter();
		adapter.clear();			
		adapter.add(getString(R.string.words_prompt));
		adapter.notifyDataSetChanged();
		_lengthSpinner.setVisibility(View.VISIBLE);

		adapter = (ArrayAdapter<String>)_statusSpinner.getAdapter();
		adapter.clear();			
		adapter.add(getString(R.string.status_prompt));
		adapter.notifyDataSetChanged();
		_statusSpinner.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Converts each non-empty spinner's selected position into a parameter value through the
	 * search object, with a null lookup becoming "0". For example, a status spinner at position 2
	 * whose getStatusValue(2) returns null gives "status"="0". The same Hashtable is reused, so a
	 * key put on an earlier call stays when that spinner is empty later. The method returns null
	 * when no search object exists.
	 */
	private Dictionary<String, String> getSearchParams() {
		if (_search == null) return null;
		
		if (_searchDic == null) _searchDic = new Hashtable<String, String>();
		
		String result;
		if (_statusSpinner.getCount() > 0) {
			result = _search.getStatusValue(_statusSpinner.getSelectedItemPosition());
			if (result == null) result = "0";
			_searchDic.put("status", result);
		}
		if (_sortSpinner.getCount() > 0) {
			result = _search.getSortValue(_sortSpinner.getSelectedItemPosition());
			if (result == null) result = "0";
			_searchDic.put("sortid", result);
		}
		if (_ratingSpinner.getCount() > 0) {
			result = _search.getRatingValue(_ratingSpinner.getSelectedItemPosition());
			if (result == null) result = "0";
			_searchDic.put("rating", result);
		}
		if (_languageSpinner.getCount() > 0) {
			result = _search.getLanguageValue(_languageSpinner.getSelectedItemPosition());
			if (result == null) result = "0";
			_searchDic.put("language", result);
		}
		if (_lengthSpinner.getCount() > 0) {
			result = _search.getLengthValue(_lengthSpinner.getSelectedItemPosition());
			if (result == null) result = "0";
			_searchDic.put("len", result);
		}
		if (_char1Spinner.getCount() > 0) {
			result = _search.getChar1Value(_char1Spinner.getSelectedItemPosition());
			if (result == null) result = "0";
			_searchDic.put("charid1", result);
		}
		if (_char2Spinner.getCount() > 0) {
			result = _search.getChar2Value(_char2Spinner.getSelectedItemPosition());
			if (result == null) result = "0";
			_searchDic.put("charid2", result);
		}
		if (_genreSpinner.getCount() > 0) {
			result = _search.getGenreValue(_genreSpinner.getSelectedItemPosition());
			if (result == null) result = "0";
			_searchDic.put("genre", result);
		}
		if (_verseSpinner.getCount() > 0) {
			result = _search.getVerseValue(_verseSpinner.getSelectedItemPosition());
			if (result == null) result = "0";
			_searchDic.put("verseid", result);
		}
		
		return _searchDic;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A search intent stores the query text and calls doSearch; any other new intent opens the
		// search UI instead.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			_query = intent.getStringExtra(SearchManager.QUERY);
			doSearch();
		} else {
			onSearchRequested();
		}
	}

	/**
	 * The index argument is not used; the value comes from the spinner's selected position. The
	 * new link replaces the whole query, so a lookup result of "5" opens the same path with query
	 * "l=5".
	 */
	private void listSelectLink(int index) {
		if (_lselectjustupdated) {
			_lselectjustupdated = false;
			return;
		}

		String newval = _search.getLSelectValue(_listselect.getSelectedItemPosition());
		if (newval != null) {
			FanfictionLink link = new FanfictionLink(_linkName, "", _linkPath, "l=" + newval);
			moveToLink(link);			
		}
	}

	/**
	 * Each spinner is refilled from the matching option getter, and a null or empty list hides it.
	 * The drawer is hidden first and shown again as soon as any filter spinner, not the
	 * list-select one, gets items.
	 */
	private void updateSettings(SearchInterface search) {		
		// The flag is set before the adapter changes so that the selection callback they cause is
		// ignored by listSelectLink.
		_lselectjustupdated = true;		
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) _listselect.getAdapter();
		adapter.clear();
		Vector<String> list = search.getLSelectOptions();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_listselect.setVisibility(View.GONE);
		} else {
			_listselect.setVisibility(View.VISIBLE);
			// A page that offers list-select options is not paged, so its Load More footer is
			// hidden.
			_footer.setVisibility(View.GONE);
		}

		_slider.setVisibility(View.GONE);
		adapter = (ArrayAdapter<String>) _sortSpinner.getAdapter();
		adapter.clear();
		list = search.getSortOptions();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_sortSpinner.setVisibility(View.GONE);
		} else {
			_sortSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		adapter = (ArrayAdapter<String>) _ratingSpinner.getAdapter();
		adapter.clear();
		list = search.getRatingOptions();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_ratingSpinner.setVisibility(View.GONE);
		} else {
			_ratingSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		adapter = (ArrayAdapter<String>) _languageSpinner.getAdapter();
		adapter.clear();
		list = search.getLanguageOptions();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_languageSpinner.setVisibility(View.GONE);
		} else {
			_languageSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		adapter = (ArrayAdapter<String>) _genreSpinner.getAdapter();
		adapter.clear();
		list = search.getGenreOptions();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_genreSpinner.setVisibility(View.GONE);
		} else {
			_genreSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}

		adapter = (ArrayAdapter<String>) _lengthSpinner.getAdapter();
		adapter.clear();
		list = search.getLengthOptions();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_lengthSpinner.setVisibility(View.GONE);
		} else {
			_lengthSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}
		
		adapter = (ArrayAdapter<String>) _statusSpinner.getAdapter();
		adapter.clear();			
		list = search.getStatusOptions();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_statusSpinner.setVisibility(View.GONE);
		} else {
			_statusSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}		
		
		adapter = (ArrayAdapter<String>) _verseSpinner.getAdapter();
		adapter.clear();			
		list = search.getVerseOptions();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_verseSpinner.setVisibility(View.GONE);
		} else {
			_verseSpinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}		
		
		adapter = (ArrayAdapter<String>) _char1Spinner.getAdapter();
		adapter.clear();			
		list = search.getChar1Options();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_char1Spinner.setVisibility(View.GONE);
		} else {
			_char1Spinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}		
		
		adapter = (ArrayAdapter<String>) _char2Spinner.getAdapter();
		adapter.clear();			
		list = search.getChar2Options();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.elementAt(i));
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			_char2Spinner.setVisibility(View.GONE);
		} else {
			_char2Spinner.setVisibility(View.VISIBLE);
			_slider.setVisibility(View.VISIBLE);
		}		
		
	}

	/**
	 * The summary is kept in a field because the item listener runs later and reads it from there.
	 * Item 0 previews the story and item 1 adds it to the library.
	 */
	protected void launchDialog(StorySummary story) {
		final CharSequence[] items = { "Preview", "Add To Library" };
		_currentStory = story;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Story " + story.page_id);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					previewStory(_currentStory);
				} else if (item == 1) {
					addStoryToLibrary(_currentStory);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Each link opens a fresh instance of this activity, which stays on the back stack, so Back
	 * returns to this page.
	 */
	private void moveToLink(FanfictionLink link) {
		Intent newSearch = new Intent(this, FanfictionBrowse.class);
		Bundle ex = new Bundle();
		ex.putString("title", link.name);
		ex.putString("path", link.path);
		ex.putString("query", link.query);
		newSearch.putExtras(ex);
		startActivity(newSearch);
	}

	protected void addStoryToLibrary(StorySummary storySummary) {
		if (storySummary == null) 
			return;
		
		_story = new Story();
		// Stores the story, or completes the one a preview stored: one row, no longer a preview
		storySummary.ispreview = 0;
		_db.updateStory(storySummary);
		
		_story.summary = storySummary;
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		int chapters;
		// A chapters value that is not a number is treated as one chapter and written back as "1",
		// so the worker's own parse below succeeds. For example, "12" sets the bar maximum to 12.
		try {
			chapters = Integer.parseInt(_story.summary.chapters);			
		}
		catch(NumberFormatException e) {
			chapters = 1;
			_story.summary.chapters = "1";
		}
		_progressDialog.setMax(chapters);
		_progressDialog.show(); 
		
		Runnable loader = new Runnable() {
			@Override
			public void run() {
				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
				Chapter chapter;				
				int max = Integer.parseInt(_story.summary.chapters);
				// Chapters are requested from 1 to max. The bar shows how many chapters are
				// finished before each fetch, and the loop stops at the first null chapter.
				// Chapters fetched before that are stored, and the story is cached even when some
				// are missing.
				for (int i = 0; i < max; i++) {
					_progressDialog.setProgress(i);
					chapter = fetch.fetchChapter(_story.summary, i+1);
					_story.summary.ispreview = 0;
					if (chapter == null) break;
					_db.updateChapter(chapter);
					_story.chapters.add(chapter);
				}
				StoryCache.insertStory(_story);
				_progressDialog.dismiss();
				enableOrientationChange();
			}
		};
		// The orientation is locked before the thread starts, because a rotation would recreate
		// this activity while the dialog and fetch are still tied to it.
		disableOrientationChange();
		new Thread(loader).start();
	}
	
	/**
	 * Pins the screen to its current orientation, falling back to SCREEN_ORIENTATION_NOSENSOR when
	 * the configuration reports neither landscape nor portrait.
	 */
	private void disableOrientationChange() {
		_prevOrientation = getRequestedOrientation();
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {    		
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);    		
		} else if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    		
		} else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);    		
	}
	
	private void enableOrientationChange() {
		setRequestedOrientation(_prevOrientation);    								
	}	

	/**
	 * Stores the summary as a preview and fetches only chapter 1. If that fetch returns null, the
	 * story is still cached, with no chapters. A later addStoryToLibrary updates this same row.
	 */
	protected void previewStory(StorySummary storySummary) {
		_story = new Story();
		storySummary.ispreview = 1;
		_db.insertStory(storySummary);
		
		_story.summary = storySummary;
		_progressDialog = ProgressDialog.show(FanfictionBrowse.this, "",
				"Loading. Please wait...", true);
		Runnable loader = new Runnable() {
			public void run() {
				FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
				Chapter chapter = fetch.fetchChapter(_story.summary, 1);
				if (chapter != null) {
					_db.insertChapter(chapter);
					_story.chapters.add(chapter);
				}
				_story.summary.ispreview = 1;
				StoryCache.insertStory(_story);
				_progressDialog.dismiss();
				enableOrientationChange();
			}
		};
		disableOrientationChange();
		new Thread(loader).start();
	}

	/**
	 * viewItemMap records which link each row view showed when it was last bound. Recycled views
	 * overwrite their entry, so the click listener always finds the link currently on screen.
	 */
	class SearchResultsAdapter extends BaseAdapter {
		public Vector<FanfictionLink> items = new Vector<FanfictionLink>();
		private Hashtable<View, FanfictionLink> viewItemMap = new Hashtable<View, FanfictionLink>();

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.elementAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled view when given. The title is rendered as HTML from the link's
		 * toString, and the description line is shown only for a summary with a non-empty
		 * description.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_story_search, null);
			}
			viewItemMap.put(v, items.elementAt(position));

			TextView tv = (TextView) v.findViewById(R.id.text);
			FanfictionLink item = items.elementAt(position);
			if (tv != null) {
				tv.setText(Html.fromHtml(item.toString()));
			}
			tv = (TextView) v.findViewById(R.id.desc);
			if (tv != null && item.summary != null && item.summary.description.length() > 0) {
				tv.setText(Html.fromHtml(item.summary.description));
				tv.setVisibility(View.VISIBLE);
			}
			else if (tv != null) {
				tv.setVisibility(View.GONE);
			}
			
			// The bookmark button follows the row bound most recently. A bound row without a story
			// page id hides the button, and a story row shows it.
			if (item.summary == null || item.summary.page_id.length() <= 0)
				_bookmark.setVisibility(View.GONE);
			else _bookmark.setVisibility(View.VISIBLE);
			
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FanfictionLink link = viewItemMap.get(v);
					// Rows with a summary and a non-empty page id are stories and open the preview
					// or library dialog; all other rows navigate.
					if (link.summary != null && link.summary.page_id.length() > 0) {
						launchDialog(link.summary);
					} else {
						moveToLink(link);
					}
				}
			};
			v.setOnClickListener(listener);

			return v;
		}
	}

}
