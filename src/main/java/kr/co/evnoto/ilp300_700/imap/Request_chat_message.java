package kr.co.evnoto.ilp300_700.imap;

import android.content.Context;

/** Sends the visitor's chat reply to the device at strTargetIP through the complex server. */
public class Request_chat_message extends iMAPRequest {

	public Request_chat_message(Context context) {
	}

	public boolean send_chat_message_request(String strTargetIP, String strMessage) {
		return send("chat_message", "ip", strTargetIP, "message", strMessage);
	}
}
