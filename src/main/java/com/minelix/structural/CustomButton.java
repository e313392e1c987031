/*
 * Draws a rounded button as a custom View, without using a platform button widget. On its first
 * measure the width is fixed to the available width divided by the button count, and the height is
 * always 60. Drawing paints a light gradient body with a border in the settings' LineColor, then
 * an optional resource image at the top-left shrunk to 60x60, then the label centered. Pressing
 * swaps the background to a solid blue drawable, and releasing or cancelling removes it.
 * setNbrButton must be called before the first measure and setText before the first draw.
 */
package com.minelix.structural;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;

public class CustomButton extends View {

	/**
	 * Button bounds set in onMeasure. They place the body drawable and center the label.
	 */
	private Rect mRect;
	private GradientDrawable mDrawable;
	/**
	 * Pressed-state background, applied only while a touch is down.
	 */
	private GradientDrawable mDrawable2;
	private Context context;
	private int nbrButton = 1;
	private String label;
	private int width;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Drawable resource id for the left image. 0 means no image.
	 */
	private int intBitmap;

	public CustomButton(Context m_context,int m_width, int m_height, FrameWorkApplication app) {
		super(m_context);
		this.context = m_context;
        screenWidth = m_width;
        screenHeight = m_height;
		setClickable(true);

		mRect = new Rect();

		mDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {
                        0xFFFFFFFF,
                        0xFFC0C0C0});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setStroke(2, app.appSettings.LineColor);
        mDrawable.setAlpha(200);
        mDrawable.setGradientRadius((float) (Math.sqrt(2) * 60));
        mDrawable.setFilterBitmap(true);
        mDrawable.setDither(true);
        
        mDrawable2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {
                        0xFF0080FF,
                        0xFF0080FF});
        
        mDrawable2.setShape(GradientDrawable.RECTANGLE);
        mDrawable2.setGradientRadius((float) (Math.sqrt(2) * 60));
        mDrawable2.setFilterBitmap(true);
        mDrawable2.setDither(true);

	}

	static void setCornerRadii(GradientDrawable drawable, float r1, float r2,
            float r3, float r4) {
        // GradientDrawable takes an x/y radius pair per corner in the order top-left, top-right,
        // bottom-right, bottom-left. Each argument is therefore written twice.
        drawable.setCornerRadii(new float[] { r1, r1, r2, r2, r3, r3, r4, r4 });
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        final float r = 16; // Round whole Border

        mDrawable.setBounds(mRect);
        mDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        setCornerRadii(mDrawable, r, r, r, r);
        setCornerRadii(mDrawable2, r, r, r, r);
        mDrawable.draw(canvas);
        Bitmap bitmap;
        
        //Draw the image on the Left
        if (intBitmap!=0){
        	// The image is decoded and shrunk again on every draw.
        	bitmap= BitmapFactory.decodeResource(this.getResources(), intBitmap);
			GeneralInformation gI = new GeneralInformation(null);
			bitmap = gI.ShrinkBitmap(bitmap, 60, 60);	
        	
        	canvas.drawBitmap(bitmap, 0, 0, null);
        	}
        
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20);
        textPaint.setAlpha(200);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setLinearText(true);
        
        // The label is centered horizontally, and the 10px drop roughly centers 20px text
        // vertically on its baseline.
        canvas.drawText(label, mRect.centerX(), mRect.centerY()+10, textPaint);
        
        
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width is worked out once on the first measure and then kept, so changing the button
		// count later has no effect. In landscape 20px are taken off the measure spec's size.
		if(width == 0)
        	if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        		width = ((MeasureSpec.getSize(widthMeasureSpec)-20)/nbrButton);
        	else
        		width = (MeasureSpec.getSize(widthMeasureSpec)/nbrButton); // the width of the button is the width of the screen divided by nbr of button

        // Fixed height that matches the 60px size the left image is shrunk to.
        int height = 60;
        
        mRect.set(0, 0, width, height);
		setMeasuredDimension(width, height);
		// Example: a 480px portrait width with 5 buttons gives 96px each. An 800px landscape width
		// gives (800-20)/5 = 156px each.
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.setBackgroundDrawable(mDrawable2);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.setBackgroundDrawable(null);
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			this.setBackgroundDrawable(null);
		}
		
		// The super call keeps click handling working, since the return value comes from the base
		// View.
		return super.onTouchEvent(event);
	}

	public void changeAlpha(int alpha) {
		mDrawable.setAlpha(200);
		
	}

	public void setText(String mLabel) {
		label = mLabel;
		
	}

	/**
	 * Read only on the first measure, so it must be set before layout. A value of 0 makes the
	 * width division throw.
	 */
	public void setNbrButton(int mNbrButton) {
		nbrButton = mNbrButton;
	}

	public void setBitmap(int mIntBitmap) {
		intBitmap = mIntBitmap;
		
	}
}
