/*
 * Drives one level of a browse screen: it shows a list of links loaded from a path and query, lets
 * the user page through results, narrow them with filter spinners in a sliding drawer, bookmark
 * the current path, and open a story as a preview or a library entry. The intent extras "title",
 * "path" and "query" choose what is loaded; with no usable path, a fixed list of top-level
 * categories is shown instead. Loading runs on a background thread that fills _search and
 * _itemsSet, then posts a UI step that fills the adapter and rebuilds the spinners from the
 * options that search exposes. Tapping a plain link starts a new activity of the same kind with
 * that link's extras, so each level of browsing is its own screen.
 */
package com.apps.webreader.fragments;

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
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.BrowseFragmentActivity;
import com.apps.webreader.R;
import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.FanfictionLink;
import com.apps.webreader.datastructs.Searchmark;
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

/**
 * Views are looked up in onActivityCreated, so every handler below assumes that method has run.
 */
public class BrowseFragment extends Fragment
{
  private ListView _listview;
  private View _footer;
  /**
   * Filter values built by getSearchParams; the same table is reused, so a key written once stays
   * until overwritten.
   */
  private Hashtable<String, String> _searchDic;
  private Vector<Searchmark> _searchmarks;

  private Story _story;

  /**
   * Page most recently returned by the background load, written on the worker thread and read in
   * the UI step that follows.
   */
  protected Vector<FanfictionLink> _itemsSet;

  /**
   * Count of pages shown so far; the first load asks for no page number, so the first "Load More"
   * requests page 2.
   */
  private int _numPages = 1;
  private SlidingDrawer _slider;
  private FanfictionNetSearch _search;
  private Button _bookmark;
  private TextView _titleView;
  private Spinner _listselect;
  /**
   * Set just before the list-select spinner is refilled, so listSelectLink ignores the selection
   * callback that refilling triggers.
   */
  private boolean _lselectjustupdated;
  private DBHelper _db;

  private Spinner _sortSpinner;
  private Spinner _char1Spinner;
  private Spinner _char2Spinner;
  private Spinner _genreSpinner;
  private Spinner _languageSpinner;
  private Spinner _ratingSpinner;
  private Spinner _lengthSpinner;
  private Spinner _statusSpinner;
  private Spinner _verseSpinner;

  private int _prevOrientation;
  /**
   * Duration in milliseconds of the handle image cross-fade when the drawer opens or closes.
   */
  public static final int HANDLE_TRANSITION_TIME = 100;
  /**
   * Summary the story dialog acts on; the dialog's click handler reads this field rather than its
   * own argument.
   */
  private StorySummary _currentStory;

  public String _query;
  /**
   * Path, query and display name of the current level, taken from the intent extras; moveToLink
   * and saveBookmark reuse them.
   */
  public String _linkPath;
  public String _linkQuery;
  public String _linkName;

  /**
   * One progress dialog shared by the loaders; a new load replaces the reference before the
   * previous one is dismissed.
   */
  private ProgressDialog _progressDialog;

  /**
   * Adapter for the results list; items are FanfictionLink entries, and each row's click is
   * resolved through the view-to-item map.
   */
  class SearchResultsAdapter extends BaseAdapter
  {
    public Vector<FanfictionLink> items = new Vector<FanfictionLink>();
    /**
     * Maps each row view to the item it currently shows, so the shared click listener can find the
     * item for a tapped row.
     */
    private Hashtable<View, FanfictionLink> viewItemMap = new Hashtable<View, FanfictionLink>();

    public int getCount()
    {
      return items.size();
    }

    public Object getItem(int position)
    {
      return items.elementAt(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      // A recycled row view is reused as is; only when none is given is a new row inflated.
      View v = convertView;
      if (v == null)
      {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.item_story_search, null);
      }
      // Overwrites the entry for a recycled view, so a click always resolves to the item bound
      // most recently, not the one it showed first.
      viewItemMap.put(v, items.elementAt(position));

      TextView titleview = (TextView) v.findViewById(R.id.text);
      FanfictionLink struct = items.elementAt(position);
      if (titleview != null)
        titleview.setText(Html.fromHtml(struct.toString()));
      TextView descview = (TextView) v.findViewById(R.id.desc);
      if (descview != null)
      {
        // Rows without a summary or with an empty description collapse the second line instead of
        // showing blank space.
        if (struct.summary != null && struct.summary.description.length() > 0)
        {
          descview.setText(Html.fromHtml(struct.summary.description));
          descview.setVisibility(View.VISIBLE);
        }
        else
        {
          descview.setVisibility(View.GONE);
        }
      }

      if (struct.summary != null && struct.summary.page_id.length() > 0)
      {
        _bookmark.setVisibility(View.VISIBLE);
      }
      else
      {
        _bookmark.setVisibility(View.GONE);

      }

      // A link whose summary has a page id is treated as a story and opens the Preview/Add dialog;
      // anything else is followed as a navigation link.
      v.setOnClickListener(new View.OnClickListener()
      {

        public void onClick(View v)
        {
          FanfictionLink it = viewItemMap.get(v);
          if (it.summary != null && it.summary.page_id.length() > 0)
          {
            launchDialog(it.summary);
          }
          else
          {
            moveToLink(it);
          }
        }
      });

      return v;
    }
  }

  /**
   * Created in the constructor so initLinks and clearAdapter can fill it before the list view
   * exists.
   */
  private SearchResultsAdapter _adapter;

  public BrowseFragment()
  {
    _adapter = new SearchResultsAdapter();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.browse_fragment, container, false);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onActivityCreated(Bundle icicle)
  {
    super.onActivityCreated(icicle);
    LayoutInflater inflater = (LayoutInflater) getActivity()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The "Load More" footer reuses the search-result row layout and is restyled below.
    _footer = inflater.inflate(R.layout.item_story_search, null);
    // Empties the adapter first so the seeded category list or the loaded page is the only
    // content.
    clearAdapter();
    Bundle extras = getActivity().getIntent().getExtras();
    if (extras != null)
    {
      _linkName = extras.getString("title");
      _linkPath = extras.getString("path");
      _linkQuery = extras.getString("query");
    }
    // A non-empty title and path mean this screen was opened from a link; otherwise the top-level
    // categories are seeded and all three link fields are blanked so later length checks see empty
    // strings.
    if (_linkName != null && _linkPath != null && _linkName.length() != 0
        && _linkPath.length() != 0)
    {

    }
    else
    {
      initLinks();
      _linkName = "";
      _linkPath = "";
      _linkQuery = "";
    }
    _titleView = (TextView) getView().findViewById(R.id.search_title);
    if (_linkName.length() > 0)
    {
      _titleView.setText(Html.fromHtml(_linkName));
    }
    // A short query is appended to the title, for example name "Anime" and query "l=1" give
    // "Anime?l=1"; queries of 20 characters or more leave the plain name.
    if (_linkQuery.length() > 0 && _linkQuery.length() < 20)
    {
      _titleView
          .setText(Html.fromHtml(_linkName + "?" + _linkQuery));
    }
    _db = DBHelper.instance(getActivity());
    _listselect = (Spinner) getView().findViewById(R.id.list_select_spinner);
    // The list-select spinner stays hidden until updateSettings finds options for it.
    _listselect.setVisibility(View.GONE);
    ArrayAdapter<String> potential_adapter;
    Vector<String> potential_vector = new Vector<String>();
    potential_adapter = new ArrayAdapter<String>(getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        potential_vector); // List<T> objects
    potential_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _listselect.setAdapter(potential_adapter);

    // Each selection is forwarded to listSelectLink, which skips the one fired by refilling the
    // spinner.
    _listselect.setOnItemSelectedListener(new OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int pos,
          long id)
      {
        BrowseFragment.this.listSelectLink(pos);
      }

      public void onNothingSelected(AdapterView<?> parent)
      {

      }
    });

    _bookmark = (Button) getView().findViewById(R.id.bookmark_page);
    _bookmark.setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View v)
      {
        bookmarkPage();
      }
    });
    _bookmark.setVisibility(View.VISIBLE);
    _listview = (ListView) getView().findViewById(R.id.search_results_list);

    initSlider();
    initOptionsList();
    initSearchMarks();
    ListView lv = (ListView) getView().findViewById(R.id.search_results_list);
    TextView tv = (TextView) _footer.findViewById(R.id.text);
    // Enlarges the footer text by a tenth of its current pixel size and gives it a fixed ARGB
    // color so it stands apart from the result rows.
    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.1f);
    tv.setTextColor(0xffffff66);
    tv.setText("Load More");
    _footer.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        BrowseFragment.this.loadOneMorePage();
      }
    });
    // The footer stays hidden until doPath has loaded the first page.
    _footer.setVisibility(View.GONE);
    // The footer is added before setAdapter, because older ListView versions accept footers only
    // before an adapter is set.
    lv.addFooterView(_footer);
    lv.setAdapter(_adapter);
    // Only screens opened from a link load remotely; the category list is already in the adapter.
    if (_linkPath != null && _linkPath.length() > 0)
      doPath();

  }

  /**
   * Uses the shared searchmark cache when filled, otherwise reads all searchmarks from the
   * database and stores them in the cache.
   */
  private void initSearchMarks()
  {
    _searchmarks = StoryCache.getSearchMarks();
    if(_searchmarks == null)
    {
      _searchmarks = _db.selectAllSearchmarks();
      StoryCache.setSearchMarks(_searchmarks);
    }
  }

  /**
   * Asks for a name and saves the current path and query under it; Cancel only dismisses the
   * dialog.
   */
  protected void bookmarkPage()
  {
    final EditText input = new EditText(getActivity());
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    new AlertDialog.Builder(getActivity())
        .setTitle("Save Bookmark")
        .setMessage("Enter Bookmark Name:")
        .setView(input)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            Editable value = input.getText();
            // The typed text is passed on as is, so an empty name is saved too.
            saveBookmark(value.toString());

          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            try
            {
              dialog.dismiss();
            }
            catch (Exception e)
            {
            }
          }
        }).show();
  }

  /**
   * Stores the current path and query as a searchmark under the given name.
   */
  protected void saveBookmark(String name)
  {
    Searchmark searchmark = new Searchmark();
    searchmark.name = name;
    searchmark.query = _linkQuery;
    searchmark.path = _linkPath;
    _db.insertSearchmark(searchmark);
    // Clearing the cache forces initSearchMarks to reread the database, so the new row is
    // included.
    StoryCache.setSearchMarks(null);
    initSearchMarks();
  }

  /**
   * Fetches the next page and appends it to the list instead of replacing it.
   */
  protected void loadOneMorePage()
  {
    // Incremented on the UI thread before the worker starts, so the worker reads the new page
    // number.
    _numPages++;

    _progressDialog = ProgressDialog.show(getActivity(), "",
        "Loading. Please wait...", true);
    Runnable load_runner = new Runnable()
    {
      public void run()
      {
        // If the fragment is no longer attached by the time the thread runs, it returns without
        // loading.
        final Activity activity = getActivity();
        if (activity == null)
          return;
        if (_search == null)
        {
          _search = new FanfictionNetSearch();
        }
        // The page number is added as a query parameter: an empty query gives "p=2", and
        // "sortid=1" gives "sortid=1&p=2".
        String query = _linkQuery;
        if (query.length() == 0)
          query = "p=" + _numPages;
        else
          query += "&p=" + _numPages;
        // Network fetch on the worker thread; the result is handed to the UI thread through
        // _itemsSet.
        _itemsSet = _search.gotolink(_linkPath, query);
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            // Adapter changes stay on the UI thread; a null page adds nothing but still refreshes
            // the list and dismisses the dialog.
            if (_itemsSet != null)
              _adapter.items.addAll(_itemsSet);
            _adapter.notifyDataSetChanged();
            try
            {
              _progressDialog.dismiss();
            }
            catch (Exception e)
            {
            }
          }
        });
      }
    };
    Thread thread = new Thread(load_runner);
    thread.start();

  }

  /**
   * Seeds the fixed top-level categories, each with an empty second field and a site-relative
   * path; tapping one goes through moveToLink.
   */
  private void initLinks()
  {
    _adapter.items.add(new FanfictionLink("Anime", "", "/anime/"));
    _adapter.items.add(new FanfictionLink("Books", "", "/book/"));
    _adapter.items.add(new FanfictionLink("Cartoons", "", "/cartoon/"));
    _adapter.items.add(new FanfictionLink("Comics", "", "/comic/"));
    _adapter.items.add(new FanfictionLink("Game", "", "/game/"));
    _adapter.items.add(new FanfictionLink("Misc", "", "/misc/"));
    _adapter.items.add(new FanfictionLink("Movies", "", "/movie/"));
    _adapter.items.add(new FanfictionLink("Plays", "", "/play/"));
    _adapter.items.add(new FanfictionLink("TV", "", "/tv/"));
    _adapter.items.add(new FanfictionLink("Anime Crossovers", "",
        "/crossovers/anime/"));
    _adapter.items.add(new FanfictionLink("Book Crossovers", "",
        "/crossovers/book/"));
    _adapter.items.add(new FanfictionLink("Cartoon Crossovers", "",
        "/crossovers/cartoon/"));
    _adapter.items.add(new FanfictionLink("Comic Crossovers", "",
        "/crossovers/comic/"));
    _adapter.items.add(new FanfictionLink("Game Crossovers", "",
        "/crossovers/game/"));
    _adapter.items.add(new FanfictionLink("Misc Crossovers", "",
        "/crossovers/misc/"));
    _adapter.items.add(new FanfictionLink("Movie Crossovers", "",
        "/crossovers/movie/"));
    _adapter.items.add(new FanfictionLink("Play Crossovers", "",
        "/crossovers/play/"));
    _adapter.items.add(new FanfictionLink("TV Crossovers", "",
        "/crossovers/tv/"));

  }

  /**
   * Hides the filter drawer until updateSettings finds options for at least one filter spinner,
   * and wires its open and close handlers and the search button.
   */
  private void initSlider()
  {
    _slider = (SlidingDrawer) getView().findViewById(R.id.drawer);
    _slider.setVisibility(View.GONE);

    // Closing reverses the handle transition and brings back the list and bookmark button hidden
    // while it was open.
    _slider.setOnDrawerCloseListener(new OnDrawerCloseListener()
    {

      public void onDrawerClosed()
      {
        final ImageView handle = (ImageView) getView().findViewById(R.id.handle);
        
        TransitionDrawable td = (TransitionDrawable)handle.getDrawable();
        td.setCrossFadeEnabled(true);
        td.reverseTransition(HANDLE_TRANSITION_TIME);
        _listview.setVisibility(View.VISIBLE);
        _bookmark.setVisibility(View.VISIBLE);
      }

    });
    // Opening runs the handle transition forward and hides the list and bookmark button behind the
    // drawer.
    _slider.setOnDrawerOpenListener(new OnDrawerOpenListener()
    {
      public void onDrawerOpened()
      {
        ImageView handle = (ImageView) getView().findViewById(R.id.handle);
        TransitionDrawable td = (TransitionDrawable)handle.getDrawable();
        td.setCrossFadeEnabled(true);
        td.startTransition(HANDLE_TRANSITION_TIME);
        _listview.setVisibility(View.GONE);
        _bookmark.setVisibility(View.GONE);
      }
    });

    Button searchButton = (Button) getView().findViewById(R.id.search_button);
    searchButton.setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View v)
      {
        // Builds a link to the same name and path, with the query generated from the selected
        // filters, and opens it as a new screen.
        moveToLink(new FanfictionLink(_linkName, "", _linkPath, _search
            .genOptions(getSearchParams())));
      }
    });
  }

  /**
   * Gives each of the nine filter spinners a one-item adapter holding its prompt string.
   */
  private void initOptionsList()
  {
    Spinner spnr;
    ArrayAdapter<String> sections_adapter;
    Vector<String> sections_vector;

    // Each adapter is backed by a growable Vector, because updateSettings later calls clear and
    // add, which an ArrayAdapter built over a fixed-size list rejects.
    spnr = (_sortSpinner = (Spinner) getView().findViewById(R.id.sort_spinner));
    sections_vector = new Vector<String>();
    sections_vector.add(getString(R.string.sort_prompt));
    sections_adapter = new ArrayAdapter<String>(
        getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        sections_vector); // List<T> objects
    sections_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(sections_adapter);

    spnr = _char1Spinner = (Spinner) getView()
        .findViewById(R.id.character1_spinner);
    sections_vector = new Vector<String>();
    sections_vector.add(getString(R.string.char1_prompt));
    sections_adapter = new ArrayAdapter<String>(
        getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        sections_vector); // List<T> objects
    sections_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(sections_adapter);

    spnr = _char2Spinner = (Spinner) getView()
        .findViewById(R.id.character2_spinner);
    sections_vector = new Vector<String>();
    sections_vector.add(getString(R.string.char2_prompt));
    sections_adapter = new ArrayAdapter<String>(
        getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        sections_vector); // List<T> objects
    sections_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(sections_adapter);

    spnr = _genreSpinner = (Spinner) getView().findViewById(R.id.genre_spinner);
    sections_vector = new Vector<String>();
    sections_vector.add(getString(R.string.genre_prompt));
    sections_adapter = new ArrayAdapter<String>(
        getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        sections_vector); // List<T> objects
    sections_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(sections_adapter);

    spnr = _languageSpinner = (Spinner) getView().findViewById(
        R.id.language_spinner);
    sections_vector = new Vector<String>();
    sections_vector.add(getString(R.string.language_prompt));
    sections_adapter = new ArrayAdapter<String>(
        getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        sections_vector); // List<T> objects
    sections_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(sections_adapter);

    spnr = _ratingSpinner = (Spinner) getView()
        .findViewById(R.id.rating_spinner);
    sections_vector = new Vector<String>();
    sections_vector.add(getString(R.string.rating_prompt));
    sections_adapter = new ArrayAdapter<String>(
        getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        sections_vector); // List<T> objects
    sections_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(sections_adapter);

    spnr = _lengthSpinner = (Spinner) getView()
        .findViewById(R.id.length_spinner);
    sections_vector = new Vector<String>();
    sections_vector.add(getString(R.string.length_prompt));
    sections_adapter = new ArrayAdapter<String>(
        getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        sections_vector); // List<T> objects
    sections_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(sections_adapter);

    spnr = _statusSpinner = (Spinner) getView()
        .findViewById(R.id.status_spinner);
    sections_vector = new Vector<String>();
    sections_vector.add(getString(R.string.status_prompt));
    sections_adapter = new ArrayAdapter<String>(
        getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        sections_vector); // List<T> objects
    sections_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(sections_adapter);

    spnr = _verseSpinner = (Spinner) getView()
        .findViewById(R.id.verse_spinner);
    sections_vector = new Vector<String>();
    sections_vector.add(getString(R.string.verse_prompt));
    sections_adapter = new ArrayAdapter<String>(
        getActivity(), // Context context
        android.R.layout.simple_spinner_item, // int textViewResourceId
        sections_vector); // List<T> objects
    sections_adapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(sections_adapter);
  }

  /**
   * Loads the first page of the current path and query in the background, then fills the list and
   * rebuilds the filter spinners.
   */
  private void doPath()
  {
    _progressDialog = ProgressDialog.show(getActivity(), "",
        "Loading. Please wait...", true);
    Runnable load_runner = new Runnable()
    {
      public void run()
      {
        final Activity activity = getActivity();
        if (activity == null)
          return;
        if (_search == null)
        {
          _search = new FanfictionNetSearch();
        }
        // Runs on the worker thread; _search is created here when missing, before its result and
        // options are read on the UI thread.
        _itemsSet = _search.gotolink(_linkPath,_linkQuery);
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            // The footer is shown here and may be hidden again by updateSettings when the
            // list-select spinner has options.
            _footer.setVisibility(View.VISIBLE);
            // The adapter takes over the returned Vector itself, so later pages are appended into
            // that same vector.
            if (_itemsSet != null)
              _adapter.items = _itemsSet;
            else
              clearAdapter();
            _adapter.notifyDataSetChanged();
            // Spinner options come from the _search that just ran gotolink, so they match the page
            // now shown.
            updateSettings(_search);
            try
            {
              _progressDialog.dismiss();
            }
            catch (Exception e)
            {
            }
          }
        });
      }
    };
    Thread thread = new Thread(load_runner);
    thread.start();
  }

  public void doSearch()
  {
    _progressDialog = ProgressDialog.show(getActivity(), "",
        "Loading. Please wait...", true);
    Runnable load_runner = new Runnable()
    {
      public void run()
      {
        if (_search == null)
        {
          _search = new FanfictionNetSearch();
        }
      }
    };
    Thread thread = new Thread(load_runner);
    thread.start();
  }

  private void clearAdapter()
  {
    _adapter.items.clear();
    _adapter.notifyDataSetChanged();
  }

  private void resetSearch()
  {
    _searchDic = null;
    ArrayAdapter<String> adapter;
    adapter = (ArrayAdapter<String>) _sortSpinner.getAdapter();
    adapter.clear();
    adapter.add(getString(R.string.sections_prompt));
    adapter.notifyDataSetChanged();
    _sortSpinner.setVisibility(View.VISIBLE);
    adapter = (ArrayAdapter<String>) _char1Spinner.getAdapter();
    adapter.clear();
    adapter.add(getString(R.string.category_prompt));
    adapter.notifyDataSetChanged();
    _char1Spinner.setVisibility(View.VISIBLE);
    adapter = (ArrayAdapter<String>) _genreSpinner.getAdapter();
    adapter.clear();
    adapter.add(getString(R.string.genre_prompt));
    adapter.notifyDataSetChanged();
    _genreSpinner.setVisibility(View.VISIBLE);
    adapter = (ArrayAdapter<String>) _languageSpinner.getAdapter();
    adapter.clear();
    adapter.add(getString(R.string.language_prompt));
    adapter.notifyDataSetChanged();
    _languageSpinner.setVisibility(View.VISIBLE);
    adapter = (ArrayAdapter<String>) _ratingSpinner.getAdapter();
    adapter.clear();
    adapter.add(getString(R.string.rating_prompt));
    adapter.notifyDataSetChanged();
    _ratingSpinner.setVisibility(View.VISIBLE);
    adapter = (ArrayAdapter<String>) _lengthSpinner.getAdapter();
    adapter.clear();
    adapter.add(getString(R.string.words_prompt));
    adapter.notifyDataSetChanged();
    _lengthSpinner.setVisibility(View.VISIBLE);
    adapter = (ArrayAdapter<String>) _statusSpinner.getAdapter();
    adapter.clear();
    adapter.add(getString(R.string.status_prompt));
    adapter.notifyDataSetChanged();
    _statusSpinner.setVisibility(View.VISIBLE);
  }

  /**
   * Returns null before any load has created _search.
   */
  private Dictionary<String, String> getSearchParams()
  {
    if (_search == null)
      return null;
    String result = null;
    if (_searchDic == null)
      _searchDic = new Hashtable<String, String>();

    // Each filter is read only when its spinner has entries; the selected position is mapped to a
    // value by _search, and a null result is stored as "0".
    int cnt = _statusSpinner.getCount();
    if (cnt > 0)
    {
      result = _search.getStatusValue(_statusSpinner
          .getSelectedItemPosition());
      if (result == null)
        result = "0";
      _searchDic.put("status", result);
    }
    cnt = _sortSpinner.getCount();
    if (cnt > 0)
    {
      result = _search.getSortValue(_sortSpinner
          .getSelectedItemPosition());
      if (result == null)
        result = "0";
      _searchDic.put("sortid", result);
    }
    cnt = _ratingSpinner.getCount();
    if (cnt > 0)
    {
      result = _search.getRatingValue(_ratingSpinner
          .getSelectedItemPosition());
      if (result == null)
        result = "0";
      _searchDic.put("rating", result);
    }
    cnt = _languageSpinner.getCount();
    if (cnt > 0)
    {
      result = _search.getLanguageValue(_languageSpinner
          .getSelectedItemPosition());
      if (result == null)
        result = "0";
      _searchDic.put("language", result);
    }
    cnt = _lengthSpinner.getCount();
    if (cnt > 0)
    {
      result = _search.getLengthValue(_lengthSpinner
          .getSelectedItemPosition());
      if (result == null)
        result = "0";
      _searchDic.put("len", result);
    }
    cnt = _char1Spinner.getCount();
    if (cnt > 0)
    {
      result = _search.getChar1Value(_char1Spinner
          .getSelectedItemPosition());
      if (result == null)
        result = "0";
      _searchDic.put("charid1", result);
    }
    cnt = _char2Spinner.getCount();
    if (cnt > 0)
    {
      result = _search.getChar2Value(_char2Spinner
          .getSelectedItemPosition());
      if (result == null)
        result = "0";
      _searchDic.put("charid2", result);
    }
    cnt = _genreSpinner.getCount();
    if (cnt > 0)
    {
      result = _search.getGenreValue(_genreSpinner
          .getSelectedItemPosition());
      if (result == null)
        result = "0";
      _searchDic.put("genre", result);
    }
    cnt = _verseSpinner.getCount();
    if (cnt > 0)
    {
      result = _search.getVerseValue(_verseSpinner
          .getSelectedItemPosition());
      if (result == null)
        result = "0";
      _searchDic.put("verseid", result);
    }
    return _searchDic;
  }

  protected void onNewIntent(Intent intent)
  {
    if (Intent.ACTION_SEARCH.equals(intent.getAction()))
    {
      _query = intent.getStringExtra(SearchManager.QUERY);
      doSearch();
    }
    else
    {
      getActivity().onSearchRequested();
    }
  }

  /**
   * The pos argument is not used; the spinner's current selection is read instead.
   */
  private void listSelectLink(int pos)
  {
    // Swallows exactly one callback after updateSettings refills the spinner, so refilling does
    // not navigate by itself.
    if (_lselectjustupdated)
    {
      _lselectjustupdated = false;
      return;
    }
    // Maps the selected position to a value and opens the same path with query "l=" plus that
    // value, for example a value of 5 gives "l=5"; a null value does nothing.
    String link = _search
        .getLSelectValue(_listselect.getSelectedItemPosition());
    if (link != null)
    {
      moveToLink(new FanfictionLink(_linkName, "", _linkPath, "l=" + link));
    }
  }

  /**
   * Refills every spinner from the options the search exposes; each spinner with no options is
   * hidden.
   */
  private void updateSettings(SearchInterface search)
  {
    Vector<String> options;
    // Set before clear and add, which can fire a selection callback that listSelectLink must
    // ignore.
    _lselectjustupdated = true;
    ArrayAdapter<String> adapter = (ArrayAdapter<String>) _listselect
        .getAdapter();
    adapter.clear();
    options = search.getLSelectOptions();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _listselect.setVisibility(View.GONE);
    else
    {
      _listselect.setVisibility(View.VISIBLE);
      // When the list-select spinner has entries the "Load More" footer is hidden, so paging is
      // offered only without a list selection.
      _footer.setVisibility(View.GONE);
    }
    // The drawer starts hidden and is shown below as soon as any filter spinner, not counting list
    // select, gets at least one option.
    _slider.setVisibility(View.GONE);
    adapter = (ArrayAdapter<String>) _sortSpinner.getAdapter();
    adapter.clear();
    options = search.getSortOptions();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _sortSpinner.setVisibility(View.GONE);
    else
    {
      _sortSpinner.setVisibility(View.VISIBLE);
      _slider.setVisibility(View.VISIBLE);
    }
    adapter = (ArrayAdapter<String>) _ratingSpinner.getAdapter();
    adapter.clear();
    options = search.getRatingOptions();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _ratingSpinner.setVisibility(View.GONE);
    else
    {
      _ratingSpinner.setVisibility(View.VISIBLE);
      _slider.setVisibility(View.VISIBLE);
    }
    adapter = (ArrayAdapter<String>) _languageSpinner.getAdapter();
    adapter.clear();
    options = search.getLanguageOptions();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _languageSpinner.setVisibility(View.GONE);
    else
    {
      _languageSpinner.setVisibility(View.VISIBLE);
      _slider.setVisibility(View.VISIBLE);
    }
    adapter = (ArrayAdapter<String>) _genreSpinner.getAdapter();
    adapter.clear();
    options = search.getGenreOptions();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _genreSpinner.setVisibility(View.GONE);
    else
    {
      _genreSpinner.setVisibility(View.VISIBLE);
      _slider.setVisibility(View.VISIBLE);
    }
    adapter = (ArrayAdapter<String>) _lengthSpinner.getAdapter();
    adapter.clear();
    options = search.getLengthOptions();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _lengthSpinner.setVisibility(View.GONE);
    else
    {
      _lengthSpinner.setVisibility(View.VISIBLE);
      _slider.setVisibility(View.VISIBLE);
    }
    adapter = (ArrayAdapter<String>) _statusSpinner.getAdapter();
    adapter.clear();
    options = search.getStatusOptions();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _statusSpinner.setVisibility(View.GONE);
    else
    {
      _statusSpinner.setVisibility(View.VISIBLE);
      _slider.setVisibility(View.VISIBLE);
    }
    adapter = (ArrayAdapter<String>) _verseSpinner.getAdapter();
    adapter.clear();
    options = search.getVerseOptions();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _verseSpinner.setVisibility(View.GONE);
    else
    {
      _verseSpinner.setVisibility(View.VISIBLE);
      _slider.setVisibility(View.VISIBLE);
    }
    adapter = (ArrayAdapter<String>) _char1Spinner.getAdapter();
    adapter.clear();
    options = search.getChar1Options();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _char1Spinner.setVisibility(View.GONE);
    else
    {
      _char1Spinner.setVisibility(View.VISIBLE);
      _slider.setVisibility(View.VISIBLE);
    }
    adapter = (ArrayAdapter<String>) _char2Spinner.getAdapter();
    adapter.clear();
    options = search.getChar2Options();
    if (options != null)
      for (int ii = 0; ii < options.size(); ii++)
        adapter.add(options.elementAt(ii));
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0)
      _char2Spinner.setVisibility(View.GONE);
    else
    {
      _char2Spinner.setVisibility(View.VISIBLE);
      _slider.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Offers Preview or Add To Library for one story, titled with its page id.
   */
  protected void launchDialog(final StorySummary summary)
  {
    final CharSequence[] items =
    { "Preview", "Add To Library" };
    // Stored in a field so the item handler acts on the summary of the dialog most recently
    // opened.
    _currentStory = summary;
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Story " + summary.page_id);
    builder.setItems(items, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int item)
      {
        // Item 0 is "Preview" and item 1 is "Add To Library", matching the order of the items
        // array.
        if (item == 0)
        {
          previewStory(_currentStory);
        }
        else if (item == 1)
        {
          addStoryToLibrary(_currentStory);
        }
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Opens a new browse activity for the link; the extra keys match those read in
   * onActivityCreated, where the path and query drive doPath.
   */
  private void moveToLink(FanfictionLink item)
  {
    Intent intent = new Intent(getActivity(), BrowseFragmentActivity.class);

    Bundle b = new Bundle();
    b.putString("title", item.name);
    b.putString("path", item.path);
    b.putString("query", item.query);
    intent.putExtras(b);
    startActivity(intent);
  }

  /**
   * Saves the summary as a library story and starts downloading it.
   */
  protected void addStoryToLibrary(StorySummary summary)
  {
    _story = new Story();
    // Stores the story, or completes the one a preview stored: one row, no longer a preview
    summary.ispreview = 0;
    _db.updateStory(summary);
    _story.summary = summary;
    try
    {
      // A chapter count that does not parse as an integer becomes "1": "12" is kept and "abc" is
      // replaced.
      Integer.parseInt(_story.summary.chapters);
    }
    catch (NumberFormatException ee)
    {
      _story.summary.chapters = "1";
    }
    // The task, the request and _story all refer to the same summary object, so the normalized
    // chapter count reaches the download.
    DownloadStoryTask task = new DownloadStoryTask(getActivity(),summary);
    StoryDownloadRequest request = new StoryDownloadRequest();
    request.summary = summary;
    request.db = _db;
    // The task is registered in StoryCache before it runs, so it is there for other screens while
    // it is still in progress.
    StoryCache.addTask(task);
    task.execute(new StoryDownloadRequest[]
    { request });
  }

  private void disableOrientationChange()
  {
    _prevOrientation = getActivity().getRequestedOrientation();
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      getActivity().setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      getActivity().setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    else
    {
      getActivity().setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
  }

  private void enableOrientationChange()
  {
    getActivity().setRequestedOrientation(_prevOrientation);
  }

  /**
   * Same flow as addStoryToLibrary, except the summary is inserted with the preview flag set and
   * the request asks for replacement.
   */
  protected void previewStory(StorySummary summary)
  {

    _story = new Story();
    summary.ispreview = 1;
    _db.insertStory(summary);
    _story.summary = summary;
    try
    {
      // As in addStoryToLibrary, a chapter count that is not a number becomes "1" before the
      // download starts.
      Integer.parseInt(_story.summary.chapters);
    }
    catch (NumberFormatException ee)
    {
      _story.summary.chapters = "1";
    }
    DownloadStoryTask task = new DownloadStoryTask(getActivity(),summary);
    StoryDownloadRequest request = new StoryDownloadRequest();
    request.summary = summary;
    request.db = _db;
    // The only difference from the library request besides the preview flag; the task reads it
    // from the request.
    request.isReplace = true; 
    StoryCache.addTask(task);
    task.execute(new StoryDownloadRequest[]
    { request });
  }

}
