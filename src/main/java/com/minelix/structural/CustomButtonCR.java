/*
 * A rounded, bordered button view whose size comes from a total width split by divisors, drawn as
 * a gradient with an optional centred image and centred, possibly multi-line black text. onMeasure
 * fixes the bounds rectangle that onDraw then fills, so drawing needs a measure pass first. On
 * touch the background swaps between a pressed blue drawable and the resting gradient. setText
 * wraps a long label using the app setting NbrButtonCashRegister, and setBitmap picks either a
 * file path or a resource id for the image.
 */
package com.minelix.structural;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;

public class CustomButtonCR extends View{

	private FrameWorkApplication app;

	private GradientDrawable mDrawable;
	private GradientDrawable mDrawable2;
	private Rect mRect;
	private int buttonWidth;
	private int buttonHeight;
	private String label = "";
	private int textHeight;
	private String bitmapPath;
	private int imageAlpha = 200;
	private int bitmapId = 0;

	/**
	 * Zero divisors become 1 so the division below cannot fail, and a TextHeight of 0 means 22.
	 * Example: width 1000 with widthDivide 4 gives (1000-40)/4 = 240 px.
	 */
	public CustomButtonCR(Context context, FrameWorkApplication m_app, int borderColor, int width, int widthDivide, int heightDivide, int TextHeight) {
		super(context);

		//Add Differents sizes
		if(TextHeight == 0)
			textHeight = 22;
		else
			textHeight = TextHeight;

		if(widthDivide == 0)
			widthDivide = 1;

		if(heightDivide == 0)
			heightDivide = 1;

		app = m_app;
		this.buttonWidth = (width-40)/widthDivide;
		// The height is also derived from width, not from a separate height, so equal divisors
		// give a square button.
		this.buttonHeight = (width-40)/heightDivide;
		this.setClickable(true);
		mRect = new Rect();

		// Resting look: white-to-light-gray gradient with a 4 px border in borderColor at alpha
		// 200.
		int colorGradient[] = {0xFFFFFFFF, 0xFFC0C0C0};
		//Setup Gradient
		mDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colorGradient );
		mDrawable.setShape(GradientDrawable.RECTANGLE);
		mDrawable.setStroke(4,borderColor);
		mDrawable.setAlpha(200);
		mDrawable.setGradientRadius((float) (Math.sqrt(2) *60));
		mDrawable.setFilterBitmap(true);
		mDrawable.setDither(true);  

		// Pressed look: both stops are the same blue, so it is a solid fill with no border.
		int colorGradient2[] = {0xFF0080FF, 0xFF0080FF};
		//Setup Gradient OnClick Selected
		mDrawable2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colorGradient2);
		mDrawable2.setShape(GradientDrawable.RECTANGLE);
		mDrawable2.setGradientRadius((float) (Math.sqrt(2) *60));
		mDrawable2.setFilterBitmap(true);
		mDrawable2.setDither(true); 
	}

	static void setCornerRadii(GradientDrawable drawable, float r1, float r2, float r3, float r4)
	{        
		// setCornerRadii takes x and y radius pairs in the order top-left, top-right,
		// bottom-right, bottom-left.
		drawable.setCornerRadii(new float[] { r1,r1,r2,r2,r3,r3,r4,r4 });
	}  

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// To draw a square with rounded edges, even topLeft = topRight = bottomRight = bottomLeft
		// You can change the edges to 0,10,10,0 and it will be square on one side and circular on another side
		int topLeft = 16; // Top - Left Edge
		int topRight = 16; // Top - Right Edge
		int bottomRight = 16; // Bottom - Right Edge
		int bottomLeft = 16; // Bottom - Left Edge

		// mRect stays empty until onMeasure sets it, so nothing visible is drawn before the first
		// measure.
		mDrawable.setBounds(mRect);
		mDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		setCornerRadii(mDrawable, topLeft, topRight, bottomRight, bottomLeft);
		setCornerRadii(mDrawable2, topLeft, topRight, bottomRight, bottomLeft);

		mDrawable.draw(canvas);

		// A non-empty path takes precedence over bitmapId. The image is shrunk to 20 px less than
		// the button in each direction and centred.
		if(bitmapPath != null && !bitmapPath.equals("")){
			Paint pBitmap = new Paint();
			pBitmap.setAlpha(imageAlpha);

			Bitmap bitmap = app.gI.ShrinkBitmap(bitmapPath,buttonWidth-20, buttonHeight-20);
			if(bitmap != null){
				canvas.drawBitmap(bitmap, (buttonWidth-bitmap.getWidth())/2, (buttonHeight-bitmap.getHeight())/2, pBitmap);
			}
		}
		else if(bitmapId != 0){
			Paint pBitmap = new Paint();
			pBitmap.setAlpha(imageAlpha);

			// The resource image is drawn at its own size, centred on the button.
			Bitmap bitmap = app.gI.getBitmapFromDrawableId(app.getApplicationContext(), bitmapId);
			canvas.drawBitmap(bitmap, (buttonWidth-bitmap.getWidth())/2, (buttonHeight-bitmap.getHeight())/2, pBitmap);
		}

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textHeight);
		textPaint.setAlpha(200);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setLinearText(true);
		int x = mRect.centerX();
		// The start is moved up 15 px per line. Example: centerY 120 with two lines gives
		// 120+21-30 = 111.
		int y = mRect.centerY()+22-1 - (15*(label.split("\n").length));

		for (int i=0; i < label.split("\n").length; i++) {
			canvas.drawText(label.split("\n")[i], x, y, textPaint);

			// ascent()+descent() is usually negative, so each step moves down by its magnitude
			// plus 15. From the third line onward the step is 250 larger.
			if(i>1)
				y = (int) (y - (((textPaint.ascent() + textPaint.descent()))-250));
			else
				y = (int) (y - (((textPaint.ascent() + textPaint.descent()))-15));

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The constructed size is used whatever the measure specs say, and it is pushed into
		// LinearLayout params as well.
		mRect.set(0, 0, buttonWidth, buttonHeight);
		setMeasuredDimension(buttonWidth, buttonHeight);
		setLayoutParams(new LinearLayout.LayoutParams(buttonWidth,buttonHeight));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){

		if (event.getAction() == MotionEvent.ACTION_DOWN) {  
			setBackgroundDrawable(mDrawable2); 
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {  
			setBackgroundDrawable(mDrawable);  
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL) {  
			setBackgroundDrawable(mDrawable);  
		}

		// The superclass result is returned so click handling still runs after the background
		// swap.
		return super.onTouchEvent(event);   
	} 

	public void setText(String mLabel){
		if (mLabel == null)
			label = "";
		else{
			String labeltoCompare = mLabel;

			// With a newline, only the part after the first newline is checked for length. The -1
			// limit keeps a trailing empty part, so index 1 always exists here.
			if(mLabel.contains("\n")){
				labeltoCompare = mLabel.split("\n", -1)[1];
			}

			// Example: buttonWidth 240 with NbrButtonCashRegister 4 gives (200/4)-2 = 48
			// characters. If this is 0 or less, the label is used unchanged.
			int lenghtToCompare = ((buttonWidth -40)/app.appSettings.NbrButtonCashRegister) -2;

			// Every occurrence of the checked part is removed from mLabel. What remains is
			// followed by that part split with a newline at the limit.
			if(lenghtToCompare>0 && labeltoCompare.length()>lenghtToCompare)
				label = (mLabel.replace(labeltoCompare, "")) + labeltoCompare.substring(0,lenghtToCompare) + "\n" +labeltoCompare.substring(lenghtToCompare,labeltoCompare.length());
			else
				label = mLabel;
		}
	}

	public String getText(){
		return label;
	}

	/**
	 * No redraw is requested here, so the image shows on the next draw. A set path outranks any
	 * resource id.
	 */
	public void setBitmap(String m_bitmapPath, int alpha){
		bitmapPath = m_bitmapPath;
		imageAlpha = alpha;
	}  

	public void setBitmap(int m_bitmapId, int alpha){
		bitmapId = m_bitmapId;
		imageAlpha = alpha;
	}
}
