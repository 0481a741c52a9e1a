/*
 * Draws a horizontally scrolling 88-key piano keyboard, eight white keys wide, and turns touches
 * on it into key presses. Each PianoKey takes its colour and label from Song.mFlag. It works out
 * its on-screen rectangle from the shared scroll index mStart and the key width mKeyWidth.
 * onSizeChanged sets mKeyWidth and scales the key bitmaps; until it has run, onDraw paints only
 * black. Touches play the key through Song, and when a press ends the key plus 21 and a duration
 * flag go to the registered OnPressListener.
 */
package com.belvavo.sing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class PianoView extends View {
    private static final String TAG = PianoView.class.getSimpleName();
    private static final boolean mDebug = false;

    /**
     * Receives a finished press: tone is the key index plus 21 and flag is Song.getToneFlag of the
     * hold time in milliseconds.
     */
    public interface OnPressListener {
        void onPress(View pianoView, int tone, int flag);
    }

    private OnPressListener mOnPressFunc = null;

    /**
     * Cast from the constructor's context, so the view can only be inflated inside a
     * MelodyActivity; it is also passed to Song.play.
     */
    private MelodyActivity mContext;
    private Bitmap mWhiteBmp = null;
    private Bitmap mBlackBmp;
    private Paint mPaintPen = new Paint();
    private Paint mPaintWhiteMask = new Paint();
    private Paint mPaintBlackMask = new Paint();
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Index of the key under the finger, or -1 when none; it picks the highlight mask in onDraw
     * and the tone reported by endPress.
     */
    private int mPressed = -1;
    /**
     * Index of the leftmost shown key, kept within 0..75; the scroll methods step past a black key
     * at the new position.
     */
    private int mStart = 0;
    /**
     * Width of one white key, an eighth of the view width, set in onSizeChanged.
     */
    private int mKeyWidth = 0;

    /**
     * One of the 88 keys: colour and label are fixed at construction, while the rectangle is
     * recomputed from the current scroll on each getRect call.
     */
    class PianoKey {
        public int mIdx = 0;
        public boolean mIsBlack = false;
        public String mStr = null;

        public PianoKey() {
        };

        /**
         * A key is white when Song.mFlag is 0. The label counts the white keys before idx: the
         * letter cycles A..G with that count and the number is (count + 5) / 7, so count 0 gives
         * "A0", count 1 "B0" and count 2 "C1", with the number changing at each C.
         */
        public PianoKey(int idx) {
            mIdx = idx;
            int tmp = 0;
            if (Song.mFlag[idx] == 0) {
                mIsBlack = false;
            } else {
                mIsBlack = true;
            }
            for (int i = 0; i < idx; i++) {
                if (Song.mFlag[i] == 0) {
                    tmp++;
                }
            }
            mStr = String.format("%c%d", (char) (tmp % 7 + 'A'), ((tmp + 5) / 7));
        }

        /**
         * Fills r in view coordinates. The boundary is the width of the white keys before this key
         * minus that of the white keys before mStart: a black key is centred on it at the black
         * bitmap's size, a white key starts at it. If the matching bitmap is not built yet, r is
         * left unchanged. Example: key width 60, three white keys before the key and one before
         * mStart give left 120 for a white key.
         */
        public void getRect(Rect r) {
            int tmp = 0;
            int start = 0;
            for (int i = 0; i < mStart; i++) {
                if (Song.mFlag[i] == 0) {
                    start += mKeyWidth;
                }
            }
            for (int i = 0; i < mIdx; i++) {
                if (Song.mFlag[i] == 0) {
                    tmp += mKeyWidth;
                }
            }
            if (mIsBlack) {
                if (mBlackBmp != null) {
                    r.left = tmp - start - mBlackBmp.getWidth() / 2;
                    r.right = tmp - start + mBlackBmp.getWidth() / 2;
                    r.top = 0;
                    r.bottom = mBlackBmp.getHeight();
                }
            } else {
                if (mWhiteBmp != null) {
                    r.left = tmp - start;
                    r.right = tmp - start + mWhiteBmp.getWidth();
                    r.top = 0;
                    r.bottom = mWhiteBmp.getHeight();
                }
            }
        }
    }

    /**
     * All keys, filled in the constructor; index i is played as tone i + 21 through Song.play.
     */
    private PianoKey[] mKey = new PianoKey[88];

    /**
     * Time in milliseconds when the current key press began, read by endPress.
     */
    private long mPressBegin = 0;

    /**
     * Label text size in pixels, scaled in the constructor from this base of 16.
     */
    private int mFontSize = 16;

    /**
     * Maps mStart 0..75 to 0..100 with integer division, so 37 gives 49.
     */
    public int getPercent() {
        int percent = mStart * 100 / 75;
        return percent;
    }

    /**
     * Inverse of getPercent, so 50 gives 37. After clamping, a black key at that index is stepped
     * over to the next key and the result is clamped again.
     */
    public void setPercent(int percent) {
        mStart = percent * 75 / 100;
        if (mStart < 0) {
            mStart = 0;
        }
        if (mStart > 75) {
            mStart = 75;
        }
        if (Song.mFlag[mStart] == 1) {
            mStart++;
        }
        if (mStart > 75) {
            mStart = 75;
        }
        invalidate();
    }

    /**
     * Moves left by step keys; each step also skips a black key it lands on, and movement stops at
     * 0.
     */
    public void onPrev(int step) {
        for (int i = 0; i < step; i++) {
            mStart--;
            if (mStart < 0) {
                mStart = 0;
                break;
            }
            if (Song.mFlag[mStart] == 1) {
                mStart--;
            }
            if (mStart < 0) {
                mStart = 0;
                break;
            }
        }
        invalidate();
    }

    /**
     * Moves right by step keys, skipping a black key landed on and holding mStart at 75.
     */
    public void onNext(int step) {
        for (int i = 0; i < step; i++) {
            mStart++;
            if (Song.mFlag[mStart] == 1) {
                mStart++;
            }
            if (mStart > 75) {
                mStart = 75;
            }
        }
        invalidate();
    }

    /**
     * Returns the key index under (x, y), or -1. Black keys are tested first because they overlap
     * white keys and are drawn above them; the right and bottom edges count as inside.
     */
    private int getPressed(float x, float y) {
        Rect rect = new Rect(0, 0, 0, 0);
        for (int i = 0; i < 88; i++) {
            if (mKey[i].mIsBlack) {
                mKey[i].getRect(rect);
                if (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom) {
                    return i;
                }
            }
        }

        for (int i = 0; i < 88; i++) {
            if (!mKey[i].mIsBlack) {
                mKey[i].getRect(rect);
                if (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect rect = new Rect(0, 0, 0, 0);

        canvas.drawColor(Color.BLACK);

        if (mWhiteBmp != null && mBlackBmp != null) {
            // Drawing begins one key before mStart, so a key whose rectangle can reach past the
            // left edge is still drawn; it covers 15 key indices, capped at 88.
            int start;
            if (mStart > 0) {
                start = mStart - 1;
            } else {
                start = 0;
            }
            int end = start + 15;
            if (end > 88) {
                end = 88;
            }

            for (int i = start; i < end; i++) {
                if (!mKey[i].mIsBlack) {
                    mKey[i].getRect(rect);
                    canvas.drawBitmap(mWhiteBmp, rect.left, rect.top, null);
                }
            }

            // The white-key highlight is drawn before the black keys so any overlapping the
            // pressed key stay on top of it.
            if (mPressed >= 0 && mKey[mPressed].mIsBlack == false) {
                mKey[mPressed].getRect(rect);
                canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, mPaintWhiteMask);
            }

            // Black keys and white-key labels share one pass after all white bitmaps. A label is
            // offset by half of the key width minus mFontSize and sits mFontSize above the key's
            // bottom.
            for (int i = start; i < end; i++) {
                if (mKey[i].mIsBlack) {
                    mKey[i].getRect(rect);
                    canvas.drawBitmap(mBlackBmp, rect.left, rect.top, null);
                } else {
                    mKey[i].getRect(rect);
                    canvas.drawText(mKey[i].mStr, rect.left + (mWhiteBmp.getWidth() - mFontSize)
                                    / 2, rect.bottom - mFontSize,
                            mPaintPen);
                }
            }

            // The black highlight comes last so it covers the pressed black key's bitmap.
            if (mPressed >= 0 && mKey[mPressed].mIsBlack == true) {
                mKey[mPressed].getRect(rect);
                canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, mPaintBlackMask);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero width or height would give zero key width and zero bitmap scales, so only the
        // superclass is told.
        if (w == 0 || h == 0) {
            super.onSizeChanged(w, h, oldw, oldh);
            return;
        }

        // Eight white keys fill the width.
        mKeyWidth = w / 8;
        mWidth = w;
        mHeight = h;
        // The source drawables are decoded again on every size change and scaled to fit.
        Bitmap blackbmp = BitmapFactory.decodeResource(getResources(), R.drawable.piano_black);
        Bitmap whitebmp = BitmapFactory.decodeResource(getResources(), R.drawable.piano_white);

        float scalex = (float) mKeyWidth / whitebmp.getWidth();
        float scaley = (float) mHeight / whitebmp.getHeight();

        Matrix matrix = new Matrix();

        matrix.postScale(scalex, scaley);
        mWhiteBmp = Bitmap.createBitmap(whitebmp, 0, 0, whitebmp.getWidth(),
                whitebmp.getHeight(), matrix, true);

        // Black keys are 12/23 of a white key wide and 95/144 of the height, computed in integer
        // pixels before the cast: width 480 gives key width 60 and black width 31, and height 288
        // gives black height 190.
        scalex = (float) (mKeyWidth * 12 / 23) / blackbmp.getWidth();
        scaley = (float) (mHeight * 95 / 144) / blackbmp.getHeight();

        Matrix matrix1 = new Matrix();
        matrix1.postScale(scalex, scaley);
        mBlackBmp = Bitmap.createBitmap(blackbmp, 0, 0, blackbmp.getWidth(),
                blackbmp.getHeight(), matrix1, true);

        Shader shader;

        // The highlight shaders run vertically, from fully transparent at y 0 to the given
        // translucent colour at the bitmap's bottom, clamped below; key rectangles also start at y
        // 0.
        shader = new LinearGradient(mWhiteBmp.getWidth(), 0, mWhiteBmp.getWidth(),
                mWhiteBmp.getHeight(), new int[] {
                0, 0x99999999
            }, null, Shader.TileMode.CLAMP);
        mPaintWhiteMask.setShader(shader);

        shader = new LinearGradient(mBlackBmp.getWidth(), 0, mBlackBmp.getWidth(),
                mBlackBmp.getHeight(), new int[] {
                0, 0x99ffffff
            }, null, Shader.TileMode.CLAMP);
        mPaintBlackMask.setShader(shader);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The label size scales 16 by the shorter screen side over 320, so 720 px gives 36.
     */
    public PianoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = (MelodyActivity) context;

        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels < dm.heightPixels) {
            mFontSize = (int) (mFontSize * ((float) dm.widthPixels / 320));
        } else {
            mFontSize = (int) (mFontSize * ((float) dm.heightPixels / 320));
        }

        // Keys must exist before the first draw or touch, since both index mKey without checks.
        for (int i = 0; i < 88; i++) {
            mKey[i] = new PianoKey(i);
        }

        mPaintPen.setStyle(Paint.Style.FILL);
        mPaintPen.setAntiAlias(true);
        mPaintPen.setTextSize(mFontSize);
        mPaintPen.setColor(Color.BLACK);
    }

    private void startPress() {
        mPressBegin = System.currentTimeMillis();
    }

    /**
     * Reports the key that was down, if any, with its hold time converted by Song.getToneFlag; the
     * tone is the key index plus 21, the same offset used with Song.play.
     */
    private void endPress() {
        if (mPressed != -1) {
            long end = System.currentTimeMillis();
            int x = mPressed + 21;
            int length = Song.getToneFlag(end - mPressBegin);
            if (mOnPressFunc != null) {
                mOnPressFunc.onPress(this, x, length);
            }
        }
    }

    /**
     * Returning true keeps the move and up events of a gesture coming to this view. Sliding onto
     * another key counts as releasing the old key and pressing the new one, so each key visited is
     * reported separately with its own duration.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startPress();
                mPressed = getPressed(x, y);
                Song.play(mContext, mPressed + 21);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int tmp = getPressed(x, y);
                if (tmp != mPressed) {
                    endPress();
                    startPress();
                    mPressed = tmp;
                    Song.play(mContext, mPressed + 21);
                    invalidate();
                }
                break;
            }
            // A cancelled gesture still reports the press, as a normal release does.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                endPress();
                mPressed = -1;
                invalidate();
                break;
            }
        }
        return true;
    }

    /**
     * Only one listener is held: a new one replaces the old, and null stops reports.
     */
    public void setOnPressListener(OnPressListener listener) {
        mOnPressFunc = listener;
    }
}
