/*
 * Stand-in for a phone running the recorder with Wi-Fi sync on. It serves the recordings of a
 * folder laid out as the phone keeps them: <folder>/trackRecorder/<id>/<files> and
 * <folder>/tripRecorder/<name>/<files>. Every few seconds it broadcasts "Torque-<name>" to
 * 127.0.0.1:23123, and it answers the sync protocol on TCP 127.0.0.1:23123 once the desktop
 * gives its pairing key, a random number printed at start (what the phone shows on its screen).
 * Start: java -cp target/torquedesktop-1.0.jar standins.Phone <folder> <name>
 */
package standins;

import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

public class Phone extends Thread {

	public static final int PORT = 23123;

	public final String key = String.valueOf(1000 + new Random().nextInt(9000));
	private final File folder;
	private final ServerSocket server;

	public Phone(File folder) throws java.io.IOException {
		super("Phone");
		this.folder = folder;
		server = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		Phone phone = new Phone(new File(args[0]));
		System.out.println("Pairing key: " + phone.key);
		phone.start();
		while (true) {
			broadcast(args[1]);
			Thread.sleep(3000);
		}
	}

	public static void broadcast(String name) throws java.io.IOException {
		byte[] data = ("Torque-" + name).getBytes();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), PORT));
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void serve(Socket socket) throws java.io.IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		if (!"Torque-v1.0".equals(in.readLine())) {
			return;
		}
		String given = in.readLine();
		while (!key.equals(given)) {
			answer(out, "NAK");
			given = in.readLine();
			if (given == null) {
				return;
			}
		}
		answer(out, "ACK");
		while (true) {
			String command = in.readLine();
			String argument = in.readLine();
			if (command == null || command.equals("DISCONNECT")) {
				return;
			} else if (command.equals("LISTTRACKRECORDERFILES")) {
				list(out, new File(folder, "trackRecorder"));
			} else if (command.equals("LISTTRIPLOGS")) {
				list(out, new File(folder, "tripRecorder"));
			} else if (command.equals("SEND_TRACK_FILES")) {
				send(out, new File(new File(folder, "trackRecorder"), argument));
			} else if (command.equals("SEND_TRIP_FILES")) {
				send(out, new File(new File(folder, "tripRecorder"), argument));
			} else {
				return;
			}
		}
	}

	private static void answer(OutputStream out, String line) throws java.io.IOException {
		out.write((line + "\n").getBytes());
		out.flush();
	}

	private static void list(OutputStream out, File dir) throws java.io.IOException {
		String[] names = dir.list();
		names = names == null ? new String[0] : names;
		answer(out, String.valueOf(names.length));
		for (String name : names) {
			answer(out, name);
		}
	}

	private static void send(OutputStream out, File dir) throws java.io.IOException {
		File[] files = dir.listFiles();
		files = files == null ? new File[0] : files;
		answer(out, String.valueOf(files.length));
		for (File f : files) {
			answer(out, f.getName());
			answer(out, String.valueOf(f.length()));
			out.write(Files.readAllBytes(f.toPath()));
		}
		out.flush();
	}

	public void close() throws java.io.IOException {
		server.close();
	}
}
