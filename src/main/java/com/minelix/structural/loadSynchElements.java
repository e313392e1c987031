/*
 * Synchronizes local elements with a remote web service in the background, or loads one type's
 * shared elements. A SYNCHRONIZE run stamps a UTC time. It then runs synchronize, synchronize2 and
 * synchronize3 when sharing relations exist, and otherwise only synchronize3. When an unknown
 * share needs the user's answer, the chain stops, the dialog is shown, and a new SYNCHRONIZE2 task
 * continues with the same timestamp. Type also carries the outcome, which onPostExecute turns into
 * a toast and a screen refresh.
 */
package com.minelix.structural;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.CashRegister;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.SearchTab;
import com.minelix.structural.datavalue.DataValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.TimeZone;

public class loadSynchElements extends AsyncTask<String, Integer, Integer> {
	private FrameWorkApplication app;
	public CustomizeDialog cmDialog;
	/**
	 * Set true when doInBackground starts and false just before it returns.
	 */
	public Boolean IsLoading = false;
	private Activity ac;
	private String etTag;
	private String Type;
	/**
	 * UTC time of this run as yyyy-MM-dd HH:mm:ss; it is stamped on every record pulled in and
	 * saved as the new last-synchronization time, and a SYNCHRONIZE2 task gets it from the task
	 * that started it.
	 */
	private String synchDate;
	/**
	 * Share answered in the dialog; it is set only on a SYNCHRONIZE2 task, where it makes
	 * synchronize2 pull that share's parent records in full.
	 */
	private Elmt eIsSharedWith;
	/**
	 * Animated views whose animations are cleared when the background work ends; the list is
	 * handed on to any follow-up task.
	 */
	public List<CustomImage> lSynch = new ArrayList<CustomImage>();

	public loadSynchElements(String type, Activity m_ac, FrameWorkApplication m_app) {
		Type = type;
		ac = m_ac;
		app = m_app;
		
	}

	@Override
	protected Integer doInBackground(String... params) {
		IsLoading = true;

		if (Type.equals("SYNCHRONIZE")) {
			try {
				WebServiceConnection wsc = new WebServiceConnection(ac, null, app);
				wsc.BeginSynch();
				
				// Taken once, before any transfer, so every record touched in this run gets the
				// same stamp; the fixed-width fields make the text sort in time order.
				SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				synchDate = dateFormat.format(date);


				// Without the ISSHAREDWITH relation there are no shares to check, so only the
				// two-way exchange in synchronize3 runs.
				if (app.getRelations("ISSHAREDWITH") != null) {
					synchronize(this);
				} else {

					synchronize3();
				}
			} catch (Exception e) {
				// Any failure ends the run as ERROR, including the EmptyStackException the sync
				// steps throw when a remote search returns 1; the stored synchronization time is
				// then not advanced, because it is only written at the very end of synchronize3.
				Type = "ERROR";
			}

		} else if (Type.equals("SYNCHRONIZE2")) {
			try {

				// Follow-up task started from the share dialog; synchDate and eIsSharedWith were
				// set by the task that created it.
				synchronize2();
			} catch (Exception e) {
				Type = "ERROR";
			}
		} else {
			// Any other type loads the shared elements of the type named by params[0] and replaces
			// that type's current list with them.
			etTag = params[0];
			WebServiceConnection wsc = new WebServiceConnection(ac, app.getElmtType(etTag), app);

			app.getElmtType(params[0]).currentElmts =  wsc.retreiveSharedElementFromMysql("0");
		}
		// Stop the synchronization animations, on the UI thread that owns the views
		ac.runOnUiThread(new Runnable() {
			public void run() {
				for (CustomImage synch : lSynch) {
					synch.clearAnimation();
				}
			}
		});

		// Reached only if the chosen branch did not throw past its catch.
		IsLoading = false;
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
		// SHOWDIALOG is set by synchronize only in the branch where cmDialog exists, so cmDialog
		// is not null here.
		if (Type.equals("SHOWDIALOG")) {
				cmDialog.show();
		} else if (Type.equals("SYNCHRONIZE") || Type.equals("ERROR")) {
			// A SYNCHRONIZE2 task also ends here, because synchronize3 rewrites Type to
			// SYNCHRONIZE or ERROR.
			if (Type.equals("ERROR")) {
				Toast.makeText(ac, app.getTranslation("INT_Nework_Error"), Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(ac, app.getTranslation("INT_Synch_Finished"), Toast.LENGTH_SHORT).show();
			}
			// The current screen is recognized by its class name, then cast so its refresh method
			// can be called.
			if (ac.getClass().toString().contains(".SearchTab")) {
				((SearchTab) ac).getOnRestart();
			}else if (ac.getClass().toString().contains(".CashRegister")) {
				((CashRegister) ac).buildReport();
			}
			
		}
	}

	/**
	 * Checks whether the current user has a share since the last synchronization and decides how
	 * to go on. A share already stored locally is saved again and synchronize2 runs at once. An
	 * unknown share is put to the user when a dialog is available, and the chain stops here.
	 * Otherwise synchronize2 runs without storing the share. lSE is the running task, whose Type
	 * becomes SHOWDIALOG in the dialog case.
	 */
	private void synchronize(final loadSynchElements lSE) {

		String lastSynch = app.getPersistedFormat("SYNCHRONIZATION", "");
		// With no stored time, a far-past fallback is used, so the search is not limited by date.
		if (lastSynch.equals("")) {
			lastSynch = "1900-01-00";
		}

		// The request uses the first user's LOGIN, so at least one user must be stored or get(0)
		// throws and the run ends as ERROR.
		app.getElmtType("USER").currentElmts =  app.getAllElmts(app.getElmtType("USER"));

		// Check if shared whith you
		final String request = "<ISSHAREDWITHUSER>"
				+ app.getElmtType("USER").currentElmts.get(0).getDataValueofElement("LOGIN").Value
				+ "</ISSHAREDWITHUSER>";

		WebServiceConnection wsc = new WebServiceConnection(ac, app.getElmtType("ISSHAREDWITH"), app);

		final List<Elmt> lISSHAREDWITH = new ArrayList<Elmt>();
		int reslut = wsc.searchOnMysqlDv(request, lastSynch,
				lISSHAREDWITH);
		// A result of 1 becomes an exception that aborts the whole chain; every remote search
		// below follows the same rule.
		if(reslut == 1){
			throw new EmptyStackException();
		}
		if (lISSHAREDWITH.size() > 0) {

			// Only the first share found is handled in this run.
			final Elmt eSynch = lISSHAREDWITH.get(0);
			eSynch.isOnline = true;
			// If shared whith you-> create list and goto synchronize 2

			// Look if register already in the db
			List<Elmt> lSearch = app.searchByDataValue(app.getElmtType("ISSHAREDWITH"), eSynch.getDataValueofElement("ELEMENTID"), "= ?",  eSynch.getDataValueofElement("ELEMENTID").Value);
			// Already stored locally: its stamp is refreshed, it is saved by ELEMENTID, and its
			// data is pulled in.
			if (lSearch.size() > 0) {
				eSynch.modification_date = synchDate;
				app.saveElmt(eSynch, "ELEMENTID", false);
				synchronize2();

			} else if (cmDialog != null) {
				// This task persists no timestamp in this case; the follow-up task started by a
				// button completes the synchronization.
				lSE.Type = "SHOWDIALOG";
				WebServiceConnection wsc1 = new WebServiceConnection(ac, app.getElmtType("ISSHAREDWITH"), app);

				String login = wsc1.searchUserLogin("<ELEMENTID>"
						+ eSynch.getDataValueofElement("ELEMENTID").Value
						+ "</ELEMENTID>");

				// The login returned for the share's ELEMENTID is shown before the translated
				// invitation text.
				cmDialog.setBody(login + " " + app.getTranslation("INT_Want_Share_Whith_You"));

				cmDialog.addButton("OK").setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// Create list

						eSynch.modification_date = synchDate;
						// Accepting stores the share locally before the follow-up task pulls its
						// records.
						app.createElmt(eSynch, false);

						// Both buttons start a SYNCHRONIZE2 task that reuses this run's timestamp
						// and animated views; it runs synchronize2 with eIsSharedWith set and then
						// synchronize3, and app.lSE keeps a reference to it.
						loadSynchElements lO = new loadSynchElements("SYNCHRONIZE2",
								ac, app);
						lO.lSynch = lSynch;
						lO.synchDate = synchDate;
						lO.eIsSharedWith = eSynch;
						lO.execute("");
						app.lSE = lO;
						Type = "SYNCHRONIZE2";
						// syncronize2
						cmDialog.cancel();

					}
				});
				cmDialog.addButton(app.getTranslation("INT_Cancel")).setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {

						eSynch.modification_date = synchDate;
						// Declining creates the share and deletes it again through the app; the
						// element itself is still passed to the follow-up task.
						app.createElmt(eSynch, false);

						// delete list
						app.deleteElmt(eSynch);

						loadSynchElements lO = new loadSynchElements(
								"SYNCHRONIZE2", ac, app);
						lO.lSynch = lSynch;
						lO.synchDate = synchDate;
						lO.eIsSharedWith = eSynch;
						lO.execute("");
						app.lSE = lO;
						Type = "SYNCHRONIZE2";
						// syncronize2
						cmDialog.cancel();

					}
				});

			} else {
				// With no dialog to ask through, the share is not stored and only shares already
				// known are synchronized.
				synchronize2();
			}

		} else {

			synchronize2();
		}

	}

	/**
	 * Pulls shared data from the top down, then calls synchronize3. It first pulls, in full, the
	 * parent records of a share answered in the dialog. Next come the parent records of every
	 * known share changed since the last synchronization. Then the children of every parent in
	 * memory are pulled through the Relation tag. Last, if ChildRelation is set, the small
	 * children of every child in memory are pulled. Each record found locally by ELEMENTID is
	 * saved with isNew false; otherwise it is created. Both cases carry synchDate.
	 */
	private void synchronize2() {
		// Only a task started from the share dialog has eIsSharedWith set; when synchronize calls
		// this on the first task, this block is skipped.
		if (eIsSharedWith != null) {


			// Pull list of produt from the shared caddie
			final String request = "<ELEMENTID>"
					+ eIsSharedWith.getDataValueofElement(app.SynchPlan.Parent + "ISSHAREDWITH").Value
					+ "</ELEMENTID>";

			// The request sent as ELEMENTID is the share's value under the name formed by Parent
			// followed by ISSHAREDWITH.
			WebServiceConnection wsc = new WebServiceConnection(ac, app.getElmtType(app.SynchPlan.Parent), app);

			final List<Elmt> lCADDIE = new ArrayList<Elmt>();
			// No date is passed here, unlike the later searches, which pass lastSynch.
			int result = wsc.searchOnMysqlDv(request, null, lCADDIE);
			if(result == 1){
				throw new EmptyStackException();
			}

			for (Elmt eSynchCaddie : lCADDIE) {
				eSynchCaddie.isOnline = true;

				// Look if register already in the db
				app.getElmtType(eSynchCaddie.Type).HasToBeSynch = false;
				// HasToBeSynch is cleared only around the local lookup, then set to true whatever
				// it was before; the same pattern repeats for every lookup below.
				List<Elmt> lSearch = app.searchByDataValue(app.getElmtType(eSynchCaddie.Type), eSynchCaddie.getDataValueofElement("ELEMENTID"), "= ?", eSynchCaddie.getDataValueofElement("ELEMENTID").Value);
				app.getElmtType(eSynchCaddie.Type).HasToBeSynch = true;
				if (lSearch.size() > 0) {
					eSynchCaddie.isNew = false;
					eSynchCaddie.modification_date = synchDate;
					app.saveElmt(eSynchCaddie, "ELEMENTID", false);
				} else {
					eSynchCaddie.modification_date = synchDate;
					app.createElmt(eSynchCaddie, false);
				}

				// pull products from the new list

				final String request1 = "<" + app.SynchPlan.Relation + ">"
						+ eSynchCaddie.getDataValueofElement("ELEMENTID").Value + "</"
						+ app.SynchPlan.Relation + ">";

				// Children are requested with the parent's id wrapped in the Relation tag, e.g.
				// Relation R and id 7 give <R>7</R>.
				WebServiceConnection wsc1 = new WebServiceConnection(ac,  app.getElmtType(app.SynchPlan.Child), app);

				List<Elmt> lProduct = new ArrayList<Elmt>();
				int result1 = wsc1.searchOnMysqlDv(request1, null, lProduct);

				if(result1 == 1){
					throw new EmptyStackException();
				}

				for (Elmt eSynchProduct : lProduct) {
					eSynchProduct.isOnline = true;
					//register already in db
					app.getElmtType(eSynchProduct.Type).HasToBeSynch = false;
					lSearch = app.searchByDataValue(app.getElmtType(eSynchProduct.Type), eSynchProduct.getDataValueofElement("ELEMENTID"), "= ?", eSynchProduct.getDataValueofElement("ELEMENTID").Value);
					app.getElmtType(eSynchProduct.Type).HasToBeSynch = true;
					if (lSearch.size() > 0) {
						eSynchProduct.modification_date = synchDate;
						eSynchProduct.isNew = false;
						app.saveElmt(eSynchProduct, "ELEMENTID", false);
					} else {
						eSynchProduct.modification_date = synchDate;
						app.createElmt(eSynchProduct, false);
					}
					// Marks the child list for refresh after each imported child.
					app.getElmtType(app.SynchPlan.Child).ListHasToBeRefresh = true;
				}

			}

		}

		String lastSynch = app.getPersistedFormat("SYNCHRONIZATION", "");
		if (lastSynch.equals("")) {
			lastSynch = "1900-01-00";
		}

		// For each share in memory, only parent records changed after lastSynch are pulled.
		for (Elmt eSynch : app.getElmtType("ISSHAREDWITH").currentElmts) {
			// Pull list of produt from the shared caddie
			final String request = "<ELEMENTID>"
					+ eSynch.getDataValueofElement(app.SynchPlan.Parent + "ISSHAREDWITH").Value + "</ELEMENTID>";

			WebServiceConnection wsc = new WebServiceConnection(ac, app.getElmtType(app.SynchPlan.Parent), app);

			final List<Elmt> lCADDIE = new ArrayList<Elmt>();

			int result = wsc.searchOnMysqlDv(request, lastSynch, lCADDIE);
			if(result == 1){
				throw new EmptyStackException();
			}

			for (Elmt eSynchCaddie : lCADDIE) {
				eSynchCaddie.isOnline = true;
				//register already in db
				app.getElmtType(eSynchCaddie.Type).HasToBeSynch = false;
				List<Elmt> lSearch = app.searchByDataValue(app.getElmtType(eSynchCaddie.Type), eSynchCaddie.getDataValueofElement("ELEMENTID"), "= ?", eSynchCaddie.getDataValueofElement("ELEMENTID").Value);
				app.getElmtType(eSynchCaddie.Type).HasToBeSynch = true;

				if (lSearch.size() > 0) {
					eSynchCaddie.modification_date = synchDate;
					eSynchCaddie.isNew = false;
					app.saveElmt(eSynchCaddie, "ELEMENTID", false);
				} else {
					eSynchCaddie.modification_date = synchDate;
					app.createElmt(eSynchCaddie, false);
				}
			}
		}

		// Children are requested for every parent held in memory, not only for the parents pulled
		// above.
		for (Elmt eSynchCaddie : app.getElmtType(app.SynchPlan.Parent).currentElmts) {
			// pull products from the new list
			final String request = "<" + app.SynchPlan.Relation + ">"
					+ eSynchCaddie.getDataValueofElement("ELEMENTID").Value + "</"
					+ app.SynchPlan.Relation + ">";

			WebServiceConnection wsc = new WebServiceConnection(ac, app.getElmtType(app.SynchPlan.Child) , app);

			List<Elmt> lProductToImport = new ArrayList<Elmt>();
			int result = wsc.searchOnMysqlDv(request, lastSynch, lProductToImport);
			if(result == 1){
				throw new EmptyStackException();
			}

			for (Elmt eSynchProduct : lProductToImport) {
				eSynchProduct.isOnline = true;
				//Register already in db
				app.getElmtType(eSynchProduct.Type).HasToBeSynch = false;
				List<Elmt> lSearch = app.searchByDataValue(app.getElmtType(eSynchProduct.Type), eSynchProduct.getDataValueofElement("ELEMENTID"), "= ?", eSynchProduct.getDataValueofElement("ELEMENTID").Value);
				app.getElmtType(eSynchProduct.Type).HasToBeSynch = true;

				if (lSearch.size() > 0) {
					eSynchProduct.isNew = false;
					eSynchProduct.modification_date = synchDate;

					app.saveElmt(eSynchProduct, "ELEMENTID", false);
				} else {
					eSynchProduct.modification_date = synchDate;
					app.createElmt(eSynchProduct, false);
				}
				app.getElmtType(app.SynchPlan.Child).HasToReloadList =true;
			}

		}

		// The small-child level is optional; without a ChildRelation the pull stops at children.
		if (app.SynchPlan.ChildRelation != null) {

			for (Elmt eChild : app.getElmtType(app.SynchPlan.Child).currentElmts) {
				// pull products from the new list
				final String request = "<" + app.SynchPlan.ChildRelation + ">"
						+ eChild.getDataValueofElement("ELEMENTID").Value + "</"
						+ app.SynchPlan.ChildRelation + ">";

				WebServiceConnection wsc = new WebServiceConnection(ac, app.getElmtType(app.SynchPlan.SmallChild), app);

				List<Elmt> lProductToImport = new ArrayList<Elmt>();
				int result = wsc.searchOnMysqlDv(request, lastSynch, lProductToImport);
				if(result == 1){
					throw new EmptyStackException();
				}

				for (Elmt eSynchProduct : lProductToImport) {
					eSynchProduct.isOnline = true;
					//Already in db
					app.getElmtType(eSynchProduct.Type).HasToBeSynch = false;
					List<Elmt> lSearch = app.searchByDataValue(app.getElmtType(eSynchProduct.Type), eSynchProduct.getDataValueofElement("ELEMENTID"),"= ?", eSynchProduct.getDataValueofElement("ELEMENTID").Value);
					app.getElmtType(eSynchProduct.Type).HasToBeSynch = true;

					if (lSearch.size() > 0){
						eSynchProduct.modification_date = synchDate;
						eSynchProduct.isNew = false;
						app.saveElmt(eSynchProduct, "ELEMENTID", false);
					} else {
						eSynchProduct.modification_date = synchDate;
						app.createElmt(eSynchProduct, false);
					}
					app.getElmtType(app.SynchPlan.SmallChild).HasToReloadList =true;
				}
			}
		}
		
		synchronize3();

	}

	/**
	 * Exchanges changes in both directions for each element type flagged HasToBeSynch. Local
	 * elements changed after lastSynch are gathered first, then remote changes are imported. Local
	 * changes with the same ELEMENTID as an imported record are dropped, so the remote version
	 * wins, and the rest are uploaded. Only if the app reports being online afterwards is the end
	 * signalled and synchDate stored as the new last-synchronization time.
	 */
	private void synchronize3() {

		String lastSynch = app.getPersistedFormat("SYNCHRONIZATION", "");
		if (lastSynch.equals("")) {
			lastSynch = "1900-01-00";
		}

		// Elements modified locally since the last synchronization are sent
		// to the remote server
		DataValue sDv = new DataValue();
		// A value that names only the column, so the search compares modification_date with
		// lastSynch.
		sDv.ColumnName = "modification_date";
		for (ElmtType eT : app.getElmtTypes()) {
			if (eT.HasToBeSynch){
				eT.HasToBeSynch =  false;
				// Gathered before importing, so records stamped in this run are not sent back; the
				// next run compares with > against synchDate itself, so they stay excluded then
				// too.
				List<Elmt> lElmtToSend = app.searchByDataValue(eT,
						sDv, "> ?", lastSynch);
				eT.HasToBeSynch =  true;

				// Load from remote mysql database all column which have been
				// changed from the last synchronization

				WebServiceConnection wsc = new WebServiceConnection(ac, eT, app);

				final List<Elmt> lProductToImport = new ArrayList<Elmt>();
				// Unlike the tagged searches in synchronize2, no request filter is given here,
				// only lastSynch.
				int result = wsc.searchOnMysqlDv("", lastSynch,
						lProductToImport);
				if(result == 1){
					throw new EmptyStackException();
				}

				for (Elmt eSynchProduct : lProductToImport) {
					eSynchProduct.isOnline = true;
					//Register already in db
					eT.HasToBeSynch = false;
					List<Elmt> lSearch = app.searchByDataValue(eT, eSynchProduct.getDataValueofElement("ELEMENTID"), "= ?", eSynchProduct.getDataValueofElement("ELEMENTID").Value);
					eT.HasToBeSynch = true;

					if (lSearch.size() > 0) {
						eSynchProduct.isNew = false;
						eSynchProduct.modification_date = synchDate;
						app.saveElmt(eSynchProduct, "ELEMENTID", false);
						//Replace in local structure
						Elmt eToReplace = app.getElmtByElmtIdFkey(eSynchProduct.getDataValueofElement("ELEMENTID").Value, eSynchProduct.Type);

						// The copy in memory is swapped, at the same position, for the imported
						// one, which is marked isOnline false there.
						if(eToReplace!=null){
							eSynchProduct.isOnline = false;
							eT.currentElmts.set(eT.currentElmts.indexOf(eToReplace), eSynchProduct);
						}

						// Check that there is no reference in the list of element to send
						int count = lElmtToSend.size();
						// Matches are collected first and removed afterwards, so the list does not
						// change while it is being indexed.
						List<Elmt> lToRemove = new ArrayList<Elmt>();
						for(int i = 0;i<count;i++){

							if (eSynchProduct.getDataValueofElement("ELEMENTID").Value.equals(lElmtToSend.get(i).getDataValueofElement("ELEMENTID").Value)) {
								lToRemove.add(lElmtToSend.get(i));
							}
						}

						lElmtToSend.removeAll(lToRemove);

					} else {
						eSynchProduct.modification_date = synchDate;
						DataValue dvHasToDelete = eSynchProduct.getDataValueofElement("HASTOBEDELETED");
						// A new remote record is created unless its HASTOBEDELETED value is
						// exactly 1; a missing field or null value also leads to creation.
						if (dvHasToDelete == null || dvHasToDelete.Value == null) {

							app.createElmt(eSynchProduct, false);
						} else {
							if(dvHasToDelete.Value.equals("1")){
								// Marked as deleted: not created locally
							}else{
								app.createElmt(eSynchProduct, false);
							}

						}
					}	
				}

				// Remaining local changes are uploaded together with the first stored user.
				for (Elmt eSynch : lElmtToSend) {
					wsc.sendToMysql(eSynch, app.getElmtType("USER").currentElmts.get(0));

				}
			}
		}

		// Finish update timestamp
		if(app.isOnline()){
			// Users are reloaded from storage before the closing call.
			app.getElmtType("USER").currentElmts =  app.getAllElmts(app.getElmtType("USER"));

			WebServiceConnection wsc = new WebServiceConnection(ac, app.getElmtType("USER"), app);

			wsc.EndSynch();
			Type = "SYNCHRONIZE";
			// The stored time advances only here, so a failed or offline run repeats its time
			// window next time.
			app.setPersistedFormat("SYNCHRONIZATION", synchDate);
		}else{
			// Offline at the end: the run reports ERROR and the stored time stays unchanged.
			Type = "ERROR";
		}


	}
}
