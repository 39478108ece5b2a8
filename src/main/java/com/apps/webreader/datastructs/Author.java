/*
 * Holds an author's name, page id and story site, with a field-by-field copy and a
 * case-insensitive substring search over all three.
 */
package com.apps.webreader.datastructs;

public class Author extends DBObject {
    public long id;
	public String name = "";
	public String page_id = "";
	public String story_site = "";
	
	public void copy(Author src) {
		id = src.id;
		name = new String(src.name);
		page_id = new String(src.page_id);
		story_site = new String(src.story_site);
	}
	
	/**
	 * Returns true if name, page_id or story_site contains the text, ignoring case; an empty
	 * prompt always matches.
	 */
	public boolean contains(CharSequence s) {
		String prompt = s.toString().toLowerCase();
		
		if(name.toLowerCase().contains(prompt))
			return true;
		
		if(page_id.toLowerCase().contains(prompt))
			return true;
		
		if(story_site.toLowerCase().contains(prompt))
			return true;
		
		return false;
	}
}
