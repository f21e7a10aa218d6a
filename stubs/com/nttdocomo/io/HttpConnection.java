// Stand-in for the phone's runtime (DoJa): an HTTP connection, as Connector opens it for http:// addresses.
package com.nttdocomo.io;

import java.io.IOException;

import javax.microedition.io.ContentConnection;

public interface HttpConnection extends ContentConnection {
	void setRequestMethod(String method) throws IOException;

	void connect() throws IOException;
}
