/*
 * Checks the rule that ends a level. Each test writes a board into the triad_save store and
 * reloads it through the game screen's own loadGame, both called by reflection. It then runs
 * checkWinner the same way and reads the mode that rule sets. One MIDlet is started and continued
 * for the whole class, and each test leaves an empty board behind it. The last test plays instead:
 * it fires at a piece and times the level-complete screen until the next level's shuffle.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest {
	/**
	 * Game screen modes that the tests below also meet: 3 is the shuffle, 4 the sector selection
	 * and 6 playing.
	 */
	static final int LEVEL_COMPLETE = 8;
	static final int GAME_OVER = 9;
	static final int VICTORY = 10;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startAndContinue(new SavedGame());
	}

	/** Loads a saved board as Continue does, runs the level rule on it and returns the mode it leads to. */
	static int judge(SavedGame save) throws Exception {
		save.write();
		Phone.run("loadGame");
		Phone.run("checkWinner");
		return Phone.stageMode();
	}

	@After
	public void backToAnEmptyBoard() throws Exception {
		new SavedGame().write();
		Phone.run("loadGame");
	}

	@Test
	public void eachOfTheEightLinesOfThreeWonCompletesTheLevel() throws Exception {
		// The lines are listed in the order the game numbers them, because winLine must equal the
		// line's position in this array.
		int[][] lines = { { 0, 1, 2 }, { 0, 4, 8 }, { 2, 5, 8 }, { 2, 4, 6 }, { 6, 7, 8 }, { 0, 3, 6 }, { 1, 4, 7 }, { 3, 4, 5 } };
		for (int line = 0; line < lines.length; line++) {
			assertEquals("line " + line, LEVEL_COMPLETE, judge(new SavedGame().won(lines[line])));
			assertEquals(line, Phone.stageInt("winLine"));
		}
		// Cells 0 and 1 won and 2 lost make no line of three, and other lines stay open, so play
		// stays in sector selection (4).
		assertEquals("two won and a lost one", 4, judge(new SavedGame().won(0, 1).lost(2)));
	}

	@Test
	public void threeLostInALineOrNoLineLeftIsGameOver() throws Exception {
		assertEquals(GAME_OVER, judge(new SavedGame().lost(3, 4, 5)));
		assertEquals(7, Phone.stageInt("winLine"));
		assertNull("the saved game is gone", Phone.record("triad_save"));
		// With 0, 1 and 5 lost, the line {6, 7, 8} still has no lost cell.
		assertEquals("a line is still open", 4, judge(new SavedGame().lost(0, 1, 5)));
		// Adding 6 puts a lost cell in every one of the eight lines, so no line can be won and
		// winLine is -1.
		assertEquals(GAME_OVER, judge(new SavedGame().lost(0, 1, 5, 6)));
		assertEquals(-1, Phone.stageInt("winLine"));
	}

	@Test
	public void completingLevelSevenIsVictory() throws Exception {
		SavedGame save = new SavedGame().won(0, 1, 2);
		// The same winning line that completes levels 1 to 6 leads to VICTORY at level 7.
		save.level = 7;
		assertEquals(VICTORY, judge(save));
		assertNull("the saved game is gone", Phone.record("triad_save"));
	}

	@Test
	public void winningTheThirdSectorOfALineGivesTheBonusAndTheNextLevel() throws Exception {
		Phone.back();
		// The chess piece at (180, 120) is hit by the ship's shot. Cells 3 and 4 are already won,
		// so winning the current cell 5 completes the row {3, 4, 5}.
		SavedGame.playingWithChessAt(180, 120).won(3, 4).write();
		Phone.continueGame(6);
		Phone.press('5');
		Phone.waitFor("the level to be complete", () -> Phone.stageMode() == LEVEL_COMPLETE);
		// The time starts when the level-complete mode appears and ends when the next level's
		// shuffle (mode 3) begins.
		long shown = System.currentTimeMillis();
		Phone.waitFor("the next level's shuffle", () -> Phone.stageMode() == 3);
		assertTrue("level complete shows long enough to read", System.currentTimeMillis() - shown > 2000);
		assertEquals(2, Phone.stageInt("level"));
		// Score: 50 for the piece plus 100 × level 1 for the sector gives 150, and 1000 × level 1
		// more gives 1150.
		assertEquals("150 for the sector and 1000 x level", 1150, Phone.stageInt("score"));
		// The next level starts from a board with all nine cells empty.
		for (int cell : Phone.stageInts("cells")) assertEquals(SavedGame.EMPTY, cell);
		Phone.waitFor("the sector selection", () -> Phone.stageMode() == 4);
	}
}
