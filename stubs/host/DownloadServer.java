// Stand-in for the game portal's download server: serves the ADF's folder over HTTP on localhost.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DownloadServer {
	private DownloadServer() {
	}

	/** Serves the ADF's folder at the host, port and folder of its PackageURL; 404 for a missing file. */
	public static HttpServer start(String adfPath) throws IOException {
		Path dir = Path.of(adfPath).toAbsolutePath().normalize().getParent();
		URI url = URI.create(Phone.readAdf(adfPath).get("PackageURL"));
		String folder = url.getPath().substring(0, url.getPath().lastIndexOf('/') + 1);
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(folder, ex -> serve(ex, dir, folder));
		server.start();
		return server;
	}

	private static void serve(HttpExchange ex, Path dir, String folder) throws IOException {
		Path file = dir.resolve(ex.getRequestURI().getPath().substring(folder.length())).normalize();
		if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	/** Arg: the ADF (default src/main/app/Bowling.jam). */
	public static void main(String[] args) throws IOException {
		String adf = args.length > 0 ? args[0] : "src/main/app/Bowling.jam";
		HttpServer server = start(adf);
		System.out.println("download server: " + Path.of(adf).toAbsolutePath().getParent() + " at http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
	}
}
