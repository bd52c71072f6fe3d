/*
 * makeRecordings runs once and builds three recording folders under a temporary home, which all
 * tests share through the static root and recording fields. The first has a numeric name, a video,
 * a dashboard and a log. The second has no log, and the third has a name that is not a number. The
 * list tests expect only the first to be listed, whether it is scanned by FileList or by the
 * window. The encode test writes encoded.mp4 into that same folder.
 */
package org.soltetec.torquevideo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.scale.AWTUtil;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soltetec.Components;
import org.soltetec.torquedesktop.settings.Settings;
import org.soltetec.torquevideo.utils.GUIUtil;

/**
 * The encoder window on recordings made here: the list, the thumbnails and an encode.
 */
public class EncoderTest {

	/**
	 * The recordings folder under the temporary home; the encode test's window lists the recording
	 * without setRoot, so the window must find recordings in this folder by itself.
	 */
	private static File root;
	private static File recording;

	@BeforeClass
	public static void makeRecordings() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		// No tile server: the map is drawn without tiles.
		Settings.getInstance().setSetting("tileServer", "http://127.0.0.1:9");
		root = new File(home, ".torqueRecorder/trackRecorder");
		// Only this recording is complete, with a numeric name, a video and a log, so it is the
		// one both listing tests expect.
		recording = makeRecording("1700000000000", true);
		makeRecording("1700000100000", false);
		makeRecording("abc", true);
	}

	static File makeRecording(String name, boolean withLog) throws Exception {
		File dir = new File(root, name);
		dir.mkdirs();
		// 12 frames at 10 frames a second make 1.2 s of uniform green video.
		AWTSequenceEncoder video = AWTSequenceEncoder.createSequenceEncoder(new File(dir, "video.mp4"), 10);
		for (int i = 0; i < 12; i++) {
			BufferedImage frame = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = frame.createGraphics();
			g.setColor(new Color(40, 90, 60));
			g.fillRect(0, 0, 320, 240);
			video.encodeImage(frame);
		}
		video.finish();
		try (PrintWriter w = new PrintWriter(new File(dir, "dashboard.dat"))) {
			// One Digital widget at 10,10 on a 320x240 dashboard at dpi 1.0; the encode test looks
			// for its readout starting at that corner.
			w.println("width=320\nheight=240\ndpi=1.0\nx0=10\ny0=10\npid0=0d\nclass0=org.soltetec.recorder.widgets.Digital");
			w.println("unit0=km/h\nlabel0=Speed\nmax0=200\nmin0=0");
		}
		if (withLog) {
			try (PrintWriter w = new PrintWriter(new File(dir, "pidlog.csv"))) {
				w.println("Time,Latitude,Longitude,Bearing,Accuracy,Speed (km/h)");
				for (int i = 0; i <= 12; i++) {
					// 13 lines, 100 ms apart, cover 0..1200 ms from the recording's start,
					// matching the video's length; speed rises by 10 each line.
					w.println((1700000000000L + i * 100) + ",51.5,-0.12,90,5," + (10 * i));
				}
			}
		}
		return dir;
	}

	@Test
	public void listsOnlyCompleteRecordings() throws Exception {
		final FileList list = new FileList();
		list.setRoot(root);
		// An empty task waits until the event thread has run everything queued before it, so the
		// model updates that setRoot queues there are done when the size is read.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals(1, list.getModel().getSize());
		assertEquals(recording, ((Track) list.getModel().getElementAt(0)).getRootDir());
	}

	@Test
	public void rescanAfterADeletionAndANewRootListWhatIsThere() throws Exception {
		File other = Files.createTempDirectory("other").toFile();
		copy(recording, new File(other, "1700000700000"));
		File deleted = copy(recording, new File(other, "1700000800000"));
		FileList list = new FileList();
		list.setRoot(other);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(2, list.getModel().getSize());

		// File.delete removes only empty folders, so the files go first.
		for (File f : deleted.listFiles()) {
			f.delete();
		}
		deleted.delete();
		// Scanned on the event thread, so that what the scan queues there runs after it.
		SwingUtilities.invokeAndWait(() -> list.setRoot(other));
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(1, list.getModel().getSize());

		// root holds more entries than other, and only its complete recording is listed.
		list.setRoot(root);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(1, list.getModel().getSize());
		assertEquals(recording, ((Track) list.getModel().getElementAt(0)).getRootDir());
	}

	static File copy(File from, File to) throws Exception {
		to.mkdirs();
		for (File f : from.listFiles()) {
			Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		}
		return to;
	}

	@Test
	public void closingTheWindowStartedAloneStopsItsScans() throws Exception {
		// Snapshot of the running threads, so that the threads main starts can be told apart from
		// them.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		GUIWindow.main(new String[0]);
		Thread scans = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The new thread named by java.util.Timer's default "Timer-" prefix is taken to be the
			// window's scan thread.
			if (!before.contains(t) && t.getName().startsWith("Timer-")) {
				scans = t;
			}
		}
		GUIWindow window = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof GUIWindow && w.isVisible()) {
				window = (GUIWindow) w;
			}
		}
		final GUIWindow closed = window;
		// Delivers the same closing event a user's click on the close box would, on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		// join returns after 5000 ms without throwing, so the assertion below is what fails if the
		// scans keep running.
		scans.join(5000);
		assertFalse(scans.isAlive());
		assertFalse(window.isDisplayable());
	}

	@Test
	public void thumbnailOfVideoAndNoneOfOtherFiles() {
		GUIUtil util = new GUIUtil();
		assertNotNull(util.thumbnail(new File(recording, "video.mp4")));
		assertNull(util.thumbnail(new File(recording, "pidlog.csv")));
	}

	@Test
	public void encodesSelectedRecordingWithItsDashboard() throws Exception {
		final GUIWindow window = new GUIWindow();
		final FileList list = Components.find(window, FileList.class, null);
		final JButton encode = Components.find(window, JButton.class, "Start encoding!");
		// Waits up to 100 × 100 ms, about 10 s, for the window's own scan to fill the list.
		for (int i = 0; i < 100 && list.getModel().getSize() == 0; i++) {
			Thread.sleep(100);
		}
		// Selection and click run on the event thread, as a user's would.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				list.setSelectedIndex(0);
				encode.doClick();
			}
		});

		JOptionPane message = null;
		// Polls up to 600 × 100 ms, about a minute, for any visible dialog holding an option pane,
		// which is the encoder's result message; its text must end with the output path.
		for (int i = 0; i < 600 && message == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					message = Components.find((JDialog) w, JOptionPane.class, null);
				}
			}
		}
		File output = new File(recording, "encoded.mp4");
		assertTrue(String.valueOf(message.getMessage()).endsWith(output.getAbsolutePath()));

		// Frame 10 of the source and of the encoded video are compared at the same pixels.
		BufferedImage in = AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(new File(recording, "video.mp4"), 10));
		BufferedImage out = AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(output, 10));
		// The readout covers 10..85 at the top left; the top right stays as it was.
		assertTrue(difference(in, out, 10, 10, 75) > 20);
		assertTrue(difference(in, out, 200, 10, 75) < 8);
	}

	/**
	 * Mean absolute difference per colour channel over a square size pixels wide with its corner
	 * at x0,y0, from 0 to 255. For example, if every pixel differs by 30 in red alone, each adds
	 * 30 to sum and the result is 30 / 3 = 10.
	 */
	static double difference(BufferedImage a, BufferedImage b, int x0, int y0, int size) {
		double sum = 0;
		for (int x = x0; x < x0 + size; x++) {
			for (int y = y0; y < y0 + size; y++) {
				Color ca = new Color(a.getRGB(x, y));
				Color cb = new Color(b.getRGB(x, y));
				sum += Math.abs(ca.getRed() - cb.getRed()) + Math.abs(ca.getGreen() - cb.getGreen()) + Math.abs(ca.getBlue() - cb.getBlue());
			}
		}
		// size × size pixels × 3 channels: 16875 values for size 75.
		return sum / (size * size * 3);
	}
}
