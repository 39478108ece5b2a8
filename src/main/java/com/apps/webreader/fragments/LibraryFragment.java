/*
 * Shows the library of stored stories as a list, either flat or split into groups keyed by author,
 * title initial, tag or another summary field, and runs single-story and bulk actions on them. On
 * start it loads every story from DBHelper into _stories and StoryCache, turns them into
 * StoryGroup rows for the adapter and sorts them by updated date. Regrouping and deletion rebuild
 * the rows from _stories. Actions on one story use StoryCache's current story, which launchDialog
 * sets first. Bulk actions use the adapter's checked stories. Long work runs on plain threads or
 * download tasks and returns to the list through runOnUiThread or onRefresh.
 */
package com.apps.webreader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.webreader.AuthorSearch;
import com.apps.webreader.PagingWebStoryView;
import com.apps.webreader.R;
import com.apps.webreader.StoryView;
import com.apps.webreader.WebStoryView;
import com.apps.webreader.adapters.Library2Adapter;
import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.DBObject;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StoryDownloadRequest;
import com.apps.webreader.datastructs.StoryGroup;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.listeners.RefreshListener;
import com.apps.webreader.tasks.DownloadStoryTask;
import com.apps.webreader.tasks.UpdateAllTask;
import com.apps.webreader.tasks.UpdateStoryTask;
import com.apps.webreader.util.DBHelper;
import com.apps.webreader.util.HelperUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LibraryFragment extends Fragment implements RefreshListener {
	
	/**
	 * Sort keys. Their values match the item positions of the sort dialog (Title, Author, Updated
	 * Date) and select the comparator in getCompartor.
	 */
	static private final int UPDATED 	= 2;
	static private final int AUTHOR 	= 1;
	static private final int TITLE 		= 0;	
	/**
	 * Grouping keys, stored as strings under the "librarygroupby" preference. Their values match
	 * the item positions of the group dialog, so "Section" stores GROUP_CATEGORY, "Characters"
	 * stores GROUP_MISC and "Subsection" stores GROUP_TYPE.
	 */
	static private final int GROUP_NOTHING 	= 0;
	static private final int GROUP_AUTHOR 	= 1;
	static private final int GROUP_TITLE 	= 2;
	static private final int GROUP_CATEGORY = 3;
	static private final int GROUP_CLASS 	= 4;
	static private final int GROUP_MISC 	= 5;
	static private final int GROUP_TYPE 	= 6;
	static private final int GROUP_TAG 		= 7;
	
	private View _sort;
	private View _expand;
	private View _group;
	private View _edit;
	private TextView _editText;
	private View _edit_menu;
	/**
	 * Every stored story in list order. Grouping, flat sorting and deletion work from this vector,
	 * not from the adapter rows.
	 */
	private Vector<Story> _stories;
	private View _header;
	private SharedPreferences _pref;
	private DBHelper _db;
	/**
	 * Group handed from expand or collapse to the runnable they post; the runnable reads this
	 * field when it runs on the UI thread.
	 */
	private StoryGroup _curGroup;
	private AlertDialog _alertDialog;
	private Button _ok;
	private Button _cancel;
	private Spinner _fromSpinner;
	private Spinner _toSpinner;
	/**
	 * Shared by every action that shows progress. Each action creates a new dialog, so only the
	 * latest one is reachable from here.
	 */
	private ProgressDialog _progressDialog;
	/**
	 * Requested orientation saved by disableOrientationChange and put back by
	 * enableOrientationChange.
	 */
	private int _prevOrientation;

	private EditText filterText;
	
	/**
	 * Each edit in the header search box passes the full box text to the adapter's filter.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            _adapter.getFilter().filter(s);
        }
    };		
	
	/**
	 * Row adapter over StoryGroup items. A group with a story set is a story row; any other group
	 * is a header whose stories can be spliced in below it.
	 */
	class LibraryAdapter extends BaseAdapter {
		/**
		 * Maps each row view to the group it last showed. getView overwrites the entry when a view
		 * is reused, so click listeners find the current group from the clicked view.
		 */
		private Hashtable<View, StoryGroup> viewItemMap = new Hashtable<View, StoryGroup>();
		public Vector<StoryGroup> items  = new Vector<StoryGroup>();
		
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
			return position;
		}

		/**
		 * Shows the full entry for one story row after shrinking every known row, this one
		 * included, so only one row is expanded at a time. After this, a click on the row opens
		 * the story's action dialog instead of expanding it again.
		 */
		public void expandStory(Story story, View convertView) {
			shrinkAllStories();
			
			TextView txt_tv = (TextView)convertView.findViewById(R.id.text);
    		StorySummary sum = story.summary;
			if (txt_tv != null && sum != null) {
    			String title = sum.title;
    			txt_tv.setTextSize(15f);
    			txt_tv.setTextColor(0xffdddddd);
    			txt_tv.setText(Html.fromHtml(title));
			}
			
			// The description line is shown only when the summary has a non-empty description.
			txt_tv = (TextView)convertView.findViewById(R.id.desc);
			if (txt_tv != null && sum != null && sum.description.length() > 0) {
				txt_tv.setText(Html.fromHtml(sum.description));
				txt_tv.setVisibility(View.VISIBLE);
			} else {
				txt_tv.setVisibility(View.GONE);
			}
			
			// The data line shows the summary's toDescString text, rendered as HTML.
			txt_tv = (TextView)convertView.findViewById(R.id.data);
			if (txt_tv != null && sum != null) {
				txt_tv.setText(Html.fromHtml(sum.toDescString()));
				txt_tv.setVisibility(View.VISIBLE);
			} else {
				txt_tv.setVisibility(View.GONE);
			}
			
			// The listener looks up the story through viewItemMap at click time, because the view
			// may have been reused for another row by then.
			convertView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Story story = viewItemMap.get(v).story;
							if (story != null)
								launchDialog(story);
						}
					}
			);
			return;
		}
		
		/**
		 * Visits each view ever passed to getView, including views since reused for other rows.
		 */
		public void shrinkAllStories() {
			Enumeration<View> keys = viewItemMap.keys();
			while (keys.hasMoreElements()) {
				View key = keys.nextElement();
				shrinkStory(key);
			}
		}
		
		/**
		 * Hides the description and data lines and turns the next click back into an expand.
		 */
		public void shrinkStory(View convertView) {
			TextView desc_tv = (TextView)convertView.findViewById(R.id.desc);
			desc_tv.setVisibility(View.GONE);
			
			TextView data_tv = (TextView)convertView.findViewById(R.id.data);
			data_tv.setVisibility(View.GONE);
			
			convertView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Story story = viewItemMap.get(v).story;
							expandStory(story, v);
						}
					}
			);
			return;
		}
		
		/**
		 * Binds one row. A story row shows its title, a new marker when summary.isread is 0 and a
		 * preview marker when ispreview is above 0. A header row shows the group name with its
		 * story count and toggles expansion on click.
		 */
		@Override
		public View getView(int groupPosition, View convertView, ViewGroup parent) {
			{
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater)getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.item_library2, null);
				}
				
				// Recorded before binding so the click listeners below resolve this view to this
				// row's group.
				viewItemMap.put(convertView, items.elementAt(groupPosition));
				StoryGroup group = items.elementAt(groupPosition);
				if (group.story != null) {
					Story story = group.story;
					TextView txt_tv = (TextView)convertView.findViewById(R.id.text);
		    		StorySummary sum = story.summary;
					if (txt_tv != null && sum != null) {
		    			String title = sum.title;
		    			txt_tv.setTextSize(15f);
		    			txt_tv.setTextColor(0xffdddddd);
		    			txt_tv.setText(Html.fromHtml(title));
					}
					
					TextView desc_tv = (TextView)convertView.findViewById(R.id.desc);
					desc_tv.setVisibility(View.GONE);
					
		    		ImageView iv = (ImageView)convertView.findViewById(R.id.newstory);
		    		if (iv != null) {
		    			if (story.summary.isread == 0) {
		    				iv.setVisibility(View.VISIBLE);
		    			} else {
		    				iv.setVisibility(View.GONE);
		    			}
		    		}

		    		iv = (ImageView)convertView.findViewById(R.id.updated);
		    		if (iv != null) {
		    			iv.setVisibility(View.GONE);
		    		}

		    		iv = (ImageView)convertView.findViewById(R.id.preview);
		    		if (iv != null) {
		    			if (story.summary.ispreview > 0) {
		    				iv.setVisibility(View.VISIBLE);
		    			} else {
		    				iv.setVisibility(View.GONE);
		    			}
		    		}
		    		
					TextView data_tv = (TextView)convertView.findViewById(R.id.data);
					data_tv.setVisibility(View.GONE);
		    		
					convertView.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Story story = viewItemMap.get(v).story;
									expandStory(story, v);
								}
							}
					);
				} else {
					TextView txt_tv = (TextView)convertView.findViewById(R.id.text);
					
					if (txt_tv != null) {
						// A header with no story vector gets an empty one, so the count and the
						// loop below see zero stories.
						if (group.stories == null) {
							group.stories = new Vector<Story>();
						}
						// For a group named Smith holding three stories, the header reads
						// Smith(3).
						String title = group.name + "(" + group.stories.size() + ")";
						txt_tv.setTextSize(20f);
		    			txt_tv.setTextColor(0xffffff66);
		    			txt_tv.setText(Html.fromHtml(title));
					}
					
					TextView desc_tv = (TextView)convertView.findViewById(R.id.desc);
					desc_tv.setVisibility(View.GONE);
					
		    		ImageView iv = (ImageView)convertView.findViewById(R.id.newstory);
		    		if (iv != null) {
		    			// The new marker is shown when at least one story in the group has isread
		    			// equal to 0.
		    			boolean isread = true;
		    			for (int i = 0; i < group.stories.size(); i++) {
		    				Story item = group.stories.elementAt(i);
		    				if (item.summary.isread == 0) {
		    					isread = false;
		    					break;
		    				}
		    			}
		    			
		    			if (isread == false) {
		    				iv.setVisibility(View.VISIBLE);
		    			} else {
		    				iv.setVisibility(View.GONE);
		    			}
		    		}

		    		iv = (ImageView)convertView.findViewById(R.id.updated);
		    		if (iv != null) {
		    			iv.setVisibility(View.GONE);
		    		}

		    		iv = (ImageView)convertView.findViewById(R.id.preview);
		    		if (iv != null) {
		    			iv.setVisibility(View.GONE);
		    		}
		    		
					TextView data_tv = (TextView)convertView.findViewById(R.id.data);
					data_tv.setVisibility(View.GONE);
					
					convertView.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Expanding inserts the group's stories below the header;
									// collapsing removes them again.
									StoryGroup group = viewItemMap.get(v);
									if (group != null) {
										if (!group.isexpanded) {
											expand(group);
										} else {
											collapse(group);
										}
									}
								}
							}
					);
				}
				
				return convertView;
			}
		}
	}
	
	/**
	 * The list's actual adapter. It also holds check mode, the checked stories, the expand-all
	 * flag and the text filter that this fragment drives.
	 */
	private Library2Adapter 	_adapter = new Library2Adapter();
	
	protected Vector<Story> getCheckedStories() {
		return _adapter.getCheckedStories();
	}
	
	/**
	 * Preferences and the database must be set before addListContent, because grouping reads the
	 * group preference and the list is loaded from the database. The list is then sorted by
	 * updated date. Running single-story update tasks are pointed at this instance, so their
	 * completion redraws the list here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		_pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		_db = DBHelper.instance(getActivity());
		
		_adapter.setFragment(this);
		
		addListContent();
        // Requests an ad for the banner in the fragment layout.
        AdView mAdView = (AdView) this.getView().findViewById(R.id.adView);
        AdRequest adRequest = (new AdRequest.Builder()).build();
        mAdView.loadAd(adRequest);
		
		sortList(UPDATED);

		
		// Only UpdateStoryTask instances are re-pointed; other task types held by StoryCache keep
		// the listener they were given.
		Vector<DownloadStoryTask> v = StoryCache.tasks();
		for (int i = 0; i < v.size(); i++) {
			DownloadStoryTask task = v.get(i);
			if (task instanceof UpdateStoryTask) {
				((UpdateStoryTask)task).listener = this;
			}
		}
	}
	
	/**
	 * Detaches the search watcher. filterText is set in addListContent, so this expects
	 * onActivityCreated to have run.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        filterText.removeTextChangedListener(filterTextWatcher);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.library_fragment, container, false);
        return rootView;
    }
	
	/**
	 * Loads all stories, fills StoryCache with them and builds the first rows with the stored
	 * grouping. It then creates the list header with its group, sort, expand, edit-menu and edit
	 * controls and the search box, and attaches the header and the adapter to the list.
	 */
	private void addListContent() {
    	_stories = _db.selectAllStories();
    	StoryCache.insertStories(_stories);

		_adapter.items = groupStories(_stories);
    	ListView lv = (ListView)this.getView().findViewById(R.id.library_list);
    	
    	
    	LayoutInflater inflater_header = getActivity().getLayoutInflater();
    	View header_layout = inflater_header.inflate(R.layout.library_header, lv, false);
    	
    	_group = header_layout.findViewById(R.id.group_section);
		_group.setOnClickListener(
    			new View.OnClickListener() {
    				@Override
    				public void onClick(final View view) {
						launchGroupDialog();	    					
			   	 }
				}
		);        	

    	_sort = header_layout.findViewById(R.id.sort_section);
		_sort.setOnClickListener(
    			new View.OnClickListener() {
    				@Override
    				public void onClick(final View view) {
						launchSortDialog();
			   	 }
				}
		);        	
		
    	// Toggles every story row between expanded and shrunk, tracking the state in the adapter's
    	// _expandAll flag.
    	_expand = header_layout.findViewById(R.id.expand_section);
		_expand.setOnClickListener(
    			new View.OnClickListener() {
    				@Override
    				public void onClick(final View view) {
    					if (_adapter._expandAll) {
    						_adapter.shrinkAllStories();
    						_adapter._expandAll = false;
    					} else {
    						_adapter.expandAllStories();
    						_adapter._expandAll = true;
    					}
			   	 }
				}
		);        	

    	_edit_menu = header_layout.findViewById(R.id.edit_menu_section);
    	_edit_menu.setOnClickListener(
    			new View.OnClickListener() {
    				@Override
    				public void onClick(final View view) {
						launchEditDialog();	    					
			   	 }
				}
		);        	
		
    	_edit = header_layout.findViewById(R.id.edit_section);
    	_editText = (TextView)_edit.findViewById(R.id.edit_text);
		// Switches check mode. While it is on, the edit menu replaces the group and sort controls
		// and the search box, and the label offers cancel. When it is off, those controls come
		// back.
		_edit.setOnClickListener(
    			new View.OnClickListener() {
    				@Override
    				public void onClick(final View view) {
    					_adapter.toggleCheck();
    					int status = View.GONE;
    					if (_adapter.isShowCheck()) {
    						_edit_menu.setVisibility(View.VISIBLE);
    						_editText.setText(R.string.cancel);
    					} else {
    						_edit_menu.setVisibility(View.GONE);
    						status = View.VISIBLE;
    						_editText.setText(R.string.editing);
    					}
    					_group.setVisibility(status);
    					_sort.setVisibility(status);
    					filterText.setVisibility(status);
    					_editText.invalidate();
			   	 }
				}
		);
    	
    	
    	filterText = (EditText)header_layout.findViewById(R.id.search_box);
    	filterText.addTextChangedListener(filterTextWatcher);
    	// Coming back to the tab builds a new header while the adapter is still in check mode:
    	// leaving and entering check mode again sets the header to match.
    	if (_adapter.isShowCheck()) {
    		_adapter.toggleCheck();
    		_edit.performClick();
    	}

    	lv.addHeaderView(header_layout);
		lv.setAdapter(_adapter);

	}

	// Builds one group per distinct key of the chosen field; returns the keys
	private Vector<String> groupTypes(int groupBy, Vector<Story> all, Vector<StoryGroup> items) {
		// Walks all stories once and derives a key from the chosen summary field, using "unknown"
		// when the field is empty or, for the author, missing. GROUP_TITLE keys on the upper-cased
		// first character of the HTML-stripped title, so "the cat" goes to group "T". GROUP_TYPE
		// falls back to the category when the type is empty. The groups are then sorted by name
		// with String.compareTo, which is case-sensitive, so "unknown" sorts after names that
		// start with an upper-case letter.
		Vector<String> keys = new Vector<String>();
		for (int j = 0; j < all.size(); j++) {
			Story story = all.elementAt(j);
			String key = "unknown";
			if (groupBy == GROUP_AUTHOR) {
				key = "unknown";
				if (story.summary.author != null) {
					key = Html.fromHtml(story.summary.author.name).toString();
				}
			} else if (groupBy == GROUP_TITLE) {
				key = "unknown";
				if (story.summary.title.length() > 0)
					key = "" + Html.fromHtml(story.summary.title).toString().toUpperCase().charAt(0);
			} else if (groupBy == GROUP_CATEGORY) {
				key = "unknown";
				if (story.summary.category.length() > 0)
					key = Html.fromHtml(story.summary.category).toString();
			} else if (groupBy == GROUP_CLASS) {
				key = "unknown";
				if (story.summary.classification.length() > 0)
					key = Html.fromHtml(story.summary.classification).toString();
			} else if (groupBy == GROUP_MISC) {
				key = "unknown";
				if (story.summary.misc.length() > 0)
					key = Html.fromHtml(story.summary.misc).toString();
			} else if (groupBy == GROUP_TYPE) {
				key = "unknown";
				if (story.summary.type.length() > 0)
					key = Html.fromHtml(story.summary.type).toString();
				else if (story.summary.category.length() > 0)
					key = Html.fromHtml(story.summary.category).toString();
			} else if (groupBy == GROUP_TAG) {
				key = "unknown";
				if (story.summary.tag.length() > 0)
					key = Html.fromHtml(story.summary.tag).toString();
			}

			// For a key already seen, every group whose name equals the key receives the story.
			// Each key appears once in keys, so that is exactly one group.
			if (keys.contains(key)) {
				int i = 0;
				for (i = 0; i < items.size(); ++i) {
					StoryGroup group = items.elementAt(i);
					if (group.name.equals(key)) {
						group.stories.add(story);
					}
				}
			} else {
				StoryGroup item = new StoryGroup();
				item.stories = new Vector<Story>();
				item.stories.add(story);
				item.name = key;
				items.add(item);

				keys.add(key);
			}
		}

		Collections.sort(items, new Comparator<StoryGroup>() {
			@Override
			public int compare(StoryGroup lhs, StoryGroup rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
		
		return keys;
	}
	
	/**
	 * Turns a story list into adapter rows according to the stored "librarygroupby" preference.
	 * Values 1 to 7 produce group header rows only, through groupTypes. The value 0, any other
	 * number and an unparseable value produce one story row per story, in the given order.
	 */
	private Vector<StoryGroup> groupStories(Vector<Story> stories) {
		int j = 0;
		Vector<StoryGroup> items = new Vector<StoryGroup>();

    	int pref_group = 0;
    	
    	try {
        	pref_group = Integer.parseInt(_pref.getString("librarygroupby", "0") );
    	} catch (Exception e) {
    		pref_group = 0;
    	}
    	if (pref_group == GROUP_AUTHOR) {
    		groupTypes(pref_group, stories, items);
    	} else if (pref_group == GROUP_TITLE) {
    		groupTypes(pref_group, stories, items);
    	} else if (pref_group == GROUP_CATEGORY) {
    		groupTypes(pref_group, stories, items);
    	} else if (pref_group == GROUP_CLASS) {
    		groupTypes(pref_group, stories, items);
    	} else if (pref_group == GROUP_MISC) {
    		groupTypes(pref_group, stories, items);
    	} else if (pref_group == GROUP_TYPE) {
    		groupTypes(pref_group, stories, items);
    	} else if (pref_group == GROUP_TAG) {
    		groupTypes(pref_group, stories, items);
    	} else {
			for (j = 0; j < stories.size(); j++) {
				Story story = stories.elementAt(j);
				StoryGroup item = new StoryGroup();
				item.story = story;
				items.add(item);
			}
		}

		return items;
	}
	
	/**
	 * Removes the rows that expandInUIthread placed after the group's header: as many rows as the
	 * group has stories, starting right after it. For a header at index 2 with three stories,
	 * index 3 is removed three times. A group not found among the rows gives a position equal to
	 * the size, so nothing is removed.
	 */
	private void collapseInUIthread(StoryGroup group) {
		if (group != null && group.stories != null && !group.stories.isEmpty()) {
					int position = _adapter.items.size();
					for (int j = 0; j < _adapter.items.size(); j++) {
						if (group == _adapter.items.elementAt(j)) {
							position = j + 1;
							break;
						}
					}
					for (int j = 0; j < group.stories.size(); j++) {
						if (position < _adapter.items.size())
							_adapter.items.remove(position);
					}
					_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks the group collapsed at once and leaves the row change to the UI thread. A repeated
	 * call on a collapsed group returns early and does nothing.
	 */
	public void collapse(StoryGroup group) {
		if (group.isexpanded == false)
			return;

		group.isexpanded = false;
		_curGroup = group;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				collapseInUIthread(_curGroup);
			}
		});
		return;
	}

	/**
	 * Inserts one story row per story right after the group's header. Inserting from the last
	 * story backwards at the same position keeps the original order: for stories a, b, c at
	 * position 3, c goes in first, then b before it, then a, giving a, b, c. Each new row copies
	 * the story's isvisible flag.
	 */
	private void expandInUIthread(StoryGroup group) {
		if (group != null && group.stories != null && !group.stories.isEmpty()) {
					int position = _adapter.items.size();
					for (int j = 0; j < _adapter.items.size(); j++) {
						if (group == _adapter.items.elementAt(j)) {
							position = j + 1;
							break;
						}
					}
					for (int j = group.stories.size() - 1; j >= 0 ; j--) {
							StoryGroup g = new StoryGroup();
							g.story = group.stories.elementAt(j);
							g.isvisible = g.story.isvisible;
							_adapter.items.insertElementAt(g, position);
					}
					_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks the group expanded at once and posts the row insertion to the UI thread. A repeated
	 * call on an expanded group returns early, so its stories are not inserted twice.
	 */
	public void expand(StoryGroup group) {
		if (group.isexpanded == true)
			return;

		group.isexpanded = true;
		_curGroup = group;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				expandInUIthread(_curGroup);
			}
		});
		return;
	}
	
	/**
	 * Bulk actions for the stories checked in check mode; the position of the chosen dialog item
	 * selects the action.
	 */
	protected void launchEditDialog() {
		final CharSequence[] items = {"Check Updates", "Tag", "Delete", "Save To SD Card", "Fix", "Redownload", "Mark Unread"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Edit Stories");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (item == 0) {
		    		check_updates_checked();
		    	} else if (item == 1) {
		    		launchTagDialog_checked();
		    	} else if (item == 2) {
		    		deleteStoryPrompt_checked();
		    	} else if (item == 3) {
		    		saveToSDCard_checked();
		    	} else if (item == 4) {
		    		fix_checked();
		    	} else if (item == 5) {
		    		redownload_checked();
		    	} else if (item == 6) {
		    		markUnread_checked();
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Clears the read flag of each checked story and stores it. The redraw brings back their new
	 * markers.
	 */
	protected void markUnread_checked() {
		Vector<Story> stories = getCheckedStories();
		for (int i = 0; i < stories.size(); i++) {
			Story story = stories.elementAt(i);
			if (story != null && story.summary != null) {
				story.summary.isread = 0;
				_db.updateStory(story.summary);
			}
		}
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Queues a full redownload of every checked story in one UpdateAllTask. Each request holds the
	 * database and adds one reference to it, and is marked to replace existing chapters. Each
	 * summary's chapter count is reset to "0" first. The task is registered in StoryCache and
	 * reports back through onRefresh.
	 */
	protected void redownload_checked() {
		Vector<Story> v = getCheckedStories();
		StoryDownloadRequest requests[] = new StoryDownloadRequest[v.size()];
		for (int i = 0; i < v.size(); i++) {
			Story story = v.elementAt(i);
			StoryDownloadRequest request = new StoryDownloadRequest();
			request.db = _db;
			_db.addRef();
			request.summary = story.summary;
			request.isReplace = true;
			story.summary.chapters = "0";
			requests[i] = request;
		}
		
		UpdateAllTask task = new UpdateAllTask(getActivity());
		task.listener = this;
		StoryCache.addTask(task);
		task.execute(requests);
	}
	
	/**
	 * Runs fixSummary on each checked story on a worker thread, stores the story and advances a
	 * progress bar by one per story. Orientation stays locked until the worker ends, and is
	 * restored after a redraw has been requested.
	 */
	protected void fix_checked() {
		_progressDialog = new ProgressDialog(getActivity());
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		// The bar's maximum is the checked count read here; the worker reads the checked stories
		// again when it starts.
		int num = getCheckedStories().size();
		_progressDialog.setMax(num);
		_progressDialog.show();
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Vector<Story> v = getCheckedStories();
				for (int i = 0; i < v.size(); i++) {
					final Story story = v.elementAt(i);
					
					FanfictionNetStoryFetch f = new FanfictionNetStoryFetch();
					f.fixSummary(story.summary);
					_db.updateStory(story);

					_progressDialog.setProgress(i + 1);					
				}
				
				_progressDialog.dismiss();
				
				refresh();
				enableOrientationChange();				
			}
		};
		disableOrientationChange();
		(new Thread(task)).start();
	}
	
	/**
	 * Writes each checked story's chapters to files under external storage on a worker thread,
	 * with one directory per story id and one file per chapter number. Progress advances by one
	 * per story.
	 */
	protected void saveToSDCard_checked() {
		final Vector<Story> v = getCheckedStories();
		if (v.isEmpty()) {
			showToast("No Stories Selected", Toast.LENGTH_LONG);
			return;
		}
		
		
		_progressDialog = new ProgressDialog(getActivity());
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Saving to SD Card...");
		_progressDialog.setCancelable(false);
		_progressDialog.setMax(v.size());

		_progressDialog.show();
		
    	Runnable r = new Runnable() {
    		public void run() {
    			Vector<Story> v = getCheckedStories();
    			for (int k = 0; k < v.size(); k++) {
	    			final Story story = v.elementAt(k);

    				// Content is loaded before the chapters are walked. Chapters still in state
    				// NEW are handled below.
    				HelperUtil.loadContent(_db, story, true);
	
    				String root = Environment.getExternalStorageDirectory().getAbsolutePath();
    				String appDirectoryName = "/FanfictionReader/stories/" + story.summary.id + "/";
    		        File dir = new File(root + appDirectoryName);
    		        dir.mkdirs();
    		        for (int i = 0; i < story.chapters.size(); i++) {
    		        	Chapter chapter = story.chapters.elementAt(i);
    		        	
	    				// A chapter in state NEW is first filled from the database copy. If no copy
	    				// exists, the chapter is skipped.
	    				if (chapter._state == DBObject.NEW) {
					    	Chapter chapterCache = _db.getChapter(chapter.number, story.summary.id);
					    	if (chapterCache == null)
					    		continue;
					    	
					    	chapter.copy(chapterCache);
	    				}
    		        	
    		        	// A chapter that already has a path was written before and is not written
    		        	// again.
    		        	if (chapter.path != null && chapter.path.length() > 0)
    		        		continue;
    		        	
			    		File file = new File(dir, "" + chapter.number);
			    		// The file is overwritten, the in-memory content is dropped and the file
			    		// path is kept on the chapter. Any write error shows a toast, closes the
			    		// dialog, unlocks orientation and ends the whole run, so later stories are
			    		// not saved.
			    		try (FileOutputStream fos = new FileOutputStream(file, false)) {
							// The text is encoded with the platform default charset, which is also
							// the charset readFromSDCard's FileReader decodes with.
							fos.write(chapter.content.getBytes());
							chapter.content = "";
							chapter.path = file.getAbsolutePath();
						} catch (FileNotFoundException e) {
							showToast("Exception in saving file", Toast.LENGTH_LONG);
							e.printStackTrace();
							_progressDialog.dismiss();
							enableOrientationChange();
							return;
						} catch (IOException e) {
							showToast("Exception in saving file", Toast.LENGTH_LONG);
							e.printStackTrace();
							_progressDialog.dismiss();
							enableOrientationChange();
							return;
						}
    		        }
		    		
	    			_progressDialog.setProgress(k + 1);
		    		// Stores the story, including the chapter paths just recorded.
		    		_db.updateStory(story);
    			}
	    		
	    		_progressDialog.dismiss();
	    		enableOrientationChange();
	    	}
    	};
    	
    	disableOrientationChange();
    	(new Thread(r)).start();		
	}

	/**
	 * Only the OK button deletes; Cancel just closes the prompt.
	 */
	protected void deleteStoryPrompt_checked() {
		new AlertDialog.Builder(getActivity())
		    .setTitle("Delete Story")
		    .setMessage("Are you sure you want to delete thees stories?")
		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	deleteStory_checked();
		        }})
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	dialog.dismiss();
		        }})
		        .show();
	}

	/**
	 * Deletes the checked stories from the database and StoryCache, then removes them from
	 * _stories and rebuilds the rows on the UI thread.
	 */
	protected void deleteStory_checked() {
		Vector<Story> v = getCheckedStories();
		for (int i = 0; i < v.size(); i++) {
			Story story = v.elementAt(i);
			_db.deleteStory(story);
			StoryCache.removeStory(story);
		}
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Vector<Story> v = getCheckedStories();
		    	removeStoryFromAdapter(v, null);
			}
		});
	}
	
	/**
	 * For each given story, removes the first entry in _stories with the same summary id, then
	 * regroups the rest with the stored preference. The adapter's row vector is emptied and
	 * refilled rather than replaced, so the adapter keeps the same object.
	 */
	protected void removeStoryFromAdapter(Vector<Story> v, StoryGroup group) {
		for (int j = 0; j < v.size(); j++) {
			Story story = v.elementAt(j);
			
			{
				int size = _stories.size();
				for (int i = 0; i < size; i++) {
					final Story existing = _stories.elementAt(i);
					// Stories are matched by summary id, not by object identity.
					if (existing != null && existing.summary.id == story.summary.id) {
		
						_stories.remove(i);
						break;
					}
				}
			}	
		}
		
    	Vector<StoryGroup> items = groupStories(_stories);
		_adapter.items.removeAllElements();
		_adapter.items.addAll(items);
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the same requests as redownload_checked, but without isReplace and without resetting
	 * the chapter count, and runs them in one registered UpdateAllTask.
	 */
	protected void check_updates_checked() {
		Vector<Story> v = getCheckedStories();
		StoryDownloadRequest requests[] = new StoryDownloadRequest[v.size()];
		for (int i = 0; i < v.size(); i++) {
			Story story = v.elementAt(i);
			StoryDownloadRequest request = new StoryDownloadRequest();
			request.db = _db;
			_db.addRef();
			request.summary = story.summary;
			requests[i] = request;
		}
		
		UpdateAllTask task = new UpdateAllTask(getActivity());
		task.listener = this;
		StoryCache.addTask(task);
		task.execute(requests);
	}
	
	/**
	 * Asks for one tag and applies it to every checked story. The box starts empty, so confirming
	 * without typing sets an empty tag.
	 */
	protected void launchTagDialog_checked() {
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText("");
		
		new AlertDialog.Builder(getActivity())
		    .setTitle("Enter Tag")
		    .setMessage("Enter Tag:")
		    .setView(input)
		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	Editable value = input.getText(); 
		        	tagCheckedStories(value.toString());
		        }})
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	try {
		        		dialog.dismiss();
		        	} catch (Exception e) {
		        		
		        	}
		        }})
		        .show();
	}
	
	/**
	 * After the tag is stored on each checked story, the rows are regrouped with the stored
	 * preference, so tag groups show the change. Under GROUP_TAG, a story with an empty tag lands
	 * in "unknown". An unreadable preference becomes 0, and groupStoriesBy then stores "0".
	 */
	protected void tagCheckedStories(String tag) {
		Vector<Story> v = getCheckedStories();
		for (int i = 0; i < v.size(); i++) {
			Story story = v.elementAt(i);
			if (story != null && story.summary != null) {
				story.summary.tag = tag;
			    _db.updateStory(story.summary);
			}
		}

		int pref_group = 0;
    	try {
    		pref_group = Integer.parseInt(_pref.getString("librarygroupby", "0") );
    	} catch (Exception e) {
    		pref_group = 0;
    	}
    	
		groupStoriesBy(pref_group);
	}

	/**
	 * Makes the story StoryCache's current story before showing its actions; each action below
	 * reads the current story instead of taking a parameter. For a preview story the first item
	 * has a different label but still runs check_updates.
	 */
	public void launchDialog(Story story) {
		StoryCache.setCurrentStory(story, getActivity());
		final CharSequence[] items = {"Check Updates", "Read", "Tag", "Delete", "Email Story", "Save To SD Card", "Browse Author", "Fix", "Redownload", "Mark Unread"};
		if (story.summary.ispreview > 0) {
			items[0] = "Fetch Rest of Story";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Story " + story.summary.page_id);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (item == 0) {
			    	check_updates();
		        } else if (item == 1) {
		        	read();
		        } else if (item == 2) {
		        	launchTagDialog();
		        } else if (item == 3) {
		        	deleteStoryPrompt();
		        } else if (item == 4) {
		        	emailStoryPrompt();
		        } else if (item == 5) {
		        	saveToSDCard();
		        } else if (item == 6) {
		        	browseAuthor();
		        } else if (item == 7) {
		        	fix();
		        } else if (item == 8) {
		        	redownload();
		        } else if (item == 9) {
		        	markUnread();
		        }
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Works like launchTagDialog_checked, but for the current story, with the box prefilled with
	 * its present tag.
	 */
	protected void launchTagDialog() {
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		
		Story story = StoryCache.getCurrentStory();
		if (story == null || story.summary == null)
			return;

		input.setText(story.summary.tag);
		
		new AlertDialog.Builder(getActivity())
		    .setTitle("Enter Tag")
		    .setMessage("Enter Tag:")
		    .setView(input)
		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	Editable value = input.getText(); 
		        	tagCurrentStory(value.toString());
		        }})
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	try {
		        		dialog.dismiss();
		        	} catch (Exception e) {
		        		
		        	}
		        }})
		        .show();
	}

	/**
	 * Stores the tag on the current story and regroups as tagCheckedStories does.
	 */
	protected void tagCurrentStory(String tag) {
		Story story = StoryCache.getCurrentStory();
		if (story == null || story.summary == null)
			return;

		story.summary.tag = tag;
		
	    _db.updateStory(story.summary);
		
		int pref_group = 0;
    	try {
    		pref_group = Integer.parseInt(_pref.getString("librarygroupby", "0") );
    	} catch (Exception e) {
    		pref_group = 0;
    	}
    	
		groupStoriesBy(pref_group);		
	}
	
	/**
	 * Runs fixSummary on the current story on a worker thread and stores it. Unlike fix_checked,
	 * it shows a spinner and does not lock orientation.
	 */
	protected void fix() {
		_progressDialog = new ProgressDialog(getActivity());
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		
		_progressDialog.setMessage("Loading. Please Wait...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		Runnable fetchStory = new Runnable() {
			@Override
			public void run() {
				final Story story = StoryCache.getCurrentStory();
				
				FanfictionNetStoryFetch f = new FanfictionNetStoryFetch();
				f.fixSummary(story.summary);
				_db.updateStory(story);
				
				_progressDialog.dismiss();
								
				refresh();
			}
		};
		(new Thread(fetchStory)).start();
	}

	/**
	 * Opens AuthorSearch as a search for the author's name as stored, without HTML stripping.
	 * Nothing happens when the story has no author.
	 */
	protected void browseAuthor() {
		Story story = StoryCache.getCurrentStory();
		if (story == null || story.summary == null || story.summary.author == null)
			return;
		
		String author_name = story.summary.author.name;
		
		Intent intent = new Intent(getActivity(), AuthorSearch.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, author_name);
        startActivity(intent);
		
	}

	private void deleteStoryPrompt() {
		new AlertDialog.Builder(getActivity())
	    .setTitle("Delete Story")
	    .setMessage("Are you sure you want to delete this story?")
	    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	deleteStory();
	        }})
	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
	        }})
	        .show();
	}
	
	/**
	 * Shows a chapter range dialog for emailing the current story. Both spinners list 1 up to the
	 * count in summary.chapters, or just 1 when that count is not a number. OK sends through
	 * launchEmailIntent, and both buttons close the dialog.
	 */
	private void emailStoryPrompt() {

		Story story = StoryCache.getCurrentStory();
		if (story == null || story.summary == null)
			return;
		
		// Cleared first and set again once the new dialog is built, so the buttons dismiss this
		// dialog.
		_alertDialog = null;
		Context context = this.getActivity();
		LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = (View)li.inflate(R.layout.select_chapter_range_dialog, null); 

    	_fromSpinner = (Spinner)view.findViewById(R.id.fromchapter);
    	Vector<String> fromItems = new Vector<String>();
    	int chapters = 1;
    	try {
    		chapters = Integer.parseInt(story.summary.chapters);
    	} catch (NumberFormatException e) {
    		
    	}
    	for (int i = 0; i < chapters; i++) {
    			fromItems.add("" + (i+1));
    	}
    	
    	ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, fromItems);
    	fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
    	_fromSpinner.setAdapter(fromAdapter);
    	// Keeps the end at or after the start: choosing position p refills the end spinner with
    	// p+1 up to the count. With 5 chapters, choosing 3 (position 2) leaves 3, 4 and 5. The
    	// listener reads _toSpinner, which is assigned below before the dialog is shown.
    	_fromSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				Story story = StoryCache.getCurrentStory();
				if (story == null || story.summary == null)
					return;

				ArrayAdapter<String> adapter_to = (ArrayAdapter<String>)_toSpinner.getAdapter();
				adapter_to.clear();
		    	int chapters = 1;
		    	try {
		    		chapters = Integer.parseInt(story.summary.chapters);
		    	} catch (NumberFormatException e) {
		    		
		    	}
		    	for (int i = position; i < chapters; i++) {
		    		adapter_to.add("" + (i+1));
		    	}
		    	adapter_to.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
    		
    	});
    	
    	_toSpinner = (Spinner)view.findViewById(R.id.tochapter);
    	Vector<String> toItems = new Vector<String>();
    	for (int i = 0; i < chapters; i++) {
    		toItems.add("" + (i+1));
    	}
    	
    	ArrayAdapter<String> toAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, toItems);
    	toAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
    	_toSpinner.setAdapter(toAdapter);
		
		_ok = (Button)view.findViewById(R.id.ok);
		_cancel = (Button)view.findViewById(R.id.cancel);
		
		_cancel.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
				    	if (_alertDialog != null)
				    		_alertDialog.dismiss();
					}
				}
		);
		
		_ok.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						launchEmailIntent();
				    	if (_alertDialog != null)
				    		_alertDialog.dismiss();
					}
				}
		);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setView(view);
		_alertDialog = adb.create();
		_alertDialog.show();
	}

	/**
	 * Modal message with one OK button; callers on worker threads post it to the UI thread.
	 */
	private void showAlert(String string) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(string)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		
	}	
	
	/**
	 * Builds a share intent with several attachments for the chosen chapter range, from files
	 * already saved to external storage. HelperUtil.loadContent runs first on the calling thread.
	 * A worker then reads the spinners, collects one file Uri per chapter and opens a chooser.
	 */
	protected void launchEmailIntent() {
		StoryCache.getInstance();
		Story curStory = StoryCache.getCurrentStory();
		if (curStory == null) {
			showToast("No Story Selected", Toast.LENGTH_LONG);
			return;
		}
		
		HelperUtil.loadContent(_db, curStory, true);
		
		_progressDialog = new ProgressDialog(getActivity());
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage("Loading Email Attachments...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
    	Runnable r = new Runnable() {
    		public void run() {
    			Story story = StoryCache.getCurrentStory();
    			// A spinner value that cannot be read leaves the start or the end at 1.
    			int chStart = 1;
    			try {
    				chStart = Integer.parseInt((String)_fromSpinner.getSelectedItem());
    			} catch (Exception e) {
    				
    			}

        		int chEnd = 1;
    			try {
    				chEnd = Integer.parseInt((String)_toSpinner.getSelectedItem());
    			} catch (Exception e) {
    				
    			}
    			
    	    	// Sent as plain text with a list of attached streams. The subject names the range,
    	    	// for example "Title Chapters 2 to 4".
    	    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);  
    	    	sharingIntent.setType("text/plain");
    	    	String emails[] = {""};
    	    	sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
    	    	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, story.summary.title + 
    	    			" Chapters " + chStart + " to " + chEnd);
    	    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Story Attached");
    	    	ArrayList<Uri> arrayList = new ArrayList<Uri>();
    	
    			StoryCache.getInstance();
    			Story story_cache = StoryCache.getCurrentStory();
    			
				String root = Environment.getExternalStorageDirectory().getAbsolutePath();
				String appDirectoryName = "/FanfictionReader/stories/" + story_cache.summary.id + "/";
		        File dir = new File(root + appDirectoryName);

    	    	// Indexes are zero-based and also capped by the loaded chapter count, so start 2
    	    	// and end 4 visit indexes 1 to 3. A chapter with no saved path, or whose file is
    	    	// missing, stops the whole send with an alert, so no partial attachment list is
    	    	// sent.
    	    	for (int i = chStart - 1; i < chEnd && i < story.chapters.size() ; i++) {

    				Chapter chapter = story_cache.chapters.elementAt(i);
    				if (chapter._state == DBObject.NEW) {
				    	Chapter chapterCache = _db.getChapter(chapter.number, story_cache.summary.id);
				    	if (chapterCache == null)
				    		continue;
				    	
				    	chapter.copy(chapterCache);
    				}
		        	
		        	if (chapter.path == null || chapter.path.length() == 0) {
						_progressDialog.dismiss();
						enableOrientationChange();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAlert("Story has not been saved to SD Card. Please do that first");
							}
						});
		        		return;
		        	}
    	    		
    	    		File file = new File(dir, "" + chapter.number);
    	    		if (!file.exists()) {
						_progressDialog.dismiss();
						enableOrientationChange();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
					    	showAlert("Some of the chapters specified cannot be found on the SD Card.");
							}
						});
						return;
    	    		}
    	    		
    	    		Uri uri = Uri.fromFile(file);
    	    		arrayList.add(uri);
    	    	}
    	    	
    	    	sharingIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, arrayList);
    	    	
				// When no app can take the intent, the exception is dropped and the dialog is
				// still closed below.
				try {
					startActivity(Intent.createChooser(sharingIntent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
				}    	    	

				_progressDialog.dismiss();
				enableOrientationChange();
	    	}
    	};
    	disableOrientationChange();
    	(new Thread(r)).start();		
		
	}

	/**
	 * Deletes the current story from the database and StoryCache, then removes it from _stories
	 * and from the rows on the UI thread.
	 */
	protected void deleteStory() {
		Story story = StoryCache.getCurrentStory();
		_db.deleteStory(story);
		StoryCache.removeStory(story);
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Story story = StoryCache.getCurrentStory();
		    	removeStoryFromAdapter(story, null);
			}
		});
	}
	
	/**
	 * Single-story form of the vector version: drops the first _stories entry with the same
	 * summary id, regroups, and refills the adapter rows. It returns false in every case.
	 */
	protected boolean removeStoryFromAdapter(Story story, StoryGroup group) {
		{
			int size = _stories.size();
			for (int i = 0; i < size; i++) {
				final Story existing = _stories.elementAt(i);
				if (existing != null && existing.summary.id == story.summary.id) {
	
					_stories.remove(i);
					break;
				}
			}
		}

    	Vector<StoryGroup> items = groupStories(_stories);		
		_adapter.items.removeAllElements();
		_adapter.items.addAll(items);
		_adapter.notifyDataSetChanged();
		return false;
	}
	
	/**
	 * On a worker thread, loads chapters from the database when none are loaded yet, then opens
	 * the reader chosen in preferences and closes the spinner.
	 */
	protected void read() {
		_progressDialog = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true);
		
		Runnable fetchStory = new Runnable() {
			@Override
			public void run() {
				final Story story = StoryCache.getCurrentStory();
				if (story.chapters.isEmpty())
					HelperUtil.loadContent(_db, story);
				
				launchStory();
				
				_progressDialog.dismiss();
			}
		};
		(new Thread(fetchStory)).start();
	}

	/**
	 * Returns without starting anything once the fragment is detached, because the call comes from
	 * a worker thread.
	 */
	private void launchStory() {
		if (getActivity() == null)
			return;
		
    	// Only the exact value "Scrolling" opens WebStoryView and "Text" opens StoryView. Any
    	// other value opens the paging view.
    	String scrollingMethod = _pref.getString("scrollingmethodpref", "Scrolling");
    	if (scrollingMethod.equals("Scrolling")) {
    		startActivity(new Intent(getActivity(), WebStoryView.class));
    	} else if (scrollingMethod.equals("Text")) {
    		startActivity(new Intent(getActivity(), StoryView.class));
    	} else
    		startActivity(new Intent(getActivity(), PagingWebStoryView.class));
	}
	
	/**
	 * Queues a full redownload of the current story from chapter 0. Chapters are replaced, and the
	 * chapter count is reset to "0" before the task runs. The request adds one database reference.
	 */
	protected void redownload() {
		Story story = StoryCache.getCurrentStory();
		UpdateStoryTask task = new UpdateStoryTask(getActivity(), story.summary);

		StoryDownloadRequest r = new StoryDownloadRequest();
		r.summary = story.summary;
		r.db = _db;
		_db.addRef();
		r.chpStart = 0;
		r.isReplace = true;
		
		story.summary.chapters = "0";
		// As in check_updates, the list is redrawn when the download ends.
		task.listener = this;

		StoryCache.addTask(task);		
		task.execute(r);
	}

	protected void markUnread() {
		Story story = StoryCache.getCurrentStory();
		if (story.summary != null) {
			story.summary.isread = 0;
			_db.updateStory(story.summary);
		}
		// Redrawn as in markUnread_checked, so the row shows its "new" marker.
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Queues an update of the current story through an UpdateStoryTask with this fragment as
	 * listener. The task is registered in StoryCache, so a later instance of this fragment
	 * re-attaches to it in onActivityCreated.
	 */
	protected void check_updates() {
		Story story = StoryCache.getCurrentStory();
		UpdateStoryTask task = new UpdateStoryTask(getActivity(), story.summary);
		task.listener = this;
		
		StoryDownloadRequest r = new StoryDownloadRequest();
		r.summary = story.summary;
		r.db = _db;
		_db.addRef();
		
		StoryCache.addTask(task);
		task.execute(r);
	}

	/**
	 * Shows the grouping choices. The chosen position is stored and applied on a new thread,
	 * because the preference commit writes to disk before returning.
	 */
	private void launchGroupDialog() {
		final CharSequence[] items = {"Nothing", "Author", "Title", "Section", "Class", "Characters", "Subsection", "Tag"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Group By");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, final int item) {
		    	Thread t = new Thread(new Runnable() {
		    		public void run() {
		    	    	groupStoriesBy(item);
		    		}
		    	});
		    	t.start();
		    }
		});
			
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stores item as the "librarygroupby" string for 0 to 7 and leaves the preference unchanged
	 * for any other value. In every case the rows are then rebuilt from _stories with the stored
	 * grouping.
	 */
	private void groupStoriesBy(int item) {
	    switch (item) {
		case 0: {
			Editor editor = _pref.edit();
			editor.putString("librarygroupby", "0");
			editor.commit();
		}
			break;
		case 1: {
			Editor editor = _pref.edit();
			editor.putString("librarygroupby", "1");
			editor.commit();
		}
			break;
		case 2: {
			Editor editor = _pref.edit();
			editor.putString("librarygroupby", "2");
			editor.commit();
		}
			break;
		case 3: {
			Editor editor = _pref.edit();
			editor.putString("librarygroupby", "3");
			editor.commit();
		}
			break;
		case 4: {
			Editor editor = _pref.edit();
			editor.putString("librarygroupby", "4");
			editor.commit();
		}
			break;
		case 5: {
			Editor editor = _pref.edit();
			editor.putString("librarygroupby", "5");
			editor.commit();
		}
			break;
		case 6: {
			Editor editor = _pref.edit();
			editor.putString("librarygroupby", "6");
			editor.commit();
		}
			break;

		case 7: {
			Editor editor = _pref.edit();
			editor.putString("librarygroupby", "7");
			editor.commit();
		}
			break;
		default:
			break;
		}

		// The rebuild is posted to the UI thread because this method also runs on the group
		// dialog's worker thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
		    	Vector<StoryGroup> items = groupStories(_stories);
				_adapter.items.removeAllElements();
				_adapter.items.addAll(items);
				_adapter.notifyDataSetChanged();
			}
		});
	}
	
    private void launchSortDialog() {
		final CharSequence[] items = {"Title", "Author", "Updated Date"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Sort By");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, final int item) {
		    	// Sorting runs on the UI thread, which reads the group vectors and _stories that it
		    	// reorders.
		    	getActivity().runOnUiThread(new Runnable() {
		    		public void run() {
		    	    	sortList(item);
		    		}
		    	});
		    }
		});
			
		AlertDialog alert = builder.create();
		alert.show();

    }

	/**
	 * Returns the comparator for a sort key. An unknown key gets a comparator that calls every
	 * pair equal, which leaves the order unchanged because Collections.sort is stable.
	 */
	private Comparator<Story> getCompartor(int item) {
		switch(item) {
		case TITLE:
		{
			return
			new Comparator<Story>() {
				@Override
				public int compare(Story lhs, Story rhs) {
					// Stories without a summary sort before the rest. Titles compare
					// case-insensitively after HTML stripping.
					if (rhs == null || rhs.summary == null)
						return (lhs == null || lhs.summary == null) ? 0 : 1;
					if (lhs == null || lhs.summary == null)
						return -1;
					String a = Html.fromHtml(lhs.summary.title).toString();
					String b = Html.fromHtml(rhs.summary.title).toString();
					return a.compareToIgnoreCase(b);
				}
			};
		}
		case AUTHOR: {
			return 
			new Comparator<Story>() {
				@Override
				public int compare(Story lhs, Story rhs) {
					// Stories without a summary or author sort before the rest. Author names
					// compare case-insensitively after HTML stripping.
					if (rhs == null || rhs.summary == null || rhs.summary.author == null)
						return (lhs == null || lhs.summary == null || lhs.summary.author == null) ? 0 : 1;
					if (lhs == null || lhs.summary == null || lhs.summary.author == null)
						return -1;
				
					String a = Html.fromHtml(lhs.summary.author.name).toString();
					String b = Html.fromHtml(rhs.summary.author.name).toString();
					return a.compareToIgnoreCase(b);
				}
			};
		}
		case UPDATED: {
			return
			new Comparator<Story>() {
				@Override
				public int compare(Story lhs, Story rhs) {
					// Stories without a summary, or with an updatedDate shorter than two
					// characters, sort before the rest.
					if (rhs == null || rhs.summary == null || rhs.summary.updatedDate.length() < 2)
					{
						return (lhs == null || lhs.summary == null || lhs.summary.updatedDate.length() < 2) ? 0 : 1;
					}
					if (lhs == null || lhs.summary == null || lhs.summary.updatedDate.length() < 2)
					{
						return -1;
					}

					// The date text starts after the first character and ends before the first
					// space, if there is one, so "x05/12/14 more" gives "05/12/14".
					int ret_val = 0;
					String text_a;
					int index_a = lhs.summary.updatedDate.indexOf(' ');
					if (index_a >= 0)
						text_a = lhs.summary.updatedDate.substring(1, index_a);
					else
						text_a = lhs.summary.updatedDate.substring(1);
					
					String text_b;
					int index_b = rhs.summary.updatedDate.indexOf(' ');
					if (index_b >= 0)
						text_b = rhs.summary.updatedDate.substring(1, index_b);
					else
						text_b = rhs.summary.updatedDate.substring(1);
					
					// A month/day/two-digit-year date is tried first; a month/day date then gets
					// the current year. getYear and setYear both count years from 1900, so the
					// year carries over unchanged.
					SimpleDateFormat withyear = new SimpleDateFormat("MM/dd/yy");
					SimpleDateFormat withoutyear = new SimpleDateFormat("MM/dd");
					
					Date date_a = null;
					Date date_b = null;
					try {
						date_a = withyear.parse(text_a);
					} catch (Exception e) {
						
					}
					if (date_a == null) {
						try {
							date_a = withoutyear.parse(text_a);
							int this_year = (new Date()).getYear();
							date_a.setYear(this_year);
						} catch (Exception e) {
							
						}
					}
					
					try {
						date_b = withyear.parse(text_b);
					} catch (Exception e) {
						
					}
					if (date_b == null) {
						try {
							date_b = withoutyear.parse(text_b);
							int this_year = (new Date()).getYear();
							date_b.setYear(this_year);
						} catch (Exception e) {
							
						}
					}

					// Dates sort newest first because compareTo is negated. A parsed date sorts
					// before an unparseable one, and two unparseable dates compare equal.
					if (date_b == null) {
						ret_val = date_a == null ? 0 : -1;
					} else if (date_a == null) {
						ret_val = 1;						
					} else {
						int comp = date_a.compareTo(date_b);
						ret_val = -1 * comp;
					}
					
					return ret_val;
				}
			};
		}
		}
		
		return 
		new Comparator<Story>() {
			@Override
		    public int compare(Story lhs, Story rhs) {
		        return 0;
		    }
		};
	}
	
    // Sorts stories inside groups; when ungrouped, re-sorts the whole list
    protected void sortList(int item) {    	
		// Walks the rows once: each group header's stories are sorted in place, and each story row
		// is collected into new_stories.
		Vector<Story> new_stories = new Vector<Story>();

    	for (int i = 0; i < _adapter.items.size(); i++) {
    		StoryGroup story_gr = _adapter.items.elementAt(i);
    		if (story_gr.story == null && story_gr.stories != null) {
    			Collections.sort(story_gr.stories, getCompartor(item));
    		} else if (story_gr.story != null) {
        		new_stories.add(story_gr.story);
    		}
    	}
    	
    	// Equal counts mean every row is a single story, so the list is flat (expanded groups add
    	// story rows too, but also their header rows); an empty list says nothing of the grouping.
    	// The sorted list then replaces _stories, and groupStoriesBy(0) both stores grouping "0"
    	// and rebuilds the rows.
    	if (!new_stories.isEmpty() && new_stories.size() == _adapter.items.size()) {
        	Collections.sort(new_stories, getCompartor(item));
    		_stories = new_stories;
        	
    		groupStoriesBy(0);
    	} else {
    		updateListContent();
    	}
	}

    /**
     * Rebuilds the story rows of every expanded group so they follow the group's current story
     * order. Groups are collected first and only then collapsed and expanded again, because both
     * steps change the row vector being walked.
     */
    private void updateListContent() {
		getActivity().runOnUiThread(new Runnable() {
		public void run() {
					int size = _adapter.items.size();
		    		Vector<StoryGroup> vec = new Vector<StoryGroup>();
		        	for (int i = 0; i < size; i++) {
		        		StoryGroup group = _adapter.items.elementAt(i);
		        		if (!group.isexpanded)
		        			continue;
		        		
		        		if (group.story != null || group.stories == null) {
		        			continue;
		        		} else {
		        			vec.add(group);
		        		}
		        	}

		        	for (int i = 0; i < vec.size(); i++) {
		        		StoryGroup group = vec.elementAt(i);
		        		collapseInUIthread(group);
						expandInUIthread(group);
		        	}
		}
		});
    }
		
	/**
	 * Runs fixSummary on every story in StoryCache on a worker thread and stores it, with the same
	 * progress and orientation handling as fix_checked. Ids whose story is gone from the cache are
	 * skipped without advancing the bar.
	 */
	private void fixAllStories() {
		_progressDialog = new ProgressDialog(getActivity());
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		int num = StoryCache.getNumStories();
		_progressDialog.setMax(num);
		_progressDialog.show();
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Counts from 1, so after each story the bar shows how many stories are done.
				int i = 1;
				Enumeration<Long> story_ids = StoryCache.getStoryIds();
				while (story_ids.hasMoreElements()) {
					long id = story_ids.nextElement();
					
					final Story story = StoryCache.getStory(id);
					if (story == null)
						continue;
					
					FanfictionNetStoryFetch f = new FanfictionNetStoryFetch();
					f.fixSummary(story.summary);
					_db.updateStory(story);

					_progressDialog.setProgress(i);					
					i++;				
				}
				
				_progressDialog.dismiss();
				
				refresh();
				enableOrientationChange();				
			}
		};
		disableOrientationChange();
		(new Thread(task)).start();
	}

	/**
	 * Queues one UpdateAllTask with a request for each story in StoryCache; each request adds one
	 * database reference.
	 */
	private void checkAllStories() {
		Enumeration<Long> story_ids = StoryCache.getStoryIds();
		Vector<StoryDownloadRequest> vec = new Vector<StoryDownloadRequest>();
		while (story_ids.hasMoreElements()) {
			long id = story_ids.nextElement();
			
			final Story story = StoryCache.getStory(id);
			if (story == null)
				continue;
			
			StoryDownloadRequest request = new StoryDownloadRequest();
			request.db = _db;
			_db.addRef();
			request.summary = story.summary;
			vec.add(request);
		}
		
		UpdateAllTask task = new UpdateAllTask(getActivity());
		task.listener = this;
		StoryCache.addTask(task);
		task.execute(vec.toArray(new StoryDownloadRequest[vec.size()]));
	}

	/**
	 * Requests a redraw each time the fragment returns to the foreground.
	 */
	@Override
    public void onResume() {
		refresh();
        super.onResume();
    }
	
	/**
	 * Posts notifyDataSetInvalidated to the UI thread, so worker threads can call this method.
	 */
	protected void refresh() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				_adapter.notifyDataSetInvalidated();
			}
		});
	}
	
	/**
	 * Reads the chapter's saved file from the story's directory in 256-character chunks into
	 * chapter.content. Returns 0 on success and also when either argument is null. Returns -1 when
	 * the file does not exist and -2 on a read error; in both of these cases the content is left
	 * unchanged.
	 */
	public static int readFromSDCard(Chapter chapter, Story story) {
		if (chapter == null || story == null)
			return 0;

		
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		String appDirectoryName = "/FanfictionReader/stories/" + story.summary.id + "/";
        File dir = new File(root + appDirectoryName);

        
        String content = "";
        File file = new File(dir, "" + chapter.number);
        try {

            FileReader reader = new FileReader(file);
            char[] buffer = new char[256];
            int num = reader.read(buffer, 0, 256);
            while (num != -1)
            {
            	content += new String(buffer, 0, num);
                num = reader.read(buffer, 0, 256);
            }
            
            chapter.content = content;
            reader.close();
            
            return 0;
        } catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			return -2;
		}
	}
	
    /**
     * Single-story form of saveToSDCard_checked: writes the current story's chapters on a worker
     * thread and stores the story once after the loop. Progress moves by one per chapter, against
     * a maximum taken from summary.chapters. When that value is not a number, it is set to "1" in
     * the summary and used as the maximum.
     */
    public void saveToSDCard() {
    	StoryCache.getInstance();
		Story story = StoryCache.getCurrentStory();
		if (story == null) {
			showToast("No Story Selected", Toast.LENGTH_LONG);
			return;
		}
		HelperUtil.loadContent(_db, story, true);

		_progressDialog = new ProgressDialog(getActivity());
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Saving to SD Card...");
		_progressDialog.setCancelable(false);
    	int total = 1;
    	try {
    		total = Integer.parseInt(story.summary.chapters);
    	} catch (NumberFormatException e) {
    		story.summary.chapters = "1";
    	}
		_progressDialog.setMax(total);

		_progressDialog.show();
		
    	Runnable r = new Runnable() {
    		public void run() {
    			StoryCache.getInstance();
    			Story story = StoryCache.getCurrentStory();
    			
    			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
    			
    			String appDirectoryName = "/FanfictionReader/stories/" + story.summary.id + "/";
		        File dir = new File(root + appDirectoryName);
		        dir.mkdirs();
		        
		        for (int i = 0; i < story.chapters.size(); i++) {			        
		        	Chapter chapter = story.chapters.elementAt(i);
    				if (chapter._state == DBObject.NEW) {
				    	Chapter chapterCache = _db.getChapter(chapter.number, story.summary.id);
				    	if (chapterCache == null)
				    		continue;
				    	
				    	chapter.copy(chapterCache);
    				}
		        	
		        	if (chapter.path != null && chapter.path.length() > 0)
		        		continue;

		        	
		    		File file = new File(dir, "" + chapter.number);
		    		try (FileOutputStream fos = new FileOutputStream(file, false)) {
						fos.write(chapter.content.getBytes());
						chapter.content = "";
						chapter.path = file.getAbsolutePath();
					} catch (FileNotFoundException e) {
						showToast("Exception in saving file", Toast.LENGTH_LONG);
						e.printStackTrace();
						_progressDialog.dismiss();
						enableOrientationChange();
						return;
					} catch (IOException e) {
						showToast("Exception in saving file", Toast.LENGTH_LONG);
						e.printStackTrace();
						_progressDialog.dismiss();
						enableOrientationChange();
						return;
					}
		    			
		    		_progressDialog.setProgress(i + 1);
		        }
		        
	    		_db.updateStory(story);
	    		
		    	_progressDialog.dismiss();
		    	enableOrientationChange();
	    	}
    	};
    	
    	disableOrientationChange();
    	(new Thread(r)).start();		
	}

	private void showToast(final String string, final int len) {
		// The save workers call this too, and a toast needs the UI thread's looper.
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, string, len).show();
			}
		});
	}

	/**
	 * Saves the requested orientation and locks the screen to the orientation in use, or to no
	 * sensor when it is neither landscape nor portrait. Each call must be followed by
	 * enableOrientationChange before the next call; otherwise the saved value would be the locked
	 * one.
	 */
	private void disableOrientationChange() {
		_prevOrientation = getActivity().getRequestedOrientation();
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT){
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
	}

	/**
	 * Puts back the orientation saved by the last disableOrientationChange.
	 */
	private void enableOrientationChange() {
        	getActivity().setRequestedOrientation(_prevOrientation);
    }

	@Override
	public void onRefresh() {
		// The callback can arrive after the fragment is detached. refresh and updateListContent
		// need getActivity(), so they are skipped in that case. refresh redraws the rows, so
		// they show the new chapter counts.
		if (getActivity() != null) {
			refresh();
			updateListContent();
		}
	}
}
