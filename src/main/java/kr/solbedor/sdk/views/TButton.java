/*
 * A clickable TextView that acts as a button with two rounded backgrounds. setBackgroundColor
 * builds both drawables and shows the default one. The view's own touch listener then swaps to the
 * pressed drawable on ACTION_DOWN and back on ACTION_UP or ACTION_CANCEL.
 */
package kr.solbedor.sdk.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class TButton extends TextView implements View.OnTouchListener {
    
    /**
     * Both stay null until setBackgroundColor is called; a touch before that sets a null
     * background.
     */
    private GradientDrawable defaultColor, pressedColor;
    
    public TButton(Context context) {
        super(context);
        init();
    }

    public TButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init(){
        setClickable(true);
        setOnTouchListener(this);
    }
    
    /**
     * Builds two GradientDrawables that share the corner radius and stroke but differ in fill, and
     * shows the default one right away. setBackground needs API 16 (JELLY_BEAN), so older versions
     * use setBackgroundDrawable.
     */
    public void setBackgroundColor(int defaultColor, int pressedColor, int cornerRadius, int strokeColor, int strokeSize){
        //set default color
        GradientDrawable defaultColorGD = new GradientDrawable();
        defaultColorGD.setColor(defaultColor);
        defaultColorGD.setCornerRadius(cornerRadius);
        defaultColorGD.setStroke(strokeSize, strokeColor);
        this.defaultColor = defaultColorGD;
        
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            setBackground(this.defaultColor);
        } else {
            setBackgroundDrawable(this.defaultColor);
        }
        
        //set pressed color
        GradientDrawable pressedColorGD = new GradientDrawable();
        pressedColorGD.setColor(pressedColor);
        pressedColorGD.setCornerRadius(cornerRadius);
        pressedColorGD.setStroke(strokeSize, strokeColor);
        this.pressedColor = pressedColorGD;    
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only down, up and cancel change the background; moves and other actions leave it as it
        // is.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    setBackground(pressedColor);
                } else {
                    setBackgroundDrawable(pressedColor);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    setBackground(defaultColor);
                } else {
                    setBackgroundDrawable(defaultColor);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the normal click handling still runs and
        // OnClickListener fires.
        return false;
    }   
}
