import static org.junit.Assert.assertTrue;

import host.Launcher;

import org.junit.Test;

// The download's error path: with no server, downloadFile retries, then shows strings[26]; SELECT ends.
public class DownloadFailureTest {
	@Test
	public void noServerRetriesThenEnds() throws Exception {
		GameDriver.freshScratchpad();
		long start = System.currentTimeMillis();
		Launcher.launch(GameDriver.ADF);
		GameDriver.untilMessage();
		assertTrue(System.currentTimeMillis() - start >= 5 * 1024);
		Launcher.press(20);
		GameDriver.until(Launcher::terminated, 5000);
		assertTrue(GameDriver.output().contains("launch browser: "));
	}
}
