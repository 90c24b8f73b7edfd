/*
 * Draws a row of equal-width bars: a level count of them in the active color and the rest in the
 * inactive color. Colors, bar count, bar width and gap come from XML attributes. setLevel then
 * builds the bar rectangles from the view's current height and resizes the layout width to fit,
 * and draw paints from those rectangles.
 */
package com.velderex.openweather;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LevelStickView extends View {
	private static final int DEFAULT_COUNT = 10;
	
	private static final int PAINT_ACTIVE = 0;
	private static final int PAINT_INACTIVE = 1;
	private static final int LENGTH_PAINT = 2;
	
	private Paint []mPaint;
	private RectF []mRect;
	
	private int mLevel;
	private int mCount;
	private float mUnitWidth;
	private float mGap;
	
	public LevelStickView(Context context) {
		super(context);
		initialize();
	}
	
	public LevelStickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
		setTypes(context, attrs);
	}
	
	private void initialize() {
		mPaint = new Paint[LENGTH_PAINT];
		mPaint[PAINT_ACTIVE] = new Paint();
		mPaint[PAINT_INACTIVE] = new Paint();
		mLevel = 0;
	}
	
	/**
	 * Attribute indices are positional: 0 and 1 are colors, 2 is bar count, 3 is bar width and 4
	 * is gap.
	 */
	private void setTypes(Context context, AttributeSet attrs) {
        TypedArray types = context.obtainStyledAttributes(attrs,
        		R.styleable.LevelStickView);
        
        mPaint[PAINT_ACTIVE].setColor(types.getColor(
        		R.styleable.LevelStickView_levelActiveColor, Color.BLACK));
        mPaint[PAINT_INACTIVE].setColor(types.getColor(
        		R.styleable.LevelStickView_levelInactiveColor, Color.BLACK));
        mCount = types.getInt(R.styleable.LevelStickView_levelCount, DEFAULT_COUNT);
        mUnitWidth = types.getDimension(R.styleable.LevelStickView_levelUnitWidth, 0);
        mGap = types.getDimension(R.styleable.LevelStickView_levelGap, 0);
        types.recycle();
    }
	
	public void setLevel(int level) {
		mLevel = level;
		setRect();
	}
	
	private void setRect() {
		final int count = mCount;
		// Height is read at call time, so a call made before layout yields zero-height bars.
		final int height = getHeight();
		final float unitwidth = mUnitWidth;
		final float gap = mGap;
		final RectF []rects = new RectF[count];
		// Bars are placed right to left: the last index sits at x 0 and index 0 ends rightmost, so
		// the first mLevel indices, painted active, are the rightmost bars.
		float x = unitwidth;
		rects[count - 1] = new RectF(0, 0, x, height);
		for (int i = count - 2; i >= 0; i--) {
			x += gap;
			rects[i] = new RectF(x, 0, x + unitwidth, height);
			x += unitwidth;
		}
		mRect = rects;
		// The width ends as count*unitwidth + (count-1)*gap; with 3 bars of width 10 and a gap of
		// 2, x runs 10, 22, 34 and the width becomes 34.
		getLayoutParams().width = (int) x;
	}
	
	/**
	 * mRect exists only after setLevel; until then no bars are drawn.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mRect == null) return;
		for (int i = 0; i < mCount; i++) {
			canvas.drawRect(mRect[i], mPaint[i < mLevel ?
			                                 PAINT_ACTIVE : PAINT_INACTIVE]);
		}
	}
}
