/*
 * Pushes one byte array to a TCP peer on a thread of its own. run connects to the given address
 * and port, writes the whole array, flushes and closes.
 */
package kr.co.evnoto.ilp300_700.ifconverter;

import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;

import kr.co.evnoto.ilp300_700.global.Global;

/**
 * Sends bytes of the smart auto door's RS-485 line to the monitoring PC: connects, writes, closes.
 */
public class IFConvertClient extends Thread {
	static final String TAG = "IFConvertClient";

	byte[] hData;
	String strServerIPAdd;
	int nServerPort;

	public IFConvertClient(byte[] hData, String strServerIPAdd, int nServerPort) {
		this.hData = hData;
		this.strServerIPAdd = strServerIPAdd;
		this.nServerPort = nServerPort;
	}

	@Override
	public void run() {
		// try-with-resources closes the socket after the write, also when connecting or writing
		// throws. Any failure is only logged, so the caller learns nothing of it.
		try (Socket sock = new Socket(strServerIPAdd, nServerPort)) {
			OutputStream os = sock.getOutputStream();
			os.write(hData);
			os.flush();
			Log.i(TAG, "[run] to " + strServerIPAdd + ":" + nServerPort + " : " + Global.printHexs(hData));
		} catch (Exception e) {
			Log.e(TAG, "[Exception] run() " + strServerIPAdd + ":" + nServerPort + " : " + e);
		}
	}
}
