/*
 * Receives the outcome of Game3.Exchange: either the server-confirmed order details or an error
 * status.
 */
package com.minolio.libgame3appota;

public interface ExchangeCallback{
	
	public void onSuccess(String orderId, String userId, int amount, String ext);
	public void onError(int status, String message);

}
