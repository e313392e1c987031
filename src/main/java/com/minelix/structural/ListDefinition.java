/*
 * Holds how a list of elements is laid out and sorted: the item formats, the sort key, its
 * direction and a grouping flag. sortListofElmt orders a list in place from SortTag and SortOrder.
 * DisplaySortListDialog lets the user pick the sort field and grouping, writes the choice back
 * into these same fields, saves the layout through the application and flags the element type's
 * list for reload.
 */
package com.minelix.structural;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListDefinition {
	public String Tag = "";
	public String Type = "";
	public String Direction = "";
	public List<ListItemFormat> ListItems = new ArrayList<ListItemFormat>();
	public String SortTag = "";
	/**
	 * Sort direction passed to the comparator; the dialog flips it between 0 and 1 each time Sort
	 * is pressed.
	 */
	public int SortOrder = 1;
	public int MaxItem = 5;
	public Boolean Group = false;
	

	public void sortListofElmt(List<Elmt> lElmts) {
		if (!SortTag.equals("")) {
			ElmtComparator ec = new ElmtComparator();
			// A path of the form A::B::C sorts on its third segment, C; a plain tag is used as is.
			if (SortTag.contains("::")) {
				ec.tag = SortTag.split("::")[2];
				ec.order = SortOrder;
			} else {
				ec.tag = SortTag;
				ec.order = SortOrder;
			}
			// Exceptions from the comparison are caught here, so callers never see a failed sort.
			try {
				if (ec.tag != null && !ec.tag.equals("")) {
					Collections.sort(lElmts, ec);
				}
			} catch (Exception exc) {
			}
		}
	}
	

	public void DisplaySortListDialog(Activity ac,
			final FrameWorkApplication app, final String etTag) {
		// Displays a dialog allowing the user to choose the sort field.
		final CustomizeDialog cd = new CustomizeDialog(ac, "      "
				+ app.getTranslation("INT_Sort") + "      ", app);
		// Slot 0 is a blank entry meaning no sort; each search field then adds its own label or,
		// for a plain attribute, the label of the matching data value.
		List<String> lSort = new ArrayList<String>();
		lSort.add("");
		for (SearchField sf : app.getElmtType(etTag).lSearchField) {
			if (sf.Attribute.contains("::")) {
				lSort.add(app.getTranslation(sf.Label));
			} else {
				for (DataValue dv : app.getElmtType(etTag).lDV) {
					if (dv.Tag.equals(sf.Attribute)) {
						lSort.add(app.getTranslation(dv.Label));
					}
				}
			}

		}
		// Turns SortTag into its untranslated label, taken from the matching search field for a ::
		// path or from the data value otherwise, so the spinner can start on the current sort.
		String groupTagToDisplay = SortTag;
		if (groupTagToDisplay.contains("::")) {
			for (SearchField sf : app.getElmtType(etTag).lSearchField) {
				if (groupTagToDisplay.equals(sf.Attribute)) {
					groupTagToDisplay = sf.Label;
				}
			}
		} else if (!groupTagToDisplay.equals("")) {
			groupTagToDisplay = app.getElmtType(etTag).getDataValue(
					groupTagToDisplay).Label;
		}
		final Spinner s = cd.addSpinner(lSort, String.valueOf(lSort.indexOf(app
				.getTranslation(groupTagToDisplay))));
		final CheckBox cbGroup = cd.addCheckBox(Group,
				app.getTranslation("INT_Group"));

		Button bt = cd.addButton(app.getTranslation("INT_Sort"));
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ElmtType eT = app.getElmtType(etTag);
				// Position 0 is the blank entry, so the search field index is the position minus
				// one.
				if (s.getSelectedItemPosition() == 0) {
					SortTag = "";
				} else {
					SortTag = app.getElmtType(etTag).lSearchField
							.get(s.getSelectedItemPosition() - 1).Attribute;
				}
				// Inversion of SortOrder
				if (SortOrder == 0) {
					SortOrder = 1;
				} else {
					SortOrder = 0;
				}
				if (cbGroup.isChecked()) {
					Group = true;
				} else {
					Group = false;
				}

				// Memorize LayoutDefinition in Application
				app.saveLD(eT);

				// Mark the list of the element type for reload
				eT.HasToReloadList = true;
				cd.cancel();
			}
		});
		cd.addButton(app.getTranslation("INT_Cancel"),
				"CANCEL");
		cd.show();
	}
}
