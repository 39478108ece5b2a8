/*
 * Shows the saved searchmarks in a list and lets the user open or delete one. The list comes from
 * StoryCache when it is already loaded, else from DBHelper, and is then put back into the cache. A
 * tap on a row opens a two-choice dialog that stores the chosen item in _curSearch, and the
 * follow-up methods act on that field. Opening converts older query keys to the current ones and
 * starts BrowseFragmentActivity. Deleting asks for confirmation, removes the row, reloads the list
 * into the cache and refreshes the adapter.
 */
package com.apps.webreader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.webreader.BrowseFragmentActivity;
import com.apps.webreader.R;
import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.util.DBHelper;

import java.util.Hashtable;
import java.util.Vector;

public class SearchMarkFragment extends Fragment {
	
	private Vector<Searchmark> _searchmarks;
	/**
	 * The searchmark picked in the row dialog, read later by go_to_link and deleteLink after the
	 * dialog has closed.
	 */
	private Searchmark _curSearch;
	private SearchmarkAdapter _adapter = new SearchmarkAdapter();

	private DBHelper _db;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_db = DBHelper.instance(getActivity());

		initSearchMarks();

        // The list is looked up among the activity's views, so the fragment's layout must already
        // be attached when this runs.
        ListView listView = (ListView) getActivity().findViewById(R.id.search_results_list);
        // The adapter keeps its own Vector, so each showing of the tab clears and refills it.
        _adapter.items.clear();
        _adapter.items.addAll(_searchmarks);
		listView.setAdapter(_adapter);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.searchmark_browse_fragment, container, false);
	}

	private void initSearchMarks()
	{
		// A null from the cache means the list is not loaded yet; the database result is cached so
		// later visits skip the query.
		_searchmarks = StoryCache.getSearchMarks();

		if(_searchmarks == null)
		{
			_searchmarks = _db.selectAllSearchmarks();
			StoryCache.setSearchMarks(_searchmarks);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected void launchDialog(Searchmark search) {
		_curSearch = search;
		// The index passed to the listener is the position in this array: 0 opens the link and 1
		// deletes it.
		CharSequence[] items = {"Go To Link","Delete"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Bookmark " + search.name);
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int selection) {
						if (selection == 0) {
							go_to_link();
						} else if (selection == 1) {
							delete_link();
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void delete_link() {
		new AlertDialog.Builder(getActivity())
				.setTitle("Delete Bookmark")
				.setMessage("Are you sure you want to delete this bookmark?")
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								deleteLink();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}

	protected void deleteLink() {
		_db.deleteSearchmark(_curSearch);
		
		// The cache is refilled from the database after the delete, so StoryCache and this
		// fragment then hold the same new Vector.
		StoryCache.setSearchMarks(null);
		_searchmarks = _db.selectAllSearchmarks();
		StoryCache.setSearchMarks(_searchmarks);
		
		// The adapter's own Vector is refilled and the list notified on the UI thread, where
		// adapter data may change.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_adapter.items.clear();
				_adapter.items.addAll(_searchmarks);

				_adapter.notifyDataSetChanged();
			}
		});
	}

	protected void go_to_link() {
		// The converted query is written onto the Searchmark object held in the cached Vector, so
		// later opens in this process see it already converted; nothing here saves it to the
		// database.
		_curSearch.query = updateOldQuery(_curSearch.query);

		Intent intent = new Intent(getActivity(), BrowseFragmentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", _curSearch.name);
		bundle.putString("path", _curSearch.path);
		bundle.putString("query", _curSearch.query);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	 
	//Fix old format searchmarks. 
	private String updateOldQuery(String query)
	{
		// Order matters because these are substring regex replaces: subgenreid= must go before
		// genreid=, and characterid1= and subcharacterid= before characterid=, or the shorter key
		// would match inside the longer one. For example genreid=3&subgenreid=4&ppage=2 becomes
		// g1=3&g2=4&p=2. The lazy .*?& patterns drop a parameter up to the next ampersand, so
		// &words=abc&x=1 becomes &x=1.
		return query.replaceAll("subgenreid=", "g2=").
				replaceAll("genreid=", "g1=").
				replaceAll("languageid=", "lan=").
				replaceAll("statusid=", "s=").
				replaceAll("censorid=", "r=").
				replaceAll("sortid=", "srt=").
				replaceAll("characterid1=", "c1=").
				replaceAll("characterid2=", "c2=").
				replaceAll("subcharacterid=", "c2=").
				replaceAll("characterid=", "c1=").
				replaceAll("versid=", "v1=").
				replaceAll("ppage=", "p=").
				replaceAll("&ready=1", "").
				replaceAll("&words=.*?&", "&").
				replaceAll("&match=any", "").
				replaceAll("&minus_keywords", "").
				replaceAll("&pcategoryid=.*?&", "&").
				replaceAll("&categoryid=.*?&", "&").
				replaceAll("&sort=.*?&", "&");
	}

	
	class SearchmarkAdapter extends BaseAdapter {

		public Vector<Searchmark> items = new Vector<Searchmark>();
		/**
		 * Maps each row view to the item it currently shows; rows are reused, so getView
		 * overwrites the entry and the click handler looks the item up by view at click time.
		 */
		private Hashtable<View, Searchmark> viewItemMap = new Hashtable<View, Searchmark>();
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.elementAt(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			View vi = view;
			if (vi == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.item_story_search, null);
			}
			
			viewItemMap.put(vi, items.elementAt(i));

			TextView text = (TextView) vi.findViewById(R.id.text);
			Searchmark search = items.elementAt(i);

			// title
			if (text != null) {
				text.setText(search.name);
			}

			vi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Searchmark search = viewItemMap.get(v);
					
					launchDialog(search);
				}
			});

			return vi;
		}
	}

	
}
