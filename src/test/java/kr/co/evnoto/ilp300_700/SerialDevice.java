package kr.co.evnoto.ilp300_700;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A device on the far side of a socat pty pair: the app's SerialPort opens <dir>/<node>, the test
 * reads and writes <dir>/<node>.dev as the device. The pair stays up until the JVM ends (the app's
 * receiver threads keep reading their port); then the shell that holds socat ends it and removes
 * the folder.
 */
public class SerialDevice {
	static final List<Process> shells = new ArrayList<>();

	final FileInputStream in;
	final FileOutputStream out;

	/** Starts the pair for node (ttyS2 ...) in a new folder and points serialport.dir at it. */
	public SerialDevice(String node) throws IOException, InterruptedException {
		File dir = Files.createTempDirectory("serialport").toFile();
		System.setProperty("serialport.dir", dir.getPath());
		File link = new File(dir, node), dev = new File(dir, node + ".dev");
		shells.add(new ProcessBuilder("sh", "-c",
				"socat pty,raw,echo=0,link=$1/$2 pty,raw,echo=0,link=$1/$2.dev & read x; kill $!; wait; rm -rf \"$1\"",
				"sh", dir.getPath(), node).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start());
		long end = System.currentTimeMillis() + 5000;
		while (!(link.exists() && dev.exists())) {
			if (System.currentTimeMillis() > end)
				throw new IOException("socat made no " + link);
			Thread.sleep(5);
		}
		RandomAccessFile file = new RandomAccessFile(dev, "rw");
		in = new FileInputStream(file.getFD());
		out = new FileOutputStream(file.getFD());
	}

	public void write(byte[] bytes) throws IOException {
		out.write(bytes);
	}

	/** The next n bytes the app sends, the app running meanwhile; fails after 5 s. */
	public byte[] read(int n) {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue("the device got fewer than " + n + " bytes", LobbyPhoneDriver.runUntil(() -> {
			try {
				while (got.size() < n && in.available() > 0)
					got.write(in.read());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return got.size() >= n;
		}, 5000));
		return got.toByteArray();
	}

	/** The bytes of all the arrays, one after the other. */
	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts)
			all.writeBytes(part);
		return all.toByteArray();
	}
}
