package com.meldania.powermanagerpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.meldania.powermanagerpro.activities.RebootDialogActivity;
import com.stericson.RootShell.execution.Shell;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: a fresh app state for each test (the app keeps state in static fields), root
 * granted, and AsyncTasks run at once so that idling the main looper delivers their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context context;

    @Before
    public void resetApp() {
        context = RuntimeEnvironment.getApplication();
        Utils.ACTIVITY = null;
        Utils.SHOULD_LOCK_UI = true;
        Utils.TOAST = null;
        Utils.SNACKBAR = null;
        RebootDialogActivity.mIsService = false;
        Utils.SetupSharedPreferences(context);
        Shell.COMMANDS.clear();
        System.clearProperty("roottools.root");
        System.clearProperty("roottools.busybox");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app from its launcher activity and returns the screen that it opens. */
    protected Activity launch() {
        Activity screen = follow(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
        idle(100);
        return screen;
    }

    /** The dialog shown last, as a MaterialDialog. */
    protected static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the activity that an earlier one asked for, as the system would. */
    protected static Activity follow(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Creates, starts and resumes the activity that the intent names. */
    protected static Activity start(Intent next) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of every shown TextView under the view, in layout order. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
