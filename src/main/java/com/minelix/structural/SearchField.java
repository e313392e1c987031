/*
 * Holds one search criterion and applies it to a list of elements through the application's
 * search.
 */
package com.minelix.structural;

import android.app.Activity;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class SearchField {
	public String ElmtType = "";
	public String Attribute = "";
	public String Condition = "";
	public String Direction = "";
	public String Label = "";
	public String OnlineRequest;

	public List<Elmt> GetSearchResult(FrameWorkApplication app, Activity ac,
			List<Elmt> lElmt) {
		String pCondition;
		String pTxtCondition;
		ElmtType eT = app.getElmtType(ElmtType);
		DataValue searchAttribute = eT.getDataValue(Attribute);
		// Date, hour and reminder fields search for values after a cut-off date: an integer
		// Condition of n moves it n days back, e.g. 7 gives a week ago; otherwise the cut-off is
		// today.
		if (searchAttribute.Type == DataValue.DVDate
				|| searchAttribute.Type == DataValue.DVHour
				|| searchAttribute.Type == DataValue.DVReminder) {
			Calendar cal = Calendar.getInstance();
			if (DataValue.isInteger(Condition)) {
				cal.add(Calendar.DATE, -Integer.parseInt(Condition));
			}
			DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(ac);
			pCondition = DataValueDateTime.formatDateTimeToSql(ac,
					dateFormat.format(cal.getTime()));
			pTxtCondition = ">";
		} else {
			// Other types pass Direction and Condition in the slots the date case uses for the
			// date and the > operator.
			pCondition = Direction;
			pTxtCondition = Condition;
		}

		return app.SearchByDataValueFromList(searchAttribute.Tag,
				pCondition, pTxtCondition, lElmt);
	}
}
