/*
 * Holds one provider's settings: identity, structure, value, type, preference, address and search
 * fields.
 */
package com.minelix.structural;

import java.util.List;

public class Provider {
	public String Tag;
	public String Name;
	public String Structure;
	public String Value;
	public int Type;
	public Boolean Preferred;
	public String Url;
	public List<SearchField> lSF;	
	
}
