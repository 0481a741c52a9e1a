/*
 * Loads the native ttseasyengine library when the class loads and exposes three native calls that
 * each take a data path and text.
 */
package com.belvavo.voice;

public class Modify {
	static{
		System.loadLibrary("ttseasyengine");	
	}

	public native String selfGetPinyin(String path, String text);
	
	public native void selfDoPackage(String path, String reftxt, String taid);
	
	public native void selfCalcRhyme(String path, String reftxt, String taid);

}
