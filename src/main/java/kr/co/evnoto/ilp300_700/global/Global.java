package kr.co.evnoto.ilp300_700.global;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kr.co.evnoto.ilp300_700.MainActivity;
import kr.co.evnoto.ilp300_700.R;
import kr.co.evnoto.ilp300_700.call.CallManager;
import kr.co.evnoto.ilp300_700.imap.iMAPRequest;

/**
 * State shared by the screens and the helpers they call.
 */
public class Global {
	static final String TAG = "Global";

	public static final int MODEL_ILP_700 = 1;

	// Page the admin settings and test menus open on
	public static int nAdminSetPageNumber = 1;
	// Digits typed on a password screen
	public static String strInputPW = "";
	public static Enumeration.TARGETINFOINPUTSTEP TargetInputStep = Enumeration.TARGETINFOINPUTSTEP.DONG;

	// Lobby passwords too easy to be taken
	public static String[] astrBlockedPW = {"0000", "1111", "1234", "4321", "9999"};

	static final Handler mMainHandler = new Handler(Looper.getMainLooper());
	static Runnable mDoorClose;

	/** True when strPW equals the stored password of that type. */
	public static boolean ComparePW(Enumeration.PWTYPE eType, String strPW) {
		try {
			switch (eType) {
			case ADMINSETPW:
				return Configure.ConfigValue.strAdminSetPW.equals(strPW);
			}
		} catch (Exception e) {
			Log.e(TAG, "[Exception] ComparePW(...) : " + e);
		}
		return false;
	}

	/** strData with zeros before it up to nLength characters. */
	public static String ZeroPadding_Head(int nLength, String strData) {
		StringBuilder padded = new StringBuilder(strData);
		while (padded.length() < nLength)
			padded.insert(0, '0');
		return padded.toString();
	}

	/** True when the ho is on the line this lobby serves. */
	public static boolean isExistResi(int nHo) {
		return nHo % 100 == Configure.ConfigValue.nDevice_Line;
	}

	/**
	 * bOpen opens the lobby door relay for nSeconds; bMent plays the prompt that goes with it
	 * (resultok when opening, retryinput when not).
	 */
	public static void ctrlLobbyDoorNMent(boolean bOpen, boolean bMent, int nSeconds, boolean b4, boolean b5) {
		try {
			if (bOpen) {
				MainActivity.mIOInterface.setDoorRelay(true);
				if (mDoorClose != null)
					mMainHandler.removeCallbacks(mDoorClose);
				mDoorClose = new Runnable() {
					@Override
					public void run() {
						MainActivity.mIOInterface.setDoorRelay(false);
					}
				};
				mMainHandler.postDelayed(mDoorClose, nSeconds * 1000L);
			}
			if (bMent)
				MainActivity.mSound.PlayMent_lobby(bOpen ? R.raw.resultok : R.raw.retryinput);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] ctrlLobbyDoorNMent(...) : " + e);
		}
	}

	/** Asks the complex server to call the elevator to the lobby for that residence. */
	public static void sendElevCallRequest(String strDong, String strHo, boolean bCall) {
		new iMAPRequest().send("elev_call", "dong", strDong, "ho", strHo, "call", bCall ? "1" : "0");
	}

	// Input from the devices (what the monitoring PC sends to the smart auto door) is taken while true
	public static boolean bEnableDeviceInput = true;

	public static boolean getEnableDeviceInput() {
		return bEnableDeviceInput;
	}

	/** The bytes in hex, one space apart: "02 1A 11". */
	public static String printHexs(byte[] hData) {
		return printHexs(hData, hData.length);
	}

	/** The first nLength bytes in hex, one space apart. */
	public static String printHexs(byte[] hData, int nLength) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < nLength; i++)
				sb.append(i == 0 ? "" : " ").append(HextoString(hData[i]));
		} catch (Exception e) {
			Log.e(TAG, "[Exception] printHexs(...) : " + e);
		}
		return sb.toString();
	}

	/** One byte in two hex digits: "0A". */
	public static String HextoString(byte hData) {
		return String.format("%02X", hData & 0xFF);
	}

	// Volume register value of each guard talk level 0..10
	public static int[] nMoIPVolumeTable_Guard = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 31};

	/** The talk volume level a guard call starts at. */
	public static int getMoIPoVolume() {
		return Configure.ConfigValue.nVolumeLevel_Talk;
	}

	/** Writes nHWVolume to the volume register of the IO board. */
	public static void setMoIPVolume(int nHWVolume) {
		MainActivity.mIOInterface.setVolumeCtl(nHWVolume);
	}

	/** Sets the volume register for a call of that type: a guard call's talk level, 0 out of a call. */
	public static void changeVolumeMoIPMode(CallManager.CALLTYPE eCallType) {
		try {
			Log.i(TAG, "[changeVolumeMoIPMode] " + eCallType);
			if (eCallType == CallManager.CALLTYPE.GUARD)
				setMoIPVolume(nMoIPVolumeTable_Guard[Configure.ConfigValue.nVolumeLevel_Talk]);
			else
				setMoIPVolume(0);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] changeVolumeMoIPMode(...) : " + e);
		}
	}

	/** The guard talk level of a volume register value; -1 when it is none. */
	public static int getCurrentGuardVolume(int nHWVolume) {
		for (int i = 0; i < nMoIPVolumeTable_Guard.length; i++)
			if (nMoIPVolumeTable_Guard[i] == nHWVolume)
				return i;
		return -1;
	}

	/** Plays the melody (a raw sound) over and over until stopMelodyRepeat. */
	public static void playMelodyRepeat(int nMelody) {
		MainActivity.mSound.PlayRepeat_lobby(nMelody);
	}

	public static void stopMelodyRepeat() {
		MainActivity.mSound.StopRepeat_lobby();
	}
}
