/*
 * Starts an update of every cached story from the IntentService worker thread. It returns early
 * when less than TIME_BETWEEN_UPDATE has passed since the stored lastupdate time, when
 * autoupdatepref is off, or when it is wifi (the default) and wifi is not connected; any other
 * value allows any network. Otherwise it builds one download request per story, starts an
 * UpdateAllTask and records the current time.
 */
package com.apps.webreader.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StoryDownloadRequest;
import com.apps.webreader.tasks.UpdateAllTask;
import com.apps.webreader.util.DBHelper;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class TaskService extends IntentService {

	/**
	 * Ten hours in milliseconds, 36,000,000; a check five hours after the last gives 18,000,000,
	 * below this, so it returns. With no stored time the default 0 lets the first run through.
	 */
	private final static long TIME_BETWEEN_UPDATE = 1000 * 60 * 60 * 10;
	private SharedPreferences _pref;

	public TaskService() {
		super("TaskService");
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		_pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		long lastUpdate = 0;
		lastUpdate = _pref.getLong("lastupdate", 0);
		
		long curTime = System.currentTimeMillis();
		
		if(curTime - lastUpdate < TIME_BETWEEN_UPDATE)
		{
			return;
		}
		
		final String autoupdateOption = _pref.getString("autoupdatepref","wifi");
		
		if(autoupdateOption.equals("off"))
		{
			return;
		}
		
		if(autoupdateOption.equals("wifi"))
		{
			ConnectivityManager connectivityManager
			     = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			if(info == null || !info.isConnected())
			{
				return;
			}
		}
		
		checkAllStories();
		
		SharedPreferences.Editor editor = _pref.edit();
		// The time is saved once the task is started, not when it ends, since execute returns at
		// once.
		editor.putLong("lastupdate", curTime);
		editor.commit();
	}
	
	private void checkAllStories()
	{
		DBHelper db = DBHelper.instance(this);
		// When the app starts the cache is empty: the stored stories are loaded into it first.
		if (StoryCache.getNumStories() == 0) StoryCache.insertStories(db.selectAllStories());
		
		Enumeration<Long> enumer = StoryCache.getStoryIds();
		
        Story s;
        Vector<StoryDownloadRequest> reqs = new Vector<StoryDownloadRequest>();
        
        while (enumer.hasMoreElements())
        {
        	s = StoryCache.getStory(enumer.nextElement());
        	if(s == null) continue;
        	
        	StoryDownloadRequest req = new StoryDownloadRequest();
        	
            // Each request holds its own reference on the shared helper, matched by the close()
            // that UpdateStoryTask calls after each story.
            db.addRef();
            req.db = db;
            req.summary = s.summary;
            
            reqs.add(req);
        }
		
    	UpdateAllTask updateTask = new UpdateAllTask(this);
    	
    	StoryCache.addTask(updateTask);
    	
        // Arrays.copyOf turns the Object[] from toArray into the typed array that execute's
        // varargs need.
        updateTask.execute(Arrays.copyOf(reqs.toArray(),reqs.size(),StoryDownloadRequest[].class));
	}

}
