// Stand-in for a phone screen: what one canvas draws (back image) and shows (front image), and its soft labels.
package host;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class Screen {
	public final int width, height;
	private final BufferedImage back, front;
	private final String[] labels = new String[2];
	private int locks;

	Screen(int width, int height) {
		this.width = width;
		this.height = height;
		back = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		front = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	/** A new Java2D context drawing into the back image. */
	public Graphics2D createGraphics() {
		Graphics2D g = back.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	public synchronized void lock() {
		locks++;
	}

	/** Shows the back image when the last lock is released, or at once when forced. */
	public void unlock(boolean force) {
		synchronized (this) {
			if (!force && --locks > 0)
				return;
			locks = 0;
			copy();
		}
		Phone.changed();
	}

	/** After each drawing call: outside lock() it shows at once. */
	public void drawn() {
		synchronized (this) {
			if (locks > 0)
				return;
			copy();
		}
		Phone.changed();
	}

	private void copy() {
		System.arraycopy(pixels(back), 0, pixels(front), 0, width * height);
	}

	private static int[] pixels(BufferedImage img) {
		return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
	}

	/** A copy of what the screen shows. */
	public synchronized BufferedImage shown() {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		System.arraycopy(pixels(front), 0, pixels(img), 0, width * height);
		return img;
	}

	public void setLabel(int n, String s) {
		labels[n] = s;
		Phone.changed();
	}

	public String label(int n) {
		return labels[n];
	}
}
