import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

import host.Launcher;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Help on one booted game. Help polls the keypad once a tick: a key is held until its effect,
// with only the game's own 100 ms timer ticking, so it acts once.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {
	private static final String[] strs = new String[33];
	private static BowlingCanvas game;

	@BeforeClass
	public static void boot() throws Exception {
		game = GameDriver.boot();
		try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/strs.str"))) {
			in.readShort();
			for (int i = 0; i < strs.length; i++)
				strs[i] = in.readUTF();
		}
	}

	// The main menu's soft labels are strs.str's "start" (5) and "sound on" (7).
	@Test
	public void labelsComeFromStrs() {
		assertEquals(strs[5], Launcher.softLabel(0));
		assertEquals(strs[7], Launcher.softLabel(1));
	}

	// From the options' help row: DOWN scrolls a page, 0 jumps back to the anchor on the first
	// line, SOFT2 closes it to the menu.
	@Test
	public void optionsOpenHelpThatScrollsAndCloses() throws Exception {
		menu(2);
		key(20);
		key(19);
		key(19);
		key(20);
		GameDriver.until(() -> helpShown(strs[8]), 5000);
		assertEquals(0, view("scrollPos"));
		hold(19, () -> view("scrollPos") != 0);
		assertEquals(view("visibleLines"), view("scrollPos"));
		hold(0, () -> view("scrollPos") != view("visibleLines"));
		assertEquals(0, view("scrollPos"));
		hold(22, () -> GameDriver.state() == 1);
		assertEquals(strs[5], Launcher.softLabel(0));
	}

	// 0 while aiming opens help, which a resume repaints; SOFT2 closes it back to aiming.
	@Test
	public void zeroOpensHelpWhileAiming() throws Exception {
		menu(0);
		key(20);
		GameDriver.tickUntil(game, () -> GameDriver.state() == 5, 5000);
		GameDriver.pass(game);
		key(0);
		GameDriver.until(() -> helpShown(strs[9]), 5000);
		Graphics g = game.getGraphics();
		g.lock();
		g.setColor(0);
		g.fillRect(0, 0, game.getWidth(), game.getHeight());
		g.unlock(true);
		assertFalse(helpShown(strs[9]));
		Launcher.resumeApp();
		GameDriver.until(() -> helpShown(strs[9]), 5000);
		hold(22, () -> strs[8].equals(Launcher.softLabel(0)));
		GameDriver.tickUntil(game, () -> GameDriver.state() == 5, 5000);
		assertEquals(strs[7], Launcher.softLabel(1));
	}

	// A page taller than the text: the anchor key leaves it at the top. A text ending in a word
	// (here a load error's message) is laid out. The game's own view is made again after.
	@Test
	public void shortTextsKeepTheTopAndEndInAWord() throws Exception {
		Font font = (Font) GameDriver.get("smallFont");
		int width = (Integer) GameDriver.get("screenWidth");
		int height = (Integer) GameDriver.get("screenHeight");
		try {
			RichTextView tall = new RichTextView("resource:///zhs.hlp", font, width, 10000, 4);
			assertEquals(0, tall.handleKey(1));
			assertEquals(0, view("scrollPos"));
			new RichTextView("resource:///none.hlp", font, width, height, 4);
			assertTrue(view("lineCount") > 0);
		} finally {
			game.helpScreen = new RichTextView("resource:///zhs.hlp", font, width, height, 4);
		}
	}

	// The help page's grey (64, 64, 64) under its last line, and its SOFT2 label.
	private static boolean helpShown(String soft2) {
		return soft2.equals(Launcher.softLabel(1)) && Launcher.current() == game
				&& (Launcher.screen().getRGB(1, game.getHeight() - 2) & 0xffffff) == 0x404040;
	}

	private static void hold(int code, BooleanSupplier until) throws InterruptedException {
		Launcher.keyDown(code);
		try {
			GameDriver.until(until, 5000);
		} finally {
			Launcher.keyUp(code);
		}
	}

	private static void key(int code) throws Exception {
		GameDriver.key(game, code);
		GameDriver.pass(game);
	}

	private static void menu(int item) throws Exception {
		while (GameDriver.menuIndex() != item)
			key(19);
	}

	private static int view(String name) {
		try {
			Field f = RichTextView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
