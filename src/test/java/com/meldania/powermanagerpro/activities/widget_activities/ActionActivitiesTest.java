/*
 * Drives the widget's seven action activities and checks, through the recording Shell stub, which
 * root commands they send: with confirmation off, after a confirmation is accepted or declined,
 * behind a launch-count prompt, and without root or busybox. Tests start activities via open, find
 * dialogs by title, click their buttons and compare the shared static Shell.COMMANDS list with the
 * expected lines.
 */
package com.meldania.powermanagerpro.activities.widget_activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.meldania.powermanagerpro.AppTest;
import com.meldania.powermanagerpro.Utils;
import com.stericson.RootShell.execution.Shell;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActionActivitiesTest extends AppTest {

    /**
     * Order matters: the first test expects Shell.COMMANDS to hold one line per entry, in this
     * order.
     */
    private static final Class<?>[] ACTIONS = {PowerOff.class, Reboot.class, HotReboot.class, RecoveryMode.class,
            DownloadMode.class, SafeMode.class, SystemUI.class};

    private Activity open(Class<?> action) {
        Activity activity = start(new Intent(context, action));
        idle(10);
        return activity;
    }

    private static String title(MaterialDialog dialog) {
        return dialog.getTitleView().getText().toString();
    }

    @Test
    public void withConfirmOffEachActivitySendsItsCommandAndExits() {
        // new_app and rated are set too so that, as expected here, no prompt holds back a command.
        prefs().edit().putBoolean("confirm", false).putBoolean("new_app", false).putBoolean("rated", true).commit();
        for (Class<?> action : ACTIONS)
            assertTrue(action.getSimpleName(), open(action).isFinishing());
        // The SystemUI line has the form the RootTools stub's killProcess records, "busybox
        // killall " plus the process name.
        assertEquals(Arrays.asList("reboot -p", "reboot", "setprop ctl.restart zygote", "reboot recovery",
                "svc power reboot bootloader", "setprop persist.sys.safemode 1 && setprop ctl.restart zygote",
                "busybox killall com.android.systemui"), Shell.COMMANDS);
    }

    @Test
    public void withConfirmOnThePositiveButtonSendsTheCommandAndAnyDismissalExits() {
        Activity declined = open(Reboot.class);
        MaterialDialog confirm = latestDialog();
        assertEquals("Reboot", title(confirm));
        // Declining must still finish the activity and send nothing.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        idle(10);
        assertTrue(declined.isFinishing());
        assertTrue(Shell.COMMANDS.isEmpty());

        // With the brand set, download mode is expected to send "reboot download" instead of the
        // "svc power reboot bootloader" of the first test.
        ShadowBuild.setBrand("Samsung");
        Activity accepted = open(DownloadMode.class);
        assertEquals("Download mode", title(latestDialog()));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle(10);
        assertEquals(Collections.singletonList("reboot download"), Shell.COMMANDS);
        assertTrue(accepted.isFinishing());
    }

    @Test
    public void thirdAndFifthLaunchesShowTheirPromptBeforeTheConfirmation() {
        // A stored count of 2 makes this the third launch, expected to open with the "MD5 Checker"
        // prompt; the count of 4 below makes the fifth, with "Rate this app".
        prefs().edit().putBoolean("confirm", false).putInt("launchCount", 2).commit();
        open(SafeMode.class);
        assertEquals("MD5 Checker", title(latestDialog()));
        assertTrue(Shell.COMMANDS.isEmpty());
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle(10);
        // Once the prompt is declined the confirmation follows, even with confirm off.
        assertEquals("Safe mode", title(latestDialog()));

        prefs().edit().putInt("launchCount", 4).commit();
        open(HotReboot.class);
        assertEquals("Rate this app", title(latestDialog()));
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle(10);
        assertEquals("Hot reboot", title(latestDialog()));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Checked without idle, so the click itself must record the command.
        assertEquals(Collections.singletonList("setprop ctl.restart zygote"), Shell.COMMANDS);
    }

    /**
     * getShownDialogs keeps every dialog ever shown; only those still showing are counted.
     */
    private static List<Dialog> showing() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    @Test
    public void withConfirmOnADuePromptComesFirstAndTheConfirmationOnlyOnce() {
        for (Class<?> action : ACTIONS) {
            prefs().edit().putInt("launchCount", 2).putBoolean("new_app", true).commit();
            open(action);
            // Exactly one dialog: the prompt alone, with the confirmation not yet shown beneath
            // it.
            assertEquals(action.getSimpleName(), 1, showing().size());
            assertEquals("MD5 Checker", title(latestDialog()));
            latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
            idle(10);
            List<Dialog> confirm = showing();
            // After the prompt is declined there is again exactly one dialog, so the confirmation
            // appears once, not twice.
            assertEquals(action.getSimpleName(), 1, confirm.size());
            ((MaterialDialog) confirm.get(0)).getActionButton(DialogAction.NEGATIVE).performClick();
            idle(10);
        }
        assertTrue(Shell.COMMANDS.isEmpty());
    }

    @Test
    public void rootRefusedShowsTheNoRootDialog() {
        // Makes the RootTools stub deny root, so its getShell(true) throws RootDeniedException.
        System.setProperty("roottools.root", "false");
        Activity activity = open(RecoveryMode.class);
        idle(500);
        assertEquals("No root access", title(latestDialog()));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(Shell.COMMANDS.isEmpty());
    }

    @Test
    public void systemUiAsksForBusyboxFirst() {
        // Makes the RootTools stub report busybox as missing; its killProcess would then record
        // nothing.
        System.setProperty("roottools.busybox", "false");
        Activity activity = open(SystemUI.class);
        // Runs the fragment transactions the activity queued, so the busybox fragment can be found
        // by its tag.
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("install_busybox"));
        assertTrue(Shell.COMMANDS.isEmpty());
    }

    @Test
    public void exitHelperEndsTheTask() {
        Utils.ExitAppAndRemoveFromRecent(context);
        Intent exit = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Utils.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(start(exit).isFinishing());
    }
}
