/*
 * Drives the tray service end to end. The class setup points user.home at a temporary directory
 * before MainWindow starts, so settings and synced or imported recordings land under trackRoot
 * inside it, shared by every test. Tests act through the tray menu, a Phone object on the loopback
 * address, a hand-written socket server and a folder under /mnt. They poll for results with await
 * rather than sleeping a fixed time.
 */
package org.soltetec.torquedesktop.gui.mainwindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soltetec.Components;
import org.soltetec.torquedesktop.IOTools;
import org.soltetec.torquedesktop.connectivity.SyncAgent;
import org.soltetec.torquedesktop.connectivity.TorqueNode;
import org.soltetec.torquedesktop.settings.Settings;
import org.soltetec.torquevideo.gui.GUIWindow;

import standins.Phone;

/**
 * The tray service as a user runs it: tray menu, a phone found and synced over Wi-Fi, a drive
 * imported. Needs a display with a tray host.
 */
public class TrayServiceTest {

	private static File home;
	private static File trackRoot;

	@BeforeClass
	public static void startService() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		// Set before MainWindow is made, since the checks below expect the service's files under
		// this directory.
		System.setProperty("user.home", home.getPath());
		trackRoot = new File(home, ".torqueRecorder/trackRecorder");
		new MainWindow();
	}

	@AfterClass
	public static void removeDrive() throws Exception {
		// The drive test writes under /mnt using the home directory's name, so that tree is
		// removed here.
		deleteAll(new File("/mnt/" + home.getName()));
	}

	@Test
	public void trayMenuShowsStatusAndOpensEncoderCentred() throws Exception {
		// Items by position: 0 is the status line, 1 encodes and 2 quits.
		PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
		final MenuItem encode = menu.getItem(1);
		assertEquals("Encode videos...", encode.getLabel());
		assertEquals("Quit", menu.getItem(2).getLabel());
		MainWindow.getInstance().updateStatus("Testing");
		assertEquals("Status: Testing", menu.getItem(0).getLabel());

		// Fires the item's listeners on the event thread and waits, so the encoder window exists
		// before the search below.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (ActionListener l : encode.getActionListeners()) {
					l.actionPerformed(new ActionEvent(encode, ActionEvent.ACTION_PERFORMED, encode.getActionCommand()));
				}
			}
		});
		GUIWindow window = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof GUIWindow && w.isVisible()) {
				window = (GUIWindow) w;
			}
		}
		assertNotNull(window);
		// Centred horizontally: a 1920-wide screen and an 800-wide window give x = 560.
		int x = (Toolkit.getDefaultToolkit().getScreenSize().width - window.getWidth()) / 2;
		assertEquals(x, window.getX());
	}

	@Test
	public void phoneIsPairedAndItsNewRecordingsSynced() throws Exception {
		File phoneDir = Files.createTempDirectory("phone").toFile();
		// Contents come from write, so the byte comparisons below catch a truncated or mixed-up
		// copy.
		File track = write(phoneDir, "trackRecorder/1700000000000/video.mp4", 300000);
		File trip = write(phoneDir, "tripRecorder/Morning drive/tripLog.csv", 500);
		Phone phone = new Phone(phoneDir);
		phone.start();
		try {
			// Broadcast until the listener, which binds a few seconds after start, hears it.
			final org.soltetec.torquedesktop.connectivity.BroadcastListener listener = MainWindow.getInstance().getBroadcastListener();
			// The broadcast is repeated on each poll, so one sent before the listener binds does
			// not fail the test.
			await(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					Phone.broadcast("test");
					return listener.getAvailableNodes().length > 0;
				}
			});
			TorqueNode node = listener.getAvailableNodes()[0];
			assertEquals("Torque-test", node.getName());
			assertEquals(InetAddress.getLoopbackAddress(), node.getAddress());

			// No key is stored, so the phone refuses it and the service asks for the one it shows.
			JDialog dialog = await(new Callable<JDialog>() {
				public JDialog call() {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isVisible()) {
							return (JDialog) w;
						}
					}
					return null;
				}
			});
			final JTextField keyField = Components.find(dialog, JTextField.class, null);
			final JButton ok = Components.find(dialog, JButton.class, "OK");
			// The text is set and OK is clicked on the event thread, as Swing requires.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					keyField.setText(phone.key);
					ok.doClick();
				}
			});

			final File syncedTrack = new File(trackRoot, "1700000000000/video.mp4");
			final PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
			// Waits for the status line to read Synchronized before comparing files.
			await(new Callable<Boolean>() {
				public Boolean call() {
					return menu.getItem(0).getLabel().equals("Status: Synchronized");
				}
			});
			assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(syncedTrack.toPath()));
			File syncedTrip = new File(home, ".torqueRecorder/tripRecorder/Morning drive/tripLog.csv");
			assertArrayEquals(Files.readAllBytes(trip.toPath()), Files.readAllBytes(syncedTrip.toPath()));
			// The key is stored under pairId followed by the node's name.
			assertEquals(phone.key, new Settings().getSetting("pairIdTorque-test", "0"));

			// With the key stored, a second sync fetches only the recording that is new on the phone.
			File newTrack = write(phoneDir, "trackRecorder/1700000100000/pidlog.csv", 1000);
			// Deleting the local copy shows whether the second sync fetches old recordings again:
			// it must bring the new one and leave this one absent.
			assertTrue(syncedTrack.delete());
			assertTrue(new SyncAgent().attemptSync(node));
			assertArrayEquals(Files.readAllBytes(newTrack.toPath()), Files.readAllBytes(new File(trackRoot, "1700000100000/pidlog.csv").toPath()));
			assertFalse(syncedTrack.exists());
		} finally {
			phone.close();
		}
	}

	@Test
	public void recordingWhoseTransferBrokeOffIsFetchedAgain() throws Exception {
		File phoneDir = Files.createTempDirectory("phone").toFile();
		File track = write(phoneDir, "trackRecorder/1700000400000/video.mp4", 3000);
		// A phone that sends half of the video, then drops the connection.
		final ServerSocket dropping = new ServerSocket(Phone.PORT, 5, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try (Socket socket = dropping.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					OutputStream out = socket.getOutputStream();
					// Each of the three answers follows a two-line request; the last announces a
					// 3000-byte video, then only 1500 bytes are sent before try-with-resources
					// closes the socket.
					for (String answer : new String[] { "ACK\n", "1\n1700000400000\n", "1\nvideo.mp4\n3000\n" }) {
						in.readLine();
						in.readLine();
						out.write(answer.getBytes());
					}
					out.write(Files.readAllBytes(track.toPath()), 0, 1500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		TorqueNode node = new TorqueNode();
		node.setAddress(InetAddress.getLoopbackAddress());
		node.setName("Torque-drop");
		// The broken transfer must count as a failed sync.
		assertFalse(new SyncAgent().attemptSync(node));
		dropping.close();

		Phone phone = new Phone(phoneDir);
		phone.start();
		try {
			// Stored directly under the node's name, so no pairing dialog is involved.
			Settings.getInstance().setSetting("pairIdTorque-drop", phone.key);
			// The half-written file must not count as already fetched: the full video arrives.
			assertTrue(new SyncAgent().attemptSync(node));
			assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(new File(trackRoot, "1700000400000/video.mp4").toPath()));
		} finally {
			phone.close();
		}
	}

	@Test
	public void driveRecordingsAreImportedOnce() throws Exception {
		File drive = new File("/mnt/" + home.getName() + "/torquerecorder");
		File video = write(drive, "1700000200000/video.mp4", 5000);
		write(drive, "1700000200000/dashboard.dat", 100);
		write(drive, "1700000300000/dashboard.dat", 100);
		// IOTools must report this folder as the place the recordings are.
		assertEquals(drive, IOTools.getTorqueFilesLocation());

		final File imported = new File(trackRoot, "1700000200000/video.mp4");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return imported.exists();
			}
		});
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(imported.toPath()));
		assertTrue(new File(trackRoot, "1700000200000/dashboard.dat").exists());
		// A recording without its video is left on the drive.
		assertFalse(new File(trackRoot, "1700000300000/dashboard.dat").exists());
	}

	/**
	 * Byte i is i * 31 plus the path length, cut to a byte, so files with different path lengths
	 * differ; for a 33-character path the bytes start 33, 64, 95.
	 */
	static File write(File dir, String path, int length) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (i * 31 + path.length());
		}
		Files.write(f.toPath(), data);
		return f;
	}

	static <T> T await(Callable<T> condition) throws Exception {
		// Polls up to 300 times 100 ms apart, about 30 seconds. A result counts when it is neither
		// null nor FALSE, so the same helper serves Boolean and object conditions.
		for (int i = 0; i < 300; i++) {
			T result = condition.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	static void deleteAll(File f) {
		// Children go first because File.delete does not remove a non-empty directory; listFiles
		// gives null for a plain or missing file.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		f.delete();
	}
}
