/*
 * Robolectric tests of the site list launcher against a fresh ItraceDataSource. The first test
 * checks that only sites with a device are listed. It also checks that the clear-database menu
 * entry, once confirmed, empties both the list and the stored sites and devices. The second test
 * seeds an old camcontrol database, accepts the import prompt, and checks the converted sites and
 * devices. It then checks that a second start shows no new prompt.
 */
package com.ralretix.adpro.itrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.ralretix.itrace.settings.GeneralSettings;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.FreshDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainSitesActivityTest {
    /**
     * JUnit creates one test object per test method, so each test gets its own FreshDb.open()
     * call.
     */
    private final ItraceDataSource db = FreshDb.open();

    @Test
    public void launcherListsValidSitesAndClearsDb() {
        DbItraceSite withDevice = new DbItraceSite("Depot");
        db.addSite(withDevice);
        db.addDevice(new DbItraceDevice(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK), withDevice.getId());
        db.addSite(new DbItraceSite("Empty"));

        MainSitesActivity activity = Robolectric.setupActivity(MainSitesActivity.class);

        assertEquals("DRARIRIX", new GeneralSettings(activity).getOemVersion());
        ListView list = (ListView) activity.findViewById(R.id.lv_sites);
        // Only Depot has a device, so Empty is expected to be left out of the list.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Depot", list.getAdapter().getItem(0));

        shadowOf(activity).clickMenuItem(R.id.action_clear_db);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the confirmation has run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(db.getSites().isEmpty());
        assertTrue(db.getAllDevices().isEmpty());
    }

    @Test
    public void importsOldCamControlDatabase() {
        File oldDb = RuntimeEnvironment.getApplication().getDatabasePath("camcontrol");
        oldDb.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(oldDb, null);
        old.execSQL("CREATE TABLE camserver_list (_id INTEGER PRIMARY KEY, cam_name TEXT, host TEXT,"
                + " username TEXT, password TEXT, position INTEGER)");
        old.execSQL("INSERT INTO camserver_list VALUES (1, 'Gate', '127.0.0.1:8080', 'admin', 'pw', 0)");
        // Yard's host has no port, and the asserts below expect it to get control port 80.
        old.execSQL("INSERT INTO camserver_list VALUES (2, 'Yard', '127.0.0.2', 'guest', '', 1)");
        old.close();

        MainSitesActivity activity = Robolectric.setupActivity(MainSitesActivity.class);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.import_old_sb_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_sites)).getAdapter().getCount());
        List<DbItraceDevice> gate = db.getDevicesOfSite(db.findSite("Gate").getId());
        assertEquals("127.0.0.1", gate.get(0).getAddress());
        assertEquals(8080, gate.get(0).getControlPort());
        assertEquals(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK, gate.get(0).getDeviceType());
        assertEquals(80, db.getDevicesOfSite(db.findSite("Yard").getId()).get(0).getControlPort());

        // started again, the launcher asks no more
        Robolectric.setupActivity(MainSitesActivity.class);
        // The latest dialog is still the same object, which shows that the second start opened no
        // new one.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }
}
