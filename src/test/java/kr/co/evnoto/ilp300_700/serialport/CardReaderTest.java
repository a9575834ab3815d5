/*
 * Tests the two card reader drivers and builds the frames they exchange; hostFrame is also used by
 * the auto door test. With the app started and a reader selected, a frame written on ttyS2 must
 * reach the AdminSetAdminPW screen as exactly one card broadcast carrying the same bytes. The
 * drivers' send methods must then write the expected bytes back. Fed from an in-memory stream
 * instead, each driver's receiver must skip stray bytes and bad frames and post only good ones, in
 * order, to a Handler on the main looper.
 */
package kr.co.evnoto.ilp300_700.serialport;

import static kr.co.evnoto.ilp300_700.SerialDevice.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.evnoto.ilp300_700.LobbyPhoneDriver;
import kr.co.evnoto.ilp300_700.SerialDevice;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.Declare;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
	/**
	 * Pressed once in sendToScreen before the reader sends its frame.
	 */
	static final int STAR = 29;
	static final String CARD = Declare.PrivateBR.RFCARD_DETECTED;

	@After
	public void tearDown() {
		Configure.ConfigValue.eCardReader = Configure.CardReader.NONE;
		System.clearProperty("serialport.dir");
	}

	/** The standard reader's checksum: XOR of bytes 1 .. length-3, one added after each step. */
	public static byte checksum(byte[] frame) {
		// Worked example for hostFrame(0x00, 22 zero bytes): 0x11 gives 0x12, 0x1A gives 0x09,
		// 0x00 gives 0x0A, then each of the 22 zeros adds one, ending at 0x20, the value the first
		// test asserts.
		byte sum = 0;
		// Skips byte 0 and the last two bytes, so the checksum slot and end byte don't count and
		// the sum can be taken before they are filled; byte arithmetic wraps modulo 256.
		for (int i = 1; i < frame.length - 2; i++)
			sum = (byte) ((sum ^ frame[i]) + 1);
		return sum;
	}

	/** A frame from a standard reader: 02 1A 11 type, data, checksum, 03. */
	static byte[] readerFrame(int type, int length) {
		byte[] frame = new byte[length];
		frame[0] = 0x02;
		frame[1] = 0x1A;
		frame[2] = 0x11;
		frame[3] = (byte) type;
		// Data bytes depend on type and position, so frames of different types differ; the cast
		// wraps, e.g. type 0x9C at position 4 gives 0xD0.
		for (int i = 4; i < length - 2; i++)
			frame[i] = (byte) (0x30 + type + i);
		frame[length - 2] = checksum(frame);
		frame[length - 1] = 0x03;
		return frame;
	}

	/** A 28-byte frame from the lobby phone: 02 11 1A type, the 22 data bytes, checksum, 03. */
	public static byte[] hostFrame(int type, byte[] data) {
		byte[] frame = new byte[28];
		frame[0] = 0x02;
		frame[1] = 0x11;
		frame[2] = 0x1A;
		frame[3] = (byte) type;
		System.arraycopy(data, 0, frame, 4, 22);
		frame[26] = checksum(frame);
		frame[27] = 0x03;
		return frame;
	}

	/** An IPARK frame: 02, 11 bytes, their XOR, 00, 03. */
	static byte[] iparkFrame(int card) {
		byte[] frame = new byte[15];
		frame[0] = 0x02;
		for (int i = 1; i <= 11; i++) {
			frame[i] = (byte) (card * 0x10 + i);
			// frame[12] starts at zero and collects the XOR of bytes 1 to 11; frame[13] is left
			// zero.
			frame[12] ^= frame[i];
		}
		frame[14] = 0x03;
		return frame;
	}

	/** Starts the app with the reader selected, on a screen, and has the reader send frame; the screen must get it. */
	static LobbyPhoneDriver sendToScreen(Configure.CardReader eReader, SerialDevice reader, byte[] frame) throws Exception {
		Configure.ConfigValue.eCardReader = eReader;
		LobbyPhoneDriver phone = new LobbyPhoneDriver();
		phone.press(STAR);
		reader.write(frame);
		assertTrue(LobbyPhoneDriver.runUntil(() -> LobbyPhoneDriver.screenGot("AdminSetAdminPW", CARD), 5000));
		// Exactly one broadcast, so the frame was not delivered twice.
		assertEquals(1, phone.broadcasts(CARD).size());
		assertArrayEquals(frame, phone.broadcasts(CARD).get(0).getByteArrayExtra(Declare.PrivateBR.RFCARD_DATA));
		return phone;
	}

	@Test
	public void standardReaderStartedWithTheAppHandsItsFrameToTheScreenAndSendsItsRequestsFramed() throws Exception {
		SerialDevice reader = new SerialDevice("ttyS2");
		LobbyPhoneDriver phone = sendToScreen(Configure.CardReader.HDC_STANDARD, reader, readerFrame(0x01, 28));
		new HDCStandardReaderSerial(phone.activity).sendRequestStatus();
		byte[] status = reader.read(28);
		assertArrayEquals(hostFrame(0x00, new byte[22]), status);
		assertEquals(0x20, status[26]);
		new HDCStandardReaderSerial(phone.activity).sendRequestFWVer();
		assertArrayEquals(hostFrame(0x0A, new byte[22]), reader.read(28));
		byte[] key = new byte[22];
		for (int i = 0; i < 22; i++)
			key[i] = (byte) (0xE0 + i);
		// true gives type 0x7A and false gives 0x7F, with the same 22 key bytes.
		HDCStandardReaderSerial.sendReplySmartKeyAccess(true, key);
		assertArrayEquals(hostFrame(0x7A, key), reader.read(28));
		HDCStandardReaderSerial.sendReplySmartKeyAccess(false, key);
		assertArrayEquals(hostFrame(0x7F, key), reader.read(28));
	}

	@Test
	public void iparkReaderStartedWithTheAppHandsItsFrameToTheScreenAndSendsItsCommand() throws Exception {
		SerialDevice reader = new SerialDevice("ttyS2");
		LobbyPhoneDriver phone = sendToScreen(Configure.CardReader.HDC_IPARK, reader, iparkFrame(1));
		new HDCIPARKReaderSerial(phone.activity).sendCMD();
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, reader.read(10));
	}

	final List<byte[]> frames = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Collects each posted frame in arrival order; the tests compare both count and order.
			frames.add((byte[]) msg.obj);
		}
	};

	void awaitFrames(int n) {
		assertTrue(LobbyPhoneDriver.runUntil(() -> frames.size() >= n, 5000));
	}

	@Test
	public void standardReaderTakesOnlyFramesWithItsHeaderChecksumAndEndAndTakes56BytesForType9C() {
		byte[] card = readerFrame(0x01, 28), nfc = readerFrame(0x9C, 56);
		byte[] hostHeader = hostFrame(0x01, new byte[22]);
		byte[] badSum = readerFrame(0x02, 28);
		// Breaks the checksum only; header and end stay valid.
		badSum[26]++;
		byte[] badEnd = readerFrame(0x03, 28);
		badEnd[27] = 0x04;
		HDCStandardReaderSerial reader = new HDCStandardReaderSerial(RuntimeEnvironment.getApplication());
		// All in one read: stray bytes, a frame with the lobby phone's header, a wrong checksum, a wrong end, two good frames
		reader.mInputStream = new ByteArrayInputStream(concat(new byte[] {0x55, 0x02, 0x33}, hostHeader, badSum, badEnd, card, nfc));
		reader.new SerialDataReceiver(handler).start();
		awaitFrames(2);
		assertEquals(2, frames.size());
		// The 28-byte card frame comes first, then the 56-byte 0x9C frame, so the receiver must
		// size each frame by its type.
		assertArrayEquals(card, frames.get(0));
		assertArrayEquals(nfc, frames.get(1));
	}

	@Test
	public void iparkReaderTakesOnlyFramesWithTheirXorAndEndAndEachFrameKeepsItsBytes() {
		byte[] first = iparkFrame(1), second = iparkFrame(2);
		byte[] badXor = iparkFrame(3);
		badXor[12]++;
		byte[] bad13 = iparkFrame(4);
		bad13[13] = 0x01;
		byte[] badEnd = iparkFrame(5);
		badEnd[14] = 0x04;
		HDCIPARKReaderSerial reader = new HDCIPARKReaderSerial(RuntimeEnvironment.getApplication());
		reader.mInputStream = new ByteArrayInputStream(concat(new byte[] {0x55, 0x03}, badXor, bad13, badEnd, first, second));
		reader.new SerialDataReceiver(handler).start();
		awaitFrames(2);
		assertEquals(2, frames.size());
		// Checked after both frames arrived, so the receiver must hand over a separate array for
		// each frame rather than reusing one buffer.
		assertArrayEquals(first, frames.get(0));
		assertArrayEquals(second, frames.get(1));
	}
}
