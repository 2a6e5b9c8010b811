/*
 * Shows a site's archived recordings. Every device of the site is asked for its archive list, the
 * user picks an archive from a popup, and the opened archive's frames are drawn above a button
 * grid for stepping, play and pause, choosing an event or camera, jumping to a time and saving a
 * screenshot. Control starts in onFragmentSelected, which requests archive info, with a password
 * dialog first for devices that need one; onArchiveListChanged counts the replies and hands off to
 * updateArchiveList once every device has answered. openArchive registers callbacks that post
 * frames, player state and errors to the UI thread and enable buttons according to the archive
 * type. currentArchive, mSelectedItem and mSelectedEventItem are shared by the dialogs, buttons
 * and callbacks, and closeArchive resets them.
 */
package com.ralretix.adpro.itrace.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.ralretix.adpro.itrace.OnVideoFragmentListener;
import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.TaggedMergeAdapter;
import com.ralretix.adpro.itrace.VideoFragment;
import com.ralretix.adpro.itrace.VideoFragmentHelper;
import com.ralretix.adpro.itrace.helper.DialogWithTag;
import com.ralretix.adpro.itrace.helper.TimePickerWithSeconds;
import com.ralretix.itrace.mgr.DeviceController;
import com.ralretix.itrace.mgr.IArchiveEntry;
import com.ralretix.itrace.mgr.IArchiveInterface;
import com.ralretix.itrace.mgr.ICamera;
import com.ralretix.itrace.mgr.SiteController;
import com.ralretix.itrace.mgr.data.ReviewCamera;
import com.ralretix.itrace.ui.buttongrid.ButtonGridAdapter;
import com.ralretix.itrace.ui.codec.PlaySurfaceView;
import com.ralretix.itrace.ui.layout.FixedAspectRatioFrameLayout;
import com.ralretix.itrace.util.Logger;

import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the cancel listener of the archive selection popup, so that a cancelled popup can
 * be opened again.
 */
public class PlayArchiveFragment extends VideoFragment implements DialogInterface.OnCancelListener {
    private static final String STATE_SITE_NAME = "LAST_SITE_NAME";
    private OnVideoFragmentListener mListener;
    private EditText mArchiveInformation;
    /**
     * Last non-null frame drawn by onArchiveItemReady; the SCREENSHOT button saves this bitmap.
     */
    private Bitmap lastShownBitmap;
    private View mRootView;
    private View mFrameView;
    private Context mContext;
    private String mSiteName;
    /**
     * mProgressDialog reports loading, opening and event-list reloads, while mDialog is only
     * created in onCreateView and dismissed in onStopFragment.
     */
    private ProgressDialog mProgressDialog;
    private ProgressDialog mDialog;
    private GridView mGridView;
    private ButtonGridAdapter mButtonGridAdapter;
    /**
     * Both sizes start at -1, so the first frame always differs and checkImageRatio sets the
     * aspect ratio once.
     */
    private int mImgWidth = -1;
    private int mImgHeight = -1;
    private Dialog mPopupDialog;
    private TaggedMergeAdapter mPopupAdapter;

    /**
     * Time of the last fade-in, in milliseconds; 0 means the fade-out has already run and must not
     * start again until the next tap.
     */
    private long mLastFadeInTime;
    private ListView mPopupListview;
    private View mVideoView;

    /**
     * The open archive, or null when none is open; every playback button handler checks it before
     * use.
     */
    IArchiveEntry currentArchive;
    /**
     * Archive list of the whole site from the SiteController; openArchive uses a chosen entry's
     * index as a position in this list.
     */
    List<IArchiveEntry> archiveEntries;
    /**
     * Events of the open event archive, filled by onArchiveEventListRead; the event popup's item
     * ids are positions in this list.
     */
    List<SiteArchiveEvent> archiveEventList;
    private PlaySurfaceView mPlaybackView;
    private SiteController mSiteController;
    /**
     * Number of archive-list replies since the last onFragmentSelected; compared against the
     * device count in onArchiveListChanged.
     */
    private int mArchiveListsReceived;
    /**
     * Number of password dialogs submitted-pending; while it is above zero, updateArchiveList does
     * not open the archive selection popup by itself.
     */
    private int mPasswordDialogVisible = 0;

    private static final String TAG = "itrace_PlayArchiveFragment";

    /**
     * Submit handler of a password dialog; the dialog's tag carries the DeviceController the two
     * passwords belong to.
     */
    protected class PasswordListener implements View.OnClickListener {

        private final DialogWithTag dialog;

        public PasswordListener(DialogWithTag dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Both fields are read as entered; empty text is stored as an empty password.
            String pw1 = ((EditText) dialog.findViewById(R.id.archive_list_password_password1)).getText().toString();
            String pw2 = ((EditText) dialog.findViewById(R.id.archive_list_password_password2)).getText().toString();
            DeviceController d = (DeviceController) dialog.getTag();
            d.setArchivePassword1(pw1);
            d.setArchivePassword2(pw2);
            // Storing the passwords and then requesting the archive info again lets that device's
            // reply be counted in onArchiveListChanged.
            d.updateDatabase();
            d.requestGetArchiveInfo(d);
            // Decremented before dismissing, so a later updateArchiveList may open the selection
            // popup once no password dialog is pending.
            mPasswordDialogVisible--;
            dialog.dismiss();
        }

    };


    public static PlayArchiveFragment newInstance() {
        PlayArchiveFragment fragment = new PlayArchiveFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_play_archive, container, false);
        mContext = getActivity();
        mProgressDialog = new ProgressDialog(mContext);

        // Provisional value; the orientation check further down sets the real one.
        mEnableButtonsFadeOut = false;
        mPlaybackView = (PlaySurfaceView) mRootView.findViewById(R.id.PlaybackView);
        mFrameView = mRootView.findViewById(R.id.VideoOutput);
        mVideoView = mRootView.findViewById(R.id.VideoLayoutGroup);
        mArchiveInformation = (EditText) mRootView.findViewById(R.id.imag_inforamtion);
        // A tap anywhere on the video brings back the faded button grid and action bar.
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnClicked();
            }
        });

        mGridView = (GridView) mRootView.findViewById(R.id.gridview);

        mButtonGridAdapter = new ButtonGridAdapter(getActivity());


        // Buttons are added in ButtonID order with the ordinal as id, so grid position, id and
        // enum value all agree.
        mButtonGridAdapter.addButton(ButtonID.FIRST.ordinal(), R.drawable.pbb_first,
                R.drawable.selector_button, false, true);
        mButtonGridAdapter.addButton(ButtonID.PREV.ordinal(), R.drawable.pbb_prev,
                R.drawable.selector_button, true, true);
        mButtonGridAdapter.addButton(ButtonID.PLAY_PAUSE.ordinal(), R.drawable.pbb_play,
                R.drawable.selector_button, true, true);
        mButtonGridAdapter.addButton(ButtonID.NEXT.ordinal(), R.drawable.pbb_next,
                R.drawable.selector_button, true, true);
        mButtonGridAdapter.addButton(ButtonID.LAST.ordinal(), R.drawable.pbb_last,
                R.drawable.selector_button, true, true);
        mButtonGridAdapter.addButton(ButtonID.ARCHVIE.ordinal(), R.drawable.pbb_sources,
                R.drawable.selector_button, true, true);
        mButtonGridAdapter.addButton(ButtonID.EVT_LIST.ordinal(), R.drawable.pbb_event,
                R.drawable.selector_button, false, false);
        mButtonGridAdapter.addButton(ButtonID.DT_PICKER.ordinal(), R.drawable.pbb_calendar,
                R.drawable.selector_button, true, true);
        // SPARE has no drawables and fills the tenth cell, so the ten buttons give one row of 10
        // in landscape or two rows of 5 in portrait.
        mButtonGridAdapter.addButton(ButtonID.SPARE.ordinal(), 0, 0, false, false);
        mButtonGridAdapter.addButton(ButtonID.SCREENSHOT.ordinal(), R.drawable.button_photo,
                R.drawable.selector_button, true, false);

        // playButtonIsShown starts true, matching the play drawable given to addButton, so on
        // first creation this call changes nothing.
        setPlayPauseButton(true);


        // The same pixel size is used for width and height, giving square buttons.
        int dimen = getResources().getDimensionPixelSize(R.dimen.gridview_play_back_button_size);
        mButtonGridAdapter.setLayoutParams(dimen, dimen);

        mButtonGridAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view id is the ordinal passed to addButton, and sButtonID maps it back to
                // the enum constant.
                Integer ButtonId = v.getId();
                switch (sButtonID[ButtonId]) {
                    case FIRST:
                        if (currentArchive != null) {
                            // Navigation greys the info text until the next frame's data sets a
                            // colour again through updateArchiveInformationText.
                            showProgressIndication(true, 0);
                            currentArchive.gotoFirst();
                        }
                        break;
                    case PREV:
                        if (currentArchive != null) {
                            showProgressIndication(true, 0);
                            currentArchive.gotoPrev();
                        }
                        break;
                    // Only the player is toggled here; the icon follows later through
                    // onArchivePlaybackStarted and onArchivePlaybackStopped.
                    case PLAY_PAUSE:
                        if (currentArchive != null) {
                            if (currentArchive.isPlaying()) {
                                currentArchive.pause();
                            } else {
                                currentArchive.play();
                            }
                        }
                        break;
                    case NEXT:
                        if (currentArchive != null) {
                            showProgressIndication(true, 0);
                            currentArchive.gotoNext();
                        }
                        break;
                    case LAST:
                        if (currentArchive != null) {
                            showProgressIndication(true, 0);
                            currentArchive.gotoLast();
                        }
                        break;
                    case ARCHVIE:
                        showArchiveSelectionDialog();
                        break;
                    case EVT_LIST:
                        showEventSelectionDialog();
                        break;
                    case SCREENSHOT:
                        // The file name is built from the current time, so two shots within the
                        // same second get the same name.
                        final String imgName = "iTrace-" +
                                new SimpleDateFormat("yyy-MM-dd_hh-mm-ss").format
                                        (new Date()) + ".JPG";
                        VideoFragmentHelper.savePicture(getActivity(), lastShownBitmap, imgName);

                        break;
                    case DT_PICKER:
                        showDateTimePickerDialog();
                        break;
                }
            }
        });

        mGridView.setAdapter(mButtonGridAdapter);

        // All playback, event, screenshot and date buttons start disabled until an archive opens;
        // ARCHVIE is left as added and is switched by updateArchiveList.
        mButtonGridAdapter.setButtonEnable(ButtonID.FIRST.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.PREV.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.PLAY_PAUSE.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.NEXT.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.LAST.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.EVT_LIST.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.SCREENSHOT.ordinal(), false);
        mButtonGridAdapter.setButtonEnable(ButtonID.DT_PICKER.ordinal(), false);



        // Starts the fade-out countdown from view creation.
        mLastFadeInTime = System.currentTimeMillis();


        // The grid is made visible at the end of the fade-in, undoing the INVISIBLE set by the
        // fade-out.
        mAnimationIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mGridView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Hides the grid and action bar only while fading is enabled, so an animation finishing
        // after a switch to portrait leaves them visible.
        mAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mEnableButtonsFadeOut) {
                    mGridView.setVisibility(View.INVISIBLE);
                    getActivity().getActionBar().hide();
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Landscape gives one row of 10 buttons that fade out; portrait gives two rows of 5 that
        // always stay visible.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mEnableButtonsFadeOut = true;
            mGridView.setNumColumns(10);

        } else {
            mEnableButtonsFadeOut = false;
            mGridView.setNumColumns(5);
        }

        mDialog = new ProgressDialog(getActivity());


        // Called last, so the listener sees a fully built view.
        mListener.onFragmentReady(this);

        return mRootView;
    }

    /**
     * Opens a dialog for choosing a playback time; a camera-list archive offers only a time, the
     * other types a date and a time, all pre-set to the archive's current date.
     */
    private void showDateTimePickerDialog() {

        final Dialog dialog;
        DatePicker dtp = null;
        dialog = new Dialog(mContext);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentArchive.getCurrentDate());
        // For a camera list only the time can be changed; the day is taken from the archive's
        // current date when OK is pressed.
        if (currentArchive.getArchiveType() == IArchiveEntry.eArchiveType.CAMERALIST) {
            dialog.setContentView(R.layout.time_picker);
            dialog.setTitle(R.string.select_time);
        } else {
            dialog.setContentView(R.layout.date_and_time_picker);
            dialog.setTitle(R.string.select_date_and_time);

            dtp = ((DatePicker) dialog.findViewById(R.id.datePicker1));

            // Calendar.MONTH is zero-based, as is the DatePicker month, so no conversion is needed
            // either way.
            dtp.init(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE), null);
        }
        final TimePickerWithSeconds tp = (TimePickerWithSeconds) dialog.findViewById(R.id.timePicker1);
        tp.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        tp.setCurrentMinute(calendar.get(Calendar.MINUTE));
        tp.setCurrentSecond(calendar.get(Calendar.SECOND));
        // 24-hour view matches HOUR_OF_DAY, which runs 0 to 23.
        tp.setIs24HourView(true);
        // Stays null for a camera list, where only the time branch runs and never reads it.
        final DatePicker dp = dtp;

        Button okButton = (Button) dialog.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentArchive != null) {
                    // Keeps the day of the current date and replaces the clock time; a current
                    // time of 14:05:30 with a choice of 09:00:00 jumps to 09:00:00 on that day.
                    if (currentArchive.getArchiveType() == IArchiveEntry.eArchiveType.CAMERALIST) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(currentArchive.getCurrentDate());
                        cal.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
                        cal.set(Calendar.MINUTE, tp.getCurrentMinute());
                        cal.set(Calendar.SECOND, tp.getCurrentSeconds());
                        Logger.LOGI(TAG, "Selected date time:" + cal.getTime().toString());
                        currentArchive.gotoTimestamp(cal.getTime());
                    } else {
                        // The picked month is again zero-based and goes straight into
                        // GregorianCalendar, which expects the same.
                        Calendar calendar = new GregorianCalendar(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(),
                                tp.getCurrentHour(), tp.getCurrentMinute(), tp.getCurrentSeconds());
                        // A continuous archive can jump to any time; an event archive instead
                        // reloads its event list from the chosen time.
                        if (currentArchive.getArchiveType() == IArchiveEntry.eArchiveType.CONTINUOUS) {
                            currentArchive.gotoTimestamp(calendar.getTime());
                        } else {
                            // The progress dialog shown here is dismissed in
                            // onArchiveEventListRead.
                            mProgressDialog.setMessage(getString(R.string.archive_progress_reload_event_list));
                            mProgressDialog.show();

                            currentArchive.reloadEventList(calendar.getTime());
                        }
                    }
                }
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds a popup listing either the cameras of a camera-list archive or the events of an event
     * archive, each under a section label with the site name.
     */
    private void showEventSelectionDialog() {
        if (currentArchive.getArchiveType() == IArchiveEntry.eArchiveType.CAMERALIST) {
            mPopupDialog = new Dialog(mContext);
            mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPopupDialog.setContentView(R.layout.popup_dialog);
            mPopupDialog.setCancelable(true);
            mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);
            mPopupAdapter = new TaggedMergeAdapter();

            mPopupAdapter.addView(buildArchiveListLabel(mSiteName));
            // Cameras are listed in getCameras order, which is why a click can index getCameras by
            // position minus one.
            mPopupAdapter.addAdapter(getCameraListAdapter());
            mPopupAdapter.Tag = ButtonID.EVT_LIST;

            mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position 0 is the section label
                    ReviewCamera cam = currentArchive.getCameras().get(position - 1);
                    currentArchive.setReviewCamera(cam);
                    mPopupDialog.dismiss();
                    // On the first camera pick after opening, the time picker follows right away
                    // and the playback buttons are enabled; later picks only switch the camera.
                    if (isOpeningArchive) {
                        setScreenShotDtPickerButtonEnable(true);
                        showDateTimePickerDialog();
                        setPlaybackButtonsEnable(true);
                        isOpeningArchive = false;
                    }
                }
            });

            mPopupListview.setAdapter(mPopupAdapter);

            mPopupDialog.show();

            // Posted so the scroll runs after the list is laid out; it always scrolls to the top.
            mPopupListview.post(new Runnable() {
                @Override
                public void run() {
                    int nSelectedItem = 0;
                    mPopupListview.smoothScrollToPosition(nSelectedItem);
                }
            });
        } else {
            // Event archive: same popup layout, filled from archiveEventList.
            mPopupDialog = new Dialog(mContext);
            mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPopupDialog.setContentView(R.layout.popup_dialog);
            mPopupDialog.setCancelable(true);
            mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);
            mPopupAdapter = new TaggedMergeAdapter();

            mPopupAdapter.addView(buildArchiveListLabel(mSiteName));
            mPopupAdapter.addAdapter(getEventListAdapter());
            mPopupAdapter.Tag = ButtonID.EVT_LIST;

            mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListView lView = (ListView) parent;
                    MergeAdapter adapter = (MergeAdapter) lView.getAdapter();

                    // ITEM_ID holds the event's position in archiveEventList, set in
                    // getEventListAdapter.
                    int eventIndex = (Integer) ((HashMap) adapter.getItem(position)).get(ITEM_ID);


                    // Choosing the event already playing just closes the popup; another event
                    // restarts playback from its timestamp.
                    if (mSelectedEventItem != eventIndex) {
                        currentArchive.setStartDate(archiveEventList.get(eventIndex).getTimestamp());
                        currentArchive.setCurrentDate(archiveEventList.get(eventIndex).getTimestamp());
                        showProgressIndication(true, 0);
                        currentArchive.restart();
                        mSelectedEventItem = eventIndex;
                    }

                    mPopupDialog.dismiss();
                }
            });

            mPopupListview.setAdapter(mPopupAdapter);

            mPopupDialog.show();

            mPopupListview.post(new Runnable() {
                @Override
                public void run() {
                    int nSelectedItem = 0;
                    mPopupListview.smoothScrollToPosition(nSelectedItem);
                }
            });
        }
    }

    /**
     * True from openArchive until the first camera pick of a camera-list archive.
     */
    private boolean isOpeningArchive;

    /**
     * Which icon the PLAY_PAUSE button shows; true means play.
     */
    private boolean playButtonIsShown = true;
    /**
     * Set while the archive popup is open, because the popup can be requested from the button,
     * onFragmentSelected and updateArchiveList, and must not open twice.
     */
    private boolean archiveSelectionIsShown = false;

    /**
     * Lists the site's archives in a popup, grouped by device when there are enough devices, and
     * opens the chosen one; does nothing while deselected, already shown or with no entries.
     */
    private void showArchiveSelectionDialog() {
        if (!archiveSelectionIsShown && isSelectedFragment ) {
            if (archiveEntries != null && archiveEntries.size() > 0) {
                mPopupDialog = new Dialog(mContext);
                mPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mPopupDialog.setContentView(R.layout.popup_dialog);
                mPopupDialog.setCancelable(true);
                mPopupDialog.setOnCancelListener(this);
                mPopupListview = (ListView) mPopupDialog.findViewById(R.id.PopupListView);
                mPopupAdapter = new TaggedMergeAdapter();


                // Counts changes of device name between neighbouring entries; entries from A, A, B
                // give 1 and from A, B, C give 2.
                String currDevName = archiveEntries.get(0).getDeviceName();
                int numDevs = 0;
                for (IArchiveEntry ae : archiveEntries) {
                    if (!ae.getDeviceName().equals(currDevName)) {
                        currDevName = ae.getDeviceName();
                        ++numDevs;
                    }
                }

                // With a count of 2 or more (three runs of device names in the example above) each
                // device gets its own section; otherwise one section under the site name lists all
                // entries.
                if (numDevs > 1) {
                    currDevName = null;
                    List<IArchiveEntry> archList = null;
                    // Each new device name flushes the list built so far under its label; entries
                    // of one device are expected in one run, and a name that reappears later
                    // starts a new section.
                    for (IArchiveEntry ae : archiveEntries) {
                        if (!ae.getDeviceName().equals(currDevName)) {
                            if ((currDevName != null) && (archList != null)) {
                                mPopupAdapter.addView(buildArchiveListLabel(currDevName));
                                mPopupAdapter.addAdapter(getArchiveAdapter(archList));
                            }
                            currDevName = ae.getDeviceName();
                            archList = new ArrayList<IArchiveEntry>();
                        }
                        archList.add(ae);
                    }
                    // The loop only flushes on a name change, so the last device's list is added
                    // here.
                    if ((currDevName != null) && (archList != null)) {
                        mPopupAdapter.addView(buildArchiveListLabel(currDevName));
                        mPopupAdapter.addAdapter(getArchiveAdapter(archList));
                    }
                } else {
                    // A single section labelled with the site name holds all entries.
                    mPopupAdapter.addView(buildArchiveListLabel(mSiteName));
                    mPopupAdapter.addAdapter(getArchiveAdapter(archiveEntries));
                }

                mPopupAdapter.Tag = ButtonID.ARCHVIE;

                mPopupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Cleared here because a dismiss on item click does not go through
                        // onCancel.
                        archiveSelectionIsShown = false;
                        mPopupDialog.dismiss();

                        ListView lView = (ListView) parent;
                        MergeAdapter adapter = (MergeAdapter) lView.getAdapter();

                        // ITEM_ID holds the entry's own index, set in getArchiveAdapter.
                        int archiveIndex = (Integer) ((HashMap) adapter.getItem(position)).get(ITEM_ID);


                        // Choosing the archive already open keeps it playing instead of reopening
                        // it.
                        if (mSelectedItem != archiveIndex) {
                            openArchive(archiveIndex);
                        }
                    }
                });

                mPopupListview.setAdapter(mPopupAdapter);
                // Set before show so that a second request in the meantime is ignored.
                archiveSelectionIsShown = true;
                mPopupDialog.show();

                mPopupListview.post(new Runnable() {
                    @Override
                    public void run() {
                        int nSelectedItem = 0;
                        mPopupListview.smoothScrollToPosition(nSelectedItem);
                    }
                });


            }
        }
    }


    /**
     * Map keys for the rows of the SimpleAdapters; ITEM_ID is not drawn but is read back on item
     * click.
     */
    public static final String ITEM_ID = "id";
    public static final String ITEM_NAME = "name";
    public static final String ITEM_SUBTEXT = "sub_text";
    public static final String ITEM_ICON = "icon";
    public static final String ITEM_CHECK = "check";

    /**
     * Builds one archive row as a map from the ITEM_ keys; icon and check are drawable ids, with 0
     * meaning no checkmark.
     */
    private static Map<String, ?> createArchiveItem(int id, int icon, String name, String subtext, int check) {
        Map<String, Object> item = new HashMap<String, Object>();

        item.put(ITEM_ID, id);
        item.put(ITEM_ICON, icon);
        item.put(ITEM_NAME, name);
        item.put(ITEM_SUBTEXT, subtext);
        item.put(ITEM_CHECK, check);

        return item;
    }


    /**
     * Inflates a section row and returns only its TextView, which the popup adds as a label above
     * a group of items.
     */
    private View buildArchiveListLabel(String label) {
        View row =
                getActivity().getLayoutInflater()
                        .inflate(R.layout.list_section, null, true);

        TextView result = (TextView) row.findViewById(R.id.list_section);

        result.setText(label);

        return (result);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The activity has to supply the site controller and readiness callbacks used
            // throughout this fragment.
            mListener = (OnVideoFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.LOGV(TAG, "onStart");

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.LOGV(TAG, "onResume");

    }

    /**
     * Closing the archive and dropping both lists makes the next selection fetch fresh archive
     * data.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.LOGI(TAG, "onPause");
        closeArchive();
        archiveEntries = null;
        archiveEventList = null;
    }

    /**
     * The progress dialog would otherwise stay attached to a stopped activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.LOGV(TAG, "onStop");
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

    }


    /**
     * The fade timer is restarted on turning to landscape; in portrait the grid is made visible at
     * once since it may have been hidden by a fade.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            mEnableButtonsFadeOut = true;
            mLastFadeInTime = System.currentTimeMillis();
            if (mGridView != null) {
                mGridView.setNumColumns(10);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mEnableButtonsFadeOut = false;
            if (mGridView != null) {
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setNumColumns(5);
            }

        }
    }

    /**
     * Timer on the main looper that checks every 500 ms whether the button grid should fade out.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {

            // Fades only in landscape, once per tap, and after more than 4000 ms of quiet; a tap
            // at 10000 ms starts the fade at the first tick after 14000 ms.
            if (mEnableButtonsFadeOut && mLastFadeInTime != 0 && (System.currentTimeMillis() - mLastFadeInTime > 4000)) {
                mAnimationOut.setDuration(1500);
                // Zeroing the start time stops the fade from being restarted on every later tick.
                mLastFadeInTime = 0;
                mGridView.startAnimation(mAnimationOut);
            }

            // Reschedules itself until onStopFragment removes it.
            timerHandler.postDelayed(this, 500);
        }
    };

    /**
     * Stops the fade timer and closes the dialogs this fragment may still show.
     */
    public void onStopFragment() {
        Logger.LOGI(TAG, "stopPlayback");
        stopPlayback();
        timerHandler.removeCallbacks(timerRunnable);
        mDialog.dismiss();
        if (mPopupDialog != null) {
            mPopupDialog.dismiss();
        }
    }

    /**
     * False while another fragment is in front, which blocks the archive selection popup.
     */
    private boolean isSelectedFragment = false;

    /**
     * Pauses a playing archive while the fragment is out of view; the archive itself stays open.
     */
    public void onFragmentDeselected() {
        if (currentArchive != null) {
            if (currentArchive.isPlaying()) {
                currentArchive.pause();
            }
        }
        isSelectedFragment = false;
    }

    /**
     * Entry point when the fragment comes into view: sets the site title, asks every device for
     * its archive info and starts the fade timer.
     */
    public void onFragmentSelected(boolean switchToIndex, int initialViewIdx) {
        isSelectedFragment = true;
        boolean needsPassword=false;

        mSiteController = mListener.onGetSiteController();
        mSiteName = mListener.onGetSiteController().getName();
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(mSiteName);

        final List<DeviceController> devices = mListener.onGetSiteController().getDevices();
        if (devices != null && devices.size() > 0) {
            // Reset before sending requests so the count in onArchiveListChanged covers only this
            // round; with 3 devices the third reply triggers updateArchiveList.
            mArchiveListsReceived = 0;
            for (DeviceController d : devices) {
                // A device needing a password is asked for it first; its request is sent by
                // PasswordListener after submit.
                if (d.getNeedsArchivePassword()) {
                    needsPassword = true;
                    getArchivePasswordForDevice(d);
                } else {

                    d.requestGetArchiveInfo(d);
                }
            }
            // Hidden again in onArchiveListChanged once all devices have replied.
            mProgressDialog.setMessage(mContext.getString(R.string.loading_archive_info));
            mProgressDialog.show();
        }

        // A delay of 0 runs the first check at the next loop pass.
        timerHandler.postDelayed(timerRunnable, 0);
        // With entries still loaded and no archive chosen, the popup opens straight away, unless a
        // password dialog is pending.
        if (!needsPassword && (archiveEntries != null) && (mSelectedItem == -1)) {
            showArchiveSelectionDialog();
        }

    }

    /**
     * Shows a dialog asking for the two archive passwords of one device, tagged with its
     * controller for PasswordListener.
     */
    private void getArchivePasswordForDevice(DeviceController controller) {
        // Counted up here and down in PasswordListener, so updateArchiveList waits until no
        // password dialog is outstanding.
        mPasswordDialogVisible++;
        DialogWithTag passwordDialog = new DialogWithTag(mContext);
        passwordDialog.setTag(controller);
        passwordDialog.setContentView(R.layout.archive_passwords);
        passwordDialog.setTitle(controller.getName() + " " + getString(R.string.archive_list_password_headline));

        // The error line starts hidden.
        passwordDialog.findViewById(R.id.archive_list_password_error).setVisibility(View.INVISIBLE);


        Button btnSubmitPassword = (Button) passwordDialog.findViewById(R.id.archive_list_password_btn_submit);

        btnSubmitPassword.setOnClickListener(new PasswordListener(passwordDialog));
        passwordDialog.show();

    }

    /**
     * Only the archive popup registers this listener, so cancelling it frees
     * archiveSelectionIsShown for the next request.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        archiveSelectionIsShown = false;

    }

    @Override
    public void onSiteAvailable() {

    }

    @Override
    public void OnSiteConnected(int numDevicesMissing) {

    }

    @Override
    public void OnSiteConnectionFailed(DeviceController forDevice) {

    }

    @Override
    public void OnSiteConnectionInterrupted(DeviceController forDevice) {

    }

    @Override
    public void OnSiteConnectionCommunicationError(DeviceController forDevice) {

    }

    @Override
    public void OnDeviceInfosUpdated() {

    }

    @Override
    public void OnCameraListChanged() {

    }

    @Override
    public void OnCommandStateChanged(ICamera.ControlCommand command) {

    }

    @Override
    public void OnCMSPriorityChanged() {

    }

    /**
     * Called once per device reply; only the reply that completes the count refreshes the list.
     */
    @Override
    public void onArchiveListChanged() {
        // Counted before the controller check, so replies that arrive before the controller is
        // known still count.
        ++mArchiveListsReceived;
        if (mSiteController == null) {
            if (mListener != null) {
                mSiteController = mListener.onGetSiteController();
            }
        }
        // Equality is needed, so if fewer devices reply than the controller lists, the list is
        // never refreshed this round.
        if (mSiteController != null && mArchiveListsReceived == mSiteController.getDevices().size()) {
            if (mProgressDialog != null) {
                mProgressDialog.hide();
            }
            updateArchiveList();
        }
    }

    private boolean mEnableButtonsFadeOut = false;
    /**
     * Index of the open archive, or -1 when none; also decides which row gets the checkmark.
     */
    private Integer mSelectedItem = -1;
    /**
     * Position of the chosen event, or -1; set to 0 when an event list is read.
     */
    private Integer mSelectedEventItem = -1;


    /**
     * Order matches the addButton calls and thus the grid cells and view ids.
     */
    private enum ButtonID {
        FIRST,
        PREV,
        PLAY_PAUSE,
        NEXT,
        LAST,
        ARCHVIE,
        EVT_LIST,
        DT_PICKER,
        SPARE,
        SCREENSHOT
    }

    /**
     * Cached values() so a view id can be turned back into a ButtonID without a new array per
     * click.
     */
    static ButtonID[] sButtonID = ButtonID.values();

    /**
     * Alpha animations for hiding and showing the button grid; their durations are set just before
     * each start.
     */
    final Animation mAnimationOut = new AlphaAnimation(1.0f, 0.0f);
    final Animation mAnimationIn = new AlphaAnimation(0.0f, 1.0f);


    /**
     * Shows the action bar, fades the grid in over 200 ms and restarts the 4000 ms countdown, in
     * landscape only.
     */
    private void handleOnClicked() {
        if (mEnableButtonsFadeOut) {
            getActivity().getActionBar().show();
            mAnimationIn.setDuration(200);
            mGridView.startAnimation(mAnimationIn);
            mLastFadeInTime = System.currentTimeMillis();
        }
    }


    private void startPlayBack(int cameraIndex) {

    }

    private void stopPlayback() {


    }


    /**
     * Takes the site's current archive list, switches the ARCHVIE button by whether it is empty
     * and offers the popup when nothing is chosen yet.
     */
    private void updateArchiveList() {
        final String SiteName = mSiteController.getName();
        archiveEntries = mSiteController.getArchiveEntryList();

        Logger.LOGI(TAG, String.format("Found %d archivEntries for site '%s'", archiveEntries.size(), SiteName));

        if (archiveEntries != null && archiveEntries.size() > 0) {

            mButtonGridAdapter.setButtonEnable(ButtonID.ARCHVIE.ordinal(), true);
            // The popup opens by itself only when no archive is selected and no password dialog is
            // pending.
            if (mSelectedItem == -1 && mPasswordDialogVisible==0) {
                showArchiveSelectionDialog();
            }
        } else {
            mButtonGridAdapter.setButtonEnable(ButtonID.ARCHVIE.ordinal(), false);
        }
        // Setting the adapter again makes the grid redraw with the new enable state.
        mGridView.setAdapter(mButtonGridAdapter);
    }



    /**
     * Continuous and event archives show their name plus the type word; any other type shows its
     * description instead.
     */
    private String getArchiveEntryName(IArchiveEntry entry) {
        String eName = entry.getName();
        if (entry.getArchiveType() == IArchiveEntry.eArchiveType.CONTINUOUS) {
            eName += " " + "Continuous";
        } else if (entry.getArchiveType() == IArchiveEntry.eArchiveType.EVENT) {
            eName += " " + "Event";
        } else {
            eName = entry.getDescription();
        }
        return eName;
    }

    /**
     * A camera list shows its name under the title; other types show start and stop time and the
     * image count, as in "start-stop 120 images."
     */
    private String getArchiveSubText(IArchiveEntry entry) {

        if (entry.getArchiveType() == IArchiveEntry.eArchiveType.CAMERALIST) {
            return entry.getName();
        } else {
            return VideoFragmentHelper.dateToString(getActivity(),entry.getStartTime()) + "-" +
                    VideoFragmentHelper.dateToString(getActivity(),entry.getStopTime())
                    + " " + entry.getNumImages() + " images.";
        }
    }

    /**
     * Builds the rows of one popup section; the checkmark marks the entry whose index equals
     * mSelectedItem.
     */
    private SimpleAdapter getArchiveAdapter(List<IArchiveEntry> entries) {
        List<Map<String, ?>> archives = new LinkedList<Map<String, ?>>();

        if (entries != null) {

            for (int i = 0; i < entries.size(); i++) {
                IArchiveEntry archiveEntry = entries.get(i);
                // Camera-list entries are inserted at the front, so they come first, the last one
                // in input order on top; the others follow in their original order.
                if (archiveEntry.getArchiveType() == IArchiveEntry.eArchiveType.CAMERALIST) {
                    // In this branch the type is never EVENT, so the icon is always the continuous
                    // one.
                    archives.add(0, createArchiveItem(archiveEntry.getIndex(),
                                    (archiveEntry.getArchiveType() != IArchiveEntry.eArchiveType.EVENT ? R.drawable.contrec :
                                            R.drawable.eventrec), getArchiveEntryName(archiveEntry), getArchiveSubText(archiveEntry),
                                    (mSelectedItem == archiveEntry.getIndex() ? R.drawable.icon_checkmark : 0)
                            )
                    );
                } else {
                    archives.add(createArchiveItem(archiveEntry.getIndex(),
                                    (archiveEntry.getArchiveType() != IArchiveEntry.eArchiveType.EVENT ? R.drawable.contrec :
                                            R.drawable.eventrec), getArchiveEntryName(archiveEntry), getArchiveSubText(archiveEntry),
                                    (mSelectedItem == archiveEntry.getIndex() ? R.drawable.icon_checkmark : 0)
                            )
                    );
                }


            }
        }

        // The icon, name, subtext and check values are bound to the row views in this order.
        return (new SimpleAdapter(getActivity(), archives,
                        R.layout.archivelist_item,
                        new String[]{ITEM_ICON, ITEM_NAME, ITEM_SUBTEXT, ITEM_CHECK},
                        new int[]{R.id.archivelist_icon, R.id.list_name, R.id.list_subtext,
                                R.id.list_checked}
                )
        );
    }

    private String getEventItemText(SiteArchiveEvent siteArchiveEvent) {
        return siteArchiveEvent.toString();
    }


    /**
     * Builds one row per event, with its text and a checkmark on mSelectedEventItem.
     */
    private SimpleAdapter getEventListAdapter() {
        List<Map<String, ?>> events = new LinkedList<Map<String, ?>>();

        if (archiveEventList != null) {

            for (int i = 0; i < archiveEventList.size(); i++) {
                SiteArchiveEvent siteArchiveEvent = archiveEventList.get(i);
                Map<String, Object> entry = new HashMap<String, Object>();
                // The id is the event's position, read back on click to index archiveEventList.
                entry.put(ITEM_ID, i);
                entry.put(ITEM_NAME, getEventItemText(siteArchiveEvent));
                entry.put(ITEM_CHECK,  ((mSelectedEventItem==i) ? R.drawable.icon_checkmark : 0));
                events.add(entry);
            }
        }

        return (new SimpleAdapter(getActivity(), events,
                        R.layout.archive_event_list_item,
                        new String[]{ITEM_NAME, ITEM_CHECK},
                        new int[]{R.id.list_name, R.id.list_checked}
                )
        );
    }

    /**
     * Builds one row per camera of the open archive, or an empty list when there is none.
     */
    private SimpleAdapter getCameraListAdapter() {
        List<Map<String, ?>> events = new LinkedList<Map<String, ?>>();

        if (currentArchive !=null && currentArchive.getCameras()!=null) {

            for (int i = 0; i < currentArchive.getCameras().size(); i++) {
                ReviewCamera c = currentArchive.getCameras().get(i);
                Map<String, Object> entry = new HashMap<String, Object>();
                entry.put(ITEM_ID, i);
                entry.put(ITEM_NAME, c.Name);
                // The checkmark is compared with mSelectedEventItem, the same index used by the
                // event list.
                entry.put(ITEM_CHECK, ((mSelectedEventItem==i) ?  R.drawable.icon_checkmark : 0));
                events.add(entry);
            }
        }


        return (new SimpleAdapter(getActivity(), events,
                        R.layout.archive_event_list_item,
                        new String[]{ITEM_NAME, ITEM_CHECK},
                        new int[]{R.id.list_name, R.id.list_checked}
                )
        );
    }



    /**
     * When showIt is true the text turns light grey and color is ignored; otherwise the text takes
     * the given color.
     */
    public void showProgressIndication(boolean showIt, int color) {
        if (showIt) {
            mArchiveInformation.setTextColor(Color.LTGRAY);
        } else {
            mArchiveInformation.setTextColor(color);

        }

    }

    /**
     * Updates the info line from one frame's data; ignored when either the data or the open
     * archive is missing.
     */
    public void updateArchiveInformationText(IArchiveInterface.ArchiveData archiveData)
    {
        if (archiveData!=null && currentArchive!=null) {

            // A camera-list archive shows only the frame's time, with no progress or colour.
            if (currentArchive.getArchiveType() == IArchiveEntry.eArchiveType.CAMERALIST) {
                mArchiveInformation.setText(VideoFragmentHelper.dateToString(getActivity(), archiveData.timeStamp));
            } else {
                switch (archiveData.archiveDataType) {
                    case NORMAL:
                        showProgressIndication(false, Color.WHITE);
                        break;
                    case PRE_ALARM:
                        showProgressIndication(false, Color.GREEN);
                        break;
                    case POST_ALARM:
                        showProgressIndication(false, Color.YELLOW);
                        break;
                    case ALARM:
                        showProgressIndication(false, Color.RED);
                        break;

                }
                // Reads as progress, item position and time, for example "45% : 9 / 20 : "
                // followed by the time; the colour was set just above from the data type.
                mArchiveInformation.setText(String.valueOf(archiveData.progressPercent) + "% : " +
                        String.valueOf(archiveData.currentItemNo) + " / " +
                        String.valueOf(archiveData.totalItemNo) + " : " +
                        VideoFragmentHelper.dateToString(getActivity(), archiveData.timeStamp));
            }
        }
    }

    /**
     * Adjusts the video frame's aspect ratio only when the image size changes, so steady playback
     * does not relayout.
     */
    private void checkImageRatio(int width, int height) {

        if (mImgWidth != width || mImgHeight != height) {
            double r = (double) width / (double) height;
            FixedAspectRatioFrameLayout l = (FixedAspectRatioFrameLayout) mRootView
                    .findViewById(R.id.VideoOutput);
            // Very wide images fall back to 4:3; 1920 by 480 gives 4.0 and becomes 4:3, while 1280
            // by 720 gives about 1.78 and is used as is.
            if (r > 2.0) {
                l.setAspectRatio(4, 3);
            } else {
                l.setAspectRatio(width, height);
            }
            mImgHeight = height;
            mImgWidth = width;
        }
    }

    /**
     * Opens one entry of archiveEntries by position and wires its callbacks to the view and
     * buttons.
     */
    private void openArchive(Integer archiveIndex) {
        // Any archive already open is closed first, which also resets the selection and disables
        // the buttons.
        closeArchive();
        // Lets the first camera pick of a camera-list archive show the time picker and enable
        // playback.
        isOpeningArchive = true;
        mProgressDialog.setMessage(mContext.getString(R.string.open_archive));
        mProgressDialog.show();

        // The popup passes the entry's own index, used here as a position, so entry indices must
        // match list positions.
        currentArchive = archiveEntries.get(archiveIndex);
        mSelectedItem = currentArchive.getIndex();
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(mSiteName + getString(R.string.site_camera_separator) + currentArchive.getName());

        setEventListButtonsEnable(false);
        showProgressIndication(true, 0);
        // The callbacks below may arrive off the UI thread, so most post their view work through
        // runOnUiThread and skip it once the fragment has no activity.
        currentArchive.openArchive(new IArchiveInterface() {
            @Override
            public void onArchiveItemReady(IArchiveEntry entry, final ArchiveData archiveData) {
                // Captured before posting so the runnable uses this frame's bitmap.
                final Bitmap bitmapToShow = archiveData.bitmap;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmapToShow != null) {
                                checkImageRatio(bitmapToShow.getWidth(), bitmapToShow.getHeight());
                                lastShownBitmap = bitmapToShow;
                                mPlaybackView.setImageBitmap(bitmapToShow);
                                updateArchiveInformationText(archiveData);
                            } else {
                                mPlaybackView.setImageResource(R.drawable.black);
                                mArchiveInformation.setText("-");
                            }
                            // Any state other than PLAY shows the play icon.
                            setPlayPauseButton(archiveData.state != IArchiveEntry.ArchivePlayerState.PLAY);
                        }
                    });
                }
            }

            @Override
            public void onArchiveOpened(final IArchiveEntry entry, final boolean success) {
                if(getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.hide();
                            // A failed open clears the selection so the same archive can be picked
                            // again.
                            if (!success) {
                                mSelectedItem = -1;
                                currentArchive = null;
                                setPlaybackButtonsEnable(false);
                                setScreenShotDtPickerButtonEnable(false);
                            } else {
                                // If the archive was closed meanwhile, the opened entry becomes
                                // the current one.
                                if (currentArchive == null) {
                                    currentArchive = entry;
                                }
                                // A camera list first needs a camera, so only the camera button
                                // (drawn with the camera icon) is enabled and its popup opens; the
                                // rest waits for the pick.
                                if (currentArchive.getArchiveType() == IArchiveEntry.eArchiveType.CAMERALIST) {
                                    mButtonGridAdapter.setButtonDrawable(ButtonID.EVT_LIST.ordinal(),
                                            R.drawable.button_camera);
                                    setEventListButtonsEnable(true);
                                    showEventSelectionDialog();
                                } else {
                                    // Continuous and event archives can play at once; the event
                                    // button gets its event icon back.
                                    setScreenShotDtPickerButtonEnable(true);
                                    setPlaybackButtonsEnable(true);
                                    mButtonGridAdapter.setButtonDrawable(ButtonID.EVT_LIST.ordinal(),
                                            R.drawable.pbb_event);
                                    // Only event archives offer the event list.
                                    if (currentArchive.getArchiveType() == IArchiveEntry.eArchiveType.CONTINUOUS) {
                                        setEventListButtonsEnable(false);
                                    } else {
                                        setEventListButtonsEnable(true);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onArchiveEventListRead(IArchiveEntry entry, List<SiteArchiveEvent> siteArchiveEvents) {

                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (siteArchiveEvents != null) {
                    archiveEventList = siteArchiveEvents;
                    // The first event is chosen and playback restarts from its timestamp.
                    if (siteArchiveEvents.size() > 0) {
                        mSelectedEventItem = 0;
                        SiteArchiveEvent sae = siteArchiveEvents.get(mSelectedEventItem);
                        setEventListButtonsEnable(true);
                        currentArchive.setStartDate(sae.getTimestamp());
                        currentArchive.setCurrentDate(sae.getTimestamp());
                        currentArchive.restart();
                    } else {
                        setEventListButtonsEnable(false);
                    }
                } else {
                    setEventListButtonsEnable(false);
                }
            }

            @Override
            public void onArchiveItemFailed(IArchiveEntry entry) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            // Not cancelable, so the archive is closed only through the OK button.
                            alert.setCancelable(false);
                            alert.setTitle(R.string.archive_comm_alert_title);
                            alert.setMessage(R.string.archive_comm_alert_text).setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            closeArchive();
                                        }
                                    });
                            alert.show();
                        }
                    });
                }
            }

            @Override
            public void onArchivePlaybackStarted(IArchiveEntry entry) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPlayPauseButton(false);
                        }
                    });
                }

            }

            @Override
            public void onArchivePlaybackStopped(IArchiveEntry entry) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPlayPauseButton(true);
                        }
                    });
                }

            }

            // The archive player gets the activity context stored in onCreateView.
            @Override
            public Context getPlaybackContext() {
                return (mContext);
            }
        });
    }

    /**
     * Closes the open archive, clears both selections and disables the archive-dependent buttons;
     * does nothing when none is open.
     */
    private void closeArchive() {
        if (currentArchive != null) {
            mSelectedItem = -1;
            currentArchive.closeArchive();
            currentArchive = null;
            mSelectedEventItem = -1;
            setScreenShotDtPickerButtonEnable(false);
            setEventListButtonsEnable(false);
            setPlaybackButtonsEnable(false);
        }
    }

    /**
     * Screenshot and date picker are switched together, as both need an open archive with a time
     * to show.
     */
    private void setScreenShotDtPickerButtonEnable(boolean enable) {
        mButtonGridAdapter.setButtonEnable(ButtonID.SCREENSHOT.ordinal(), enable);
        mButtonGridAdapter.setButtonEnable(ButtonID.DT_PICKER.ordinal(), enable);
        mButtonGridAdapter.notifyDataSetChanged();
    }

    /**
     * Switches the button used for both the event list and the camera list.
     */
    private void setEventListButtonsEnable(boolean enable) {
        mButtonGridAdapter.setButtonEnable(ButtonID.EVT_LIST.ordinal(), enable);
        mButtonGridAdapter.notifyDataSetChanged();
    }

    /**
     * Switches the five navigation and play buttons together.
     */
    private void setPlaybackButtonsEnable(boolean enable) {
        mButtonGridAdapter.setButtonEnable(ButtonID.FIRST.ordinal(), enable);
        mButtonGridAdapter.setButtonEnable(ButtonID.PREV.ordinal(), enable);
        mButtonGridAdapter.setButtonEnable(ButtonID.PLAY_PAUSE.ordinal(), enable);
        mButtonGridAdapter.setButtonEnable(ButtonID.NEXT.ordinal(), enable);
        mButtonGridAdapter.setButtonEnable(ButtonID.LAST.ordinal(), enable);
        mButtonGridAdapter.notifyDataSetChanged();
    }

    /**
     * Swaps the play and pause icons, recording the shown one in playButtonIsShown.
     */
    private void setPlayPauseButton(boolean showPlayButton) {
        // Skips the swap and redraw when the wanted icon is already shown.
        if (playButtonIsShown != showPlayButton) {

            if (showPlayButton) {
                mButtonGridAdapter.setButtonDrawable(ButtonID.PLAY_PAUSE.ordinal(),
                        R.drawable.pbb_play);
                playButtonIsShown = true;
            } else {
                mButtonGridAdapter.setButtonDrawable(ButtonID.PLAY_PAUSE.ordinal(),
                        R.drawable.pbb_pause);
                playButtonIsShown = false;
            }

            mButtonGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A device asked for a password later on gets the same dialog, which also counts towards
     * mPasswordDialogVisible.
     */
    @Override
    public void OnArchivePasswordRequired(DeviceController forDevice) {
        getArchivePasswordForDevice(forDevice);
    }

    @Override
    public void OnQuadImagesReceived(Object data) {

    }
}
