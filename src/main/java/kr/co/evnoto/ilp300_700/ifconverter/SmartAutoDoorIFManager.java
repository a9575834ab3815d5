/*
 * Bridges an RS-485 serial line and TCP/IP. A receiver thread reads bytes from the serial port and
 * forwards them to a configured monitoring host and to an optional listener. A server thread
 * accepts TCP connections and writes what each client sends onto the same serial port.
 * startSmartAutoDoorManager opens the port, which fills the shared output and input streams,
 * before starting the server, since the socket handlers and the static send methods all write
 * through mOutputStream. Outgoing command frames are 28 bytes with a checksum from makeChecksum,
 * and bCheckPacket decides whether incoming serial data is forwarded raw in 80 ms bursts or as
 * framed packets.
 */
package kr.co.evnoto.ilp300_700.ifconverter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.InvalidParameterException;

import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.Global;
import kr.co.evnoto.ilp300_700.rfreader.RFReaderManager;

public class SmartAutoDoorIFManager {

    final static String TAG = "SmartAutoDoorIFManager";
    /**
     * Verbose, debug and info logging each have their own switch, read by the LOG helpers below;
     * error logs go straight to Log.e and are not switched off.
     */
    static boolean bLOG = true;
    static boolean bLOG_DEBUG = true;
    static boolean bLOG_INFO = true;
    private static void LOG(String msg) { if(bLOG) Log.v(TAG, msg); }
    private static void LOG_DEBUG(String msg) { if(bLOG_DEBUG) Log.d(TAG, msg); }
    private static void LOG_INFO(String msg) { if(bLOG_INFO) Log.i(TAG, msg); }

    /**
     * Static, so each new manager or server starter overwrites the context seen by all instances.
     */
    static Context mContext;

    /**
     * Static so the static sendReplySmartKeyAccess can write to the serial port; it stays null
     * until startSerialPort succeeds, and any send made before then throws, is caught and only
     * logged.
     */
    protected static OutputStream mOutputStream;
    protected InputStream mInputStream;

    /**
     * Milliseconds a server-side connection handler waits for the first bytes before it stops
     * waiting to read.
     */
    static int TIMEOUT_iMAP_WAIT = 1*1000;
    /**
     * Deadline shared by all connection handler threads, since it is static; each handler sets it
     * to its own start time plus the wait timeout.
     */
    static long lSocketConnectionPeriod;
    /**
     * A client connection is read once into a buffer of this size, so at most 60 bytes per
     * connection reach the serial port.
     */
    static int SOCKET_BUFFER_SIZE_READ = 60;

    /**
     * Result codes are offsets from 100: in progress is 200, timeouts 800 and 801, errors 900 to
     * 902, and none is 1000.
     */
    public final int HANDLE_MSG_DONE = 100;
    public final int HANDLE_MSG_ING = HANDLE_MSG_DONE + 100;
    public final int HANDLE_MSG_ERROR_TIMEOUT = HANDLE_MSG_DONE + 700;
    public final int HANDLE_MSG_ERROR_TIMEOUT_READ = HANDLE_MSG_DONE + 701;
    public final int HANDLE_MSG_ERROR = HANDLE_MSG_DONE + 800;
    public final int HANDLE_MSG_ERROR_READ = HANDLE_MSG_DONE + 801;
    public final int HANDLE_MSG_ERROR_MESSAGE = HANDLE_MSG_DONE + 802;
    public final int HANDLE_MSG_NONE = HANDLE_MSG_DONE + 900;


    /**
     * Split on underscores by openSerialPort: field 1 becomes the device path /dev/ttyS3, field 3
     * the baud rate 9600, and field 0 appears only in log messages.
     */
    private final String SERIALPORTINFO = "COM3_ttyS3_Baudrate_9600";

    private SerialPort mSerialPort = null;
    RS485EventListener mRS485EventListener;
    private SerialDataReceiver mSerialDataReceiver;

    /**
     * Length in milliseconds of each receive window, counted from the poll that first finds bytes
     * available.
     */
    int SERIAL_RECEIVE_TIMEOUT = 80;
    /**
     * Packet length without payload; byte 4 of a framed packet adds its payload length to this
     * minimum.
     */
    int SERIAL_PACKET_EXPECTED_LENGTH_MIN = 8;
    int SERIAL_PACKET_EXPECTED_LENGTH = SERIAL_PACKET_EXPECTED_LENGTH_MIN;
    /**
     * Size of hRcvData; a framed packet whose announced length exceeds it is dropped while its
     * header is parsed, which keeps every store inside the buffer.
     */
    int SERIAL_PACKET_MAX_LENGTH = 112;
    boolean bSTART_DATA = false;
    int nHandlerResult = HANDLE_MSG_NONE;
    byte[] hRcvData = new byte[SERIAL_PACKET_MAX_LENGTH];
    /**
     * Its byte 4 holds 0x07, so the framed parser expects 8 + 7 = 15 bytes, which matches its
     * length, and it ends in 0x29, so it passes the framed checks.
     */
    byte[] hSamplePacket = new byte[]{
            (byte) 0x28, (byte) 0x31, (byte) 0x42, (byte) 0xA0, (byte) 0x07,
            (byte) 0x12, (byte) 0x11, (byte) 0x22, (byte) 0x33,
            (byte) 0x44, (byte) 0x55, (byte) 0x66, (byte) 0x77, (byte) 0x28, (byte) 0x29
    };

    /**
     * False selects the raw mode of SerialDataReceiver, which forwards each burst unchanged; true
     * selects the framed parser, which passes only complete packets.
     */
    boolean bCheckPacket = false;

    public SmartAutoDoorIFManager(Context context) {
        mContext = context;
    }

    /**
     * Builds a 28-byte frame: three fixed header bytes, a command byte of 0x7A when bOpen is true
     * and 0x7F otherwise, the 22 data bytes at positions 4 to 25, the checksum at 26 and 0x03 at
     * 27.
     */
    public static void sendReplySmartKeyAccess(boolean bOpen, byte[] hData){
        try {
            LOG("[sendReplySmartKeyAccess] bOpen = " + bOpen +", hData.length = " + hData.length);

            // Any other length is rejected because the frame layout and the checksum slot at
            // length minus 2 assume exactly 22 data bytes.
            if(hData.length != 22){
                Log.e(TAG, "[sendReplySmartKeyAccess] hData.length is out of range!!");
                return;
            }

            byte[] hMsg = new byte[hData.length + 6];

            int index = 0;
            hMsg[index++] = 0x02;
            hMsg[index++] = 0x11;
            hMsg[index++] = (byte) 0x1A;

            if(bOpen)
                hMsg[index++] = 0x7A;
            else
                hMsg[index++] = 0x7F;

            for(int i = 0; i < hData.length; i++){
                hMsg[index++] = hData[i];
            }

            // Must follow the copy of the data bytes, since the checksum covers positions 1
            // through 25 of the finished frame.
            hMsg[hMsg.length-2] = makeChecksum(hMsg);
            hMsg[hMsg.length-1] = 0x03;

            mOutputStream.write(hMsg);
            mOutputStream.flush();

            LOG_INFO("[sendReplySmartKeyAccess] hMsg = " + Global.printHexs(hMsg));

        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] sendReplySmartKeyAccess(bOpen, hData)");
            e.printStackTrace();
        }
    }

    /**
     * Folds each byte from index 1 up to but not including the last two into one byte by XOR and
     * then adding 1, wrapping modulo 256; the first byte and the checksum and end slots are left
     * out. For the status request (0x11, 0x1A, then 23 zeros): 0 XOR 0x11 plus 1 is 0x12; 0x12 XOR
     * 0x1A is 0x08, plus 1 is 0x09; each zero then adds 1, giving 0x20.
     */
    public static byte makeChecksum(byte[] hData){
        byte checkSum = 0x00;

        try {
            for(int i = 1; i < hData.length-2; i++){
                checkSum = (byte) ((byte) (checkSum^hData[i]) + 1);
            }

            LOG_DEBUG("[makeChecksum] hData = " + Global.HextoString(checkSum));
            return checkSum;
        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] makeChecksum(hData)");
            e.printStackTrace();
        }

        // Returned only when the loop throws, for example on a null array; stored as a byte it is
        // 0xFF.
        return -1;
    }

    /**
     * Stops at the first step that fails, so a serial failure leaves the TCP server unstarted; an
     * exception from either step also yields false.
     */
    public boolean startSmartAutoDoorManager(){

        try {
            if(!startSerialPort())
                return false;

            if(!startIFConvertSVR()){
                return false;
            }

        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] startSmartAutoDoorManager()");
            e.printStackTrace();
            return false;
        }

        return true;
    }



    /**
     * Opens the port, copies its streams into the shared fields and starts SerialDataReceiver,
     * which reads mInputStream on its own thread; any failure is logged and reported as false.
     */
    public boolean startSerialPort() {

        try {
            LOG_INFO("[startSerialPort] ===== START =====");
            mSerialPort = openSerialPort(SERIALPORTINFO);
            LOG_INFO("[startSerialPort] Open FD : " + mSerialPort.get_FD());

            if(mSerialPort==null){
                Log.e(TAG, "[startSerialPort] mSerialPort is null!!");
                return false;
            }

            LOG_INFO("[startSerialPort] ReceiveSerialDataThread Create : "+mSerialPort.toString());

            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            // The receiver gets the handler held in RFReaderManager's static field and keeps it as
            // CRHandler.
            mSerialDataReceiver = new SerialDataReceiver(RFReaderManager.RFReaderManagerHandler);
            mSerialDataReceiver.start();
        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] startCardReaderSerial()");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reuses an already open port: only when mSerialPort is null does it parse SerialInfo and open
     * the device. Parse or open failures are caught, logged and turned into a null return rather
     * than thrown.
     */
    public SerialPort openSerialPort(String SerialInfo) throws SecurityException, IOException, InvalidParameterException {

        try {
            LOG_INFO("[openSerialPort] ===== START =====");
            if (mSerialPort == null) {
                String [] arrSplit = SerialInfo.split("_");

                int nBaudrate = Integer.parseInt(arrSplit[3], 10);
                String strPath = "/dev/"+arrSplit[1];
                LOG_INFO("[openSerialPort] nBaudrate ["+nBaudrate+"], strPath ["+strPath+"]");

                if ( (strPath.length() < 0) ||	(nBaudrate < 0) ) {
                    throw new InvalidParameterException();
                }
                LOG_INFO("[openSerialPort] Serialport will be open though " + arrSplit[0]);
                // Kept in mSerialPort, so later calls return this port without reopening the
                // device.
                mSerialPort = new SerialPort(new File(strPath), nBaudrate, 0);
                LOG_INFO("[openSerialPort] "+ arrSplit[0]+" opened!");
                LOG_INFO("[openSerialPort] mSerialPort : " + mSerialPort);
                LOG_INFO("[openSerialPort] mSerialPort FD : " + mSerialPort.get_FD());

            }
        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] openSerialPort(SerialInfo)");
            e.printStackTrace();
            return null;
        }
        return mSerialPort;
    }


    /**
     * Sends a 28-byte frame with command byte 0x00 and all data bytes zero; makeChecksum over it
     * yields 0x20.
     */
    public void sendRequestStatus(){
        try {
            LOG("[sendRequestStatus] ===== START =====");

            byte[] hMsg = new byte[28];

            int index = 0;
            hMsg[index++] = 0x02;
            hMsg[index++] = 0x11;
            hMsg[index++] = (byte) 0x1A;
            hMsg[index++] = 0x00;

            // Fills positions 4 to 24; position 25 keeps the zero the new array already holds.
            for(int i = 4; i < 25; i++){
                hMsg[index++] = 0x00;
            }

            hMsg[26] = makeChecksum(hMsg);
            hMsg[27] = 0x03;

            LOG_INFO("[sendRequestStatus] hMsg = " + Global.printHexs(hMsg));
            mOutputStream.write(hMsg);
            mOutputStream.flush();
        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] sendRequestStatus()");
            e.printStackTrace();
        }
    }

    /**
     * Same layout as the status request but with command byte 0x0A: the checksum is 0x09 after
     * byte 2, 0x09 XOR 0x0A plus 1 = 0x04 after byte 3, and 22 zero bytes bring it to 0x1A.
     */
    public void sendRequestFWVer(){
        try {
            LOG("[sendRequestFWVer] ===== START =====");

            byte[] hMsg = new byte[28];

            int index = 0;
            hMsg[index++] = 0x02;
            hMsg[index++] = 0x11;
            hMsg[index++] = (byte) 0x1A;

            hMsg[index++] = 0x0A;

            for(int i = 4; i < 26; i++){
                hMsg[index++] = 0x00;
            }

            hMsg[26] = makeChecksum(hMsg);
            hMsg[27] = 0x03;

            LOG_INFO("[sendRequestFWVer] hMsg = " + Global.printHexs(hMsg));
            mOutputStream.write(hMsg);
            mOutputStream.flush();
        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] sendRequestFWVer()");
            e.printStackTrace();
        }
    }

    /**
     * Writes the bytes unchanged, with no framing or checksum added; the socket handlers use it to
     * pass client data to the serial line. Returns false if the write throws, including when the
     * port was never opened.
     */
    public boolean sendPacketMsg(byte[] hData){
        try {
            LOG_INFO("[sendPacketMsg] hData = " + Global.printHexs(hData));
            mOutputStream.write(hData);
            mOutputStream.flush();
        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] sendPacketMsg(hData)");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes the fixed hSamplePacket, a framed packet of the shape the framed parser accepts.
     */
    public boolean sendSamplePacketMsg(){
        try {
            LOG_INFO("[sendSamplePacketMsg] hData = " + Global.printHexs(hSamplePacket));
            mOutputStream.write(hSamplePacket);
            mOutputStream.flush();
        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] sendSamplePacketMsg(hData)");
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * The port is bound in the IFConvertServerStarter constructor, so a port that cannot be bound
     * surfaces here as an UncheckedIOException and gives false; accepting connections then runs on
     * the new thread.
     */
    public boolean startIFConvertSVR(){
        try {
            new IFConvertServerStarter(mContext, true).start();
        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] startIFConvertSVR()");
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Each call starts a new IFConvertClient thread with the data, host and port, so it returns
     * without waiting for the transfer.
     */
    public void sendRS485toEthernet(byte[] hData, String strServerIPAdd, int nServerPort){

        try {
            new IFConvertClient(hData, strServerIPAdd, nServerPort).start();

        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] sendRS485toEthernet(byte[] msg, String targetip, int targetport)");
            e.printStackTrace();
        }
    }

    /**
     * Uses the monitoring host and port read from Configure at call time.
     */
    public void sendRS485toEthernet(byte[] hData){

        try {
            new IFConvertClient(hData, Configure.ConfigValue.strMonitoringPCIPAddress, Configure.ConfigValue.nSmartAutodoorServerPortNum).start();

        }
        catch (Exception e) {
            Log.e(TAG, "[Exception] sendRS485toEthernet(byte[] msg)");
            e.printStackTrace();
        }
    }

    /**
     * The listener is called on the receiver thread, not the caller's; releasing it sets the field
     * to null, which the receiver checks before each call.
     */
    public void setRS485EventListener(RS485EventListener RS485EventListener){
        mRS485EventListener = RS485EventListener;
    }

    public void releaseRS485EventListener(){
        mRS485EventListener = null;
    }

    /**
     * Polls the serial input every 10 ms. When bytes appear it opens an 80 ms window and either
     * collects framed packets within it or waits it out and forwards everything available as one
     * chunk.
     */
    public class SerialDataReceiver extends Thread {

        /**
         * Parser state is kept here and in the outer hRcvData and SERIAL_PACKET_EXPECTED_LENGTH,
         * and carries over between chunks within a window until reset.
         */
        byte[] hRcvBuffer;
        long lRcvTimeLimit = 0;
        int nRcvDataCnt = 0;
        byte hChecksum = 0x00;
        int nAvailable = 0;
        boolean bRcvDone = false;

        Handler CRHandler;

        public SerialDataReceiver(Handler CRHandler) {
            LOG_INFO("[SerialDataReceiver(Handle)] === START ===");
            this.CRHandler = CRHandler;
        }

        @Override
        public void run() {
            try {
                LOG_INFO("[SerialDataReceiver.run()] === START ===");
                while (!isInterrupted()) {

                    // A null stream ends the thread; the loop does not wait for a port to be
                    // opened later.
                    if (mInputStream == null){
                        LOG_INFO("[SerialDataReceiver.run()] mInputStream is null!!");
                        return;
                    }

                    try {
                        if(mInputStream.available() > 0){
                            // The window starts at the poll that first finds data, so a frame is
                            // collected in one pass only if it all arrives within 80 ms of its
                            // first byte.
                            lRcvTimeLimit = (System.currentTimeMillis() + SERIAL_RECEIVE_TIMEOUT);
                            if(bCheckPacket){
                                while (lRcvTimeLimit > System.currentTimeMillis()) {
                                    if(mInputStream.available() > 0){
                                        hRcvBuffer = new byte[mInputStream.available()];
                                        mInputStream.read(hRcvBuffer);

                                        for(int i = 0; i < hRcvBuffer.length; i++){

                                            // Framed state machine keyed on the count of bytes
                                            // kept: a packet must start with 0x28, bytes 1 to 3
                                            // are kept as they come, byte 4 sets the expected
                                            // length, later bytes are payload up to length minus
                                            // 2, and the last byte must be 0x29. Any mismatch
                                            // drops what was gathered and waits for a new 0x28.
                                            if(nRcvDataCnt == 0){
                                                if(hRcvBuffer[i] == 0x28){
                                                    hRcvData[nRcvDataCnt++] = hRcvBuffer[i];
                                                }
                                                else{
                                                    nRcvDataCnt = 0;
                                                    SERIAL_PACKET_EXPECTED_LENGTH = SERIAL_PACKET_EXPECTED_LENGTH_MIN;
                                                }
                                            }
                                            else if(nRcvDataCnt == 1){
                                                hRcvData[nRcvDataCnt++] = hRcvBuffer[i];
                                            }
                                            else if(nRcvDataCnt == 2){
                                                hRcvData[nRcvDataCnt++] = hRcvBuffer[i];
                                            }
                                            else if(nRcvDataCnt == 3){
                                                hRcvData[nRcvDataCnt++] = hRcvBuffer[i];
                                            }
                                            else if(nRcvDataCnt == 4){
                                                hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                                // For the sample packet byte 4 is 0x07, so 8 + 7 =
                                                // 15 bytes are expected and the closing 0x29 must
                                                // sit at index 14.
                                                SERIAL_PACKET_EXPECTED_LENGTH = SERIAL_PACKET_EXPECTED_LENGTH_MIN + hRcvData[nRcvDataCnt];
                                                nRcvDataCnt++;

                                                // A length that does not fit the receive buffer starts over
                                                if(SERIAL_PACKET_MAX_LENGTH < SERIAL_PACKET_EXPECTED_LENGTH){
                                                    nRcvDataCnt = 0;
                                                    SERIAL_PACKET_EXPECTED_LENGTH = SERIAL_PACKET_EXPECTED_LENGTH_MIN;
                                                }
                                            }
                                            else if(4 < nRcvDataCnt && nRcvDataCnt < SERIAL_PACKET_EXPECTED_LENGTH -1){
                                                hRcvData[nRcvDataCnt++] = hRcvBuffer[i];
                                            }
                                            else if(nRcvDataCnt == SERIAL_PACKET_EXPECTED_LENGTH -1 ){
                                                if(hRcvBuffer[i] == 0x29){
                                                    hRcvData[nRcvDataCnt] = hRcvBuffer[i];
                                                    nRcvDataCnt++;

                                                    // Copies only the filled part of hRcvData, since
                                                    // that buffer is reused for the next packet.
                                                    byte[] hRcvPacket = new byte[nRcvDataCnt];
                                                    for(int j = 0; j < nRcvDataCnt; j++){
                                                        hRcvPacket[j] = hRcvData[j];
                                                    }
                                                    LOG_DEBUG("[SerialDataReceiver.run()] [DONE] hRcvData = " + Global.printHexs(hRcvPacket));
                                                    sendRS485toEthernet(hRcvPacket, Configure.ConfigValue.strMonitoringPCIPAddress, Configure.ConfigValue.nSmartAutodoorServerPortNum);

                                                    if(mRS485EventListener != null)
                                                        mRS485EventListener.on485RcvEvent(hRcvPacket);

                                                    nRcvDataCnt = 0;

                                                    SERIAL_PACKET_EXPECTED_LENGTH = SERIAL_PACKET_EXPECTED_LENGTH_MIN;
                                                    bRcvDone = true;
                                                    // Pushing the deadline into the past ends the window
                                                    // after the current chunk; bytes still left in
                                                    // hRcvBuffer go through the loop first.
                                                    lRcvTimeLimit = System.currentTimeMillis() - 1;
                                                }
                                                else {
                                                    nRcvDataCnt = 0;
                                                    SERIAL_PACKET_EXPECTED_LENGTH = SERIAL_PACKET_EXPECTED_LENGTH_MIN;
                                                }
                                            }
                                            else{
                                                nRcvDataCnt = 0;
                                                SERIAL_PACKET_EXPECTED_LENGTH = SERIAL_PACKET_EXPECTED_LENGTH_MIN;
                                            }
                                        }
                                    }
                                }

                                // Anything half collected when the window ends is discarded, so a
                                // packet that straddles two windows is not delivered.
                                nRcvDataCnt = 0;
                                SERIAL_PACKET_EXPECTED_LENGTH = SERIAL_PACKET_EXPECTED_LENGTH_MIN;

                                if(bRcvDone){
                                    bRcvDone = false;
                                    LOG_DEBUG("[SerialDataReceiver.run()] Receive done!!");
                                }
                                else{
                                    LOG_DEBUG("[SerialDataReceiver.run()] Receive timeout!!");
                                }
                            }
                            else{
                                // Raw mode: waiting out the window lets the rest of a burst
                                // arrive, so bytes received within 80 ms of the first are
                                // forwarded together as one chunk.
                                while (lRcvTimeLimit > System.currentTimeMillis()){
                                    Thread.sleep(10);
                                }

                                if(mInputStream.available() > 0){
                                    hRcvBuffer = new byte[mInputStream.available()];
                                    mInputStream.read(hRcvBuffer);

                                    LOG_DEBUG("[SerialDataReceiver.run()] hRcvBuffer.length = " + hRcvBuffer.length);
                                    LOG_DEBUG("[SerialDataReceiver.run()] hRcvBuffer = " + Global.printHexs(hRcvBuffer));

                                    sendRS485toEthernet(hRcvBuffer, Configure.ConfigValue.strMonitoringPCIPAddress, Configure.ConfigValue.nSmartAutodoorServerPortNum);

                                    if(mRS485EventListener != null)
                                        mRS485EventListener.on485RcvEvent(hRcvBuffer);
                                }
                            }
                        }

                    }
                    catch (Exception e) {
                        // An exception in one pass is logged and polling continues; only a null
                        // stream or an exception outside this block ends the thread.
                        Log.e(TAG, "[Exception] @while (!isInterrupted())");
                        e.printStackTrace();
                    }

                    // Spaces the polls 10 ms apart.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "[InterruptedException] (SerialDataReceiver.run()) Thread.sleep(10)");
                        e.printStackTrace();
                    }
                }

                LOG_DEBUG("[SerialDataReceiver.run()] After !! [while (!isInterrupted())] !!");
            }
            catch (Exception e) {
                Log.e(TAG, "[Exception] (SerialDataReceiver.run())");
                e.printStackTrace();
            }
        }
    }

    public interface RS485EventListener {

        public void on485RcvEvent(byte[] hData);
    }

    /**
     * Serves one accepted connection: waits up to 1 s for data, reads a single chunk of at most 60
     * bytes, writes it to the serial port and closes the socket.
     */
    public class IFConvertSVRProc extends Thread {

        Socket IFCvtSock;

        public IFConvertSVRProc(Socket IFSock) {
            IFCvtSock = IFSock;
        }

        @Override
        public void run() {
            try{
                LOG_INFO("[IFConvertSVRProc().run()] Received something!!");
                // When device input is disabled the connection is closed at once without reading.
                if(!Global.getEnableDeviceInput()){
                    Log.e(TAG, "[IFConvertSVRProc().run()] Global.getEnableDeviceInput() = " + Global.getEnableDeviceInput());
                    IFCvtSock.close();
                    return;
                }

                InputStream is = null;
                int nLength = 0;

                is = IFCvtSock.getInputStream();
                // With linger on, close blocks while unsent data remains, up to the given timeout.
                IFCvtSock.setSoLinger(true, 3000);
                lSocketConnectionPeriod = System.currentTimeMillis() + TIMEOUT_iMAP_WAIT;
                // Waits in 10 ms steps until data is available or the deadline 1000 ms ahead
                // passes.
                while (is.available() <= 0 && System.currentTimeMillis() < lSocketConnectionPeriod) { try{Thread.sleep(10);}catch (InterruptedException e) {e.printStackTrace();} }

                if (is.available() > 0) {
                    byte[] strBuffer = new byte[SOCKET_BUFFER_SIZE_READ];
                    // A single read; bytes that arrive after it, or beyond the 60-byte buffer, are
                    // not forwarded.
                    nLength = is.read(strBuffer);

                    // Trims the buffer to the count actually read before it is sent.
                    byte[] hRcvPacket = new byte[nLength];
                    for(int i = 0; i < nLength; i++){
                        hRcvPacket[i] = strBuffer[i];
                    }
                    Log.e(TAG, "hRcvPacket = " + Global.printHexs(hRcvPacket));
                    sendPacketMsg(hRcvPacket);

                    IFCvtSock.close();
                }

                // The socket is still open here only when no data came within the wait; it is then
                // held another second and closed.
                if (!IFCvtSock.isClosed()) {
                    try{Thread.sleep(1000);}catch (InterruptedException e) {Log.e(TAG, "[Exception] IFCvtSock.isBound()");e.printStackTrace();}
                    Log.e(TAG, "[Exception] IFCvtSock still opened!!");
                    IFCvtSock.close();
                }
            }
            catch (IOException e) {
                Log.e(TAG, "[Exception] IFConvertSVRProc.run() ===== 5 =====");
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the server socket in its constructor, then in run accepts connections and hands each
     * to its own IFConvertSVRProc thread, so a slow client does not hold up the next accept.
     */
    public class IFConvertServerStarter extends Thread {

        ServerSocket SvrSock;

        boolean bServerRun = true;
        IFConvertSVRProc mIFConvertSVRProc;

        public IFConvertServerStarter(Context CTX, boolean bRun) {
            try {
                Log.w(TAG, "[IFConvertServerStarter] bRun ["+bRun+"]");
                // Writes the outer static context, which all instances share.
                mContext = CTX;
                bServerRun = bRun;

                SvrSock = new ServerSocket(Configure.ConfigValue.nSmartAutodoorServerPortNum);
            }
            catch (IOException e) {
                Log.e(TAG, "[IOException] IFConvertServerStarter()");
                e.printStackTrace();
                // startIFConvertSVR reports a port that can't be bound
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void run() {
            try {

                // bServerRun is set from the constructor argument; the server socket is closed
                // only after this loop exits.
                while (bServerRun) {
                    Socket IFCvtSock = null;

                    try {
                        if (SvrSock.isClosed() == false)
                            IFCvtSock = SvrSock.accept();
                        else
                            IFCvtSock = null;

                        mIFConvertSVRProc = new IFConvertSVRProc(IFCvtSock);
                        mIFConvertSVRProc.start();
                    }
                    catch (IOException e) {
                        // An accept failure is logged and the loop goes on to the next accept.
                        Log.e(TAG, "[IOException] IFConvertServerStarter().run() : NonEncrypted");
                        e.printStackTrace();
                    }
                }

                try {
                    Log.w(TAG, "[IFConvertServerStarter().run()] ========== Server sockets close!! ==========");
                    if (SvrSock != null) {
                        SvrSock.close();
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "[Exception] IFConvertServerStarter.run() : Socket close!!");
                    e.printStackTrace();
                }
            }
            catch (Exception e) {
                Log.e(TAG, "[Exception] IFConvertServerStarter().run()");
                e.printStackTrace();
            }
        }
    }
}
