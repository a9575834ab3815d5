package kr.co.evnoto.ilp300_700;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric, presses the keys of the system property "keys"
 * (Android key codes; "wait:N" lets N seconds of simulated time pass) and prints after each step
 * what the screen shows. Surefire runs it only when asked: -Dtest=LobbyPhoneStart.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyPhoneStart {

	@Test
	public void start() {
		LobbyPhoneDriver phone = new LobbyPhoneDriver();
		phone.pass(0);
		System.out.println("start        -> " + phone.describe());
		for (String step : System.getProperty("keys", "").trim().split("[\\s,]+")) {
			if (step.isEmpty())
				continue;
			if (step.startsWith("wait:"))
				phone.pass(Long.parseLong(step.substring(5)) * 1000);
			else
				phone.press(Integer.parseInt(step));
			System.out.println(String.format("%-12s -> %s", step, phone.describe()));
		}
	}
}
