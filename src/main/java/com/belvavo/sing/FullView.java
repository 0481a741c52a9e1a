/*
 * Renders a song as numbered notation into an off-screen bitmap, shows it, and resizes the view's
 * height to fit. refreshBitmap runs drawPic twice: first with DRAW_NO and a null canvas to measure
 * the height, then with DRAW_NORMAL on a bitmap of that height. drawPic lays out the header
 * through drawHeader and each note through drawNote. A double tap stores a flag point, and the
 * normal pass marks the note under that point and makes it the song's start. getBitmap repaints
 * the same layout without the flag into a copy with a border.
 */
package com.belvavo.sing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class FullView extends View {
    private static final String TAG = "FullView";
    private static final boolean mDebug = true;

    /**
     * Draw modes for drawPic. 0 paints everything except the start flag, and 1 also marks the note
     * under mFlag. 2 paints nothing and only advances the layout to measure the height, which is
     * why a null canvas is allowed with it.
     */
    private static final int DRAW_WITHOUT_FLAG = 0;
    private static final int DRAW_NORMAL = 1;
    private static final int DRAW_NO = 2;

    /**
     * White margin in pixels added on each side of the bitmap returned by getBitmap.
     */
    private static final int BORDER = 10;

    private BaseActivity mContext;
    private int mWidth = 0;
    private int mHeight = 0;

    private int mFontSize = 20; //default size is 20

    /**
     * Time in milliseconds of the last single press; its start value of 0 means the first press
     * can never count as a double tap.
     */
    private long mPressBegin = 0;

    private Paint mPaintPen = new Paint();

    private PointF mMotionStart = new PointF(-1, -1);
    /**
     * The value (-1, -1) means no flag: every note cell starts at an x and y of at least 0, so
     * fitFlag cannot match it.
     */
    private PointF mFlag = new PointF(-1, -1);  //play start flag   
    /**
     * Rendered page, as wide as the view and as tall as drawPic measured; it stays null until the
     * view has a size and the song has notes.
     */
    private Bitmap mBm = null;

    private Bitmap mFlagBmp;

    public FullView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = (BaseActivity) context;

        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Scaling by the shorter screen side keeps the text size the same in both orientations; a
        // 720x1280 screen gives 20 * 720 / 320 = 45.
        if (dm.widthPixels < dm.heightPixels) {
            mFontSize = (int) (mFontSize * (float) (dm.widthPixels / 320.0F));
        } else {
            mFontSize = (int) (mFontSize * (float) (dm.heightPixels / 320.0F));
        }

        mPaintPen.setStyle(Paint.Style.FILL);
        mPaintPen.setAntiAlias(true);

        mPaintPen.setTextSize(mFontSize);
        mPaintPen.setColor(Color.BLACK);

        mFlagBmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_flag);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBm != null) {
            canvas.drawBitmap(mBm, 0, 0, mPaintPen);

            // Setting the layout height to the bitmap's height makes the next onSizeChanged see
            // matching sizes, so the bitmap is not rebuilt again.
            if (mHeight != mBm.getHeight()) {
            	//update view height
                ViewGroup.LayoutParams param = getLayoutParams();
                param.height = mBm.getHeight();
                setLayoutParams(param);
            }
        } else {
            // With no bitmap yet, one is built once the song has notes, which covers a song loaded
            // after the view got its size.
            if (mContext.mSong.getSongLength()>0) {
                refreshBitmap();
            }
        }
    }

    /**
     * Inclusive bounds test of the flag point against the rectangle at (x, y) that is w wide and h
     * tall.
     */
    private boolean fitFlag(int x, int y, int w, int h) {
        if (mFlag.x >= x && mFlag.x <= x + w && mFlag.y >= y && mFlag.y <= y + h) {
            return true;
        }
        return false;
    }

    /**
     * Returns the y where the notes begin: the title height (1.5 times mFontSize, or 0 with no
     * title) plus two text lines. With DRAW_NO it only measures, so the canvas may be null.
     */
    private int drawHeader(Canvas canvas, int drawflag) {
        int header = 0;
        int fontsize = mFontSize * 3 / 2;
        mPaintPen.setTextSize(fontsize);
        if (!mContext.mSong.mTitle.equals("")) {
            header += fontsize;
            if (drawflag != DRAW_NO)
                canvas.drawText(mContext.mSong.mTitle,
                        (mWidth - (int) mPaintPen.measureText(mContext.mSong.mTitle)) / 2, header, mPaintPen);
        }
        // Resetting to mFontSize here leaves the shared paint at note size for drawPic and
        // drawNote.
        fontsize = mFontSize;
        mPaintPen.setTextSize(fontsize);
        if (!mContext.mSong.mComposer.equals("") || !mContext.mSong.mPoet.equals("")) {
            String composerText = mContext.getString(R.string.edit_dlg_composer) + ":"
                    + mContext.mSong.mComposer;
            String poetText = mContext.getString(R.string.edit_dlg_poet) + ":"
                    + mContext.mSong.mPoet;

            // Both credit lines use the smaller left edge so they line up at the left, clamped to
            // 0 when a line is wider than the view.
            int x1 = mWidth - (int) mPaintPen.measureText(composerText);
            int x2 = mWidth -  (int) mPaintPen.measureText(poetText);
            int x = x1 < x2 ? x1 : x2;
            if (x < 0)
                x = 0;

            if (drawflag != DRAW_NO) {
                if (!mContext.mSong.mComposer.equals("")) {
                    canvas.drawText(composerText, x, header + fontsize, mPaintPen);
                }
                if (!mContext.mSong.mPoet.equals("")) {
                    canvas.drawText(poetText, x, header + fontsize * 2, mPaintPen);
                }
            }
        }

        // The time signature is drawn at the left as beat1 over a short bar over beat2, on the
        // same rows as the credit lines.
        if (drawflag != DRAW_NO) {
            canvas.drawRect(0, header + fontsize + 2, fontsize, header + fontsize + 4, mPaintPen);
            canvas.drawText(String.valueOf(mContext.mSong.mBeat1), fontsize / 4, header + fontsize,
                    mPaintPen);
            canvas.drawText(String.valueOf(mContext.mSong.mBeat2), fontsize / 4,
                    header + fontsize * 2, mPaintPen);
        }

        return (header + fontsize * 2);
    }

    /**
     * Draws one cell that is fontsize wide and four fontsize tall: the pitch text on row two and
     * the lyric on row four. Underline bars and low dots stack downward by step, and high dots go
     * upward from row one.
     */
    private void drawNote(Canvas canvas, int drawflag, int idx, int x, int y, int fontsize) {
        int count = 0;
        int step = fontsize / 4;
        int level = mContext.mSong.getTonePitchLevel(idx);

        String str = mContext.mSong.getTonePitchString(idx);
        int len = mContext.mSong.getToneLength(idx);

        // Shorter lengths get more underline bars: up to 15 gives 3, up to 30 gives 2, up to 60
        // gives 1, and anything longer gets none.
        int flags = 0;
        if (len <= 15) {
            flags = 3;
        } else if (len <= 30) {
            flags = 2;
        } else if (len <= 60) {
            flags = 1;
        }
        // Longer lengths add marks after the pitch instead. Over 240 gives three dashes splitting
        // half a cell into thirds, over 180 one dash, and over 120 a small square; otherwise the
        // pitch moves right by a quarter cell.
        if (len > 240) {
            int seg = (fontsize / 2) / 3;
            canvas.drawText(str, x, y + fontsize * 2, mPaintPen);
            canvas.drawRect(x + fontsize / 2 + 1, y + fontsize * 3 / 2, x + fontsize / 2 + seg - 1,
                    y + fontsize * 3 / 2 + 2, mPaintPen);
            canvas.drawRect(x + fontsize / 2 + seg + 1, y + fontsize * 3 / 2, x + fontsize / 2 + seg * 2
                    - 1, y + fontsize * 3 / 2 + 2, mPaintPen);
            canvas.drawRect(x + fontsize / 2 + seg * 2 + 1, y + fontsize * 3 / 2, x + fontsize / 2
                    + seg * 3 - 1, y + fontsize * 3 / 2 + 2, mPaintPen);
        } else if (len > 180) {
            canvas.drawText(str, x, y + fontsize * 2, mPaintPen);
            canvas.drawRect(x + fontsize / 2 + 1, y + fontsize * 3 / 2, x + fontsize - 1,
                    y + fontsize * 3 / 2 + 2, mPaintPen);
        } else if (len > 120) {
            canvas.drawText(str, x, y + fontsize * 2, mPaintPen);
            canvas.drawRect(x + fontsize * 3 / 4 - 2, y + fontsize * 3 / 2 - 2, x + fontsize * 3 / 4
                    + 2, y + fontsize * 3 / 2 + 2, mPaintPen);
        } else {
            canvas.drawText(str, x + fontsize / 4, y + fontsize * 2, mPaintPen);
        }

        canvas.drawText(mContext.mSong.getToneWord(idx), x, y + fontsize * 4, mPaintPen);

        // count carries on from the bars into the low dots, so the dots sit under the last bar.
        // For example, fontsize 20 (step 5), length 20 and level 2 give bars at y+45 and y+50, and
        // dots at y+55 and y+60.
        for (int j = 0; j < flags; j++) {
            count++;
            canvas.drawRect(x, y + fontsize * 2 + count * step, x + fontsize, y + fontsize * 2 + count
                    * step + 2, mPaintPen);
        }

        if (level < 4) {
            for (int j = 0; j < 4 - level; j++) {
                count++;
                 canvas.drawCircle(x + fontsize /2, y + fontsize * 2 + count* step,  2, mPaintPen);
            }
        }
        if (level > 4) {
            for (int j = 0; j < level -4; j++) {
                 canvas.drawCircle(x + fontsize /2, y + fontsize - j* step,  2, mPaintPen);
            }
        }

        /* draw flag */
        if (drawflag == DRAW_NORMAL) {
            // Only the normal pass moves the play start, so the pass in getBitmap leaves the start
            // unchanged.
            if (fitFlag(x, y, fontsize, fontsize * 4)) {
                    mContext.mSong.setStart(idx);
                    canvas.drawBitmap(mFlagBmp, x, y + fontsize * 2, mPaintPen);
            }
        }
    }

    /**
     * @param canvas
     * @param drawflag
     * @return height of the picture, 0 if the song is empty
     */
    private  int drawPic(Canvas canvas, int drawflag) {
        int time;
        int x = 0, y = 0;
        int idx = -1;
        if (mContext.mSong.getSongLength()<=0) return 0;

        int fontsize = mFontSize;
        // Length of one bar: 120 divided by beat2/4, times beat1. For 3/4 that is 120 / 1 * 3 =
        // 360; for 6/8 it is 120 / 2 * 6 = 360.
        int beat = (int) (120 / ((float) mContext.mSong.mBeat2 / 4) * mContext.mSong.mBeat1);
        time = 0;
        x = 0;

        //Draw header first
        y = drawHeader(canvas, drawflag);

        if (drawflag != DRAW_NO) {
            /*
             * draw first division
             */
            canvas.drawRect(x + fontsize / 2 - 1, y + fontsize, x + fontsize / 2 + 1,y + fontsize * 3, mPaintPen);
        }
        // The first note starts one cell in, after the opening bar line at x 0.
        x += fontsize;
        idx = 0;
        while(idx < mContext.mSong.getSongLength()) {
            time += mContext.mSong.getToneLength(idx);

            if (drawflag != DRAW_NO) {
                drawNote(canvas, drawflag, idx, x, y, fontsize);
            }

            x += fontsize;
            // Wrap to a new row, four font heights lower, when x passes mWidth - fontsize. With a
            // width of 200 and fontsize 20, the first row holds notes at x 20 to 180.
            if (x > mWidth - fontsize) {
                x = 0;
                y += fontsize * 4;
            }
            // time is reset to 0 rather than reduced, so a note running past the bar does not
            // carry over into the next bar.
            if (time >= beat) {
                time = 0;
                if (drawflag != DRAW_NO) {
                    canvas.drawRect(x + fontsize / 2 - 1, y + fontsize, x + fontsize / 2 + 1, y
                            + fontsize * 3, mPaintPen);
                }
                x += fontsize;
                if (x > mWidth - fontsize) {
                    x = 0;
                    y += fontsize * 4;
                }
            }
            idx++;
        }
        // Adds the last row's height plus a 5 pixel margin, so the result is the full picture
        // height that refreshBitmap allocates.
        y += fontsize * 4 + 5;
        return y;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;

        Log.d(TAG, " " + w + " " + h);

        super.onSizeChanged(w, h, oldw, oldh);

        // The bitmap is rebuilt only when there is none or its size differs from the view's, which
        // ends the resize cycle that onDraw starts.
        if (mBm == null) {
            refreshBitmap();
        } else {
            if (mBm != null) {
                if (mBm.getWidth() != mWidth || mBm.getHeight() != mHeight) {
                    refreshBitmap();
                }
            }
        }

    }

    /**
     * Resetting the start and the flag before redrawing gives a picture with no flag, and playback
     * from the first note.
     */
    protected void drawFull() {
        /* reset play parameter */
        mContext.mSong.setStart(0);
        /* reset view parameter */
        mFlag.set(-1, -1);
        refreshBitmap();
    }

    /**
     * Returns null when nothing has been rendered. Otherwise it repaints at the current bitmap's
     * size without the flag, then copies into a larger bitmap with a BORDER margin, so 480x600
     * becomes 500x620.
     */
    public Bitmap getBitmap() {
    	 Bitmap real;
        if (mBm == null) {
            return null;
        } else {
        	Bitmap bmp = Bitmap.createBitmap(mBm.getWidth(),mBm.getHeight(), Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas();
        	canvas.setBitmap(bmp);
        	canvas.drawColor(Color.WHITE);
        	drawPic(canvas, DRAW_WITHOUT_FLAG);
        	
        	real = Bitmap.createBitmap(bmp.getWidth()+2*BORDER,bmp.getHeight()+2*BORDER, Bitmap.Config.ARGB_8888);
        	canvas.setBitmap(real);
        	canvas.drawColor(Color.WHITE);
        	canvas.drawBitmap(bmp, BORDER, BORDER, mPaintPen);
        	System.gc();
        	
            return real;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Only ACTION_DOWN is handled; returning false means the view gets no further events of
        // that gesture.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                PointF newcur = new PointF(event.getX(), event.getY());

                long end = System.currentTimeMillis();
                long length = end - mPressBegin;

                int dis = (int) ((mMotionStart.x - event.getX()) * (mMotionStart.x - event.getX()) +
                        (mMotionStart.y - event.getY()) * (mMotionStart.y - event.getY()));
                // A second press within 1000 ms and within 30 pixels (squared distance under 900)
                // counts as a double tap.
                if (length < 1000 && dis < 900) {
                    Log.d(TAG, "Double click " + event.getX() + ", " + event.getY());
                    mFlag.set(event.getX(), event.getY());
                    // The start is reset before the redraw; the DRAW_NORMAL pass then sets it to
                    // the note under the new flag, or leaves it at 0 if no cell is hit.
                    mContext.mSong.setStart(0);
                    refreshBitmap();
                } else {
                    // A single press restarts the double-tap window and clears the flag without
                    // redrawing.
                    mMotionStart.set(event.getX(), event.getY());
                    mPressBegin = System.currentTimeMillis();
                    mFlag.set(-1, -1);
                }
                break;
            default:

        }

        return false;
    }

    private void refreshBitmap() {
        Log.d(TAG, "refreshBitmap()");
        // Nothing is drawn until onSizeChanged has supplied a width and height.
        if (mWidth > 0 && mHeight > 0) {
            if (mBm != null && !mBm.isRecycled()) 
                mBm.recycle();


            mBm = null;
            System.gc();

            if (mContext.mSong.getSongLength()>0) {
                // The measuring pass with a null canvas sets the height, and the drawing pass lays
                // out the same way, so the bitmap fits the picture exactly.
                int h = drawPic(null, DRAW_NO);

                if (h > 0) {
                    Log.d(TAG, "getPic height " + h);
                    mBm = Bitmap.createBitmap(mWidth, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(mBm);
                    canvas.drawColor(Color.WHITE);
                    drawPic(canvas, DRAW_NORMAL);
                }
            }
            invalidate();
        }
    }

}
