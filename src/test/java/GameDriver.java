import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.DownloadServer;
import host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts the game the way the host does and drives it with keys and ticks. Each test class runs
 * in its own JVM (the game keeps its state in statics).
 */
final class GameDriver {
	static final String ADF = "src/main/app/Bowling.jam";
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private GameDriver() {
	}

	/** A fresh scratchpad file, set as the host's scratchpad; standard output is recorded too. */
	static File freshScratchpad() throws Exception {
		File sp = new File(Files.createTempDirectory("bowling").toFile(), "Bowling.sp");
		sp.deleteOnExit();
		sp.getParentFile().deleteOnExit();
		System.setProperty("scratchpad", sp.getPath());
		System.setOut(new PrintStream(new TeeStream(System.out), true, "UTF-8"));
		return sp;
	}

	/** First start from a fresh scratchpad, through the download server, to the main menu. */
	static BowlingCanvas boot() throws Exception {
		freshScratchpad();
		HttpServer server = DownloadServer.start(ADF);
		try {
			Launcher.launch(ADF);
			until(() -> state() == 1, 20000);
		} finally {
			server.stop(0);
		}
		return (BowlingCanvas) Launcher.current();
	}

	/** The four preload parts back to back, as the server hands them out. */
	static byte[] blob() throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int part = 0; part < 4; part++)
			all.write(Files.readAllBytes(new File("src/main/app/Bowling_Preload_K610IM" + part).toPath()));
		return all.toByteArray();
	}

	/** Waits for the progress screen, then for the game's canvas to come back with a message. */
	static void untilMessage() throws InterruptedException {
		until(() -> Launcher.current() instanceof ProgressCanvas, 5000);
		until(() -> Launcher.current() instanceof BowlingCanvas, 20000);
	}

	static int state() {
		return (Integer) get("state");
	}

	static void setState(int state) throws Exception {
		field("state").set(null, state);
	}

	static Object get(String name) {
		try {
			return field(name).get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(String name) {
		try {
			Field f = BowlingCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the condition, the host's timer ticking meanwhile. */
	static void until(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Like until, with extra ticks posted as a faster timer would. */
	static void tickUntil(BowlingCanvas game, BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			game.processEvent(7, 0);
			Thread.sleep(2);
		}
	}

	/**
	 * A key press between ticks, then ticks until the game has read it. The pass under way ends
	 * first, so a state's set-up (which drops buffered keys) is over.
	 */
	static void key(BowlingCanvas game, int code) throws InterruptedException {
		pass(game);
		ticks(game, 2);
		Launcher.press(code);
		tickUntil(game, () -> BowlingCanvas.keyReadPos == BowlingCanvas.keyWritePos, 5000);
		ticks(game, 2);
	}

	/** Ticks until run() begins a new pass, so the pass before it is over. */
	static void pass(BowlingCanvas game) throws InterruptedException {
		int t = game.tickCount;
		tickUntil(game, () -> game.lastTick > t, 5000);
	}

	/** A new game's score sheet, as startNewGame leaves it. */
	static void newSheet() {
		for (int row = 0; row < 10; row++) {
			java.util.Arrays.fill(BowlingCanvas.rollScores[row], -1);
			java.util.Arrays.fill(BowlingCanvas.marks[row], false);
		}
		BowlingCanvas.scoreIndex = 0;
		BowlingCanvas.bonusRoll = -1;
	}

	static int menuIndex() {
		return (Integer) get("menuIndex");
	}

	static void ticks(BowlingCanvas game, int n) throws InterruptedException {
		int ticks = game.tickCount;
		tickUntil(game, () -> game.tickCount > ticks + n, 5000);
	}

	/** The promotion's message was shown, then the browser launched at the portal address. */
	static void assertPromotion() {
		String out = output();
		int dialog = out.indexOf("dialog: 訊息: 想玩更多超好玩的遊戲嗎?");
		assertTrue(dialog >= 0);
		assertTrue(out.indexOf("launch browser: http://imode2.games.example/portal/index.asp?uid=UIDREQUESTXX", dialog) > dialog);
	}

	static String output() {
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	private static final class TeeStream extends java.io.OutputStream {
		private final PrintStream original;

		TeeStream(PrintStream original) {
			this.original = original;
		}

		public synchronized void write(int b) {
			original.write(b);
			out.write(b);
		}

		public synchronized void write(byte[] b, int off, int len) {
			original.write(b, off, len);
			out.write(b, off, len);
		}
	}
}
