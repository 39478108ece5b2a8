/*
 * Chapter record of a story, holding its number, title, content, read flag and path.
 */
package com.apps.webreader.datastructs;

public class Chapter  extends DBObject{
    public long id;
	public long story_id;
	public long number;
	public String title = "";
	public String content = "";
	public long isread;
	public String path = "";
	
	/**
	 * Copies every field and shares the String references instead of duplicating them as
	 * Author.copy does.
	 */
	public void copy(Chapter copy){
		id = copy.id;
		story_id = copy.story_id;
		number = copy.number;
		title = copy.title;
		content = copy.content;
		isread = copy.isread;
		path = copy.path;
	}
}
