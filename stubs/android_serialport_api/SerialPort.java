package android_serialport_api;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the board's serial port (a device): it sets the node raw at the given speed with
 * "stty -F <node> raw -echo <baud>", then opens it read-write. The system property serialport.dir,
 * when set, replaces the node's folder: /dev/ttyS2 becomes <serialport.dir>/ttyS2, e.g. one end of
 * a socat pty pair whose other end is the device (a person or a script).
 */
public class SerialPort {
	static final String TAG = "SerialPort";

	private RandomAccessFile mFile;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	/** nFlags: open flags of the board's port; every caller passes 0. */
	public SerialPort(File device, int nBaudrate, int nFlags) throws SecurityException, IOException {
		String strDir = System.getProperty("serialport.dir");
		if (strDir != null && !strDir.isEmpty())
			device = new File(strDir, device.getName());
		Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo", String.valueOf(nBaudrate))
				.redirectErrorStream(true).start();
		String strOut = new String(stty.getInputStream().readAllBytes()).trim();
		try {
			if (stty.waitFor() != 0)
				throw new IOException("stty " + device + " : " + strOut);
		} catch (InterruptedException e) {
			throw new IOException("stty " + device + " : " + e);
		}
		mFile = new RandomAccessFile(device, "rw");
		mFileInputStream = new FileInputStream(mFile.getFD());
		mFileOutputStream = new FileOutputStream(mFile.getFD());
		Log.i(TAG, "[SerialPort] " + device + " opened, raw at " + nBaudrate);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public FileDescriptor get_FD() throws IOException {
		return mFile.getFD();
	}
}
