package kr.co.evnoto.ilp300_700.imap;

import android.content.Context;

/** Asks the complex server whether the SIP of the device at strTargetIP is active. */
public class Request_check_sip_activation extends iMAPRequest {

	public Request_check_sip_activation(Context context) {
	}

	public boolean send_check_sip_activation_request(String strTargetIP) {
		return send("check_sip_activation", "ip", strTargetIP);
	}
}
