/*
 * Draws a horizontally scrolling strip of the song held by the hosting MelodyActivity, with the
 * note at the song's current position kept in a white column at the centre. The constructor scales
 * the font from the screen size and sets up the paints. onSizeChanged records the view size and
 * builds the edge-fade shaders. onDraw reads pitch strings, lengths, levels and words from mSong
 * on every pass. Callers refresh the strip through drawChart, which only schedules a new onDraw.
 */
package com.belvavo.sing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class ChartView extends View {

	private MelodyActivity mContext = null;

	private int mWidth = 0;
	private int mHeight = 0;
	private int mFontSize = 16;

	private Paint mPaintMask = new Paint();
	private Paint mPaintLeftMask = new Paint();
	private Paint mPaintRightMask = new Paint();
	private Paint mPaintPen = new Paint();
	
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast means the view can only be inflated inside a MelodyActivity, whose mSong is
		// read on every draw.
		mContext = (MelodyActivity) context;

		DisplayMetrics dm = new DisplayMetrics();       
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Scales the base size of 16 by the shorter screen side over 320, so the size is the same
		// in either orientation: a shorter side of 480 gives 16 × 1.5 = 24, and the compound
		// assignment truncates back to int.
		if (dm.widthPixels < dm.heightPixels)	
			mFontSize *= dm.widthPixels / 320.0f ;
		else
			mFontSize *= dm.heightPixels / 320.0f ;
		
		mPaintMask.setStyle(Paint.Style.FILL);
		mPaintMask.setAntiAlias(true);
		mPaintMask.setColor(Color.WHITE);
		
		mPaintPen.setStyle(Paint.Style.FILL);
		mPaintPen.setAntiAlias(true);
		mPaintPen.setTextSize(mFontSize);	
		mPaintPen.setColor(Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each note takes one font-width cell. For example, width 330 and font 16 give 19 cells
		// and center_x 157.
		int rows = (mWidth - mFontSize) / mFontSize;
		int center_x = (mWidth - mFontSize)/2;
		int dist_y = mFontSize/4;
		int start;
		
		int ct = mContext.mSong.getCurrentPos();
		
		canvas.drawRect(center_x, 0, center_x+mFontSize, mHeight, mPaintMask);

		ViewGroup.LayoutParams param = getLayoutParams();
		// Height is forced to 4.5 font sizes (72 px at 16) on every pass. This happens before the
		// empty-song return, so the strip keeps its size even with nothing to draw.
		param.height = mFontSize * 9 / 2 ;
		setLayoutParams(param);

		if(mContext.mSong.getSongLength() == 0  || ct < 0 )
			return;
		// The window of notes is centred on the current note and clamped at the start: ct 3 with
		// 19 rows gives start 0 and stop 19, or the song length if that is shorter.
		start = ct - rows / 2;
		if (start < 0)
			start = 0;
		int stop = start + rows;
		if (stop > mContext.mSong.getSongLength())
			stop = mContext.mSong.getSongLength();

		for (int i = start; i < stop; i++) {
			// Position is relative to the current note, so note ct lands at center_x and each
			// earlier note sits one cell further left.
			int x = center_x - (ct - i) * mFontSize;
			int toneLevel = mContext.mSong.getTonePitchLevel(i);
			int toneLen = mContext.mSong.getToneLength(i);					
			int toneDiv = 0;
			// Shorter lengths get more underlines: up to 15 gives three, up to 30 gives two, up to
			// 60 gives one, and longer lengths get none.
			if (toneLen <= 15)
				toneDiv = 3;
			else if (toneLen <= 30)
				toneDiv = 2;
			else if (toneLen <= 60)
				toneDiv = 1;
			String cs = mContext.mSong.getTonePitchString(i);
			
			// 时值
			if (toneLen > 240)
			{
				// Lengths over 240 get three short dashes after the glyph, each a third of half a
				// cell wide. Over 180 gets one longer dash, over 120 a small square, and shorter
				// notes are only shifted a quarter cell right.
				int sub = mFontSize /2/3 ;
				canvas.drawText(cs, x, mFontSize*2, mPaintPen);
				canvas.drawRect(mFontSize/2+x+1, mFontSize*3/2, mFontSize/2+x+sub-1, mFontSize*3/2+2, mPaintPen);
				canvas.drawRect(mFontSize/2+x+sub+1, mFontSize*3/2, mFontSize/2+x+sub*2-1, mFontSize*3/2+2, mPaintPen);
				canvas.drawRect(mFontSize/2+x+sub*2+1, mFontSize*3/2, mFontSize/2+x+sub*3-1, mFontSize*3/2+2, mPaintPen);
			}
			else if (toneLen > 180)
			{
				canvas.drawText(cs, x, mFontSize*2, mPaintPen);
				canvas.drawRect(mFontSize/2+x+1, mFontSize*3/2, mFontSize+x-1, mFontSize*3/2+2, mPaintPen);
			}
			else if (toneLen > 120)
			{
				canvas.drawText(cs, x, mFontSize*2, mPaintPen);
				canvas.drawRect(mFontSize*3/4+x-2, mFontSize*3/2-2, mFontSize*3/4+x+2, mFontSize*3/2+2, mPaintPen);
			}
			else
			{
				canvas.drawText(cs, x+mFontSize/4, mFontSize*2, mPaintPen);
			}

			canvas.drawText(mContext.mSong.getToneWord(i), x, mFontSize*4, mPaintPen);

			// 连字符
			int dl=0;
			for(int j=0; j<toneDiv ;j++)
			{
				dl++;
				canvas.drawRect(x+2, mFontSize*2+dl*dist_y,x+mFontSize-2, mFontSize*2+dl*dist_y+2, mPaintPen);
			}
			// 低音点
			if(toneLevel < 4)
			{
				for(int j=0; j< 4-toneLevel ;j++)
				{
					dl++;
					canvas.drawCircle(x+mFontSize/2, mFontSize*2+dl*dist_y, 2.0f, mPaintPen);
				}
			}
			// 高音点
			if(toneLevel > 4)
			{
				for(int j=0; j< toneLevel-4 ;j++)
				{
					// High dots stack upward from one font size down, one dist_y step each; level
					// 4 draws no dots either way.
					canvas.drawCircle(x+mFontSize/2, mFontSize-j*dist_y, 2.0f, mPaintPen);
				}
			}
			
		}
		// The fade masks are drawn last so they cover the notes near the edges.
		canvas.drawRect(0, 0, center_x, mHeight, mPaintLeftMask);
		canvas.drawRect(center_x+mFontSize, 0, mWidth, mHeight, mPaintRightMask);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		
		// Each fade spans a third of the width outside the centre cell, from opaque grey at the
		// outer edge to transparent inward; CLAMP keeps it transparent beyond that span.
		int imw = (mWidth - mFontSize)/3;
		Shader shaderLeft = new LinearGradient( 0, mHeight, 
				imw, mHeight, 
				new int[] {0xFFdddddd, 0x00dddddd }, null, Shader.TileMode.CLAMP);
		mPaintLeftMask.setShader(shaderLeft);
		Shader shaderRight = new LinearGradient( mWidth - imw, mHeight, 
				mWidth, mHeight, 
				new int[] {0x00dddddd, 0xFFdddddd }, null, Shader.TileMode.CLAMP);
		mPaintRightMask.setShader(shaderRight);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	// 刷新/重绘
	protected void drawChart() {
		invalidate();
	}
}
