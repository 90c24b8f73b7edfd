/*
 * Presents a HALFFULLSIZE SolbedorAdsView in a dialog: a padded white panel with a close button,
 * over a translucent black window. show() always runs init first, so every appearance gets a fresh
 * ad view wired to this dialog's onCloseView. An opened link, a failed load, the button and an
 * outside touch therefore all lead to dismiss. onShow reports the load and forces portrait when a
 * SolbedorAdsListener is set. onDismiss pauses and empties the ad, reports the dismissal and
 * restores sensor orientation. Both callbacks cast the context to Activity, so it must be one.
 */
package kr.solbedor.sdk.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import kr.solbedor.sdk.Util.SolbedorUtil;
import kr.solbedor.sdk.common.SolbedorAds;

public class SolbedorHalfScreenAds extends Dialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener, SolbedorAdsView.SolbedorAdsViewIistener {
    private Context mContext = null;
    private SolbedorAds.SolbedorAdsListener listener = null;
    /**
     * Rebuilt on every show() and cleared in onDismiss, so it is non-null only while the dialog is
     * up.
     */
    private SolbedorAdsView ads;
    
    public SolbedorHalfScreenAds(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }
    
    public SolbedorHalfScreenAds(Context context, SolbedorAds.SolbedorAdsListener listener) {
        // Sizes and colours come from init, not from the theme.
        this( context, android.R.style.Theme_DeviceDefault_Light_NoActionBar );
        this.mContext = context;
        this.listener = listener;
    }    
   
    private void init(){
            
        RelativeLayout container = new RelativeLayout(mContext);
        container.setBackgroundColor( Color.TRANSPARENT );
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        container.setLayoutParams(params);
        
        setContentView(container);
        
        // Wide 45dp side margins but only 10dp above and below, so the panel keeps most of the
        // screen height.
        int padding = SolbedorUtil.dpToPx(this.mContext, 45);
        int paddingTop = SolbedorUtil.dpToPx(this.mContext, 10);
        
        RelativeLayout.LayoutParams frameParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        frameParam.setMargins(padding, paddingTop, padding, paddingTop);
        frameParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        LinearLayout frame = new LinearLayout(this.mContext);
        // A 5dp inner padding keeps the ad and footer off the rounded border.
        int ppx = SolbedorUtil.dpToPx(this.mContext, 5);
        frame.setPadding(ppx, ppx, ppx, ppx);
        frame.setLayoutParams(frameParam);
        frame.setOrientation(LinearLayout.VERTICAL);
        
        GradientDrawable frameGd = new GradientDrawable();
        frameGd.setColor(Color.WHITE);
        frameGd.setCornerRadius(10);
        frame.setBackgroundDrawable(frameGd);
        container.addView(frame);
        // Registers the dialog as the close listener, so any close request from the ad view ends
        // in onCloseView.
        this.ads = new SolbedorAdsView(mContext, "HALFFULLSIZE", this);
        //param
        LinearLayout.LayoutParams adsParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        ads.setLayoutParams(adsParam);
        ads.setMinimumHeight(SolbedorUtil.dpToPx(mContext, 200));
        frame.addView(ads);
        
        //footer
        LinearLayout.LayoutParams bottomParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SolbedorUtil.dpToPx(this.mContext, 55));
        
        LinearLayout bottomFrame = new LinearLayout(this.mContext);
        bottomFrame.setLayoutParams(bottomParam);
        bottomFrame.setGravity(Gravity.CENTER);
        bottomFrame.setOrientation(LinearLayout.HORIZONTAL);
        
        frame.addView(bottomFrame);
        
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(SolbedorUtil.dpToPx(this.mContext, 187),SolbedorUtil.dpToPx(this.mContext, 36));
        
        TButton btnClose = new TButton(mContext);
        btnClose.setText("닫기");
        btnClose.setGravity(Gravity.CENTER);
        
        // The same pill-shaped button as the full-size dialog: navy at rest and light gray while
        // pressed.
        btnClose.setBackgroundColor(Color.rgb(57, 71, 101), Color.rgb(196, 196, 196), 100, 0, Color.WHITE);
        btnClose.setLayoutParams(params1);
        btnClose.setTextColor(Color.WHITE);
        btnClose.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View v) {
                onCloseView();
            }
        });
        
        bottomFrame.addView(btnClose);
        
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        
        // An outside touch cancels the dialog and still runs onDismiss.
        setCanceledOnTouchOutside(true);
        
        // Black backdrop at alpha 150 of 255, about 59% opaque.
        ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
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
        // Building the layout here rather than in a constructor is needed because onDismiss set
        // ads to null.
        this.init();
        super.show();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Portrait is forced only when a listener exists.
        if ( this.listener != null ){
            this.listener.onLoadComplete();
			((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {        
        // A missing WebView makes the reflective onPause call throw; the empty catch swallows
        // that, so teardown goes on.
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
		// Ends in onDismiss through the listener set in init.
		this.dismiss();
	}
}
