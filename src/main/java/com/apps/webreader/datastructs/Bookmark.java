/*
 * Record with a name, a position and the ids of a story and chapter.
 */
package com.apps.webreader.datastructs;

public class Bookmark extends DBObject {
    public long id;
	public String name = "";
	public long story_id;
	public long chapter_id;
    public long position;
}
