/*
 * Drives a fingerprint reader on serial port /dev/ttyS4 at 57600 baud as an endless request loop
 * of GETIMAGE, then GENCHAR, then UPCHAR, whose following data packet is broadcast inside this app
 * before the loop starts over. Every send and every reply decode runs as a FPScanHandler message
 * on the main looper, which also owns the scan status that tells decodeRcvMsg which request an
 * acknowledgement answers. SerialDataReceiver, a background thread, frames incoming bytes into
 * checksummed packets in the shared hRcvData buffer and posts a copy of each good packet to that
 * handler. Each send re-arms a delayed GETIMAGE, so a lost, broken or unexpected reply still leads
 * back to GETIMAGE, at the latest two seconds after the newest request. A block flag set by each
 * broadcast skips the UPCHAR step until a reply with a non-zero code clears it.
 */
package kr.co.evnoto.ilp300_700.fingerprint;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

import kr.co.evnoto.ilp300_700.global.Declare;

/**
 * Started, unbound service whose whole scan loop is set up in onCreate and then driven by
 * FPScanHandler messages, with results leaving only through sendFingerprintBR.
 */
public class FingerprintScanService extends Service {

    String TAG = "FingerprintScanService";

    private SerialPort mSerialPort = null;
    /**
     * Split on underscores, index 1 gives the device name and index 3 the baud rate, so this value
     * opens /dev/ttyS4 at 57600; index 0 appears only in log text and index 2 is not read.
     */
    private final String SERIALPORTINFO = "COM4_ttyS4_Baudrate_57600";
    /**
     * Read only by the SerialDataReceiver thread; it must be set before that thread starts.
     */
    protected InputStream mInputStream;
    /**
     * Written only from FPScanHandler through sendPacketMsg; being static, it is shared by every
     * instance of this service.
     */
    protected static OutputStream mOutputStream;

    private FingerprintScanThread mFingerprintScanThread;

    /**
     * Length of the receive window that SerialDataReceiver keeps polling after it first sees data;
     * the window is extended after a good packet that has more bytes behind it in the same read.
     */
    int SERIAL_RECEIVE_TIMEOUT = 1000;    // m second
    int SERIAL_REPLY_TIMEOUT = 2000;    // m second, from a request to its whole reply
    /**
     * Total length of the packet being framed, rewritten by the receiver thread as 9 plus each
     * packet's length field; the starting 12 is what a length field of 3 gives.
     */
    int SERIAL_PACKET_EXPECTED_LENGTH = 12;
    /**
     * Bytes ahead of the payload: two start bytes, four reader-ID bytes, one packet-ID byte and
     * two length bytes, so the length field counts everything after itself, the two checksum bytes
     * included.
     */
    int SERIAL_PACKET_FIXEDBASE_LENGTH = 9;
    /**
     * Size of hRcvData, so a framed packet fits only while its length field is at most 503.
     */
    int SERIAL_PACKET_MAX_LENGTH = 512;
    /**
     * Only the receiver thread writes this buffer; receivedMsg copies each good packet out before
     * posting, so the next packet can be framed here while the main thread still decodes the
     * previous one.
     */
    byte hRcvData[] = new byte[SERIAL_PACKET_MAX_LENGTH];

    /**
     * Records the last request sent so decodeRcvMsg can tell which step an acknowledgement
     * answers; READY_RCVCHAR means the UPCHAR request was acknowledged and its data packet is
     * awaited.
     */
    enum SCANSTATUS{IDLE,REQ_GETIMAGE,ACK_GETIMAGE,NACK_GETIMAGE,REQ_GENCHAR,ACK_GENCHAR,NACK_GENCHAR,REQ_UPCHAR,ACK_UPCHAR,NACK_UPCHAR, READY_RCVCHAR};
    /**
     * In this class it is read and written only inside FPScanHandler messages, decodeRcvMsg
     * included, so it stays on the main looper.
     */
    protected SCANSTATUS eSCANSTATUS = SCANSTATUS.IDLE;

    /**
     * Message codes for FPScanHandler: each SND code sends one request, and RCV_MSG carries a
     * framed packet as msg.obj.
     */
    final int HANDLEMEG_SND_GETIMAGE = 100;
    final int HANDLEMEG_SND_GENCHAR = 200;
    final int HANDLEMEG_SND_UPCHAR = 300;
    final int HANDLEMEG_RCV_MSG = 400;

    /**
     * Set by each broadcast; while set, a successful GENCHAR acknowledgement returns to GETIMAGE
     * instead of sending UPCHAR. It is cleared by an acknowledgement with a non-zero code or by
     * one that matches no pending request.
     */
    protected boolean bFingerprintBlock = false;


    @Override
    public void onCreate() {
        super.onCreate();

        try{
            if(startSerialPort()) {
                Log.i(TAG, "[onCreate] Fingerprint serial port opened!!");

                // The first GETIMAGE starts the loop; it is posted only after the streams exist,
                // since sendPacketMsg writes to mOutputStream. If the port does not open, nothing
                // is posted and the service stays idle.
                sendHandlerMsg(FPScanHandler, HANDLEMEG_SND_GETIMAGE, null);
            }else{
                Log.e(TAG, "[onCreate] Fingerprint serial port NOT opened!!");
            }
        }catch (Exception e){
            Log.e(TAG, "[Exception] onCreate()");
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "[onStartCommand] flags ["+flags+"], startId ["+startId+"]");
        // START_STICKY asks Android to recreate the service if its process is killed, which runs
        // onCreate again and restarts the scan loop.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; results leave only as broadcasts.
        return null;
    }

    private void setScanStatus(SCANSTATUS eStatus){
        try{
            eSCANSTATUS = eStatus;
        }catch (Exception e){
            Log.e(TAG, "[Exception] setScanStatus(SCANSTATUS eStatus)");
            e.printStackTrace();
        }
    }

    private SCANSTATUS getScanStatus(){
        try{
            return eSCANSTATUS;
        }catch (Exception e){
            Log.e(TAG, "[Exception] getScanStatus()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the port, then assigns both streams before starting the receiver thread, because that
     * thread returns at once when it finds mInputStream null. Returns true only when all of this
     * succeeded; if opening fails, openSerialPort returns null and this returns false with no
     * thread started.
     */
    public boolean startSerialPort() {

        boolean bReturn = false;

        try{
            Log.i(TAG, "[startSerialPort] ===== START =====");

            mSerialPort = openSerialPort(SERIALPORTINFO);

            Log.i(TAG, "[startSerialPort] Open FD : " + mSerialPort.get_FD());

            if (mSerialPort != null) {
                Log.i(TAG, "[startSerialPort] ReceiveSerialDataThread Create : " + mSerialPort.toString());

                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                mSerialDataReceiver = new SerialDataReceiver(FPScanHandler);
                mSerialDataReceiver.start();

                // FingerprintScanThread only sleeps in a loop; no request, reply or status in this
                // class passes through it.
                mFingerprintScanThread = new FingerprintScanThread(FPScanHandler);
                mFingerprintScanThread.start();

                bReturn = true;
            }else{
                Log.e(TAG, "[startSerialPort] mSerialPort is null!!");
            }
        }catch (Exception e){
            Log.e(TAG, "[Exception] startSerialPort()");
            e.printStackTrace();
        }

        return bReturn;
    }

    /**
     * Opens the port only when none is open yet and otherwise returns the existing one. Despite
     * the throws clause, every exception, such as a bad number in the info string or a failure in
     * the SerialPort constructor, is caught here and becomes a null return with mSerialPort still
     * unset.
     */
    public SerialPort openSerialPort(String strSerialPortInfo) throws SecurityException, IOException, InvalidParameterException {

        SerialPort rs232Usb = null;

        try{
            Log.i(TAG, "[openSerialPort] ===== START =====");

            if (mSerialPort == null) {
                /*Set Port device*/
                String[] strDevInfo = strSerialPortInfo.split("_");
                // From SERIALPORTINFO this parses "57600" as a decimal number.
                int nBaudrate = Integer.parseInt(strDevInfo[3], 10);
                // From SERIALPORTINFO this gives "/dev/ttyS4".
                String strPath = "/dev/" + strDevInfo[1];

                Log.i(TAG, "[openSerialPort] nBaudrate ["+nBaudrate+"], strPath ["+strPath+"]");

                /* Check parameters */
                if ((strPath.length() < 0) || (nBaudrate < 0)) {
                    // Caught by this method's own catch, so the caller sees a null return instead
                    // of this exception.
                    throw new InvalidParameterException();
                }

                /*Open the serial port*/
                Log.i(TAG, "[openSerialPort] Serialport will be open though "+strDevInfo[0]);
                mSerialPort = new SerialPort(new File(strPath), nBaudrate, 0);
                Log.i(TAG, "[openSerialPort] "+strDevInfo[0]+" opened!");
                Log.i(TAG, "[openSerialPort] mSerialPort : "+mSerialPort);
                Log.i(TAG, "[openSerialPort] mSerialPort FD : "+mSerialPort.get_FD());
            }

            rs232Usb = mSerialPort;

        }catch (Exception e){
            Log.e(TAG, "[Exception] openSerialPort(SerialInfo)");
            e.printStackTrace();
        }

        return rs232Usb;
    }

    /**
     * Writes one framed request and returns whether the write and flush completed. Removing
     * pending GETIMAGE messages first leaves a single delayed GETIMAGE, timed from this latest
     * request.
     */
    public boolean sendPacketMsg(byte[] hData) {

        boolean bSuccess = false;

        // A reply that never comes whole (lost, cut short or with a bad checksum) posts nothing, so
        // GETIMAGE goes out again once SERIAL_REPLY_TIMEOUT passes with no newer request.
        FPScanHandler.removeMessages(HANDLEMEG_SND_GETIMAGE);
        sendHandlerMsgDelay(FPScanHandler, HANDLEMEG_SND_GETIMAGE, null, SERIAL_REPLY_TIMEOUT);

        // The timeout is armed before the write, so a failed write, or a null packet from a
        // builder, still leads to a retry after SERIAL_REPLY_TIMEOUT.
        try {
            mOutputStream.write(hData);
            mOutputStream.flush();

            bSuccess = true;

        } catch (Exception e) {
            Log.e(TAG, "[Exception] sendPacketMsg(hData)");
            e.printStackTrace();
        }

        return bSuccess;
    }

    private void receivedMsg(byte[] hRcvData, int nDataLength) {

        try {
            // Runs on the receiver thread; the copy gives the handler its own array, which later
            // framing into hRcvData cannot overwrite.
            byte[] hUseData = new byte[nDataLength];
            System.arraycopy(hRcvData, 0, hUseData, 0, nDataLength);

            sendHandlerMsg(FPScanHandler, HANDLEMEG_RCV_MSG, hUseData);

        } catch (Exception e) {
            Log.e(TAG, "[Exception] receivedMsg(byte[] hRcvData, int nDataLength)");
            e.printStackTrace();
        }
    }

    /**
     * Builds the inner message as packet ID 0x01, a big-endian length of 3 (one code byte plus two
     * checksum bytes) and code 0x01, then frames it. Its checksum is 1+0+3+1 = 5, so the wire
     * packet is 12 bytes ending in 0x00 0x05.
     */
    private byte[] makeGetimageMsg(){

        byte[] hMsg = null;

        try {
            hMsg = new byte[4];

            hMsg[0] = 0x01;
            hMsg[1] = (byte)(0x0003 >> 8);
            hMsg[2] = (byte)(0x0003);
            hMsg[3] = 0x01;

            hMsg = makePacketMsg(hMsg);

        } catch (Exception e) {
            Log.e(TAG, "[Exception] makeGetimageMsg()");
            e.printStackTrace();
        }

        return hMsg;

    }

    /**
     * Same layout with length 4 for two payload bytes, 0x02 then 0x01; the checksum is 1+0+4+2+1 =
     * 8 and the wire packet is 13 bytes.
     */
    private byte[] makeGencharMsg(){

        byte[] hMsg = null;

        try {
            hMsg = new byte[5];

            hMsg[0] = 0x01;
            hMsg[1] = (byte)(0x0004 >> 8);
            hMsg[2] = (byte)(0x0004);
            hMsg[3] = 0x02;
            hMsg[4] = 0x01;

            hMsg = makePacketMsg(hMsg);

        } catch (Exception e) {
            Log.e(TAG, "[Exception] makeGencharMsg()");
            e.printStackTrace();
        }

        return hMsg;
    }

    /**
     * Same layout as GENCHAR but with code 0x08; the checksum is 1+0+4+8+1 = 14 (0x000E). After
     * its acknowledgement, decodeRcvMsg waits for a separate packet with ID 0x08.
     */
    private byte[] makeUpcharMsg(){

        byte[] hMsg = null;

        try {
            hMsg = new byte[5];

            hMsg[0] = 0x01;
            hMsg[1] = (byte)(0x0004 >> 8);
            hMsg[2] = (byte)(0x0004);
            hMsg[3] = 0x08;
            hMsg[4] = 0x01;

            hMsg = makePacketMsg(hMsg);

        } catch (Exception e) {
            Log.e(TAG, "[Exception] makeUpcharMsg()");
            e.printStackTrace();
        }

        return hMsg;
    }

    /**
     * Wraps an inner message as two start bytes, four reader-ID bytes from Declare.FPReaderPacket,
     * the inner bytes and a checksum of the inner bytes only, so the result is 8 bytes longer.
     * Returns null when hMsg is null.
     */
    private byte[] makePacketMsg(byte[] hMsg) {

        byte[] hReturn = null;

        try {
            short nCS = makeChecksum(hMsg);

            hReturn = new byte[hMsg.length+8];

            hReturn[0] = Declare.FPReaderPacket.STX[0];
            hReturn[1] = Declare.FPReaderPacket.STX[1];
            hReturn[2] = Declare.FPReaderPacket.ID_READER[0];
            hReturn[3] = Declare.FPReaderPacket.ID_READER[1];
            hReturn[4] = Declare.FPReaderPacket.ID_READER[2];
            hReturn[5] = Declare.FPReaderPacket.ID_READER[3];

            for (int i = 0; i < hMsg.length; i++) {
                hReturn[i + 6] = hMsg[i];
            }

            // High byte first; the receiver rebuilds sCSRcv in the same order.
            hReturn[hReturn.length-2] = (byte)(nCS >> 8);
            hReturn[hReturn.length-1] = (byte)(nCS);

        } catch (Exception e) {
            Log.e(TAG, "[Exception] makePacketMsg(byte[] hMsg)");
            e.printStackTrace();
        }

        return hReturn;
    }

    /**
     * Adds each byte as a signed Java value into a 16-bit short that wraps past 32767. For the
     * requests built here every byte is below 0x80, so the sum equals the receiver's unsigned sum.
     * Returns -1 when hData is null.
     */
    public short makeChecksum(byte[] hData) {

        short sCS = -1;

        try {
            sCS = 0;

            for (int i = 0; i < hData.length; i++) sCS += hData[i];

        } catch (Exception e) {
            Log.e(TAG, "[Exception] makeChecksum(hData)");
            e.printStackTrace();
            sCS = -1;
        }

        return sCS;
    }

    private void setFingerprintScanBlock(boolean bBlock){
        try{
            bFingerprintBlock = bBlock;
        }catch (Exception e){
            Log.e(TAG, "[Exception] setFingerprintScanBlock(boolean bBlock)");
            e.printStackTrace();
        }
    }

    private boolean getFingerprintScanBlock(){
        try{
            return bFingerprintBlock;
        }catch (Exception e){
            Log.e(TAG, "[Exception] getFingerprintScanBlock()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the packet ID at index 6 and the first byte after the length field at index 9, and
     * picks the next request from them and the current scan status. The successful path is
     * GETIMAGE, GENCHAR, UPCHAR, then READY_RCVCHAR waiting for a packet with ID 0x08, which is
     * broadcast before GETIMAGE starts over.
     */
    public void decodeRcvMsg(byte[] RcvMsg) {

        try {
            SCANSTATUS eStatus = getScanStatus();
            byte hPID = RcvMsg[6];
            byte hCFCode = RcvMsg[9];

            // Packet ID 0x07 is handled as the acknowledgement of the last request, with index 9
            // as its result code.
            if (hPID == 0x07) {
                if (hCFCode == 0x00) {
                    if (eStatus == SCANSTATUS.REQ_GETIMAGE) {

                        sendHandlerMsg(FPScanHandler, HANDLEMEG_SND_GENCHAR, null);

                    } else if (eStatus == SCANSTATUS.REQ_GENCHAR) {

                        // Blocked after a broadcast: the round ends here without UPCHAR and goes
                        // straight back to GETIMAGE.
                        if(getFingerprintScanBlock()){
                            sendHandlerMsg(FPScanHandler, HANDLEMEG_SND_GETIMAGE, null);
                        }else{
                            sendHandlerMsg(FPScanHandler, HANDLEMEG_SND_UPCHAR, null);
                        }


                    } else if (eStatus == SCANSTATUS.REQ_UPCHAR) {
                        // No request is sent here; the data packet must follow on its own, and if
                        // it does not, the delayed GETIMAGE armed by the UPCHAR send restarts the
                        // loop.
                        setScanStatus(SCANSTATUS.READY_RCVCHAR);
                    } else {
                        // An acknowledgement while IDLE or READY_RCVCHAR matches no request, so
                        // the block is cleared and the loop restarts.
                        Log.w(TAG, "[decodeRcvMsg] Not supported eStatus -> " + eStatus);
                        setFingerprintScanBlock(false);
                        sendHandlerMsg(FPScanHandler, HANDLEMEG_SND_GETIMAGE, null);
                    }
                } else {
                    // Code 0x02 restarts without a warning. Every non-zero code also clears the
                    // block, which lets the next successful round upload again.
                    if (hCFCode != 0x02) {
                        Log.w(TAG, "[decodeRcvMsg] hCFCode is not OK -> " + String.format("%02X", hCFCode));
                    }

                    setFingerprintScanBlock(false);
                    sendHandlerMsg(FPScanHandler, HANDLEMEG_SND_GETIMAGE, null);
                }
            } else if (hPID == 0x08) {
                // A data packet counts only right after an acknowledged UPCHAR; otherwise nothing
                // is posted, and the pending delayed GETIMAGE restarts the loop.
                if (eStatus == SCANSTATUS.READY_RCVCHAR) {

                    // Set before broadcasting, so the following rounds stop after GENCHAR until a
                    // non-zero code clears it.
                    setFingerprintScanBlock(true);
                    // The payload is the whole framed packet, start bytes and checksum included.
                    sendFingerprintBR(RcvMsg);

                    sendHandlerMsg(FPScanHandler, HANDLEMEG_SND_GETIMAGE, null);
                } else {
                    Log.w(TAG, "[decodeRcvMsg] Not supported eStatus -> " + eStatus);
                }
            } else {
                // Any other packet ID restarts the loop at once instead of waiting for the
                // timeout.
                Log.w(TAG, "[decodeRcvMsg] hPID is not OK -> " + String.format("%02X", hPID));
                sendHandlerMsg(FPScanHandler, HANDLEMEG_SND_GETIMAGE, null);
            }
        }catch (Exception e){
            Log.e(TAG, "[Exception] decodeRcvMsg(byte[] RcvMsg)");
            e.printStackTrace();
        }
    }

    /**
     * setPackage limits delivery to receivers inside this app; the raw packet travels in the
     * FINGERPRINT_DATA extra.
     */
    private void sendFingerprintBR(byte[] hData){

        try{
            Intent intent = new Intent();
            intent.setAction(Declare.PrivateBR.FINGERPRINT_DETECTED);
            intent.setPackage(getPackageName());
            intent.putExtra(Declare.PrivateBR.FINGERPRINT_DATA, hData);
            getApplicationContext().sendBroadcast(intent);
        }catch (Exception e){
            Log.e(TAG, "[Exception] sendFingerprintBR(byte[] hData)");
            e.printStackTrace();
        }

    }

    /********** HandlerMsg *********/
    public Handler FPScanHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so sends, status changes and decoding happen one at a time
            // in posting order. Each SND case records its request in the scan status that
            // decodeRcvMsg later checks.
            switch (msg.what) {

                case HANDLEMEG_SND_GETIMAGE:
                    setScanStatus(SCANSTATUS.REQ_GETIMAGE);
                    sendPacketMsg(makeGetimageMsg());
                    break;

                case HANDLEMEG_SND_UPCHAR:
                    setScanStatus(SCANSTATUS.REQ_UPCHAR);
                    sendPacketMsg(makeUpcharMsg());
                    break;

                case HANDLEMEG_SND_GENCHAR:
                    setScanStatus(SCANSTATUS.REQ_GENCHAR);
                    sendPacketMsg(makeGencharMsg());
                    break;

                case HANDLEMEG_RCV_MSG:
                    // msg.obj is the array copied by receivedMsg.
                    decodeRcvMsg((byte[]) msg.obj);
                    break;

            }
        }
    };

    /**
     * Queues the message behind those already posted, so it never runs inline in the caller.
     */
    private void sendHandlerMsg(Handler Handle, int nStatus, Object Msg) {

        try {
            Message msg = Handle.obtainMessage();
            msg.what = nStatus;
            msg.obj = Msg;
            Handle.sendMessage(msg);
        }catch (Exception e){
            Log.e(TAG, "[Exception] sendHandlerMsg(Handler Handle, int nStatus, Object Msg)");
            e.printStackTrace();
        }
    }

    /**
     * The message becomes due nDelay milliseconds from now; sendPacketMsg uses this for the reply
     * timeout.
     */
    private void sendHandlerMsgDelay(Handler Handle, int nStatus, Object Msg, int nDelay) {

        try {
            Log.i(TAG, "[sendHandlerMsgDelay] nStatus ["+nStatus+"]");
            Message msg = Handle.obtainMessage();
            msg.what = nStatus;
            msg.obj = Msg;
            Handle.sendMessageDelayed(msg, nDelay);
        }catch (Exception e){
            Log.e(TAG, "[Exception] sendHandlerMsgDelay(Handler Handle, int nStatus, Object Msg, int nDelay)");
            e.printStackTrace();
        }
    }

    /********** Thread **********/
    // Receive Serial data Thread
    private SerialDataReceiver mSerialDataReceiver;


    /**
     * Polls the input stream and frames packets byte by byte. nRcvDataCnt is both the write index
     * into hRcvData and the state: indexes 0 to 5 must match the fixed start and reader-ID bytes,
     * and any mismatch restarts at 0. Later bytes are stored, and those before the checksum are
     * summed unsigned into sCSCal; the last two bytes form sCSRcv, and only a packet whose sums
     * match is handed to receivedMsg.
     */
    public class SerialDataReceiver extends Thread {
        Handler FPReaderMgrHandler;

        /**
         * Deadline of the current receive window, in System.currentTimeMillis() terms.
         */
        long lRcvTimeLimit = 0;
        int nRcvDataCnt = 0;
        byte[] hRcvBuffer;
        short sCSCal = 0;
        short sCSRcv = 0;

        int nAvailable=0;
        /**
         * Length field of the packet being framed, built from indexes 7 and 8.
         */
        char cPacketlength=0;
        boolean bRcvDone = false;

        public SerialDataReceiver (Handler Hander){
            Log.i(TAG, "[SerialDataReceiver(Handle)] === START ===");

            FPReaderMgrHandler = Hander;
        }

        @Override
        public void run(){

            try {
                Log.i(TAG, "[SerialDataReceiver.run()] === START ===");

                // Runs until interrupted, or returns when mInputStream is null; each pass ends
                // with a 10 ms sleep.
                while(!isInterrupted()){

                    try {

                        if(mInputStream == null) {
                            Log.i(TAG, "[SerialDataReceiver.run()] mInputStream is null!!");
                            return;
                        }

                        if (mInputStream.available() > 0) {

                            lRcvTimeLimit = System.currentTimeMillis() + SERIAL_RECEIVE_TIMEOUT;
                            // A new window starts framing at index 0 and drops any half-framed
                            // packet left from an earlier window.
                            nRcvDataCnt = 0;
                            // Inside the window the stream is polled without pause, so a packet
                            // that arrives over several reads is still framed as one.
                            while (lRcvTimeLimit > System.currentTimeMillis()) {

                                if (mInputStream.available() > 0) {

                                    //Received Data
                                    hRcvBuffer = new byte[mInputStream.available()];
                                    mInputStream.read(hRcvBuffer);

                                    //check
                                    for (int i = 0; i < hRcvBuffer.length; i++) {
                                        if (nRcvDataCnt == 0) {
                                            if (hRcvBuffer[i] == Declare.FPReaderPacket.STX[0]) {
                                                hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                                nRcvDataCnt++;
                                            } else {
                                                nRcvDataCnt = 0;
                                            }
                                        } else if (nRcvDataCnt == 1) {
                                            if (hRcvBuffer[i] == Declare.FPReaderPacket.STX[1]) {
                                                hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                                nRcvDataCnt++;
                                            } else {
                                                nRcvDataCnt = 0;
                                            }
                                        } else if (nRcvDataCnt == 2) {
                                            if (hRcvBuffer[i] == Declare.FPReaderPacket.ID_READER[0]) {
                                                hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                                nRcvDataCnt++;
                                            } else {
                                                nRcvDataCnt = 0;
                                            }
                                        } else if (nRcvDataCnt == 3) {
                                            if (hRcvBuffer[i] == Declare.FPReaderPacket.ID_READER[1]) {
                                                hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                                nRcvDataCnt++;
                                            } else {
                                                nRcvDataCnt = 0;
                                            }
                                        } else if (nRcvDataCnt == 4) {
                                            if (hRcvBuffer[i] == Declare.FPReaderPacket.ID_READER[2]) {
                                                hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                                nRcvDataCnt++;
                                            } else {
                                                nRcvDataCnt = 0;
                                            }
                                        } else if (nRcvDataCnt == 5) {
                                            if (hRcvBuffer[i] == Declare.FPReaderPacket.ID_READER[3]) {
                                                hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                                nRcvDataCnt++;
                                            } else {
                                                nRcvDataCnt = 0;
                                            }
                                        } else if (nRcvDataCnt == 6) {
                                            // Index 6 is the packet ID and starts the sum, so the
                                            // checksum covers packet ID, length and payload but
                                            // not the start or reader-ID bytes, the same bytes
                                            // makePacketMsg sums.
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[i];

                                            sCSCal = 0;
                                            sCSCal += (hRcvData[nRcvDataCnt] & 0xff);

                                            nRcvDataCnt++;

                                        } else if (nRcvDataCnt == 7) {
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                            sCSCal += (hRcvData[nRcvDataCnt] & 0xff);

                                            // High byte of the length field.
                                            cPacketlength = (char)(hRcvData[nRcvDataCnt]<<8);
                                            nRcvDataCnt++;

                                        } else if (nRcvDataCnt == 8) {
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                            sCSCal += (hRcvData[nRcvDataCnt] & 0xff);

                                            cPacketlength += (hRcvData[nRcvDataCnt] & 0xff);
                                            nRcvDataCnt++;

                                            // Example: a length field of 3 gives 12, so index 9 is
                                            // the single code byte that decodeRcvMsg reads and
                                            // indexes 10 and 11 hold the checksum. The value is
                                            // set here, before any later index is compared with
                                            // it.
                                            SERIAL_PACKET_EXPECTED_LENGTH = SERIAL_PACKET_FIXEDBASE_LENGTH + cPacketlength;
                                        } else if ( 8 < nRcvDataCnt && nRcvDataCnt < (SERIAL_PACKET_EXPECTED_LENGTH-2) ) {
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                            sCSCal += (hRcvData[nRcvDataCnt] & 0xff);

                                            nRcvDataCnt++;
                                        } else if (nRcvDataCnt == (SERIAL_PACKET_EXPECTED_LENGTH-2)) {
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                            nRcvDataCnt++;
                                        } else if (nRcvDataCnt == (SERIAL_PACKET_EXPECTED_LENGTH-1)) {
                                            hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                            // Big-endian, matching the order that makePacketMsg
                                            // writes.
                                            sCSRcv = (short)(((hRcvData[nRcvDataCnt-1] & 0xff) << 8) | (hRcvData[nRcvDataCnt] & 0xff));
                                            nRcvDataCnt++;

                                            // On a mismatch the packet is dropped and nothing is
                                            // posted; the request's reply timeout asks again.
                                            if(sCSCal == sCSRcv){
                                                receivedMsg(hRcvData, nRcvDataCnt);

                                                // Framing restarts at index 0 and the loop over this
                                                // read goes on, so a second packet in the same read
                                                // is framed as well.
                                                nRcvDataCnt = 0;
                                                bRcvDone = true;

                                                if(i + 1 < hRcvBuffer.length){
                                                    try {
                                                        byte[] packet = new byte[SERIAL_PACKET_MAX_LENGTH];
                                                        System.arraycopy(hRcvBuffer, i + 1, packet, 0, hRcvBuffer.length - (i + 1));
                                                        System.arraycopy(hRcvBuffer, 0, packet, 0, hRcvBuffer.length);

                                                        // More data follows the packet in this read: extend the receive window
                                                        lRcvTimeLimit = System.currentTimeMillis() + SERIAL_RECEIVE_TIMEOUT;
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "[Exception] The packet received more than two packets!!!");
                                                        e.printStackTrace();
                                                    }
                                                }
                                                else			{
                                                    // Whole buffer consumed: end the receive window
                                                    lRcvTimeLimit = System.currentTimeMillis() - 1;
                                                }
                                            }else{
                                                Log.w(TAG, "[SerialDataReceiver.run()] Checksum is incorrect!!");
                                                // The bad packet is discarded and framing restarts
                                                // on the next byte.
                                                nRcvDataCnt = 0;
                                            }
                                        } else {
                                            // Any index not matched above restarts framing.
                                            nRcvDataCnt = 0;
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "[Exception] @while (!isInterrupted())");
                        e.printStackTrace();
                    }

                    try {
                        // The pause keeps the outer poll from spinning while the port is idle.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "[InterruptedException] (SerialDataReceiver.run()) Thread.sleep(10)");
                        e.printStackTrace();
                    }

                }

                Log.d(TAG, "[SerialDataReceiver.run()] After !! [while (!isInterrupted())] !!");

            } catch (Exception e) {
                Log.e(TAG, "[Exception] (SerialDataReceiver.run())");
                e.printStackTrace();
            }
        }
    }

    /**
     * Sleeps in 10 ms steps until interrupted and does nothing else; the handler passed in is only
     * stored.
     */
    public class FingerprintScanThread extends Thread {
        Handler FPReaderMgrHandler;

        public FingerprintScanThread (Handler Handler){
            Log.i(TAG, "[FingerprintScanThread] === START ===");

            FPReaderMgrHandler = Handler;
        }

        @Override
        public void run(){

            try{
                Log.i(TAG, "[FingerprintScanThread.run()] === START ===");

                while(!isInterrupted()){

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "[InterruptedException] (FingerprintScanThread.run()) Thread.sleep(10)");
                        e.printStackTrace();
                    }

                }

                Log.d(TAG, "[FingerprintScanThread.run()] After !! [while (!isInterrupted())] !!");

            }catch (Exception e){
                Log.e(TAG, "[Exception] FingerprintScanThread.run()");
                e.printStackTrace();
            }
        }
    }

}
