package com.apps.webreader.tasks;

import android.content.Context;

import com.apps.webreader.datastructs.StoryDownloadRequest;

public class UpdateAllTask extends UpdateStoryTask {

	public UpdateAllTask(Context context) {
		super(context, null);
	}

	@Override
	protected Long doInBackground(StoryDownloadRequest... request) 
	{
		// Progress counts stories, not chapters.
		totalprogress = request.length;
		
		for(int i = 0; i < request.length; i++)
		{
			// Each story runs the single-story update in turn on this background thread.
			Long res = super.doInBackground(request[i]);
		
			if(res < 0)
			{
				return res;
			}
			
			// The count of stories done; one value only, so totalprogress stays the story count.
			publishProgress(i + 1);
		}
		
		return (long) 1;
	}
	
	@Override
	public String toString() {
		
		return "Update All";
	}

}
