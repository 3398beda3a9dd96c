/*
 * Creates the string table, loads settings and sets up fonts once at construction, then shows a
 * single canvas that startApp builds on first call and reuses on resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static MainMidlet instance;
	public static MainCanvas mainCanvas = null; // 客户端画布

	public static StringTable localizer = null; // 字符串表

	public MainMidlet() {
		instance = this;
		localizer = new StringTable();
		Settings.load();
		Fonts.init();
		Fonts.prepare();
	}

	public void startApp() {
		if (mainCanvas == null)
			mainCanvas = new MainCanvas(); // 创建画布
		Display.getDisplay(instance).setCurrent(mainCanvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Runs cleanup before telling the platform the MIDlet is finished.
	 */
	static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
