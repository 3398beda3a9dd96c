/*
 * Runs one game session on a three-by-three grid of sectors. Each cell is won or lost in a short
 * shooter round, and three won or three lost cells in a line end the level or the game. update
 * advances the state machine held in mode, advance applies the key flags for that mode, and paint
 * draws it; all three share the same fields. Enemies and shots live in fixed parallel arrays
 * indexed by slot, with EMPTY marking a free slot and positions kept in tenths of a pixel, while
 * the ship's position is in whole pixels. Progress is written to and read back from a record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements Screen {
    /**
     * Values for mode. The pause and options states reach their next state only through the fade
     * kept in transProgress. The other states are set directly by update, advance, checkWinner and
     * checkSectorClear.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_LOAD_SAVED = 1;
    private static final int STATE_LOADING_SELECTION_RES = 2;
    private static final int STATE_MIXER_ANIMATION = 3;
    private static final int STATE_SELECT_SECTOR = 4;
    private static final int STATE_START_SECTOR = 5;
    private static final int STATE_PLAYING = 6;
    private static final int STATE_SECTOR_DONE = 7;
    private static final int STATE_LEVEL_COMPLETE = 8;
    private static final int STATE_GAME_OVER = 9;
    private static final int STATE_VICTORY = 10;
    private static final int STATE_PAUSE_MENU = 11;
    private static final int STATE_OPTIONS = 12;
    private static final int STATE_QUIT_TO_MENU = 13;
    /**
     * Values for trans. TRANS_CLOSE lowers transProgress to 0 and then switches mode to nextMode.
     * TRANS_OPEN raises it to 100 and then settles on TRANS_NONE. Only the pause and options
     * states run this fade in update.
     */
    private static final int TRANS_NONE = 0;
    private static final int TRANS_OPEN = 1;
    private static final int TRANS_CLOSE = 2;
    /**
     * Cell value for a won sector. checkSectorClear stores it on a win and 0 on a loss, and
     * drawBoard uses either value as the frame of the status sprite. advance only starts a round
     * on a cell whose value is negative.
     */
    private static final int TAKEN_CELL = 1;
    /**
     * Marker for a free enemy or shot slot and for an unplayed cell in checkWinner;
     * findFreeEnemySlot also returns it when no slot is free. Every loop over the slot arrays
     * skips entries that hold it.
     */
    private static final int EMPTY = -1979;
    /**
     * Sector kinds as stored in cellOrder. spawnSparkle picks the sparkle drift by these values.
     * Kinds 5 and 7 have no constant and are handled by number in initSector, getEnemyTier and
     * getLineLength.
     */
    private static final int SECTOR_UFO = 0;
    private static final int SECTOR_ARROW = 1;
    private static final int SECTOR_BUTTERFLY = 2;
    private static final int SECTOR_BEE = 3;
    private static final int SECTOR_BAT = 4;
    private static final int SECTOR_SMILE = 6;
    private static final int SECTOR_MASK = 8;
    /**
     * Enemy kinds stored in enemyType. Every kind below ENEMY_WHIRLY, enemy shots included, must
     * be gone before checkSectorClear counts the sector as won; whirlies and shards do not hold it
     * up.
     */
    private static final int ENEMY_UFO = 0;
    private static final int ENEMY_ARROW = 1;
    private static final int ENEMY_BUTTERFLY = 2;
    private static final int ENEMY_BEE = 3;
    private static final int ENEMY_BAT = 4;
    private static final int ENEMY_CHESS = 5;
    private static final int ENEMY_SMILE = 6;
    private static final int ENEMY_SPIDER = 7;
    private static final int ENEMY_MASK = 8;
    private static final int ENEMY_ENEMY_SHOT = 9;
    private static final int ENEMY_WHIRLY = 10;
    private static final int ENEMY_SHARD = 11;
    /**
     * Headings used for playerDir, shotType and enemyLogic, and as the ship and shot sprite
     * frames. setEnemyVelocity and the firing code give diagonals half the speed on each axis.
     */
    private static final int DIR_DOWN = 0;
    private static final int DIR_UP = 1;
    private static final int DIR_RIGHT = 2;
    private static final int DIR_LEFT = 3;
    private static final int DIR_UP_LEFT = 4;
    private static final int DIR_UP_RIGHT = 5;
    private static final int DIR_DOWN_LEFT = 6;
    private static final int DIR_DOWN_RIGHT = 7;
    /**
     * Speeds and sizes computed once in the constructor from Layout.width. Enemy and shot speeds
     * are added to positions held in tenths of a pixel on each update, so a speed of 20 moves an
     * enemy 2 pixels.
     */
    private int FADE_SPEED;
    private int PULSE_SPEED;
    private int UFO_SPEED;
    private int ARROW_SPEED;
    private int BUTTERFLY_SPEED;
    private int BEE_SPEED;
    private int BAT_SPEED;
    private int CHESS_SPEED;
    private int SMILE_SPEED;
    private int SPIDER_SPEED;
    private int MASK_SPEED;
    private int SHOT_SPEED;
    private int WHIRLY_SPEED;
    private int SHARD_SPEED;
    private int ENEMY_SHOT_SPEED;
    /**
     * Thickness of the cursor and highlight outlines drawn by drawBorder. drawBoard also uses it
     * as the padding around each cell and twice it as the gap between cells.
     */
    private int borderWidth;
    private Canvas canvas;
    private int mode;
    /**
     * Mode that update switches to once a TRANS_CLOSE fade reaches 0; advance sets it in the pause
     * and options menus.
     */
    private int nextMode;
    private int trans;
    /**
     * Fade level from 0 to 100. drawMenu caps it at 100 and uses it to slide the menu bar in from
     * above the screen.
     */
    private int transProgress;
    /**
     * Size of the HUD strip. In landscape it is the strip's width to the right of the board,
     * because drawHud swaps it into the width. Otherwise it is the height of the strip below the
     * board.
     */
    private int hudHeight;
    /**
     * Selects the alternate look: black fills instead of background images, a flame sprite instead
     * of trail particles, and explosion sprites for debris. It is also passed to resource loading
     * and sounds, and it is saved and restored with the game.
     */
    private boolean classicMode;
    /**
     * Playfield size in pixels; isInside, enemy placement, wrap-around and shot removal all use it
     * as the playable area.
     */
    private int boardWidth;
    private int boardHeight;
    /**
     * Outer size of the 3x3 grid as last drawn by drawBoard; paint reads it to place the
     * level-complete text beside the grid in landscape.
     */
    private int boardSize;
    // position of the level status sprite inside the HUD
    private int statusX;
    /**
     * Computed on the first drawHud call while statusX is still 0, then reused. In classic mode it
     * is pushed down by the height of the status bar line image.
     */
    private int statusY;
    /**
     * Current level, starting at 1. gotoNextLevel declares victory when a line is won on level 7,
     * and the tables in getEnemyTier and getLineLength cover levels 1 to 7.
     */
    private int level;
    /**
     * Gains 25 per whirly and 50 per other enemy destroyed, level*100 per sector won and
     * level*1000 per level completed. It is posted to the menu when the game ends.
     */
    private int score;
    /**
     * Outcome of each grid cell in row-major order: TAKEN_CELL when won, 0 when lost, negative
     * while unplayed. The nine entries are allocated by update in STATE_INIT before any load.
     */
    private int[] cells;
    /**
     * Sector kind placed at each grid position. It starts as 0..8 and only shuffleBoard's swaps
     * change it, so each kind appears once. cellOrder[cellN] selects the round's enemies,
     * resources and sparkles.
     */
    private int[] cellOrder;
    /**
     * Grid index of the cursor, kept equal to cursorY*3+cursorX by advance. It is also the cell
     * the current round writes its result to.
     */
    private int cellN;
    /**
     * Column and row of the selection cursor, each 0 to 2 and wrapping at the edges.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Line found by checkWinner: 0 top row, 1 main diagonal, 2 right column, 3 other diagonal, 4
     * bottom row, 5 left column, 6 middle column, 7 middle row. It is -1 when no line can be
     * completed any more. drawBoard blinks the matching cells.
     */
    private int winLine;
    /**
     * Countdown for the level-complete, game-over and victory screens. update subtracts 30 per
     * call, so 3000 lasts 100 updates unless fire sets it to 0.
     */
    private int waitTime;
    /**
     * False from the moment the ship collides until the next round starts. The round then ends as
     * lost once checkSectorClear sees no normal particles left.
     */
    private boolean playerAlive;
    /**
     * Last heading chosen by updatePlayer. It picks the ship frame, the shot direction and the
     * side where the trail or flame appears.
     */
    private int playerDir;
    /**
     * Ship centre in whole pixels, unlike enemies and shots; the collision test divides their
     * tenths by 10 before comparing.
     */
    private int playerX;
    private int playerY;
    private int playerHalfW;
    private int playerHalfH;
    /**
     * Pixels moved per update on each axis, so a diagonal move covers 2 pixels on both axes.
     */
    private int playerSpeed;
    /**
     * Frame of the explosion sprite drawn as the engine flame in classic mode. It is re-rolled
     * from 0 to 3 on every second update while a direction key is held.
     */
    private int playerFlash;
    /**
     * Trail particle speeds. Each particle moves backwards at trailSpeed plus a random amount up
     * to trailSpread, with a sideways part from Common.nextRandom(trailDrift).
     */
    private int trailSpread;
    private int trailSpeed;
    private int trailDrift;
    /**
     * Twenty enemy slots held as parallel arrays indexed the same way. enemyType is EMPTY in a
     * free slot, and the other arrays keep their old values until the slot is reused.
     */
    private int[] enemyType;
    private int[] enemyHalfW;
    private int[] enemyHalfH;
    /**
     * Half sizes in tenths of a pixel, set together with the pixel half sizes by setEnemySize.
     * They form the hit box tested against shots and the inset used for random placement.
     */
    private int[] enemyMarginX;
    private int[] enemyMarginY;
    /**
     * Centre position in tenths of a pixel; divide by 10 for screen pixels.
     */
    private int[] enemyX;
    private int[] enemyY;
    /**
     * Heading last given by setEnemyVelocity; updateShots compares it with the shot heading to
     * decide whether a hit on a spider counts.
     */
    private int[] enemyLogic;
    private int[] enemySpeedX;
    private int[] enemySpeedY;
    /**
     * -1 while an enemy has not yet fully entered the board; moveEnemies sets it to 0 once the
     * enemy is inside, and from then on it wraps around the edges. Butterflies use 1 for stunned.
     * Masks use 1 for vulnerable and 2 for fleeing, and paint uses the value as the mask frame.
     */
    private int[] enemyState;
    /**
     * Masks only: time left sliding along an edge before turning inward, lowered by 30 per update.
     */
    private int[] enemyTimer;
    /**
     * UFOs only: time until the next enemy shot, 2000 to 4000 in steps of 1000, lowered by 30 per
     * update.
     */
    private int[] enemyFireTimer;
    /**
     * Hit points. A hit that reaches the decrement in updateShots lowers this by one, and the
     * enemy is destroyed at 0. Arrows, smiles and spiders start with 2; every other kind starts
     * with 1.
     */
    private int[] enemyAlive;
    /**
     * Animation counters. enemyFrame counts from 0 to enemyFrames*enemyAnim-1, and the sprite
     * frame shown is enemyFrame/enemyAnim, so each frame lasts enemyAnim updates. Chess pieces and
     * smiles use enemyFrame directly as a size step and do not animate.
     */
    private int[] enemyAnim;
    private int[] enemyFrame;
    private int[] enemyFrames;
    /**
     * Shared countdown, set to 6000 when a shard is shot. Every vulnerable mask lowers it on each
     * update. At 0 a new shard appears and the masks become guarded again.
     */
    private int spawnCooldown;
    /**
     * Shared countdown before missing whirlies are respawned; it is reset to 2000 after each
     * respawn.
     */
    private int spawnTimer;
    /**
     * Ten shot slots. shotAlive is EMPTY when the slot is free, 0 while the shot flies and 1 while
     * its hit explosion plays.
     */
    private int[] shotAlive;
    /**
     * Heading the shot was fired in. It is also the shot's sprite frame and the value enemies test
     * for directional immunity.
     */
    private int[] shotType;
    private int[] shotHalfW;
    private int[] shotHalfH;
    private int[] shotX;
    private int[] shotY;
    private int[] shotSpeedX;
    private int[] shotSpeedY;
    private int[] shotAnim;
    private int[] shotFrame;
    private int[] shotFrames;
    /**
     * Time left in the shuffle intro: 3000 less 30 per update gives 100 shuffles.
     */
    private int transitionFrames;
    private int PARTICLE_LIFE;
    private int TRAIL_LIFE_JITTER;
    private int SPARKLE_LIFE_JITTER;
    private int EXPLOSION_LIFE;
    /**
     * Number of pause menu entries: resume, options and main menu, labelled by getMenuLabel.
     */
    private int menuItemCount = 3;
    private int pauseCursor;
    /**
     * Pixel widths of the three pause labels in the small font. menuWidth is their sum with
     * menuSpace added after each label.
     */
    private int[] menuItemWidth;
    private int menuWidth;
    /**
     * Gap between pause labels, a fifteenth of the screen width.
     */
    private int menuSpace;
    /**
     * Slide progress of the pause carousel. Each cursor move resets it to 0, and update raises it
     * by PULSE_SPEED per call up to 100.
     */
    private int selectX;
    /**
     * Direction of the carousel slide: 3 after moving the cursor left, 2 after moving right.
     * drawMenu uses it to offset the item strip.
     */
    private int selectDir;
    /**
     * Fill shades of the menu bar, indexed through selectIdx.
     */
    private int[] selectColors = {16777215, 14540253, 12829635, 11579568};
    /**
     * Runs from -6 to 6 and then wraps. Math.abs(selectIdx)/2 then gives
     * 3,2,2,1,1,0,0,0,1,1,2,2,3, so the bar colour sweeps back and forth through the four entries.
     */
    private int selectIdx;
    /**
     * Width of the options panel, measured on the first paint of the options screen and then
     * reused; 0 means it has not been measured yet.
     */
    private int optionMaxWidth;
    /**
     * Number of rows in the options screen: sound and vibration.
     */
    private int optionRows = 2;
    private int optionCursor;
    /**
     * Read in STATE_INIT: when true, the saved game is loaded instead of a new one being set up.
     * The constructor sets it to false.
     */
    public boolean started;
    /**
     * True when the HUD must be redrawn. drawHud clears it, and while it is set paint widens its
     * first clip to the whole screen.
     */
    private boolean dirty;

    /**
     * Measures the pause labels, allocates the slot arrays and computes all width-dependent
     * constants. No game data exists until the first update runs STATE_INIT.
     */
    GameScreen(Canvas canvas, boolean classicMode) {
        Logger.enter("> ScreenGame.ScreenGame()");
        this.canvas = canvas;
        this.classicMode = classicMode;
        transProgress = 0;
        menuSpace = Layout.width / 15;
        menuItemWidth = new int[3 * 2];
        menuWidth = 0;
        statusX = 0;
        optionMaxWidth = 0;
        // Labels are measured in the small font because drawMenu draws the pause items in that
        // font.
        Fonts.setSize(Font.SIZE_SMALL);
        for (int i = 0; i <= 2; i++) {
            menuItemWidth[i] = Fonts.stringWidth(getMenuLabel(i));
            menuWidth += menuItemWidth[i] + menuSpace;
        }
        // Slot counts are fixed here at 20 enemies and 10 shots; saveGame and loadGame write and
        // read exactly these lengths.
        enemyType = new int[20];
        enemyHalfW = new int[20];
        enemyHalfH = new int[20];
        enemyMarginX = new int[20];
        enemyMarginY = new int[20];
        enemyX = new int[20];
        enemyY = new int[20];
        enemyLogic = new int[20];
        enemySpeedX = new int[20];
        enemySpeedY = new int[20];
        enemyState = new int[20];
        enemyTimer = new int[20];
        enemyFireTimer = new int[20];
        enemyAlive = new int[20];
        enemyAnim = new int[20];
        enemyFrame = new int[20];
        enemyFrames = new int[20];
        shotAlive = new int[10];
        shotType = new int[10];
        shotHalfW = new int[10];
        shotHalfH = new int[10];
        shotX = new int[10];
        shotY = new int[10];
        shotSpeedX = new int[10];
        shotSpeedY = new int[10];
        shotAnim = new int[10];
        shotFrame = new int[10];
        shotFrames = new int[10];
        Logger.enter("> ScreenGame.calculateResolutionConst()");
        // These depend only on Layout.width at construction, so they stay fixed for the life of
        // the screen.
        FADE_SPEED = Common.scaleValue(Layout.width, 240, 10);
        PULSE_SPEED = Common.scaleValue(Layout.width, 240, 20);
        UFO_SPEED = Common.scaleValue(Layout.width, 240, 20);
        ARROW_SPEED = Common.scaleValue(Layout.width, 240, 20);
        BUTTERFLY_SPEED = Common.scaleValue(Layout.width, 240, 20);
        BEE_SPEED = Common.scaleValue(Layout.width, 240, 20);
        BAT_SPEED = Common.scaleValue(Layout.width, 240, 20);
        CHESS_SPEED = Common.scaleValue(Layout.width, 240, 30);
        SMILE_SPEED = Common.scaleValue(Layout.width, 240, 30);
        SPIDER_SPEED = Common.scaleValue(Layout.width, 240, 20);
        MASK_SPEED = Common.scaleValue(Layout.width, 240, 20);
        SHOT_SPEED = Common.scaleValue(Layout.width, 240, 40);
        WHIRLY_SPEED = Common.scaleValue(Layout.width, 240, 20);
        SHARD_SPEED = Common.scaleValue(Layout.width, 240, 10);
        ENEMY_SHOT_SPEED = Common.scaleValue(Layout.width, 240, 20);
        borderWidth = Common.scaleValue(Layout.width, 240, 5);
        trailSpread = Common.scaleValue(Layout.width, 240, 5);
        trailSpeed = Common.scaleValue(Layout.width, 240, 15);
        trailDrift = Common.scaleValue(Layout.width, 240, 5);
        PARTICLE_LIFE = Common.scaleValue(Layout.width, 240, 10);
        TRAIL_LIFE_JITTER = Common.scaleValue(Layout.width, 240, 10);
        SPARKLE_LIFE_JITTER = Common.scaleValue(Layout.width, 240, 20);
        EXPLOSION_LIFE = Common.scaleValue(Layout.width, 240, 15);
        Logger.exit("< ScreenGame.calculateResolutionConst()");
        // A new screen starts in STATE_INIT with a full redraw pending.
        started = false;
        dirty = true;
        mode = STATE_INIT;
        Logger.exit("< ScreenGame.ScreenGame()");
    }

    /**
     * Drops the sector and selection resources and every slot array before the menu replaces this
     * screen. It must be the last call made on the screen, because update and paint index these
     * arrays.
     */
    private void releaseResources() {
        GameResources.releaseSectorResources();
        GameResources.releaseSelectionResources();
        cells = null;
        cellOrder = null;
        enemyType = null;
        enemyHalfW = null;
        enemyHalfH = null;
        enemyMarginX = null;
        enemyMarginY = null;
        enemyX = null;
        enemyY = null;
        enemyLogic = null;
        enemySpeedX = null;
        enemySpeedY = null;
        enemyState = null;
        enemyTimer = null;
        enemyFireTimer = null;
        enemyAlive = null;
        enemyAnim = null;
        enemyFrame = null;
        enemyFrames = null;
        shotAlive = null;
        shotType = null;
        shotHalfW = null;
        shotHalfH = null;
        shotX = null;
        shotY = null;
        shotSpeedX = null;
        shotSpeedY = null;
        shotAnim = null;
        shotFrame = null;
        shotFrames = null;
        menuItemWidth = null;
        System.gc();
    }

    /**
     * Replaces the single save record with the whole game: mode flag, level, score, grid, player
     * and every enemy and shot slot, followed by the mode to resume in. The old store is deleted
     * first, and any failure after that is only logged.
     */
    private void saveGame(int nextMode) {
        Logger.enter("> Level.saveData()");
        Common.deleteRecordStore("triad_save");
        try {
            RecordStore recordStore = RecordStore.openRecordStore("triad_save", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(classicMode);
            dataOutputStream.writeInt(level);
            dataOutputStream.writeInt(score);
            int i;
            // Arrays are written from the last index down. loadGame reads them in the same order,
            // so the two methods must change together.
            for (i = cells.length - 1; i >= 0; i--)
                dataOutputStream.writeInt(cells[i]);
            for (i = cellOrder.length - 1; i >= 0; i--)
                dataOutputStream.writeInt(cellOrder[i]);
            dataOutputStream.writeInt(cellN);
            dataOutputStream.writeInt(cursorX);
            dataOutputStream.writeInt(cursorY);
            dataOutputStream.writeInt(winLine);
            dataOutputStream.writeInt(waitTime);
            dataOutputStream.writeBoolean(playerAlive);
            dataOutputStream.writeInt(playerDir);
            dataOutputStream.writeInt(playerX);
            dataOutputStream.writeInt(playerY);
            dataOutputStream.writeInt(playerHalfW);
            dataOutputStream.writeInt(playerHalfH);
            dataOutputStream.writeInt(playerSpeed);
            for (i = enemyType.length - 1; i >= 0; i--) {
                dataOutputStream.writeInt(enemyType[i]);
                dataOutputStream.writeInt(enemyHalfW[i]);
                dataOutputStream.writeInt(enemyHalfH[i]);
                dataOutputStream.writeInt(enemyMarginX[i]);
                dataOutputStream.writeInt(enemyMarginY[i]);
                dataOutputStream.writeInt(enemyX[i]);
                dataOutputStream.writeInt(enemyY[i]);
                dataOutputStream.writeInt(enemyLogic[i]);
                dataOutputStream.writeInt(enemySpeedX[i]);
                dataOutputStream.writeInt(enemySpeedY[i]);
                dataOutputStream.writeInt(enemyState[i]);
                dataOutputStream.writeInt(enemyTimer[i]);
                dataOutputStream.writeInt(enemyFireTimer[i]);
                dataOutputStream.writeInt(enemyAlive[i]);
                dataOutputStream.writeInt(enemyAnim[i]);
                dataOutputStream.writeInt(enemyFrame[i]);
                dataOutputStream.writeInt(enemyFrames[i]);
            }
            dataOutputStream.writeInt(spawnCooldown);
            dataOutputStream.writeInt(spawnTimer);
            for (i = shotAlive.length - 1; i >= 0; i--) {
                dataOutputStream.writeInt(shotAlive[i]);
                dataOutputStream.writeInt(shotType[i]);
                dataOutputStream.writeInt(shotHalfW[i]);
                dataOutputStream.writeInt(shotHalfH[i]);
                dataOutputStream.writeInt(shotX[i]);
                dataOutputStream.writeInt(shotY[i]);
                dataOutputStream.writeInt(shotSpeedX[i]);
                dataOutputStream.writeInt(shotSpeedY[i]);
                dataOutputStream.writeInt(shotAnim[i]);
                dataOutputStream.writeInt(shotFrame[i]);
                dataOutputStream.writeInt(shotFrames[i]);
            }
            // The stored resume state is always STATE_SELECT_SECTOR, and loadGame copies it
            // straight into mode.
            dataOutputStream.writeInt(STATE_SELECT_SECTOR);
            recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            Logger.print("Error message : " + exception.getMessage());
            exception.printStackTrace();
        }
        Logger.exit("< Level.saveData()");
    }

    /**
     * Reads the first record of the save store back into every field, in the order saveGame wrote
     * them. The arrays must already exist with the saved lengths: cells and cellOrder from
     * STATE_INIT, the slot arrays from the constructor. On failure the exception is logged, and
     * fields already read keep their new values.
     */
    private void loadGame() {
        Logger.enter("> Level.loadData()");
        try {
            RecordStore recordStore = RecordStore.openRecordStore("triad_save", false);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            int recordId = enumeration.nextRecordId();
            byte[] bytes = recordStore.getRecord(recordId);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
            classicMode = dataInputStream.readBoolean();
            level = dataInputStream.readInt();
            score = dataInputStream.readInt();
            int i;
            for (i = cells.length - 1; i >= 0; i--)
                cells[i] = dataInputStream.readInt();
            for (i = cellOrder.length - 1; i >= 0; i--)
                cellOrder[i] = dataInputStream.readInt();
            cellN = dataInputStream.readInt();
            cursorX = dataInputStream.readInt();
            cursorY = dataInputStream.readInt();
            winLine = dataInputStream.readInt();
            waitTime = dataInputStream.readInt();
            playerAlive = dataInputStream.readBoolean();
            playerDir = dataInputStream.readInt();
            playerX = dataInputStream.readInt();
            playerY = dataInputStream.readInt();
            playerHalfW = dataInputStream.readInt();
            playerHalfH = dataInputStream.readInt();
            playerSpeed = dataInputStream.readInt();
            for (i = enemyType.length - 1; i >= 0; i--) {
                enemyType[i] = dataInputStream.readInt();
                enemyHalfW[i] = dataInputStream.readInt();
                enemyHalfH[i] = dataInputStream.readInt();
                enemyMarginX[i] = dataInputStream.readInt();
                enemyMarginY[i] = dataInputStream.readInt();
                enemyX[i] = dataInputStream.readInt();
                enemyY[i] = dataInputStream.readInt();
                enemyLogic[i] = dataInputStream.readInt();
                enemySpeedX[i] = dataInputStream.readInt();
                enemySpeedY[i] = dataInputStream.readInt();
                enemyState[i] = dataInputStream.readInt();
                enemyTimer[i] = dataInputStream.readInt();
                enemyFireTimer[i] = dataInputStream.readInt();
                enemyAlive[i] = dataInputStream.readInt();
                enemyAnim[i] = dataInputStream.readInt();
                enemyFrame[i] = dataInputStream.readInt();
                enemyFrames[i] = dataInputStream.readInt();
            }
            spawnCooldown = dataInputStream.readInt();
            spawnTimer = dataInputStream.readInt();
            for (i = shotAlive.length - 1; i >= 0; i--) {
                shotAlive[i] = dataInputStream.readInt();
                shotType[i] = dataInputStream.readInt();
                shotHalfW[i] = dataInputStream.readInt();
                shotHalfH[i] = dataInputStream.readInt();
                shotX[i] = dataInputStream.readInt();
                shotY[i] = dataInputStream.readInt();
                shotSpeedX[i] = dataInputStream.readInt();
                shotSpeedY[i] = dataInputStream.readInt();
                shotAnim[i] = dataInputStream.readInt();
                shotFrame[i] = dataInputStream.readInt();
                shotFrames[i] = dataInputStream.readInt();
            }
            // Forces a full HUD redraw, since level and score have just changed.
            dirty = true;
            // Mode is the last value in the stream, so a record that breaks off early leaves mode
            // as it was.
            mode = dataInputStream.readInt();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            Logger.print("Error message : " + exception.getMessage());
            exception.printStackTrace();
        }
        Logger.exit("< Level.loadData()");
    }

    /**
     * Runs one step of the current mode. Most branches change fields and then force a repaint so
     * that paint shows the new state at once.
     */
    public final void update(long time) {
        switch (mode) {
            case STATE_INIT:
                Logger.enter("> ScreenGame.update() [MODE_INIT]");
                Sounds.stopMidi();
                // Three layouts. Square screens put a HUD one text line high under a full-width
                // board. Landscape puts a square board on the left and fills the right with the
                // HUD. Portrait uses a square board with the HUD below it; for 240x320 that gives
                // a 240x240 board and hudHeight 80.
                if (Layout.width == Layout.height) {
                    Fonts.setSize(Font.SIZE_SMALL);
                    boardWidth = Layout.width;
                    hudHeight = Fonts.currentHeight + Common.scaleValue(Layout.width, 240, 7) + Fonts.currentHeight / 5;
                    boardHeight = Layout.height - hudHeight;
                } else if (MainCanvas.landscape) {
                    boardWidth = Layout.height;
                    boardHeight = Layout.height;
                    hudHeight = Layout.width - boardWidth;
                } else {
                    boardWidth = Layout.width;
                    if (Layout.width > Layout.height) {
                        boardHeight = Layout.height;
                    } else {
                        boardHeight = Layout.width;
                    }
                    hudHeight = Layout.height - boardHeight;
                    // When no space is left below the board, as on a screen wider than tall that
                    // is not flagged landscape, the HUD takes one text line from the bottom of the
                    // board.
                    if (hudHeight <= 0) {
                        hudHeight = Fonts.currentHeight + Common.scaleValue(Layout.width, 240, 7) + Fonts.currentHeight / 5;
                        boardHeight -= hudHeight;
                    }
                }
                Logger.print("iScreenRight   = " + boardWidth);
                Logger.print("iScreenBottom  = " + boardHeight);
                Logger.print("iStatusBarSize = " + hudHeight);
                // New game: cursor at the top left, level 1, every cell marked empty, and
                // cellOrder set to the identity before the intro shuffles it.
                cursorX = 0;
                cursorY = 0;
                cellN = 0;
                level = 1;
                cells = new int[9];
                cellOrder = new int[9];
                for (int i = 0; i < 9; i++)
                    cellOrder[i] = i;
                ScreenSplash.fillEmpty(cells);
                // Both paths run after the grid arrays above exist, which loadGame needs when
                // started is set.
                mode = STATE_LOADING_SELECTION_RES;
                if (started)
                    mode = STATE_LOAD_SAVED;
                Logger.exit("< ScreenGame.update() [MODE_INIT]");
                return;
            case STATE_LOAD_SAVED:
                // loadGame sets mode from the record, which is STATE_SELECT_SECTOR when reading
                // succeeds. If reading fails, mode stays STATE_LOAD_SAVED and the else branch
                // loads sector resources for the current cell.
                loadGame();
                if (mode == STATE_SELECT_SECTOR) {
                    GameResources.loadSelectionResources(classicMode);
                } else {
                    trans = TRANS_OPEN;
                    transProgress = 0;
                    dirty = true;
                    GameResources.loadSectorResources(classicMode, cellOrder[cellN]);
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            case STATE_LOADING_SELECTION_RES:
                Logger.enter("> ScreenGame.update() [MODE_LOADING_SELECTION_RES]");
                // startLevelIntro sets the shuffle mode first, so checkWinner can override it if
                // the board has already ended.
                GameResources.loadSelectionResources(classicMode);
                startLevelIntro();
                checkWinner();
                canvas.repaint();
                canvas.serviceRepaints();
                Logger.exit("< ScreenGame.update() [MODE_LOADING_SELECTION_RES]");
                return;
            case STATE_MIXER_ANIMATION:
                // The board is reshuffled on every update but drawn only on even frames.
                shuffleBoard();
                if (MainCanvas.frameCount % 2L == 0L) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                // 3000 less 30 per update ends the intro after 100 updates. The shuffled board is
                // then saved so that a resumed game keeps this order.
                transitionFrames -= 30;
                if (transitionFrames <= 0) {
                    mode = STATE_SELECT_SECTOR;
                    saveGame(STATE_SELECT_SECTOR);
                    return;
                }
                break;
            case STATE_SELECT_SECTOR:
                // Input for this mode is handled in advance; update only repaints.
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            case STATE_START_SECTOR:
                // Selection art is swapped for the chosen sector's art before the round is built.
                GameResources.releaseSelectionResources();
                GameResources.loadSectorResources(classicMode, cellOrder[cellN]);
                // The ship starts alive at the board centre, facing right. Its half size comes
                // from the ship sprite and is used for collisions and bounds checks.
                playerAlive = true;
                playerX = boardWidth / 2;
                playerY = boardHeight / 2;
                playerDir = DIR_RIGHT;
                playerHalfW = GameResources.ship.getWidth() / 2;
                playerHalfH = GameResources.ship.getHeight() / 2;
                playerSpeed = 2;
                playerFlash = Common.nextRandomIndex(4);
                // initSector must run after the ship's size and position are set, because UFO
                // clamping and smile placement read them.
                initSector(cellOrder[cellN]);
                dirty = true;
                mode = STATE_PLAYING;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            case STATE_PLAYING:
                updatePlayer();
                // engine trail behind the ship
                if (playerAlive && MainCanvas.frameCount % 2L == 0L) {
                    // The trail reads the raw key mask rather than the per-key flags that
                    // updatePlayer uses; moving decides between one and three particles.
                    boolean left = (KeyHandler.keyMask & 4) != 0;
                    boolean right = (KeyHandler.keyMask & 0x20) != 0;
                    boolean up = (KeyHandler.keyMask & 2) != 0;
                    boolean down = (KeyHandler.keyMask & 0x40) != 0;
                    boolean moving = left || right || up || down;
                    // Classic mode draws a flame sprite in paint instead of particles, so here it
                    // only re-rolls the flame frame.
                    if (classicMode) {
                        if (moving) {
                            playerFlash = Common.nextRandomIndex(4);
                        }
                    } else {
                        // Each heading sends particles out of the back of the ship: the speed
                        // along the heading is reversed, and the other axis gets a random drift.
                        // Diagonals add 15 or -15 to the vertical part. One particle is emitted
                        // per even frame, three while a direction key is held.
                        switch (playerDir) {
                        case DIR_DOWN:
                            Particles.spawn(playerX, playerY, Common.nextRandom(trailDrift), -Common.nextRandomIndex(trailSpread) - trailSpeed,
                                    0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            if (moving) {
                                Particles.spawn(playerX, playerY, Common.nextRandom(trailDrift), -Common.nextRandomIndex(trailSpread) - trailSpeed,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                                Particles.spawn(playerX, playerY, Common.nextRandom(trailDrift), -Common.nextRandomIndex(trailSpread) - trailSpeed,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            }
                            break;
                        case DIR_UP:
                            Particles.spawn(playerX, playerY, Common.nextRandom(trailDrift), Common.nextRandomIndex(trailSpread) + trailSpeed,
                                    0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            if (moving) {
                                Particles.spawn(playerX, playerY, Common.nextRandom(trailDrift), Common.nextRandomIndex(trailSpread) + trailSpeed,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                                Particles.spawn(playerX, playerY, Common.nextRandom(trailDrift), Common.nextRandomIndex(trailSpread) + trailSpeed,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            }
                            break;
                        case DIR_RIGHT:
                            Particles.spawn(playerX, playerY, -Common.nextRandomIndex(trailSpread) - trailSpeed, Common.nextRandom(trailDrift),
                                    0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            if (moving) {
                                Particles.spawn(playerX, playerY, -Common.nextRandomIndex(trailSpread) - trailSpeed, Common.nextRandom(trailDrift),
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                                Particles.spawn(playerX, playerY, -Common.nextRandomIndex(trailSpread) - trailSpeed, Common.nextRandom(trailDrift),
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            }
                            break;
                        case DIR_LEFT:
                            Particles.spawn(playerX, playerY, Common.nextRandomIndex(trailSpread) + trailSpeed, Common.nextRandom(trailDrift),
                                    0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            if (moving) {
                                Particles.spawn(playerX, playerY, Common.nextRandomIndex(trailSpread) + trailSpeed, Common.nextRandom(trailDrift),
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                                Particles.spawn(playerX, playerY, Common.nextRandomIndex(trailSpread) + trailSpeed, Common.nextRandom(trailDrift),
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            }
                            break;
                        case DIR_UP_LEFT:
                            Particles.spawn(playerX, playerY, Common.nextRandomIndex(trailSpread) + trailSpeed, Common.nextRandom(trailDrift) + 15,
                                    0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            if (moving) {
                                Particles.spawn(playerX, playerY, Common.nextRandomIndex(trailSpread) + trailSpeed, Common.nextRandom(trailDrift) + 15,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                                Particles.spawn(playerX, playerY, Common.nextRandomIndex(trailSpread) + trailSpeed, Common.nextRandom(trailDrift) + 15,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            }
                            break;
                        case DIR_UP_RIGHT:
                            Particles.spawn(playerX, playerY, -Common.nextRandomIndex(trailSpread) - trailSpeed, Common.nextRandom(trailDrift) + 15,
                                    0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            if (moving) {
                                Particles.spawn(playerX, playerY, -Common.nextRandomIndex(trailSpread) - trailSpeed, Common.nextRandom(trailDrift) + 15,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                                Particles.spawn(playerX, playerY, -Common.nextRandomIndex(trailSpread) - trailSpeed, Common.nextRandom(trailDrift) + 15,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            }
                            break;
                        case DIR_DOWN_LEFT:
                            Particles.spawn(playerX, playerY, Common.nextRandomIndex(trailSpread) + trailSpeed, Common.nextRandom(trailDrift) - 15,
                                    0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            if (moving) {
                                Particles.spawn(playerX, playerY, Common.nextRandomIndex(trailSpread) + trailSpeed, Common.nextRandom(trailDrift) - 15,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                                Particles.spawn(playerX, playerY, Common.nextRandomIndex(trailSpread) + trailSpeed, Common.nextRandom(trailDrift) - 15,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            }
                            break;
                        case DIR_DOWN_RIGHT:
                            Particles.spawn(playerX, playerY, -Common.nextRandomIndex(trailSpread) - trailSpeed, Common.nextRandom(trailDrift) - 15,
                                    0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            if (moving) {
                                Particles.spawn(playerX, playerY, -Common.nextRandomIndex(trailSpread) - trailSpeed, Common.nextRandom(trailDrift) - 15,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                                Particles.spawn(playerX, playerY, -Common.nextRandomIndex(trailSpread) - trailSpeed, Common.nextRandom(trailDrift) - 15,
                                        0, 0, 1, 10, PARTICLE_LIFE + Common.nextRandomIndex(TRAIL_LIFE_JITTER));
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                // Order matters: enemies move before shots are tested against them, and
                // checkSectorClear sees the results of both in the same update.
                moveEnemies();
                updateShots();
                spawnSparkle();
                checkSectorClear();
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            case STATE_SECTOR_DONE:
                // The round is over: selection art returns and select mode is set, then
                // checkWinner may switch to level complete, game over or victory.
                GameResources.releaseSectorResources();
                GameResources.loadSelectionResources(classicMode);
                mode = STATE_SELECT_SECTOR;
                checkWinner();
                // Game over and victory have already deleted the save in gameOver or
                // gotoNextLevel. Every other outcome, including a completed level, is written.
                if (mode != STATE_VICTORY && mode != STATE_GAME_OVER) {
                    saveGame(STATE_SELECT_SECTOR);
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            case STATE_LEVEL_COMPLETE:
                // When the wait has run down, the board is cleared, the bonus of level*1000 is
                // added before the level rises, and the shuffle intro starts the next level. On
                // level 3 the bonus is 3000.
                if (waitTime > 0) {
                    waitTime -= 30;
                } else {
                    ScreenSplash.fillEmpty(cells);
                    score += level * 1000;
                    level++;
                    dirty = true;
                    startLevelIntro();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            case STATE_GAME_OVER:
            case STATE_VICTORY:
                // After the wait the session ends: resources are released, the menu becomes the
                // screen and it receives the final score.
                if (waitTime > 0) {
                    waitTime -= 30;
                } else {
                    releaseResources();
                    MainCanvas.screen = MainCanvas.menu = new ScreenMenu(canvas);
                    MainCanvas.stage = null;
                    MainCanvas.menu.postScore(score);
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            case STATE_PAUSE_MENU:
            case STATE_OPTIONS:
                // Sparkles keep spawning behind the menu.
                spawnSparkle();
                // During a fade nothing else runs. TRANS_CLOSE counts down by FADE_SPEED and
                // switches to nextMode at 0, and TRANS_OPEN then counts back up to 100, so the
                // next menu fades in.
                if (trans != TRANS_NONE) {
                    if (trans == TRANS_CLOSE) {
                        transProgress -= FADE_SPEED;
                        if (transProgress <= 0) {
                            transProgress = 0;
                            trans = TRANS_OPEN;
                            mode = nextMode;
                            dirty = true;
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                        return;
                    }
                    if (trans == TRANS_OPEN) {
                        transProgress += FADE_SPEED;
                        if (transProgress >= 100) {
                            transProgress = 100;
                            trans = TRANS_NONE;
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                        return;
                    }
                }
                // Steps the bar colour cycle. The subtraction binds before the shift and the shift
                // before the comparison, so the bound is (4-1)<<1 = 6 and the wrap value is -6.
                if (selectIdx < selectColors.length - 1 << 1) {
                    selectIdx++;
                } else {
                    selectIdx = -(selectColors.length - 1) << 1;
                }
                // The carousel slide started by a cursor move grows by PULSE_SPEED per update
                // until it reaches 100.
                if (selectX < 100) {
                    selectX += PULSE_SPEED;
                    if (selectX > 100) {
                        selectX = 100;
                    }
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            case STATE_QUIT_TO_MENU:
                // Reached only after the close fade, with nextMode taken from the third pause
                // item.
                releaseResources();
                MainCanvas.screen = MainCanvas.menu = new ScreenMenu(canvas);
                MainCanvas.stage = null;
                break;
            default:
                break;
        }
    }

    /**
     * Swaps each position with a different random position; the inner loop redraws until the
     * partner differs from i. Since only swaps are made, cellOrder keeps each of the nine sector
     * kinds exactly once.
     */
    private void shuffleBoard() {
        for (int i = 0; i < 9; i++) {
            int b;
            while (i == (b = Common.nextRandomIndex(9))) {
            }
            int t = cellOrder[i];
            cellOrder[i] = cellOrder[b];
            cellOrder[b] = t;
        }
    }

    /**
     * Winning a line on level 7 ends the game in victory and removes the save; on earlier levels
     * it starts the 3000 wait of the level-complete screen.
     */
    private void gotoNextLevel() {
        Logger.enter("> ScreenGame.gotoNextLevel()");
        waitTime = 3000;
        mode = STATE_LEVEL_COMPLETE;
        if (level == 7) {
            mode = STATE_VICTORY;
            Common.deleteRecordStore("triad_save");
        }
        Logger.exit("< ScreenGame.gotoNextLevel()");
    }

    /**
     * Starts the 3000 wait of the game-over screen and deletes the save so the session cannot be
     * resumed.
     */
    private void gameOver() {
        Logger.enter("> ScreenGame.gameOver()");
        waitTime = 3000;
        mode = STATE_GAME_OVER;
        Common.deleteRecordStore("triad_save");
        Logger.exit("< ScreenGame.gameOver()");
    }

    /**
     * Starts the 100-update shuffle intro that comes before sector selection on every level.
     */
    private void startLevelIntro() {
        transitionFrames = 3000;
        mode = STATE_MIXER_ANIMATION;
    }

    /**
     * Tests the eight lines of the grid in a fixed order and acts on the first line whose three
     * cells share a value other than EMPTY. All TAKEN_CELL advances the level; any other shared
     * value ends the game. winLine records which line matched. When no line is complete, it checks
     * whether every line already holds a lost cell.
     */
    private void checkWinner() {
        if (cells[0] != EMPTY) {
            int a = cells[0];
            if (cells[1] == a && cells[2] == a) {
                winLine = 0;
                if (a == TAKEN_CELL) {
                    gotoNextLevel();
                } else {
                    gameOver();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
            if (cells[4] == a && cells[8] == a) {
                winLine = 1;
                if (a == TAKEN_CELL) {
                    gotoNextLevel();
                } else {
                    gameOver();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
        }
        // Lines are grouped by a cell they share, so each of the eight lines is tested exactly
        // once: row 0-1-2, diagonal 0-4-8, column 2-5-8, diagonal 2-4-6, row 8-7-6, column 6-3-0,
        // column 1-4-7 and row 5-4-3.
        if (cells[2] != EMPTY) {
            int a = cells[2];
            if (cells[5] == a && cells[8] == a) {
                winLine = 2;
                if (a == TAKEN_CELL) {
                    gotoNextLevel();
                } else {
                    gameOver();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
            if (cells[4] == a && cells[6] == a) {
                winLine = 3;
                if (a == TAKEN_CELL) {
                    gotoNextLevel();
                } else {
                    gameOver();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
        }
        if (cells[8] != EMPTY) {
            int a = cells[8];
            if (cells[7] == a && cells[6] == a) {
                winLine = 4;
                if (a == TAKEN_CELL) {
                    gotoNextLevel();
                } else {
                    gameOver();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
        }
        if (cells[6] != EMPTY) {
            int a = cells[6];
            if (cells[3] == a && cells[0] == a) {
                winLine = 5;
                if (a == TAKEN_CELL) {
                    gotoNextLevel();
                } else {
                    gameOver();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
        }
        if (cells[1] != EMPTY) {
            int a = cells[1];
            if (cells[4] == a && cells[7] == a) {
                winLine = 6;
                if (a == TAKEN_CELL) {
                    gotoNextLevel();
                } else {
                    gameOver();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
        }
        if (cells[5] != EMPTY) {
            int a = cells[5];
            if (cells[4] == a && cells[3] == a) {
                winLine = 7;
                if (a == TAKEN_CELL) {
                    gotoNextLevel();
                } else {
                    gameOver();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
        }
        // no line can be completed anymore once every line holds a lost cell
        boolean h0 = true;
        boolean h1 = true;
        boolean h2 = true;
        boolean v0 = true;
        boolean v1 = true;
        boolean v2 = true;
        boolean d0 = true;
        boolean d1 = true;
        // Each flag turns false when its line holds a 0. For example, lost cells at 1, 3, 4 and 8
        // block all eight lines, so the game ends with winLine -1 even though no three lost cells
        // form a line.
        if (cells[0] == 0 || cells[1] == 0 || cells[2] == 0) h0 = false;
        if (cells[3] == 0 || cells[4] == 0 || cells[5] == 0) h1 = false;
        if (cells[6] == 0 || cells[7] == 0 || cells[8] == 0) h2 = false;
        if (cells[0] == 0 || cells[3] == 0 || cells[6] == 0) v0 = false;
        if (cells[1] == 0 || cells[4] == 0 || cells[7] == 0) v1 = false;
        if (cells[2] == 0 || cells[5] == 0 || cells[8] == 0) v2 = false;
        if (cells[0] == 0 || cells[4] == 0 || cells[8] == 0) d0 = false;
        if (cells[2] == 0 || cells[4] == 0 || cells[6] == 0) d1 = false;
        if (!h0 && !h1 && !h2 && !v0 && !v1 && !v2 && !d0 && !d1) {
            winLine = -1;
            gameOver();
        }
    }

    /**
     * Decides the end of a round only when no normal particles remain, so explosions finish first.
     * A dead ship marks the cell lost (0). With the ship alive, the round is won once no enemy of
     * a kind below ENEMY_WHIRLY is left, which also waits for enemy shots still flying, and it
     * scores level*100.
     */
    private void checkSectorClear() {
        int normal = Particles.countNormal();
        if (!playerAlive && normal == 0) {
            cells[cellN] = 0;
            dirty = true;
            mode = STATE_SECTOR_DONE;
            return;
        }
        if (normal == 0) {
            int bosses = 0;
            for (int i = enemyType.length - 1; i >= 0; i--) {
                if (enemyType[i] != EMPTY && enemyType[i] < ENEMY_WHIRLY) bosses++;
            }
            if (bosses == 0) {
                cells[cellN] = TAKEN_CELL;
                score += level * 100;
                dirty = true;
                mode = STATE_SECTOR_DONE;
            }
        }
    }

    /**
     * Number of whirlies a sector keeps on the board at a given level. It is used by initSector,
     * as the respawn target in moveEnemies and for bat hits. Unlisted pairs give 0. Sector 5 grows
     * with the level, so level 7 gives 6, and sector 4 already has 2 on level 1.
     */
    private static int getLineLength(int sector, int level) {
        switch (sector) {
        case 0:
            switch (level) {
            case 1:
            case 2:
            case 3:
                return 1;
            case 4:
            case 5:
                return 2;
            case 6:
            case 7:
                return 3;
            default:
                break;
            }
            break;
        case 1:
            switch (level) {
            case 3:
            case 4:
                return 1;
            case 5:
            case 6:
                return 2;
            case 7:
                return 3;
            default:
                break;
            }
            break;
        case 2:
            switch (level) {
            case 2:
            case 3:
                return 1;
            case 4:
            case 5:
                return 2;
            case 6:
            case 7:
                return 3;
            default:
                break;
            }
            break;
        case 3:
            switch (level) {
            case 4:
            case 5:
                return 1;
            case 6:
            case 7:
                return 2;
            default:
                break;
            }
            break;
        case 4:
            switch (level) {
            case 1:
            case 2:
                return 2;
            case 3:
            case 4:
                return 3;
            case 5:
            case 6:
                return 4;
            case 7:
                return 5;
            default:
                break;
            }
            break;
        case 5:
            return level - 1;
        case 6:
            switch (level) {
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 4;
            default:
                break;
            }
            break;
        case 7:
            switch (level) {
            case 4:
            case 5:
                return 1;
            case 6:
            case 7:
                return 2;
            default:
                break;
            }
            break;
        case 8:
            switch (level) {
            case 4:
            case 5:
                return 1;
            case 6:
                return 2;
            case 7:
                return 3;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return 0;
    }

    /**
     * Number of main enemies initSector creates for a sector and level, or 0 for an unlisted pair.
     * Sectors 5 and 6 always give 1, and sector 6 creates its single smile without asking. For
     * example, sector 0 on level 3 starts with four UFOs.
     */
    private static int getEnemyTier(int sector, int level) {
        switch (sector) {
        case 0:
            switch (level) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return 4;
            default:
                break;
            }
            break;
        case 1:
            switch (level) {
            case 1:
                return 1;
            case 2:
            case 3:
                return 2;
            case 4:
            case 5:
                return 3;
            case 6:
            case 7:
                return 4;
            default:
                break;
            }
            break;
        case 2:
            switch (level) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
            case 4:
                return 3;
            case 5:
            case 6:
            case 7:
                return 4;
            default:
                break;
            }
            break;
        case 3:
            switch (level) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
            case 4:
            case 6:
            case 7:
                return 4;
            case 5:
                return 5;
            default:
                break;
            }
            break;
        case 4:
            switch (level) {
            case 1:
                return 2;
            case 2:
            case 3:
                return 3;
            case 4:
            case 5:
                return 4;
            case 6:
            case 7:
                return 5;
            default:
                break;
            }
            break;
        case 5:
            return 1;
        case 6:
            return 1;
        case 7:
        case 8:
            switch (level) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
            case 4:
                return 4;
            case 5:
            case 6:
                return 5;
            case 7:
                return 6;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return 0;
    }

    /**
     * Places enemy i just outside one edge, in tenths of a pixel, ready to fly in: 0 below the
     * board, 1 above, 2 to the right, 3 to the left. setEnemySize must already have set the
     * margins.
     */
    private void setEnemyMotion(int i, int type) {
        switch (type) {
        case 0:
            // marginX plus a random pixel column times 10 keeps the centre between halfW and
            // boardWidth-halfW. y sits one to five half heights below the bottom: with boardHeight
            // 200, halfH 8 and a draw of 2 it is 2240, which is 224 pixels.
            enemyX[i] = enemyMarginX[i] + Common.nextRandomIndex(boardWidth - 2 * enemyHalfW[i]) * 10;
            enemyY[i] = 10 * (boardHeight + enemyHalfH[i] + Common.nextRandomIndex(5) * enemyHalfH[i]);
            return;
        case 1:
            enemyX[i] = enemyMarginX[i] + Common.nextRandomIndex(boardWidth - 2 * enemyHalfW[i]) * 10;
            enemyY[i] = -10 * (enemyHalfH[i] + Common.nextRandomIndex(5) * enemyHalfH[i]);
            return;
        case 2:
            // One to four half widths past the right edge, with y kept at least two half heights
            // from the top and the bottom.
            enemyX[i] = boardWidth * 10 + (Common.nextRandomIndex(4) + 1) * enemyMarginX[i];
            enemyY[i] = 10 * (Common.nextRandomIndex(boardHeight - (enemyHalfH[i] << 2)) + (enemyHalfH[i] << 1));
            return;
        case 3:
            // The same offsets mirrored to the left of the board, which gives a negative x.
            enemyX[i] = -(Common.nextRandomIndex(4) + 1) * enemyMarginX[i];
            enemyY[i] = 10 * (Common.nextRandomIndex(boardHeight - (enemyHalfH[i] << 2)) + (enemyHalfH[i] << 1));
            break;
        default:
            break;
        }
    }

    /**
     * Picks a random spot on the board far enough from the ship. x and y are redrawn independently
     * until each is at least twice the ship's half size away on its axis, and an axis that has
     * passed keeps its value. The y range also leaves out hudHeight.
     */
    private void placeEnemyOnScreen(int i) {
        Logger.enter("> ScreenGame.initEnemyOnScreen()");
        int minDx = playerHalfW << 1;
        int minDy = playerHalfH << 1;
        int dx = 0;
        int dy = 0;
        do {
            if (dx < minDx) {
                enemyX[i] = enemyMarginX[i] + Common.nextRandomIndex(boardWidth - 2 * enemyHalfW[i]) * 10;
                dx = Math.abs(enemyX[i] / 10 - playerX);
            }
            if (dy < minDy) {
                enemyY[i] = enemyMarginY[i] + Common.nextRandomIndex(boardHeight - hudHeight - 2 * enemyHalfH[i]) * 10;
                dy = Math.abs(enemyY[i] / 10 - playerY);
            }
        } while (dx < minDx || dy < minDy);
        Logger.print("iaEnemyX[iIdx] = " + enemyX[i] / 10);
        Logger.print("iaEnemyY[iIdx] = " + enemyY[i] / 10);
        Logger.exit("< ScreenGame.initEnemyOnScreen()");
    }

    /**
     * Adds one whirly at a random edge with a random heading into the board. The slot's size is
     * set first because setEnemyMotion places it using the margins.
     */
    private void spawnEnemy() {
        int i = findFreeEnemySlot();
        setEnemySize(i, GameResources.whirly);
        enemyType[i] = ENEMY_WHIRLY;
        enemyAlive[i] = 1;
        enemyState[i] = -1;
        // Both draws are reduced with %, giving an edge from 0 to 3 and a choice from 0 to 2 that
        // the switch turns into a heading.
        int motionType = Common.nextRandomIndex(100) % 4;
        int dir = Common.nextRandomIndex(100) % 3;
        // pick a direction that heads into the board from the entry side
        switch (motionType) {
        case 0:
            if (dir == 0) dir = DIR_UP_LEFT;
            if (dir == 1) dir = DIR_UP;
            if (dir == 2) dir = DIR_UP_RIGHT;
            break;
        case 1:
            if (dir == 0) dir = DIR_DOWN_LEFT;
            if (dir == 1) dir = DIR_DOWN;
            if (dir == 2) dir = DIR_DOWN_RIGHT;
            break;
        case 2:
            if (dir == 0) dir = DIR_UP_LEFT;
            if (dir == 1) dir = DIR_LEFT;
            if (dir == 2) dir = DIR_DOWN_LEFT;
            break;
        case 3:
            if (dir == 0) dir = DIR_UP_RIGHT;
            if (dir == 1) dir = DIR_RIGHT;
            if (dir == 2) dir = DIR_DOWN_RIGHT;
            break;
        default:
            break;
        }
        setEnemyMotion(i, motionType);
        setEnemyVelocity(i, dir, WHIRLY_SPEED);
        // Four frames, each shown for two updates, starting at a random frame so whirlies do not
        // animate in step.
        enemyAnim[i] = 2;
        enemyFrames[i] = 4;
        enemyFrame[i] = Common.nextRandomIndex(enemyFrames[i]) * enemyAnim[i];
    }

    /**
     * Empties every enemy and shot slot and the particles, then creates the main enemies of the
     * sector kind in the number getEnemyTier gives, then the sector's whirlies. The argument
     * chooses the branch, while the counts are looked up from cellOrder[cellN]; the caller passes
     * that same value.
     */
    private void initSector(int sector) {
        Logger.enter("> initSector()");
        ScreenSplash.fillEmpty(enemyType);
        ScreenSplash.fillEmpty(shotAlive);
        Particles.clearAll();
        int index;
        int i;
        switch (sector) {
        // UFOs enter from the left with y capped at three ship half heights above the bottom. Each
        // first fires when a timer of 2000 to 4000 runs out.
        case 0:
            for (index = getEnemyTier(cellOrder[cellN], level) - 1; index >= 0; index--) {
                i = findFreeEnemySlot();
                setEnemySize(i, GameResources.ufo);
                enemyType[i] = ENEMY_UFO;
                enemySpeedX[i] = UFO_SPEED;
                enemySpeedY[i] = Common.nextRandom(5);
                enemyAlive[i] = 1;
                enemyState[i] = -1;
                enemyFireTimer[i] = 2000 + Common.nextRandomIndex(3) * 1000;
                setEnemyMotion(i, 3);
                if (enemyY[i] > (boardHeight - playerHalfH * 3) * 10) {
                    enemyY[i] = (boardHeight - playerHalfH * 3) * 10;
                }
                enemyAnim[i] = 3;
                enemyFrames[i] = 3;
                enemyFrame[i] = Common.nextRandomIndex(enemyFrames[i]) * enemyAnim[i];
            }
            break;
        // Arrows enter from the left with 2 hit points and a single frame; paint mirrors the
        // sprite according to their x direction.
        case 1:
            for (index = getEnemyTier(cellOrder[cellN], level) - 1; index >= 0; index--) {
                i = findFreeEnemySlot();
                setEnemySize(i, GameResources.arrowEnemy);
                enemyType[i] = ENEMY_ARROW;
                enemySpeedX[i] = ARROW_SPEED;
                enemySpeedY[i] = Common.nextRandom(3);
                enemyAlive[i] = 2;
                enemyState[i] = -1;
                setEnemyMotion(i, 3);
                enemyFrames[i] = 1;
                enemyFrame[i] = 0;
            }
            break;
        // Butterflies rise from below with a small random sideways speed.
        case 2:
            for (index = getEnemyTier(cellOrder[cellN], level) - 1; index >= 0; index--) {
                i = findFreeEnemySlot();
                setEnemySize(i, GameResources.butterfly);
                enemyType[i] = ENEMY_BUTTERFLY;
                enemySpeedX[i] = Common.nextRandom(4);
                enemySpeedY[i] = -BUTTERFLY_SPEED;
                enemyAlive[i] = 1;
                enemyState[i] = -1;
                setEnemyMotion(i, 0);
                Logger.print("iaEnemyY[idx] = " + enemyY[i]);
                enemyAnim[i] = 2;
                enemyFrames[i] = 3;
                enemyFrame[i] = Common.nextRandomIndex(enemyFrames[i]) * enemyAnim[i];
            }
            break;
        // Bees enter from the left, and moveEnemies bounces them between the top and bottom edges.
        case 3:
            for (index = getEnemyTier(cellOrder[cellN], level) - 1; index >= 0; index--) {
                i = findFreeEnemySlot();
                setEnemySize(i, GameResources.bee);
                enemyType[i] = ENEMY_BEE;
                enemySpeedX[i] = BEE_SPEED;
                enemySpeedY[i] = Common.nextRandom(3);
                enemyAlive[i] = 1;
                enemyState[i] = -1;
                setEnemyMotion(i, 3);
                enemyAnim[i] = 1;
                enemyFrames[i] = 3;
                enemyFrame[i] = Common.nextRandomIndex(enemyFrames[i]) * enemyAnim[i];
            }
            break;
        // Bats drop in from above. This branch returns instead of breaking, so no whirlies are
        // added at the start of a bat round, and moveEnemies skips the respawn check while it
        // handles a bat.
        case 4:
            for (index = getEnemyTier(cellOrder[cellN], level) - 1; index >= 0; index--) {
                i = findFreeEnemySlot();
                setEnemySize(i, GameResources.bat);
                enemyType[i] = ENEMY_BAT;
                enemySpeedX[i] = Common.nextRandom(4);
                enemySpeedY[i] = BAT_SPEED;
                enemyAlive[i] = 1;
                enemyState[i] = -1;
                setEnemyMotion(i, 1);
                enemyAnim[i] = 3;
                enemyFrames[i] = 3;
                enemyFrame[i] = Common.nextRandomIndex(enemyFrames[i]) * enemyAnim[i];
            }
            return;
        // Chess pieces start at size step 0 and move on a random diagonal, headings 4 to 7.
        case 5:
            for (index = getEnemyTier(cellOrder[cellN], level) - 1; index >= 0; index--) {
                i = findFreeEnemySlot();
                enemyType[i] = ENEMY_CHESS;
                setEnemySize(i, GameResources.chess);
                enemyAlive[i] = 1;
                setEnemyVelocity(i, 4 + Common.nextRandomIndex(4), CHESS_SPEED);
                enemyAnim[i] = 0;
                enemyFrames[i] = 0;
                enemyFrame[i] = 0;
            }
            break;
        // A single smile is placed on the board away from the ship with a random heading.
        // enemyFrames holds how many split generations are allowed: the level, capped at 3.
        case 6: {
            i = findFreeEnemySlot();
            setEnemySize(i, GameResources.smile);
            enemyType[i] = ENEMY_SMILE;
            enemySpeedX[i] = Common.nextRandom(4);
            enemySpeedY[i] = SMILE_SPEED;
            enemyAlive[i] = 2;
            enemyState[i] = -1;
            placeEnemyOnScreen(i);
            setEnemyVelocity(i, Common.nextRandomIndex(8), SMILE_SPEED);
            int generations = level;
            if (generations > 3) generations = 3;
            enemyAnim[i] = 0;
            enemyFrames[i] = generations;
            enemyFrame[i] = 0;
            break;
        }
        // Spiders get 2 hit points and a random one of the eight headings.
        case 7:
            for (index = getEnemyTier(cellOrder[cellN], level) - 1; index >= 0; index--) {
                i = findFreeEnemySlot();
                enemyType[i] = ENEMY_SPIDER;
                setEnemySize(i, GameResources.spider);
                enemyAlive[i] = 2;
                setEnemyVelocity(i, Common.nextRandomIndex(8), SPIDER_SPEED);
                enemyAnim[i] = 2;
                enemyFrames[i] = 3;
                enemyFrame[i] = Common.nextRandomIndex(enemyFrames[i]) * enemyAnim[i];
            }
            break;
        // Each mask drops from above, paired with one shard rising from below; shooting that shard
        // is what makes the masks vulnerable.
        case 8:
            for (index = getEnemyTier(cellOrder[cellN], level) - 1; index >= 0; index--) {
                i = findFreeEnemySlot();
                setEnemySize(i, GameResources.mask);
                enemyType[i] = ENEMY_MASK;
                enemySpeedX[i] = 0;
                enemySpeedY[i] = MASK_SPEED;
                enemyAlive[i] = 1;
                enemyX[i] = enemyMarginX[i] + Common.nextRandomIndex(boardWidth - 2 * enemyHalfW[i]) * 10;
                enemyY[i] = -10 * (enemyHalfH[i] + Common.nextRandomIndex(5) * enemyHalfH[i]);
                enemyState[i] = -1;
                enemyAnim[i] = 0;
                enemyFrames[i] = 3;
                enemyFrame[i] = 0;
                int shard = findFreeEnemySlot();
                setEnemySize(shard, GameResources.shard);
                enemyType[shard] = ENEMY_SHARD;
                enemyAlive[shard] = 1;
                enemySpeedX[shard] = 0;
                enemySpeedY[shard] = -SHARD_SPEED;
                enemyX[shard] = enemyMarginX[shard] + Common.nextRandomIndex(boardWidth - 2 * enemyHalfW[shard]) * 10;
                enemyY[shard] = 10 * (boardHeight + enemyHalfH[shard] + Common.nextRandomIndex(5) * enemyHalfH[shard]);
                enemyState[shard] = -1;
                enemyAnim[shard] = 2;
                enemyFrames[shard] = 2;
                enemyFrame[shard] = Common.nextRandomIndex(enemyFrames[shard]) * enemyAnim[shard];
            }
            break;
        default:
            break;
        }
        // The whirly quota is spawned last, so whirlies take slots below the main enemies;
        // findFreeEnemySlot hands out the highest free index first.
        for (index = getLineLength(cellOrder[cellN], level) - 1; index >= 0; index--) {
            spawnEnemy();
        }
        Logger.exit("< initSector()");
    }

    /**
     * True when a centre point keeps a sprite of the given half size fully on the board, in
     * pixels. The bounds are inclusive, so a centre at exactly halfW counts as inside.
     */
    private boolean isInside(int x, int y, int halfW, int halfH) {
        if (x < halfW) return false;
        if (x > boardWidth - halfW) return false;
        if (y < halfH) return false;
        if (y > boardHeight - halfH) return false;
        return true;
    }

    /**
     * One update of the ship: collisions first, then either firing or moving, never both in the
     * same update. Does nothing once the ship is dead.
     */
    private void updatePlayer() {
        if (!playerAlive) return;
        int i;
        // Overlap test using the larger of the two half sizes on each axis. With a ship half width
        // of 8 and an enemy half width of 12, centres closer than 12 pixels horizontally collide
        // if they are also close enough vertically. The first enemy hit is removed without scoring
        // and the ship dies.
        for (i = enemyType.length - 1; i >= 0; i--) {
            if (enemyType[i] != EMPTY) {
                int w = playerHalfW;
                int h = playerHalfH;
                if (enemyHalfW[i] > w) {
                    w = enemyHalfW[i];
                }
                if (enemyHalfH[i] > h) {
                    h = enemyHalfH[i];
                }
                if (Math.abs(enemyX[i] / 10 - playerX) < w && Math.abs(enemyY[i] / 10 - playerY) < h) {
                    createExplosion(playerX, playerY, 5);
                    createExplosion(enemyX[i] / 10, enemyY[i] / 10, enemyType[i]);
                    enemyType[i] = EMPTY;
                    playerAlive = false;
                    return;
                }
            }
        }
        boolean isFirePressed = KeyHandler.firePressed || KeyHandler.key5Pressed || KeyHandler.leftSoftPressed;
        if (isFirePressed) {
            // Counts flying shots (value 0). Exploding shots do not count, so a new shot can leave
            // while an earlier one is still showing its hit.
            int activeShots = 0;
            for (i = shotAlive.length - 1; i >= 0; i--) if (shotAlive[i] == 0) activeShots++;
            // at most two shots in flight
            if (activeShots <= 1) {
                int freeSlot = EMPTY;
                // Takes the highest free shot slot.
                for (i = shotAlive.length - 1; i >= 0; i--) if (shotAlive[i] == EMPTY) {
                    freeSlot = i;
                    break;
                }
                i = freeSlot;
                shotAlive[i] = 0;
                shotX[i] = playerX * 10;
                shotY[i] = playerY * 10;
                // The heading is also the shot's sprite frame and the direction that enemies test
                // for immunity.
                shotType[i] = playerDir;
                // Diagonal shots move half the speed on each axis: 20 tenths per axis when
                // SHOT_SPEED is 40.
                int s = SHOT_SPEED / 2;
                switch (playerDir) {
                case DIR_DOWN:
                    shotSpeedX[i] = 0;
                    shotSpeedY[i] = SHOT_SPEED;
                    break;
                case DIR_UP:
                    shotSpeedX[i] = 0;
                    shotSpeedY[i] = -SHOT_SPEED;
                    break;
                case DIR_RIGHT:
                    shotSpeedX[i] = SHOT_SPEED;
                    shotSpeedY[i] = 0;
                    break;
                case DIR_LEFT:
                    shotSpeedX[i] = -SHOT_SPEED;
                    shotSpeedY[i] = 0;
                    break;
                case DIR_UP_LEFT:
                    shotSpeedX[i] = -s;
                    shotSpeedY[i] = -s;
                    break;
                case DIR_UP_RIGHT:
                    shotSpeedX[i] = s;
                    shotSpeedY[i] = -s;
                    break;
                case DIR_DOWN_LEFT:
                    shotSpeedX[i] = -s;
                    shotSpeedY[i] = s;
                    break;
                case DIR_DOWN_RIGHT:
                    shotSpeedX[i] = s;
                    shotSpeedY[i] = s;
                    break;
                default:
                    break;
                }
                Sounds.instance.playSound(1, 1, 1, classicMode);
            }
            // Clearing these flags makes one press fire one shot, and the return skips movement
            // for this update.
            KeyHandler.firePressed = false;
            KeyHandler.key5Pressed = false;
            return;
        }
        // A number key can count for two directions at once; key1, for example, is both up and
        // left, so diagonals work from the keypad.
        boolean isLeftPressed = KeyHandler.leftPressed || KeyHandler.key4Pressed || KeyHandler.key1Pressed || KeyHandler.key7Pressed;
        boolean isRightPressed = KeyHandler.rightPressed || KeyHandler.key6Pressed || KeyHandler.key3Pressed || KeyHandler.key9Pressed;
        boolean isUpPressed = KeyHandler.upPressed || KeyHandler.key2Pressed || KeyHandler.key1Pressed || KeyHandler.key3Pressed;
        boolean isDownPressed = KeyHandler.downPressed || KeyHandler.key8Pressed || KeyHandler.key7Pressed || KeyHandler.key9Pressed;
        int nextX = playerX;
        int nextY = playerY;
        // Diagonals are tested before single directions. Each axis is moved and checked on its
        // own, so the ship slides along a wall instead of stopping.
        if (isUpPressed && isLeftPressed) {
            playerDir = DIR_UP_LEFT;
            nextX -= playerSpeed;
            if (isInside(nextX, playerY, playerHalfW, playerHalfH)) {
                playerX = nextX;
            }
            nextY -= playerSpeed;
            if (isInside(playerX, nextY, playerHalfW, playerHalfH)) {
                playerY = nextY;
            }
            return;
        }
        if (isUpPressed && isRightPressed) {
            playerDir = DIR_UP_RIGHT;
            nextX += playerSpeed;
            if (isInside(nextX, playerY, playerHalfW, playerHalfH)) {
                playerX = nextX;
            }
            nextY -= playerSpeed;
            if (isInside(playerX, nextY, playerHalfW, playerHalfH)) {
                playerY = nextY;
            }
            return;
        }
        if (isDownPressed && isLeftPressed) {
            playerDir = DIR_DOWN_LEFT;
            nextX -= playerSpeed;
            if (isInside(nextX, playerY, playerHalfW, playerHalfH)) {
                playerX = nextX;
            }
            nextY += playerSpeed;
            if (isInside(playerX, nextY, playerHalfW, playerHalfH)) {
                playerY = nextY;
            }
            return;
        }
        if (isDownPressed && isRightPressed) {
            playerDir = DIR_DOWN_RIGHT;
            nextX += playerSpeed;
            if (isInside(nextX, playerY, playerHalfW, playerHalfH)) {
                playerX = nextX;
            }
            nextY += playerSpeed;
            if (isInside(playerX, nextY, playerHalfW, playerHalfH)) {
                playerY = nextY;
            }
            return;
        }
        if (isUpPressed) {
            playerDir = DIR_UP;
            nextY -= playerSpeed;
            if (isInside(playerX, nextY, playerHalfW, playerHalfH)) {
                playerY = nextY;
            }
            return;
        }
        if (isDownPressed) {
            playerDir = DIR_DOWN;
            nextY += playerSpeed;
            if (isInside(playerX, nextY, playerHalfW, playerHalfH)) {
                playerY = nextY;
            }
            return;
        }
        if (isLeftPressed) {
            playerDir = DIR_LEFT;
            nextX -= playerSpeed;
            if (isInside(nextX, playerY, playerHalfW, playerHalfH)) {
                playerX = nextX;
            }
            return;
        }
        if (isRightPressed) {
            playerDir = DIR_RIGHT;
            nextX += playerSpeed;
            if (isInside(nextX, playerY, playerHalfW, playerHalfH)) {
                playerX = nextX;
            }
        }
    }

    /**
     * Applies the key flags to the current mode; several keys may act in one call. It never
     * advances the simulation itself.
     */
    public final void advance() {
        switch (mode) {
        case STATE_SELECT_SECTOR:
            if (KeyHandler.firePressed || KeyHandler.leftSoftPressed) {
                // Only a cell with a negative value, neither won nor lost yet, can be entered.
                if (cells[cellN] < 0) {
                    mode = STATE_START_SECTOR;
                }
                return;
            }
            // The cursor wraps at the grid edges, and cellN follows it so the next round writes to
            // the highlighted cell.
            if (KeyHandler.upPressed) {
                if (cursorY > 0) {
                    cursorY--;
                } else {
                    cursorY = 2;
                }
                cellN = cursorY * 3 + cursorX;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            if (KeyHandler.downPressed) {
                if (cursorY < 2) {
                    cursorY++;
                } else {
                    cursorY = 0;
                }
                cellN = cursorY * 3 + cursorX;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            if (KeyHandler.leftPressed) {
                if (cursorX > 0) {
                    cursorX--;
                } else {
                    cursorX = 2;
                }
                cellN = cursorY * 3 + cursorX;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            if (KeyHandler.rightPressed) {
                if (cursorX < 2) {
                    cursorX++;
                } else {
                    cursorX = 0;
                }
                cellN = cursorY * 3 + cursorX;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Leaving to the menu saves first, so the selection board can be resumed.
            // sectorBackground is reloaded from /s.png after the release.
            if (KeyHandler.rightSoftPressed) {
                saveGame(STATE_SELECT_SECTOR);
                releaseResources();
                GameResources.sectorBackground = Common.loadImage("/s.png");
                MainCanvas.screen = MainCanvas.menu = new ScreenMenu(canvas);
                MainCanvas.stage = null;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
            break;
        case STATE_PLAYING:
            // Pausing starts the fade-in of the pause menu. The soft key flags are cleared so the
            // same press does not also act on the menu.
            if (KeyHandler.rightSoftPressed) {
                mode = STATE_PAUSE_MENU;
                trans = TRANS_OPEN;
                KeyHandler.leftSoftPressed = false;
                KeyHandler.rightSoftPressed = false;
                dirty = true;
                return;
            }
            break;
        case STATE_LEVEL_COMPLETE:
        case STATE_GAME_OVER:
        case STATE_VICTORY:
            // Fire skips the rest of the wait; update makes the switch on its next call.
            if (KeyHandler.firePressed) {
                waitTime = 0;
                return;
            }
            break;
        case STATE_PAUSE_MENU:
            // Moving resets the slide to 0 and records the direction, so drawMenu animates the
            // item strip in from the side.
            if (KeyHandler.leftPressed) {
                if (pauseCursor > 0) {
                    pauseCursor--;
                } else {
                    pauseCursor = menuItemCount - 1;
                }
                selectX = 0;
                selectDir = 3;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            if (KeyHandler.rightPressed) {
                if (pauseCursor < menuItemCount - 1) {
                    pauseCursor++;
                } else {
                    pauseCursor = 0;
                }
                selectDir = 2;
                selectX = 0;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Back resumes play. Every choice here goes through the close fade and takes effect
            // when update brings transProgress to 0.
            if (KeyHandler.rightSoftPressed) {
                nextMode = STATE_PLAYING;
                trans = TRANS_CLOSE;
                return;
            }
            if (KeyHandler.firePressed || KeyHandler.leftSoftPressed) {
                if (pauseCursor == 0) {
                    nextMode = STATE_PLAYING;
                } else if (pauseCursor == 1) {
                    nextMode = STATE_OPTIONS;
                } else if (pauseCursor == 2) {
                    nextMode = STATE_QUIT_TO_MENU;
                }
                trans = TRANS_CLOSE;
                return;
            }
            break;
        case STATE_OPTIONS:
            if (KeyHandler.upPressed) {
                if (optionCursor > 0) {
                    optionCursor--;
                } else {
                    optionCursor = optionRows - 1;
                }
            }
            if (KeyHandler.downPressed) {
                if (optionCursor < optionRows - 1) {
                    optionCursor++;
                } else {
                    optionCursor = 0;
                }
            }
            // Left toggles the row under the cursor, and so do right, fire and the confirm soft
            // key below. Sound and music are always switched together.
            if (KeyHandler.leftPressed) {
                switch (optionCursor) {
                case 0:
                    Settings.soundOn = !Settings.soundOn;
                    Settings.musicOn = !Settings.musicOn;
                    break;
                case 1:
                    Settings.vibrationOn = !Settings.vibrationOn;
                    ImageFont.vibrate(100);
                    break;
                default:
                    break;
                }
            }
            if (KeyHandler.leftSoftPressed || KeyHandler.rightPressed || KeyHandler.firePressed) {
                KeyHandler.leftSoftPressed = false;
                switch (optionCursor) {
                case 0:
                    Settings.soundOn = !Settings.soundOn;
                    Settings.musicOn = !Settings.musicOn;
                    break;
                case 1:
                    Settings.vibrationOn = !Settings.vibrationOn;
                    ImageFont.vibrate(100);
                    break;
                default:
                    break;
                }
            }
            // Back calls Settings.resetAll and fades back to the pause menu.
            if (KeyHandler.rightSoftPressed) {
                Settings.resetAll();
                nextMode = STATE_PAUSE_MENU;
                trans = TRANS_CLOSE;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws a hollow square of the given size as four filled bars, each borderWidth thick.
     */
    private void drawBorder(Graphics g, int x, int y, int size) {
        g.setColor(16777215);
        g.fillRect(x, y, size, borderWidth);
        g.fillRect(x, y + size - borderWidth, size, borderWidth);
        g.fillRect(x, y, borderWidth, size);
        g.fillRect(x + size - borderWidth, y, borderWidth, size);
    }

    /**
     * Draws the HUD strip only when dirty is set, then clears the flag; between redraws paint
     * keeps drawing clipped to the board, so the old HUD stays on screen. In portrait the strip
     * sits below the board, in landscape to its right, with the level status sprite centred in it.
     */
    private void drawHud(Graphics graphics) {
        if (!dirty) {
            return;
        }
        int left = 0;
        int top = boardHeight;
        int width = Layout.width;
        int height = hudHeight;
        if (MainCanvas.landscape) {
            left = boardWidth;
            width = hudHeight;
            top = 0;
            height = Layout.height;
        }
        Sprite status = GameResources.levelStatus;
        // statusX of 0 means the position has not been computed yet; it is computed once and then
        // reused.
        if (statusX == 0) {
            statusX = left + (width - status.getWidth()) / 2;
            statusY = top + (height - status.getHeight()) / 2;
            if (classicMode) {
                statusY += GameResources.statusBarLine.getHeight();
            }
        }
        Common.saveClip(graphics);
        graphics.setClip(left, top, width, height);
        if (classicMode) {
            graphics.setColor(0);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(16777215);
            graphics.drawImage(GameResources.statusBarLine, left, top, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(65280);
            if (MainCanvas.landscape) {
                int tileY = top;
                // The background image is tiled along the strip; the do-while draws it at least
                // once.
                do {
                    graphics.drawImage(GameResources.statusBarBackground, left, tileY, Graphics.TOP | Graphics.LEFT);
                } while ((tileY += GameResources.statusBarBackground.getHeight()) < height);
                graphics.fillRect(left, top, 1, height);
            } else {
                int tileX = left;
                do {
                    graphics.drawImage(GameResources.statusBarBackground, tileX, top, Graphics.TOP | Graphics.LEFT);
                } while ((tileX += GameResources.statusBarBackground.getWidth()) < Layout.width);
                graphics.fillRect(left, top, width, 1);
            }
        }
        status.setPosition(statusX, statusY);
        status.setFrame(1);
        status.paint(graphics);
        if (MainCanvas.landscape) {
            graphics.setClip(boardWidth, 0, Layout.width - boardWidth, Layout.height);
            // Landscape: LEVEL and its value near the top, SCORE and its value two lines above the
            // bottom, each centred in the side strip.
            int textY = 10 + Fonts.currentHeight;
            GameResources.pathBuffer.setLength(0);
            GameResources.pathBuffer.append(MainMidlet.localizer.getString("LEVEL"));
            String text = GameResources.pathBuffer.toString();
            if (classicMode) {
                graphics.setColor(14081651);
            }
            Fonts.drawCentered(text, textY, graphics);
            textY += Fonts.currentHeight;
            GameResources.pathBuffer.setLength(0);
            GameResources.pathBuffer.append(level);
            text = GameResources.pathBuffer.toString();
            if (classicMode) {
                graphics.setColor(16777215);
            }
            Fonts.drawCentered(text, textY, graphics);
            textY = Layout.height - ((Fonts.currentHeight << 1) + 10);
            GameResources.pathBuffer.setLength(0);
            GameResources.pathBuffer.append(MainMidlet.localizer.getString("SCORE"));
            text = GameResources.pathBuffer.toString();
            if (classicMode) {
                graphics.setColor(6859073);
            }
            Fonts.drawCentered(text, textY, graphics);
            textY += Fonts.currentHeight;
            GameResources.pathBuffer.setLength(0);
            GameResources.pathBuffer.append(score);
            text = GameResources.pathBuffer.toString();
            if (classicMode) {
                graphics.setColor(16777215);
            }
            Fonts.drawCentered(text, textY, graphics);
        } else {
            Fonts.setSize(Font.SIZE_SMALL);
            // If two small text lines fit in the strip, level and score are drawn as two-line
            // blocks in the left and right thirds, in the large font when two of its lines are no
            // taller than the status sprite. Otherwise short labels share one line.
            if (Fonts.currentHeight << 1 < hudHeight) {
                graphics.setClip(0, 0, Layout.thirdWidth, Layout.height);
                Fonts.setSize(Font.SIZE_LARGE);
                if (Fonts.currentHeight << 1 > GameResources.levelStatus.getHeight()) {
                    Fonts.setSize(Font.SIZE_SMALL);
                }
                GameResources.pathBuffer.setLength(0);
                GameResources.pathBuffer.append(MainMidlet.localizer.getString("LEVEL"));
                if (classicMode) {
                    graphics.setColor(14081651);
                }
                Fonts.drawCentered(GameResources.pathBuffer.toString(), statusY + Fonts.currentHeight, graphics);
                GameResources.pathBuffer.setLength(0);
                GameResources.pathBuffer.append(level);
                if (classicMode) {
                    graphics.setColor(16777215);
                }
                Fonts.drawCentered(GameResources.pathBuffer.toString(), statusY + GameResources.levelStatus.getHeight(), graphics);
                graphics.setClip(Layout.width - Layout.thirdWidth, 0, Layout.thirdWidth, Layout.height);
                GameResources.pathBuffer.setLength(0);
                GameResources.pathBuffer.append(MainMidlet.localizer.getString("SCORE"));
                if (classicMode) {
                    graphics.setColor(6859073);
                }
                Fonts.drawCentered(GameResources.pathBuffer.toString(), statusY + Fonts.currentHeight, graphics);
                GameResources.pathBuffer.setLength(0);
                GameResources.pathBuffer.append(score);
                if (classicMode) {
                    graphics.setColor(16777215);
                }
                Fonts.drawCentered(GameResources.pathBuffer.toString(), statusY + GameResources.levelStatus.getHeight(), graphics);
            } else {
                graphics.setClip(0, 0, Layout.width, Layout.height);
                Fonts.setSize(Font.SIZE_SMALL);
                GameResources.pathBuffer.setLength(0);
                GameResources.pathBuffer.append(MainMidlet.localizer.getString("LEVEL_SHORT"));
                GameResources.pathBuffer.append(" ");
                GameResources.pathBuffer.append(level);
                if (classicMode) {
                    graphics.setColor(14081651);
                }
                Fonts.drawLeft(GameResources.pathBuffer.toString(), Layout.height, graphics);
                graphics.setClip(Layout.width - Layout.thirdWidth, 0, Layout.thirdWidth, Layout.height);
                GameResources.pathBuffer.setLength(0);
                GameResources.pathBuffer.append(MainMidlet.localizer.getString("SCORE_SHORT"));
                GameResources.pathBuffer.append(" ");
                GameResources.pathBuffer.append(score);
                if (classicMode) {
                    graphics.setColor(6859073);
                }
                Fonts.drawRight(GameResources.pathBuffer.toString(), Layout.height, graphics);
            }
        }
        Common.restoreClip(graphics);
        dirty = false;
    }

    /**
     * Lays out the grid from the selection sprite size. Each cell is the sprite plus borderWidth
     * on both sides, with 2*borderWidth between cells. With a 60 pixel sprite and a border of 5, a
     * cell is 70, the gap is 10 and the grid is 230, centred horizontally.
     */
    private void drawBoard(Graphics graphics) {
        Sprite selection = GameResources.levelSelection;
        Sprite status = GameResources.levelStatus;
        int border = borderWidth;
        int gap = 2 * borderWidth;
        int cell = selection.getWidth() + border * 2;
        boardSize = cell * 3 + gap * 2;
        int left = (Layout.width - boardSize) / 2;
        int top;
        if (Layout.width == Layout.height) {
            top = (boardHeight - boardSize) / 2;
        } else if (MainCanvas.landscape) {
            top = (boardHeight - boardSize) / 2;
            left = (Layout.height - boardSize) / 2;
        } else {
            top = 4;
        }
        int rowY = top;
        for (int row = 0; row < 3; row++) {
            int colX = left;
            for (int col = 0; col < 3; col++) {
                int idx = row * 3 + col;
                // Played cells show the status sprite frame for won or lost; unplayed cells show
                // their sector kind from cellOrder.
                if (cells[idx] >= 0) {
                    status.setFrame(cells[idx]);
                    status.setPosition(colX + border, rowY + border);
                    status.paint(graphics);
                } else {
                    selection.setFrame(cellOrder[idx]);
                    selection.setPosition(colX + border, rowY + border);
                    selection.paint(graphics);
                }
                colX += cell + gap;
            }
            rowY += cell + gap;
        }
        graphics.setColor(9192109);
        // Separator bars are drawn in the first and second gaps, starting right after the first
        // and second cells.
        int barY = top + cell;
        graphics.drawImage(GameResources.selectionBarHorizontal, left, barY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(GameResources.selectionBarHorizontal, left, barY + (gap + cell), Graphics.TOP | Graphics.LEFT);
        int barX = left + cell;
        graphics.drawImage(GameResources.selectionBarVertical, barX, top, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(GameResources.selectionBarVertical, barX + (gap + cell), top, Graphics.TOP | Graphics.LEFT);
        if (mode == STATE_SELECT_SECTOR) {
            drawBorder(graphics, left + cursorX * (cell + gap), top + cursorY * (cell + gap), cell);
        }
        // Highlights blink on the level-complete and game-over screens, hidden for 5 of every 10
        // frames; victory shows none.
        if (mode == STATE_LEVEL_COMPLETE || mode == STATE_GAME_OVER) {
            // blink the highlighted cells
            if (MainCanvas.frameCount % 10L < 5L) {
                return;
            }
            switch (winLine) {
                // With -1, every lost cell is outlined, since no single line decided the game.
                case -1:
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 3; col++) {
                            if (cells[row * 3 + col] == 0) {
                                drawBorder(graphics, left + col * (cell + gap), top + row * (cell + gap), cell);
                            }
                        }
                    }
                    return;
                case 0:
                    drawBorder(graphics, left, top, cell);
                    drawBorder(graphics, left + 1 * (cell + gap), top, cell);
                    drawBorder(graphics, left + 2 * (cell + gap), top, cell);
                    return;
                case 1:
                    drawBorder(graphics, left, top, cell);
                    drawBorder(graphics, left + 1 * (cell + gap), top + 1 * (cell + gap), cell);
                    drawBorder(graphics, left + 2 * (cell + gap), top + 2 * (cell + gap), cell);
                    return;
                case 2:
                    drawBorder(graphics, left + 2 * (cell + gap), top, cell);
                    drawBorder(graphics, left + 2 * (cell + gap), top + 1 * (cell + gap), cell);
                    drawBorder(graphics, left + 2 * (cell + gap), top + 2 * (cell + gap), cell);
                    return;
                case 3:
                    drawBorder(graphics, left + 2 * (cell + gap), top, cell);
                    drawBorder(graphics, left + 1 * (cell + gap), top + 1 * (cell + gap), cell);
                    drawBorder(graphics, left, top + 2 * (cell + gap), cell);
                    return;
                case 4:
                    drawBorder(graphics, left, top + 2 * (cell + gap), cell);
                    drawBorder(graphics, left + (cell + gap), top + 2 * (cell + gap), cell);
                    drawBorder(graphics, left + 2 * (cell + gap), top + 2 * (cell + gap), cell);
                    return;
                case 5:
                    drawBorder(graphics, left, top, cell);
                    drawBorder(graphics, left, top + 1 * (cell + gap), cell);
                    drawBorder(graphics, left, top + 2 * (cell + gap), cell);
                    return;
                case 6:
                    drawBorder(graphics, left + 1 * (cell + gap), top, cell);
                    drawBorder(graphics, left + 1 * (cell + gap), top + 1 * (cell + gap), cell);
                    drawBorder(graphics, left + 1 * (cell + gap), top + 2 * (cell + gap), cell);
                    return;
                case 7:
                    drawBorder(graphics, left, top + 1 * (cell + gap), cell);
                    drawBorder(graphics, left + 1 * (cell + gap), top + 1 * (cell + gap), cell);
                    drawBorder(graphics, left + 2 * (cell + gap), top + 1 * (cell + gap), cell);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Localised label for pause item 0 to 2.
     */
    private static String getMenuLabel(int index) {
        switch (index) {
            case 0:
                return MainMidlet.localizer.getString("RESUME");
            case 1:
                return MainMidlet.localizer.getString("OPTIONS");
            case 2:
                return MainMidlet.localizer.getString("MAINMENU");
            default:
                return "NAN";
        }
    }

    /**
     * Draws the current mode. Unless dirty is set, the first clip covers only the board, so the
     * HUD area drawn on earlier frames is left untouched.
     */
    public final void paint(Graphics graphics) {
        int clipWidth = boardWidth;
        int clipHeight = boardHeight;
        if (dirty) {
            clipWidth = Layout.width;
            clipHeight = Layout.height;
        }
        switch (mode) {
            // The loading state shows a plain fill while resources load.
            case STATE_LOADING_SELECTION_RES:
                graphics.setColor(16776960);
                graphics.fillRect(0, 0, Layout.width, Layout.height);
                return;
            case STATE_MIXER_ANIMATION:
            case STATE_SELECT_SECTOR:
                graphics.setClip(0, 0, clipWidth, clipHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Layout.width, Layout.height);
                drawBoard(graphics);
                drawHud(graphics);
                if (mode == STATE_SELECT_SECTOR) {
                    graphics.setClip(0, 0, Layout.width, Layout.height);
                    drawLeftSoftKey(graphics);
                    drawRightSoftKey(graphics);
                    return;
                }
                break;
            case STATE_PLAYING: {
                graphics.setClip(0, 0, clipWidth, clipHeight);
                if (classicMode) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Layout.width, Layout.height);
                } else {
                    graphics.drawImage(GameResources.sectorBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // Game objects are clipped to the board so that nothing spills into the HUD.
                graphics.setClip(0, 0, boardWidth, boardHeight);
                Particles.drawParticles(graphics);
                Sprite sprite = null;
                for (int i = enemyType.length - 1; i >= 0; i--) {
                    if (enemyType[i] != EMPTY) {
                        switch (enemyType[i]) {
                            case ENEMY_UFO: {
                                sprite = GameResources.ufo;
                                // The sprite frame is enemyFrame/enemyAnim, so each frame shows
                                // for enemyAnim updates.
                                sprite.setFrame(enemyFrame[i] / enemyAnim[i]);
                                // A random explosion frame is drawn just below each UFO's centre.
                                Sprite flame = GameResources.explosion;
                                flame.setFrame(Common.nextRandomIndex(4));
                                flame.setPosition(enemyX[i] / 10 - flame.getWidth() / 2,
                                        enemyY[i] / 10 + sprite.getHeight() / 2);
                                flame.paint(graphics);
                                break;
                            }
                            case ENEMY_ARROW:
                                sprite = GameResources.arrowEnemy;
                                // Sprite.TRANS_NONE while the arrow flies left,
                                // Sprite.TRANS_MIRROR (value 2) while it flies right.
                                if (enemySpeedX[i] < 0) {
                                    sprite.setTransform(0);
                                    break;
                                }
                                sprite.setTransform(2);
                                break;
                            case ENEMY_BUTTERFLY:
                                sprite = GameResources.butterfly;
                                sprite.setFrame(enemyFrame[i] / enemyAnim[i]);
                                break;
                            case ENEMY_BEE:
                                sprite = GameResources.bee;
                                sprite.setFrame(enemyFrame[i] / enemyAnim[i]);
                                break;
                            case ENEMY_BAT:
                                sprite = GameResources.bat;
                                sprite.setFrame(enemyFrame[i] / enemyAnim[i]);
                                break;
                            case ENEMY_CHESS:
                                sprite = GameResources.chess;
                                // Chess and smile frames are the size step set when they split,
                                // not an animation counter.
                                sprite.setFrame(enemyFrame[i]);
                                break;
                            case ENEMY_SMILE:
                                sprite = GameResources.smile;
                                sprite.setFrame(enemyFrame[i]);
                                break;
                            case ENEMY_SPIDER:
                                sprite = GameResources.spider;
                                sprite.setFrame(enemyFrame[i] / enemyAnim[i]);
                                break;
                            case ENEMY_MASK: {
                                sprite = GameResources.mask;
                                int frame = 0;
                                // The mask frame follows its state: 0 when the state is -1 or 0, 1
                                // when vulnerable, 2 when fleeing.
                                if (enemyState[i] != -1) {
                                    frame = enemyState[i];
                                }
                                sprite.setFrame(frame);
                                break;
                            }
                            case ENEMY_ENEMY_SHOT:
                                sprite = GameResources.enemyShot;
                                break;
                            case ENEMY_WHIRLY:
                                sprite = GameResources.whirly;
                                sprite.setFrame(enemyFrame[i] / enemyAnim[i]);
                                break;
                            case ENEMY_SHARD:
                                sprite = GameResources.shard;
                                sprite.setFrame(enemyFrame[i] / enemyAnim[i]);
                                break;
                            default:
                                break;
                        }
                        // Every enemy is drawn centred on its position after converting tenths to
                        // pixels.
                        sprite.setPosition(enemyX[i] / 10 - sprite.getWidth() / 2,
                                enemyY[i] / 10 - sprite.getHeight() / 2);
                        sprite.paint(graphics);
                    }
                }
                for (int i = shotAlive.length - 1; i >= 0; i--) {
                    if (shotAlive[i] != EMPTY) {
                        Sprite shotSprite;
                        // An exploding shot shows the hit animation, each frame for three updates;
                        // a flying shot shows the frame of its heading.
                        if (shotAlive[i] == 1) {
                            shotSprite = GameResources.shotExplosion;
                            shotSprite.setFrame(shotFrame[i] / shotAnim[i]);
                        } else {
                            shotSprite = GameResources.shot;
                            shotSprite.setFrame(shotType[i]);
                        }
                        shotSprite.setPosition(shotX[i] / 10 - shotSprite.getWidth() / 2,
                                shotY[i] / 10 - shotSprite.getHeight() / 2);
                        shotSprite.paint(graphics);
                    }
                }
                if (playerAlive) {
                    Sprite ship = GameResources.ship;
                    ship.setFrame(playerDir);
                    ship.setPosition(playerX - playerHalfW, playerY - playerHalfH);
                    ship.paint(graphics);
                    // The flame sits on the side of the ship opposite its heading; diagonals use
                    // half offsets.
                    if (classicMode) {
                        // engine flame behind the ship
                        Sprite flame = GameResources.explosion;
                        int flameX = playerX;
                        int flameY = playerY;
                        int width = flame.getWidth();
                        int height = flame.getHeight();
                        int halfW = width / 2;
                        int halfH = height / 2;
                        switch (playerDir) {
                            case DIR_DOWN:
                                flameX -= halfW;
                                flameY -= playerHalfH + halfH;
                                break;
                            case DIR_UP:
                                flameX -= halfW;
                                flameY += playerHalfH - height;
                                break;
                            case DIR_RIGHT:
                                flameX -= playerHalfW + width;
                                flameY -= halfH;
                                break;
                            case DIR_LEFT:
                                flameX += playerHalfW;
                                flameY -= halfH;
                                break;
                            case DIR_UP_LEFT:
                                flameX += (playerHalfW - width) / 2;
                                flameY += (playerHalfH - height) / 2;
                                break;
                            case DIR_UP_RIGHT:
                                flameX -= (playerHalfW + width) / 2;
                                flameY += (playerHalfH - height) / 2;
                                break;
                            case DIR_DOWN_LEFT:
                                flameX += (playerHalfW - width) / 2;
                                flameY -= (playerHalfH + height) / 2;
                                break;
                            case DIR_DOWN_RIGHT:
                                flameX -= (playerHalfW + width) / 2;
                                flameY -= (playerHalfH + height) / 2;
                                break;
                            default:
                                break;
                        }
                        flame.setFrame(playerFlash);
                        flame.setPosition(flameX, flameY);
                        flame.paint(graphics);
                    }
                }
                graphics.setClip(0, 0, Layout.width, Layout.height);
                drawHud(graphics);
                graphics.drawImage(GameResources.pauseButton, Layout.width - 2, Layout.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            }
            case STATE_LEVEL_COMPLETE: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Layout.width, Layout.height);
                drawBoard(graphics);
                graphics.setColor(16777215);
                if (MainCanvas.landscape) {
                    Common.saveClip(graphics);
                    // In landscape the text is centred in the space to the right of the grid.
                    int textLeft = (boardWidth - boardSize) / 2 + boardSize;
                    graphics.setClip(textLeft, 0, Layout.width - textLeft, Layout.height);
                    int textY = (Layout.height - Fonts.currentHeight) / 2;
                    Fonts.drawCentered(MainMidlet.localizer.getString("NEXT_LEVEL"), textY, graphics);
                    GameResources.pathBuffer.setLength(0);
                    GameResources.pathBuffer.append(MainMidlet.localizer.getString("BONUS"));
                    GameResources.pathBuffer.append(" +");
                    // Shows the same level*1000 that update adds when the wait ends, before the
                    // level is raised.
                    GameResources.pathBuffer.append(level * 1000);
                    Fonts.drawCentered(GameResources.pathBuffer.toString(), textY + Fonts.currentHeight, graphics);
                    Common.restoreClip(graphics);
                    return;
                }
                Fonts.drawCentered(MainMidlet.localizer.getString("NEXT_LEVEL"), Layout.height - 2 * Fonts.currentHeight, graphics);
                GameResources.pathBuffer.setLength(0);
                GameResources.pathBuffer.append(MainMidlet.localizer.getString("BONUS"));
                GameResources.pathBuffer.append(" +");
                GameResources.pathBuffer.append(level * 1000);
                Fonts.drawCentered(GameResources.pathBuffer.toString(), Layout.height - Fonts.currentHeight, graphics);
                return;
            }
            case STATE_GAME_OVER:
            case STATE_VICTORY:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Layout.width, Layout.height);
                drawBoard(graphics);
                graphics.setColor(16777215);
                if (mode == STATE_VICTORY) {
                    Fonts.drawCentered(MainMidlet.localizer.getString("CONGRATULATION"), Layout.height - 3 * Fonts.currentHeight, graphics);
                    Fonts.drawCentered(MainMidlet.localizer.getString("GAME_COMPLETED"), Layout.height - 2 * Fonts.currentHeight, graphics);
                } else {
                    Fonts.drawCentered(MainMidlet.localizer.getString("GAME_OVER"), Layout.height - 2 * Fonts.currentHeight, graphics);
                }
                return;
            case STATE_PAUSE_MENU:
                // Pause keeps the sector background and top particles visible behind the menu.
                graphics.setClip(0, 0, clipWidth, clipHeight);
                if (classicMode) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Layout.width, Layout.height);
                } else {
                    graphics.drawImage(GameResources.sectorBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0, 0, boardWidth, boardHeight);
                Particles.drawTopParticles(graphics);
                drawHud(graphics);
                drawMenu(graphics, null, false);
                graphics.setClip(0, 0, Layout.width, Layout.height);
                drawLeftSoftKey(graphics);
                graphics.drawImage(GameResources.cancelButton, Layout.width - 2, Layout.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            case STATE_OPTIONS: {
                graphics.setClip(0, 0, clipWidth, clipHeight);
                if (classicMode) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Layout.width, Layout.height);
                } else {
                    graphics.drawImage(GameResources.sectorBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0, 0, boardWidth, boardHeight);
                Particles.drawTopParticles(graphics);
                drawHud(graphics);
                Fonts.setSize(Font.SIZE_MEDIUM);
                // Options draws the menu bar with the chosen pause label as its title, and the
                // rows are clipped to the area below it.
                int menuBottom = drawMenu(graphics, getMenuLabel(pauseCursor), true);
                graphics.setClip(0, menuBottom, Layout.width, Layout.height);
                // Each row is the icon height plus 8 pixels of padding above and below.
                int rowHeight = GameResources.soundOption.getHeight() + 16;
                int textOffset = (rowHeight + Fonts.currentHeight) / 2;
                // Panel width is the wider of the two labels plus the icon width plus 32, measured
                // only once.
                if (optionMaxWidth == 0) {
                    optionMaxWidth = Fonts.stringWidth(MainMidlet.localizer.getString("SOUNDS"));
                    int vibrationWidth = Fonts.stringWidth(MainMidlet.localizer.getString("VIBRATIONS"));
                    if (vibrationWidth > optionMaxWidth) {
                        optionMaxWidth = vibrationWidth;
                    }
                    optionMaxWidth += GameResources.soundOption.getWidth() + 32;
                }
                int width = optionMaxWidth;
                int top = (Layout.height - optionRows * rowHeight) / 2;
                int left = (Layout.width - width) / 2;
                graphics.setColor(16777215);
                Sprite soundIcon = GameResources.soundOption;
                soundIcon.setFrame(0);
                soundIcon.setPosition(left + 8, top + 8);
                if (optionCursor == 0) {
                    // The selected sound icon pulses: frameCount%11 runs 0..10, and |v-5|/2 gives
                    // frames 2,2,1,1,0,0,0,1,1,2,2.
                    soundIcon.setFrame(Math.abs((int) (MainCanvas.frameCount % 11L) - 5) / 2);
                    drawRoundedFrame(graphics, left, top, width, rowHeight);
                }
                soundIcon.paint(graphics);
                if (!Settings.soundOn) {
                    graphics.drawImage(GameResources.offOption, left + 8, top + 8, Graphics.TOP | Graphics.LEFT);
                }
                int soundTextY = top + textOffset;
                Common.saveClip(graphics);
                graphics.setClip(left + rowHeight, menuBottom, width - rowHeight, Layout.height - menuBottom);
                Fonts.drawCentered(MainMidlet.localizer.getString("SOUNDS"), soundTextY, graphics);
                Common.restoreClip(graphics);
                // The vibration row is placed one text line below the sound row's text position,
                // not one rowHeight below the sound row.
                int vibrationTop = soundTextY + Fonts.currentHeight;
                int shake = 0;
                if (optionCursor == 1) {
                    drawRoundedFrame(graphics, left, vibrationTop, width, rowHeight);
                    // The selected vibration icon shakes by 0 or 2 pixels on alternate frames.
                    shake = (int) (MainCanvas.frameCount % 2L) << 1;
                }
                graphics.drawImage(GameResources.vibrationOption, left + 8 + shake, vibrationTop + 8, Graphics.TOP | Graphics.LEFT);
                if (!Settings.vibrationOn) {
                    graphics.drawImage(GameResources.offOption, left + 8, vibrationTop + 8, Graphics.TOP | Graphics.LEFT);
                }
                int vibrationTextY = vibrationTop + textOffset;
                Common.saveClip(graphics);
                graphics.setClip(left + rowHeight, menuBottom, width - rowHeight, Layout.height - menuBottom);
                Fonts.drawCentered(MainMidlet.localizer.getString("VIBRATIONS"), vibrationTextY, graphics);
                Common.restoreClip(graphics);
                drawLeftSoftKey(graphics);
                drawRightSoftKey(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Confirm button drawn bottom-left, 2 pixels from the corner.
     */
    private static void drawLeftSoftKey(Graphics graphics) {
        graphics.drawImage(GameResources.confirmButton, 2, Layout.height - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Back button drawn bottom-right, 2 pixels from the corner.
     */
    private static void drawRightSoftKey(Graphics graphics) {
        graphics.drawImage(GameResources.backButton, Layout.width - 2, Layout.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws the top menu bar and returns the y just below it. The bar slides in with
     * transProgress, its fill follows selectIdx, and it shows either a centred title or the
     * scrolling pause items.
     */
    private int drawMenu(Graphics graphics, String title, boolean titleMode) {
        int progress = transProgress;
        if (progress > 100) {
            progress = 100;
        }
        int height = Fonts.currentHeight + 3;
        // y starts one bar height above the screen at progress 0 and moves down as progress rises
        // to 100.
        int y = -height + Common.scaleValue(progress, 100, height);
        Fonts.setSize(Font.SIZE_SMALL);
        GameResources.drawMenuBar(graphics, y, true);
        y += GameResources.menuBars.getHeight();
        graphics.setColor(selectColors[Math.abs(selectIdx) / 2]);
        graphics.fillRect(0, y, Layout.width, height);
        graphics.setColor(16777215);
        graphics.drawRect(-2, y, Layout.width + 2, height - 1);
        y++;
        int i;
        if (titleMode) {
            graphics.setColor(2263244);
            Fonts.drawCentered(title, y + Fonts.currentHeight, graphics);
        } else {
            // items scroll horizontally so the selected one slides into the center
            int xx = 0;
            // Items are laid out left to right from xx. Subtracting the widths before the cursor
            // and adding the centring offset puts the selected item in the middle. With widths 50,
            // 60 and 70, a gap of 16 and a 240 screen, cursor 1 gives xx = -66 + 90 = 24, so item
            // 1 spans 90 to 150.
            for (i = 0; i < pauseCursor; i++) xx -= menuItemWidth[i] + menuSpace;
            xx += (Layout.width - menuItemWidth[pauseCursor]) / 2;
            // After a move to the right, the strip is shifted right by the previous item's width
            // less Common.scaleValue of it by selectX, so the offset depends on how far the slide
            // has gone. Wrapping from the last item to the first uses the whole menuWidth.
            if (selectDir == 2) {
                if (pauseCursor == 0) {
                    xx += menuWidth - Common.scaleValue(selectX, 100, menuWidth);
                } else {
                    int prevW = menuItemWidth[pauseCursor - 1];
                    xx += prevW - Common.scaleValue(selectX, 100, prevW);
                }
            }
            // Same as above after a move to the left, using the next item's width, or menuWidth
            // when wrapping to the last item.
            if (selectDir == 3) {
                if (pauseCursor == 2) {
                    xx -= menuWidth - Common.scaleValue(selectX, 100, menuWidth);
                } else {
                    int nextW = menuItemWidth[pauseCursor + 1];
                    xx -= nextW - Common.scaleValue(selectX, 100, nextW);
                }
            }
            graphics.setColor(10083839);
            // Only the selected item gets the highlight colour, and the normal colour is restored
            // right after it.
            for (i = 0; i <= 2; i++) {
                if (i == pauseCursor) graphics.setColor(2263244);
                Fonts.drawString(getMenuLabel(i), xx, y + Fonts.currentHeight, graphics);
                if (i == pauseCursor) graphics.setColor(10083839);
                xx += menuItemWidth[i] + menuSpace;
            }
        }
        y += 2 + Fonts.currentHeight;
        GameResources.drawMenuBar(graphics, y, false);
        return y + GameResources.menuBars.getHeight();
    }

    /**
     * Thickens a rounded outline by drawing it three times, shifted one pixel left and then one
     * pixel up.
     */
    private static void drawRoundedFrame(Graphics g, int x, int y,
                                         int width, int height) {
        g.drawRoundRect(x, y, width, height, 15, 15);
        g.drawRoundRect(x - 1, y, width, height, 15, 15);
        g.drawRoundRect(x - 1, y - 1, width, height, 15, 15);
    }

    /**
     * Returns the highest-indexed free enemy slot, or EMPTY when all 20 are in use.
     */
    private int findFreeEnemySlot() {
        for (int i = enemyType.length - 1; i >= 0; i--) {
            if (enemyType[i] == EMPTY) return i;
        }
        return EMPTY;
    }

    /**
     * Counts occupied slots of one kind; used to find how many whirlies are missing from the
     * quota.
     */
    private int countEnemiesOfType(int type) {
        int count = 0;
        for (int i = enemyType.length - 1; i >= 0; i--) {
            if (enemyType[i] == type) count++;
        }
        return count;
    }

    /**
     * Takes the half size from the sprite's frame size; the margins are the same half sizes in
     * tenths, used for hit tests and placement.
     */
    private void setEnemySize(int i, Sprite sprite) {
        enemyHalfW[i] = sprite.getWidth() / 2;
        enemyHalfH[i] = sprite.getHeight() / 2;
        enemyMarginX[i] = enemyHalfW[i] * 10;
        enemyMarginY[i] = enemyHalfH[i] * 10;
    }

    /**
     * Steps the animation counter and wraps it at enemyFrames*enemyAnim; with 3 frames and anim 2
     * it cycles 0 to 5. Kinds with one frame or none are left alone.
     */
    private void advanceFrame(int i) {
        if (enemyFrames[i] > 1) {
            enemyFrame[i]++;
            if (enemyFrame[i] == enemyFrames[i] * enemyAnim[i]) {
                enemyFrame[i] = 0;
            }
        }
    }

    /**
     * Moves every occupied enemy slot by its speed and applies its kind's behaviour. Cases that
     * end in continue skip the shared code below: edge wrapping, entry detection, whirly
     * respawning and the frame step. These are smiles, spiders, masks and enemy shots that left
     * the board; spiders step their own frame.
     */
    private void moveEnemies() {
        for (int j = enemyType.length - 1; j >= 0; j--) {
            if (enemyType[j] == EMPTY) continue;
            enemyX[j] += enemySpeedX[j];
            enemyY[j] += enemySpeedY[j];
            int x = enemyX[j] / 10;
            int y = enemyY[j] / 10;
            switch (enemyType[j]) {
            case ENEMY_UFO: {
                // A UFO fires when its timer runs out: a new enemy shot appears at the UFO's
                // centre and falls at ENEMY_SHOT_SPEED.
                if (enemyFireTimer[j] > 0) {
                    enemyFireTimer[j] -= 30;
                    break;
                }
                enemyFireTimer[j] = 2000 + Common.nextRandomIndex(3) * 1000;
                int i = findFreeEnemySlot();
                setEnemySize(i, GameResources.enemyShot);
                enemyType[i] = ENEMY_ENEMY_SHOT;
                enemyAlive[i] = 1;
                enemyState[i] = -1;
                enemyX[i] = enemyX[j];
                enemyY[i] = enemyY[j];
                enemySpeedX[i] = 0;
                enemySpeedY[i] = ENEMY_SHOT_SPEED;
                enemyAnim[i] = 0;
                enemyFrames[i] = 1;
                enemyFrame[i] = 0;
                break;
            }
            case ENEMY_BEE:
                // Bees bounce between the top and bottom edges, then go on to the shared
                // wrap-around code for their x movement.
                if (y < enemyHalfH[j]) {
                    y = enemyHalfH[j];
                    enemyY[j] = y * 10;
                    enemySpeedY[j] = -enemySpeedY[j];
                    break;
                }
                if (y > boardHeight - enemyHalfH[j]) {
                    y = boardHeight - enemyHalfH[j];
                    enemyY[j] = y * 10;
                    enemySpeedY[j] = -enemySpeedY[j];
                }
                break;
            case ENEMY_SMILE:
                // Outside the board, a smile is pushed back to the edge it crossed and its speed
                // on that axis is reversed.
                if (!isInside(x, y, enemyHalfW[j], enemyHalfH[j])) {
                    if (x < enemyHalfW[j]) {
                        x = enemyHalfW[j];
                        enemyX[j] = x * 10;
                        enemySpeedX[j] = -enemySpeedX[j];
                    }
                    if (x > boardWidth - enemyHalfW[j]) {
                        enemyX[j] = (boardWidth - enemyHalfW[j]) * 10;
                        enemySpeedX[j] = -enemySpeedX[j];
                    }
                    if (y < enemyHalfH[j]) {
                        y = enemyHalfH[j];
                        enemyY[j] = y * 10;
                        enemySpeedY[j] = -enemySpeedY[j];
                    }
                    if (y > boardHeight - enemyHalfH[j]) {
                        enemyY[j] = (boardHeight - enemyHalfH[j]) * 10;
                        enemySpeedY[j] = -enemySpeedY[j];
                    }
                    continue;
                }
                // a wounded smile chases the player
                if (enemyAlive[j] == 1) {
                    // A wounded smile steers toward the ship at a third of SMILE_SPEED per axis
                    // and stops on an axis once within its half size. With SMILE_SPEED 30 that is
                    // 10 tenths, 1 pixel per update.
                    int s = SMILE_SPEED / 3;
                    int dx = x - playerX;
                    if (dx > enemyHalfW[j]) {
                        enemySpeedX[j] = -s;
                    } else if (dx < -enemyHalfW[j]) {
                        enemySpeedX[j] = s;
                    } else {
                        enemySpeedX[j] = 0;
                    }
                    int dy = y - playerY;
                    if (dy > enemyHalfH[j]) {
                        enemySpeedY[j] = -s;
                        continue;
                    }
                    if (dy < -enemyHalfH[j]) {
                        enemySpeedY[j] = s;
                        continue;
                    }
                    enemySpeedY[j] = 0;
                }
                continue;
            case ENEMY_SPIDER:
                // A spider that leaves the board is moved back and given random headings until its
                // next step lands inside.
                if (!isInside(x, y, enemyHalfW[j], enemyHalfH[j])) {
                    if (x < enemyHalfW[j]) {
                        x = enemyHalfW[j];
                        enemyX[j] = x * 10;
                    }
                    if (x > boardWidth + enemyHalfW[j]) {
                        x = boardWidth + enemyHalfW[j];
                        enemyX[j] = x * 10;
                    }
                    if (y < enemyHalfH[j]) {
                        y = enemyHalfH[j];
                        enemyY[j] = y * 10;
                    }
                    if (y > boardHeight - enemyHalfH[j]) {
                        y = boardHeight - enemyHalfH[j];
                        enemyY[j] = y * 10;
                    }
                    do {
                        setEnemyVelocity(j, Common.nextRandomIndex(8), SPIDER_SPEED);
                    } while (!isInside(x + enemySpeedX[j], y + enemySpeedY[j], enemyHalfW[j], enemyHalfH[j]));
                }
                advanceFrame(j);
                continue;
            case ENEMY_MASK:
                // State 2: a fleeing mask moves up, and its slot is freed once it leaves the
                // board.
                if (enemyState[j] == 2) {
                    if (!isInside(x, y, enemyHalfW[j], enemyHalfH[j])) {
                        enemyType[j] = EMPTY;
                    }
                    continue;
                }
                // State 1: while a mask is vulnerable, the shared cooldown runs. When it ends, a
                // new shard rises from below and every mask that is not fleeing returns to state
                // 0.
                if (enemyState[j] == 1) {
                    if (spawnCooldown > 0) {
                        spawnCooldown -= 30;
                    } else {
                        int i = findFreeEnemySlot();
                        setEnemySize(i, GameResources.shard);
                        enemyType[i] = ENEMY_SHARD;
                        enemyAlive[i] = 1;
                        enemySpeedX[i] = 0;
                        enemySpeedY[i] = -SHARD_SPEED;
                        enemyX[i] = enemyMarginX[i] + Common.nextRandomIndex(boardWidth - 2 * enemyHalfW[i]) * 10;
                        enemyY[i] = 10 * (boardHeight + enemyHalfH[i] + Common.nextRandomIndex(5) * enemyHalfH[i]);
                        enemyState[i] = -1;
                        enemyAnim[i] = 2;
                        enemyFrames[i] = 2;
                        enemyFrame[i] = Common.nextRandomIndex(enemyFrames[i]) * enemyAnim[i];
                        for (int k = enemyType.length - 1; k >= 0; k--) {
                            if (enemyType[k] == ENEMY_MASK && enemyState[k] != 2) {
                                enemyState[k] = 0;
                            }
                        }
                    }
                }
                // A mask pushed out at a side is clamped there and turned to slide along that edge
                // in a random one of the two directions. This also snaps a newly dropped mask to
                // the top edge on its first update. The timer sets the slide time to 2000 or 3000.
                if (!isInside(x, y, enemyHalfW[j], enemyHalfH[j])) {
                    if (x < enemyHalfW[j]) {
                        x = enemyHalfW[j];
                        enemyX[j] = x * 10;
                        setEnemyVelocity(j, Common.nextRandomIndex(100) % 2 == 0 ? DIR_UP : DIR_DOWN, MASK_SPEED);
                    }
                    if (x > boardWidth - enemyHalfW[j]) {
                        enemyX[j] = (boardWidth - enemyHalfW[j]) * 10;
                        setEnemyVelocity(j, Common.nextRandomIndex(100) % 2 == 0 ? DIR_UP : DIR_DOWN, MASK_SPEED);
                    }
                    if (y < enemyHalfH[j]) {
                        y = enemyHalfH[j];
                        enemyY[j] = y * 10;
                        setEnemyVelocity(j, Common.nextRandomIndex(100) % 2 == 0 ? DIR_LEFT : DIR_RIGHT, MASK_SPEED);
                    }
                    if (y > boardHeight - enemyHalfH[j]) {
                        enemyY[j] = (boardHeight - enemyHalfH[j]) * 10;
                        setEnemyVelocity(j, Common.nextRandomIndex(100) % 2 == 0 ? DIR_LEFT : DIR_RIGHT, MASK_SPEED);
                    }
                    enemyTimer[j] = (Common.nextRandomIndex(2) + 2) * 1000;
                    continue;
                }
                // after sliding along an edge for a while, leave it towards the board
                if (enemyTimer[j] > 0) {
                    enemyTimer[j] -= 30;
                    if (enemyTimer[j] <= 0) {
                        if (x == enemyHalfW[j])
                            setEnemyVelocity(j, DIR_RIGHT, MASK_SPEED);
                        if (x == boardWidth - enemyHalfW[j])
                            setEnemyVelocity(j, DIR_LEFT, MASK_SPEED);
                        if (y == enemyHalfH[j])
                            setEnemyVelocity(j, DIR_DOWN, MASK_SPEED);
                        if (y == boardHeight - enemyHalfH[j])
                            setEnemyVelocity(j, DIR_UP, MASK_SPEED);
                        enemyTimer[j] = 0;
                    }
                }
                continue;
            case ENEMY_ENEMY_SHOT:
                // Enemy shots are freed once their sprite is no longer fully inside the board;
                // they never wrap.
                if (!isInside(x, y, enemyHalfW[j], enemyHalfH[j])) {
                    enemyType[j] = EMPTY;
                    continue;
                }
                break;
            default:
                break;
            }
            // enemies that have entered the board wrap around its edges
            if (enemyState[j] != -1) {
                if (enemySpeedX[j] < 0) {
                    // A sprite wraps once it is fully past an edge and reappears fully past the
                    // opposite one. With halfW 8, moving left, it jumps from x -8 to boardWidth+8.
                    if (x <= -enemyHalfW[j]) {
                        enemyX[j] = (boardWidth + enemyHalfW[j]) * 10;
                    }
                } else if (enemySpeedX[j] > 0 && x >= boardWidth + enemyHalfW[j]) {
                    enemyX[j] = -enemyHalfW[j] * 10;
                }
                if (enemySpeedY[j] < 0) {
                    if (y <= -enemyHalfH[j]) {
                        enemyY[j] = (boardHeight + enemyHalfH[j]) * 10;
                    }
                } else if (enemySpeedY[j] > 0 && y >= boardHeight + enemyHalfH[j]) {
                    enemyY[j] = -enemyHalfH[j] * 10;
                }
            } else if (isInside(x, y, enemyHalfW[j], enemyHalfH[j])) {
                enemyState[j] = 0;
            }
            int spawnNeeded;
            // Every non-bat enemy runs this check, so spawnTimer drops by 30 for each of them per
            // update. When it reaches 0, all whirlies missing from the getLineLength quota are
            // spawned and the timer restarts at 2000.
            if (enemyType[j] != ENEMY_BAT
                    && (spawnNeeded = getLineLength(cellOrder[cellN], level) - countEnemiesOfType(ENEMY_WHIRLY)) > 0) {
                if (spawnTimer > 0) {
                    spawnTimer -= 30;
                } else {
                    spawnTimer = 2000;
                    for (int i = 0; i < spawnNeeded; i++) {
                        spawnEnemy();
                    }
                }
            }
            advanceFrame(j);
        }
    }

    /**
     * Adds one background sparkle per call and adds none while more than 10 kind-11 particles
     * exist. Sparkles drift with a fixed speed for the sector kind, or outward from the screen
     * centre in smile and mask sectors: at x 200 with halfWidth 120 the x speed is 8.
     */
    private void spawnSparkle() {
        if (Particles.countSpecial(11) > 10) return;
        int x = Common.nextRandomIndex(boardWidth);
        int y = Common.nextRandomIndex(boardHeight);
        int sx = 0;
        int sy = 0;
        switch (cellOrder[cellN]) {
        case SECTOR_UFO:
            sx = -UFO_SPEED;
            break;
        case SECTOR_ARROW:
            sx = -ARROW_SPEED;
            break;
        case SECTOR_BUTTERFLY:
            sy = BUTTERFLY_SPEED;
            break;
        case SECTOR_BEE:
            sx = -BEE_SPEED;
            break;
        case SECTOR_BAT:
            sy = BAT_SPEED;
            break;
        case SECTOR_SMILE:
        case SECTOR_MASK:
            sx = (x - Layout.halfWidth) / 10;
            sy = (y - Layout.halfHeight) / 10;
            break;
        default:
            break;
        }
        Particles.spawn(x, y, sx, sy, 0, 0, 1, 11, PARTICLE_LIFE + Common.nextRandomIndex(SPARKLE_LIFE_JITTER));
    }

    /**
     * Bursts 10 debris particles from a point with a random sign on each axis. Multiplication
     * binds before the shift, so the magnitude is the sign times (2 plus a random amount), then
     * times 4, then scaled with the screen width. The type argument becomes the particle kind.
     */
    private void createExplosion(int x, int y, int type) {
        Logger.enter("> createExplosion()");
        Logger.print("iPosX = " + x);
        Logger.print("iPosY = " + y);
        for (int i = 0; i < 10; i++) {
            int rx = Common.nextRandom(100) % 2 == 0 ? 1 : 0;
            int ry = Common.nextRandom(100) % 2 == 0 ? 1 : 0;
            int sx = (rx != 0 ? -1 : 1) * (2 + Common.nextRandom(3)) << 2;
            sx = Common.scaleValue(Layout.width, 240, sx);
            int sy = (ry != 0 ? -1 : 1) * (2 + Common.nextRandom(3)) << 2;
            sy = Common.scaleValue(Layout.width, 240, sy);
            int idx = Particles.spawn(x, y, sx, sy, 0, 0, 2, type, EXPLOSION_LIFE + Common.nextRandom(EXPLOSION_LIFE));
            // Only a non-negative index from spawn is used; classic mode swaps the debris for
            // random frames of the explosion sprite.
            if (classicMode && idx >= 0) {
                Particles.sprites[idx] = GameResources.explosion;
                Particles.frames[idx] = Common.nextRandomIndex(GameResources.explosion.getRawFrameCount());
            }
        }
        Sounds.instance.playSound(2, 2, 2, classicMode);
        ImageFont.vibrate(300);
        Logger.exit("< createExplosion()");
    }

    /**
     * Sets the speeds for a heading and records the heading in enemyLogic. Diagonals use half the
     * speed on each axis, so a speed of 20 gives 10 and 10. An unknown heading leaves the speeds
     * unchanged.
     */
    private void setEnemyVelocity(int i, int dir, int speed) {
        int diag = speed / 2;
        enemyLogic[i] = dir;
        switch (dir) {
        case DIR_DOWN:
            enemySpeedX[i] = 0;
            enemySpeedY[i] = speed;
            return;
        case DIR_UP:
            enemySpeedX[i] = 0;
            enemySpeedY[i] = -speed;
            return;
        case DIR_RIGHT:
            enemySpeedX[i] = speed;
            enemySpeedY[i] = 0;
            return;
        case DIR_LEFT:
            enemySpeedX[i] = -speed;
            enemySpeedY[i] = 0;
            return;
        case DIR_UP_LEFT:
            enemySpeedX[i] = -diag;
            enemySpeedY[i] = -diag;
            return;
        case DIR_UP_RIGHT:
            enemySpeedX[i] = diag;
            enemySpeedY[i] = -diag;
            return;
        case DIR_DOWN_LEFT:
            enemySpeedX[i] = -diag;
            enemySpeedY[i] = diag;
            return;
        case DIR_DOWN_RIGHT:
            enemySpeedX[i] = diag;
            enemySpeedY[i] = diag;
            break;
        default:
            break;
        }
    }

    /**
     * A flying shot is first tested against every enemy and moves only when nothing was hit; an
     * exploding shot only advances its animation. A moving shot is freed once it is fully past the
     * edge it travels toward.
     */
    private void updateShots() {
        for (int j = shotAlive.length - 1; j >= 0; j--) {
            if (shotAlive[j] == EMPTY) continue;
            if (shotAlive[j] != 1) {
                int sx = shotX[j];
                int sy = shotY[j];
                int type = shotType[j];
                boolean hit = false;
                search:
                for (int i = enemyType.length - 1; i >= 0; i--) {
                    // The shot is treated as a point tested against the enemy's box of margins,
                    // all in tenths.
                    if (enemyType[i] == EMPTY
                            || enemyX[i] - enemyMarginX[i] > sx
                            || enemyX[i] + enemyMarginX[i] < sx
                            || enemyY[i] - enemyMarginY[i] > sy
                            || enemyY[i] + enemyMarginY[i] < sy) {
                        continue;
                    }
                    int k;
                    // Each kind decides the outcome: break search makes the shot explode without
                    // damage, while leaving the switch reaches the hit-point decrement below.
                    switch (enemyType[i]) {
                    case ENEMY_UFO:
                        // UFOs take damage only from shots fired straight up or diagonally upward.
                        if (type != DIR_UP && type != DIR_UP_LEFT && type != DIR_UP_RIGHT) {
                            Sounds.instance.playSound(0, 0, 0, classicMode);
                            hit = true;
                            break search;
                        }
                        break;
                    case ENEMY_ARROW:
                        // A shot meeting an arrow head-on reverses the arrow and damages it; any
                        // other shot is absorbed.
                        if (enemySpeedX[i] < 0 && type == DIR_RIGHT || enemySpeedX[i] > 0 && type == DIR_LEFT) {
                            enemySpeedX[i] = -enemySpeedX[i];
                            break;
                        }
                        Sounds.instance.playSound(0, 0, 0, classicMode);
                        hit = true;
                        break search;
                    case ENEMY_BUTTERFLY: {
                        // The first hit on a roaming butterfly stuns it: half speed leftward with
                        // a small vertical drift.
                        if (enemyState[i] == 0) {
                            setEnemyVelocity(i, DIR_LEFT, BUTTERFLY_SPEED / 2);
                            enemySpeedY[i] = Common.nextRandom(3);
                            enemyState[i] = 1;
                            Sounds.instance.playSound(0, 0, 0, classicMode);
                            hit = true;
                            break search;
                        }
                        // a stunned butterfly can only be destroyed once all of them are stunned
                        boolean allStunned = true;
                        for (k = enemyType.length - 1; k >= 0; k--) {
                            if (enemyType[k] == ENEMY_BUTTERFLY && enemyState[k] != 1) {
                                allStunned = false;
                                break;
                            }
                        }
                        // Hitting a stunned butterfly while others still roam sets it roaming
                        // again, rising at full speed.
                        if (!allStunned) {
                            enemySpeedX[i] = Common.nextRandom(4);
                            enemySpeedY[i] = -BUTTERFLY_SPEED;
                            enemyState[i] = 0;
                            Sounds.instance.playSound(0, 0, 0, classicMode);
                            hit = true;
                            break search;
                        }
                        break;
                    }
                    case ENEMY_BEE:
                        // Bees are hurt only by horizontal shots.
                        if (type != DIR_LEFT && type != DIR_RIGHT) {
                            Sounds.instance.playSound(0, 0, 0, classicMode);
                            hit = true;
                            break search;
                        }
                        break;
                    case ENEMY_BAT:
                        // While whirlies are below their quota, a shot at a bat spawns one whirly
                        // and does no damage.
                        if (getLineLength(cellOrder[cellN], level) - countEnemiesOfType(ENEMY_WHIRLY) > 0) {
                            spawnEnemy();
                            Sounds.instance.playSound(0, 0, 0, classicMode);
                            hit = true;
                            break search;
                        }
                        break;
                    case ENEMY_CHESS:
                        // splits into two smaller pieces
                        if (enemyFrame[i] < 3) {
                            // Both pieces share one diagonal heading, the second with its x speed
                            // mirrored, and start one size step further on. A piece at step 3 does
                            // not split, so clearing a whole starting piece takes 15 hits.
                            int dir = 4 + Common.nextRandomIndex(4);
                            for (int n = 0; n < 2; n++) {
                                int idx = findFreeEnemySlot();
                                enemyType[idx] = ENEMY_CHESS;
                                setEnemySize(idx, GameResources.chess);
                                enemyX[idx] = enemyX[i];
                                enemyY[idx] = enemyY[i];
                                enemyAlive[idx] = 1;
                                setEnemyVelocity(idx, dir, CHESS_SPEED);
                                enemySpeedX[idx] *= n == 0 ? 1 : -1;
                                enemyAnim[idx] = 0;
                                enemyFrames[idx] = 0;
                                enemyFrame[idx] = enemyFrame[i] + 1;
                            }
                        }
                        break;
                    case ENEMY_SMILE:
                        // A smile with 2 hit points splits on its first hit while its step is
                        // below both limit (1 on level 1, otherwise 2) and its generation count;
                        // the two children also get 2 hit points. The decrement below then leaves
                        // the parent wounded at 1. On level 2, steps 0 and 1 split and step 2 does
                        // not.
                        if (enemyAlive[i] != 1) {
                            int limit = 1;
                            if (level > 1) {
                                limit++;
                            }
                            if (enemyFrame[i] < limit) {
                                int dir = 4 + Common.nextRandomIndex(4);
                                if (enemyFrame[i] < enemyFrames[i]) {
                                    for (int n = 0; n < 2; n++) {
                                        int idx = findFreeEnemySlot();
                                        enemyType[idx] = ENEMY_SMILE;
                                        setEnemySize(idx, GameResources.smile);
                                        enemyX[idx] = enemyX[i];
                                        enemyY[idx] = enemyY[i];
                                        enemyAlive[idx] = 2;
                                        setEnemyVelocity(idx, dir, SMILE_SPEED);
                                        enemySpeedX[idx] *= n == 0 ? 1 : -1;
                                        enemyAnim[idx] = 0;
                                        enemyFrames[idx] = enemyFrames[i];
                                        enemyFrame[idx] = enemyFrame[i] + 1;
                                    }
                                }
                            }
                        }
                        break;
                    case ENEMY_SPIDER:
                        // only a shot coming head-on hurts a spider
                        switch (enemyLogic[i]) {
                        case DIR_DOWN:
                            if (type != DIR_UP) {
                                Sounds.instance.playSound(0, 0, 0, classicMode);
                                hit = true;
                                break search;
                            }
                            break;
                        case DIR_UP:
                            if (type != DIR_DOWN) {
                                Sounds.instance.playSound(0, 0, 0, classicMode);
                                hit = true;
                                break search;
                            }
                            break;
                        case DIR_RIGHT:
                            if (type != DIR_LEFT) {
                                Sounds.instance.playSound(0, 0, 0, classicMode);
                                hit = true;
                                break search;
                            }
                            break;
                        case DIR_LEFT:
                            if (type != DIR_RIGHT) {
                                Sounds.instance.playSound(0, 0, 0, classicMode);
                                hit = true;
                                break search;
                            }
                            break;
                        case DIR_UP_LEFT:
                            if (type != DIR_DOWN_RIGHT) {
                                Sounds.instance.playSound(0, 0, 0, classicMode);
                                hit = true;
                                break search;
                            }
                            break;
                        case DIR_UP_RIGHT:
                            if (type != DIR_DOWN_LEFT) {
                                Sounds.instance.playSound(0, 0, 0, classicMode);
                                hit = true;
                                break search;
                            }
                            break;
                        case DIR_DOWN_LEFT:
                            if (type != DIR_UP_RIGHT) {
                                Sounds.instance.playSound(0, 0, 0, classicMode);
                                hit = true;
                                break search;
                            }
                            break;
                        case DIR_DOWN_RIGHT:
                            if (type != DIR_UP_LEFT) {
                                Sounds.instance.playSound(0, 0, 0, classicMode);
                                hit = true;
                                break search;
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    case ENEMY_MASK:
                        // A guarded mask absorbs the shot. A vulnerable one takes no damage
                        // either, but switches to fleeing upward in state 2 and is removed when it
                        // leaves the board.
                        if (enemyState[i] != 1) {
                            Sounds.instance.playSound(0, 0, 0, classicMode);
                            hit = true;
                            break search;
                        }
                        enemyState[i] = 2;
                        enemySpeedX[i] = 0;
                        enemySpeedY[i] = -MASK_SPEED;
                        hit = true;
                        break search;
                    case ENEMY_SHARD:
                        // Shooting a shard makes every mask that is not fleeing vulnerable and
                        // starts the 6000 cooldown; the shard itself then takes the decrement.
                        spawnCooldown = 6000;
                        for (k = enemyType.length - 1; k >= 0; k--) {
                            if (enemyType[k] == ENEMY_MASK && enemyState[k] != 2) {
                                enemyState[k] = 1;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    // At 0 hit points the enemy scores 25 for a whirly or 50 otherwise, bursts
                    // debris at the shot's position and frees its slot.
                    enemyAlive[i]--;
                    if (enemyAlive[i] == 0) {
                        score += enemyType[i] == ENEMY_WHIRLY ? 25 : 50;
                        dirty = true;
                        createExplosion(sx / 10, sy / 10, enemyType[i]);
                        enemyType[i] = EMPTY;
                    }
                    hit = true;
                    break;
                }
                if (hit) {
                    // Any hit turns the shot into a 2-frame explosion at 3 updates per frame, so 6
                    // updates pass before the slot is freed.
                    shotAlive[j] = 1;
                    shotFrames[j] = 2;
                    shotFrame[j] = 0;
                    shotAnim[j] = 3;
                    continue;
                }
                shotX[j] += shotSpeedX[j];
                shotY[j] += shotSpeedY[j];
                int x = shotX[j] / 10;
                // A shot is freed once fully past the edge it moves toward; a shot with no x speed
                // is checked on y only.
                if (shotSpeedX[j] < 0) {
                    if (x <= -shotHalfW[j]) {
                        shotAlive[j] = EMPTY;
                        continue;
                    }
                } else if (shotSpeedX[j] > 0 && x >= boardWidth + shotHalfW[j]) {
                    shotAlive[j] = EMPTY;
                    continue;
                }
                int y = shotY[j] / 10;
                if (shotSpeedY[j] < 0) {
                    if (y <= -shotHalfH[j]) {
                        shotAlive[j] = EMPTY;
                    }
                    continue;
                }
                if (shotSpeedY[j] > 0 && y >= boardHeight + shotHalfH[j]) {
                    shotAlive[j] = EMPTY;
                }
                continue;
            }
            // Exploding shot: step the animation and free the slot when the counter reaches
            // frames*anim.
            shotFrame[j]++;
            if (shotFrame[j] == shotFrames[j] * shotAnim[j]) {
                shotAlive[j] = EMPTY;
            }
        }
    }

    /**
     * Pointer input has no effect on this screen; every control comes through advance.
     */
    public final void pointerDown(int x, int y) {
    }
}
