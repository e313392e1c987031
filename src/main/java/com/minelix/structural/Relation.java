/*
 * Describes a link between a source and a target element type and builds the dialog for adding a
 * related field. addRelationItem lists the relations leaving the given type, lets the user pick a
 * data value of the chosen target, and records the choice as the dialog's tag in the form
 * TargetType::DataValue::RelationTag. The caller receives the Save button, whose tag is the
 * dialog, and must attach its own click handler to read that choice.
 */
package com.minelix.structural;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

import java.util.ArrayList;
import java.util.List;

public class Relation {

	public int TYPE_IMPLICITE = 0;
	public int TYPE_EXPLICITE = 1;

	public Boolean InheritCopyDeleteFromSource = false;
	public Boolean InheritCopyDeleteFromTarget = false;

	public String Tag = "";
	public String Name = "";
	public String ElmtTypeTagSource = "";
	public String ElmtTypeTagTarget = "";
	public String ColumnSource = "";
	public String ColumnTarget = "";
	public String InverseLabel;
	public int Type = 0;

	public static Button addRelationItem(Activity ac,
			final FrameWorkApplication app, final String eTTag) {
		final CustomizeDialog relationItemCM = new CustomizeDialog(ac,
				"Action", app);
		List<String> ls = new ArrayList<String>();
		final List<String> lsTag = new ArrayList<String>();
		// ls and lsTag are filled in step, so a spinner position indexes the relation tag in
		// lsTag.
		for (Relation r : app.getRelations()) {
			if (r.ElmtTypeTagSource.equals(eTTag)) {
				ls.add(app.getTranslation(app
						.getElmtType(r.ElmtTypeTagTarget).label));
				lsTag.add(r.Tag);
			}
		}
		final Spinner sRelation = relationItemCM.addSpinner(ls, null);
		
		Button saveButton = relationItemCM.addButton(app
				.getTranslation("INT_Save"));
		saveButton.setTag(relationItemCM);
		

		sRelation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String sEtRelation = "";
				String relationTag = "";
				// Finds the chosen relation by tag to learn its target type; with duplicate tags
				// the last match wins.
				for (Relation r : app.getRelations()) {
					if (r.Tag.equals(lsTag.get(sRelation
							.getSelectedItemPosition()))) {
						sEtRelation = r.ElmtTypeTagTarget;
						relationTag = r.Tag;
					}
				}
				final String relationTag2 = relationTag;
				final ElmtType eTRelation = app.getElmtType(sEtRelation);
				if (eTRelation != null) {
					List<String> ls = new ArrayList<String>();
					final List<String> lsDv = new ArrayList<String>();

					for (DataValue dv : eTRelation.lDV) {
						ls.add(app.getTranslation(dv.Label));
						lsDv.add(dv.Tag);
					}
					// The previous data value spinner is removed first, so changing the relation
					// leaves only one.
					relationItemCM.deleteView("DATAVALUE");
					final Spinner sDataValue = relationItemCM.addSpinner(ls, null);
					sDataValue.setTag("DATAVALUE");
					sDataValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
									
						@Override
						public void onItemSelected(AdapterView<?> arg0,	View arg1, int arg2, long arg3) {
							// For example, target type T, field F and relation R give the tag
							// T::F::R.
							relationItemCM.setTag(eTRelation.tag
									+ "::"
									+ lsDv.get(sDataValue
											.getSelectedItemPosition())
									+ "::" + relationTag2);							
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
						
					});					

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		Button btnCancel = relationItemCM.addButton(app
				.getTranslation("INT_Cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				relationItemCM.cancel();
			}
		});

		relationItemCM.show();
		// The Save button has no listener here; the caller reads the dialog through its tag.
		return saveButton;
	}
}
