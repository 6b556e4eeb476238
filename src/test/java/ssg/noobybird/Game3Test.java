/*
 * Checks the Game3 bridge by calling Game3Controller as the native side does and opening by hand
 * the screens it starts, since under Robolectric a started Activity is only recorded. Each test
 * starts with this device signed out on StandInServer and u1's counter 1 at zero;
 * StandInServer.signIn ties a device to a user and returns its token. Login_Web and Payment expose
 * an Android JavaScript bridge in their WebViews, and the tests call it directly. destroy leads to
 * InstallerGame3, which hands off to the game3 app or downloads and installs it.
 */
package ssg.noobybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvito.libgame3.Game3;
import com.alvito.libgame3.InstallerGame3;
import com.alvito.libgame3.Login_Web;
import com.alvito.libgame3.Payment;
import com.facebook.Session;
import com.quadeno.lib.game3.Game3Controller;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import stubs.NativeSide;
import stubs.StandInServer;

/** G1 to G9: the Game3 bridge, as the native side calls it, and its screens as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class Game3Test extends GameTest {
	/**
	 * The first login's report: code 1, id, name, the Facebook token (empty without a session),
	 * device id and device name.
	 */
	static final String LOGIN = "game3[1, u1, Nooby, , " + DEVICE_ID + ", " + DEVICE_NAME + "]";
	/**
	 * The portal signature md5(appId + deviceId + appKey), which ends both login page URLs.
	 */
	static final String SIGNATURE = Game3.md5(AppActivity.GAME3_APP_ID + DEVICE_ID + AppActivity.GAME3_APP_KEY);
	static final String PAYMENT_URL = "https://game.example/pay?x=1";

	AppActivity game;

	@Before
	public void startGameSignedOut() throws Exception {
		game = startGame();
		// With the device entry removed, DeviceAuth finds no user, so Login opens the web login.
		StandInServer.state().remove("device:" + DEVICE_ID);
		StandInServer.credit("u1")[1] = 0;
	}

	void run(Runnable nativeCall) {
		nativeCall.run();
		idle();
	}

	<T extends Activity> T open(Class<T> screen) {
		// Takes the Activity the game asked to start, checks its class, and builds it with that
		// same intent so that its extras arrive.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static ShadowWebView web(Activity screen) {
		// Expects the screen's content view to hold a ViewGroup whose first child is the WebView.
		ViewGroup content = screen.findViewById(android.R.id.content);
		return shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
	}

	void loginSignedIn() {
		StandInServer.signIn(DEVICE_ID, "u1", "Nooby");
		run(Game3Controller::login);
	}

	@Test
	public void signedInDeviceLogsInWithItsDeviceIdThenReportsTheCachedUser() {
		loginSignedIn();
		assertEquals(LOGIN, last());
		run(Game3Controller::login);
		assertEquals("game3[1, u1, Nooby]", last());
	}

	@Test
	public void loginPassesTheOpenFacebookSessionsToken() {
		cacheFacebookToken("fbtok");
		Session.openActiveSessionFromCache(game);
		loginSignedIn();
		// Opening the session reports to the native side first; the Game3 login then carries fbtok
		// in its fourth field.
		assertEquals("[facebook[1, fbtok], game3[1, u1, Nooby, fbtok, " + DEVICE_ID + ", " + DEVICE_NAME + "]]",
				NativeSide.calls.toString());
	}

	@Test
	public void webLoginFinishedByThePageLogsIn() {
		run(Game3Controller::login);
		Login_Web screen = open(Login_Web.class);
		ShadowWebView page = web(screen);
		// With the device signed out, Login_Web loads the login page: app id, device id, then the
		// signature.
		assertEquals("https://id.gamehub.example/noobybird/device-1/" + SIGNATURE, page.getLastLoadedUrl());
		// The bridge answers only after a page on the login host has started, so the start is
		// reported before FinishLogin is called.
		page.getWebViewClient().onPageStarted(null, page.getLastLoadedUrl(), null);
		StandInServer.signIn(DEVICE_ID, "u1", "Nooby");
		((Login_Web.JSInterface) page.getJavascriptInterface("Android")).FinishLogin();
		assertEquals(LOGIN, last());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void loginPageBridgeActsOnlyOnTheHttpsLoginHost() throws Exception {
		loginSignedIn();
		Login_Web screen = Robolectric.buildActivity(Login_Web.class, new Intent(game, Login_Web.class)).setup().get();
		ShadowWebView page = web(screen);
		assertEquals("a signed-in device gets the logout-device page",
				"https://id.gamehub.example/noobybird/logout-device/device-1/" + SIGNATURE, page.getLastLoadedUrl());
		Login_Web.JSInterface bridge = (Login_Web.JSInterface) page.getJavascriptInterface("Android");
		// Clears the report of the login above, so any report counted below comes from the bridge.
		NativeSide.calls.clear();
		assertNull("before a page starts", bridge.GetClientID());
		bridge.CallBack();
		// Neither plain http on the login host nor an https page on another host enables the
		// bridge.
		page.getWebViewClient().onPageStarted(null, "http://id.gamehub.example/x", null);
		bridge.FinishLogin();
		assertNull(bridge.GetClientID());
		page.getWebViewClient().onPageStarted(null, "https://evil.example/x", null);
		bridge.CallBack();
		assertEquals(0, NativeSide.calls.size());
		// Only an https page on the login host enables it: GetClientID then answers, and CallBack
		// reports the login.
		page.getWebViewClient().onPageStarted(null, "https://id.gamehub.example/x", null);
		assertEquals("SSG", bridge.GetClientID());
		bridge.CallBack();
		assertEquals(LOGIN, last());
	}

	@Test
	public void logoutReportsOrFailsKeepingTheUser() {
		loginSignedIn();
		run(Game3Controller::logout);
		assertEquals("game3[2]", last());
		loginSignedIn();
		// With the device entry gone, the server refuses the logout; the error carries code 2, and
		// the cached user is kept, as the short login report shows.
		StandInServer.state().remove("device:" + DEVICE_ID);
		run(Game3Controller::logout);
		assertEquals("game3[-1, Game3 logout error, 2]", last());
		run(Game3Controller::login);
		assertEquals("game3[1, u1, Nooby]", last());
	}

	@Test
	public void balanceNeedsALogin() {
		run(() -> Game3Controller.obtainBalance(true));
		assertEquals("game3[-1, User must login game3 first!, 5]", last());
		loginSignedIn();
		StandInServer.credit("u1")[1] = 7;
		run(() -> Game3Controller.obtainBalance(true));
		assertEquals("game3[5, " + StandInServer.credit("u1")[1] + "]", last());
	}

	@Test
	public void paymentExchangesOrPaysTheRestOnTheWeb() {
		run(() -> Game3Controller.doPayment(60, PAYMENT_URL, "o1"));
		assertEquals("game3[-1, User must login game3 first!, 6]", last());
		loginSignedIn();
		StandInServer.credit("u1")[1] = 100;
		// Counter 1 holds 100, so the 60 is exchanged in full: the report is 6 and 100 - 60 = 40
		// remains.
		run(() -> Game3Controller.doPayment(60, PAYMENT_URL, "o1"));
		assertEquals("game3[6]", last());
		assertEquals(40, StandInServer.credit("u1")[1]);

		// 100 is more than the 40 left, so the Payment screen opens for the rest, 100 - 40 = 60,
		// with exchangepayment appended to the ext.
		run(() -> Game3Controller.doPayment(100, PAYMENT_URL, "o2"));
		Payment screen = open(Payment.class);
		assertEquals(60, screen.getIntent().getIntExtra("amount", 0));
		assertEquals("o2exchangepayment", screen.getIntent().getStringExtra("EXT"));
		// Clears earlier reports, so that FinishPayment on the page and then the back key are each
		// seen to report 6.
		NativeSide.calls.clear();
		((Payment.JSInterface) web(screen).getJavascriptInterface("Android")).FinishPayment();
		assertEquals("[game3[6]]", NativeSide.calls.toString());
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("[game3[6], game3[6]]", NativeSide.calls.toString());

		// An amount of 0 gives 0 - 40 = -40, which is refused as invalid.
		run(() -> Game3Controller.doPayment(0, PAYMENT_URL, "o3"));
		assertEquals("game3[-1, invalid amount payment -40, 6]", last());
	}

	@Test
	public void destroyOpensTheInstaller() {
		run(Game3Controller::destroy);
		assertEquals(InstallerGame3.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void paymentScreenSignsTheCardUrlForBothParamsLayouts() throws Exception {
		Intent intent = new Intent(game, Payment.class).putExtra("amount", 20).putExtra("URL", PAYMENT_URL).putExtra("EXT", "e1");
		Robolectric.buildActivity(Payment.class, intent).setup();
		assertEquals("not signed in: the login opens", Login_Web.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// Once signed in, the card URL has app id, device id, token, ext and amount as path steps,
		// then the md5 of those values with the encoded URL and the app key, then the query.
		String token = StandInServer.signIn(DEVICE_ID, "u1", "Nooby");
		String url = URLEncoder.encode(PAYMENT_URL, "UTF-8");
		String path = "noobybird/device-1/" + token + "/e1/20/";
		// params.txt is written beside robolectric.properties under META-INF, and is deleted in
		// the finally block so later tests don't read it.
		File params = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile(), "META-INF/params.txt");
		params.getParentFile().mkdirs();
		try {
			// Each line is key:value; partner and sub are appended to the query after url as
			// key=value, each followed by &.
			Files.writeString(params.toPath(), "partner:p1\nsub:s2\n");
			assertEquals("https://pay.gamehub.example/card/" + path
					+ Game3.md5("noobybird" + DEVICE_ID + token + url + "e120noobybird-key") + "/?url=" + url + "&partner=p1&sub=s2&",
					web(Robolectric.buildActivity(Payment.class, intent).setup().get()).getLastLoadedUrl());
			// A channelId becomes the first path step and the first part of the signed string, and
			// isn't added to the query.
			Files.writeString(params.toPath(), "channelId:c9\npartner:p1\n");
			assertEquals("https://pay.gamehub.example/card/c9/" + path
					+ Game3.md5("c9noobybird" + DEVICE_ID + token + url + "e120noobybird-key") + "/?url=" + url + "&partner=p1&",
					web(Robolectric.buildActivity(Payment.class, intent).setup().get()).getLastLoadedUrl());
			String underscoreHost = URLEncoder.encode("https://my_game.example/pay", "UTF-8");
			// The blank line is skipped, and back keeps everything after its first colon as its
			// value.
			Files.writeString(params.toPath(), "partner:p1\n\nback:https://game.example/done\n");
			assertEquals("an underscore in the host, a blank line, colons in a value", "https://pay.gamehub.example/card/" + path
					+ Game3.md5("noobybird" + DEVICE_ID + token + underscoreHost + "e120noobybird-key") + "/?url=" + underscoreHost
					+ "&partner=p1&back=https://game.example/done&", web(Robolectric.buildActivity(Payment.class,
							intent.putExtra("URL", "https://my_game.example/pay")).setup().get()).getLastLoadedUrl());
		} finally {
			params.delete();
		}
	}

	@Test
	public void installerHandsTheLoginToTheGame3AppWhenInstalled() throws Exception {
		// Registers a launcher activity for the game3 package, so the package manager returns a
		// launch intent for it.
		ComponentName game3 = new ComponentName("com.alvito.game3app", "com.alvito.game3app.Main");
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(game3);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(game3, launcher);
		run(Game3Controller::destroy);
		InstallerGame3 installer = open(InstallerGame3.class);
		// The installer starts the game3 app's activity and finishes.
		assertEquals(game3, shadowOf(installer).getNextStartedActivity().getComponent());
		assertTrue(installer.isFinishing());
	}

	@Test
	public void installerDownloadsInstallsAndClosesOnTheAppsInstallation() {
		run(Game3Controller::destroy);
		InstallerGame3 installer = open(InstallerGame3.class);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		DownloadManager.Request request = downloads.getRequest(0);
		// The single queued download is marked successful, and its completion is broadcast for id
		// 0.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		game.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
		// The installer then asks for the APK to be installed by its MIME type, and stays open
		// until the package-added broadcast for com.alvito.game3app closes it.
		Intent install = shadowOf(installer).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(!installer.isFinishing());
		game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.alvito.game3app")));
		idle();
		assertTrue(installer.isFinishing());
	}
}
