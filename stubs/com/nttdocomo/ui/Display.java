// Stand-in for the phone's runtime (DoJa): the canvas shown on the screen.
package com.nttdocomo.ui;

import host.Phone;

public class Display {
	public static final int KEY_PRESSED_EVENT = 0;
	public static final int KEY_SOFT2 = 22;

	private static volatile Canvas current;

	/** Synchronized on Display: while another thread holds that lock, no canvas replaces the current one. */
	public static synchronized void setCurrent(Canvas canvas) {
		current = canvas;
		Phone.changed();
	}

	public static Canvas getCurrent() {
		return current;
	}
}
