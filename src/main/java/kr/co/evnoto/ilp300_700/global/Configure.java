package kr.co.evnoto.ilp300_700.global;

import kr.co.evnoto.ilp300_700.R;

/**
 * The lobby phone's settings. The settings screens are not part of this source, so each value
 * keeps the default it is given here.
 */
public class Configure {

	/** Values of the on/off settings and of the call level. */
	public enum SetValue {
		FALSE, TRUE,
		// Which residences the lobby may call: the whole complex, its own dong, its own line
		Level_Entire, Level_Dong, Level_Line
	}

	/** Card readers that the card reader setting picks from. */
	public enum CardReader {
		NONE, HDC_STANDARD, HDC_IPARK
	}

	public static class ConfigValue {
		// 0 : ILP-300 (480x272), 1 : ILP-700 (800x480)
		public static int DEVICE_MODELTYPE = 0;

		// Password of the admin settings menu
		public static String strAdminSetPW = "0000";

		// The lobby's own dong, and the line (last two digits of a ho) that Level_Line serves
		public static String strDevice_Dong = "101";
		public static int nDevice_Line = 1;
		public static SetValue eCallLevel = SetValue.Level_Entire;
		// Rent rooms (ho-1) can be picked with # at the ho step
		public static SetValue eHouseDivision = SetValue.FALSE;
		// With the parcel link on, the door opens without the voice prompt
		public static SetValue eParcelLink = SetValue.FALSE;
		// Seconds the door relay stays open
		public static int nDoorOpenDuration = 5;

		// The complex server (iMAP)
		public static String strComplexServerIP = "127.0.0.1";
		public static int nComplexServerPort = 9100;
		// Card reader on COM2, started with the app
		public static CardReader eCardReader = CardReader.NONE;
		// Fingerprint reader on COM4, scanned by FingerprintScanService
		public static SetValue eFingerprintLink = SetValue.FALSE;
		// Smart auto door: its RS-485 line on COM3 bridged to the monitoring PC over TCP
		public static SetValue eSmartAutoDoorLink = SetValue.FALSE;
		public static String strMonitoringPCIPAddress = "127.0.0.1";
		// TCP port the bridge listens on, and the monitoring PC's port it sends to
		public static int nSmartAutodoorServerPortNum = 20300;

		// The guard station the guard key calls: its dong and its SIP id
		public static String strGuard_Dong = "100";
		public static String strGuard_ID = "1";
		// The melody (a raw sound) repeated while the guard's phone rings
		public static int eCallMelody_Guard = R.raw.melody;
		// Talk volume level (1..10) of a guard call
		public static int nVolumeLevel_Talk = 5;
		// The SIP server calls go to: sip:<id>@<address>:<port>
		public static String strSIPServerIP = "127.0.0.1";
		public static int nSIPServerPort = 5060;
	}
}
