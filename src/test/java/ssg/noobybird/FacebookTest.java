/*
 * Checks the Facebook bridge on the Facebook SDK under Robolectric: the native side calls
 * FacebookController, and the reports it gets back, such as facebook[1, token] for a login and
 * facebook[2, ] for a logout, are read from NativeSide.calls. Sessions come from tokens cached
 * before the call, and the SDK's login screen is answered by handing the Activity a result. Photo
 * posts go to StandInServer, which records captions and refuses tokens it doesn't know.
 */
package ssg.noobybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.quadeno.lib.facebook.FacebookController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.NativeSide;
import stubs.StandInServer;

/** F1 to F5: the Facebook bridge on the real SDK, as the native side calls it. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends GameTest {
	/**
	 * The controller is kept so that tests can pause and resume the Activity.
	 */
	ActivityController<AppActivity> host;
	AppActivity game;
	String photo;

	@Before
	public void startGameWithAPhoto() throws Exception {
		host = Robolectric.buildActivity(AppActivity.class).setup();
		game = host.get();
		// Writes a real 4x4 PNG into the app's files, so postPhoto has an existing image to
		// upload.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		photo = file.getAbsolutePath();
	}

	void login() {
		FacebookController.login();
		idle();
	}

	/** Waits a bounded time for the SDK's background request to call back on the main looper. */
	void awaitCallback(int calls) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 seconds, until a report past the first calls
		// entries arrives; the bound keeps a lost callback from hanging the test.
		for (int i = 0; i < 200 && NativeSide.calls.size() <= calls; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** What the login screen returns when the player grants the permissions. */
	static Intent granted(String token, String... permissions) throws Exception {
		// The token expires in an hour (3600000 ms) and holds exactly the given permissions, as a
		// web-view login would give.
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000L),
				new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList(permissions));
		// The result and request classes are loaded by name, and the result is built through its
		// static factory with a null request, then stored under LoginActivity's RESULT_KEY, where
		// the login screen's answer is read from.
		Class<?> result = Class.forName("com.facebook.AuthorizationClient$Result", true, LoginActivity.class.getClassLoader());
		Class<?> request = Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest", true, LoginActivity.class.getClassLoader());
		return new Intent().putExtra(ReflectionHelpers.<String>getStaticField(LoginActivity.class, "RESULT_KEY"),
				(java.io.Serializable) ReflectionHelpers.callStaticMethod(result, "createTokenResult",
						ClassParameter.from(request, null), ClassParameter.from(AccessToken.class, accessToken)));
	}

	IntentForResult loginScreen() {
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	@Test
	public void initReportsAnOpenSessionAndRestoresThePendingAction() {
		// A cached, opened session and a saved PendingAction of POST_PHOTO go into a new Activity;
		// init reports the open session, and the pending action survives a later save.
		cacheFacebookToken("tok1");
		Session.openActiveSessionFromCache(RuntimeEnvironment.getApplication());
		Bundle saved = new Bundle();
		saved.putString("PendingAction", "POST_PHOTO");
		ActivityController<AppActivity> restored = Robolectric.buildActivity(AppActivity.class).setup(saved);
		assertEquals("facebook[1, tok1]", last());
		Bundle out = new Bundle();
		restored.saveInstanceState(out);
		assertEquals("POST_PHOTO", out.getString("PendingAction"));
	}

	@Test
	public void loginOpensTheLoginScreenAndACancelFails() {
		login();
		shadowOf(game).receiveResult(loginScreen().intent, Activity.RESULT_CANCELED, null);
		idle();
		// A cancel reports -1 with the SDK's message and -1 as the last field.
		assertEquals("facebook[-1, User canceled operation., -1]", last());
	}

	@Test
	public void loginWithACachedTokenReportsItAndLogoutClosesIt() {
		FacebookController.logout();
		idle();
		assertEquals("no session, no callback", 0, NativeSide.calls.size());
		cacheFacebookToken("tok2");
		login();
		assertEquals("facebook[1, tok2]", last());
		FacebookController.logout();
		idle();
		assertEquals("facebook[2, ]", last());
	}

	@Test
	public void postPhotoUploadsTheCaptionWithPublishPermission() throws Exception {
		// publish_actions is already granted, so no permission screen is needed and the server
		// gets the caption.
		cacheFacebookToken("tok3", "publish_actions");
		login();
		int calls = NativeSide.calls.size();
		FacebookController.postPhoto(photo, "my best score");
		idle();
		awaitCallback(calls);
		assertEquals("facebook[6]", last());
		assertTrue(StandInServer.captions().contains("my best score"));
	}

	@Test
	public void postPhotoAsksForPublishPermissionThenPosts() throws Exception {
		cacheFacebookToken("tok4");
		login();
		// Without publish_actions, postPhoto opens the login screen first; the server learns tok5
		// before the grant arrives, so the upload made with it is accepted.
		FacebookController.postPhoto(photo, "after asking");
		idle();
		StandInServer.knowFacebookToken("tok5");
		shadowOf(game).receiveResult(loginScreen().intent, Activity.RESULT_OK, granted("tok5", "publish_actions"));
		idle();
		int calls = NativeSide.calls.size();
		awaitCallback(calls);
		assertEquals("facebook[6]", last());
		assertTrue(StandInServer.captions().contains("after asking"));
	}

	@Test
	public void postPhotoFailsOnAMissingFileOrAServerError() throws Exception {
		cacheFacebookToken("tok6", "publish_actions");
		login();
		FacebookController.postPhoto("/nowhere/shot.png", "lost");
		idle();
		// A missing file fails at once with the path in the message and code 6.
		assertEquals("facebook[-1, postPhoto file /nowhere/shot.png not found, 6]", last());
		// Once the server forgets tok6, the upload comes back with the server's error, which is
		// the first report after calls.
		StandInServer.state().remove("fbtoken:tok6");
		int calls = NativeSide.calls.size();
		FacebookController.postPhoto(photo, "refused");
		idle();
		awaitCallback(calls);
		assertEquals("facebook[-1, Invalid OAuth access token., 6]", NativeSide.calls.get(calls));
	}

	@Test
	public void callbacksAreDroppedWhilePaused() {
		cacheFacebookToken("tok7");
		// While paused, the login with a cached token reports nothing, and that report isn't
		// replayed on resume: the only call afterwards is the logout's.
		host.pause();
		login();
		assertEquals(0, NativeSide.calls.size());
		host.resume();
		FacebookController.logout();
		idle();
		assertEquals("[facebook[2, ]]", NativeSide.calls.toString());
	}
}
