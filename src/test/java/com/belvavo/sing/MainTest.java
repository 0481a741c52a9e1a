/*
 * Checks the main screen with the system TextToSpeech voice: singing and stopping, MIDI playback,
 * the start flag, the new, open, save and export menus, and the file explorer that open uses. Each
 * test resets the app, records every MediaPlayer that Robolectric creates, and starts the main
 * activity before acting on it through clicks, menu ids and dialog buttons. MIDI output is checked
 * by parsing the written file with noteLengths, which recovers each note's length in ticks so it
 * can be compared with the Song.
 */
package com.belvavo.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, with the system voice (the default outside Chinese locales). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
  /**
   * Ids passed to clickMenuItem for the main screen's menu items.
   */
  private static final int MENU_NEW = 5;
  private static final int MENU_OPEN = 6;
  private static final int MENU_SAVE = 7;
  private static final int MENU_EXPORT_JPG = 9;
  private static final int MENU_EXPORT_MID = 11;
  private static final int MENU_ABOUT = 4;

  /**
   * Filled by the create listener, so a test can reach the player that a click made; the last
   * entry is the newest.
   */
  private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
  private MainActivity mMain;

  @Before
  public void setUp() {
    TestApp.reset();
    // Registered before the main activity starts, so that any player it creates is recorded.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    mMain = TestApp.startMain();
    TestApp.started(mMain);
  }

  private AlertDialog latestDialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The MIDI note lengths of a file that Song wrote: the delta before each note-off. */
  private static List<Integer> noteLengths(File midi) throws Exception {
    byte[] b = Files.readAllBytes(midi.toPath());
    assertEquals("MThd", new String(b, 0, 4, "US-ASCII"));
    List<Integer> lengths = new ArrayList<Integer>();
    // The 14-byte MThd chunk plus the 8-byte MTrk chunk header put the first delta of the first
    // track at 22. The parse assumes the file holds a single track.
    int pos = 22;
    // Kept across events for running status, where an event leaves out its status byte.
    int status = 0;
    while (pos < b.length) {
      int delta = 0;
      int c;
      // Variable-length delta: seven bits per byte, with the high bit set on every byte but the
      // last. For example, 0x81 0x70 gives (1 << 7) | 0x70 = 240.
      do {
        c = b[pos++] & 0xff;
        delta = (delta << 7) | (c & 0x7f);
      } while ((c & 0x80) != 0);
      // Data bytes have the high bit clear, so only a byte with it set starts a new status.
      if ((b[pos] & 0x80) != 0) {
        status = b[pos++] & 0xff;
      }
      if (status == 0xff) {
        // Meta event: a type byte, a one-byte length, then that many bytes. The end-of-track event
        // FF 2F 00 skips just 2.
        pos += 2 + b[pos + 1];
      } else if (status == 0xc0) {
        // A program change on channel 0 carries one data byte.
        pos += 1;
      } else {
        // Every other event is read as a note event with two data bytes. A velocity of zero marks
        // the note's end, and the delta before it is the note's length in ticks.
        if (b[pos + 1] == 0) {
          lengths.add(delta);
        }
        pos += 2;
      }
    }
    return lengths;
  }

  @Test
  public void singsWithTheSystemVoiceAndStops() {
    View play = mMain.findViewById(R.id.play_speak);
    View stop = mMain.findViewById(R.id.stop_speak);
    play.performClick();
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // getContent with true gives the text for the voice, and the assertion below requires it to be
    // exactly what was spoken.
    String content = mMain.mSong.getContent(true, new Params(mMain));
    // This prefix holds while the start flag is on the first note; the start-flag test sees it
    // change.
    assertTrue(content.startsWith("#P54L96W"));
    assertEquals(content, shadowOf(tts).getLastSpokenText());
    assertEquals(View.VISIBLE, stop.getVisibility());
    assertEquals(View.GONE, play.getVisibility());

    stop.performClick();
    // The shadow records that stop reached the TextToSpeech.
    assertTrue(shadowOf(tts).isStopped());
    assertEquals(View.VISIBLE, play.getVisibility());
    assertEquals(View.GONE, stop.getVisibility());
  }

  @Test
  public void playsMidiStopsAndPlaysAgainAfterCompletion() throws Exception {
    View play = mMain.findViewById(R.id.play_midi);
    View stop = mMain.findViewById(R.id.stop_midi);
    play.performClick();
    assertEquals(View.VISIBLE, stop.getVisibility());
    // The newest recorded player is the one this click created.
    MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
    assertTrue(player.isPlaying());
    List<Integer> expected = new ArrayList<Integer>();
    for (int i = 0; i < mMain.mSong.getSongLength(); i++) {
      expected.add(mMain.mSong.getToneLength(i));
    }
    // TMP_MID holds one note per song tone, in the same order and with the song's tick lengths.
    assertEquals(expected, noteLengths(new File(MainActivity.TMP_MID)));

    stop.performClick();
    assertFalse(player.isPlaying());
    assertEquals(View.VISIBLE, play.getVisibility());

    play.performClick();
    // Two seconds of looper time let the player finish; completion alone brings back play and
    // hides stop.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.VISIBLE, play.getVisibility());
    assertEquals(View.GONE, stop.getVisibility());

    // After completion, a new click creates a new player instead of reusing the old one.
    int created = mPlayers.size();
    play.performClick();
    assertEquals(created + 1, mPlayers.size());
    assertTrue(mPlayers.get(created).isPlaying());
    assertEquals(View.VISIBLE, stop.getVisibility());
  }

  @Test
  public void doubleTapPutsTheStartFlagOnANote() throws Exception {
    FullView full = mMain.findViewById(R.id.full_chart);
    // 20 px cells from x 20, under a 70 px header: the third note sits at x 60 to 80.
    for (int i = 0; i < 2; i++) {
      long now = SystemClock.uptimeMillis();
      // Two downs at the same point make the double tap, and x 65 falls inside the third note's
      // cell.
      full.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 65, 100, 0));
    }
    // Indices start at zero, so the third note is index 2.
    assertEquals(2, mMain.mSong.getStart());

    mMain.findViewById(R.id.play_midi).performClick();
    // Playback then starts from the flag: 14 notes minus the two before it leave 12 in the MIDI
    // file.
    assertEquals(12, noteLengths(new File(MainActivity.TMP_MID)).size());
    assertTrue(mMain.mSong.getContent(true, new Params(mMain)).startsWith("#P61L96W一"));
  }

  @Test
  public void newClearsTheSongAndAsksFirstWhenModified() {
    // The freshly started song is not modified, so new clears it without asking.
    shadowOf(mMain).clickMenuItem(MENU_NEW);
    assertEquals(0, mMain.mSong.getSongLength());

    mMain.mSong.load(MainActivity.TTS_DATA_DIR + "example.xys");
    mMain.findViewById(R.id.main_edit).performClick();
    Intent edit = shadowOf(mMain).getNextStartedActivityForResult().intent;
    // Returning OK from the melody editor and running the looper leave the song marked as
    // modified.
    shadowOf(mMain).receiveResult(edit, Activity.RESULT_OK, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    shadowOf(mMain).clickMenuItem(MENU_NEW);
    AlertDialog ask = latestDialog();
    assertEquals(mMain.getString(R.string.new_or_not), shadowOf(ask).getTitle());
    // The song stays intact until the question is answered.
    assertEquals(14, mMain.mSong.getSongLength());
    TestApp.clickOk(ask);
    assertEquals(0, mMain.mSong.getSongLength());
  }

  @Test
  public void opensSongsAndHandsOtherFilesToAViewer() throws Exception {
    for (String name : new String[] {"a.jpg", "b.mid", "c.wav", "d.txt"}) {
      // Empty files are enough here, because listing and choosing a viewer go by file name.
      new FileOutputStream(new File(MainActivity.FILE_PATH, name)).close();
    }
    shadowOf(mMain).clickMenuItem(MENU_OPEN);
    Intent open = shadowOf(mMain).getNextStartedActivityForResult().intent;
    ExDialog explorer = Robolectric.buildActivity(ExDialog.class, open).setup().get();
    // The title is the folder path without its trailing slash.
    assertEquals(MainActivity.FILE_PATH.replaceAll("/$", ""), explorer.getTitle());
    // The back entry comes first. d.txt is left out, while the jpg, mid and wav files and both
    // folders are listed.
    assertEquals(List.of("Back to ../", "a.jpg", "b.mid", "c.wav", "data", "tmp"), names(explorer));

    click(explorer, "data");
    assertEquals(List.of("Back to ../", "example.xys"), names(explorer));
    click(explorer, "example.xys");
    // Cleared first, so the 14 notes checked below can only come from the file just picked.
    mMain.mSong.clear();
    shadowOf(mMain).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
    assertEquals(14, mMain.mSong.getSongLength());

    String[][] viewers = {{"a.jpg", "image/*"}, {"b.mid", "audio/midi"}, {"c.wav", "audio/x-wav"}};
    // Picking a file that is not a song starts a VIEW intent with the same Uri and the type that
    // matches its extension.
    for (String[] viewer : viewers) {
      Intent result = new Intent().setData(Uri.fromFile(new File(MainActivity.FILE_PATH, viewer[0])));
      shadowOf(mMain).receiveResult(open, Activity.RESULT_OK, result);
      Intent view = shadowOf(mMain).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(viewer[1], view.getType());
      assertEquals(result.getData(), view.getData());
    }

    // Going up from the card's folder reaches the root, which has nothing above it.
    open.setData(Uri.parse("file:///sdcard/"));
    ExDialog card = Robolectric.buildActivity(ExDialog.class, open).setup().get();
    click(card, "Back to ../");
    // From the card's folder, going up reaches "/".
    assertEquals("/", card.getTitle());
    assertFalse(names(card).contains("Back to ../"));
  }

  private static List<String> names(ExDialog explorer) {
    // Asks the adapter for every row's view, so all entries are read, not only the ones on screen.
    List<String> names = new ArrayList<String>();
    ListView list = explorer.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
    }
    return names;
  }

  private static int position(ExDialog explorer, String name) {
    int pos = names(explorer).indexOf(name);
    // On failure the message names the missing entry.
    assertTrue(name, pos >= 0);
    return pos;
  }

  private static void click(ExDialog explorer, String name) {
    // A null view is passed; only the position identifies the clicked row.
    explorer.getListView().performItemClick(null, position(explorer, name), 0);
  }

  private static AlertDialog longPress(ExDialog explorer, String name) {
    ListView list = explorer.getListView();
    // Calls the long-click listener directly and returns the latest dialog even if no new one
    // appeared, which the back-entry check relies on.
    list.getOnItemLongClickListener().onItemLongClick(list, null, position(explorer, name), 0);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void showsFileDetailsRenamesAndDeletes() throws Exception {
    File song = new File(MainActivity.FILE_PATH, "song.xys");
    // 1500 zero bytes, shown as 1500 / 1000 = "1.50 K".
    Files.write(song.toPath(), new byte[1500]);
    new File(MainActivity.FILE_PATH, "other.xys").createNewFile();
    // The explorer is opened on FILE_PATH, with the title and xys extension extras set directly.
    Intent open = new Intent().setData(Uri.fromFile(new File(MainActivity.FILE_PATH)))
        .putExtra("explorer_title", "t").putExtra("explorer_ext", "xys");
    ExDialog explorer = Robolectric.buildActivity(ExDialog.class, open).setup().get();

    AlertDialog details = longPress(explorer, "song.xys");
    assertEquals("song.xys", ((TextView) details.findViewById(R.id.search_title)).getText().toString());
    assertEquals(song.getPath(), ((TextView) details.findViewById(R.id.search_desc)).getText().toString());
    assertEquals("Size: 1.50 K", ((TextView) details.findViewById(R.id.search_size)).getText().toString());
    assertTrue(((TextView) details.findViewById(R.id.search_date)).getText().toString()
        .matches("Modified: \\d{4}-\\d\\d-\\d\\d"));

    // The back entry stands for the folder above, which is neither renamed nor deleted from here.
    AlertDialog before = latestDialog();
    // No dialog opens for the back entry, so the latest dialog is still the same object.
    assertSame(before, longPress(explorer, "Back to ../"));

    // Each pair is the name typed and the toast expected. An empty name, a name already taken and
    // a path into a missing folder all fail before the real rename succeeds.
    String[][] renames = {{"", "Renaming failed"}, {"other.xys", "A file of that name exists"},
        {"none/new.xys", "Renaming failed"}, {"new.xys", "Renamed"}};
    for (String[] rename : renames) {
      // OK on the details dialog opens the rename dialog, and the file is looked up under whatever
      // name it has now.
      TestApp.clickOk(longPress(explorer, song.exists() ? "song.xys" : "new.xys"));
      AlertDialog dialog = latestDialog();
      ((EditText) dialog.findViewById(R.id.edit_name)).setText(rename[0]);
      TestApp.clickOk(dialog);
      assertEquals(rename[1], ShadowToast.getTextOfLatestToast());
    }
    assertFalse(song.exists());
    assertTrue(new File(MainActivity.FILE_PATH, "new.xys").exists());
    // The list is refreshed after the rename.
    assertTrue(names(explorer).contains("new.xys"));

    // A nested folder with a file in it checks that delete also removes a folder that has content.
    new File(MainActivity.TMP_PATH, "inner").mkdirs();
    new File(MainActivity.TMP_PATH, "inner/x.xys").createNewFile();
    // The details dialog's neutral button asks for deletion. Running the looper lets the question
    // dialog appear before OK confirms it.
    longPress(explorer, "tmp").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    TestApp.clickOk(latestDialog());
    assertFalse(new File(MainActivity.TMP_PATH).exists());
    assertFalse(names(explorer).contains("tmp"));
    assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void savesRefusingAnEmptyNameAndAskingBeforeOverwriting() throws Exception {
    shadowOf(mMain).clickMenuItem(MENU_SAVE);
    AlertDialog dialog = latestDialog();
    EditText name = dialog.findViewById(R.id.desc);
    // The name field is filled in beforehand.
    assertEquals("test.xys", name.getText().toString());
    name.setText("");
    // An empty name is refused with a toast.
    TestApp.clickOk(dialog);
    assertEquals(mMain.getString(R.string.main_save_failed), ShadowToast.getTextOfLatestToast());

    File file = new File(MainActivity.FILE_PATH, "test.xys");
    Files.write(file.toPath(), "old".getBytes());
    shadowOf(mMain).clickMenuItem(MENU_SAVE);
    // With test.xys already there, OK opens an overwrite question instead of writing.
    TestApp.clickOk(latestDialog());
    AlertDialog cover = latestDialog();
    assertEquals(mMain.getString(R.string.cover_or_not), shadowOf(cover).getTitle());
    // The file still holds the old bytes until the overwrite is confirmed.
    assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    TestApp.clickOk(cover);

    // Loading the saved file back must give the same title and, for every note, the same pitch,
    // length and word.
    Song saved = new Song();
    saved.load(file.getPath());
    assertEquals(mMain.mSong.mTitle, saved.mTitle);
    assertEquals(mMain.mSong.getSongLength(), saved.getSongLength());
    for (int i = 0; i < saved.getSongLength(); i++) {
      assertEquals(mMain.mSong.getTonePitch(i), saved.getTonePitch(i));
      assertEquals(mMain.mSong.getToneLength(i), saved.getToneLength(i));
      assertEquals(mMain.mSong.getToneWord(i), saved.getToneWord(i));
    }
  }

  @Test
  public void exportsJpgAndMidiAndShowsAbout() throws Exception {
    // A Latin title narrower than the view is centred, not pushed past the left edge.
    mMain.mSong.mTitle = "Twinkle Little Star";
    // Drawing lays out the views, so the export has a real width to work from.
    TestApp.drawScreen(mMain);
    shadowOf(mMain).clickMenuItem(MENU_EXPORT_JPG);
    EditText name = latestDialog().findViewById(R.id.desc);
    assertEquals("test.jpg", name.getText().toString());
    TestApp.clickOk(latestDialog());
    Bitmap jpg = BitmapFactory.decodeFile(MainActivity.FILE_PATH + "test.jpg");
    assertNotNull(jpg);
    FullView full = mMain.findViewById(R.id.full_chart);
    // The picture is 20 px wider than the chart view.
    assertEquals(full.getWidth() + 20, jpg.getWidth());
    int left = jpg.getWidth();
    int right = 0;
    // Rows 10 to 39 are scanned for dark pixels; the outermost ones give the left and right ends
    // of the title.
    for (int y = 10; y < 40; y++) {
      for (int x = 0; x < jpg.getWidth(); x++) {
        if (Color.red(jpg.getPixel(x, y)) < 128) {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
      }
    }
    // Centred here means a left margin beyond 20 px and the two margins differing by less than 10
    // px.
    assertTrue(left + " " + right, left > 20 && Math.abs(left - (jpg.getWidth() - 1 - right)) < 10);

    shadowOf(mMain).clickMenuItem(MENU_EXPORT_MID);
    TestApp.clickOk(latestDialog());
    List<Integer> lengths = noteLengths(new File(MainActivity.FILE_PATH, "test.mid"));
    assertEquals(14, lengths.size());
    // The seventh note lasts 240 ticks, twice the 120 of a quarter note.
    assertEquals(Integer.valueOf(240), lengths.get(6));

    shadowOf(mMain).clickMenuItem(MENU_ABOUT);
    assertEquals(mMain.getString(R.string.main_about), shadowOf(latestDialog()).getTitle());
    assertTrue(latestDialog().isShowing());
  }
}
