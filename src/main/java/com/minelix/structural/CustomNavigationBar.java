/*
 * A fixed 80 px tall header bar drawn as a gray-to-white gradient, with an optional centred 50×50
 * icon and a centred bold gray label. Gray lines run along its bottom and right edges. Its width
 * is taken once from the parent's measure spec unless setWidth supplied one. Touch down paints a
 * blue background only while isClickable is true.
 */
package com.minelix.structural;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class CustomNavigationBar extends View{

	private ShapeDrawable mDrawable2;
	private Paint mPaint;
	private Rect mRect;
	private Rect mLeftButton;
	private String label;
	private int width;
	private int intBitmap;
	private Path mPath;
	private GradientDrawable mDrawable;
	private int nbrButton = 1;
	/**
	 * This flag gates only the touch highlight. The view itself is made non-clickable in the
	 * constructor.
	 */
	private Boolean isClickable = true;

	public CustomNavigationBar(Context context) {
		super(context);
		//Adding initials Values
		this.setClickable(false);

		mPath = new Path();
		mRect = new Rect();
		mLeftButton = new Rect();

		// Top to bottom, gray reaches white within the first fifth, and the rest stays white.
		int colorGradient[] = {0xFF808080, 0xFFFFFFFF,0xFFFFFFFF,0xFFFFFFFF,0xFFFFFFFF,0xFFFFFFFF};

		//Add gradient
		mDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorGradient );
		mDrawable.setShape(GradientDrawable.RECTANGLE);
		mDrawable.setAlpha(200);

		mDrawable.setGradientRadius(50);
		mDrawable.setFilterBitmap(true);
		mDrawable.setDither(true);
	}

	static void setCornerRadii(GradientDrawable drawable, float r1, float r2, float r3, float r4)
	{        
		drawable.setCornerRadii(new float[] { r1,r1,r2,r2,r3,r3,r4,r4 });
	}  

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mDrawable.setBounds(mRect);
		mDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		mDrawable.draw(canvas);

		// The icon is decoded and shrunk on every draw, then offset by 25, half of 50, to centre
		// it.
		if(intBitmap != 0){
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), intBitmap);
			GeneralInformation gI = new GeneralInformation(null);
			bitmap = gI.ShrinkBitmap(bitmap, 50, 50);
			canvas.drawBitmap(bitmap, mRect.exactCenterX()-25,mRect.exactCenterY()-25, null);
		}

		if(label != null){
			Paint pLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
			pLabel.setStyle(Paint.Style.FILL);
			pLabel.setColor(Color.parseColor("#626262"));
			pLabel.setTextSize(20);
			pLabel.setFakeBoldText(true);
			pLabel.setTextAlign(Paint.Align.CENTER);
			pLabel.setLinearText(true);
			// The baseline sits 10 px below the centre so 20 px text looks vertically centred.
			canvas.drawText(label, mRect.centerX(), mRect.centerY()+10, pLabel);
		}

		Paint paintBLineDrawBottom = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBLineDrawBottom.setShadowLayer(50, 50, 50, Color.BLACK);
		paintBLineDrawBottom.setStyle(Paint.Style.FILL);
		paintBLineDrawBottom.setColor(Color.parseColor("#626262"));
		paintBLineDrawBottom.setStrokeWidth(3);

		// The 3 px separator runs along the bottom edge at y equal to the height.
		canvas.drawLine(0, mRect.height(), mRect.width(), mRect.height(), paintBLineDrawBottom);

		Paint pRightLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pRightLinePaint.setStyle(Paint.Style.FILL);
		pRightLinePaint.setColor(Color.parseColor("#626262"));
		pRightLinePaint.setStrokeWidth(2);

		// A 2 px line sits on the right edge at x equal to the width.
		canvas.drawLine(mRect.width(), 0, mRect.width(), mRect.height(), pRightLinePaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int actualWidth;
		//Take the parent's width the first time, unless a width was set
		if(width == 0) {
			actualWidth = MeasureSpec.getSize(widthMeasureSpec);
			width = actualWidth;
		}
		actualWidth = width;
		int actualHeight = 80;

		mRect.set(0, 0, actualWidth, actualHeight);

		this.setMeasuredDimension(actualWidth, actualHeight);

		this.setLayoutParams(new LinearLayout.LayoutParams(actualWidth,actualHeight));
		// Called last, so the size it records replaces the one set above. The width×80 size
		// reaches layout through the params.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean onTouchEvent(MotionEvent ev) 
	{ 
		// Any action other than down, or any touch while isClickable is false, resets the
		// background to transparent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isClickable) {             
			setBackgroundColor(Color.parseColor("#0080FF"));           
		} else{
			setBackgroundColor(Color.TRANSPARENT);
		}
		return super.onTouchEvent(ev); 
	} 

	public void setText(String mLabel){
		label = mLabel;
	}

	/**
	 * This is read on every measure. Setting 0 makes the next measure take the spec size again.
	 */
	public void setWidth(int width){
		this.width = width;
	}

	public void setBitmap(int bitmap){
		intBitmap = bitmap;
	}  

	public void setisClickable(Boolean click){
		this.isClickable = click;
	}
}
