/*
 * Holds a menu's default settings: a shortcut element type, whether adding is enabled, and search
 * lists.
 */
package com.minelix.structural;

import java.util.ArrayList;
import java.util.List;

public class MenuDefault {
	public String ShortCutET = "";
	public Boolean EnableAddNew = true;
	public List<String> ListExpertSearch = new ArrayList<String>();

	public List<SearchField> ListSearchField = new ArrayList<SearchField>();	
}
