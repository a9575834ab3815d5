/*
 * Runs guard calls end to end through MainActivity. setUp starts a ComplexServer and a
 * GuardStation on ports the OS picks and points Configure at them before building the
 * LobbyPhoneDriver, so the phone's requests and SIP traffic reach them. tearDown closes both and
 * resets the remote ID info and guard ID that tests change. Helpers wait on the driver for texts,
 * the idle screen and the guard call status. The tests cover ringing, answering, forwarding, chat
 * with text-to-speech and speech recognition, talk-mode volume keys, two-way audio, each way a
 * call can end, and the call-key lockout.
 */
package kr.co.evnoto.ilp300_700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import bssoft.stack.sip.SIPG711;
import cm.sip.hns.SIPSound;
import complexserver.ComplexServer;
import guardstation.GuardStation;
import kr.co.evnoto.ilp300_700.call.CallManager.CALLSTATUS;
import kr.co.evnoto.ilp300_700.call.CallManager.CALLTYPE;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.DataClasses;
import kr.co.evnoto.ilp300_700.global.Global;

/** The guard call through MainActivity, with the complex server and the guard station stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GuardCallTest {
	static final int STAR = 29, SHARP = 30, CALL = 32, HOME = 33, GUARD = 34, BACK = 35;
	/**
	 * These are the exact status lines the phone shows while calling the guard and while talking;
	 * tests wait for them in phone.texts().
	 */
	static final String CALLING = "경비실을 호출중입니다.", TALKING = "경비실과 통화중입니다.";
	ComplexServer server;
	GuardStation guard;
	LobbyPhoneDriver phone;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS choose a free port, read back with getPort. The server is loaded from
		// the residents file.
		server = new ComplexServer(0, new File("stubs/complexserver/residents.txt")).start();
		Configure.ConfigValue.nComplexServerPort = server.getPort();
		guard = new GuardStation(0);
		Configure.ConfigValue.nSIPServerPort = guard.getPort();
		phone = new LobbyPhoneDriver();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		guard.close();
		// Resets the static state that the forward and inactive-SIP tests change, so the next test
		// calls guard 1 again.
		DataClasses.RemoteIDInfo.InitVariables();
		Configure.ConfigValue.strGuard_ID = "1";
	}

	CALLSTATUS status() {
		// Reads the guard leg's status from the controller shared by the whole app.
		return MainActivity.mCallController.mCallInfo.getGUARD();
	}

	boolean shows(String text) {
		return phone.waitFor(() -> phone.texts().contains(text));
	}

	boolean idle() {
		// Idle needs both the idle screen 101000 and an IDLE guard call status.
		return phone.waitFor(() -> phone.screen() == 101000 && status() == CALLSTATUS.IDLE);
	}

	void ringing() {
		phone.press(GUARD);
		assertTrue(shows(CALLING));
		assertTrue(guard.isRinging());
	}

	void talk() throws Exception {
		ringing();
		guard.answer();
		assertTrue(shows(TALKING));
	}

	@Test
	public void guardKeyCallsTalksAndGoesIdleWhenTheGuardHangsUp() throws Exception {
		phone.press(GUARD);
		assertEquals(103000, phone.screen());
		assertTrue(shows(CALLING));
		assertTrue(phone.images().contains("cir_white_quarter"));
		assertEquals(List.of("melody"), phone.takeSounds());
		// guard.calls records the ID of each guard called; the configured guard ID is 1 here.
		assertEquals(List.of("1"), guard.calls);
		// The analog camera is powered while calling and off again once idle.
		assertTrue(MainActivity.mIOInterface.getAnalogCameraPower());
		guard.answer();
		assertTrue(shows(TALKING));
		assertFalse(phone.images().contains("cir_white_quarter"));
		phone.pass(1000);
		// After 1 s of talking, the volume control holds the guard table's entry for the
		// configured talk level. At idle it is 0.
		assertEquals(Global.nMoIPVolumeTable_Guard[Configure.ConfigValue.nVolumeLevel_Talk], MainActivity.mIOInterface.getVolumeCtl());
		guard.hangup();
		assertTrue(idle());
		assertTrue(phone.views().isEmpty());
		assertFalse(MainActivity.mIOInterface.getAnalogCameraPower());
		assertEquals(0, MainActivity.mIOInterface.getVolumeCtl());
	}

	@Test
	public void forwardedCallIsPlacedByItselfOnceToTheTarget() throws Exception {
		ringing();
		guard.forward("2@12.100.0.2:5060");
		// Forwarding to guard 2 makes the phone place a second call by itself, staying on the
		// calling screen. RemoteIDInfo.bAutoCall is already false while that call rings.
		assertTrue(phone.waitFor(() -> guard.calls.size() == 2 && guard.isRinging()));
		assertEquals(List.of("1", "2"), guard.calls);
		assertEquals(103000, phone.screen());
		assertFalse(DataClasses.RemoteIDInfo.bAutoCall);
		guard.answer();
		assertTrue(shows(TALKING));
		guard.hangup();
		assertTrue(idle());
		// The auto call is done with: the next guard call goes to the configured guard
		phone.press(GUARD);
		assertTrue(phone.waitFor(() -> guard.calls.size() == 3));
		assertEquals("1", guard.calls.get(2));
	}

	@Test
	public void chatIsShownAndSpokenThenTheHeardReplyGoesThroughTheServer() throws Exception {
		talk();
		guard.chat("누구세요?");
		assertTrue(shows("누구세요?"));
		// The chat text is both shown and spoken with text-to-speech.
		assertEquals("누구세요?", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// The speech ends by itself here; then the app listens
		SpeechRecognizer stt = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// Once the recognizer's intent is set, the test feeds it readiness and a result by hand.
		assertTrue(phone.waitFor(() -> shadowOf(stt).getLastRecognizerIntent() != null));
		shadowOf(stt).triggerOnReadyForSpeech(new Bundle());
		assertTrue(shows("말씀하세요."));
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("택배입니다")));
		shadowOf(stt).triggerOnResults(results);
		assertTrue(shows("택배입니다"));
		// The recognized reply reaches the complex server as one chat_message whose ip is
		// 12.100.0.1.
		assertTrue(phone.waitFor(() -> server.chatMessages.size() == 1));
		assertEquals("12.100.0.1", server.chatMessages.get(0).get("ip"));
		assertEquals("택배입니다", server.chatMessages.get(0).get("message"));
	}

	@Test
	public void talkTestModeVolumeKeysMoveTheLevelBetweenOneAndTen() throws Exception {
		MainActivity.mCallController.bTalkTestModeEnable = true;
		ringing();
		guard.answer();
		// Talk test mode shows the level in the status text, starting at 5 here.
		assertTrue(shows(TALKING + " [음량 5]"));
		phone.pass(1000);
		for (int i = 0; i < 6; i++)
			phone.press(STAR);
		// Six STARs from 5 stop at 10, and twelve SHARPs then stop at 1. The level is clamped at
		// both ends, and the volume control follows the table entry.
		assertTrue(phone.texts().contains(TALKING + " [음량 10]"));
		assertEquals(Global.nMoIPVolumeTable_Guard[10], MainActivity.mIOInterface.getVolumeCtl());
		for (int i = 0; i < 12; i++)
			phone.press(SHARP);
		assertTrue(phone.texts().contains(TALKING + " [음량 1]"));
		assertEquals(Global.nMoIPVolumeTable_Guard[1], MainActivity.mIOInterface.getVolumeCtl());
	}

	@Test
	public void callAudioGoesBothWaysAndTheDevicesCloseAtTheEnd() throws Exception {
		// The microphone gives 320 samples of 1000 a read; what the track plays is kept
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// Each read fills 320 samples from offset with 1000 and reports 320 read, whatever
				// size is asked.
				Arrays.fill(buffer, offset, offset + 320, (short) 1000);
				return 320;
			}
		});
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			// The listener appends the bytes while waitFor reads the size, so both sides use
			// played as the lock.
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		talk();
		assertTrue(phone.waitFor(() -> recorder() != null && recorder().getRecordingState() == AudioRecord.RECORDSTATE_RECORDING));
		// Five native events are posted to the recorder through reflection. Each read yields 320
		// samples, so the guard should get 5 × 320 = 1600.
		for (int i = 0; i < 5; i++)
			ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative", ClassParameter.from(Object.class, new WeakReference<>(recorder())),
					ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
		assertTrue(phone.waitFor(() -> guard.getReceivedAudio().length == 1600));
		// Mu-law doesn't carry 1000 exactly, so the expected sample comes from the same encode and
		// decode round trip.
		short heard = SIPG711.ulaw2linear(SIPG711.linear2ulaw(1000));
		for (short sample : guard.getReceivedAudio())
			assertEquals(heard, sample);
		short[] voice = new short[1600];
		Arrays.fill(voice, (short) -2000);
		guard.sendAudio(voice);
		// 1600 samples sent by the guard play as 3200 bytes of 16-bit PCM. The loop rebuilds each
		// sample low byte first.
		assertTrue(phone.waitFor(() -> played.size() == 3200));
		short spoken = SIPG711.ulaw2linear(SIPG711.linear2ulaw(-2000));
		byte[] pcm = played.toByteArray();
		for (int i = 0; i < pcm.length; i += 2)
			assertEquals(spoken, (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)));
		guard.hangup();
		assertTrue(idle());
		// At idle, SIPSound's static recorder and track are both back to null.
		assertTrue(phone.waitFor(() -> recorder() == null && ReflectionHelpers.getStaticField(SIPSound.class, "track") == null));
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	AudioRecord recorder() {
		return ReflectionHelpers.getStaticField(SIPSound.class, "recorder");
	}

	@Test
	public void eachEndOfACallGoesIdleWithItsPrompt() throws Exception {
		ringing();
		// Busy ends the ringing with busytrylater after the melody, and a reject ends it with
		// trylater.
		guard.busy();
		assertTrue(idle());
		assertEquals(List.of("melody", "busytrylater"), phone.takeSounds());

		ringing();
		guard.reject();
		assertTrue(idle());
		assertEquals(List.of("melody", "trylater"), phone.takeSounds());

		ringing();
		// HOME while ringing sends one CANCEL and plays no extra prompt.
		phone.press(HOME);
		assertTrue(idle());
		assertTrue(phone.waitFor(() -> guard.requests.equals(List.of("CANCEL"))));
		assertEquals(List.of("melody"), phone.takeSounds());

		ringing();
		// Letting the controller's calling time pass, in seconds times 1000, also sends CANCEL,
		// this time with trylater.
		phone.pass(MainActivity.mCallController.mCTT.CALLING * 1000);
		assertTrue(idle());
		assertTrue(phone.waitFor(() -> guard.requests.equals(List.of("CANCEL", "CANCEL"))));
		assertEquals(List.of("melody", "trylater"), phone.takeSounds());

		talk();
		// BACK while talking ends the call with BYE.
		phone.press(BACK);
		assertTrue(idle());
		assertTrue(phone.waitFor(() -> guard.requests.contains("BYE")));

		// A guard whose SIP isn't active isn't called
		Configure.ConfigValue.strGuard_ID = "3";
		phone.takeSounds();
		phone.press(GUARD);
		assertTrue(phone.waitFor(() -> phone.screen() == 101000));
		assertEquals(List.of("trylater"), phone.takeSounds());
		// The five calls above reached the guard station, and guard 3 added none.
		assertEquals(5, guard.calls.size());
	}

	@Test
	public void callKeyIsIgnoredForThreeSecondsAndPlaysInputFailWhileAnotherCallIsUnderWay() throws Exception {
		MainActivity.mCallController.mCallInfo.setCallStatus(CALLTYPE.RESIDENCE, CALLSTATUS.TALKING);
		// With a residence call marked as talking, GUARD still opens 103000 but plays inputfail,
		// and so does CALL.
		phone.press(GUARD);
		assertEquals(103000, phone.screen());
		assertEquals(List.of("inputfail"), phone.takeSounds());
		phone.press(CALL);
		assertEquals(List.of("inputfail"), phone.takeSounds());
		MainActivity.mCallController.mCallInfo.setCallStatus(CALLTYPE.RESIDENCE, CALLSTATUS.IDLE);
		// After the other call is idle, CALL is still ignored 2.9 s after the earlier presses and
		// is accepted at 3.0 s.
		phone.pass(2900);
		phone.press(CALL);
		assertEquals(CALLSTATUS.IDLE, status());
		phone.pass(100);
		phone.press(CALL);
		assertEquals(CALLSTATUS.TRYING_CALL, status());
		assertTrue(phone.waitFor(guard::isRinging));
		assertTrue(guard.calls.equals(List.of("1")));
	}

	@Test
	public void chatTextIsDroppedWhenNotTalking() throws Exception {
		ringing();
		guard.chat("누구세요?");
		guard.answer();
		assertTrue(shows(TALKING));
		guard.chat("택배는 경비실에 맡겨 주세요.");
		assertTrue(shows("택배는 경비실에 맡겨 주세요."));
		// The chat sent while only ringing is never spoken: the spoken list holds just the message
		// sent while talking.
		assertEquals(List.of("택배는 경비실에 맡겨 주세요."), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}
}
