// Stand-in for the phone's runtime (DoJa): media data loaded from a URL.
package com.nttdocomo.ui;

public interface MediaResource {
	/** Reads and decodes the data; UIException on bad or unreadable data. */
	void use();
}
