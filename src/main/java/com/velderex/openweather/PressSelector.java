/*
 * Gives a view a pressed look by swapping its background while a touch is down and restoring the
 * previous background on release or cancel. At construction it reads two drawables from the view's
 * StateListDrawable background: the one for the current state and the entry after it, used as the
 * pressed image. The touch listener returns mOnTouchReturn, true by default, which consumes the
 * touch so the view's own click handling does not run.
 */
package com.velderex.openweather;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PressSelector
{
    public static final int PRESS_FALSE = 0;
    public static final int PRESS_TRUE = 1;

    private Drawable[] mPressImages;
    private Drawable mPreImage;
    private boolean mOnTouchReturn;

    public PressSelector(View view)
    {
        mPressImages = getPressImages(view);
        setListener(view);
    }

    private Drawable[] getPressImages(View view)
    {
        // The background must be a StateListDrawable or null, since any other drawable makes this
        // cast throw.
        StateListDrawable statedrawable = (StateListDrawable)view.getBackground();
        if(statedrawable != null)
        {
            try
            {
                // the state drawable accessors are hidden, so they are reached through reflection
                int[] currentstate = view.getDrawableState();
                Method indexmethod = StateListDrawable.class.getMethod("getStateDrawableIndex", new Class[] { int[].class });
                Method drawablemethod = StateListDrawable.class.getMethod("getStateDrawable", new Class[] { int.class });
                // index is the entry matching the view's current state, and index + 1 becomes the
                // pressed image. For example, if the current state matches entry 0, PRESS_TRUE
                // shows entry 1.
                int index = ((Integer)indexmethod.invoke(statedrawable, new Object[] { currentstate })).intValue();
                Drawable drawable1 = (Drawable)drawablemethod.invoke(statedrawable, new Object[] { Integer.valueOf(index) });
                Drawable drawable2 = (Drawable)drawablemethod.invoke(statedrawable, new Object[] { Integer.valueOf(index + 1) });
                return new Drawable[] {drawable1, drawable2};
            }
            catch(NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch(InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch(IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        // With null images a press changes nothing, though release still restores the saved
        // background.
        return null;
    }

    private void setListener(View view)
    {
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Saves the exact background at press time, so release restores it rather
                        // than image PRESS_FALSE.
                        mPreImage = v.getBackground();
                        setBackground(v, PressSelector.PRESS_TRUE);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {
                        setBackground(v, mPreImage);
                    }
                    break;

                    case MotionEvent.ACTION_CANCEL:
                    {
                        setBackground(v, mPreImage);
                    }
                    break;
                }

                // Returning true keeps the view's onTouchEvent from running, so no click or long
                // click fires.
                return mOnTouchReturn;
            }
        });

        mOnTouchReturn = true;
    }

    public void setOnTouchReturn(boolean touchreturn)
    {
        mOnTouchReturn = touchreturn;
    }

    private void setBackground(View v, int index)
    {
        if(mPressImages != null)
        {
            setBackground(v, mPressImages[index]);
        }
    }

    @SuppressWarnings("deprecation")
    private void setBackground(View v, Drawable image)
    {
        // setBackground exists from API 16; older versions use the deprecated call.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            v.setBackgroundDrawable(image);
        }
        else
        {
            v.setBackground(image);
        }
    }

    /**
     * Returns null if the images could not be read. index must be PRESS_FALSE or PRESS_TRUE.
     */
    public Drawable getPressImage(int index)
    {
        return (mPressImages == null) ? null : mPressImages[index];
    }
}
