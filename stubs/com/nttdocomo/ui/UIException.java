// Stand-in for the phone's runtime (DoJa): a failure of the user interface, such as bad media data.
package com.nttdocomo.ui;

public class UIException extends RuntimeException {
	public UIException(String message) {
		super(message);
	}

	public UIException(String message, Throwable cause) {
		super(message, cause);
	}
}
