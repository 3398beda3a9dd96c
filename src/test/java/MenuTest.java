/*
 * Drives the main menu of one MIDlet started with sound off: the top scores, instructions and
 * about pages, the settings screen and the record it writes, and when Continue is offered. Each
 * test goes back to the main menu before it ends, so the next one starts there. The Continue test
 * leaves a saved game behind, which puts Continue first in the menu.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void start() {
		Phone.startToMenu(Phone.RIGHT_SOFT);
	}

	/**
	 * Presses right until the wanted item is selected. It fails after seven presses rather than
	 * looping forever, then selects the item and waits for the menu mode it should open.
	 */
	static void choose(int item, int mode) {
		// The cap of seven presses covers the main menu's items, which run from 0 up to Quit at 6.
		for (int i = 0; ((Integer) Phone.field(MainCanvas.menu, "selectedItem")).intValue() != item; i++) {
			assertTrue("menu mode " + Phone.menuMode(), i < 7);
			Phone.press('6');
		}
		Phone.press('5');
		Phone.waitFor("menu mode " + mode, () -> Phone.menuMode() == mode);
	}

	static int lineScroll() {
		return ((Integer) Phone.field(MainCanvas.menu, "lineScroll")).intValue();
	}

	@Test
	public void topScoresListTwentyNamesAndScroll() {
		choose(2, ScreenMenu.MODE_TOP_SCORES);
		assertEquals("1.PLAYER 2000", Phone.line(0));
		assertEquals("20.PLAYER 100", Phone.line(38));
		Phone.press('8');
		Phone.press('8');
		// Two presses down scroll two lines, and one press up brings the scroll back to 1.
		assertEquals(2, lineScroll());
		Phone.press('2');
		assertEquals(1, lineScroll());
		Phone.back();
	}

	@Test
	public void instructionsScrollAndAboutShowsTheGame() {
		choose(4, ScreenMenu.MODE_INSTRUCTIONS);
		Vector lines = (Vector) Phone.field(MainCanvas.menu, "lines");
		assertTrue("wrapped into many lines", lines.size() > 20);
		for (int i = 0; i < 30; i++) Phone.press('8');
		int last = lineScroll();
		assertTrue(last > 0);
		// Thirty presses go past the end. The scroll stops at the number of lines minus 2 minus
		// the lines per page.
		assertEquals("stops at the last page", last, lines.size() - 2 - ((TextWrapper) Phone.field(MainCanvas.menu, "textLayout")).linesPerPage);
		Phone.back();
		choose(5, ScreenMenu.MODE_ABOUT);
		assertEquals("Triad", Phone.line(0));
		Vector about = (Vector) Phone.field(MainCanvas.menu, "lines");
		// The about page holds four text lines plus two more entries. The entry third from the end
		// is its last text line, which the trailing newline does not repeat.
		assertEquals("the page ends with its newline: the last line once", "board.", about.elementAt(about.size() - 3));
		assertEquals(4, about.size() - 2);
		assertEquals(0, lineScroll());
		Phone.back();
	}

	@Test
	public void optionsToggleAndAreKeptInTheSettingsStore() throws Exception {
		choose(3, ScreenMenu.MODE_SETTINGS);
		// The first item switches sound and music together, and each press toggles whether the
		// theme plays.
		Phone.press('5');
		assertTrue(Settings.soundOn && Settings.musicOn);
		assertTrue("switched on, the theme plays", Sounds.isMidiPlaying());
		Phone.press('5');
		assertFalse("switched off, it stops", Sounds.isMidiPlaying());
		Phone.press('5');
		assertTrue("on again, it plays", Sounds.isMidiPlaying());
		// Down moves to the vibration item, and right switches it off.
		Phone.press('8');
		Phone.press('6');
		assertFalse(Settings.vibrationOn);
		Phone.back();
		byte[] kept = Phone.record("settings");
		// Byte 0 is music, byte 2 sound and byte 4 vibration; the volume bytes 1 and 3 are not
		// checked.
		assertEquals("music, volume, sound, volume, vibration", 5, kept.length);
		assertEquals(1, kept[0]);
		assertEquals(1, kept[2]);
		assertEquals(0, kept[4]);
	}

	@Test
	public void continueIsOfferedOnlyOnceAGameIsSaved() {
		// With no save, New game is item 1. Starting a game and leaving it with the right soft key
		// saves it, so Continue appears as item 0.
		assertFalse((Boolean) Phone.field(MainCanvas.menu, "hasSave"));
		choose(1, ScreenMenu.MODE_GOTO_GAME);
		Phone.press('5');
		Phone.waitFor("the sector selection", () -> MainCanvas.stage != null && Phone.mode(MainCanvas.stage) == 4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.menuMode() == ScreenMenu.MODE_MAIN_MENU);
		assertTrue((Boolean) Phone.field(MainCanvas.menu, "hasSave"));
		assertEquals("Continue comes first", 0, Phone.field(MainCanvas.menu, "selectedItem"));
	}
}
