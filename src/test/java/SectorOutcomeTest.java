/*
 * Plays a sector both ways. A shot at the chess piece at (180, 120) wins cell 5 and saves the
 * board. A piece placed on the ship at (120, 120) loses the cell.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SectorOutcomeTest {
	@Test
	public void aSectorWonOrLostMarksItsCell() throws Exception {
		Phone.startAndContinue(SavedGame.playingWithChessAt(180, 120));
		Phone.press('5');
		Phone.waitFor("the sector to be won", () -> Phone.stageMode() == 4);
		assertEquals("won", 1, Phone.stageInts("cells")[5]);
		assertEquals("50 for the piece, 100 x level for the sector", 150, Phone.stageInt("score"));
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("triad_save")));
		// Skips the boolean, level and score, and the first three cells. Cells are written from 8
		// down, so the next int is cells[5].
		saved.skipBytes(1 + 4 + 4 + 3 * 4);
		assertEquals("the board is saved with the cell won", 1, saved.readInt());

		Phone.back();
		SavedGame.playingWithChessAt(120, 120).write();
		Phone.continueGame(6);
		Phone.waitFor("the sector to be lost", () -> Phone.stageMode() == 4);
		assertEquals("lost", 0, Phone.stageInts("cells")[5]);
	}
}
