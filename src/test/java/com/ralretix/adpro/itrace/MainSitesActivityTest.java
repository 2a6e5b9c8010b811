package com.ralretix.adpro.itrace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.ralretix.itrace.settings.GeneralSettings;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainSitesActivityTest {
    @Test
    public void launcherListsValidSitesAndSetsOemVersion() {
        ItraceDataSource db = ItraceDatabaseManager.getDataSoure();
        DbItraceSite withDevice = new DbItraceSite("Depot");
        db.addSite(withDevice);
        db.addDevice(new DbItraceDevice(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK), withDevice.getId());
        db.addSite(new DbItraceSite("Empty"));

        MainSitesActivity activity = Robolectric.setupActivity(MainSitesActivity.class);

        assertEquals("DRARIRIX", new GeneralSettings(activity).getOemVersion());
        ListView list = (ListView) activity.findViewById(R.id.lv_sites);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Depot", list.getAdapter().getItem(0));
    }
}
