/*
 * Continues a playing sector with its one chess piece at (15, 200), away from the ship, and checks
 * steering by keys and the touch bar, and firing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class SectorTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAndContinue(SavedGame.playingWithChessAt(15, 200));
	}

	/**
	 * Holds a key for 150 ms, then checks the direction code and only the sign of the ship's
	 * change in x and y.
	 */
	static void assertMoves(int keyCode, int direction, int dx, int dy) {
		int x = Phone.stageInt("playerX");
		int y = Phone.stageInt("playerY");
		Phone.hold(keyCode, 150);
		assertEquals(direction, Phone.stageInt("playerDir"));
		assertEquals(Integer.signum(dx), Integer.signum(Phone.stageInt("playerX") - x));
		assertEquals(Integer.signum(dy), Integer.signum(Phone.stageInt("playerY") - y));
	}

	@Test
	public void theShipMovesWithArrowsDigitsAndTheTouchBar() {
		// Direction codes: 3 left, 1 up, 2 right, 0 down, 4 up-left and 7 down-right. The touch
		// bar below gives 5, up-right.
		assertMoves(MainCanvas.instance.getKeyCode(Canvas.LEFT), 3, -1, 0);
		assertMoves(MainCanvas.instance.getKeyCode(Canvas.UP), 1, 0, -1);
		assertMoves('6', 2, 1, 0);
		assertMoves('8', 0, 0, 1);
		assertMoves('1', 4, -1, -1);
		assertMoves('9', 7, 1, 1);
		int x = Phone.stageInt("playerX");
		int y = Phone.stageInt("playerY");
		Phone.touch(200, 360);
		assertEquals("the touch bar's last button is 3: up and right", 5, Phone.stageInt("playerDir"));
		assertTrue(Phone.stageInt("playerX") > x && Phone.stageInt("playerY") < y);
	}

	@Test
	public void fireShootsAtMostTwoShotsInFlight() {
		// A short hold to the right turns the ship to face right before firing.
		Phone.hold('6', 40);
		int most = 0;
		for (int i = 0; i < 4; i++) {
			Phone.press('5');
			int inFlight = 0;
			// A slot value of 0 is a shot in flight, and EMPTY is a free slot. Four presses still
			// leave at most two in flight.
			for (int alive : Phone.stageInts("shotAlive")) if (alive == 0) inFlight++;
			most = Math.max(most, inFlight);
		}
		assertEquals(2, most);
		// The class starts with sound off, so no media player is requested.
		assertTrue("sound is off: no player", Phone.hostPlayers().isEmpty());
		// The first shots take slots 9 and 8. Once both are free, the fire key's shot takes slot 9
		// again.
		Phone.waitFor("the shots to leave the board", () -> Phone.stageInts("shotAlive")[9] == SavedGame.EMPTY && Phone.stageInts("shotAlive")[8] == SavedGame.EMPTY);
		Phone.press(MainCanvas.instance.getKeyCode(Canvas.FIRE));
		assertEquals("the fire key shoots", 0, Phone.stageInts("shotAlive")[9]);
	}
}
