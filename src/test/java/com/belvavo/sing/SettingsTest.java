/*
 * Opens the settings screen the way the main screen starts it, for a result, then clicks
 * preferences through its list view. Each test checks what a click stores in Params, which other
 * rows it enables or disables, and what the main screen does with the stored values. setUp plants
 * a speaker data file first, so the speaker list has one entry besides the two built-in voices.
 */
package com.belvavo.sing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private MainActivity mMain;
  private Intent mOpen;
  private SettingActivity mSettings;
  /**
   * Read after each click, so it reflects what the settings screen has just stored.
   */
  private Params mParams;

  @Before
  public void setUp() throws Exception {
    TestApp.reset();
    mMain = TestApp.startMain();
    // A data file named this way shows up as the speaker "alice", listed first.
    new File(MainActivity.TTS_DATA_DIR, "data2_alice").createNewFile();
    mMain.findViewById(R.id.main_setting).performClick();
    // Kept in mOpen so a test can hand the settings result back to the main screen.
    mOpen = shadowOf(mMain).getNextStartedActivityForResult().intent;
    mSettings = Robolectric.buildActivity(SettingActivity.class, mOpen).setup().get();
    mParams = new Params(mMain);
  }

  /** A click on the preference's row, as the list hands it on. */
  private void click(String key) {
    Preference preference = mSettings.findPreference(key);
    int position = 0;
    // The row is found by identity in the root adapter, which holds every preference on the
    // screen; the preference must be on this screen.
    while (mSettings.getPreferenceScreen().getRootAdapter().getItem(position) != preference) {
      position++;
    }
    mSettings.getListView().performItemClick(null, position, 0);
    // Idling runs whatever the click posted to the main looper before the test checks the result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void ownVoiceOrSystemVoiceAndTheSystemSettings() {
    CheckBoxPreference self = (CheckBoxPreference) mSettings.findPreference("check_self");
    Preference speaker = mSettings.findPreference("btn_self_speaker");
    Preference system = mSettings.findPreference("btn_system_setting");
    assertEquals(mSettings.getString(R.string.set_self), self.getTitle());
    assertFalse(self.isChecked());
    assertFalse(speaker.isEnabled());

    click("btn_system_setting");
    Intent started = shadowOf(mSettings).getNextStartedActivity();
    // The system settings row opens Android's text-to-speech settings screen.
    assertEquals("com.android.settings.TextToSpeechSettings", started.getComponent().getClassName());

    // Own voice and system voice exclude each other: checking own voice enables the speaker choice
    // and disables the system settings row.
    click("check_self");
    assertTrue(self.isChecked());
    assertEquals(Params.TTS_SET_WHICH_SELF, mParams.getTts());
    assertTrue(speaker.isEnabled());
    assertFalse(system.isEnabled());

    click("check_self");
    assertEquals(Params.TTS_SET_WHICH_SYSTEM, mParams.getTts());
    assertFalse(speaker.isEnabled());
  }

  @Test
  public void speakerListOffersTheDataSpeakersThenMaleAndFemale() throws Exception {
    ListPreference speaker = (ListPreference) mSettings.findPreference("btn_self_speaker");
    // Data speakers come first, then the built-in voices; values are lower case, with "female" the
    // default.
    assertArrayEquals(new CharSequence[] {"alice", "Male", "Female"}, speaker.getEntries());
    assertArrayEquals(new CharSequence[] {"alice", "male", "female"}, speaker.getEntryValues());
    assertEquals("female", speaker.getValue());

    // The speaker row stays disabled until own voice is on, so own voice is checked first.
    click("check_self");
    click("btn_self_speaker");
    // Item 1 is "Male", after "alice" at 0.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("male", mParams.getSpeaker());
    assertEquals("male", speaker.getValue());
    // The choice is also written, as bare UTF-8 text, to the file "default" in the data folder.
    assertEquals("male", new String(Files.readAllBytes(new File(MainActivity.TTS_DATA_DIR, "default").toPath()), "UTF-8"));
  }

  @Test
  public void songPitchIsStoredOnOkOnlyAndShiftsTheSungPitches() {
    click("song_pitch_dialog");
    Dialog dialog = ShadowDialog.getLatestDialog();
    SeekBar bar = dialog.findViewById(R.id.seekbar);
    assertEquals(128, bar.getMax());
    // The bar shows the pitch less 128: the default 180 sits at 52 and 220 at 92, in a range of
    // 128 to 256.
    assertEquals(180 - 128, bar.getProgress());
    assertEquals(View.GONE, dialog.findViewById(R.id.automatic_mode).getVisibility());
    bar.setProgress(220 - 128);
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Cancel discards the moved bar, so the stored pitch stays 180.
    assertEquals(180, mParams.getSongPitch());

    click("song_pitch_dialog");
    dialog = ShadowDialog.getLatestDialog();
    ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(220 - 128);
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(220, mParams.getSongPitch());
    // 220 Hz is pitch 57, two below the 59 that leaves the notes as written: middle C sings as 58.
    assertTrue(mMain.mSong.getContent(true, mParams).startsWith("#P58L96W"));
  }

  @Test
  public void backOnTheMainScreenTheOwnVoiceSingsAndEnds() {
    click("check_self");
    // Returning with RESULT_CANCELED still leaves own voice on for the main screen.
    shadowOf(mMain).receiveResult(mOpen, android.app.Activity.RESULT_CANCELED, null);
    AtomicLong played = new AtomicLong();
    // Counts every byte written to any AudioTrack while registered; the finally block removes it
    // so later tests are not counted.
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
    ShadowAudioTrack.addAudioDataListener(listener);
    try {
      View play = mMain.findViewById(R.id.play_speak);
      play.performClick();
      // The play button comes back when singing ends.
      TestApp.waitFor(() -> play.getVisibility() == View.VISIBLE);
      // The total must match exactly, so a clipped or repeated chunk of audio fails the test.
      assertEquals((12 * 6400 + 2 * 12800) * 2, played.get());
      assertEquals(View.GONE, mMain.findViewById(R.id.stop_speak).getVisibility());
    } finally {
      ShadowAudioTrack.removeAudioDataListener(listener);
    }
  }
}
