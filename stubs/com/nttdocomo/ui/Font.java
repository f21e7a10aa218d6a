// Stand-in for the phone's runtime (DoJa): the small (10 px) and medium (12 px) fonts, as Java fonts.
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;

public class Font {
	private static final Font SMALL = new Font(10), MEDIUM = new Font(12);

	final java.awt.Font awt;
	private final FontMetrics metrics;
	private final int height;

	private Font(int px) {
		height = px;
		// Logical SansSerif falls back to an installed CJK font for Chinese and Japanese text.
		awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, px);
		metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awt);
	}

	/** 0x70000100 is the small size, 0x70000200 the medium size. */
	public static Font getFont(int type) {
		switch (type) {
		case 0x70000100:
			return SMALL;
		case 0x70000200:
			return MEDIUM;
		}
		throw new IllegalArgumentException("font type " + Integer.toHexString(type));
	}

	public int getHeight() {
		return height;
	}

	/** Height of the box that the drawn string's pixels cover. */
	public int getBBoxHeight(String s) {
		if (s.isEmpty())
			return 0;
		FontRenderContext frc = metrics.getFontRenderContext();
		return (int) Math.ceil(awt.createGlyphVector(frc, s).getVisualBounds().getHeight());
	}

	public int stringWidth(String s) {
		return metrics.stringWidth(s);
	}

	/** End of the longest run from off, within len characters, that fits width; at least one character. */
	public int getLineBreak(String s, int off, int len, int width) {
		int end = off + 1;
		while (end < off + len && stringWidth(s.substring(off, end + 1)) <= width)
			end++;
		return end;
	}
}
