/*
 * Starts a Modern game from the menu and checks that the shuffle lasts over two seconds and yields
 * an order of the nine sectors. It moves the cursor with wrapping across the 3 × 3 board, leaves,
 * and continues to find the same board and cursor. It then enters a sector and compares the ship's
 * pixel with the modern ship image.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void shuffledBoardCursorSaveContinueAndEnterASector() throws Exception {
		Phone.startToMenu(Phone.RIGHT_SOFT);
		Phone.press('5');
		Phone.waitFor("Modern or Classic", () -> Phone.menuMode() == ScreenMenu.MODE_GOTO_GAME);
		Phone.press('5');
		Phone.waitFor("the mixer", () -> Phone.stageMode() == 3);
		long shuffleStart = System.currentTimeMillis();
		Phone.waitFor("the sector selection", () -> Phone.stageMode() == 4);
		assertTrue("the shuffle shows long enough to see", System.currentTimeMillis() - shuffleStart > 2000);
		assertFalse((Boolean) Phone.field(MainCanvas.stage, "classicMode"));
		int[] order = Phone.stageInts("cellOrder").clone();
		int[] sorted = order.clone();
		Arrays.sort(sorted);
		assertArrayEquals("the nine sectors", new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, sorted);

		// From cell 0, left wraps to 2 in the same row and up wraps to 8 in the same column. Right
		// from 8 wraps to 6, down from 6 wraps to 0, and right reaches 1.
		Phone.press('4');
		assertEquals("left wraps", 2, Phone.stageInt("cellN"));
		Phone.press('2');
		assertEquals("up wraps", 8, Phone.stageInt("cellN"));
		Phone.press('6');
		assertEquals("right wraps", 6, Phone.stageInt("cellN"));
		Phone.press('8');
		Phone.press('6');
		assertEquals(1, Phone.stageInt("cellN"));

		Phone.back();
		Phone.continueGame(4);
		assertArrayEquals("the same board", order, Phone.stageInts("cellOrder"));
		assertEquals("the same cursor", 1, Phone.stageInt("cellN"));

		Phone.press('5');
		Phone.waitFor("the sector", () -> Phone.stageMode() == 6);
		assertNotNull(GameResources.ship);
		assertEquals("the modern ship", Phone.resourcePixel("/modern/ship.png"), Phone.pixel(120, 120));
	}
}
