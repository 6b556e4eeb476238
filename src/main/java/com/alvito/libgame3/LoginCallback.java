/*
 * Receives a login's outcome: the user's id and name, or an error code and message.
 */
package com.alvito.libgame3;

public interface LoginCallback{
	
	public void onSuccess(String userId, String userName);
	public void onError(int errorCode, String message);

}
