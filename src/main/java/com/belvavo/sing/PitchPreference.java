/*
 * Shows a dialog with a seek bar for the song pitch and, when mAutomaticAvailable is set, a
 * checkbox for automatic pitch; the choice is saved through Params. The seek bar covers pitch
 * 128..256 as progress 0..128. The seek-bar and checkbox callbacks only update the pending fields
 * mOldPitch and mOldAutomatic. Only a positive close writes them to Params; any other close leaves
 * Params unchanged.
 */
package com.belvavo.sing;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class PitchPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {

    /** Max value of pitch. */
    private static final int MAX_VALUE = 256;

    /** Min value of pitch. */
    private static final int MIN_VALUE = 128;

    /** Seek bar object. */
    private SeekBar mSeekBar;

    private CheckBox mCheckBox;

    /**
     * When false, the checkbox is hidden, the seek bar is shown, and a positive close stores a
     * manual pitch.
     */
    private boolean mAutomaticAvailable = false;

    /**
     * Pending automatic choice, loaded from Params at construction and changed by the checkbox.
     */
    private boolean mOldAutomatic;

    /** Old pitch value. */
    private int mOldPitch;

    /**
     * Settings store, read when the dialog opens and written in onDialogClosed.
     */
    private Params mParams;

    /**
     * Instantiates a new pitch preference.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public PitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.preference_dialog_pitch);

        mParams = new Params(context);
        mOldAutomatic = mParams.getSongPitchAuto();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            /*
             * Initialize SeekBar.
             */
            mSeekBar.setMax(MAX_VALUE - MIN_VALUE);
            // The stored pitch is read each time the dialog opens, so a pitch of 200 shows as
            // progress 72.
            mOldPitch = mParams.getSongPitch();
            mSeekBar.setProgress(mOldPitch - MIN_VALUE);
            mSeekBar.setOnSeekBarChangeListener(this);
        }
        // The checkbox is read without a null check. When automatic mode is unavailable it is
        // hidden, and setMode(false) makes the seek bar visible.
        mCheckBox = (CheckBox) view.findViewById(R.id.automatic_mode);
        if (mAutomaticAvailable) {
            mCheckBox.setOnCheckedChangeListener(this);
            mCheckBox.setChecked(mOldAutomatic);
            setMode(mOldAutomatic);
        } else {
            mCheckBox.setVisibility(View.GONE);
            setMode(false);
        }
    }

    /**
     * Sets the pitch.
     *
     * @param pitch the new pitch
     */
    private void setPitch(int pitch) {
        mOldPitch = pitch;
    }

    /**
     * Hides the seek bar in automatic mode, since a positive close then saves automatic without
     * the manual pitch.
     */
    private void setMode(boolean automatic) {
        if (automatic) {
            if (mSeekBar != null) {
                mSeekBar.setVisibility(View.GONE);
            }
        } else {
            if (mSeekBar != null) {
                mSeekBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Converts progress back to pitch, so 72 gives 200; it is stored only on a positive close.
        setPitch(progress + MIN_VALUE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mOldAutomatic = isChecked;
        setMode(mOldAutomatic);
        // Leaving automatic mode takes the seek bar's current position as the pitch to save.
        if (!isChecked && mSeekBar != null) {
            setPitch(mSeekBar.getProgress() + MIN_VALUE);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Automatic is saved only when it is both available and chosen; otherwise automatic is
        // turned off and the pending pitch is stored.
        if (positiveResult) {
            if (mAutomaticAvailable && mOldAutomatic) {
                mParams.setSongPitchAuto(true);
            } else {
                mParams.setSongPitchAuto(false);
                mParams.setSongPitch(mOldPitch);
            }
        }
    }
}
