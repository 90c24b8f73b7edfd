/*
 * Shows a FULLSIZE SolbedorAdsView as a dialog: a rounded white panel with a close button, over a
 * dimmed window. Each show() builds the whole layout before the dialog appears and registers the
 * dialog as the ad view's close listener. As a result, an opened link, a load failure and the
 * button all end in dismiss. onShow tells the SolbedorAdsListener the ad loaded and locks the
 * activity to portrait. onDismiss pauses the WebView, drops the ad view, notifies the listener and
 * returns the activity to sensor orientation. The context must be an Activity, since both
 * callbacks cast it.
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

public class SolbedorFullScreenAds extends Dialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener, SolbedorAdsView.SolbedorAdsViewIistener {
    private Context mContext = null;
    private SolbedorAds.SolbedorAdsListener listener = null;
    /**
     * Created anew by each show() and set to null by onDismiss.
     */
    private SolbedorAdsView ads;
    
    public SolbedorFullScreenAds(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }
    
    public SolbedorFullScreenAds(Context context, SolbedorAds.SolbedorAdsListener listener) {
        // Device-default light theme with no action bar; all sizes are set later in init.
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
        
        // A 34dp margin on every side keeps the panel off the screen edges.
        int padding = SolbedorUtil.dpToPx(this.mContext, 34);
        
        RelativeLayout.LayoutParams frameParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        frameParam.setMargins(padding, padding, padding, padding);
        frameParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        LinearLayout frame = new LinearLayout(this.mContext);
        frame.setLayoutParams(frameParam);
        frame.setOrientation(LinearLayout.VERTICAL);
        
        GradientDrawable frameGd = new GradientDrawable();
        frameGd.setColor(Color.WHITE);
        frameGd.setCornerRadius(10);
        frame.setBackgroundDrawable(frameGd);
        container.addView(frame);
        // Passing this as the listener routes the ad view's close requests to onCloseView.
        this.ads = new SolbedorAdsView(mContext, "FULLSIZE", this);
        //param
        LinearLayout.LayoutParams adsParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        adsParam.setMargins(0, SolbedorUtil.dpToPx(mContext, 3), 0, 0);
        ads.setLayoutParams(adsParam);
        ads.setMinimumHeight(SolbedorUtil.dpToPx(mContext, 200));
        frame.addView(ads);
        
        //footer
        LinearLayout.LayoutParams bottomParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SolbedorUtil.dpToPx(this.mContext, 65));
        
        LinearLayout bottomFrame = new LinearLayout(this.mContext);
        bottomFrame.setLayoutParams(bottomParam);
        bottomFrame.setGravity(Gravity.CENTER);
        frame.addView(bottomFrame);
        
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(SolbedorUtil.dpToPx(this.mContext, 187),SolbedorUtil.dpToPx(this.mContext, 36));
        
        TButton btnClose = new TButton(mContext);
        btnClose.setText("닫기");
        btnClose.setGravity(Gravity.CENTER);
        
        // Navy at rest, light gray while pressed, and corner radius 100 for a pill shape.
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
        
        // A touch outside the panel cancels the dialog, which still passes through onDismiss.
        setCanceledOnTouchOutside(true);
        
        // Dark blue backdrop; alpha 179 of 255 leaves it about 70% opaque.
        ColorDrawable dialogColor = new ColorDrawable(Color.rgb(36, 51, 84));
        dialogColor.setAlpha(179);
        getWindow().setBackgroundDrawable(dialogColor);    
        
        setOnShowListener(this);
        setOnDismissListener(this);
        
    }
    
    public void setSolbedorAdsListener(SolbedorAds.SolbedorAdsListener listener){
        this.listener = listener;
    }
    
    @Override
    public void show() {
        // init has to run before super.show so the content exists when the dialog appears, and
        // because onDismiss left ads null.
        this.init();
        super.show();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The load callback and the portrait lock happen only when a listener is set.
        if ( this.listener != null ){
            this.listener.onLoadComplete();
            ((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {        
        // Calls WebView.onPause by reflection. If no WebView was ever created, invoking on a null
        // target throws, and the catch ignores it.
        try{ 
          Class.forName("android.webkit.WebView")
               .getMethod("onPause", (Class[])null)
                .invoke(ads.getmWebview(), (Object[])null);                 
        }catch(Exception e){}   
        ads.removeAllViews();
        ads = null;
        // After the ad view is cleared, the listener hears of the dismissal; the orientation is
        // then reset to sensor regardless of the listener.
        if ( this.listener != null ){
            this.listener.onDismiss();
        }
        ((Activity)this.mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

	@Override
	public void onCloseView() {
		// dismiss() leads to onDismiss through the listener registered in init.
		this.dismiss();
	}
}
