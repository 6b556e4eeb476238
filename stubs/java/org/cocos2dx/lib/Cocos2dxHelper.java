// Stand-in for the cocos2d-x engine's Cocos2dxHelper: only the listener the controllers call.
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	public interface Cocos2dxHelperListener {
		void runOnGLThread(Runnable pRunnable);
	}
}
