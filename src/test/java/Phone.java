import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless runner inside the test's JVM and presses keys as the host does. */
final class Phone {
	/**
	 * Key codes that keyPressed receives for the soft keys.
	 */
	static final int LEFT_SOFT = -202;
	static final int RIGHT_SOFT = -203;

	/**
	 * Collects each player the emulator registers; nothing is ever removed here, so closed players
	 * stay counted.
	 */
	private static final java.util.List made = new java.util.Vector();

	static void start() {
		// There is one MIDlet per JVM: later calls reuse it, so tests in one run share its state
		// and record stores.
		if (MainCanvas.instance != null) return;
		try {
			// The players list is replaced before the MIDlet starts, so that every player it
			// creates passes through the add override below.
			java.lang.reflect.Field f = org.microemu.MIDletBridge.class.getDeclaredField("players");
			f.setAccessible(true);
			f.set(null, new java.util.ArrayList() {
				public boolean add(Object player) {
					made.add(player);
					return super.add(player);
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// Runs on its own thread so the test goes on; the system class loader makes MainCanvas and
		// the other statics the same classes the tests read.
		new Thread(() -> Headless.main(new String[] {
				"--appclassloader", "system", "--device", "triad/phone.xml", "MainMidlet" })).start();
		waitFor("the splash", () -> MainCanvas.screen instanceof ScreenSplash);
	}

	/** Starts the MIDlet and answers the splash question; waits for the main menu. */
	static void startToMenu(int answer) {
		start();
		// The answer to the splash's sound question, then two presses past the logos.
		press(answer);
		press('5');
		press('5');
		waitFor("the main menu", () -> menuMode() == ScreenMenu.MODE_MAIN_MENU);
	}

	/** Presses the right soft key and waits for the main menu. */
	static void back() {
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> menuMode() == ScreenMenu.MODE_MAIN_MENU);
	}

	/** The mode of the menu screen, once its transition has ended; -1 while it is not shown. */
	static int menuMode() {
		ScreenMenu menu = MainCanvas.menu;
		// A mode is reported only after the menu's transition has ended, so waits never act on a
		// half-shown screen.
		if (menu == null || MainCanvas.screen != menu || ((Integer) field(menu, "transitionState")).intValue() != 0) return -1;
		return mode(menu);
	}

	/** Starts the MIDlet with a saved game in its record store, answers No and continues the game. */
	static void startAndContinue(SavedGame save) throws Exception {
		startAndContinue(save, RIGHT_SOFT);
	}

	static void startAndContinue(SavedGame save, int answer) throws Exception {
		start();
		// The save is written before the menu is built, so the menu offers Continue as item 0.
		save.write();
		startToMenu(answer);
		continueGame(save.mode);
	}

	/** Chooses Continue in the main menu and waits until the saved game is back in the given mode. */
	static void continueGame(int mode) {
		assertEquals("Continue is selected", 0, field(MainCanvas.menu, "selectedItem"));
		press('5');
		waitFor("the saved game", () -> MainCanvas.stage != null && MainCanvas.screen == MainCanvas.stage && stageMode() == mode);
		// Two frames pass so that the loaded game has run and been drawn before the test reads it.
		nextFrames();
	}

	/** The mode of the game screen, -1 while there is none. */
	static int stageMode() {
		GameScreen stage = MainCanvas.stage;
		return stage == null ? -1 : mode(stage);
	}

	static int stageInt(String name) {
		return ((Integer) field(MainCanvas.stage, name)).intValue();
	}

	static int[] stageInts(String name) {
		return (int[]) field(MainCanvas.stage, name);
	}

	/** Runs a private rule of the game screen, one the program itself runs. */
	static void run(String rule) throws Exception {
		java.lang.reflect.Method method = GameScreen.class.getDeclaredMethod(rule);
		method.setAccessible(true);
		method.invoke(MainCanvas.stage);
	}

	static void press(int keyCode) {
		hold(keyCode, 50);
	}

	static void hold(int keyCode, long millis) {
		// Each edge is followed by two frames, so the game loop sees the key down and then up even
		// when the press is short.
		MainCanvas.instance.keyPressed(keyCode);
		sleep(millis);
		nextFrames();
		MainCanvas.instance.keyReleased(keyCode);
		sleep(60);
		nextFrames();
	}

	/** Waits until the game loop has run two more frames, while the MIDlet runs. */
	static void nextFrames() {
		long frame = MainCanvas.frameCount;
		// Also ends once the MIDlet is no longer current, so a key that quits it does not time out
		// here.
		waitFor("the game loop", () -> MainCanvas.frameCount > frame + 1 || org.microemu.MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
	}

	static void touch(int x, int y) {
		MainCanvas.instance.pointerPressed(x, y);
		sleep(150);
		nextFrames();
		MainCanvas.instance.pointerReleased(x, y);
		sleep(60);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Every wait fails after 20 seconds, naming what it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A frame of the current screen painted into an Image; returns the colour at (x, y). */
	static int pixel(int x, int y) {
		// Paints into an off-screen 240x400 image, the screen size the tests' coordinates assume.
		Image frame = Image.createImage(240, 400);
		MainCanvas.instance.paint(frame.getGraphics());
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha so that colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** The colour of a (flat) image resource of the program. */
	static int resourcePixel(String path) throws Exception {
		int[] rgb = new int[1];
		Image.createImage(path).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** The first record of a record store, or null when the store doesn't exist. */
	static byte[] record(String store) throws Exception {
		// Checked first, since opening a missing store without create throws
		// RecordStoreNotFoundException.
		if (!Common.recordStoreExists(store)) return null;
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
		} finally {
			rs.closeRecordStore();
		}
	}

	static int records(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getNumRecords();
		} finally {
			rs.closeRecordStore();
		}
	}

	/** The media players that the program has asked the host for since the start, closed ones too. */
	static java.util.List hostPlayers() {
		return made;
	}

	/** A private field of the program, read by reflection. */
	static Object field(Object target, String name) {
		try {
			// getDeclaredField sees only fields declared in the target's own class, not inherited
			// ones.
			java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** A line of the menu's text page, its justifying spaces collapsed. */
	static String line(int index) {
		// Runs of spaces become one, so lines compare without their justification.
		return ((java.util.Vector) field(MainCanvas.menu, "lines")).elementAt(index).toString().replaceAll(" +", " ");
	}

	static int mode(Object screen) {
		return ((Integer) field(screen, "mode")).intValue();
	}
}
