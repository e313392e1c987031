/*
 * An image view that decodes a drawable resource, shrinks it to 50×50 through gI and shows it with
 * 10 px padding. The decoded bitmap stays public in the bitmap field. A pressed state is a
 * coloured background on touch down, and any other action clears it. A colour-replacement helper
 * pair is also present.
 */
package com.minelix.structural;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;

public class CustomImage extends ImageView{

	private Context context;
	private FrameWorkApplication app;
	/**
	 * Each channel must differ from this red, green, blue reference by less than THRESHOLD to
	 * count as a match.
	 */
	private static final int[] FROM_COLOR = new int[] { 140, 146, 140 }; 
	// accept only colors within THRESHOLD for all red, green and blue values
	private static final int THRESHOLD = 3;
	public Bitmap bitmap;

	public CustomImage(Context ctx, final FrameWorkApplication m_app, int image) {
		super(ctx);
		context = ctx;
		app = m_app;
		setPadding(10,10,10,10);
		this.setClickable(true);
		bitmap = BitmapFactory.decodeResource(app.getResources(), image);
		bitmap = app.gI.ShrinkBitmap(bitmap, 50, 50);

		setImageBitmap(bitmap);

	}

	/**
	 * The source is copied into a mutable ARGB_8888 bitmap, and every matching pixel is set to
	 * opaque white. The source itself is left unchanged.
	 */
	private Bitmap adjust(Bitmap src) { 
		Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true); 
		for (int x=0; x < bitmap.getWidth(); x++) {
			for (int y=0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y); 
				if (match(pixel)) { 
					bitmap.setPixel(x, y, 0xFFFFFFFF);
				}
			} 
		} 
		return bitmap; 
	} 

	/**
	 * The comparison is strict: red 142 matches 140, but 143 does not.
	 */
	private boolean match(int pixel) { 
		return Math.abs(Color.red(pixel) -   FROM_COLOR[0]) < THRESHOLD && 
		Math.abs(Color.green(pixel) - FROM_COLOR[1]) < THRESHOLD && 
		Math.abs(Color.blue(pixel) -  FROM_COLOR[2]) < THRESHOLD;
	} 

	public void setImage(int image){
		bitmap = BitmapFactory.decodeResource(app.getResources(), image);
		bitmap = app.gI.ShrinkBitmap(bitmap, 50, 50);
		setImageBitmap(bitmap);
	}

	public boolean onTouchEvent(MotionEvent ev) 
	{ 
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {             
			setBackgroundColor(Color.parseColor("#C8659EC7"));           
		} else{
			// Color.alpha(250) yields 0 because 250 has no alpha bits, so the background becomes
			// fully transparent.
			setBackgroundColor(Color.alpha(250));
		}
		return super.onTouchEvent(ev); 
	}
}
