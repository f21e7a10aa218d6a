// Stand-in for the phone's runtime (DoJa): a full-screen drawing surface, sized by the ADF's DrawArea.
package com.nttdocomo.ui;

import host.Phone;
import host.Screen;

public abstract class Canvas {
	private final Screen screen = Phone.screen(this);

	public int getWidth() {
		return screen.width;
	}

	public int getHeight() {
		return screen.height;
	}

	public Graphics getGraphics() {
		return new Graphics(screen);
	}

	/** 0 is SOFT1, 1 is SOFT2; null clears the label. */
	public void setSoftLabel(int n, String s) {
		screen.setLabel(n, s);
	}

	/** Bit n set while key n is held. */
	public int getKeypadState() {
		return Phone.keypadState();
	}

	public void processEvent(int type, int param) {
	}

	public abstract void paint(Graphics g);
}
