/*
 * Shows the elements of one element type, chosen by the "ELMTTTAG" launch extra, as a list backed
 * by the shared application object, which holds types, relations, translations, settings and the
 * current element. onCreate builds the header, an optional help footer, the adapter over the
 * type's currentElmts list, and the click and long-press handlers. A tap either returns an ID to
 * the caller, links the tapped element to another one through a relation, opens a filtered child
 * list, or opens ReportTab on the element. The options menu adds, sorts, searches, exports,
 * bulk-scans or loads shared elements. lElmt and adapter are replaced together whenever the list
 * reloads, and the element type's HasToReloadList and ListHasToBeRefresh flags tell onRestart how
 * to refresh.
 */
package com.minelix.framework.cashregisterlite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.structural.CustomImage;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.Export;
import com.minelix.structural.FWContentProvider;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.Relation;
import com.minelix.structural.SearchField;
import com.minelix.structural.WebServiceConnection;
import com.minelix.structural.datavalue.DataValue;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs in one of two modes chosen by the launch extras: plain browsing, or add-existing mode
 * (ELMTTTAG plus ADDEXISTINGELMT), where tapping an element links it to the element named by
 * ELMTIDFROM and ELMTTTAGFROM through the relation TAGRELATION. A LOAD_FROM_CASH_REGISTER extra
 * makes a tap return the element's ID as the activity result instead.
 */
public class ElementList extends ListActivity {

    /**
     * Menu item ids written by onCreateOptionsMenu and matched by the switch in
     * onOptionsItemSelected, so each must stay distinct.
     */
    private static final int ADD_ELMT = 0;
    private static final int SHARED_ELMT = 1;
    private static final int SHEARCH_ELMT = 2;
    private static final int SORT_ELMT = 3;
    private static final int BULK_SCAN = 4;
    private static final int SELECT_PROVIDER = 5;
    private static final int EXPORT_ELMT = 6;
    /**
     * The list the adapter shows. It is assigned the type's currentElmts list itself, not a copy,
     * in onCreate, onRestart and after the shared load, and it is also the list that export and
     * the Limited size checks read.
     */
    private List<Elmt> lElmt;
    /**
     * Tag of the displayed element type; stays empty when the intent has no ELMTTTAG extra, and
     * the background loader assigns it from its parameter.
     */
    private String etTag;
    /**
     * Set only in add-existing mode; together with etTagFrom it locates the element the tapped
     * element is linked to.
     */
    private String etIdFrom;
    private String etTagFrom;
    private String tagRelationFrom;
    /**
     * Relation used in add-existing mode; it is the last relation whose Tag equals TAGRELATION,
     * and stays null if no relation matches.
     */
    private Relation r;
    /**
     * Becomes true only when both ELMTTTAG and ADDEXISTINGELMT are in the extras, and it is never
     * reset afterwards.
     */
    private Boolean addExisting = false;
    private FrameWorkApplication app;
    private GeneralInformation generalInformation;
    /**
     * Rebuilt as a new instance after a copy, a sort, a reload and the shared load; code that
     * holds a reference must read this field again rather than keep an old one.
     */
    private ElementListAdapter adapter;
    private static final String TAG = "ElementList";
    /**
     * Root view returned by the header builder; views inside it are found by their tags
     * "LISTVIEW", "ADMOB" and "PROGRESSBAR".
     */
    private LinearLayout mainLl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (FrameWorkApplication) getApplication();

        // Element types load lazily here, and every app.getElmtType call below depends on them.
        if (app.getElmtTypes() == null) {
            app.loadElmtTypes();
        }
        generalInformation = app.gI;

        //Get Tag of the ElmtType you want to display
        final Bundle objetbunble = this.getIntent().getExtras();
        // Defaults for a launch without extras; providerTag may also end up null when ELMTTTAG is
        // present without PROVIDERTAG.
        this.etTag = "";
        String providerTag = "";
        lElmt = null;

        if (objetbunble == null || !objetbunble.containsKey("ELMTTTAG")) {

        } else {
            // In plain mode the list is the type's current list. For a Type "1" type with an empty
            // list, it is filled later by the background loader started below.
            this.etTag = this.getIntent().getStringExtra("ELMTTTAG");
            providerTag = this.getIntent().getStringExtra("PROVIDERTAG");
            lElmt = app.getElmtType(this.etTag).currentElmts;

        }

        // Add-existing mode needs both keys. The source element, its type and the relation tags
        // come from extras the calling screen supplies.
        if (objetbunble == null || !objetbunble.containsKey("ELMTTTAG") || !objetbunble.containsKey("ADDEXISTINGELMT")) {

        } else {
            this.etTag = this.getIntent().getStringExtra("ELMTTTAG");
            addExisting = true;
            etTagFrom = this.getIntent().getStringExtra("ELMTTTAGFROM");
            etIdFrom = this.getIntent().getStringExtra("ELMTIDFROM");
            tagRelationFrom = this.getIntent().getStringExtra("TAGRELATIONFROM");
            String tagRelation = this.getIntent().getStringExtra("TAGRELATION");
            // There is no break, so when several relations share a tag the last one wins.
            for (Relation relation : app.getRelations()) {
                if (relation.Tag.equals(tagRelation))
                    r = relation;
            }
            lElmt = app.getElmtType(this.etTag).currentElmts;

        }

        //create header with the add button
        CustomImage bAdd = null;
        // The add button exists only for types whose Type is not "1" and that allow creating new
        // elements; otherwise the header gets null and shows no button.
        if (!app.getElmtType(this.etTag).Type.equals("1")) {
            if (app.getElmtType(this.etTag).CanCreateNew) {
                bAdd = new CustomImage(this, app, android.R.drawable.ic_menu_add);
                bAdd.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the launch extras along so a PARENTID and PARENTRELATIONTAG given
                        // to this list are copied into the new element.
                        addNewElmt(objetbunble);
                    }
                });
            }
        }
        generalInformation = app.gI;
        // The title is the translation of "ENTITY_" plus the type tag, e.g. "ENTITY_CUSTOMER" for
        // tag CUSTOMER.
        mainLl = generalInformation.getHeader(ElementList.this, app.getTranslation("ENTITY_" + etTag), "List", bAdd);
        setContentView(mainLl);

        // A Type "1" type with nothing loaded gets a centred spinner and a background fetch of its
        // shared elements. The spinner is tagged so onPostExecute can find it and clear its
        // container once the data arrives.
        if (app.getElmtType(this.etTag).Type.equals("1") && app.getElmtType(this.etTag).currentElmts.size() == 0) {
            LinearLayout l = new LinearLayout(this);

            if (!app.app_version.equals("Free")) {
                l = (LinearLayout) ((LinearLayout) mainLl.getChildAt(0));
            } else {
                l = (LinearLayout) ((LinearLayout) mainLl.getChildAt(1));
            }
            LinearLayout pbLl = new LinearLayout(this);
            pbLl.setGravity(Gravity.CENTER_HORIZONTAL);

            ProgressBar pb = new ProgressBar(this);
            pb.setTag("PROGRESSBAR");

            pbLl.addView(pb);
            mainLl.addView(pbLl);

            // The "SHAREDLIST" type string selects the branch in onPostExecute that installs the
            // fetched list.
            loadSharedElements sharedLoader = new loadSharedElements("SHAREDLIST");
            sharedLoader.execute(this.etTag);
        }


        final ListView lv = getListView();
        getListView().setDivider((getResources().getDrawable(android.R.color.darker_gray)));
        lv.setDividerHeight(1);
        // The help footer appears only while the ELEMENT_HELP setting is still empty and
        // "INT_HELP_" plus the tag translates to something other than the key itself, which the
        // comparison treats as a real help text.
        if (app.getPersistedFormat("ELEMENT_HELP", "").equals("") && !app.getTranslation("INT_HELP_" + etTag).equals("INT_HELP_" + etTag)) {
            final TextView tvFooterView = new TextView(this);
            tvFooterView.setTextColor(Color.BLACK);
            tvFooterView.setPadding(10, 10, 10, 10);
            // Tapping the footer offers a single Delete entry. Choosing it stores "false" under
            // ELEMENT_HELP, so the footer stays hidden on later launches, and removes it from the
            // current list at once.
            tvFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(ElementList.this);

                    CharSequence[] items = new CharSequence[1];

                    items[0] = app.getTranslation("INT_Delete");

                    adb.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            if (item == 0) {
                                app.setPersistedFormat("ELEMENT_HELP", "false");
                                lv.removeFooterView(tvFooterView);
                            }

                        }
                    });

                    adb.show();
                }
            });
            // The help translation is rendered as HTML, so it may carry simple markup.
            tvFooterView.setText(Html.fromHtml(app.getTranslation("INT_HELP_" + etTag)));
            lv.addFooterView(tvFooterView);
        }

        // The provider tag from the intent is handed to the adapter after construction and may be
        // null.
        adapter = new ElementListAdapter(lElmt, this, etTag, false, app, null);
        adapter.providerTag = providerTag;
        setListAdapter(adapter);

        this.getListView().setOnCreateContextMenuListener(this);
        lv.setTextFilterEnabled(true);


        // Taps go through onItemClickAction, which also reads the launch extras to decide what a
        // tap means.
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                onItemClickAction(position);
            }
        });

        // The long-press menu is attached once, at creation, and only if the type allows creating,
        // the list already holds elements, its first element is not online and the app is not
        // locked. A list that was empty at launch therefore gets no long-press menu until the
        // activity is created again.
        if (app.getElmtType(etTag).CanCreateNew && lElmt.size() > 0 && !lElmt.get(0).isOnline && !app.appSettings.Lock)
            lv.setOnItemLongClickListener(new OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> av, View v,
                                               final int pos, long id) {
                    // Three fixed entries (Delete, Edit, Copy) plus one per content provider of
                    // the type. With two providers there are five items, and indices 3 and 4 map
                    // to providers 0 and 1.
                    int nbrOptions = 3;
                    int i;
                    for (i = 0; i < app.getElmtType(etTag).lContentProviders.size(); i++) {
                        nbrOptions++;
                    }
                    CharSequence[] items = new CharSequence[nbrOptions];
                    items[0] = app.getTranslation("INT_Delete");
                    items[1] = app.getTranslation("INT_Edit");
                    items[2] = app.getTranslation("INT_Copy");
                    for (i = 0; i < app.getElmtType(etTag).lContentProviders.size(); i++) {
                        items[i + 3] = app.getTranslation(app.getElmtType(etTag).lContentProviders.get(i).Name);
                    }
                    AlertDialog.Builder adb = new AlertDialog.Builder(ElementList.this);

                    adb.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            if (item == 0) {
                                deleteElmt(pos);
                            }
                            if (item == 1) {
                                // Edit makes the element the app's current element with editing
                                // allowed and opens ReportTab on it.
                                Elmt e = adapter.getItem(pos);
                                app.setCurrentElmt(e);
                                app.reportEditability = true;
                                Intent intent = new Intent(ElementList.this, ReportTab.class);
                                ElementList.this.startActivity(intent);
                            }
                            if (item == 2) {
                                // In the Limited version a copy is refused with a warning once the
                                // list holds five or more elements (size greater than 4).
                                if (app.app_version.equals("Limited") && lElmt.size() > 4) {
                                    app.gI.GetLimitedWarning(ElementList.this);

                                } else {
                                    app.copyElmt(adapter.getItem(pos), true);
                                    // A new adapter is built over lElmt and set on the view tagged
                                    // LISTVIEW, so the list is redrawn from scratch after the
                                    // copy.
                                    adapter = new ElementListAdapter(lElmt, ElementList.this, etTag, false, app, null);
                                    ((ListView) mainLl.findViewWithTag("LISTVIEW")).setAdapter(adapter);
                                }
                            }
                            // Provider entries start at index 3, so item i + 3 selects provider i.
                            for (int i = 0; i < app.getElmtType(etTag).lContentProviders.size(); i++) {
                                if (item == i + 3) {
                                    final FWContentProvider cpt = app.getElmtType(etTag).lContentProviders.get(i);
                                    // The values sent are "ET", set to the provider's element
                                    // type, plus every attribute with a non-empty value whose data
                                    // value maps to a column for this provider; attributes without
                                    // a mapping are skipped.
                                    ContentValues values = new ContentValues();
                                    values.put("ET", cpt.ElmtType);
                                    for (DataValue dv : adapter.getItem(pos).Attributes) {
                                        if (dv.Value != null && !dv.Value.equals("")) {
                                            if (ElmtType.getContentProviderTag(app.getElmtType(etTag).getDataValue(dv.Tag), cpt.Tag) != null) {
                                                values.put(ElmtType.getContentProviderTag(app.getElmtType(etTag).getDataValue(dv.Tag), cpt.Tag), dv.Value);
                                            }
                                        }
                                    }

                                    try {
                                        // Both the plain URI and the URI with "free" appended are
                                        // checked with isCallable, and the values are inserted
                                        // into each one that answers. If neither answers, or an
                                        // insert throws, the install prompt is shown instead.
                                        if (generalInformation.isCallable(cpt.Uri) && generalInformation.isCallable(cpt.Uri + "free")) {

                                            getContentResolver().insert(
                                                    Uri.parse("content://" + cpt.Uri), values);
                                            getContentResolver().insert(
                                                    Uri.parse("content://" + cpt.Uri + "free"), values);
                                            // The sent element is deleted afterwards only when
                                            // deleteAfterSend is 0.
                                            if (app.appSettings.deleteAfterSend == 0)
                                                deleteElmt(pos);
                                        } else if (generalInformation.isCallable(cpt.Uri)) {
                                            getContentResolver().insert(
                                                    Uri.parse("content://" + cpt.Uri), values);
                                            if (app.appSettings.deleteAfterSend == 0)
                                                deleteElmt(pos);
                                        } else if (generalInformation.isCallable(cpt.Uri + "free")) {
                                            getContentResolver().insert(
                                                    Uri.parse("content://" + cpt.Uri + "free"), values);
                                            if (app.appSettings.deleteAfterSend == 0)
                                                deleteElmt(pos);
                                        } else {
                                            appIsMissing(cpt, i);
                                        }
                                    } catch (Exception e) {
                                        // Any failure while checking or inserting is handled
                                        // exactly like a missing receiving app.
                                        appIsMissing(cpt, i);
                                    }
                                }
                            }
                        }
                    });

                    adb.show();
                    return true;
                }
            });


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics tracking is started here and stopped in onStop, so the two calls stay paired
        // over the activity's visible lifetime.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Shows a dialog titled with the translated name of provider i of the current type. Install
     * opens the store listing for the provider URI with "free" appended, used as the package id;
     * Cancel is a button tagged "CANCEL".
     */
    private void appIsMissing(final FWContentProvider cpt, int i) {
        final CustomizeDialog cd = new CustomizeDialog(this, app.getTranslation(app.getElmtType(etTag).lContentProviders.get(i).Name), app);


        cd.setBody(app.getTranslation("INT_Missing_App"));
        Button bInstall = cd.addButton("Install");
        bInstall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse("market://details?id=" + cpt.Uri + "free"));
                startActivity(intent2);
            }
        });
        cd.addButton("Cancel", "CANCEL");
        cd.show();
    }

    /**
     * Looks up the element at pos through the adapter, hands it to the application for deletion,
     * then asks the adapter to redraw.
     */
    private void deleteElmt(int pos) {
        app.deleteElmt(adapter.getItem(pos));
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onBackPressed() {
        // When the type's first sort-list entry has Type "1", the relation named by its Direction
        // is looked up and its source type is flagged HasToReloadList, so that list reloads in
        // onRestart when it comes back to the front.
        if (app.getElmtType(etTag).sList.get(0).Type.equals("1")) {
            String relationTag = app.getElmtType(etTag).sList.get(0).Direction;
            Relation r = null;
            for (Relation relation : app.getRelations()) {
                if (relation.Tag.equals(relationTag))
                    r = relation;
            }
            String eTSource = r.ElmtTypeTagSource;

            app.getElmtType(eTSource).HasToReloadList = true;
        }
        this.finish();

    }

    @Override
    public void onDestroy() {
        // Only the Free version shows an ad view. It is looked up by its ADMOB tag and may be
        // absent, hence the null check.
        if (app.app_version.equals("Free")) {
            // Destroy the AdView.
            AdView av = ((AdView) mainLl.findViewWithTag("ADMOB"));
            if (av != null)
                av.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Ad loading is stopped while paused, under the same Free version and null checks used in
        // onDestroy.
        if (app.app_version.equals("Free")) {
            AdView av = ((AdView) mainLl.findViewWithTag("ADMOB"));
            if (av != null)
                av.stopLoading();

        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads from storage only when a reload was requested and the app is not showing a
        // shared list; otherwise it redraws if a refresh was requested. Each flag is cleared after
        // use, so each request is handled once.
        if (!app.SharedList && app.getElmtType(etTag).HasToReloadList) {
            // currentElmts and lElmt are reassigned together so both keep pointing at the same
            // list.
            app.getElmtType(etTag).currentElmts = app.getAllElmts(app.getElmtType(etTag));
            lElmt = app.getElmtType(etTag).currentElmts;
            adapter = new ElementListAdapter(lElmt, this, etTag, false, app, null);
            ((ListView) mainLl.findViewWithTag("LISTVIEW")).setAdapter(adapter);
            app.getElmtType(etTag).HasToReloadList = false;
        } else if (app.getElmtType(etTag).ListHasToBeRefresh) {
            adapter.notifyDataSetChanged();
            app.getElmtType(etTag).ListHasToBeRefresh = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Decides what a tap does. A LOAD_FROM_CASH_REGISTER extra returns the element ID to the
     * caller; add-existing mode links the tapped element; a Type "1" first sort entry opens a
     * filtered child list; anything else opens the element in ReportTab.
     */
    private void onItemClickAction(int position) {
        Bundle objetbunble = this.getIntent().getExtras();
        if (objetbunble != null && objetbunble.containsKey("LOAD_FROM_CASH_REGISTER")) {

            Intent returnIntent = new Intent();
            // The result carries the value of the element's "ID" data value under the key "ID".
            returnIntent.putExtra("ID", adapter.getItem(position).getDataValueofElement("ID").Value);
            setResult(RESULT_OK, returnIntent);
            finish();

        } else {
            // Only elements that are not online can be linked; online elements fall through to
            // normal navigation.
            if (addExisting && !adapter.getItem(position).isOnline) {
                Elmt eFrom = app.getElmtByIdPkeyFromCurrentList(etIdFrom, etTagFrom);
                Elmt e = adapter.getItem(position);
                app.reportEditability = true;
                // Relation Type 0 links by copying a column. Whichever of the two elements has the
                // relation's source type receives the other's ColumnTarget value in its
                // ColumnSource and is saved. For example, if e has the source type, e.ColumnSource
                // takes eFrom.ColumnTarget and e is saved.
                if (r.Type == 0) {
                    if (e.Type.equals(r.ElmtTypeTagSource)) {
                        e.getDataValueofElement(r.ColumnSource).Value = eFrom.getDataValueofElement(r.ColumnTarget).Value;
                        app.saveElmt(e, "ID", true);
                    } else {
                        eFrom.getDataValueofElement(r.ColumnSource).Value = e.getDataValueofElement(r.ColumnTarget).Value;
                        app.saveElmt(eFrom, "ID", true);
                    }
                } else {
                    // Any other relation type creates a separate link element whose type is the
                    // relation's tag. Its column named source type + relation tag gets the source
                    // side's ColumnSource, and its column named relation tag + target type gets
                    // the target side's ColumnTarget.
                    Elmt eRelation = new Elmt(app.getElmtType(r.Tag));
                    if (r.ElmtTypeTagSource.equals(e.Type)) {
                        eRelation.getDataValueofElement(r.ElmtTypeTagSource + r.Tag).Value = e.getDataValueofElement(r.ColumnSource).Value;
                        eRelation.getDataValueofElement(r.Tag + r.ElmtTypeTagTarget).Value = eFrom.getDataValueofElement(r.ColumnTarget).Value;
                    } else {
                        eRelation.getDataValueofElement(r.ElmtTypeTagSource + r.Tag).Value = eFrom.getDataValueofElement(r.ColumnSource).Value;
                        eRelation.getDataValueofElement(r.Tag + r.ElmtTypeTagTarget).Value = e.getDataValueofElement(r.ColumnTarget).Value;
                    }
                    app.createElmt(eRelation, true);

                }
                // Empties every formula field of the source type that has AllowOwnData set on the
                // source element.
                for (DataValue dveFrom : app.getElmtType(etTagFrom).lDV) {
                    if (dveFrom.Formula != null && !dveFrom.Formula.equals("") && dveFrom.AllowOwnData) {
                        eFrom.getDataValueofElement(dveFrom.Tag).Value = "";
                    }
                }
                // The screen held in ac2, when set, is closed together with this one.
                if (app.ac2 != null)
                    app.ac2.finish();
                this.finish();
            } else {
                // Drill-down: the first sort entry's Direction names a relation. A new ElementList
                // opens for the relation's source type, showing only elements whose value for that
                // relation tag equals the tapped element's ColumnTarget value.
                if (app.getElmtType(etTag).sList.get(0).Type.equals("1")) {

                    Intent intent = new Intent(this, ElementList.class);

                    String relationTag = app.getElmtType(etTag).sList.get(0).Direction;
                    Relation r = null;
                    for (Relation relation : app.getRelations()) {
                        if (relation.Tag.equals(relationTag))
                            r = relation;
                    }
                    String eTSource = r.ElmtTypeTagSource;
                    intent.putExtra("ELMTTTAG", eTSource);
                    // The filtered list is stored on the target type before the new activity
                    // starts, because its onCreate reads it from currentElmts.
                    app.getElmtType(eTSource).currentElmts = app.searchByDataValue(app.getElmtType(eTSource), app.getElmtType(eTSource).getDataValue(relationTag), "= ?", adapter.getItem(position).getDataValueofElement(r.ColumnTarget).Value);

                    Elmt e = adapter.getItem(position);

                    // PARENTID and PARENTRELATIONTAG let the child list prefill the parent link on
                    // elements added there, through addNewElmt and the bulk-scan path.
                    intent.putExtra("PARENTID", e.getDataValueofElement(r.ColumnTarget).Value);
                    intent.putExtra("PARENTRELATIONTAG", r.Tag);

                    startActivity(intent);
                } else {
                    Elmt e = adapter.getItem(position);
                    app.setCurrentElmt(e);
                    Intent intent = new Intent(this, ReportTab.class);
                    startActivity(intent);
                }

            }
        }
    }

    /**
     * Invoked during init to give the Activity a chance to set up its Menu.
     *
     * @param menu the Menu to which entries may be added
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A locked app shows only Search, the entry added after this block.
        if (!app.appSettings.Lock) {
            if (!app.getElmtType(etTag).Type.equals("1")) {
                if (app.getElmtType(etTag).CanCreateNew) {
                    menu.add(0, ADD_ELMT, 0, app.getTranslation("INT_Add")).setIcon(android.R.drawable.ic_menu_add);
                    // Shared is offered only for types that can create elements and whose Type is
                    // neither "0" nor "1".
                    if (!app.getElmtType(etTag).Type.equals("0"))
                        menu.add(0, SHARED_ELMT, 0, app.getTranslation("PP_SHARED_" + etTag)).setIcon(android.R.drawable.ic_menu_mapmode);
                    menu.add(0, SORT_ELMT, 0, app.getTranslation("INT_Sort")).setIcon(android.R.drawable.ic_menu_sort_by_size);

                }
            }


            // Bulk Scan and Select Provider are added inside the loop, once for each scan-type
            // data value, and only when the type names a BulkScanDV.
            for (DataValue dv : app.getElmtType(etTag).lDV) {
                if (dv.Type == DataValue.DVScan && !app.getElmtType(etTag).BulkScanDV.equals("")) {
                    menu.add(0, BULK_SCAN, 0, app.getTranslation("INT_Bulk_Scan")).setIcon(R.drawable.ic_menu_bulk_scan);
                    menu.add(0, SELECT_PROVIDER, 0, app.getTranslation("INT_Select_Provider")).setIcon(android.R.drawable.ic_input_get);
                }
            }
            menu.add(0, EXPORT_ELMT, 0, app.getTranslation("INT_Send")).setIcon(android.R.drawable.ic_menu_send);
        }
        menu.add(0, SHEARCH_ELMT, 0, app.getTranslation("INT_Search")).setIcon(android.R.drawable.ic_search_category_default);
        return true;
    }

    /**
     * Invoked when the user selects an item from the Menu.
     *
     * @param item the Menu entry which was selected
     * @return true if the Menu item was legit (and we consumed it), false
     * otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not matched by the switch return false so the framework can handle them.
        switch (item.getItemId()) {
            case ADD_ELMT:
                addNewElmt(getIntent().getExtras());
                return true;
            case SHARED_ELMT:
                // Shared elements load only with a network connection. The list is emptied, a
                // tagged spinner is appended and the background loader started. HasToReloadList
                // and app.SharedList are set so onRestart does not overwrite the shared list with
                // stored data.
                if (app.isOnline()) {
                    lElmt = new ArrayList<Elmt>();
                    LinearLayout l = (LinearLayout) mainLl.getChildAt(0);

                    LinearLayout pbLl = new LinearLayout(this);
                    pbLl.setGravity(Gravity.CENTER_HORIZONTAL);

                    ProgressBar pb = new ProgressBar(this);
                    pb.setTag("PROGRESSBAR");

                    pbLl.addView(pb);
                    mainLl.addView(pbLl);


                    loadSharedElements sharedLoader = new loadSharedElements("SHAREDLIST");
                    sharedLoader.execute(this.etTag);

                    app.getElmtType(etTag).HasToReloadList = true;
                    app.SharedList = true;
                } else {
                    Toast.makeText(this, app.getTranslation("INT_No_Internet_Access"), Toast.LENGTH_SHORT).show();
                }
                return true;
            case SHEARCH_ELMT:
                // Search takes over from this screen, which finishes, and forwards the
                // add-existing extras so the search results keep the linking mode.
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("ETTAG", etTag);
                Bundle objetbunble = this.getIntent().getExtras();
                if (objetbunble != null && objetbunble.containsKey("ADDEXISTINGELMT")) {
                    intent.putExtra("ADDEXISTINGELMT", "");
                    intent.putExtra("ELMTTTAGFROM", objetbunble.getString("ELMTTTAGFROM"));
                    intent.putExtra("ELMTIDFROM", objetbunble.getString("ELMTIDFROM"));
                    intent.putExtra("TAGRELATIONFROM", objetbunble.getString("TAGRELATIONFROM"));
                    intent.putExtra("TAGRELATION", objetbunble.getString("TAGRELATION"));
                }
                startActivity(intent);
                this.finish();
                return true;
            case SORT_ELMT:
                // Sort dialog spinner: an empty first entry, then one label per search field.
                // Fields whose attribute contains "::" use their own label; others use the label
                // of the data value with the same tag.
                final CustomizeDialog cd = new CustomizeDialog(this, "      " + app.getTranslation("INT_Sort") + "      ", app);
                List<String> lSort = new ArrayList<String>();
                lSort.add("");
                for (SearchField sf : app.getElmtType(etTag).lSearchField) {
                    if (sf.Attribute.contains("::")) {
                        lSort.add(app.getTranslation(sf.Label));
                    } else {
                        for (DataValue dv : app.getElmtType(etTag).lDV) {
                            if (dv.Tag.equals(sf.Attribute)) {
                                lSort.add(app.getTranslation(dv.Label));
                            }
                        }
                    }
                }
                // The current SortTag is turned into a label so the spinner can preselect it. A
                // "::" tag uses the matching search field label, and a plain tag uses its data
                // value label.
                String groupTagToDisplay = app.getElmtType(etTag).sList.get(0).SortTag;
                if (groupTagToDisplay.contains("::")) {
                    for (SearchField sf : app.getElmtType(etTag).lSearchField) {
                        if (groupTagToDisplay.equals(sf.Attribute)) {
                            groupTagToDisplay = sf.Label;
                        }
                    }
                } else if (!groupTagToDisplay.equals("")) {
                    groupTagToDisplay = app.getElmtType(etTag).getDataValue(groupTagToDisplay).Label;
                }
                final Spinner s = cd.addSpinner(lSort, String.valueOf(lSort.indexOf(app.getTranslation(groupTagToDisplay))));
                final CheckBox cbGroup = cd.addCheckBox(app.getElmtType(etTag).sList.get(0).Group, app.getTranslation("INT_Group"));

                Button b = cd.addButton(app.getTranslation("INT_Sort"));
                b.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ElmtType eT = app.getElmtType(etTag);
                        // Position 0 clears sorting. Position p maps to lSearchField.get(p - 1),
                        // so the spinner must hold exactly one entry per search field in the same
                        // order.
                        if (s.getSelectedItemPosition() == 0) {
                            eT.sList.get(0).SortTag = "";
                        } else {
                            eT.sList.get(0).SortTag = app.getElmtType(etTag).lSearchField.get(s.getSelectedItemPosition() - 1).Attribute;
                        }
                        // Each press flips SortOrder between 0 and 1, so sorting twice by the same
                        // field reverses the order and then restores it.
                        if (eT.sList.get(0).SortOrder == 0) {
                            eT.sList.get(0).SortOrder = 1;
                        } else {
                            eT.sList.get(0).SortOrder = 0;
                        }
                        if (cbGroup.isChecked()) {
                            eT.sList.get(0).Group = true;
                        } else {
                            eT.sList.get(0).Group = false;
                        }
                        // The sort list is saved before the adapter is rebuilt over lElmt, so the
                        // new adapter sees the new sort and grouping.
                        app.saveLD(eT);

                        adapter.notifyDataSetChanged();
                        adapter = new ElementListAdapter(lElmt, ElementList.this, etTag, false, app, null);
                        ((ListView) mainLl.findViewWithTag("LISTVIEW")).setAdapter(adapter);
                        cd.cancel();
                    }
                });
                cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");

                cd.show();
                return true;
            case EXPORT_ELMT:

                // Both export formats email the current lElmt with ";" as the separator; only the
                // CSV or TXT format code differs.
                AlertDialog.Builder adb2 = new AlertDialog.Builder(this);

                CharSequence[] items2 = new CharSequence[2];

                items2[0] = "CSV";
                items2[1] = app.getTranslation("INT_Text");

                adb2.setItems(items2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (item == 0) {
                            Export ex = new Export(app, ElementList.this);
                            ex.sendElmtByEmail(lElmt, etTag, Export.CSV, ";");
                        }
                        if (item == 1) {
                            Export ex = new Export(app, ElementList.this);
                            ex.sendElmtByEmail(lElmt, etTag, Export.TXT, ";");
                        }
                    }
                });

                adb2.show();
                return true;
            case BULK_SCAN:
                // Bulk scan starts ReportTab on a fresh current element of this type, with the
                // parent link prefilled when this list was opened as a child list, and with both
                // BULKSCAN and NEWELMT flags set.
                Elmt newE = new Elmt(app.getElmtType(etTag));
                app.setCurrentElmt(newE);

                Intent intent1 = new Intent(this, ReportTab.class);
                Bundle objetbunble2 = this.getIntent().getExtras();
                if (objetbunble2 != null && objetbunble2.containsKey("PARENTID")) {
                    newE.getDataValueofElement(objetbunble2.getString("PARENTRELATIONTAG")).Value = objetbunble2.getString("PARENTID");
                    intent1.putExtra("PARENTRELATIONTAG", objetbunble2.getString("PARENTRELATIONTAG"));
                    intent1.putExtra("PARENTID", objetbunble2.getString("PARENTID"));

                }
                intent1.putExtra("BULKSCAN", "");
                intent1.putExtra("NEWELMT", "");
                startActivity(intent1);
                return true;
            case SELECT_PROVIDER:
                // The provider picker receives a fresh, unsaved element of this type.
                generalInformation.DisplaySelectProvider(this, new Elmt(app.getElmtType(etTag)));
                return true;

        }

        return false;
    }

    /**
     * In the Limited version a list of five or more elements shows a warning instead of creating.
     * Otherwise a new element becomes current; when the extras carry PARENTID, the data value
     * named by PARENTRELATIONTAG is set to it before ReportTab opens with the NEWELMT flag.
     */
    private void addNewElmt(Bundle objetbunble) {
        if (app.app_version.equals("Limited") && lElmt.size() > 4) {
            app.gI.GetLimitedWarning(ElementList.this);

        } else {
            Elmt newE = new Elmt(app.getElmtType(etTag));
            app.setCurrentElmt(newE);

            Intent intent = new Intent(this, ReportTab.class);
            if (objetbunble != null && objetbunble.containsKey("PARENTID")) {
                newE.getDataValueofElement(objetbunble.getString("PARENTRELATIONTAG")).Value = objetbunble.getString("PARENTID");
                intent.putExtra("PARENTRELATIONTAG", objetbunble.getString("PARENTRELATIONTAG"));
                intent.putExtra("PARENTID", objetbunble.getString("PARENTID"));

            }

            intent.putExtra("NEWELMT", "");
            startActivity(intent);
        }
    }


    /**
     * Background fetch of shared elements for one type. The Type string chosen by the caller
     * decides what onPostExecute does; "LIST" does nothing and only "SHAREDLIST" installs the
     * result.
     */
    public class loadSharedElements extends AsyncTask<String, Integer, Integer> {

        private String Type;

        public loadSharedElements(String Type) {
            this.Type = Type;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // etTag is overwritten from the parameter; both callers pass this.etTag, so the value
            // stays the same.
            etTag = params[0];
            WebServiceConnection wsc = new WebServiceConnection(ElementList.this, app.getElmtType(etTag), app);
            wsc.Type = 1;
            // The fetched list is stored straight on the type's currentElmts from the worker
            // thread; the returned 1 is not examined.
            app.getElmtType(params[0]).currentElmts = wsc.retreiveSharedElementFromMysql("0");
            return 1;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (Type.equals("LIST")) {


            } else if (Type.equals("SHAREDLIST")) {

                // On the UI thread: take the stored list, clear the spinner's container, then
                // build a new adapter over the list and set it on the view tagged LISTVIEW.
                lElmt = app.getElmtType(etTag).currentElmts;
                ((LinearLayout) ((ProgressBar) mainLl.findViewWithTag("PROGRESSBAR")).getParent()).removeAllViews();

                adapter = new ElementListAdapter(lElmt, ElementList.this, etTag, false, app, null);
                ((ListView) mainLl.findViewWithTag("LISTVIEW")).setAdapter(adapter);
                // The type is flagged HasToReloadList, which onRestart acts on only when
                // app.SharedList is false.
                app.getElmtType(etTag).HasToReloadList = true;
                cancel(true);
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
