/*
 * Shows a full-screen WebView that opens the sign-in service. When Game3.DeviceAuth() returns
 * false, the address carries Game3.appID, Game3.android_id and an md5 signature; when it returns
 * true, the logout-device address is opened instead. A JavaScript bridge named Android lets the
 * page read the ClientId.txt asset and report that sign-in is done, which closes the activity and
 * passes Game3.id and Game3.username to Game3.loginCallback. Each bridge method first checks the
 * address recorded as the page starts loading, so the bridge answers only while an https page on
 * LOGIN_HOST is showing.
 */
package com.alvito.libgame3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Login_Web extends Activity
{
    /**
     * The host that isLoginPage accepts, compared ignoring case, so any path on it passes.
     */
    private static final String LOGIN_HOST = "id.gamehub.example";
    
    Intent game_intent;
    /**
     * Written by the WebView client and read by the bridge methods, which WebView runs on its own
     * background thread; volatile makes the latest page visible there.
     */
    private volatile Uri currentPage;
    
    private boolean isLoginPage() {
        // Reads the field once, so the scheme and host come from the same page even if navigation
        // replaces it meanwhile.
        final Uri page = this.currentPage;
        return page != null && "https".equalsIgnoreCase(page.getScheme()) && LOGIN_HOST.equalsIgnoreCase(page.getHost());
    }
    
    
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @SuppressLint({ "NewApi" })
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout llt = new LinearLayout(this);
        llt.setOrientation(LinearLayout.VERTICAL);
        llt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        llt.setGravity(Gravity.CENTER);
        final WebView wvLogin = new WebView(this);
        wvLogin.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        llt.addView(wvLogin);
        this.setContentView(llt);
        
        
        if (Build.VERSION.SDK_INT > 8) {
            final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
       
        if (this.getIntent() != null) {
            this.game_intent = this.getPackageManager().getLaunchIntentForPackage(this.getIntent().getComponent().getPackageName());
        }
        // The three values are joined with no separator before hashing, and the same signature
        // ends both possible URLs.
        final String signature = Game3.md5(Game3.appID + Game3.android_id + Game3.appKey);
        wvLogin.getSettings().setJavaScriptEnabled(true);
        wvLogin.addJavascriptInterface(new JSInterface(), "Android");
        if(Build.VERSION.SDK_INT >10){
		      wvLogin.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
        wvLogin.setWebViewClient(new WebViewClient() {
        	@Override
            public boolean shouldOverrideUrlLoading(final WebView wView, final String url) {
                // Returning false keeps every link inside this WebView, so onPageStarted sees each
                // navigation and the host check follows it.
                return false;
            }
        	
        	@Override
            public void onPageStarted(final WebView wView, final String url, final Bitmap favicon) {
                Login_Web.this.currentPage = (url != null) ? Uri.parse(url) : null;
                super.onPageStarted(wView, url, favicon);
            }
        });
        if (!Game3.DeviceAuth()) {
        	String url = "https://id.gamehub.example/" + Game3.appID + "/" + Game3.android_id + "/" + signature;
        	System.out.println("url: " + url);
        	wvLogin.loadUrl(url);
        }
        else {	
        	wvLogin.loadUrl("https://id.gamehub.example/" + Game3.appID + "/logout-device/" + Game3.android_id + "/" + signature);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
 
        return false;
    }
    
    /**
     * Copies the ClientId.txt asset byte by byte and decodes it with the platform default charset;
     * if a read fails midway, the bytes read so far are returned.
     */
    String readTxt() throws IOException {
    	InputStream inputStream = this.getAssets().open("ClientId.txt");
    	System.out.println(inputStream);
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    	try {
    	    int ctr;
    		ctr = inputStream.read();
    	    while (ctr != -1) {
    	        byteArrayOutputStream.write(ctr);
    	        ctr = inputStream.read();
    	    }
    	    inputStream.close();
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}
    	System.out.println(byteArrayOutputStream.toString());
    	return byteArrayOutputStream.toString();
    }

    public class JSInterface
    {
        
        @JavascriptInterface
        public void FinishLogin() {
            // Calls from any page that fails isLoginPage are ignored.
            if (!isLoginPage()) {
                return;
            }
            Game3.DeviceAuth();
            // finish() only schedules closing, so the callback on the next line still runs;
            // CallBack below does the same steps with the callback first.
            Login_Web.this.finish();
            Game3.loginCallback.onSuccess(Game3.id, Game3.username);
        }
        
        @JavascriptInterface
        public String GetClientID() throws IOException {
        	if (!isLoginPage()) {
        	    // Pages off LOGIN_HOST get null instead of the file's text.
        	    return null;
        	}
        	return readTxt();
        }
        
        @JavascriptInterface
        public void CallBack() {
            if (!isLoginPage()) {
                return;
            }
            Game3.DeviceAuth();
            Game3.loginCallback.onSuccess(Game3.id, Game3.username);
            Login_Web.this.finish();	
        }
        public void FinishPayment() {
            Login_Web.this.finish();
        }
    }
}
