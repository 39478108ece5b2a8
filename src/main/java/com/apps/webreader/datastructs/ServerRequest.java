/*
 * Groups a summary, starting chapter, replace flag, path and DBHelper; the defaults are chapter 0,
 * no replace and an empty path.
 */
package com.apps.webreader.datastructs;

import com.apps.webreader.util.DBHelper;

public class ServerRequest {
	public StorySummary summary;
	public int chpStart;
	public boolean isReplace;
	public String path;
	public DBHelper db;
	
	public ServerRequest(){
		chpStart = 0;
		isReplace = false;
		path = "";
	}
	
}
