/*
 * Plain holder naming a content provider by URI, name, tag and record type.
 */
package com.minelix.structural;

public class FWContentProvider {
	public String Uri;
	public String Name;
	public String ElmtType;
	public String Tag;
}
