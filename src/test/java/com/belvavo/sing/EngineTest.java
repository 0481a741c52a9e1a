/*
 * Drives the app's own singing voice end to end under Robolectric: each test starts the main
 * screen or an activity, then triggers song playback, WAV export, direct voice calls or pitch
 * recognition, and checks the bytes that come out. Played audio is measured by a static AudioTrack
 * data listener that adds the length of every written buffer to a shared counter; it is registered
 * before each test and removed after it. Expected byte counts come from note lengths in ticks,
 * turned into samples at the voice's sample rate, at two bytes per 16-bit sample.
 */
package com.belvavo.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.belvavo.voice.Recorder;
import com.belvavo.voice.Speaker;
import com.belvavo.voice.Speaker2;
import com.belvavo.voice.WaveHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

/** The own voice, through the native engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  /**
   * AtomicLong, so that counts added by whichever thread writes to the AudioTrack are seen by the
   * test thread that reads the total.
   */
  private final AtomicLong mPlayed = new AtomicLong();
  private final ShadowAudioTrack.OnAudioDataWrittenListener mListener =
      (track, data, format) -> mPlayed.addAndGet(data.length);

  @Before
  public void setUp() {
    TestApp.reset();
    // Chooses the own voice before the activity starts, so the playback below goes through
    // AudioTrack, where the listener counts it.
    new Params(RuntimeEnvironment.getApplication()).setTts(Params.TTS_SET_WHICH_SELF);
    ShadowAudioTrack.addAudioDataListener(mListener);
  }

  @After
  public void tearDown() {
    // The listener is registered statically, so it must be removed here or later tests would keep
    // adding to this instance's counter.
    ShadowAudioTrack.removeAudioDataListener(mListener);
  }

  @Test
  public void singsTheSongStopsAndShowsPlayWhenDone() {
    MainActivity main = TestApp.startMain();
    View play = main.findViewById(R.id.play_speak);
    View stop = main.findViewById(R.id.stop_speak);

    play.performClick();
    // Stop shows at once on the click, before the song has been played.
    assertEquals(View.VISIBLE, stop.getVisibility());
    // Play comes back only when the whole song has been played, so the byte count checked next is
    // complete.
    TestApp.waitFor(() -> play.getVisibility() == View.VISIBLE);
    // At song rate 80: twelve notes of 96 ticks and two of 192, 120 ticks to half a second at 16 kHz.
    assertEquals((12 * 6400 + 2 * 12800) * 2, mPlayed.get());
    assertEquals(View.GONE, stop.getVisibility());

    // Second run: the counter is reset, then the song is stopped right after it starts.
    mPlayed.set(0);
    play.performClick();
    stop.performClick();
    assertEquals(View.VISIBLE, play.getVisibility());
    long played = mPlayed.get();
    // The condition holds at once; an unchanged count after it shows that nothing more was written
    // once stop returned.
    TestApp.waitFor(() -> true);
    assertEquals(played, mPlayed.get());
  }

  @Test
  public void exportsTheSongAsWavInTheMaleVoiceAtItsRate() throws Exception {
    Params params = new Params(RuntimeEnvironment.getApplication());
    params.setSpeaker("male");
    params.setRate(Params.TTS_SET_RATE_FAST);
    MainActivity main = TestApp.startMain();

    // Menu item 10 opens the export dialog, and its positive button writes test.wav under
    // FILE_PATH.
    shadowOf(main).clickMenuItem(10);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    File wav = new File(MainActivity.FILE_PATH, "test.wav");
    // The dialog stays up until the export ends, so its closing signals that the file is complete.
    TestApp.waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());

    ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    // 1.5 times as fast at 22050 Hz: 5880 samples for 96 ticks.
    int data = (12 * 5880 + 2 * 11760) * 2;
    // 12 × 5880 + 2 × 11760 = 94080 samples, so 188160 bytes of data after the 44-byte header.
    assertEquals(44 + data, wav.length());
    assertEquals("RIFF", new String(header.array(), 0, 4, "US-ASCII"));
    assertEquals(36 + data, header.getInt(4));
    assertEquals("WAVEfmt ", new String(header.array(), 8, 8, "US-ASCII"));
    assertEquals(1, header.getShort(20));
    assertEquals(1, header.getShort(22));
    assertEquals(22050, header.getInt(24));
    // Byte rate = 22050 × one channel × 2 bytes = 44100. Offset 20 holds PCM format 1, offset 22
    // the channel count and offset 34 the bits per sample.
    assertEquals(44100, header.getInt(28));
    assertEquals(16, header.getShort(34));
    assertEquals(data, header.getInt(40));
  }

  @Test
  public void eachSpeakerKeepsItsOwnEngineAndVoice() throws Exception {
    TestApp.startMain();
    Speaker own = new Speaker(RuntimeEnvironment.getApplication(), true);
    // Two speakers with different flags are created and the first is stopped; this part only has
    // to run without error.
    new Speaker(RuntimeEnvironment.getApplication(), false);
    own.stop();

    // Back from the male voice to the female one, the WAV is written at her rate.
    Speaker2 voice = new Speaker2(RuntimeEnvironment.getApplication());
    voice.setDataPath(MainActivity.TTS_DATA_DIR);
    voice.setSpeaker("male");
    voice.setSpeaker("female");
    File wav = new File(MainActivity.FILE_PATH, "a.wav");
    voice.save(wav.getPath(), "a");
    ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(16000, header.getInt(24));
    // The single character lasts 0.15 s, which is 2400 samples at 16000 Hz, so the data is 4800
    // bytes.
    assertEquals(2400 * 2, header.getInt(40));
  }

  @Test
  public void readsHelpAloudAndStops() {
    TestApp.startMain();
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    View play = help.findViewById(R.id.play_show);
    View stop = help.findViewById(R.id.play_stop);
    String text = ((android.widget.TextView) help.findViewById(R.id.txt_content)).getText().toString();
    // The help text must not be empty, or the count check below would pass with nothing played.
    assertTrue(text.length() > 0);

    play.performClick();
    TestApp.waitFor(() -> play.getVisibility() == View.VISIBLE);
    // One tone of 0.15 s a character.
    assertEquals(text.codePointCount(0, text.length()) * 2400L * 2, mPlayed.get());

    // A second reading is stopped straight away: Stop shows while it reads, and the click swaps
    // the buttons back.
    play.performClick();
    assertEquals(View.VISIBLE, stop.getVisibility());
    stop.performClick();
    assertEquals(View.VISIBLE, play.getVisibility());
    assertEquals(View.GONE, stop.getVisibility());
  }

  @Test
  public void turnsARecordingOfTwoTonesIntoNotes() throws Exception {
    File wav = new File(MainActivity.TMP_PATH, "two.wav");
    wav.getParentFile().mkdirs();
    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    // 24000 samples at 16 kHz is 1.5 s. The first 12000 are at 440 Hz (MIDI 69) and the rest at
    // 523.25 Hz (MIDI 72).
    for (int i = 0; i < 24000; i++) {
      double hz = i < 12000 ? 440 : 523.25;
      short s = (short) (10000 * Math.sin(2 * Math.PI * hz * i / 16000));
      // Little-endian 16-bit. ByteArrayOutputStream.write keeps only the low 8 bits, so s gives
      // the low byte and s >> 8 the high byte.
      pcm.write(s);
      pcm.write(s >> 8);
    }
    try (FileOutputStream out = new FileOutputStream(wav)) {
      // PCM format 1, mono, 16 bits. The data size of 48000 bytes is known before the header is
      // written, because the samples are buffered first.
      new WaveHeader((short) 1, (short) 1, 16000, (short) 16, pcm.size()).write(out);
      pcm.writeTo(out);
    }

    // The recognised notes are read back from TMP_XYS, which is where the test expects rcgPitch to
    // leave them.
    new Recorder(MainActivity.TMP_RECORD, MainActivity.FILE_PATH).rcgPitch(wav.getPath());
    Song song = new Song();
    song.load(MainActivity.TMP_XYS);
    assertEquals(2, song.getSongLength());
    assertEquals(69, song.getTonePitch(0));
    assertEquals(72, song.getTonePitch(1));
    // Three quarters of a second each: a quarter note.
    assertEquals(120, song.getToneLength(0));
    assertEquals(120, song.getToneLength(1));
  }
}
