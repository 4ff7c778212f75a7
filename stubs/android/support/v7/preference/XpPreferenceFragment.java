/*
 * Stand-in for the support-preference library's XpPreferenceFragment (not served): a
 * PreferenceFragmentCompat that hands onCreatePreferences on to onCreatePreferences2.
 */
package android.support.v7.preference;

import android.os.Bundle;

public abstract class XpPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences2(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferences2(Bundle savedInstanceState, String rootKey);
}
