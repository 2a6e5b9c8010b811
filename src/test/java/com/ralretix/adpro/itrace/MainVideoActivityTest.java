package com.ralretix.adpro.itrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Choreographer;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretix.adpro.itrace.helper.UserFavourite;
import com.ralretix.itrace.settings.GeneralSettings;
import com.ralretix.itrace.communication.data.HYStoredCameraInfo;
import com.ralretix.itrace_db.DbItraceCamera;
import com.ralretix.itrace_db.DbItraceDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.Await;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that may load the native decoder
public class MainVideoActivityTest {
    /**
     * Indexes passed to VideoSite.button for the live tab's button that opens the camera list and
     * the one that opens the command list.
     */
    private static final int LIVECAM = 0, CAMERACOMMANDS = 6;
    private VideoSite site;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new fixture, so a device stopped or a state changed in one test does
        // not carry over.
        site = new VideoSite();
    }

    @After
    public void tearDown() throws Exception {
        site.close();
    }

    @Test
    public void opensSiteWithTabs() {
        MainVideoActivity activity = site.open();
        // A fourth tab, EVENTS, is added when the activity is opened from an event link, as a
        // later test shows.
        assertEquals(3, activity.getActionBar().getTabCount());
        assertTrue(activity.getActionBar().getTitle().toString().startsWith("Depot"));
    }

    @Test
    public void reportsMissingAndFailedDevices() throws Exception {
        site.camdisk.stop();
        MainVideoActivity activity = site.open();
        assertEquals(activity.getString(R.string.site_connect_devices_missing),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Closing also stops the FT2, so the next open finds no device and should report a failed
        // connection; its neutral button is expected to finish the activity.
        site.close(); // both devices stopped now
        activity = site.open();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_failed), shadowOf(failed).getMessage().toString());
        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Await.until(activity::isFinishing);
    }

    /**
     * Keeps the controller on the fixture so the tests and close can reach it. The caller's extras
     * stay in the intent, and setClass points it at MainVideoActivity.
     */
    private MainVideoActivity start(Intent intent) {
        site.controller = Robolectric.buildActivity(MainVideoActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MainVideoActivity.class).putExtra("site_id", site.site.getId()));
        // laid out before the devices are called, as VideoSite.open() does
        site.controller.create().start().postCreate(null).visible();
        // Gives the laid-out activity 200 ms of real time before it is resumed.
        Await.during(200);
        return site.controller.resume().topActivityResumed(true).get();
    }

    @Test
    public void anEventLinkOpensTheEventsTabEvenWithoutAMatchingCamera() {
        // a live event whose camera mask (bit 5) matches none of the site's five cameras
        String event = "01-05-24 13:45:00 A  001 0001 BURG 001 " + String.format("%-20s %-20s ", "Zone one", "Door opened")
                + "L 0000000000000000 00000020 mail-0001@example.test";
        MainVideoActivity activity = start(new Intent().putExtra("event_uri", "itrace://event/" + Uri.encode(event)));
        // The fourth tab appears only after start has returned, so the test polls for it.
        Await.until(() -> activity.getActionBar().getTabCount() == 4);
        assertEquals("EVENTS", activity.getActionBar().getTabAt(3).getCustomView().<TextView>findViewById(R.id.tabText).getText());
        assertEquals(3, activity.getActionBar().getSelectedNavigationIndex());
        Fragment events = site.tab(3);
        Await.until(() -> events.getView() != null);
        // The expected text takes day-month and hour:minute from the event's "01-05-24 13:45:00"
        // stamp and adds the BURG field.
        assertEquals("01-05 13:45 BURG", events.getView().<TextView>findViewById(R.id.EventInfoText1).getText().toString());
    }

    @Test
    public void favouriteAndRestoreBeforeTheSiteConnected() throws Exception {
        site.ft2.stop();
        site.camdisk.stop();
        MainVideoActivity activity = start(new Intent());
        shadowOf(activity).clickMenuItem(R.id.action_favourite); // no tab is selected yet: nothing to keep
        assertFalse(UserFavourite.FromJsonString(new GeneralSettings(activity).getFavouriteSettings()).useFavourite);
        // recreate() tears the activity down and rebuilds it from saved state; the two asserts
        // expect the fragments of tabs 0 and 1 to have views afterwards.
        site.controller.recreate(); // the tabs' fragments come back with the state they saved unselected
        assertNotNull(site.tab(0).getView());
        assertNotNull(site.tab(1).getView());
    }

    @Test
    public void opensWhenTheDevicesAnswerBeforeTheMenuExists() throws Exception {
        // Stores a favourite for this site before start, so once connected the menu entry is
        // expected to show a filled star.
        UserFavourite favourite = new UserFavourite();
        favourite.useFavourite = true;
        favourite.siteId = (int) site.site.getId();
        new GeneralSettings(RuntimeEnvironment.getApplication()).setFavouriteSettigns(favourite.ToJsonString());
        CountDownLatch answer = new CountDownLatch(1);
        // Takes the camdisk object's monitor on its own thread and keeps it until the latch opens
        // or 5 s pass. The await runs inside the synchronized block, so the monitor is held for
        // the whole wait.
        Thread holder = new Thread(() -> {
            synchronized (site.camdisk) { // the CAMDISK stand-in answers nothing until let
                try {
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        holder.start();
        site.controller = Robolectric.buildActivity(MainVideoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainVideoActivity.class).putExtra("site_id", site.site.getId()));
        // Here resume comes before visible(), the reverse of start(), so the activity resumes
        // before it is laid out.
        site.controller.create().start().postCreate(null).resume();
        Thread.sleep(1000); // the FT2 has answered
        // in the first frame, before its layout: the CAMDISK answers now, so the site connects before the menu is made
        Choreographer.getInstance().postFrameCallback(frameTime -> {
            answer.countDown();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        MainVideoActivity activity = site.controller.visible().get();
        Await.during(500);
        assertEquals(3, activity.getActionBar().getTabCount());
        // favoriteMenuEntry is private, so reflection reads the MenuItem the activity kept; it
        // must be visible and show the filled star for the stored favourite.
        Field field = MainVideoActivity.class.getDeclaredField("favoriteMenuEntry");
        field.setAccessible(true);
        MenuItem entry = (MenuItem) field.get(activity);
        assertTrue(entry.isVisible());
        assertEquals(R.drawable.star_filled, shadowOf(entry.getIcon()).getCreatedFromResId());
    }

    /**
     * Builds each row's view and reads the text of its nameId view. When a row has no such view,
     * the row itself is cast to TextView, so a row of any other type would throw
     * ClassCastException.
     */
    private List<String> rows(ListView list, int nameId) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(nameId);
            rows.add((name == null ? (TextView) row : name).getText().toString());
        }
        return rows;
    }

    @Test
    public void switchesCameraFromTheListOfBothDevices() {
        MainVideoActivity activity = site.open();
        Fragment live = site.tab(0);
        Await.until(() -> VideoSite.button(live, LIVECAM).isEnabled());
        VideoSite.button(live, LIVECAM).performClick();
        ListView cameras = VideoSite.popupList();
        List<String> rows = rows(cameras, R.id.list_name);
        // Seven rows are expected, with Entrance at 1 and Yard at 6. Picking row 5 should switch
        // to Gate and set the title to "Depot - Gate".
        assertEquals(7, rows.size());
        assertEquals("Entrance", rows.get(1));
        assertEquals("Yard", rows.get(6));

        shadowOf(cameras).performItemClick(5);
        Await.until(() -> activity.getActionBar().getTitle().toString().equals("Depot - Gate"));
    }

    /** Picks the camera of a row in the LIVE tab's list, then opens its command list. */
    private static void showCommandsOf(MainVideoActivity activity, Fragment live, int row, String camera) {
        // The command button is awaited only after the title shows the picked camera, so the list
        // it opens belongs to that camera.
        VideoSite.button(live, LIVECAM).performClick();
        shadowOf(VideoSite.popupList()).performItemClick(row);
        Await.until(() -> activity.getActionBar().getTitle().toString().endsWith(camera));
        Await.until(() -> VideoSite.button(live, CAMERACOMMANDS).isEnabled());
        VideoSite.button(live, CAMERACOMMANDS).performClick();
    }

    @Test
    public void switchesRelaysAndArmButNoFt2OutputsWithoutLicence() {
        MainVideoActivity activity = site.open();
        Fragment live = site.tab(0);
        Await.until(() -> VideoSite.button(live, LIVECAM).isEnabled());
        showCommandsOf(activity, live, 1, "Entrance");
        // only the CAMDISK's arm/disarm: the FT2 lists no iTrace-Commands licence, so none of its outputs
        ListView armOnly = VideoSite.popupList();
        // Entrance's list is expected to hold exactly these two rows, and switchOf(armOnly, 1)
        // below reads the switch of the second row.
        assertEquals("[Arm/Disarm, DEVICE_TYPE_CAMDISK]", rows(armOnly, R.id.commandlist_name).toString());
        synchronized (site.camdisk) {
            site.camdisk.armed = true; // armed at the device: the open list follows within 2 s
        }
        // The popup is not reopened here, so the switch is expected to update inside the list that
        // is already open.
        Await.until(() -> switchOf(armOnly, 1).isChecked());

        showCommandsOf(activity, live, 5, "Gate");
        ListView commands = VideoSite.popupList();
        assertEquals("[Light, Door, Arm/Disarm]", rows(commands, R.id.commandlist_name).subList(1, 4).toString());
        assertFalse(switchOf(commands, 2).isChecked());
        shadowOf(commands).performItemClick(2);
        Await.until(() -> site.camdisk.relays.get(1).closed);
        // Waits past one 2 s read-back, so the reopened list shows the relay state read from the
        // device rather than only the local click.
        Await.during(2500); // the app reads the relays back every 2 s
        VideoSite.button(live, CAMERACOMMANDS).performClick();
        assertTrue(switchOf(VideoSite.popupList(), 2).isChecked());
    }

    @Test
    public void listsRelaysOnceAfterTheSiteConnectsAgain() {
        MainVideoActivity activity = site.open();
        // Pausing for 1 s and then resuming makes the site connect again; the wait that follows
        // lets any progress dialog go away first.
        site.controller.pause();
        Await.during(1000);
        site.controller.resume();
        Await.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        Fragment live = site.tab(0);
        Await.until(() -> VideoSite.button(live, LIVECAM).isEnabled());
        showCommandsOf(activity, live, 5, "Gate");
        List<String> rows = rows(VideoSite.popupList(), R.id.commandlist_name);
        // After the second connect, Gate's commands must each appear once, with the CAMDISK label
        // last.
        assertEquals("[Light, Door, Arm/Disarm, DEVICE_TYPE_CAMDISK]", rows.subList(1, rows.size()).toString());
    }

    @Test
    public void storesEveryFt2CameraWhenTheStoredOnesHaveAGap() {
        // stored as for a device that had cameras 0 and 2 only
        DbItraceDevice ft2 = site.db.getDevicesOfSite(site.site.getId()).stream()
                .filter(d -> d.getDeviceType() == DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2).findFirst().get();
        // Seeds two stored cameras, indexes 0 and 2, each marked valid, available and
        // live-streaming and saved as JSON config on the FT2 device record.
        for (int index : new int[] {0, 2}) {
            HYStoredCameraInfo info = new HYStoredCameraInfo();
            info.index = index;
            info.isValid = info.isAvailable = info.liveStream = true;
            DbItraceCamera camera = new DbItraceCamera();
            camera.setDevId(ft2.getId());
            camera.setIndex(index);
            camera.setAvaiable(true);
            camera.setConfigData(info.toJSON());
            site.db.addCamera(camera);
        }
        site.open();
        // Once the stored count reaches 32, the sorted first four indexes must be 0 to 3, which
        // shows that the gap at 1 was filled as well.
        Await.until(() -> site.db.getCamerasOfDevice(ft2.getId()).size() == 32); // the device's 32 camera slots
        List<Integer> indexes = new ArrayList<Integer>();
        for (DbItraceCamera camera : site.db.getCamerasOfDevice(ft2.getId()))
            indexes.add(camera.getIndex());
        Collections.sort(indexes);
        assertEquals(Arrays.asList(0, 1, 2, 3), indexes.subList(0, 4));
    }

    /**
     * Takes the second child of the row's LinearLayout as its switch, which ties this helper to
     * the command row layout.
     */
    private static CompoundButton switchOf(ListView list, int position) {
        return (CompoundButton) ((LinearLayout) list.getAdapter().getView(position, null, list)).getChildAt(1);
    }
}
