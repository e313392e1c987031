/*
 * Holds one report section: its layouts, label, type and position, and whether it opens
 * automatically or allows adding entries.
 */
package com.minelix.structural;

import java.util.ArrayList;
import java.util.List;

public class SectionDefinition {
	public Boolean AutoOpen = false;
	public List<LayoutDefinition> lLD = new ArrayList<LayoutDefinition>();
	public String Label = "";
	public String Type = "0";
	public int idPosition;
	public Boolean AddNew = true;
	public Boolean AddExisting = true;
	public String ReportTag;
	public String ListFormatTag;
}
