/*
 * Records 16 kHz mono 16-bit microphone audio into a WAV file on a background thread, and can
 * optionally stop by itself after half a second of quiet that follows sound. start() resets the
 * counters and launches RecordThread, stop() clears the volatile flag and joins that thread, and
 * release() stops and then frees the AudioRecord. The thread writes a header, appends raw PCM,
 * then patches the size fields at byte offsets 4 and 40 and sets mWavLen. The native recognition
 * calls read the file at mTmpRecord using mDataPath.
 */
package com.belvavo.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class Recorder
{
	private static final String TAG = "XYSing.Recorder";
	static {
        System.loadLibrary("ttseasyengine");
	}
	private boolean mDebug = false;
	private AudioRecord mAudioRecord;
	private int mRecBufSize;
	private volatile boolean mIsRecording = false;
	private RecordThread mRecordThread = null;
	private String mTmpRecord = null;
	private int mWavLen = 0;
	/**
	 * Counted in samples, not bytes: SAMPLE_RATE / 2 = 8000 samples, which is 0.5 s at 16 kHz.
	 */
	private int mSilenceLimit;
	private boolean mAutoStop = false;
	/**
	 * Becomes true at the first non-silent buffer, so quiet before any sound is never counted
	 * towards the auto-stop limit.
	 */
	private boolean mHasData = false;
	private int mSilenceTotal = 0;
	private String mDataPath = null;
	private OnRecordCompletedListener mListener = null;

	public static final int SAMPLE_RATE = 16000;
	
	public Recorder(String tmpWav, String dataPath)
	{
		int samplefrequency = SAMPLE_RATE;
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int datareformat = AudioFormat.ENCODING_PCM_16BIT;
		mTmpRecord = tmpWav;
		mDataPath = dataPath;

		// Size in bytes. The thread reads in chunks of this size and allocates its buffer with it.
		mRecBufSize = AudioRecord.getMinBufferSize(samplefrequency, channelConfig, datareformat);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplefrequency, channelConfig, datareformat, mRecBufSize); 
		if (mAudioRecord == null)
		{
			Log.e(TAG, "new AudioRecord failed\n");
		}
		mSilenceLimit = SAMPLE_RATE / 2;
	}

	public void setRecordPath(String wavfile)
	{
		mTmpRecord = wavfile;
	}
	
	public void start()
	{
		mWavLen = 0;
		mHasData = false;
		mSilenceTotal = 0;
		mIsRecording = true; // 设置录音标记为"true"   
		mRecordThread = new RecordThread();
		mRecordThread.start();
	}

	/**
	 * The join blocks until the thread has written and patched the file, so the file and
	 * getWavLen() are complete once this returns.
	 */
	public void stop()
	{
		mIsRecording = false;
		try {
			if ( mRecordThread != null ) {
				mRecordThread.join();
				mRecordThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void release()
	{
		stop();
		mAudioRecord.release();
	}

	public int getWavLen()
	{
		return mWavLen;
	}
	
	public native void rcgPitch(String filename);
    public native String rcgWord(String path, String wavfile);
    public native void regular(String path, boolean normal);
  	public native void rcdWord(String path, String wavfile, String starttime);

  	public void setAutoStop(boolean b)
  	{
  		mAutoStop = b;
  	}
  	
	/**
	 * Averages the absolute values of little-endian 16-bit samples and treats an average of 100 or
	 * less as silence; for example, samples 50 and -150 average 100, which counts as silent.
	 */
	private boolean isSilence(byte[] buffer, int bufferReadResult)
	{
		double cnt = 0;
		int i;
		for( i = 0; i < bufferReadResult/2; i ++ )
		{
			byte bLow = buffer[2*i];
			byte bHigh = buffer[2*i + 1];
			// Masking with 0xff stops sign extension, so low byte 0x34 and high byte 0x12 combine
			// to 0x1234.
			short low = (short)( bLow & 0x00ff);
			short high = (short)( bHigh & 0x00ff);
			
			short sample = (short)( low | ( high << 8 ) );
			short amplitude = (short)(Math.abs(sample));

			cnt += amplitude;
		}
		
		short avg = (short)(cnt / (bufferReadResult / 2)); 
		if ( mDebug ) {
			Log.d(TAG, "isSilence " + avg);
		}
		if ( avg <= 100 ) 
			return true;
		return false;
	}
	
	/**
	 * Adds each silent buffer's sample count once sound has been heard, and any loud buffer resets
	 * the count. If every read returns 1280 bytes (640 samples), 13 silent buffers in a row reach
	 * 8320 ≥ 8000 and recording ends.
	 */
	private boolean calcFinish(byte[] buffer, int bufferReadResult)
	{
		if ( isSilence(buffer, bufferReadResult) ) {
			if ( mHasData ) {
				mSilenceTotal += bufferReadResult/2;
				if ( mSilenceTotal >= mSilenceLimit ) {
					return true;
				}
			}
		}
		else {
			mSilenceTotal = 0;
			mHasData = true;
		}
		return false;
	}
	
  	/**
  	 * Little-endian 4-byte encoding as WAV needs: 0x12345678 becomes 78 56 34 12.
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
  	
	/**
	 * Uses whatever path setRecordPath last set, so call it after recording has finished.
	 */
	public String recogWord()
	{
		return rcgWord(mDataPath, mTmpRecord);
	}

	public void recordWord(String content)
	{
		rcdWord( mDataPath, mTmpRecord, content );
	}
	
	public interface OnRecordCompletedListener {
		public void onRecordCompleted();	
	};
	
	public void setCompleteListener(OnRecordCompletedListener l)
	{
		mListener = l;
	}
	
	class RecordThread extends Thread
	{
	    public void run()
	    {
	    	try {
		    	if ( mAudioRecord == null ) return;

				FileOutputStream fos = new FileOutputStream(mTmpRecord);
				// The size patch below assumes a 44-byte header, and the sizes written here are
				// replaced after recording.
				WaveHeader wavhdr = new WaveHeader((short)1, (short)1, SAMPLE_RATE, (short) 16, 1024);
				// write header
				wavhdr.write(fos);
				byte[] buffer = new byte[mRecBufSize];
				int wavsize = 0;
				mAudioRecord.startRecording();
				while ( mIsRecording )
				{
					int bufferReadResult = mAudioRecord.read(buffer, 0, mRecBufSize);
					// Zero or error results are skipped, and the loop keeps polling while the flag
					// is set.
					if ( bufferReadResult <= 0 ) continue;
					if ( mDebug ) Log.d(TAG, "record " + bufferReadResult);
					if ( mAutoStop ) {
						// The buffer that triggers auto-stop is not written to the file.
						if ( calcFinish(buffer,bufferReadResult) ) break;
					}
					fos.write(buffer, 0, bufferReadResult);
					wavsize += bufferReadResult;
				}
				mAudioRecord.stop(); 
				fos.flush();
				fos.close();
				RandomAccessFile raf = new RandomAccessFile(mTmpRecord, "rw");
				raf.seek(4);
				// The RIFF chunk size is the file length minus 8; 32000 data bytes give 44 + 32000
				// - 8 = 32036.
				byte[] b = getIntArray(44 + wavsize - 8);
				raf.write(b);
				if (mDebug) Log.d(TAG, "wav file " + mTmpRecord +" total 44 + " + wavsize);
				// Offset 40 holds the data chunk length.
				raf.seek(40);
				b = getIntArray(wavsize);
				raf.write(b);
				raf.close();
				mWavLen = wavsize;
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}

			// Runs on the recording thread, and only after the try block; the early return when
			// mAudioRecord is null skips it.
			if ( mListener != null )
				mListener.onRecordCompleted();
	    }
	};	
}
