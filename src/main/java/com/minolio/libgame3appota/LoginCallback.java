/*
 * Receives the user ID and name after a login or account switch succeeds.
 */
package com.minolio.libgame3appota;

public interface LoginCallback{
	
	public void onSuccess(String userId, String userName);

}
