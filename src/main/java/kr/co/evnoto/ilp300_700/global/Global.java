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
}
