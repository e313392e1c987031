/*
 * Describes one record type: its table, key, field definitions, list layouts and reports, plus
 * record lists held for the screens. It turns XML into a record through a SAX handler, then
 * converts drop-down indexes or display values into tokens and registers unseen values in
 * automatic drop-downs. It writes a record back to XML in two forms: raw values in definition
 * order, or a user export that skips non-exportable fields, computes formulas and translates
 * drop-down tokens. Lookup helpers find fields, lists, reports and content-provider mappings by
 * tag.
 */
package com.minelix.structural;

import android.util.Xml;

import com.minelix.custom.Custom;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.datavalue.DataValue;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ElmtType {
	/**
	 * lDV is assigned by reference, so this type and the given structure share one field list. The
	 * label is always ENTITY_ followed by the tag, whatever elmtLabel holds.
	 */
	public ElmtType(Integer elmtId, String elmtTag, String elmtLabel,
			StructuralDataValue sd) {
		
		
		this.tag = elmtTag;
		this.label = "ENTITY_" + tag;
		this.id = elmtId;
		this.tblName = sd.tblName;
		this.idPkey = sd.pKey;
		this.lDV = sd.lDV;
		this.Prefix = sd.prefix;
		this.DefaultSearch = sd.DefaultSearch;
		this.CanCreateNew = sd.CanCreateNew;
		this.Type = sd.Type;
		this.HasToBeSynch = sd.HasToBeSynch;
		sList = new ArrayList<ListDefinition>();
		lReports = new ArrayList<ReportDefinition>();
		this.GoogleImageDV = sd.GoogleImageDV;
		this.BulkScanDV = sd.BulkScanDV;
		this.IdentificationMask = sd.IdentificationMask;
		this.DefaultExportReport = sd.DefaultExportReport;
	}

	public String tag;
	public String label;
	public Integer id;
	public String tblName;
	public String idPkey;
	/**
	 * Record list currently loaded for this type, set by setCurrentElmts; FWExport reads it
	 * directly.
	 */
	public List<Elmt> currentElmts;
	public List<DataValue> lDV;
	public List<ListDefinition> sList;
	public List<ReportDefinition> lReports;	
	public String Prefix;
	public Boolean DefaultSearch = true;
	public Boolean CanCreateNew;
	public String Type;
	public Boolean HasToBeSynch;
	public List<Provider> lProviders;
	public List<FWContentProvider> lContentProviders;
	public Boolean HasToReloadList = false;
	public Boolean ListHasToBeRefresh = false;
	public List<Elmt> sharedElmts;
	public List<Elmt> searchElmts;
	public String GoogleImageDV;
	public String BulkScanDV;
	public String IdentificationMask;
	public String PreferredProvider;
	public String DefaultExportReport;
	public List<SearchField> lSearchField;

	/**
	 * Parses a single record, then normalises its field values before returning it; the parsed
	 * record is the handler's e field.
	 */
	public Elmt createElmtFromXml(String p_xmlElmt, FrameWorkApplication app) {
		InputSource ips = new InputSource(new StringReader(p_xmlElmt));
		StructuralElmt se = this.getStructuralElmt(ips);

		// MIGRATION DES DROPDOWN DE WINE

		if (app.getString(R.string.app_name).contains("Wine")) {
			// For the WINE type in an app whose name contains Wine, a numeric VARIETAL value is
			// replaced by the custom migration result.
			if (tag.equals("WINE")) {
				if (DataValue.isInteger(se.e.getDataValueofElement("VARIETAL").Value)){
					String varietal = se.e.getDataValueofElement("VARIETAL").Value;
					se.e.getDataValueofElement("VARIETAL").Value = Custom.WineMigrationDropDown(app, varietal);
				}
			}
		}

		for (DataValue dv : se.e.Attributes) {
			// A drop-down value stored as an index, e.g. "2" with three tokens, becomes the third
			// token; a non-numeric or out-of-range value is matched against the display values and
			// swapped for the token at the same position, and is left as is when nothing matches.
			if (!dv.DropDown.equals("") && dv.Type == DataValue.DVDrop_Down ){
				if (dv.Value != null && !dv.Value.equals("")) {
					List<String> lTokens = app.getDropDownTokens(dv.DropDown);
					// Only an index inside the token list is read as an index.
					if (DataValue.isInteger(dv.Value) && Integer.parseInt(dv.Value)>= 0 && Integer.parseInt(dv.Value)< lTokens.size()){
						dv.Value = lTokens.get(Integer.parseInt(dv.Value));
					}else{
						List<String> lvalues = app.getDropDownListValue(dv.DropDown);
						if (lvalues.contains(dv.Value))
							dv.Value = lTokens.get(lvalues.indexOf(dv.Value));		
					}
				}
			}
			//Ajout automatique des valeurs dans une dropdown d'un import
			if ((dv.Type == DataValue.DVShort_Text || dv.Type == DataValue.DVLong_Text || dv.Type == DataValue.DVUrl) && dv.AutoDropDown){
				// Text and URL fields flagged AutoDropDown add each new non-empty value to their
				// drop-down definition, so later imports find it in the list.
				DropDown dd = app.getAutoDropDown(dv.Tag,this.tag);
				
				if (dv.Value != null && !dv.Value.equals("")){
					if (!dd.ListOfValue.contains(dv.Value)){
						app.saveAutoDropDownDefinition(dv.Tag, dv.Value,dd.Id, this.tag);
					}
				}
			}
		}

		return se.e;

	}

	/**
	 * Returns the handler even when parsing fails, after printing a message, so callers get
	 * whatever it had collected.
	 */
	private StructuralElmt getStructuralElmt(InputSource ips) {

		// Instanciation du gestionnaire
		StructuralElmt gestionnaire = new StructuralElmt(this);

		try {
			// Création de la fabrique de parseurs
			SAXParserFactory fabrique = SAXParserFactory.newInstance();

			// Pas de résolution des entités externes
			try {
				fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {
				// fonctionnalité non supportée par ce parseur
			}

			// Création du parseur
			SAXParser parseur = fabrique.newSAXParser();

			// Parsing de l'inputSource grâce au gestionnaire
			parseur.parse(ips, gestionnaire);

		} catch (ParserConfigurationException pce) {
			System.out
					.println("Erreur de configuration du parseur");
			System.out.println("Lors de l'appel à newSAXParser()");
		} catch (SAXException se) {
			System.out.println("Erreur de parsing");
			System.out.println("Lors de l'appel à parse()");
		} catch (IOException ioe) {
			System.out.println("Erreur d'entrée/sortie");
			System.out.println("Lors de l'appel à parse()");
		}

		return gestionnaire;

	}

	/**
	 * Writes one child tag per field of the type in lDV order; a null value is written as the text
	 * null, and a field missing from the record throws, so the text written so far is returned.
	 */
	public String writeXmlElement(Elmt e) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);

			serializer.startTag("", "ElementDefinition");
			for (DataValue dv : lDV) {
				serializer.startTag("", dv.Tag);
				serializer.text(String.valueOf(e.getDataValueofElement(dv.Tag).Value));
				serializer.endTag("", dv.Tag);
			}
			serializer.endTag("", "ElementDefinition");

			serializer.endDocument();

			return writer.toString();

		} catch (Exception e2) {
			return writer.toString();
		}

	}
	
	public String writeXmlElementForUser(Elmt e, FrameWorkApplication app){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);

			serializer.startTag("", "ElementDefinition");
			DataValue elmtDV;
			for (DataValue dv : lDV) {	
				// A null Exportable flag counts as exportable; fields with a formula are written
				// with their computed value, and a null value gives an empty tag.
				if (dv.Exportable == null || dv.Exportable){
					serializer.startTag("", dv.Tag);
				
					elmtDV = e.getDataValueofElement(dv.Tag);
					
					if (dv.Formula != null && !dv.Formula.equals("")){
						elmtDV = Calculator.calculateDVFormula(elmtDV, e, this, app);
					}
					
					if (elmtDV.Value != null){
						if (elmtDV.Type == DataValue.DVDrop_Down){
							serializer.text(app.getTranslation(elmtDV.Value));
						}
						else{
							serializer.text(elmtDV.Value);
						}
					}
					serializer.endTag("", dv.Tag);
				}
			}
			serializer.endTag("", "ElementDefinition");

			serializer.endDocument();

			return writer.toString();

		} catch (Exception e2) {
			return writer.toString();
		}
	}

	/**
	 * Returns a blank DataValue rather than null when no field has the tag, so callers can read
	 * Label without a null check.
	 */
	public DataValue getDataValue(String tag) {
		DataValue dv = new DataValue();

		for (DataValue d : lDV) {
			if (d.Tag.equals(tag)) {
				dv = d;
				break;
			}
		}

		return dv;
	}

	public String getDataValueLabel(String tag, FrameWorkApplication app) {
		String sDVLabel = tag;

		// A related tag A::B is labelled as the translated field label followed by the translated
		// type label in brackets; an unknown type keeps the raw tag.
		if (tag.contains("::")) {
			String[] sRelation = tag.split("::");
			ElmtType eTRelation = app.getElmtType(sRelation[0]);
			String dvtag = sRelation[1];
			
			if (eTRelation != null && eTRelation.getDataValue(dvtag) != null){
				sDVLabel = app.getTranslation(eTRelation.getDataValue(dvtag).Label)+ " (" +
							app.getTranslation(eTRelation.label)+")";
			}
			
		} else if (tag.equals("FW_BUTTON") || tag.equals("EMPTY_LINE")) {
			sDVLabel = app.getTranslation(tag);
		} else {
			DataValue dv = getDataValue(tag);
			sDVLabel = app.getTranslation(dv.Label);
		}
		return sDVLabel;
	}

	public void setCurrentElmts(List<Elmt> m_lElmtCurrent) {
		currentElmts = m_lElmtCurrent;
	}

	public List<Elmt> getCurrentElmts() {
		return currentElmts;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getTag() {
		return tag;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getId() {
		return id;
	}

	/**
	 * Falls back to the first list when no tag matches; an empty sList then throws.
	 */
	public ListDefinition getListDefinition(String tag) {
		ListDefinition lD = null;
		
		for (ListDefinition l : sList) {
			if (l.Tag.equals(tag)){
				lD = l;
				break;
			}
		}

		if (lD == null)
			lD = sList.get(0);

		return lD;
	}

	/**
	 * Returns null when no report of eT has that tag.
	 */
	public static ReportDefinition getReportDefinition(String p_tag, ElmtType eT) {
		ReportDefinition rd = null;
		
		for (ReportDefinition r : eT.lReports) {
			if (r.Tag.equals(p_tag)){
				rd = r;
				break;
			}
		}
		
		return rd;
	}

	/**
	 * Maps a provider tag to the field's mapping tag, or null when the field has no mappings or
	 * none matches.
	 */
	public static String getContentProviderTag(DataValue dv, String tagProvider) {
		String tag = null;
		
		if (dv.lContentProviderTags != null) {
			for (FWContentProviderTag cp : dv.lContentProviderTags) {
				if (cp.Tag.equals(tagProvider)){
					tag = cp.MappingTag;
					break;
				}
			}
		}

		return tag;
	}
}
