/*
 * Tests the smart auto door bridge end to end over a serial device and loopback TCP. With the link
 * enabled, starting the lobby phone opens ttyS3 and listens on the bridge port. Bytes the door
 * writes go out over a new connection to the monitoring PC's port, and bytes a client sends to the
 * bridge port reach the door. The manager's request and reply methods write 28-byte host frames,
 * and tearDown turns the link off and puts the port back.
 */
package kr.co.evnoto.ilp300_700.ifconverter;

import static kr.co.evnoto.ilp300_700.serialport.CardReaderTest.hostFrame;
import static org.junit.Assert.assertArrayEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.evnoto.ilp300_700.LobbyPhoneDriver;
import kr.co.evnoto.ilp300_700.SerialDevice;
import kr.co.evnoto.ilp300_700.global.Configure;

@RunWith(RobolectricTestRunner.class)
public class SmartAutoDoorIFManagerTest {
	/**
	 * Read when the test object is built, before the test changes the port twice, so tearDown can
	 * restore it.
	 */
	final int nDefaultPort = Configure.ConfigValue.nSmartAutodoorServerPortNum;

	@After
	public void tearDown() {
		Configure.ConfigValue.eSmartAutoDoorLink = Configure.SetValue.FALSE;
		Configure.ConfigValue.nSmartAutodoorServerPortNum = nDefaultPort;
		System.clearProperty("serialport.dir");
	}

	@Test
	public void bridgeStartedWithTheAppCarriesBytesBothWaysAndSendsItsMessagesFramed() throws Exception {
		SerialDevice door = new SerialDevice("ttyS3");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket pc = new ServerSocket(0, 1, loopback)) {
			int nBridgePort;
			// Binding port 0 and closing the socket at once yields a free port for the bridge to
			// listen on.
			try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
				nBridgePort = free.getLocalPort();
			}
			Configure.ConfigValue.eSmartAutoDoorLink = Configure.SetValue.TRUE;
			Configure.ConfigValue.nSmartAutodoorServerPortNum = nBridgePort;
			LobbyPhoneDriver phone = new LobbyPhoneDriver();
			// The monitoring PC listens at the bridge's port number on its own host; sharing this host, it takes another
			Configure.ConfigValue.nSmartAutodoorServerPortNum = pc.getLocalPort();

			byte[] up = {0x28, 0x31, 0x42, (byte) 0xA0, 0x07, 0x12, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x28, 0x29};
			door.write(up);
			pc.setSoTimeout(5000);
			try (Socket link = pc.accept()) {
				link.setSoTimeout(5000);
				// readAllBytes ends only at end of stream, so this passes only if the bridge
				// closes the connection after forwarding; the 5 s timeout turns a hang into a
				// failure.
				assertArrayEquals(up, link.getInputStream().readAllBytes());
			}

			byte[] down = {0x28, 0x42, 0x31, 0x01, 0x01, 0x7E, 0x29};
			try (Socket link = new Socket(loopback, nBridgePort)) {
				// The bytes come a moment after the connection, as a client's do
				Thread.sleep(200);
				link.getOutputStream().write(down);
			}
			assertArrayEquals(down, door.read(down.length));

			SmartAutoDoorIFManager bridge = new SmartAutoDoorIFManager(phone.activity);
			bridge.sendRequestStatus();
			assertArrayEquals(hostFrame(0x00, new byte[22]), door.read(28));
			bridge.sendRequestFWVer();
			assertArrayEquals(hostFrame(0x0A, new byte[22]), door.read(28));
			byte[] key = new byte[22];
			for (int i = 0; i < 22; i++)
				key[i] = (byte) (0x90 + i);
			SmartAutoDoorIFManager.sendReplySmartKeyAccess(false, key);
			assertArrayEquals(hostFrame(0x7F, key), door.read(28));
		}
	}
}
