/*
 * One report rule: field tested, operator, value, and item it hides.
 */
package com.minelix.structural;

public class ReportCondition {
	public int Type = 0;

	public String FieldEventOwner;
	public String SelectedField;
	public String Condition;
	public String Value;

}
