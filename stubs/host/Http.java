// Stand-in for the phone's HTTP access: http:// addresses, allowed only when the ADF says UseNetwork = http.
package host;

import com.nttdocomo.io.HttpConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

final class Http extends ConnectorAdapter {
	public Connection open(String url, int mode, boolean timeouts) throws IOException {
		if (!"http".equals(Phone.adf("UseNetwork")))
			throw new SecurityException("network not allowed: the ADF has no UseNetwork = http");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setUseCaches(false);
		if (timeouts) {
			c.setConnectTimeout(30000);
			c.setReadTimeout(30000);
		}
		return new Conn(c);
	}

	private static final class Conn implements HttpConnection {
		private final HttpURLConnection c;

		Conn(HttpURLConnection c) {
			this.c = c;
		}

		public void setRequestMethod(String method) throws IOException {
			c.setRequestMethod(method);
		}

		/** A refused connection or an answer other than 200 is an IOException. */
		public void connect() throws IOException {
			c.connect();
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + c.getURL());
		}

		public InputStream openInputStream() throws IOException {
			connect();
			return c.getInputStream();
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		public OutputStream openOutputStream() throws IOException {
			c.setDoOutput(true);
			return c.getOutputStream();
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public String getType() {
			return c.getContentType();
		}

		public String getEncoding() {
			return c.getContentEncoding();
		}

		public long getLength() {
			return c.getContentLengthLong();
		}

		public void close() {
			c.disconnect();
		}
	}
}
