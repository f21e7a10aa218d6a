import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Display;
import com.sun.net.httpserver.HttpServer;

import host.DownloadServer;
import host.Launcher;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {
	private static final String ADF = "src/main/app/Bowling.jam";

	// Start: the host starts Bowling, BowlingCanvas becomes current and the timer's ticks reach it.
	@Test
	public void startShowsTheCanvasAndTicks() throws Exception {
		File dir = Files.createTempDirectory("start").toFile();
		dir.deleteOnExit();
		File sp = new File(dir, "Bowling.sp");
		sp.deleteOnExit();
		System.setProperty("scratchpad", sp.getPath());
		HttpServer server = DownloadServer.start(ADF);
		try {
			BowlingCanvas canvas;
			// Display.setCurrent locks Display, so the game thread cannot put up its progress
			// screen before the check.
			synchronized (Display.class) {
				Launcher.launch(ADF);
				assertTrue(Launcher.current() instanceof BowlingCanvas);
				canvas = (BowlingCanvas) Launcher.current();
			}
			int first = ticks(canvas);
			long end = System.currentTimeMillis() + 5000;
			while (ticks(canvas) < first + 3 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(ticks(canvas) >= first + 3);
		} finally {
			server.stop(0);
		}
	}

	// processEvent counts ticks under the canvas's lock.
	private static int ticks(BowlingCanvas canvas) {
		synchronized (canvas) {
			return canvas.tickCount;
		}
	}
}
