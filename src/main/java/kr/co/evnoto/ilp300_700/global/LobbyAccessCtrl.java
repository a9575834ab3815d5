/*
 * Sends one lobby access event to the complex server as a lobby_access_log request. The four
 * integer details go as decimal text, and the request's boolean and its result are both dropped.
 */
package kr.co.evnoto.ilp300_700.global;

import kr.co.evnoto.ilp300_700.imap.iMAPRequest;

/** Reports each access at the lobby to the complex server. */
public class LobbyAccessCtrl {

	public static void sendLobbyAccessLog(String strResult, String strType, String strIP, String strInfo, int nInfo1, int nInfo2, int nInfo3, int nInfo4, String strPW) {
		new iMAPRequest().send("lobby_access_log", "result", strResult, "type", strType, "ip", strIP, "info", strInfo,
				"info1", String.valueOf(nInfo1), "info2", String.valueOf(nInfo2), "info3", String.valueOf(nInfo3), "info4", String.valueOf(nInfo4), "passwd", strPW);
	}
}
