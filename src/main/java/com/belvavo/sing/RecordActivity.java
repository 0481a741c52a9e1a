/*
 * Records a sung phrase and shows its analyzed pitch chart. The button opens RecordDialog to
 * record into TMP_RECORD; when that dialog returns, a background thread runs pitch recognition,
 * loads TMP_XYS into mSong and posts a message to the main-thread handler, which closes the
 * progress dialog and redraws the full chart. mProgressDlg also serves as the flag that an
 * analysis is running.
 */
package com.belvavo.sing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvavo.voice.Recorder;

import java.io.File;

public class RecordActivity extends BaseActivity {
    private static final String TAG = "XYSing.RecordActivity";
    private boolean mDebug = false;
    private static final int REQUEST_RECORD = 1;
    private static final int MESSAGE_ANALYZE_COMPLETE = 1;

    private Button mRecordBtn;
    private FullView mFullView;
    private ProgressDialog mProgressDlg = null;
    private Recorder mRec;

    /**
     * Created on the main thread, so handleMessage runs there and may touch views; AnalyzeThread
     * reaches the UI only through this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {  
            switch (msg.what) {
            case MESSAGE_ANALYZE_COMPLETE:
                if (mProgressDlg != null) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                }
                mFullView.drawFull();
                break;
            default:
                break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record);

        mRecordBtn = (Button)findViewById(R.id.record_btn);
        mRecordBtn.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   doRecord();
               }
           });

        mFullView = (FullView)findViewById(R.id.full_chart);
        ViewGroup.LayoutParams param = mFullView.getLayoutParams();
        // A fixed height in pixels, applied through the view's existing layout params so its other
        // layout settings stay as inflated.
        param.height = 800;
        mFullView.setLayoutParams(param);

        mRec = new Recorder(MainActivity.TMP_RECORD, MainActivity.FILE_PATH);
    }
    
    @Override
    protected void onDestroy() {
        // The progress dialog goes with the screen; a late completion then finds it gone.
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        if (mRec != null) {
            mRec.release();
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Back ends the screen with RESULT_OK and an empty Intent, so the caller gets the success code
     * but no data.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finishWithResult();
            break;
        default:
            bRet = super.onKeyDown(keyCode, event);
            break;
        }
        return bRet;
    }

    /**
     * Only one analysis runs at a time: while the dialog is non-null a second request is ignored.
     * Starting the thread before showing the dialog works because the completion message is
     * handled on the main thread only after this method returns, when mProgressDlg is already set.
     */
    private void doAnalyze() {
        if (mProgressDlg == null) {
            Thread t = new AnalyzeThread();
            t.start();
            mProgressDlg = ProgressDialog.show(
                               this,
                               getString(R.string.progress_title),
                               getString(R.string.progress_content),
                               true);
        }
    }

    private void doRecord() {
        Bundle bundle = new Bundle();
        bundle.putString("path", MainActivity.TMP_RECORD);
        bundle.putBoolean("word", false);
        Intent it = new Intent(this, RecordDialog.class);
        it.putExtras(bundle);
        startActivityForResult(it, REQUEST_RECORD);
    }

    /**
     * Analysis starts whenever the record request returns, whatever resultCode says, including a
     * cancelled result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_RECORD:
            doAnalyze();
            break;
        default:
            break;
        }
    }

    public class AnalyzeThread extends Thread {
        public void run() {
            // Removing the previous TMP_XYS first keeps a file from an earlier run from being
            // loaded as this recording's result.
            File f = new File(MainActivity.TMP_XYS);
            if (f.exists()) {
                f.delete();
            }
            mRec.rcgPitch(MainActivity.TMP_RECORD);
            mSong.load(MainActivity.TMP_XYS);
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ANALYZE_COMPLETE));
        }
    }
}
