/*
 * Plain holder for a report field's settings, shaped like DataValue but with Type kept as a
 * string. The constructor sets the identifying fields and empties DropDown and Formula, leaving
 * Value, AutoDropDown and both lists null.
 */
package com.minelix.structural.datavalue;

import com.minelix.structural.FWContentProviderTag;
import com.minelix.structural.Provider;

import java.util.List;

public class DataValueReport{

	public String Type;
	public String ColumnName;
	public String Value;
	public String Tag;
	public String Label;
	public Boolean AllowOwnData;
	public String DropDown;
	public String Formula;
	public Boolean AutoDropDown;
	public List<FWContentProviderTag> lContentProviderTags;
	public List<Provider> lProviders;
	
	public DataValueReport(String tag, String columnName, String label,
			String type, Boolean allowOwnData){
		this.Tag=tag;
		this.ColumnName=columnName;
		this.Label=label;
		this.Type=type;
		this.AllowOwnData=allowOwnData;
		this.DropDown = "";
		this.Formula = "";

	}

}
