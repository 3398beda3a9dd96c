import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Answers No: sound and music stay off and no theme plays. Left from the first item wraps to item
 * 6, Quit, and choosing it makes the host end the MIDlet.
 */
public class StartWithoutMusicTest {
	@Test
	public void noTurnsSoundOffAndQuitEndsTheMidlet() {
		Phone.startToMenu(Phone.RIGHT_SOFT);
		assertFalse(Settings.soundOn || Settings.musicOn);
		assertFalse("no theme", Sounds.isMidiPlaying());
		assertSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
		Phone.press('4');
		assertEquals(6, Phone.field(MainCanvas.menu, "selectedItem"));
		Phone.press('5');
		Phone.waitFor("the host to end the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
	}
}
