package kr.co.evnoto.ilp300_700.imap;

import android.content.Context;

/** Asks the complex server whether a residence's lobby password is right. */
public class Request_check_lobby_passwd extends iMAPRequest {

	public Request_check_lobby_passwd(Context context) {
	}

	public boolean send_check_lobby_passwd_request(String strDong, String strHo, String strPW, boolean bRentRoom) {
		return send("check_lobby_passwd", "dong", strDong, "ho", strHo, "passwd", strPW, "rent", bRentRoom ? "1" : "0");
	}
}
