/*
 * Starts with the left soft key, so sound is on, and continues a sector. It checks that the menu
 * theme stops there and that a shot asks the host for a new player whose clip field is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundEffectsTest {
	@Test
	public void aShotPlaysItsSoundThroughAnOpenLine() throws Exception {
		Phone.startAndContinue(SavedGame.playingWithChessAt(15, 200), Phone.LEFT_SOFT);
		assertFalse("the theme stops in the game", Sounds.isMidiPlaying());
		int before = Phone.hostPlayers().size();
		Phone.press('5');
		Phone.waitFor("a player for the shot", () -> Phone.hostPlayers().size() == before + 1);
		Object shot = Phone.hostPlayers().get(before);
		assertNotNull("its sound opened a line", Phone.field(shot, "clip"));
	}
}
