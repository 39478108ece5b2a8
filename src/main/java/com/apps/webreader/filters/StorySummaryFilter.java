/*
 * Hides story groups whose stories' summaries don't match a text constraint, for an adapter that
 * lists groups. performFiltering works on a copy of the adapter's group list and sets a visibility
 * flag on each group, and on each story of a multi-story group. publishResults then copies the
 * group flags back by index and refreshes the adapter.
 */
package com.apps.webreader.filters;

import android.widget.Filter;

import com.apps.webreader.adapters.Library2Adapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StoryGroup;

import java.util.Vector;

public class StorySummaryFilter extends Filter {

	private Library2Adapter _adapter;
	
	public StorySummaryFilter(Library2Adapter adapter)
	{
		_adapter = adapter;		
	}
	
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();

		// The copy holds the same group objects as the adapter, so the flags set below already
		// land on the adapter's groups.
		Vector<StoryGroup> toKeep = new Vector<StoryGroup>(_adapter.items);

		for (int i = 0; i < toKeep.size(); i++) {			
			StoryGroup sg = toKeep.elementAt(i);			
			
			if (this.doFilter(sg, constraint))
				sg.isvisible = false;
			else
				sg.isvisible = true;
		}

		results.count = toKeep.size();
		results.values = toKeep;
		return results;

	}
	
	/**
	 * Returns true to hide. A group with one story follows that story. Otherwise each story gets
	 * its own flag, and the group is hidden when none stays visible, including when it has no
	 * stories.
	 */
	private boolean doFilter(StoryGroup sg, CharSequence constraint) {
		if (sg.story != null)
			return doFilter(sg.story, constraint);
		else
		{
			for (int j = 0; j < sg.stories.size(); j++)	{	
				Story s = sg.stories.elementAt(j);
				if (doFilter(s, constraint))
					s.isvisible = false;
				else
					s.isvisible = true;
			}
			
			// The group is filtered out only when none of its stories remain visible
			for (int j = 0; j < sg.stories.size(); j++)
			{
				if (sg.stories.elementAt(j).isvisible == true)
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Returns true to hide: a null story or a null summary is always hidden, otherwise the story
	 * stays only when has reports a match.
	 */
	private boolean doFilter(Story s, CharSequence constraint) {
		if (s == null)
			return true;
		
		if (s.summary == null)
			return true;
		else
			return s.summary.has(constraint) == false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Flags are copied back by position only when the list length still matches; the adapter
		// is notified either way.
		if (_adapter.items.size() == results.count) {
			Vector<StoryGroup> values = (Vector<StoryGroup>) results.values;
			for (int i = 0; i < results.count; i++)
			{
				StoryGroup sg = values.elementAt(i);
				_adapter.items.elementAt(i).isvisible = sg.isvisible;
			}
		}
		_adapter.notifyDataSetChanged();
	}

}
