/*
 * Layout settings for one field on a form: label and value sizes, column, button, image, colours
 * and formula, keyed by the field tag.
 */
package com.minelix.structural;

public class ItemFormat {
	public String Tag;
	public String LabelToken;
	public int LabelWidth;
	public int ValueWidth;
	public int LabelHeight;
	public int ValueHeight;
	public int Column;
	public String ButtonAction;
	public int ButtonType;
	public String Image;
	public int Gravity;
	public String Formula;
	public String BackColor;
	public String TextColor;

	public ItemFormat() {
		LabelWidth = 2;
		LabelHeight = 50;
		ValueWidth = 1;
		ValueHeight = 50;
		Column = 0;
		Gravity = android.view.Gravity.LEFT;
	}
	
	
	/**
	 * Shrinks both heights from 50 to 10 for export layouts; widths are kept.
	 */
	public void ItemFormatExport(){
		LabelHeight = 10;
		ValueHeight = 10;
	}
	
}
