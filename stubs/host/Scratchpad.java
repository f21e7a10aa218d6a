// Stand-in for the phone's scratchpad: scratchpad:///0;pos=N, a file of the ADF's SPsize bytes.
package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectorAdapter;

final class Scratchpad extends ConnectorAdapter {
	/** The scratchpad file: system property "scratchpad", or AppName + ".sp" in the working directory. */
	static File file() {
		return new File(System.getProperty("scratchpad", Phone.adf("AppName") + ".sp"));
	}

	public Connection open(String url, int mode, boolean timeouts) throws IOException {
		String rest = url.substring("scratchpad:///".length());
		int semi = rest.indexOf(';');
		if (!(semi < 0 ? rest : rest.substring(0, semi)).equals("0"))
			throw new ConnectionNotFoundException(url);
		long pos = 0;
		if (semi >= 0) {
			String param = rest.substring(semi + 1);
			if (!param.startsWith("pos="))
				throw new IllegalArgumentException(url);
			pos = Long.parseLong(param.substring(4));
		}
		long size = Long.parseLong(Phone.adf("SPsize"));
		File f = file();
		if (!f.exists())
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
				raf.setLength(size);
			}
		return new Area(f, pos, size);
	}

	/** From pos to the end of the scratchpad. */
	private static final class Area implements StreamConnection {
		private final File file;
		private final long start, size;

		Area(File file, long start, long size) {
			this.file = file;
			this.start = start;
			this.size = size;
		}

		public InputStream openInputStream() throws IOException {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			return new InputStream() {
				long pos = start;

				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					if (len == 0)
						return 0;
					if (pos >= size)
						return -1;
					raf.seek(pos);
					int n = raf.read(b, off, (int) Math.min(len, size - pos));
					if (n > 0)
						pos += n;
					return n;
				}

				public void close() throws IOException {
					raf.close();
				}
			};
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		/** Writes in place; a write past the scratchpad's size fails. */
		public OutputStream openOutputStream() throws IOException {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			return new OutputStream() {
				long pos = start;

				public void write(int b) throws IOException {
					write(new byte[] { (byte) b }, 0, 1);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					if (pos + len > size)
						throw new IOException("scratchpad full: " + (pos + len) + " > " + size);
					raf.seek(pos);
					raf.write(b, off, len);
					pos += len;
				}

				public void close() throws IOException {
					raf.close();
				}
			};
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public void close() {
		}
	}
}
