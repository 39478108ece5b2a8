/*
 * Link with a name, description, path and query that can show an attached story summary instead of
 * its own text.
 */
package com.apps.webreader.datastructs;

public class FanfictionLink {
	public String name;
	public String desc;
	public String path;
	public String query = "";
	public StorySummary summary;
	
	public FanfictionLink(){
		path = "";
		name = "";
		desc = "";
		query = "";
	}
	
	/**
	 * query keeps its empty-string initializer here.
	 */
	public FanfictionLink(String _name, String _desc, String _path){
		name = _name;
		desc = _desc;
		path = _path;
	}
	
	public FanfictionLink(String _name, String _desc, String _path, String _query){
		name = _name;
		desc = _desc;
		path = _path;
		query = _query;
	}
	
	/**
	 * An attached summary takes precedence; otherwise name "A" with desc "B" gives "A-B", and an
	 * empty desc gives just "A".
	 */
	public String toString(){
		if(summary != null)
			return summary.toString();
		
		if(desc.length() > 0){
			return name + "-" + desc;
		}else{
			return name;
		}
	}
}
