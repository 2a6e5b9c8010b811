/*
 * Shows the names of the sites returned by the data source's getValidSites in a list and opens the
 * video screen for the tapped site. The list is rebuilt in onResume, so edits made in the settings
 * screen appear on return, and mSites and the adapter are kept in the same order so a click
 * position indexes mSites directly. While a database file of the older app exists, each creation
 * of the activity asks whether to import it; each of its entries becomes one site holding one
 * camdisk device. The menu opens the settings screen or, after confirmation, deletes all sites and
 * devices.
 */
package com.ralretix.adpro.itrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ralretix.adpro.itrace.helper.CamControlDbEntry;
import com.ralretix.adpro.itrace.helper.CamControlOldDbHelper;
import com.ralretix.adpro.itrace.helper.UserFavourite;
import com.ralretix.itrace.settings.AllSettingsActivity;
import com.ralretix.itrace.settings.GeneralSettings;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

import java.util.List;

/**
 * Launcher: lists the sites that hold devices.
 */
public class MainSitesActivity extends Activity {
	private static final String OLD_DB_NAME = "camcontrol";

	private ItraceDataSource mDataSource;
	private ArrayAdapter<String> mSiteAdapter;
	private List<DbItraceSite> mSites;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new GeneralSettings(this).setOemVersion(getString(R.string.OEM_VERSION));
		setContentView(R.layout.activity_main_sites);
		mDataSource = ItraceDatabaseManager.getDataSoure();
		mSiteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView siteList = (ListView) findViewById(R.id.lv_sites);
		siteList.setAdapter(mSiteAdapter);
		siteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position equals the index in mSites because updateSites adds the names in
				// mSites order.
				openSite(mSites.get(position));
			}
		});
		if (getDatabasePath(OLD_DB_NAME).exists()) {
			askImportOldDb();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateSites();
	}

	private void updateSites() {
		mSites = mDataSource.getValidSites();
		// The adapter is cleared first so that each resume replaces the names instead of appending
		// a second copy.
		mSiteAdapter.clear();
		for (DbItraceSite site : mSites) {
			mSiteAdapter.add(site.getName());
		}
	}

	private void openSite(DbItraceSite site) {
		UserFavourite favourite = UserFavourite.FromJsonString(new GeneralSettings(this).getFavouriteSettings());
		Intent intent = new Intent(this, MainVideoActivity.class);
		intent.putExtra("site_id", site.getId());
		// The favourite applies only when it is enabled and was saved for this same site, e.g. a
		// favourite for site 3 gives false when site 5 is opened.
		intent.putExtra("use_favourite", favourite.useFavourite && favourite.siteId == site.getId());
		startActivity(intent);
	}

	private void askImportOldDb() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.import_old_db)
				.setPositiveButton(R.string.import_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						importOldDb();
					}
				})
				.setNegativeButton(R.string.import_no, null)
				.show();
	}

	private void importOldDb() {
		CamControlOldDbHelper oldDb = new CamControlOldDbHelper(this);
		try {
			oldDb.openDataBase();
			for (CamControlDbEntry entry : oldDb.getEntries()) {
				DbItraceSite site = new DbItraceSite(entry.name);
				mDataSource.addSite(site);
				DbItraceDevice device = new DbItraceDevice(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK);
				device.setName(entry.name);
				String[] hostAndPort = entry.address.split(":");
				device.setAddress(hostAndPort[0]);
				device.setControlPort(hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1])
						: DbItraceDevice.CAMDISK_DEFAULT_CTRL_PORT);
				device.setUsername(entry.user);
				device.setPassword(entry.password);
				mDataSource.addDevice(device, site.getId());
			}
			deleteDatabase(OLD_DB_NAME); // imported: not to be offered again
			Toast.makeText(this, R.string.import_old_sb_success, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, R.string.import_old_db_failed, Toast.LENGTH_LONG).show();
		} finally {
			// Runs on success and failure alike, so the old database is closed either way.
			oldDb.close();
		}
		// Refreshes even after a failure, so any sites stored before the error are shown.
		updateSites();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_edit_sites_and_devices) {
			startActivity(new Intent(this, AllSettingsActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.action_clear_db) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.clear_complete_db)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Runs only when the user confirms; the list is refreshed at once
							// because onResume is not called while the dialog closes.
							mDataSource.deleteAllSites();
							mDataSource.deleteAllDevices();
							updateSites();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
