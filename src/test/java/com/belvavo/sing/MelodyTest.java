/*
 * Drives the melody editor on the 14-note example song: the piano keyboard and its scrolling,
 * rests and backspace, cursor moves with insert or overwrite, the lyrics and song-attribute
 * dialogs, clear, and the return to the main screen. Each test opens the editor with the intent
 * that the main screen's edit button starts, and keeps the editor's Song so its notes can be
 * checked directly. Note lengths come from how long a key is held, so holds use Thread.sleep on
 * the real clock. Played notes are checked through the one-note MIDI file that playback writes.
 */
package com.belvavo.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The melody editor, opened from the main screen on the example song. */
@RunWith(RobolectricTestRunner.class)
public class MelodyTest {
  /**
   * Ids passed to clickMenuItem for the editor's menu items.
   */
  private static final int MENU_POET = 2;
  private static final int MENU_CLEAR = 3;
  private static final int MENU_EDIT = 4;

  private MainActivity mMain;
  private Intent mEdit;
  private ActivityController<MelodyActivity> mController;
  private MelodyActivity mMelody;
  /**
   * The editor's own Song object, so changes made through its views show up here at once.
   */
  private Song mSong;

  @Before
  public void setUp() {
    TestApp.reset();
    mMain = TestApp.startMain();
    // The edit button starts the editor for a result; its intent is kept both to build the editor
    // and to return a result later.
    mMain.findViewById(R.id.main_edit).performClick();
    mEdit = shadowOf(mMain).getNextStartedActivityForResult().intent;
    mController = Robolectric.buildActivity(MelodyActivity.class, mEdit).setup();
    mMelody = mController.get();
    mSong = mMelody.mSong;
  }

  private void touch(View view, int action, float x, float y) {
    // Each event gets a single timestamp; the length of a hold comes from the real sleep between
    // the down and up events.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** The pitch of the single note that Song.play last wrote for the player. */
  private static int playedPitch() throws Exception {
    // Reads one fixed offset, so it only fits the one-note layout of that file.
    return Files.readAllBytes(new File(MainActivity.TMP_MID).toPath())[27];
  }

  /** Holds the key under x (near the bottom, below the black keys) for the given time. */
  private void pressKey(float x, long millis) throws Exception {
    PianoView piano = mMelody.findViewById(R.id.piano_view);
    touch(piano, MotionEvent.ACTION_DOWN, x, piano.getHeight() - 5);
    // The wall-clock length of the hold becomes the note's length.
    Thread.sleep(millis);
    touch(piano, MotionEvent.ACTION_UP, x, piano.getHeight() - 5);
  }

  @Test
  public void pianoKeysPlayAndEnterNotesTimedByTheirHold() throws Exception {
    PianoView piano = mMelody.findViewById(R.id.piano_view);
    // One eighth of the width is taken as a key's width, so key / 2 is the middle of the leftmost
    // key and key * 3 / 2 the middle of the second.
    int key = piano.getWidth() / 8;
    // Entered notes are appended after the 14 example notes.
    assertEquals(14, mSong.getSongLength());

    // The keyboard starts at middle C, the key at the left.
    touch(piano, MotionEvent.ACTION_DOWN, key / 2, piano.getHeight() - 5);
    assertEquals(60, playedPitch());
    // C is held for 600 ms.
    Thread.sleep(600);
    // Sliding onto D ends C and starts D.
    touch(piano, MotionEvent.ACTION_MOVE, key * 3 / 2, piano.getHeight() - 5);
    assertEquals(62, playedPitch());
    touch(piano, MotionEvent.ACTION_UP, key * 3 / 2, piano.getHeight() - 5);

    // Both notes are appended. C, held 600 ms, becomes 120 ticks, while D, held only briefly,
    // becomes 30.
    assertEquals(16, mSong.getSongLength());
    assertEquals(60, mSong.getTonePitch(14));
    assertEquals(120, mSong.getToneLength(14));
    assertEquals(62, mSong.getTonePitch(15));
    assertEquals(30, mSong.getToneLength(15));
  }

  @Test
  public void seekBarAndArrowsScrollTheKeyboardInStep() {
    PianoView piano = mMelody.findViewById(R.id.piano_view);
    SeekView seek = mMelody.findViewById(R.id.piano_seek);
    int start = piano.getPercent();
    mMelody.findViewById(R.id.piano_next).performClick();
    // Next scrolls the keyboard right, and the seek bar follows it.
    assertTrue(piano.getPercent() > start);
    assertEquals(piano.getPercent(), seek.getPercent());
    mMelody.findViewById(R.id.piano_prev).performClick();
    mMelody.findViewById(R.id.piano_prev).performClick();
    assertTrue(piano.getPercent() < start);
    assertEquals(piano.getPercent(), seek.getPercent());

    // Touching the seek bar's right end sets 100 and the keyboard follows; touching its left edge
    // sets 0.
    touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() - 1, 1);
    assertEquals(100, seek.getPercent());
    assertEquals(100, piano.getPercent());
    touch(seek, MotionEvent.ACTION_DOWN, 0, 1);
    assertEquals(0, piano.getPercent());
  }

  @Test
  public void restAndBackspace() throws Exception {
    View space = mMelody.findViewById(R.id.piano_space);
    touch(space, MotionEvent.ACTION_DOWN, 1, 1);
    // The 300 ms rest becomes 60 ticks, half of the 120 that 600 ms gave, and a rest has pitch 0.
    Thread.sleep(300);
    touch(space, MotionEvent.ACTION_UP, 1, 1);
    assertEquals(15, mSong.getSongLength());
    assertEquals(0, mSong.getTonePitch(14));
    assertEquals(60, mSong.getToneLength(14));

    mMelody.findViewById(R.id.piano_backspace).performClick();
    mMelody.findViewById(R.id.piano_backspace).performClick();
    // The two backspaces remove the rest and the last example note, leaving note 12 (pitch 62) at
    // the end.
    assertEquals(13, mSong.getSongLength());
    assertEquals(62, mSong.getTonePitch(12));
  }

  @Test
  public void cursorMovesAndInsertModeDecidesBetweenInsertAndOverwrite() throws Exception {
    PianoView piano = mMelody.findViewById(R.id.piano_view);
    int key = piano.getWidth() / 8;
    // From the end, prev selects note 13 and plays it.
    mMelody.findViewById(R.id.chart_prev).performClick();
    assertEquals(13, mSong.getCurrentPos());
    assertEquals(60, playedPitch());
    // Keys are sent straight to onKeyDown; left moves to note 12 and plays its pitch.
    mMelody.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    assertEquals(12, mSong.getCurrentPos());
    assertEquals(62, playedPitch());
    mMelody.findViewById(R.id.chart_next).performClick();
    mMelody.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    mMelody.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    // After next, right and up, the cursor is back on note 13.
    assertEquals(13, mSong.getCurrentPos());

    // Edit mode: D overwrites the note under the cursor.
    pressKey(key * 3 / 2, 10);
    // Overwriting keeps the song's length and the note's word; only the pitch changes.
    assertEquals(14, mSong.getSongLength());
    assertEquals(62, mSong.getTonePitch(13));
    assertEquals("星", mSong.getToneWord(13));

    ((ToggleButton) mMelody.findViewById(R.id.piano_insert)).setChecked(true);
    pressKey(key / 2, 10);
    assertEquals(15, mSong.getSongLength());
    assertEquals(60, mSong.getTonePitch(13));
    assertEquals(62, mSong.getTonePitch(14));
    assertEquals(13, mSong.getCurrentPos());
  }

  @Test
  public void lyricsDialogShowsTheNoteKeepsOneCharacterAndSaves() {
    // setIdx(1) followed by prev puts the cursor on note 0.
    mSong.setIdx(1);
    mSong.prev();
    shadowOf(mMelody).clickMenuItem(MENU_POET);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    TextView pitch = dialog.findViewById(R.id.edit_pitch);
    TextView length = dialog.findViewById(R.id.edit_length);
    EditText word = dialog.findViewById(R.id.edit_word);
    // Note 0 is shown as Middle 1, a quarter note, with the word 一.
    assertEquals("Middle 1", pitch.getText().toString());
    assertEquals("Quarter note", length.getText().toString());
    assertEquals("一", word.getText().toString());

    word.setSelection(1);
    word.getText().insert(1, "b");
    // The word field keeps a single character, so the typed b is dropped.
    assertEquals("一", word.getText().toString());

    word.setText("x");
    // Next stores the typed word in the current note before showing the next note's word.
    dialog.findViewById(R.id.edit_next).performClick();
    assertEquals("x", mSong.getToneWord(0));
    assertEquals("闪", word.getText().toString());
    word.setText("y");
    dialog.findViewById(R.id.edit_prev).performClick();
    assertEquals("y", mSong.getToneWord(1));
    assertEquals("x", word.getText().toString());
    word.setText("z");
    // OK stores the word in the note that is shown.
    TestApp.clickOk(dialog);
    assertEquals("z", mSong.getToneWord(0));

    mSong.setIdx(6);
    // The piano chart button opens the same dialog for the note under the cursor, here note 6, a
    // half note.
    mMelody.findViewById(R.id.piano_chart).performClick();
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Middle 5", ((TextView) dialog.findViewById(R.id.edit_pitch)).getText().toString());
    assertEquals("Half note", ((TextView) dialog.findViewById(R.id.edit_length)).getText().toString());
  }

  private void editSong(String title, String beat1, String beat2) {
    // Fills in the title and both beats of the attributes dialog and confirms it.
    shadowOf(mMelody).clickMenuItem(MENU_EDIT);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.main_title)).setText(title);
    ((EditText) dialog.findViewById(R.id.main_beat1)).setText(beat1);
    ((EditText) dialog.findViewById(R.id.main_beat2)).setText(beat2);
    TestApp.clickOk(dialog);
  }

  @Test
  public void songAttributesRefuseWrongBeats() {
    shadowOf(mMelody).clickMenuItem(MENU_EDIT);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog opens with the example song's title, composer and lower beat.
    assertEquals("小星星", ((EditText) dialog.findViewById(R.id.main_title)).getText().toString());
    assertEquals("法国民歌", ((EditText) dialog.findViewById(R.id.main_composer)).getText().toString());
    assertEquals("4", ((EditText) dialog.findViewById(R.id.main_beat2)).getText().toString());

    // A 3/8 beat is accepted.
    editSong("Song", "3", "8");
    assertEquals("Song", mSong.mTitle);
    assertEquals(3, mSong.mBeat1);
    assertEquals(8, mSong.mBeat2);
    // Refused pairs: a lower beat of 6, an upper beat of 0, and a value that is not a number.
    String[][] wrong = {{"3", "6"}, {"0", "4"}, {"x", "4"}};
    for (String[] beats : wrong) {
      // Reset, so the toast checked is the one this attempt showed.
      ShadowToast.reset();
      editSong("Other", beats[0], beats[1]);
      assertEquals(mMelody.getString(R.string.edit_dlg_beat_error), ShadowToast.getTextOfLatestToast());
      // The beats stay 3/8 after each refusal.
      assertEquals(3, mSong.mBeat1);
      assertEquals(8, mSong.mBeat2);
    }
    // The title is taken even when the beats are refused.
    assertEquals("Other", mSong.mTitle);
  }

  @Test
  public void clearAsksFirst() {
    shadowOf(mMelody).clickMenuItem(MENU_CLEAR);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(mMelody.getString(R.string.clear_or_not), shadowOf(dialog).getTitle());
    // Nothing is cleared until the question is confirmed.
    assertEquals(14, mSong.getSongLength());
    TestApp.clickOk(dialog);
    assertEquals(0, mSong.getSongLength());
  }

  @Test
  public void backOnTheMainScreenWithTheEditedSong() throws Exception {
    // x 10 lies on the leftmost key, middle C, which is appended as note 14.
    pressKey(10, 10);
    // The editor is destroyed before the main screen gets its result, as when the user leaves it.
    mController.pause().stop().destroy();
    // Even a cancelled result leaves the edits in the main screen's song.
    shadowOf(mMain).receiveResult(mEdit, Activity.RESULT_CANCELED, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(15, mMain.mSong.getSongLength());
    assertEquals(60, mMain.mSong.getTonePitch(14));
  }
}
