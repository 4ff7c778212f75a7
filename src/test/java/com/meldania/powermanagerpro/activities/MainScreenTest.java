/*
 * Drives the main screen through Robolectric and checks two things: what the user sees, and which
 * commands reach the root shell. Each test starts the activity with launch() and taps list buttons
 * found through the RecyclerView's view holders. It then compares Shell.COMMANDS against the exact
 * command strings, in the order they were sent. Preferences such as confirm and back_to_close are
 * written after a first launch() and take effect on a second one, so the order launch, edit,
 * launch matters. labels reads the static Utils.mItems rather than the views, so it reflects
 * whatever the most recently started main screen loaded.
 */
package com.meldania.powermanagerpro.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.meldania.powermanagerpro.AppTest;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;
import com.stericson.RootShell.execution.Shell;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * button needs a bound view holder at every tapped position, up to 6.
 * findViewHolderForAdapterPosition returns null for an unbound row, and the chained itemView call
 * would then throw.
 */
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest extends AppTest {

    /**
     * The argument is not used. The labels come from the shared static Utils.mItems, in whatever
     * order the last started screen filled it.
     */
    private static List<String> labels(MainActivity main) {
        List<String> labels = new ArrayList<>();
        for (Utils.Item item : Utils.mItems)
            labels.add(item.TEXT);
        return labels;
    }

    private static View button(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.button);
    }

    /**
     * With root granted, relativeLayout2 must be GONE and relativeLayout3 VISIBLE. The menu is
     * built and then prepared on a RoboMenu, in that order, so the items exist before their
     * enabled and visible states are read.
     */
    @Test
    public void rootGivenUnlocksTheScreen() {
        MainActivity main = (MainActivity) launch();
        assertEquals(View.GONE, main.findViewById(R.id.relativeLayout2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayout3).getVisibility());
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.settings).isEnabled());
        assertFalse(menu.findItem(R.id.locale).isVisible());
        // With no saved items_order the seven labels come out in index order 0 to 6.
        assertEquals(Arrays.asList("Power off", "Reboot", "Hot reboot", "Recovery mode", "Bootloader mode",
                "Safe mode", "Restart SystemUI"), labels(main));
    }

    @Test
    public void rootRefusedShowsTheNoRootDialogWhoseCloseEndsTheTask() {
        // Set before launch() so it is already in place when the screen checks for root.
        System.setProperty("roottools.root", "false");
        MainActivity main = (MainActivity) launch();
        assertEquals(View.GONE, main.findViewById(R.id.relativeLayout).getVisibility());
        // The clock is advanced 500 ms before the latest dialog is read, giving the root check
        // time to report.
        idle(500);
        MaterialDialog dialog = latestDialog();
        assertEquals("No root access", dialog.getTitleView().getText().toString());
        // The UI lock flag is set while root is refused, and the dialog's positive button finishes
        // the activity.
        assertTrue(Utils.SHOULD_LOCK_UI);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tapWithConfirmOnAsksThenHandsTheCommandToTheRootShell() {
        MainActivity main = (MainActivity) launch();
        // Confirm is on by default. Tapping row 0 opens a dialog titled with the action, and
        // nothing is sent until the positive button is pressed.
        button(main, 0).performClick();
        MaterialDialog dialog = latestDialog();
        assertEquals("Power off", dialog.getTitleView().getText().toString());
        assertTrue(Shell.COMMANDS.isEmpty());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Collections.singletonList("reboot -p"), Shell.COMMANDS);
    }

    @Test
    public void everyActionWithConfirmOffSendsItsCommandAtOnce() {
        launch();
        // Written after a first launch so that the second launch sees confirm off.
        prefs().edit().putBoolean("confirm", false).commit();
        MainActivity main = (MainActivity) launch();
        // Taps rows 0 to 6, and each tap appends one command. The expected list therefore follows
        // the default row order: power off, reboot, hot reboot, recovery, bootloader, safe mode,
        // SystemUI.
        for (int position = 0; position < 7; position++)
            button(main, position).performClick();
        assertEquals(Arrays.asList("reboot -p", "reboot", "setprop ctl.restart zygote", "reboot recovery",
                "svc power reboot bootloader", "setprop persist.sys.safemode 1 && setprop ctl.restart zygote",
                "busybox killall com.android.systemui"), Shell.COMMANDS);
    }

    @Test
    public void samsungGetsDownloadModeInLabelAndCommand() {
        // With brand samsung, row 4 is labelled Download mode and sends reboot download instead of
        // svc power reboot bootloader.
        ShadowBuild.setBrand("samsung");
        launch();
        prefs().edit().putBoolean("confirm", false).commit();
        MainActivity main = (MainActivity) launch();
        assertEquals("Download mode", labels(main).get(4));
        button(main, 4).performClick();
        assertEquals(Collections.singletonList("reboot download"), Shell.COMMANDS);
    }

    @Test
    public void restartSystemUiWithoutBusyboxAsksToInstallIt() {
        // Without busybox, row 6 (whose command uses busybox killall) adds an install_busybox
        // fragment and sends nothing. executePendingTransactions commits that fragment so
        // findFragmentByTag can see it.
        System.setProperty("roottools.busybox", "false");
        MainActivity main = (MainActivity) launch();
        button(main, 6).performClick();
        main.getFragmentManager().executePendingTransactions();
        assertNotNull(main.getFragmentManager().findFragmentByTag("install_busybox"));
        assertTrue(Shell.COMMANDS.isEmpty());
    }

    @Test
    public void dragSavesTheOrderAndTheNextMainScreenShowsIt() {
        MainActivity main = (MainActivity) launch();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Calls the drag adapter's onMoveItem directly to swap rows 0 and 1. After advancing 300
        // ms, items_order reads [1,0,2,3,4,5,6].
        WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), MainActivity.Adapter.class).onMoveItem(0, 1);
        idle(300);
        assertEquals("[1,0,2,3,4,5,6]", prefs().getString("items_order", null));
        // A fresh launch reads the saved order back, so the first two labels come out swapped.
        main.finish();
        MainActivity next = (MainActivity) launch();
        assertEquals(Arrays.asList("Reboot", "Power off"), labels(next).subList(0, 2));
    }

    /**
     * launchCount is preset one below the prompting launch. From 2, the next launch shows the MD5
     * Checker dialog; from 4, it shows Rate this app.
     */
    @Test
    public void ratePromptOnTheFifthLaunchAndNewAppPromptOnTheThird() {
        launch();
        prefs().edit().putInt("launchCount", 2).commit();
        launch();
        MaterialDialog newApp = latestDialog();
        assertEquals("MD5 Checker", newApp.getTitleView().getText().toString());
        // NEGATIVE on the new app dialog stores new_app as false.
        newApp.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(prefs().getBoolean("new_app", true));

        prefs().edit().putInt("launchCount", 4).commit();
        launch();
        MaterialDialog rate = latestDialog();
        assertEquals("Rate this app", rate.getTitleView().getText().toString());
        // NEUTRAL resets launchCount to 0 and leaves rated false, so the prompt can come back.
        // NEGATIVE on the next prompt stores rated as true.
        rate.getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals(0, prefs().getInt("launchCount", -1));
        assertFalse(prefs().getBoolean("rated", true));

        prefs().edit().putInt("launchCount", 4).commit();
        launch();
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(prefs().getBoolean("rated", false));
    }

    /**
     * The first press only shows the toast. After 2100 ms that window has passed, so the next
     * press counts as a first press again, and only the press after it finishes.
     */
    @Test
    public void backToCloseNeedsASecondPressWithinTwoSeconds() {
        launch();
        prefs().edit().putBoolean("back_to_close", true).commit();
        MainActivity main = (MainActivity) launch();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Press back again to close", ShadowToast.getTextOfLatestToast());
        idle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesAtOnceWhenBackToCloseIsOff() {
        // back_to_close is off by default, so a single press finishes the activity and starts
        // nothing else.
        MainActivity main = (MainActivity) launch();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
    }
}
