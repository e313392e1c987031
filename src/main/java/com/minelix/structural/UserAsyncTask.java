/*
 * Deletes a user, registers one or checks an existing login against the web service off the UI
 * thread, then reports the outcome through the dialog. The type chosen by the caller selects the
 * background branch. On failure doInBackground overwrites type with ERROR, USEREXIST or
 * USERDONTEXIST, and on success it leaves type unchanged. onPostExecute reads only type and
 * ignores the returned integer. The public cmDialog must be set before execute for any feedback to
 * appear.
 */
package com.minelix.structural;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;

public class UserAsyncTask extends AsyncTask<String, Integer, Integer> {

	private Elmt eUser;
	private Activity ac;
	private FrameWorkApplication app;
	/**
	 * Holds both the request kind and the outcome: written on the background thread, then read in
	 * onPostExecute.
	 */
	private String type;

	public CustomizeDialog cmDialog;
	public UserAsyncTask(String m_type, Activity m_ac,
			FrameWorkApplication m_app, Elmt m_eUser) {
		type = m_type;
		ac = m_ac;
		app = m_app;
		eUser = m_eUser;
	}

	@Override
	protected Integer doInBackground(String... params) {
		WebServiceConnection wc = new WebServiceConnection(ac, null, app);

		int checkUser = 0;
		if (type.equals("DELETEUSER")) {

			checkUser = wc.DeleteUser(eUser);
			// Only 0 counts as a successful remote delete; the local copy is removed only after
			// that.
			if (checkUser == 0) {
				app.deleteElmt(eUser);
			} else {
				type = "ERROR";
			}

		} else if (type.equals("NEWUSER")) {
			// Create user
			checkUser = wc.checkUserExist(eUser, true);
			// Registration: 5 maps to ERROR and 1 to USEREXIST; any other code creates the user
			// locally and persists its LOGIN.
			if (checkUser == 5) {
				type = "ERROR";
			} else if (checkUser == 1) {
				type = "USEREXIST";
			} else {
				app.createElmt(eUser, true);
				app.setPersistedFormat("USERLOGIN",
						eUser.getDataValueofElement("LOGIN").Value);
			}

		} else {
			// Any type other than DELETEUSER or NEWUSER ends up here: 5 maps to ERROR, 4 stores
			// the user and its LOGIN locally, and every other code maps to USERDONTEXIST.
			checkUser = wc.checkUserExist(eUser, false);
			if (checkUser == 5) {
				type = "ERROR";
			} else if (checkUser == 4) {
				app.createElmt(eUser, true);
				app.setPersistedFormat("USERLOGIN",
						eUser.getDataValueofElement("LOGIN").Value);
			} else {
				type = "USERDONTEXIST";
			}
		}
		return 1;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Integer result) {
		// With cmDialog null, no branch shows anything; the local changes above have still been
		// made.
		if (type.equals("ERROR")) {
			if (cmDialog != null) {
				cmDialog.deleteProgressBar();
				cmDialog.seteTTag(null);
				Toast.makeText(
						ac,
						app.getTranslation("INT_Nework_Error"),
						Toast.LENGTH_SHORT).show();
			}
		} else if (type.equals("NEWUSER")
				|| type.equals("EXISTINGUSER") || type.equals("DELETEUSER")) {

			// Success leaves type unchanged, so NEWUSER, EXISTINGUSER or DELETEUSER reach this branch.
			if (cmDialog != null) {
				cmDialog.cancel();
			}

		} else if (type.equals("USEREXIST")) {
			if (cmDialog != null) {
				cmDialog.deleteProgressBar();
				cmDialog.seteTTag(null);

				Toast.makeText(ac,
						app.getTranslation("INT_User_Exist"),
						Toast.LENGTH_SHORT).show();
			}
		} else if (type.equals("USERDONTEXIST")) {
			if (cmDialog != null) {
				cmDialog.deleteProgressBar();
				cmDialog.seteTTag(null);

				Toast.makeText(
						ac,
						app.getTranslation("INT_User_Dont_Exist"), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
