import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

import host.Launcher;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menu screens of one booted game; the last test ends the application.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
	private static BowlingCanvas game;

	@BeforeClass
	public static void boot() throws Exception {
		game = GameDriver.boot();
		GameDriver.pass(game);
	}

	// Main menu: UP from item 0 wraps to item 2, DOWN wraps back; SOFT2 toggles sound and its label.
	@Test
	public void mainMenuWrapsAndSoundLabelFollows() throws Exception {
		menu(0);
		key(17);
		assertEquals(2, GameDriver.menuIndex());
		key(19);
		assertEquals(0, GameDriver.menuIndex());
		boolean on = BowlingCanvas.soundOn;
		key(22);
		assertEquals(!on, BowlingCanvas.soundOn);
		assertEquals(soundLabel(), Launcher.softLabel(1));
		key(22);
		assertEquals(on, BowlingCanvas.soundOn);
		assertEquals(soundLabel(), Launcher.softLabel(1));
	}

	// High scores: dashes with no saved game, the average's hundreds digit with ten games of 100;
	// SELECT and SOFT2 go back.
	@Test
	public void highScoresShowDashesOrTheAverage() throws Exception {
		BowlingCanvas.gameState[15] = 0;
		menu(1);
		key(20);
		assertEquals(20, GameDriver.state());
		Image[] images = (Image[]) GameDriver.get("images");
		int x = (Integer) GameDriver.get("offsetX") + 50;
		int y = (Integer) GameDriver.get("offsetY") + 113 + images[0].getHeight() - 2;
		// Past the first dash, inside the first digit's place.
		int gap = x + images[12].getWidth();
		int bg = pixel(x - 2, y);
		assertNotEquals(bg, pixel(x, y));
		assertEquals(bg, pixel(gap, y));
		key(20);
		assertEquals(1, GameDriver.state());
		// A wrong count or sum gives 90, which has no hundreds digit.
		BowlingCanvas.gameState[15] = 10;
		Arrays.fill(BowlingCanvas.gameTotals, 100);
		BowlingCanvas.gameTotals[10] = 0;
		key(20);
		assertNotEquals(bg, pixel(gap, y));
		key(22);
		assertEquals(1, GameDriver.state());
	}

	// Options open at row 0, UP wraps to row 4, DOWN wraps on to the sound row, which
	// toggles sound; SOFT2 goes back with item 2 selected and the menu's label follows.
	@Test
	public void optionsWrapToggleSoundAndGoBack() throws Exception {
		menu(2);
		key(20);
		assertEquals(24, GameDriver.state());
		assertEquals(0, GameDriver.menuIndex());
		key(17);
		assertEquals(4, GameDriver.menuIndex());
		key(19);
		key(19);
		boolean on = BowlingCanvas.soundOn;
		key(20);
		assertEquals(!on, BowlingCanvas.soundOn);
		key(22);
		assertEquals(1, GameDriver.state());
		assertEquals(2, GameDriver.menuIndex());
		assertEquals(soundLabel(), Launcher.softLabel(1));
	}

	// Resume: the host's resume draws the menu again over a blanked screen.
	@Test
	public void resumeRedrawsTheMenu() throws Exception {
		assertEquals(1, GameDriver.state());
		int[] menu = pixels();
		Graphics g = Launcher.current().getGraphics();
		g.lock();
		g.setColor(Graphics.getColorOfName(Graphics.BLACK));
		g.fillRect(0, 0, game.getWidth(), game.getHeight());
		g.unlock(true);
		assertFalse(Arrays.equals(menu, pixels()));
		Launcher.resumeApp();
		GameDriver.tickUntil(game, () -> Arrays.equals(menu, pixels()), 5000);
	}

	// Saved history: the first throw writes count, ten totals and three best at position 2 (the new
	// game's slot 0 included); loadScores reads them back.
	@Test
	public void savedHistoryIsWrittenAtTheFirstThrowAndReadBack() throws Exception {
		history(new int[] {2, 120, 90, 0, 0, 0, 0, 0, 0, 0, 0, 120, 90, 0});
		key(21);
		GameDriver.tickUntil(game, () -> GameDriver.state() == 5, 5000);
		key(20);
		key(20);
		GameDriver.tickUntil(game, () -> BowlingCanvas.ballState[2] > 15, 5000);
		key(20);
		int[] want = {3, 0, 120, 90, 0, 0, 0, 0, 0, 0, 0, 120, 90, 0};
		int[] saved = new int[14];
		try (DataInputStream in = new DataInputStream(new FileInputStream(System.getProperty("scratchpad")))) {
			in.skipBytes(2);
			for (int i = 0; i < saved.length; i++)
				saved[i] = in.readInt();
		}
		assertArrayEquals(want, saved);
		// Back to the menu: SOFT1 abandons at the next aim.
		GameDriver.tickUntil(game, () -> GameDriver.state() == 5, 20000);
		key(21);
		assertEquals(1, GameDriver.state());
		history(new int[14]);
		game.loadScores();
		assertArrayEquals(want, history());
	}

	// The exit question's dialog: UP from YES wraps to NO, DOWN from NO wraps to YES, SELECT or
	// SOFT1 answer (1 YES, 2 NO), no key (1 << 32 is 1) answers nothing; the OK dialog gives 3.
	@Test
	public void messageDialogYesNoWrapsAndOkAnswersThree() {
		MessageDialog yesNo = new MessageDialog(game, 1, BowlingCanvas.strings[29], 90, BowlingCanvas.mainFont);
		assertEquals(0, yesNo.handleKey(1));
		assertEquals(0, yesNo.handleKey(1 << 17));
		assertEquals(2, yesNo.handleKey(1 << 20));
		assertEquals(0, yesNo.handleKey(1 << 19));
		assertEquals(1, yesNo.handleKey(1 << 21));
		assertEquals(3, new MessageDialog(game, 2, "", 95, BowlingCanvas.mainFont).handleKey(1 << 20));
	}

	// Game over (behind the trial's end): SELECT and SOFT1 go back to the menu; SOFT2 asks the exit
	// question, NO returns to the game over, YES ends through the promotion.
	@Test
	public void zGameOverGoesBackOrEndsThroughThePromotion() throws Exception {
		gameOver();
		key(20);
		assertEquals(1, GameDriver.state());
		gameOver();
		key(21);
		assertEquals(1, GameDriver.state());
		gameOver();
		key(22);
		assertEquals(26, GameDriver.state());
		assertNull(Launcher.softLabel(0));
		int w = game.getWidth();
		assertEquals(MessageDialog.COLOR_GRAY, pixel((w - w * 90 / 100) / 2, game.getHeight() / 2));
		key(19);
		key(20);
		assertEquals(19, GameDriver.state());
		assertEquals(BowlingCanvas.strings[8], Launcher.softLabel(0));
		assertEquals(BowlingCanvas.strings[24], Launcher.softLabel(1));
		key(22);
		key(17);
		GameDriver.key(game, 20);
		GameDriver.until(Launcher::terminated, 5000);
		GameDriver.assertPromotion();
	}

	// Ten open frames of 5 and 4 as the game records them, then state 19 and the labels as
	// advanceFrame leaves them.
	private static void gameOver() throws Exception {
		GameDriver.newSheet();
		for (int f = 1; f <= 10; f++) {
			game.recordScore(f, 1, 5, 0);
			game.recordScore(f, 2, 4, 0);
		}
		BowlingCanvas.gameState[1] = 10;
		BowlingCanvas.gameState[2] = 3;
		BowlingCanvas.gameState[29] = 1;
		game.setSoftLabel(0, BowlingCanvas.strings[8]);
		game.setSoftLabel(1, BowlingCanvas.strings[24]);
		GameDriver.setState(19);
		BowlingCanvas.pendingRedraw = true;
		GameDriver.pass(game);
		GameDriver.pass(game);
	}

	private static void key(int code) throws Exception {
		GameDriver.key(game, code);
		GameDriver.pass(game);
		GameDriver.pass(game);
	}

	private static void menu(int item) throws Exception {
		while (GameDriver.menuIndex() != item)
			key(19);
	}

	private static String soundLabel() {
		return BowlingCanvas.strings[BowlingCanvas.soundOn ? 7 : 6];
	}

	// The saved layout: count, ten totals, three best.
	private static int[] history() {
		int[] h = new int[14];
		h[0] = BowlingCanvas.gameState[15];
		System.arraycopy(BowlingCanvas.gameTotals, 0, h, 1, 10);
		System.arraycopy(BowlingCanvas.topScores, 0, h, 11, 3);
		return h;
	}

	private static void history(int[] h) {
		BowlingCanvas.gameState[15] = h[0];
		System.arraycopy(h, 1, BowlingCanvas.gameTotals, 0, 10);
		System.arraycopy(h, 11, BowlingCanvas.topScores, 0, 3);
	}

	private static int pixel(int x, int y) {
		return Launcher.screen().getRGB(x, y) & 0xffffff;
	}

	private static int[] pixels() {
		return Launcher.screen().getRGB(0, 0, game.getWidth(), game.getHeight(), null, 0, game.getWidth());
	}
}
