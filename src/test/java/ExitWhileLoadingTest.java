import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Display;
import com.sun.net.httpserver.HttpServer;

import host.DownloadServer;
import host.Launcher;

import org.junit.Test;

public class ExitWhileLoadingTest {
	// SOFT2 on the progress screen of a first start ends through the promotion.
	@Test
	public void softTwoOnTheProgressScreenEndsThroughThePromotion() throws Exception {
		GameDriver.freshScratchpad();
		HttpServer server = DownloadServer.start(GameDriver.ADF);
		try {
			Launcher.launch(GameDriver.ADF);
			// Display.setCurrent locks Display, so the progress screen stays current until the
			// key has reached it.
			GameDriver.until(() -> {
				synchronized (Display.class) {
					if (!(Launcher.current() instanceof ProgressCanvas))
						return false;
					Launcher.press(22);
					return true;
				}
			}, 10000);
		} finally {
			server.stop(0);
		}
		assertTrue(Launcher.terminated());
		GameDriver.assertPromotion();
	}
}
