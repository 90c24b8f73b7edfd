/*
 * Draws a line graph with a marker image and an optional label at each point. setPoints stores the
 * values and derives pixel spacing from the current view size. draw then turns the values into a
 * stroke path and marker rectangles, and onDraw paints them. The order is setPoints, then draw,
 * both after the view has been laid out. Style comes from XML attributes or from the setPointType,
 * setLineType and setTextType setters, which only affect the next draw or onDraw.
 */
package com.velderex.openweather;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class GraphView extends View {
	private Drawable mPointImage;
	private ShapeDrawable mLineShape;
	private Paint mTextPaint;
	private int[] mPoints;
	private String[] mText;
	private Rect[] mPointRect;
	private int mPointSize, mLineColor;
	private float mGapX, mThickness, mGapY, mTextMargin;
	private int mUnit, mOrigin;

	/**
	 * Reads no attributes, so point size, line colour and thickness stay zero until the setters
	 * are called.
	 */
	public GraphView(Context context) {
		super(context);
		initialize();
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
		//属性の取得
		setTypes(context, attrs);
	}

	private void initialize(){
		Paint paint = new Paint();
		// Centred alignment lets onDraw pass the marker's centre x as the label's x.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		mTextPaint = paint;
	}

	private void setTypes(Context context, AttributeSet attrs) {
		TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.GraphView);
		//ポイントの種類を設定
		int resourceid = att.getResourceId(R.styleable.GraphView_graphPointImage, 0);
		if(resourceid != 0){
			setPointImage(resourceid);
		}
		//ポイントの大きさを設定
		mPointSize = (int)att.getDimension(R.styleable.GraphView_graphPointSize, 10);
		//線の種類を設定
		mLineColor = att.getColor(R.styleable.GraphView_graphLineColor, Color.BLACK);
		mThickness = att.getDimension(R.styleable.GraphView_graphLineThickness, 1);
		//文字の設定
		mTextPaint.setTextSize(att.getDimension(R.styleable.GraphView_graphTextSize, 10));
		mTextPaint.setColor(att.getColor(R.styleable.GraphView_graphTextColor, Color.BLACK));
		boolean bold = att.getBoolean(R.styleable.GraphView_graphTextBold, false);
		if(bold){
			mTextPaint.setFakeBoldText(true);
		}
		mTextMargin = att.getDimension(R.styleable.GraphView_graphTextMargin, 0);
		att.recycle();
	}

	private void setPointImage(int resourceid){
		// Before Lollipop only the theme-less getDrawable overload exists.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			mPointImage = getResources().getDrawable(resourceid);
		}
		else{
			mPointImage = getResources().getDrawable(resourceid, null);
		}
	}

	public void setPointType(int resourceid, int size){
		if(resourceid != 0){
			setPointImage(resourceid);
		}
		mPointSize = size;
	}

	public void setLineType(int color, float thickness){
		mLineColor = color;
		mThickness = thickness;
	}

	public void setTextType(float size, int color, boolean bold, float margin){
		mTextPaint.setTextSize(size);
		mTextPaint.setColor(color);
		mTextPaint.setFakeBoldText(bold);
		mTextMargin = margin;
	}

	/**
	 * Each value is divided by unit and offset by origin to give a step count; divide is how many
	 * steps span the usable height.
	 */
	public void setPoints(int[] points, String[] text, int unit, int origin, int divide) {
		mPoints = points;
		mText = text;
		mUnit = unit;
		mOrigin = origin;
		//横方向の間隔を取得
		mGapX = (float)getWidth() / points.length;
		//縦方向の間隔を取得
		int texty = 0;
		// Space for labels above the points is reserved using only the first label's height plus
		// the margin.
		if(text != null && text.length > 0){
			String displaytemp = text[0];
			if(displaytemp != null){
				Rect textrect = new Rect();
				mTextPaint.getTextBounds(displaytemp, 0, displaytemp.length(), textrect);
				texty = (int)(textrect.height() + mTextMargin);
			}
		}
		// Example: height 220, label space 10, point size 10 and divide 4 give 50 pixels per step.
		mGapY = (float)(getHeight() - texty - mPointSize) / divide;
	}

	public void draw() {
		Path shape = new Path();
		//エリアを取得
		int height = getHeight();
		int offset = mPointSize / 2;
		float wunit = mGapX / 2;
		//配列の大きさ分の枠を作成
		int[] points = mPoints;
		int size = points.length;
		mPointRect = new Rect[size];
		for(int i = 0; i < size; i++){
			// The point is centred in its slot; with a 100-pixel gap, point 0 is at x 50 and point
			// 1 at x 150.
			int x = (int)(i * mGapX + wunit);
			// Integer division drops the remainder: unit 10, origin 0 and value 35 give 3 steps,
			// so with height 220, point size 10 and a gap of 50, y is 220 - 5 - 150 = 65.
			int y = (int)(height - offset - (((points[i]) / mUnit) - mOrigin) * mGapY);
			int left = x - offset;
			int top = y - offset;
			// The marker square is centred on (x, y) and kept for onDraw.
			mPointRect[i] = new Rect(left, top, left + mPointSize, top + mPointSize);
			//線を作成
			if(i == 0){
				shape.moveTo(x, y);
			}
			else{
				shape.lineTo(x, y);
			}
		}
		//線を追加
		ShapeDrawable shapedraw = new ShapeDrawable(new PathShape(shape, 1, 1));
		shapedraw.setBounds(0, 0, 1, 1);
		Paint paint = shapedraw.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(mLineColor);
		paint.setStrokeWidth(mThickness);
		paint.setAntiAlias(true);
		mLineShape = shapedraw;
		//再描画
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//線を描写
		if(mLineShape != null){
			mLineShape.draw(canvas);
		}
		//ポイントを描写
		if(mPointRect != null){
			int size = mPointRect.length;
			for(int i = 0; i < size; i++){
				Rect rect = mPointRect[i];
				mPointImage.setBounds(rect);
				mPointImage.draw(canvas);
				String displaytemp = (mText != null && i < mText.length ? mText[i] : null);
				if(displaytemp != null) {
					// The label's baseline sits mTextMargin above the marker's top edge.
					canvas.drawText(displaytemp, rect.centerX(), rect.top - mTextMargin, mTextPaint);
				}
			}
		}
	}
}
