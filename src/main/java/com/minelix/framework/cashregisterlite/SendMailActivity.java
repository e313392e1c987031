package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.NewCustomButton;
import com.minelix.structural.WebServiceConnection;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Screen holding a free-text comment field and an e-mail field. Send hands both to a background
 * task, and Cancel closes the screen without sending anything.
 */
public class SendMailActivity extends Activity {

	private FrameWorkApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get access to the Application level vairbale
		app = (FrameWorkApplication) getApplication();
		// Create the main layout of the class
		// Get access to general informations of the application
		GeneralInformation generalInformation = app.gI;
		// Get the header Layout. Params : Context, Title, Icon name.
		LinearLayout mainLl = generalInformation.getHeader(this, "",
				"ReportOnline", null);
		// Get the Background drawable
		generalInformation.getBackground(mainLl);

		// Set the default orientation to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Section1 contains the comment and e-mail form
		LinearLayout section1 = new LinearLayout(this);
		section1.setPadding(10, 10, 10, 10);
		// Params to fill the screen
		section1.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		mainLl.addView(section1);

		LinearLayout section = new LinearLayout(this);
		// Params to fill the screen
		section.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		section1.addView(section);
		// This section contains all the data fields
		section.setOrientation(LinearLayout.VERTICAL);
		section.setBackgroundDrawable(app.gI
				.GetBackGroundDrawable());
		section.setPadding(10, 10, 10, 10);

		LinearLayout llComment = new LinearLayout(this);
		section.addView(llComment);
		llComment.setOrientation(LinearLayout.VERTICAL);

		TextView tvComment = new TextView(this);
		llComment.addView(tvComment);
		tvComment.setText(app.getTranslation("INT_Comment"));
		tvComment.setTextColor(Color.BLACK);

		final EditText etComment = new EditText(this);
		llComment.addView(etComment);
		etComment.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		etComment.setMinimumHeight(250);
		etComment.setGravity(Gravity.TOP);

		LinearLayout llemail = new LinearLayout(this);
		llemail.setGravity(Gravity.CENTER_VERTICAL);
		section.addView(llemail);
		llemail.setOrientation(LinearLayout.HORIZONTAL);

		TextView tvEmail = new TextView(this);
		llemail.addView(tvEmail);
		tvEmail.setGravity(Gravity.CENTER_VERTICAL);
		tvEmail.setText(app.getTranslation("INT_Email"));
		tvEmail.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 2));
		tvEmail.setTextColor(Color.BLACK);

		final EditText etEmail = new EditText(this);
		etEmail.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		llemail.addView(etEmail);

		// Layout containing the buttons
		LinearLayout lL2 = new LinearLayout(this);
		lL2.setOrientation(LinearLayout.HORIZONTAL);
		lL2.setPadding(10, 0, 10, 10);
		lL2.setGravity(Gravity.CENTER_VERTICAL);

		// Button
		NewCustomButton b1 = new NewCustomButton(this, app);
		b1.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		b1.setText(app.getTranslation("INT_Send"));
		b1.setBitmap(android.R.drawable.ic_menu_save);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// The connectivity check runs before the dialog is built. When offline, only a
				// toast is shown and no task is started.
				if (app.isOnline()) {

					CustomizeDialog cm = new CustomizeDialog(
							SendMailActivity.this,
							app.getTranslation("INT_Send"), app);
					// The progress dialog is shown before the task starts. onPostExecute is the
					// only place that dismisses it, so it stays up until the send returns.
					cm.addProgressBar();
					cm.show();
					// Both fields are read on the UI thread and passed in as strings, so the task
					// never touches the views. Empty strings are passed on unchanged, because
					// nothing here validates them.
					String comment = etComment.getText().toString();
					String email = etEmail.getText().toString();

					sendMail mailTask = new sendMail(cm, comment, email,
							SendMailActivity.this);
					// The "" argument is never read by doInBackground, which is why any value
					// works here.
					mailTask.execute("");
				}

				else {
					Toast.makeText(SendMailActivity.this,
							app.getTranslation("INT_No_Internet_Access"),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		lL2.addView(b1);

		// Button
		NewCustomButton b2 = new NewCustomButton(this, app);
		b2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		b2.setText(app.getTranslation("INT_Cancel"));
		b2.setBitmap(android.R.drawable.ic_menu_close_clear_cancel);
		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		lL2.addView(b2);
		mainLl.addView(lL2);

		/* Set the Main Linear layout as the current ContentView */
		setContentView(mainLl);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Required for Google Analytics
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Required for Google Analytics
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Background Async Task sending the comment by mail
	 * */
	public class sendMail extends AsyncTask<String, Integer, Integer> {

		private String comment;
		private String email;

		private CustomizeDialog cm;
		private Activity activity;

		public sendMail(CustomizeDialog customDialog, String m_comment,
				String m_email, Activity m_ac) {
			cm = customDialog;
			comment = m_comment;
			email = m_email;
			activity = m_ac;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Sending the comment and e-mail
		 * */
		@Override
		protected Integer doInBackground(String... params) {

			// Runs on a worker thread; returns 1 when the mail was sent, 0 when the send failed.
			WebServiceConnection wc = new WebServiceConnection(SendMailActivity.this,
					null, app);

			return wc.sendEmail(comment, email) ? 1 : 0;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		/***
		 * After completing background task, dismiss dialog and close the activity
		 * **/
		@Override
		protected void onPostExecute(Integer result) {
			// Dismiss runs before finish so the dialog is not left attached to a closing window.
			cm.dismiss();
			// A failed send keeps the screen, and the typed text, open.
			if (result == 0) {
				Toast.makeText(SendMailActivity.this,
						app.getTranslation("INT_Nework_Error"),
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			// cancel(true) comes after the work has already finished, so it cannot interrupt the
			// send.
			this.cancel(true);
			activity.finish();
		}

	}
}
