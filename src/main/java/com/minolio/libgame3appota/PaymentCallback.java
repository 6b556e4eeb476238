/*
 * Receives addmoney's outcome after a payment: success details, a -3001/-3002 failure with the
 * server's amount, or any other status with ext.
 */
package com.minolio.libgame3appota;

public interface PaymentCallback{
	
	public void onExchangeSuccess(String order_id, String user_id, int amount, String ext);
	public void onError(int status, String ext);
	public void onExchangeFail(int status, int amount);
}
