/*
 * Checks that changes made through the general settings screen's preference objects are read back
 * by a GeneralSettings built on the same activity, starting from the defaults of medium quality,
 * index order and unreverted PTZ. It also checks that the about screen shows the version name.
 */
package com.ralretix.itrace.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import com.ralretix.itrace.mgr.ICamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {
    @Test
    public void changedPreferencesAreWhatGeneralSettingsReturns() {
        GeneralSettingsActivity activity = Robolectric.setupActivity(GeneralSettingsActivity.class);
        GeneralSettings settings = new GeneralSettings(activity);
        assertEquals(ICamera.LiveStreamQuality.MEDIUM, settings.getDefaultQuality());
        assertEquals(GeneralSettings.CamListOrder.SORT_BY_INDEX, settings.getCamListOrder());
        assertFalse(settings.isPTZReverted());

        ((ListPreference) activity.findPreference("pref_cameraQuality")).setValue("2");
        ((ListPreference) activity.findPreference("pref_cameraListOrder")).setValue("sort-alphabet");
        ((CheckBoxPreference) activity.findPreference("pref_chk_revert_ptz")).setChecked(true);
        ((CheckBoxPreference) activity.findPreference("pref_chk_play_audio")).setChecked(true);

        // The setValue and setChecked calls above persist their values, which these getters read
        // back: the quality value "2" comes back as HIGH and "sort-alphabet" as SORT_BY_ALPHABET.
        assertEquals(ICamera.LiveStreamQuality.HIGH, settings.getDefaultQuality());
        assertEquals(GeneralSettings.CamListOrder.SORT_BY_ALPHABET, settings.getCamListOrder());
        assertTrue(settings.isPTZReverted());
        assertTrue(settings.isAudioDefaultOn());
    }

    @Test
    public void aboutShowsVersionName() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The expected text is the fixed label followed by the version name of the build under
        // test.
        assertEquals("Version: 2.1.2.1", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
    }
}
