/*
 * Drives the opening sequence. Mode 0 asks whether to enable music and waits for a soft key. Modes
 * 1 and 2 each show an image for 3000 ms or until fire is pressed, after which a ScreenMenu
 * becomes the canvas's current screen. The image lives in GameResources.sectorBackground and is
 * dropped on leaving. fillEmpty is a static helper that marks int arrays as empty for Particles.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScreenSplash implements Screen
{	
	private Canvas canvas;
	private int mode;
	private long timer;
	
	ScreenSplash(Canvas a_pCanvas)
	{
		Logger.enter ("> ScreenSplash.ScreenSplash()");
		
		canvas = a_pCanvas;

		mode = 0;
		GameResources.sectorBackground = null;
		
		Logger.exit ("< ScreenSplash.ScreenSplash()");
	}
	public final void update( long a_lTimeFrom )
	{
		switch (mode)
		{
			case 1:
			case 2:
				// While the timer counts down the method returns early, so no repaint happens; at
				// the run loop's 30 ms frames, 3000 takes about 100 frames.
				if (timer > 0)
				{
					timer-= a_lTimeFrom;
					return;
				}
				nextMode();
				break;
				
			default: break;
		}
		
		canvas.repaint();
		canvas.serviceRepaints();
	}
	
	private void nextMode()
	{
		Logger.enter ("> ScreenSplash.nextMode()");
		switch (mode)
		{
			case 0:
				GameResources.sectorBackground = Common.loadImage("/sl1.png");
				timer = 3000;
				mode = 1;
				canvas.repaint();
				canvas.serviceRepaints();
				break;
				
			case 1:
				GameResources.sectorBackground = Common.loadImage("/sl2.png");
				timer = 3000;
				mode = 2;
				canvas.repaint();
				canvas.serviceRepaints();
				break;
				
			case 2:
				GameResources.sectorBackground = null;
				System.gc();
				// Setting MainCanvas.screen sends the next run loop update to the menu.
				MainCanvas.screen = MainCanvas.menu = new ScreenMenu(canvas);
				MainCanvas.splash = null;
				
				canvas.repaint();
				canvas.serviceRepaints();
				break;
				
			default: break;
		}
		Logger.exit ("< ScreenSplash.nextMode()");
	}
	public final void advance()
	{
		switch (mode)
		{
			// Runs from MainCanvas.keyReleased before KeyHandler.release, so the flags still
			// describe the key being released.
			case 0:
				if (KeyHandler.leftSoftPressed)
				{
					Settings.soundOn = true;
					Settings.sfxVolume = 127;
					Settings.musicOn = true;
					Settings.musicVolume = 127;
					// A loop count of -1 is the mode in which Sounds restarts the MIDI at its end.
					Sounds.instance.playMidi("/m.mid", -1);
					nextMode();
				}
				if (KeyHandler.rightSoftPressed)
				{
					Settings.soundOn = false;
					Settings.musicOn = false;
					nextMode();
					return;
				}
				break;
				
			case 1:
			case 2:
				if (KeyHandler.firePressed) nextMode();
				break;
				
			default: break;
		}
	}
	public final void paint(Graphics g)
	{
		System.out.println("kreslime 1");
		GameResources.fillBackground(g);
		System.out.println("kreslime 2");
		
		Fonts.setSize(Font.SIZE_SMALL);
		System.out.println("kreslime 3");
		
		switch (mode)
		{
			case 0:
				g.setColor(0x00ffffff);
				Fonts.drawCentered(MainMidlet.localizer.getString("ENABLE_MUSIC"), Layout.height/2, g);
				Fonts.drawLeft(MainMidlet.localizer.getString("YES"), Layout.height, g);
				Fonts.drawRight(MainMidlet.localizer.getString("NO"), Layout.height, g);
				break;
				
			case 1:
			case 2:
				g.drawImage(GameResources.sectorBackground, Layout.halfWidth, Layout.halfHeight, Graphics.HCENTER|Graphics.VCENTER);
				break;
				
			default: break;
		}
		System.out.println("kreslime 4");
	}
	public final void pointerDown( int a_iX, int a_iY )
	{
		System.out.println("stlacame");
		// Taps in the lower half become soft key presses through MainCanvas.pressKey: the left
		// half answers yes and the right half answers no.
		if (a_iY < Layout.halfHeight) return;
		System.out.println("stlacame ozaj");
		if (a_iX < Layout.halfWidth) MainCanvas.instance.pressKey(KeyHandler.leftSoftKey);
		else MainCanvas.instance.pressKey(KeyHandler.rightSoftKey);
	}

	ScreenSplash() {}

	static void fillEmpty(int[] a_iArray)
	{
		int l_iLength = a_iArray.length;
		// Particles treats this marker as a free slot.
		for (int l_i = 0; l_i < l_iLength; l_i++) a_iArray[l_i] = -1979;
	}
}
