package com.minelix.structural;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Report layout made of sections, with optional conditions that prune items in place.
 */
public class ReportDefinition implements Cloneable {
	public LinkedList<SectionDefinition> lSD = new LinkedList<SectionDefinition>();
	public String Label = "";
	public String Tag = "";
	public String BackImg = "";
	public Boolean editable = false;
	public LinkedList<ReportCondition> lReportCondition;

	/**
	 * Changes lSD itself by removing items; a clone has its own sections and layouts, so pruning it
	 * keeps the shared definition intact.
	 */
	public void getReportAfterCondition(Elmt e,
			FrameWorkApplication app) {
		if (lReportCondition != null) {
			for (ReportCondition rC : lReportCondition) {
				ElmtType eT = app.getElmtType(e.Type);
				DataValue dv = e.getDataValueofElement(rC.SelectedField);
				dv = Calculator.calculateDVFormula(dv, e, eT, app);
				// Only "==" is handled. When the value differs, every item tagged FieldEventOwner
				// is removed from all layouts; any other condition is ignored.
				if (rC.Condition.equals("==")) {
					if (dv != null && !dv.Value.equals(rC.Value)) {
						for (SectionDefinition sF : lSD) {
							for (LayoutDefinition lD : sF.lLD) {
								for (ItemFormat iF : new ArrayList<ItemFormat>(lD.lDV)) {
									if (iF.Tag.equals(rC.FieldEventOwner)) {
										lD.lDV.remove(iF);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public ReportDefinition clone() {
		ReportDefinition o = null;
		try {
			// On récupère l'instance à renvoyer par l'appel de la
			// méthode super.clone()
			o = (ReportDefinition) super.clone();
			// super.clone copies fields shallowly, so the clone gets its own sections holding
			// the LayoutDefinition clones.
			o.lSD = new LinkedList<SectionDefinition>();
			for (SectionDefinition sF : lSD) {
				SectionDefinition sC = new SectionDefinition();
				sC.AutoOpen = sF.AutoOpen;
				sC.Label = sF.Label;
				sC.Type = sF.Type;
				sC.idPosition = sF.idPosition;
				sC.AddNew = sF.AddNew;
				sC.AddExisting = sF.AddExisting;
				sC.ReportTag = sF.ReportTag;
				sC.ListFormatTag = sF.ListFormatTag;
				for (LayoutDefinition lD : sF.lLD) {
					sC.lLD.add(lD.clone());
				}
				o.lSD.add(sC);
			}
		} catch (CloneNotSupportedException cnse) {
			// Ne devrait jamais arriver car nous implémentons
			// l'interface Cloneable
			cnse.printStackTrace(System.err);
		}
		// on renvoie le clone
		return o;
	}
}
