package com.apps.webreader.datastructs;

import java.util.Vector;

/**
 * Joins a story summary to its chapter list, with checked and visible flags; visible starts true.
 */
public class Story  extends DBObject {

	public StorySummary summary;
	public Vector<Chapter> chapters = new Vector<Chapter>();
	public boolean ischecked;
	public boolean isvisible = true;
	
}
