/*
 * Plain holder for the five text values read from a synchronization plan.
 */
package com.minelix.structural;

public class SynchPlan {
	public String Parent;
	public String Child;
	public String Relation;
	public String ChildRelation;
	public String SmallChild;
}
