/*
 * Stored record of a named path and query with a description.
 */
package com.apps.webreader.datastructs;

public class Searchmark extends DBObject {

	public String name = "";
    public String path = "";
    public String query = "";
    public String desc = "";

    public long id;
}
