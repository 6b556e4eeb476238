package com.alvito.libgame3;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import com.facebook.Session;
import com.minolio.libgame3appota.ExchangeCallback;
import com.minolio.libgame3appota.JSONParser;
import com.quadeno.lib.phoneutils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game3 portal: the app's keys, the signed-in user, and the calls to the portal and its pay
 * server.
 */
public class Game3 {
	static final String GAME3_PACKAGE = "com.alvito.game3app";
	static final String GAME3_APK_URL = "https://id.gamehub.example/download/game3.apk";
	static final String PAY_DOMAIN = "https://pay.gamehub.example/";

	public static String appID = "", appKey = "", android_id = "", encryptionKey = "";
	public static String id = "", token = "", username = "";
	static LoginCallback loginCallback;
	static PaymentCallback paymentCallback;
	static DownloadManager dlMg;
	static long downloadId;

	public static String md5(final String s) {
		return com.minolio.libgame3appota.Game3.md5(s);
	}

	/**
	 * Keeps the app's keys and returns this device's id.
	 */
	public static String SetKey(Activity activity, String appId, String appKey, String gameId) {
		// cho phep thuc hien network trong main thread
		if (Build.VERSION.SDK_INT > 8) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}
		appID = appId;
		Game3.appKey = appKey;
		android_id = PhoneUtils.getDeviceId(activity);
		return android_id;
	}

	/**
	 * Asks the portal whether this device is signed in, and keeps or clears the user accordingly.
	 */
	public static boolean DeviceAuth() {
		JSONObject obj = portal("");
		try {
			if (obj != null && obj.getInt("status") == Login.LOGIN_SUCCESS) {
				JSONObject result = obj.getJSONObject("result");
				id = result.getString("id");
				token = result.getString("token");
				username = result.getString("username");
				return true;
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		id = "";
		token = "";
		username = "";
		return false;
	}

	public static void Login(Activity activity, LoginCallback callback) {
		loginCallback = callback;
		if (DeviceAuth()) {
			callback.onSuccess(id, username);
		} else {
			activity.startActivity(new Intent(activity, Login_Web.class));
		}
	}

	public static void Logout(Activity activity, LogoutCallback callback) {
		JSONObject obj = portal("/logout-device");
		if (obj != null && obj.optInt("status") == Login.LOGIN_SUCCESS) {
			id = "";
			token = "";
			username = "";
			callback.onSuccess();
		} else {
			callback.onError();
		}
	}

	/**
	 * Posts to this device's signed portal path, followed by action.
	 */
	private static JSONObject portal(String action) {
		String sign = md5(appID + android_id + appKey);
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("appId", appID));
		param.add(new BasicNameValuePair("imei", android_id));
		param.add(new BasicNameValuePair("sign", sign));
		return new JSONParser().makeHttpRequest(Login.domain + "/ssgmapp/" + appID + "/" + android_id + "/" + sign + action, "POST", param);
	}

	/**
	 * The user's game gold (knb) or balance on the pay server; -1 when it can't be read.
	 */
	public static int GetBalance(String user_id, boolean GameGold) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", user_id));
		params.add(new BasicNameValuePair("sign", md5(appID + user_id + appKey)));
		JSONObject json = new JSONParser().makeHttpRequest(PAY_DOMAIN + appID + "/balance/", "POST", params);
		try {
			if (json != null && json.getInt("status") == 1) {
				JSONObject result = json.getJSONObject("result");
				return GameGold ? result.getInt("knb") : result.getInt("balance");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Pays amount from the user's game credit on the pay server.
	 */
	public static void Exchange(Activity activity, int amount, String url, String ext, ExchangeCallback callback) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", id));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("url", url));
		params.add(new BasicNameValuePair("ext", ext));
		params.add(new BasicNameValuePair("amount", String.valueOf(amount)));
		params.add(new BasicNameValuePair("sign", md5(appID + username + id + amount + url + ext + appKey)));
		JSONObject json = new JSONParser().makeHttpRequest(PAY_DOMAIN + appID + "/exchange/", "POST", params);
		int status = -111;
		try {
			if (json != null && (status = json.getInt("status")) == 1) {
				JSONObject result = json.getJSONObject("result");
				callback.onSuccess(result.getString("orderId"), result.getString("userId"),
						result.getInt("amount"), result.getString("ext"));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callback.onError(status, ext);
	}

	/**
	 * Opens the web payment for amount; callback is fired when it is finished or left.
	 */
	public static void Payment(Activity activity, int amount, String url, String ext, PaymentCallback callback) {
		paymentCallback = callback;
		Intent intent = new Intent(activity, Payment.class);
		intent.putExtra("amount", amount);
		intent.putExtra("URL", url);
		intent.putExtra("EXT", ext);
		activity.startActivity(intent);
	}

	public static String getFBAccessToken() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened() ? session.getAccessToken() : "";
	}

	/**
	 * Hands the login of packageName to the installed game3 app, or starts downloading it. Returns
	 * whether the calling screen must stay to wait for the download.
	 */
	public static boolean ProccessLoginViaGame3(Context context, String packageName) {
		Intent game3 = context.getPackageManager().getLaunchIntentForPackage(GAME3_PACKAGE);
		if (game3 != null) {
			game3.putExtra("packageName", packageName);
			game3.putExtra("appId", appID);
			context.startActivity(game3);
			return false;
		}
		dlMg = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadId = dlMg.enqueue(new DownloadManager.Request(Uri.parse(GAME3_APK_URL))
				.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "game3.apk"));
		return true;
	}
}
