/*
 * Chooses one of two speech back ends at construction and forwards every call to it. It uses
 * Speaker2 (the native engine) when selfengine is true or the API level is below Froyo, and
 * Speaker1 (platform TextToSpeech) otherwise; the other field stays null. setDataPath, setRate,
 * setSpeaker and save do nothing when Speaker1 is in use.
 */
package com.belvavo.voice;

import android.content.Context;
import android.os.Build;

public class Speaker {
	private static final String TAG = "Speaker";
	private static final boolean mDebug = false;
	
	Speaker1 mSpeak1 = null;
	Speaker2 mSpeak2 = null;
	/**
	 * Each instance keeps the engine its constructor chose.
	 */
	private boolean mSelfEngine = true;
	
	public Speaker(Context context, boolean selfengine) 
	{
		mSelfEngine = selfengine;
		
		// Build.VERSION.SDK is a string, so it is parsed before comparing.
		if ( Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO ) {
			mSelfEngine = true;
		}
		
		if ( mSelfEngine ) {
			mSpeak2 = new Speaker2(context);
		} else {
			mSpeak1 = new Speaker1(context);
		}
	}
	
	/**
	 * Drops the reference to the chosen engine and requests a collection so that engine's own
	 * finalizer can run.
	 */
	protected void finalize()
	{
		if ( mSelfEngine ) {
			mSpeak2 = null;
		} else {
			mSpeak1 = null;
		}
		System.gc();
	}

	public void stop() 
	{
		if ( mSelfEngine ) {
			mSpeak2.stop();
		} else {
			mSpeak1.stop();
		}
	}
	
	public void pause() 
	{
		if ( mSelfEngine ) {
			mSpeak2.pause();
		} else {
			mSpeak1.pause();
		}
    }

	public void speak(String text)
    {
		if ( mSelfEngine ) {
			mSpeak2.speak(text);
		} else {
			mSpeak1.speak(text);
		}
    }
		
	public void setDataPath(String path)
	{
		if ( mSelfEngine ) mSpeak2.selfSetDataPath(path);
	}
	
	public void setRate(int v)
	{
		if ( mSelfEngine ) mSpeak2.setRate(v);
	}
	
	public void setSpeaker(String s)
	{
		if ( mSelfEngine ) mSpeak2.setSpeaker(s);
	}
	
    public void save(String path, String text)
    {
    	if ( mSelfEngine ) mSpeak2.save(path, text);
    }
    
    public interface OnSpeakCompletedListener {
    	public void onSpeakCompleted();
    };

    /**
     * The listener is called from the chosen engine's Handler, not from the caller's thread.
     */
    public void setSpeakCompletedListener(OnSpeakCompletedListener l)
    {
		if ( mSelfEngine ) {
			mSpeak2.setSpeakCompletedListener(l); 
		} else {
			mSpeak1.setSpeakCompletedListener(l);
		}
    }    
}
