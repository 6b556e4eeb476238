/*
 * Wraps the Appota game SDK for login, logout, account switching and payment, and sends signed
 * POST requests to a game payment server for exchanges and balance lookups. init must run first:
 * it stores the agent ID and key, registers a MyAppotaReceiver for the SDK's success broadcasts
 * and creates the SDK instance the other calls use. State lives in static fields so the receiver
 * can reach it. The login, logout and payment methods store their callbacks there, and the
 * receiver fires them when the matching broadcast arrives. The receiver also writes the current
 * user ID and name there, and Exchange signs with them.
 */
package com.minolio.libgame3appota;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.StrictMode;

import com.appota.gamesdk.core.AppotaGameSDK;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Game3 {

	static LoginCallback login_callback;
	
	static LogoutCallback logout_callback;
	
	static PaymentCallback payment_callback;

	static ExchangeCallback exchange_callback;

	/**
	 * Set by Payment and read later by the receiver's payment-success handler, so a second Payment
	 * call before that broadcast overwrites the first call's values.
	 */
	static String exchange_url;

	static String exchange_ext;

	static int exchange_amount;
	
	/**
	 * Filled by init and used in every request URL and signature, so calls made before init use
	 * the empty defaults.
	 */
	static String agentID = "", agentKey = "";

	private MyAppotaReceiver receiver;

	private AppotaGameSDK sdk;

	
	
	/**
	 * Written by the receiver on login and on account switch, and cleared on logout. Exchange
	 * signs with these values and sends them.
	 */
	static String userId = "",userName =  "";
	
	/**
	 * Hashes the platform-default bytes of s and writes each of the 16 digest bytes as two
	 * lowercase hex digits, giving 32 characters. Returns an empty string if MD5 is unavailable.
	 */
	public static String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints as ff
				// rather than ffffffff.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single digits, so byte 10 gives 0a instead of a and every byte takes
				// exactly two characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";
	}

	
	

	/**
	 * c must be an Activity because it is cast for the SDK's init. Login, Logout, SwitchAccount
	 * and Payment dereference sdk, so they need init to have run.
	 */
	public void init(Context c, String appID, String appKey, String apiKey, String sandboxApiKey, String url_config) {
		// cho phep thuc hien network trong main thread
		if (android.os.Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

		}
		agentID = appID;
		agentKey = appKey;
		
		// dang ky nhan dc tin hieu appota truyen ve
		receiver = new MyAppotaReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.appota.login.success");
		filter.addAction("com.appota.payment.success");
		filter.addAction("com.appota.switch.success");
		filter.addAction("com.appota.logout.success");
		// RECEIVER_NOT_EXPORTED, available from Android 13, keeps other apps from delivering these
		// actions to the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			c.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			c.registerReceiver(receiver, filter);
		}

		// appota
		AppotaGameSDK.getInstance().setAutoLogin(false);
		// Auto-login is switched off just before this call, so starting a session is left to
		// Login's manualLogin.
		sdk = AppotaGameSDK.getInstance().init((Activity) c, url_config, false, "", apiKey, sandboxApiKey);
	}
	
	private void makePayment() {
		sdk.setState("state1");
		sdk.makePayment();
	}

	/**
	 * Logout. Ket thuc session luon
	 * 
	 * @param callback
	 *            callback is fired when user have been logout.
	 **/
	public void Logout(LogoutCallback callback) {
        logout_callback = callback;
		// Only starts the logout. The callback fires later from the receiver's onLogoutSuccess,
		// which also clears the stored user.
		sdk.logout(true);
	}

	/**
	 * Logout and switch new account.
	 * 
	 * @param aLoginCallback
	 *            aLoginCallback is fired when user switch account successfully.
	 * @param aLogoutCallback
	 *            aLogoutCallback is fired when current account is logged out.
	 **/
	public void SwitchAccount(LoginCallback aLoginCallback,
			LogoutCallback aLogoutCallback) {
		login_callback = aLoginCallback;
		// callback will be fired when current account is logged out.
		logout_callback = aLogoutCallback;

		// On success, the receiver fires the logout callback first and then the login callback for
		// the new account.
		sdk.switchAccount();
	}

	/**
	 * Login. init phai duoc chay roi, khong thi se khong login dc 
	 * 
	 * @param callback
	 *            callback is fired when user have been logged in successfully.
	 **/
	public void Login(LoginCallback callback) {
		login_callback = callback;
		// The callback runs from the receiver's onLoginSuccess, after the new user ID and name
		// have been stored.
		sdk.manualLogin();
	}

	/**
	 * Payment.
	 * 
	 * @param callback
	 *            callback is fired when payment transaction is successful.
	 **/
	public void Payment(int amount, String url, String ext, PaymentCallback callback) {
		// These are kept statically because the money is credited later, in the receiver's
		// payment-success handler, which posts them together with the SDK's transaction ID.
		exchange_url = url;
		exchange_ext = ext;
		exchange_amount = amount;
		payment_callback = callback;
		makePayment();
	}
	
	public void Exchange(int amount, String url, String ext, ExchangeCallback callback) {
		// The signature concatenates agent ID, user name, user ID, amount, url, ext and agent key
		// in that order; amount 100 is appended as the digits 100. User ID and name are empty
		// after a logout.
		String sign = md5(agentID + userName + userId + amount + url + ext + agentKey);
		    
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("userId", userId));
	    params.add(new BasicNameValuePair("username", userName));
	    params.add(new BasicNameValuePair("url", url));
	    params.add(new BasicNameValuePair("ext", ext));
	    params.add(new BasicNameValuePair("amount", String.valueOf(amount)));
	    params.add(new BasicNameValuePair("sign", sign));
	    
	    JSONParser jsonParser = new JSONParser();
	    // makeHttpRequest returns the parsed response directly, so this call waits for the server
	    // on the calling thread.
	    JSONObject json = jsonParser.makeHttpRequest("https://pay.gamevendor.example/"+agentID+"/exchange-appota/", "POST", params);

	    int status;
		try {
			status = json.getInt("status");
			// Status 1 passes the server's result fields to onSuccess, and any other status goes
			// to onError. A JSONException is only printed, so neither callback fires.
			if (status == 1) {
				JSONObject result = json.getJSONObject("result");
				String order_id = result.getString("orderId");
				String user_id = result.getString("userId");
				int return_amount = result.getInt("amount");
				String return_ext = result.getString("ext");
				callback.onSuccess(order_id, user_id, return_amount, return_ext);
			} else {
				callback.onError(status, ext);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Signs agent ID, user ID and agent key in that order. Returns the knb field when GameGold is
	 * true and the balance field otherwise. Returns -1 when the status is not 1 or the response
	 * fails to parse. GameGold is unboxed, so it must not be null.
	 */
	public int GetBalance(String user_id,
			Boolean GameGold) {
		String sign = md5(agentID + user_id + agentKey);
		    
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("userId", user_id));
	    params.add(new BasicNameValuePair("sign", sign));
	    
	    JSONParser jsonParser = new JSONParser();
	    JSONObject json = jsonParser.makeHttpRequest("https://pay.gamevendor.example/"+agentID+"/appota-balance/", "POST", params);

	    int status;
		try {
			status = json.getInt("status");
			int sscoin,knb;
			if(status == 1) {
				JSONObject result = json.getJSONObject("result");
				sscoin=result.getInt("balance");
				knb=result.getInt("knb");
				System.out.println(knb+" "+sscoin);
				if(GameGold)
					return knb;
				else return sscoin;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
