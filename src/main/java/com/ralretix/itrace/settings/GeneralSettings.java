/*
 * Typed getters and setters over the application's default SharedPreferences, each bound to one
 * fixed key. Each getter returns a fixed default when its key is absent, and the setters write
 * with commit, which saves synchronously.
 */
package com.ralretix.itrace.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralretix.itrace.mgr.ICamera;

public class GeneralSettings {
	public enum CamListOrder {
		SORT_BY_INDEX, SORT_BY_ALPHABET
	};

	private final String KEY_CAMLIST_ORDER = "pref_cameraListOrder";
	private final String KEY_PTZ_REVERT = "pref_chk_revert_ptz";
	private final String KEY_VIRT_JOYSTICK = "pref_chk_ptz_virt_joystick";
	private final String KEY_DEFAULT_PLAY_AUDIO = "pref_chk_play_audio";
	private final String KEY_DEFAULT_CAM_QUALITY = "pref_cameraQuality";
	private final String KEY_OEM_VERSION = "pref_oem_version";
	private final String KEY_FAVOURITE = "pref_favourite";
	private final String KEY_DEMO_DEVICES_URL = "pref_demo_devices_url";
	private SharedPreferences mPrefs;

	public GeneralSettings(Context context) {

		// Use the application's default shared preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public CamListOrder getCamListOrder() {
		String order = mPrefs.getString(KEY_CAMLIST_ORDER, "sort-index");
		// Any stored value other than "sort-index" selects alphabetical order, including an
		// unrecognised string.
		return (order.equals("sort-index")) ? CamListOrder.SORT_BY_INDEX
				: CamListOrder.SORT_BY_ALPHABET;
	}

	public String getOemVersion() {
		// Falls back to "Unkown" when no OEM version is stored.
		return mPrefs.getString(KEY_OEM_VERSION, "Unkown");
	}
	
	public void setOemVersion(String version) {
		SharedPreferences.Editor editor = mPrefs.edit();

		// Make new preferences commit
		editor.putString(KEY_OEM_VERSION, version);
		// commit writes to storage before returning, so a GeneralSettings created right afterwards
		// reads the new version.
		editor.commit();
		
	}

	public String getDemoDevicesUrl(String defaultUrl) {
		return mPrefs.getString(KEY_DEMO_DEVICES_URL, defaultUrl);
	}

	public ICamera.LiveStreamQuality getDefaultQuality() {
		String strQualityValue = mPrefs
				.getString(KEY_DEFAULT_CAM_QUALITY, "1");
		// The preference holds the quality as a numeric string; a non-numeric value makes parseInt
		// throw NumberFormatException.
		int qualityValue = Integer.parseInt(strQualityValue);

		ICamera.LiveStreamQuality quality;
		switch (qualityValue) {
		// The default label falls through into case 1, so any number other than 0 or 2, such as
		// "5", yields MEDIUM.
		default:
		case 1:
			quality = ICamera.LiveStreamQuality.MEDIUM;
			break;
		case 0:
			quality = ICamera.LiveStreamQuality.LOW;
			break;
		case 2:
			quality = ICamera.LiveStreamQuality.HIGH;
			break;
		}

		return quality;
	}

	public boolean isPTZReverted() {
		return mPrefs.getBoolean(KEY_PTZ_REVERT, false);
	}

	public boolean isPTZVirtualJoystick() {
		return mPrefs.getBoolean(KEY_VIRT_JOYSTICK, false);
	}

	public boolean isAudioDefaultOn() {
		return mPrefs.getBoolean(KEY_DEFAULT_PLAY_AUDIO, false);
	}
	
	public String getFavouriteSettings() {
		return mPrefs.getString(KEY_FAVOURITE, "");
	}
	
	public void setFavouriteSettigns(String setting) {
		SharedPreferences.Editor editor = mPrefs.edit();

		// Make new preferences commit
		editor.putString(KEY_FAVOURITE, setting);
		editor.commit();
		
	}
}
