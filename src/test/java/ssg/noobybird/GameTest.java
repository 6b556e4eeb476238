package ssg.noobybird;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.Session;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
		StandInServer.state();
		NativeSide.calls.clear();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, DEVICE_ID);
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		for (Class<?> controller : new Class<?>[] { com.quadeno.lib.game3.Game3Controller.class,
				com.quadeno.lib.game3appota.Game3AppOtaController.class }) {
			ReflectionHelpers.setStaticField(controller, "_isLogin", false);
		}
	}

	/** The host creates and resumes the game Activity. */
	static AppActivity startGame() {
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String last() {
		return NativeSide.calls.isEmpty() ? null : NativeSide.calls.get(NativeSide.calls.size() - 1);
	}
}
