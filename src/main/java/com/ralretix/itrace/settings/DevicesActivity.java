/*
 * Lists stored devices from the shared ItraceDataSource and lets the user add, edit or delete
 * them. A tap opens DeviceNewEditActivity with the device id under EDIT_REQUEST, and the add menu
 * item opens it without one under NEW_REQUEST. On RESULT_OK for either request, the adapter is
 * reloaded from the data source. A long press starts a contextual action mode and detaches the
 * item click listener, so further taps only toggle checks. The delete action removes each checked
 * device, reloads the list and ends the mode; ending the mode clears the checks and restores the
 * listener.
 */
package com.ralretix.itrace.settings;

import android.app.Activity;
import android.content.Context;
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

import com.ralretix.itrace.settings_adapter.DeviceListAdapter;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

public class DevicesActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private Context mContext;
	/**
	 * Fetched once when the activity object is constructed, before onCreate, and used for every
	 * load and delete.
	 */
	private ItraceDataSource mDataSource = ItraceDatabaseManager.getDataSoure();
	private ListView mDevciceListView;
	private DeviceListAdapter mDeviceAdapter;
	private ActionMode mActionMode = null;

	/**
	 * Holds this activity once onCreate runs, so it can be detached while the action mode is
	 * active and reattached afterwards.
	 */
	AdapterView.OnItemClickListener mListItemClickHandler = null;
	static final int NEW_REQUEST = 0; // The request code
	static final int EDIT_REQUEST = 1; // The request code

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.site_list_view_context, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework that the menu inflated in onCreateActionMode
			// needs no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_delete_site:
				SparseBooleanArray checked = mDevciceListView
						.getCheckedItemPositions();
				// Positions still refer to the current adapter contents, so each device is looked
				// up and deleted before the adapter is cleared and reloaded below. checked.size()
				// also counts entries that are false, hence the valueAt test.
				for (int i = 0; i < checked.size(); ++i) {
					if (checked.valueAt(i)) {
						DbItraceDevice itDevice = mDeviceAdapter
								.getItem(checked.keyAt(i));
						mDataSource.deleteDevice(itDevice);
					}
				}

				mDeviceAdapter.clear();
				mDeviceAdapter.addAll(mDataSource.getAllDevices());
				mDeviceAdapter.notifyDataSetChanged();
				mode.finish(); // Action picked, so close the CAB
				mDevciceListView.setOnItemClickListener(mListItemClickHandler);
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared first so that a later long press can start a new action mode.
			mActionMode = null;
			SparseBooleanArray checked = mDevciceListView.getCheckedItemPositions();
			for (int i = 0; i < checked.size(); ++i) {
				if (checked.valueAt(i)) {
					mDevciceListView.setItemChecked(checked.keyAt(i), false);
				}
			}
			mDevciceListView.setOnItemClickListener(mListItemClickHandler);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.activity_devices);

		mDeviceAdapter = new DeviceListAdapter(this, R.layout.list_device,
				mDataSource.getAllDevices());
		mDevciceListView = (ListView) findViewById(R.id.lv_devices);
		mDevciceListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mDevciceListView.setAdapter(mDeviceAdapter);
		mListItemClickHandler = this;
		mDevciceListView.setEmptyView(findViewById(android.R.id.empty));
		mDevciceListView.setOnItemLongClickListener(this);
		mDevciceListView.setOnItemClickListener(mListItemClickHandler);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_new:
			Intent newSiteIntent = new Intent(this, DeviceNewEditActivity.class);
			startActivityForResult(newSiteIntent, NEW_REQUEST);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == NEW_REQUEST && resultCode == Activity.RESULT_OK) {
			// A new device was added
			mDeviceAdapter.clear();
			mDeviceAdapter.addAll(mDataSource.getAllDevices());
			// Checked state is kept by position and would otherwise land on whichever devices
			// occupy those rows after the reload.
			for (int i = 0; i < mDevciceListView.getCount(); i++) {
				mDevciceListView.setItemChecked(i, false);
			}

			mDeviceAdapter.notifyDataSetChanged();
		}

		if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK) {
			// The device was updated
			mDeviceAdapter.clear();
			mDeviceAdapter.addAll(mDataSource.getAllDevices());
			for (int i = 0; i < mDevciceListView.getCount(); i++) {
				mDevciceListView.setItemChecked(i, false);
			}

			mDeviceAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Start the CAB using the ActionMode.Callback
		if (mActionMode != null) {
			return false;
		}

		mActionMode = startActionMode(mActionModeCallback);
		// The list is in multiple-choice mode, so checking here marks the pressed row as the first
		// selection for deletion.
		mDevciceListView.setItemChecked(position, true);
		mDevciceListView.setOnItemClickListener(null);
		mDeviceAdapter.notifyDataSetChanged();

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DbItraceDevice itDevice = mDeviceAdapter.getItem(position);
		mDevciceListView.setItemChecked(position, false); // a tap opens the device; only a long press selects for deletion

		Intent editDeviceIntent = new Intent(this, DeviceNewEditActivity.class);
		editDeviceIntent.putExtra("device_id", itDevice.getId());
		startActivityForResult(editDeviceIntent, EDIT_REQUEST);
	}
}
