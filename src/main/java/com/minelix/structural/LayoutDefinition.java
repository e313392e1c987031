/*
 * A form layout node: an ordered list of field formats, child layouts and an orientation, vertical
 * by default.
 */
package com.minelix.structural;

import com.minelix.structural.datavalue.DataValue;

import java.util.ArrayList;
import java.util.List;

public class LayoutDefinition implements Cloneable{
	public List<ItemFormat> lDV;
	public List<LayoutDefinition> lLD;
	public String Orientation;
	public int idPosition;
	
	public LayoutDefinition(){
		lDV = new ArrayList<ItemFormat>();
		Orientation = "Vertical";
	}
	
	/**
	 * Adds the field with default format settings, taking only its tag.
	 */
	public void addDataValue(DataValue dv){
		ItemFormat itemF = new ItemFormat();
		itemF.Tag = dv.Tag;		
		lDV.add(itemF);	
	}

	@Override
	public LayoutDefinition clone() {
		LayoutDefinition o = null;
		try {
			o = (LayoutDefinition) super.clone();
			o.lDV = new ArrayList<ItemFormat>();
			for (ItemFormat iF : lDV){
				o.lDV.add(iF);
			}
			
		} catch (CloneNotSupportedException cnse) {
			cnse.printStackTrace(System.err);
		}

		return o;
	}
	
}
