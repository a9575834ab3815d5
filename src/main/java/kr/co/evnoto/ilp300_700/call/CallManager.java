package kr.co.evnoto.ilp300_700.call;

import android.util.Log;

/**
 * The state of the lobby phone's calls: a status for each call type, and who owns the remote
 * side of the call talking.
 */
public class CallManager {
	static final String TAG = "CallManager";

	public enum CALLSTATUS {
		IDLE, TRYING_CALL, WAITNG_INVITE_ACK, CALLING, CALLED, TALKING, END, REJECT, BUSY, CANCEL, FORWARD
	}

	public enum CALLTYPE {
		NONE, GUARD, RESIDENCE, FRONT, LOBBY, PSTN
	}

	public enum CHATEVENT {
		TRY
	}

	public enum REMOTECALLOWNER {
		NONE, GUARD, RESIDENCE
	}

	public enum CALLPATH {
		NONE, MOIP_GUARD
	}

	// How many call types there are: getIDLECnt() gives this when no call is under way
	public static final int IDLECNT_MAX = CALLTYPE.values().length;

	final CALLSTATUS[] aeCallStatus = new CALLSTATUS[IDLECNT_MAX];
	volatile REMOTECALLOWNER eRemoteCallOwner = REMOTECALLOWNER.NONE;

	public CallManager() {
		java.util.Arrays.fill(aeCallStatus, CALLSTATUS.IDLE);
	}

	public void setCallStatus(CALLTYPE eType, CALLSTATUS eStatus) {
		Log.i(TAG, "[setCallStatus] " + eType + " : " + aeCallStatus[eType.ordinal()] + " -> " + eStatus);
		aeCallStatus[eType.ordinal()] = eStatus;
	}

	public CALLSTATUS getCallStatus(CALLTYPE eType) {
		return aeCallStatus[eType.ordinal()];
	}

	public CALLSTATUS getGUARD() {
		return getCallStatus(CALLTYPE.GUARD);
	}

	/** How many call types are IDLE. */
	public int getIDLECnt() {
		int nCount = 0;
		for (CALLSTATUS eStatus : aeCallStatus)
			if (eStatus == CALLSTATUS.IDLE)
				nCount++;
		return nCount;
	}

	public void printCallStatus() {
		for (CALLTYPE eType : CALLTYPE.values())
			Log.i(TAG, "[printCallStatus] " + eType + " : " + getCallStatus(eType));
	}

	public void setRemoteCallOwner(REMOTECALLOWNER eOwner) {
		eRemoteCallOwner = eOwner;
	}

	public REMOTECALLOWNER geteRemoteCallOwner() {
		return eRemoteCallOwner;
	}
}
