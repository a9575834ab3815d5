/*
 * Reads fixed 15-byte frames from a card reader on /dev/ttyS2 at 9600 baud and hands each valid
 * frame to RFReaderManager's handler. startSerialPort opens the port through openSerialPort,
 * stores its streams, then starts a SerialDataReceiver thread. That thread polls the input stream,
 * checks each frame byte by byte, and posts a copy through sendHandlerMSG. sendCMD writes through
 * the static output stream, so startSerialPort must succeed before it is called. The outer object
 * and the receiver thread share hRcvData and the stream fields.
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

import kr.co.evnoto.ilp300_700.rfreader.RFReaderManager;

public class HDCIPARKReaderSerial {

    public final int HANDLE_MSG_DONE                = 0x00000064;       // 100
    public final int HANDLE_MSG_ING                 = 0x000000C8;       // 200
    public final int HANDLE_MSG_ERROR_TIMEOUT       = 0x00000320;       // 800
    public final int HANDLE_MSG_ERROR_TIMEOUT_READ  = 0x00000321;       // (HANDLE_MSG_ERROR_TIMEOUT + 1)
    public final int HANDLE_MSG_ERROR               = 0x00000384;       // 900
    public final int HANDLE_MSG_ERROR_READ          = 0x00000385;       // (HANDLE_MSG_ERROR + 1)
    public final int HANDLE_MSG_ERROR_MESSAGE       = 0x00000386;       // (HANDLE_MSG_ERROR + 2)
    public final int HANDLE_MSG_NONE                = 0x000003E8;       // 1000

    final String TAG = "HDCIPARKReaderSerial";
    /**
     * Split on underscores into COM2, ttyS2, Baudrate and 9600, which openSerialPort turns into
     * device /dev/ttyS2 at 9600 baud.
     */
    private final String SERIALPORTINFO = "COM2_ttyS2_Baudrate_9600";

    boolean bLOG = true;
    boolean bLOG_DEBUG = false;
    boolean bLOG_INFO = true;


    /**
     * Milliseconds allowed for a whole frame, counted from when the receiver first sees available
     * bytes. A frame still incomplete when this expires is discarded.
     */
    int SERIAL_RECEIVE_TIMEOUT          = 50;
    /**
     * The receiver checks this layout: start byte 0x02, eleven payload bytes, an XOR checksum, a
     * 0x00 byte and end byte 0x03.
     */
    int SERIAL_PACKET_EXPECTED_LENGTH   = 15;
    int SERIAL_PACKET_MAX_LENGTH        = 30;
    boolean bSTART_DATA                 = false;
    int nHandlerResult                  = HANDLE_MSG_NONE;
    /**
     * Receive frame buffer, sized to one packet. Each message gets a copy of it, since the next
     * frame overwrites it.
     */
    byte[] hRcvData                     = new byte[SERIAL_PACKET_EXPECTED_LENGTH];


    private SerialPort mSerialPort = null;
    Context mContext;
    private SerialDataReceiver mSerialDataReceiver;

    /**
     * Static, so sendCMD on any instance writes to the stream stored by the most recently started
     * instance.
     */
    protected static OutputStream mOutputStream;
    protected InputStream  mInputStream;


    private void LOG(String strData) {
        if (bLOG)      Log.v(TAG, strData);
    }
    private void LOG_DEBUG(String strData) {
        if (bLOG_DEBUG) Log.d(TAG, strData);
    }
    private void LOG_INFO(String strData) {
        if (bLOG_INFO) Log.i(TAG, strData);
    }

    public HDCIPARKReaderSerial(Context context) {
        mContext = context;
    } // HDCIPARKReaderSerial(Context) function end


    public boolean startSerialPort() {

        try {
            LOG_INFO("[startSerialPort] === START ===");

            // Returns the port that is already open, if any. On failure it returns null instead of
            // throwing, which is why null is checked here.
            mSerialPort = openSerialPort(SERIALPORTINFO);
            if (mSerialPort == null) {
                Log.e(TAG, "[startSerialPort] mSerialPort is null!!");
                return false;
            }
            LOG_INFO("[startSerialPort] Open FD : " + mSerialPort.get_FD());

            LOG_INFO("[startSerialPort] ReceiveSerialDataThread Create : " + mSerialPort.toString());
            mOutputStream   = mSerialPort.getOutputStream();
            mInputStream    = mSerialPort.getInputStream();

            // The receiver posts every frame to RFReaderManager's static handler, so that handler
            // must already exist when the port is started.
            mSerialDataReceiver = new SerialDataReceiver(RFReaderManager.RFReaderManagerHandler);
            mSerialDataReceiver.start();

            return true;

        } // try end
        catch (Exception e) {
            Log.e(TAG, "[Exception] startCardReaderSerial()"); e.printStackTrace();
            return false;

        } // catch end

    } // startSerialPort() function end


    public SerialPort openSerialPort(String SerialInfo) throws SecurityException, IOException, InvalidParameterException {

        try {
            LOG_INFO("[openSerialPort] ===== START =====");
            // Opening is skipped when a port is already held, so repeated calls reuse one port and
            // ignore the info string.
            if (mSerialPort == null) {
                String[] SER_INFO = SerialInfo.split("_");
                // Index 3 is the baud rate and index 1 the device name. A string with fewer than
                // four parts, or a non-numeric rate, throws and ends as a null return from the
                // catch below.
                int nBaudrate = Integer.parseInt(SER_INFO[3], 10);
                String strPath = "/dev/" + SER_INFO[1];
                LOG("[openSerialPort] nBaudrate [" + nBaudrate + "], strPath [" + strPath + "]");

                if ((strPath.length() < 0) || (nBaudrate < 0)) {
                    throw new InvalidParameterException();
                }

                LOG_INFO("[openSerialPort] Serialport will be open though " + SER_INFO[0]);

                mSerialPort = new SerialPort(new File(strPath), nBaudrate, 0x00000000);

                LOG_INFO("[openSerialPort] " + SER_INFO[0] + " opened!");
                LOG_INFO("[openSerialPort] mSerialPort : " + mSerialPort);
                LOG_INFO("[openSerialPort] mSerialPort FD : " + mSerialPort.get_FD());
            }

            return mSerialPort;

        } // try end
        catch (Exception e) {
            Log.e(TAG, "[Exception] openSerialPort(SerialInfo)"); e.printStackTrace();
            return null;
        } // catch end

    } // openSerialPort(SerialInfo) function end


    /**
     * Writes a fixed ten-byte sequence, 0x00 through 0x09. If the port was never started, the
     * stream is null and the resulting exception is only logged.
     */
    public void sendCMD() {

        try{

            byte[] hSendData = new byte[] {(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09};

            mOutputStream.write(hSendData);

        } // try end
        catch (Exception e) {
            Log.e(TAG, "[Exception] sendCMD()"); e.printStackTrace();

        } // catch end


    } // sendCMD() function end



    /**
     * Packs everything into one handler message: the ID as what, the two ints as arg1 and arg2,
     * and the byte array as obj. The receiver passes the reader ID as the message code and a clone
     * of the frame, so later frames cannot overwrite what the handler reads.
     */
    private void sendHandlerMSG(Handler RcvHandler, int nMSGHandleID, int nDataFrom, int nDataCmd, byte[] hData) {

        try {
            Message msg = RcvHandler.obtainMessage();
            msg.what = nMSGHandleID;
            msg.arg1 = nDataFrom;
            msg.arg2 = nDataCmd;
            msg.obj = hData;
            RcvHandler.sendMessage(msg);

        } // try end
        catch (Exception e) {
            Log.e(TAG, "[Exception] CRSerialDataReceiver.run()"); e.printStackTrace();
        } // catch end

    } // sendHandlerMSG(...) function end



    /**
     * A polling thread that assembles frames into the outer hRcvData buffer and posts each
     * complete one. It ends when interrupted between polls or when the input stream is null.
     */
    public class SerialDataReceiver extends Thread {

        /**
         * Parser state kept across reads within one receive window: the window's deadline, the
         * index of the next frame byte, and the running checksum.
         */
        long lRcvTimeLimit  = 0x000000000;
        int  nRcvDataCnt    = 0x00000000;
        byte hChecksum      = 0x00;
        byte[] hRcvBuffer;

        int nAvailable  = 0x00000000;
        boolean bRcvDone= false;
        Handler CRHandler;

        public SerialDataReceiver(Handler RcvHandler) {
            LOG_INFO("[SerialDataReceiver(Handle)] === START ===");
            CRHandler = RcvHandler;
        }


        public void run() {

            try {
                LOG_INFO("[SerialDataReceiver.run()] === START ===");

                while (!isInterrupted()) {

                    try {

                        // Without a stream there is nothing to poll, so the thread exits for good
                        // instead of retrying.
                        if (mInputStream == null) {
                            Log.e(TAG, "[SerialDataReceiver.run()] mInputStream is null!!");
                            return;
                        }

                        // Waiting bytes open a receive window. Its deadline is set once here and
                        // is not extended as more bytes arrive.
                        if (mInputStream.available() > 0) {

                            // Set timeout
                            lRcvTimeLimit = (System.currentTimeMillis() + SERIAL_RECEIVE_TIMEOUT);
                            nRcvDataCnt = 0;

                            // A busy loop with no sleep. It spins on available() until the
                            // deadline passes or a completed frame moves the deadline into the
                            // past.
                            while (lRcvTimeLimit > System.currentTimeMillis()) {

                                if (mInputStream.available() <= 0) {
                                    continue;

                                } // internal if end

                                // Reads exactly what is available now into a fresh buffer, then
                                // feeds it byte by byte to the frame state machine below.
                                hRcvBuffer = new byte[mInputStream.available()];
                                mInputStream.read(hRcvBuffer);

                                for (int nRcvCnt = 0; nRcvCnt < hRcvBuffer.length; nRcvCnt++) {

                                    if (nRcvDataCnt == 0) {

                                        // Index 0 accepts only the start byte 0x02. Anything else
                                        // is skipped, so the parser keeps looking for a start
                                        // byte.
                                        if (hRcvBuffer[nRcvCnt] ==  0x02) {
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[nRcvCnt];
                                            nRcvDataCnt += 0x0001;

                                        } // if end
                                        else {
                                            nRcvDataCnt = 0x00000000;

                                        } // else end

                                    } // if end
                                    else if ((nRcvDataCnt > 0) && (nRcvDataCnt < (SERIAL_PACKET_EXPECTED_LENGTH - 3))) {
                                        // Indexes 1 through 11 are payload. The checksum starts as
                                        // byte 1 and XORs in each later byte; for example, payload
                                        // 0x10, 0x01 and nine 0x00 bytes gives 0x10 ^ 0x01 = 0x11.
                                        hRcvData[nRcvDataCnt] = hRcvBuffer[nRcvCnt];
                                        if (nRcvDataCnt == 1) {
                                            hChecksum = hRcvData[nRcvDataCnt];
                                        } // if end
                                        else {
                                            hChecksum = (byte)(hChecksum ^ hRcvData[nRcvDataCnt]);
                                        } // else end
                                        nRcvDataCnt += 0x00000001;


                                    } // else if end
                                    else if (nRcvDataCnt == (SERIAL_PACKET_EXPECTED_LENGTH - 3)) {

                                        // Index 12 must equal the XOR of bytes 1 to 11. A mismatch
                                        // restarts the frame, and the mismatching byte is not
                                        // itself re-tested as a start byte.
                                        if (hRcvBuffer[nRcvCnt] == hChecksum) {
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[nRcvCnt];
                                            nRcvDataCnt += 0x00000001;

                                        } // if end
                                        else {
                                            nRcvDataCnt = 0x00000000;

                                        } // else end

                                    } // else if end
                                    else if (nRcvDataCnt == (SERIAL_PACKET_EXPECTED_LENGTH - 2)) {

                                        // Index 13 must be 0x00, or the frame restarts.
                                        if (hRcvBuffer[nRcvCnt] == 0x00) {
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[nRcvCnt];
                                            nRcvDataCnt += 0x00000001;

                                        } // if end
                                        else {
                                            nRcvDataCnt = 0x00000000;

                                        } // else end

                                    } // else if end
                                    else if (nRcvDataCnt == (SERIAL_PACKET_EXPECTED_LENGTH - 1)) {

                                        // The end byte 0x03 at index 14 completes all 15 bytes and
                                        // the copy is posted. The deadline is then set just behind
                                        // the current time, so the window closes once the rest of
                                        // this read has been scanned.
                                        if (hRcvBuffer[nRcvCnt] == 0x03) {
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[nRcvCnt];
                                            nRcvDataCnt += 0x00000001;

                                            sendHandlerMSG(CRHandler, RFReaderManager.READER_HDC_IPARK, 0x834, 0x00, hRcvData.clone());

                                            nRcvDataCnt = 0x00000000;
                                            bRcvDone = true;
                                            lRcvTimeLimit = (System.currentTimeMillis() - 0x00000001);

                                        } // if end
                                        else {
                                            nRcvDataCnt = 0x00000000;

                                        } // else end

                                    } // else if end
                                    else {
                                        nRcvDataCnt = 0x00000000;

                                    } // else end


                                } // nRcvCnt for end

                            } // while time end


                            // Clearing the index after each window drops any partial frame, so a
                            // frame must start and finish within one 50 ms window.
                            nRcvDataCnt = 0x00000000;
                            if (bRcvDone) {
                                bRcvDone = false;
                            } // if end

                        } // external if end

                    } // try end
                    catch (Exception e) {
                        // A failure during one window is logged, and the outer loop keeps polling.
                        Log.e(TAG, "[Exception] (while (!isInterrupted()))");
                        e.printStackTrace();
                    } // catch end


                    try {

                        // The 10 ms pause between polls limits how late the start of a frame is
                        // noticed.
                        sleep(10);

                    } // try end
                    catch (InterruptedException e) {
                        Log.e(TAG, "[InterruptedException] (SerialDataReceiver.run()) Thread.sleep(10)");
                        e.printStackTrace();
                    } // catch end



                } // while end

            } // try end
            catch (Exception e) {
                Log.e(TAG, "[Exception] (SerialDataReceiver.run())");
            } // catch end

        } // run() function end

    } // SerialDataReceiver class end

} // HDCIPARKReaderSerial class end
