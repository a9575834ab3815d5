package kr.co.evnoto.ilp300_700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import complexserver.ComplexServer;
import guardstation.GuardStation;
import kr.co.evnoto.ilp300_700.call.CallManager.CALLSTATUS;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.DataClasses;
import kr.co.evnoto.ilp300_700.global.Global;

@RunWith(RobolectricTestRunner.class)
public class GuardCallTest {
	static final int CALL = 32, HOME = 33, GUARD = 34, BACK = 35;
	ComplexServer server;
	GuardStation guard;
	LobbyPhoneDriver phone;

	@Before
	public void setUp() throws Exception {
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
		DataClasses.RemoteIDInfo.InitVariables();
	}

	CALLSTATUS status() {
		return MainActivity.mCallController.mCallInfo.getGUARD();
	}

	boolean shows(String text) {
		return phone.waitFor(() -> phone.texts().contains(text));
	}

	@Test
	public void guardKeyCallsTalksAndGoesIdleWhenTheGuardHangsUp() throws Exception {
		phone.press(GUARD);
		assertEquals(103000, phone.screen());
		assertTrue(shows("경비실을 호출중입니다."));
		assertTrue(phone.images().contains("cir_white_quarter"));
		assertEquals(List.of("melody"), phone.takeSounds());
		assertEquals(List.of("1"), guard.calls);
		assertTrue(MainActivity.mIOInterface.getAnalogCameraPower());
		guard.answer();
		assertTrue(shows("경비실과 통화중입니다."));
		assertFalse(phone.images().contains("cir_white_quarter"));
		phone.pass(1000);
		assertEquals(Global.nMoIPVolumeTable_Guard[5], MainActivity.mIOInterface.getVolumeCtl());
		guard.hangup();
		assertTrue(phone.waitFor(() -> phone.screen() == 101000));
		assertTrue(phone.views().isEmpty());
		assertEquals(CALLSTATUS.IDLE, status());
		assertFalse(MainActivity.mIOInterface.getAnalogCameraPower());
		assertEquals(0, MainActivity.mIOInterface.getVolumeCtl());
	}
}
