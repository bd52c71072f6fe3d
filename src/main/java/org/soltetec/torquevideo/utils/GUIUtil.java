/*
 * Provides small Swing helpers for centering windows and applying the system look and feel, and
 * builds a 150x100 thumbnail for a video file. thumbnail opens an Xuggler reader, attaches an
 * ImageSnapListener and pulls packets until the listener sets captured, a read returns an error,
 * or 550 packets have been read. The listener ignores the first eight decoded pictures. It paints
 * a placeholder image and then the scaled frame onto its own image, which thumbnail returns.
 */
package org.soltetec.torquevideo.utils;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IVideoPictureEvent;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import org.soltetec.torquevideo.Encoder;

/**
 * Various GUI utility functions
 */
public class GUIUtil {

	/**
	 * Center the given window
	 * @param window
	 */
	public final static void center(final Window window) {
		final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		final int w = window.getSize().width;
		final int h = window.getSize().height;
		// Puts the window's midpoint at the screen's midpoint, e.g. a 1920-wide screen and an
		// 800-wide window give x = 560.
		final int x = (dim.width - w) / 2;
		final int y = (dim.height - h) / 2;
		window.setLocation(x, y);
	}

	/**
	 * Returns a thumbnail image that represents the video file
	 */
	public final Image thumbnail(final File f) {
		ImageSnapListener listener = new ImageSnapListener();
		try {

			IMediaReader reader = ToolFactory.makeReader(f.getAbsolutePath());
			reader.setBufferedImageTypeToGenerate(BufferedImage.TYPE_3BYTE_BGR);
			reader.addListener(listener);

			int k = 550; // 550 packets

			// readPacket returns null on success, so a non-null result such as end of file ends
			// the loop early.
			while ((reader.readPacket() == null) && (k > 0) && !listener.captured) {
				k--;
			}

			reader.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Stays null when no picture was drawn, e.g. a short file or a failure to open it.
		return listener.videoImage;
	}

	/**
	 * Gets the thumbnail image from a video file
	 * 
	 */
	public class ImageSnapListener extends MediaListenerAdapter {
		public Image videoImage;
		/**
		 * Decremented on every picture event, so pictures one to eight are skipped and the ninth
		 * is drawn.
		 */
		private int tries = 8;
		public boolean captured = false;
		Image nothumb = null;
		float width = 150;
		float height = 100;

		/**
		 * Create and get nothumbnail image
		 */
		public ImageSnapListener() {
			try (InputStream in = IOTools.load("resource:/nothumb.png")) {
				nothumb = Encoder.resize(ImageIO.read(in), 150, 100);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVideoPicture(IVideoPictureEvent event) {
			try {
				// skip the first 8 frames
				if (tries-- > 0) {
					return;
				}

				BufferedImage cimage = event.getImage();
				if (cimage != null) {
					if (videoImage == null) {
						// Created on the first drawn frame, with the placeholder painted first so
						// any area the frame leaves uncovered shows it.
						videoImage = new BufferedImage((int) width, (int) height, cimage.getColorModel().getTransparency());
						videoImage.getGraphics().drawImage(nothumb, 0, 0, null);
					}

					// Scale the image so it fills the thumbnail
					float sx = 1;
					float sy = 1;
					float scale = 1;
					sx = width / cimage.getWidth();
					sy = height / cimage.getHeight();
					// The larger factor makes the frame cover both sides, e.g. 640x480 gives sx
					// 0.234 and sy 0.208, so it is drawn at 150x112.5 and the bottom is clipped.
					if (sx > sy) {
						scale = sx;
					} else {
						scale = sy;
					}
					Graphics2D g2 = (Graphics2D) videoImage.getGraphics();
					g2.scale(scale, scale);
					g2.drawImage(cimage, 0, 0, null);
					captured = true;
				}
			} catch (Throwable e) {
				e.printStackTrace();
				// Marking the capture as done on failure makes thumbnail stop reading packets.
				captured = true;
			}
		}
	}

	/**
	 * Set the native OS look
	 */
	public final static void setNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
