/*
 * Downloads the chapters of one story in the background and saves each through the request's
 * DBHelper. Its public fields and toString are the state a caller reads to show the task, and
 * onProgressUpdate and onPostExecute update them on the UI thread. A replace request fetches one
 * chapter; otherwise it fetches from chpStart to the last chapter.
 */
package com.apps.webreader.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.widget.Toast;

import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.StoryDownloadRequest;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;

public class DownloadStoryTask extends AsyncTask<StoryDownloadRequest,Integer,Long> {

	public StorySummary storySummary;
	public int progress = 0;
	public int totalprogress = 1;
	public boolean isReplace = false;
	public boolean isFail = false;
	public boolean completed = false;
	
	public Context context;
	
	public DownloadStoryTask(Context context, StorySummary summary)
	{
		this.context = context;
		this.storySummary = summary;
		
		// A chapters string that is not a number leaves the total at 1, while "12" gives 12.
		if(summary != null)
		{
			int numChpts = 1;
			
			try
			{
				numChpts = Integer.parseInt(this.storySummary.chapters);
			}catch(NumberFormatException ex){}
			
			totalprogress = numChpts;
		}
	}
	
	
	@Override
	public boolean equals(Object obj) {
		
		DownloadStoryTask task = (DownloadStoryTask)obj;
		
		// Compares progress, total, replace mode and summary, but not the completed or failed
		// flags.
		return progress == task.progress && 
				totalprogress == task.totalprogress &&
				isReplace == task.isReplace &&
				storySummary.equals(task.storySummary);
	}

	//We show different things depending on if replacing or updating
	@Override
	public String toString() {

		String ret = "";
		
		if(isReplace)
		{
			ret = "Redownloading ";
		}
		else
		{
			ret = "Updating ";
		}
		
		if(storySummary != null && storySummary.title != null)
		{
			ret += Html.fromHtml(storySummary.title);
		}
		else
		{
			// Without a title the mode prefix is dropped and the label is just Pending.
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
		storySummary = summary;
		
		int num_chapters = 1;
		
		try
		{
			num_chapters = Integer.parseInt(summary.chapters);
		}catch(Exception ex){}
		
		totalprogress = num_chapters;
		
		if(request.isReplace)
		{
			// The fetcher takes 1-based chapter numbers, so chpStart 0 refetches chapter 1.
			Chapter chapter = fetcher.fetchChapter(summary, request.chpStart+1);

			if (chapter == null) //failure
			{
				return(long) -1;
			}
			request.db.updateChapter(chapter);
		}
		else // Not replace
		{
			for (int i = request.chpStart; i < num_chapters; i++) 
			{
				Chapter chapter = fetcher.fetchChapter(summary, i + 1);
				
				summary.ispreview = 0;
				summary.isread = 0;

				if (chapter == null) {
					// The count is cut to the chapters saved so far: with chpStart 0 and 5
					// chapters, a failure on chapter 4 (i = 3) stores chapters as 3 and returns
					// -1.
					summary.chapters = "" + i;

					request.db.updateStory(summary);
					return(long) -1;
				}
				request.db.updateChapter(chapter);

				// progress gets the 0-based index of the chapter just saved, so it peaks at
				// num_chapters - 1 and only equals the total in onPostExecute.
				publishProgress(i, num_chapters);
				Thread.yield();
			}
		}

		return(long) 1;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		
		completed = true;
		// Progress is set to the total on failure too; isFail is what tells the two apart.
		progress = totalprogress;
		
		if(result < 0)
		{
			isFail = true;
		}
	}




	@Override
	protected void onPreExecute() {

		// The Handler binds to the looper of the thread calling execute, and the toast is posted
		// 500 ms later.
		Handler handler = new Handler();

		Runnable r = new Runnable() {
			public void run() {
				Toast.makeText(context, "Downloading Now",
						Toast.LENGTH_LONG).show();

			}
		};
		handler.postDelayed(r, 500);

		super.onPreExecute();
	}




	@Override
	protected void onProgressUpdate(Integer... values) {

		if(values != null && values.length > 0)
		{
			progress = values[0];
		}
		
		if(values != null && values.length > 1)
		{
			totalprogress = values[1];
		}
		
		super.onProgressUpdate(values);
	}
	
		
}
