/*
 * Describes one field of a list entry and builds its views inside a grid of rows and columns.
 * GetView resolves the data value, either on the element itself or, for a tag of the form
 * Type::Field::Relation, on the first element returned for that relation. It then finds or creates
 * the row layout tagged ROW_n in the main layout and the column layout tagged ROW_n_COL_m inside
 * it. Items sharing a row and column stack vertically in one column, and each gets an optional
 * label and a value view computed through the formula calculator.
 */
package com.minelix.structural;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

import java.util.List;

public class ListItemFormat {

	public static int Gravity_Left = android.view.Gravity.LEFT;
	public static int Gravity_Right = android.view.Gravity.RIGHT;
	public static int Gravity_Center = android.view.Gravity.CENTER;

	public String Tag;
	public int LabelWidth = 0;
	public int LabelHeight = 50;
	public int ValueWidth = 1;
	public int ValueHeight = 50;
	public int Row = 0;
	public int Column = 0;
	public int TextSize = 15;
	public int Gravity = android.view.Gravity.LEFT;
	public String TextColor;
	public String BackColor;
	/**
	 * Layout weight of the column this item creates; only the first item placed in a column sets
	 * it.
	 */
	public int Width = 1;

	public DataValue GetView(FrameWorkApplication app, Elmt e, Context context,
			LinearLayout mainLl) {

		DataValue dvToDisplay;
		Elmt eToDisplay;
		if (Tag.contains("::")) {
			String[] sRelation = Tag.split("::");
			String tag = sRelation[1];
			List<Elmt> lEToDisplay = app.getElmtRelation(sRelation[2], e);
			// With no related element, the type's definition of the field is shown and e stays the
			// original element for the formula and the view.
			if (lEToDisplay.size() > 0) {
				eToDisplay = lEToDisplay.get(0);
				e = eToDisplay;
				dvToDisplay = e.getDataValueofElement(tag);
			} else {
				dvToDisplay = app.getElmtType(sRelation[0]).getDataValue(tag);
			}
		} else {
			eToDisplay = e;
			dvToDisplay = e.getDataValueofElement(Tag);
		}
		// Ajout du champs dans le layout
		if (dvToDisplay != null) {
			// Add the default Layout that layout will be add to the Column
			// Layout
			LinearLayout llListItemFormat = new LinearLayout(context);

			llListItemFormat.setOrientation(LinearLayout.HORIZONTAL);
			llListItemFormat.setGravity(Gravity);
			llListItemFormat.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

			// We search if the Row exists
			LinearLayout llRow = (LinearLayout) mainLl
					.findViewWithTag("ROW_" + Row);
			if (llRow == null) {
				// If the Row doesn't exist
				llRow = new LinearLayout(context);
				llRow.setPadding(10, 5, 10, 5);
				llRow.setGravity(android.view.Gravity.LEFT);
				llRow.setTag("ROW_" + Row);
				llRow.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						1f));
				mainLl.addView(llRow);
			}
			LinearLayout lLCol = (LinearLayout) llRow.findViewWithTag("ROW_"
					+ Row + "_COL_" + Column);
			// An existing column with this row and column pair is reused, so the new item is
			// appended below the earlier ones.
			if (llRow.findViewWithTag("ROW_" + Row + "_COL_" + Column) == null) {
				lLCol = new LinearLayout(context);
				lLCol.setOrientation(LinearLayout.VERTICAL);
				lLCol.setGravity(android.view.Gravity.LEFT);
				lLCol.setTag("ROW_" + Row + "_COL_" + Column);
				lLCol.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						Width));
				llRow.setOrientation(LinearLayout.HORIZONTAL);
				llRow.addView(lLCol);
			}

			lLCol.addView(llListItemFormat);
			// A LabelHeight of 0 hides the label, leaving only the value.
			if (LabelHeight != 0) {
				LinearLayout llItemLabel = new LinearLayout(context);
				llListItemFormat.addView(llItemLabel);
				TextView tvItemLabel = new TextView(context);
				tvItemLabel.setText(app.getTranslation(dvToDisplay.Label)
						+ ": ");
				tvItemLabel.setTextColor(Color.BLACK);
				tvItemLabel.setTextSize(TextSize);
				llItemLabel.addView(tvItemLabel);
			}

			LinearLayout llItemValue = new LinearLayout(context);
			llItemValue.setTag("llItemValue_" + dvToDisplay.Tag);
			// Rating bars keep their default size instead of stretching across the row.
			if (dvToDisplay.Type != DataValue.DVRating_Bar) {
				llItemValue.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						1f));
			}
			// The formula is evaluated before the view is built so the view shows the computed
			// value.
			dvToDisplay = Calculator.calculateDVFormula(dvToDisplay, e,
					app.getElmtType(e.Type), app);
			View vDataValue = dvToDisplay.getView(context, app, e);

			// These types are cast to TextView so the item's Gravity also aligns the text within
			// the value.
			if (dvToDisplay.Type == DataValue.DVDate
					|| dvToDisplay.Type == DataValue.DVFinancial
					|| dvToDisplay.Type == DataValue.DVNumeric
					|| dvToDisplay.Type == DataValue.DVShort_Text) {
				TextView textView = (TextView) vDataValue;
				textView.setGravity(Gravity);
			}
			vDataValue.setTag("LIST_" + dvToDisplay.Tag);
			llItemValue.addView(vDataValue);
			if (dvToDisplay.Type == DataValue.DVShort_Text) {
				if (vDataValue != null) {
					TextView tv = (TextView) vDataValue;
					tv.setTextSize(TextSize);
				}
			}
			if (dvToDisplay.Type == DataValue.DVPhoto) {
				// Photos get a minimum height of 85 scaled by the screen ratio, e.g. 170 pixels at
				// a ratio of 2.
				Double minHeight = 85
						* app.gI.GetScreenRatio();
				llItemValue.setMinimumHeight(minHeight.intValue());
			}

			llListItemFormat.addView(llItemValue);
		}
		// Returns the calculated data value, or null when the tag matched nothing and no views
		// were added.
		return dvToDisplay;
	}
}
