/*
 * Builds a horizontally scrolling graph panel. One root RelativeLayout holds a LinearLayout row of
 * inflated item views, with GraphView overlays added on top of that row. Callers set the item
 * layout ids with setSubLayoutIds, add first-layer items to the row, then add second-layer items
 * inside a container found by id in a first-layer item. Optional divider layouts, read from XML
 * attributes, go between neighbouring items at both levels, so every index lookup steps by two
 * children when a divider is set. The row is always the root's child 0, and graph views follow it.
 */
package com.velderex.openweather;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class GraphLayerScrollView extends HorizontalScrollView {
	/**
	 * Doubles as the no-divider marker for resource ids and as the default for the width and
	 * height attributes, where -1 equals MATCH_PARENT.
	 */
	private static final int ID_NULL = -1;
	private RelativeLayout mLayout;
	private LinearLayout mListLayout;
	private int mFirstLayerId, mSecondParentId, mSecondLayerId, mFirstDividerId, mSecondDividerId, mFirstDividerWidth, mSecondDividerWidth;

	public GraphLayerScrollView(Context context){
		super(context);
		// No divider layouts, as when the attributes are absent.
		mFirstDividerId = mSecondDividerId = ID_NULL;
		// Passing -1 for both sizes makes the root and the row MATCH_PARENT.
		initialize(context, ID_NULL, ID_NULL);
	}

	public GraphLayerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		//属性の取得
		int[] size = setTypes(context, attrs);
		initialize(context, size[0], size[1]);
	}

	/**
	 * The row is added as the root's first child; getGraphView relies on that by offsetting its
	 * index by one.
	 */
	private void initialize(Context context, int width, int height) {
		//ルートレイアウトの生成
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		addView(layout);
		mLayout = layout;
		//リストレイアウトの生成
		LinearLayout listlayout = new LinearLayout(context);
		listlayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		layout.addView(listlayout);
		mListLayout = listlayout;
	}

	private int[] setTypes(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GraphLayerScrollView);
		mFirstDividerId = array.getResourceId(R.styleable.GraphLayerScrollView_graphLayerFirstDivider, ID_NULL);
		mFirstDividerWidth = (int)array.getDimension(R.styleable.GraphLayerScrollView_graphLayerFirstDividerWidth, 0);
		mSecondDividerId = array.getResourceId(R.styleable.GraphLayerScrollView_graphLayerSecondDivider, ID_NULL);
		mSecondDividerWidth = (int)array.getDimension(R.styleable.GraphLayerScrollView_graphLayerSecondDividerWidth, 0);
		// Width and height accept layout values such as match_parent as well as dimensions; when
		// absent they fall back to -1, which is MATCH_PARENT.
		int[] size = new int[] {array.getLayoutDimension(R.styleable.GraphLayerScrollView_graphLayerWidth, ID_NULL), array.getLayoutDimension(R.styleable.GraphLayerScrollView_graphLayerHeight, ID_NULL)};
		array.recycle();
		return size;
	}

	/**
	 * Must be called before any item is added, because the layout ids default to zero and the
	 * second-layer container id is looked up inside each first-layer item.
	 */
	public void setSubLayoutIds(int firstlayer, int secondparentid, int secondlayerid) {
		mFirstLayerId = firstlayer;
		mSecondParentId = secondparentid;
		mSecondLayerId = secondlayerid;
	}

	public View addFirstLayerItem() {
		//枠にセパレータを追加
		if(mFirstDividerId != ID_NULL){
			// A divider goes only before a second or later item, so n items with dividers give
			// 2n-1 children.
			if(mListLayout.getChildCount() > 0){
				View view = inflate(getContext(), mFirstDividerId, null);
				view.setLayoutParams(new LinearLayout.LayoutParams(mFirstDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT));
				mListLayout.addView(view);
			}
		}
		//枠を追加
		View view = inflate(getContext(), mFirstLayerId, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mListLayout.addView(view);
		//枠を返却
		return view;
	}

	public View addSecondLayerItem() {
		// Targets the most recently added first-layer item.
		return addSecondLayerItem(getFirstLayerItemCount() - 1);
	}

	public View addSecondLayerItem(int index) {
		//枠にセパレーターを追加
		LinearLayout secondlayout = (LinearLayout)getFirstLayerItem(index).findViewById(mSecondParentId);
		if(mSecondDividerId != ID_NULL){
			if(secondlayout.getChildCount() > 0){
				View view = inflate(getContext(), mSecondDividerId, null);
				view.setLayoutParams(new LinearLayout.LayoutParams(mSecondDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT));
				secondlayout.addView(view);
			}
		}
		//枠を追加
		View view = inflate(getContext(), mSecondLayerId, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		secondlayout.addView(view);
		//枠を返却
		return view;
	}

	public int getFirstLayerItemCount() {
		// With dividers, n items make 2n-1 children. For example, 3 items give 5 children, 5/2 =
		// 2, and adding 1 gives 3. An empty row has no items.
		int count = mListLayout.getChildCount() / getStepForDivider(mFirstDividerId);
		return  (mFirstDividerId == ID_NULL || mListLayout.getChildCount() == 0 ? 0 : 1) + count;
	}

	public GraphView addGraphView(int y, int height) {
		GraphView graphview = new GraphView(getContext());
		// The overlay takes the root's width at the moment of the call, and topMargin places it
		// vertically; y 40 with height 100 covers pixels 40 to 140 of the root.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mLayout.getWidth(), height);
		params.topMargin = y;
		graphview.setLayoutParams(params);
		mLayout.addView(graphview);
		return graphview;
	}

	public RelativeLayout getLayout(){
		return mLayout;
	}

	public View getFirstLayerItem(int index){
		// With dividers, item 2 is child 4, after item 0, a divider, item 1 and another divider.
		return mListLayout.getChildAt(getStepForDivider(mFirstDividerId) * index);
	}

	public View getSecondLayerItem(int firstindex, int secondindex) {
		View firstview = getFirstLayerItem(firstindex);
		LinearLayout secondlayout = (LinearLayout)firstview.findViewById(mSecondParentId);
		return secondlayout.getChildAt(getStepForDivider(mSecondDividerId) * secondindex);
	}

	public GraphView getGraphView(int index){
		// Skips child 0, the item row, so index 0 is the first GraphView added.
		return (GraphView)mLayout.getChildAt(index + 1);
	}

	public void clear(){
		// Only the item row is emptied; GraphViews already added to the root stay.
		mListLayout.removeAllViews();
	}

	//セパレーターIDの存在から次に取得する子どもインデックスの増分を取得
	private int getStepForDivider(int id) {
		return (id == ID_NULL ? 1 : 2);
	}
}
