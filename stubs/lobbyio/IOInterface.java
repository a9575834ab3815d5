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

	// The analog camera's power and the talk volume register, kept and logged as the door relay
	boolean bAnalogCameraPower = false;
	int nVolumeCtl = 0;

	public void setAnalogCameraPower(boolean bOn) {
		bAnalogCameraPower = bOn;
		Log.i(TAG, "[analog camera power] " + (bOn ? "ON" : "OFF"));
	}

	public boolean getAnalogCameraPower() {
		return bAnalogCameraPower;
	}

	public void setVolumeCtl(int nValue) {
		nVolumeCtl = nValue;
		Log.i(TAG, "[volume register] " + nValue);
	}

	public int getVolumeCtl() {
		return nVolumeCtl;
	}
}
