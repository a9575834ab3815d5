/*
 * Builds, sends and receives fixed-length framed packets for an RF card reader on a serial port,
 * here /dev/ttyS2 at 115200 baud. startSerialPort must run first: it opens the port, stores its
 * streams (the output stream in a static field shared with the static send helpers) and starts a
 * SerialDataReceiver thread. Outgoing requests are 28-byte frames: STX 0x02, two header bytes, a
 * type byte, the payload, a checksum from makeChecksum and ETX 0x03. The receiver thread rebuilds
 * incoming frames byte by byte, checks their checksum and posts each complete frame as a copied
 * byte array to the RFReaderManager handler.
 */
package kr.co.evnoto.ilp300_700.serialport;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

import kr.co.evnoto.ilp300_700.global.Global;
import kr.co.evnoto.ilp300_700.rfreader.RFReaderManager;

public class HDCStandardReaderSerial 
{
	//// Log
	static final String TAG = "HDCStandardReaderSerial";
	/**
	 * These switch the three log helpers below on or off. Errors go through Log.e directly and are
	 * logged whatever these hold.
	 */
	static boolean bLOG = true;
	static boolean bLOG_DEBUG = false;
	static boolean bLOG_INFO = true;
	
	////// Handler Msg
	public final int HANDLE_MSG_DONE					= 100;
	public final int HANDLE_MSG_ING						= 200;

	public final int HANDLE_MSG_ERROR_TIMEOUT			= 800;
	public final int HANDLE_MSG_ERROR_TIMEOUT_READ		= 801;
	public final int HANDLE_MSG_ERROR					= 900;
	public final int HANDLE_MSG_ERROR_READ				= 901;
	public final int HANDLE_MSG_ERROR_MESSAGE			= 902;

	public final int HANDLE_MSG_NONE					= 1000;
		
	////// FIELD ///////////////////
	static Context mContext ;
	
	// Serial Port
	private final String SERIALPORTINFO = "COM2_ttyS2_Baudrate_115200";
	/**
	 * Length of the collection window opened when bytes first become available. A frame must
	 * finish within it, or its partial bytes are dropped.
	 */
	int SERIAL_RECEIVE_TIMEOUT = 50;	// msec
	/**
	 * The receiver rewrites this at each TYPE byte: 56 when the type is 0x9C, otherwise 28. It
	 * decides where the checksum and ETX are expected.
	 */
	int SERIAL_PACKET_EXPECTED_LENGTH = 28;
	int SERIAL_PACKET_BASIC_LENGTH = 28;
	int SERIAL_PACKET_NFC_LENGTH = 56;
	int SERIAL_PACKET_MAX_LENGTH = SERIAL_PACKET_NFC_LENGTH * 2;

	boolean bSTART_DATA = false;
	int nHandlerResult = HANDLE_MSG_NONE;
	/**
	 * Frame assembly buffer shared by every received frame. At 112 bytes it is twice the longest
	 * frame, and sendHandlerMSG copies out of it before it is reused.
	 */
	byte[] hRcvData = new byte[SERIAL_PACKET_MAX_LENGTH];
	
	private SerialPort mSerialPort = null;
	
	private SerialDataReceiver mSerialDataReceiver;
	
	protected InputStream mInputStream;
	/**
	 * Static so the static send methods can write without an instance. It stays null until
	 * startSerialPort succeeds, and a write before then throws inside the sender's try block and
	 * is only logged.
	 */
	protected static OutputStream mOutputStream;


	////// METHOD //////////////////
	public HDCStandardReaderSerial(Context context)
	{
		super();
		
		// Only stores the context in a static field shared by all instances; nothing is opened
		// until startSerialPort.
		mContext = context;
	}
	
	
	private static void LOG(String strLOG) {
		if(bLOG) {
			Log.v(TAG, strLOG);
		}
	}

	
	private static void LOG_DEBUG(String strLOG) {
		if(bLOG_DEBUG) {
			Log.d(TAG, strLOG);
		}
	}

	
	private static void LOG_INFO(String strLOG) {
		if(bLOG_INFO) {
			Log.i(TAG, strLOG);
		}
	}

	
	/** ------------------------------------------------------------
	 * 기능 : 스마트 키(Smart Key) 접근 응답 전송
	 * @param bOpen : 접근 허가 or 접근 거부 형태
	 * @param hData : 응답에 담을 22바이트 데이터
	 ---------------------------------------------------------------*/
	public static void sendReplySmartKeyAccess(boolean bOpen, byte[] hData) {
		// Frame layout for 22 data bytes: STX at 0, 0x11 and 0x1A at 1 and 2, 0x7A (open) or 0x7F
		// (deny) at 3, data at 4 to 25, checksum at 26 and ETX at 27, 28 bytes in all. A null
		// hData fails in the first log call and ends in the catch block.
		try {
			LOG("[sendReplySmartKeyAccess] bOpen = " + bOpen + ", hData.length = " + hData.length);
			if(hData.length != 22) {
				Log.e(TAG, "[sendReplySmartKeyAccess] hData.length is out of range!!");
				return;
			}
			
			// Six bytes of framing around the 22-byte payload give the 28-byte basic frame length.
			byte[] hMsg = new byte[hData.length + 6];
			
			hMsg[0] = 0x02;
			hMsg[1] = 0x11;
			hMsg[2] = 0x1A;
			
			if(bOpen) {
				hMsg[3] = 0x7A;
			}
			else {
				hMsg[3] = 0x7F;
			}
			
			for(int i = 0; i < hData.length; i++) {
				hMsg[i + 4] = hData[i];
			}
			
			// makeChecksum reads indices 1 to 25 only, so the two trailing slots do not affect the
			// result.
			hMsg[hMsg.length - 2] = makeChecksum(hMsg);
			hMsg[hMsg.length - 1] = 0x03;
			
			mOutputStream.write(hMsg);
			mOutputStream.flush();		
			
			LOG_INFO("[sendReplySmartKeyAccess] hMsg = " + Global.printHexs(hMsg));
		} catch (Exception e) {
			Log.e(TAG, "[Exception] sendReplySmartKeyAccess(bOpen, hData)");
			e.printStackTrace();
		}
	}
	
	
	/** ------------------------------------------------------------
	 * 기능 : 설정된 메세지를 전송
	 ---------------------------------------------------------------*/
	public static boolean sendPacketMsg(byte[] hData) {
		// Writes the bytes exactly as given, adding no framing or checksum, so the caller builds
		// the whole frame. Returns false on any exception, including a null stream before
		// startSerialPort.
		try {
			LOG_INFO("[sendPacketMsg] hData = " + Global.printHexs(hData));
			
			mOutputStream.write(hData);
			mOutputStream.flush();		
			
			return true;
		} catch (Exception e) {
			Log.e(TAG, "[Exception] sendPacketMsg(hData)");
			e.printStackTrace();
			return false;
		}
	}

	
	public static byte makeChecksum(byte[] hData) {
		byte val = 0;
		
		try {	
			// checksum : 1번째 바이트부터 (length - 3)번째 바이트까지 XOR 후 +1 누적
			for(int i = 1; i < hData.length - 2; i++) {
				// Each step XORs the next byte in, then adds one with byte wraparound, over
				// indices 1 to length-3, so STX and the checksum and ETX slots are left out.
				// Example for the status request: 0x11 gives 0x12, 0x1A gives 0x09, 0x00 gives
				// 0x0A, then 22 zero bytes add one each, for 0x20.
				val = (byte) ((byte) (val ^ hData[i]) + (byte) 0x01);
			}
			
			LOG_DEBUG("[makeChecksum] hData = " + Global.HextoString(val));
			return val;
		} catch (Exception e) {
			Log.e(TAG, "[Exception] makeChecksum(hData)");
			e.printStackTrace();
			// 0xFF comes back only when an exception occurs, such as with a null array.
			return (byte) 0xFF;
		}
	}

	
	public boolean startSerialPort() {
		// Returns false when opening or any later step throws. On success both streams are set
		// before the receiver thread starts reading mInputStream.
		try {
			LOG_INFO("[startSerialPort] ===== START =====");
			
			mSerialPort = openSerialPort(SERIALPORTINFO);
			LOG_INFO("[startSerialPort] Open FD : " + mSerialPort.get_FD());
			
			if(mSerialPort == null) {
				Log.e(TAG, "[startSerialPort] mSerialPort is null!!");
				return false;
			}
			else {
				LOG_INFO("[startSerialPort] ReceiveSerialDataThread Create : " + mSerialPort.toString());
			}
				
			// The streams must be assigned before the receiver starts, because its loop ends at
			// once if mInputStream is null.
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
	    	// Received frames are posted to the RFReaderManager handler passed here.
	    	mSerialDataReceiver = new SerialDataReceiver(RFReaderManager.RFReaderManagerHandler);
	    	mSerialDataReceiver.start();
	    	
			return true;
		} catch (Exception e) {
			Log.e(TAG, "[Exception] startCardReaderSerial()");
			e.printStackTrace();
			return false;
		}
	}

	
	/** ------------------------------------------------------------
	 * 기능 : 설정된 SerialPort 정보에 대한 SerialPort 개방 
	 * @param SerialInfo : "COM2_ttyS2_Baudrate_115200"과 같은 형태로
	 * 					   설정된 Serial Port 정보
	 * @return mSerialPort : Serial Port
	 ---------------------------------------------------------------*/
	public SerialPort openSerialPort(String SerialInfo) throws SecurityException, IOException, InvalidParameterException {		
		// Opens the port only once: later calls return the stored mSerialPort unchanged, whatever
		// SerialInfo they pass. Any failure, including a malformed string, is caught and yields
		// null.
		try {
			LOG_INFO("[openSerialPort] ===== START =====");
			if(mSerialPort == null) {
				// Example: "COM2_ttyS2_Baudrate_115200" splits into COM2, ttyS2, Baudrate and
				// 115200, so the path is /dev/ttyS2 and the baud rate is 115200. param[0] is used
				// only in logs and param[2] not at all. A string with fewer than four parts throws
				// an index exception.
				String param[] = SerialInfo.split("_");				
				int nBaudrate = Integer.parseInt(param[3],10);
				String strPath = "/dev/" + param[1];
				
				LOG_INFO("[openSerialPort] nBaudrate [" + nBaudrate + "], strPath [" + strPath + "]");
				if((strPath.length() < 0) || (nBaudrate < 0)) {
					throw new InvalidParameterException();
				}
	
				LOG_INFO("[openSerialPort] Serialport will be open though " + param[0]);
				mSerialPort = new SerialPort(new File(strPath), nBaudrate, 0);
				LOG_INFO("[openSerialPort] " + param[0] + " opened!" );
				LOG_INFO("[openSerialPort] mSerialPort : " + mSerialPort );
				LOG_INFO("[openSerialPort] mSerialPort FD : " + mSerialPort.get_FD());
			}
			
			return mSerialPort;
		} catch (Exception e) {
			Log.e(TAG, "[Exception] openSerialPort(SerialInfo)");
			e.printStackTrace();
			return null;
		}
	}
	

	/** ------------------------------------------------------------
	 * 기능 : Card Reader의 상태(Status) 요청
	 ---------------------------------------------------------------*/
	public void sendRequestStatus() {
		try {
			LOG("[sendRequestStatus] ===== START =====");
			// A 28-byte basic frame with type 0x00 and an all-zero payload. New arrays start
			// zeroed, so the fill loop only restates that.
			byte []hMsg = new byte[SERIAL_PACKET_BASIC_LENGTH];
			hMsg[0] =(byte) 0x02;
			hMsg[1] =(byte) 0x11;
			hMsg[2] =(byte) 0x1A;
			hMsg[3] =(byte) 0x00;
						
			for(int i = 4; i < hMsg.length - 3; i++) {
				hMsg[i] =(byte) 0x00;
			}
			
			// With this header the checksum works out to 0x20, as traced in makeChecksum.
			hMsg[hMsg.length - 2] = makeChecksum(hMsg);
			hMsg[hMsg.length - 1] =(byte) 0x03;
	   
			LOG_INFO("[sendRequestStatus] hMsg = " + Global.printHexs(hMsg));
			mOutputStream.write(hMsg);
			mOutputStream.flush();
		} catch (Exception e) {
			Log.e(TAG, "[Exception] sendRequestStatus()");
			e.printStackTrace();
		}
	}

	
	/** ------------------------------------------------------------
	 * 기능 : Card Reader의 FW Version 요청
	 ---------------------------------------------------------------*/
	public void sendRequestFWVer() {
		try {
			LOG("[sendRequestFWVer] ===== START =====");
			byte []hMsg = new byte[SERIAL_PACKET_BASIC_LENGTH];
			hMsg[0] =(byte) 0x02;
			hMsg[1] =(byte) 0x11;
			hMsg[2] =(byte) 0x1A;
			// The frame matches the status request except for type byte 0x0A. The checksum becomes
			// 0x1A: 0x09 XOR 0x0A is 0x03, plus one is 0x04, and the 22 zero bytes add 22.
			hMsg[3] =(byte) 0x0A;						// PARAM00
			
			for(int i = 4; i < hMsg.length - 2; i++) {
				hMsg[i] =(byte) 0x00;
			}
			
			hMsg[hMsg.length - 2] = makeChecksum(hMsg);
			hMsg[hMsg.length - 1] =(byte) 0x03;
	   
			LOG_INFO("[sendRequestFWVer] hMsg = " + Global.printHexs(hMsg));
			mOutputStream.write(hMsg);
			mOutputStream.flush();
		} catch (Exception e) {
			Log.e(TAG, "[Exception] sendRequestFWVer()");
			e.printStackTrace();
		}
	}

	
	/** ------------------------------------------------------------
	 * 기능 : Card Reader로부터 데이터 수신시 Handler에 전달
	 ---------------------------------------------------------------*/
	private void sendHandlerMSG(Handler RFReaderManagerHandler, int nReaderType, int nMSGType, int nETC, byte[] rcvData, int nDataLength) {
		try {
			LOG_INFO("[sendHandlerMSG] nReaderType [" + nReaderType + "], nMSGType [" + nMSGType +
					"], nETC [" + nETC + "], nDataLength [" + nDataLength + "]");
			LOG_INFO("[sendHandlerMSG] Received data : " + Global.printHexs(rcvData, nDataLength));
			
			// Copies only the first nDataLength bytes, so the handler gets its own array and is
			// unaffected when the receiver overwrites hRcvData with the next frame.
			byte[] hData = new byte[nDataLength];			
			for(int i = 0; i < nDataLength; i++) {
				hData[i] = rcvData[i];
			}

			// what carries the reader type, arg1 the message type and arg2 the extra value. The
			// receiver passes READER_HDC_STANDARD, 8100 and 0.
			Message RFReaderManagerHandlerMSG = RFReaderManagerHandler.obtainMessage();
			RFReaderManagerHandlerMSG.what = nReaderType;
			RFReaderManagerHandlerMSG.arg1 = nMSGType;
			RFReaderManagerHandlerMSG.arg2 = nETC;
			RFReaderManagerHandlerMSG.obj = hData;
			RFReaderManagerHandler.sendMessage(RFReaderManagerHandlerMSG);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] CRSerialDataReceiver.run()");
			e.printStackTrace();
		}
	}


	/** ------------------------------------------------------------
	 * 기능 : 설정된 Serial Port로 수신된 데이터를 처리하는 Thread
	 ---------------------------------------------------------------*/
	public class SerialDataReceiver extends Thread 
	{
		/**
		 * Receiver state kept between reads: the deadline of the current window, the count of
		 * frame bytes accepted so far and the running checksum.
		 */
		long lRcvTimeLimit = 0;
		int nRcvDataCnt = 0;
		byte hChecksum = 0x00;
		byte[] hRcvBuffer;
		int nAvailable = 0;
		boolean bRcvDone = false;

		Handler CRHandler;
		
		////// Constructor
		public SerialDataReceiver(android.os.Handler CRHandler) {
			super();
			LOG_INFO("[SerialDataReceiver(Handle)] === START ===");
			this.CRHandler = CRHandler;
		}
		
		
		/** ------------------------------------------------------------
		 * 기능 : Card Reader로부터 데이터 수신을 위한 Thread
		 ---------------------------------------------------------------*/
		@Override
		public void run() {
			// Polls the input stream every 10 ms. When bytes appear it opens a
			// SERIAL_RECEIVE_TIMEOUT ms window and feeds each byte read into a state machine keyed
			// by nRcvDataCnt. A finished frame closes the window early, and leaving the window
			// discards any partial frame.
			try {		
				LOG_INFO("[SerialDataReceiver.run()] === START ===");
				
				while (!isInterrupted()) 
				{
					try {
						// Without a stream there is nothing to read, so the thread ends here for
						// good.
						if(mInputStream == null) {
							LOG_INFO("[SerialDataReceiver.run()] mInputStream is null!!");
							return;
						}
						
						if (mInputStream.available() > 0) {
							// Read Count 초기화
							lRcvTimeLimit = System.currentTimeMillis() + SERIAL_RECEIVE_TIMEOUT;
							nRcvDataCnt = 0;
							
							// Timeout 설정
							while(lRcvTimeLimit > System.currentTimeMillis()) {
								if(mInputStream.available() > 0) {									
									// 데이터를 읽어옴 
									hRcvBuffer = new byte[mInputStream.available()];
									// Reads just what available() reported, so the read does not
									// wait for more bytes.
									mInputStream.read(hRcvBuffer);
									
									// Each byte is checked against the position it would take in
									// the frame. A mismatch resets the count to zero, and the
									// rejected byte is dropped even when it is 0x02, so resync
									// starts at the next STX.
									for(int i = 0; i < hRcvBuffer.length; i++) {
										if(nRcvDataCnt == 0) {
											if(hRcvBuffer[i] == 0x02) {	// STX Start
												hRcvData[nRcvDataCnt] = hRcvBuffer[i];
												nRcvDataCnt++;
											}
											else {
												nRcvDataCnt = 0;
											}
										}
										else if(nRcvDataCnt == 1) {		// LEN00 0x1A
											// The receive checksum starts here at index 1, so like
											// makeChecksum it skips STX. Each accepted byte is
											// XORed in, incremented and then reduced with Java's
											// remainder by 0xFF.
											if(hRcvBuffer[i] == 0x1A) {
												hRcvData[nRcvDataCnt] = hRcvBuffer[i];
												hChecksum = 0x00;
												hChecksum = (byte) (hChecksum ^ hRcvData[nRcvDataCnt]);
												hChecksum += 1;
												hChecksum %= 0xFF;
												nRcvDataCnt++;
											}
											else {
												nRcvDataCnt = 0;
											}
										}
										else if(nRcvDataCnt == 2) {		// LEN01 0x11
											if(hRcvBuffer[i] == 0x11) {
												hRcvData[nRcvDataCnt] = hRcvBuffer[i];
												hChecksum = (byte) (hChecksum ^ hRcvData[nRcvDataCnt]);
												hChecksum += 1;
												hChecksum %= 0xFF;
												nRcvDataCnt++;
											}
											else {
												nRcvDataCnt = 0;
											}
										}
										else if(nRcvDataCnt == 3)	{	// TYPE
											// Example: a TYPE of 0x9C selects the 56-byte frame,
											// so data runs to index 53, the checksum is at 54 and
											// ETX at 55. Any other type gives 28 bytes, with the
											// checksum at 26 and ETX at 27.
											if(hRcvBuffer[i] == (byte)0x9C) {
												SERIAL_PACKET_EXPECTED_LENGTH =
														SERIAL_PACKET_NFC_LENGTH;
											}
											else {
												SERIAL_PACKET_EXPECTED_LENGTH =
														SERIAL_PACKET_BASIC_LENGTH;
											}
											
											hRcvData[nRcvDataCnt] = hRcvBuffer[i];
											hChecksum = (byte) (hChecksum ^ hRcvData[nRcvDataCnt]);
											hChecksum += 1;
											hChecksum %= 0xFF;
											nRcvDataCnt++;
										}
										else if(3 < nRcvDataCnt && 
												nRcvDataCnt < (SERIAL_PACKET_EXPECTED_LENGTH - 2)) {
											// Data
											hRcvData[nRcvDataCnt] = hRcvBuffer[i];
											hChecksum = (byte) ((hChecksum ^ hRcvData[nRcvDataCnt]));
											hChecksum += 1;
											hChecksum %= 0xFF;
											nRcvDataCnt++;
										}
										else if(nRcvDataCnt == (SERIAL_PACKET_EXPECTED_LENGTH - 2)) {	// CheckSum
											// The byte is compared with the running checksum over
											// index 1 up to the last data byte. The checksum byte
											// itself is not folded in.
											if(hRcvBuffer[i] == hChecksum) {
												hRcvData[nRcvDataCnt] = hRcvBuffer[i];
												nRcvDataCnt++;
											}
											else {
												nRcvDataCnt = 0;
											}
										}
										else if(nRcvDataCnt == (SERIAL_PACKET_EXPECTED_LENGTH - 1)) {	// ETX
											// Only a matching ETX delivers the frame. Bytes left
											// in the same buffer are still parsed, so a second
											// whole frame read in the same chunk is delivered too.
											if(hRcvBuffer[i] == 0x03) {
												hRcvData[nRcvDataCnt] = hRcvBuffer[i];
												nRcvDataCnt++;
											
												// reader type, message type
												sendHandlerMSG(CRHandler,
														RFReaderManager.READER_HDC_STANDARD,
														8100,
														0x00, hRcvData, nRcvDataCnt);

												// nRcvDataCnt 초기화
												nRcvDataCnt = 0;

												// Timeout 처리
												bRcvDone = true;
												// Putting the deadline in the past ends the window
												// after the current buffer, so the outer loop goes
												// back to polling.
												lRcvTimeLimit = System.currentTimeMillis() - 1;	// Set Timeout
											}
											else {
												nRcvDataCnt = 0;
											}
										}
										else {
											nRcvDataCnt = 0;
										}
									}
								}
							}
							
							// nRcvDataCnt 초기화
							nRcvDataCnt = 0;
							
							// Timeout 처리
							if(bRcvDone) {
								// bRcvDone only chooses which debug line is logged. A timed-out
								// window has already dropped its partial frame above.
								bRcvDone = false;
								LOG_DEBUG("[SerialDataReceiver.run()] Receive done!!");
							}
							else {
								LOG_DEBUG("[SerialDataReceiver.run()] Receive timeout!!");
							}
						}
					} catch (Exception e) {
						// An exception while reading is logged, and polling resumes on the next
						// pass.
						Log.e(TAG, "[Exception] @while (!isInterrupted())");
						e.printStackTrace();
					}

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// Thread.sleep clears the interrupt flag when it throws. An interrupt that
						// arrives during this sleep therefore leaves isInterrupted false, and the
						// loop continues.
						Log.e(TAG, "[InterruptedException] (SerialDataReceiver.run()) Thread.sleep(10)");
						e.printStackTrace();
					}
				}
				
				LOG_DEBUG("[SerialDataReceiver.run()] After !! [while (!isInterrupted())] !!");
			} catch (Exception e) {
				Log.e(TAG, "[Exception] (SerialDataReceiver.run())");
				e.printStackTrace();
			}
		}
	}
	
}
