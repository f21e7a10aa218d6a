// Stand-in for the phone's runtime (DoJa): drawing on a canvas's screen, done with Java2D.
package com.nttdocomo.ui;

import host.Screen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class Graphics {
	public static final int BLACK = 0;
	public static final int WHITE = 7;

	private final Screen screen;
	private final Graphics2D g;

	Graphics(Screen screen) {
		this.screen = screen;
		g = screen.createGraphics();
		setFont(Font.getFont(0x70000200));
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return (r & 255) << 16 | (g & 255) << 8 | (b & 255);
	}

	public static int getColorOfName(int name) {
		switch (name) {
		case BLACK:
			return 0x000000;
		case WHITE:
			return 0xffffff;
		}
		throw new IllegalArgumentException("color name " + name);
	}

	public void setColor(int color) {
		g.setColor(new Color(color));
	}

	public void setFont(Font font) {
		g.setFont(font.awt);
	}

	/** The origin is absolute: later drawing is moved by (x, y). */
	public void setOrigin(int x, int y) {
		g.setTransform(AffineTransform.getTranslateInstance(x, y));
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
		screen.drawn();
	}

	/** The outline covers w + 1 by h + 1 pixels. */
	public void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
		screen.drawn();
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
		screen.drawn();
	}

	/** y is the baseline. */
	public void drawString(String s, int x, int y) {
		g.drawString(s, x, y);
		screen.drawn();
	}

	public void drawImage(Image image, int x, int y) {
		g.drawImage(image.img, x, y, null);
		screen.drawn();
	}

	public void fillPolygon(int[] xs, int[] ys, int n) {
		g.fillPolygon(xs, ys, n);
		screen.drawn();
	}

	public void drawPolyline(int[] xs, int[] ys, int n) {
		g.drawPolyline(xs, ys, n);
		screen.drawn();
	}

	/** Until unlock, drawing is kept off the screen. */
	public void lock() {
		screen.lock();
	}

	/** unlock(true) shows at once all that was drawn since lock(). */
	public void unlock(boolean force) {
		screen.unlock(force);
	}
}
