/*
 * Background thread that pulls new track and trip recordings from phones found by
 * BroadcastListener, and copies recordings from USB locations. Each pass of run sleeps, tries
 * attemptSync on every node not synced in the last 60 s, then calls scanUSBFiles. attemptSync
 * opens TCP port 23123, exchanges the handshake and pairing key, and hands the streams to sync.
 * sync lists the recordings on the phone and downloads those missing under the Settings home
 * directory. The static isSynchronizing, transferAmount and lastSync are shared by every instance
 * and read through the static getters.
 */
package org.soltetec.torquedesktop.connectivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.soltetec.torquedesktop.gui.mainwindow.MainWindow;
import org.soltetec.torquedesktop.settings.Settings;
import org.soltetec.torquevideo.utils.IOTools;

public class SyncAgent extends Thread {

	private String COMMAND_LIST_TRACK_RECORDER_FILES = "LISTTRACKRECORDERFILES";
	private String COMMAND_LIST_TRIP_LOGFILES = "LISTTRIPLOGS";
	private String COMMAND_LIST_FILE_LOGFILES = "FILELOGFILES";

	private String COMMAND_SEND_TRACK_FILES = "SEND_TRACK_FILES";
	private String COMMAND_SEND_TRIP_FILES = "SEND_TRIP_FILES";
	private String COMMAND_SEND_FILE_FILES = "SEND_FILE_FILES";
	private String DISCONNECT = "DISCONNECT";

	private long INITIAL_DELAY = 1000L;
	private String key = "";

	/**
	 * Node name mapped to the time of its last successful sync, in milliseconds.
	 */
	private static final HashMap<String, Long> lastSync = new HashMap<String, Long>();
	private static final String NAK = "NAK";
	private static final String TORQUE_ID = "Torque-v1.0";
	private static boolean isSynchronizing = false;
	private static long transferAmount = 0L;

	public SyncAgent() {
	}

	public static final boolean isSynchronizing() {
		return isSynchronizing;
	}

	public static final long getTransferAmount() {
		return transferAmount;
	}

	/**
	 * Force the synchronizer to attempt a sync now rather than wait the normal
	 * time period
	 */
	public void syncNow() {
		// Clearing the map makes every node due on the next pass, which runs after run's current
		// sleep ends.
		lastSync.clear();
	}

	public void run() {
		long delay = INITIAL_DELAY;
		BroadcastListener broadcastListener = MainWindow.getInstance().getBroadcastListener();
		while (true) {
			try {
				Thread.sleep(delay);

				// Try to pickup a phone sync
				try {
					TorqueNode[] availableNodes = broadcastListener.getAvailableNodes();
					if (availableNodes.length == 0) {
						MainWindow.getInstance().updateStatus("Searching for Torque");
					}
					for (TorqueNode nd : availableNodes) {
						try {
							boolean isOK = false;
							Long l = lastSync.get(nd.getName());
							// A node synced at t is skipped until the clock passes t + 60000 ms.
							if (l == null || System.currentTimeMillis() > l + 60000) {
								isOK = attemptSync(nd);
							}
							if (isOK) {
								// Only a sync that returned true is recorded, so a failed node is
								// retried on the next pass.
								lastSync.put(nd.getName(), System.currentTimeMillis());
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					Thread.sleep(1000);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Copy files from USB drive
			try {
				// Runs after every pass whether or not a phone was found; its exceptions are
				// dropped.
				scanUSBFiles();
			} catch (Throwable t) {

			}
		}

	}

	/**
	 * Scan USB files
	 */
	public void scanUSBFiles() {

		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);

		File[] locations = IOTools.getUSBSyncFilesLocation();
		for (File f : locations) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File f1 : files) {
					try {
						String id = f1.getName();
						Long.parseLong(id); // Attempt to parse it. If we get here it means this is
											// valid, as it has been parsed.
						File trackFolder = new File(
								Settings.getInstance().getHomeStr() + File.separator + "trackRecorder" + File.separator + id);
						// The destination folder is created before the dashboard.dat and video.mp4
						// check, so it exists even for a source folder that is then skipped.
						trackFolder.getParentFile().mkdirs();
						if (!trackFolder.exists()) {
							trackFolder.mkdirs();
						}

						File dashFile = new File(f1, "dashboard.dat");
						File videoFile = new File(f1, "video.mp4");
						if (!dashFile.exists() || !videoFile.exists()) {
							continue;
						}

						File[] recordingFiles = f1.listFiles();
						if (recordingFiles != null) {
							for (File x : recordingFiles) {
								String name = x.getName();
								long length = x.length();
								File tempFile = new File(trackFolder, name + ".sync");
								File newFile = new File(trackFolder, name);
								// Files already present are left alone, so repeated scans copy
								// only what is missing.
								if (!newFile.exists()) {

									FileInputStream fin = new FileInputStream(x);
									BufferedInputStream bin = new BufferedInputStream(fin);

									FileOutputStream fout = new FileOutputStream(tempFile);
									BufferedOutputStream bout = new BufferedOutputStream(fout, 100000);

									try {
										// Copies one byte at a time up to the length read before
										// the copy began. The status shows at byte 1, 1000001 and
										// so on; 1000001 / 1024 shows as 976K.
										for (long ll = 0; ll < length; ll++) {
											if (ll % 1000000 == 1) {
												MainWindow.getInstance().updateStatus("Synchronising (" + nf.format(ll / 1024) + "K transferred)...");
											}
											transferAmount = ll;
											bout.write(bin.read());
										}
										// Removes any file with the target name so the rename
										// below is not blocked by it.
										newFile.delete();

										bout.flush();
									} finally {
										fout.close();
										try {
											fin.close();
										} catch (Throwable t) {

										}
									}

									// The copy gets its real name only once complete; an
									// interrupted copy leaves just name.sync, so the next scan
									// copies it again.
									tempFile.renameTo(newFile);
								}
							}
						}
					} catch (Throwable t) {

					}
				}
			}
		}

	}

	/**
	 * Returns true only when sync finished and DISCONNECT was sent. Every failure logs, clears
	 * isSynchronizing, closes the streams and returns false.
	 */
	public boolean attemptSync(TorqueNode tn) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		DataInputStream in = null;
		try {
			InetAddress a = tn.getAddress();
			Socket socket = new Socket(a, 23123);
			try {
				socket.setTcpNoDelay(true);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				socket.setKeepAlive(true);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			inputStream = socket.getInputStream();
			in = new DataInputStream(new BufferedInputStream(inputStream));
			outputStream = socket.getOutputStream();

			// The stored pairing key for this node name, or "0" if none is saved yet.
			key = Settings.getInstance().getSetting(Settings.PAIR_ID + tn.getName(), "0");

			// Handshake: the protocol id line, then the key line, then one reply line from the
			// phone.
			write(TORQUE_ID, outputStream);
			write(key, outputStream);

			String s = in.readLine(); // read the ACK
			// Each NAK asks the user for the key shown on the phone; an entered key is saved
			// before it is sent, and the next reply line is read.
			while (s.equals(NAK)) {
				try {
					Thread.sleep(1000);
				} catch (Throwable t) {
				}
				key = JOptionPane.showInputDialog(
						null,
						"Please enter the key displayed on your phones screen");
				if (key != null) {
					Settings.getInstance().setSetting(Settings.PAIR_ID + tn.getName(), key);
					Settings.getInstance().save();
					write(key, outputStream);
				} else {
					outputStream.close();
					inputStream.close();
				}
				s = in.readLine(); // read the ACK
			}

			sync(in, outputStream, tn);

			// Each command is two lines, so DISCONNECT is followed by an empty line.
			write(DISCONNECT, outputStream);
			write("", outputStream);
			socket.close();

			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			isSynchronizing = false;
		} 
		try {
			in.close();
		} catch (Throwable t) {
		}
		try {
			inputStream.close();
		} catch (Throwable t) {
		}
		try {
			outputStream.close();
		} catch (Throwable t) {
		}
		return false;
	}

	/**
	 * Runs the track pass and then the trip pass over one connection, and only recordings with no
	 * local folder are downloaded. A list command gets a count line and then that many names. A
	 * send command gets a file count, then for each file a name line, a length line and exactly
	 * that many raw bytes. A non-numeric count or length throws NumberFormatException, which ends
	 * the sync through attemptSync's catch.
	 */
	public void sync(DataInputStream in, OutputStream out, TorqueNode tn) throws IOException {

		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		boolean announced = false;

		String[] ids = null; // The recording ids on the phone.

		// First off, get a list of everything on the phones
		write(COMMAND_LIST_TRACK_RECORDER_FILES, out);
		write("", out);
		int nfiles = Integer.parseInt(in.readLine());
		ids = new String[nfiles];
		for (int x = 0; x < nfiles; x++) {
			String id = in.readLine();
			ids[x] = id;
		}

		// Read all files on the phone and compare against the name.
		// for any missing files do a sync.

		for (String id : ids) {
			File trackRoot = new File(Settings.getInstance().getHomeStr() + File.separator + "trackRecorder");
			File trackFolder = resolveInside(trackRoot, id);
			trackFolder.getParentFile().mkdirs();
			// An existing folder means the recording was fully received before, so it is skipped.
			if (!trackFolder.exists()) {
				// The files arrive in <id>.sync, which takes the recording's name once they are all
				// in, so a recording whose transfer broke off is asked for again.
				File syncFolder = resolveInside(trackRoot, id + ".sync");
				syncFolder.mkdirs();
				if (syncFolder.exists()) {
					write(COMMAND_SEND_TRACK_FILES, out);
					write(id, out);
					int nFiles = Integer.parseInt(in.readLine());
					if (!announced) {
						MainWindow.getInstance().updateStatus("Synchronising with " + tn.getName() + "...");
						MainWindow.getInstance().sendMessage("Torque Sync", "Transferring new files from device: " + tn.getName());
						announced = true;
					}
					for (int i = 0; i < nFiles; i++) {
						isSynchronizing = true;
						String fileName = in.readLine();
						long length = Long.parseLong(in.readLine());
						// resolveInside throws for a name from the phone that would land outside
						// syncFolder, which aborts the whole sync.
						File tempFile = resolveInside(syncFolder, fileName + ".sync");
						File newFile = resolveInside(syncFolder, fileName);

						FileOutputStream fout = new FileOutputStream(tempFile);
						BufferedOutputStream bout = new BufferedOutputStream(fout, 100000);

						try {
							for (long ll = 0; ll < length; ll++) {
								if (ll % 1000000 == 1) {
									MainWindow.getInstance().updateStatus(
											"Synchronising (" + nf.format(ll / 1024) + "K transferred) with " + tn.getName() + "...");
								}
								transferAmount = ll;
								// readByte throws at the end of the stream, when the phone drops the connection.
								bout.write(in.readByte());
							}
							// Clears the target name so the rename below can take it.
							newFile.delete();

							bout.flush();
						} finally {
							fout.close();
						}

						tempFile.renameTo(newFile);
					}
					// The folder gets the recording's name only after every file is in place.
					syncFolder.renameTo(trackFolder);
				}
			}

			// Reset after each recording, so the flag is true only while a file is being received.
			isSynchronizing = false;
		}

		write(COMMAND_LIST_TRIP_LOGFILES, out);
		write("", out);
		nfiles = Integer.parseInt(in.readLine());
		ids = new String[nfiles];
		for (int x = 0; x < nfiles; x++) {
			String name = in.readLine();
			ids[x] = name;
		}

		// Trip logs
		for (String s : ids) {
			// Trip logs follow the same steps as tracks, but under tripRecorder.
			File tripRoot = new File(Settings.getInstance().getHomeStr() + File.separator + "tripRecorder");
			File folder = resolveInside(tripRoot, s);
			folder.getParentFile().mkdirs();
			if (!folder.exists()) {
				// As for tracks, the files arrive in <name>.sync.
				File syncFolder = resolveInside(tripRoot, s + ".sync");
				syncFolder.mkdirs();
				if (syncFolder.exists()) {
					write(COMMAND_SEND_TRIP_FILES, out);
					write(s, out);
					int nFiles = Integer.parseInt(in.readLine());
					if (!announced) {
						MainWindow.getInstance().updateStatus("Synchronising with " + tn.getName() + "...");
						MainWindow.getInstance().sendMessage("Torque Sync", "Transferring new files from device: " + tn.getName());
						announced = true;
					}
					for (int i = 0; i < nFiles; i++) {
						isSynchronizing = true;
						String fileName = in.readLine();
						long length = Long.parseLong(in.readLine());
						File tempFile = resolveInside(syncFolder, fileName + ".sync");
						File newFile = resolveInside(syncFolder, fileName);

						FileOutputStream fout = new FileOutputStream(tempFile);
						BufferedOutputStream bout = new BufferedOutputStream(fout, 100000);
						try {
							for (long ll = 0; ll < length; ll++) {
								if (ll % 1000000 == 1) {
									MainWindow.getInstance().updateStatus(
											"Synchronising (" + nf.format(ll / 1024) + "K transferred) with " + tn.getName() + "...");
								}
								transferAmount = ll;
								// readByte throws at the end of the stream, when the phone drops the connection.
								bout.write(in.readByte());
							}
							newFile.delete();

							bout.flush();
						} finally {
							fout.close();
						}

						tempFile.renameTo(newFile);
					}
					syncFolder.renameTo(folder);
				}
			}
			isSynchronizing = false;
		}

		isSynchronizing = false;
		MainWindow.getInstance().updateStatus("Synchronized");
	}

	/**
	 * Builds base/name and compares the canonical paths; for example, name "../x" leaves base and
	 * throws IOException, while "123" is returned as base/123.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File f = new File(base, name);
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		if (!path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("Invalid path: " + name);
		}
		return f;
	}

	public void write(byte[] data, OutputStream out) throws IOException {
		out.write(data);
		out.flush();
	}

	public void write(String line, OutputStream out) throws IOException {
		// Every message is one line ending in \n, in the platform default charset, and flushed at
		// once so the phone sees it without waiting for more output.
		out.write((line + "\n").getBytes());
		out.flush();
	}
}
