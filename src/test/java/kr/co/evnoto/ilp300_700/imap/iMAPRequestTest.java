/*
 * Checks that a lobby password result arriving before any result callback is set is kept and
 * handed to the callback once setResultCtrl is called.
 */
package kr.co.evnoto.ilp300_700.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import complexserver.ComplexServer;
import kr.co.evnoto.ilp300_700.ethernet.iMAPCommon.iMAPResult;
import kr.co.evnoto.ilp300_700.global.Configure;

@RunWith(RobolectricTestRunner.class)
public class iMAPRequestTest {

	@Test
	public void resultArrivingBeforeSetResultCtrlStillReachesIt() throws Exception {
		ComplexServer server = new ComplexServer(0, new File("stubs/complexserver/residents.txt")).start();
		Configure.ConfigValue.nComplexServerPort = server.getPort();
		Request_check_lobby_passwd request = new Request_check_lobby_passwd(null);
		assertTrue(request.send_check_lobby_passwd_request("101", "1001", "5821", false));
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s, idling the main looper so work posted there runs, until the request
		// holds a result.
		while (request.mResult == null && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<iMAPResult> results = new ArrayList<>();
		request.setResultCtrl(results::add);
		// Exactly one OK, so the stored result is delivered once, at registration.
		assertEquals(List.of(iMAPResult.OK), results);
		server.close();
	}
}
