/*
 * Builds a button out of a horizontal LinearLayout whose children are added by setText and
 * setBitmap in call order, and whose background switches to the app's line color while pressed.
 */
package com.minelix.structural;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;

public class NewCustomButton extends LinearLayout {

	private Context context;
	private FrameWorkApplication app;

	public NewCustomButton(Context m_context, FrameWorkApplication m_app) {
		super(m_context);
		context = m_context;
		app = m_app;

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		// A weight sum of 1 lets the text view's weight of 1 fill the button.
		setWeightSum(1);
		setPadding(2, 2, 2, 2);
		setBackgroundDrawable(app.gI
				.GetButtonDrawable(Color.parseColor("#C8FFFFFF")));

	}

	public void setText(String title) {
		// Set the text
		TextView tvSave = new TextView(context);
		tvSave.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		addView(tvSave);
		// Right padding of 50 shifts the centred text left of the button's middle.
		tvSave.setPadding(0, 0, 50, 0);
		tvSave.setText(Html.fromHtml(title));
		tvSave.setTextColor(Color.BLACK);
		tvSave.setGravity(Gravity.CENTER);
	}

	public void setBitmap(int image) {
		ImageView ibnewCustomButton = new ImageView(context);
		Bitmap bitmap = BitmapFactory.decodeResource(app.getResources(), image);
		// Each call appends a new image scaled to 50 by 50; calling again adds a second image.
		bitmap = app.gI.ShrinkBitmap(bitmap, 50, 50);		
		addView(ibnewCustomButton);
		ibnewCustomButton.setImageBitmap(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press shows the line color; every other action, such as release or cancel,
		// restores the light background.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setBackgroundDrawable(app.gI
					.GetButtonDrawable(app.appSettings.LineColor));

		} else {
			setBackgroundDrawable(app.gI
					.GetButtonDrawable(Color.parseColor("#C8FFFFFF")));
		}
		return super.onTouchEvent(event);
	}
}
