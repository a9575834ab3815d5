package lobbyio;

import android.util.Log;

/**
 * Stand-in for the lobby phone's IO board (a device): it keeps the state of the lobby door relay
 * and logs each change.
 */
public class IOInterface {
	static final String TAG = "IOInterface";

	boolean bDoorRelay = false;

	public void setDoorRelay(boolean bOpen) {
		bDoorRelay = bOpen;
		Log.i(TAG, "[door relay] " + (bOpen ? "OPEN" : "CLOSED"));
	}

	public boolean getDoorRelay() {
		return bDoorRelay;
	}
}
