/*
 * Shows the saved searchmarks as a list and lets the user open one in FanfictionBrowse or delete
 * it. onCreate loads the marks from StoryCache, or from the database on a cache miss, and copies
 * them into the adapter. Tapping a row stores that mark in _curSearch and opens a two-choice
 * dialog. Both actions read _curSearch, so launchDialog must run before either of them. Deleting
 * reloads the list from the database, replaces the cache and refills the adapter.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.util.DBHelper;

import java.util.Hashtable;
import java.util.Vector;

public class SearchmarkActivity extends Activity {
	private DBHelper _db;
	private Vector<Searchmark> _searchmarks;
	private SearchmarkAdapter _adapter;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchmark_browse);

		_adapter = new SearchmarkAdapter();
        
        // Must be assigned before initSearchMarks, which queries the database when the cache is
        // empty.
        _db = DBHelper.instance(this);
		initSearchMarks();

		ListView lv = (ListView) findViewById(R.id.search_results_list);
		// The adapter keeps its own vector, so deleteLink can clear and refill it without touching
		// the cached list.
		_adapter.items.addAll(_searchmarks);
		lv.setAdapter(_adapter);
		
    }

	class SearchmarkAdapter extends BaseAdapter {
		public Vector<Searchmark> items = new Vector<Searchmark>();

		/**
		 * Maps each row view to the searchmark it last displayed. A recycled view gets a new put,
		 * so click lookups always return the row's current mark.
		 */
		private Hashtable<View, Searchmark> viewItemMap =
				new Hashtable<View,Searchmark>();
		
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
			// Ids are plain positions, so they shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if ( v == null )  {
				LayoutInflater vi = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_story_search, null);
			}

			// Recorded on every bind, including recycled views, so the click listener below finds
			// the current item.
			viewItemMap.put(v, items.elementAt(position));
			
			final TextView t = (TextView) v.findViewById(R.id.text);
			Searchmark sm = items.elementAt(position);
			if ( t != null )  t.setText(sm.name);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Searchmark clickedMark = viewItemMap.get(v);
					launchDialog(clickedMark);
				}
			});
			return v;
		}
	}

	protected void launchDialog(final Searchmark sm) {
    	_curSearch = sm;
		// The indexes 0 and 1 of these labels are the values tested in the click handler.
		final CharSequence[] items = {"Go To Link", "Delete"};
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Bookmark " + sm.name);
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	        if ( item == 0 )  {
    	        	go_to_link();
    	        } else if ( item == 1 )  {
    	        	delete_link();
    	        }
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
	}

	protected void delete_link() {
    	new AlertDialog.Builder(this)
    			.setTitle("Delete Bookmark")
    			.setMessage("Are you sure you want to delete this bookmark?")
    			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int button) {
    	                    	deleteLink();
    	                    }
    	                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int button) {
                        dialog.dismiss();
                    }
                })
    	            .show();
	}

	protected void deleteLink() {
		_db.deleteSearchmark(_curSearch);
		StoryCache.setSearchMarks(null);
		// Re-reading after the delete keeps the cache and the list in step with the database.
		_searchmarks = _db.selectAllSearchmarks();
		StoryCache.setSearchMarks(_searchmarks);

		// Clearing and refilling the same vector, then notifying, redraws the list with the
		// current rows.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_adapter.items.clear();
				_adapter.items.addAll(_searchmarks);
				_adapter.notifyDataSetChanged();
			}
		});
	}

	protected void go_to_link() {
		Intent i = new Intent(this, FanfictionBrowse.class);
		Bundle b = new Bundle();
		b.putString("title", _curSearch.name);
		// The receiving activity gets the selected mark's path and query under these keys.
		b.putString("path", _curSearch.path);
		b.putString("query", _curSearch.query);
		i.putExtras(b);
		startActivity(i);
	}

	/**
	 * Set by launchDialog and null until a row has been tapped.
	 */
	private Searchmark _curSearch;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initSearchMarks() {
		// If nothing is in the Story Cache, grab results from database
		// and save them in the cache.
		_searchmarks = StoryCache.getSearchMarks();
		// Only null counts as a cache miss. An empty cached vector is used as it is, without a
		// database query.
		if ( _searchmarks == null )  {
			_searchmarks = _db.selectAllSearchmarks();
			StoryCache.setSearchMarks(_searchmarks);
		}
	}
}
