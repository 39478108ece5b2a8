/*
 * A named, typed group holding one story and a list of stories; it starts collapsed and visible.
 */
package com.apps.webreader.datastructs;

import java.util.Vector;

public class StoryGroup {
    public long id;
	public String name = "";
	public String groupType = "";
	public Story story;
	public Vector<Story> stories;
	public boolean isexpanded = false;
	public boolean isvisible = true;
}
