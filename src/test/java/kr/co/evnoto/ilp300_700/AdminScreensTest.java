/*
 * Drives the lobby phone's admin screens through LobbyPhoneDriver key presses under Robolectric.
 * It checks the resulting screen ID, views, images, texts, sounds and MainActivity log lines.
 * setUp fixes the admin password and builds a fresh driver. enterAdminMenu types that password
 * after STAR to reach menu 108000. The tests then walk the settings menu (109000) and the test
 * menu (111000), covering paging, two-digit picks and timeouts.
 */
package kr.co.evnoto.ilp300_700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.Global;

@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {
	/**
	 * These are Android's key codes for the letters A to G. KEY_A, KEY_B, KEY_E and KEY_G are the
	 * same numbers as STAR, SHARP, HOME and BACK, so what a press means depends on the screen
	 * showing.
	 */
	static final int STAR = 29, SHARP = 30, CONFIRM = 31, HOME = 33, BACK = 35, KEY_A = 29, KEY_B = 30, KEY_E = 33, KEY_G = 35;
	LobbyPhoneDriver phone;

	@Before
	public void setUp() {
		// The tests type 4, 3, 2, 1 to match this password.
		Configure.ConfigValue.strAdminSetPW = "4321";
		phone = new LobbyPhoneDriver();
	}

	static int digit(int n) {
		// The result follows Android's KEYCODE_0 (7) to KEYCODE_9 in order; for example, digit(4)
		// is 11.
		return 7 + n;
	}

	void enterAdminMenu() {
		phone.press(STAR, digit(4), digit(3), digit(2), digit(1), CONFIRM);
		assertEquals(108000, phone.screen());
		// Drains the confirm sound so that a test's own takeSounds calls see only what it causes
		// itself.
		phone.takeSounds();
	}

	/**
	 * A screen that can't be opened shows up only as such a log line, so the tests look for it
	 * here.
	 */
	boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	@Test
	public void rightAdminPasswordOpensTheAdminMenu() {
		// The app starts idle on 101000 with no views registered.
		assertEquals(101000, phone.screen());
		assertTrue(phone.views().isEmpty());
		phone.press(STAR);
		assertEquals(107000, phone.screen());
		// Each digit typed later turns one blank box into box_pw.
		assertEquals(Arrays.asList("bg_black", "box_blank", "box_blank", "box_blank", "box_blank"), phone.images());
		phone.press(digit(4), digit(3), digit(2), digit(1));
		assertEquals(4, phone.images().stream().filter("box_pw"::equals).count());
		phone.press(CONFIRM);
		assertEquals(Arrays.asList("resultok"), phone.takeSounds());
		assertEquals(108000, phone.screen());
		assertEquals(Arrays.asList("관리자 메뉴", "1] 설정기능", "2] 조회기능", "3] 시험기능"), phone.texts());
	}

	@Test
	public void masksFollowTheDigitCount() {
		phone.press(STAR);
		for (int n = 1; n <= 4; n++) {
			phone.press(digit(n));
			assertEquals(n, phone.images().stream().filter("box_pw"::equals).count());
		}
		// HOME returns to idle and empties Global.strInputPW, so no partial password is left over.
		phone.press(HOME);
		assertEquals(101000, phone.screen());
		assertTrue(phone.views().isEmpty());
		assertEquals("", Global.strInputPW);
	}

	@Test
	public void wrongAdminPasswordGoesIdleAndLeavesNoDigits() {
		// 1234 does not match 4321, so the phone plays retryinput and goes idle.
		phone.press(STAR, digit(1), digit(2), digit(3), digit(4), CONFIRM);
		assertEquals(Arrays.asList("retryinput"), phone.takeSounds());
		assertEquals(101000, phone.screen());
		assertEquals("", Global.strInputPW);
		phone.press(STAR, digit(4), digit(3));
		assertEquals(2, phone.images().stream().filter("box_pw"::equals).count());
		// The new attempt started again from zero masks, and BACK leaves it just as HOME does.
		phone.press(BACK);
		assertEquals(101000, phone.screen());
	}

	@Test
	public void adminMenuOpensItsScreensAndKeepsItselfForOneNotHere() {
		enterAdminMenu();
		// Item 2 asks for screen 110000, which doesn't exist. The menu stays, and only the log
		// records the request.
		phone.press(digit(2));
		assertEquals(108000, phone.screen());
		assertTrue(logged("screen [110000] is not in this program"));
		phone.press(digit(1));
		assertEquals(109000, phone.screen());
		phone.press(HOME);
		assertEquals(108000, phone.screen());
		phone.press(digit(3));
		assertEquals(111000, phone.screen());
		phone.press(KEY_G);
		// Two presses of key 35 from the test menu end on idle 101000.
		phone.press(BACK);
		assertEquals(101000, phone.screen());
	}

	/**
	 * Returns texts 2 to 5, the four item lines a menu page shows in these tests. It throws if
	 * fewer than six texts are shown.
	 */
	List<String> lines() {
		List<String> texts = phone.texts();
		return texts.subList(2, 6);
	}

	@Test
	public void settingsMenuPagesWrapBothWaysAndPicksByNumber() {
		enterAdminMenu();
		phone.press(digit(1));
		assertEquals(Arrays.asList("1] 로비폰 기본정보 설정", "2] 경비실기 ID 설정", "3] 라인정보 설정", "4] 메인/서브 설정"), lines());
		// Pages hold four items. STAR on page 1 wraps to the last page (37, 38 and two blanks),
		// SHARP wraps forward to page 1, and two more SHARPs reach page 3, which starts at 9.
		phone.press(STAR);
		assertEquals(Arrays.asList("37] 스마트키 환경설정", "38] 타사 원패스 연동", "", ""), lines());
		phone.press(SHARP);
		assertEquals("1] 로비폰 기본정보 설정", lines().get(0));
		phone.press(SHARP, SHARP);
		assertEquals("9] 세대 호출범위 설정", lines().get(0));
		// Typing 1 then 1 picks item 11, which asks for screen 124000.
		phone.press(digit(1), digit(1));
		assertTrue(logged("screen [124000]"));
		// The page stays where it was left when the menu comes back
		phone.press(BACK);
		assertEquals(108000, phone.screen());
		phone.press(digit(1));
		assertEquals("1] 로비폰 기본정보 설정", lines().get(0));
	}

	@Test
	public void settingsMenuLastItemsAskForTheirScreens() {
		enterAdminMenu();
		// Two STARs from page 1 wrap back to page 10 and then to page 9, which starts at 33.
		phone.press(digit(1), STAR, STAR);
		assertEquals("33] 지문인식 연동 설정", lines().get(0));
		phone.press(digit(3), digit(4));
		assertTrue(logged("screen [152000] is not in this program"));
		// Waiting 2 s closes the two-digit window, so SHARP and 3, 8 start a fresh pick of item
		// 38.
		phone.pass(2000);
		phone.press(SHARP, digit(3), digit(8));
		assertTrue(logged("screen [156000] is not in this program"));
	}

	@Test
	public void settingsMenuTwoDigitWindowExpiresAfterTwoSeconds() {
		enterAdminMenu();
		phone.press(digit(1), SHARP, SHARP);
		phone.press(digit(1));
		// 2.1 s lies past the window, so the 0 typed next doesn't join the 1 and screen 123000
		// isn't asked for. With 1.5 s between them, 1 and 0 make item 10.
		phone.pass(2100);
		phone.press(digit(0));
		assertTrue(!logged("screen [123000]"));
		phone.press(digit(1));
		phone.pass(1500);
		phone.press(digit(0));
		assertTrue(logged("screen [123000]"));
	}

	@Test
	public void testMenuPagesAndPicks() {
		enterAdminMenu();
		phone.press(digit(3));
		assertEquals(Arrays.asList("1] 문열림", "2] 내부/외부 센서", "3] 카메라", "4] 네트워크"), lines());
		// Page 1 holds items 1 to 4, and pressing 5 there asks for no screen 306000.
		phone.press(digit(5));
		assertTrue(!logged("screen [306000]"));
		phone.press(KEY_A);
		assertEquals(Arrays.asList("5] 카드리더", "6] 통화시험모드", "7] Google Launcher", "8] RS-485 통신 시험"), lines());
		phone.press(KEY_B);
		assertEquals("1] 문열림", lines().get(0));
		// There are two pages, so KEY_B on page 1 wraps to page 2, where 8 asks for screen 310000.
		phone.press(KEY_B, digit(8));
		assertTrue(logged("screen [310000]"));
		phone.press(KEY_E);
		assertEquals(108000, phone.screen());
	}

	@Test
	public void rebootShowsItsBackgroundThenRebootsTheSystem() {
		// Screen 100000 is asked for not-now through the activity, and pass(0) runs the queued
		// change.
		phone.activity.setChangeScreen(100000, false);
		phone.pass(0);
		assertEquals(100000, phone.screen());
		assertEquals(Arrays.asList("reboot_back"), phone.images());
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		assertTrue(shadowOf(power).getRebootReasons().isEmpty());
		// No reboot is asked for at first; 3.1 s later exactly one reboot reason is recorded.
		phone.pass(3100);
		assertEquals(1, shadowOf(power).getRebootReasons().size());
	}

	@Test
	public void screensLeftAloneChangeAtTheirTimeoutAndTakeTheirViews() {
		phone.press(STAR, digit(1));
		// A digit typed at 29 s doesn't put the timeout off: 1.5 s later, past 30 s, the phone is
		// idle with no views.
		phone.pass(29000);
		assertEquals(107000, phone.screen());
		phone.press(digit(2));
		phone.pass(1500);
		assertEquals(101000, phone.screen());
		assertTrue(phone.views().isEmpty());
		enterAdminMenu();
		phone.press(digit(1));
		// The settings menu stays for 59 s and goes straight to idle 101000 by 60.5 s, not back to
		// the admin menu.
		phone.pass(59000);
		assertEquals(109000, phone.screen());
		phone.pass(1500);
		assertEquals(101000, phone.screen());
		assertTrue(phone.views().isEmpty());
	}
}
