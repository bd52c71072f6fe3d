/*
 * Writes dashboard.dat files and a pid log into one temporary folder and checks what Dashboard and
 * LogReader make of them. The tests check which widget classes become displays, with their
 * positions, labels, units and scales. They also check how the log's header relabels the displays,
 * and which log line setDashboardTime picks for a given time. Two different best-time pids must
 * draw the same pixels. Every load overwrites the same dashboard.dat.
 */
package org.soltetec.torquevideo.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.soltetec.torquevideo.Dashboard;
import org.soltetec.torquevideo.Encoder;
import org.soltetec.torquevideo.LogReader;

public class DashboardTest {

	/**
	 * Serves as user.home and as the folder for both dashboard.dat and pidlog.csv.
	 */
	private static File dir;

	@BeforeClass
	public static void home() throws Exception {
		dir = Files.createTempDirectory("rec").toFile();
		System.setProperty("user.home", dir.getPath());
	}

	/**
	 * Widget i is placed at x 100+i, y 50+i, and each "#" in its text becomes i. For example, the
	 * third widget gets x2=102, y2=52 and pid2=....
	 */
	static Dashboard load(String... widgets) throws Exception {
		File dat = new File(dir, "dashboard.dat");
		try (PrintWriter w = new PrintWriter(dat, "UTF-8")) {
			w.println("width=1280.0\nheight=720\ndpi=2.0");
			for (int i = 0; i < widgets.length; i++) {
				w.println("x" + i + "=" + (100 + i) + "\ny" + i + "=" + (50 + i) + "\n" + widgets[i].replace("#", "" + i));
			}
		}
		Dashboard d = new Dashboard();
		// The test reads Encoder.scale after load and expects it to equal the file's dpi of 2.0.
		d.load(dat, new Encoder(null, null));
		return d;
	}

	@Test
	public void loadsKnownWidgetsAndSkipsUnknownOnes() throws Exception {
		// The Sparkline widget gives no display, so two displays remain. The meter keeps x 102
		// from its place as widget 2 in the file.
		Dashboard d = load(
				"pid#=0d\nclass#=org.soltetec.recorder.widgets.Digital\nunit#=Degrees\nlabel#=Coolant\nmax#=120\nmin#=0",
				"pid#=ff1201,1\nclass#=org.soltetec.recorder.widgets.Sparkline\nunit#=x\nlabel#=Gone\nmax#=1\nmin#=0",
				"pid#=0c,0\nclass#=org.soltetec.recorder.widgets.HalfMeter\nunit#=rpm\nlabel#=Revs\nmax#=8000\nmin#=0");
		assertEquals(1280, d.getWidth());
		assertEquals(2.0f, Encoder.scale, 0f);
		Display[] displays = d.getDisplays();
		assertEquals(2, displays.length);

		Readout readout = (Readout) displays[0];
		assertEquals(100, readout.getX());
		assertEquals(50, readout.getY());
		assertEquals("Coolant", readout.getLabel());
		// The unit "Degrees" is shown as the degree sign.
		assertEquals("\u00B0", readout.getUnit());
		// The pid "0d" is held as "0d,0".
		assertEquals("0d,0", readout.pid);
		assertEquals(Dashboard.DISPLAYSIZE, readout.displayScale, 0f);

		HalfMeter meter = (HalfMeter) displays[1];
		assertEquals(102, meter.getX());
		assertEquals("Revs", meter.getLabel());
		assertEquals(8000f, meter.maxValue, 0f);
		assertTrue(meter.sourceBackground != null);
	}

	@Test
	public void logHeaderLabelsDisplaysAndTimePicksItsLine() throws Exception {
		String widget = "pid#=0d\nclass#=org.soltetec.recorder.widgets.Digital\nunit#=u\nlabel#=l\nmax#=100\nmin#=0";
		// Three identical widgets are relabelled by LogReader from the header columns after
		// Accuracy, in order: Speed (km/h), Coolant (C) and Gear. The label keeps the space before
		// the parenthesis, as "Speed ".
		Dashboard d = load(widget, widget, widget);
		File log = new File(dir, "pidlog.csv");
		long start = 1700000000000L;
		try (PrintWriter w = new PrintWriter(log)) {
			w.println("Time,Latitude,Longitude,Bearing,Accuracy,Speed (km/h),Coolant (C),Gear");
			for (int i = 0; i <= 50; i++) {
				// Line i is at start + 500·i ms, with speed i, coolant 1000+i and gear 3. There
				// are 51 lines, covering 0..25000 ms, the same 25000 passed to setDashboardTime
				// below.
				w.println((start + i * 500) + ",51.5,-0.12,90,5," + i + "," + (1000 + i) + ",3");
			}
		}
		LogReader reader = new LogReader(log, d);
		Display[] displays = d.getDisplays();
		assertEquals("Speed ", displays[0].getLabel());
		assertEquals("km/h", displays[0].getUnit());
		assertEquals("C", displays[1].getUnit());
		// A column without a unit in parentheses shows none.
		assertEquals("Gear", displays[2].getLabel());
		assertEquals("", displays[2].getUnit());

		// Lines are 500 ms apart, so only the line at the time is within 110 ms of it.
		reader.setDashboardTime(d, 15000, 25000, 0);
		assertEquals(30f, displays[0].getValue(), 0f);
		assertEquals(1030f, displays[1].getValue(), 0f);
		// Going back in time finds the earlier line.
		reader.setDashboardTime(d, 5000, 25000, 0);
		assertEquals(10f, displays[0].getValue(), 0f);
		assertEquals(1010f, displays[1].getValue(), 0f);
	}

	@Test
	public void everyBestTimePidShowsItsBest() throws Exception {
		String widget = "pid#=PID\nclass#=org.soltetec.recorder.widgets.Digital\nunit#=s\nlabel#=0-60\nmax#=100\nmin#=0";
		// The same Digital template with the pid ff124f in one widget and ff122d in the other.
		Dashboard d = load(widget.replace("PID", "ff124f"), widget.replace("PID", "ff122d"));
		int[][] drawn = new int[2][];
		for (int i = 0; i < 2; i++) {
			Display display = d.getDisplays()[i];
			// Both are drawn at 0,0 on equal 300x300 images, so the raw pixel arrays can be
			// compared element by element.
			display.setX(0);
			display.setY(0);
			display.setValue(5.2f, 1);
			BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
			display.doDraw(image.createGraphics());
			drawn[i] = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		}
		// Both show "Best: 5.2s" as their unit.
		assertArrayEquals(drawn[1], drawn[0]);
	}
}
