/*
 * Draws a seek window over a strip of 52 slots and snaps touches to one of eight positions. The
 * clear window is 8/52 of the width wide and slides across the first 44/52 as mPercent goes from 0
 * to 100; everything outside it is shaded with translucent black. A touch sets mPercent, redraws
 * and notifies the registered listener.
 */
package com.belvavo.sing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekView extends View {
    private static final String TAG = "SeekView";
    private static final boolean mDebug = false;
    private Paint mPaintMask = new Paint();
    private OnSeekListener mSeekFunc = null;
    private int mPercent = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mMaskWidth = 0;

    public SeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintMask.setStyle(Paint.Style.FILL);
        mPaintMask.setAntiAlias(true);
        mPaintMask.setColor(0x66000000);
    }

    protected void onDraw(Canvas canvas) {
        // Integer math runs left to right: with width 520 and 36 percent, 520*44/52 is 440, times
        // 36 over 100 is 158, so the window spans 158 to 238.
        int x = mWidth * 44 / 52 * mPercent / 100;
        canvas.drawRect(0, 0, x, mHeight, mPaintMask);

        canvas.drawRect(x + mMaskWidth, 0, mWidth, mHeight, mPaintMask);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        mMaskWidth = mWidth * 8 / 52;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public interface OnSeekListener {
        public void onSeek(View v);
    };

    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Map the touch to one of 52 key slots and snap to a fixed seek step
            int pos = (int)(x) * 100 / mWidth;
            pos = pos * 52 / 100;
            if (pos < 2) {
                mPercent = 0;
            } else if (pos < 9) {
                mPercent = 4;
            } else if (pos < 16) {
                mPercent = 20;
            } else if (pos < 23) {
                mPercent = 36;
            } else if (pos < 30) {
                mPercent = 52;
            } else if (pos < 37) {
                mPercent = 68;
            } else if (pos < 44) {
                mPercent = 84;
            } else {
                mPercent = 100;
            }
            if (mPercent < 0) {
                mPercent = 0;
            }
            if (mPercent > 100) {
                mPercent = 100;
            }
            invalidate();
            if (mSeekFunc != null) {
                mSeekFunc.onSeek(this);
            }
            break;
        default:
            break;
        } 
        // Returning true for every action keeps the gesture coming to this view, though only the
        // initial press moves the window.
        return true;
    }

    void setOnSeekListener(OnSeekListener seekFunc) {
        mSeekFunc = seekFunc;
    }

    public int getPercent() {
        return mPercent;
    }

    /**
     * Takes the value as given, without snapping, and does not call the listener.
     */
    public void setPercent(int percent) {
        mPercent = percent;
        invalidate();
    }
}
