/*
 * Responds to a tap on a list row by reading the ElmtType at that position from the adapter and
 * showing a "Select category" dialog with three choices. The choice handler is empty, so picking
 * Attributes, Report or Drop-Down only closes the dialog.
 */
package com.minelix.administration;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.ElmtType;

public class AdminSectionDesignerList extends ListActivity {
	
	private FrameWorkApplication app;
	private AdminSectionDesignerAdapter adapter;
	private int idPositionET;

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	        super.onListItemClick(l, v, position, id);
	        //get elmtype on this position
	        ElmtType eT = (ElmtType) adapter.getItem(position);
	        app.getElmtTypes().indexOf(eT);
	    	final CharSequence[] items = {"Attributes","Report", "Drop-Down"};
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Select category");
			adb.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
				}
			});
			adb.show();
	}
}
