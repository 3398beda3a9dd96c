/*
 * Keeps every image and sprite as a static field, loads them in groups (common, menu, level
 * selection, sector) and nulls each group again to release it, ending with System.gc.
 * Mode-specific sprites are read from a "/classic" or "/modern" folder, chosen by the
 * isClassicMode flag passed to each loader. The status bar line and the two selection bars are
 * drawn at run time, sized from Layout.width and Layout.height and oriented by
 * MainCanvas.landscape, so those values must be set before loading. The draw helpers read these
 * fields and skip or fail on ones whose group is not loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameResources {
	/**
	 * Shared scratch buffer, cleared with setLength(0) before each path is built in createSprite
	 * and loadSectorResources, so its contents only last until the next load call.
	 */
	public static StringBuffer pathBuffer = new StringBuffer();
    //VARIABLES N RESOURCES
	  //background
		public static Image sectorBackground;

      public static Image virtualControls;

      //menu
          public static Sprite menuBars;
          /**
           * Only drawTitle reads this and floatingImage; it skips each while it is null, as it is
           * until loadMenuResources runs.
           */
          private static Image titleImage;
          private static Image floatingImage;
          public static Image confirmButton;
          public static Image backButton;
          public static Image cancelButton;
          public static Image pauseButton;

          public static Sprite arrows;
          public static Sprite soundOption;
          public static Image vibrationOption;
          public static Image offOption;
          public static Sprite version;

      //selection
          public static Sprite levelSelection;
          public static Sprite levelStatus;

      //characters
          public static Sprite ship;
          public static Sprite shot;
          public static Sprite shotExplosion;
          public static Sprite explosion;

      //status bar
          public static Image statusBarBackground;
          /**
           * Top y of the title image in drawTitle; no shown code assigns it, so it stays 0 unless
           * set elsewhere.
           */
          public static int titleY;
          public static Image statusBarLine;
          public static Image selectionBarHorizontal;
          public static Image selectionBarVertical;

      //enemies
          public static Sprite ufo;
          public static Sprite arrowEnemy;
          public static Sprite butterfly;
          public static Sprite bee;
          public static Sprite bat;
          public static Sprite chess;
          public static Sprite smile;
          public static Sprite spider;
          public static Sprite mask;
          public static Sprite enemyShot;
          public static Sprite whirly;
          public static Sprite shard;
          
  //LOAD RESOURCES
    public static void loadCommonResources() {
      menuBars = Common.loadSprite("/menuBars.png", 1, 2);
      virtualControls = Common.loadImage("/vctrls.png");
    }

		public static void loadMenuResources() {
        titleImage = Common.loadImage("/l.png");
        floatingImage = Common.loadImage("/s.png");
        confirmButton = Common.loadImage("/cnf.png");
        backButton = Common.loadImage("/bck.png");
        cancelButton = Common.loadImage("/cnc.png");
        pauseButton = Common.loadImage("/pse.png");

        arrows = Common.loadSprite("/arws.png", 2, 1);
        soundOption = Common.loadSprite("/optSnd.png", 3, 1);
        vibrationOption = Common.loadImage("/optVbr.png");
        offOption = Common.loadImage("/optOff.png");
        version = Common.loadSprite("/ver.png", 2, 1);
    }

  //GENERIC RELOAD METHODS
  	private static Sprite createSprite(boolean isClassicMode, String resourceName, int frameRows, int frameCols)
    {
    	// Builds prefix plus name, so resourceName must start with a slash: classic mode with
    	// "/ship.png" loads "/classic/ship.png".
    	Logger.enter("> Resources.createSprite(" + resourceName + ")");
    	pathBuffer.setLength(0);

      if (isClassicMode)
        pathBuffer.append("/classic");
      else
        pathBuffer.append("/modern");

      pathBuffer.append(resourceName);

      Sprite sp = Common.loadSprite(pathBuffer.toString(), frameRows, frameCols);

      Logger.exit("< Resources.createSprite(" + resourceName + ")");
      return sp;
    }

    private static void createStatusBarLine(boolean isClassicMode)
    {
    	Logger.enter("> Resources.createStatusBarLine()");

			// Only classic mode builds the line; in modern mode statusBarLine keeps its previous
			// value, which is null after releaseSectorResources.
			if (!isClassicMode) {
					Logger.exit("< Resources.createStatusBarLine() skipped");
					return;
			}

			int blackSize = Common.scaleValue(Layout.width, 240, 7);
			int whiteSize = Common.scaleValue(Layout.width, 240, 5);
			Graphics g;

			// Landscape builds a vertical strip whiteSize wide and full height; portrait builds a
			// horizontal strip whiteSize tall and full width.
			if (MainCanvas.landscape)
			{
					statusBarLine = Image.createImage(whiteSize, Layout.height);
					g = statusBarLine.getGraphics();

					g.setColor(16777215);
					// The whole image is filled with the base color first, then squares of the
					// second color are stamped on it.
					g.fillRect(0, 0, statusBarLine.getWidth(), statusBarLine.getHeight());

					g.setColor(6859073);
					// Squares start every 2 * blackSize, leaving equal gaps; if blackSize were 7
					// they start at 0, 14, 28 and so on, and a square past the image edge is
					// clipped.
					for (int blackY = 0; blackY <= Layout.height; blackY += blackSize << 1)
							g.fillRect(0, blackY, blackSize, blackSize);
			}

			else
			{
					statusBarLine = Image.createImage(Layout.width, whiteSize);
					g = statusBarLine.getGraphics();
					g.setColor(16777215);
					g.fillRect(0, 0, statusBarLine.getWidth(), statusBarLine.getHeight());

					g.setColor(6859073);
					for (int blackX = 0; blackX <= Layout.width; blackX += blackSize << 1)
							g.fillRect(blackX, 0, blackSize, blackSize);
				}


			Logger.exit("< Resources.createStatusBarLine()");
    }



  //LOAD SPECIFIC RESOURCES
		public static void loadSelectionResources(boolean isClassicMode) {
      Logger.enter("> Resources.loadSelectionResources()");

			// levelSelection must be loaded before frameSize reads its width below.
			levelSelection = createSprite(isClassicMode, "/levelSelection.png", 3, 3);
			levelStatus = createSprite(isClassicMode, "/levelStatus.png", 2, 1);
			statusBarBackground = Common.loadImage("/sbBck.png");

			int borderSize = Common.scaleValue(Layout.width, 240, 5);
			int tileSize = borderSize * 2;
			int frameSize = levelSelection.getWidth() + tileSize;

			Graphics g;
			// Three frames plus two tile-sized gaps; for borderSize 5 and a 40-pixel-wide frame,
			// tileSize is 10, frameSize 50 and barLength 170.
			int barLength = (frameSize * 3) + (tileSize * 2);

			selectionBarHorizontal = Image.createImage(barLength, tileSize);
			g = selectionBarHorizontal.getGraphics();
			g.setColor(8155354);
			g.fillRect(0, 0, barLength, tileSize);
			g.setColor(12285805);
			// Stripes every other row counting up from the bottom; with tileSize 10 the rows are
			// 9, 7, 5, 3 and 1.
			for (int y = selectionBarHorizontal.getHeight() - 1; y >= 0; y -= 2)
			{
				g.fillRect(0, y, barLength, 1);
			}

			selectionBarVertical = Image.createImage(tileSize, barLength);
			g = selectionBarVertical.getGraphics();
			g.setColor(8155354);
			g.fillRect(0, 0, tileSize, barLength);
			g.setColor(12285805);
			for (int y = selectionBarVertical.getHeight() - 1; y >= 0; y -= 2)
			{
				g.fillRect(0, y, tileSize, 1);
			}
			//Black separator lines between the frames of the vertical bar
			g.setColor(0);
			// The four lines border the two gaps between frames; with frameSize 50 and tileSize 10
			// they fall at 49, 60, 109 and 120, around gaps 50 to 59 and 110 to 119.
			int lineY = frameSize - 1;
			g.fillRect(0, lineY, tileSize, 1);
			lineY = lineY + (tileSize+1);
			g.fillRect(0, lineY, tileSize, 1);
			lineY = lineY +(frameSize-1);
			g.fillRect(0, lineY, tileSize, 1);
			g.fillRect(0, lineY+(tileSize+1), tileSize, 1);

			createStatusBarLine(isClassicMode);

			Logger.exit("< Resources.loadSelectionResources()");
    }

  	public static void loadSectorResources(boolean isClassicMode, int sectorNumber) {
        Logger.enter("> loadSectorResources()");
        if (!isClassicMode) {
            // Picks one of three backgrounds; for example 47 gives 47 % 3 + 1 = 3 and loads
            // "/b3.png". Classic mode leaves sectorBackground unchanged.
            int randomBackgroundNumber = (Common.nextRandomIndex(100) % 3) + 1;
			pathBuffer.setLength(0);
            pathBuffer.append("/b").append(randomBackgroundNumber).append(".png");
            sectorBackground = Common.loadImage(pathBuffer.toString());
        }

        createStatusBarLine(isClassicMode);

        ship = createSprite(isClassicMode, "/ship.png", 3, 3);
        shot = createSprite(isClassicMode, "/shot.png", 3, 3);
        shotExplosion = createSprite(isClassicMode, "/shotExplosion.png", 2, 1);
        explosion = createSprite(isClassicMode, "/explosion.png", 4, 1);
        
        statusBarBackground = Common.loadImage("/sbBck.png");
        
        //enemies, by type. The whirly enemy is loaded for every sector.
        whirly = createSprite(isClassicMode, "/e_whirly.png", 4, 1);

        // Sector numbers outside 0 to 8 load only the shared sprites and whirly; enemy fields of
        // other sectors keep whatever they held before.
        switch (sectorNumber) {
            case 0:
                ufo = createSprite(isClassicMode, "/e_ufo.png", 3, 1);
                enemyShot = createSprite(isClassicMode, "/e_shot.png", 1, 1);
                break;
            case 1:
                arrowEnemy = createSprite(isClassicMode, "/e_arrow.png", 1, 1);
                break;
            case 2:
                butterfly = createSprite(isClassicMode, "/e_buterfly.png", 3, 1);
                break;
            case 3:
                bee = createSprite(isClassicMode, "/e_bee.png", 3, 1);
                break;
            case 4:
                bat = createSprite(isClassicMode, "/e_bat.png", 3, 1);
                break;
            case 5:
                chess = createSprite(isClassicMode, "/e_chess.png", 4, 1);
                break;
            case 6:
                smile = createSprite(isClassicMode, "/e_smile.png", 4, 1);
                break;
            case 7:
                spider = createSprite(isClassicMode, "/e_spider.png", 3, 1);
                break;
            case 8:
                mask = createSprite(isClassicMode, "/e_mask.png", 3, 1);
                shard = createSprite(isClassicMode, "/e_shard.png", 2, 1);
                break;
        }

        // levelStatus is also loaded by loadSelectionResources, and both release methods null it.
        levelStatus = createSprite(isClassicMode, "/levelStatus.png", 2, 1);

		Logger.exit("< loadSectorResources()");
    }

  //CLEAN RESOURCES
    public static void releaseSectorResources() {
      //Background
        sectorBackground = null;
      //Characters
        ship = null;
        shot = null;
        shotExplosion = null;
        explosion = null;
      //Enemies
        ufo = null;
        arrowEnemy = null;
        butterfly = null;
        bee = null;
        bat = null;
        chess = null;
        smile = null;
        spider = null;
        mask = null;
        enemyShot = null;
        whirly = null;
        shard = null;
      // Status bar
        statusBarBackground = null;
      	statusBarLine = null;
        levelStatus = null;

        // Nulling only helps if no other code still holds these images; gc is then asked to
        // reclaim them.
        System.gc();
    }

        public static void releaseSelectionResources()
        {
        //Selection
            levelSelection = null;
            // levelStatus and statusBarBackground are shared with the sector group, so calling
            // this after a sector load clears them too; statusBarLine is left untouched here.
            levelStatus = null;
          // Status bar
            statusBarBackground = null;
          	selectionBarHorizontal = null;
        		selectionBarVertical = null;

            System.gc();
        }

  //DRAW RESOURCES
        public static void fillBackground(Graphics graphics)
        {
            // Resets the clip first so a clip left by earlier drawing cannot limit the full-screen
            // fill.
            graphics.setClip(0, 0, Layout.width, Layout.height);
            graphics.setColor(992819);
            graphics.fillRect(0, 0, Layout.width, Layout.height);
        }

    public static void drawTitle(Graphics gContext)
    {
    		// y becomes the bottom of the title when it is drawn, so the floating image is
    		// centered in the space below it.
    		int y = 0;

    		if (titleImage != null)
    		{
    			int x = (Layout.width - titleImage.getWidth()) / 2;
    			y = titleY;
    			gContext.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);

    			y += titleImage.getHeight();
    		}

    		if (floatingImage != null)
    		{
    			int x = (Layout.width - floatingImage.getWidth()) / 2;
    			// frameCount % 44 gives 0 to 43, minus 22 and abs gives 0 to 22, shifted left by 2
    			// gives 0 to 88 and back every 44 frames; at frameCount 10 it is 48.
    			// MathUtils.wave of that, divided by 40, offsets the centered y.
    			y = y + ((Layout.height - y - floatingImage.getHeight()) / 2 + MathUtils.wave(Math.abs((MainCanvas.frameCount % 44) - 22) << 2) / 40);

    			gContext.drawImage(floatingImage, x, y, Graphics.TOP | Graphics.LEFT);
    		}
    }

    public static void drawMenuBar(Graphics g, int y, boolean onOdd)
    {
    	int stroke = menuBars.getWidth();
    	// Tiles are placed while x is below width plus half a tile; for width 240 and stroke 32
    	// the limit is 256, so tiles start at 0 to 224 and the last runs to 256.
    	int limit = Layout.width + (stroke / 2);

    	// onOdd selects frame 0, otherwise frame 1, so alternating calls give alternating bar
    	// styles.
    	menuBars.setFrame(onOdd ? 0 : 1);
    	for (int x = 0; x < limit; x += stroke)
    	{
    			menuBars.setPosition(x, y);
    			menuBars.paint(g);
		    }


    }
}
