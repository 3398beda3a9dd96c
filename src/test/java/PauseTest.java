/*
 * Continues a playing sector with the chess piece far from the ship at (15, 200) and opens the
 * pause menu with the right soft key. It wraps the pause cursor, changes options, resumes and
 * moves, then pauses again and quits to the main menu, which drops the game screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
	static final int PLAYING = 6;
	static final int PAUSED = 11;
	static final int OPTIONS = 12;

	/**
	 * Moves right to the item and selects it. For every mode except playing, it also waits for
	 * trans to reach 0.
	 */
	static void choose(int item, int mode) {
		while (Phone.stageInt("pauseCursor") != item) Phone.press('6');
		Phone.press('5');
		Phone.waitFor("game mode " + mode, () -> Phone.stageMode() == mode && (mode == PLAYING || Phone.stageInt("trans") == 0));
	}

	@Test
	public void pauseResumesChangesOptionsAndLeavesToTheMenu() throws Exception {
		Phone.startAndContinue(SavedGame.playingWithChessAt(15, 200));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause menu", () -> Phone.stageMode() == PAUSED && Phone.stageInt("trans") == 0);
		// The pause menu has items 0 to 2, so left from 0 wraps to 2.
		Phone.press('4');
		assertEquals("left wraps", 2, Phone.stageInt("pauseCursor"));

		choose(1, OPTIONS);
		Phone.press('5');
		assertTrue(Settings.soundOn && Settings.musicOn);
		Phone.press('8');
		Phone.press('4');
		assertFalse(Settings.vibrationOn);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause menu", () -> Phone.stageMode() == PAUSED && Phone.stageInt("trans") == 0);
		byte[] kept = Phone.record("settings");
		assertTrue("sound and vibration kept", kept[2] == 1 && kept[4] == 0);

		choose(0, PLAYING);
		int x = Phone.stageInt("playerX");
		Phone.hold('6', 150);
		assertTrue("playing again", Phone.stageInt("playerX") > x);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause menu", () -> Phone.stageMode() == PAUSED && Phone.stageInt("trans") == 0);
		// Left wraps to item 2, which leaves the game for the main menu.
		Phone.press('4');
		Phone.press('5');
		Phone.waitFor("the main menu", () -> Phone.menuMode() == ScreenMenu.MODE_MAIN_MENU);
		assertNull(MainCanvas.stage);
	}
}
