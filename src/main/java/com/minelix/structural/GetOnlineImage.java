/*
 * Downloads an image for one record field in the background and then shows its thumbnail.
 * doInBackground fetches into the record's image path, stores that path as the field value and
 * saves the record when it is not online. onPostExecute loads a thumbnail shrunk to 70 by 70 into
 * the image view. Only the type IMAGE does any work.
 */
package com.minelix.structural;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

import java.net.URISyntaxException;

public class GetOnlineImage extends AsyncTask<String, Integer, Integer> {
	private DataValue dv;
	private Elmt e;
	private String type;
	private ImageView bImage;
	private FrameWorkApplication app;

	public GetOnlineImage(String m_type, DataValue iDV, Elmt m_e,
			ImageView m_bImage, FrameWorkApplication m_app) {
		type = m_type;
		dv = iDV;
		e = m_e;
		bImage = m_bImage;
		app = m_app;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {
		// params[0] is the source passed to downloadImageFromInternet; the field value is not set
		// if the URI is invalid.
		if (type.equals("IMAGE")) {
			WebServiceConnection wc = new WebServiceConnection(app.ac,
					app.getElmtType(e.Type), app);
			try {
				String path = app.gI.getImagePath(e);
				wc.downloadImageFromInternet(path, params[0]);

				dv.Value = path;
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			if (!e.isOnline){
				app.saveElmt(e, "ID", false);
			}
		}

		return 1;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (type.equals("IMAGE")) {
			String imagePath = app.gI.getThumbnailPath(dv.Value,e);
			Bitmap bm = app.gI.ShrinkBitmap(imagePath, 70, 70);
			if (bm != null && bImage != null) {
				// Centres the bitmap in an 80 pixel box, e.g. a bitmap 70 wide and 50 high gets 5
				// left and right and 15 top and bottom.
				int paddingV = (80 - bm.getHeight()) / 2;
				int paddinbH = (80 - bm.getWidth()) / 2;
				bImage.setPadding(paddinbH, paddingV, paddinbH, paddingV);
				bImage.setImageBitmap(bm);
			}
		}
		this.cancel(true);
	}

}
