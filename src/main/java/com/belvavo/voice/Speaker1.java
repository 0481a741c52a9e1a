/*
 * Wraps the Android TextToSpeech engine. speak() discards any queued speech, and completion is
 * reported by posting a message from the utterance callback to a Handler, so the listener runs on
 * the Handler's thread rather than the TTS thread. pause() does nothing, and finalize stops and
 * shuts the engine down.
 */
package com.belvavo.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class Speaker1 {
    private static final String TAG = "Speaker1";
    private static final boolean mDebug = false;
    
	private TextToSpeech mTts;
	private Context mContext = null;
	
	/**
	 * The init listener ignores its status, so speak() can be called before the engine is ready.
	 */
	public Speaker1(Context context)
	{
		mTts = null;
		mContext = context;
		if (mTts == null) {
			mTts = new TextToSpeech(mContext, 
				new TextToSpeech.OnInitListener() {
				public void onInit(int status) {
				}
			});
		}
	}
	
	protected void finalize()
	{
		stop();
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
	}

	public void stop() 
	{
		mTts.stop();
	}
	
	public void pause() 
	{
    }

	public void speak(String text)
    {
		// The listener is registered again on every call. The utterance id below is needed because
		// TextToSpeech only delivers completion callbacks for utterances that carry one.
		mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
    		public void onUtteranceCompleted(String utteranceId) {
    			Message message = new Message();
    			message.what = MESSAGE_SPEAKCOMPLETE;
    			mHandler.sendMessage(message);
    		}
    	});
		HashMap<String, String> params = new HashMap<String, String>();
	    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "test");
		mTts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }
    
    /**
     * 合成监听器
     */
    private Speaker.OnSpeakCompletedListener mCompletedListener = null;
    private static final int MESSAGE_SPEAKCOMPLETE = 1;
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs Speaker1, and
     * completion callbacks run there.
     */
    private Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_SPEAKCOMPLETE:
        		if (mCompletedListener != null) {
        			mCompletedListener.onSpeakCompleted();
        		}
        		break;
            default:
                break;
            }
        }
    };    

    public void setSpeakCompletedListener(Speaker.OnSpeakCompletedListener l)
    {
		mCompletedListener = l;
    }    
}
