/*
 * Defines an export by tag: which record type, which search filters and which list layout.
 * GetListOfElmt starts from the type's current records and passes them through each search field
 * in order, each one receiving the previous result.
 */
package com.minelix.structural;

import android.app.Activity;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;

import java.util.ArrayList;
import java.util.List;

public class FWExport {
	public String ElmtType;
	public List<SearchField> LSearchFields;
	public String Tag;
	public String ListFormat;

	public FWExport() {
		Tag = "";
		LSearchFields = new ArrayList<SearchField>();
	}
	
	public List<Elmt> GetListOfElmt(FrameWorkApplication m_app, Activity m_activity){
		List<Elmt> lE = null;
		
		// Starts from the loaded list, so the export covers only records already held in memory
		// for that type.
		lE = m_app.getElmtType(this.ElmtType).currentElmts;
		
		for (SearchField sF : LSearchFields) {
			lE = sF.GetSearchResult(m_app, m_activity, lE);
		}

		return  lE;
	}
	
	public ListDefinition  GetListFormatDefinition(FrameWorkApplication m_app){
		ElmtType eT = m_app.getElmtType(this.ElmtType);
		return eT.getListDefinition(this.ListFormat);
	}
	
	/**
	 * Finds an export by tag in the application's list; null when none matches.
	 */
	public static FWExport GetFWExport(String p_Tag, FrameWorkApplication m_app){
		FWExport fw = null;
		
		for (FWExport iFW : m_app.ListFWExport){
			if (iFW.Tag.equals(p_Tag)){
				fw = iFW;
				break;				
			}
		}
		
		return fw;
	}

}
