import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/*************************** *** *** ***************************

	MainCanvas

*************************** *** *** ***************************/
final class MainCanvas extends GameCanvas implements Runnable
{
	/// default canvas
	static MainCanvas instance;
	
	/// Thread pouzivany hrou
	private static Thread thread;

	/// aktualna obrazovka
	static Screen screen;
	
	/// vstupny handler
	private static KeyHandler input;
	
	/// cislo framu
	static long frameCount;
	
	/// posledny cas
	private static long lastTime;
	
	/// obrazovky
	static ScreenSplash splash;
	static ScreenMenu menu;
	static GameScreen stage;
	
	/// landscape mod
	static boolean landscape;
	
	/// init complete
	static boolean ready;

	private static boolean paused = false;
	
	/*
	* Konstruktor
	*/
	public MainCanvas()
	{
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		
		// set fullscreen mode
		super.setFullScreenMode(true);
		instance = this;
		
		// nastartovat a spustit thread
		thread = new Thread(this);
		// The thread starts before screen is set, so run must tolerate a null screen.
		thread.start();
		sized = false;
			
		ready = false;
		frameCount = 0;
		lastTime = 0;
		
		input = new KeyHandler(MainCanvas.this);
			
		screen = splash = new ScreenSplash(MainCanvas.this);
		
		// init sounds
		Sounds.getInstance();
	}
	
	/*
	* Vlakno hry
	*/
	public final void run()
	{	
		// gameloop
		long lastTimeDiff = 0;
		
		lastTime = System.currentTimeMillis();
		
		// The loop ends once thread is replaced or cleared.
		while (Thread.currentThread() == thread)
		{
			// animovat aktualnu obrazovku
			if (screen != null) screen.update(lastTimeDiff);
			
			frameCount++;
			
			// snimok trva asi 30 ms
			try { Thread.sleep(Math.max(1, 30 - (System.currentTimeMillis() - lastTime))); }
			catch (InterruptedException e) {}
			
			// vypocitat cas a rozdiel poslednes dvoch snimkov
			long currTime = System.currentTimeMillis();
			// lastTimeDiff includes the sleep. Work taking 12 ms sleeps 18, so update receives
			// about 30. Work over 30 ms still sleeps 1.
			lastTimeDiff = currTime - lastTime;
			lastTime = currTime;
		}
	}

	private boolean sized;

	/*
	* Kreslenie hry do zadaneho kontextu grafiky
	*/
	public final void paint(Graphics g)
	{
		
		System.out.println("paint 1");
		
		// Layout is taken once from the first paint's clip, and later size changes are ignored.
		if (!sized)
		{
			sized = true;

			Layout.height = g.getClipHeight();
			Layout.width = g.getClipWidth();
			
			Layout.thirdWidth = Layout.width / 3;
			Layout.halfWidth = Layout.width / 2;
			Layout.halfHeight = Layout.height / 2;
			
			landscape = (Layout.width > Layout.height);
		}
		
		System.out.println("paint 2");

		System.out.println("paint 3");
		
		if ( screen != null )
		{
			screen.paint(g);

			if (GameResources.virtualControls != null)
			{
				// Virtual controls sit below Layout.height, so the clip is widened to the full
				// canvas height.
				g.setClip(0,0,Layout.width,getHeight());
				g.drawImage(GameResources.virtualControls, 0, Layout.height, Graphics.TOP|Graphics.LEFT);
			}
		}
		System.out.println("paint 4");
	}
	
	
	
	/*
	* Stlacenie klavesy
	*/
	protected final void keyPressed(int keyCode)
	{
		input.press(keyCode);
	}
	
	/*
	* Pustenie klavesy
	*/
	protected final void keyReleased(int keyCode)
	{
		// nechat aktalnu obrazovku zareagovat
		if (screen != null) screen.advance();
		
		// advance above runs while keyDown and the key flags still show the released key.
		// Releasing afterwards clears them.
		input.release(keyCode);
	}

	/// kod naposledy stlacenej klavesy pouzivany pri stlacani cez virtualne klavesy	
	private int lastKey;
	
	/*
	* Stlacenie klavesy programovo
	*/
	public final void pressKey( int a_iKeyCode )
	{
		lastKey = a_iKeyCode;
		keyPressed( lastKey );
	}
	
	/*
	* Pointer stlaceny
	*/
	protected final void pointerPressed( int x, int y )
	{
		if (screen != null)
		{
			screen.pointerDown(x,y);
			
			if (GameResources.virtualControls != null)
			{
				// Taps above the control strip go only to the screen. The strip maps four 45-pixel
				// bands to keys 1, 7, 9 and 3.
				if (y < Layout.height) return;
				// is in command bar - process it
				
				
				if (x>=5 && x<50) pressKey(Canvas.KEY_NUM1);
				if (x>=64+2 && x<110+2) pressKey(Canvas.KEY_NUM7);
				if (x>=127+2 && x<172+2) pressKey(Canvas.KEY_NUM9);
				if (x>=189+2 && x<234+2) pressKey(Canvas.KEY_NUM3);				
			}
		}
	}

	/*
	* Pointer pusteny
	*/	
	protected final void pointerReleased( int x, int y )
	{
		if (screen != null)
		{			
			// Releases the last key sent through pressKey. Without virtual controls nothing is
			// released here.
			if (GameResources.virtualControls != null) keyReleased(lastKey);
		}
	}
}
