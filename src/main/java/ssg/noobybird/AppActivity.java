/*
 * Holds each bridge's app keys and config URL as constants and hands them to the three bridges in
 * onCreate, after the Cocos2d-x activity is set up. Only the Facebook bridge is then told of
 * resume, pause, activity results, saved state and destruction; the Game3 and Appota bridges get
 * their start and nothing more.
 */
package ssg.noobybird;

import android.content.Intent;
import android.os.Bundle;

import com.quadeno.lib.facebook.FacebookController;
import com.quadeno.lib.game3.Game3Controller;
import com.quadeno.lib.game3appota.Game3AppOtaController;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's Activity: starts the Facebook, Game3 and Appota bridges and forwards its lifecycle to
 * them.
 */
public class AppActivity extends Cocos2dxActivity {
	/**
	 * Game3Test reads GAME3_APP_ID and GAME3_APP_KEY to rebuild the md5 signature of app id,
	 * device id and key.
	 */
	static final String GAME3_APP_ID = "noobybird";
	static final String GAME3_APP_KEY = "noobybird-key";
	static final String GAME3_GAME_ID = "noobybird";
	static final String APPOTA_APP_ID = "noobybird";
	static final String APPOTA_APP_KEY = "noobybird-key";
	static final String APPOTA_API_KEY = "noobybird-api-key";
	static final String APPOTA_SANDBOX_API_KEY = "noobybird-sandbox-api-key";
	static final String APPOTA_URL_CONFIG = "https://pay.gamevendor.example/noobybird/config.json";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each bridge gets this Activity as both of its first two arguments; savedInstanceState
		// goes to Facebook so that a saved pending action can be restored.
		FacebookController.init(this, this, savedInstanceState);
		Game3Controller.init(this, this, GAME3_APP_ID, GAME3_APP_KEY, GAME3_GAME_ID);
		Game3AppOtaController.init(this, this, APPOTA_APP_ID, APPOTA_APP_KEY, APPOTA_API_KEY,
				APPOTA_SANDBOX_API_KEY, APPOTA_URL_CONFIG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FacebookController.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		FacebookController.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FacebookController.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookController.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// FacebookController.onDestroy runs before super.onDestroy, the reverse of the other
		// forwards, which call super first.
		FacebookController.onDestroy();
		super.onDestroy();
	}
}
