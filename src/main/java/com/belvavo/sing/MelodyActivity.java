/*
 * Hosts the melody editor: it loads a Song from the file at MainActivity.TMP_XYS, selects the tone
 * index passed in the launching intent, and saves the song back to that file in onDestroy. Piano
 * key presses and timed presses of the space button write tones through Song.setTone, which
 * respects the insert toggle, and each change is followed by mChartView.drawChart(). Navigation
 * from the chart buttons, the D-pad and the poet dialog goes through doPrev/doNext, which move,
 * redraw and play the current tone. Options-menu dialogs edit the current tone's word, the song's
 * title, composer, poet and beats, or clear the song. Reloading from the same file after
 * RecordActivity returns RESULT_OK makes that file the hand-off between the two activities.
 */
package com.belvavo.sing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MelodyActivity extends Activity {
	private final static String TAG = "MelodyActivity";
	private final static boolean mDebug = false;

	// ads
	private static final int ADS_NONE = 0;
	private static final int ADS_YOUMI = 1;
	private static final int ADS_ADMOB = 2;
	private static final int ADS_WOOBOO = 3;
	/**
	 * Static and never reassigned here, so onCreate always picks the layout for the ADS_WOOBOO
	 * branch.
	 */
	private static int mAdsType = ADS_WOOBOO;

	// options menu
	private static final int MENU_POET = Menu.FIRST + 1;
	private static final int MENU_CLEAR = Menu.FIRST + 2;
	private static final int MENU_EDIT = Menu.FIRST + 3;
	private static final int MENU_RECORD = Menu.FIRST + 4;

	// activity request code
	private static final int REQUEST_RECORD = 1;

	/**
	 * Single Song instance shared by every listener and dialog in this activity; the chart redraws
	 * from it after each edit.
	 */
	public Song mSong = new Song();

	/**
	 * The poet-dialog fields stay null until showPoet inflates the dialog, and refreshDialog and
	 * saveDialog test them for null before use.
	 */
	private TextView mPitchText;// for poet dialog
	private TextView mLengthText;// for poet dialog
	private EditText mWordEdit;// for poet dialog
	// for edit dialog
	private EditText mTitleEdit;
	private EditText mComposerEdit;
	private EditText mPoetEdit;
	private EditText mBeat1Edit;
	private EditText mBeat2Edit;

	private ChartView mChartView;
	private PianoView mPianoView;
	private ToggleButton mInsertBtn;
	private SeekView mSeekView;

	/**
	 * Time of the last ACTION_DOWN on the space button; the matching ACTION_UP subtracts it to get
	 * the press length.
	 */
	private long mPressBegin = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if(mAdsType == ADS_WOOBOO) {
			setContentView(R.layout.melody_wooboo);
		} else {
			setContentView(R.layout.melody);
		}

		Intent intent = getIntent();
		// getExtras() returns null when the intent carries no extras, so the caller must always
		// supply them; a missing "index" key gives 0.
		int idx = intent.getExtras().getInt("index");

		mSeekView = (SeekView) findViewById(R.id.piano_seek);
		// Both views start at the same percent so the seek bar and the visible piano range agree
		// before any input.
		mSeekView.setPercent(52);
		mPianoView = (PianoView) findViewById(R.id.piano_view);
		mPianoView.setPercent(52);

		mChartView = (ChartView) findViewById(R.id.piano_chart);
		mChartView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPoet();
			}
		});

		final ImageButton leftBtn = (ImageButton) findViewById(R.id.piano_prev);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The piano moves by one step and the seek bar is then set from the piano's
				// resulting percent, keeping the two in step.
				mPianoView.onPrev(1);
				mSeekView.setPercent(mPianoView.getPercent());
			}
		});
		final ImageButton rightBtn = (ImageButton) findViewById(R.id.piano_next);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPianoView.onNext(1);
				mSeekView.setPercent(mPianoView.getPercent());
			}
		});
		final ImageButton spaceBtn = (ImageButton) findViewById(R.id.piano_space);
		spaceBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		// Returning true for ACTION_DOWN keeps the gesture coming to this listener, so ACTION_UP
		// arrives and can measure how long the button was held.
		spaceBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				boolean handled = true;
				if(e.getAction() == MotionEvent.ACTION_DOWN) {
					mPressBegin = System.currentTimeMillis();
				} else if(e.getAction() == MotionEvent.ACTION_UP) {
					long now = System.currentTimeMillis();
					int flag = Song.getToneFlag(now - mPressBegin);
					// Key number 0 with a flag taken from the hold time; mInsertBtn is assigned
					// later in onCreate, but no touch can be delivered before onCreate finishes.
					mSong.setTone(0, flag, null, mInsertBtn.isChecked());
					mChartView.drawChart();
				} else {
					handled = false;
				}
				return handled;
			}
		});
		final ImageButton backspaceBtn = (ImageButton) findViewById(R.id.piano_backspace);
		backspaceBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSong.erase();
				mChartView.drawChart();
			}
		});
		// Unchecked shows the edit-mode label and checked shows the insert-mode label; its state
		// is passed as the last argument of every setTone call made from user input.
		mInsertBtn = (ToggleButton) findViewById(R.id.piano_insert);
		mInsertBtn.setTextOff(getString(R.string.melody_editmode));
		mInsertBtn.setTextOn(getString(R.string.melody_insertmode));
		mInsertBtn.setChecked(false);

		final ImageButton prevBtn = (ImageButton) findViewById(R.id.chart_prev);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPrev();
			}
		});
		final ImageButton nextBtn = (ImageButton) findViewById(R.id.chart_next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doNext();
			}
		});

		// Only the piano follows the seek bar here; the reverse direction is handled by the prev
		// and next button listeners.
		mSeekView.setOnSeekListener(new SeekView.OnSeekListener() {
			public void onSeek(View v) {
				SeekView seekView = (SeekView) v;
				int percent = seekView.getPercent();

				mPianoView.setPercent(percent);
			}
		});
		mPianoView.setOnPressListener(new PianoView.OnPressListener() {
			public void onPress(View v, int keyNum, int flag) {
				mSong.setTone(keyNum, flag, null, mInsertBtn.isChecked());
				mChartView.drawChart();
			}
		});

		// The file is loaded first so that setIdx positions inside the loaded tones.
		mSong.load(MainActivity.TMP_XYS);
		mSong.setIdx(idx);

		// hide status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	protected void onDestroy() {
		// Saved before super.onDestroy() so that edits made here are written to the shared file.
		mSong.save(MainActivity.TMP_XYS);
		super.onDestroy();
	}

	/**
	 * Move first, then redraw, then play, so the chart and the sound both reflect the new current
	 * tone.
	 */
	private void doPrev() {
		mSong.prev();
		mChartView.drawChart();
		mSong.playCurrent(this);
	}

	private void doNext() {
		mSong.next();
		mChartView.drawChart();
		mSong.playCurrent(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu is shown, so clearing first stops the items
		// from being added again.
		menu.clear();
		menu.add(Menu.NONE, MENU_POET, Menu.NONE, getString(R.string.melody_poet))
			.setIcon(R.drawable.melody_menu_poet);
		menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, getString(R.string.melody_edit))
			.setIcon(R.drawable.melody_menu_edit);
		menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, getString(R.string.melody_clear))
			.setIcon(R.drawable.melody_menu_clear);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		super.onOptionsItemSelected(item); 
		
		switch(item.getItemId()) { 
			case MENU_POET:
				showPoet();
				break;
			case MENU_CLEAR:
				showClear();
				break;
			case MENU_EDIT:
				showEdit();
				break;
			case MENU_RECORD:
				Intent intent = new Intent();
				intent.setClass(this, RecordActivity.class);
				intent.putExtra("test", "test");
				startActivityForResult(intent, REQUEST_RECORD);
				break;
		} 

		return false; 
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch(keyCode) {
		// On key release the D-pad keys only move focus to the chart; the navigation itself
		// happens in onKeyDown.
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			mChartView.requestFocus();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mChartView.requestFocus();
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch(keyCode) {
		// Up and Left step back and Down and Right step forward; both pairs are consumed and never
		// reach the superclass.
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			doPrev();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			doNext();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	private void refreshDialog() {
    	// Skips all updates until showPoet has inflated the dialog.
    	if(mPitchText != null && mWordEdit != null && mLengthText != null) {
			int flag = mSong.getToneLength(mSong.getCurrentPos());
	    	int pitchLevel = mSong.getTonePitchLevel(mSong.getCurrentPos());
	    	String pitchString = mSong.getTonePitchString(mSong.getCurrentPos());
	    	String pitchText = getString(R.string.poet_dlg_level_high);
	    	// Pitch level below 4 is shown as low, exactly 4 as mid, and anything above as high;
	    	// for example, level 5 gives the high label followed by the pitch string.
	    	if(pitchLevel < 4) {
	    		pitchText = getString(R.string.poet_dlg_level_low);
	    	} else if(pitchLevel == 4) {
	    		pitchText = getString(R.string.poet_dlg_level_mid);
	    	}
	    	mPitchText.setText(pitchText + " " + pitchString);

	    	// note length in ticks
	    	if(flag == 480) {
	    		mLengthText.setText(R.string.poet_dlg_note_1);
	    	} else if(flag == 240) {
	    		mLengthText.setText(R.string.poet_dlg_note_2);
	    	} else if(flag == 180) {
	    		mLengthText.setText(R.string.poet_dlg_note_4_a);
	    	} else if(flag == 120) {
	    		mLengthText.setText(R.string.poet_dlg_note_4);
	    	} else if(flag == 60) {
	    		mLengthText.setText(R.string.poet_dlg_note_8);
	    	} else if(flag == 30) {
	    		mLengthText.setText(R.string.poet_dlg_note_16);
	    	} else if(flag == 15) {
	    		mLengthText.setText(R.string.poet_dlg_note_32);
	    	}
	    	// A length outside the listed tick values leaves the previous length text as it was.
	    	mWordEdit.setText(mSong.getToneWord(mSong.getCurrentPos()));
    	}
	}

	/**
	 * Writes the dialog's word to the current tone only; pitch and length are passed as -1.
	 */
	private void saveDialog() {
      	if(mWordEdit != null) {
    		String word = mWordEdit.getText().toString();
    		// keep pitch and length, change only the word
    		mSong.setTone(-1, -1, word, false);
    		mChartView.drawChart();
      	}
	}

	private void showPoet() {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(R.string.melody_edit);

        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout poetDlg = (LinearLayout)factory.inflate(R.layout.poet_dlg, null);
    	mPitchText = (TextView) poetDlg.findViewById(R.id.edit_pitch);
    	mLengthText = (TextView) poetDlg.findViewById(R.id.edit_length);
    	mWordEdit = (EditText) poetDlg.findViewById(R.id.edit_word);
    	// Limits the word to one character by removing what was just typed: with "a" present,
    	// typing "b" at the end gives "ab" with the cursor at 2, delete(1, 2) leaves "a".
    	mWordEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            	int selectionStart = mWordEdit.getSelectionStart();
                int selectionEnd = mWordEdit.getSelectionEnd();
                if (s.length() > 1) {
                    s.delete(selectionStart - 1, selectionEnd);
                    // setText fires afterTextChanged again, but the length is then 1, so the
                    // second call does nothing.
                    mWordEdit.setText(s);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	});
    	refreshDialog();

    	final ImageButton prevBtn = (ImageButton) poetDlg.findViewById(R.id.edit_prev);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The word is saved before moving so that it goes to the tone being left, and the
				// fields are then refreshed from the new current tone.
				saveDialog();
				doPrev();
				refreshDialog();
			}
		});
    	final ImageButton nextBtn = (ImageButton) poetDlg.findViewById(R.id.edit_next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveDialog();
				doNext();
				refreshDialog();
			}
		});

        alertDlg.setView(poetDlg);
        // OK saves the word for the tone that is current at that moment; Cancel only dismisses,
        // though words already saved by the prev or next buttons stay in the song.
        alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		saveDialog();
            }
        });
        alertDlg.setNegativeButton(android.R.string.cancel, null);

        alertDlg.show();
    }

	private void showEdit() {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(R.string.melody_edit);

        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout editDlg = (LinearLayout)factory.inflate(R.layout.edit_dlg, null);
        mTitleEdit = (EditText) editDlg.findViewById(R.id.main_title);        		
        mComposerEdit = (EditText) editDlg.findViewById(R.id.main_composer);        		
        mPoetEdit = (EditText) editDlg.findViewById(R.id.main_poet);        		
        mBeat1Edit = (EditText) editDlg.findViewById(R.id.main_beat1);        		
        mBeat2Edit = (EditText) editDlg.findViewById(R.id.main_beat2);        		
        // Fields are pre-filled from the song; the beats are shown as decimal text.
        mTitleEdit.setText(mSong.mTitle);
        mComposerEdit.setText(mSong.mComposer);
        mPoetEdit.setText(mSong.mPoet);
        mBeat1Edit.setText(String.valueOf(mSong.mBeat1));
        mBeat2Edit.setText(String.valueOf(mSong.mBeat2));

        alertDlg.setView(editDlg);
        alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// Title, composer and poet are always stored on OK, even when the beat values are
        		// rejected below.
        		mSong.mTitle = mTitleEdit.getText().toString();
        		mSong.mComposer = mComposerEdit.getText().toString();
        		mSong.mPoet = mPoetEdit.getText().toString();
        		int beat1;
        		int beat2;
        		try {
        			beat1 = Integer.valueOf(mBeat1Edit.getText().toString());
        			beat2 = Integer.valueOf(mBeat2Edit.getText().toString());
        		} catch(NumberFormatException e) {
        			// not a number: treated as an invalid beat
        			beat1 = 0;
        			beat2 = 0;
        		}
        		// The two beats are stored together or not at all; a non-number parses to 0, which
        		// beatValid always rejects.
        		if(beatValid(beat1, beat2)) {
	        		mSong.mBeat1 = beat1;
	        		mSong.mBeat2 = beat2;
        		} else {
        			Toast.makeText(MelodyActivity.this, getString(R.string.edit_dlg_beat_error), Toast.LENGTH_LONG).show();
        		}
            }
        });
        alertDlg.setNegativeButton(android.R.string.cancel, null);

        alertDlg.show();
    }

	/**
	 * Valid only when both beats are positive and beat2 equals 2 raised to mSong.getFlag(beat2);
	 * for beat2 = 4 this holds when getFlag returns 2.
	 */
	private boolean beatValid(int beat1, int beat2) {
		boolean valid = false;
		if(beat1 > 0 && beat2 > 0) {
			int flag = mSong.getFlag(beat2);
			// Math.pow returns a double, so beat2 is widened and the comparison is exact only for
			// powers that a double holds exactly.
			if(beat2 == Math.pow(2, flag)) {
				valid = true;
			}
		}
		return valid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if(requestCode == REQUEST_RECORD) {
				// The record screen is expected to have written its result to the same file, so
				// the song is reloaded and redrawn.
				mSong.load(MainActivity.TMP_XYS);
				mChartView.drawChart();
			}
		}
	}

	/**
	 * Asks for confirmation; only OK calls doClear, which clears the song and redraws the chart.
	 */
	private void showClear() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(R.string.clear_or_not);
		alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		doClear();
	        }
	    });
		alertDlg.setNegativeButton(android.R.string.cancel, null);

	    alertDlg.show();
	}

    private void doClear() {
    	mSong.clear();
    	mChartView.drawChart();
    }

}
