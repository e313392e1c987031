/*
 * Orders records by the value of one field, chosen by tag, with the comparison rule picked from
 * the field's numeric type code. Text-like codes compare strings, codes 3 and 7 compare as
 * doubles, and date-time codes parse through DataValueDateTime. In the first two groups blank
 * values sort first. Setting order to any non-zero value reverses the result. Both records must
 * hold a field with that tag.
 */
package com.minelix.structural;

import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Locale;

public class ElmtComparator implements Comparator<Elmt> {
	/**
	 * Zero keeps ascending order; any other value flips the sign of every score.
	 */
	public int order;
	/**
	 * Tag of the field compared in both records; its type is read from the first record only.
	 */
	public String tag;

	@Override
	public int compare(Elmt e1, Elmt e2) {
		int score = 0;
		switch (e1.getDataValueofElement(tag).Type) {
		case 0:
		case 1:
		case 2:
		case 8:
		case 9:
			// An empty or null value sorts before any other value and equal to another blank.
			if (e1.getDataValueofElement(tag).Value == null ||e1.getDataValueofElement(tag).Value.equals("")){
				score =  e2.getDataValueofElement(tag).Value == null || e2.getDataValueofElement(tag).Value.equals("") ? 0 : -1;
			}else{
				if (e1.getDataValueofElement(tag).Value != null && e2.getDataValueofElement(tag).Value != null){
						score =  e1.getDataValueofElement(tag).Value.compareTo(e2.getDataValueofElement(tag).Value);
				}else
					score = 1;
			}
			break;
		case 3:
		case 7:{
			String n1 = e1.getDataValueofElement(tag).Value;
			String n2 = e2.getDataValueofElement(tag).Value;
			// Blanks sort first, as in the text branch.
			if (n1 == null ||n1.equals("")){
				score =  n2 == null || n2.equals("") ? 0 : -1;
			}else{
				if (n2 != null && !n2.equals("")){
					// Both strings must parse as numbers, e.g. "10" against "9.5" gives 1;
					// non-numeric text throws from Double.valueOf.
					score =  Double.compare(Double.valueOf(n1), Double.valueOf(n2));
				}else
					score = 1;
			}
			break;}
		case 4:
		case 11:
		case 12:
			if (e1.getDataValueofElement(tag).Value != null &&e2.getDataValueofElement(tag).Value != null){
				String s1 = e1.getDataValueofElement(tag).Value;
				String s2 = e2.getDataValueofElement(tag).Value;
				
				// For reminders whose values both contain a pipe, only the part before the first
				// pipe is compared, e.g. "A|B" uses "A".
				if (e1.getDataValueofElement(tag).Type == DataValue.DVReminder
						&& e1.getDataValueofElement(tag).Value.split("\\|").length >1 
						&& e2.getDataValueofElement(tag).Value.split("\\|").length >1){
				 	DateFormat dt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
				 	s1 = e1.getDataValueofElement(tag).Value.split("\\|")[0];
				 	s2 = e2.getDataValueofElement(tag).Value.split("\\|")[0];
				}
				// If either value fails to parse, score stays 0 and the pair counts as equal; a
				// null value in either record also leaves 0.
				try {
					score = DataValueDateTime.formatDate(s1).compareTo(DataValueDateTime.formatDate(s2));
					
				} catch (Exception e) {
					String st = e.toString();
				}
			}					
			break;
		}
		
		if (order != 0){
			score = - score;
		}
		
		return score;
	}
}
