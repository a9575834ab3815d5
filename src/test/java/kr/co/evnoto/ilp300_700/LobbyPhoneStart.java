package kr.co.evnoto.ilp300_700;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import complexserver.ComplexServer;
import guardstation.GuardStation;
import kr.co.evnoto.ilp300_700.global.Configure;

/**
 * The start: runs MainActivity under Robolectric, presses the keys of the system property "keys"
 * (Android key codes; "wait:N" lets N seconds of simulated time pass, "run:N" N seconds of real time
 * for the devices) and prints after each step what the screen shows and the broadcasts it got.
 * The complex server stand-in serves it on loopback with stubs/complexserver/residents.txt and
 * prints each request it answers. Surefire runs it only when asked: -Dtest=LobbyPhoneStart.
 *
 * The guard station stand-in is the SIP server on loopback; the system property "guard" gives
 * its script for each call that comes in, ";" between them (see GuardStation). Once it has been
 * called, the start goes on after the keys while the call lasts, simulated time passing as real
 * time does, and prints each change.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyPhoneStart {

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void start() throws Exception {
		// -Dconfigure.<field>=<value> sets a field of Configure.ConfigValue before the app starts
		for (String name : System.getProperties().stringPropertyNames()) {
			if (!name.startsWith("configure."))
				continue;
			Field field = Configure.ConfigValue.class.getField(name.substring(10));
			String value = System.getProperty(name);
			field.set(null, field.getType() == int.class ? Integer.valueOf(value)
					: field.getType().isEnum() ? Enum.valueOf((Class) field.getType(), value) : value);
		}
		ComplexServer server = new ComplexServer(0, new File("stubs/complexserver/residents.txt")).start();
		Configure.ConfigValue.nComplexServerPort = server.getPort();
		GuardStation guard = new GuardStation(0);
		for (String script : System.getProperty("guard", "").split(";"))
			if (!script.isEmpty())
				guard.tell(script);
		Configure.ConfigValue.nSIPServerPort = guard.getPort();
		LobbyPhoneDriver phone = new LobbyPhoneDriver();
		phone.pass(0);
		System.out.println("start        -> " + phone.describe());
		for (String step : System.getProperty("keys", "").trim().split("[\\s,]+")) {
			if (step.isEmpty())
				continue;
			if (step.startsWith("wait:"))
				phone.pass(Long.parseLong(step.substring(5)) * 1000);
			else if (step.startsWith("run:"))
				LobbyPhoneDriver.runUntil(() -> false, Long.parseLong(step.substring(4)) * 1000);
			else
				phone.press(Integer.parseInt(step));
			// Lets the answers of the complex server come in
			LobbyPhoneDriver.runUntil(() -> false, 300);
			System.out.println(String.format("%-12s -> %s", step, phone.describe()));
		}
		String last = "";
		long end = System.currentTimeMillis() + 60000;
		while (!guard.calls.isEmpty() && !(guard.isIdle() && phone.screen() == 101000) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			phone.pass(50);
			String now = phone.describe();
			if (!now.equals(last))
				System.out.println(String.format("%-12s -> %s", "(call)", now));
			last = now;
		}
		guard.close();
		server.close();
	}
}
