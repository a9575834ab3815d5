/*
 * Builds a one-line, tab-separated request and sends it over TCP to the configured complex server
 * on a new worker thread. exchange maps the one-line answer to a result, which the worker posts to
 * the main looper. There deliver hands it to the result ctrl once both the result and the ctrl are
 * present. deliver is called only from setResultCtrl and from the posted runnable, both on the
 * main thread.
 */
package kr.co.evnoto.ilp300_700.imap;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;

import kr.co.evnoto.ilp300_700.ethernet.iMAPCommon;
import kr.co.evnoto.ilp300_700.global.Configure;

/**
 * One iMAP request to the complex server (see iMAPCommon). The exchange runs on its own thread;
 * the result reaches the result ctrl on the main thread, also when it came before setResultCtrl.
 */
public class iMAPRequest {
	static final String TAG = "iMAPRequest";
	static final int TIMEOUT_MS = 3000;
	static final Handler mMainHandler = new Handler(Looper.getMainLooper());

	iMAPCommon.iMAPResult mResult;
	iMAPResultCtrl mResultCtrl;

	/** Starts the request; fields are name, value pairs. True once it is under way. */
	public boolean send(final String strRequest, String... astrFields) {
		try {
			StringBuilder line = new StringBuilder(strRequest);
			for (int i = 0; i + 1 < astrFields.length; i += 2)
				line.append('\t').append(astrFields[i]).append('=').append(URLEncoder.encode(astrFields[i + 1], "UTF-8"));
			final String strLine = line.append('\n').toString();
			new Thread(new Runnable() {
				@Override
				public void run() {
					final iMAPCommon.iMAPResult eResult = exchange(strLine);
					Log.i(TAG, "[" + strRequest + "] " + eResult);
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							// mResult is written only on the main thread, so it never races with
							// setResultCtrl.
							mResult = eResult;
							deliver();
						}
					});
				}
			}, "iMAP-" + strRequest).start();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "[Exception] send(...) : " + e);
			return false;
		}
	}

	iMAPCommon.iMAPResult exchange(String strLine) {
		try (Socket socket = new Socket()) {
			// Both connecting and each read wait at most 3000 ms. A slow server ends as NoResponse
			// rather than holding the thread.
			socket.connect(new InetSocketAddress(Configure.ConfigValue.strComplexServerIP, Configure.ConfigValue.nComplexServerPort), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			OutputStream out = socket.getOutputStream();
			out.write(strLine.getBytes("UTF-8"));
			out.flush();
			String strAnswer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			if (iMAPCommon.RESULT_OK.equals(strAnswer))
				return iMAPCommon.iMAPResult.OK;
			if (iMAPCommon.RESULT_FAIL.equals(strAnswer))
				return iMAPCommon.iMAPResult.ResultFail;
		} catch (Exception e) {
			Log.e(TAG, "[Exception] exchange(...) : " + e);
		}
		// Any other answer lands here, including end of stream (null), a timeout or an exception.
		return iMAPCommon.iMAPResult.NoResponse;
	}

	/** Call on the main thread. */
	public void setResultCtrl(iMAPResultCtrl ctrl) {
		mResultCtrl = ctrl;
		deliver();
	}

	void deliver() {
		if (mResult != null && mResultCtrl != null) {
			iMAPResultCtrl ctrl = mResultCtrl;
			// The ctrl is cleared before it is called, so each ctrl that is set gets the result at
			// most once.
			mResultCtrl = null;
			ctrl.onResult(mResult);
		}
	}
}
