/*
 * Paints a shape as a fill in one colour with an outline in another, drawing both with its own two
 * paints and ignoring the paint the drawable passes to onDraw.
 */
package com.minelix.structural.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape filled with one colour, then outlined with another.
 */
public class CustomShape extends ShapeDrawable {
	private Paint fillpaint, strokepaint;

	public CustomShape(Shape s, int fill, int stroke, int strokeWidth) {
		super(s);
		fillpaint = new Paint(getPaint());
		fillpaint.setColor(fill);
		// Starts from the fill paint, so the outline shares its other settings and differs only in
		// style, width and colour.
		strokepaint = new Paint(fillpaint);
		strokepaint.setStyle(Paint.Style.STROKE);
		strokepaint.setStrokeWidth(strokeWidth);
		strokepaint.setColor(stroke);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		shape.draw(canvas, fillpaint);
		shape.draw(canvas, strokepaint);
	}
}
