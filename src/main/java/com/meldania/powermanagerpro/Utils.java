/*
 * Shared static helpers for the app's activities and services: preference access, toast and
 * snackbar display, switching between the two floating services, persisting the order of power
 * actions, and the rate, new-app and BusyBox dialogs. All state is held in static fields, so setup
 * must come first. SetupSharedPreferences must run before any method that reads SP or writes
 * mEditor, and ACTIVITY must be assigned before label lookups or dialogs. The item order flows
 * from GetItemsOrder into mGsonItems, then through SetupItemsOrder into mItems, and is written
 * back by SaveItemsOrder. The class is also an activity that finishes as soon as it is created,
 * which ExitAppAndRemoveFromRecent uses to close the app.
 */
package com.meldania.powermanagerpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.meldania.powermanagerpro.activities.MainActivity;
import com.meldania.powermanagerpro.activities.ServiceFloatModeDialog;
import com.meldania.powermanagerpro.activities.ServiceFloatModeLayout;
import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;

public class Utils extends Activity {

    public static Boolean SHOULD_LOCK_UI = true,
            DEVELOPER_MODE = false;
    /**
     * Null until one of the SetupSharedPreferences overloads runs, and every preference-reading
     * method below dereferences it without a check.
     */
    public static SharedPreferences SP;
    /**
     * One editor shared by all writers; each write here ends with commit() or apply(), so no
     * batched edits are left pending between calls.
     */
    public static SharedPreferences.Editor mEditor;
    @SuppressLint("StaticFieldLeak")
    public static AppCompatActivity ACTIVITY;
    /**
     * Holds the last toast so the next call can cancel it, which keeps rapid messages from
     * queueing behind each other.
     */
    public static Toast TOAST;
    public static Snackbar SNACKBAR;
    /**
     * Built by SetupItemsOrder from mGsonItems, with one Item per saved action number, in saved
     * order.
     */
    public static List<Utils.Item> mItems;
    /**
     * Scratch list of item IDs that both SaveItemsOrder overloads rebuild before serialising it to
     * JSON.
     */
    public static List<Long> mSaveItemsOrder;
    public static String[] mGsonItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 21 and above the task is also removed from the recents list; older versions can
        // only finish the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else
            finish();
    }

    public static void ExitAppAndRemoveFromRecent(Context mContext) {
        Intent mIntent = new Intent(mContext, Utils.class);
        // NEW_TASK lets a non-activity context start this; CLEAR_TASK empties the target task so
        // that this activity, which then finishes itself, leaves nothing behind, and
        // EXCLUDE_FROM_RECENTS keeps the task out of recents.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mContext.startActivity(mIntent);
    }

    @SuppressLint("CommitPrefEdits")
    public static void SetupSharedPreferences() {
        // Reads the default preferences through ACTIVITY, so that field must already be set; the
        // Context overload can be used when it is not.
        SP = PreferenceManager.getDefaultSharedPreferences(ACTIVITY);
        mEditor = SP.edit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void SetupSharedPreferences(Context context) {
        SP = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = SP.edit();
    }

    public static void Sleep(long mTime) {
        try {
            // An interrupt is caught and only logged, so the method returns early and the thread's
            // interrupted status stays cleared.
            Thread.sleep(mTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void ToastShort(Context mContext, String message) {
        if (TOAST != null) {
            TOAST.cancel();
            TOAST = null;
        }
        TOAST = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        TOAST.show();
    }

    public static void ToastLong(Context mContext, String message) {
        if (TOAST != null) {
            TOAST.cancel();
            TOAST = null;
        }
        TOAST = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        TOAST.show();
    }

    public static void SnackBar(Activity activity, Integer mLayout, String mString) {
        if (SNACKBAR != null) {
            SNACKBAR.dismiss();
            SNACKBAR = null;
        }
        // The snackbar attaches to the root of the view found by id mLayout and lasts 5000 ms; a
        // missing id makes findViewById return null and this line throw.
        SNACKBAR = Snackbar.make(activity.findViewById(mLayout).getRootView(), mString, 5000);
        // Clearing the field on dismissal keeps a later call from dismissing a snackbar that is
        // already gone.
        SNACKBAR.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                SNACKBAR = null;
            }
        });
        SNACKBAR.show();
    }

    public static void StartService(Context mContext) {
        // The two floating modes are exclusive: the service for the mode chosen in preferences
        // starts and the other is stopped. The layout service receives each action's enabled flag
        // as an extra, and any flag that is unset defaults to false.
        if (SP.getBoolean("floating_mode_layout", false)) {
            mContext.startService(new Intent(mContext, ServiceFloatModeLayout.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("POWER_OFF", SP.getBoolean("power_off", false))
                    .putExtra("REBOOT", SP.getBoolean("reboot", false))
                    .putExtra("HOT_REBOOT", SP.getBoolean("hot_reboot", false))
                    .putExtra("RECOVERY_MODE", SP.getBoolean("recovery_mode", false))
                    .putExtra("DOWNLOAD_MODE", SP.getBoolean("download_mode", false))
                    .putExtra("SAFE_MODE", SP.getBoolean("safe_mode", false))
                    .putExtra("SYSTEMUI", SP.getBoolean("systemui", false)));
            mContext.stopService(new Intent(mContext, ServiceFloatModeDialog.class));
        } else {
            mContext.startService(new Intent(mContext, ServiceFloatModeDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            mContext.stopService(new Intent(mContext, ServiceFloatModeLayout.class));
        }
    }

    public static void StopService(Context mContext) {
        // Stops only the service that matches the current preference value.
        if (SP.getBoolean("floating_mode_layout", false)) {
            mContext.stopService(new Intent(mContext, ServiceFloatModeLayout.class));
        } else {
            mContext.stopService(new Intent(mContext, ServiceFloatModeDialog.class));
        }
    }

    public static boolean isServiceRunning(Context mContext) {
        boolean serviceRunning = false;
        Class<?> serviceClass;
        // Uses the same preference as StartService to pick the class, then compares fully
        // qualified class names against every running service.
        if (SP.getBoolean("floating_mode_layout", false))
            serviceClass = ServiceFloatModeLayout.class;
        else
            serviceClass = ServiceFloatModeDialog.class;

        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName())) {
                serviceRunning = true;
                break;
            }
        return serviceRunning;
    }

    /**
     * Needs mGsonItems to be non-null, so GetItemsOrder must run first. Each entry is parsed as an
     * action number and paired with its label, so "4" becomes Item(4, label for 4). A non-numeric
     * entry throws NumberFormatException.
     */
    public static void SetupItemsOrder() {
        mItems = new ArrayList<>();
        for (String mGsonItem : mGsonItems)
            mItems.add(new Item(Integer.parseInt(mGsonItem), IDToStringConverter(Integer.parseInt(mGsonItem))));
    }

    public static String[] GetItemsOrder() {
        // The saved value is a JSON array of numbers. Gson reads each number as a string, so
        // [0,1,4] becomes {"0","1","4"}. With no saved value, Gson gets an empty string and
        // returns null, which is then stored in mGsonItems.
        return mGsonItems = new Gson().fromJson(SP.getString("items_order", ""), String[].class);
    }

    public static void SaveItemsOrder() {
        mSaveItemsOrder = new ArrayList<>();
        // Records each adapter item ID in its current display position, so the saved order matches
        // what is on screen.
        for (int mInt = 0; mInt < MainActivity.mRecyclerView.getAdapter().getItemCount(); mInt++)
            mSaveItemsOrder.add(MainActivity.mRecyclerView.getAdapter().getItemId(mInt));
        // commit() writes synchronously, so the new order is on disk before this method returns.
        mEditor.putString("items_order", new Gson().toJson(mSaveItemsOrder)).commit();
    }

    public static void SaveItemsOrder(ArrayList<String> arrayList) {
        mSaveItemsOrder = new ArrayList<>();
        // Each string is parsed as a long, so ["3","0"] is saved as [3,0]; a non-numeric string
        // throws NumberFormatException.
        for (String mString : arrayList)
            mSaveItemsOrder.add(Long.parseLong(mString));
        mEditor.putString("items_order", new Gson().toJson(mSaveItemsOrder)).commit();
    }

    /**
     * Returns false and adds the install dialog when RootTools reports BusyBox missing.
     * commitAllowingStateLoss lets the fragment be added even after the activity has saved its
     * state.
     */
    public static boolean BusyboxChecker() {
        boolean b = true;
        if (!RootTools.isBusyboxAvailable()) {
            b = false;
            ACTIVITY.getFragmentManager()
                    .beginTransaction()
                    .add(new InstallBusyboxFrament(), "install_busybox")
                    .commitAllowingStateLoss();
        }
        return b;
    }

    public static Integer StringMatcher(String mString) {
        // Reverses IDToStringConverter by mapping a localized label to an action number from 0 to
        // 6. Both the download-mode and bootloader-mode labels map to 4, and an unmatched label
        // yields null.
        return mString.equals(ACTIVITY.getString(R.string.power_off)) ? Integer.valueOf(0) :
                mString.equals(ACTIVITY.getString(R.string.reboot)) ? Integer.valueOf(1) :
                        mString.equals(ACTIVITY.getString(R.string.hot_reboot)) ? Integer.valueOf(2) :
                                mString.equals(ACTIVITY.getString(R.string.recovery_mode)) ? Integer.valueOf(3) :
                                        mString.equals(ACTIVITY.getString(R.string.download_mode)) ||
                                                mString.equals(ACTIVITY.getString(R.string.bootloader_mode)) ? Integer.valueOf(4) :
                                                mString.equals(ACTIVITY.getString(R.string.safe_mode)) ? Integer.valueOf(5) :
                                                        mString.equals(ACTIVITY.getString(R.string.restart_systemui)) ? Integer.valueOf(6) : null;
    }

    @Nullable
    @Contract(pure = true)
    public static String IDToStringConverter(Integer mInt) {
        String mReturn = null;
        // The brand is upper-cased before the comparison, so any casing matches; the result only
        // changes the label used for action 4.
        Boolean mIsSamsung = Build.BRAND.toUpperCase().equals("SAMSUNG");
        // Numbers outside 0 to 6 fall through and return null. A null argument throws when the
        // switch unboxes it.
        switch (mInt) {
            case 0:
                mReturn = ACTIVITY.getString(R.string.power_off);
                break;
            case 1:
                mReturn = ACTIVITY.getString(R.string.reboot);
                break;
            case 2:
                mReturn = ACTIVITY.getString(R.string.hot_reboot);
                break;
            case 3:
                mReturn = ACTIVITY.getString(R.string.recovery_mode);
                break;
            case 4:
                mReturn = mIsSamsung ? ACTIVITY.getString(R.string.download_mode) : ACTIVITY.getString(R.string.bootloader_mode);
                break;
            case 5:
                mReturn = ACTIVITY.getString(R.string.safe_mode);
                break;
            case 6:
                mReturn = ACTIVITY.getString(R.string.restart_systemui);
                break;
        }
        return mReturn;
    }

    /**
     * The rate dialog cannot be cancelled, so one of its three buttons must be pressed. Rate and
     * no-thanks both store "rated" as true, while later resets the stored "launchCount" to 0.
     */
    public static MaterialDialog RateApp() {
        return new MaterialDialog.Builder(ACTIVITY)
                .title(ACTIVITY.getString(R.string.rate_dialog_title))
                .iconRes(R.mipmap.ic_launcher)
                .content(ACTIVITY.getString(R.string.rate_dialog_message))
                .buttonsGravity(GravityEnum.CENTER)
                .positiveText(ACTIVITY.getString(R.string.rate_button))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        mEditor.putBoolean("rated", true).apply();
                        try {
                            // The market: URI needs a store app to handle it; when none is
                            // installed, the catch opens the same page as a web link.
                            ACTIVITY.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ACTIVITY.getPackageName())));
                        } catch (android.content.ActivityNotFoundException e) {
                            ACTIVITY.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ACTIVITY.getPackageName())));
                        }
                    }
                })
                .negativeText(ACTIVITY.getString(R.string.no_thanks_button))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        mEditor.putBoolean("rated", true).apply();
                    }
                })
                .neutralText(ACTIVITY.getString(R.string.later_button))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mEditor.putInt("launchCount", 0).apply();
                    }
                })
                .cancelable(false)
                .build();
    }

    /**
     * Both buttons set "new_app" to false, so the choice is recorded whether or not the store page
     * opens; the dialog cannot be cancelled.
     */
    public static MaterialDialog NewApp() {
        return new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.md5_checker)
                .title(ACTIVITY.getString(R.string.md5_checker_dialog_title))
                .content(ACTIVITY.getString(R.string.md5_checker_dialog_message))
                .positiveText(ACTIVITY.getString(R.string.play_store_button))
                .negativeText(ACTIVITY.getString(R.string.no_thanks_button))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mEditor.putBoolean("new_app", false).apply();
                        try {
                            ACTIVITY.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meldania.md5checker")));
                        } catch (android.content.ActivityNotFoundException e) {
                            ACTIVITY.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.meldania.md5checker")));
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mEditor.putBoolean("new_app", false).apply();
                    }
                })
                .cancelable(false)
                .build();
    }

    /**
     * Immutable pair of an action number and its display label.
     */
    public static class Item {
        public final long ID;
        public final String TEXT;

        Item(long id, String text) {
            ID = id;
            TEXT = text;
        }
    }

    /**
     * Dialog fragment that cannot be dismissed by touching outside it. Its button opens the store
     * page for BusyBox, falling back to the web page, and then finishAffinity closes this activity
     * and the activities below it in the task that share its affinity.
     */
    public static class InstallBusyboxFrament extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.install_busybox_title))
                    .content(getString(R.string.install_busybox_message))
                    .positiveText(getString(R.string.ok_button))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            try {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=stericson.busybox")));
                                getActivity().finishAffinity();
                            } catch (android.content.ActivityNotFoundException e) {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=stericson.busybox")));
                                getActivity().finishAffinity();
                            }
                        }
                    })
                    .canceledOnTouchOutside(false)
                    .show();
        }
    }
}
