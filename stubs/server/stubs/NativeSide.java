// Stand-in for the game's native (C++) side, which can't be had here: Robolectric shadows of the
// three JNI classes, named in robolectric.properties, that record and print each callback.
package stubs;

import com.quadeno.lib.facebook.FacebookJNI;
import com.quadeno.lib.game3.Game3JNI;
import com.quadeno.lib.game3appota.Game3AppOtaJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's native side: records and prints each callback the controllers send it.
 */
public class NativeSide {
	public static final List<String> calls = new ArrayList<String>();

	static void record(String bridge, Object... args) {
		String call = bridge + Arrays.toString(args);
		System.out.println("native callback " + call);
		calls.add(call);
	}

	@Implements(FacebookJNI.class)
	public static class Facebook {
		@Implementation
		protected static void onFacebookCallback(int nResult) {
			record("facebook", nResult);
		}

		@Implementation
		protected static void onFacebookCallback(int nResult, String strValue) {
			record("facebook", nResult, strValue);
		}

		@Implementation
		protected static void onFacebookCallback(int nResult, String strValue, int nServerId) {
			record("facebook", nResult, strValue, nServerId);
		}
	}

	@Implements(Game3JNI.class)
	public static class Game3 {
		@Implementation
		protected static void onGame3Callback(int nResult) {
			record("game3", nResult);
		}

		@Implementation
		protected static void onGame3Callback(int nResult, String strValue, int nServerId) {
			record("game3", nResult, strValue, nServerId);
		}

		@Implementation
		protected static void onGame3Callback(int nResult, int nValue) {
			record("game3", nResult, nValue);
		}

		@Implementation
		protected static void onGame3Callback(int nResult, String strUserId, String strUserName) {
			record("game3", nResult, strUserId, strUserName);
		}

		@Implementation
		protected static void onGame3Callback(int nResult, String strUserId, String strUserName,
				String strFBToken, String strDeviceId, String strDeviceName) {
			record("game3", nResult, strUserId, strUserName, strFBToken, strDeviceId, strDeviceName);
		}
	}

	@Implements(Game3AppOtaJNI.class)
	public static class AppOta {
		@Implementation
		protected static void onGame3AppOtaCallback(int callbackCode) {
			record("appota", callbackCode);
		}

		@Implementation
		protected static void onGame3AppOtaCallback(int callbackCode, int amount) {
			record("appota", callbackCode, amount);
		}

		@Implementation
		protected static void onGame3AppOtaCallback(int callbackCode, String message, int requestCode) {
			record("appota", callbackCode, message, requestCode);
		}

		@Implementation
		protected static void onGame3AppOtaCallback(int callbackCode, String userId, String userName) {
			record("appota", callbackCode, userId, userName);
		}

		@Implementation
		protected static void onGame3AppOtaCallback(int callbackCode, String userId, String userName,
				String token, String deviceId, String deviceName) {
			record("appota", callbackCode, userId, userName, token, deviceId, deviceName);
		}
	}
}
