/*
 * Answers Yes at the splash and checks the splash colour, that sound and the theme are on, and
 * both logo colours, pressing 5 to get from the first logo to the second. After over three seconds
 * the menu appears and the splash is released.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void yesTurnsSoundOnThenLogosThenMenu() {
		Phone.start();
		assertEquals("splash background", 0x0f2633, Phone.pixel(5, 5));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Settings.soundOn && Settings.musicOn);
		assertTrue("the theme plays", Sounds.isMidiPlaying());
		assertEquals("first logo", 0x3366cc, Phone.pixel(120, 200));
		Phone.press('5');
		assertEquals("second logo", 0xcc6633, Phone.pixel(120, 200));
		Phone.sleep(3200);
		Phone.waitFor("the main menu", () -> Phone.menuMode() == ScreenMenu.MODE_MAIN_MENU);
		assertNull(MainCanvas.splash);
	}
}
