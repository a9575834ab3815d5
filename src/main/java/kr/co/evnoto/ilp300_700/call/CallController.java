package kr.co.evnoto.ilp300_700.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bssoft.stack.sip.SIPStack;
import cm.sip.hns.SIPSound;

import kr.co.evnoto.ilp300_700.MainActivity;
import kr.co.evnoto.ilp300_700.call.CallManager.CALLSTATUS;
import kr.co.evnoto.ilp300_700.call.CallManager.CALLTYPE;
import kr.co.evnoto.ilp300_700.call.CallManager.CHATEVENT;
import kr.co.evnoto.ilp300_700.ethernet.EthernetCtrl;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.DataClasses;
import kr.co.evnoto.ilp300_700.global.Declare;

/**
 * Places and ends the lobby phone's calls over SIP (SIPStack, one for the process, started by
 * the first call) to sip:<id>@<the SIP server of Configure>. What happens to a call reaches the
 * listening screen on the main thread, after mCallInfo has been set. Each step of a call runs
 * against a timer (setCallTimer); a call not answered in time ends with strNoAnswer.
 */
public class CallController implements SIPStack.SIPStackListener {
	static final String TAG = "CallController";

	public static final String strNoAnswer = "전화를 받지 않습니다.";

	/** Seconds each step of a call may last; KILLTIMER cancels the timer running. */
	public static class CallTimerTable {
		public final int WAITNG_INVITE_ACK = 5;	// the call placed, until the remote side rings
		public final int CALLING = 30;			// ringing, until answered
		public final int CALLED = 30;			// a call coming in, ringing
		public final int LOBBYnGUARD = 180;		// talking with the guard
		public final int KILLTIMER = 0;
	}

	public interface CallEventListener {
		void onCallEvent(CALLSTATUS eCallStatus, CALLTYPE eCallType, String strRemoteIP, String strRemoteSIPID, String strMessage);

		void onVideoSet(boolean bSet);

		void onChatEvent(CHATEVENT eEventType, CALLTYPE eCallType, String strChatTargetIP, String strRemoteSIPID, String strMessage);

		void onChatMessage(String strMessage);
	}

	public final CallManager mCallInfo = new CallManager();
	public final CallTimerTable mCTT = new CallTimerTable();
	public boolean bTalkTestModeEnable = false;

	static SIPStack mSIPStack;

	final Context mContext;
	final Handler mMainHandler = new Handler(Looper.getMainLooper());
	CallEventListener mCallEventListener;
	Runnable mCallTimer;
	// The call and its remote side; nCallNumber counts the calls ended, so that what the SIP
	// stack still tells of an ended call is dropped
	CALLTYPE eCallType = CALLTYPE.NONE;
	String strRemoteIP = "";
	String strRemoteSIPID = "";
	volatile int nCallNumber = 0;

	public CallController(Context context) {
		mContext = context;
		SIPSound.amAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setCallEventListener(CallEventListener listener) {
		mCallEventListener = listener;
	}

	public void releaseCallEventListener() {
		mCallEventListener = null;
	}

	/** Calls strID; an auto call (RemoteIDInfo.bAutoCall) goes to its stored address and is done with. */
	public void tryMoIPCall(CALLTYPE eType, String strDong, String strID) {
		try {
			eCallType = eType;
			strRemoteSIPID = strID;
			strRemoteIP = DataClasses.RemoteIDInfo.bAutoCall ? DataClasses.RemoteIDInfo.strIP
					: EthernetCtrl.makeIPAddress(eType == CALLTYPE.RESIDENCE ? Declare.DeviceType.RESIDENCE : Declare.DeviceType.GUARD, strDong, strID);
			DataClasses.RemoteIDInfo.bAutoCall = false;
			if (mSIPStack == null)
				mSIPStack = new SIPStack();
			mSIPStack.setListener(this);
			deliver(CALLSTATUS.TRYING_CALL, "");
			mSIPStack.makeCall("sip:" + strID + "@" + Configure.ConfigValue.strSIPServerIP + ":" + Configure.ConfigValue.nSIPServerPort,
					"lobby" + Configure.ConfigValue.strDevice_Dong);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] tryMoIPCall(...) : " + e);
			deliver(CALLSTATUS.REJECT, e.toString());
		}
	}

	/**
	 * Keeps strIP (a device address, see EthernetCtrl) and strSIPID in RemoteIDInfo for the next
	 * TalkGuard to call, and gives the type of call that device takes; NONE when it is none.
	 */
	public CALLTYPE tryAutoMoIPCall(String strIP, String strSIPID) {
		try {
			String[] astrIP = strIP.split("\\.");
			Declare.DeviceType eDevice = Declare.DeviceType.values()[Integer.parseInt(astrIP[0]) - 10];
			DataClasses.RemoteIDInfo.InitVariables();
			DataClasses.RemoteIDInfo.strIP = strIP;
			DataClasses.RemoteIDInfo.strDong = astrIP[1];
			DataClasses.RemoteIDInfo.strHo = strSIPID;
			DataClasses.RemoteIDInfo.bAutoCall = true;
			return eDevice == Declare.DeviceType.GUARD ? CALLTYPE.GUARD : CALLTYPE.RESIDENCE;
		} catch (Exception e) {
			Log.e(TAG, "[Exception] tryAutoMoIPCall(...) : " + e);
			return CALLTYPE.NONE;
		}
	}

	/** The visitor ends the call: CANCEL before it is answered, END while talking. */
	public void ui_callEnd() {
		boolean bTalking = eCallType != CALLTYPE.NONE && mCallInfo.getCallStatus(eCallType) == CALLSTATUS.TALKING;
		if (mSIPStack != null)
			mSIPStack.endCall();
		deliver(bTalking ? CALLSTATUS.END : CALLSTATUS.CANCEL, bTalking ? "통화를 종료합니다." : "");
	}

	/** Ends the call after nSeconds, unless set again first; KILLTIMER only cancels. */
	public void setCallTimer(int nSeconds) {
		if (mCallTimer != null)
			mMainHandler.removeCallbacks(mCallTimer);
		mCallTimer = null;
		if (nSeconds == mCTT.KILLTIMER)
			return;
		mCallTimer = new Runnable() {
			@Override
			public void run() {
				mCallTimer = null;
				boolean bTalking = eCallType != CALLTYPE.NONE && mCallInfo.getCallStatus(eCallType) == CALLSTATUS.TALKING;
				Log.w(TAG, "[setCallTimer] time is up, talking [" + bTalking + "]");
				if (mSIPStack != null)
					mSIPStack.endCall();
				deliver(CALLSTATUS.END, bTalking ? "통화 시간이 끝났습니다." : strNoAnswer);
			}
		};
		mMainHandler.postDelayed(mCallTimer, nSeconds * 1000L);
	}

	public void setRemoteInfo(String strSIPID, String strIP) {
		strRemoteSIPID = strSIPID;
		strRemoteIP = strIP;
	}

	public CallManager.CALLPATH getTalkPath() {
		return eCallType == CALLTYPE.GUARD && mCallInfo.getGUARD() == CALLSTATUS.TALKING ? CallManager.CALLPATH.MOIP_GUARD : CallManager.CALLPATH.NONE;
	}

	/** On the main thread: sets mCallInfo, then tells the listener. A status that ends the call ends its timer and video. */
	void deliver(CALLSTATUS eStatus, String strMessage) {
		boolean bEnd = eStatus == CALLSTATUS.END || eStatus == CALLSTATUS.REJECT || eStatus == CALLSTATUS.BUSY
				|| eStatus == CALLSTATUS.CANCEL || eStatus == CALLSTATUS.FORWARD;
		if (bEnd) {
			nCallNumber++;
			setCallTimer(mCTT.KILLTIMER);
			((MainActivity) mContext).ctrlVideoSurface(false);
			if (mCallEventListener != null)
				mCallEventListener.onVideoSet(false);
		}
		if (eCallType != CALLTYPE.NONE)
			mCallInfo.setCallStatus(eCallType, eStatus);
		// A provisional status only: the screen shows the call as tried until it rings
		if (mCallEventListener != null && eStatus != CALLSTATUS.WAITNG_INVITE_ACK)
			mCallEventListener.onCallEvent(eStatus, eCallType, strRemoteIP, strRemoteSIPID, strMessage);
	}

	/** From the SIP stack's thread: posted to the main thread, unless the call has ended by then. */
	void tell(final CALLSTATUS eStatus, final String strMessage) {
		final int nCall = nCallNumber;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (nCall == nCallNumber)
					deliver(eStatus, strMessage);
			}
		});
	}

	@Override
	public void onCallEvent(int nCode, String strInfo) {
		Log.i(TAG, "[onCallEvent] " + nCode + " " + strInfo);
		if (nCode == SIPStack.CALL_BYE)
			tell(CALLSTATUS.END, "통화가 종료되었습니다.");
		else if (nCode == 100)
			tell(CALLSTATUS.WAITNG_INVITE_ACK, strInfo);
		else if (nCode < 200)
			tell(CALLSTATUS.CALLING, strInfo);
		else if (nCode < 300)
			tell(CALLSTATUS.TALKING, strInfo);
		else if (nCode < 400)
			tell(CALLSTATUS.FORWARD, strInfo);
		else if (nCode == 486 || nCode == 600)
			tell(CALLSTATUS.BUSY, strInfo);
		else
			tell(CALLSTATUS.REJECT, strInfo);
	}

	@Override
	public void onMessage(final String strSubject, final String strText) {
		Log.i(TAG, "[onMessage] " + strSubject + " : " + strText);
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCallEventListener == null)
					return;
				if (CHATEVENT.TRY.name().equals(strSubject))
					mCallEventListener.onChatEvent(CHATEVENT.TRY, eCallType, strRemoteIP, strRemoteSIPID, strText);
				else
					mCallEventListener.onChatMessage(strText);
			}
		});
	}
}
