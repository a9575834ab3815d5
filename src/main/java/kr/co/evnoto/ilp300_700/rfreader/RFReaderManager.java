package kr.co.evnoto.ilp300_700.rfreader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.Declare;
import kr.co.evnoto.ilp300_700.global.Global;
import kr.co.evnoto.ilp300_700.serialport.HDCIPARKReaderSerial;
import kr.co.evnoto.ilp300_700.serialport.HDCStandardReaderSerial;

/**
 * Starts the card reader that Configure selects and hands each frame it reads on to the app as a
 * private broadcast (Declare.PrivateBR.RFCARD_DETECTED, the frame's bytes in RFCARD_DATA), so the
 * current screen gets it in onBrReceive.
 */
public class RFReaderManager {
	static final String TAG = "RFReaderManager";
	static boolean bLOG = true;

	private static void LOG(String strData) {
		if (bLOG) Log.v(TAG, strData);
	}

	// msg.what of the frames each reader posts
	public static final int READER_HDC_IPARK = 1100;
	public static final int READER_HDC_STANDARD = 1200;

	static Context mContext;
	HDCIPARKReaderSerial mHDCIPARKReaderSerial;
	HDCStandardReaderSerial mHDCStandardReaderSerial;

	public RFReaderManager(Context context) {
		mContext = context;
	}

	/** Opens the selected reader's port and starts its receiver; false if none is selected or it fails. */
	public boolean startRFReaderManager() {
		try {
			LOG("[startRFReaderManager] eCardReader [" + Configure.ConfigValue.eCardReader + "]");
			switch (Configure.ConfigValue.eCardReader) {
			case HDC_IPARK:
				mHDCIPARKReaderSerial = new HDCIPARKReaderSerial(mContext);
				return mHDCIPARKReaderSerial.startSerialPort();
			case HDC_STANDARD:
				mHDCStandardReaderSerial = new HDCStandardReaderSerial(mContext);
				return mHDCStandardReaderSerial.startSerialPort();
			default:
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "[Exception] startRFReaderManager() : " + e);
			e.printStackTrace();
			return false;
		}
	}

	/** The readers' frames, on the main thread: what is the reader, obj the frame's bytes. */
	public static Handler RFReaderManagerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case READER_HDC_IPARK:
			case READER_HDC_STANDARD:
				sendRFCardBR((byte[]) msg.obj);
				break;
			}
		}
	};

	static void sendRFCardBR(byte[] hData) {
		try {
			LOG("[sendRFCardBR] hData = " + Global.printHexs(hData));
			Intent intent = new Intent(Declare.PrivateBR.RFCARD_DETECTED);
			intent.setPackage(mContext.getPackageName());
			intent.putExtra(Declare.PrivateBR.RFCARD_DATA, hData);
			mContext.getApplicationContext().sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] sendRFCardBR(byte[] hData) : " + e);
			e.printStackTrace();
		}
	}
}
