package bssoft.stack.sip;

import android.util.Log;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SubjectHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import cm.sip.hns.SIPSound;

/**
 * Stand-in for the SIP stack of the library the lobby phone was built with (package
 * bssoft.stack.sip), which can't be had. It keeps the library's constants and the few calls the
 * app makes (makeCall, endCall, and the events of one SIPStackListener), hands the SIP signalling
 * on to JAIN-SIP (UDP on the loopback address, a free port), and moves the answered call's G.711
 * audio as RTP over UDP (SIPRtp): SIPSound captures and plays; every 20 ms a packet goes out with
 * SIPSound's encoded data, and each packet that comes in is decoded and played.
 */
public class SIPStack implements SipListener {
	static final String TAG = "SIPStack";

	// RTP payload types of the codecs; NONE until a call is answered
	public static final int SIP_CODEC_NONE = -1;
	public static final int SIP_CODEC_G711U = 0;
	public static final int SIP_CODEC_G711A = 8;
	// The lobby's side of the media flow: send and receive, or send only (the remote side only receives)
	public static final int SIP_MEDIAFLOW_SENDRECV = 0;
	public static final int SIP_MEDIAFLOW_SENDONLY = 1;

	// The current call's audio: failures counted, and the codec and media flow it was answered with
	public static int exceptionCountAtCurrentCall = 0;
	public static int codecAtCurrentCall = SIP_CODEC_NONE;
	public static int mediaFlowAtCurrentCall = SIP_MEDIAFLOW_SENDRECV;

	// onCallEvent's code when the remote side hangs up; any other code is a SIP status code
	public static final int CALL_BYE = 0;

	/** Told on the stack's own thread. */
	public interface SIPStackListener {
		/** A response to the call's INVITE (its status code and reason; a forward gives target_sip:<id>@<host>:<port>), or CALL_BYE. */
		void onCallEvent(int nCode, String strInfo);

		/** A MESSAGE from the remote side: its Subject and its text. */
		void onMessage(String strSubject, String strText);
	}

	final String strLocalIP = InetAddress.getLoopbackAddress().getHostAddress();
	final int nPort;
	final SipProvider mProvider;
	final AddressFactory mAddressFactory;
	final HeaderFactory mHeaderFactory;
	final MessageFactory mMessageFactory;
	// SIP requests go out on this thread, never on the caller's
	final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	volatile SIPStackListener mListener;

	// The current call: its INVITE until a final response, its dialog once answered, its audio
	ClientTransaction mInvite;
	Dialog mDialog;
	SIPRtp mRtp;
	SIPSound mSound;
	Thread mSender;

	/** Starts listening for SIP on a free UDP port of the loopback address. */
	public SIPStack() throws Exception {
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "lobbyphone-" + System.identityHashCode(this));
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		// One thread takes the messages that come in, so they are told in the order they came
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		SipStack stack = factory.createSipStack(properties);
		mAddressFactory = factory.createAddressFactory();
		mHeaderFactory = factory.createHeaderFactory();
		mMessageFactory = factory.createMessageFactory();
		ListeningPoint point = stack.createListeningPoint(strLocalIP, SIPRtp.getFreePort(), ListeningPoint.UDP);
		nPort = point.getPort();
		mProvider = stack.createSipProvider(point);
		mProvider.addSipListener(this);
		Log.i(TAG, "[SIPStack] listening on " + strLocalIP + ":" + nPort);
	}

	public void setListener(SIPStackListener listener) {
		mListener = listener;
	}

	/** Calls strTargetURI (sip:<id>@<host>:<port>) as strFromUser; a call left over ends first. True once under way. */
	public boolean makeCall(final String strTargetURI, final String strFromUser) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (SIPStack.this) {
					try {
						closeCall();
						mRtp = new SIPRtp();
						Address to = mAddressFactory.createAddress(strTargetURI);
						Address from = mAddressFactory.createAddress("sip:" + strFromUser + "@" + strLocalIP + ":" + nPort);
						Request invite = mMessageFactory.createRequest(to.getURI(), Request.INVITE, mProvider.getNewCallId(),
								mHeaderFactory.createCSeqHeader(1L, Request.INVITE), mHeaderFactory.createFromHeader(from, Integer.toHexString(new Random().nextInt())),
								mHeaderFactory.createToHeader(to, null), Collections.singletonList(mHeaderFactory.createViaHeader(strLocalIP, nPort, ListeningPoint.UDP, null)),
								mHeaderFactory.createMaxForwardsHeader(70), mHeaderFactory.createContentTypeHeader("application", "sdp"),
								SIPRtp.makeSDP(strLocalIP, mRtp.getPort(), SIP_CODEC_G711U + " " + SIP_CODEC_G711A, "sendrecv"));
						invite.addHeader(mHeaderFactory.createContactHeader(from));
						mInvite = mProvider.getNewClientTransaction(invite);
						mInvite.sendRequest();
						Log.i(TAG, "[makeCall] INVITE " + strTargetURI);
					} catch (Exception e) {
						Log.e(TAG, "[Exception] makeCall(...) : " + e);
						closeCall();
						tell(Response.SERVER_INTERNAL_ERROR, e.toString());
					}
				}
			}
		});
		return true;
	}

	/** Ends the current call: CANCEL before it is answered, BYE after. Nothing more is told of it. */
	public void endCall() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (SIPStack.this) {
					try {
						if (mDialog != null)
							mDialog.sendRequest(mProvider.getNewClientTransaction(mDialog.createRequest(Request.BYE)));
						else if (mInvite != null)
							mProvider.getNewClientTransaction(mInvite.createCancel()).sendRequest();
					} catch (Exception e) {
						Log.e(TAG, "[Exception] endCall() : " + e);
					}
					closeCall();
				}
			}
		});
	}

	void closeCall() {
		if (mSender != null)
			mSender.interrupt();
		mSender = null;
		if (mSound != null)
			mSound.closeAudioDevice();
		mSound = null;
		if (mRtp != null)
			mRtp.close();
		mRtp = null;
		mInvite = null;
		mDialog = null;
	}

	void tell(int nCode, String strInfo) {
		SIPStackListener listener = mListener;
		if (listener != null)
			listener.onCallEvent(nCode, strInfo);
	}

	/** The answer's codec and media flow; SIPSound captures and plays, RTP carries its data. */
	void startAudio(String strSDP) throws Exception {
		String[] astrMedia = SIPRtp.getSDPValue(strSDP, "m=audio ").split(" ");
		codecAtCurrentCall = Integer.parseInt(astrMedia[2]);
		mediaFlowAtCurrentCall = strSDP.contains("a=recvonly") ? SIP_MEDIAFLOW_SENDONLY : SIP_MEDIAFLOW_SENDRECV;
		exceptionCountAtCurrentCall = 0;
		final SIPRtp rtp = mRtp;
		rtp.setRemote(SIPRtp.getSDPValue(strSDP, "c=IN IP4 "), Integer.parseInt(astrMedia[0]), codecAtCurrentCall);
		final SIPSound sound = mSound = new SIPSound();
		sound.prepareAudioTrack();
		sound.captureAudio();
		final byte[] pcm = new byte[4096];
		rtp.receive(new SIPRtp.PayloadListener() {
			@Override
			public void onPayload(int nPayloadType, byte[] data, int nOffset, int nLength) {
				sound.playAudio(pcm, SIPG711.decode2Linear(nPayloadType == SIP_CODEC_G711U, data, nOffset, Math.min(nLength, pcm.length / 2), pcm));
			}
		});
		mSender = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] packet = new byte[SIPRtp.HEADER_SIZE + SIPRtp.PACKET_SAMPLES];
				try {
					while (!Thread.interrupted()) {
						Thread.sleep(20);
						if (sound.getEncodeddata(packet, SIPRtp.PACKET_SAMPLES, SIPRtp.HEADER_SIZE))
							rtp.send(packet, SIPRtp.PACKET_SAMPLES);
					}
				} catch (InterruptedException e) {
					// the call ended
				} catch (Exception e) {
					exceptionCountAtCurrentCall++;
					Log.e(TAG, "[Exception] RTP sender : " + e);
				}
			}
		}, "rtp-sender");
		mSender.start();
	}

	@Override
	public synchronized void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		int nCode = response.getStatusCode();
		if (!Request.INVITE.equals(cseq.getMethod()))
			return;
		try {
			if (event.getClientTransaction() != mInvite || mInvite == null) {
				// The answer of a call already ended: it is hung up at once
				if (nCode / 100 == 2) {
					Dialog dialog = event.getDialog();
					dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
					dialog.sendRequest(mProvider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
				}
				return;
			}
			Log.i(TAG, "[processResponse] " + nCode + " " + response.getReasonPhrase());
			String strInfo = response.getReasonPhrase();
			if (nCode / 100 == 2) {
				mDialog = event.getDialog();
				mDialog.sendAck(mDialog.createAck(cseq.getSeqNumber()));
				startAudio(new String(response.getRawContent(), StandardCharsets.UTF_8));
			} else if (nCode >= 300) {
				if (nCode / 100 == 3)
					strInfo = "target_" + ((ContactHeader) response.getHeader(ContactHeader.NAME)).getAddress().getURI();
				closeCall();
			}
			tell(nCode, strInfo);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] processResponse(...) : " + e);
		}
	}

	@Override
	public synchronized void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String strMethod = request.getMethod();
		try {
			if (Request.ACK.equals(strMethod))
				return;
			ServerTransaction transaction = event.getServerTransaction();
			if (transaction == null)
				transaction = mProvider.getNewServerTransaction(request);
			boolean bKnown = Request.BYE.equals(strMethod) || Request.MESSAGE.equals(strMethod);
			transaction.sendResponse(mMessageFactory.createResponse(bKnown ? Response.OK : Response.METHOD_NOT_ALLOWED, request));
			if (Request.BYE.equals(strMethod) && mDialog != null && mDialog == event.getDialog()) {
				Log.i(TAG, "[processRequest] BYE");
				closeCall();
				tell(CALL_BYE, "");
			} else if (Request.MESSAGE.equals(strMethod) && mListener != null) {
				SubjectHeader subject = (SubjectHeader) request.getHeader(SubjectHeader.NAME);
				byte[] abContent = request.getRawContent();
				mListener.onMessage(subject == null ? "" : subject.getSubject(), abContent == null ? "" : new String(abContent, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			Log.e(TAG, "[Exception] processRequest(...) : " + e);
		}
	}

	@Override
	public synchronized void processTimeout(TimeoutEvent event) {
		if (event.getClientTransaction() != null && event.getClientTransaction() == mInvite) {
			closeCall();
			tell(Response.REQUEST_TIMEOUT, "Request Timeout");
		}
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
		Log.e(TAG, "[processIOException] " + event.getHost() + ":" + event.getPort());
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
