/*
 * Notified when a web payment ends, whether finished or left; it carries no result.
 */
package com.alvito.libgame3;

public interface PaymentCallback{
	
	public void onFinish();

}
