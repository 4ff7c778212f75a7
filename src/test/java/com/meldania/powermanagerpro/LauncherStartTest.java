/*
 * Starts the app the way a launcher does, on a fresh install. The launcher activity seeds the
 * default preferences and finishes at once. The test then opens the activity it asked for and
 * checks the visible texts of the main screen, in layout order.
 */
package com.meldania.powermanagerpro;

import android.app.Activity;
import android.content.Intent;

import com.meldania.powermanagerpro.activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as a launcher does, on a fresh install, and prints what the screen it opens
 * shows.
 */
@Config(qualifiers = "w360dp-h640dp")
public class LauncherStartTest extends AppTest {

    @Test
    public void launcherSeedsPreferencesAndOpensTheMainScreen() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // start() creates, starts and resumes the activity, and this one is already finishing when
        // that returns.
        Activity chooser = start(launch);
        assertTrue(chooser.isFinishing());
        assertFalse(prefs().getBoolean("first_time", true));
        assertTrue(prefs().getBoolean("confirm", false));
        // Seven items, indices 0 to 6, in their default order.
        assertEquals("[0,1,2,3,4,5,6]", prefs().getString("items_order", null));

        Activity main = follow(chooser);
        idle(100);
        assertTrue(main instanceof MainActivity);
        List<String> screen = shownTexts(main.getWindow().getDecorView());
        System.out.println("Screen shown by " + main.getClass().getSimpleName() + ":");
        for (String text : screen)
            System.out.println("  " + text);
        // shownTexts skips views that are not VISIBLE and empty texts, so this list holds only
        // what is shown on screen.
        assertEquals(Arrays.asList("Battery info", "Device info", "Power off", "Reboot", "Hot reboot",
                "Recovery mode", "Bootloader mode", "Safe mode", "Restart SystemUI", "Power Menu"), screen);
    }
}
