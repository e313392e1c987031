/*
 * Pairs a provider tag with the field tag it maps to; read by ElmtType.getContentProviderTag.
 */
package com.minelix.structural;

public class FWContentProviderTag {
	public String Tag;
	public String MappingTag;
}
