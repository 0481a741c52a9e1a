/*
 * Gives each subclass activity its own Song in mSong; onCreate adds nothing beyond the superclass.
 */
package com.belvavo.sing;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

	public Song mSong = new Song();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
