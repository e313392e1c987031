/*
 * Lists the application's relation definitions and lets an admin create, edit or delete them. A
 * row tap sets edit mode and puts that relation in the shared field r. The options menu sets
 * create mode with a new Relation. Both then open displayRelationDialog, which fills its inputs
 * from r and writes them back into r on Save. Delete and Save persist through the application
 * object, then start a fresh copy of this activity and finish the current one, so the list is
 * rebuilt from stored data rather than updated in place.
 */
package com.minelix.administration;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.ElmtType;
import com.minelix.structural.Relation;
import com.minelix.structural.datavalue.DataValue;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class AdminRelationList extends ListActivity {

	private FrameWorkApplication app;
	private AdminRelationAdapter adapter;
	private int eTid;
    /**
     * Holds UPDATE or CREATE. It is set just before the dialog opens, and the Save handler reads
     * it to choose between a tag check plus create, or a plain save.
     */
    private int type;
    /**
     * The relation the dialog is filled from and that Save writes into. An item click takes it
     * from app.getRelations() by position; the menu creates a new one.
     */
    private Relation r;
    private static final int ADD_ELMT=0;
    private static final int UPDATE=1;
    private static final int CREATE=2;
	private LinearLayout mainLL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (FrameWorkApplication) getApplication();
		// The adapter gets this list, while the click handlers below look relations up by position
		// in app.getRelations(). A row position and a list index must therefore refer to the same
		// relation.
		List<Relation> lR=app.getRelations();

		setContentView(app.gI.getHeader(this, "Admin: Relation", "List", null));

		// Create and populate a list
		adapter = new AdminRelationAdapter(lR, app.getBaseContext());
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In edit mode the stored tag is kept, because Save reads the tag field only when
				// type is CREATE.
				type=UPDATE;
				r = app.getRelations().get(position);
				displayRelationDialog();
			}	});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(final AdapterView<?> av, View v,	final int pos, long id) { 
				// There is a single Delete entry, labelled through the app's translation lookup,
				// so item 0 is the only choice the listener handles.
				final CharSequence[] items = {app.getTranslation("INT_Delete")};
				AlertDialog.Builder adb = new AlertDialog.Builder(AdminRelationList.this);
				adb.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if(item==0)
						{
							r = app.getRelations().get(pos);
							// Deletion happens at once with no confirmation step. The activity is
							// then restarted so the removed row disappears from the list.
							app.deleteRelationDefinition(r);
							Intent intent = new Intent(AdminRelationList.this, AdminRelationList.class);
							startActivity(intent);		
							finish();
						}
					}
				});
				adb.show();
				// Returning true consumes the long press, so the normal item click does not also
				// open the edit dialog.
				return true;
			}	});
	}

	@Override 
	protected void onStart() { 
	    super.onStart(); 
	     //Anayltics event
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override 
	protected void onStop() { 
	    super.onStop(); 
	  //Analytics event
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// onOptionsItemSelected matches on the id ADD_ELMT. Returning true lets the menu be shown.
		menu.add(0, ADD_ELMT, 0, "Add Item").setIcon(android.R.drawable.ic_menu_add);  
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case ADD_ELMT:
			type=CREATE;
			r=new Relation();
			displayRelationDialog();
			return true;
		 
		}
		return false;    
	}
	
	/**
	 * Builds the edit form from the current r and type. Rows are added in this order: tag, label,
	 * relation type, source type, source column, source checkbox, target type, target column,
	 * target checkbox, Save, Cancel. A column row appears only when r already names that side's
	 * type, and its choices are that type's data value tags.
	 */
	private void displayRelationDialog()
	{
		CustomizeDialog adb = new CustomizeDialog(this, "Relation", app);
		final EditText etTag = adb.addEditText("Tag", r.Tag, 4);
		final EditText etLabel = adb.addEditText("Label", r.Name, 4);

		LinearLayout lLType = new LinearLayout(AdminRelationList.this);
        TextView tvType = new TextView(AdminRelationList.this);
 		tvType.setHeight(60);
		tvType.setText("Relation Type");
	    tvType.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));
	    lLType.addView(tvType);

		final Spinner sType = new Spinner(AdminRelationList.this);
		sType.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));
		// Spinner positions double as relation type codes: position 0 is "1-n" and position 1 is
		// "n-m". setSelection(r.Type) shows the stored code, and Save writes the chosen position
		// back to r.Type.
		String array_spinner_type[] = new String[2];
		array_spinner_type[0]="1-n";
		array_spinner_type[1]="n-m";
		ArrayAdapter<String> adapterddType = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,array_spinner_type);
		adapterddType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sType.setAdapter(adapterddType);
		sType.setOnItemSelectedListener(new MyOnItemSelectedListener());
		sType.setSelection(r.Type);
		lLType.addView(sType);
		adb.addLinearLayout(lLType);

        //---------------------------------------------------------------------
        LinearLayout lL4 = new LinearLayout(AdminRelationList.this);
        
        TextView tvSourceElementType = new TextView(AdminRelationList.this);
 		tvSourceElementType.setHeight(60);
		tvSourceElementType.setText("Source Entity Type");
	    tvSourceElementType.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));

	    lL4.addView(tvSourceElementType);
		
		Spinner sSourceElementType = new Spinner(AdminRelationList.this);
		sSourceElementType.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));
		
		List<ElmtType> lET = app.getElmtTypes();
		// Labels are copied in list order, so spinner position i stands for lET.get(i). Save
		// relies on this to turn a position back into a type tag.
		String array_spinner_et[]=new String[lET.size()];
		for(int i = 0; i<lET.size(); i++){
			array_spinner_et[i]=lET.get(i).label;
		}
		if(array_spinner_et!=null)
		{
			ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,array_spinner_et);
			adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sSourceElementType.setAdapter(adapterdd);
			sSourceElementType.setOnItemSelectedListener(new MyOnItemSelectedListener());
		}

		// Preselects the stored source type. indexOf yields -1 when the looked-up type is not an
		// element of lET.
		sSourceElementType.setSelection(lET.indexOf(app.getElmtType(r.ElmtTypeTagSource)));
		
		lL4.addView(sSourceElementType);
		adb.addLinearLayout(lL4);

        //---------------------------------------------------------------------
        LinearLayout lL4b = new LinearLayout(AdminRelationList.this);
        
		Spinner sSourceColumn = new Spinner(AdminRelationList.this);
		List<DataValue> lDv;
		String array_spinner_dv[];
		// Without a stored source type there are no columns to list, so this row is left out of
		// the dialog entirely.
		if(!r.ElmtTypeTagSource.equals(""))
		{
			sSourceColumn.setLayoutParams(new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT, 
	                LinearLayout.LayoutParams.WRAP_CONTENT,
	                1));
			
			lDv = app.getElmtType(r.ElmtTypeTagSource).lDV;
			array_spinner_dv=new String[lDv.size()];
			for(int i = 0; i<lDv.size(); i++){
				array_spinner_dv[i]=lDv.get(i).Tag;
			}
			if(array_spinner_et!=null)
			{
				ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,array_spinner_dv);
				adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sSourceColumn.setAdapter(adapterdd);
				sSourceColumn.setOnItemSelectedListener(new MyOnItemSelectedListener());
			}

			// Preselects the stored column by finding its DataValue in lDV. For example, a stored
			// column matching the third data value selects position 2.
			sSourceColumn.setSelection(lDv.indexOf(app.getElmtType(r.ElmtTypeTagSource).getDataValue(r.ColumnSource)));
			
			lL4b.addView(sSourceColumn);
			adb.addLinearLayout(lL4b);
		}
        //---------------------------------------------------------------------
		final CheckBox cbCopyDeleteSource = adb.addCheckBox(r.InheritCopyDeleteFromSource, "Inherit Copy/Delete");
        
        
        LinearLayout lL5 = new LinearLayout(AdminRelationList.this);
        
        TextView tvTargetElementType = new TextView(AdminRelationList.this);
 		tvTargetElementType.setHeight(60);
		tvTargetElementType.setText("Target Entity Type");
	    tvTargetElementType.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));

	    lL5.addView(tvTargetElementType);
		
		Spinner sTargetElementType = new Spinner(AdminRelationList.this);
		sTargetElementType.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));
		if(array_spinner_et!=null)
		{
			ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,array_spinner_et);
			adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sTargetElementType.setAdapter(adapterdd);
			sTargetElementType.setOnItemSelectedListener(new MyOnItemSelectedListener());
		}

		// Reuses array_spinner_et, so the target spinner offers the same types in the same order
		// as the source spinner.
		sTargetElementType.setSelection(lET.indexOf(app.getElmtType(r.ElmtTypeTagTarget)));
		
		lL5.addView(sTargetElementType);
		adb.addLinearLayout(lL5);

        //---------------------------------------------------------------------
        LinearLayout lL5b = new LinearLayout(AdminRelationList.this);
        
		Spinner sTargetColumn = new Spinner(AdminRelationList.this);
		// Same rule as the source column: the row is shown only when a target type is already
		// stored.
		if(!r.ElmtTypeTagTarget.equals(""))
		{
			sTargetColumn.setLayoutParams(new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT, 
	                LinearLayout.LayoutParams.WRAP_CONTENT,
	                1));
			
			lDv = app.getElmtType(r.ElmtTypeTagTarget).lDV;
			array_spinner_dv=new String[lDv.size()];
			for(int i = 0; i<lDv.size(); i++){
				array_spinner_dv[i]=lDv.get(i).Tag;
			}
			if(array_spinner_et!=null)
			{
				ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,array_spinner_dv);
				adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sTargetColumn.setAdapter(adapterdd);
				sTargetColumn.setOnItemSelectedListener(new MyOnItemSelectedListener());
			}

			sTargetColumn.setSelection(lDv.indexOf(app.getElmtType(r.ElmtTypeTagTarget).getDataValue(r.ColumnTarget)));
			
			lL5b.addView(sTargetColumn);
			adb.addLinearLayout(lL5b);
		}
        //---------------------------------------------------------------------
		final CheckBox cbCopyDeleteTarget = adb.addCheckBox(r.InheritCopyDeleteFromTarget, "Inherit Copy/Delete");
		
		// Save copies every input back into r in place, then persists the relation and restarts
		// the list.
		final Button bSave = adb.addButton("Save");
		bSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(type==CREATE)
				{
					//CHeck if tag exist
					String newTag=etTag.getText().toString().toUpperCase().replace(" ","");
					for(Relation r:app.getRelations())
					{
						if(r.Tag.equals(newTag) || newTag.equals(""))
						{
							Toast.makeText(app.getApplicationContext(), "This Tag already exist!", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					r.Tag=newTag;
				}

				// Both checkbox states are written every time, so unchecking clears a flag that
				// was set earlier.
				if(cbCopyDeleteSource.isChecked())
				{
					r.InheritCopyDeleteFromSource=true;
				}
				else
				{
					r.InheritCopyDeleteFromSource=false;
				}

				if(cbCopyDeleteTarget.isChecked())
				{
					r.InheritCopyDeleteFromTarget=true;
				}
				else
				{
					r.InheritCopyDeleteFromTarget=false;
				}

				r.Name=etLabel.getText().toString();
				r.Type=sType.getSelectedItemPosition();

				// Maps the chosen position back through lET to the type's tag, relying on the
				// label array order built above.
				r.ElmtTypeTagSource=lET.get(sSourceElementType.getSelectedItemPosition()).tag;
				
				// A position of -1 means no column spinner adapter was attached, so the stored
				// column is left as it was. The column is the one the spinner shows, from the
				// columns of the type the dialog opened with.
				if(sSourceColumn.getSelectedItemPosition()>-1)
					r.ColumnSource=sSourceColumn.getSelectedItem().toString();

				r.ElmtTypeTagTarget=lET.get(sTargetElementType.getSelectedItemPosition()).tag;

				if(sTargetColumn.getSelectedItemPosition()>-1)
					r.ColumnTarget=sTargetColumn.getSelectedItem().toString();

				// Create and save are separate calls on the application object; only the create
				// path went through the tag check.
				if(type==CREATE)
				{
					//Save in Db
					app.CreateRelation(r);
				}
				else
				{
					//Save in Db
					app.saveRelation(r);
				}

				//reload
				app.loadElmtTypes();
				
				Intent intent = new Intent(AdminRelationList.this, AdminRelationList.class);
				startActivity(intent);
				finish();
				
			}});
		
		adb.addButton("Cancel","CANCEL");
		
        adb.show();		
	}

	
	
	/**
	 * Both callbacks do nothing, so changing one spinner does not update the other rows.
	 * Selections are read only when Save is pressed.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
}
