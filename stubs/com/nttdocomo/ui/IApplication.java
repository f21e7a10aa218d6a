// Stand-in for the phone's runtime (DoJa): the application, made and started by the host.
package com.nttdocomo.ui;

import host.ApplicationEnd;
import host.Phone;

public abstract class IApplication {
	private static IApplication current;

	/** The application made last is the current one. */
	public IApplication() {
		current = this;
	}

	public static IApplication getCurrentApp() {
		return current;
	}

	public abstract void start();

	/** Called by the host when the application comes back after being suspended. */
	public void resume() {
	}

	/** The folder of the ADF's PackageURL, ending with '/'. */
	public String getSourceURL() {
		String url = Phone.adf("PackageURL");
		return url.substring(0, url.lastIndexOf('/') + 1);
	}

	/** Type 1 is the browser: the address is reported and nothing is opened. */
	public void launch(int type, String[] args) {
		if (type != 1)
			throw new IllegalArgumentException("launch type " + type);
		System.out.println("launch browser: " + args[0]);
	}

	/** Ends the application for good: never returns. */
	public void terminate() {
		Phone.end();
		throw new ApplicationEnd();
	}
}
