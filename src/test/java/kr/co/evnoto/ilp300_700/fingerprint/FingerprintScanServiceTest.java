/*
 * Tests the serial fingerprint loop of FingerprintScanService. The first test runs it through a
 * socat pty with the whole app; the other tests take it piece by piece. The receiver tests feed
 * mInputStream and swap FPScanHandler so that the packets SerialDataReceiver posts are collected.
 * The handler tests point the static mOutputStream at a buffer, post packets to the handler as the
 * receiver would, and read back the requests it sent. The expected cycle is GETIMAGE, GENCHAR,
 * UPCHAR, each sent after an ack with code 0 to the one before. Other codes or packets restart at
 * GETIMAGE, and the uploaded template is broadcast.
 */
package kr.co.evnoto.ilp300_700.fingerprint;

import static java.util.Arrays.asList;
import static kr.co.evnoto.ilp300_700.SerialDevice.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.evnoto.ilp300_700.LobbyPhoneDriver;
import kr.co.evnoto.ilp300_700.SerialDevice;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.Declare;

@RunWith(RobolectricTestRunner.class)
public class FingerprintScanServiceTest {
	static final String FINGERPRINT = Declare.PrivateBR.FINGERPRINT_DETECTED;

	@After
	public void tearDown() {
		// SerialDevice sets serialport.dir and a test turns the fingerprint link on. Both are put
		// back here.
		Configure.ConfigValue.eFingerprintLink = Configure.SetValue.FALSE;
		System.clearProperty("serialport.dir");
	}

	/** A reader packet: EF 01 FF FF FF FF, pid, length (body + 2), body, the 16-bit sum from pid on. */
	static byte[] packet(int pid, int... body) {
		byte[] packet = new byte[11 + body.length];
		// Length counts the body plus the two checksum bytes. For ack(0x00): pid 7, length 3, body
		// 0, so the sum is 7 + 0 + 3 + 0 = 10 and the packet is 12 bytes long.
		int length = body.length + 2, sum = pid + (length >> 8) + (length & 0xFF);
		System.arraycopy(new byte[] {(byte) 0xEF, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, 0, packet, 0, 6);
		packet[6] = (byte) pid;
		packet[7] = (byte) (length >> 8);
		packet[8] = (byte) length;
		for (int i = 0; i < body.length; i++) {
			packet[9 + i] = (byte) body[i];
			sum += body[i];
		}
		// The byte casts keep only the low 16 bits of the sum.
		packet[packet.length - 2] = (byte) (sum >> 8);
		packet[packet.length - 1] = (byte) sum;
		return packet;
	}

	/**
	 * An ack is pid 0x07 with one body byte, the confirmation code.
	 */
	static byte[] ack(int code) {
		return packet(0x07, code);
	}

	@Test
	public void serviceStartedWithTheAppScansAndHandsTheTemplateToTheScreen() throws Exception {
		// The pty pair is made before the driver so that serialport.dir is already set when the
		// started service opens ttyS4.
		SerialDevice reader = new SerialDevice("ttyS4");
		Configure.ConfigValue.eFingerprintLink = Configure.SetValue.TRUE;
		LobbyPhoneDriver phone = new LobbyPhoneDriver();
		phone.press(29);
		// These bytes equal packet(0x01, 0x01): the sum is 1 + 0 + 3 + 1 = 5.
		byte[] getImage = {(byte) 0xEF, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, 0x03, 0x01, 0x00, 0x05};
		assertArrayEquals(getImage, reader.read(12));
		reader.write(ack(0x00));
		assertArrayEquals(packet(0x01, 0x02, 0x01), reader.read(13));
		reader.write(ack(0x00));
		assertArrayEquals(packet(0x01, 0x08, 0x01), reader.read(13));
		reader.write(ack(0x00));
		byte[] template = packet(0x08, 0x03, 0x80, 0xFF, 0x41);
		reader.write(template);
		// The broadcast goes through the app; this waits until the screen logging under
		// AdminSetAdminPW reports it in onBrReceive.
		assertTrue(LobbyPhoneDriver.runUntil(() -> LobbyPhoneDriver.screenGot("AdminSetAdminPW", FINGERPRINT), 5000));
		assertArrayEquals(template, phone.broadcasts(FINGERPRINT).get(0).getByteArrayExtra(Declare.PrivateBR.FINGERPRINT_DATA));
		// After handing on the template, the service starts again with GETIMAGE.
		assertArrayEquals(getImage, reader.read(12));
	}

	/**
	 * The service is built but not created, so only the fields each test sets are in use.
	 */
	FingerprintScanService service = Robolectric.buildService(FingerprintScanService.class).get();
	final List<byte[]> packets = new ArrayList<>();

	/** Makes the service's handler keep the packets its receiver posts, instead of acting on them. */
	void keepPackets() {
		// The handler runs on the main looper, so packets are collected only while runUntil idles
		// it.
		service.FPScanHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				packets.add((byte[]) msg.obj);
			}
		};
	}

	@Test
	public void receiverTakesOnlyPacketsWithTheirHeaderAndChecksumAndSeveralInOneRead() {
		keepPackets();
		// One address byte is changed and one checksum byte is raised. Only the intact ack and
		// template may come through, in that order. The leading 55 EF 02 is noise holding a false
		// start byte.
		byte[] badAddress = ack(0x00);
		badAddress[4] = (byte) 0xFE;
		byte[] badSum = ack(0x00);
		badSum[11]++;
		byte[] ack = ack(0x00), template = packet(0x08, 0x80, 0xFF, 0x10, 0x20);
		service.mInputStream = new ByteArrayInputStream(concat(new byte[] {0x55, (byte) 0xEF, 0x02}, badAddress, badSum, ack, template));
		service.new SerialDataReceiver(service.FPScanHandler).start();
		assertTrue(LobbyPhoneDriver.runUntil(() -> packets.size() >= 2, 5000));
		assertEquals(2, packets.size());
		assertArrayEquals(ack, packets.get(0));
		assertArrayEquals(template, packets.get(1));
	}

	@Test
	public void aReadWithTheTailOfOnePacketAndTheStartOfTheNextLosesNeither() {
		keepPackets();
		byte[] ack = ack(0x00), template = packet(0x08, 0x11, 0x22, 0x33, 0x44);
		byte[] both = concat(ack, template);
		// Each read gives the bytes of one chunk: 5, then the ack's last 7 and the template's first 4, then the rest
		Deque<byte[]> reads = new ArrayDeque<>(asList(Arrays.copyOf(both, 5), Arrays.copyOfRange(both, 5, 16), Arrays.copyOfRange(both, 16, both.length)));
		// available reports the next chunk's size and read() throws. This forces the receiver to
		// take each chunk through read(byte[]), keeping the split across the reads shown above.
		service.mInputStream = new InputStream() {
			@Override
			public int available() {
				return reads.isEmpty() ? 0 : reads.peek().length;
			}

			@Override
			public int read(byte[] b) {
				byte[] chunk = reads.poll();
				System.arraycopy(chunk, 0, b, 0, chunk.length);
				return chunk.length;
			}

			@Override
			public int read() {
				throw new UnsupportedOperationException();
			}
		};
		service.new SerialDataReceiver(service.FPScanHandler).start();
		assertTrue(LobbyPhoneDriver.runUntil(() -> packets.size() >= 2, 5000));
		assertArrayEquals(ack, packets.get(0));
		assertArrayEquals(template, packets.get(1));
	}

	final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	/** Names of the requests the service sent since the last call, by their instruction byte. */
	List<String> requests() {
		// The looper is idled first so the handler's sends have run before the buffer is read.
		shadowOf(Looper.getMainLooper()).idle();
		byte[] bytes = sent.toByteArray();
		sent.reset();
		List<String> names = new ArrayList<>();
		// Each request is 9 header bytes plus the length byte at index 8, with its instruction
		// byte at 9. For example, GETIMAGE has length 3, so the next request starts at 12.
		for (int i = 0; i + 9 < bytes.length; i += 9 + bytes[i + 8])
			names.add(bytes[i + 9] == 0x01 ? "GETIMAGE" : bytes[i + 9] == 0x02 ? "GENCHAR" : bytes[i + 9] == 0x08 ? "UPCHAR" : "?");
		return names;
	}

	/** Hands a packet to the service as its receiver does; the requests it sent in answer. */
	List<String> answer(byte[] packet) {
		// This posts a message the way the receiver does, using HANDLEMEG_RCV_MSG.
		service.FPScanHandler.obtainMessage(service.HANDLEMEG_RCV_MSG, packet).sendToTarget();
		return requests();
	}

	List<String> start() {
		// mOutputStream is static, so the buffer is swapped in before the first send.
		FingerprintScanService.mOutputStream = sent;
		service.FPScanHandler.sendEmptyMessage(service.HANDLEMEG_SND_GETIMAGE);
		return requests();
	}

	@Test
	public void aFailedStepOrAnotherPacketStartsOverAtGetImage() {
		assertEquals(asList("GETIMAGE"), start());
		// Code 2 to GETIMAGE, 6 to GENCHAR and 0x0F to UPCHAR each restart at GETIMAGE. An ack of
		// 0 to UPCHAR sends nothing while the service waits for the template.
		assertEquals(asList("GETIMAGE"), answer(ack(0x02)));
		assertEquals(asList("GENCHAR"), answer(ack(0x00)));
		assertEquals(asList("GETIMAGE"), answer(ack(0x06)));
		answer(ack(0x00));
		assertEquals(asList("UPCHAR"), answer(ack(0x00)));
		assertEquals(asList("GETIMAGE"), answer(ack(0x0F)));
		answer(ack(0x00));
		answer(ack(0x00));
		assertEquals(asList(), answer(ack(0x00)));
		// Another kind of packet where the template should come
		assertEquals(asList("GETIMAGE"), answer(packet(0x02, 0x01, 0x02)));
		// A template nobody asked for changes nothing
		assertEquals(asList(), answer(packet(0x08, 0x01, 0x02)));
		assertEquals(asList("GENCHAR"), answer(ack(0x00)));
		// No template was taken in order, so nothing was broadcast.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void aRequestWhoseReplyNeverComesWholeIsFollowedByGetImageAfterTheTimeout() {
		assertEquals(asList("GETIMAGE"), start());
		assertEquals(asList("GENCHAR"), answer(ack(0x00)));
		// The reply to GENCHAR is lost or corrupted: the receiver posts nothing
		shadowOf(Looper.getMainLooper()).idleFor(service.SERIAL_REPLY_TIMEOUT - 1, TimeUnit.MILLISECONDS);
		assertEquals(asList(), requests());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertEquals(asList("GETIMAGE"), requests());
		assertEquals(asList("GENCHAR"), answer(ack(0x00)));
	}

	@Test
	public void aTemplateIsHandedOnOnceAndTheSameFingerIsNotUploadedAgainUntilAStepFails() {
		start();
		answer(ack(0x00));
		answer(ack(0x00));
		answer(ack(0x00));
		byte[] template = packet(0x08, 0x11, 0x22, 0x33);
		// The template is broadcast once and the service goes straight back to GETIMAGE.
		assertEquals(asList("GETIMAGE"), answer(template));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(1, broadcasts.size());
		assertEquals(FINGERPRINT, broadcasts.get(0).getAction());
		assertArrayEquals(template, broadcasts.get(0).getByteArrayExtra(Declare.PrivateBR.FINGERPRINT_DATA));
		// With the same finger, an ack of 0 to GENCHAR leads back to GETIMAGE instead of UPCHAR.
		assertEquals(asList("GENCHAR"), answer(ack(0x00)));
		assertEquals(asList("GETIMAGE"), answer(ack(0x00)));
		// The finger is lifted: the next one is uploaded
		assertEquals(asList("GETIMAGE"), answer(ack(0x02)));
		assertEquals(asList("GENCHAR"), answer(ack(0x00)));
		assertEquals(asList("UPCHAR"), answer(ack(0x00)));
	}
}
