/*
 * Drives the settings screens under Robolectric the way a user would, against a fresh database and
 * two local device stubs, an FT2 and a Camdisk, started on free ports for each test. Helpers take
 * the intent a screen has just started, check it targets the expected screen and build that screen
 * from it, handing results back with receiveResult. The tests add devices of both types and check
 * what is stored, refuse bad or duplicate input, import demo devices from a local HTTP list,
 * report a list that cannot be fetched, edit a password, and delete devices with their cameras.
 */
package com.ralretix.itrace.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.ralretix.adpro.itrace.MainSitesActivity;
import com.ralretix.itrace_db.DbItraceCamera;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.FreshDb;
import com.ralretix.itrace_db.ItraceDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.Await;
import stubs.CamdiskDevice;
import stubs.DemoDeviceList;
import stubs.Ft2Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    /**
     * A new database for each test, because JUnit makes a new instance of the class for each test
     * method.
     */
    private final ItraceDataSource db = FreshDb.open();
    private final Ft2Device ft2 = Ft2Device.demo();
    private final CamdiskDevice camdisk = CamdiskDevice.sample();
    /**
     * Set in setUp from the ports the stubs return after binding to port 0.
     */
    private int ft2Port, camdiskPort;
    /**
     * The only site before any test adds more, so the site picker's row 0 in newDevice selects it.
     */
    private DbItraceSite site = new DbItraceSite("Depot");

    @Before
    public void setUp() throws Exception {
        ft2Port = ft2.start(0);
        camdiskPort = camdisk.start(0);
        db.addSite(site);
    }

    @After
    public void tearDown() throws Exception {
        ft2.stop();
        camdisk.stop();
    }

    /** Launcher menu → settings → a row; the launcher also sets the OEM version the screens read. */
    private static Activity openSetting(int row, Class<? extends Activity> expected) {
        MainSitesActivity launcher = Robolectric.setupActivity(MainSitesActivity.class);
        // Each step goes through start, which asserts that the expected screen was launched, so a
        // wrong menu item or row fails here and not later.
        shadowOf(launcher).clickMenuItem(com.ralretix.adpro.itrace.R.id.action_edit_sites_and_devices);
        AllSettingsActivity settings = (AllSettingsActivity) start(launcher, AllSettingsActivity.class);
        shadowOf((ListView) settings.findViewById(R.id.list)).performItemClick(row);
        return start(settings, expected);
    }

    private DevicesActivity openDevices() {
        // Row 0 of the settings list is the devices screen; row 1, used by the demo tests, is the
        // demo device list.
        return (DevicesActivity) openSetting(0, DevicesActivity.class);
    }

    private static Activity start(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is built only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building from the intent passes its extras to the new screen.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Picks a row of a screen started for a result and hands the result back. */
    private static void pick(Activity from, Class<? extends Activity> expected, int listId, int position) {
        // Peeking leaves the request queued for start to take, while keeping the intent that
        // receiveResult needs to match the result to its request.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        Activity picker = start(from, expected);
        shadowOf((ListView) picker.findViewById(listId)).performItemClick(position);
        // The picker's result code and intent are passed back to the form as if the picker had
        // finished.
        shadowOf(from).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private DeviceNewEditActivity newDevice(DevicesActivity devices, int typeRow, int port) {
        shadowOf(devices).clickMenuItem(R.id.action_add_new);
        // typeRow 0 gives a Camdisk device and 1 an FT2, as the tests that store devices show.
        DeviceNewEditActivity form = (DeviceNewEditActivity) start(devices, DeviceNewEditActivity.class);
        form.findViewById(R.id.device_type_selection_layout).performClick();
        pick(form, DeviceTypesActivity.class, R.id.list, typeRow);
        form.findViewById(R.id.site_selection_layout).performClick();
        pick(form, SitesActivity.class, R.id.lv_sites, 0);
        text(form, R.id.setting_dev_new_addr, "127.0.0.1");
        // Only the address and control port are filled here; callers add the name, other ports and
        // credentials as each device type needs.
        text(form, R.id.setting_dev_new_ctrlport, String.valueOf(port));
        return form;
    }

    /** The action mode's delete item, as after a long press. */
    private static void deleteSelected(DevicesActivity devices) throws Exception {
        // The fields are private, and the action mode they hold is only started by a long press on
        // a row, so this must follow one.
        Field callback = DevicesActivity.class.getDeclaredField("mActionModeCallback");
        callback.setAccessible(true);
        Field mode = DevicesActivity.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ((android.view.ActionMode.Callback) callback.get(devices)).onActionItemClicked(
                (android.view.ActionMode) mode.get(devices), new RoboMenuItem(R.id.action_delete_site));
    }

    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addsFt2DeviceWithItsCameras() {
        DevicesActivity devices = openDevices();
        // The form is given no name; the stored name below comes from the device's answer.
        DeviceNewEditActivity form = newDevice(devices, 1, ft2Port);
        text(form, R.id.setting_dev_new_rtpsport, "8554");
        text(form, R.id.setting_dev_new_username, "admin");
        text(form, R.id.setting_dev_new_password, "1234");
        shadowOf(form).clickMenuItem(R.id.action_save_item);
        // Saving completes asynchronously, so Await.until polls until the form finishes.
        Await.until(form::isFinishing);

        DbItraceDevice stored = db.getDevicesOfSite(site.getId()).get(0);
        assertEquals("Demo FT2", stored.getName());
        assertEquals(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2, stored.getDeviceType());
        List<DbItraceCamera> cameras = db.getCamerasOfDevice(stored.getId());
        // Camera rows are stored in the device's camera order, each with config data that holds
        // the camera's name.
        assertTrue(cameras.get(0).getConfigData().contains("Entrance"));
        assertTrue(cameras.get(2).getConfigData().contains("Office"));
        // A fresh launcher lists exactly one site, Depot, so adding the device created no extra
        // site.
        assertEquals(1, Robolectric.setupActivity(MainSitesActivity.class).<ListView>findViewById(
                com.ralretix.adpro.itrace.R.id.lv_sites).getCount());
    }

    @Test
    public void addsCamdiskDeviceAndRefusesBadInput() {
        DevicesActivity devices = openDevices();
        DeviceNewEditActivity form = newDevice(devices, 0, camdiskPort);
        text(form, R.id.setting_dev_new_devicename, "Gateway");
        text(form, R.id.setting_dev_new_username, "admin");
        text(form, R.id.setting_dev_new_password, "secret");
        // Clearing the address that newDevice filled makes save stop at the missing-address toast.
        text(form, R.id.setting_dev_new_addr, "");
        shadowOf(form).clickMenuItem(R.id.action_save_item);
        assertEquals(form.getString(R.string.setting_dev_new_missing_addr), ShadowToast.getTextOfLatestToast());

        text(form, R.id.setting_dev_new_addr, "127.0.0.1");
        shadowOf(form).clickMenuItem(R.id.action_save_item);
        Await.until(form::isFinishing);
        DbItraceDevice stored = db.findDeviceByIpAndCtrlPort("127.0.0.1", camdiskPort);
        // The typed name Gateway has been replaced by the name the Camdisk reports.
        assertEquals("CAMDISK", stored.getName());
        assertTrue(camdisk.requests.contains("deviceinfo_req"));

        // Same address and control port as the stored device, so save is refused with the
        // already-exists toast.
        DeviceNewEditActivity again = newDevice(devices, 0, camdiskPort);
        text(again, R.id.setting_dev_new_devicename, "Twice");
        shadowOf(again).clickMenuItem(R.id.action_save_item);
        assertEquals(form.getString(R.string.setting_dev_new_edit_already_exist), ShadowToast.getTextOfLatestToast());

        camdisk.stop();
        // With the Camdisk stopped, save first shows a progress dialog that gives way to another
        // alert; its positive button stores the device anyway.
        DeviceNewEditActivity silent = newDevice(devices, 0, camdiskPort + 1);
        text(silent, R.id.setting_dev_new_devicename, "Silent");
        shadowOf(silent).clickMenuItem(R.id.action_save_item);
        Await.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(silent::isFinishing);
        assertNotNull(db.findDeviceByIpAndCtrlPort("127.0.0.1", camdiskPort + 1));
    }

    @Test
    public void addsDemoDevicesFromTheList() throws Exception {
        DemoDeviceList list = new DemoDeviceList();
        list.entries.add(new DemoDeviceList.Entry("Demo FT2", "Demo Site 1", 0, ft2Port, 8554, "admin", "1234"));
        list.entries.add(new DemoDeviceList.Entry("Demo Gateway", "Depot", 1, camdiskPort, 554, "admin", "secret"));
        int port = list.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_demo_devices_url", "http://127.0.0.1:" + port + "/").commit();
        try {
            DemoDeviceActivity demo = (DemoDeviceActivity) openSetting(1, DemoDeviceActivity.class);
            // The list loads asynchronously; the test waits until both entries are shown.
            Await.until(() -> demo.getListView().getCount() == 2);

            // The second entry names the existing Depot site, so confirming it only shows the
            // site-exists toast.
            shadowOf(demo.getListView()).performItemClick(1);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(demo.getString(R.string.demo_sites_site_exists), ShadowToast.getTextOfLatestToast());

            // The first entry's site does not exist yet, so confirming it creates Demo Site 1 with
            // the FT2 device and its cameras, Yard at index 1.
            shadowOf(demo.getListView()).performItemClick(0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Await.until(demo::isFinishing);
            DbItraceDevice stored = db.getDevicesOfSite(db.findSite("Demo Site 1").getId()).get(0);
            assertEquals(ft2Port, stored.getControlPort());
            assertTrue(db.getCamerasOfDevice(stored.getId()).get(1).getConfigData().contains("Yard"));
        } finally {
            list.stop();
        }
    }

    @Test
    public void aDemoListMovedToAMissingPageTellsOfTheFailure() throws Exception {
        HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path except /gone answers with a page whose meta refresh points to /gone, and
        // /gone answers 404; the demo screen ends up showing the query-failed toast.
        moved.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/gone")) {
                // A length of -1 tells HttpServer that the response has no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] page = ("<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0; url=http://127.0.0.1:"
                        + ex.getLocalAddress().getPort() + "/gone\"><body></body></html>").getBytes(StandardCharsets.US_ASCII);
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            }
            ex.close();
        });
        moved.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_demo_devices_url", "http://127.0.0.1:" + moved.getAddress().getPort() + "/").commit();
        try {
            DemoDeviceActivity demo = (DemoDeviceActivity) openSetting(1, DemoDeviceActivity.class);
            Await.until(() -> demo.getString(R.string.setting_demo_device_query_failed).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            moved.stop(0);
        }
    }

    @Test
    public void aDeviceTappedAndLeftUnsavedIsNotDeletedWithALongPressedOne() throws Exception {
        DbItraceDevice tapped = new DbItraceDevice();
        db.addDevice(tapped, site.getId());
        DbItraceDevice pressed = new DbItraceDevice();
        db.addDevice(pressed, site.getId());
        DevicesActivity devices = openDevices();
        ListView list = (ListView) devices.findViewById(R.id.lv_devices);
        // Tapping opens the editor for a result; cancelling it must leave nothing selected that
        // the later delete would include.
        shadowOf(list).performItemClick(0);
        shadowOf(devices).receiveResult(shadowOf(devices).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Long-pressing row 1 starts the action mode with that row selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        deleteSelected(devices);
        assertNull(db.getDevice(pressed.getId()));
        assertNotNull(db.getDevice(tapped.getId()));
    }

    @Test
    public void editsDevicePasswordAndChecksAgain() {
        DbItraceDevice device = new DbItraceDevice(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK);
        device.setName("Gateway");
        device.setAddress("127.0.0.1");
        device.setControlPort(camdiskPort);
        device.setUsername("admin");
        device.setPassword("old");
        db.addDevice(device, site.getId());
        DevicesActivity devices = openDevices();
        // Tapping the row opens the editor for the stored device.
        shadowOf((ListView) devices.findViewById(R.id.lv_devices)).performItemClick(0);
        DeviceNewEditActivity form = (DeviceNewEditActivity) start(devices, DeviceNewEditActivity.class);
        text(form, R.id.setting_dev_new_password, "secret");
        shadowOf(form).clickMenuItem(R.id.action_save_item);
        // Saving checks the device again with the new password, and the stored name then becomes
        // the one the Camdisk reports.
        Await.until(form::isFinishing);
        assertEquals("secret", db.getDevice(device.getId()).getPassword());
        assertEquals("CAMDISK", db.getDevice(device.getId()).getName());
    }

    @Test
    public void deletesDevicesWithTheirCameras() throws Exception {
        DbItraceDevice device = new DbItraceDevice();
        db.addDevice(device, site.getId());
        DbItraceCamera camera = new DbItraceCamera();
        camera.setDevId(device.getId());
        db.addCamera(camera);
        DevicesActivity devices = openDevices();
        ListView list = (ListView) devices.findViewById(R.id.lv_devices);
        // Long-pressing row 0 starts the action mode with the only device selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        deleteSelected(devices);
        assertNull(db.getDevice(device.getId()));
        // Deleting a device also removes its camera rows, and the list is refreshed to empty.
        assertTrue(db.getCamerasOfDevice(device.getId()).isEmpty());
        assertEquals(0, list.getCount());
    }
}
