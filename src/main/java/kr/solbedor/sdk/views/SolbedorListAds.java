/*
 * Shows a LIST-type SolbedorAdsView filling the whole dialog window over a translucent gray
 * background. show() creates the ad view and window settings each time, then registers this dialog
 * as the ad's close listener through setListener. When a SolbedorAdsListener is present, onShow
 * reports the load and locks the activity to its current orientation instead of forcing portrait.
 * onDismiss tears the ad down and unlocks the orientation again. The context has to be an Activity
 * because of the casts.
 */
package kr.solbedor.sdk.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import kr.solbedor.sdk.common.SolbedorAds;

public class SolbedorListAds extends Dialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener, SolbedorAdsView.SolbedorAdsViewIistener {
    private Context mContext = null;
    private SolbedorAdsView ads;
    private SolbedorAds.SolbedorAdsListener listener = null;
    /**
     * Fixed to LIST; nothing in this class changes it.
     */
    private String viewType = "LIST";
    
    public SolbedorListAds(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }
    
    public SolbedorListAds(Context context) {
        // This constructor passes a null listener, so onShow neither reports nor locks
        // orientation.
        this( context, 1, null);
    }
    
    public SolbedorListAds(Context context, 
    		int adType,
            SolbedorAds.SolbedorAdsListener listener
            ) {
        this( context, android.R.style.Theme_DeviceDefault_Light_NoActionBar );
        mContext = context;
        this.listener = listener;
    }    
   
    private void init(){
    	// Uses the constructor without a listener, so setListener on the next line is what routes
    	// close requests to onCloseView.
    	this.ads = new SolbedorAdsView(mContext, this.viewType);
    	this.ads.setListener(this);
		this.setContentView(this.ads);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Stretches the window over the whole screen; the ad view is the entire content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        
        setCanceledOnTouchOutside(true);
        
        // Gray backdrop at alpha 150 of 255, about 59% opaque.
        ColorDrawable dialogColor = new ColorDrawable(Color.GRAY);
        dialogColor.setAlpha(150);
        getWindow().setBackgroundDrawable(dialogColor);    
        
        setOnShowListener(this);
        setOnDismissListener(this);        
    }
    
    public void setSolbedorAdsListener(SolbedorAds.SolbedorAdsListener listener){
        this.listener = listener;
    }
    
    @Override
    public void show() {
        // init must precede super.show, since onDismiss left ads null.
        this.init();
        super.show();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if ( this.listener != null ){
            this.listener.onLoadComplete();
			// Locks whichever of the four orientations is current. Landscape with rotation 0 or 90
			// gives LANDSCAPE and otherwise REVERSE_LANDSCAPE; portrait with rotation 0 or 270
			// gives PORTRAIT and otherwise REVERSE_PORTRAIT. For example, landscape at
			// ROTATION_270 locks REVERSE_LANDSCAPE.
			int rotation = ((Activity)this.mContext).getWindowManager().getDefaultDisplay().getRotation();
			if ( ((Activity)this.mContext).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			   if( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ) {
			    	((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			   } else {
			     	((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			   }
			} else {
			   if( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 ) {
			     	((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			    } else {
			     	((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			   }
			}
        }
    }

    /**
     * WebView.onPause is invoked by reflection, and any failure is ignored, as when a refused key
     * left the ad without a WebView. Orientation is always set back to sensor (4), and ads stays
     * null until the next show().
     */
    @Override
    public void onDismiss(DialogInterface dialog) {    
        try{ 
          Class.forName("android.webkit.WebView")
               .getMethod("onPause", (Class[])null)
                .invoke(ads.getmWebview(), (Object[])null);                 
        }catch(Exception e){}   
        ads.removeAllViews();
        ads = null;
        if ( this.listener != null ){
            this.listener.onDismiss();
        }
        ((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

	@Override
	public void onCloseView() {
		// dismiss() runs onDismiss, which restores sensor orientation.
		this.dismiss();
	}
 
}
