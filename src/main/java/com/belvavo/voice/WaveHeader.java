package com.belvavo.voice;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The 44-byte header of a PCM WAV file, little-endian. The callers patch the RIFF size at offset 4
 * and the data size at offset 40 once the length of the data is known.
 */
public class WaveHeader {
	private short mFormat;
	private short mNumChannels;
	private int mSampleRate;
	private short mBitsPerSample;
	private int mNumBytes;

	public WaveHeader(short format, short numChannels, int sampleRate, short bitsPerSample, int numBytes)
	{
		mFormat = format;
		mNumChannels = numChannels;
		mSampleRate = sampleRate;
		mBitsPerSample = bitsPerSample;
		mNumBytes = numBytes;
	}

	public int write(OutputStream out) throws IOException
	{
		int blockAlign = mNumChannels * mBitsPerSample / 8;
		writeId(out, "RIFF");
		writeInt(out, 36 + mNumBytes);
		writeId(out, "WAVE");
		writeId(out, "fmt ");
		writeInt(out, 16);
		writeShort(out, mFormat);
		writeShort(out, mNumChannels);
		writeInt(out, mSampleRate);
		writeInt(out, mSampleRate * blockAlign);
		writeShort(out, (short) blockAlign);
		writeShort(out, mBitsPerSample);
		writeId(out, "data");
		writeInt(out, mNumBytes);
		return 44;
	}

	private static void writeId(OutputStream out, String id) throws IOException
	{
		for (int i = 0; i < id.length(); i++) out.write(id.charAt(i));
	}

	private static void writeInt(OutputStream out, int val) throws IOException
	{
		out.write(val >> 0);
		out.write(val >> 8);
		out.write(val >> 16);
		out.write(val >> 24);
	}

	private static void writeShort(OutputStream out, short val) throws IOException
	{
		out.write(val >> 0);
		out.write(val >> 8);
	}
}
