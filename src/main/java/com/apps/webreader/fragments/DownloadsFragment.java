/*
 * Shows download tasks from StoryCache and keeps their rows current while the fragment is resumed.
 * A timer started in onResume calls refresh on the UI thread every second, and onPause cancels it.
 * refresh reloads the task list, notifies the adapter, then writes progress and status straight
 * into the visible rows.
 */
package com.apps.webreader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.webreader.R;
import com.apps.webreader.adapters.DownloadsAdapter;
import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.tasks.DownloadStoryTask;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadsFragment extends Fragment {
	private DownloadsAdapter _adapter = new DownloadsAdapter();
	private Timer autoUpdate;
	
	

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_adapter.context = getActivity();
		addListContent();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.downloads_fragment, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refresh download progress once per second while visible
		autoUpdate = new Timer();
		autoUpdate.schedule(new TimerTask() {
		@Override
		public void run() {
		getActivity().runOnUiThread(new Runnable() {
		public void run() {
		refresh();
		}
		});
		}
		}, 0, 1000);
	}
	
	@Override
	public void onPause() {
		autoUpdate.cancel();
		super.onPause();
	}

	private void addListContent() {
		_adapter.tasks = StoryCache.tasks();

		ListView listview = (ListView) getView().findViewById(R.id.download_list);
		listview.setAdapter(_adapter);
	}
	

	public void refresh() {
		_adapter.tasks = StoryCache.tasks();
		_adapter.notifyDataSetChanged();
		
		View view = this.getView();
		
		if (view == null)
			return;
		
		ListView lv = (ListView) view.findViewById(R.id.download_list);
		int childCount = lv.getChildCount();
		int size = _adapter.tasks.size();
		// Example: first visible position 5, three children, six tasks: child 0 shows task 5, then
		// child 1 would be task 6, which equals the size, so the loop stops.
		int offset = lv.getFirstVisiblePosition();
		
		// Child i shows task offset + i. The loop stops at the last child or the last task.
		for (int i = 0; i < childCount; i++)
		{
			if (offset + i >= size)
				break;
			View row = lv.getChildAt(i);
			
			if (row == null)
				continue;
			
			ProgressBar progress = (ProgressBar) row.findViewById(R.id.progress);
			
			if (progress == null)
				continue;
			
			DownloadStoryTask t = _adapter.tasks.get(offset + i);
			
			if (t == null)
				continue;
			
			// A completed task fills the bar to its maximum whatever its progress count; otherwise
			// the bar shows the raw progress value.
			if (t.completed)   	       
				progress.setProgress(progress.getMax());
			
			else
		        progress.setProgress(t.progress);
			progress.invalidate();
			
			TextView statusText = (TextView) row.findViewById(R.id.status);
			if (statusText != null)
			{
				// Pending is checked before the fail flag; after that, failed tasks show the error
				// text and the rest show progress over total.
				if (t.getStatus() == AsyncTask.Status.PENDING)
					statusText.setText("Pending");
				else if (t.isFail)
					statusText.setText("ERROR! PLEASE RETRY!");
				else
				    statusText.setText(t.progress + "/" + t.totalprogress); 
			}
		}
	}
}
