package kr.co.evnoto.wallpadsupport;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Host of the WpadScreens: the activity that builds them, changes between them on request and
 * hands its keys and broadcasts to the current one.
 */
public abstract class WpadActivity extends Activity {

	// Intent of the screen being built; a WpadScreen takes it in its constructor
	protected Intent mScreenIntent;

	/** Changes to screen nScreenID: now, or after the handler that asked has finished. */
	public abstract void setChangeScreen(int nScreenID, boolean bNow);

	/** Lets the screen close, then removes every view it registered. */
	protected void closeScreen(WpadScreen screen) {
		screen.onClose();
		screen.removeViews();
	}

	protected void screenKeyDown(WpadScreen screen, int keyCode, KeyEvent event) {
		screen.onKeyDown(keyCode, event);
	}

	protected void screenBrReceive(WpadScreen screen, Intent intent) {
		screen.onBrReceive(intent);
	}
}
