/*
 * Opens a full-screen WebView on a card payment page. Its address carries the amount, return URL
 * and EXT value from the intent extras, the Game3 identifiers and token, an md5 signature, and
 * extra query parameters read from a params.txt file. When Game3.DeviceAuth() returns false,
 * Login_Web is started instead and no page is loaded here. The page ends the flow through the
 * JavaScript bridge named Android, which closes the activity and calls
 * Game3.paymentCallback.onFinish; releasing the back key makes the same callback.
 */
package com.alvito.libgame3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Payment extends Activity
{
    Intent game_intent;
    boolean isVCC;
    
    public Payment() {
        this.isVCC = false;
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
        final WebView wvPayment = new WebView(this);
        wvPayment.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        llt.addView(wvPayment);
        this.setContentView(llt);
        // Lifts all thread-policy checks, so disk or network work on the main thread, such as
        // reading params.txt below, is not flagged.
        if (Build.VERSION.SDK_INT > 8) {
            final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Without extras, the defaults below stand: amount 0, the placeholder URL and an empty
        // EXT.
        final Bundle receiveBundle = this.getIntent().getExtras();
        int receiveAmount = 0;
        String receiveURL = "http://www.google.com?abc xyz";
        String receiveEXT = "";
        if (receiveBundle != null) {
            // getInt yields 0 when "amount" is absent; the URL and EXT lookups yield null when
            // their keys are absent.
            receiveAmount = receiveBundle.getInt("amount");
            receiveURL = receiveBundle.getString("URL");
            receiveEXT = receiveBundle.getString("EXT");
        }
        URL url = null;
        String encodeURL = "";
        try {
        	System.out.println("URL: " + receiveURL);
            url = new URL(receiveURL);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            URI uri = null;
            try {
                uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (uri != null) {
                encodeURL = uri.toString();
            }
            try {
                encodeURL = URLEncoder.encode(receiveURL, "UTF-8");
            }
            catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
        System.out.println("encodeURL: " + encodeURL);
        if (this.getIntent() != null) {
            this.game_intent = this.getPackageManager().getLaunchIntentForPackage(this.getIntent().getComponent().getPackageName());
        }
        
        wvPayment.getSettings().setJavaScriptEnabled(true);
        wvPayment.addJavascriptInterface(new JSInterface(), "Android");
        if(Build.VERSION.SDK_INT >10){
		      wvPayment.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
        wvPayment.setWebViewClient(new WebViewClient() {
        	@Override
            public boolean shouldOverrideUrlLoading(final WebView wView, final String url) {
                return false;
            }
        });
        
        if (Game3.DeviceAuth()) {
        	// Always empty; it enters only the signature used without a channel, where it adds
        	// nothing to the hashed string.
        	final String refId = "";
            ArrayList<String> params = new ArrayList<String>();
            try {
                // If reading fails, params stays the empty list, so the page loads with no channel
                // and no extra parameters.
                params = this.readTxt();
            }
            catch (IOException e3) {
                e3.printStackTrace();
            }
            catch (Exception e) {
				e.printStackTrace();
			}
            // Lines are "key:value"; channelId picks the path segment, the rest become query parameters
            String channelId = "";
            String url_params = "";
            // For the lines "channelId:ch1", "lang:en" and "note", channelId becomes "ch1", "note"
            // is skipped and url_params becomes "lang=en&".
            for (int j = 0; j < params.size(); ++j) {
                // A line without a colon, such as a blank one, holds no pair and is skipped.
                if (!params.get(j).contains(":")) {
                    continue;
                }
                if (params.get(j).contains("channelId")) {
                    // Any line containing "channelId" matches, and the last match wins. All the
                    // text after the first colon is kept.
                    channelId = params.get(j).split(":", 2)[1];
                }
                else {
                    // Each pair keeps a trailing &, and keys and values are added as written,
                    // without encoding.
                    url_params = url_params + params.get(j).split(":", 2)[0] + "=" + params.get(j).split(":", 2)[1] + "&";
                }
            }
            String signature = "";
            // url_params is in neither signature; with a channel, channelId leads the hashed
            // string and appears as an extra path segment before appID.
            if (channelId.equals("")) {
                signature = Game3.md5(Game3.appID + Game3.android_id + Game3.token + encodeURL + receiveEXT + receiveAmount + refId + Game3.appKey);
                wvPayment.loadUrl("https://pay.gamehub.example/card/" + Game3.appID + "/" + Game3.android_id + "/" + Game3.token + "/" + receiveEXT + "/" + receiveAmount + "/" + signature + "/?url=" + encodeURL + "&" + url_params);
            }
            else {
                signature = Game3.md5(channelId + Game3.appID + Game3.android_id + Game3.token + encodeURL + receiveEXT + receiveAmount + Game3.appKey);
                wvPayment.loadUrl("https://pay.gamehub.example/card/" + channelId + "/" + Game3.appID + "/" + Game3.android_id + "/" + Game3.token + "/" + receiveEXT + "/" + receiveAmount + "/" + signature + "/?url=" + encodeURL + "&" + url_params);
            }
        }
        else {
        	// Login_Web starts on top of this activity, which stays open with nothing loaded.
        	Intent intent = new Intent();
        	intent.setClass(this, Login_Web.class);
        	startActivity(intent);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }
    
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // The callback fires on release, and default handling then closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Game3.paymentCallback.onFinish();
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Returns the lines of the params.txt asset, or of META-INF/params.txt on the class path when
     * opening the asset throws FileNotFoundException. If neither exists, getResourceAsStream gives
     * null and building the reader throws NullPointerException, which onCreate catches as a plain
     * Exception.
     */
    ArrayList<String> readTxt() throws Exception {
    	ArrayList<String> lines = new ArrayList<String>();
    	InputStream inputStream;
    	try{
    		inputStream = this.getAssets().open("params.txt");
    		System.out.println("inputStream params.txt from assets " + inputStream);
    	}catch (FileNotFoundException e){
    		inputStream = this.getClass().getClassLoader().getResourceAsStream("META-INF/params.txt");
    		System.out.println("inputStream params.txt from META-INF " + inputStream);
    	}
        try {
            final InputStreamReader inputreader = new InputStreamReader(inputStream);
            final BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            // readLine drops line endings; an empty line is kept as an empty string, which
            // onCreate then skips for lacking a colon.
            do {
                line = buffreader.readLine();
                if (line != null) {
                    lines.add(line);
                }
            } while (line != null);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        inputStream.close();
        return lines;
    }
    
    public class JSInterface
    {
        
        @JavascriptInterface
        public void FinishPayment() {
            // finish() only schedules closing, so the payment callback on the next line still
            // runs.
            Payment.this.finish();
            Game3.paymentCallback.onFinish();
        }
    }
}
