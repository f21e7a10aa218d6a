/*
 * Plays one booted game in the order that the a_ to d_ names fix: abandoning while aiming, one
 * scored roll, muting, and a roll in frame 9 that ends the trial. Each test starts where the one
 * before left the game, sending keys and ticks through GameDriver and reading the static tables of
 * BowlingCanvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Launcher;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A game played with the game's own keys and ticks.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	private static BowlingCanvas game;

	@BeforeClass
	public static void boot() throws Exception {
		game = GameDriver.boot();
	}

	@Test
	public void a_soft1WhileAimingAbandonsAndRestoresHistory() throws Exception {
		// A saved count of 3 with three totals; starting a game raises the count to 4, and
		// abandoning must put it back to 3 and leave the fourth total at 0.
		System.arraycopy(new int[] { 120, 150, 90 }, 0, BowlingCanvas.gameTotals, 0, 3);
		BowlingCanvas.gameState[15] = 3;
		// SOFT1 starts a game from the menu; the same key in state 5, aiming, abandons it back to
		// state 1.
		GameDriver.key(game, 21);
		GameDriver.tickUntil(game, () -> GameDriver.state() == 5, 5000);
		assertEquals(4, BowlingCanvas.gameState[15]);
		GameDriver.key(game, 21);
		GameDriver.tickUntil(game, () -> GameDriver.state() == 1, 5000);
		assertEquals(3, BowlingCanvas.gameState[15]);
		assertArrayEquals(new int[] { 120, 150, 90, 0 }, Arrays.copyOf(BowlingCanvas.gameTotals, 4));
	}

	@Test
	public void b_aRollKnocksPinsAndIsScored() throws Exception {
		GameDriver.key(game, 20);
		GameDriver.tickUntil(game, () -> GameDriver.state() == 5, 5000);
		GameDriver.key(game, 16);
		assertEquals(54, BowlingCanvas.gameState[18]);
		// Splitting on "play sound" gives one more piece than the sound lines printed so far, so a
		// larger count after the throw shows at least one sound was played.
		int sounds = GameDriver.output().split("play sound").length;
		throwBall();
		assertTrue(GameDriver.output().split("play sound").length > sounds);
		// The next roll or frame is up once the pinsetter is back.
		GameDriver.tickUntil(game, () -> GameDriver.state() == 5, 60000);
		// rollScores[0][1] holds frame 1's first roll: a strike marks slot 0 with -3 and moves the
		// frame in gameState[1] to 2, while fewer pins move the roll in gameState[2] to 2 and
		// leave exactly that many pinsDown entries negative.
		int pins = BowlingCanvas.rollScores[0][1];
		assertTrue(pins >= 0 && pins <= 10);
		if (pins == 10) {
			assertEquals(-3, BowlingCanvas.rollScores[0][0]);
			assertEquals(2, BowlingCanvas.gameState[1]);
		} else {
			assertEquals(2, BowlingCanvas.gameState[2]);
			assertEquals(pins, Arrays.stream(BowlingCanvas.pinsDown).filter(p -> p < 0).count());
		}
	}

	@Test
	public void c_noSoundWhenSoundIsOff() throws Exception {
		// SOFT2 while aiming turns sound off; output is then compared whole, so key 18 must print
		// nothing at all.
		GameDriver.key(game, 22);
		assertFalse(BowlingCanvas.soundOn);
		String before = GameDriver.output();
		GameDriver.key(game, 18);
		assertEquals(before, GameDriver.output());
	}

	@Test
	public void d_aRollInFrame9EndsTheTrial() throws Exception {
		// With the frame set to 9, this roll's frame advance ends the trial and the host
		// terminates the application.
		BowlingCanvas.gameState[1] = 9;
		throwBall();
		GameDriver.tickUntil(game, Launcher::terminated, 60000);
		GameDriver.assertPromotion();
		// The game thread ended in advanceFrame: nothing runs on.
		GameDriver.ticks(game, 10);
		assertEquals(15, GameDriver.state());
	}

	// SELECT throws; the first press sets the drift at marker counter 1 and the second its change.
	private static void throwBall() throws Exception {
		// Each press waits for the marker counter in ballState[2]: at least 1 before the second
		// press, at least 19 before the third, and the last wait ends once the state is past 7.
		GameDriver.key(game, 20);
		GameDriver.tickUntil(game, () -> BowlingCanvas.ballState[2] >= 1, 5000);
		GameDriver.key(game, 20);
		GameDriver.tickUntil(game, () -> BowlingCanvas.ballState[2] >= 19, 5000);
		GameDriver.key(game, 20);
		GameDriver.tickUntil(game, () -> GameDriver.state() > 7, 5000);
	}
}
