/*
 * Drives the Appota bridge through Game3AppOtaController's static calls, as the native side would,
 * and reads each outcome as the string the bridge reports. Each test starts with SDK account
 * player1 and both of its pay-server counters at zero: counter 0 grows with completed payments and
 * is read when game gold isn't asked for, and counter 1 is read for game gold and spent by
 * exchanges. Payment results arrive as broadcasts, and the bridge's Game3 object is reached by
 * reflection for SwitchAccount and Exchange.
 */
package ssg.noobybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.appota.gamesdk.core.AppotaGameSDK;
import com.minolio.libgame3appota.ExchangeCallback;
import com.minolio.libgame3appota.Game3;
import com.minolio.libgame3appota.LoginCallback;
import com.minolio.libgame3appota.LogoutCallback;
import com.minolio.libgame3appota.MyAppotaReceiver;
import com.quadeno.lib.game3appota.Game3AppOtaController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeSide;
import stubs.StandInServer;

/** A1 to A7: the Appota bridge, as the native side calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppotaTest extends GameTest {
	/**
	 * The first login's report: code 1, the user's id and name, an empty field, then the device id
	 * and name; a login of the cached user reports only the first three.
	 */
	static final String LOGIN = "appota[1, player1, Nooby Player, , " + DEVICE_ID + ", " + DEVICE_NAME + "]";

	AppActivity game;

	@Before
	public void startAndSignIn() {
		game = startGame();
		AppotaGameSDK.getInstance().setAccount("player1", "Nooby Player");
		StandInServer.credit("player1")[0] = 0;
		StandInServer.credit("player1")[1] = 0;
	}

	void login() {
		Game3AppOtaController.login();
		idle();
	}

	/** Appota tells the app that the open payment went through as transactionId, as after a real payment. */
	void appotaPaymentSuccess(String transactionId) {
		// setPackage limits the broadcast to this app, where the MyAppotaReceiver that init
		// registers picks it up.
		game.sendBroadcast(new Intent("com.appota.payment.success").setPackage(game.getPackageName())
				.putExtra("transactionId", transactionId));
		idle();
	}

	@Test
	public void initRegistersTheReceiverForTheSdkBroadcasts() {
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver instanceof MyAppotaReceiver
						&& w.intentFilter.hasAction("com.appota.login.success")
						&& w.intentFilter.hasAction("com.appota.payment.success")));
	}

	@Test
	public void loginReportsTheUserThenTheCachedUser() {
		login();
		assertEquals(LOGIN, last());
		login();
		assertEquals("appota[1, player1, Nooby Player]", last());
	}

	@Test
	public void logoutReportsAndALaterLoginSignsInAgain() {
		login();
		Game3AppOtaController.logout();
		idle();
		// Logout reports code 2 and drops the cached user, so the next login sends the full report
		// again.
		assertEquals("appota[2]", last());
		login();
		assertEquals(LOGIN, last());
	}

	@Test
	public void balanceReadsKnbOrBalanceFromThePayServer() throws InterruptedException {
		Game3AppOtaController.obtainBalance(true);
		idle();
		// Before any login the request fails, and the error's last field is 5, the balance
		// request's code.
		assertEquals("appota[-1, User must login game3 first!, 5]", last());
		login();
		StandInServer.credit("player1")[0] = 30;
		StandInServer.credit("player1")[1] = 7;
		// gameGold true reads counter 1 (7) and false reads counter 0 (30); both reports carry
		// code 5.
		assertEquals("appota[5, 7]", balance(true));
		assertEquals("appota[5, 30]", balance(false));
	}

	/** Asks for the balance and waits for its answer, which the pay server gives off the main thread. */
	String balance(boolean gameGold) throws InterruptedException {
		// The listener that posts results to the GL thread is swapped for one that forwards to it
		// and also records which thread posted, and is put back afterwards.
		Cocos2dxHelper.Cocos2dxHelperListener gl = ReflectionHelpers.getStaticField(Game3AppOtaController.class, "_handleListener");
		BlockingQueue<Thread> posters = new LinkedBlockingQueue<Thread>();
		ReflectionHelpers.setStaticField(Game3AppOtaController.class, "_handleListener", (Cocos2dxHelper.Cocos2dxHelperListener) r -> {
			gl.runOnGLThread(r);
			posters.add(Thread.currentThread());
		});
		Game3AppOtaController.obtainBalance(gameGold);
		idle();
		// Waits up to 10 seconds for the post; a poster other than the main looper's thread shows
		// the pay server was asked off the main thread.
		assertNotSame("the main thread does not wait on the network", Looper.getMainLooper().getThread(), posters.poll(10, TimeUnit.SECONDS));
		ReflectionHelpers.setStaticField(Game3AppOtaController.class, "_handleListener", gl);
		return last();
	}

	@Test
	public void paymentCompletedIsAddedOnThePayServer() {
		login();
		Game3AppOtaController.doPayment(100, "https://game.example/pay", "order7");
		idle();
		appotaPaymentSuccess("tx1");
		// tx1 was never marked paid on the server, so the payment is refused with code 6.
		assertEquals("an unpaid transaction is refused", "appota[-1, payment fail error_code -1, 6]", last());

		Game3AppOtaController.doPayment(100, "https://game.example/pay", "order7");
		idle();
		// Marks tx2 as paid by player1 for the full 100, so the success broadcast is accepted and
		// 100 lands in counter 0.
		StandInServer.state().put("paid:tx2", new Object[] { "player1", 100 });
		appotaPaymentSuccess("tx2");
		assertEquals("appota[6]", last());
		assertEquals(100, StandInServer.credit("player1")[0]);
	}

	@Test
	public void paymentPaidWithLessIsOnlyLoggedAndLoggedOutPaymentFails() {
		Game3AppOtaController.doPayment(100, "https://game.example/pay", "order7");
		idle();
		assertEquals("appota[-1, User must login game3 first!, 6]", last());
		login();
		// Counts the reports so far, to show that a payment of only 40 against 100 adds none.
		int calls = NativeSide.calls.size();
		Game3AppOtaController.doPayment(100, "https://game.example/pay", "order7");
		idle();
		StandInServer.state().put("paid:tx3", new Object[] { "player1", 40 });
		appotaPaymentSuccess("tx3");
		assertEquals(calls, NativeSide.calls.size());
	}

	@Test
	public void switchAccountLogsOutThenLogsTheNewAccountIn() {
		login();
		List<String> events = new ArrayList<String>();
		Game3 sdk = ReflectionHelpers.getStaticField(Game3AppOtaController.class, "_sdk");
		AppotaGameSDK.getInstance().setAccount("player2", "Second");
		// The expected order is the logout of player1 first, then the login of the account now set
		// in the SDK, player2.
		sdk.SwitchAccount(new LoginCallback() {
			@Override
			public void onSuccess(String userId, String userName) {
				events.add("login " + userId + " " + userName);
			}
		}, new LogoutCallback() {
			@Override
			public void onSuccess() {
				events.add("logout");
			}
		});
		idle();
		assertEquals("[logout, login player2 Second]", events.toString());
	}

	@Test
	public void exchangeSucceedsOnlyWhenKnbCoversIt() {
		login();
		Game3 sdk = ReflectionHelpers.getStaticField(Game3AppOtaController.class, "_sdk");
		List<String> events = new ArrayList<String>();
		ExchangeCallback callback = new ExchangeCallback() {
			@Override
			public void onSuccess(String orderId, String userId, int amount, String ext) {
				events.add("success " + userId + " " + amount + " " + ext);
			}

			@Override
			public void onError(int status, String message) {
				events.add("error " + message);
			}
		};
		// Counter 1 is 0, so exchanging 50 fails and the error carries the ext order8; once it is
		// raised to 60 the same 50 succeeds and leaves 60 - 50 = 10. The events are checked with
		// no idle, as both callbacks have come in by then.
		sdk.Exchange(50, "https://game.example/pay", "order8", callback);
		StandInServer.credit("player1")[1] = 60;
		sdk.Exchange(50, "https://game.example/pay", "order9", callback);
		assertEquals("[error order8, success player1 50 order9]", events.toString());
		assertEquals(10, StandInServer.credit("player1")[1]);
	}
}
