package com.minelix.structural.layout;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class CustomShape extends ShapeDrawable {
	public CustomShape(Shape s, int fill, int stroke, int strokeWidth) { super(s); }
}
