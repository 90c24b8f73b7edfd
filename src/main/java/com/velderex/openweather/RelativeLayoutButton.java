package com.velderex.openweather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shows a pressed background through a PressSelector created by every
 * constructor.
 */
public class RelativeLayoutButton extends RelativeLayout
{
    private PressSelector mPressSelector;

    public RelativeLayoutButton(Context context)
    {
        super(context);
        initialize();
    }

    public RelativeLayoutButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l)
    {
        super.setOnClickListener(l);
        // Without this, the selector consumes every touch and the click listener never fires.
        // A click handler declared in the layout is set by the base constructor, before the
        // selector exists; initialize then applies the same.
        if (mPressSelector != null) mPressSelector.setOnTouchReturn(false);
    }

    private void initialize()
    {
        mPressSelector = new PressSelector(this);
        if (hasOnClickListeners()) mPressSelector.setOnTouchReturn(false);
    }
}
