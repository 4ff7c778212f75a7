/*
 * Drives both floating-head services and the boot receiver under Robolectric. A first launch seeds
 * the preferences; a second launch with floating mode on then starts or stops a service. The test
 * builds that service itself, finds the head as the newest window in the shadow window manager and
 * sends it synthetic touch events. Snap positions are read back from the x and y preferences that
 * the head saves when its slide ends.
 */
package com.meldania.powermanagerpro.activities;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.meldania.powermanagerpro.AppTest;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.ShadowCircularReveal;
import com.meldania.powermanagerpro.activities.widget_activities.Reboot;
import com.meldania.powermanagerpro.core.BootCompleteReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w360dp-h640dp")
public class FloatingModeTest extends AppTest {

    private Application app() {
        return (Application) context;
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager keeps each view added to it in order, so the last one is the
        // newest head or overlay.
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windowManager)).getViews();
    }

    /** The service that the launcher starts in floating mode, created as the system would. */
    private <T extends android.app.Service> ServiceController<T> startedBy(Class<T> type) {
        // Robolectric only records the start request, so the test creates the named service and
        // runs one start command on it.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    private void launchInFloatingMode(boolean fullscreen) {
        launch();
        prefs().edit().putBoolean("floating_mode", true).putBoolean("floating_mode_layout", fullscreen).commit();
        // Clearing the earlier requests means startedBy sees only the service asked for by the
        // second launch.
        shadowOf(app()).clearStartedServices();
        start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(View head, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(head, MotionEvent.ACTION_DOWN, fromX, fromY, down, down);
        touch(head, MotionEvent.ACTION_MOVE, toX, toY, down, down + 400);
        touch(head, MotionEvent.ACTION_UP, toX, toY, down, down + 500);
        // Idling past the 300 ms slide lets the animation end, so the head's new position is
        // committed to the preferences.
        idle(400);
    }

    private static void tap(View head) {
        long down = SystemClock.uptimeMillis();
        touch(head, MotionEvent.ACTION_DOWN, 10, 600, down, down);
        // An up 50 ms after a down on the same spot is a single tap to the gesture detector, so
        // the head opens its menu instead of moving.
        touch(head, MotionEvent.ACTION_UP, 10, 600, down, down + 50);
    }

    /** Taps the head of the fullscreen kind and returns the menu overlay that opens. */
    private View openMenu(View head) {
        tap(head);
        // The overlay must be taken before idling, because it is the window added by the tap.
        View overlay = windows().get(windows().size() - 1);
        // The blurred wallpaper behind the menu cannot be drawn here: Robolectric's WallpaperManager
        // needs a class that SDK 35 lacks, so the step that draws it 100 ms later fails.
        try {
            idle(150);
        } catch (NoClassDefFoundError wallpaperUnavailable) {
            assertTrue(wallpaperUnavailable.getMessage().contains("WallpaperDescription")
                    || wallpaperUnavailable.getMessage().contains("WallpaperManager"));
        }
        return overlay;
    }

    @Test
    public void dialogKindHeadDragsSnapsAndATapOpensThePopupWithStop() {
        launchInFloatingMode(false);
        ServiceController<ServiceFloatModeDialog> service = startedBy(ServiceFloatModeDialog.class);
        View head = windows().get(windows().size() - 1);

        // At 360 by 640 px, the finger ends at x 50, which is not past half the width (180), so x
        // snaps to 0. The y value would be 560 + 50 = 610, but it is clamped to 640 less the head
        // height and 25 px.
        drag(head, 100, 600, 50, 650);
        assertEquals(0, prefs().getInt("x", -1));
        assertEquals(640 - (head.getHeight() + 25), prefs().getInt("y", -1));
        // This drag starts from that clamped y. With a 48 px head that y is 567, and moving up 100
        // px gives 467. x 300 is past 180, so the head snaps to the right edge.
        drag(head, 100, 300, 300, 200);
        assertEquals(360 - head.getWidth(), prefs().getInt("x", -1));
        assertEquals(467, prefs().getInt("y", -1));

        tap(head);
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(RebootDialogActivity.class.getName(), popup.getComponent().getClassName());
        assertTrue(popup.getBooleanExtra("STOP", false));

        service.destroy();
        // Destroying the service removes the head's window.
        assertFalse(windows().contains(head));
    }

    @Test
    public void launcherStopsTheRunningServiceInsteadOfStartingIt() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, ServiceFloatModeDialog.class);
        // Reporting the dialog service as already running makes the launcher stop it and start
        // nothing.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        launchInFloatingMode(false);
        assertNull(shadowOf(app()).getNextStartedService());
        Intent stopped;
        // Other services may be stopped first, so the loop skips ahead to the dialog service's
        // stop request.
        do stopped = shadowOf(app()).getNextStoppedService();
        while (stopped != null && !stopped.getComponent().getClassName().equals(ServiceFloatModeDialog.class.getName()));
        assertEquals(ServiceFloatModeDialog.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    @Config(shadows = ShadowCircularReveal.class)
    public void fullscreenKindHeadSnapsAndATapOpensTheMenuWhoseItemsStartTheirActivities() {
        launch();
        prefs().edit().putBoolean("hot_reboot", true).commit();
        launchInFloatingMode(true);
        ServiceController<ServiceFloatModeLayout> service = startedBy(ServiceFloatModeLayout.class);
        View head = windows().get(windows().size() - 1);

        // From the default y of 560, a drag 20 px upward gives 540, and the finger's x of 250 is
        // past 180, so the head goes to the right edge.
        drag(head, 300, 300, 250, 280);
        assertEquals(360 - head.getWidth(), prefs().getInt("x", -1));
        assertEquals(540, prefs().getInt("y", -1));

        View overlay = openMenu(head);
        assertEquals(View.GONE, head.getVisibility());
        // These visibilities pin which items the service menu offers while the hot_reboot
        // preference is true.
        assertEquals(View.GONE, overlay.findViewById(R.id.hot_reboot_service).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.reboot_service).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.empty_bundle).getVisibility());
        overlay.findViewById(R.id.reboot_service).performClick();
        // Clicking twice must still start only one activity: after idling, exactly one Reboot
        // start is recorded and the overlay has been removed.
        overlay.findViewById(R.id.reboot_service).performClick();
        idle(1000);
        assertFalse(windows().contains(overlay));
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals(Reboot.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedActivity());

        openMenu(head).findViewById(R.id.launch_app_service).performClick();
        idle(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Opening the app from the menu also makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bootStartsTheChosenServiceOnlyWhenAskedTo() {
        launch();
        prefs().edit().putBoolean("floating_mode", true).putBoolean("floating_mode_layout", true).commit();
        shadowOf(app()).clearStartedServices();
        new BootCompleteReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without start_service_on_boot the receiver starts nothing, even with floating mode on.
        // Once that flag is set, floating_mode_layout true selects the fullscreen kind.
        assertNull(shadowOf(app()).getNextStartedService());

        prefs().edit().putBoolean("start_service_on_boot", true).commit();
        new BootCompleteReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ServiceFloatModeLayout.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
