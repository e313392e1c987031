/*
 * Builds plain-text, CSV and HTML exports of elements and lists of elements and hands them to
 * Android send or view intents. The layout comes from report and list definitions held by each
 * element's type. For one element, sendElmtByEmail(Elmt) or previewPDF starts a loadSharedElements
 * task. In the background it builds text with exportElmt, or HTML with exportElmtToHtml that a
 * WebServiceConnection turns into a PDF path. On the UI thread, onPostExecute then calls sendEmail
 * or opens a PDF viewer. List exports go through sendElmtByEmail(List...), generateCSVFile (both
 * can end in createFileAndSend, which writes a file and shares it) or previewListPDF, which
 * renders with exportListToHtml. The activity and application given to the constructor are used
 * throughout for translations, element types, relations and starting intents.
 */
package com.minelix.structural;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class Export {
	private Activity activity;
	private FrameWorkApplication app;
	/**
	 * Only TXT is ever compared against: TXT gives "Label: value" lines mailed as text, and any
	 * other type value (such as CSV) gives delimiter-separated rows written to a file.
	 */
	public static final int CSV = 0;
	public static final int TXT = 1;

	/**
	 * Both references are kept for the object's lifetime; the activity is needed for dialogs,
	 * toasts, date formatting and startActivity, the application for every definition and
	 * translation lookup.
	 */
	public Export(FrameWorkApplication m_app, Activity m_activity) {
		activity = m_activity;
		app = m_app;
	}

	/**
	 * Produces the plain-text mail body for one element. It walks the sections of report
	 * "RF_<type>_EXPORT", or of "RF_<type>" when that one is absent. Section types "0" and "3"
	 * give one value per line, and type "3" puts two newlines before each item. Type "1" gives one
	 * line per related element, with its list columns separated by two spaces. Any other section
	 * type adds nothing.
	 */
	private String exportElmt(Elmt e) {
		StringBuilder sb = new StringBuilder();
		ReportDefinition rD = ElmtType.getReportDefinition(
				"RF_" + e.Type + "_EXPORT",
				this.app.getElmtType(e.Type)	);
		if (rD == null) {
			rD = ElmtType.getReportDefinition(
					"RF_" + e.Type,
					this.app.getElmtType(e.Type)	);
		}
		
		for (SectionDefinition sF : rD.lSD) {
			for (LayoutDefinition lD : sF.lLD) {
				// The section type is tested inside the layout loop, so a type "0" or "3" section
				// with several layouts prints each layout's items in layout order.
				if (sF.Type.equals("0") || sF.Type.equals("3")) {
					for (ItemFormat dv : lD.lDV) {
						DataValue dvToExport = e.getDataValueofElement(dv.Tag);
						if (sF.Type.equals("3")) {
							sb.append("\n\n");
						}
						// A tag of the form "type::tag::relation", e.g.
						// "INVOICE::DATE::HASFORDOCUMENT", splits into type "INVOICE", tag "DATE"
						// and relation "HASFORDOCUMENT". The value is read from the first element
						// linked through the relation. With no link, a new Elmt of the named type
						// supplies that tag's data value instead.
						if (dv.Tag.contains("::")) {
							String[] sRelation = dv.Tag.split("::");
							/* ** Relation case, check if there is an item in the relation in use */
							String tag = sRelation[1];
							List<Elmt> lEToDisplay = app
									.getElmtRelation(sRelation[2], e);
							if (lEToDisplay.size() > 0) {
								/* Display the value of the 1st element */
								dvToExport = lEToDisplay.get(0)
										.getDataValueofElement(tag);
							} else {
								/* TODO Need to display the Label of the value and empty value */
								dvToExport = new Elmt(
										app.getElmtType(sRelation[0]))
										.getDataValueofElement(tag);
							}
						} else {
							// A plain tag the element does not carry is skipped here, before the
							// formula lookup below reads its definition by tag.
							if (dvToExport == null) {
								continue;
							}

							/* Check if there is a formula to calculate that data value */
							ElmtType eT = this.app.getElmtType(e.Type);
							// A non-empty Formula on the type's definition of this tag means the
							// stored value is replaced by Calculator's result for this element.
							if (eT.getDataValue(dvToExport.Tag).Formula != null
									&& !eT.getDataValue(dvToExport.Tag).Formula
											.equals("")) {
								dvToExport = Calculator
										.calculateDVFormula(dvToExport, e, eT,
												app);
							}
						}

						// Empty and null values print nothing, not even their label; the label
						// prefix is added only when the item's LabelHeight is non-zero.
						if (dvToExport.Value != null
								&& !dvToExport.Value.equals("")) {
							if (dv // Display the label also if there is one
									.LabelHeight != 0) {
								/* Specific case when there is a bit label */
								sb.append(app.getTranslation(dvToExport.Label));
								sb.append(": ");
							}
							// A photo prints no value, but the "Label: " prefix above has already
							// been appended, so it runs into the next item's text without a
							// newline.
							if (dvToExport.Type != DataValue.DVPhoto) {
								if (dvToExport.Type == DataValue.DVReminder
										|| dvToExport.Type == DataValue.DVDate) {
									// Reminder and date values may hold several parts joined by
									// '|'; only the part before the first '|' is formatted, so
									// "a|b" formats "a" alone.
									String[] value = dvToExport.Value
											.split("\\|");
									sb.append(DataValueDateTime
											.formatDateTime(activity, value[0]));
									sb.append("\n");
								}else if (dvToExport.Type == DataValue.DVFinancial) {
									sb.append(dvToExport.GetValueWithCurrency(app));
									sb.append("\n");
								} else {
									sb.append(dvToExport.Value);
									sb.append("\n");
								}
							}
						} // End of IF FW TYPE Label
					} // end Of the For Layout
				} else if(sF.Type.equals("1")){
					
					/* First case to add the relation */
				   	String relationTag = sF.lLD.get(0).lDV
								.get(0).Tag;
					// In a type "1" section the first item of the first layout does not print a
					// value: its Tag names the relation to follow. The relation's source type then
					// provides the list definition named by the section's ListFormatTag.
					List<Elmt> eToDisplay = app.getElmtRelation(
							relationTag,
							e);
					ItemFormat format = sF.lLD.get(0).lDV
							.get(0);
					
					/* Create the List format */
					Relation r = app.getRelations(relationTag);					
					ListDefinition lF = app.getElmtType(r.ElmtTypeTagSource).getListDefinition(sF.ListFormatTag);
					
			    	// Each related element starts on a new line; every non-null column value is
			    	// followed by two spaces, so a line ends with trailing spaces, and the whole
			    	// section is closed by two newlines.
			    	for(Elmt eRelation:eToDisplay){
			    		sb.append("\n");
			    		for(ListItemFormat lif:lF.ListItems){
			        		DataValue dvRelation = null;
			        		// Relation-form columns follow a second relation from the related
			        		// element, not from e, taking the first element found there or the
			        		// default value from a new element of the named type.
			        		if(lif.Tag.contains("::")){
			        			String[] sRelation = lif.Tag
			    						.split("::");

								/* ** Relation case, check if there is an item in the relation in use */
								String tag = sRelation[1];
								List<Elmt> lEToDisplay = app
										.getElmtRelation(
												sRelation[2],
												eRelation);
								if (lEToDisplay
										.size() > 0) {
									/* Display the value of the 1st element */
									dvRelation = lEToDisplay
											.get(0)
											.getDataValueofElement(
													tag);
								} else {
									/* TODO Need to display the Label of the value  and empty value */
									dvRelation = new Elmt(
											app.getElmtType(sRelation[0]))
											.getDataValueofElement(tag);
								}
			        		}else{
			        			dvRelation = eRelation.getDataValueofElement(lif.Tag);
				        		ElmtType eT = app.getElmtType(eRelation.Type);
				    			if (dvRelation != null && eT.getDataValue(dvRelation.Tag).Formula != null
										&& !eT.getDataValue(dvRelation.Tag).Formula
												.equals("")) {
				    				dvRelation = Calculator
													.calculateDVFormula(dvRelation, eRelation, eT,
															app);
								} 
			        		}
			    			// Financial values carry the currency through GetValueWithCurrency;
			    			// columns whose value is null add nothing, not even the separator.
			    			if (dvRelation != null && dvRelation.Type == DataValue.DVFinancial ) {
			    				sb.append(dvRelation.GetValueWithCurrency(app));
			    				sb.append("  ");
			    			} else if(dvRelation != null) {
			        			sb.append(dvRelation.Value);
			        			sb.append("  ");
			    			}
			    		}
			    	}
			    	sb.append("\n\n");
				}
			}
		}

		return sb.toString();

	}

	/**
	 * Html.fromHtml parses any markup already inside s, and Html.toHtml writes it back out, so the
	 * result is HTML produced by Android's Html class, with plain text escaped and wrapped in
	 * paragraph tags. A null input yields the HTML of an empty string.
	 */
	private String convertToHtml(String s) {
		if(s==null){
			s="";
		}
		return Html.toHtml(Html.fromHtml(s));
	}
	/**
	 * Same conversion as convertToHtml, followed by removal of the exact strings "<p>", "</p>" and
	 * "<p dir=\"ltr\">" so the value sits inline inside a table cell. Other paragraph forms are
	 * left untouched.
	 */
	private String convertToHtmlWithoutP(String s) {
		if(s==null){
			s="";
		}
		s = Html.toHtml(Html.fromHtml(s));
		s=s.replace("<p>", "");
		s=s.replace("</p>", "");
		s=s.replace("<p dir=\"ltr\">", "");
		return s;
	}
	/**
	 * Treats value as a divisor of the full width and returns the integer percentage as text: 4
	 * gives "25", 3 gives "33" and 7 gives "14". Zero returns "0" rather than dividing.
	 */
	private String getWidth(int value) {
		if (value == 0) {
			return "0";
		} else {
			return String.valueOf(100 / value);
		}
	}
	/**
	 * Builds the HTML page sent for PDF conversion and returns it with the image paths it
	 * references. The report is the type's DefaultExportReport, or "RF_<type>_EXPORT" when that is
	 * empty. The sections are walked twice. The first pass writes type "3" footers straight after
	 * the opening page tag. The second writes type "0" item grids and type "1" relation tables in
	 * section order. Photo and drawing values are also uploaded through a WebServiceConnection
	 * while the HTML is built.
	 */
	private ExportContainer exportElmtToHtml(Elmt e) {
		StringBuilder sb = new StringBuilder();
		ExportContainer exportContainer = new ExportContainer();
		String defaultExportReport = "";
		if(app.getElmtType(e.Type).DefaultExportReport.equals("")){
			defaultExportReport = "RF_" + e.Type + "_EXPORT";
		}else{
			defaultExportReport = app.getElmtType(e.Type).DefaultExportReport; 
		}
		ReportDefinition rD = ElmtType.getReportDefinition(
				defaultExportReport,
				this.app.getElmtType(e.Type)	);
		// A background image is referenced under "./image/" only when BackImg is set; both
		// branches open the page with the same margins.
		if (rD.BackImg != null
				&& !rD.BackImg.equals("")) {
				/* TODO img has to be in the VFS */
				sb
						.append("<page  backimg=\"./image/" + rD.BackImg
								+ "\" backimgy=\"top\" backimgw=\"100%\" backimgh=\"100%\" backtop=\"10mm\" backbottom=\"20mm\" backleft=\"20mm\" backright=\"20mm\"> ");
		} else {
				sb.append("<page  backtop=\"10mm\" backbottom=\"20mm\" backleft=\"20mm\" backright=\"20mm\"> ");
		}
		for (SectionDefinition sF : rD.lSD) {
			for (LayoutDefinition lD : sF.lLD) {
				// Each layout of a type "3" section becomes its own footer table: a 10% empty
				// cell, one centred cell per item holding that item's value, and a right-hand cell
				// with the page counter.
				if (sF.Type.equals("3")) {
					sb.append("<page_footer>"
							+ "<table style=\"text-align: left; width: 100%;  border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\">");
						sb.append("<tr>");
						sb.append("<td style=\"width: 10%; text-align: left;\"></td>");
						for (ItemFormat dv : lD.lDV ) {
							
							DataValue dvToExport = null;
							if (dv.Tag.contains("::")) {
								String[] sRelation = dv.Tag.split("::");
								/* ** Relation case, check if there is an item in the relation in use */
								String tag = sRelation[1];
								List<Elmt> lEToDisplay = app
										.getElmtRelation(sRelation[2], e);
								if (lEToDisplay.size() > 0) {
									/* Display the value of the 1st element */
									dvToExport = lEToDisplay.get(0)
											.getDataValueofElement(tag);
								} else {
									/* TODO Need to display the Label of the value and empty value */
									dvToExport = new Elmt(
											app.getElmtType(sRelation[0]))
											.getDataValueofElement(tag);
								}
							} else {
								dvToExport = e.getDataValueofElement(dv.Tag);
							}
							sb.append("<td style=\"width: 80%; text-align: center\">");
							// A footer tag the element does not have leaves its cell empty.
							if (dvToExport != null) {
								sb.append(convertToHtml(dvToExport.Value));
							}
							sb.append("</td>");
						}

						// The [[page_cu]]/[[page_nb]] markers are written verbatim; nothing in
						// this class replaces them.
						sb.append("<td style=\"width: 10%; text-align: right;\">[[page_cu]]/[[page_nb]]</td>");
						sb.append("</tr>"
								+ "</table>" + "</page_footer>");
				}
			}
		}
		for (SectionDefinition sF : rD.lSD) {
		for (LayoutDefinition lD : sF.lLD) {
			// Type "0" layouts become tables of one row each; which item opens a new table is
			// decided by its Column below.
			if (sF.Type.equals("0")) {

				for (ItemFormat dv : lD.lDV) {

					// eRelation tracks the element a value actually came from. The formula lookup,
					// the image file name and the FW_BUTTON formula all use that element's type
					// and ID. It stays e when the tag is plain or when the relation has no linked
					// element.
					Elmt eRelation = e;
					DataValue dvToExport = null;
					if (dv.Tag.contains("::")) {
						String[] sRelation = dv.Tag.split("::");
						/*
						 * ** Relation case, check if there is an item in the
						 * relation in use
						 */
						String tag = sRelation[1];
						List<Elmt> lEToDisplay = app
								.getElmtRelation(sRelation[2], e);
						if (lEToDisplay.size() > 0) {
							/* Display the value of the 1st element */
							dvToExport = lEToDisplay.get(0)
									.getDataValueofElement(tag);
							eRelation = lEToDisplay.get(0);
						} else {
							/*
							 * TODO Need to display the Label of the value and
							 * empty value
							 */
							dvToExport = new Elmt(
									app.getElmtType(sRelation[0]))
									.getDataValueofElement(tag);
						}
					} else {
						dvToExport = e.getDataValueofElement(dv.Tag);
					}
					// A missing value becomes an empty DataValue, so the field reads below do not
					// meet a null reference.
					if (dvToExport == null) {
						dvToExport = new DataValue();
					}
					/* Check if there is a formula to calculate that data value */
					ElmtType eT = this.app.getElmtType(eRelation.Type);
					if (eT.getDataValue(dvToExport.Tag).Formula != null
							&& !eT.getDataValue(dvToExport.Tag).Formula
									.equals("")) {
						dvToExport = Calculator
								.calculateDVFormula(dvToExport, eRelation, eT,
										app);
					}

					// An item with Column 0 starts a row. For the layout's first item a table is
					// opened, and any later Column-0 item first closes the current row and table.
					// For Columns 0,1,0,1 this gives two one-row tables of two items each. The
					// last item closes its table further down.
					if (dv.Column == 0
							&& lD.lDV.indexOf(dv) == 0) {
						sb.append("<table style=\"text-align: left; width: 100%;  border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\">");
						sb.append("  <tbody>");
						sb.append("<tr>");
					} else if (dv.Column == 0) {
						sb.append("</tr>");
						sb.append("</tbody> </table>");
						sb.append("<table style=\"text-align: left; width: 100%;  border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\">");
						sb.append("  <tbody>");
						sb.append("<tr>");
					}
					// Photos and drawings become an img cell. It points to "../CamelDroid/<app
					// name>/<element type>/<ELEMENTID>.jpeg", the image is sent to the server, and
					// the same path is recorded in the container's lImage list. The name depends
					// only on the element's ID, not on the item's tag.
					if (dvToExport.Value != null
							&& (dvToExport.Type == DataValue.DVPhoto || dvToExport.Type == DataValue.DVDrawing)
							&& !dvToExport.Value.equals("")) {
						WebServiceConnection ws = new WebServiceConnection(activity,null,app);
						sb.append("<td style=\"width:" + getWidth(dv.ValueWidth)+ "%;height:" + dv.ValueHeight
								+ "px;text-align:" + getGravity(dv.Gravity)
								+ ";\">");
						sb.append(" <img style=\"height:" + dv.ValueHeight
										+ "px; alt=\"image\" src=\"");
						/* TODO Call method to specify if the photo has to be included on the server or in the JSON to execute after if
						 * dv.AllowDrawing*/
						
						String structure = "../CamelDroid/"
								+ this.app.getString(R.string.app_name) + "/"
								+ eRelation.Type + "/";
						sb.append(structure
								+ eRelation.getDataValueofElement("ELEMENTID").Value + ".jpeg");
						/* Send the image to the server*/
						ws.sendImage(dvToExport,eRelation);
						exportContainer.lImage.add(structure
								+ eRelation.getDataValueofElement("ELEMENTID").Value + ".jpeg");
						
						sb.append("\"></td>");
					}  else if (dv.Tag.equals("FW_BUTTON")) {
						// For FW_BUTTON the item's Formula names a data value of eRelation. Its
						// calculated Value becomes the link target of an image cell using dv.Image
						// from a fixed image folder. When that value is empty, no cell is written
						// for the item.
						String formula = Calculator
								.calculateDVFormula(
										eRelation.getDataValueofElement(dv.Formula),
										eRelation, eT, app)
								.Value;
						if (!formula.equals("")) {
							sb.append("<td style=\"width:"
									+ getWidth(dv.ValueWidth) + "%;height:"
									+ dv.ValueHeight + "px;text-align:"
									+ getGravity(dv.Gravity) +  ";\">"
									+ " <a href=\" " + formula + "\">"
									+ " <img style=\"height:" + dv.ValueHeight
									+ "px; alt=\"image\" src=\"");
							sb.append("./image/Paypal/" + dv.Image);

							sb.append("\"></a></td>");
						}
					} else if (!dv.Tag.equals("EMPTY_LINE")
							&& (dvToExport.Value != null && !dvToExport.Value
									.equals(""))) {
						/* Execute the section of the Label */
						if (dvToExport.Value != null
								&& !dvToExport.Value.equals("")) {
							// The label cell is written only when both LabelHeight and LabelWidth
							// are non-zero. A BackColor other than null, the string "null" or
							// "FFFFFF" becomes the cell's background; the label text is the
							// translated Label followed by ": ".
							if (dv.LabelHeight != 0 && dv.LabelWidth != 0) {
								if (dv.BackColor != null
										&& !dv.BackColor.equals("null")
										&& !dv.BackColor.equals("FFFFFF")) {
									sb.append("<td style=\"width:"
											+ getWidth(dv.LabelWidth)
											+ "%;background-color:#"
											+ dv.BackColor
											+ ";text-align:"
											+ getGravity(dv.Gravity)
											+ ";\">");
								} else {
									sb.append("<td style=\"width:"
											+ getWidth(dv.LabelWidth)
											+ "%;text-align:"
											+ getGravity(dv.Gravity)
											+ ";\">");
								}
								sb.append("<span style=\"font-size: "
										+ dv.LabelHeight + "pt;color:#"
										+ dv.TextColor + " \">");
								if(dvToExport.Value != null && !dvToExport.Value.equals("")) {
									sb.append(convertToHtml(app
											.getTranslation(dvToExport.Label)
											+ ": "));
									
								}
								sb.append("</span>");
								sb.append("</td>");
							}

							// The value cell needs both ValueHeight and ValueWidth non-zero. Its
							// content depends on the type: drop-downs are translated, reminders
							// and dates show their first '|' part formatted, scans become an EAN13
							// barcode tag with the raw value, financial values carry a currency,
							// and anything else keeps its line breaks as <br>.
							if (dv.ValueHeight != 0 && dv.ValueWidth != 0) {
								if (dv.BackColor != null
										&& !dv.BackColor.equals("null")
										&& !dv.BackColor.equals("FFFFFF")) {
									sb.append("<td style=\"width:"
											+ getWidth(dv.ValueWidth)
											+ "%;background-color:#"
											+ dv.BackColor
											+ ";text-align:"
											+ getGravity(dv.Gravity)
											+ ";\">");
								} else {
									sb.append("<td style=\"width:"
											+ getWidth(dv.ValueWidth)
											+ "%;text-align:"
											+ getGravity(dv.Gravity)
											+ ";\">");
								}

								if (dvToExport.Value != null
										&& dvToExport.Type == DataValue.DVDrop_Down) {
									sb.append("<span style=\"font-size: "
											+ dv.ValueHeight + "pt;color:#"
											+ dv.TextColor + "\">");
									sb.append(convertToHtml(app
											.getTranslation(dvToExport.Value)));
									sb.append("</span>");
								} else if (dvToExport.Value != null && (dvToExport.Type == DataValue.DVReminder 
										|| dvToExport.Type == DataValue.DVDate)) {
									sb.append("<span style=\"font-size: "
											+ dv.ValueHeight + "pt;color:#"
											+ dv.TextColor + "\">");
									String[] value = dvToExport.Value
											.split("\\|");
									sb.append(convertToHtml(DataValueDateTime
											.formatDateTime(activity,
													value[0])));
									sb.append("</span>");
								} else if (dvToExport.Value != null
										&& (dvToExport.Type == DataValue.DVScan)) {
									// The raw scan value goes unescaped into the barcode's value
									// attribute, and no span or font settings apply to it.
									sb.append("<barcode type=\"EAN13\" value=\""
											+ dvToExport.Value
											+ "\" style=\"width: 50mm; height: 20mm; font-size: 4mm\"></barcode>");
								} else if (dvToExport.Value != null
										&& (dvToExport.Type == DataValue.DVFinancial)) {
									sb.append("<span style=\"font-size: "
											+ dv.ValueHeight + "pt;color:#"
											+ dv.TextColor + "\">");
									sb.append(convertToHtml(dvToExport.GetValueWithCurrency(app)));
									sb.append("</span>");
								} else {
									if(dvToExport.Value != null) {
										sb.append("<span style=\"font-size: "
												+ dv.ValueHeight + "pt;color:#"
												+ dv.TextColor + "\">");
										// "\n \n" is replaced before "\n", so a newline, space,
										// newline run becomes a single <br> instead of "<br>
										// <br>".
										sb.append(convertToHtml(dvToExport.Value
												.replace("\n \n", "<br>").replace(
														"\n", "<br>")));
										sb.append("</span>");
									}
								}
								sb.append("</td>");
							}
						}
					} else { //Display the Label of the value even if it's empty
						// Reached for EMPTY_LINE items and for empty values. A normal item gets an
						// empty label cell (when LabelHeight is non-zero) and then a value-width
						// cell. An EMPTY_LINE gets just one cell sized by LabelWidth. Either way
						// the translated LabelToken is shown only when it translates to something
						// other than empty or "null".
						String labelWith;
						if(!dv.Tag.equals("EMPTY_LINE")){
							if (dv.LabelHeight != 0) {
								sb.append(getTDBalise(dv,getWidth(dv.LabelWidth)));
								sb.append("</td>");
							}
							labelWith = getWidth(dv.ValueWidth);
						}else{
							labelWith = getWidth(dv.LabelWidth);
						}
						sb.append(getTDBalise(dv,labelWith));
						if(dv.LabelToken != null && !dv.LabelToken.equals("") && app.getTranslation(dv.LabelToken) != null 
								&& !app.getTranslation(dv.LabelToken).equals("") && !app.getTranslation(dv.LabelToken).equals("null")) {
							sb.append("<span style=\"font-size: " + dv.LabelHeight
									+ "pt;color:#" + dv.TextColor + " \">");
							// With LabelWidth zero the span is still written but stays empty, so
							// the cell keeps its size without text.
							if(dv.LabelWidth !=0){
								sb.append(convertToHtml(app.getTranslation(dv.LabelToken) + ": "));
							}
							sb.append("</span>");
						}
						sb.append("</td>");
						
					}

					// Closing the row and table on the layout's last item pairs with the opening
					// done for its first item; indexOf finds positions by equality, so position is
					// that of the first matching item.
					if (lD.lDV.indexOf(dv) == lD.lDV.size() - 1) {
						sb.append("</tr>");
						sb.append("</tbody> </table>");
					}
				}// end Of the For FW
			} else if (sF.Type.equals("1")) {
					// A type "1" section becomes one table: a header row of translated column
					// labels from the list definition, then one row per element linked through the
					// relation named by the first item's Tag.
					sb.append("<table style=\"text-align: left; width: 100%;  border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\">");
					sb.append("  <tbody>");
					
						/* First case to add the relation */
						String relationTag = sF.lLD
								.get(0).lDV
								.get(0).Tag;
						List<Elmt> eToDisplay = app.getElmtRelation(
								relationTag,
								e);
						ItemFormat dv = sF.lLD
								.get(0).lDV
								.get(0);
						// The default grey header colour is written into the item format itself,
						// so the definition keeps "cccccc" for later exports.
						if(dv.BackColor == null || dv.BackColor.equals("")|| dv.BackColor.equals("null")){
							dv.BackColor = "cccccc"; 
						}
						// All columns except the last use getWidth of their ValueWidth, summed
						// here. The last column takes 100 minus that sum, or its own width if the
						// sum passed 100. For widths 4, 4 and 4 the first two get 25 each and the
						// last 50. The value rows reuse this total for their last cell.
						double totalWidth = 0;
						/* Create the List format */
						Relation r = app.getRelations(relationTag);
						// When the relation or its source type cannot be found, a new
						// ListDefinition is used in place of the type's list.
						ListDefinition lF = new ListDefinition();
						if(r != null && app.getElmtType(r.ElmtTypeTagSource) != null)
						{
							lF = app.getElmtType(r.ElmtTypeTagSource).getListDefinition(sF.ListFormatTag);
						}
						
						sb.append("<tr>");
						
						
						for (ListItemFormat lif : lF.ListItems) {
							DataValue dvRelation = null;
							// Header labels for relation-form columns come from a new element of
							// the named type, because no particular linked element is involved in
							// the header.
							if (lif.Tag.contains("::")) {
								String[] sRelation = lif.Tag.split("::");
								/* ** Relation case, check if there is an item in
								 * the relation in use */
								String tag = sRelation[1];
								/* TODO Need to display the Label of the value and
								 * empty value */
								dvRelation = new Elmt(app
										.getElmtType(sRelation[0]))
										.getDataValueofElement(tag);
							} else {
								dvRelation = app.getElmtType(
										r.ElmtTypeTagSource).getDataValue(
										lif.Tag);
							}
							
							// The last column is found by indexOf, so the remainder width goes to
							// the first list item equal to the last one.
							if( lF.ListItems.indexOf(lif) != lF.ListItems.size()-1) {
								/* Header of list*/
								sb.append("<td style=\"width:"
										+ getWidth(lif.ValueWidth) + "%;text-align:"
										+ getGravity(lif.Gravity) + ";background-color:#"+dv.BackColor+";vertical-align: middle;\">");
								sb.append("<b>");
								totalWidth += Double.valueOf(getWidth(lif.ValueWidth));
							}else{
								if(totalWidth > 100){
									/* In case it would be a 0, we just follow what has been defined */
									totalWidth = Double.valueOf(getWidth(lif.ValueWidth));
								}else{
									totalWidth = 100 - totalWidth;
								}
								/* Header of list*/
								sb.append("<td style=\"width:"
										+ String.valueOf(totalWidth) + "%;text-align:"
										+ getGravity(lif.Gravity)  + ";background-color:#"+dv.BackColor+";vertical-align: middle;\">");
								sb.append("<b>");
							}
							
							
							if (dvRelation != null) {
								sb.append("<span style=\"color:#"
										+ dv.TextColor+";vertical-align: middle;\">");
								sb.append(convertToHtml(app.getTranslation(dvRelation.Label)));
								sb.append("</span>");
							}
							sb.append("</b>");
							sb.append("</td>");
						}
						sb.append("</tr>");
						
						// A value row follows the same tag rules as exportElmt, including
						// formulas. A column whose value is null writes no td at all, so that row
						// has fewer cells than the header.
						for (Elmt eRelation : eToDisplay) {
							sb.append("<tr>");
							for (ListItemFormat lif : lF.ListItems) {
								DataValue dvRelation = null;
								if (lif.Tag.contains("::")) {
									String[] sRelation = lif.Tag.split("::");
									/* ** Relation case, check if there is an item in
									 * the relation in use */
									String tag = sRelation[1];
									List<Elmt> lEToDisplay = app.getElmtRelation(
											sRelation[2], eRelation);
									if (lEToDisplay.size() > 0) {
										/* Display the value of the 1st element */
										dvRelation = lEToDisplay.get(0)
												.getDataValueofElement(tag);
									} else {
										/* TODO Need to display the Label of the value and
										 * empty value */
										dvRelation = new Elmt(app
												.getElmtType(sRelation[0]))
												.getDataValueofElement(tag);
									}
								} else {
									dvRelation = eRelation
											.getDataValueofElement(lif.Tag);
									/* Check if there is a formula to calculate that
									 * data value */
									ElmtType eT = app.getElmtType(eRelation.Type);
									if (dvRelation != null && eT.getDataValue(dvRelation.Tag).Formula != null
											&& !eT.getDataValue(dvRelation.Tag).Formula
													.equals("")) {
										dvRelation = Calculator
												.calculateDVFormula(dvRelation,
														eRelation, eT, app);
									}
									
								}
								String valueWidth = getWidth(lif.ValueWidth);
								if( lF.ListItems.indexOf(lif) == lF.ListItems.size()-1) {
									valueWidth = String.valueOf(totalWidth);
								}
								if (dvRelation != null && dvRelation.Type == DataValue.DVFinancial ) {
									sb.append("<td style=\"width:"
											+ valueWidth + "%;text-align:"
											+ getGravity(lif.Gravity)
											+ ";border-bottom:1px solid #000000\">");
									sb.append(convertToHtml(dvRelation.GetValueWithCurrency(app)));
									sb.append("</td>");
								} else if(dvRelation != null) {
									sb.append("<td style=\"width:"
											+ valueWidth + "%;text-align:"
											+ getGravity(lif.Gravity)
											+ ";border-bottom:1px solid #000000\">");
									sb.append(convertToHtml(dvRelation.Value));
									sb.append("</td>");
								}
							}
							sb.append("</tr>");
						}
					
				

				
				sb.append("</tbody> </table>");
			}
		}
			}
		// The page is closed once, after both passes, and the whole text is stored in the
		// container that the PDF request reads.
		sb.append("</page>");
		exportContainer.html= sb.toString();
		
		return exportContainer;
	}
	
	/**
	 * Renders a list of elements as one HTML page. The header table of translated column labels
	 * comes first, then a table of rows whose cell values are calculated and carry a currency.
	 * When the list definition groups by its SortTag, a grey summary row and a spacer row are
	 * inserted after each run of equal SortTag values.
	 */
	private String exportListToHtml(List<Elmt> lElmtToDisplay, ListDefinition lF, String elmtType) {
		// Called for its effect on the list; the row loop and the group-break comparison below
		// rely on the order it leaves behind.
		lF.sortListofElmt(lElmtToDisplay);
		String currencyTemp = "";
		if(app.getString(R.string.app_name).contains("Invoices") || app.getString(R.string.app_name).contains("cashregister")){
			if(app.getElmtType("COMPANY").currentElmts.size() != 0){
				currencyTemp = app.getElmtType("COMPANY").currentElmts.get(0).getDataValueofElement("CURRENCY").Value;
				if(currencyTemp != null && !currencyTemp.equals("") && !currencyTemp.equals("null")){
					
				}
			 }
		}
		
		
		StringBuilder sb = new StringBuilder();
		sb.append("<page  backtop=\"10mm\" backbottom=\"20mm\" backleft=\"20mm\" backright=\"20mm\"> ");
		sb.append("<table style=\"text-align: left; width: 100%;  border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\">");
		sb.append("<tbody> ");
		/* Header of list*/
		sb.append("<tr>");
				for (ListItemFormat lif : lF.ListItems) {
					DataValue dvRelation = null;
					if (lif.Tag.contains("::")) {
						String[] sRelation = lif.Tag.split("::");
						/* ** Relation case, check if there is an item in
						 * the relation in use */
						String tag = sRelation[1];
						/* TODO Need to display the Label of the value and
						 * empty value */
						dvRelation = new Elmt(app
								.getElmtType(sRelation[0]))
								.getDataValueofElement(tag);
					} else {
						dvRelation = app.getElmtType(
								elmtType).getDataValue(
								lif.Tag);
					}
					// Like the relation header, a missing header colour is set to "cccccc" on the
					// list item format itself.
					if (lif.BackColor == null
							|| lif.BackColor.equals("")
							|| lif.BackColor.equals("null")) {
						lif.BackColor = "cccccc";
					}
					/* Header of list*/
					sb.append("<td style=\"width:"
							+ getWidth(lif.ValueWidth) + "%;text-align:"
							+ getGravity(lif.Gravity) + ";background-color:#"+lif.BackColor+";vertical-align: middle;\"><b>");
					
					if (dvRelation != null) {
						sb.append("<span style=\"color:#"
								+ lif.TextColor+";vertical-align: middle;\">");
						sb.append(convertToHtml(app
								.getTranslation(dvRelation.Label)));
						sb.append("</span>");
					}
					sb.append("</b></td>");
				}
				
			sb.append("</tr>");
			sb.append("</tbody>");
		sb.append("</table>");
		sb.append("<table style=\"text-align: left; width: 100%;  border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\">");
				for (Elmt elmtToDisplay: lElmtToDisplay) {
					sb.append("<tr>");
					for (ListItemFormat lif : lF.ListItems) {
						// GetCalculatedValue resolves the tag for this element, including
						// relation-form tags and formulas; null results write no cell, shifting
						// later cells left.
						DataValue dvToDisplay= elmtToDisplay.GetCalculatedValue(
								lif.Tag, app);
					
						if (dvToDisplay != null ) {
							sb.append("<td style=\"width:"
									+ getWidth(lif.ValueWidth) + "%;text-align:"
									+ getGravity(lif.Gravity) + ";border-bottom:1px solid #000000\">");
							sb.append(convertToHtmlWithoutP(dvToDisplay.GetValueWithCurrency(app)));
							sb.append("</td>");
						}
					}
					sb.append("</tr>");
					// For SortTag values A, A, B the row for index 1 ends a group because index 2
					// holds B, and index 2 ends one because it is last. The summary row shows the
					// date and total read through "INVOICE::...::HASFORDOCUMENT" from the last
					// element of each group. A new table is then opened for the following rows.
					if(lF.Group && !lF.SortTag.equals("")){
						/* Check if I need to define a new table */
						int positionElmt = lElmtToDisplay.indexOf(elmtToDisplay);
						String dvToCheck = null;
						if(positionElmt <= lElmtToDisplay.size()-1){
							if(positionElmt < lElmtToDisplay.size()-1){
								dvToCheck= lElmtToDisplay.get(positionElmt+1)
										.getDataValueofElement(lF.SortTag).Value;
							}
							if(positionElmt == lElmtToDisplay.size()-1 ||
									(dvToCheck != null  && !dvToCheck.equals(elmtToDisplay.getDataValueofElement(lF.SortTag).Value))){
								sb.append("</table>");
								sb.append("<table style=\"text-align: left; width: 100%;  border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\">");
									sb.append("<tr>");
										sb.append("<td style=\"width:50%;border-bottom:1px solid #cccccc;background-color:#cccccc;vertical-align: middle;\">");
											DataValue dvRelation = elmtToDisplay.GetCalculatedValue(
												"INVOICE::DATE::HASFORDOCUMENT", app);
											sb.append(convertToHtmlWithoutP(DataValueDateTime
												.formatDateTime(activity,
												dvRelation.Value)));
										sb.append("</td>");
										sb.append("<td style=\"text-align: right;width:50%;border-bottom:1px solid #cccccc;background-color:#cccccc;vertical-align: middle;\">");
											dvRelation = elmtToDisplay.GetCalculatedValue(
													"INVOICE::TOTAL::HASFORDOCUMENT", app);
											sb.append(convertToHtmlWithoutP(dvRelation.GetValueWithCurrency(app)));
										sb.append("</td>");
									sb.append("</tr>");
								sb.append("</table>");
								sb.append("<table style=\"text-align: left; width: 100%;  border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\">");
									sb.append("<tr>");
									sb.append("<td style=\"width:100%\">");
										sb.append(" ");
									sb.append("</td>");
									sb.append("</tr>");
								sb.append("</table>");
								sb.append("<table style=\"text-align: left; width: 100%;  border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\">");
							}
						}
					}
				}
			sb.append("</table>");
		sb.append("</page>");
		return sb.toString();
	}
	
	/* Method to get the gravity in parameter */
	private String getGravity(int gravity) {
		// Only an exact match is mapped: Gravity.CENTER gives "center" and Gravity.RIGHT gives
		// "right". Any other value, including CENTER_HORIZONTAL alone or RIGHT combined with a
		// vertical flag, gives "left".
		if(gravity == Gravity.CENTER) {
			return "center";
		}else if(gravity == Gravity.RIGHT) {
			return "right";
		}else{
			return "left";
		}
	}
	
	/**
	 * Opens a td whose width percentage is labelWith and whose height is the item's LabelHeight,
	 * adding the background colour under the same rule as the label and value cells.
	 */
	private String getTDBalise(ItemFormat dv,String labelWith){
		if (dv.BackColor != null
				&& !dv.BackColor.equals("null")
				&& !dv.BackColor.equals("FFFFFF")) {
			return "<td style=\"width:" + labelWith
					+ "%;height: " + dv.LabelHeight
					+ "px;background-color:#" + dv.BackColor
					+ "\">";
		} else {
			return "<td style=\"width:" + labelWith
					+ "%;height: " + dv.LabelHeight + "\">";
		}
	}

	public void sendElmtByEmail(Elmt e) {
		// The chooser appears only when "RF_<type>_EXPORT" exists. Choice 0 sends the text export,
		// choice 1 builds a PDF while a progress dialog is shown, and choice 2 previews the PDF.
		// Without that report the text export starts directly.
		if (ElmtType.getReportDefinition("RF_" + e.Type + "_EXPORT",
				this.app.getElmtType(e.Type)) != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this.activity);
			CharSequence[] items = { app.getTranslation("INT_Text"), "PDF",
					app.getTranslation("INT_Preview") + " PDF" };
			adb.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						loadSharedElements lO = new loadSharedElements(null, e,
								"");
						lO.execute();
					}
					if (item == 1) {
						// The PDF is made by a web service, so without a connection only a toast
						// is shown and nothing is sent.
						if (app.isOnline()) {
							CustomizeDialog cm = new CustomizeDialog(activity,
									app.getTranslation("INT_Loading"), app);
							cm.addProgressBar();
							cm.show();
							loadSharedElements lO = new loadSharedElements(cm,
									e, "PDF");
							lO.execute();
						} else {
							/* TODO Allow to send with NO Internet, no PDF */
							Toast.makeText(activity, app.getTranslation("INT_No_Internet_Access"),Toast.LENGTH_SHORT).show();
						}
					}
					if (item == 2) {						
							previewPDF(e);
					}
				}
			});
			adb.show();
		} else {
			loadSharedElements lO = new loadSharedElements(null, e, "");
			lO.execute();
		}

	}

	/**
	 * Exports a list using the first list definition of type eTTag. With TXT each column becomes
	 * "Label: value" on its own line and the text is mailed through a "LIST" task. With any other
	 * type each value is followed by the delimiter, each element ends with a newline, and the
	 * result is written to a file and shared. Photo columns add nothing, not even the delimiter.
	 */
	public void sendElmtByEmail(List<Elmt> lElmt, String eTTag, int type, String delimiter) {
		String textToExport="";
		ListDefinition lD = this.app.getElmtType(eTTag).sList.get(0);

		for (Elmt e : lElmt) {
			for (ListItemFormat dv : lD.ListItems) {
				DataValue dVTemp = e.getDataValueofElement(dv.Tag);
				// A tag of the form "type::tag::relation" reads the tag from the first element
				// linked through the relation; if nothing is linked, the column is left empty.
				if (dv.Tag.contains("::")) {
					String[] sRelation = dv.Tag.split("::");
					/* ** Relation case, check if there is an item in the relation in use */
					String tag = sRelation[1];
					List<Elmt> lEToDisplay = app
							.getElmtRelation(sRelation[2], e);
					if (lEToDisplay.size() > 0) {
						/* Display the value of the 1st element */
						dVTemp = lEToDisplay.get(0)
								.getDataValueofElement(tag);
					} else if (type != TXT) {
						textToExport += delimiter;
					}
				}
				if(dVTemp != null) {
					if (dVTemp.Type == DataValue.DVReminder && dVTemp.Value != null) {
						String[] value = dVTemp.Value
								.split("\\|");
						// With ";" as delimiter two plain columns "a" and "b" give "a;b;" and then
						// the newline, so every row ends with a trailing delimiter.
						if(type != TXT){
							textToExport += DataValueDateTime.formatDateTime(this.activity, value[0])
								+ delimiter;
						}else{
							textToExport += app.getTranslation(dVTemp.Label) + ": "
								+ DataValueDateTime.formatDateTime(this.activity, value[0])
								+ "\n";
						}
					} else if (dVTemp.Type == DataValue.DVDate) {
						if(type != TXT){
							textToExport += DataValueDateTime.formatDateTime(this.activity, dVTemp.Value)
								+ delimiter;
						}else{	
							textToExport += app.getTranslation(dVTemp.Label) + ": "
								+ DataValueDateTime.formatDateTime(this.activity, dVTemp.Value)
								+ "\n";
						}
					} else if (dVTemp.Type != DataValue.DVPhoto) {
						if(type != TXT){
							textToExport += dVTemp.Value + delimiter;
						}else{						
							textToExport += app.getTranslation(dVTemp.Label) + ": "
								+ dVTemp.Value + "\n";
						}
					} 
					
				}
				
			}
			textToExport += "\n";
		}
		// A "LIST" task builds nothing in the background; its onPostExecute mails
		// exportContainer.html as the message text with the progress dialog shown here.
		if (type == TXT) {			
			/* Use HTMLExport */
			CustomizeDialog cm = new CustomizeDialog(activity,
					app.getTranslation("INT_Loading"),
					app);
			cm.addProgressBar();
			cm.show();
			ExportContainer exportContainer = new ExportContainer();
			exportContainer.html= textToExport;
			
			loadSharedElements lO = new loadSharedElements(cm,exportContainer,"LIST");
			lO.execute();
		}else{
			createFileAndSend(this.app.getElmtType(eTTag),textToExport);
		}
	}
	
	/**
	 * Writes a quoted CSV of the list. The header holds the translated labels of the type's
	 * exportable data values in eT.lDV order, and each row holds the element's exportable
	 * attributes in e.Attributes order. Columns line up only when those two orders match. The
	 * progress dialog advances by one per element.
	 */
	public void generateCSVFile(List<Elmt> lElmt,ElmtType eT,String delimiter, ProgressDialog progressDialog) {
		String myBodyText = "";
		progressDialog.setMax(lElmt.size());
		
		/* Header of CSV file */
		for(DataValue dv: eT.lDV) {
			// A null Exportable counts as exportable, both for the header here and for the values
			// below.
			if(dv.Exportable == null || dv.Exportable){
				myBodyText += "\"";
				myBodyText += app.getTranslation(dv.Label);
				myBodyText += "\"";
				myBodyText += delimiter;
			}
		}
		myBodyText += "\n";
		
		/* Values of CSV file */
		for(Elmt e: lElmt){
			for(DataValue dv: e.Attributes) {
				if(eT.getDataValue(dv.Tag).Exportable == null || eT.getDataValue(dv.Tag).Exportable){
					// Every exported value goes through Calculator, whether or not it has a
					// formula; drop-down values are translated. A value He said "hi" is written as
					// "He said ""hi""".
					dv = Calculator.calculateDVFormula(dv, e, eT, app);
					// Every value is wrapped in double quotes, and quotes inside a value are
					// doubled.
					myBodyText += "\"";
					if(dv.Value != null){
						if(dv.Type == DataValue.DVDrop_Down){
							myBodyText += app.getTranslation(dv.Value).replace("\"", "\"\"");
						}else{
							myBodyText += dv.Value.replace("\"", "\"\"");
						}
					}
					myBodyText += "\"";
					myBodyText += delimiter;
				}
					
			}
			// Each row, like the header, ends with a delimiter and then a newline.
			myBodyText += "\n";
			progressDialog.incrementProgressBy(1);
		}
		
		createFileAndSend(eT,myBodyText);
	}
	
	/* Method to create the file in parameter */
	private void createFileAndSend(ElmtType eT, String myBodyText) {
		/* Create the file*/
		try {
			/* Try to write FILE on the system */
			Date date = new Date();
		    // Names the file "export_" + type label + current time in milliseconds + ".csv". It
		    // writes the text to app-private storage and again under "CamelDroid/<app
		    // name>/Export/" on external storage, then shares the external copy through an
		    // ACTION_SEND chooser. An IOException at any step ends the method before anything is
		    // shared.
		    long timeStamp = date.getTime(); 
			String FILENAME = "export_"+ eT.label+String.valueOf(timeStamp)+".csv";
			
			FileOutputStream fos;
			fos = app.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			fos.write(myBodyText.getBytes());
			fos.close();	
			/* Write on SDCARD if possible */
			String path = "CamelDroid/"
					+this.app.getString(R.string.app_name) + "/Export/";
			
	        File root = new File(Environment.getExternalStorageDirectory(),
	        		path);
	        if (!root.exists())
	        {
	            root.mkdirs();
	        }
	        File exportFile = new File(root, FILENAME);
	        FileWriter writer = new FileWriter(exportFile);
	        writer.append(myBodyText);
	        writer.flush();
	        writer.close();
	        
	        // The shared URI points at the same external path that exportFile was written to.
	        Uri fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),path+FILENAME));
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("*/*");
		    emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
	        /* CALL AND HOPE IT WORKS */
			this.activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (IOException e) {
		}
	}
	/* Method to call the preview in the notebook of the PDF Export defined */
	public void previewPDF(Elmt e){
		// Preview needs the web service, so offline only a toast appears; online the progress
		// dialog stays open until the task ends and can receive the Send button.
		if (app.isOnline()) {
			CustomizeDialog cm = new CustomizeDialog(activity,
					app.getTranslation("INT_Loading"), app);
			cm.addProgressBar();
			cm.show();
			loadSharedElements lO = new loadSharedElements(cm,
					e, "PREVIEWPDF");
			lO.execute();
		} else {
			/* TODO Allow to send with NO Internet, no PDF */
			Toast.makeText(activity, app.getTranslation("INT_No_Internet_Access"),Toast.LENGTH_SHORT).show();
		}	
	}
	
	/* Method to call the preview in the notebook of the PDF Export of the list*/
	public void previewListPDF(FWExport fwExp){
		// Unlike the single-element preview, the list HTML is built here on the calling thread;
		// the task then only converts it, passing no element.
		if (app.isOnline()) {
			CustomizeDialog cm = new CustomizeDialog(activity,app.getTranslation("INT_Loading"), app);
			cm.addProgressBar();
			cm.show();
			ExportContainer textToSend = new ExportContainer();
			
			List<Elmt> lElmt = fwExp.GetListOfElmt(app,activity);
			textToSend.html = exportListToHtml(lElmt,
					fwExp.GetListFormatDefinition(app),fwExp.ElmtType);
			
			loadSharedElements lO = new loadSharedElements(cm,
					textToSend, "PREVIEWLISTPDF");
			lO.execute();
		} else {
			/* TODO Allow to send with NO Internet, no PDF */
			Toast.makeText(activity, app.getTranslation("INT_No_Internet_Access"),Toast.LENGTH_SHORT).show();
		}	
	}

	/* Method to send the email */
	private void sendEmail(String Type, String pathPDF, String textToSend, CustomizeDialog cm, Elmt e){
		// Builds and launches the mail chooser. Type "PDF" attaches the file at pathPDF; other
		// types put textToSend in the body. For a single-element text export, the element's photo
		// values are attached as a stream. Because putExtra replaces the earlier value under the
		// same key, the last photo attribute wins.
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.setType("*/*");
		// company is assigned only in the invoice branch; the invoice check in the PDF case below
		// can only pass when that branch has run, since Type is then "PDF" rather than "LIST".
		Elmt company = null;
		// The company subject and customer recipient are only set for an invoice export in an app
		// whose name contains "Invoices"; a list export, sent or previewed, skips this because e is
		// null there.
		if(app.getString(R.string.app_name).contains("Invoices") && !Type.equals("LIST") && e != null && e.Type.equals("INVOICE")){
				// The company with key "1" gives the subject; the first element linked through
				// HASFORCUSTOMER, if any, supplies the single recipient address.
				company = app.getElmtByIdPkey("1", "COMPANY");
				/* Get the company name to pute in the Subject */
				emailIntent
				.putExtra(android.content.Intent.EXTRA_SUBJECT,  company.getDataValueofElement("NAME").Value);
				
				List<Elmt> lEToDisplay = app.getElmtRelation("HASFORCUSTOMER", e);
				if (lEToDisplay.size() > 0) {
					/* Display the value of the 1st element */
					String[] recipients={ lEToDisplay.get(0).getDataValueofElement("EMAIL").Value};
					emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
				}
				
		}else{
			emailIntent
				.putExtra(android.content.Intent.EXTRA_SUBJECT, app.getString(R.string.app_name_laucher));
			
		}
		if (Type.equals("PDF")) {
			
			
			emailIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + pathPDF)
					);
			if(app.getString(R.string.app_name).contains("Invoices") && e != null && e.Type.equals("INVOICE")){
				emailIntent
					.putExtra(android.content.Intent.EXTRA_TEXT, company.getDataValueofElement("TEXTEMAIL").Value);				
			}else{
				textToSend = "Your export is attached as PDF file. You need a PDF reader to read this file (such as Foxit Reader, Adobe Reader...). \n\n "+ 
						"This has been generated with the Android app: "+ app.getString(R.string.app_name_laucher)+".";
						
					emailIntent
					.putExtra(android.content.Intent.EXTRA_TEXT,  textToSend);
			}
		} else {
			/* TODO GET LAUNCH NAME OF THE APP */
			if(!Type.equals("LIST")){
				for (DataValue dv : e.Attributes) {
					if (dv.Type == DataValue.DVPhoto
							&& dv.Value != null
							&& dv.Value != "") {
						emailIntent.putExtra(Intent.EXTRA_STREAM,
								Uri.parse("file://" + dv.Value));
						
					}
				}
			}

			emailIntent
					.putExtra(android.content.Intent.EXTRA_TEXT, textToSend);
		}
		this.activity
				.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		// cm is null for a text export started without a dialog, so the cancel is guarded.
		if(cm != null){
			cm.cancel();
		}
		
	}
	
	/**
	 * Background task for the send and preview flows; the first constructor takes the element, the
	 * second an already built container. Type "" builds the plain-text export, "PDF" and
	 * "PREVIEWPDF" build the element HTML and convert it, "PREVIEWLISTPDF" converts the given
	 * container, and "LIST" does no work in the background. onPostExecute, which runs on the UI
	 * thread, then either sends or previews the result.
	 */
	public class loadSharedElements extends AsyncTask<String, Integer, Integer> {
		private CustomizeDialog cm;
		private Elmt e;
		private String Type;
		private String pathPDF;
		private ExportContainer textToSend;

		public loadSharedElements(CustomizeDialog m_cm, Elmt m_e, String m_type) {
			this.cm = m_cm;
			this.e = m_e;
			this.Type = m_type;
		}
		
		public loadSharedElements(CustomizeDialog m_cm, ExportContainer m_textToSend, String m_type) {
			this.cm = m_cm;
			this.textToSend = m_textToSend;
			this.Type = m_type;
		}

		/**
		 * Runs off the UI thread, so exportElmtToHtml, its image uploads and the PDF request all
		 * happen here; pathPDF stays null for text and list types. The returned 1 is not used
		 * later.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			/* Use HTMLExport */
			if(this.Type.equals("PREVIEWLISTPDF")){
				WebServiceConnection ws = new WebServiceConnection(activity, null,app);
				
				pathPDF = ws.sendHtmlToPdf(textToSend, null);
			} else if (this.Type.equals("PDF") || this.Type.equals("PREVIEWPDF")) {
				this.textToSend = exportElmtToHtml(this.e);
				/* Send the Html Content to transform into PDF to the wbsv */
				WebServiceConnection ws = new WebServiceConnection(activity,null,app);
				pathPDF = ws.sendHtmlToPdf(textToSend,this.e);
			} else if (!this.Type.equals("LIST")) {
				textToSend = new ExportContainer();
				textToSend.html =exportElmt(this.e);
			}
			return 1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * When the task is not a PDF type, pathPDF is null and the error check is false, because
		 * equals is called on the literal. That way a text export without a dialog never reaches
		 * cm.cancel here.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// A PDF that the web service did not deliver is reported; nothing is sent or shown.
			if ("ERROR_SEND".equals(this.pathPDF) || "ERROR_CONVERT".equals(this.pathPDF)) {
				Toast.makeText(activity, app.getTranslation("INT_Nework_Error"), Toast.LENGTH_SHORT).show();
				this.cm.cancel();
				return;
			}
			
			// Only the two preview types open a viewer; "", "PDF" and "LIST" all go straight to
			// sendEmail with the built text.
			if (!this.Type.equals("PREVIEWPDF") && !this.Type.equals("PREVIEWLISTPDF")) {
				sendEmail(this.Type,this.pathPDF,this.textToSend.html,this.cm,this.e);
			    
			}else{
				// View file
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        // The PDF is opened from its local path returned by the web service; without an
		        // app that can view PDFs, only a toast is shown and the dialog stays open.
		        intent.setDataAndType(Uri.parse("file://" + this.pathPDF),
		                "application/pdf");
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        try {
		            activity.startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		            Toast.makeText(activity, 
		        	         "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
		        }
				// The Send button is added to the progress dialog that is still showing, so the
				// user can mail the previewed PDF without regenerating it.
				Button bSend = this.cm.addButton(app.getTranslation("INT_Send"));
				
			    
				bSend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Setting Type to "PDF" makes sendEmail attach the file at pathPDF; a list
						// preview has no element, so the invoice subject and recipient are
						// skipped.
						Type = "PDF";
						sendEmail(Type,pathPDF,textToSend.html,cm,e);
						cm.cancel();
						
					}
				});
				/* TODO Allow to edit before sending */
				this.cm.addButton(app.getTranslation("INT_Cancel"), "CANCEL");				
			}
				
		}

	}
	
}
