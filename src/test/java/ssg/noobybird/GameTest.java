/*
 * Resets shared static state before each test and offers helpers to seed a cached Facebook login,
 * start the game Activity, run pending main-looper work and read the newest native callback.
 * newStart idles the looper before it empties NativeSide.calls, so callbacks from work the reset
 * left pending never reach a test.
 */
package ssg.noobybird;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.quadeno.lib.facebook.FacebookController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeSide;
import stubs.StandInServer;

/**
 * What every test starts from: the servers' stand-in running, no native callback yet, no Facebook
 * session, and the bridges' cached users cleared, as at a new start of the game.
 */
public abstract class GameTest {
	static final String DEVICE_ID = "device-1";
	static final String DEVICE_NAME = Build.MANUFACTURER + " " + Build.MODEL;

	@Before
	public void newStart() {
		// Starts the server only on the first call in the JVM and never clears its state, so
		// signed-in devices, known tokens and credits carry into later tests.
		StandInServer.state();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, DEVICE_ID);
		Session.setActiveSession(null);
		// A static field, so it would otherwise keep the Context of an earlier test's application.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		// PendingAction is loaded by name through this test's class loader, the sandbox loader
		// that also holds FacebookController.
		ReflectionHelpers.setStaticField(FacebookController.class, "_pendingAction", ReflectionHelpers.getStaticField(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), FacebookController.class.getName() + "$PendingAction"), "NONE"));
		for (Class<?> controller : new Class<?>[] { com.quadeno.lib.game3.Game3Controller.class,
				com.quadeno.lib.game3appota.Game3AppOtaController.class }) {
			ReflectionHelpers.setStaticField(controller, "_isLogin", false);
		}
		idle();
		NativeSide.calls.clear();
	}

	/** A token that an earlier Facebook login cached, and that Facebook's stand-in knows. */
	static void cacheFacebookToken(String token, String... permissions) {
		Bundle cache = new Bundle();
		TokenCachingStrategy.putToken(cache, token);
		// Expires one hour (3,600,000 ms) from now, so the token stays unexpired during a test.
		TokenCachingStrategy.putExpirationDate(cache, new Date(System.currentTimeMillis() + 3600000L));
		TokenCachingStrategy.putLastRefreshDate(cache, new Date());
		// Duplicates are kept: passing "email" lists it twice.
		List<String> granted = new ArrayList<String>(Arrays.asList("email", "user_friends"));
		granted.addAll(Arrays.asList(permissions));
		TokenCachingStrategy.putPermissions(cache, granted);
		TokenCachingStrategy.putSource(cache, AccessTokenSource.WEB_VIEW);
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(cache);
		StandInServer.knowFacebookToken(token);
	}

	/** The host creates and resumes the game Activity. */
	static AppActivity startGame() {
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String last() {
		// Null when nothing was recorded since newStart; otherwise the newest entry is the bridge
		// name followed by Arrays.toString of its arguments, e.g. onGame3Callback(1) gives
		// "game3[1]".
		return NativeSide.calls.isEmpty() ? null : NativeSide.calls.get(NativeSide.calls.size() - 1);
	}
}
