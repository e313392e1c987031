/*
 * A freehand drawing surface that fills its LinearLayout parent with weight 1. Black 7 px strokes
 * accumulate as multiple strokes, and with fading off and a very long fade offset the ink stays on
 * screen. Finished gestures reach a listener that does nothing.
 */
package com.minelix.structural;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.widget.LinearLayout;

public class CustomDrawing extends GestureOverlayView{

	private Context context;

	public CustomDrawing(Context c) {
		super(c);
		context = c;
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		this.addOnGesturePerformedListener(handleGestureListener);
		// Fading off plus the long offset keeps drawn strokes visible instead of clearing them.
		this.setFadeEnabled(false);
		this.setFadeOffset(5000000);
		this.setGestureColor(Color.BLACK);
		this.setUncertainGestureColor(Color.BLACK);
		this.setGestureStrokeWidth(7);
		this.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
	}

	public OnGesturePerformedListener handleGestureListener =  new OnGesturePerformedListener() {

		@Override
		public void onGesturePerformed(GestureOverlayView overlay,
				Gesture gesture) {
			//Nothing Interesting to add in this case
		}
	};

}
