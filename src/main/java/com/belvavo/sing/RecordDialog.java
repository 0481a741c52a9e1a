/*
 * Records audio in a square window anchored to the bottom of the screen until one of three
 * endings: the finish button, the recorder's completion callback or, in word mode, a ten-second
 * timeout. Each ending goes through doFinish, which mIsFinished lets act once; it stops the
 * recorder and, in word mode, passes the output path to regular before closing. The caller
 * supplies the output path and word flag as extras.
 */
package com.belvavo.sing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.belvavo.voice.Recorder;

public class RecordDialog extends Activity {
    private static final String TAG = "RecordDlg";
    private boolean mDebug = false;
    private static final int MESSAGE_FINISH = 1;

    private Recorder mRec = null;
    private String mOutPath = null;
    private boolean mIsWord = false;
    private boolean mIsFinished = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {  
            switch (msg.what) {
            case MESSAGE_FINISH:
                doFinish();
                break;
            default:
                break;
            }
        }
    };
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_dlg);

        setTitle(getString(R.string.record_dlg_speak));
        Window window = getWindow();
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        LayoutParams p = window.getAttributes();
        int length;
        // The side is 75 percent of the shorter screen edge; on a 480 by 800 display that gives a
        // 360 by 360 window.
        if (d.getHeight() > d.getWidth()) {
            length = d.getWidth();
        } else {
            length = d.getHeight();
        }
        p.height = (int) (length * 0.75);
        p.width = (int) (length * 0.75);
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(p);

        Intent it = getIntent();
        // The Intent must carry extras; the path is required, and a missing word flag reads as
        // false.
        Bundle b = it.getExtras() ;
        mOutPath = b.getString("path");
        mIsWord = b.getBoolean("word");
        Button finishBtn = (Button)findViewById(R.id.record_btn_finish);
        finishBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doFinish();
                }
            });
        // Word mode caps recording at 10000 ms by queueing the same finish message the completion
        // callback sends.
        if (mIsWord) {
            mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MESSAGE_FINISH), 10000);
        }
        
        mRec = new Recorder(MainActivity.FILE_PATH, "");
        mRec.setAutoStop(mIsWord);
        // The listener only posts MESSAGE_FINISH, so doFinish runs on the main thread whatever
        // thread the recorder calls back on.
        mRec.setCompleteListener(new Recorder.OnRecordCompletedListener() {
                public void onRecordCompleted() {
                    mHandler.sendMessage(
                        mHandler.obtainMessage(MESSAGE_FINISH));
                }
        });
        doStart();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Back ends the recording here as the other endings do, so a pending timeout or
        // completion finds it finished.
        if (!mIsFinished) {
            mIsFinished = true;
            doStop();
        }
        if (mRec != null) {
            mRec.release();
        }
    }

    /**
     * The mIsFinished guard means a second ending, such as the timeout arriving after the button,
     * neither stops the recorder again nor calls finish twice.
     */
    private void doFinish() {
        if (!mIsFinished) {
            mIsFinished = true;
            doStop();
            finish();
        }
    }

    void doStop() {
        if (mDebug) {
            Log.d(TAG, "onRecordStop()");
        }
        if (mRec != null) {
            mRec.stop();
            if (mIsWord) {
                mRec.regular(mOutPath, false);
            }
        }
    }

    /**
     * The output path is set just before start, since the recorder was created with an empty one.
     */
    void doStart() {
        if (mDebug) {
            Log.d(TAG, "onRecordStart()");
        }
        if (mRec != null) {
            mRec.setRecordPath(mOutPath);
            mRec.start();
        }
    }
}
