package kr.co.evnoto.ilp300_700.global;

/**
 * The lobby phone's settings. The settings screens are not part of this source, so each value
 * keeps the default it is given here.
 */
public class Configure {

	/** Two-valued settings. */
	public enum SetValue {
		FALSE, TRUE
	}

	public static class ConfigValue {
		// 0 : ILP-300 (480x272), 1 : ILP-700 (800x480)
		public static int DEVICE_MODELTYPE = 0;

		// Password of the admin settings menu
		public static String strAdminSetPW = "0000";
	}
}
