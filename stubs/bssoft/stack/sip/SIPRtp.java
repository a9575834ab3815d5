package bssoft.stack.sip;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

/**
 * Part of the SIP library stand-in (see SIPStack): one RTP session over UDP on the loopback
 * address (RFC 3550, a 12-byte header, one G.711 packet of 20 ms = 160 bytes at a time), and the
 * few SDP lines a call offers and answers. Plain Java, so the guard station stand-in uses it too.
 */
public class SIPRtp {
	public static final int HEADER_SIZE = 12;
	public static final int PACKET_SAMPLES = 160;

	/** Takes the payload of each RTP packet that comes in, on the session's own thread. */
	public interface PayloadListener {
		void onPayload(int nPayloadType, byte[] data, int nOffset, int nLength);
	}

	final DatagramSocket mSocket;
	volatile InetSocketAddress mRemote;
	int nPayloadType;
	int nSequence = new Random().nextInt(0x10000);
	int nTimestamp = 0;
	final int nSSRC = new Random().nextInt();

	/** Opens the session on a free port of the loopback address. */
	public SIPRtp() throws Exception {
		mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	public void setRemote(String strIP, int nPort, int nPayloadType) {
		this.nPayloadType = nPayloadType;
		mRemote = new InetSocketAddress(strIP, nPort);
	}

	/** Sends packet: its first HEADER_SIZE bytes are filled here, nPayloadLength bytes follow them. */
	public synchronized void send(byte[] packet, int nPayloadLength) throws Exception {
		if (mRemote == null)
			return;
		packet[0] = (byte) 0x80;
		packet[1] = (byte) (nPayloadType & 0x7F);
		packet[2] = (byte) (nSequence >> 8);
		packet[3] = (byte) nSequence;
		for (int i = 0; i < 4; i++) {
			packet[4 + i] = (byte) (nTimestamp >> (24 - 8 * i));
			packet[8 + i] = (byte) (nSSRC >> (24 - 8 * i));
		}
		nSequence = (nSequence + 1) & 0xFFFF;
		nTimestamp += nPayloadLength;
		mSocket.send(new DatagramPacket(packet, HEADER_SIZE + nPayloadLength, mRemote));
	}

	/** Hands the payload of each packet that comes in to listener until close(). */
	public void receive(final PayloadListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[2048];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				while (!mSocket.isClosed()) {
					try {
						mSocket.receive(packet);
						int nHeader = HEADER_SIZE + 4 * (buffer[0] & 0x0F);
						if (packet.getLength() > nHeader)
							listener.onPayload(buffer[1] & 0x7F, buffer, nHeader, packet.getLength() - nHeader);
					} catch (Exception e) {
						if (!mSocket.isClosed())
							System.err.println("[SIPRtp] " + e);
					}
				}
			}
		}, "rtp-" + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		mSocket.close();
	}

	/** A free UDP port of the loopback address. */
	public static int getFreePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** An SDP body offering or answering audio at strIP:nPort with the payload types of strFormats. */
	public static String makeSDP(String strIP, int nPort, String strFormats, String strDirection) {
		return "v=0\r\no=- 1 1 IN IP4 " + strIP + "\r\ns=-\r\nc=IN IP4 " + strIP + "\r\nt=0 0\r\n"
				+ "m=audio " + nPort + " RTP/AVP " + strFormats + "\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=" + strDirection + "\r\n";
	}

	/** What follows strPrefix on the first SDP line that starts with it; null if none does. */
	public static String getSDPValue(String strSDP, String strPrefix) {
		for (String strLine : strSDP.split("\r?\n"))
			if (strLine.startsWith(strPrefix))
				return strLine.substring(strPrefix.length()).trim();
		return null;
	}
}
