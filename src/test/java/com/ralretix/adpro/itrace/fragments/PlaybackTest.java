/*
 * Drives the playback tab of MainVideoActivity under Robolectric against the simulated devices of
 * a VideoSite. It checks the image information line, the requests the devices received, the number
 * of live archive viewer threads and the dialogs shown. Each test first calls openPlayback, which
 * sets activity and playback, and every other helper reads those fields. choose, press and shows
 * poll with Await before acting or returning, because lists, buttons and images arrive from
 * background work. A new VideoSite is built before each test and closed after it, so request logs
 * and device settings do not carry over.
 */
package com.ralretix.adpro.itrace.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretix.adpro.itrace.MainVideoActivity;
import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.VideoSite;
import com.ralretix.adpro.itrace.helper.DialogWithTag;
import com.ralretix.adpro.itrace.helper.TimePickerWithSeconds;
import com.ralretix.itrace.mgr.DraririxArchiveEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.Await;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    /**
     * Button indexes as passed to VideoSite.button; 8 has no name here.
     */
    private static final int FIRST = 0, PREV = 1, PLAY_PAUSE = 2, NEXT = 3, LAST = 4, ARCHIVE = 5, EVT_LIST = 6,
            DT_PICKER = 7, SCREENSHOT = 9;
    private VideoSite site;
    private MainVideoActivity activity;
    /**
     * Set only by openPlayback, so it is null until a test calls it.
     */
    private Fragment playback;

    @Before
    public void setUp() throws Exception {
        site = new VideoSite();
    }

    @After
    public void tearDown() throws Exception {
        site.close();
    }

    /** Opens the site on the PLAYBACK tab. */
    private void openPlayback() {
        activity = site.open();
        // Selects tab index 2 in the action bar; site.tab(2) then yields the fragment of that same
        // tab.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
        playback = site.tab(2);
    }

    /** Waits for the popup list, then taps its row with the given name; returns the rows it had. */
    private List<String> choose(String name) {
        // Clicking before the named row is loaded would look up index -1, so the wait requires the
        // list view, a showing dialog and the row.
        Await.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.PopupListView) != null
                && ShadowDialog.getLatestDialog().isShowing() && rows().contains(name));
        // Read once here, so the returned list shows the rows as they were when tapped.
        List<String> rows = rows();
        shadowOf(VideoSite.popupList()).performItemClick(rows.indexOf(name));
        return rows;
    }

    private List<String> rows() {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.PopupListView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row view from the adapter with no view to reuse; a row without a
            // list_name view is recorded as "", as in the blank first entry of the event list.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.list_name);
            rows.add(name == null ? "" : name.getText().toString());
        }
        return rows;
    }

    private String info() {
        // The text reads as percent : index / count : time, so image 4 of 5 gives 80%.
        return ((TextView) playback.getView().findViewById(R.id.imag_inforamtion)).getText().toString();
    }

    private void press(int button) {
        // A button is clicked only once it is enabled, since it can be disabled while an archive
        // loads.
        Await.until(() -> VideoSite.button(playback, button).isEnabled());
        VideoSite.button(playback, button).performClick();
    }

    /** Picks 01.05.2024 13:45:second in the date and time picker. */
    private void pickGateTime(int second) {
        press(DT_PICKER);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(2024, 4, 1);
        TimePickerWithSeconds time = picker.findViewById(R.id.timePicker1);
        time.setCurrentHour(13);
        time.setCurrentMinute(45);
        time.setCurrentSecond(second);
        picker.findViewById(R.id.buttonOk).performClick();
    }

    private void shows(String text) {
        Await.until(() -> info().equals(text));
    }

    @Test
    public void stepsPlaysAndSeeksContinuousArchive() {
        openPlayback();
        choose("Gate Continuous");
        // The continuous archive opens on its last image; the five images lie 10 s apart, from
        // 13:45:00 to 13:45:40.
        shows("100% : 5 / 5 : 01.05.2024 13:45:40");
        press(FIRST);
        shows("20% : 1 / 5 : 01.05.2024 13:45:00");
        press(NEXT);
        shows("40% : 2 / 5 : 01.05.2024 13:45:10");
        press(PREV);
        shows("20% : 1 / 5 : 01.05.2024 13:45:00");
        press(LAST);
        shows("100% : 5 / 5 : 01.05.2024 13:45:40");
        press(FIRST);
        shows("20% : 1 / 5 : 01.05.2024 13:45:00");
        press(PLAY_PAUSE);
        shows("100% : 5 / 5 : 01.05.2024 13:45:40");
        // Counts getnextimg requests over the whole test so far, not only those sent while
        // playing.
        assertEquals(5, site.camdisk.requests.stream().filter(r -> r.contains("function=getnextimg")).count());

        pickGateTime(35);
        // A time between two images shows the earlier one: 13:45:35 selects the 13:45:30 image, 4
        // of 5.
        shows("80% : 4 / 5 : 01.05.2024 13:45:30");

        press(SCREENSHOT);
        assertEquals(activity.getString(R.string.snapshot_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsEventArchiveFromChosenEvent() {
        openPlayback();
        choose("Gate Event");
        shows("80% : 4 / 5 : 01.05.2024 13:45:30");
        press(EVT_LIST);
        // The event list has a blank first row, then the events with the newest first.
        assertEquals("[, 2024-05-01 13:45:30  input 1, 2024-05-01 13:45:10  motion]",
                choose("2024-05-01 13:45:10  motion").toString());
        shows("40% : 2 / 5 : 01.05.2024 13:45:10");
        // The chosen event is fetched by its timestamp, with the space encoded as %20.
        assertTrue(site.camdisk.requests.stream().anyMatch(r -> r.endsWith(
                "&trackno=1&rectype=event&function=getimgtotimestamp&preview=0&alarmpic=1&timestamp=2024-05-01%2013:45:10")));
    }

    /**
     * Counts live viewer threads across the whole JVM, so each test compares against a count taken
     * before it starts.
     */
    private static long viewerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof DraririxArchiveEntry.HTArchiveViewThread && t.isAlive()).count();
    }

    @Test
    public void eventListOfAChosenTimeKeepsOneViewerThread() {
        long before = viewerThreads();
        openPlayback();
        choose("Gate Event");
        shows("80% : 4 / 5 : 01.05.2024 13:45:30");
        pickGateTime(20);
        // The latest dialog right after the OK click is the reload progress, and the next line
        // waits until it is closed.
        Dialog reloading = ShadowDialog.getLatestDialog();
        Await.until(() -> !reloading.isShowing()); // the events around the time are read
        // Reloading the events for a new time leaves exactly one more viewer thread than at the
        // start.
        assertEquals(1, viewerThreads() - before);
    }

    @Test
    public void eventArchiveLeftBeforeItsEventsArriveStartsNoViewer() throws Exception {
        long before = viewerThreads();
        openPlayback();
        Await.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.PopupListView) != null && rows().contains("Gate Event"));
        // held tells the test that the slow thread owns the monitor of site.camdisk; left lets it
        // give the monitor up.
        CountDownLatch held = new CountDownLatch(1), left = new CountDownLatch(1);
        Thread slow = new Thread(() -> {
            synchronized (site.camdisk) { // the device answers nothing until the archive is left
                held.countDown();
                try {
                    // The 5 s limit releases the monitor even when the test fails before counting
                    // down left.
                    left.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        slow.start();
        // Waits until the device is blocked, so the Gate Event request cannot be answered before
        // the archive is left.
        held.await();
        choose("Gate Event");
        press(ARCHIVE);
        // The event archive is left for the continuous one while its event request still hangs.
        choose("Gate Continuous");
        left.countDown();
        shows("100% : 5 / 5 : 01.05.2024 13:45:40");
        Await.during(1000); // the events arrive
        // The late events must not start a second viewer for the archive already left.
        assertEquals(1, viewerThreads() - before);
    }

    @Test
    public void showsFt2RecordingOfChosenDayCameraAndTime() throws Exception {
        openPlayback();
        // Today's date in the popup's row format; the simulated recording is for the current day.
        String day = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        choose(day);
        assertEquals("[, Entrance, Yard]", choose("Yard").toString());
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePickerWithSeconds time = picker.findViewById(R.id.timePicker1);
        assertEquals(10, (int) time.getCurrentHour()); // the middle of Yard's recording
        time.setCurrentMinute(5);
        time.setCurrentSecond(0);
        picker.findViewById(R.id.buttonOk).performClick();
        shows(day + " 10:05:00");
        press(NEXT);
        shows(day + " 10:05:05");
        press(PREV);
        // Stepping is not by a fixed amount: NEXT moves from 10:05:00 to 10:05:05, and PREV goes
        // back to 10:05:02.
        shows(day + " 10:05:02");
        press(PLAY_PAUSE);
        // Plain string comparison works here because both strings share the day prefix and a
        // fixed-width time.
        Await.until(() -> info().compareTo(day + " 10:05:03") > 0);
        // The still request carries the date as yyyy-MM-dd followed by -10-05-00, the time chosen
        // above.
        String still = "/still?camera=01&time=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-10-05-00";
        assertTrue(site.ft2.rtsp.got.stream().anyMatch(r -> r.startsWith("DESCRIBE ") && r.endsWith(still)));
    }

    /** Chooses the FT2 recording of the day, its camera Yard and 10:05:00, until that picture is shown. */
    private void showYardAt1005(String day) {
        choose(day);
        choose("Yard");
        TimePickerWithSeconds time = ShadowDialog.getLatestDialog().findViewById(R.id.timePicker1);
        time.setCurrentMinute(5);
        time.setCurrentSecond(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        shows(day + " 10:05:00");
    }

    @Test
    public void ft2RecordingLeftWhilePlayingShowsPicturesWhenChosenAgain() {
        openPlayback();
        String day = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        showYardAt1005(day);
        press(PLAY_PAUSE);
        Await.until(() -> info().compareTo(day + " 10:05:01") > 0);
        // The archive is left while still playing; choosing the recording again must show the
        // 10:05:00 picture once more.
        press(ARCHIVE);
        choose("Gate Continuous");
        shows("100% : 5 / 5 : 01.05.2024 13:45:40");
        press(ARCHIVE);
        showYardAt1005(day);
    }

    @Test
    public void asksArchivePasswordsUntilRight() throws Exception {
        site.camdisk.archivePassword1 = "north";
        // The second password holds "&" and spaces, so it must reach the device and the stored row
        // unchanged.
        site.camdisk.archivePassword2 = "south & west";
        openPlayback();
        // A wrong second password brings the dialog back for another try.
        submitPasswords("north", "west");
        submitPasswords("north", "south & west");
        choose("Gate Continuous");
        shows("100% : 5 / 5 : 01.05.2024 13:45:40");
        assertEquals("north", site.db.getDevice(site.camdiskRow.getId()).getArchivePassword1());
        assertEquals("south & west", site.db.getDevice(site.camdiskRow.getId()).getArchivePassword2());
    }

    private void submitPasswords(String pw1, String pw2) {
        Await.until(() -> passwordDialog() != null);
        Dialog dialog = passwordDialog();
        ((EditText) dialog.findViewById(R.id.archive_list_password_password1)).setText(pw1);
        ((EditText) dialog.findViewById(R.id.archive_list_password_password2)).setText(pw2);
        dialog.findViewById(R.id.archive_list_password_btn_submit).performClick();
        // Waits for this dialog to close, so the next call finds the next dialog rather than this
        // one.
        Await.until(() -> !dialog.isShowing());
    }

    private static Dialog passwordDialog() {
        // Returns the first showing DialogWithTag among all shown dialogs, or null when none is
        // showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof DialogWithTag && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void reportsRefusedArchiveRequest() {
        openPlayback();
        choose("Gate Continuous");
        shows("100% : 5 / 5 : 01.05.2024 13:45:40");
        // With the device stopped, the next archive request fails.
        site.camdisk.stop();
        press(PREV);
        // ProgressDialog is a subclass of AlertDialog, so the latest alert is the progress dialog
        // until the request ends.
        Await.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.archive_comm_alert_text), shadowOf(alert).getMessage().toString());
    }
}
