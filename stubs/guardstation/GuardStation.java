package guardstation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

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
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import bssoft.stack.sip.SIPG711;
import bssoft.stack.sip.SIPRtp;
import bssoft.stack.sip.SIPStack;

/**
 * Stand-in for the guard station (a device): a SIP peer on JAIN-SIP, UDP on the loopback
 * address, that the lobby phone calls at sip:<id>@<its host>:<port>; it answers for every guard
 * id. Each INVITE rings (180 Ringing); then the station answers (200, with G.711 audio both ways
 * as RTP over UDP), rejects (603), is busy (486) or forwards (302 to target_sip:<id>@<host>:<port>)
 * as told. While talking it can start a chat and send messages (SIP MESSAGE) and it hangs up (BYE).
 *
 * It is told by its methods (the tests), or by one script for each call that comes in, steps
 * separated by commas: answer, reject, busy, forward:<id>@<host>:<port>, wait:<seconds>,
 * chat:<text> (the first one starts the chat), hangup. It prints each thing it does and gets.
 *
 * Alone: java -cp <classpath> guardstation.GuardStation PORT [SCRIPT ...]
 */
public class GuardStation implements SipListener {
	final String strIP = InetAddress.getLoopbackAddress().getHostAddress();
	final int nPort;
	final SipStack mStack;
	final SipProvider mProvider;
	final AddressFactory mAddressFactory;
	final HeaderFactory mHeaderFactory;
	final MessageFactory mMessageFactory;
	final Queue<String> mScripts = new ConcurrentLinkedQueue<>();
	final AtomicInteger nScriptsRunning = new AtomicInteger();
	PrintStream mLog = System.out;

	// The guard id of each call that came in, and each request of the lobby phone but INVITE and ACK
	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	// The call ringing or talking
	ServerTransaction mInvite;
	Request mInviteRequest;
	String strTag;
	Dialog mDialog;
	SIPRtp mRtp;
	boolean bULaw;
	boolean bChatting;
	long nMessageSeq = 1;
	final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

	/** Listens on the loopback address; port 0 takes a free one. */
	public GuardStation(int nPort) throws Exception {
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "guardstation-" + System.identityHashCode(this));
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		// One thread takes the messages that come in, so they are told in the order they came
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		mStack = factory.createSipStack(properties);
		mAddressFactory = factory.createAddressFactory();
		mHeaderFactory = factory.createHeaderFactory();
		mMessageFactory = factory.createMessageFactory();
		ListeningPoint point = mStack.createListeningPoint(strIP, nPort == 0 ? SIPRtp.getFreePort() : nPort, ListeningPoint.UDP);
		this.nPort = point.getPort();
		mProvider = mStack.createSipProvider(point);
		mProvider.addSipListener(this);
	}

	public int getPort() {
		return nPort;
	}

	/** The script of a call still to come (see above). */
	public GuardStation tell(String strScript) {
		mScripts.add(strScript);
		return this;
	}

	public void close() {
		mStack.stop();
		if (mRtp != null)
			mRtp.close();
	}

	void log(String strLine) {
		mLog.println("[guard station] " + strLine);
	}

	public synchronized boolean isRinging() {
		return mInvite != null && mDialog == null;
	}

	/** No call, and no script running. */
	public synchronized boolean isIdle() {
		return mInvite == null && mDialog == null && nScriptsRunning.get() == 0;
	}

	public synchronized void answer() throws Exception {
		if (!isRinging())
			return;
		String strOffer = new String(mInviteRequest.getRawContent(), StandardCharsets.UTF_8);
		String[] astrMedia = SIPRtp.getSDPValue(strOffer, "m=audio ").split(" ");
		int nCodec = Integer.parseInt(astrMedia[2]);
		bULaw = nCodec == SIPStack.SIP_CODEC_G711U;
		mRtp.setRemote(SIPRtp.getSDPValue(strOffer, "c=IN IP4 "), Integer.parseInt(astrMedia[0]), nCodec);
		mRtp.receive(new SIPRtp.PayloadListener() {
			@Override
			public void onPayload(int nPayloadType, byte[] data, int nOffset, int nLength) {
				synchronized (mReceived) {
					mReceived.write(data, nOffset, nLength);
				}
			}
		});
		Response response = respond(Response.OK, SIPRtp.makeSDP(strIP, mRtp.getPort(), String.valueOf(nCodec), "sendrecv"));
		response.addHeader(mHeaderFactory.createContactHeader(mAddressFactory.createAddress("sip:guard@" + strIP + ":" + nPort)));
		mInvite.sendResponse(response);
		mDialog = mInvite.getDialog();
		log("answered");
	}

	public synchronized void reject() throws Exception {
		finalResponse(Response.DECLINE, null);
	}

	public synchronized void busy() throws Exception {
		finalResponse(Response.BUSY_HERE, null);
	}

	/** Forwards the call ringing to strTarget: <id>@<host>:<port>. */
	public synchronized void forward(String strTarget) throws Exception {
		finalResponse(Response.MOVED_TEMPORARILY, "sip:" + strTarget);
	}

	void finalResponse(int nCode, String strContact) throws Exception {
		if (!isRinging())
			return;
		Response response = respond(nCode, null);
		if (strContact != null)
			response.addHeader(mHeaderFactory.createContactHeader(mAddressFactory.createAddress(strContact)));
		mInvite.sendResponse(response);
		log(nCode + " " + response.getReasonPhrase() + (strContact == null ? "" : " " + strContact));
		endCall();
	}

	Response respond(int nCode, String strSDP) throws Exception {
		Response response = mMessageFactory.createResponse(nCode, mInviteRequest);
		((ToHeader) response.getHeader(ToHeader.NAME)).setTag(strTag);
		if (strSDP != null)
			response.setContent(strSDP, mHeaderFactory.createContentTypeHeader("application", "sdp"));
		return response;
	}

	public synchronized void hangup() throws Exception {
		if (mDialog == null)
			return;
		mDialog.sendRequest(mProvider.getNewClientTransaction(mDialog.createRequest(Request.BYE)));
		log("hung up");
		endCall();
	}

	void endCall() {
		if (mRtp != null)
			mRtp.close();
		mRtp = null;
		mInvite = null;
		mDialog = null;
		bChatting = false;
	}

	/** Sends a chat message to the lobby phone calling; the first one starts the chat. */
	public synchronized void chat(String strText) throws Exception {
		if (mInviteRequest == null)
			return;
		if (!bChatting)
			sendMessage("TRY", "");
		bChatting = true;
		sendMessage("MESSAGE", strText);
		log("chat: " + strText);
	}

	void sendMessage(String strSubject, String strText) throws Exception {
		Address phone = ((FromHeader) mInviteRequest.getHeader(FromHeader.NAME)).getAddress();
		ContentTypeHeader type = mHeaderFactory.createContentTypeHeader("text", "plain");
		type.setParameter("charset", "UTF-8");
		Request message = mMessageFactory.createRequest(((ContactHeader) mInviteRequest.getHeader(ContactHeader.NAME)).getAddress().getURI(),
				Request.MESSAGE, mProvider.getNewCallId(), mHeaderFactory.createCSeqHeader(nMessageSeq++, Request.MESSAGE),
				mHeaderFactory.createFromHeader(mAddressFactory.createAddress("sip:guard@" + strIP + ":" + nPort), Integer.toHexString(new Random().nextInt())),
				mHeaderFactory.createToHeader(phone, null), Collections.singletonList(mHeaderFactory.createViaHeader(strIP, nPort, ListeningPoint.UDP, null)),
				mHeaderFactory.createMaxForwardsHeader(70), type, strText.getBytes(StandardCharsets.UTF_8));
		message.addHeader(mHeaderFactory.createSubjectHeader(strSubject));
		mProvider.getNewClientTransaction(message).sendRequest();
	}

	/** Sends the samples to the lobby phone talking, 160 (20 ms) a packet. */
	public synchronized void sendAudio(short[] samples) throws Exception {
		byte[] packet = new byte[SIPRtp.HEADER_SIZE + SIPRtp.PACKET_SAMPLES];
		short[] part = new short[SIPRtp.PACKET_SAMPLES];
		for (int i = 0; mRtp != null && i + SIPRtp.PACKET_SAMPLES <= samples.length; i += SIPRtp.PACKET_SAMPLES) {
			System.arraycopy(samples, i, part, 0, part.length);
			if (bULaw)
				SIPG711.encode2ULaw(part, part.length, packet, SIPRtp.HEADER_SIZE);
			else
				SIPG711.encode2ALaw(part, part.length, packet, SIPRtp.HEADER_SIZE);
			mRtp.send(packet, SIPRtp.PACKET_SAMPLES);
		}
	}

	/** The samples received from the lobby phone, decoded. */
	public short[] getReceivedAudio() {
		synchronized (mReceived) {
			byte[] data = mReceived.toByteArray();
			short[] samples = new short[data.length];
			for (int i = 0; i < data.length; i++)
				samples[i] = bULaw ? SIPG711.ulaw2linear(data[i]) : SIPG711.alaw2linear(data[i]);
			return samples;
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
			if (Request.INVITE.equals(strMethod)) {
				String strID = ((SipURI) request.getRequestURI()).getUser();
				calls.add(strID);
				endCall();
				mInvite = transaction;
				mInviteRequest = request;
				strTag = Integer.toHexString(new Random().nextInt());
				mRtp = new SIPRtp();
				mInvite.sendResponse(respond(Response.RINGING, null));
				log("call for guard " + strID + ": ringing");
				final String strScript = mScripts.poll();
				if (strScript != null)
					runScript(strScript);
				return;
			}
			transaction.sendResponse(mMessageFactory.createResponse(Response.OK, request));
			requests.add(strMethod);
			log("got " + strMethod);
			if (Request.CANCEL.equals(strMethod) && isRinging()) {
				mInvite.sendResponse(respond(Response.REQUEST_TERMINATED, null));
				endCall();
			} else if (Request.BYE.equals(strMethod)) {
				endCall();
			}
		} catch (Exception e) {
			log(strMethod + ": " + e);
		}
	}

	void runScript(final String strScript) {
		nScriptsRunning.incrementAndGet();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String strStep : strScript.split(",")) {
						String[] astrStep = strStep.trim().split(":", 2);
						String strArg = astrStep.length > 1 ? astrStep[1] : "";
						switch (astrStep[0]) {
						case "answer": answer(); break;
						case "reject": reject(); break;
						case "busy": busy(); break;
						case "forward": forward(strArg); break;
						case "wait": Thread.sleep((long) (Double.parseDouble(strArg) * 1000)); break;
						case "chat": chat(strArg); break;
						case "hangup": hangup(); break;
						default: log("unknown step [" + strStep + "]");
						}
					}
				} catch (Exception e) {
					log("script: " + e);
				}
				nScriptsRunning.decrementAndGet();
			}
		}, "guard-script");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void processResponse(ResponseEvent event) {
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	public static void main(String[] args) throws Exception {
		GuardStation station = new GuardStation(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++)
			station.tell(args[i]);
		station.log("listening on " + station.strIP + ":" + station.getPort());
		Thread.currentThread().join();
	}
}
