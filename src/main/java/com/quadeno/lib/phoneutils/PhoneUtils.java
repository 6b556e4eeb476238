package com.quadeno.lib.phoneutils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class PhoneUtils {

	/** The device's Android id. */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The device's manufacturer and model. */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
