/*
 * Checks one story for chapters past those it already has, using the same fetch-until-null loop as
 * ServerRequestTask but taking a StoryDownloadRequest, and calls listener once finished. It
 * publishes no per-chapter progress and sets totalprogress to 1 in its constructor. That lets
 * UpdateAllTask reuse its doInBackground for each story and count stories instead.
 */
package com.apps.webreader.tasks;

import android.content.Context;
import android.text.Html;

import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.StoryDownloadRequest;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.listeners.RefreshListener;

public class UpdateStoryTask extends DownloadStoryTask {

	public RefreshListener listener;
	
	public UpdateStoryTask(Context context, StorySummary summary) {
		super(context, summary);
		// Replaces the chapter count the parent set from the summary.
		totalprogress = 1;
	}

	@Override
	public String toString() {

		
		String ret = "";
		
		if(storySummary != null && storySummary.title != null)
		{
			ret += "Updating " + Html.fromHtml(storySummary.title);
		}
		else
		{
			ret = "Pending";
		}
		
		return ret;
	}



	@Override
	protected Long doInBackground(StoryDownloadRequest... requests) {

		
		
		FanfictionNetStoryFetch fetcher = new FanfictionNetStoryFetch();
		StoryDownloadRequest request = requests[0];
		
		isReplace = request.isReplace;
		
		StorySummary summary = request.summary;
		this.storySummary = new StorySummary(summary);
		
		int numChapters = 1;
		
		if(summary.id > 0 && summary.ispreview > 0) //New story, need to update summary
		{
			numChapters = request.db.getNumChapters(summary.id);
		}
		else
		{
			numChapters = Integer.parseInt(summary.chapters);
		}
		
		if(summary.ispreview > 0)
		{
			numChapters = 1;
		}
		
		// A replace refetches from the first chapter, otherwise continue after the known ones
		int start = 0;
		
		if(!request.isReplace)
		{
			start = numChapters;
		}
		
		for (int i = start; true; i++) 
		{
			Chapter chapter = fetcher.fetchChapter(summary, i + 1);
			
			if (chapter == null) {
				Thread.yield();
				
				// i is the number of chapters now stored; a preview story without replace starts
				// at 1, so its first fetch is chapter 2.
				summary.chapters = "" + i;
				summary.ispreview = 0;

				request.db.updateStory(summary);
				request.db.close();
				
				return(long) 1;
			}
			request.db.updateChapter(chapter);
			summary.isread = 0;

			Thread.yield();
		}
	}
	
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		
		// The parent's onPostExecute has already set completed and isFail when the listener runs.
		if(listener != null)
		{
			listener.onRefresh();
		}
	}
}
