/*
 * Turns the Appota SDK's success broadcasts into updates of Game3's static user fields and calls
 * to the callbacks Game3 stored. Login and switch record the new user ID and name, and logout
 * clears them. A payment success triggers addmoney, which posts the amount, url and ext saved by
 * Game3.Payment, along with the SDK transaction ID, to the payment server and reports the result
 * to the payment callback.
 */
package com.minolio.libgame3appota;

import com.appota.gamesdk.core.AppotaReceiver;
import com.appota.gamesdk.model.AppotaSession;
import com.appota.gamesdk.model.TransactionResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAppotaReceiver extends AppotaReceiver {
	private void addmoney(int amount, String transactionId, PaymentCallback callback) {
		System.out.println("Gui tien vo game!!!!!");
		JSONParser jsonParser = new JSONParser();
		// The signature order differs from the parameter order: agent ID, transaction ID, amount,
		// ext, url, agent key.
		String sign = Game3.md5(Game3.agentID+transactionId+amount+Game3.exchange_ext+Game3.exchange_url+Game3.agentKey);
				
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("url", Game3.exchange_url));
		params.add(new BasicNameValuePair("ext", Game3.exchange_ext));
		params.add(new BasicNameValuePair("amount", String.valueOf(amount)));
		params.add(new BasicNameValuePair("transactionId", transactionId));
		params.add(new BasicNameValuePair("sign", sign));

		JSONObject json = jsonParser.makeHttpRequest("https://pay.gamevendor.example/"+Game3.agentID+"/appota/", "POST", params);

		int status;
		try {
			status = json.getInt("status");
			System.out.println("status: "+status);
			// Status 1 reports the server's order, user, amount and ext. For -3001 and -3002, the
			// integer in result goes to onExchangeFail as the amount. Other statuses report the
			// stored ext. A JSONException is only printed, and no callback fires.
			if (status == 1) {
				JSONObject result = json.getJSONObject("result");
				String order_id = result.getString("orderId");
				String user_id = result.getString("userId");
				int exchange_amount = result.getInt("amount");
				String ext = result.getString("ext");
				callback.onExchangeSuccess(order_id, user_id, exchange_amount, ext);
			} else if(status == -3001 || status == -3002){
				int input_amount = json.getInt("result");
				callback.onExchangeFail(status, input_amount);
			} else {
				callback.onError(status, Game3.exchange_ext);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onLoginSuccess(AppotaSession session) {
		System.out.println("KKKKKK login");
		Game3.userId = session.userId;
		Game3.userName = session.username;
		// The null check lets a broadcast that arrives with no stored callback still update the
		// user fields.
		if(Game3.login_callback != null)
		Game3.login_callback.onSuccess(session.userId, session.username);
	}

	@Override
	public void onLogoutSuccess() {
		System.out.println("KKKKKK logout");
		Game3.userId = "";
		Game3.userName = "";
		if(Game3.logout_callback != null)
		Game3.logout_callback.onSuccess();
	}

	@Override
	public void onPaymentSuccess(TransactionResult paymentResult) {
		System.out.println("KKKKKK payment success");
		addmoney(Game3.exchange_amount, paymentResult.transactionId, Game3.payment_callback);
	}

	@Override
	public void onSwitchAccountSuccess(AppotaSession session) {
		// The user is cleared and the logout callback fired before the new session is stored, so
		// that callback sees an empty user and the login callback sees the new one.
		Game3.userId = "";
		Game3.userName = "";
		if(Game3.logout_callback != null)
		Game3.logout_callback.onSuccess();
		Game3.userId = session.userId;
		Game3.userName = session.username;
		if(Game3.login_callback != null)
		Game3.login_callback.onSuccess(session.userId, session.username);
	}
}
