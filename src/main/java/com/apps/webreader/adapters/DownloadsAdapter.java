/*
 * Backs a list of download tasks held in the public tasks vector, drawing each row as the task's
 * toString title, a progress bar scaled to its totalprogress and a "progress/total" count. Callers
 * fill tasks and context directly. A null context makes every row null, and rows are inflated from
 * item_download only when no recycled view is passed in.
 */
package com.apps.webreader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.webreader.R;
import com.apps.webreader.tasks.DownloadStoryTask;

import java.util.Vector;

public class DownloadsAdapter extends BaseAdapter {
	
	public Vector<DownloadStoryTask> tasks 	= new Vector<DownloadStoryTask>();
	public Context 			context;

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes for later rows when a task is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Without a context no inflater can be fetched, so no row is built.
		if(context == null) {
			return null;
		}
		
		if (convertView == null) {
		    LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = li.inflate(R.layout.item_download, null);
		}

		TextView 	titleview = (TextView) 		convertView.findViewById(R.id.title);
		DownloadStoryTask item 	= (DownloadStoryTask) getItem(position);
		if (item == null) {
			return null;
		}
		// A task that has not started shows only "Pending", with an empty bar and no count.
		if (item.getStatus() == AsyncTask.Status.PENDING) {
			titleview.setText("Pending");
			((ProgressBar) convertView.findViewById(R.id.progress)).setProgress(0);
			((TextView) convertView.findViewById(R.id.status)).setText("");
			return convertView;
		}
		if (titleview != null) {
			titleview.setText(item.toString());
		}
		
		ProgressBar progress = (ProgressBar) 	convertView.findViewById(R.id.progress);
		if (progress != null) {
			// The max is set before the progress because the bar clamps progress to the current
			// max: a recycled row left at max 10 would show 10 instead of 50 for a task at 50 of
			// 100.
			progress.setMax(item.totalprogress);
			progress.setProgress(item.progress);
		}
		
		TextView 	status = (TextView) 		convertView.findViewById(R.id.status);
		if (status != null) {
			status.setText(item.progress + "/" + item.totalprogress);
		}
		
		return convertView;
	}
}
