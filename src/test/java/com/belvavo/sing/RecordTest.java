/*
 * Drives recording end to end: a fake microphone installed through ShadowAudioRecord hands out
 * 16-bit samples of a generated signal. The recording screens write those samples to
 * MainActivity.TMP_RECORD as a WAV file, and the tests check its header, its data size and the
 * notes derived from it. The fake source and the tests' wait conditions share the sample counter
 * mFed, so each new source starts with it at zero. At 16000 samples per second, 4000 samples are a
 * quarter second.
 */
package com.belvavo.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.belvavo.voice.Recorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntUnaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowProgressDialog;

/** Recording through RecordDialog, and the recording turned into notes. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
  /**
   * A 440 Hz sine sampled at 16000 Hz with amplitude 10000, inside the signed 16-bit range; 440 Hz
   * is MIDI pitch 69, the pitch the tests expect.
   */
  private static final IntUnaryOperator TONE_440 = i -> (int) (10000 * Math.sin(2 * Math.PI * 440 * i / 16000));
  /** A quarter second of silence, half a second of tone, then silence. */
  private static final IntUnaryOperator WORD = i -> i >= 4000 && i < 12000 ? TONE_440.applyAsInt(i) : 0;
  /**
   * Counted on the thread that reads the microphone and read by the test thread, hence atomic.
   */
  private final AtomicLong mFed = new AtomicLong();

  @Before
  public void setUp() {
    TestApp.reset();
  }

  /** The microphone gives the signal's first samples, each read after a pause, then nothing. */
  private void microphone(IntUnaryOperator signal, long samples, long pauseMillis) {
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try {
          // The pause slows the microphone, so a recording ended only by its timeout gathers
          // samples gradually.
          Thread.sleep(pauseMillis);
          // size counts bytes, two per sample, capped by what is left: size 1280 with 11800 of
          // 12000 fed gives n = 200.
          int n = (int) Math.min(size / 2, samples - mFed.get());
          // Once the samples run out, reads return no bytes after a short sleep, so a reader
          // looping on them does not spin.
          if (n <= 0) {
            Thread.sleep(5);
            return 0;
          }
          for (int k = 0; k < n; k++) {
            int s = signal.applyAsInt((int) mFed.getAndIncrement());
            // Low byte first, then high: a sample of -2 becomes 0xFE, 0xFF.
            data[offset + 2 * k] = (byte) s;
            data[offset + 2 * k + 1] = (byte) (s >> 8);
          }
          return n * 2;
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /** The recording's data size, after checking its header against the file. */
  private static int recorded(File wav) throws Exception {
    // WAV header fields are little-endian: offset 4 holds the file length less 8, offset 24 the
    // sample rate, and offset 40 the data size, which is the file length less the 44-byte header.
    ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(header.array(), 0, 4, "US-ASCII"));
    assertEquals(16000, header.getInt(24));
    assertEquals(wav.length() - 8, header.getInt(4));
    assertEquals(wav.length() - 44, header.getInt(40));
    return header.getInt(40);
  }

  /** Records a 440 Hz tone of 0.75 s in the dialog that the caller started, finished by its button. */
  private Intent recordTone(Activity caller) throws Exception {
    microphone(TONE_440, 12000, 0);
    // The default of true makes this fail unless the caller set "word" to false.
    Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
    assertFalse(started.getBooleanExtra("word", true));
    RecordDialog dialog = Robolectric.buildActivity(RecordDialog.class, started).setup().get();
    TestApp.waitFor(() -> mFed.get() == 12000);
    dialog.findViewById(R.id.record_btn_finish).performClick();
    assertTrue(dialog.isFinishing());
    assertEquals(24000, recorded(new File(MainActivity.TMP_RECORD)));
    // RESULT_OK starts the caller's analysis behind a progress dialog; once it closes, the notes
    // are in mSong.
    shadowOf(caller).receiveResult(started, Activity.RESULT_OK, null);
    TestApp.waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
    return started;
  }

  @Test
  public void recordsOnTheMainScreenAndShowsTheNotes() throws Exception {
    MainActivity main = TestApp.startMain();
    main.findViewById(R.id.main_record).performClick();
    recordTone(main);
    assertEquals(1, main.mSong.getSongLength());
    assertEquals(69, main.mSong.getTonePitch(0));
    assertEquals(120, main.mSong.getToneLength(0));
    assertNotNull(((FullView) main.findViewById(R.id.full_chart)).getBitmap());
  }

  @Test
  public void recordsInTheRecordScreenAndShowsTheNotes() throws Exception {
    TestApp.startMain();
    ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
    RecordActivity record = controller.get();
    record.findViewById(R.id.record_btn).performClick();
    Intent started = recordTone(record);
    assertEquals(1, record.mSong.getSongLength());
    assertEquals(69, record.mSong.getTonePitch(0));
    assertNotNull(((FullView) record.findViewById(R.id.full_chart)).getBitmap());

    // Leaving the screen while a second analysis runs takes its progress dialog with it.
    shadowOf(record).receiveResult(started, Activity.RESULT_CANCELED, null);
    // This is the second analysis's dialog, started by the cancelled result.
    Dialog progress = ShadowProgressDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    controller.destroy();
    assertFalse(progress.isShowing());
  }

  private ActivityController<RecordDialog> recordWord() {
    Intent intent = new Intent().putExtra("path", MainActivity.TMP_RECORD).putExtra("word", true);
    return Robolectric.buildActivity(RecordDialog.class, intent).setup();
  }

  @Test
  public void wordRecordingStopsOnSilenceOrAfterTenSecondsAndIsTrimmed() throws Exception {
    TestApp.startMain();
    microphone(WORD, Long.MAX_VALUE, 0);
    RecordDialog dialog = recordWord().get();
    TestApp.waitFor(dialog::isFinishing);
    int size = recorded(new File(MainActivity.TMP_RECORD));
    // The 8000-sample tone is 16000 bytes; up to 640 more samples, 40 ms, of surrounding silence
    // may stay after trimming.
    assertTrue(size >= 16000 && size <= 16000 + 2 * 640);

    // A new source starts its signal at the counter's value, so the counter is zeroed first.
    mFed.set(0);
    // Endless tone, 2 ms per read: with no silence, only the timeout can end it.
    microphone(TONE_440, Long.MAX_VALUE, 2);
    dialog = recordWord().get();
    // idleFor moves the looper clock: the dialog is still open at 9 s and finished once 10 s have
    // passed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    assertFalse(dialog.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(dialog.isFinishing());
    // All-tone input loses nothing to trimming: every sample read is in the file.
    assertEquals(2 * mFed.get(), recorded(new File(MainActivity.TMP_RECORD)));

    // Back before the timeout ends the recording at once, trimmed of its leading quarter second.
    mFed.set(0);
    microphone(i -> i < 4000 ? 0 : TONE_440.applyAsInt(i), Long.MAX_VALUE, 2);
    ActivityController<RecordDialog> back = recordWord();
    // Beyond 8000 samples the tone has run for at least a quarter second.
    TestApp.waitFor(() -> mFed.get() > 8000);
    back.get().onBackPressed();
    // Back is followed by the pause, stop and destroy the system would bring, before the file is
    // read.
    back.pause().stop().destroy();
    int trimmed = recorded(new File(MainActivity.TMP_RECORD));
    // Trimming removes at least 3840 of the 4000 silent samples, so at most two bytes remain per
    // sample fed beyond 3840.
    assertTrue(trimmed <= 2 * (mFed.get() - 3840));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(trimmed, recorded(new File(MainActivity.TMP_RECORD)));

    // One recorder used twice: the second recording's leading silence does not end it.
    Recorder rec = new Recorder(MainActivity.TMP_RECORD, "");
    AtomicInteger done = new AtomicInteger();
    // Completions are counted, and auto-stop ends each recording on the silence after the tone.
    rec.setCompleteListener(done::incrementAndGet);
    rec.setAutoStop(true);
    for (int n = 1; n <= 2; n++) {
      mFed.set(0);
      microphone(WORD, Long.MAX_VALUE, 0);
      rec.start();
      int count = n;
      TestApp.waitFor(() -> done.get() == count);
      rec.stop();
      // At least 16000 bytes means the whole 8000-sample tone was kept.
      assertTrue(recorded(new File(MainActivity.TMP_RECORD)) >= 16000);
    }
  }
}
