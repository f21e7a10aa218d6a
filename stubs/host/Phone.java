// Stand-in for the phone's state, shared by the stand-in runtime (com.nttdocomo) and the host.
package host;

import com.nttdocomo.ui.Canvas;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Phone {
	private static Map<String, String> adf = new HashMap<>();
	private static final Map<Canvas, Screen> screens = Collections.synchronizedMap(new WeakHashMap<>());
	/** Bit n set while key n is held. */
	static volatile int keypad;
	static volatile boolean ended;
	/** Set by Launcher.main: the end of the application ends the process. */
	static boolean exitOnEnd;
	/** Called when the shown screen changes (the window repaints). */
	static volatile Runnable onChange;

	private Phone() {
	}

	// One "Key = value" a line.
	static Map<String, String> readAdf(String path) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String line : Files.readAllLines(Path.of(path), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (eq > 0)
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return map;
	}

	static void useAdf(String path) throws IOException {
		adf = readAdf(path);
	}

	/** A value of the ADF read by the launcher, or null. */
	public static String adf(String key) {
		return adf.get(key);
	}

	public static int keypadState() {
		return keypad;
	}

	/** The images and soft labels of a canvas, made at its first use with the ADF's DrawArea. */
	public static Screen screen(Canvas canvas) {
		return screens.computeIfAbsent(canvas, c -> {
			int[] size = drawArea();
			return new Screen(size[0], size[1]);
		});
	}

	/** The ADF's DrawArea, WIDTHxHEIGHT, as { width, height }. */
	static int[] drawArea() {
		String area = adf("DrawArea");
		if (area == null)
			throw new IllegalStateException("no ADF read: start the application with host.Launcher");
		int x = area.indexOf('x');
		return new int[] { Integer.parseInt(area.substring(0, x).trim()), Integer.parseInt(area.substring(x + 1).trim()) };
	}

	public static void changed() {
		Runnable r = onChange;
		if (r != null)
			r.run();
	}

	/** Marks the application ended; started from Launcher.main, the process exits. */
	public static void end() {
		ended = true;
		if (exitOnEnd)
			System.exit(0);
	}
}
