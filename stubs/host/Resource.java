// Stand-in for the phone's bundled files: resource:///name, the classpath resource "/name".
package host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.microedition.io.ConnectorAdapter;

final class Resource extends ConnectorAdapter {
	public Connection open(String url, int mode, boolean timeouts) throws IOException {
		URL res = Resource.class.getResource("/" + url.substring("resource:///".length()));
		if (res == null)
			throw new ConnectionNotFoundException(url);
		return new InputConnection() {
			public InputStream openInputStream() throws IOException {
				return res.openStream();
			}

			public DataInputStream openDataInputStream() throws IOException {
				return new DataInputStream(openInputStream());
			}

			public void close() {
			}
		};
	}
}
