/*
 * Hosts a settings menu fragment that lists five entries with icons and opens a separate activity
 * for each tapped entry. The fragment builds the labels from string resources and passes them with
 * icons in the same order to the list adapter, so a row's position matches the SETTING_ constants
 * used in the click switch. The activity itself only inserts the fragment and turns the home
 * button into a back press.
 */
package com.ralretix.itrace.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralretix.itrace.settings_adapter.Picture2TextListApdapter;

public class AllSettingsActivity extends Activity {

	public static class EditSitesAndDevicesFragment extends Fragment{
		
		/**
		 * These values are both array slots in mSettingItems and list positions, so adding an
		 * entry means updating the labels, the icons and SETTING_MAXELEMENT together.
		 */
		private static final int SETTING_DEVICES = 0;
		private static final int SETTING_DEMO_DEVICES = 1;
		private static final int SETTING_SITES = 2;
		private static final int SETTING_GENERAL = 3;
		private static final int SETTING_ABOUT = 4;
		private static final int SETTING_MAXELEMENT = 5;
		
		private String[] mSettingItems = new String[SETTING_MAXELEMENT];
		
		private ListView mList;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_sites_and_devices, container, false);

			mSettingItems[SETTING_DEVICES] = getResources().getString(R.string.setting_devices_name);
			mSettingItems[SETTING_DEMO_DEVICES] = getResources().getString(R.string.setting_demo_devices_name);
			mSettingItems[SETTING_SITES] = getResources().getString(R.string.setting_site_name);
			mSettingItems[SETTING_GENERAL] = getResources().getString(R.string.setting_general_settings_name);
			mSettingItems[SETTING_ABOUT] = getResources().getString(R.string.setting_about_name);
			
			// Icon order must match the SETTING_ order of the labels, or rows get the wrong icon.
			Integer[] imageIds = {R.drawable.settings_connections_icon_2x,
					R.drawable.settings_demo_devices_icon_2x,
					R.drawable.settings_site_2x,
					R.drawable.settings_general_icon_2x,
					R.drawable.settings_about_icon_2x};

			Picture2TextListApdapter adapter = new Picture2TextListApdapter(getActivity(), mSettingItems,
	                imageIds);

			mList = (ListView) rootView.findViewById(R.id.list);
			mList.setAdapter(adapter);

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each known position opens its own settings screen with request code 0.
					switch(position) {
					case SETTING_SITES:
						startActivityForResult(new Intent(getActivity(), SitesActivity.class), 0);
						break;
					case SETTING_DEVICES:
						startActivityForResult(new Intent(getActivity(), DevicesActivity.class), 0);
						break;
					case SETTING_DEMO_DEVICES:
						startActivityForResult(new Intent(getActivity(), DemoDeviceActivity.class), 0);
						break;
					case SETTING_GENERAL:
						startActivityForResult(new Intent(getActivity(), GeneralSettingsActivity.class), 0);
						break;
					case SETTING_ABOUT:
						startActivityForResult(new Intent(getActivity(), AboutActivity.class), 0);
						break;
						// Only reached if the list holds more rows than the cases; the row's label
						// is passed as the "title" extra.
						default:
							Intent it = new Intent(getActivity(), ToDoActivity.class);
							it.putExtra("title", mSettingItems[position]);
							startActivity(it);
							break;
					}
				}
			});

			return rootView;
		    }
		
		@Override
		public void onResume() {
			super.onResume();

		}

		@Override
		public void onPause() {
			super.onPause();

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		EditSitesAndDevicesFragment e = new EditSitesAndDevicesFragment();
		setContentView(R.layout.activity_sites_and_devices);
		// The fragment replaces the window's root content view, so it is drawn in place of what
		// setContentView set.
		getFragmentManager().beginTransaction().replace(android.R.id.content, e).commit();
	}
	
	/**
	 * The home button behaves like the back key; other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			bHandled = true;
			break;
		default:
			bHandled = super.onOptionsItemSelected(item);
			break;
		}
		return bHandled;
	}
}
