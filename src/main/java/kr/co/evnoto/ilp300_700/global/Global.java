package kr.co.evnoto.ilp300_700.global;

import android.util.Log;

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
}
