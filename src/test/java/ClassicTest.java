/*
 * Starts the MIDlet with sound off, picks Classic in the Modern or Classic choice and enters the
 * sector under the cursor. It then checks that the ship painted at the board centre has the colour
 * of the classic ship image, on a black background.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ClassicTest {
	@Test
	public void classicModeLoadsTheClassicSprites() throws Exception {
		Phone.startToMenu(Phone.RIGHT_SOFT);
		Phone.press('5');
		Phone.waitFor("Modern or Classic", () -> Phone.menuMode() == ScreenMenu.MODE_GOTO_GAME);
		Phone.press('8');
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the sector selection", () -> Phone.stageMode() == 4);
		assertTrue((Boolean) Phone.field(MainCanvas.stage, "classicMode"));
		Phone.press('5');
		Phone.waitFor("the sector", () -> Phone.stageMode() == 6);
		assertEquals("the classic ship", Phone.resourcePixel("/classic/ship.png"), Phone.pixel(120, 120));
		assertEquals("on black", 0, Phone.pixel(120, 100));
	}
}
