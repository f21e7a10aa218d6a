// Stand-in for the phone's runtime (DoJa): images (GIF) and sounds (WAV) read from a URL through Connector.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.microedition.io.Connector;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MediaManager {
	public static MediaImage getImage(String url) {
		return new GifImage(url);
	}

	public static MediaSound getSound(String url) {
		return new WavSound(url);
	}

	private static final class GifImage implements MediaImage {
		private final String url;
		private Image image;

		GifImage(String url) {
			this.url = url;
		}

		// The GIF reader stops at the end of the first image, wherever the stream goes on.
		public void use() {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
			ImageReader reader = readers.next();
			try (InputStream in = Connector.openInputStream(url);
					ImageInputStream iis = ImageIO.createImageInputStream(in)) {
				reader.setInput(iis, true, true);
				BufferedImage img = reader.read(0);
				image = new Image(img);
			} catch (Exception e) {
				throw new UIException("bad image " + url + ": " + e, e);
			} finally {
				reader.dispose();
			}
		}

		public Image getImage() {
			if (image == null)
				throw new UIException("image not in use: " + url);
			return image;
		}
	}

	static final class WavSound implements MediaSound {
		final String url;
		long frames;

		WavSound(String url) {
			this.url = url;
		}

		// Reads the samples up to the data chunk's length, so the scratchpad bytes after it are left alone.
		public void use() {
			try (InputStream in = Connector.openInputStream(url);
					AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
				int frameSize = audio.getFormat().getFrameSize();
				long bytes = audio.readAllBytes().length;
				if (audio.getFrameLength() != AudioSystem.NOT_SPECIFIED && bytes != audio.getFrameLength() * frameSize)
					throw new UIException("short sound data " + url);
				frames = bytes / frameSize;
			} catch (UIException e) {
				throw e;
			} catch (Exception e) {
				throw new UIException("bad sound " + url + ": " + e, e);
			}
		}
	}
}
