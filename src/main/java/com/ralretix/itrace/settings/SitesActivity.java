/*
 * Shows the stored sites in a multi-select list and works in one of two modes, picked by the
 * "request_code" extra of the starting intent. In select mode a tap returns the site's id to the
 * caller with RESULT_OK, and the home button cancels. Otherwise a tap opens SiteEditActivity, the
 * add menu item opens SiteNewActivity, and a long press starts a contextual action mode for
 * deleting the checked sites. While that mode runs, mActionMode is non-null and the item click
 * listener is detached, so taps only toggle checks. Ending the mode restores the listener.
 */
package com.ralretix.itrace.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralretix.itrace.settings_adapter.SiteListAdapter;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class SitesActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * SECLECT_SITE_REQUEST is instead compared with the "request_code" extra that the caller put
     * in the starting intent.
     */
    static final int ADD_NEW_SITE_REQUEST = 0;
    static final int EDIT_SITE_REQUEST = 1;
    static final int SECLECT_SITE_REQUEST = 2;

    private SiteListAdapter mSiteListAdapter;

    private ListView mSiteListView;

    /**
     * Read from the "request_code" extra in onCreate, or -1 when it is absent; only equality with
     * SECLECT_SITE_REQUEST changes behaviour.
     */
    private int mIntentRequestCode;

    private ItraceDataSource mDataSource = ItraceDatabaseManager.getDataSoure();


    private Context mContext;

    /**
     * Non-null only from the long press that starts the contextual mode until onDestroyActionMode,
     * so it serves as the flag that deletion selection is active.
     */
    private ActionMode mActionMode = null;

    /**
     * Keeps this activity as its own click listener, so the delete paths can reattach it after the
     * long press set the listener to null.
     */
    AdapterView.OnItemClickListener mListItemClickHandler = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.activity_sites);

        Intent intent = getIntent();
        mIntentRequestCode = intent.getIntExtra("request_code", -1);

        mSiteListAdapter = new SiteListAdapter(this);

        mSiteListView = (ListView) findViewById(R.id.lv_sites);
        // Multiple choice lets the list keep several checked positions for the delete action, but
        // it also makes every tap toggle a check, which onItemClick undoes outside selection.
        mSiteListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mSiteListView.setEmptyView(findViewById(android.R.id.empty));
        mSiteListView.setAdapter(mSiteListAdapter);

        mListItemClickHandler = this;

        mSiteListView.setOnItemClickListener(mListItemClickHandler);
        // Long-press selection, and with it deletion, is only set up when the activity is not
        // picking a site for a caller.
        if (mIntentRequestCode != SECLECT_SITE_REQUEST) {
            mSiteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                         @Override
                                                         public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                                                             boolean retVal = true;
                                                             // Returning false while a mode is already active
                                                             // leaves the event unconsumed, so a second long
                                                             // press does not start another mode.
                                                             if (mActionMode != null) {
                                                                 retVal = false;
                                                             } else {
                                                                 mActionMode = startActionMode(mActionModeCallback);
                                                                 // Checks the pressed row as the first selection;
                                                                 // detaching the click listener makes later taps only
                                                                 // toggle checks instead of opening the editor.
                                                                 mSiteListView.setItemChecked(pos, true);
                                                                 mSiteListView.setOnItemClickListener(null);
                                                                 mSiteListAdapter.notifyDataSetChanged();
                                                             }
                                                             return retVal;
                                                         }
                                                     }
            );
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps made during deletion selection do nothing here.
        if (mActionMode == null) {
            mSiteListView.setItemChecked(position, false); // a tap opens the site; only a long press selects for deletion
            final DbItraceSite selectedSite = mSiteListAdapter.getItem(position);
            // Outside select mode the site id goes to the editor; in select mode it becomes the
            // result for the caller and the activity closes.
            if (mIntentRequestCode != SECLECT_SITE_REQUEST) {
                final Intent intent = new Intent(this, SiteEditActivity.class);
                intent.putExtra("site_id", selectedSite.getId());

                startActivityForResult(intent, EDIT_SITE_REQUEST);
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("site_id", selectedSite.getId());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Check which request we're responding to
        if (requestCode == ADD_NEW_SITE_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Reloads the sites from the data source and clears every check, because after the
                // list changes a checked position may refer to a different site.
                mSiteListAdapter.updateData();
                for (int i = 0; i < mSiteListView.getCount(); i++) {
                    mSiteListView.setItemChecked(i, false);
                }
                mSiteListAdapter.notifyDataSetChanged();
            }
        }
        if (requestCode == EDIT_SITE_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Same refresh as after adding, here after an edit returned RESULT_OK; a cancelled
                // edit leaves the list unchanged.
                mSiteListAdapter.updateData();
                for (int i = 0; i < mSiteListView.getCount(); i++) {
                    mSiteListView.setItemChecked(i, false);
                }
                mSiteListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Home only finishes the activity in select mode, reporting RESULT_CANCELED; in other
        // modes it falls through to the superclass handling.
        if (id == android.R.id.home) {
            if (mIntentRequestCode == SitesActivity.SECLECT_SITE_REQUEST) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }

        if (id == R.id.action_add_new) {
            final Intent intent = new Intent(this, SiteNewActivity.class);
            startActivityForResult(intent, ADD_NEW_SITE_REQUEST);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drives the contextual delete mode started by a long press; it works on the list's checked
     * positions until onDestroyActionMode clears them.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.site_list_view_context, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is not changed after creation, so false tells the framework that no update
            // is needed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean retVal = false;
            // Collects only the checked sites that still have devices; these wait for the user's
            // confirmation, while sites without devices are deleted at once in the loop below.
            List<DbItraceSite> siteListToDelete = new ArrayList<DbItraceSite>();
            switch (item.getItemId()) {
                case R.id.action_delete_site:
                    boolean oneOfTheSiteContainsDevices = false;
                    // The checked-position array can hold entries whose value is false, so each
                    // value is tested. For example, {0:true, 2:false, 3:true} handles only the
                    // sites at positions 0 and 3.
                    SparseBooleanArray checked = mSiteListView.getCheckedItemPositions();
                    for(int i = 0; i < checked.size(); i++) {
                        if(checked.valueAt(i)) {
                            DbItraceSite itsite = mSiteListAdapter.getItem(checked.keyAt(i));
                            List<DbItraceDevice> devicesOfSite = mDataSource.getDevicesOfSite(itsite.getId());
                            if(devicesOfSite.size() > 0) {
                                siteListToDelete.add(itsite);
                                oneOfTheSiteContainsDevices = true;
                            } else {
                                mDataSource.deleteSite(itsite);
                            }
                        }
                    }

                    // If any checked site has devices, a dialog decides their fate; both buttons
                    // reload the adapter, so sites already deleted for having no devices disappear
                    // even on cancel.
                    if(oneOfTheSiteContainsDevices) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(R.string.settings_site_delete_containsDevices)
                                .setTitle(R.string.settings_site_delete_containsDevicesTitle)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        for(DbItraceSite itSite : siteListToDelete) {
                                            mDataSource.deleteSite(itSite);
                                        }
                                        mSiteListAdapter.updateData();
                                        // Finishing the mode leads to onDestroyActionMode, which
                                        // resets mActionMode and clears the checks.
                                        mode.finish();
                                        mSiteListView.setOnItemClickListener(mListItemClickHandler);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mSiteListAdapter.updateData();
                                        mode.finish();
                                        mSiteListView.setOnItemClickListener(mListItemClickHandler);
                                    }
                                });
                        builder.show();
                    } else {
                        // No checked site had devices, so all of them are already deleted; reload
                        // and close the mode straight away.
                        mSiteListAdapter.updateData();
                        mode.finish();
                        mSiteListView.setOnItemClickListener(mListItemClickHandler);
                    }
                    // True marks the delete item as handled even while the confirmation dialog is
                    // still open.
                    retVal = true;
                    break;
                default:
                    break;
            }
            return retVal;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing mActionMode lets the next long press start a new mode; each checked
            // position is unchecked so the next selection starts empty.
            mActionMode = null;
            SparseBooleanArray checked = mSiteListView.getCheckedItemPositions();
            for(int i = 0; i < checked.size(); i++) {
                if(checked.valueAt(i)) {
                    mSiteListView.setItemChecked(checked.keyAt(i), false);
                }
            }
            mSiteListView.setOnItemClickListener(mListItemClickHandler);
        }
    };


}
