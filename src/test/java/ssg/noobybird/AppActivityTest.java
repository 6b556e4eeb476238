package ssg.noobybird;

import static org.junit.Assert.assertEquals;

import com.appota.gamesdk.core.AppotaGameSDK;
import com.quadeno.lib.game3appota.Game3AppOtaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host creates and resumes the game Activity; then, as the player and the native
 * side, signs a player in with Appota and asks for the login.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest extends GameTest {

	@Test
	public void startsTheBridgesAndLogsAPlayerIn() {
		startGame();
		AppotaGameSDK.getInstance().setAccount("player1", "Nooby Player");
		Game3AppOtaController.login();
		idle();
		assertEquals("appota[1, player1, Nooby Player, , " + DEVICE_ID + ", " + DEVICE_NAME + "]", last());
	}
}
