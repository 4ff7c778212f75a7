/*
 * Builds the settings screen: the activity applies the stored theme and orientation, keeps the
 * floating service stopped while it is in front, and hosts a preference fragment loaded from an
 * XML resource passed in through its arguments. The fragment attaches a handler to each preference
 * key. The two mode switches open a bottom sheet, and closing that sheet writes the chosen options
 * and either restarts the app or starts the service. The other entries open bottom-sheet menus,
 * other activities, a mail chooser or store pages. All handlers read through Utils.SP and write
 * through Utils.mEditor, committing each value at once, and the keys "theme", "floating_mode" and
 * "launchCount" are shared between the activity and several handlers.
 */
package com.meldania.powermanagerpro.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.XpPreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.ionicons_typeface_library.Ionicons;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;

import mehdi.sakout.fancybuttons.FancyButton;

public class SettingsActivity extends AppCompatActivity{

	/**
	 * Copy of "screen_orientation" taken in onCreate: true, which is also the default when the key
	 * is unset, locks the screen to portrait, and false lets it follow the sensor.
	 */
	Boolean mOrientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Utils.ACTIVITY is pointed at this screen and Utils.SetupSharedPreferences is called
		// before Utils.SP is first read, so this order has to stay.
		Utils.ACTIVITY = SettingsActivity.this;
		Utils.SetupSharedPreferences();
		// setTheme has to run before setContentView, because a theme applies only to views
		// inflated after it. A stored 0, which is also the default, picks the light theme; any
		// other value, such as the 1 written by the theme chooser, picks dark.
		setTheme(Utils.SP.getInt("theme", 0)  == 0 ? R.style.AppTheme_Light : R.style.AppTheme_Dark);
		setContentView(R.layout.activity_fragment_layout);
		mOrientation = Utils.SP.getBoolean("screen_orientation", true);
		// The floating service is stopped whenever this screen is created, whatever the mode;
		// onPause starts it again only if floating mode is on.
		Utils.StopService(SettingsActivity.this);
		if(mOrientation){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// The layout resource travels in the fragment's arguments rather than a field, so a
		// fragment recreated by the framework can reload the same XML.
		SettingsFragment mFragment = SettingsFragment.newInstance(R.xml.settings_preference);
		// A recreated screen gets its saved fragment back, so one is added only on a first create.
		// The state-loss variant does not throw if state was already saved, at the cost of
		// possibly dropping the transaction.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, mFragment, "").commitAllowingStateLoss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Utils.ACTIVITY is set back to this screen each time it returns to the front, and the
		// service is stopped again if floating mode is on, pairing with the start in onPause.
		Utils.ACTIVITY = SettingsActivity.this;
		Utils.SetupSharedPreferences();
		if(Utils.SP.getBoolean("floating_mode", false)){
			Utils.StopService(SettingsActivity.this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving this screen with floating mode on starts the service, so in that mode the
		// service runs only while this screen is not in front.
		if(Utils.SP.getBoolean("floating_mode", false)){
			Utils.StartService(SettingsActivity.this);
		}
	}

	/**
	 * Preference screen whose handlers switch modes, change the theme, open other screens and
	 * reach outside apps; it expects the preference keys looked up below to exist in the loaded
	 * XML.
	 */
	public static class SettingsFragment extends XpPreferenceFragment{

		/**
		 * Stores the XML resource id under "RESOURCE", the key onCreatePreferences2 reads, so the
		 * fragment has to be created through this method to find its layout.
		 */
		public static SettingsFragment newInstance(Integer resource){
			Bundle mBundle = new Bundle();
			SettingsFragment mFragment = new SettingsFragment();
			mBundle.putInt("RESOURCE", resource);
			mFragment.setArguments(mBundle);
			return mFragment;
		}

		@Override
		public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
			super.onViewCreated(view, savedInstanceState);
			getListView().setFocusable(false);
		}

		@Override
		public void onCreatePreferences2(Bundle savedInstanceState, String rootKey) {
			// getArguments is dereferenced directly, so a fragment built without newInstance would
			// fail here instead of showing an empty screen.
			addPreferencesFromResource(getArguments().getInt("RESOURCE"));
			// Each preference below is used later without a null check, so every key must be
			// present in the XML resource passed to newInstance.
			PreferenceCategory GENERAL_CATEGORY = (PreferenceCategory) findPreference("general_category");
			Preference APP_VERSION = findPreference("app_build_number");
			Preference POPUP = findPreference("popup_mode");
			Preference SERVICE = findPreference("floating_mode");
			Preference ORIENTATION = findPreference("screen_orientation");
			Preference THEME_CHOOSER = findPreference("theme_chooser");
			Preference MANAGE_BUTTONS = findPreference("manage_buttons");
			Preference MANAGE_SHORTCUTS = findPreference("manage_shortcuts");
			Preference DEVELOPER = findPreference("developer");
			Preference THEMER = findPreference("themer");
			Preference REPORT = findPreference("report");
			Preference REVIEW = findPreference("review");
			Preference APPS = findPreference("apps");
			// Launcher shortcuts exist from API 25 (N_MR1), so the shortcut entry is removed from
			// the general category on older devices. The click listener further down is still
			// attached to the removed object.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1) {
				GENERAL_CATEGORY.removePreference(MANAGE_SHORTCUTS);
			}
			APP_VERSION.setSummary("4.8");
			// Turning popup mode on does not take effect here: returning false stops the switch
			// from storing the new value, and the bottom sheet's dismiss handler writes the keys
			// instead. Turning it off returns true, so the preference saves false itself.
			POPUP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					// A one-element array lets the anonymous save listener set a flag that the
					// dismiss listener reads later. The flag tells a close by the save button
					// apart from any other dismissal.
					Boolean[] mStartButtonPressed = {false};
					if((Boolean) o){
						View mSheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_layout2, null);
						final BottomSheetDialog mDialog = new BottomSheetDialog(getActivity());
						mDialog.setContentView(mSheetView);
						TextView mTitle = mSheetView.findViewById(R.id.layout_title);
						mTitle.setText(getString(R.string.popup_mode));
						mTitle.setVisibility(View.VISIBLE);
						final FancyButton mSaveButton = mSheetView.findViewById(R.id.save_button);
						LinearLayout mFirstLayout = mSheetView.findViewById(R.id.firstLayout);
						final CheckBox mFirstCheckbox = mSheetView.findViewById(R.id.firstLayoutCheckbox);
						// The checkbox starts from the stored option, so reopening the sheet shows
						// the last saved choice.
						mFirstCheckbox.setChecked(Utils.SP.getBoolean("back_to_close_popup", false));
						mFirstCheckbox.setText(getString(R.string.back_to_close_popup));
						// Tapping anywhere on the row flips the checkbox, not just tapping the box
						// itself.
						mFirstLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if(mFirstCheckbox.isChecked()){
									mFirstCheckbox.setChecked(false);
								}else{
									mFirstCheckbox.setChecked(true);
								}
							}
						});
						mSaveButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The flag is set before dismiss, because dismissing runs the
								// dismiss listener, which branches on it.
								mStartButtonPressed[0] = true;
								mDialog.dismiss();
							}
						});
						// Gives press feedback: the border takes the theme colour on press and
						// turns transparent on release or cancel. Returning false leaves the event
						// unconsumed, so the click listener still fires.
						mSaveButton.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent motionEvent) {
								switch(motionEvent.getAction()){
									case MotionEvent.ACTION_DOWN:
										mSaveButton.setBorderColor(ContextCompat.getColor(getActivity(), Utils.SP.getInt("theme", 0) == 0 ? R.color.colorButtonBorder_Theme_Light : R.color.colorButtonBorder_Theme_Dark));
										break;
									case MotionEvent.ACTION_UP:
										mSaveButton.setBorderColor(Color.TRANSPARENT);
										break;
									case MotionEvent.ACTION_CANCEL:
										mSaveButton.setBorderColor(Color.TRANSPARENT);
										break;
								}
								return false;
							}
						});
						mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								// Closed without saving, for example by back or a tap outside:
								// only the checkbox option is kept, and "popup_mode" keeps its
								// stored value.
								if(!mStartButtonPressed[0]){
									Utils.mEditor.putBoolean("back_to_close_popup", mFirstCheckbox.isChecked()).commit();
								}else{
									// Saving turns floating mode off and popup mode on, stores the
									// option and lowers "launchCount" by one (5 becomes 4; an
									// unset count becomes -1). finishAffinity then closes this
									// task's activities, and the app restarts at ActivityChooser.
									Utils.mEditor.putBoolean("floating_mode", false).commit();
									Utils.mEditor.putBoolean("popup_mode", true).commit();
									Utils.mEditor.putBoolean("back_to_close_popup", mFirstCheckbox.isChecked()).commit();
									Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) - 1;
									Utils.mEditor.putInt("launchCount", mLaunchCount).commit();
									Intent mIntent = new Intent(getActivity(), ActivityChooser.class);
									getActivity().finishAffinity();
									startActivity(mIntent);
								}
							}
						});
						mDialog.show();
					}else{
						return true;
					}
					// Reached only after the sheet is shown, so the switch stays unchanged until
					// the dismiss handler decides.
					return false;
				}
			});
			// Same pattern as the popup switch, with a second option row for starting on boot.
			// Turning floating mode off stops the service immediately and returns true, so the
			// preference saves false itself.
			SERVICE.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					Boolean[] mStartButtonPressed = {false};
					if((Boolean) o){
						View mSheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_layout2, null);
						final BottomSheetDialog mDialog = new BottomSheetDialog(getActivity());
						mDialog.setContentView(mSheetView);
						TextView mTitle = mSheetView.findViewById(R.id.layout_title);
						mTitle.setText(getString(R.string.floating_mode));
						mTitle.setVisibility(View.VISIBLE);
						final FancyButton mSaveButton = mSheetView.findViewById(R.id.save_button);
						LinearLayout mFirstLayout = mSheetView.findViewById(R.id.firstLayout);
						final CheckBox mFirstCheckbox = mSheetView.findViewById(R.id.firstLayoutCheckbox);
						mFirstCheckbox.setChecked(Utils.SP.getBoolean("floating_mode_layout", false));
						mFirstCheckbox.setText(getString(R.string.floating_mode_fullscreen));
						mFirstLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if(mFirstCheckbox.isChecked()){
									mFirstCheckbox.setChecked(false);
								}else{
									mFirstCheckbox.setChecked(true);
								}
							}
						});
						LinearLayout mSecondLayout = mSheetView.findViewById(R.id.secondLayout);
						// The second row is set visible here because this is the only sheet that
						// uses it.
						mSecondLayout.setVisibility(View.VISIBLE);
						final CheckBox mSecondCheckbox = mSheetView.findViewById(R.id.secondLayoutCheckbox);
						mSecondCheckbox.setChecked(Utils.SP.getBoolean("start_service_on_boot", false));
						mSecondCheckbox.setText(getString(R.string.start_service_on_boot));
						mSecondLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if(mSecondCheckbox.isChecked()){
									mSecondCheckbox.setChecked(false);
								}else{
									mSecondCheckbox.setChecked(true);
								}
							}
						});
						mSaveButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mStartButtonPressed[0] = true;
								mDialog.dismiss();
							}
						});
						mSaveButton.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent motionEvent) {
								switch(motionEvent.getAction()){
									case MotionEvent.ACTION_DOWN:
										mSaveButton.setBorderColor(ContextCompat.getColor(getActivity(), Utils.SP.getInt("theme", 0) == 0 ? R.color.colorButtonBorder_Theme_Light : R.color.colorButtonBorder_Theme_Dark));
										break;
									case MotionEvent.ACTION_UP:
										mSaveButton.setBorderColor(Color.TRANSPARENT);
										break;
									case MotionEvent.ACTION_CANCEL:
										mSaveButton.setBorderColor(Color.TRANSPARENT);
										break;
								}
								return false;
							}
						});
						mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								// Closed without saving: both checkbox options are kept, and
								// "floating_mode" keeps its stored value.
								if(!mStartButtonPressed[0]){
									Utils.mEditor.putBoolean("floating_mode_layout", mFirstCheckbox.isChecked()).commit();
									Utils.mEditor.putBoolean("start_service_on_boot", mSecondCheckbox.isChecked()).commit();
								}else{
									// Saving turns popup mode off and floating mode on and stores
									// both options. It lowers "launchCount" by one, as the popup
									// path does, then starts the service before leaving the app
									// through Utils.ExitAppAndRemoveFromRecent.
									Utils.mEditor.putBoolean("popup_mode", false).commit();
									Utils.mEditor.putBoolean("floating_mode", true).commit();
									Utils.mEditor.putBoolean("floating_mode_layout", mFirstCheckbox.isChecked()).commit();
									Utils.mEditor.putBoolean("start_service_on_boot", mSecondCheckbox.isChecked()).commit();
									Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) - 1;
									Utils.mEditor.putInt("launchCount", mLaunchCount).commit();
									Utils.StartService(getActivity());
									Utils.ExitAppAndRemoveFromRecent(getActivity());
								}
							}
						});
						mDialog.show();
					}else{
						Utils.StopService(getActivity());
						return true;
					}
					return false;
				}
			});
			ORIENTATION.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// The stored value is read again on each click rather than taken from the
					// activity's field, and applied to the hosting activity right away. Returning
					// false leaves the preference's default click handling in place.
					final Boolean mOrientation = Utils.SP.getBoolean("screen_orientation", true);
					if(mOrientation){
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}else{
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
					return false;
				}
			});
			// Two-row sheet: the first row stores theme 0 (light) and the second stores theme 1
			// (dark). Each closes the sheet, lowers "launchCount" by one, clears the task with
			// finishAffinity and relaunches MainActivity with a fade, so freshly created screens
			// read the new value, as onCreate here does.
			THEME_CHOOSER.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					View mSheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_layout, null);
					final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
					mBottomSheetDialog.setContentView(mSheetView);
					LinearLayout mFirstLayout = mSheetView.findViewById(R.id.firstLayout);
					mFirstLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mBottomSheetDialog.dismiss();
							Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) - 1;
							Utils.mEditor.putInt("launchCount", mLaunchCount).commit();
							Utils.mEditor.putInt("theme", 0).commit();
							Intent mIntent = new Intent(getActivity(), MainActivity.class);
							getActivity().finishAffinity();
							getActivity().startActivity(mIntent);
							getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					});
					LinearLayout mSecondLayout = mSheetView.findViewById(R.id.secondLayout);
					mSecondLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mBottomSheetDialog.dismiss();
							Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) - 1;
							Utils.mEditor.putInt("launchCount", mLaunchCount).commit();
							Utils.mEditor.putInt("theme", 1).commit();
							Intent mIntent = new Intent(getActivity(), MainActivity.class);
							getActivity().finishAffinity();
							getActivity().startActivity(mIntent);
							getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					});
					ImageView mFirstLayoutImageView = mSheetView.findViewById(R.id.firstLayoutImageView);
					// Both rows show the same icon. The tint follows the theme stored now, not the
					// one being picked: black for 0, white otherwise.
					IconicsDrawable mFirstLayoutImage = new IconicsDrawable(getActivity())
							.icon(GoogleMaterial.Icon.gmd_color_lens)
							.sizeDpX(40)
							.sizeDpY(40)
							.sizeDp(40)
							.color(Utils.SP.getInt("theme", 0) == 0 ? Color.BLACK : Color.WHITE);
					mFirstLayoutImageView.setBackground(mFirstLayoutImage);
					ImageView mSecondLayoutImageView = mSheetView.findViewById(R.id.secondLayoutImageView);
					IconicsDrawable mSecondLayoutImage = new IconicsDrawable(getActivity())
							.icon(GoogleMaterial.Icon.gmd_color_lens)
							.sizeDpX(40)
							.sizeDpY(40)
							.sizeDp(40)
							.color(Utils.SP.getInt("theme", 0) == 0 ? Color.BLACK : Color.WHITE);
					mSecondLayoutImageView.setBackground(mSecondLayoutImage);
					TextView mLayoutTitle = mSheetView.findViewById(R.id.layout_title);
					mLayoutTitle.setText(getActivity().getString(R.string.theme_chooser_title));
					mLayoutTitle.setVisibility(View.VISIBLE);
					TextView mFirstLayoutTextView = mSheetView.findViewById(R.id.firstLayoutTextView);
					mFirstLayoutTextView.setText(getActivity().getString(R.string.light_theme));
					TextView mSecondLayoutTextView = mSheetView.findViewById(R.id.secondLayoutTextView);
					mSecondLayoutTextView.setText(getActivity().getString(R.string.dark_theme));
					mBottomSheetDialog.show();
					return false;
				}
			});
			// Plain navigation to the button manager. Returning false leaves default click
			// handling active, as in the other click listeners.
			MANAGE_BUTTONS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().startActivity(new Intent(getActivity(), ManageButtonsActivity.class));
					return false;
				}
			});
			// Opens the shortcut manager; on devices below API 25 this entry has already been
			// removed from the screen.
			MANAGE_SHORTCUTS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().startActivity(new Intent(getActivity(), ManageShortcutsActivity.class));
					return false;
				}
			});
			// Sheet with two profile rows. Each row opens its link from a string resource through
			// ACTION_VIEW and then closes the sheet.
			DEVELOPER.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					View mSheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_layout, null);
					final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
					mBottomSheetDialog.setContentView(mSheetView);
					LinearLayout mFirstLayout = mSheetView.findViewById(R.id.firstLayout);
					mFirstLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.googleplus_profile_link))));
							mBottomSheetDialog.dismiss();
						}
					});
					LinearLayout mSecondLayout = mSheetView.findViewById(R.id.secondLayout);
					mSecondLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_profile_link))));
							mBottomSheetDialog.dismiss();
						}
					});
					ImageView mFirstLayoutImageView = mSheetView.findViewById(R.id.firstLayoutImageView);
					// Icons are tinted black on the light theme (stored 0) and white otherwise,
					// like the other sheets.
					IconicsDrawable mFirstLayoutImage = new IconicsDrawable(getActivity())
							.icon(CommunityMaterial.Icon.cmd_google_plus)
							.sizeDpX(40)
							.sizeDpY(40)
							.sizeDp(40)
							.color(Utils.SP.getInt("theme", 0) == 0 ? Color.BLACK : Color.WHITE);
					mFirstLayoutImageView.setBackground(mFirstLayoutImage);
					ImageView mSecondLayoutImageView = mSheetView.findViewById(R.id.secondLayoutImageView);
					IconicsDrawable mSecondLayoutImage = new IconicsDrawable(getActivity())
							.icon(CommunityMaterial.Icon.cmd_twitter)
							.sizeDpX(40)
							.sizeDpY(40)
							.sizeDp(40)
							.color(Utils.SP.getInt("theme", 0) == 0 ? Color.BLACK : Color.WHITE);
					mSecondLayoutImageView.setBackground(mSecondLayoutImage);
					TextView mLayoutTitle = mSheetView.findViewById(R.id.layout_title);
					mLayoutTitle.setText(getActivity().getString(R.string.developer_title));
					mLayoutTitle.setVisibility(View.VISIBLE);
					TextView mFirstLayoutTextView = mSheetView.findViewById(R.id.firstLayoutTextView);
					mFirstLayoutTextView.setText(getActivity().getString(R.string.googleplus_profile));
					TextView mSecondLayoutTextView = mSheetView.findViewById(R.id.secondLayoutTextView);
					mSecondLayoutTextView.setText(getActivity().getString(R.string.twitter_profile));
					mBottomSheetDialog.show();
					return false;
				}
			});
			// Same layout and behaviour as the developer sheet, with the themer's title and links
			// in place of the developer's.
			THEMER.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					View mSheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_layout, null);
					final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
					mBottomSheetDialog.setContentView(mSheetView);
					LinearLayout mFirstLayout = mSheetView.findViewById(R.id.firstLayout);
					mFirstLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.googleplus_themer_profile_link))));
							mBottomSheetDialog.dismiss();
						}
					});
					LinearLayout mSecondLayout = mSheetView.findViewById(R.id.secondLayout);
					mSecondLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_themer_profile_link))));
							mBottomSheetDialog.dismiss();
						}
					});
					ImageView mFirstLayoutImageView = mSheetView.findViewById(R.id.firstLayoutImageView);
					IconicsDrawable mFirstLayoutImage = new IconicsDrawable(getActivity())
							.icon(CommunityMaterial.Icon.cmd_google_plus)
							.sizeDpX(40)
							.sizeDpY(40)
							.sizeDp(40)
							.color(Utils.SP.getInt("theme", 0) == 0 ? Color.BLACK : Color.WHITE);
					mFirstLayoutImageView.setBackground(mFirstLayoutImage);
					ImageView mSecondLayoutImageView = mSheetView.findViewById(R.id.secondLayoutImageView);
					IconicsDrawable mSecondLayoutImage = new IconicsDrawable(getActivity())
							.icon(CommunityMaterial.Icon.cmd_twitter)
							.sizeDpX(40)
							.sizeDpY(40)
							.sizeDp(40)
							.color(Utils.SP.getInt("theme", 0) == 0 ? Color.BLACK : Color.WHITE);
					mSecondLayoutImageView.setBackground(mSecondLayoutImage);
					TextView mLayoutTitle = mSheetView.findViewById(R.id.layout_title);
					mLayoutTitle.setText(getActivity().getString(R.string.themer_title));
					mLayoutTitle.setVisibility(View.VISIBLE);
					TextView mFirstLayoutTextView = mSheetView.findViewById(R.id.firstLayoutTextView);
					mFirstLayoutTextView.setText(getActivity().getString(R.string.googleplus_profile));
					TextView mSecondLayoutTextView = mSheetView.findViewById(R.id.secondLayoutTextView);
					mSecondLayoutTextView.setText(getActivity().getString(R.string.twitter_profile));
					mBottomSheetDialog.show();
					return false;
				}
			});
			REPORT.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// One-element arrays shared by the row clicks and the dismiss listener. A row
					// click stores the chooser title and the start flag, and the dismiss listener
					// acts on them.
					final String[] mString = new String[1];
					final Boolean[] mStart = {false};
					// The mail intent is built once per click on this entry, and whichever row is
					// tapped adds its subject before the sheet closes.
					final Intent mIntent = new Intent(Intent.ACTION_SENDTO).setType("message/rfc822").setData(Uri.parse("mailto:")).putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
					View mSheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_layout, null);
					final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
					mBottomSheetDialog.setContentView(mSheetView);
					LinearLayout mFirstLayout = mSheetView.findViewById(R.id.firstLayout);
					mFirstLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The subject joins the report label and the app name with ": ".
							mIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug) + ": " + getString(R.string.app_name));
							mString[0] = getString(R.string.report_bug_intent_chooser_title);
							mStart[0] = true;
							mBottomSheetDialog.dismiss();
						}
					});
					LinearLayout mSecondLayout = mSheetView.findViewById(R.id.secondLayout);
					mSecondLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_request) + ": " + getString(R.string.app_name));
							mString[0] = getString(R.string.feature_request_intent_chooser_title);
							mStart[0] = true;
							mBottomSheetDialog.dismiss();
						}
					});
					TextView mLayoutTitle = mSheetView.findViewById(R.id.layout_title);
					mLayoutTitle.setText(getActivity().getString(R.string.contact));
					mLayoutTitle.setVisibility(View.VISIBLE);
					ImageView mFirstLayoutImageView = mSheetView.findViewById(R.id.firstLayoutImageView);
					IconicsDrawable mFirstLayoutImage = new IconicsDrawable(getActivity())
							.icon(Ionicons.Icon.ion_bug)
							.sizeDpX(40)
							.sizeDpY(40)
							.sizeDp(40)
							.color(Utils.SP.getInt("theme", 0) == 0 ? Color.BLACK : Color.WHITE);
					mFirstLayoutImageView.setBackground(mFirstLayoutImage);
					ImageView mSecondLayoutImageView = mSheetView.findViewById(R.id.secondLayoutImageView);
					IconicsDrawable mSecondLayoutImage = new IconicsDrawable(getActivity())
							.icon(CommunityMaterial.Icon.cmd_rocket)
							.sizeDpX(40)
							.sizeDpY(40)
							.sizeDp(40)
							.color(Utils.SP.getInt("theme", 0) == 0 ? Color.BLACK : Color.WHITE);
					mSecondLayoutImageView.setBackground(mSecondLayoutImage);
					TextView mFirstLayoutTextView = mSheetView.findViewById(R.id.firstLayoutTextView);
					mFirstLayoutTextView.setText(getActivity().getString(R.string.report_bug));
					TextView mSecondLayoutTextView = mSheetView.findViewById(R.id.secondLayoutTextView);
					mSecondLayoutTextView.setText(getActivity().getString(R.string.feature_request));
					mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							// The chooser is launched from the dismiss listener, so the sheet is
							// already closed when it opens. It launches only when a row was
							// tapped; if no activity can take the intent, a long toast says no
							// email client was found.
							if (mStart[0]) {
								try{
									startActivity(Intent.createChooser(mIntent, mString[0]));
								}catch(ActivityNotFoundException e1){
									Utils.ToastLong(getActivity(), getString(R.string.no_email_client_found));
								}
								// Clearing the flag means a later dismissal of this same sheet
								// will not launch the chooser again.
								mStart[0] = false;
							}
						}
					});
					mBottomSheetDialog.show();
					return false;
				}
			});
			REVIEW.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// Tries the store app's scheme for this package first. If no app handles
						// it, the catch opens the store's web page for the same package id.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
					} catch (android.content.ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
					}
					return false;
				}
			});
			APPS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// Same fallback as the review entry, but searching the store for the
						// publisher's apps instead of one package.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Developer")));
					} catch (android.content.ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example Developer")));
					}
					return false;
				}
			});
		}
	}

}
