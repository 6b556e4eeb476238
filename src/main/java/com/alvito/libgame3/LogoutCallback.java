/*
 * Receives a logout's outcome, success or error, with no further details.
 */
package com.alvito.libgame3;

public interface LogoutCallback{
	
	public void onSuccess();
	public void onError();

}
