/*
 * Describes one typed field value of an element: a numeric type code taken from the DV constants,
 * the column it maps to, its stored string Value and its display options. Static helpers test and
 * convert strings: integer and float checks, date patterns, and reparsing in the device's date
 * format. getView builds a read-only Android widget for the value and picks an image, a small
 * rating bar or a text view according to Type. The layout-based getView and getSearchView do
 * nothing here, and DataValueDateTime overrides the first. GetValueWithCurrency reads currency
 * settings from the first COMPANY element, and getProviderValue searches the attached provider
 * list.
 */
package com.minelix.structural.datavalue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.Elmt;
import com.minelix.structural.FWContentProviderTag;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.Provider;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class DataValue{
	/**
	 * Type codes stored in Type. getDataTypes lists one column type per code, in this same order.
	 */
	public static int DVShort_Text = 0;					//000
	public static int DVLong_Text=1;					//001
	public static int DVDrop_Down=2;					//002
	public static int DVNumeric=3;						//003
	public static int DVDate=4;							//004
	public static int DVImage=5;						//005
	public static int DVPhoto=6;						//006
	public static int DVInteger=7;						//007
	public static int DVScan=8;							//008
	public static int DVRating_Bar=9;					//009
	public static int DVGoogle_Map=10;					//010
	public static int DVHour=11;						//011
	public static int DVReminder=12;					//012
	public static int DVUrl=13;							//013
	public static int DVFinancial=14;					//014
	public static int DVDrawing=15;						//015
	public static int DVColor=16;						//016
	public static int DVBoolean=17;						//017
	public static int DVPassword=18;						//018
	/**
	 * Holds one of the DV codes above; getView and GetValueWithCurrency choose their formatting
	 * from it.
	 */
	public int Type;
	public String ColumnName;
	/**
	 * Stored content as a string. For reminders it holds date|time|spinner id, and getView treats
	 * empty or the text "null" as no image.
	 */
	public String Value;
	public String Tag;
	public String Label;
	/**
	 * Starts as true when the no-argument constructor is used. DataValueDateTime offers a picker
	 * only when this is true and the application allows report editing.
	 */
	public Boolean AllowOwnData=true;
	public Boolean Exportable;
	/**
	 * Key passed to getDropDown and getDropDownTokens to fetch a list's labels and its stored
	 * tokens.
	 */
	public String DropDown = "";
	public String Formula;
	public Boolean AutoDropDown;
	public Boolean IsStructural;
	public List<FWContentProviderTag> lContentProviderTags;
	public List<Provider> lProviders;
	public Boolean Mandatory=false;
	public String Hint;
	
	public DataValue(){
		
	}
	
	/**
	 * Sets the identifying fields, empties DropDown and Formula, and sets AutoDropDown and
	 * Mandatory to false. Value, Exportable, IsStructural, Hint and both lists stay null.
	 */
	public DataValue(String Tag,String ColumnName,String Label,int Type,Boolean AllowOwnData){
		this.Tag=Tag;
		this.ColumnName=ColumnName;
		this.Label=Label;
		this.Type=Type;
		this.AllowOwnData=AllowOwnData;
		this.DropDown = "";
		this.Formula = "";
		this.AutoDropDown = false;
		this.Mandatory=false;
	}
	
	/**
	 * True only when parseInt accepts s. So "12" passes, while "12.5", an empty string or a number
	 * beyond int range fails.
	 */
	public static boolean isInteger(String s) {
        boolean isValidInteger = false;
        try
        {
           Integer.parseInt(s);

           // s is a valid integer

           isValidInteger = true;
        }
        catch (NumberFormatException ex)
        {
           // s is not an integer
        }

        return isValidInteger;
  }
	
	/**
	 * Rejects null itself and then accepts anything Float.parseFloat accepts, such as "3.5", "-2"
	 * or "1e3".
	 */
	public static boolean isNumeric(String s){
		boolean isValidNumber = false;
        if( s!=null){
        	try
        	{
        		Float.parseFloat(s);

           // s is a valid number

           isValidNumber = true;
        	}
           catch (NumberFormatException ex)
        	{
           // s is not a number
        	}
        }
        return isValidNumber;	
	}
	
	/**
	 * Anything isNumeric rejects gives 0, so "abc" and null both return 0.0. Accepted strings are
	 * parsed again as double rather than float.
	 */
	public static double ToNumeric(String s){
		double f = 0;
		if(isNumeric(s)){
			 f = Double.parseDouble(s);
			
		}
		return f;
	}

	/**
	 * Indexed by type code: 19 entries for codes 0 to 18. Every entry is text except index 7,
	 * which is integer for DVInteger.
	 */
	public static String[] getDataTypes(){
		String[] dataType = {"text","text","text","text","text","text","text","integer",
				"text","text","text","text","text","text","text","text","text","text",
				"text"};
		return dataType;
	}
	/**
	 * Only financial values get a currency. The symbol is the CURRENCY value of the first COMPANY
	 * element, with € used when that is null, empty or the text "null". When CURRENCYDISPLAY
	 * parses as true the symbol goes first ("€ 12.50"); otherwise it goes after ("12.50 €").
	 * Without any COMPANY element, € is appended.
	 */
	public String GetValueWithCurrency(FrameWorkApplication m_app) {
		if(Type==DVFinancial){
			String currency = "€";
			if(m_app.getElmtType("COMPANY").currentElmts.size()!=0){
				Elmt eE = m_app.getElmtType("COMPANY").currentElmts.get(0);
				currency =  eE.getDataValueofElement("CURRENCY").Value;
				if(currency==null || currency.equals("")|| currency.equals("null")){
					currency = "€";
				}
				if(eE.getDataValueofElement("CURRENCYDISPLAY")!=null && Boolean.parseBoolean(eE.getDataValueofElement("CURRENCYDISPLAY").Value)){
					return currency + " " + Value;
				}
				else{
					return Value + " " + currency;
				}
			}else{
				return Value + " €";
			}
		}else{
			return Value;
		}		
	}
	
	// Accepts day-month-year (with '-' or '.') or year-month-day, optionally followed by a time
	public static boolean isDate(CharSequence date) throws ParseException {
		// The trailing ? makes the time optional, so both dd-MM-yyyy and yyyy-MM-dd HH:mm:ss
		// shapes match. Hours run 0 to 23 with an optional leading zero.
		String time = "(\\s(([01]?\\d)|(2[0123]))[:](([012345]\\d)|(60))[:](([012345]\\d)|(60)))?";
		// The day may be one digit, but the month must be two digits, so a single-digit month
		// fails both patterns.
		String day = "(([12]\\d)|(3[01])|(0?[1-9]))";
		String month = "((1[012])|(0\\d))";
		String year = "\\d{4}";
		ArrayList<Pattern> patterns = new ArrayList<Pattern>();
		patterns.add(Pattern.compile(day + "[-.]" + month + "[-.]" + year + time));
		patterns.add(Pattern.compile(year + "-" + month + "-" + day + time));
		// matches() needs the whole string to fit, so any text after the optional time rejects the
		// input.
		for(Pattern p:patterns){
			if(p.matcher(date).matches()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Parses value with the device's short date format and formats it back, which normalises it.
	 * Text that doesn't parse in that format gives null.
	 */
	public static String parseDate(String value, Context ctx){
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
		String result = null;
		try {
			Date d = dateFormat.parse(value);
			result = dateFormat.format(d);
		} catch (ParseException e) {}
		return result;
	}
	
	public void getSearchView(Context m_context,FrameWorkApplication m_app,Elmt e,LinearLayout layoutItem,ItemFormat iF){
		
	}

	/**
	 * Empty here. DataValueDateTime overrides this signature to add a label and date controls to
	 * layoutItem.
	 */
	public void getView(Context m_context,FrameWorkApplication m_app,Elmt e,LinearLayout layoutItem,ItemFormat iF){
		
	}

	/**
	 * Builds a standalone widget without adding it to any layout. Images, photos and drawings
	 * become an ImageView, ratings a non-clickable five-star bar, and every other type a black
	 * TextView whose text depends on Type.
	 */
	public View getView(Context m_context,FrameWorkApplication m_app,Elmt e) {
		View v = null;
		if(this.Type==DVImage || this.Type==DVPhoto || this.Type==DVDrawing ){
			Bitmap bm=null;
			ImageView bImage = new ImageView(m_context);
			bImage.setAdjustViewBounds(true);
			bImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1));
			bImage.setScaleType(ImageView.ScaleType.CENTER);
			bImage.setPadding(0,0,40,0);
			// An empty or "null" Value shows the generic bitmap for the element's type, passed
			// through ShrinkBitmap at 80 by 80.
			if(Value==null || Value.equals("") || Value.equals("null")){
				bm = m_app.gI.ShrinkBitmap(m_app.gI.getGenericBitmapForList(e.Type),80,80);	
			}
			else{
				// If no online bitmap is available, the generic bitmap is used and Value is
				// kept.
				if(m_app.gI.getOnlineBitmap(this,e,bImage) != null){
					bm = m_app.gI.getOnlineBitmap(this,e, bImage);
				}else{
					bm = m_app.gI.ShrinkBitmap(m_app.gI.getGenericBitmapForList(e.Type),80,80);
				}
			}
			if(bm!=null){
				// Centres the bitmap in an 80-pixel box and replaces the earlier right padding.
				// For example, a bitmap 60 wide and 40 high gets 10 px left and right and 20 px
				// top and bottom.
				int paddingV = (80 - bm.getHeight()) / 2;
				int paddinbH = (80 - bm.getWidth()) / 2;
				bImage.setPadding(paddinbH,paddingV,paddinbH,paddingV);
			}
			bImage.setImageBitmap(bm);
			v=bImage;
		}else if(this.Type==DVRating_Bar ){
			RatingBar ratingSmall = new RatingBar(m_context,null,android.R.attr.ratingBarStyleSmall);
			v=ratingSmall;
			ratingSmall.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT,1));
			ratingSmall.setNumStars(5);
	        ratingSmall.setClickable(false);
	        // A null or non-numeric Value leaves the bar at its default rating.
	        if(isNumeric(Value)){
	        	ratingSmall.setRating(Float.parseFloat(Value));
	        }
	        ratingSmall.setPadding(0,10,0,0);
			
		}else {
			TextView tv = new TextView(m_context);
			tv.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.FILL_PARENT,1));
			tv.setTextColor(Color.BLACK);
			// Only the date part of date|time|id is shown, formatted as a locale date.
			if(this.Type==DVReminder && this.Value!=null){
				String result[] = this.Value.split("\\|");
				if(result.length > 0){
					tv.setText(DataValueDateTime.formatDateTime(m_context, result[0]));
				}
			}else if(this.Type==DVDate){
				tv.setText(DataValueDateTime.formatDateTime(m_context, this.Value));
			}else if(this.Type==DVDrop_Down){
				String[] array_spinner_dd=m_app.getDropDown(this.DropDown);
				tv.setTextColor(Color.BLACK);
				// The stored token is shown as the label at its index; an unknown value leaves the
				// text empty.
				List<String> ddTokens=m_app.getDropDownTokens(this.DropDown);
				if(ddTokens!=null && ddTokens.contains(Value)){
					tv.setText(array_spinner_dd[ddTokens.indexOf(Value)]);
				}
			}else{
				tv.setText(this.Value);
			}
			v=tv;
		}
		
			
		return v;
	}
	
	
	/**
	 * Returns the value of the first provider whose Tag matches and whose Value isn't null, so
	 * with duplicate tags the earliest non-null one wins. A null list, no match, or only null
	 * values give an empty string.
	 */
	public String getProviderValue(String ProviderTag) {
		if (this.lProviders!=null){
			for(Provider pp:this.lProviders){
				if(pp.Tag.equals(ProviderTag)){
					if(pp.Value != null)
						return pp.Value;
				}
			}
		}
		else
		{
			return "";
		}
		return "";
	}
	
	
	
	


}
