/*
 * Base for stored records that carry a state flag: it starts as NEW, and loaded, dirty and delete
 * switch it.
 */
package com.apps.webreader.datastructs;

public class DBObject {
	public static final int LOADED = 2;
	public static final int DIRTY = 3;
	public static final int NEW = 1;
	public static final int DELETE = 4;
	public int _state = NEW;
	public DBObject(){
		_state = NEW;
	}
	public void loaded(){
		_state = LOADED;
	}
	public void dirty(){
		_state = DIRTY;
	}
	public void delete(){
		_state = DELETE;
	}
}
