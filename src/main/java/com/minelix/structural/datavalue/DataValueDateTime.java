/*
 * Date, hour and reminder field value that lays itself out in a row: a translated label, a
 * formatted text view and, when editable, a calendar button. getView and getSearchView store the
 * context and application in fields before calling displayDataValueLayout; the dialogs and
 * listeners read these later, so one of those two methods must run first. The button opens a date
 * or time picker that writes into the text view held in datePickerInput. For reminders it opens a
 * dialog whose Save stores date|time|choice in the element, saves the element and switches its
 * alarm on or off. Static helpers convert between the ISO form yyyy-MM-dd HH:mm:ss and the
 * device's date format.
 */
package com.minelix.structural.datavalue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.minelix.alarmmanager.AlarmReminder;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.Elmt;
import com.minelix.structural.ItemFormat;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataValueDateTime extends
		DataValue {

	public DataValueDateTime(){
		super();
	}
	public DataValueDateTime(String tag, String columnName, String label,
			String type, Boolean allowOwnData){
		super();
	}

	/**
	 * Adds the label, then the value controls, to layoutItem. The controls are editable only when
	 * AllowOwnData is true and the application has report editing on; in that case the label is
	 * centred vertically instead of using iF's gravity.
	 */
	@Override
	public void getView(Context m_context,FrameWorkApplication m_app,Elmt e,LinearLayout layoutItem,ItemFormat iF){
		context = m_context;
		app =m_app;
		TextView tvitemLabel = new TextView(context);
		tvitemLabel.setText(app.getTranslation(Label) + ": ");
		tvitemLabel.setTextColor(Color.BLACK);
		tvitemLabel.setGravity(iF.Gravity);
		tvitemLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,iF.LabelWidth));
		layoutItem.addView(tvitemLabel);
		boolean edit = false;
		if(AllowOwnData && app.reportEditability){
			edit = true;
			tvitemLabel.setGravity(Gravity.CENTER_VERTICAL);
		}
		displayDataValueLayout( e, layoutItem, iF, edit, false);
	}
	
	/**
	 * Search mode is always editable and uses a fresh ItemFormat with ValueWidth 1. It returns the
	 * text view that the picker fills.
	 */
	public TextView getSearchView(Activity m_context,FrameWorkApplication m_app,Elmt e,LinearLayout layoutItem,ItemFormat iF){
		context = m_context;
		app =m_app;
		ItemFormat iF1 = new ItemFormat(); 
		iF1.ValueWidth = 1;
		return displayDataValueLayout( e, layoutItem,iF1, true, true);
	}
	
	/**
	 * Creates the value text view, tagged with this value's Tag so the Save handler can find the
	 * data value again. It fills the text according to Type, then either puts the text view in a
	 * row with a calendar button or adds it directly. Either way it returns the text view.
	 */
	private TextView displayDataValueLayout(final Elmt e,LinearLayout layoutItem,ItemFormat iF, boolean edit,final boolean search){
		final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		final DateFormat timeFormat =android.text.format.DateFormat.getTimeFormat(context);
		final TextView bDate = new TextView(context);
		bDate.setTextColor(Color.BLACK);
		bDate.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
		bDate.setTag(Tag);
		bDate.setGravity(iF.Gravity);
		
		// An hour is reparsed in the locale time format and left blank if it doesn't parse. A
		// reminder shows only its date part.
		if(Value!=null && !Value.equals("")){
			if(Type==DataValue.DVDate){
				bDate.setText(formatDateTime(context, Value));
			}else if(Type==DataValue.DVHour){
				Date d;
				try {
					d = timeFormat.parse(Value);
					bDate.setText(timeFormat.format(d));
				} catch (ParseException e1) {}	
			}else if(Type==DataValue.DVReminder){
				String result[] = Value.split("\\|");
				bDate.setText(formatDateTime(context, result[0]));
			}
		}
		
		if(edit){
			final LinearLayout llcalendarPicker = new LinearLayout(context);
			llcalendarPicker.setGravity(Gravity.CENTER_VERTICAL);
			llcalendarPicker.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,iF.ValueWidth));
			
			llcalendarPicker.addView(bDate);
			final ImageButton calendarPicker= new ImageButton(context);
			llcalendarPicker.addView(calendarPicker);
			Bitmap bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_calendar);
			bitmap = app.gI.ShrinkBitmap(bitmap,30,30);
			calendarPicker.setImageBitmap(bitmap);
			calendarPicker.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,4));
			
			layoutItem.addView(llcalendarPicker);
			calendarPicker.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The date and time listeners are shared fields, so each click first points
					// them at this row's text view.
					datePickerInput = bDate;
					// Search mode opens the date picker whatever the type.
					if (Type == DVDate || search) {
						onCreateDialog(DIALOG_DATE_PICKER).show();
					} else
					if(Type == DVHour) {
						onCreateDialog(DIALOG_TIME_PICKER).show();
					}else
					if(Type == DVReminder) {
						
						//The value of Hour is : "datetime|hour|SpinnerID"
						//val[0] = Date
						//val[1] = hour
						//val[2] = Spinner ID
						final String result[] = (Value == null ? "" : Value).split("\\|");
						final CustomizeDialog cdReminder = new CustomizeDialog(context,app.getTranslation("INT_Reminder"),app);
						//Show date picker
						final LinearLayout lldp = new LinearLayout(context);
						lldp.setOrientation(LinearLayout.VERTICAL);
						final DatePicker dp = new DatePicker(context);
						lldp.addView(dp);
						cdReminder.addLinearLayout(lldp);		
						// The stored ISO date is turned into the locale format and parsed back to
						// preset the picker. Any failure leaves the picker at its initial date.
						if(!result[0].equals("")){
							Calendar dateCalendar = Calendar.getInstance(Locale.getDefault());
							try {
								dateCalendar.setTime(dateFormat.parse(formatDateTime(context, result[0])));
								dp.updateDate(dateCalendar.get(Calendar.YEAR),dateCalendar.get(Calendar.MONTH),dateCalendar.get(Calendar.DAY_OF_MONTH));							            
							} catch (Exception ex) {}
						}
						//Show hour Picker
						final TimePicker tp = new TimePicker(context);
						String timeS = Settings.System.getString(app.getContentResolver(),
								Settings.System.TIME_12_24);
						// An unset setting or "12" gives a 12-hour picker; any other value gives a
						// 24-hour one.
						boolean is24h = timeS == null || timeS.equals("12") ? false : true;
						tp.setIs24HourView(is24h);
						lldp.addView(tp);
						// Presets the picker from the stored time part when there is one, and
						// otherwise sets it to 12:00.
						if(result.length>1 && !result[1].equals("")){
							Calendar dateCalendar = Calendar.getInstance(Locale.getDefault());
							try {
								dateCalendar.setTime(app.gI.getTime(result[1]));
								tp.setCurrentHour(dateCalendar.get(Calendar.HOUR_OF_DAY));
								tp.setCurrentMinute(dateCalendar.get(Calendar.MINUTE));
							    } catch (Exception ex) {
						}}else{tp.setCurrentHour(12);tp.setCurrentMinute(0);}
						//Display Spinner Dialog, which contain  Spinner reminder and button OK
						List<String> ls=new ArrayList<String>();
						ls.add(app.getTranslation("Remind_None"));
						ls.add(app.getTranslation("Remind_0"));
						String selectedItem = null;
						if(result.length>2 && ! result[2].equals("")){
							selectedItem = result[2];	
						}
					    cdReminder.addTextView(app.getTranslation("INT_Set_Reminder"));
						final Spinner sReminder = cdReminder.addSpinner(ls,selectedItem);
						Button save =cdReminder.addButton(app.getTranslation("INT_Save"));
						save.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
		
									//Save data in element
									try {
										// Starts from the current moment and overwrites the date,
										// hour and minute. Seconds are not set, so the stored ss
										// part keeps the current seconds.
										Calendar selectedDate = Calendar.getInstance(Locale.getDefault());
										selectedDate.set(Calendar.YEAR, dp.getYear());
										selectedDate.set(Calendar.MONTH,dp.getMonth());
										selectedDate.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
										selectedDate.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
										selectedDate.set(Calendar.MINUTE, tp.getCurrentMinute());
										SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String resultiso8601 = iso8601Format.format(selectedDate.getTime());
										bDate.setText(formatDateTime(context, resultiso8601));

										// The stored form is ISO date-time, then the locale time,
										// then the spinner id, for example yyyy-MM-dd
										// HH:mm:ss|<time>|1.
										String result = resultiso8601;
										result +="|" + timeFormat.format(selectedDate.getTime());
										result +="|" + sReminder.getSelectedItemId() ;
										e.getDataValueofElement(bDate.getTag().toString()).Value = result;
										// A nonzero id activates an alarm for the chosen moment.
										// When the context's class name contains ReportTab, that
										// tab's SaveElement runs before the element is saved. Id 0
										// saves the element and deactivates its alarm.
										if(sReminder.getSelectedItemId()>0){
											//Activate ALarm
											if(context.getClass().toString().contains(".ReportTab")) {
												((ReportTab)context).SaveElement(false,false);
											}
												app.saveElmt(e,"ID",true);
												AlarmReminder ar = new AlarmReminder(context,resultiso8601,app,e);
												ar.activateAlarm();
										}else{
											//Desactivate ALarm
											app.saveElmt(e,"ID",true);
											AlarmReminder ar = new AlarmReminder(context,resultiso8601,app,e);
											ar.desactivateAlarm();
										}
								        cdReminder.cancel();
									} catch (Exception ex) {cdReminder.cancel();}
									
									
							}});
						cdReminder.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
						cdReminder.show();
					}
				}
			});
		}
		else
		{
			// Read-only: the text view goes straight into the row, with no button.
			layoutItem.addView(bDate);
		}
		
		TextView tv = new TextView(context);
		tv.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.FILL_PARENT,1));
		tv.setTextColor(Color.BLACK);
		tv.setText(this.Value);
		
		return bDate;
	}
	
	
	/**
	 * Set by getView or getSearchView and read later by the dialogs and listeners; it stays null
	 * until one of those methods runs.
	 */
	private Context context;
	/**
	 * Writes the picked date, in the locale date format, into the text view that datePickerInput
	 * last pointed at.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
        	Calendar selectedDate = Calendar.getInstance();
    		selectedDate.set(Calendar.YEAR, year);
    		selectedDate.set(Calendar.MONTH,monthOfYear);
    		selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            datePickerInput.setText(dateFormat.format(selectedDate.getTime()));
        }
    };
    /**
     * Writes the picked hour and minute, in the locale time format, into the text view held in
     * datePickerInput.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    		Calendar selectedDate = Calendar.getInstance();
    		selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
    		selectedDate.set(Calendar.MINUTE, minute);
    		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
            datePickerInput.setText(dateFormat.format(selectedDate.getTime()));
        }
    };
    private static final int DIALOG_DATE_PICKER = 0;
	protected static final int DIALOG_TIME_PICKER = 1;
	private DialogInterface.OnClickListener datePickerListener= new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
        	app.ac.showDialog(0);
        }
    };
	private FrameWorkApplication app;
	private TextView datePickerInput;
    /**
     * Both pickers start at the current moment, not the stored value, and the time picker is never
     * in 24-hour mode. An unknown id returns null.
     */
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_DATE_PICKER :
            Calendar c = Calendar.getInstance();
            return new DatePickerDialog(context, dateSetListener,c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        case DIALOG_TIME_PICKER:
            Calendar cTime = Calendar.getInstance();
        	return new TimePickerDialog(context, timeSetListener,cTime.get(Calendar.HOUR_OF_DAY),cTime.get(Calendar.MINUTE), false);
        }
        return null;
    }

	/**
	 * Converts a locale date into ISO form. The locale date format carries no time, so the result
	 * ends in 00:00:00. Unparseable input gives an empty string.
	 */
	public static String formatDateTimeToSql( Context context,String timeToFormat) {
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date="";
			Date d;
			try {
				d = dateFormat.parse(timeToFormat);
				date = iso8601Format.format(d);
			} catch (ParseException e) {
			}
			return date;
		}
    /**
     * ISO input is shown in the locale date format with the time dropped; null gives an empty
     * string.
     */
    public static String formatDateTime(Context context, String timeToFormat) {
    	if(timeToFormat==null){
    		return "";
    	}else{
    		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
    		SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		String date="";
    		Date d;
    		try {
    			d = iso8601Format.parse(timeToFormat);
    			date = dateFormat.format(d);
    		} catch (ParseException e) {
    			
    			
    		}
    		//Fall back to the locale date format
    		if(date.equals("") && !timeToFormat.equals("")){
    			try {
        			d = dateFormat.parse(timeToFormat);
        			date = dateFormat.format(d);
        		} catch (ParseException e) {}
    		}
    		return date;
    	}
    }
	
	/**
	 * parse reads only as much of the string as the pattern needs, so "yyyy-MM-dd HH:mm:ss" input
	 * gives that day at midnight. Null or unparseable input gives null.
	 */
	public static Date formatDate(String timeToFormat) {
		if(timeToFormat==null){
			return null;
		}else{
			SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd");
			Date date=null;
			try {
				date = iso8601Format.parse(timeToFormat);
			} catch (ParseException e) {}
			return date;
		}
	}
	
	/**
	 * Returns the date part only when splitting on '|' yields at least two parts. A bare date
	 * without a separator gives an empty string, and so does null.
	 */
	public static String GetDateofReminder(String value) {
		if(value!=null){
			String result[] = value.split("\\|");
			if(result.length > 1){
				return result[0];
			}else{return "";}
		}else{return "";}
	}
	
	public static Calendar DateToCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
	/**
	 * Produces the same ISO form that reminder values store as their first part.
	 */
	public static String CalendarToString(Calendar selectedDate) {
		SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return iso8601Format.format(selectedDate.getTime());

	}
	/**
	 * month is zero-based like Calendar.MONTH, so 0 gives the default locale's short name for the
	 * first month.
	 */
	public static String GetStringMonth(int month) {
		DateFormatSymbols dfs = new DateFormatSymbols();
		return dfs.getShortMonths()[month];
	}
	
}
