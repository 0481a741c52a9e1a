/*
 * Shows the speech settings screen and keeps it in step with Params. A checkbox chooses between
 * the built-in speaker list and the system text-to-speech settings button, and the list picks a
 * speaker. onCreate reads the saved speaker and choice from Params, fills the list from the TTS
 * data directory with loadSpeaker, then calls setWhich to enable one of the two controls. Picking
 * a speaker writes its name to a file named default and saves it in Params.
 */
package com.belvavo.sing;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class SettingActivity extends PreferenceActivity {

	private static final String TAG = "SettingActivity";
	private static final boolean mDebug = true;
	private static final boolean LOG_DEBUG = false;
	private ListPreference mSpeakerPref = null;
	private CheckBoxPreference mCheckSelf = null;
	private Preference mSettingPref = null;
	private String mSpeaker;
	private int mRate;
	private Params mParams;
	private int mWhich;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParams = new Params(this);
		addPreferencesFromResource(R.xml.settings);
		mCheckSelf = (CheckBoxPreference) findPreference("check_self");
		mCheckSelf
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// the checkbox still holds its previous state here
						setWhich( !mCheckSelf.isChecked(), true);
						return true;
					}
				});
		mSettingPref = findPreference("btn_system_setting");
		mSettingPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Build.VERSION.SDK is the API level as a string; below FROYO only a toast
						// is shown instead of opening the system screen.
						int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
						if (sdkVersion < Build.VERSION_CODES.FROYO) {
							Toast.makeText(
									SettingActivity.this,
									getString(R.string.setting_without_system_tts),
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Intent.ACTION_MAIN, null);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

							// Opens the platform text-to-speech settings by explicit component
							// name, in a task of its own because of the new-task flag.
							intent.setClassName("com.android.settings",
									"com.android.settings.TextToSpeechSettings");
							startActivity(intent);
						}
						return true;
					}

				});
		// mSpeaker must be set before loadSpeaker, whose setSpeaker calls mSpeaker.equals and
		// would throw on null.
		mSpeaker = mParams.getSpeaker();
		mRate = mParams.getRate();
		mWhich = mParams.getTts();
		// loadSpeaker assigns mSpeakerPref, which setWhich below enables or disables, so it has to
		// run first.
		loadSpeaker();
		if(mWhich == Params.TTS_SET_WHICH_SELF){ 
			setWhich(true, false);
		}
		else {
			setWhich(false, false);
		}
	}

	/**
	 * bSelf enables the speaker list and disables the system button. With bSave the choice is
	 * stored as TTS_SET_WHICH_SELF or TTS_SET_WHICH_SYSTEM. Without it only the checkbox is synced,
	 * because a user click updates the checkbox itself after the listener returns true.
	 */
	void setWhich(boolean bSelf, boolean bSave) {
		mSpeakerPref.setEnabled(bSelf);
		mSettingPref.setEnabled(!bSelf);
		if (bSave) {
			if (bSelf) {
				mWhich = Params.TTS_SET_WHICH_SELF;
			} else {
				mWhich = Params.TTS_SET_WHICH_SYSTEM;
			}
			mParams.setTts(mWhich);
		} else {
			if (bSelf) {
				mCheckSelf.setChecked(true);
			} else {
				mCheckSelf.setChecked(false);
			}
		}
	}

	/**
	 * Selects the row whose value equals mSpeaker by rebuilding the same value list as
	 * loadSpeaker: directory speakers, then male and female. The index only lines up while both
	 * directory listings come back in the same order; with no match the current selection stays.
	 */
	private void setSpeaker() {
		int index = 0;

		ArrayList<CharSequence> lists = new ArrayList<CharSequence>();
		File dataDir = new File(MainActivity.getTtsDataDir());
		if (dataDir.exists() && dataDir.isDirectory()) {
			File children[] = dataDir.listFiles();
			for (int i = 0; i < dataDir.listFiles().length; i++) {
				String fname = children[i].getName();

				// Only names that start with data2_ and have more after it count, so data2_abc
				// yields speaker abc.
				if (fname.indexOf("data2_") == 0 && fname.length() > 6) {
					String name = fname.substring(6);
					lists.add(name);
				}
			}
		}
		lists.add("male");
		lists.add("female");
		for (int i = 0; i < lists.size(); i++) {
			if (mSpeaker.equals(lists.get(i))) {
				index = i;
				mSpeakerPref.setValueIndex(index);
				break;
			}
		}
	}
	/**
	 * Entries show localized labels for male and female but store the fixed values male and
	 * female, so entries and values stay index-aligned.
	 */
	private void loadSpeaker(){
		mSpeakerPref = (ListPreference) findPreference("btn_self_speaker");
		ArrayList<CharSequence> lists = new ArrayList<CharSequence>();
		ArrayList<CharSequence> values = new ArrayList<CharSequence>();

		File dataDir = new File(MainActivity.getTtsDataDir());
		if (dataDir.exists() && dataDir.isDirectory()) {
			File children[] = dataDir.listFiles();
			for (int i = 0; i < dataDir.listFiles().length; i++) {
				String fname = children[i].getName();

				if (fname.indexOf("data2_") == 0 && fname.length() > 6) {
					String name = fname.substring(6);
					lists.add(name);
					values.add(name);
				}
			}
		}
		lists.add(getString(R.string.set_male));
		lists.add(getString(R.string.set_female));
		values.add("male");
		values.add("female");

		CharSequence[] items = new CharSequence[lists.size()];
		CharSequence[] vals = new CharSequence[values.size()];

		mSpeakerPref.setEntries(lists.toArray(items));
		mSpeakerPref.setEntryValues(values.toArray(vals));
		// Row 0 stays selected if setSpeaker finds no value matching the saved speaker.
		mSpeakerPref.setValueIndex(0);
		setSpeaker();
		
		mSpeakerPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (mDebug) {
							Log.d(TAG, "now speaker select "
									+ newValue.toString());
						}
						// The chosen name goes as UTF-8 bytes into a file named default, its path
						// made by appending to MainActivity.TTS_DATA_DIR.
						String sel = MainActivity.TTS_DATA_DIR + "default";
						try {
							FileOutputStream fos = new FileOutputStream(sel);
							String name = newValue.toString();
							byte[] b = name.getBytes("UTF8");
							fos.write(b);
							fos.flush();
							fos.close();

						} catch (Exception e) {
							e.printStackTrace();
							// Nothing is stored, so the saved speaker keeps matching the file.
							return false;
						}

						mSpeaker = newValue.toString();
						mParams.setSpeaker(mSpeaker);
						setSpeaker();// update view
						// Returning false keeps the ListPreference from storing newValue itself;
						// setSpeaker has already moved the selection to the saved mSpeaker.
						return false;
					}

				});
	}
}
