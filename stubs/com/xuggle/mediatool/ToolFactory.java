/*
 * Stand-in for the Xuggler media tools (not served by any registry reached here): only the members
 * that this program calls, with decoding and encoding handed on to JCodec.
 */
package com.xuggle.mediatool;

import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.AWTUtil;

import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;

/**
 * Makes the readers and writers. Audio is neither read nor written.
 */
public class ToolFactory {

	public static IMediaReader makeReader(String url) {
		return new Reader(url);
	}

	/**
	 * A writer to url at the frame rate of the video that reader reads.
	 */
	public static IMediaWriter makeWriter(String url, IMediaReader reader) {
		return new Writer(url, (Reader) reader);
	}

	private static final class Reader implements IMediaReader, IContainer {

		private final String url;
		private final List<IMediaListener> listeners = new ArrayList<IMediaListener>();
		private int imageType = BufferedImage.TYPE_3BYTE_BGR;
		private FileChannelWrapper channel;
		private FrameGrab grab;

		Reader(String url) {
			this.url = url;
		}

		private DemuxerTrackMeta open() throws IOException, JCodecException {
			if (grab == null) {
				channel = NIOUtils.readableChannel(new File(url));
				grab = FrameGrab.createFrameGrab(channel);
			}
			return grab.getVideoTrack().getMeta();
		}

		@Override
		public void setBufferedImageTypeToGenerate(int type) {
			imageType = type;
		}

		@Override
		public boolean addListener(IMediaListener listener) {
			return listeners.add(listener);
		}

		@Override
		public IError readPacket() {
			final BufferedImage image;
			final long time;
			try {
				open();
				PictureWithMetadata frame = grab.getNativeFrameWithMetadata();
				if (frame == null) {
					return new IError("end of file");
				}
				BufferedImage decoded = AWTUtil.toBufferedImage(frame.getPicture(), frame.getOrientation());
				if (decoded.getType() == imageType) {
					image = decoded;
				} else {
					image = new BufferedImage(decoded.getWidth(), decoded.getHeight(), imageType);
					image.getGraphics().drawImage(decoded, 0, 0, null);
				}
				time = (long) (frame.getTimestamp() * 1000000);
			} catch (Throwable t) {
				return new IError(String.valueOf(t));
			}
			// What a listener throws is the caller's to see, not a read error.
			IVideoPictureEvent event = new IVideoPictureEvent() {
				public BufferedImage getImage() {
					return image;
				}

				public Long getTimeStamp(TimeUnit unit) {
					return unit.convert(time, TimeUnit.MICROSECONDS);
				}
			};
			for (IMediaListener listener : listeners) {
				listener.onVideoPicture(event);
			}
			return null;
		}

		@Override
		public IContainer getContainer() {
			return this;
		}

		@Override
		public long getDuration() {
			try {
				return (long) (open().getTotalDuration() * 1000000);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Frames a second, as a fraction in thousandths.
		 */
		Rational getFrameRate() throws IOException, JCodecException {
			DemuxerTrackMeta meta = open();
			return Rational.R((int) Math.round(meta.getTotalFrames() * 1000 / meta.getTotalDuration()), 1000);
		}

		@Override
		public void close() {
			NIOUtils.closeQuietly(channel);
		}
	}

	private static final class Writer implements IMediaWriter {

		/**
		 * JCodec writes the picture as full-range YUV, while decoders, JCodec's own among them,
		 * read limited range (16..235): the picture is brought into that range first, so that the
		 * video plays back in its own colours.
		 */
		private static final RescaleOp TO_VIDEO_RANGE = new RescaleOp(219f / 255f, 16f, null);

		private final String url;
		private final Reader reader;
		private FileChannelWrapper channel;
		private AWTSequenceEncoder encoder;

		Writer(String url, Reader reader) {
			this.url = url;
			this.reader = reader;
		}

		@Override
		public void onVideoPicture(IVideoPictureEvent event) {
			try {
				if (encoder == null) {
					channel = NIOUtils.writableChannel(new File(url));
					encoder = new AWTSequenceEncoder(channel, reader.getFrameRate());
				}
				encoder.encodeImage(TO_VIDEO_RANGE.filter(event.getImage(), null));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void close() {
			try {
				if (encoder != null) {
					encoder.finish();
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} finally {
				NIOUtils.closeQuietly(channel);
			}
		}
	}
}
