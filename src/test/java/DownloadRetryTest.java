import static org.junit.Assert.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import host.DownloadServer;
import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

// A part cut off partway is fetched again from its own offset, and the next parts follow it.
public class DownloadRetryTest {
	@Test
	public void cutOffPartIsFetchedAgainInPlace() throws Exception {
		Path sp = GameDriver.freshScratchpad().toPath();
		byte[] part = Files.readAllBytes(Path.of("src/main/app/Bowling_Preload_K610IM0"));
		AtomicBoolean cut = new AtomicBoolean();
		HttpServer server = DownloadServer.start(GameDriver.ADF);
		// The first answer for part 0 breaks off halfway.
		server.createContext("/Bowling_Preload_K610IM0", ex -> {
			ex.sendResponseHeaders(200, 0);
			if (!cut.getAndSet(true)) {
				ex.getResponseBody().write(part, 0, part.length / 2);
				ex.getResponseBody().flush();
				throw new IllegalStateException("cut off");
			}
			ex.getResponseBody().write(part);
			ex.close();
		});
		try {
			Launcher.launch(GameDriver.ADF);
			GameDriver.until(() -> GameDriver.state() == 1, 20000);
		} finally {
			server.stop(0);
		}
		byte[] pad = Files.readAllBytes(sp);
		assertArrayEquals(GameDriver.blob(), Arrays.copyOfRange(pad, 100, pad.length));
	}
}
