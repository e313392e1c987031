/*
 * Builds the daily sales report. onCreate sums each INVOICE element's computed TOTAL into a
 * TreeMap keyed by its DATE value, so days come out in ascending order. It then shows either a
 * no-result text or a ChartView in a ScrollView. ChartView copies the map into parallel label and
 * value lists plus the largest absolute amount, and sizes and draws one row per day. The bar
 * colour comes from the app field, so onCreate must run before the chart draws.
 */
package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.minelix.structural.Calculator;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sales per day: the tickets' TOTAL summed by their DATE, one horizontal bar per day, oldest first.
 * Tickets without a readable date are left out.
 */
public class ChartActivity extends Activity {

	private FrameWorkApplication app;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FrameWorkApplication) getApplication();
		LinearLayout mainLl = app.gI.getHeader(this, app.getTranslation("INT_Charts"), "Report", null);
		app.gI.getBackground(mainLl);

		ElmtType eT = app.getElmtType("INVOICE");
		TreeMap<Date, Double> sales = new TreeMap<Date, Double>();
		for (Elmt e : app.getAllElmts(eT)) {
			Date day = DataValueDateTime.formatDate(e.getDataValueofElement("DATE").Value);
			if (day == null)
				continue;
			// TOTAL is evaluated as a formula for this element, not read raw, then turned into a
			// number by ToNumeric.
			DataValue dvTotal = Calculator.calculateDVFormula(e.getDataValueofElement("TOTAL"), e, eT, app);
			Double sum = sales.get(day);
			// Tickets with an equal Date key share one entry: the first adds to 0, the later ones
			// to the running sum.
			sales.put(day, (sum == null ? 0 : sum) + DataValue.ToNumeric(dvTotal.Value));
		}

		if (sales.isEmpty()) {
			TextView tv = new TextView(this);
			tv.setText(app.getTranslation("INT_No_Result"));
			tv.setTextColor(Color.BLACK);
			tv.setPadding(10, 10, 10, 10);
			mainLl.addView(tv);
		} else {
			ScrollView sv = new ScrollView(this);
			// Weight 1 gives the scroll area the height left under the header; the chart scrolls
			// when it is taller.
			sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
			sv.addView(new ChartView(this, sales));
			mainLl.addView(sv);
		}
		setContentView(mainLl);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * One row per day: the date, a bar as long as the day's share of the best day, the amount.
	 */
	private class ChartView extends View {
		private List<String> labels = new ArrayList<String>();
		private List<Double> values = new ArrayList<Double>();
		private double max = 0;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int rowHeight;

		public ChartView(Context context, TreeMap<Date, Double> sales) {
			super(context);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			for (Map.Entry<Date, Double> day : sales.entrySet()) {
				labels.add(dateFormat.format(day.getKey()));
				values.add(day.getValue());
				// Taking the absolute amount lets a negative day scale its bar like a positive
				// one.
				max = Math.max(max, Math.abs(day.getValue()));
			}
			paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
			rowHeight = (int) (paint.getTextSize() * 2.5);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// One row per day plus half a row of top margin: a 14 px text gives rowHeight 35, so
			// three days measure 105 + 17 = 122.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rowHeight * values.size() + rowHeight / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			DecimalFormat amountFormat = new DecimalFormat("0.00");
			float labelWidth = paint.measureText("00/00/0000  ");
			// Formatting -max sizes the amount column for the widest value, sign included.
			float amountWidth = paint.measureText(amountFormat.format(-max) + "  ");
			float barSpace = getWidth() - labelWidth - amountWidth;
			for (int i = 0; i < values.size(); i++) {
				float top = rowHeight * i + rowHeight / 2;
				float text = top + (rowHeight / 2 + paint.getTextSize()) / 2;
				// With barSpace 400, max 200 and a value of -50, the bar ends 100 px right of the
				// label column; the max == 0 test stops an all-zero chart from dividing by zero.
				float end = labelWidth + (max == 0 ? 0 : (float) (barSpace * Math.abs(values.get(i)) / max));
				paint.setColor(Color.BLACK);
				canvas.drawText(labels.get(i), 10, text, paint);
				canvas.drawText(amountFormat.format(values.get(i)), end + 10, text, paint);
				// The paint is shared, so it is set to black for the texts first, then to red for
				// a loss or the list header colour for the bar.
				paint.setColor(values.get(i) < 0 ? Color.RED : app.appSettings.ListHeaderColor);
				canvas.drawRect(labelWidth, top, end, top + rowHeight / 2, paint);
			}
		}
	}
}
