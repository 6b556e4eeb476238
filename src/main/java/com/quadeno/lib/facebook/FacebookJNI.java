/*
 * Declares native callbacks taking a result code, optionally a text and a request or server id.
 */
package com.quadeno.lib.facebook;

public class FacebookJNI {
	public static native void onFacebookCallback(int nResult);
	public static native void onFacebookCallback(int nResult, String strValue);
	public static native void onFacebookCallback(int nResult, String strValue, int nServerId);
}
