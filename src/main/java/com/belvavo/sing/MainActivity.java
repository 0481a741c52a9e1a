/*
 * Drives the main screen of a singing app: a song held in the inherited mSong is drawn in a
 * FullView and can be sung through a Speaker or played as MIDI, with each play button swapping
 * places with its stop button while that sound runs. Menu actions open, save and export the song
 * under FILE_PATH, going through a file-name dialog and an overwrite confirmation. Child
 * activities for editing, settings, data installation and recording report back through
 * onActivityResult, which reloads the song, rebuilds the speaker or starts background work. Worker
 * threads post completion codes to mHandler, which dismisses the shared progress dialog and
 * redraws on the UI thread. Temporary files under TMP_PATH pass the song between this screen, the
 * editor and the recorder, and onDestroy deletes them.
 */
package com.belvavo.sing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvavo.voice.Recorder;
import com.belvavo.voice.Speaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;

public class MainActivity extends BaseActivity {
  private static final String TAG = "MainActivity";
  private static final boolean mDebug = false;

  private static final int ADS_NONE = 0;
  private static final int ADS_YOUMI = 1;
  private static final int ADS_ADMOB = 2;
  private static final int ADS_WOOBOO = 3;
  /**
   * Read only in onCreate: ADS_WOOBOO selects the main_wooboo layout, and any other value selects
   * main.
   */
  private static int mAdsType = ADS_WOOBOO;

  private final static int REQUEST_OPEN = 1;
  private final static int REQUEST_EDIT = 2;
  private final static int REQUEST_SETTING = 3;
  private final static int REQUEST_INSTALL = 4;
  private final static int REQUEST_RECORD = 5;

  /**
   * One of these is kept in mType from saveFile until doSave runs, and it picks both the proposed
   * extension and the writer.
   */
  private final static int SAVE_XYS = 0;
  private final static int SAVE_WAV = 1;
  private final static int SAVE_MID = 2;
  private final static int SAVE_JPG = 3;

  public int mIdx = 0;

  private static final String DEFAULT_FILE_NAME = "test.xys";

  /**
   * FILE_PATH holds saved files and is where the open browser starts. onCreate creates it with
   * mkdir, which makes a single level, so it must exist before its child TMP_PATH is made.
   */
  public static final String FILE_PATH = "/sdcard/xysong/";
  public static final String TTS_DATA_DIR = "/sdcard/xysong/data/";
  public static final String TMP_PATH = "/sdcard/xysong/tmp/";
  /**
   * The song passes through this file to the editor and back. showMelody writes it,
   * MESSAGE_REFRESH reloads it, and AnalyzeThread deletes it before recognition and loads it
   * afterwards.
   */
  public static final String TMP_XYS = TMP_PATH + ".tmp.xys";
  public static final String TMP_MID = TMP_PATH + ".tmp.mid";
  public static final String TMP_RECORD = TMP_PATH + ".record.wav";

  /**
   * Bare file name of the current song, without its directory; saveFile proposes names from it.
   */
  private String mFileName = DEFAULT_FILE_NAME;
  /**
   * Non-null while a worker thread runs. saveWAV and doAnalyze start nothing while it is set, and
   * each completion message clears it.
   */
  private ProgressDialog mProgressDlg = null;

  private FullView mFullView;
  private PianoView mPianoView;
  private SeekView mSeekView;
  private Button mPlayBtn;
  private Button mStopPlayBtn;
  private Button mMidiBtn;
  private Button mStopMidiBtn;
  private Speaker mSpeaker;
  private Params mParams;
  private Recorder mRec;

  private EditText mEditName;
  private int mType = SAVE_XYS;
  private String path = null;
  /**
   * The name typed into the save dialog, kept here so doSave can still reach it when the overwrite
   * confirmation calls it later.
   */
  private String mSaveFile = null;
  /**
   * Set when an edit returns or an analysis completes. Cleared on load, on New and on an xys save.
   * Menu New asks for confirmation only while it is true.
   */
  private boolean mModified = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The listener uses the MIDI buttons, which are assigned further down in onCreate. That order
    // still works because the callback can only fire after playMidi has been pressed.
    if(mSong != null) {
      mSong.setCompleteListener(new Song.OnPlayCompletedListener() {

        @Override
        public void onPlayCompleted() {
          mStopMidiBtn.setVisibility(View.GONE);
          mMidiBtn.setVisibility(View.VISIBLE);
        }
      });
    }
    if (mAdsType == ADS_WOOBOO) {
      setContentView(R.layout.main_wooboo);
    } else {
      setContentView(R.layout.main);
    }

    mParams = new Params(MainActivity.this);

    mFullView = (FullView)findViewById(R.id.full_chart);
    mFullView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });

    // Forces the chart to a fixed height of 800 pixels, whatever the layout file declares.
    ViewGroup.LayoutParams param = mFullView.getLayoutParams();
    param.height = 800;
    mFullView.setLayoutParams(param);

    // Loads the bundled example from the data directory. MESSAGE_INSTALL_COMPLETE loads it again
    // once the installer reports success.
    loadExample();

    mSpeaker = createSpeaker();

    Button editBtn = (Button) findViewById(R.id.main_edit);
    editBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (hasSdcard()) {
          showMelody();
        }
      }
    });

    Button settingBtn = (Button) findViewById(R.id.main_setting);
    settingBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (hasSdcard()) {
          doSetting();
        }
      }
    });

    Button recordBtn = (Button) findViewById(R.id.main_record);
    // The record button is hidden, but it keeps its listener, so making it visible again is enough
    // to re-enable recording.
    recordBtn.setVisibility(View.GONE);
    recordBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (hasSdcard()) {
          doRecord();
        }
      }
    });

    // Runs on every onCreate, so InstallActivity is started each time this screen is created.
    checkData();

    mPlayBtn = (Button) findViewById(R.id.play_speak);
    mPlayBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Speech and MIDI are both stopped before speaking, so only one source plays at a time,
        // and the MIDI buttons are reset to match.
        mSpeaker.stop();
        mSong.stop();
        String content = mSong.getContent(true, mParams);
        mSpeaker.speak(content);
        mStopPlayBtn.setVisibility(View.VISIBLE);
        mPlayBtn.setVisibility(View.GONE);
        mStopMidiBtn.setVisibility(View.GONE);
        mMidiBtn.setVisibility(View.VISIBLE);
      }
    });

    mMidiBtn = (Button) findViewById(R.id.play_midi);
    mMidiBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Stops any speech and any earlier MIDI before starting playback.
        mSpeaker.stop();
        mSong.stop();
        mSong.playSong(MainActivity.this);
        mStopMidiBtn.setVisibility(View.VISIBLE);
        mMidiBtn.setVisibility(View.GONE);
      }
    });

    mStopPlayBtn = (Button) findViewById(R.id.stop_speak);
    mStopPlayBtn.setVisibility(View.GONE);
    mStopPlayBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mSpeaker.stop();
        mStopPlayBtn.setVisibility(View.GONE);
        mPlayBtn.setVisibility(View.VISIBLE);
      }
    });

    mStopMidiBtn = (Button) findViewById(R.id.stop_midi);
    mStopMidiBtn.setVisibility(View.GONE);
    mStopMidiBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mSong.stop();
        mStopMidiBtn.setVisibility(View.GONE);
        mMidiBtn.setVisibility(View.VISIBLE);
      }
    });

    File dir = new File(FILE_PATH);
    if (!dir.exists()) {
      dir.mkdir();
    }

    File tmp = new File(TMP_PATH);
    if (!tmp.exists()) {
      tmp.mkdir();
    }
    // The recorder is given the temporary recording path and the save directory.
    mRec = new Recorder(TMP_RECORD, FILE_PATH);
  }

  /**
   * A speaker set up from Params, with the data path and the listener that swaps the play buttons
   * back when singing ends; onCreate and the return from settings both build it here.
   */
  private Speaker createSpeaker() {
    // The own-TTS choice goes into the constructor, so a change to it takes effect only when a new
    // Speaker is built, as the return from settings does.
    Speaker speaker = new Speaker(MainActivity.this, mParams.useOwnTts());
    speaker.setRate(mParams.getRateValue());
    speaker.setSpeaker(mParams.getSpeaker());
    speaker.setSpeakCompletedListener(new Speaker.OnSpeakCompletedListener() {
      @Override
      public void onSpeakCompleted() {
        mStopPlayBtn.setVisibility(View.GONE);
        mPlayBtn.setVisibility(View.VISIBLE);
      }
    });
    speaker.setDataPath(TTS_DATA_DIR);
    return speaker;
  }

  /**
   * Returns true only when external storage reports MEDIA_MOUNTED. Any other state shows a toast
   * and returns false.
   */
  private boolean hasSdcard() {
    if (!Environment.getExternalStorageState().equals(
        android.os.Environment.MEDIA_MOUNTED)) {
      Toast.makeText(this, getString(R.string.main_without_sdcard),
          Toast.LENGTH_LONG).show();
      return false;
    } else {
      return true;
    }
  }

  private void loadExample() {
    String example = TTS_DATA_DIR + File.separatorChar + "example.xys";
    mSong.load(example);
  }

  /**
   * Starts the installer for the TTS data; installation is forced on first start.
   */
  private void checkData() {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("dir", TTS_DATA_DIR);
    bundle.putString("fname", "data1");

    // The first-time flag is cleared right after it is read, so force is true only on the first
    // launch that reaches this point.
    if (mParams.getFirstTime()) {
      bundle.putBoolean("force", true);
      mParams.setFirstTime();
    } else {
      bundle.putBoolean("force", false);
    }
    intent.putExtras(bundle);
    intent.setClass(MainActivity.this, InstallActivity.class);
    startActivityForResult(intent, REQUEST_INSTALL);
  }

  @Override
  protected void onPause() {
    // Both sound sources are stopped so that nothing keeps playing while the screen is in the
    // background.
    mSong.stop();
    mSpeaker.stop();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Removes the three temporary files that showMelody, the MIDI writer and the recorder leave
    // behind, then stops and releases the audio objects.
    File tmpXys = new File(TMP_XYS);
    if (tmpXys.exists()) {
      tmpXys.delete();
    }
    File tmpMid = new File(TMP_MID);
    if (tmpMid.exists()) {
      tmpMid.delete();
    }
    File tmpRecord = new File(TMP_RECORD);
    if (tmpRecord.exists()) {
      tmpRecord.delete();
    }
    mSong.stop();
    mSpeaker.stop();
    mSpeaker = null;
    if (mRec != null) {
      mRec.release();
    }
    System.gc();
    super.onDestroy();
  }

  private static final int MENU_NEW = 5;
  private static final int MENU_OPEN = 6;
  private static final int MENU_SAVE = 7;
  private static final int MENU_EXPORT = 8;
  private static final int MENU_EXPORT_JPG = 9;
  private static final int MENU_EXPORT_WAV = 10;
  private static final int MENU_EXPORT_MID = 11;
  private static final int MENU_SETTING = 2;
  private static final int MENU_HELP = 3;
  private static final int MENU_ABOUT = 4;
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // This method runs each time the menu is shown, so the items are cleared first; adding them
    // again without clearing would duplicate them.
    menu.clear();
    menu.add(0, MENU_NEW, 0, getString(R.string.main_new)).setIcon(
        R.drawable.main_menu_new);
    menu.add(0, MENU_OPEN, 0, getString(R.string.main_open)).setIcon(
        R.drawable.main_menu_open);
    menu.add(0, MENU_SAVE, 0, getString(R.string.main_save)).setIcon(
        R.drawable.main_menu_save);
    SubMenu subMenu = menu.addSubMenu(0, MENU_EXPORT, 0,
        getString(R.string.main_export)).setIcon(R.drawable.main_menu_export);
    subMenu.add(0, MENU_EXPORT_JPG, 0, getString(R.string.main_export_jpg));
    subMenu.add(0, MENU_EXPORT_WAV, 0, getString(R.string.main_export_wav));
    subMenu.add(0, MENU_EXPORT_MID, 0, getString(R.string.main_export_mid));
    menu.add(0, MENU_HELP, 0, getString(R.string.main_help)).setIcon(
        R.drawable.main_menu_help);
    menu.add(0, MENU_ABOUT, 0, getString(R.string.main_about)).setIcon(
        R.drawable.main_menu_about);
    return (super.onPrepareOptionsMenu(menu));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      case MENU_SETTING:
        doSetting();
        break;
      case MENU_NEW:
        if (hasSdcard()) {
          // Starting a new song discards unsaved changes only after the user confirms; an
          // unmodified song is cleared straight away.
          if (mModified) {
            confirmNew();
          } else {
            doNew();
          }
        }
        break;
      case MENU_OPEN:
        doOpen();
        break;
      case MENU_SAVE:
        if (hasSdcard()) {
          saveFile(SAVE_XYS);
        }
        break;
      case MENU_EXPORT_JPG:
        saveFile(SAVE_JPG);
        break;
      case MENU_EXPORT_WAV:
        saveFile(SAVE_WAV);
        break;
      case MENU_EXPORT_MID:
        saveFile(SAVE_MID);
        break;
      case MENU_HELP:
        doHelp();
        break;
      case MENU_ABOUT:
        showAboutDlg();
        break;
      default:
        break;
    }
    return false;
  }

  private void doSetting() {
    Intent intent = new Intent();
    intent.setClass(this, SettingActivity.class);
    startActivityForResult(intent, REQUEST_SETTING);
  }

  /**
   * The editor works on a copy in TMP_XYS and receives the song's start index. On return,
   * onActivityResult schedules a reload of that same file.
   */
  private void showMelody() {
    // Save song to temp file.
    mSong.save(TMP_XYS);

    Intent intent = new Intent();
    intent.setClass(this, MelodyActivity.class);
    int index = mSong.getStart();
    intent.putExtra("index", index);
    startActivityForResult(intent, REQUEST_EDIT);
  }

  /**
   * Returns the lowercased text after the last dot. For example, "/a/b.XYS" gives "xys". With no
   * dot, lastIndexOf gives -1 and the whole string comes back lowercased.
   */
  private String getExt(String str) {
    int dot = str.lastIndexOf(".");
    String ext = str.substring(dot + 1, str.length()).toLowerCase();
    return ext;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_OPEN) {
      Uri uri = data.getData();
      if (uri != null) {
        String path = uri.toString();
        if (path.toLowerCase().startsWith("file://")) {
          path = (new File(URI.create(path)).getAbsolutePath());
          String ext = getExt(path);
          if (ext.equals("xys")) {
            mSong.load(path);
            // Keeps the part after the last slash, so "/sdcard/xysong/a.xys" becomes "a.xys".
            mFileName = path.substring(path.lastIndexOf("/") + 1);
            mFullView.drawFull();
            mModified = false;
          } else if (ext.equals("jpg") || ext.equals("jpeg")) {
            Intent intent = new Intent();
            intent.setDataAndType(uri, "image/*");
            intent.setAction(android.content.Intent.ACTION_VIEW);
            startActivity(intent);
          } else if (ext.equals("midi") || ext.equals("mid")) {
            Intent intent = new Intent();
            intent.setDataAndType(uri, "audio/midi");
            intent.setAction(android.content.Intent.ACTION_VIEW);
            startActivity(intent);
          } else if (ext.equals("wav") || ext.equals("wave")) {
            Intent intent = new Intent();
            intent.setDataAndType(uri, "audio/x-wav");
            intent.setAction(android.content.Intent.ACTION_VIEW);
            startActivity(intent);
          }
        }
      }
    }
    // Handled whatever the result code. The reload of TMP_XYS is posted with a 500 ms delay, and
    // the song is marked modified even if the editor was cancelled.
    if (requestCode == REQUEST_EDIT) {
      Message message = new Message();
      message.what = MESSAGE_REFRESH;
      mHandler.sendMessageDelayed(message, MESSAGE_REFRESH_DELAY);
      mModified = true;
    } else if (requestCode == REQUEST_INSTALL) {
      if (resultCode == Activity.RESULT_OK) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_INSTALL_COMPLETE));
      }
    } else if (requestCode == REQUEST_SETTING) {
      // The old speaker is dropped and a new one is built, so the changed rate, voice and TTS
      // choice all apply.
      mSpeaker = null;
      System.gc();
      mSpeaker = createSpeaker();
    } else if (requestCode == REQUEST_RECORD) {
      // Analysis starts whatever result the record dialog returned.
      doAnalyze();
    }
  }

  private void doHelp() {
    Intent intent = new Intent();
    intent.setClass(this, HelpActivity.class);
    startActivity(intent);
  }

  private void showAboutDlg() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle(R.string.main_about);

    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.about_dlg,
        null);
    dialog.setView(layout);

    dialog.setNegativeButton(android.R.string.cancel, null);
    dialog.show();
  }

  /**
   * The type is kept in mType because doSave runs later from a dialog callback.
   */
  private void saveFile(int type) {
    mType = type;

    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.save_dlg,
        null);

    dialog.setTitle(R.string.main_dlg_filename);
    dialog.setView(layout);

    mEditName = (EditText) layout.findViewById(R.id.desc);
    final String file;
    // Strips the current extension and adds the one for the requested type. For example,
    // "song.xys" with SAVE_MID proposes "song.mid", and a name with no dot is kept whole.
    int index = mFileName.lastIndexOf(".");

    if (index != -1) {
      file = mFileName.substring(0, mFileName.lastIndexOf("."));
    } else {
      file = mFileName;
    }

    if (type == SAVE_XYS) {
      mEditName.setText(file + ".xys");
    } else if (type == SAVE_JPG) {
      mEditName.setText(file + ".jpg");
    } else if (type == SAVE_MID) {
      mEditName.setText(file + ".mid");
    } else if (type == SAVE_WAV) {
      mEditName.setText(file + ".wav");
    }

    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String name = mEditName.getText().toString();
        // An empty name only shows a failure toast. Otherwise, a name that already exists under
        // FILE_PATH goes through confirmCover before doSave.
        if (name == null || name.equals("")) {
          Toast.makeText(MainActivity.this,
              getString(R.string.main_save_failed), Toast.LENGTH_LONG).show();
        } else {
          mSaveFile = name;
          String path = FILE_PATH + name;
          File saveFile = new File(path);
          if (saveFile.exists()) {
            confirmCover();
          } else {
            doSave();
          }
        }
      }
    });
    dialog.setNegativeButton(android.R.string.cancel, null);
    dialog.show();
  }

  private void saveJPG(String filename) {
    Bitmap source = mFullView.getBitmap();
    // getBitmap may return null, and then no file is written.
    if (source == null) {
      Toast.makeText(this, getString(R.string.main_jpg_failed),
          Toast.LENGTH_LONG).show();
      return;
    }
    OutputStream os;
    try {
      File tmp = new File(filename);
      os = new FileOutputStream(tmp);
      // Writes the chart as a JPEG at quality 75.
      source.compress(Bitmap.CompressFormat.JPEG, 75, os);
      if (os != null) {
        os.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this, getString(R.string.main_jpg_failed),
          Toast.LENGTH_LONG).show();
    }
  }

  private void saveWAV(String filename) {
    // Starts the worker thread and then shows an indeterminate dialog. mHandler handles messages
    // on this same UI thread, so the completion message cannot be handled before mProgressDlg has
    // been assigned here.
    if (mProgressDlg == null) {
      Thread thread = new SaveWavThread(filename);
      thread.start();
      mProgressDlg = ProgressDialog.show(this, getString(R.string.progress_title),
          getString(R.string.progress_save), true);
    }
  }

  public static String getTtsDataDir() {
    return TTS_DATA_DIR;
  }

  /**
   * Empties the song and redraws it, resetting the name to test.xys and clearing the modified
   * flag.
   */
  private void doNew() {
    mSong.clear();
    mFullView.drawFull();
    mFileName = DEFAULT_FILE_NAME;
    mModified = false;
  }

  private void confirmNew() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.new_or_not);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        doNew();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  private void doOpen() {
    if (hasSdcard()) {
      Intent intent = new Intent();
      intent.putExtra("explorer_title", getString(R.string.main_dlg_read_from_dir));
      intent.putExtra("explorer_ext", "xys,jpg,jpeg,wav,wave,mid,midi");
      intent.setDataAndType(Uri.fromFile(new File(FILE_PATH)), "*/*");
      intent.setClass(this, ExDialog.class);
      startActivityForResult(intent, REQUEST_OPEN);
    }
  }

  /**
   * Writes to FILE_PATH plus the chosen name, using the writer for mType. Only an xys save adopts
   * the name and clears mModified; exports leave both as they were.
   */
  private void doSave() {
    if (mSaveFile != null) {
      String path = FILE_PATH + mSaveFile;
      if (mType == SAVE_XYS) {
        mSong.save(path);
        mFileName = mSaveFile;
        mModified = false;
      } else if (mType == SAVE_MID) {
        mSong.saveMid(path);
      } else if (mType == SAVE_JPG) {
        saveJPG(path);
      } else if (mType == SAVE_WAV) {
        saveWAV(path);
      }
    }
  }

  private void confirmCover() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.cover_or_not);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        doSave();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * The dialog records into TMP_RECORD. The false "word" flag goes with the request, and the
   * result starts doAnalyze.
   */
  private void doRecord() {
    Bundle bundle = new Bundle();
    bundle.putString("path", TMP_RECORD);
    bundle.putBoolean("word", false);
    Intent intent = new Intent(this, RecordDialog.class);
    intent.putExtras(bundle);
    startActivityForResult(intent, REQUEST_RECORD);
    
  }

  private void doAnalyze() {
    // At most one background job runs at a time, because the progress dialog doubles as the busy
    // flag.
    if (mProgressDlg == null) {
      Thread thread = new AnalyzeThread();
      thread.start();
      mProgressDlg = ProgressDialog.show(this, getString(R.string.progress_title),
          getString(R.string.progress_content), true);
    }
  }

  private static final int MESSAGE_REFRESH = 1;
  private static final int MESSAGE_INSTALL_COMPLETE = 2;
  private static final int MESSAGE_SAVE_WAV_COMPLETE = 3;
  private static final int MESSAGE_ANALYZE_COMPLETE = 4;
  /**
   * Delay in milliseconds before the edited copy is reloaded after the editor returns.
   */
  private static final int MESSAGE_REFRESH_DELAY = 500;

  /**
   * Created during field initialisation on the UI thread, so worker threads post here to reach
   * views and the progress dialog.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_REFRESH:
          mSong.load(TMP_XYS);
          mFullView.drawFull();
          break;
        case MESSAGE_INSTALL_COMPLETE:
          if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
          }
          // After data installation, help is shown and the example is loaded again now that the
          // data directory is populated.
          doHelp();
          loadExample();
          break;
        case MESSAGE_SAVE_WAV_COMPLETE:
          if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
          }
          break;
        case MESSAGE_ANALYZE_COMPLETE:
          if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
          }
          // AnalyzeThread has already reloaded the song, so only a redraw is needed here, and the
          // recognised song counts as an unsaved change.
          mFullView.drawFull();
          mModified = true;
          break;
      }
    }
  };

  /**
   * Renders the sung content of the song to a WAV file off the UI thread. Inside it, mFileName
   * means this thread's own target path, not the activity's song name.
   */
  public class SaveWavThread extends Thread {
    String mFileName;

    public SaveWavThread(String filename) {
      mFileName = filename;
    }

    @Override
    public void run() {
      String content = mSong.getContent(true, mParams);
      mSpeaker.save(mFileName, content);
      mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SAVE_WAV_COMPLETE));
    }
  }

  /**
   * Deletes any earlier TMP_XYS, runs pitch recognition on the recording, and then loads TMP_XYS
   * into the song from this worker thread. Redrawing is left to the handler on the UI thread.
   */
  public class AnalyzeThread extends Thread {
    @Override
    public void run() {
      File tmpFile = new File(TMP_XYS);
      if (tmpFile.exists()) {
        tmpFile.delete();
      }
      mRec.rcgPitch(TMP_RECORD);
      mSong.load(TMP_XYS);
      mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ANALYZE_COMPLETE));
    }
  }
}
