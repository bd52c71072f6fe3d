package org.soltetec.torquevideo;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.soltetec.torquevideo.gui.EncoderOptions;
import org.soltetec.torquevideo.gui.Track;
import org.soltetec.torquevideo.utils.IOTools;
import org.soltetec.torquevideo.widgets.Display;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IVideoPictureEvent;

/**
 * Burns a recording's dashboard into its video: each frame gets the widgets at the log's values
 * for its time, and the map, and is written to a new video beside video.mp4.
 */
public class Encoder {

	public static final String OUTPUT = "encoded.mp4";

	/**
	 * The dashboard's dpi; widgets size themselves by it when they are made.
	 */
	public static float scale = 1.5f;
	public static Image dial;
	public static Image square;

	private final Track track;
	private final EncoderOptions options;
	private boolean mapSized = false;

	public Encoder(Track track, EncoderOptions options) {
		this.track = track;
		this.options = options;
	}

	public static BufferedImage resize(BufferedImage image, int width, int height) {
		BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resized.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return resized;
	}

	/**
	 * Sets the scale for the dashboard's dpi and loads the widget backgrounds at the size of a
	 * small (type 7) widget.
	 */
	public void loadDials(float dpi) {
		scale = dpi;
		dial = loadBackground("resource:/dial.png");
		square = loadBackground("resource:/square.png");
	}

	private static Image loadBackground(String uri) {
		try {
			return resize(ImageIO.read(IOTools.load(uri)), (int) (150 * scale), (int) (150 * scale));
		} catch (Throwable t) {
			Log.e(Encoder.class.getName(), t.getMessage(), t);
			return null;
		}
	}

	public void startEncode() {
		new Thread("Encoder") {
			public void run() {
				encode();
			}
		}.start();
	}

	private void encode() {
		File dir = track.getRootDir();
		File output = new File(dir, OUTPUT);
		String message;
		int messageType = JOptionPane.INFORMATION_MESSAGE;
		try {
			final Dashboard dashboard = new Dashboard();
			dashboard.load(new File(dir, "dashboard.dat"), this);
			dashboard.setMapVisible(options.isMapVisible());
			final LogReader log = new LogReader(new File(dir, "pidlog.csv"), dashboard);

			IMediaReader reader = ToolFactory.makeReader(new File(dir, "video.mp4").getAbsolutePath());
			reader.setBufferedImageTypeToGenerate(BufferedImage.TYPE_3BYTE_BGR);
			final int lengthMS = (int) (reader.getContainer().getDuration() / 1000);
			IMediaWriter writer = ToolFactory.makeWriter(output.getAbsolutePath(), reader);
			// Listeners are told in order: the dashboard is drawn into the picture before the
			// writer takes it.
			reader.addListener(new MediaListenerAdapter() {
				@Override
				public void onVideoPicture(IVideoPictureEvent event) {
					int time = event.getTimeStamp(TimeUnit.MILLISECONDS).intValue();
					log.setDashboardTime(dashboard, time, lengthMS, 0);
					log.setDashboardTime(dashboard, time, lengthMS, LogReader.GPS_POS);
					log.setDashboardTime(dashboard, time, lengthMS, LogReader.GPS_BEARING);
					for (Display display : dashboard.getDisplays()) {
						display.tick();
					}
					dashboard.tick();
					draw(dashboard, event.getImage());
				}
			});
			reader.addListener(writer);
			try {
				while (reader.readPacket() == null) {
				}
			} finally {
				reader.close();
				writer.close();
				dashboard.mapFrame.dispose();
			}
			message = "The encoded video has been written to " + output.getAbsolutePath();
		} catch (Throwable t) {
			Log.e(getClass().getName(), t.getMessage(), t);
			message = "Encoding failed: " + t;
			messageType = JOptionPane.ERROR_MESSAGE;
		}
		final String text = message;
		final int type = messageType;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, text, "Torque Video Encoder", type);
			}
		});
	}

	/**
	 * Draws the widgets over the frame, scaled so that the dash as it was saved covers it, and the
	 * map in the bottom right third.
	 */
	private void draw(Dashboard dashboard, BufferedImage frame) {
		int w = frame.getWidth();
		int h = frame.getHeight();
		if (!mapSized) {
			dashboard.setMapSize(w / 3, h / 3);
			mapSized = true;
		}
		Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Graphics2D map = (Graphics2D) g.create(w - w / 3, h - h / 3, w / 3, h / 3);
		if (dashboard.getWidth() > 0 && dashboard.getHeight() > 0) {
			g.scale((double) w / dashboard.getWidth(), (double) h / dashboard.getHeight());
		}
		dashboard.doDraw(g, map);
		map.dispose();
		g.dispose();
	}
}
