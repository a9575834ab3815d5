package complexserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the complex server that the lobby phone talks iMAP to (one TCP connection per
 * request: one line in, "name\tfield=value...", one line out, OK or FAIL). It checks lobby
 * passwords against its data file and records the access logs and elevator calls it is sent.
 * It also answers whether a device's SIP is active, from its data file, and records the chat
 * messages sent through it.
 *
 * Data file lines: "passwd DONG HO PASSWORD" (a rent room: "passwd DONG HO PASSWORD rent");
 * "sip IP" for a device (by its address, see EthernetCtrl) whose SIP is active. "#" starts a comment.
 *
 * Alone: java -cp target/classes complexserver.ComplexServer PORT DATAFILE
 */
public class ComplexServer {
	final ServerSocket mServer;
	final List<String[]> mPasswords = new ArrayList<>();
	public final List<Map<String, String>> accessLogs = Collections.synchronizedList(new ArrayList<>());
	public final List<Map<String, String>> elevatorCalls = Collections.synchronizedList(new ArrayList<>());
	final List<String> mSIPActive = new ArrayList<>();
	public final List<Map<String, String>> chatMessages = Collections.synchronizedList(new ArrayList<>());
	PrintStream mLog = System.out;

	/** Listens on the loopback address; port 0 takes a free one. */
	public ComplexServer(int nPort, File dataFile) throws Exception {
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
			if (words[0].equals("passwd") && words.length >= 4)
				mPasswords.add(words);
			if (words[0].equals("sip") && words.length >= 2)
				mSIPActive.add(words[1]);
		}
		mServer = new ServerSocket(nPort, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** Serves on a background thread until close(). */
	public ComplexServer start() {
		Thread thread = new Thread(this::serve, "complex-server");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() throws Exception {
		mServer.close();
	}

	void serve() {
		while (!mServer.isClosed()) {
			try (Socket socket = mServer.accept()) {
				String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				if (request == null)
					continue;
				String answer = answer(request);
				mLog.println("[complex server] " + request.replace('\t', ' ') + " -> " + answer);
				OutputStream out = socket.getOutputStream();
				out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (Exception e) {
				if (!mServer.isClosed())
					mLog.println("[complex server] " + e);
			}
		}
	}

	String answer(String request) throws Exception {
		String[] parts = request.split("\t");
		Map<String, String> fields = new LinkedHashMap<>();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			fields.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
		}
		switch (parts[0]) {
		case "check_lobby_passwd":
			return checkPassword(fields) ? "OK" : "FAIL";
		case "lobby_access_log":
			accessLogs.add(fields);
			return "OK";
		case "elev_call":
			elevatorCalls.add(fields);
			return "OK";
		case "check_sip_activation":
			return mSIPActive.contains(fields.get("ip")) ? "OK" : "FAIL";
		case "chat_message":
			chatMessages.add(fields);
			return "OK";
		}
		return "FAIL";
	}

	boolean checkPassword(Map<String, String> fields) {
		boolean rent = "1".equals(fields.get("rent"));
		for (String[] entry : mPasswords) {
			if (entry[1].equals(fields.get("dong")) && entry[2].equals(fields.get("ho"))
					&& (entry.length > 4 && entry[4].equals("rent")) == rent)
				return entry[3].equals(fields.get("passwd"));
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		ComplexServer server = new ComplexServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("[complex server] listening on 127.0.0.1:" + server.getPort());
		server.serve();
	}
}
