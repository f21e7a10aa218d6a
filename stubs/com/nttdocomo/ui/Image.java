// Stand-in for the phone's runtime (DoJa): a decoded image.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {
	final BufferedImage img;

	Image(BufferedImage img) {
		this.img = img;
	}

	public int getWidth() {
		return img.getWidth();
	}

	public int getHeight() {
		return img.getHeight();
	}
}
