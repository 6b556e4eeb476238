/*
 * Declares the native callbacks Game3Controller reports through: a bare result code, an error text
 * with the failed request's code, a number, or user and device strings.
 */
package com.quadeno.lib.game3;

public class Game3JNI {
	public static native void onGame3Callback(int nResult);
	public static native void onGame3Callback(int nResult, String strValue, int nServerId);
	public static native void onGame3Callback(int nResult, int nValue);
	public static native void onGame3Callback(int nResult, String strUserId, String strUserName);
	public static native void onGame3Callback(int nResult, String strUserId, String strUserName, String strFBToken, String strDeviceId, String strDeviceName);
}
