package kr.co.evnoto.ilp300_700.ethernet;

/**
 * iMAP: the lobby phone's exchange with the complex server. Each request is one TCP connection to
 * the configured server: one line out, the request's name and its fields separated by tabs (each
 * field "name=value", the value URL-encoded), and one line back with the result.
 */
public class iMAPCommon {

	public enum iMAPResult {
		OK,				// the server agreed
		ResultFail,		// the server refused
		NoResponse		// no answer: refused, timed out or not understood
	}

	public static final String RESULT_OK = "OK";
	public static final String RESULT_FAIL = "FAIL";
}
