/*
 * Holds a melody as a list of notes with pitch, length and word, edited through a cursor mIdx that
 * setTone, erase, next and prev move and act on. The notes from mStart onward are written as a
 * one-track MIDI file that playSong hands to a shared MediaPlayer, while play sounds one pitch
 * from a fixed one-note file. save and load use a text form of a header
 * @title@composer@poet@beat1/beat2@ and one #P pitch L length W word item per note; getContent
 * builds the same items, optionally rescaled by Params.
 */
package com.belvavo.sing;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Song {

	private static final String TAG = "XYSing.Song";

	private static final boolean mDebug = false;

	public String mTitle = "";
	public String mPoet = "";
	public String mComposer = "";
	public int mBeat1 =4 ;
	public int mBeat2 =  4;
	public static final int[] mFlag =  { 0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0,1,0,1,0,0,1,0,1,0,1,0,0};
	/**
	 * mIdx ranges from 0 to mList.size(); at size the cursor sits after the last note and setTone
	 * appends.
	 */
	private List<Note> mList = new ArrayList<Note>();
	/**
	 * First note written to MIDI and returned by getContent; setStart keeps it inside the list or
	 * resets it to 0.
	 */
	private int mStart = 0;
	private int mIdx = 0;
	private OnPlayCompletedListener mListener = null;

	private static final int QUARTER_NOTE_PRESS_LEN = 789;
	public static final int DEFAULT_LENGTH = 120;
	private static final int DEFAULT_PITCH = 0;
	private static final String DEFAULT_WORD = "";
	/**
	 * Static, so every Song and the static play share one player, and each constructor releases
	 * and replaces it.
	 */
	private static  MediaPlayer mPlayer ;

	/**
	 * Each new Song releases the player left by an earlier one and installs its own listeners, so
	 * only the latest Song's listener hears completion.
	 */
	public Song() {
		if (mPlayer != null)
			mPlayer.release();
		mPlayer = new MediaPlayer();
		setCallback();
	}
	private void setCallback(){
		if (mPlayer != null) {
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mp) {
					mPlayer.release();
					// After completion this is null: playSong makes a new player, while play
					// returns early until a Song is constructed again.
					mPlayer = null;
					if(mListener != null){
						mListener.onPlayCompleted();
					}
				}});
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
			        try{
						mPlayer.release();
				        Log.e(TAG,"mediaplayer error ");
			        }catch(Exception e){
			        	e.printStackTrace();
			        }
					return false;
				}});
		}
	}
	public class Note {
		public int mPitch = 0;
		public int mLength = 0;
		public String mWord = null;

		public Note() {
		}

		public Note(int pitch, int length, String word) {
			mPitch = pitch;
			mLength = length;
			mWord = word;
		}
	}

	public int getSongLength() {
		return mList.size();
	}

	/**
	 * An index outside the list gives 0, the same value getTonePitchLevel and getTonePitchString
	 * treat specially.
	 */
	public int getTonePitch(int idx) {
		if (idx < 0 || idx >= mList.size())
			return DEFAULT_PITCH;
		Note note = mList.get(idx);
		return note.mPitch;
	}

	public int getToneLength(int idx) {
		if (idx < 0 || idx >= mList.size())
			return DEFAULT_LENGTH;
		Note note = mList.get(idx);
		return note.mLength;
	}

	public String getToneWord(int idx) {
		if (idx < 0 || idx >= mList.size())
			return DEFAULT_WORD;
		Note note = mList.get(idx);
		return note.mWord;
	}

	/**
	 * A -1 pitch or length and a null word mean not given. On a note, bInsert puts a new note
	 * before it with defaults for gaps and leaves mIdx on it; otherwise only the given fields
	 * change. At the end the note is appended and mIdx moves past it, so setTone(60, -1, null,
	 * false) on an empty song adds pitch 60, length 120 and leaves mIdx at 1.
	 */
	public void setTone(int pitch, int length, String tone, boolean bInsert) {
		if (mIdx < mList.size()) {
			if (bInsert) {
				Note note = null;
				if (pitch == -1)
					pitch = DEFAULT_PITCH;
				if (length == -1)
					length = DEFAULT_LENGTH;
				if(tone == null) {
					note = new Note(pitch, length, DEFAULT_WORD);
				}
				else {
					note = new Note(pitch, length, tone);
				}
				mList.add(mIdx, note);
			} else {
				Note note = mList.get(mIdx);
				if (pitch != -1)
					note.mPitch = pitch;
				if (length != -1)
					note.mLength = length;
				if (tone != null)
					note.mWord = tone;
			}
		} else {
			Note note = null;
			if (pitch == -1)
				pitch = DEFAULT_PITCH;
			if (length == -1)
				length = DEFAULT_LENGTH;
			if(tone == null) {
				note = new Note(pitch, length, DEFAULT_WORD);
			}
			else {
				note = new Note(pitch, length, tone);
			}

			mList.add(note);
			mIdx++;
		}
	}

	/**
	 * On a note it removes that note and the next slides under the cursor; at the end it steps
	 * back first, so size 3 with mIdx 3 leaves size 2, mIdx 2. An empty song is left as is.
	 */
	public void erase() {
		if (mIdx < mList.size())
			mList.remove(mIdx);
		else if (mList.size() != 0) {
			mIdx--;
			mList.remove(mIdx);
		}
	}

	/**
	 * The cursor may stop one past the last note, never further.
	 */
	public void next() {
		mIdx++;
		if (mIdx > mList.size()) {
			if (mList.size() == 0)
				mIdx = 0;
			else
				mIdx = mList.size();
		}
	}

	public void prev() {
		mIdx--;
		if (mIdx < 0)
			mIdx = 0;
	}

	public void clear() {
		mTitle = "";
		mComposer = "";
		mPoet = "";
		mBeat1 = 4;
		mBeat2 = 4;
		mList.clear();
		mIdx = 0;
	}

	/**
	 * Releases any current player, rewrites the MIDI file at MainActivity.TMP_MID from mStart,
	 * then plays it with a new player that gets the completion and error listeners again. Failures
	 * are only logged.
	 */
	public void playSong(Context context) {
		try {
			String destPath = MainActivity.TMP_MID;
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
			}
			createComplexMidi(destPath);
			mPlayer = MediaPlayer.create(context,
					Uri.parse("file://" + destPath));
			setCallback();
			mPlayer.start();
		} catch (Exception e) {
			Log.e(TAG,"playSong error "+e.getMessage());
		}
	}

	public void stop() {
		if (mPlayer != null && mPlayer.isPlaying())
			mPlayer.stop();
	}

	/**
	 * Needs a live shared player, so after a completion has set it to null this does nothing. The
	 * replacement player gets no listeners, so mListener is not told when the single note ends.
	 */
	public static void play(Context context, int pitch) {
		if (pitch < 0 || mPlayer == null)
			return;
		try {
			String destPath = MainActivity.TMP_MID;
			mPlayer.stop();
			mPlayer.release();
			createSimpleMidi(pitch, destPath);
			mPlayer = MediaPlayer.create(context,
					Uri.parse("file://" + destPath));
			mPlayer.start();
		} catch (Exception e) {
			Log.e(TAG,"play error "+e.getMessage());
		}
	}

	/**
	 * Sums the same byte arrays createComplexMidi writes, so the track length field matches the
	 * events.
	 */
	private int getDataLength() {
		int len = 0;
		for (int i = mStart; i < mList.size(); i++) {
			byte[] data = getDataBytes(i);
			len += data.length;
		}
		return len;
	}

	/**
	 * Only the first played note carries the 0x90 status; later notes reuse it as running status.
	 * Each note is pitch at velocity 127, the length as delta, then the same pitch at velocity 0.
	 * Lengths over 127 take two bytes of 7 bits each: 200 gives 0x81 then 72.
	 */
	private byte[] getDataBytes(int idx) {
		Note note = mList.get(idx);
		int pitch = note.mPitch;
		int length = note.mLength;
		// size counts every byte but the leading delta 0, hence size + 1: 7 bytes for the first
		// note, 6 for later ones, one more when the length takes two bytes.
		if (idx == mStart) {
			int size = 6;
			if (length > 127)
				size++;
			byte[] data = new byte[size + 1];
			int i = 0;
			data[i++] = 0x00;
			data[i++] = (byte) 0x90;
			data[i++] = (byte) pitch;
			data[i++] = 127;
			if (length > 127) {
				data[i++] = (byte) (0x80 | (length / 128));
				data[i++] = (byte) (length % 128);
			} else {
				data[i++] = (byte) length;
			}

			data[i++] = (byte) pitch;
			data[i++] = 0;

			return data;
		} else {
			int size = 5;
			if (length > 127)
				size++;
			byte[] data = new byte[size + 1];
			int i = 0;
			data[i++] = 0x00;
			data[i++] = (byte) pitch;
			data[i++] = 127;
			if (length > 127) {
				data[i++] = (byte) (0x80 | (length / 128));
				data[i++] = (byte) (length % 128);
			} else {
				data[i++] = (byte) length;
			}
			data[i++] = (byte) pitch;
			data[i++] = 0;
			return data;
		}
	}

	public int getFlag(int x) {
		// Truncated base-2 log through doubles, giving the power-of-two form of the time signature
		// denominator, so 4 gives 2.
		int l = (int) (Math.log(x) / Math.log(2));
		return l;
	}

	/**
	 * Big-endian 32-bit form used for the track length field; 300 gives 0, 0, 1, 44.
	 */
	private byte[] getIntBytes(int x) {
		byte[] b = new byte[4];
		b[3] = (byte) x;
		b[2] = (byte) (x >> 8);
		b[1] = (byte) (x >> 16);
		b[0] = (byte) (x >> 24);

		return b;
	}

	private void createComplexMidi(String filename) {
		try {
			File file = new File(filename);
			FileOutputStream fos = new FileOutputStream(file);
			// MIDI header: six data bytes, format 0, one track and 120 ticks per quarter note, so
			// a length of 120 lasts one quarter.
			byte[] data_header = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1,
					0, 120 };
			byte[] data_header_name = { 'M', 'T', 'r', 'k' };
			//标注拍子，一拍四分
			byte[] data_trk_setting = {(byte)0x00, (byte)0xff, (byte)0x58, 0x04, 0x04, 0x02, 0x24, 0x08, 0x00, (byte)0xc0,0x01};
			// End-of-track meta event that closes the track.
			byte[] data_trk_finish = { 0, (byte) 0xff, 0x2f, 0 };

			fos.write(data_header);
			fos.write(data_header_name);

			// The length covers the notes plus the 11 setting bytes and 4 closing bytes, not the
			// MTrk tag or this field.
			int length = getDataLength() + data_trk_setting.length
					+ data_trk_finish.length;
			byte[] len = getIntBytes(length);
			fos.write(len);
			// Replaces the time signature numerator and denominator power; the trailing 0xc0 0x01
			// event selects program 1.
			data_trk_setting[4] = (byte) mBeat1;
			data_trk_setting[5] = (byte) getFlag(mBeat2);
			fos.write(data_trk_setting);
			int i = mStart;
			while (i < mList.size()) {
				byte[] data = getDataBytes(i);
				fos.write(data);
				i++;
			}

			fos.write(data_trk_finish);

			fos.close();
		} catch (Exception e) {
			Log.e(TAG,"createComplexMidi error "+e.getMessage());
			e.printStackTrace();
		}
	}

	private static void createSimpleMidi(int pitch, String filename) {
		try {
			File file = new File(filename);
			FileOutputStream fos = new FileOutputStream(file);
			// One note: program change, note-on at velocity 127, then after 120 ticks the same key
			// at velocity 0, then end of track; the 14 track bytes match the length field.
			byte[] data = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 120,
					'M', 'T', 'r', 'k', 0, 0, 0, 14, 0, (byte) 0xc0, 1, 0,
					(byte) 0x90, 'E', 127, 120, 'E', 0, 0, (byte) 0xff, 0x2f, 0 };
			// Index 30 and 27 hold the key of the velocity-0 and the sounding note-on; index 24 is
			// the program number.
			data[30] = (byte) pitch;
			data[27] = (byte) pitch;
			data[24] = 1;
			fos.write(data);
			fos.close();
		} catch (Exception e) {
		}
	}
	public int getCurrentPos()      {
		return mIdx;
	}
	/**
	 * Does nothing when the cursor is past the last note.
	 */
	public void playCurrent(Context context) {
		if(mIdx < mList.size()) {
			Note note = mList.get(mIdx);
			play(context, note.mPitch);
		}
	}
	public void saveMid(String path) {
		createComplexMidi(path);
	}
	/**
	 * Creates at most one missing parent directory, then writes the header and one item per note
	 * in the platform default charset, words unescaped.
	 */
	public void save(String path) {
		if(path == null)
			return;
		File f = new File(path);
		String p = f.getParent();
		File d = new File(p);
		if(!d.exists()) {
			d.mkdir();
		}
		if(d.exists()) {
			try {
				FileOutputStream fos = new FileOutputStream(f);

				String head = String.format("@%s@%s@%s@%d/%d@", mTitle, mComposer, mPoet, mBeat1, mBeat2);
				byte[] b = head.getBytes();
				fos.write(b);
				for(int i = 0; i < mList.size(); i++) {
					Note note = mList.get(i);
					String item = String.format("#P%dL%dW%s", note.mPitch, note.mLength, note.mWord);
					byte[] buf = item.getBytes();
					fos.write(buf);
				}
				fos.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Always starts from a cleared song, so a missing, empty or over 1 MiB file leaves it empty.
	 * Header fields are taken only when all six separators are found, and notes are read after the
	 * last @. Each item between # marks holding P, L and W becomes a note, and mIdx ends past the
	 * last note read.
	 */
	public void load(String path) {
		clear();
		if(path == null)
			return;
		File f = new File(path);
		if(!f.exists() || f.length() > 1024 * 1024) {
			return;
		}
		try {
			FileInputStream fis = new FileInputStream(f);
			byte[] b = new byte[(int)f.length()];
			int l = fis.read(b);
			fis.close();
			if(l<=0)
				return;
			String s = new String(b, 0, l);
			if(s.charAt(0) == '@') {
				int i1, i2;
				i1 = s.indexOf('@', 0);
				i2 = s.indexOf('@', i1+1);
				int i25 = s.indexOf('@', i2+1);
				int i3 = s.indexOf('@', i25+1);
				int i4 = s.indexOf('/', i3+1);
				int i5 = s.indexOf('@', i4+1);
				if(i1 != -1 && i2 != -1 && i25 != -1 && i3 != -1 && i4 != -1 && i5 != -1) {
					mTitle = s.substring(i1+1, i2);
					mComposer = s.substring(i2+1, i25);
					mPoet = s.substring(i25+1, i3);
					mBeat1 = Integer.parseInt(s.substring(i3+1, i4));
					mBeat2 = Integer.parseInt(s.substring(i4+1, i5));
				}
				int idx = s.lastIndexOf('@');
				s = s.substring(idx+1);
			}
			while(true) {
				int idx = s.indexOf('#');
				if(idx == -1)
					break;
				int idx2 = s.indexOf('#', idx+1);

				String sub;
				if(idx2 > 1) {
					sub = s.substring(idx+1, idx2);
				} else {
					sub = s.substring(idx+1);
				}

				int ip = sub.indexOf('P');
				int il = sub.indexOf('L');
				int iw = sub.indexOf('W');
				if(ip != -1 && il != -1 && iw != -1) {
					int p = Integer.valueOf(sub.substring(ip+1, il));
					int len = Integer.valueOf(sub.substring(il+1, iw));
					String w = sub.substring(iw+1);
					Note note = new Note(p, len, w);
					mList.add(note);
					mIdx++;
				}
				if(idx2 == -1)
					break;
				s = s.substring(idx2);
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Pitch 0 gives 4; otherwise the zero entries among the first pitch - 21 entries of mFlag are
	 * counted and mapped by (count + 5) / 7, so pitch 21 gives 0.
	 */
	public int getTonePitchLevel(int idx) {
		int pitch = getTonePitch(idx);
		if(pitch == DEFAULT_PITCH)
			return 4;
		int diff = pitch - 21;
		int count = 0;

		for(int i = 0; i < diff; i++) {
			if(mFlag[i] == 0)
				++count;
		}
		return (count +5) / 7;
	}

	/**
	 * Counts as getTonePitchLevel does, then maps count modulo 7 minus one into 1..7, so pitch 21
	 * gives 0 - 1 + 7 = 6.
	 */
	public String getTonePitchString(int idx) {
		int pitch = getTonePitch(idx);
		if(pitch == DEFAULT_PITCH)
			return "0";
		int diff = pitch - 21;
		int count = 0;
		for(int i = 0; i < diff; i++) {
			if(mFlag[i] == 0) {
				++count;
			}
		}
		count %= 7;
		--count;
		if(count <= 0)
			count += 7;

		return String.format("%d", count);
	}
	/**
	 * With bCheck, lengths scale by songRate / 100 and nonzero pitches shift by diff, so rate 150
	 * turns 120 into 180; otherwise the items equal save's note items from mStart.
	 */
	public String getContent(boolean bCheck, Params param) {
		String ret = "";
		double rate = param.getSongRate() / 100.0;
		// diff is the truncated MIDI key of the song frequency minus 59: 440 gives 69 - 59 = 10.
		int diff = (int)(69 + 12 * (Math.log(param.getSongPitch() / 440.0) / Math.log(2))) - 59;
		if(bCheck) {
			for (int i = mStart; i < mList.size(); i++) {
				Note note = mList.get(i);
				String item;
				if(note.mPitch == 0) {
					item = String.format("#P%dL%dW%s", note.mPitch, (int)(note.mLength * rate), note.mWord);
				}
				else {
					item = String.format("#P%dL%dW%s", note.mPitch + diff, (int) (note.mLength * rate), note.mWord);

				}
				ret += item;
			}
		}
		else {
			for (int i = mStart; i < mList.size(); i++) {
				Note note = mList.get(i);
				String item = String.format("#P%dL%dW%s", note.mPitch, note.mLength, note.mWord);
				ret += item;
			}
		}
		return ret;
	}
	/**
	 * Buckets a length into 30, 60, 120, 180, 240 or 480 ticks; 500 lands in 120.
	 */
	public static int getToneFlag(long len) {
		int t = 240;
		if (len < 246.25)
			t = 30;
		else if (len < 492.5)
			t = 60;
		else if (len < 986.25)
			t = 120;
		else if (len < 1479.375)
			t = 180;
		else if (len < 1972.5)
			t = 240;
		else
			t = 480;
		return t;
	}
	/**
	 * An out-of-range index resets the start to 0, which covers any index on an empty list.
	 */
	public void setStart(int idx) {
		if (idx >= mList.size())
			mStart = 0;
		else if (idx < 0)
			mStart = 0;
		else
			mStart = idx;
	}

	public int getStart() {
		return mStart;
	}

	/**
	 * Accepts only 1 to size - 1, so 0 and the end position are ignored.
	 */
	public void setIdx(int idx) {
		if (idx < mList.size() && idx > 0)
			mIdx = idx;
	}
	
	public interface OnPlayCompletedListener{
		void onPlayCompleted();
	}
	public void setCompleteListener(OnPlayCompletedListener listener){
		mListener = listener;
	}
}
