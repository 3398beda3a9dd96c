/*
 * Checks the high score table. The saved game has cells 3 and 4 lost and the chess piece on the
 * ship, with a score of 1550. Losing cell 5 then completes a lost row, so continuing ends in game
 * over and name entry. The table is kept as one record of twenty names and scores. postScore makes
 * a fresh menu so later scores can be posted without playing.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		SavedGame save = SavedGame.playingWithChessAt(120, 120).lost(3, 4);
		save.score = 1550;
		save.write();
		Phone.startToMenu(Phone.RIGHT_SOFT);
	}

	/** Builds the menu anew and posts a score, as GameScreen does at game over. */
	static void postScore(int score) {
		MainCanvas.screen = MainCanvas.menu = new ScreenMenu(MainCanvas.instance);
		MainCanvas.menu.postScore(score);
	}

	static void enter(char... keys) {
		Phone.waitFor("the name entry", () -> Phone.menuMode() == ScreenMenu.MODE_SCORE_ENTRY);
		for (char key : keys) Phone.press(key == '<' ? Phone.RIGHT_SOFT : key);
		Phone.waitFor("the top scores", () -> Phone.menuMode() == ScreenMenu.MODE_TOP_SCORES);
	}

	/** The table kept in the triad_score store: names and scores, best first. */
	static String storedTable() throws Exception {
		// The rows are read from 19 down to 0, so that rows[0] holds the first row in the record.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("triad_score")));
		String[] rows = new String[20];
		for (int i = 19; i >= 0; i--) rows[i] = in.readUTF() + " " + in.readInt();
		assertEquals("nothing after the table", 0, in.available());
		return String.join(",", rows);
	}

	@Test
	public void aScoreThatMakesTheTableIsEnteredAndKeptAsOneTable() throws Exception {
		if (Phone.menuMode() != ScreenMenu.MODE_MAIN_MENU) Phone.back();
		Phone.continueGame(6);
		Phone.waitFor("game over", () -> Phone.stageMode() == 9);
		Phone.press('5');
		// A, B, C added, C deleted with the right soft key, then left wraps from A to End
		enter('5', '6', '5', '6', '5', '<', '4', '4', '4', '5');
		assertEquals("6.AB 1550", Phone.line(10));
		assertEquals("7.PLAYER 1500", Phone.line(12));
		assertEquals(1, Phone.records("triad_score"));
		assertTrue(storedTable().startsWith("PLAYER 2000,PLAYER 1900,PLAYER 1800,PLAYER 1700,PLAYER 1600,AB 1550,PLAYER 1500,"));

		postScore(1800);
		enter('5', '4', '5');
		assertEquals("an equal score goes above", "3.A 1800", Phone.line(4));
		assertEquals("4.PLAYER 1800", Phone.line(6));
		assertEquals(1, Phone.records("triad_score"));
		assertTrue(storedTable().startsWith("PLAYER 2000,PLAYER 1900,A 1800,PLAYER 1800,PLAYER 1700,PLAYER 1600,AB 1550,"));
	}

	@Test
	public void aScoreBelowTheTableGoesStraightToTopScores() {
		// 50 is below the lowest entry, 100, so no name is asked for.
		postScore(50);
		Phone.waitFor("the top scores, with no name entry", () -> Phone.menuMode() == ScreenMenu.MODE_TOP_SCORES);
		Phone.back();
	}
}
