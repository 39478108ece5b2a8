/*
 * Lists a story library as StoryGroup rows. A row whose story is null is a group header showing
 * the name and story count; any other row shows that story's summary. items holds every group, and
 * filteredItems holds only the visible ones; it is rebuilt on each notify call and is all that
 * getCount and getItem see. viewItemMap records which group each row view last showed, so click
 * and checkbox listeners read their data from it. setFragment must come before any row is built,
 * because getView inflates through the fragment's activity and clicks call back into it.
 */
package com.apps.webreader.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.webreader.R;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StoryGroup;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.filters.StorySummaryFilter;
import com.apps.webreader.fragments.LibraryFragment;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Library2Adapter extends BaseAdapter implements Filterable {
	
	/**
	 * The full list, including groups whose isvisible is false.
	 */
	public Vector<StoryGroup> 	items = new Vector<StoryGroup>();
	public Vector<StoryGroup> 	filteredItems = new Vector<StoryGroup>();
	private LibraryFragment 			_fragment;
	
	
	/**
	 * Keyed by row view, so a recycled view overwrites its own entry and the map holds one entry
	 * per distinct view ever drawn.
	 */
	private Hashtable<View, StoryGroup>	viewItemMap 	= new Hashtable<View, StoryGroup>();
	private StorySummaryFilter  		_filter 	= new StorySummaryFilter(this);
	/**
	 * When true, getView draws every story row in expanded form.
	 */
	public boolean	_expandAll		= true;
	private boolean	_showCheck		= false;
	
	public void setFragment(LibraryFragment f) {
		_fragment = f;
	}

	@Override
	public int getCount() {
		return filteredItems.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredItems.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Copies the visible groups in their original order: items [A visible, B hidden, C visible]
	 * gives filteredItems [A, C], so position 1 maps to C.
	 */
	private void resetFilter() {
		filteredItems.clear();
		int numItems = items.size();
		for (int i = 0; i < numItems;i++) {
			if (items.elementAt(i).isvisible) {
				filteredItems.add(items.elementAt(i));
			}
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The filtered list is rebuilt before observers are told, so any count they query
		// afterwards is already current.
		resetFilter();
		super.notifyDataSetChanged();	
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		resetFilter();
		super.notifyDataSetInvalidated();
	}
	
	/*
	 *************************************************************************
	 * expand out the view to show additional info about the story
	 */
	public void expandStory(Story story, View v) {
		expandStory(story, v, true);
	}
	/**
	 * With shrink true, every mapped row is collapsed first, so only this row stays expanded. The
	 * description shows only when non-empty. The new click handler opens the story dialog, so a
	 * tap on a short row expands it and a second tap opens the dialog. The handler looks the story
	 * up in viewItemMap rather than capturing it, so a recycled view acts on whatever it now
	 * shows.
	 */
	public void expandStory(Story story, View v, boolean shrink) {
		if (shrink) {
			shrinkAllStories();
		}
		TextView    				titleView 			= (TextView) 		v.findViewById(R.id.text);
		StorySummary summary		= story.summary;
		if (titleView != null && summary != null) {
			String content 							= summary.title;
			titleView.setTextSize(15);
			titleView.setTextColor(0xffdddddd);
			titleView.setText(Html.fromHtml(content));
		}
		TextView					desc				= (TextView)		v.findViewById(R.id.desc);
		if (desc != null && summary != null && summary.description.length() > 0) {
			String content								= summary.description;
			desc.setText(Html.fromHtml(content));
			desc.setVisibility(View.VISIBLE);
		} else {
			desc.setVisibility(View.GONE);
		}
		TextView					data				= (TextView)		v.findViewById(R.id.data);
		if (data != null && summary != null) {
			String content								= summary.toDescString();
			data.setText(Html.fromHtml(content));
			data.setVisibility(View.VISIBLE);
		} else {
			data.setVisibility(View.GONE);
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoryGroup s = viewItemMap.get(v);
				Story story = s.story;
				if (story != null) {
					_fragment.launchDialog(story);
				}
			}
		});
	}
	
	/**
	 * Visits every view ever mapped, including recycled ones; header rows are left as they are by
	 * shrinkStory.
	 */
	public void shrinkAllStories() {
		Enumeration<View> views = viewItemMap.keys();
		while (views.hasMoreElements()) {
			View v = views.nextElement();
			shrinkStory(v);
		}
	}
	
	public void expandAllStories() {
		Enumeration<View> views = viewItemMap.keys();
		while (views.hasMoreElements()) {
			View v = views.nextElement();
			StoryGroup sg = viewItemMap.get(v);
			if (sg.story != null) {
				Story story		= sg.story;
				// Passes shrink false, since shrinking here would collapse each row expanded
				// before it.
				expandStory(story, v, false);
			}
		}
	}
	
	/**
	 * Hides the extra detail and rebinds the click so the next tap expands the row again.
	 */
	public void shrinkStory(View v) {
		StoryGroup sg = viewItemMap.get(v);
		if (sg.story == null) {
			return;
		}
		
		TextView					desc				= (TextView)		v.findViewById(R.id.desc);
		desc.setVisibility(View.GONE);
		TextView					data				= (TextView)		v.findViewById(R.id.data);
		data.setVisibility(View.GONE);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoryGroup s = viewItemMap.get(v);
				Story story = s.story;
				expandStory(story, v);
			}
		});
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
		    LayoutInflater li = (LayoutInflater)_fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = li.inflate(R.layout.item_library2, null);
		}
		// The map is updated before any binding, so listeners on this view resolve to the group
		// now being drawn.
		viewItemMap.put(convertView, filteredItems.elementAt(position));
		StoryGroup sg = filteredItems.elementAt(position);
		if (sg.story == null) {
			TextView				titleView			= (TextView) 		convertView.findViewById(R.id.text);
			if (titleView != null) {
				// Gives the group an empty vector so the count reads as zero, for example
				// "Name(0)", and the unread scan below has something to loop over.
				if (sg.stories == null) {
					sg.stories = new Vector<Story>();
				}
				String content 								= sg.name + "(" + sg.stories.size() + ")";
				titleView.setTextSize(20);
				titleView.setTextColor(0xffffff66);
				titleView.setText(Html.fromHtml(content));
			}
			TextView					desc			= (TextView)		convertView.findViewById(R.id.desc);
			desc.setVisibility(View.GONE);
			ImageView     				newstory		= (ImageView)       convertView.findViewById(R.id.newstory);
			if (newstory != null) {
				// The header is marked new when any of its stories has isread 0; the scan stops at
				// the first such story.
				boolean read = true;
				for(int i = 0; i < sg.stories.size();i++) {
					if (sg.stories.elementAt(i).summary.isread == 0) {
						read = false;
						break;
					}
				}
				if (!read) {				
					newstory.setVisibility(View.VISIBLE);
				} else {
					newstory.setVisibility(View.GONE);
				}
			}
			ImageView     				updated			= (ImageView)       convertView.findViewById(R.id.updated);
			if (updated != null) {
				updated.setVisibility(View.GONE);
			}
			ImageView     				ispreview		= (ImageView)       convertView.findViewById(R.id.preview);
			if (ispreview != null) {
				ispreview.setVisibility(View.GONE);
			}
			TextView					data			= (TextView)		convertView.findViewById(R.id.data);
			data.setVisibility(View.GONE);
			
			// A header tap leaves expansion to the fragment, choosing the call by the group's
			// current isexpanded flag.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StoryGroup s = viewItemMap.get(v);
					if (s != null) {
						if (!s.isexpanded) {
							_fragment.expand(s);
						} else {
							_fragment.collapse(s);
						}
					}
				}
			});
			// Hidden and cleared because a recycled story row may have left the checkbox visible
			// and ticked.
			CheckBox check 						= (CheckBox) convertView.findViewById(R.id.storycheck);
			check.setVisibility(View.GONE);
			check.setChecked(false);
			return convertView;
		}
		Story s = sg.story;

		TextView					titleView			= (TextView) 		convertView.findViewById(R.id.text);
		StorySummary summary		= s.summary;
		if (titleView != null && summary != null) {
			String content 							= summary.title;
			titleView.setTextSize(15);
			titleView.setTextColor(0xffdddddd);
			titleView.setText(Html.fromHtml(content));
		}
		TextView					desc			= (TextView)		convertView.findViewById(R.id.desc);
		desc.setVisibility(View.GONE);
		
		ImageView     				newstory		= (ImageView)       convertView.findViewById(R.id.newstory);
		if (newstory != null) {
			if (s.summary.isread == 0) {				
				newstory.setVisibility(View.VISIBLE);
			} else {
				newstory.setVisibility(View.GONE);
			}
		}
				
		ImageView     				updated			= (ImageView)       convertView.findViewById(R.id.updated);
		if (updated != null) {
			updated.setVisibility(View.GONE);
		}
		ImageView     				ispreview		= (ImageView)       convertView.findViewById(R.id.preview);
		if (ispreview != null) {
			// The preview icon shows only for a positive ispreview.
			if (s.summary.ispreview > 0) {
				ispreview.setVisibility(View.VISIBLE);
			} else {
				ispreview.setVisibility(View.GONE);
			}
		}
		TextView					data			= (TextView)		convertView.findViewById(R.id.data);
		data.setVisibility(View.GONE);
		
		// A tap on a short story row expands it in place.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoryGroup s = viewItemMap.get(v);
				Story story = s.story;
				expandStory(story, v);
			}
		});
		CheckBox check 						= (CheckBox) convertView.findViewById(R.id.storycheck);
		if (isShowCheck()) {
			check.setVisibility(View.VISIBLE);
			// This runs before the listener is replaced, so a listener left from a recycled row
			// may fire. Because the map was updated earlier, it writes this same value into the
			// current story.
			check.setChecked(s.ischecked);
			check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The row is found through the checkbox's parent, so this works only while the
					// checkbox is a direct child of the row view.
					View v = (View) buttonView.getParent();
					StoryGroup sg = viewItemMap.get(v);
					Story s = sg.story;
					if (s == null) {
						return;
					}
					s.ischecked = isChecked;
				}
			});
		} else {
			check.setVisibility(View.GONE);
			check.setChecked(false);
		}
		// Done last so the expanded content overrides the detail views hidden above.
		if (_expandAll) {
			expandStory(s, convertView, false);
		}
		
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return _filter;
	}
	
	/**
	 * Turning checkboxes on clears the flag on every story in items, hidden ones included. Turning
	 * them off leaves the flags as they are. The refresh then rebuilds the filter and redraws rows
	 * with or without checkboxes.
	 */
	public void toggleCheck() {
		_showCheck = !_showCheck;
		if (_showCheck) {
			int numitems = items.size();
			for(int i = 0;i < numitems;i++) {
				StoryGroup sg = items.elementAt(i);
				if (sg.story != null) {
					sg.story.ischecked = false;
				}
			}
		}
		this.notifyDataSetChanged();
	}
	
	public boolean isShowCheck() {
		return _showCheck;
	}
	
	/**
	 * Walks only filteredItems, so a checked story in a hidden group is not returned. Header rows
	 * are skipped.
	 */
	public Vector<Story> getCheckedStories() {
		int count = this.getCount();
		Vector<Story> checkedStories = new Vector<Story>();
		for (int i = 0; i < count;i++) {
			StoryGroup sg = (StoryGroup) getItem(i);
			if (sg.story == null) {
				continue;
			}
			if (sg.story.ischecked) {
				checkedStories.add(sg.story);
			}
		}
		return checkedStories;
	}
}
