/*
 * Shows a two-row list of device types and returns the chosen one to the calling activity with
 * RESULT_OK. The result is the ordinal of DbItraceDevice.eTraceDeviceType, placed in the
 * "device_type_id" extra. onCreate builds the labels and the ordinals side by side, so list
 * position i maps to deviceTypesIndex entry i.
 */
package com.ralretix.itrace.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralretix.itrace_db.DbItraceDevice;

import java.util.ArrayList;

public class DeviceTypesActivity extends Activity {
	private ListView listView;
	/**
	 * Ordinals of the listed device types, kept in the same order as the adapter's labels so a
	 * clicked position can be looked up directly.
	 */
	private ArrayList<Integer> deviceTypesIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_types);

		listView = (ListView) findViewById(R.id.list);

		String[] values = new String[2];
		GeneralSettings mSettings = new GeneralSettings(this);
		String OemVersion = mSettings.getOemVersion();
		// Each branch must add to values and deviceTypesIndex in the same order. Both OEM branches
		// list CAMDISK first, while a null OEM version lists FASTTRACE_2 first.
		deviceTypesIndex = new ArrayList<Integer>();
		if(OemVersion != null) {
			if(OemVersion.equals("DRARIRIX") == true) {
				values[0] = DbItraceDevice.getDeviceTypeName(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK, OemVersion);
				deviceTypesIndex.add(new Integer(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK.ordinal()));
				values[1] = DbItraceDevice.getDeviceTypeName(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2, OemVersion);
				deviceTypesIndex.add(new Integer(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2.ordinal()));
			}
			if(OemVersion.equals("WCCTV") == true) {
				values[0] = DbItraceDevice.getDeviceTypeName(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK, OemVersion);
				deviceTypesIndex.add(new Integer(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK.ordinal()));
				values[1] = DbItraceDevice.getDeviceTypeName(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2, OemVersion);
				deviceTypesIndex.add(new Integer(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2.ordinal()));
			}
		} else {
			values[0] = DbItraceDevice.getDeviceTypeName(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2, OemVersion);
			deviceTypesIndex.add(new Integer(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2.ordinal()));
			values[1] = DbItraceDevice.getDeviceTypeName(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK, OemVersion);
			deviceTypesIndex.add(new Integer(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK.ordinal()));
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1, values);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent resultIntent = new Intent();
				// The position comes from the ArrayAdapter, so it indexes deviceTypesIndex
				// directly; with the null-OEM order, position 0 returns the FASTTRACE_2 ordinal.
				resultIntent.putExtra("device_type_id", deviceTypesIndex.get(position).intValue());
				setResult(Activity.RESULT_OK, resultIntent);
				
				finish();
			}
		});
	}
}
