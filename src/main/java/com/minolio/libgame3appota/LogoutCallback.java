/*
 * Notified after a logout, and before the new login during an account switch.
 */
package com.minolio.libgame3appota;

public interface LogoutCallback{
	
	public void onSuccess();

}
