/*
 * Declares the native methods the controller calls back into. The onGame3AppOtaCallback overloads
 * take different extra arguments (amount, error message, user fields or full login details)
 * depending on the result being reported.
 */
package com.quadeno.lib.game3appota;

public class Game3AppOtaJNI {
    public static native void game3AppOtaSetInappPurchaseKey(String key);
    public static native void onGame3AppOtaCallback(int callbackCode);
    public static native void onGame3AppOtaCallback(int callbackCode, int amount);
    public static native void onGame3AppOtaCallback(int callbackCode, String message, int requestCode);
    public static native void onGame3AppOtaCallback(int callbackCode, String userId, String userName);    
    public static native void onGame3AppOtaCallback(int callbackCode, String userId, String userName, String token, String deviceId, String deviceName);

}
