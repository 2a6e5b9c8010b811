/*
 * Exercises the site list screen under Robolectric against a fresh database: adding sites through
 * the new-site screen, renaming one through the edit screen, and deleting through the action mode.
 * Results of child screens are handed back to the list with receiveResult, and the private action
 * mode fields are read by reflection to press delete. Deleting a site that still has devices needs
 * a confirmation, and a row tapped for editing and then cancelled must not be deleted along with a
 * long-pressed one.
 */
package com.ralretix.itrace.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.FreshDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SitesActivityTest {
    private final ItraceDataSource db = FreshDb.open();

    /**
     * Saving must end the new-site screen with RESULT_OK, which is then handed to the list screen
     * as the answer to its request, after which the list shows the new site.
     */
    private void addSiteThroughScreens(SitesActivity sites, String name) {
        shadowOf(sites).clickMenuItem(R.id.action_add_new);
        Intent intent = shadowOf(sites).getNextStartedActivityForResult().intent;
        assertEquals(SiteNewActivity.class.getName(), intent.getComponent().getClassName());
        SiteNewActivity siteNew = Robolectric.buildActivity(SiteNewActivity.class, intent).setup().get();
        ((EditText) siteNew.findViewById(R.id.newSiteName)).setText(name);
        shadowOf(siteNew).clickMenuItem(R.id.action_save_item);
        assertEquals(Activity.RESULT_OK, shadowOf(siteNew).getResultCode());
        shadowOf(sites).receiveResult(intent, Activity.RESULT_OK, null);
    }

    @Test
    public void addsTwoSites() {
        SitesActivity sites = Robolectric.setupActivity(SitesActivity.class);
        addSiteThroughScreens(sites, "North");
        addSiteThroughScreens(sites, "South");
        ListView list = (ListView) sites.findViewById(R.id.lv_sites);
        assertEquals(2, list.getAdapter().getCount());
        // South was added second and is at index 1.
        assertEquals("South", ((DbItraceSite) list.getAdapter().getItem(1)).getName());
    }

    @Test
    public void renamesSite() {
        DbItraceSite site = new DbItraceSite("Old");
        db.addSite(site);
        SitesActivity sites = Robolectric.setupActivity(SitesActivity.class);
        ListView list = (ListView) sites.findViewById(R.id.lv_sites);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(sites).getNextStartedActivityForResult().intent;
        SiteEditActivity edit = Robolectric.buildActivity(SiteEditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.editSiteName)).setText("New");
        // The edit screen saves under action_edit_site, not action_save_item, and the list shows
        // the new name once the result is handed back.
        shadowOf(edit).clickMenuItem(R.id.action_edit_site);
        shadowOf(sites).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("New", db.getSite(site.getId()).getName());
        assertEquals("New", ((DbItraceSite) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void deletesSitesAskingForOneWithDevices() throws Exception {
        DbItraceSite empty = new DbItraceSite("Empty");
        db.addSite(empty);
        DbItraceSite full = new DbItraceSite("Full");
        db.addSite(full);
        db.addDevice(new DbItraceDevice(), full.getId());
        SitesActivity sites = Robolectric.setupActivity(SitesActivity.class);
        ListView list = (ListView) sites.findViewById(R.id.lv_sites);

        // Long-pressing row 0 starts the action mode, and checking row 1 adds Full to the
        // selection.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.setItemChecked(1, true);
        ActionMode.Callback callback = (ActionMode.Callback) field(sites, "mActionModeCallback");
        callback.onActionItemClicked((ActionMode) field(sites, "mActionMode"), new RoboMenuItem(R.id.action_delete_site));

        // Empty is deleted at once, while Full, which has a device, waits for the confirmation
        // dialog.
        assertNull(db.findSite("Empty"));
        assertEquals("Full", db.findSite("Full").getName());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pending main-looper work is run before checking, so whatever the confirmation posted has
        // been done.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(db.findSite("Full"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aSiteTappedAndLeftUnsavedIsNotDeletedWithALongPressedOne() throws Exception {
        db.addSite(new DbItraceSite("North"));
        db.addSite(new DbItraceSite("South"));
        SitesActivity sites = Robolectric.setupActivity(SitesActivity.class);
        ListView list = (ListView) sites.findViewById(R.id.lv_sites);
        shadowOf(list).performItemClick(0);
        // The cancelled edit of North must not leave it selected for the delete that follows.
        shadowOf(sites).receiveResult(shadowOf(sites).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ActionMode.Callback callback = (ActionMode.Callback) field(sites, "mActionModeCallback");
        callback.onActionItemClicked((ActionMode) field(sites, "mActionMode"), new RoboMenuItem(R.id.action_delete_site));
        assertNull(db.findSite("South"));
        assertEquals("North", db.findSite("North").getName());
    }

    /**
     * getDeclaredField searches only the owner's own class, so the named fields must be declared
     * in that class itself, not inherited.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
