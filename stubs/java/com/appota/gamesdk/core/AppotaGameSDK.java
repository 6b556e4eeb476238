// Stand-in for the Appota game SDK (a sign-in and billing service, not rebuilt here). Sign-in signs
// in the account set with setAccount by whoever plays the player; a payment stays unpaid: the
// stand-in has no path to paid. Each result is broadcast to the app as the real SDK does.
package com.appota.gamesdk.core;

import android.app.Activity;
import android.content.Intent;

public class AppotaGameSDK {
	static final String ACTION_LOGIN = "com.appota.login.success";
	static final String ACTION_LOGOUT = "com.appota.logout.success";
	static final String ACTION_SWITCH = "com.appota.switch.success";
	static final String ACTION_PAYMENT = "com.appota.payment.success";
	static final String EXTRA_USER_ID = "userId";
	static final String EXTRA_USERNAME = "username";
	static final String EXTRA_TRANSACTION_ID = "transactionId";

	private static final AppotaGameSDK INSTANCE = new AppotaGameSDK();

	private Activity activity;
	private String userId;
	private String username;

	public static AppotaGameSDK getInstance() {
		return INSTANCE;
	}

	public AppotaGameSDK init(Activity activity, String urlConfig, boolean sandbox, String noticeUrl,
			String apiKey, String sandboxApiKey) {
		this.activity = activity;
		return this;
	}

	public void setAutoLogin(boolean autoLogin) {
	}

	public void setState(String state) {
	}

	/** The account that the next sign-in or switch signs in, as the player would enter it. */
	public void setAccount(String userId, String username) {
		this.userId = userId;
		this.username = username;
	}

	public void manualLogin() {
		if (userId != null) {
			send(ACTION_LOGIN);
		}
	}

	public void switchAccount() {
		if (userId != null) {
			send(ACTION_SWITCH);
		}
	}

	public void logout(boolean clearSession) {
		send(ACTION_LOGOUT);
	}

	/** Opens a payment; it stays unpaid. */
	public void makePayment() {
	}

	private void send(String action) {
		activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName())
				.putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_USERNAME, username));
	}
}
