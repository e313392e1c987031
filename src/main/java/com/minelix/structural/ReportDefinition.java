package com.minelix.structural;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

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
	 * Changes lSD itself by removing items, so calling it on a clone keeps the shared definition
	 * intact only if the nested lists are really copied.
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
								for (ItemFormat iF : lD.lDV) {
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
			// super.clone copies fields shallowly, so lSD is the same list object as in the
			// original; the results of the LayoutDefinition clones are not stored.
			for (SectionDefinition sF : o.lSD) {
				for (LayoutDefinition lD : sF.lLD) {
					lD.clone();
				}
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
