/*
 * Shows a help text read from an asset and reads it aloud with a Speaker set up from Params. The
 * play button speaks the displayed text and swaps itself for the stop button. Pressing stop, or
 * the speaker's completion callback, swaps them back. Pausing or destroying the activity stops
 * speech.
 */
package com.belvavo.sing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvavo.voice.Speaker;

import java.io.InputStream;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class HelpActivity extends Activity {
    private static final String TAG = "HelpActivity";
    public static final String ENCODING = "UTF-8";

    private boolean mDebug = false;

    private Params mParams;
    private ImageView mStopBtn;
    private ImageView mPlayBtn;
    private TextView mTxt;

    private Speaker mSpeaker;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        mParams = new Params(this);
        
        mSpeaker = new Speaker(this, mParams.useOwnTts());
        mSpeaker.setRate(mParams.getRateValue());
        mSpeaker.setSpeaker(mParams.getSpeaker());
        mSpeaker.setDataPath(MainActivity.getTtsDataDir());
        
        // The callback only runs after speaking has started, and by then mStopBtn and mPlayBtn
        // have already been looked up below.
        mSpeaker.setSpeakCompletedListener(new Speaker.OnSpeakCompletedListener() {
            
            @Override
            public void onSpeakCompleted() {
                mStopBtn.setVisibility(View.GONE);
                mPlayBtn.setVisibility(View.VISIBLE);
            }
        });
        
        mStopBtn = (ImageView) findViewById(R.id.play_stop);
        // Stop stays hidden until playback starts, so only one of the two buttons shows at a time.
        mStopBtn.setVisibility(View.GONE);
        
        mStopBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mSpeaker.stop();
                mStopBtn.setVisibility(View.GONE);
                mPlayBtn.setVisibility(View.VISIBLE);
            }
        });
        
        mPlayBtn = (ImageView) findViewById(R.id.play_show);
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
 
                String content = mTxt.getText().toString();

                mSpeaker.speak(content);
                
                mStopBtn.setVisibility(View.VISIBLE);
                mPlayBtn.setVisibility(View.GONE);
            }
        });

        mTxt = (TextView) findViewById(R.id.txt_content);
        
        // Each branch loads help_zh.txt, so the help text is the same whatever the locale.
        if (Locale.PRC.getLanguage().equals(Locale.getDefault().getLanguage()) 
                || Locale.SIMPLIFIED_CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) 
                || Locale.TAIWAN.getLanguage().equals(Locale.getDefault().getLanguage()) 
                || Locale.TRADITIONAL_CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
            setTxtContent("help_zh.txt");
        } else {
            setTxtContent("help_zh.txt");
        }
    }

    @Override
    public void onPause() {
        if (mDebug) Log.i(TAG, "onPause()");
        
        // Stopping on pause keeps the speech from going on after the screen is left.
        mSpeaker.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mSpeaker.stop();
        mSpeaker = null;
        System.gc();
        super.onDestroy();
    }
    
    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. If any
     * exception occurs, the view is set to an empty string.
     */
    private void setTxtContent(String filename) {
        String result = "";
        try {
            InputStream in = getResources().getAssets().open(filename);
            //获取文件的字节数
            int length = in.available();
            //创建byte数组
            byte[] buffer = new byte[length];
            //将文件中的数据读到byte数组中
            in.read(buffer);
            in.close();
            result = EncodingUtils.getString(buffer, ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTxt.setText(result);
    }
}
