/*
 * Holds one dropdown's definition: its label, optional element type tag, list of values, and a
 * Type set to DropDown or AutoDropDown.
 */
package com.minelix.structural;

import java.util.ArrayList;
import java.util.List;

public class DropDown {
	public static int DropDown=0;
	public static int AutoDropDown=1;
	
	public int Id;
	public String Label;
	public String ElmtTypeTag="";
	public List<String> ListOfValue;
	public int Type;

	public DropDown() {
	    ListOfValue=new ArrayList<String>();
	    ElmtTypeTag="";
	}
}
