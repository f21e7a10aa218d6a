// Stand-in for the phone's runtime (DoJa): device settings; this machine has no backlight, so nothing is done.
package com.nttdocomo.ui;

public class PhoneSystem {
	public static void setAttribute(int attr, int value) {
	}
}
