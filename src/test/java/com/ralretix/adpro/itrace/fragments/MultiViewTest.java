/*
 * Checks the MULTIVIEW tab: managing the site's layouts, the favourite star, and double taps
 * between the tiles and LIVE. setUp stores two layouts in the site's layout configuration before
 * the activity opens. Hall is a single view of camera 4; Doors is a quad of cameras 3 and 0 and is
 * selected. openMultiView opens the site, switches to tab 1 and waits for the first tile's
 * picture. stored reads the configuration back from the database to check what was saved. Helpers
 * drive the layout list, its row menus, the camera-pick dialog and the name dialog, each ending
 * with Await.step.
 */
package com.ralretix.adpro.itrace.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralretix.adpro.itrace.MainVideoActivity;
import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.VideoSite;
import com.ralretix.adpro.itrace.helper.LayoutConfiguration;
import com.ralretix.adpro.itrace.helper.LayoutConfigurationArray;
import com.ralretix.adpro.itrace.helper.LayoutConfigurationItem;
import com.ralretix.adpro.itrace.helper.UserFavourite;
import com.ralretix.itrace.mgr.ICamera;
import com.ralretix.itrace.settings.GeneralSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import stubs.Await;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that may load the native decoder
public class MultiViewTest {
	private VideoSite site;
	private MainVideoActivity activity;
	private Dialog layoutDialog;

	@Before
	public void setUp() throws Exception {
		site = new VideoSite();
		// cameras: FT2 Entrance 0, 1, 2; CAMDISK Gate 3, Yard 4
		LayoutConfigurationArray layouts = new LayoutConfigurationArray();
		layouts.setList(new ArrayList<LayoutConfiguration>());
		layouts.getList().add(layout("Hall", LayoutConfiguration.eLayout.elSingle, 4));
		layouts.getList().add(layout("Doors", LayoutConfiguration.eLayout.elQuad, 3, 0));
		layouts.setLastSelectedConfiguration(1);
		site.site.setLayoutConfig(layouts.ToString());
		site.db.updateSite(site.site);
	}

	@After
	public void tearDown() throws Exception {
		site.close();
	}

	/**
	 * Each camera becomes one item at LOW quality, in the order given.
	 */
	private static LayoutConfiguration layout(String name, LayoutConfiguration.eLayout type, int... cameras) {
		LayoutConfiguration layout = new LayoutConfiguration();
		layout.Name = name;
		layout.Layout = type;
		layout.ItemList = new ArrayList<LayoutConfigurationItem>();
		for (int camera : cameras) {
			layout.ItemList.add(new LayoutConfigurationItem(camera, ICamera.LiveStreamQuality.LOW));
		}
		return layout;
	}

	/** The layouts in Sites.layouts: "name type [cameras]" each, the last selected one first. */
	private String stored() {
		// The site is reread from the database each time; the camera indices are joined with no
		// separator, so Doors' cameras 3 and 0 read "30".
		LayoutConfigurationArray layouts = LayoutConfigurationArray.FromString(site.db.getSite(site.site.getId()).getLayoutConfig());
		StringBuilder text = new StringBuilder(String.valueOf(layouts.getLastSelectedConfiguration()));
		for (LayoutConfiguration layout : layouts.getList()) {
			text.append(", ").append(layout.Name).append(' ').append(layout.Layout).append(' ');
			for (LayoutConfigurationItem item : layout.ItemList) {
				text.append(item.CameraIndex);
			}
		}
		return text.toString();
	}

	private GridView openMultiView() {
		activity = site.open();
		// Navigation item 1 is the MULTIVIEW tab.
		activity.getActionBar().setSelectedNavigationItem(1);
		GridView tiles = (GridView) site.tab(1).getView().findViewById(R.id.gridviewMultiSplit);
		Await.until(() -> tiles.getAdapter() != null && picture(tiles, 0) != null); // Doors: CAMDISK Gate first
		return tiles;
	}

	/** The picture a tile shows. */
	private static Bitmap picture(GridView tiles, int tile) {
		// The tile adapter's items are the tile views themselves, so the picture is found inside
		// them.
		Drawable picture = ((ImageView) ((View) tiles.getAdapter().getItem(tile)).findViewById(R.id.LivePlaybackView)).getDrawable();
		return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap() : null;
	}

	/** Opens the layout list of the grid's layout button. */
	private ListView layoutList() {
		// Button 0 of the multi-view grid opens the layout list.
		VideoSite.button(site.tab(1), 0).performClick();
		Await.step();
		layoutDialog = ShadowDialog.getLatestDialog();
		return (ListView) layoutDialog.findViewById(R.id.popup_layout_listview);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Names of the rows, the checked one marked with '*'. */
	private static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			// A row counts as checked when its icon has a drawable.
			text.append(((ImageView) row.findViewById(R.id.layout_list_icon)).getDrawable() != null ? "*" : "")
					.append(((TextView) row.findViewById(R.id.layout_txt_name)).getText()).append(' ');
		}
		return text.toString().trim();
	}

	/** The row's menu ("More"), then one of its items. */
	private static void rowMenu(ListView list, int position, int item) {
		row(list, position).findViewById(R.id.layout_btn_more).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The menu's click listener is called directly with the chosen item, as a tap on it would
		// do.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		Await.step();
	}

	/** Clicks camera rows of the layout configuration dialog (0 and 4 are the device headers), then OK or Cancel. */
	private static void pickCameras(int button, int... positions) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView cameras = (ListView) dialog.findViewById(R.id.popup_layout_cam_listview);
		for (int position : positions) {
			shadowOf(cameras).performItemClick(position);
		}
		dialog.findViewById(button).performClick();
		Await.step();
	}

	private static void enterName(String name, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext)).setText(name);
		dialog.getButton(button).performClick();
		Await.step();
	}

	@Test
	public void managesTheSitesLayouts() {
		openMultiView();
		ListView list = layoutList();
		assertEquals("Hall *Doors", rows(list));

		// New, one camera picked, Cancel: nothing stored
		layoutDialog.findViewById(R.id.popup_layout_new_button).performClick();
		// Cancel after a pick must leave the stored layouts and the list unchanged.
		pickCameras(R.id.popup_layout_cam_cancel_button, 1);
		assertEquals("1, Hall elSingle 4, Doors elQuad 30", stored());
		assertEquals("Hall *Doors", rows(list));
		// New, Back: nothing stored either
		layoutDialog.findViewById(R.id.popup_layout_new_button).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		Await.step();
		assertEquals("1, Hall elSingle 4, Doors elQuad 30", stored());

		// New, five cameras, OK, a name
		layoutDialog.findViewById(R.id.popup_layout_new_button).performClick();
		// Five cameras give a layout of type el6split.
		pickCameras(R.id.popup_layout_cam_accept_button, 1, 2, 3, 5, 6);
		enterName("All", AlertDialog.BUTTON_POSITIVE);
		assertEquals("1, Hall elSingle 4, Doors elQuad 30, All el6split 01234", stored());
		assertEquals("Hall *Doors All", rows(list));

		rowMenu(list, 2, R.id.layout_item_rename);
		enterName("Everything", AlertDialog.BUTTON_POSITIVE);
		// A pick toggles a camera: Doors (3, 0) loses camera 0 and becomes elSingle 3, and Hall
		// (4) gains camera 1 and becomes elQuad 41.
		rowMenu(list, 1, R.id.layout_item_edit);
		pickCameras(R.id.popup_layout_cam_accept_button, 1);
		rowMenu(list, 0, R.id.layout_item_edit);
		pickCameras(R.id.popup_layout_cam_accept_button, 2);
		assertEquals("1, Hall elQuad 41, Doors elSingle 3, Everything el6split 01234", stored());

		rowMenu(list, 2, R.id.layout_item_delete);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.are_you_sure), shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.step();
		assertEquals("1, Hall elQuad 41, Doors elSingle 3", stored());
		assertEquals("Hall *Doors", rows(list));

		// deleting a layout before the selected one keeps that one selected
		rowMenu(list, 0, R.id.layout_item_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.step();
		assertEquals("0, Doors elSingle 3", stored());
		assertEquals("*Doors", rows(list));

		layoutDialog.hide();
		assertFalse(layoutDialog.isShowing());
	}

	private UserFavourite favourite() {
		// The favourite is read back from GeneralSettings as JSON.
		return UserFavourite.FromJsonString(new GeneralSettings(activity).getFavouriteSettings());
	}

	private boolean starFilled() {
		// The star's left compound drawable tells filled from empty by the resource it was created
		// from.
		TextView star = (TextView) activity.findViewById(R.id.action_favourite); // the action bar's item view
		return shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.star_filled;
	}

	private void tapStar() {
		activity.findViewById(R.id.action_favourite).performClick();
	}

	@Test
	public void favouriteOpensTheSiteOnItsTabAndLayout() throws Exception {
		GridView tiles = openMultiView();
		tapStar();
		assertTrue(starFilled());
		UserFavourite stored = favourite();
		assertTrue(stored.useFavourite);
		// The stored favourite names this site, the MultiView tab and layout 1, Doors.
		assertEquals(site.site.getId() + " MultiView 1", stored.siteId + " " + stored.view + " " + stored.viewIdx);
		tapStar();
		assertFalse(starFilled());
		assertFalse(favourite().useFavourite);

		// On LIVE, a tap makes Live 0 the favourite; back on MULTIVIEW the star must then be
		// empty.
		activity.getActionBar().setSelectedNavigationItem(0);
		Await.until(() -> activity.getActionBar().getTitle().toString().startsWith("Depot - "));
		tapStar();
		assertTrue(starFilled());
		assertEquals("Live 0", favourite().view + " " + favourite().viewIdx);
		activity.getActionBar().setSelectedNavigationItem(1);
		Await.during(300); // the tiles start
		assertFalse(starFilled());
		// After Doors is made the favourite, selecting Hall (row 0, one tile) must leave the star
		// empty.
		tapStar(); // the layout "Doors" is the favourite, then "Hall" is selected
		shadowOf(layoutList()).performItemClick(0);
		Await.until(() -> tiles.getAdapter().getCount() == 1);
		assertFalse(starFilled());

		// Only the activity is closed; the devices keep running, so the next open starts with the
		// favourite.
		site.controller.pause();
		Await.during(1000);
		site.controller.stop().destroy();
		activity = site.open();
		assertTrue(activity.getIntent().getBooleanExtra("use_favourite", false));
		GridView favourite = (GridView) site.tab(1).getView().findViewById(R.id.gridviewMultiSplit);
		// The favourite reopens on tab 1 with Doors' four tiles, and the star fills once it is
		// shown.
		Await.until(() -> favourite.getAdapter() != null && favourite.getAdapter().getCount() == 4);
		assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
		Await.until(this::starFilled);
	}

	/** Two taps 50 ms apart. */
	private static void doubleTap(View view) {
		// Sends down at 0 ms, up at 50, down at 100 and up at 150; the second pair's down time is
		// start + 100.
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(start + (i / 2) * 100, start + i * 50,
					i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
		}
	}

	private static View tile(GridView tiles, int tile, int id) {
		return ((View) tiles.getAdapter().getItem(tile)).findViewById(id);
	}

	@Test
	public void tilesShowTheirCamerasAndADoubleTapOpensOneInLive() throws Exception {
		// Doors shows four tiles: Gate and Entrance in the first two, and a third tile with no
		// picture.
		GridView tiles = openMultiView(); // the last selected layout, Doors: Gate (CAMDISK) and Entrance (FT2)
		assertEquals(4, tiles.getAdapter().getCount());
		Await.until(() -> picture(tiles, 1) != null);
		assertEquals("Gate", ((TextView) tile(tiles, 0, R.id.txtIndex)).getText().toString());
		assertEquals("Entrance", ((TextView) tile(tiles, 1, R.id.txtIndex)).getText().toString());
		assertNotNull(picture(tiles, 0));
		assertNull(picture(tiles, 2));

		// A double tap on Gate's tile opens LIVE titled "Depot - Gate"; a double tap on LIVE's
		// view returns to MULTIVIEW.
		doubleTap(tile(tiles, 0, R.id.LivePlaybackView));
		Await.until(() -> activity.getActionBar().getTitle().toString().equals("Depot - Gate"));
		assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
		doubleTap(site.tab(0).getView().findViewById(R.id.PlaybackView));
		Await.until(() -> activity.getActionBar().getSelectedNavigationIndex() == 1);
	}
}
