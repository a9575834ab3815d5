package kr.co.evnoto.ilp300_700.imap;

import kr.co.evnoto.ilp300_700.ethernet.iMAPCommon;

/** Takes the result of an iMAP request, on the main thread. */
public interface iMAPResultCtrl {
	void onResult(iMAPCommon.iMAPResult eResult);
}
