/*
 * Tests resident-password door entry against a loopback complex server. Each test presses keys
 * through LobbyPhoneDriver and then checks the screen id, the sounds, the door relay and what the
 * server logged. setUp starts the server on a free port and writes that port into Configure before
 * the driver builds MainActivity. That way the app's first request already goes to this server.
 * tearDown stops the server and puts back the Configure values that some tests change.
 */
package kr.co.evnoto.ilp300_700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import complexserver.ComplexServer;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.Configure.SetValue;
import kr.co.evnoto.ilp300_700.global.DataClasses;
import kr.co.evnoto.ilp300_700.global.Global;

@RunWith(RobolectricTestRunner.class)
public class ResidencePasswordTest {
	/**
	 * These are the key codes the tests use as *, # and home. Digits are pressed through type
	 * instead.
	 */
	static final int STAR = 29, SHARP = 30, HOME = 33;
	ComplexServer server;
	LobbyPhoneDriver phone;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port; getPort reads it back so the app's setting
		// matches.
		server = new ComplexServer(0, new File("stubs/complexserver/residents.txt")).start();
		Configure.ConfigValue.nComplexServerPort = server.getPort();
		phone = new LobbyPhoneDriver();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		Configure.ConfigValue.eCallLevel = SetValue.Level_Entire;
		Configure.ConfigValue.eHouseDivision = SetValue.FALSE;
		Configure.ConfigValue.eParcelLink = SetValue.FALSE;
	}

	/**
	 * Maps each digit to the Android key codes 7 to 16, so '5' is pressed as 7 + 5 = 12.
	 */
	void type(String digits) {
		for (char c : digits.toCharArray())
			phone.press(7 + c - '0');
	}

	/**
	 * # opens entry and * confirms first the dong, then the ho. This leaves the screen waiting for
	 * the password.
	 */
	void enter(String dong, String ho) {
		phone.press(SHARP);
		type(dong);
		phone.press(STAR);
		type(ho);
		phone.press(STAR);
	}

	/**
	 * The server answers on its own thread, so the log can appear only after some looper turns.
	 * The wait gives up after 5 s and fails the assertion.
	 */
	Map<String, String> waitForLog() {
		assertTrue(phone.waitFor(() -> !server.accessLogs.isEmpty()));
		return server.accessLogs.get(0);
	}

	@Test
	public void rightPasswordOpensTheDoorLogsAndCallsTheElevator() {
		enter("101", "1001");
		type("5821");
		// Each typed digit shows one box_pw image, so four digits give four.
		assertEquals(4, phone.images().stream().filter("box_pw"::equals).count());
		phone.press(SHARP);
		assertTrue(phone.waitFor(() -> phone.screen() == 101000));
		assertTrue(MainActivity.mIOInterface.getDoorRelay());
		assertEquals(Arrays.asList("resultok"), phone.takeSounds());
		Map<String, String> log = waitForLog();
		assertEquals("pass", log.get("result"));
		assertEquals("10.101.10.1", log.get("ip"));
		assertTrue(phone.waitFor(() -> server.elevatorCalls.size() == 1));
		assertEquals("1001", server.elevatorCalls.get(0).get("ho"));
		// The relay falls again once 5 s of simulated time pass.
		phone.pass(5000);
		assertFalse(MainActivity.mIOInterface.getDoorRelay());
	}

	@Test
	public void wrongPasswordLogsAFailAndGoesIdle() {
		enter("101", "1001");
		type("5822");
		phone.press(SHARP);
		assertTrue(phone.waitFor(() -> phone.screen() == 101000));
		assertFalse(MainActivity.mIOInterface.getDoorRelay());
		assertEquals(Arrays.asList("retryinput"), phone.takeSounds());
		assertEquals("fail", waitForLog().get("result"));
		assertEquals("5822", server.accessLogs.get(0).get("passwd"));
		assertTrue(server.elevatorCalls.isEmpty());
	}

	@Test
	public void unreachableServerPlaysTryLater() throws Exception {
		// The socket is bound and closed at once, which leaves a port with nothing listening, so
		// the app's connection fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			Configure.ConfigValue.nComplexServerPort = closed.getLocalPort();
		}
		enter("101", "1001");
		type("5821");
		phone.press(SHARP);
		assertTrue(phone.waitFor(() -> phone.screen() == 101000));
		assertEquals(Arrays.asList("trylater"), phone.takeSounds());
		assertFalse(MainActivity.mIOInterface.getDoorRelay());
	}

	@Test
	public void localRefusalsKeepTheEntryOpenWithThePasswordCleared() {
		enter("101", "902");
		// Each of these three passwords keeps screen 105000 with the password cleared, but the
		// server still gets a fail log for each.
		for (String refused : new String[] {"582", "0902", "1234"}) {
			type(refused);
			phone.press(SHARP);
			assertEquals(105000, phone.screen());
			assertEquals(Collections.singletonList("retryinput"), phone.takeSounds());
			assertEquals("", Global.strInputPW);
		}
		assertTrue(phone.waitFor(() -> server.accessLogs.size() == 3));
		for (Map<String, String> log : server.accessLogs)
			assertEquals("fail", log.get("result"));
		// Entry stays open after the refusals, so the right password still opens the door.
		type("2468");
		phone.press(SHARP);
		assertTrue(phone.waitFor(() -> MainActivity.mIOInterface.getDoorRelay()));
	}

	@Test
	public void dongAndHoKeepFourDigitsAndShortOnesStartOver() {
		phone.press(SHARP);
		// A two-digit dong is refused with retryinput and the dong is cleared.
		type("12");
		phone.press(STAR);
		assertEquals(Arrays.asList("retryinput"), phone.takeSounds());
		assertEquals("", DataClasses.RemoteIDInfo.strDong);
		// Five digits keep only the last four: 91102 shows 1102 and 51001 shows 1001.
		type("91102");
		phone.press(STAR);
		type("51001");
		assertEquals(Arrays.asList("1102", "1001"), phone.texts().subList(0, 2));
		phone.press(STAR);
		type("8642");
		phone.press(SHARP);
		assertTrue(phone.waitFor(() -> phone.screen() == 101000));
		assertEquals("retryinput", phone.takeSounds().get(0));
		phone.press(SHARP);
		type("102");
		phone.press(STAR);
		type("15");
		phone.press(STAR);
		assertEquals(Arrays.asList("retryinput"), phone.takeSounds());
		assertEquals("", DataClasses.RemoteIDInfo.strHo);
		assertEquals("", phone.texts().get(0));
	}

	@Test
	public void rentRoomIsPickedWithSharpAndCheckedAsRent() {
		// With house division and parcel link on, # after the ho picks the rent room 1001-1
		// instead of moving to the password. That room logs its own ip and plays no sound.
		Configure.ConfigValue.eHouseDivision = SetValue.TRUE;
		Configure.ConfigValue.eParcelLink = SetValue.TRUE;
		phone.press(SHARP);
		type("101");
		phone.press(STAR);
		type("1001");
		phone.press(SHARP);
		assertEquals("1001-1", phone.texts().get(1));
		type("7395");
		phone.press(SHARP);
		assertTrue(phone.waitFor(() -> MainActivity.mIOInterface.getDoorRelay()));
		assertEquals("11.101.10.1", waitForLog().get("ip"));
		assertEquals(Collections.emptyList(), phone.takeSounds());
	}

	@Test
	public void lineLevelStartsAtTheHoAndRefusesAHoOffTheLine() {
		// At line level, entry starts with the dong already filled as 101. Ho 902 plays
		// confirmsetting and goes idle once the looper runs, while 1001 is accepted.
		Configure.ConfigValue.eCallLevel = SetValue.Level_Line;
		phone.press(SHARP);
		assertEquals("101", phone.texts().get(0));
		type("902");
		phone.press(STAR);
		type("2468");
		phone.press(SHARP);
		assertEquals(Arrays.asList("confirmsetting"), phone.takeSounds());
		phone.pass(0);
		assertEquals(101000, phone.screen());
		phone.press(SHARP);
		type("1001");
		phone.press(STAR);
		type("5821");
		phone.press(SHARP);
		assertTrue(phone.waitFor(() -> MainActivity.mIOInterface.getDoorRelay()));
	}

	@Test
	public void homeAndTimeoutGoIdle() {
		enter("101", "1001");
		// Home goes idle at once, clearing the views and the dong.
		phone.press(HOME);
		assertEquals(101000, phone.screen());
		assertTrue(phone.views().isEmpty());
		assertEquals("", DataClasses.RemoteIDInfo.strDong);
		phone.press(SHARP);
		// Thirty seconds with no key also bring back idle screen 101000.
		phone.pass(30000);
		assertEquals(101000, phone.screen());
		assertTrue(phone.views().isEmpty());
	}
}
