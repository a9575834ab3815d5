package kr.co.evnoto.ilp300_700;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import complexserver.ComplexServer;
import kr.co.evnoto.ilp300_700.global.Configure;

/**
 * The start: runs MainActivity under Robolectric, presses the keys of the system property "keys"
 * (Android key codes; "wait:N" lets N seconds of simulated time pass) and prints after each step
 * what the screen shows. The complex server stand-in serves it on loopback with
 * stubs/complexserver/residents.txt and prints each request it answers. Surefire runs it only
 * when asked: -Dtest=LobbyPhoneStart.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyPhoneStart {

	@Test
	public void start() throws Exception {
		ComplexServer server = new ComplexServer(0, new File("stubs/complexserver/residents.txt")).start();
		Configure.ConfigValue.nComplexServerPort = server.getPort();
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
			// Lets the answers of the complex server come in
			long end = System.currentTimeMillis() + 300;
			phone.waitFor(() -> System.currentTimeMillis() > end);
			System.out.println(String.format("%-12s -> %s", step, phone.describe()));
		}
		server.close();
	}
}
