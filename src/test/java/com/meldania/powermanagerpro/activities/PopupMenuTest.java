/*
 * Covers popup mode, where launching the app yields RebootDialogActivity showing a list dialog of
 * the power actions. openPopup sets popup_mode after a first launch, flips any named boolean
 * preferences, then launches again. It advances 300 ms so the root check and the menu dialog have
 * appeared. items reads labels from the dialog's MaterialSimpleListAdapter, and choose clicks a
 * row's view holder. Commands land in Shell.COMMANDS, as they do on the main screen.
 */
package com.meldania.powermanagerpro.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.meldania.powermanagerpro.AppTest;
import com.stericson.RootShell.execution.Shell;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PopupMenuTest extends AppTest {

    /** Turns popup mode on after a first start, then starts the app again as the launcher does. */
    private RebootDialogActivity openPopup(String... prefs) {
        launch();
        prefs().edit().putBoolean("popup_mode", true).commit();
        // Each named key is written as the negation of its stored value, read with a default of
        // false.
        for (String key : prefs)
            prefs().edit().putBoolean(key, !prefs().getBoolean(key, false)).commit();
        RebootDialogActivity popup = (RebootDialogActivity) launch();
        idle(300);
        return popup;
    }

    private static List<String> items(MaterialDialog menu) {
        MaterialSimpleListAdapter adapter = (MaterialSimpleListAdapter) menu.getRecyclerView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            items.add(adapter.getItem(i).getContent().toString());
        return items;
    }

    private static void choose(MaterialDialog menu, int position) {
        RecyclerView list = menu.getRecyclerView();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void launcherInPopupModeChecksRootThenListsTheItemsInSavedOrder() {
        RebootDialogActivity popup = openPopup();
        boolean progressShown = false;
        // By now the menu is the latest dialog, so the progress dialog is found by scanning every
        // dialog shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            progressShown |= dialog instanceof MaterialDialog
                    && "Acquiring root access…".equals(((MaterialDialog) dialog).getContentView().getText().toString());
        assertTrue(progressShown);
        MaterialDialog menu = latestDialog();
        assertEquals("Power Menu", menu.getTitleView().getText().toString());
        assertEquals(Arrays.asList("Power off", "Reboot", "Hot reboot", "Recovery mode", "Bootloader mode",
                "Safe mode", "Restart SystemUI"), items(menu));
        // The menu is held in a fragment tagged reboot_dialog.
        assertNotNull(popup.getFragmentManager().findFragmentByTag("reboot_dialog"));
    }

    @Test
    public void itemWithConfirmAsksFirstAndWithoutConfirmClosesAndRunsAtOnce() {
        openPopup();
        // Row 3 is Recovery mode. With confirm on it asks first, and the positive button sends
        // reboot recovery.
        choose(latestDialog(), 3);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Collections.singletonList("reboot recovery"), Shell.COMMANDS);

        // Cleared because the second popup in this test would otherwise append to the first
        // command.
        Shell.COMMANDS.clear();
        RebootDialogActivity popup = openPopup("confirm");
        // With confirm flipped, row 2 finishes the popup and sends setprop ctl.restart zygote
        // without asking.
        choose(latestDialog(), 2);
        assertTrue(popup.isFinishing());
        assertEquals(Collections.singletonList("setprop ctl.restart zygote"), Shell.COMMANDS);
    }

    @Test
    public void cancelClosesAndLaunchAppOpensTheMainScreenLoweringTheCount() {
        RebootDialogActivity popup = openPopup();
        // POSITIVE finishes the popup. On the second popup, NEGATIVE starts MainActivity and
        // lowers launchCount by one.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle(10);
        assertTrue(popup.isFinishing());

        popup = openPopup();
        // Read after that popup's launch, so the expected value is one less than what the launch
        // left behind.
        int count = prefs().getInt("launchCount", 0);
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle(10);
        assertEquals(count - 1, prefs().getInt("launchCount", 0));
        Intent main = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void openedFromTheFloatingServiceItOffersToStopItAndKeepsItStopped() {
        launch();
        prefs().edit().putBoolean("floating_mode", true).commit();
        // Started directly with the STOP extra while floating_mode is on, which gives the menu a
        // neutral Stop service button.
        RebootDialogActivity popup = (RebootDialogActivity) start(new Intent(context, RebootDialogActivity.class).putExtra("STOP", true));
        idle(300);
        MaterialDialog menu = latestDialog();
        assertEquals("Stop service", menu.getActionButton(DialogAction.NEUTRAL).getText().toString());
        Application app = (Application) context;
        // Started services are cleared so the final null check shows the stop click starts
        // nothing.
        shadowOf(app).clearStartedServices();
        menu.getActionButton(DialogAction.NEUTRAL).performClick();
        idle(10);
        assertEquals(ServiceFloatModeDialog.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rootRefusedShowsTheNoRootDialog() {
        // Root refusal applies to the popup too: after 500 ms the No root access dialog shows, and
        // its positive button finishes the activity.
        System.setProperty("roottools.root", "false");
        RebootDialogActivity popup = openPopup();
        idle(500);
        MaterialDialog dialog = latestDialog();
        assertEquals("No root access", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(popup.isFinishing());
    }
}
