/*
 * Drives the native synthesizer with two threads. SelfPlayThread makes the blocking selfSpeak call
 * and then clears mIsRunning, while TrkThread pulls PCM chunks through selfGet and streams them to
 * an AudioTrack at mSample. save() drains the same selfGet output on the calling thread into a WAV
 * file and patches its sizes. speak() and save() both call stop() first, which calls selfStop,
 * stops the track and joins both threads. Playback completion reaches the listener through
 * mHandler.
 */
package com.belvavo.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class Speaker2 {
    private static final String TAG = "Speaker";
    private static final boolean mDebug = false;

    private SelfPlayThread mPlayThread = null;
	private TrkThread mTrkThread = null;
    /**
     * Written by SelfPlayThread and read by the drain loops on other threads, which is why it is
     * volatile.
     */
    private volatile boolean mIsRunning = false;
    private AudioTrack mOutTrk = null;
    private Speaker.OnSpeakCompletedListener mCompletedListener = null;
    /**
     * Set by setSpeaker and read only when TrkThread or save starts, so changing it mid-utterance
     * has no effect on that utterance.
     */
    private int mSample = 16000; // male : 22050

    public Speaker2(Context context) 
     {
        selfInit();
    }
    
    protected void finalize()
    {
        stop();
        selfShutdown();
	}

    static {
        System.loadLibrary("ttseasyengine");
    }

    public native void selfInit();
    public native void selfShutdown();
    public native int selfGet(byte[] buf);
    public native int selfSetDataPath(String pathname);
    public native void selfStop();
    public native void selfSpeak(String sentence);
    public native void selfSetRate(int rate);
    public native void selfSetSpeaker(String speaker);
    
    /**
     * The native stop is issued before the joins, and waitThread blocks until both threads have
     * ended.
     */
    public void stop()
    {
    	selfStop();
    	if ( mOutTrk != null ) {
    		mOutTrk.stop();
    	}
    	waitThread();
    }
    
    public class SelfPlayThread extends Thread
    {
    	private String mContent = null;
    	
    	public SelfPlayThread(String content) {
    		mContent = content;
    	}
    	
    	protected void finalize()
    	{
    	}
    	
        public void run()
        {
        	selfSpeak(mContent);
        	mIsRunning = false;            
        }
     };

     public class TrkThread extends Thread
     {
     	public TrkThread() {
     	}
     	
         public void run()
         {
     		// Each selfGet call fills at most this 102400-byte buffer and returns the byte count.
     		byte[] buf = new byte[102400];
     		int ret = 0;
     		int minbuffersize = AudioTrack.getMinBufferSize(mSample, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
     		Log.d(TAG, "minbuffersize " + minbuffersize);
     		mOutTrk = new AudioTrack(AudioManager.STREAM_MUSIC, mSample, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minbuffersize, AudioTrack.MODE_STREAM);
     		if ( mOutTrk != null ) {
	            mOutTrk.play();
	
	    		// Draining continues while speech runs or the last read returned data, so audio
	    		// produced just before mIsRunning clears is still fetched. For example, flag false
	    		// and ret 512 loops again, then ret 0 exits. Negative results are not written.
	    		while ( mIsRunning || ret != 0)
				{
					ret = selfGet(buf);
					if ( ret > 0 ) {
						mOutTrk.write(buf, 0, ret);
					}
				}
	
	        	// The track is torn down before the completion message is sent. If the track could
	        	// not be created, no message is sent.
	        	mOutTrk.stop();
	        	mOutTrk.release();
	        	mOutTrk = null;
	        	
	    		Message message = new Message();
				message.what = MESSAGE_SPEAKCOMPLETE;
				mHandler.sendMessage(message);
     		}
         }
     };

    public void pause() 
    {
    }

	public void speak(String text)
    {
		try {
	    	// mIsRunning is set before either thread starts, so TrkThread does not see false and
	    	// exit at once.
	    	stop();
	       	mIsRunning = true;
	    	mPlayThread = new SelfPlayThread(text);
	    	mPlayThread.start();
        	mTrkThread = new TrkThread();
        	mTrkThread.start();
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }
		
	public void setDataPath(String path)
	{
		selfSetDataPath(path);
	}
	
	public void setRate(int v)
	{
		selfSetRate(v);
	}
	
	public void setSpeaker(String s)
	{
		if ( s.equals("male") ) {
			// "male" sets 22050 and every other voice 16000. The rate is read when playback or
			// save starts, so call this before speak.
			mSample = 22050;
		} else {
			mSample = 16000;
		}
		selfSetSpeaker(s);
	}
	
    /**
     * 合成监听器
     */
    private static final int MESSAGE_SPEAKCOMPLETE = 1;
    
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
    
    /**
     * Joins the speech thread and then the playback thread, and clears the fields so a later
     * stop() skips them.
     */
    protected void waitThread()
    {
    	try {
    		if ( mPlayThread != null ) {
    			mPlayThread.join();    		
    			mPlayThread = null;
    		}
    		if ( mTrkThread != null ) {
    			mTrkThread.join();
    			mTrkThread = null;
    		}
     	}catch( Exception e) {
    		e.printStackTrace();
    	}
    }
   
    /**
     * Blocks the caller until synthesis ends. It uses no AudioTrack and sends no completion
     * message.
     */
    public void save(String path, String text)
    {
		try {
	    	stop();
	       	mIsRunning = true;
	    	mPlayThread = new SelfPlayThread(text);
	    	mPlayThread.start();
			int ret = 0;
			byte[] buf = new byte[102400];
			
			// record to WAVE
			long wavlen = 0;
			FileOutputStream fos = new FileOutputStream(path);
			WaveHeader wavhdr = new WaveHeader((short)1, (short)1, mSample, (short) 16, 1024);
			// write header
			wavhdr.write(fos);
    		// Same drain rule as TrkThread: it stops only once selfGet returns 0 after mIsRunning
    		// has cleared.
    		while ( mIsRunning || ret != 0)
			{
				ret = selfGet(buf);
				if ( ret > 0 ) {
					fos.write(buf, 0, ret);
					wavlen += ret;
				}
			}
    		fos.flush();
    		fos.close();

			RandomAccessFile raf = new RandomAccessFile(path, "rw");
			raf.seek(4);
			// Patches the RIFF size (file length minus 8) at offset 4 and the data length at
			// offset 40, assuming a 44-byte header; the long length is cast to int.
			byte[] b = getIntArray((int)(44 + wavlen - 8));
			raf.write(b);
			raf.seek(40);
			b = getIntArray((int)wavlen);
			raf.write(b);
			raf.close();
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Little-endian encoding for the WAV size fields: 0x12345678 becomes 78 56 34 12.
     */
    public byte[] getIntArray(int val)
  	{
  		byte[] b = new byte[4];
  		b[0] = (byte)(val >> 0);
  		b[1] = (byte)(val >> 8);
  		b[2] = (byte)(val >> 16);
  		b[3] = (byte)(val >> 24);
  		return b;
  	}
}
