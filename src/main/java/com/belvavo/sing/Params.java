/*
 * Wraps the app's default SharedPreferences to hold speech-engine and singing settings: engine
 * choice, speaker, speech rate, first-run marker, song rate, song pitch and automatic pitch. Each
 * setter writes one key and commits at once, so a later getter sees the value; each getter returns
 * a fixed default when the key is absent. The engine default is worked out once in the constructor
 * from the device's default locale.
 */
package com.belvavo.sing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

class Params {
	private static final String TAG = "Params";

	public  static final String TTS_SET_WHICH = "which_tts";
	public  static final int TTS_SET_WHICH_SYSTEM = 0;
	public  static final int TTS_SET_WHICH_SELF = 1;

	public  static final String TTS_SET_SPEAKER = "who";
	public  static final String TTS_SET_SPEAKER_DEFAULT = "female";

	public  static final String TTS_SET_RATE = "rate";
	public  static final int TTS_SET_RATE_VERY_SLOW = 0;
	public  static final int TTS_SET_RATE_SLOW = 1;
	public  static final int TTS_SET_RATE_NORMAL = 2;
	public  static final int TTS_SET_RATE_DEFAULT = TTS_SET_RATE_NORMAL;
	public  static final int TTS_SET_RATE_FAST = 3;
	public  static final int TTS_SET_RATE_VERY_FAST = 4;

	public  static final String TTS_FIRST_TIME = "first_time";
	public  static final int TTS_FIRST_TIME_FALSE = 0;
	public  static final int TTS_FIRST_TIME_TRUE = 1;

	public static final String TTS_SET_SONG_RATE = "song_rate";
	public static final int TTS_SET_SONG_RATE_DEFAULT = 80;

	public static final String TTS_SET_SONG_PITCH = "song_pitch";
	public static final int TTS_SET_SONG_PITCH_DEFAULT = 180;

	public static final String TTS_SET_SONG_PITCH_AUTO = "song_pitch_auto";
	public static final boolean TTS_SET_SONG_PITCH_AUTO_DEFAULT = true;

	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPEdit;
	/**
	 * Default for the engine key, chosen in the constructor and used by getTts and useOwnTts.
	 */
	private int mDefaultEngine;

	public Params(Context context) {
		mPreference = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads and writes use the same default preferences, so committed values are visible
		// through mPreference.
		mPEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();

		// All four Locale constants have the language code "zh", so any Chinese default locale
		// selects the app's own engine and every other locale selects the system engine.
		if(Locale.PRC.getLanguage().equals(Locale.getDefault().getLanguage()) ||
		   Locale.SIMPLIFIED_CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) ||
		   Locale.TAIWAN.getLanguage().equals(Locale.getDefault().getLanguage()) ||
		   Locale.TRADITIONAL_CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
			mDefaultEngine = TTS_SET_WHICH_SELF;
		} else {
			mDefaultEngine = TTS_SET_WHICH_SYSTEM;
		}
	}

	public void setTts(int which) {
		mPEdit.putInt(TTS_SET_WHICH, which);
		// Each setter commits immediately instead of batching several edits into one write.
		mPEdit.commit();
	}

	public void setSpeaker(String who) {
		mPEdit.putString(TTS_SET_SPEAKER, who);
		mPEdit.commit();
	}

	public void setRate(int speed) {
		mPEdit.putInt(TTS_SET_RATE, speed);
		mPEdit.commit();
	}

	public int getTts() {
		return mPreference.getInt(TTS_SET_WHICH, mDefaultEngine);
	}

	public String getSpeaker() {
		return mPreference.getString(TTS_SET_SPEAKER, TTS_SET_SPEAKER_DEFAULT);
	}

	public int getRate() {
		return mPreference.getInt(TTS_SET_RATE, TTS_SET_RATE_DEFAULT);
	}

	public boolean getFirstTime() {
		boolean firstTime = false;
		// An absent key counts as the first run; only a stored TTS_FIRST_TIME_FALSE turns the
		// result false.
		int first = mPreference.getInt(Params.TTS_FIRST_TIME, TTS_FIRST_TIME_TRUE);
		if(first == TTS_FIRST_TIME_TRUE) {
			firstTime = true;
		}
		return firstTime;
	}

	public void setFirstTime() {
		// After this call getFirstTime returns false until the key is stored with another value.
		mPEdit.putInt(Params.TTS_FIRST_TIME, TTS_FIRST_TIME_FALSE);
		mPEdit.commit();
	}

	/**
	 * Same lookup and default as getTts, compared against the own-engine constant.
	 */
	public boolean useOwnTts() {
		return mPreference.getInt(TTS_SET_WHICH, mDefaultEngine) == TTS_SET_WHICH_SELF;
	}

	public void setSongRate(int rate) {
		mPEdit.putInt(TTS_SET_SONG_RATE, rate);
		mPEdit.commit();
	}

	public int getSongRate() {
		return mPreference.getInt(TTS_SET_SONG_RATE, TTS_SET_SONG_RATE_DEFAULT);
	}

	public void setSongPitch(int rate) {
		mPEdit.putInt(TTS_SET_SONG_PITCH, rate);
		mPEdit.commit();
	}

	public int getSongPitch() {
		return mPreference.getInt(TTS_SET_SONG_PITCH, TTS_SET_SONG_PITCH_DEFAULT);
	}

	public void setSongPitchAuto(boolean auto) {
		mPEdit.putBoolean(TTS_SET_SONG_PITCH_AUTO, auto);
		mPEdit.commit();
	}

	public boolean getSongPitchAuto() {
		return mPreference.getBoolean(TTS_SET_SONG_PITCH_AUTO, TTS_SET_SONG_PITCH_AUTO_DEFAULT);
	}

	public int getRateValue() {
		// Maps the stored rate setting to a percentage; for example, TTS_SET_RATE_SLOW (1) yields
		// 75, and a stored value outside 0 to 4 keeps the initial 100.
		int rate = 100;
		int value = mPreference.getInt(TTS_SET_RATE, TTS_SET_RATE_DEFAULT);
		// 200, 150, 100, 75, 50
		if(value == TTS_SET_RATE_VERY_SLOW) {
			rate = 50;
		} else if(value == TTS_SET_RATE_SLOW) {
			rate = 75;
		} else if(value == TTS_SET_RATE_NORMAL) {
			rate = 100;
		} else if(value == TTS_SET_RATE_FAST) {
			rate = 150;
		} else if(value == TTS_SET_RATE_VERY_FAST) {
			rate = 200;
		}
		return rate;
	}

}
