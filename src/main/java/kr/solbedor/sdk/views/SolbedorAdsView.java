/*
 * Embeds an ad page in a WebView once the shared ad data is ready. Each constructor ends in init,
 * which registers this view with the SolbedorAds singleton. Its onSolbedorDataInitialized callback
 * then either builds the layout and loads the page, or tells the optional SolbedorAdsViewIistener
 * to close. Inside the page, links leave for an external browser and close the host. Each finished
 * page reports its tp:channel meta value through showHTML, which lowers that channel's count in
 * the shared data. viewType selects which ad entry's URL is loaded and is also sent as a query
 * parameter.
 */
package kr.solbedor.sdk.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.solbedor.common.data.AdsChannelData;
import kr.solbedor.common.data.SolbedorAdsData;
import kr.solbedor.sdk.Const.SolbedorConst;
import kr.solbedor.sdk.Util.SolbedorUtil;
import kr.solbedor.sdk.common.SolbedorAds;

/**
 * viewType : 해당 SDK가 어떤 형으로 노출이 되는지 정의
 * FULLSIZE... 풀사이즈 형
 * HALFFULLSIZE... 하프사이즈형
 * LIST.... 일반적인 사이즈
 */
public class SolbedorAdsView extends RelativeLayout implements SolbedorAds.SolbedorAdsDataListener  {
    /**
     * Context used to build every child view, look up the singleton and start the external browser
     * Intent.
     */
    private Context mContext = null;
    private NestedScrollView container = null;
    private WebView mWebview = null;
    /**
     * Host to notify when the ad should close. It is null when the view is built from XML or with
     * the two-argument constructor, so every call site checks it first.
     */
    private SolbedorAdsViewIistener listener = null;    
    /**
     * Key passed to getAdsData and sent as the viewType query parameter; it stays FULLSIZE unless
     * a constructor argument or the XML attribute sets it.
     */
    private String viewType = "FULLSIZE";
    
    public SolbedorAdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        if( attrs != null ){
            try {
	            // Reads viewType from the view's custom XML namespace; any exception from the
	            // lookup falls back to FULLSIZE.
	            this.viewType = attrs.getAttributeValue("http://schemas.android.com/apk/lib/sdk.solbedor.kr", "viewType");
            } catch ( Exception e ){ 
            	this.viewType = "FULLSIZE"; 
            }
            // Without the attribute the value is null, and the default stays.
            if ( this.viewType == null ) this.viewType = "FULLSIZE";
        }
        this.init();
     }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SolbedorAdsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // This constructor reads no attribute, so viewType keeps its FULLSIZE default.
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        this.init();
     }
    
    /**
     * Used by the dialogs, which pass themselves as the listener so that a closing ad dismisses
     * them.
     */
    public SolbedorAdsView(Context context, String viewType, SolbedorAdsViewIistener listener) {
        super(context);
        this.viewType = viewType;
        this.mContext = context;
        this.listener = listener;
        this.init();
    }    

    public SolbedorAdsView(Context context) {
        this(context, (AttributeSet) null);
    }    
    public SolbedorAdsView(Context context, String viewType) {
        this(context, viewType, null);
    }
    public SolbedorAdsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Registers this view for the data callback. Nothing is laid out until
     * onSolbedorDataInitialized reports code 1.
     */
    private void init(){
        SolbedorAds.getInstance(this.mContext).init(this);
    }    
    
    private void initLayout(){
        SolbedorUtil.Log("SolbedorAdsView initLayout... ");
    	
    	// Only screenSize.y is used, as the height query parameter.
    	Point screenSize = SolbedorUtil.getScreenSize(this.mContext);
    	 
    	// The NestedScrollView lets a tall page scroll inside this view; the WebView's own
    	// vertical scrollbar is turned off below.
    	this.container = new NestedScrollView(this.mContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.container.setLayoutParams(params);
        
        addView(this.container);    
        
        //webview param
        this.mWebview = new WebView(this.mContext);
        
        
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.mWebview.setLayoutParams(params1);
        this.mWebview.setVerticalScrollBarEnabled(false);
        container.addView(this.mWebview);
        
        // webview setting
        WebSettings setting = mWebview.getSettings();
        // JavaScript must be on for the showHTML call injected in onPageFinished to run.
        setting.setJavaScriptEnabled(true);
        
        // Returning true consumes every long click, so WebView's default long-press handling, such
        // as text selection, never starts.
        this.mWebview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
        this.mWebview.setLongClickable(false);
        this.mWebview.setHapticFeedbackEnabled(false);
        
        // Exposes showHTML to page scripts as window.solbedor.
        this.mWebview.addJavascriptInterface(new WebViewInterface(mWebview), "solbedor");
        this.mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SolbedorUtil.Log("shouldOverrideUrlLoading..." + url);    
                boolean result = false;
                // URLs containing either path stay in the WebView, and false lets it load them.
                // Any other URL opens through ACTION_VIEW, the host is told to close, and true
                // stops the WebView from loading it itself.
                if( url.contains("/SDK/ShowADBox") || url.contains("/sdk/showsdkbox") ){
                	
                }else{   
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(browserIntent);
                    if ( listener != null ){
                         listener.onCloseView();
                    }                    
                    result = true;
                }
                return result;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After each page load, runs script in the page that reads the tp:channel meta
                // tag's content and hands it to showHTML. The expression calls the page's $
                // function, so it works only if the page provides one.
                view.loadUrl("javascript:window.solbedor.showHTML('tp:channel', $('meta[property=\"tp:channel\"]').attr('content'));");
            }            
        
        });
        
        try {
	        SolbedorAds ads = SolbedorAds.getInstance(this.mContext);
	        SolbedorAdsData data = ads.getData();
	        
	        Map<String, String> extraHeaders = new HashMap<String, String>();
	        // SDK_SEQ is sent both as a request header and in the query string.
	        extraHeaders.put("SDK_SEQ", String.valueOf(data.getSeq()));    
	        
	        // Nine %s slots are filled in this order: the ad URL for viewType, package name,
	        // orientation, the solbedor_app_key metadata value, sequence, screen height,
	        // advertising id, usable channel, and viewType.
	        String url = String.format("%s?Package_Name=%s&Orientation=%s&Certification_Code=%s&SDK_SEQ=%s&height=%s&ad_id=%s&usable_channel=%s&viewType=%s",
	                data.getAdsData(viewType).getUrl(), this.mContext.getPackageName(), SolbedorUtil.getOrientation(this.mContext), SolbedorUtil.getMetadata(this.mContext, "solbedor_app_key"), String.valueOf(data.getSeq()), String.valueOf(screenSize.y), ads.getGoogleAdId(), ads.getUsableChannel(), this.viewType);
	      
	        mWebview.loadUrl(url, extraHeaders);
        } catch (NullPointerException e ){
            SolbedorUtil.Log(e.toString());
            // No ad data for this view type: the host is told to close, as on a failed init.
            if ( listener != null ){
                listener.onCloseView();
            }
        }
        
    }
    
    public class WebViewInterface {
        private WebView mAppView;

        public WebViewInterface(WebView view) {
            mAppView = view;
        }
        @JavascriptInterface
        public void showHTML(String tag, String value){
            // Only the tp:channel tag is handled; any other tag is ignored.
            if ( tag.equals("tp:channel") ){
                // value has to parse as a decimal integer; 0 leaves every count unchanged.
                int chNum = Integer.parseInt(value);
                if ( chNum != 0 ){
                    AdsChannelData channel = null;
                    ArrayList<AdsChannelData> channelList = SolbedorAds.getInstance(mContext).getData().getAdChannelArr();
                    // Takes the first channel whose number matches. For example, with value "3"
                    // and channels 1, 3, 3, the first 3 is picked and its count drops from 5 to 4;
                    // when nothing matches, nothing changes.
                    for ( AdsChannelData ch : channelList )
                        if ( ch.getChannel() == chNum ) {
                            channel = ch;
                            break;
                        }
                    if ( channel != null ){
                        channel.setCount(channel.getCount() - 1 );
                    }
                }                
            }
        }
    }
    
    
    public class JavaScriptInterface {
        private Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void playVideo() {
            SolbedorUtil.Log("playVideo");
        }
    }
    
    /**
     * Replaces the host to notify; SolbedorListAds calls this after using a constructor that takes
     * no listener.
     */
    public void setListener(SolbedorAdsViewIistener listener){
    	this.listener = listener;
    }
    
    @Override
    public void onSolbedorDataInitialized(int code, String msg) 
    {
    		SolbedorUtil.Log("onSolbedorDataInitialized ... " + code);
	        // Code 1 means the data is ready. Any other code shows msg as a toast when DEBUG is
	        // set and closes the host.
	        if ( code == 1 ){
	        	this.initLayout();
	        }else {
	        	if ( SolbedorConst.DEBUG ){
	        		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	        	}
	        	if ( this.listener != null ){
	        		this.listener.onCloseView();
	        	}
	        }
    }
    
    /**
     * Null until initLayout runs, so it stays null if initialization reported any code other than
     * 1.
     */
    public WebView getmWebview(){
    	return this.mWebview;
    }
    
    
    /**
     * Called when the ad should go away: after an external link opens, when no ad URL could be
     * built, or when data initialization fails.
     */
    public interface SolbedorAdsViewIistener{
        public void onCloseView();
    } 
}
