/*
 * Checks the scoring sheet and the pin rules on one booted game, each test starting from a new
 * sheet. Rolls go through recordScore; landings fill gameState by hand, call handleBallLanding and
 * read gameState, pinsDown and rollScores back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Scoring and the pin rules: recordScore and handleBallLanding with the downloaded tables.
public class RulesTest {
	private static BowlingCanvas game;

	@BeforeClass
	public static void boot() throws Exception {
		game = GameDriver.boot();
	}

	@Before
	public void newSheet() {
		GameDriver.newSheet();
	}

	/**
	 * Rolls count from 1, so pins[0] is roll 1 of the frame; every roll here passes 27 as the last
	 * argument.
	 */
	private static void rolls(int frame, int... pins) {
		for (int roll = 0; roll < pins.length; roll++)
			game.recordScore(frame, roll + 1, pins[roll], 27);
	}

	/**
	 * Column 3 holds the running total through the frame, -1 while a bonus is still owed; frame 1
	 * reads row 0.
	 */
	private static int total(int frame) {
		return BowlingCanvas.rollScores[frame - 1][3];
	}

	@Test
	public void openFrameAndSpareBonus() {
		// Worked: 3 + 4 = 7; the spare 6 + 4 marks slot 0 with -2 and waits, then a 5 gives 7 + 10
		// + 5 = 22.
		rolls(1, 3, 4);
		assertEquals(7, total(1));
		rolls(2, 6, 4);
		assertEquals(-2, BowlingCanvas.rollScores[1][0]);
		assertEquals(-1, total(2));
		rolls(3, 5);
		assertEquals(22, total(2));
	}

	@Test
	public void strikeBonusAndTwoStrikesInARow() {
		// Frame 1 needs only frame 3's first roll: 10 + 10 + 8 = 28; frame 2 needs both, 28 + 10 +
		// 8 + 1 = 47, and frame 3 adds its 9 for 56.
		rolls(1, 10);
		assertEquals(-3, BowlingCanvas.rollScores[0][0]);
		rolls(2, 10);
		rolls(3, 8);
		assertEquals(28, total(1));
		assertEquals(-1, total(2));
		rolls(3, 8, 1);
		assertEquals(47, total(2));
		assertEquals(56, total(3));
	}

	@Test
	public void frame9StrikeWaitsForFrame10AndItsBonusRoll() {
		// Eight frames of 0 keep the total at 0, so frame 9 scores 10 + 10 + 6 = 26; frame 10's
		// three rolls, 10 + 6 + 3 = 19, are kept in slot 0 and give 26 + 19 = 45, with the third
		// roll also in bonusRoll.
		for (int frame = 1; frame <= 8; frame++)
			rolls(frame, 0, 0);
		rolls(9, 10);
		game.recordScore(10, 1, 10, 27);
		assertEquals(-1, total(9));
		game.recordScore(10, 2, 6, 27);
		assertEquals(26, total(9));
		assertEquals(-1, total(10));
		game.recordScore(10, 3, 3, 27);
		assertEquals(3, BowlingCanvas.bonusRoll);
		assertEquals(19, BowlingCanvas.rollScores[9][0]);
		assertEquals(45, total(10));
	}

	@Test
	public void splitsAreMarkedOnFirstRollsAndFrame10sSecond() {
		// marks[frame - 1][roll - 1] records a split: value 5 on frame 1's first roll and 20 on
		// frame 10's second set it, while 6 on a second roll and 7 on frame 2's first do not.
		game.recordScore(1, 1, 8, 5);
		game.recordScore(1, 2, 1, 6);
		game.recordScore(2, 1, 8, 7);
		game.recordScore(10, 2, 8, 20);
		assertTrue(BowlingCanvas.marks[0][0]);
		assertFalse(BowlingCanvas.marks[0][1]);
		assertFalse(BowlingCanvas.marks[1][0]);
		assertTrue(BowlingCanvas.marks[9][1]);
	}

	// The ball at column col, row row, drifting at speed, on layout with pins standing (0) or gone (-1).
	private static void land(int layout, int mirrored, int col, int row, int speed, int... standing) {
		// Slots 6 and 7 take the column and row, 3 the layout, 5 the mirror and 25 the speed;
		// slots 4 and 23 start at -1 and slot 0 at 0, so the landing's own writes can be seen.
		int[] g = BowlingCanvas.gameState;
		g[0] = 0;
		g[1] = 10;
		g[2] = 1;
		g[3] = layout;
		g[4] = -1;
		g[5] = mirrored;
		g[6] = col;
		g[7] = row;
		g[23] = -1;
		g[25] = speed;
		// With no pins listed every entry is 0, all standing; otherwise all start at -1 and only
		// the listed pins are set back to 0.
		Arrays.fill(BowlingCanvas.pinsDown, standing.length == 0 ? 0 : -1);
		for (int pin : standing)
			BowlingCanvas.pinsDown[pin] = 0;
		game.handleBallLanding();
	}

	private static int[] standingPins() {
		// Pins are numbered 1 to 10, so pinsDown[0] is never read here.
		return java.util.stream.IntStream.rangeClosed(1, 10).filter(p -> BowlingCanvas.pinsDown[p] == 0).toArray();
	}

	@Test
	public void gutterBallKnocksNothing() {
		// Column 5 misses every pin: slot 23 becomes 0, slot 4 takes layout 27 and slot 0, the
		// pins knocked down, stays 0.
		land(27, 0, 5, 4, 0);
		assertEquals(0, BowlingCanvas.gameState[23]);
		assertEquals(27, BowlingCanvas.gameState[4]);
		assertEquals(0, BowlingCanvas.gameState[0]);
	}

	@Test
	public void headOnHitLeavesTheSevenTenSplit() {
		// Column 27, row 26 knocks 8 of the 10 pins and records layout 5 in slot 4.
		land(27, 0, 27, 26, 0);
		assertEquals(5, BowlingCanvas.gameState[4]);
		assertEquals(8, BowlingCanvas.gameState[0]);
		assertEquals("[7, 10]", Arrays.toString(standingPins()));
	}

	// The right half plays the left half's rows mirrored, and the next roll keeps the mirror.
	@Test
	public void rightHalfHitIsMirrored() {
		// Column 30 sets the mirror flag in slot 5 to 1; 9 pins fall and only 8 stands.
		land(27, 0, 30, 22, -300);
		assertEquals(1, BowlingCanvas.gameState[5]);
		assertEquals(9, BowlingCanvas.gameState[0]);
		assertEquals("[8]", Arrays.toString(standingPins()));
	}

	@Test
	public void mirroredSecondRollUsesTheLayoutsBlock() {
		// Layout 8 leaves 6 and 10; mirrored, 4 and 7 stand. Hitting 4 from its right leaves 7.
		land(8, 1, 18, 22, -300, 4, 7);
		// Of the two standing pins only 4 falls, so the count is 1.
		assertEquals(1, BowlingCanvas.gameState[0]);
		assertEquals("[7]", Arrays.toString(standingPins()));
	}
}
