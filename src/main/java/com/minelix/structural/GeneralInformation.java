package com.minelix.structural;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

import java.util.Date;

public class GeneralInformation {
	public FrameWorkApplication app;

	public GeneralInformation(FrameWorkApplication app) { this.app = app; }
	public LinearLayout getHeader(Activity ac, String title, String type, CustomImage rightButton) { throw new UnsupportedOperationException(); }
	public void getBackground(View root) { }
	public Drawable GetBackGroundDrawable() { throw new UnsupportedOperationException(); }
	public Drawable GetHeaderGradientDrawable(int first, int end) { throw new UnsupportedOperationException(); }
	public Drawable GetButtonDrawable(int color) { throw new UnsupportedOperationException(); }
	public int ParseColor(String hex) { throw new UnsupportedOperationException(); }
	public void infoFreeVersion(Activity ac) { }
	public void GetLimitedWarning(Activity ac) { }
	public String readXmlFile(String path) { return null; }
	public Bitmap ShrinkBitmap(String path, int w, int h) { return null; }
	public Bitmap ShrinkBitmap(Bitmap bm, int w, int h) { return bm; }
	public Bitmap getGenericBitmapForList(String elmtTypeTag) { throw new UnsupportedOperationException(); }
	public Bitmap getOnlineBitmap(DataValue dv, Elmt e, ImageView iv) { return null; }
	public Date getTime(String s) { throw new UnsupportedOperationException(); }
	public Bitmap getBitmapFromDrawableId(Context ctx, int id) { throw new UnsupportedOperationException(); }
	public double GetScreenRatio() { return 1; }
	public void AutoSynch(Activity ac) { }
	public String getImagePath(Elmt e) { throw new UnsupportedOperationException(); }
	public String getThumbnailPath(String imagePath, Elmt e) { throw new UnsupportedOperationException(); }
	public void createThumbnail(String imagePath, Elmt e) { }
	public Bitmap bmRotate(String path) { return null; }
	public String copyBitmap(String src, Elmt e) { return null; }
	public String saveBitmap(Bitmap bm, Elmt e) { return null; }
	public View getAutoDropDown(Activity ac, ElmtType eT, String dvTag, boolean search) { throw new UnsupportedOperationException(); }
	public void setLlOnTouchListener(LinearLayout ll, ShapeDrawable restore) { }
	public void displayUserDialog(Activity ac) { }
	public void displayExistingUserDialog(Activity ac) { }
	public void displayUnlockDialog(Activity ac) { }
	public void displayBulkScanDialog(Activity ac, String dvLabel) { }
	public void DisplaySelectProvider(Activity ac, Elmt e) { }
	public void onBtnScan(Activity ac) { }
	public boolean isCallable(String authority) { return false; }
	public String escapeHTML(String s) { return s; }
	public String antiEscapeHTML(String s) { return s; }
	public static void setListViewHeightBasedOnChildren(ListView lv) { }
}
