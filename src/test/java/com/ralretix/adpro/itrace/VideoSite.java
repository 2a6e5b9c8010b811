package com.ralretix.adpro.itrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.ralretix.itrace.mgr.HYItraceCamera;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.FreshDb;
import com.ralretix.itrace_db.ItraceDataSource;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;



import stubs.Await;
import stubs.CamdiskDevice;
import stubs.Ft2Device;

/** A site holding one stand-in device of each type, opened from the launcher as a user does. */
public class VideoSite {
    /**
     * Each VideoSite builds its own database, devices and site row, so tests share no state
     * through these fields.
     */
    public final ItraceDataSource db = FreshDb.open();
    public final Ft2Device ft2 = Ft2Device.demo();
    public final CamdiskDevice camdisk = CamdiskDevice.sample();
    public final DbItraceSite site = new DbItraceSite("Depot");
    public ActivityController<MainVideoActivity> controller;
    public DbItraceDevice camdiskRow;

    public VideoSite() throws Exception {
        // The site is added before any device, because addDevice files each device under
        // site.getId().
        db.addSite(site);
        // the FT2 streams over RTSP; it holds no iTrace licence, so commands and talking stay refused
        addDevice(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2, ft2.start(0), ft2.rtsp.start(0), "admin", "1234");
        // Only the CAMDISK row is kept for tests to reach.
        camdiskRow = addDevice(DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK, camdisk.start(0), 554, "admin", "secret");
    }

    private DbItraceDevice addDevice(DbItraceDevice.eTraceDeviceType type, int port, int rtspPort, String user, String password) {
        DbItraceDevice device = new DbItraceDevice(type);
        device.setName(type.name());
        device.setAddress("127.0.0.1");
        device.setControlPort(port);
        device.setRtspPort(rtspPort);
        device.setUsername(user);
        device.setPassword(password);
        db.addDevice(device, site.getId());
        return device;
    }

    /** Launcher → tap the site → MainVideoActivity, until its progress dialog has gone. */
    public MainVideoActivity open() {
        // setupActivity runs the launcher through resume, so the site list is filled before row 0
        // is tapped. Tests that build a second site delete the first one so that the new site is
        // at row 0.
        MainSitesActivity launcher = Robolectric.setupActivity(MainSitesActivity.class);
        shadowOf((ListView) launcher.findViewById(R.id.lv_sites)).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // This fails early if the tap started any activity other than MainVideoActivity.
        assertEquals(MainVideoActivity.class.getName(), intent.getComponent().getClassName());
        // the window is laid out (which fills the pager) before the devices are called: on a phone no device
        // answers before the first layout and the multi-view's screen size (150 ms after its view)
        controller = Robolectric.buildActivity(MainVideoActivity.class, intent).create().start().postCreate(null).visible();
        // The 200 ms outlasts the multi-view's 150 ms delay described above, before resume lets
        // the devices be called.
        Await.during(200);
        controller.resume().topActivityResumed(true);
        // Loading is done once the latest dialog is not a progress dialog, or is one that is no
        // longer showing.
        Await.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
        // the FT2 cameras are listed once the device has sent their infos, unless an alert tells of a failure
        Await.until(() -> controller.get().onGetSiteController().getLiveStreamCameraList().stream()
                .anyMatch(camera -> camera instanceof HYItraceCamera)
                || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return controller.get();
    }

    /** The fragment of a tab (0 LIVE, 1 MULTIVIEW, 2 PLAYBACK). */
    public Fragment tab(int position) {
        // This is the tag FragmentPagerAdapter gives its pages, "android:switcher:<pager
        // id>:<position>". The result is null for a page the pager has not created yet.
        return controller.get().getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Clicks the grid button with the given id (the ordinal of the fragment's button enum). */
    public static View button(Fragment fragment, int id) {
        GridView grid = (GridView) fragment.getView().findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == id) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        throw new AssertionError("no button " + id);
    }

    /** The list of the popup dialog shown last. */
    public static ListView popupList() {
        // One step lets the popup come up, so that the latest dialog is the popup and not the one
        // before it.
        Await.step();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.PopupListView);
    }

    /**
     * The order matters. Pausing first lets the app disconnect while the devices still answer. The
     * devices are stopped next, and the activity is destroyed last.
     */
    public void close() throws Exception {
        if (controller != null) {
            controller.pause();
            Await.during(1000); // the app disconnects from the devices
        }
        ft2.stop();
        camdisk.stop();
        if (controller != null) {
            Await.during(500);
            controller.stop().destroy();
        }
        // the app has stopped every CAMDISK stream it started: none of their image loaders asks on
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.isAlive() && thread.getClass().getName().endsWith("HTConnector$ImageLoaderThread")));
    }
}
