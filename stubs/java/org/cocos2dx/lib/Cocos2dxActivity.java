// Stand-in for the cocos2d-x engine's Cocos2dxActivity. There is no GL thread here, so each
// runnable runs at once on the calling thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {

	@Override
	public void runOnGLThread(Runnable pRunnable) {
		pRunnable.run();
	}
}
