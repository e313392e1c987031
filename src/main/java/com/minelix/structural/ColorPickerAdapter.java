package com.minelix.structural;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour grid's cells: a row of greys, then twelve hues at three brightnesses. Each item is
 * the colour as an Integer (ARGB), so String.valueOf(item) parses back with Integer.parseInt.
 */
public class ColorPickerAdapter extends BaseAdapter {
	private Context context;
	private List<Integer> colorList = new ArrayList<Integer>();

	public ColorPickerAdapter(Context ctx) {
		context = ctx;
		// Six greys from white (value 1) to black (value 0) in steps of 0.2.
		for (int i = 0; i < 6; i++)
			colorList.add(Color.HSVToColor(new float[] { 0, 0, 1 - i / 5f }));
		// Hues 0 to 330 in steps of 30 at full saturation, one row of twelve per value: 36 cells,
		// 42 with the greys.
		for (float value : new float[] { 1, 0.75f, 0.5f })
			for (int hue = 0; hue < 360; hue += 30)
				colorList.add(Color.HSVToColor(new float[] { hue, 1, value }));
	}

	public int getCount() {
		return colorList.size();
	}

	public Object getItem(int p) {
		return colorList.get(p);
	}

	public long getItemId(int p) {
		// The list never changes, so the position serves as the id.
		return p;
	}

	public View getView(int p, View v, ViewGroup g) {
		if (v == null)
			v = new View(context) {
				// as tall as the column is wide
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					super.onMeasure(widthMeasureSpec, widthMeasureSpec);
				}
			};
		// A recycled cell only needs its new colour.
		v.setBackgroundColor(colorList.get(p));
		return v;
	}
}
