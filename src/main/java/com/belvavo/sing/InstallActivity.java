/*
 * Unpacks bundled data into a directory chosen from the intent. onCreate takes the directory, a
 * marker file name and a force flag from the extras; without extras it uses the TTS data
 * directory, data1 and true. checkData either starts doInstall or posts MESSAGE_INSTALL_NONE.
 * doInstall runs createData on an InstallThread and shows a progress dialog. The worker posts its
 * outcome to mHandler, which dismisses the dialog, sets the result and finishes, calling
 * setFirstTime on Params only on success.
 */
package com.belvavo.sing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the bundled data zip into a data directory on a worker thread. Finishes with RESULT_OK
 * after installing, or with RESULT_CANCELED when nothing needed installing or unpacking failed.
 */
public class InstallActivity extends Activity {

  private static final String TAG = "InstallActivity";
  private static boolean mDebug = false;

  private Params mParams;

  private ProgressDialog mProgressDlg = null;

  private static final int MESSAGE_INSTALL_COMPLETE = 1;
  private static final int MESSAGE_INSTALL_NONE = 2;

  private String mDstDir = null;

  private String mTitle = "";
  private String mContent = "";
  
  /**
   * Created on the main thread, so handleMessage runs there and can dismiss the dialog and finish
   * the activity.
   */
  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

        Intent intent = new Intent();
        switch (msg.what) {
        case MESSAGE_INSTALL_COMPLETE:
          mParams.setFirstTime();
          
          // doInstall shows the dialog before the posted message can be handled, but the null
          // check also covers the checkData path, where no dialog was shown.
          if (mProgressDlg != null) {
              mProgressDlg.dismiss();
              mProgressDlg = null;
          }
          
          setResult(RESULT_OK, intent);
          if (mDebug) Log.d(TAG, "now install ok");
          finish();
          break;
        case MESSAGE_INSTALL_NONE:
          if (mProgressDlg != null) {
              mProgressDlg.dismiss();
              mProgressDlg = null;
          }
          setResult(RESULT_CANCELED, intent);
          if (mDebug) Log.d(TAG, "with install, return");
          finish();
          break;
        
        }

    }

  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
 
    mParams = new Params(this);

    Intent intent = getIntent();
    String fname = null;
    boolean force = true;
    
    mDstDir = MainActivity.getTtsDataDir();
    fname = "data1";
    
    Bundle extras = intent.getExtras();
    // When extras are present, missing keys give a null directory or file name and force false; a
    // null dir or fname makes checkData skip installing.
    if (extras != null) {
      mDstDir = extras.getString("dir");
      fname = extras.getString("fname");
      force = extras.getBoolean("force");
    }

    if (mDebug) Log.d(TAG, "onCreate(), with " + mDstDir + ", " + fname);
    
    checkData(mDstDir, fname, force);
  }

  

  /**
   * check whether data exists
   * @param dir data root dir
   * @param fname file name to check
   * @param force force to install anyway
   */
  private void checkData(String dir, String fname, boolean force) {
    if ((dir!=null) && (fname!=null)) {
      String path = dir + File.separatorChar + fname;
      File file = new File(path);
      // Installs when the marker file is absent or force is set; otherwise nothing is installed.
      if (!file.exists() || force) {
        doInstall();
        return;
      }
    }
    // Posting the message rather than finishing here delays finish() until onCreate has returned.
    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_INSTALL_NONE));
  }

  /**
   * create data, with unzip it from the raw data resource
   * @param dir root dir for data
   */
  private boolean createData(String dir) {
      if (mDebug) Log.d(TAG, "createData to " + dir);
    byte[] buf = new byte[16384];
    
    try {
      Resources res = getResources();
      
      AssetFileDescriptor fd = res.openRawResourceFd(R.raw.data);
      InputStream stream = fd.createInputStream();
            
      ZipInputStream zis = new ZipInputStream(stream); 
      
      ZipEntry entry = zis.getNextEntry();
      
      File rootDir = new File(dir);
      if (!rootDir.exists()) {
          rootDir.mkdir();
      }
      while(entry != null) {           
        if (!entry.isDirectory()) {
          String name = entry.getName();
          
          File newfile = new File(dir + name);
          // The canonical path resolves any . or .. in the entry name before it is split at the
          // last / into a directory and a file name.
          String path = newfile.getCanonicalPath();
          name = path.substring(path.lastIndexOf("/") + 1);
          
          path = path.substring(0, path.lastIndexOf("/"));
          
          if (mDebug) Log.d(TAG, "now unzip " + path + " " + name);
          
          new File(path).mkdirs();
          
          File outputFile = new File(path, name);
          outputFile.createNewFile();
          
          FileOutputStream out = new FileOutputStream(outputFile);
          int numread;
          // Copies the current entry until read reports no more data; the next getNextEntry then
          // moves to the following entry.
          while(true) {
              numread = zis.read(buf);
              if (numread <= 0) {
                  break;
              } else {
                  out.write(buf, 0, numread);
              }              
          }   
          out.close();
          
        } else {
             new File(dir + entry.getName()).mkdir();
        }
  
        entry = zis.getNextEntry();
      }
      zis.close();
      fd.close();
      
    } catch (IOException e) {
      // An I/O error stops extraction partway, and the worker reports that nothing was installed.
      e.printStackTrace();
      return false;
    }
    return true;
  }

  private void doInstall() {
    // The null check stops a second call from starting another worker while the dialog is showing.
    if (mProgressDlg == null) {
        Thread thread = new InstallThread();
        thread.start();

        mProgressDlg = ProgressDialog.show(this, getString(R.string.progress_title), getString(R.string.progress_install), true);
    }
  }
  
  public class InstallThread extends Thread {
    @Override
    public void run() {
        boolean done = createData(mDstDir + File.separatorChar);

        mHandler.sendMessage(mHandler.obtainMessage(done ? MESSAGE_INSTALL_COMPLETE : MESSAGE_INSTALL_NONE));
    }
  }
  
}
