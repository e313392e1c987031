package com.minelix.structural;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ColorPickerAdapter extends BaseAdapter {
	public ColorPickerAdapter(Context ctx) { }
	public int getCount() { return 0; }
	public Object getItem(int p) { return 0; }
	public long getItemId(int p) { return p; }
	public View getView(int p, View v, ViewGroup g) { return null; }
}
