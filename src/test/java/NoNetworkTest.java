/*
 * Copies the game's ADF without its UseNetwork lines into a temporary folder, serves that copy,
 * launches it on a fresh scratchpad and checks that a message appears within about five seconds,
 * after which SELECT ends the application.
 */
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.DownloadServer;
import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

// The download's error path: an ADF without "UseNetwork = http" may not connect: strings[25], no retries.
public class NoNetworkTest {
	@Test
	public void withoutUseNetworkTheDownloadStopsAtOnce() throws Exception {
		GameDriver.freshScratchpad();
		Path adf = Files.createTempDirectory("portal").resolve("Bowling.jam");
		// Only lines beginning with UseNetwork are dropped, so the copy differs from
		// GameDriver.ADF in its network permission alone.
		Files.write(adf, Files.readAllLines(Path.of(GameDriver.ADF)).stream().filter(l -> !l.startsWith("UseNetwork")).toList());
		HttpServer server = DownloadServer.start(adf.toString());
		try {
			long start = System.currentTimeMillis();
			Launcher.launch(adf.toString());
			GameDriver.untilMessage();
			// The 5 * 1024 = 5120 ms limit shows the message came without long waits.
			assertTrue(System.currentTimeMillis() - start < 5 * 1024);
			Launcher.press(20);
			GameDriver.until(Launcher::terminated, 5000);
		} finally {
			// stop(0) shuts the server at once, also when an assertion failed.
			server.stop(0);
		}
	}
}
