// Stand-in for the Appota SDK's receiver: turns the SDK's broadcasts into its four callbacks.
package com.appota.gamesdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appota.gamesdk.model.AppotaSession;
import com.appota.gamesdk.model.TransactionResult;

public abstract class AppotaReceiver extends BroadcastReceiver {

	public abstract void onLoginSuccess(AppotaSession session);

	public abstract void onLogoutSuccess();

	public abstract void onPaymentSuccess(TransactionResult paymentResult);

	public abstract void onSwitchAccountSuccess(AppotaSession session);

	@Override
	public void onReceive(Context context, Intent intent) {
		AppotaSession session = new AppotaSession();
		session.userId = intent.getStringExtra(AppotaGameSDK.EXTRA_USER_ID);
		session.username = intent.getStringExtra(AppotaGameSDK.EXTRA_USERNAME);
		switch (intent.getAction()) {
			case AppotaGameSDK.ACTION_LOGIN:
				onLoginSuccess(session);
				break;
			case AppotaGameSDK.ACTION_LOGOUT:
				onLogoutSuccess();
				break;
			case AppotaGameSDK.ACTION_SWITCH:
				onSwitchAccountSuccess(session);
				break;
			case AppotaGameSDK.ACTION_PAYMENT:
				TransactionResult result = new TransactionResult();
				result.transactionId = intent.getStringExtra(AppotaGameSDK.EXTRA_TRANSACTION_ID);
				onPaymentSuccess(result);
				break;
			default:
				break;
		}
	}
}
