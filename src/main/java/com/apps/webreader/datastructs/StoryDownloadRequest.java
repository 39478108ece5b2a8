/*
 * Groups a summary, starting chapter, replace flag and DBHelper; the defaults are chapter 0 and no
 * replace.
 */
package com.apps.webreader.datastructs;

import com.apps.webreader.util.DBHelper;

public class StoryDownloadRequest {
	public StorySummary summary;
	public int chpStart;
	public boolean isReplace;
	public DBHelper db;
	
	public StoryDownloadRequest(){
		chpStart = 0;
		isReplace = false;
	}
	
}
