import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

/** A saved game, written in the triad_save format that GameScreen.saveGame writes. */
final class SavedGame {
	/**
	 * Marks an unplayed cell, an unused enemy slot or an unused shot slot.
	 */
	static final int EMPTY = -1979;
	static final int CHESS = 5;

	boolean classicMode;
	int level = 1;
	int score;
	/**
	 * A cell holds 1 when won, 0 when lost and EMPTY when not played yet.
	 */
	int[] cells = { EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY };
	int[] cellOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/** the current cell, 5: the chess sector, which spawns no whirlies at level 1 */
	int cellN = 5;
	/**
	 * 4 is the sector selection; 6 is playing inside a sector.
	 */
	int mode = 4;
	int playerX = 120;
	int playerY = 120;
	/** type, halfW, halfH, marginX, marginY, x, y, logic, speedX, speedY, state, timer, fireTimer, alive, anim, frame, frames */
	int[][] enemies = new int[20][];

	SavedGame() {
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new int[17];
			enemies[i][0] = EMPTY;
		}
	}

	/** A playing sector holding one still chess piece of the last generation (it won't split) at (x, y). */
	static SavedGame playingWithChessAt(int x, int y) {
		SavedGame save = new SavedGame();
		save.mode = 6;
		// Positions are kept in tenths of a pixel, so (x, y) is stored as (x * 10, y * 10).
		save.enemies[0] = new int[] { CHESS, 12, 12, 120, 120, x * 10, y * 10, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0 };
		return save;
	}

	SavedGame won(int... cellIndexes) {
		for (int i : cellIndexes) cells[i] = 1;
		return this;
	}

	SavedGame lost(int... cellIndexes) {
		for (int i : cellIndexes) cells[i] = 0;
		return this;
	}

	void write() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(classicMode);
		out.writeInt(level);
		out.writeInt(score);
		// Arrays go last index first, in the order the game reads them; for example, cells[5]
		// starts at byte 1 + 4 + 4 + 3 * 4 = 21.
		for (int i = 8; i >= 0; i--) out.writeInt(cells[i]);
		for (int i = 8; i >= 0; i--) out.writeInt(cellOrder[i]);
		// The current cell, then its column and row.
		for (int value : new int[] { cellN, cellN % 3, cellN / 3, 0, 0 }) out.writeInt(value);
		out.writeBoolean(true);
		for (int value : new int[] { 2, playerX, playerY, 12, 12, 2 }) out.writeInt(value);
		for (int i = enemies.length - 1; i >= 0; i--) for (int value : enemies[i]) out.writeInt(value);
		out.writeInt(0);
		out.writeInt(0);
		int[] noShot = new int[11];
		// Only the first value of each shot is EMPTY, which marks the slot unused.
		Arrays.fill(noShot, 0, 1, EMPTY);
		for (int i = 9; i >= 0; i--) for (int value : noShot) out.writeInt(value);
		out.writeInt(mode);
		// The store is emptied first so that it holds just this one record, the first one read
		// back.
		Common.deleteRecordStore("triad_save");
		RecordStore store = RecordStore.openRecordStore("triad_save", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}
}
