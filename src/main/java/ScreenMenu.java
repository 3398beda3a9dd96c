/*
 * Runs the game's menu screen as a set of modes: loading, the main menu strip, top scores,
 * settings, instructions, about, game-version choice and name entry. update advances animations
 * and fades, paint draws the current mode, and advance reacts to the key flags in KeyHandler. Mode
 * changes go through goToMode, which lowers transitionProgress to zero, swaps mode, then raises it
 * back to 100 over later update calls. The 20-entry score table lives in scores and scoreNames, is
 * loaded from and saved to the "triad_score" record store, and gets new entries through postScore
 * plus the name-entry mode. Starting a game puts a new GameScreen in MainCanvas.screen and
 * releases this menu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScreenMenu implements Screen {
  /**
   * Values held by mode and targetMode. MODE_SUB_MENU is only a pass-through state: once a fade
   * reaches it, the next update starts the game.
   */
  public static final int MODE_LOADING_RES = 0;
  public static final int MODE_MAIN_MENU = 1;
  public static final int MODE_SUB_MENU = 2;
  public static final int MODE_TOP_SCORES = 3;
  public static final int MODE_SETTINGS = 4;
  public static final int MODE_INSTRUCTIONS = 5;
  public static final int MODE_ABOUT = 6;
  public static final int MODE_GOTO_GAME = 7;
  public static final int MODE_SCORE_ENTRY = 8;
  /**
   * Indices into itemWidths and the left-to-right order of the header strip. CONTINUE is included
   * only while hasSave is true, so the first reachable item is either CONTINUE or NEW_GAME.
   */
  private static final int MENU_ITEM_CONTINUE = 0;
  private static final int MENU_ITEM_NEW_GAME = 1;
  private static final int MENU_ITEM_SCORES = 2;
  private static final int MENU_ITEM_SETTINGS = 3;
  private static final int MENU_ITEM_INSTRUCTIONS = 4;
  private static final int MENU_ITEM_ABOUT = 5;
  private static final int MENU_ITEM_QUIT = 6;
  private Canvas canvas;
  private TextWrapper textLayout;
  /**
   * Wrapped or justified text for the score, instructions and about pages; lineScroll is the index
   * of the first line drawn and is reset whenever the list is cleared.
   */
  private Vector lines;
  private int margin = 10;
  private int lineScroll = 0;
  private int optionIndex;
  private int optionCount;
  private int toggleIndex;
  private int subMenuCount;
  /**
   * Characters offered in name entry, paired index by index with charBounce and charRise.
   */
  private String nameChars;
  private int nameCharIndex;
  /**
   * Per-character bounce amplitude: positive while rising, negative while falling, zero when
   * still. charRise is the current pixel lift subtracted from the character's y.
   */
  private int[] charBounce;
  private int[] charRise;
  private int bounceLimit;
  private String[] scoreNames;
  private int[] scores;
  private String playerName;
  private String scoreText;
  /**
   * Table index the pending score was inserted at by postScore; the entered name is written there
   * when "End" is chosen.
   */
  private int newScoreSlot;
  private int menuItemCount;
  private int[] itemWidths;
  private int selectedItem;
  /**
   * Sum of every item width plus one itemGap per item, used as the wrap-around slide distance in
   * paintTopPanel.
   */
  private int menuWidth;
  private int itemGap;
  /**
   * Banner fill shades, indexed by Math.abs(scrollPos) / 2 so the banner pulses through them and
   * back.
   */
  private int[] bannerColors = {
    (255 << 16) | (255 << 8) | 255,
    (221 << 16) | (221 << 8) | 221,
    (195 << 16) | (195 << 8) | 195,
    (176 << 16) | (176 << 8) | 176
  };
  /**
   * Ranges from -(length - 1) * 2 to (length - 1) * 2, i.e. -6..6 for four colours, stepping by
   * one each update and wrapping to the low end.
   */
  private int scrollPos;
  /**
   * Progress of the header strip slide after a left or right key, 0 to 100 in steps of 20;
   * moveDirection is 2 after right and 3 after left.
   */
  private int fadeProgress;
  private int moveDirection;
  private int versionWidth;
  private int soundWidth;
  /**
   * Whether a "triad_save" record store existed when the menu was built; it decides whether
   * CONTINUE is shown.
   */
  private boolean hasSave;
  private int mode;
  /**
   * 2 while fading out toward targetMode, 1 while fading in, 0 when idle; transitionProgress runs
   * 0..100 and drives paintTopPanel.
   */
  private int transitionState;
  private int targetMode;
  private int transitionProgress;

  /**
   * Measures every menu label once in the small font so paintTopPanel can lay out the strip
   * without re-measuring each frame.
   */
  ScreenMenu(Canvas canvas) {
    Logger.enter("> ScreenMenu.ScreenMenu()");
    menuItemCount = 7;
    optionCount = 2;
    this.canvas = canvas;
    mode = MODE_LOADING_RES;
    targetMode = mode;
    transitionProgress = 0;
    transitionState = 0;
    itemGap = Layout.width / 15;
    itemWidths = new int[menuItemCount];
    menuWidth = 0;
    versionWidth = 0;
    soundWidth = 0;
    Fonts.setSize(Font.SIZE_SMALL);
    for (int idx = 0; idx <= MENU_ITEM_QUIT; idx++) {
      itemWidths[idx] = Fonts.stringWidth(getMenuLabel(idx));
      menuWidth += itemWidths[idx] + itemGap;
    }
    textLayout = new TextWrapper();
    textLayout.setFont(Fonts.smallFont);
    initScoreTable();
    // Default selection falls on CONTINUE when a save exists, otherwise on NEW_GAME.
    hasSave = Common.recordStoreExists("triad_save");
    selectedItem = hasSave ? MENU_ITEM_CONTINUE : MENU_ITEM_NEW_GAME;
    // Bounce height of name-entry characters, scaled from the screen width against a 240-pixel
    // reference.
    bounceLimit = Common.scaleValue(Layout.width, 240, 10);
    Logger.exit("< ScreenMenu.ScreenMenu()");
  }

  /**
   * Must run after the width-dependent fields are set, since resetCharBounce uses bounceLimit for
   * the selected character.
   */
  private void initScoreTable() {
    Logger.enter("> ScreenMenu.initScoreTable()");
    // '~' is the last selectable entry and stands for "End"
    nameChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890!.~";
    final int count = nameChars.length();
    nameCharIndex = 0;
    charBounce = new int[count];
    charRise = new int[count];
    resetCharBounce();
    scoreNames = new String[20];
    scores = new int[20];
    // Loads defaults first, then overwrites them from storage when the record store exists.
    loadScores();
    playerName = "";
    Logger.exit("< ScreenMenu.initScoreTable()");
  }

  /**
   * Stops every character and restarts the bounce of the currently selected one at full height.
   */
  private void resetCharBounce() {
    Logger.enter("> ScreenMenu.resetScoreCharsBounce()");
    for (int idx = nameChars.length() - 1; idx >= 0; idx--) {
      charBounce[idx] = 0;
      charRise[idx] = 0;
    }
    charBounce[nameCharIndex] = bounceLimit;
    Logger.exit("< ScreenMenu.resetScoreCharsBounce()");
  }

  /**
   * Drops the large arrays and text so they can be collected after the game screen takes over;
   * nothing in this object may be painted or updated afterwards.
   */
  private void release() {
    Logger.enter("> ScreenMenu.release()");
    itemWidths = null;
    bannerColors = null;
    scoreNames = null;
    scores = null;
    charBounce = null;
    charRise = null;
    textLayout = null;
    clearLines();
    System.gc();
    Logger.exit("< ScreenMenu.release()");
  }

  /**
   * Replaces the whole store with a single record holding all 20 name/score pairs. Writing runs
   * from the last index to the first, the same order loadScores reads them in.
   */
  private void saveScores() {
    Logger.enter("> ScreenMenu.saveScore()");
    // Deleting first means the store holds only one record, which loadScores relies on when it
    // reads the first id from its enumeration.
    Common.deleteRecordStore("triad_score");
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("triad_score", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = scoreNames.length - 1; i >= 0; i--) {
        dos.writeUTF(scoreNames[i]);
        dos.writeInt(scores[i]);
      }
      byte[] data = baos.toByteArray();
      store.addRecord(data, 0, data.length);
    } catch (Exception e) {
      Logger.print("Error message : " + e.getMessage());
      e.printStackTrace();
    } finally {
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
    Logger.exit("< ScreenMenu.saveScore()");
  }

  /**
   * Fills in defaults that descend from 2000 at index 0 to 100 at index 19 (index i gets (20 - i)
   * * 100). Stored entries then replace them if the store exists.
   */
  private void loadScores() {
    Logger.enter("> ScreenMenu.loadScore()");
    final int count = scoreNames.length;
    for (int i = count - 1; i >= 0; i--) {
      scoreNames[i] = "PLAYER";
      scores[i] = (count - i) * 100;
    }
    if (!Common.recordStoreExists("triad_score")) {
      return;
    }
    RecordStore store = null;
    try {
      store =
          RecordStore.openRecordStore("triad_score", false);
      // Only the first record in the enumeration is read, since saveScores leaves exactly one.
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      int recId = enumeration.nextRecordId();
      byte[] data = store.getRecord(recId);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      // If reading fails part way, the entries not yet read keep their default values.
      for (int i = count - 1; i >= 0; i--) {
        scoreNames[i] = dis.readUTF();
        scores[i] = dis.readInt();
      }
    } catch (Exception e) {
      Logger.print("Error message : " + e.getMessage());
      e.printStackTrace();
    } finally {
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
    Logger.exit("< ScreenMenu.loadScore()");
  }

  /**
   * Sets up a fade out: update lowers transitionProgress and switches mode when it reaches zero.
   * While still loading there is nothing on screen to fade, so the mode switches at once and only
   * the fade in runs.
   */
  private void goToMode(final int nextMode) {
    targetMode = nextMode;
    transitionState = 2;
    if (mode == MODE_LOADING_RES) {
      mode = targetMode;
      transitionState = 1;
    }
  }

  /**
   * Finds the first slot whose score is at or below value; on a tie the new score ranks above the
   * existing one. With the default table, 1550 passes 1600 at index 4 and lands at index 5 (1500).
   * Lower entries shift down one place and the last is dropped. If value beats nothing, the score
   * table is shown instead of name entry.
   */
  public final void postScore(final int value) {
    Logger.enter("> ScreenMenu.postScore()");
    final int count = scores.length;
    newScoreSlot = -1;
    for (int i = 0; i < count && newScoreSlot == -1; i++) {
      if (scores[i] <= value) {
        newScoreSlot = i;
      }
    }
    if (newScoreSlot != -1) {
      mode = MODE_SCORE_ENTRY;
      // The shift stops above newScoreSlot, so scoreNames there still holds the old name until
      // name entry commits the new one.
      for (int i = count - 1; i > newScoreSlot; i--) {
        scores[i] = scores[i - 1];
        scoreNames[i] = scoreNames[i - 1];
      }
      scores[newScoreSlot] = value;
      // The score is turned into text once here so paint does not rebuild it every frame.
      GameResources.pathBuffer.setLength(0);
      GameResources.pathBuffer.append(value);
      scoreText = GameResources.pathBuffer.toString();
    } else {
      buildScoreLines();
      mode = MODE_TOP_SCORES;
    }
    // mode was set directly, so only the fade-in half of the transition runs.
    transitionProgress = 0;
    transitionState = 1;
    Logger.exit("< ScreenMenu.postScore()");
  }

  public final void update(final long time_increment) {
    switch (mode) {
      case MODE_LOADING_RES:
        Logger.enter("> ScreenMenu.update() [MODE_LOADING_RES]");
        if (!Sounds.isMidiPlaying()) {
          Sounds.instance.playMidi("/m.mid", -1);
        }
        GameResources.loadMenuResources();
        GameResources.loadCommonResources();
        // Title text sits below two menu bars and one line of small text.
        GameResources.titleY = 2 * GameResources.menuBars.getHeight() + Fonts.currentHeight + 5;
        // MainCanvas.ready guards the height reduction so the virtual controls' height is taken
        // off Layout.height only once, even if loading runs again for a new menu.
        if (GameResources.virtualControls != null && !MainCanvas.ready) {
          MainCanvas.ready = true;
          Layout.height -= GameResources.virtualControls.getHeight();
          Layout.halfHeight = Layout.height / 2;
        }
        Logger.print("Layout.height = " + Layout.height);
        goToMode(MODE_MAIN_MENU);
        canvas.repaint();
        canvas.serviceRepaints();
        Logger.exit("< ScreenMenu.update() [MODE_LOADING_RES]");
        break;
      case MODE_MAIN_MENU:
      case MODE_TOP_SCORES:
      case MODE_SETTINGS:
      case MODE_INSTRUCTIONS:
      case MODE_ABOUT:
      case MODE_GOTO_GAME:
      case MODE_SCORE_ENTRY:
        // Steps the banner pulse; wrapping to the negative end makes Math.abs produce a
        // down-then-up index sequence.
        if (scrollPos < ((bannerColors.length - 1) << 1)) {
          scrollPos++;
        } else {
          scrollPos = -((bannerColors.length - 1) << 1);
        }
        // The strip slide completes in five updates.
        if (fadeProgress < 100) {
          fadeProgress += 20;
          if (fadeProgress > 100) {
            fadeProgress = 100;
          }
        }
        canvas.repaint();
        canvas.serviceRepaints();
        break;
    }
    if (mode == MODE_SCORE_ENTRY) {
      // a positive bounce value raises the character, a negative one lowers it back
      for (int i = charBounce.length - 1; i >= 0; i--) {
        if (charBounce[i] == 0) {
          continue;
        }
        final boolean rising = (charBounce[i] > 0);
        final int limit = Math.abs(charBounce[i]);
        if (rising) {
          if (charRise[i] < limit) {
            charRise[i]++;
          } else {
            charBounce[i] = -charBounce[i];
          }
        } else {
          if (charRise[i] > 0) {
            charRise[i]--;
          } else {
            if (i != nameCharIndex) {
              charBounce[i] += 2;
            }
            charBounce[i] = -charBounce[i];
          }
        }
      }
    }
    // Reached once the fade out toward MODE_SUB_MENU (CONTINUE) has finished. The second row of
    // the version choice, toggleIndex 1, is passed to GameScreen as true.
    if (mode == MODE_SUB_MENU) {
      MainCanvas.stage = new GameScreen(canvas, toggleIndex == 1);
      MainCanvas.stage.started = true;
      MainCanvas.screen = MainCanvas.stage;
      // Return at once: the menu's arrays are released, so the transition code below must not run.
      MainCanvas.menu.release();
      MainCanvas.menu = null;
      return;
    }
    if (mode == targetMode && transitionState == 0) {
      return;
    } else if (transitionState == 2) {
      transitionProgress -= 10;
      if (transitionProgress <= 0) {
        transitionProgress = 0;
        transitionState = 1;
        mode = targetMode;
      }
      canvas.repaint();
      canvas.serviceRepaints();
      return;
    } else if (transitionState == 1) {
      transitionProgress += 10;
      if (transitionProgress >= 100) {
        transitionProgress = 100;
        transitionState = 0;
      }
      canvas.repaint();
      canvas.serviceRepaints();
      return;
    }
  }

  /**
   * Also resets the scroll position, so any new page starts at its top.
   */
  private void clearLines() {
    if (lines != null) {
      lines.removeAllElements();
      lines = null;
      System.gc();
      lineScroll = 0;
    }
  }

  /**
   * Builds "rank.NAME score" lines with a blank line between entries, then justifies them to the
   * width inside both margins.
   */
  private void buildScoreLines() {
    textLayout.setFont(Fonts.mediumFont);
    clearLines();
    lines = new Vector();
    final int count = scoreNames.length;
    for (int idx = 0; idx < count; idx++) {
      GameResources.pathBuffer.setLength(0);
      GameResources.pathBuffer.append(idx + 1);
      GameResources.pathBuffer.append(".");
      GameResources.pathBuffer.append(scoreNames[idx]);
      GameResources.pathBuffer.append(" ");
      GameResources.pathBuffer.append(scores[idx]);
      lines.addElement(GameResources.pathBuffer.toString());
      if (idx < count - 1) {
        lines.addElement("");
      }
    }
    // Both scroll bounds, in paint and advance, stop two lines short of the end of the list.
    lines.addElement("1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1");
    lines.addElement("1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1");
    textLayout.spacing = 100;
    lines = textLayout.justifyLines(lines, Layout.width - 2 * margin);
  }

  /**
   * Loads the text resource at path through the localizer and wraps it to the width inside both
   * margins.
   */
  private void showTextPage(final String path) {
    textLayout.setFont(Fonts.smallFont);
    MainMidlet.localizer.loadTextResource(path);
    textLayout.reset();
    clearLines();
    lines = textLayout.wrapText(MainMidlet.localizer.text.toString(), Layout.width - 2 * margin);
  }

  private static String getMenuLabel(final int id) {
    switch (id) {
      case MENU_ITEM_CONTINUE:
        return MainMidlet.localizer.getString("CONTINUE");
      case MENU_ITEM_NEW_GAME:
        return MainMidlet.localizer.getString("QUICK_GAME");
      case MENU_ITEM_SCORES:
        return MainMidlet.localizer.getString("TOP_SCORE");
      case MENU_ITEM_SETTINGS:
        return MainMidlet.localizer.getString("OPTIONS");
      case MENU_ITEM_INSTRUCTIONS:
        return MainMidlet.localizer.getString("INSTRUCTIONS");
      case MENU_ITEM_ABOUT:
        return MainMidlet.localizer.getString("ABOUT");
      case MENU_ITEM_QUIT:
        return MainMidlet.localizer.getString("QUIT");
    }
    // Ids outside the seven menu items fall through to this placeholder.
    return "NAN";
  }

  public final void paint(final Graphics g) {
    GameResources.fillBackground(g);
    if (GameResources.virtualControls != null) {
      // Drawn at Layout.height, which loading has already reduced by the controls' height, so they
      // sit under the menu area.
      g.drawImage(GameResources.virtualControls, 0, Layout.height, Graphics.TOP | Graphics.LEFT);
    }
    switch (mode) {
      case MODE_LOADING_RES: {
        g.setColor(0x000000);
        int barHeight = Fonts.currentHeight + 2;
        g.fillRect(0, Layout.height - barHeight, Layout.width, barHeight);
        g.setColor(0xFFFFFF);
        Fonts.drawCentered(
            MainMidlet.localizer.getString("PLEASE_WAIT"), Layout.height - 1, g);
      }
      break;
      case MODE_MAIN_MENU: {
        // paintTopPanel returns the y just below its bars; clipping there keeps later drawing out
        // of the header.
        final int topY = paintTopPanel(g, null, false);
        g.setClip(0, topY, Layout.width, Layout.height);
        GameResources.drawTitle(g);
        paintLeftSoftKey(g);
      }
      break;
      case MODE_SUB_MENU:
        break;
      case MODE_TOP_SCORES:
      case MODE_ABOUT:
      case MODE_INSTRUCTIONS: {
        final int topY = paintTopPanel(g, getMenuLabel(selectedItem), true);
        g.setClip(0, topY, Layout.width, Layout.height);
        g.setColor(0xFFFFFF);
        textLayout.drawLines(
            lines,
            lineScroll,
            margin,
            GameResources.titleY,
            Layout.width - 2 * margin,
            Layout.height - (GameResources.titleY + GameResources.backButton.getHeight()),
            g);
        final boolean hasUp = lineScroll > 0;
        // Scrolling is possible while lines remain past the visible page, not counting the last
        // two lines of the list.
        final boolean hasDown = (lineScroll + textLayout.linesPerPage) < (lines.size() - 2);
        if (hasUp || hasDown) {
          final int arrowSize = GameResources.arrows.getWidth();
          final int ay = Layout.height - GameResources.arrows.getHeight() - 2;
          if (hasUp && hasDown) {
            // With both arrows shown, the centring allows for three arrow widths, but only two
            // frames are drawn side by side.
            int startX = (Layout.width - arrowSize * 3) / 2;
            GameResources.arrows.setFrame(0);
            GameResources.arrows.setPosition(startX, ay);
            GameResources.arrows.paint(g);
            GameResources.arrows.setFrame(1);
            GameResources.arrows.setPosition(startX + arrowSize, ay);
            GameResources.arrows.paint(g);
          } else {
            int startX = (Layout.width - arrowSize) / 2;
            GameResources.arrows.setFrame(hasUp ? 0 : 1);
            GameResources.arrows.setPosition(startX, ay);
            GameResources.arrows.paint(g);
          }
        }
        paintRightSoftKey(g);
      }
      break;
      case MODE_SETTINGS: {
        Fonts.setSize(Font.SIZE_MEDIUM);
        final int topY = paintTopPanel(g, getMenuLabel(selectedItem), true);
        g.setClip(0, topY, Layout.width, Layout.height);
        // The row height is the icon height plus 8 pixels of padding above and below.
        final int rowHeight = GameResources.soundOption.getHeight() + 16;
        final int textOffset = (rowHeight + Fonts.currentHeight) / 2;
        // The panel width is measured once, on first paint, and cached: the wider label plus the
        // icon width plus 32 pixels of padding.
        if (soundWidth == 0) {
          soundWidth = Fonts.stringWidth(MainMidlet.localizer.getString("SOUNDS"));
          final int vibWidth =
              Fonts.stringWidth(MainMidlet.localizer.getString("VIBRATIONS"));
          if (vibWidth > soundWidth) {
            soundWidth = vibWidth;
          }
          soundWidth += GameResources.soundOption.getWidth() + 32;
        }
        final int optionWidth = soundWidth;
        // Centres optionCount rows vertically and the panel horizontally.
        final int boxY = (Layout.height - optionCount * rowHeight) / 2;
        final int boxX = (Layout.width - optionWidth) / 2;
        g.setColor(0xFFFFFF);
        int wobble = 0;
        GameResources.soundOption.setFrame(0);
        GameResources.soundOption.setPosition(boxX + 8, boxY + 8);
        if (optionIndex == 0) {
          // Gives an icon frame of 0..2 that rises and falls with the frame counter: frameCount %
          // 11 spans 0..10, minus 5 and made absolute gives 5..0..5, halved gives 2..0..2. For
          // example frameCount 3 gives |3 - 5| / 2 = 1.
          wobble = Math.abs((int) (MainCanvas.frameCount % 11) - 5) / 2;
          GameResources.soundOption.setFrame(wobble);
          drawHighlightBox(g, boxX, boxY, optionWidth, rowHeight);
        }
        GameResources.soundOption.paint(g);
        if (!Settings.soundOn) {
          g.drawImage(GameResources.offOption, boxX + 8, boxY + 8, Graphics.LEFT | Graphics.TOP);
        }
        int textTop = boxY + textOffset;
        Common.saveClip(g);
        // Limits the label to the panel area right of the icon, while drawCentered still centres
        // it on the whole screen width.
        g.setClip(boxX + rowHeight, topY, optionWidth - rowHeight, Layout.height - topY);
        Fonts.drawCentered(MainMidlet.localizer.getString("SOUNDS"), textTop, g);
        Common.restoreClip(g);
        int row2Y = textTop + Fonts.currentHeight;
        wobble = 0;
        if (optionIndex == 1) {
          drawHighlightBox(g, boxX, row2Y, optionWidth, rowHeight);
          // The selected vibration icon jitters 0 or 2 pixels sideways on alternate frames.
          wobble = (int) (MainCanvas.frameCount % 2) << 1;
        }
        g.drawImage(
            GameResources.vibrationOption,
            boxX + 8 + wobble,
            row2Y + 8,
            Graphics.LEFT | Graphics.TOP);
        if (!Settings.vibrationOn) {
          g.drawImage(GameResources.offOption, boxX + 8, row2Y + 8, Graphics.LEFT | Graphics.TOP);
        }
        int row3Y = row2Y + textOffset;
        Common.saveClip(g);
        g.setClip(boxX + rowHeight, topY, optionWidth - rowHeight, Layout.height - topY);
        Fonts.drawCentered(MainMidlet.localizer.getString("VIBRATIONS"), row3Y, g);
        Common.restoreClip(g);
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
      }
      break;
      case MODE_GOTO_GAME: {
        Fonts.setSize(Font.SIZE_MEDIUM);
        final int topY = paintTopPanel(g, getMenuLabel(selectedItem), true);
        g.setClip(0, topY, Layout.width, Layout.height);
        final int rowHeight = GameResources.version.getHeight() + 16;
        final int textOffset = (rowHeight + Fonts.currentHeight) / 2;
        // Same cached-width layout as the settings panel, using the two version labels.
        if (versionWidth == 0) {
          versionWidth = Fonts.stringWidth(MainMidlet.localizer.getString("MODERN_VER"));
          final int classicWidth =
              Fonts.stringWidth(MainMidlet.localizer.getString("CLASSIC_VER"));
          if (classicWidth > versionWidth) {
            versionWidth = classicWidth;
          }
          versionWidth += GameResources.version.getWidth() + 32;
        }
        final int optionWidth = versionWidth;
        final int boxY = (Layout.height - optionCount * rowHeight) / 2;
        final int boxX = (Layout.width - optionWidth) / 2;
        g.setColor(0xFFFFFF);
        // Version icon frame 0 goes with the first row and frame 1 with the second; toggleIndex
        // picks which row is outlined.
        GameResources.version.setFrame(0);
        GameResources.version.setPosition(boxX + 8, boxY + 8);
        if (toggleIndex == 0) {
          drawHighlightBox(g, boxX, boxY, optionWidth, rowHeight);
        }
        GameResources.version.paint(g);
        int textTop = boxY + textOffset;
        Common.saveClip(g);
        g.setClip(boxX + rowHeight, topY, optionWidth - rowHeight, Layout.height - topY);
        Fonts.drawCentered(MainMidlet.localizer.getString("MODERN_VER"), textTop, g);
        Common.restoreClip(g);
        int row2Y = textTop + Fonts.currentHeight;
        GameResources.version.setFrame(1);
        GameResources.version.setPosition(boxX + 8, row2Y + 8);
        if (toggleIndex == 1) {
          drawHighlightBox(g, boxX, row2Y, optionWidth, rowHeight);
        }
        GameResources.version.paint(g);
        int row3Y = row2Y + textOffset;
        Common.saveClip(g);
        g.setClip(boxX + rowHeight, topY, optionWidth - rowHeight, Layout.height - topY);
        Fonts.drawCentered(MainMidlet.localizer.getString("CLASSIC_VER"), row3Y, g);
        Common.restoreClip(g);
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
      }
      break;
      case MODE_SCORE_ENTRY: {
        final int topY = paintTopPanel(g, "Enter Name", true);
        g.setClip(0, topY, Layout.width, Layout.height);
        final int contentY = topY;
        Common.saveClip(g);
        Fonts.setSize(Font.SIZE_LARGE);
        g.setClip(margin, contentY, Layout.width - 2 * margin, Layout.height);
        final int midY = Layout.height / 2;
        g.setColor(0xFFFFFF);
        Fonts.drawLeft("Game Score:", midY - Fonts.currentHeight, g);
        Fonts.drawRight(scoreText, midY - Fonts.currentHeight, g);
        Fonts.drawLeft("Name:", midY + Fonts.currentHeight, g);
        Fonts.drawRight(playerName, midY + Fonts.currentHeight, g);
        Common.restoreClip(g);
        // The character picker sits three text lines above the bottom of the screen.
        final int nameY = Layout.height - 3 * Fonts.currentHeight;
        final int charW = Fonts.stringWidth("M");
        int startX = (Layout.width - charW) / 2;
        // the selected character stays centered; the row scrolls under it
        int posX = startX - nameCharIndex * (charW << 1);
        final int count = nameChars.length();
        for (int i = 0; i < count; i++) {
          int y = nameY;
          char ch = nameChars.charAt(i);
          if (i == nameCharIndex) {
            g.setColor(0x74A9CE);
          }
          // The '~' entry is shown as the word "End".
          if (ch == '~') {
            g.drawString("End", posX, y - charRise[i], Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawChar(ch, posX, y - charRise[i], Graphics.TOP | Graphics.LEFT);
          }
          if (i == nameCharIndex) {
            g.setColor(0xFFFFFF);
          }
          posX += charW * 2;
        }
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
      }
      break;
    }
  }

  /** Draws the sliding header bars and returns the y coordinate below them. */
  private int paintTopPanel(final Graphics g, final String title, final boolean showTitle) {
    // The first 70 points of transitionProgress slide the top bar in from the bottom of the
    // screen; the last 30 open the banner under it. At 100 the full header is drawn with its title
    // or item strip.
    int ds = transitionProgress > 70 ? 70 : transitionProgress;
    int scaled = Common.scaleValue(ds, 70, Layout.height);
    int barY = Layout.height - scaled;
    Fonts.setSize(Font.SIZE_SMALL);
    int borderY;
    if (transitionProgress < 100) {
      GameResources.drawMenuBar(g, barY, true);
      int t = transitionProgress - 70;
      if (t < 0) {
        t = 0;
      }
      // Banner height grows with the part of transitionProgress above 70, scaled against 30 up to
      // one small-font line plus 3 pixels.
      int bh = Common.scaleValue(t, 30, Fonts.currentHeight + 3);
      g.setColor(0xAAAAAA);
      g.fillRect(0, barY, Layout.width, bh);
      g.setColor(0xFFFFFF);
      g.drawRect(-2, barY, Layout.width + 2, bh - 1);
      int secondBarY = barY + bh;
      GameResources.drawMenuBar(g, secondBarY, false);
      borderY = secondBarY;
    } else {
      GameResources.drawMenuBar(g, barY, true);
      int ah = (Fonts.currentHeight + 3);
      int avY = barY + GameResources.menuBars.getHeight();
      int bannerIdx = Math.abs(scrollPos) / 2;
      g.setColor(bannerColors[bannerIdx]);
      g.fillRect(0, avY, Layout.width, ah);
      g.setColor(0xFFFFFF);
      g.drawRect(-2, avY, Layout.width + 2, ah - 1);
      avY++;
      if (showTitle) {
        g.setColor(0x2288CC);
        Fonts.drawCentered(title, avY + Fonts.currentHeight, g);
      } else {
        int topY = avY;
        int iconOffset = 0;
        // Starts the strip so the selected item is centred: every item before it, back to the
        // first shown, pushes the start left by its width plus the gap.
        int first = hasSave ? MENU_ITEM_CONTINUE : MENU_ITEM_NEW_GAME;
        for (int k = first; k < selectedItem; k++) {
          iconOffset -= (itemWidths[k] + itemGap);
        }
        iconOffset += (Layout.width - itemWidths[selectedItem]) / 2;
        // After a right press the strip starts one item width to the right and slides left as
        // fadeProgress rises; after wrapping to the first item it starts a whole menuWidth away
        // instead.
        if (moveDirection == 2) {
          if (selectedItem == first) {
            int shift =
                menuWidth - Common.scaleValue(fadeProgress, 100, menuWidth);
            iconOffset += shift;
          } else {
            int slide =
                itemWidths[selectedItem - 1]
                    - Common.scaleValue(fadeProgress, 100, itemWidths[selectedItem - 1]);
            iconOffset += slide;
          }
        }
        // Mirror of the right-press slide. Landing on QUIT after a left press means the selection
        // wrapped, so the whole menuWidth is used.
        if (moveDirection == 3) {
          if (selectedItem == MENU_ITEM_QUIT) {
            int shift =
                menuWidth - Common.scaleValue(fadeProgress, 100, menuWidth);
            iconOffset -= shift;
          } else {
            int fade2 =
                itemWidths[selectedItem + 1]
                    - Common.scaleValue(fadeProgress, 100, itemWidths[selectedItem + 1]);
            iconOffset -= fade2;
          }
        }
        g.setColor(0x99DDFF);
        Fonts.setSize(Font.SIZE_SMALL);
        for (int idx = first; idx <= MENU_ITEM_QUIT; idx++) {
          if (idx == selectedItem) {
            g.setColor(0x2288CC);
          }
          Fonts.drawString(getMenuLabel(idx), iconOffset, topY + Fonts.currentHeight, g);
          if (idx == selectedItem) {
            g.setColor(0x99DDFF);
          }
          iconOffset += (itemWidths[idx] + itemGap);
        }
      }
      int finalY = avY + (2 + Fonts.currentHeight);
      GameResources.drawMenuBar(g, finalY, false);
      borderY = finalY;
    }
    // The caller clips to this y so page content does not overdraw the header.
    return borderY + GameResources.menuBars.getHeight();
  }

  private static void paintLeftSoftKey(final Graphics g) {
    g.drawImage(
        GameResources.confirmButton, 2, Layout.height - 2, Graphics.LEFT | Graphics.BOTTOM);
  }

  private static void paintRightSoftKey(final Graphics g) {
    g.drawImage(
        GameResources.backButton,
        Layout.width - 2,
        Layout.height - 2,
        Graphics.RIGHT | Graphics.BOTTOM);
  }

  /**
   * Three outlines offset by one pixel left and up give a thicker frame than one drawRoundRect.
   */
  private static void drawHighlightBox(
      final Graphics g, final int bx, final int by, final int bw, final int bh) {
    g.drawRoundRect(bx, by, bw, bh, 15, 15);
    g.drawRoundRect(bx - 1, by, bw, bh, 15, 15);
    g.drawRoundRect(bx - 1, by - 1, bw, bh, 15, 15);
  }

  /**
   * Runs the actions of the current mode from the KeyHandler flags; it does not clear them, so
   * flags still set on the next call act again.
   */
  public final void advance() {
    switch (mode) {
      case MODE_MAIN_MENU: {
        int first = hasSave ? MENU_ITEM_CONTINUE : MENU_ITEM_NEW_GAME;
        // Left and right only move the selection when neither fire nor the left soft key is
        // pressed; otherwise the selected item is activated.
        if (!KeyHandler.firePressed && !KeyHandler.leftSoftPressed) {
          if (KeyHandler.leftPressed) {
            if (selectedItem > first) {
              selectedItem--;
            } else {
              // Moving left past the first shown item wraps to QUIT, and moving right past QUIT
              // wraps back to the first shown item.
              selectedItem = menuItemCount - 1;
            }
            fadeProgress = 0;
            moveDirection = 3;
            canvas.repaint();
            canvas.serviceRepaints();
          }
          if (KeyHandler.rightPressed) {
            if (selectedItem < menuItemCount - 1) {
              selectedItem++;
            } else {
              selectedItem = first;
            }
            moveDirection = 2;
            fadeProgress = 0;
            canvas.repaint();
            canvas.serviceRepaints();
          }
          Logger.print("iMenuItemIdx = " + selectedItem);
          // This break leaves the switch, so activation below is skipped.
          break;
        }
        if (selectedItem == MENU_ITEM_CONTINUE) {
          // CONTINUE passes through MODE_SUB_MENU so the game starts only after the fade out.
          goToMode(MODE_SUB_MENU);
        } else if (selectedItem == MENU_ITEM_NEW_GAME) {
          // The version picker has two rows; toggleIndex keeps its last value between visits.
          subMenuCount = 2;
          goToMode(MODE_GOTO_GAME);
        } else if (selectedItem == MENU_ITEM_SCORES) {
          buildScoreLines();
          goToMode(MODE_TOP_SCORES);
        } else if (selectedItem == MENU_ITEM_SETTINGS) {
          goToMode(MODE_SETTINGS);
        } else if (selectedItem == MENU_ITEM_INSTRUCTIONS) {
          showTextPage("/ins.d");
          goToMode(MODE_INSTRUCTIONS);
        } else if (selectedItem == MENU_ITEM_ABOUT) {
          showTextPage("/crd.d");
          goToMode(MODE_ABOUT);
        } else if (selectedItem == MENU_ITEM_QUIT) {
          MainMidlet.quit();
        }
        break;
      }
      case MODE_GOTO_GAME: {
        if (KeyHandler.upPressed) {
          if (toggleIndex > 0) {
            toggleIndex--;
          } else {
            toggleIndex = subMenuCount - 1;
          }
          canvas.repaint();
          canvas.serviceRepaints();
        }
        if (KeyHandler.downPressed) {
          if (toggleIndex < subMenuCount - 1) {
            toggleIndex++;
          } else {
            toggleIndex = 0;
          }
          canvas.repaint();
          canvas.serviceRepaints();
        }
        if (KeyHandler.leftSoftPressed || KeyHandler.firePressed) {
          // Starts the game at once, with no fade, then returns so nothing touches the released
          // menu.
          MainCanvas.stage = new GameScreen(canvas, toggleIndex == 1);
          MainCanvas.screen = MainCanvas.stage;
          MainCanvas.menu.release();
          MainCanvas.menu = null;
          return;
        }
        if (KeyHandler.rightSoftPressed) {
          goToMode(MODE_MAIN_MENU);
        }
        break;
      }
      case MODE_TOP_SCORES:
      case MODE_ABOUT:
      case MODE_INSTRUCTIONS:
        // Scrolling stops at the top and at two lines short of the end of the list, matching the
        // arrow checks in paint.
        if (KeyHandler.upPressed && lineScroll > 0) {
          lineScroll--;
        }
        if (KeyHandler.downPressed
            && (lineScroll < lines.size() - 2 - textLayout.linesPerPage)) {
          lineScroll++;
        }
        if (KeyHandler.leftSoftPressed || KeyHandler.rightSoftPressed) {
          goToMode(MODE_MAIN_MENU);
          return;
        }
        break;
      case MODE_SETTINGS: {
        if (KeyHandler.upPressed) {
          if (optionIndex > 0) {
            optionIndex--;
          } else {
            optionIndex = optionCount - 1;
          }
        }
        if (KeyHandler.downPressed) {
          if (optionIndex < optionCount - 1) {
            optionIndex++;
          } else {
            optionIndex = 0;
          }
        }
        if (KeyHandler.leftPressed) {
          // The left key and the confirm keys each flip the option under the cursor, so either one
          // toggles it. Sound and music are flipped together, and music is stopped or restarted to
          // match.
          switch (optionIndex) {
            case 0:
              Settings.soundOn = !Settings.soundOn;
              Settings.musicOn = !Settings.musicOn;
              if (!Settings.musicOn) {
                Sounds.stopMidi();
              } else {
                Sounds.instance.playMidi("/m.mid", -1);
              }
              break;
            case 1:
              Settings.vibrationOn = !Settings.vibrationOn;
              ImageFont.vibrate(100);
              break;
          }
        }
        if (KeyHandler.leftSoftPressed || KeyHandler.rightPressed || KeyHandler.firePressed) {
          System.out.println("option toggled");
          switch (optionIndex) {
            case 0:
              Settings.soundOn = !Settings.soundOn;
              Settings.musicOn = !Settings.musicOn;
              if (!Settings.musicOn) {
                Sounds.stopMidi();
              } else {
                Sounds.instance.playMidi("/m.mid", -1);
              }
              break;
            case 1:
              Settings.vibrationOn = !Settings.vibrationOn;
              ImageFont.vibrate(100);
              break;
          }
        }
        if (KeyHandler.rightSoftPressed) {
          goToMode(MODE_MAIN_MENU);
          // Settings.resetAll runs between two goToMode calls that set the same target.
          Settings.resetAll();
          goToMode(MODE_MAIN_MENU);
        }
        break;
      }
      case MODE_SCORE_ENTRY:
        // Both directions wrap around the character list and restart the bounce of the newly
        // selected character.
        if (KeyHandler.leftPressed) {
          if (nameCharIndex > 0) {
            nameCharIndex--;
            charBounce[nameCharIndex] = bounceLimit;
          } else {
            nameCharIndex = nameChars.length() - 1;
            charBounce[nameCharIndex] = bounceLimit;
          }
        }
        if (KeyHandler.rightPressed) {
          if (nameCharIndex < nameChars.length() - 1) {
            nameCharIndex++;
            charBounce[nameCharIndex] = bounceLimit;
          } else {
            nameCharIndex = 0;
            charBounce[nameCharIndex] = bounceLimit;
          }
        }
        if (KeyHandler.firePressed || KeyHandler.leftSoftPressed) {
          // Choosing the last character ("End") commits the name to the slot from postScore, saves
          // the table and shows it. selectedItem is set so the page title shows the scores label.
          if (nameCharIndex == nameChars.length() - 1) {
            scoreNames[newScoreSlot] = playerName;
            saveScores();
            buildScoreLines();
            selectedItem = MENU_ITEM_SCORES;
            goToMode(MODE_TOP_SCORES);
          } else {
            // Names are capped at 10 characters; further picks are ignored.
            if (playerName.length() < 10) {
              playerName =
                  playerName.concat(nameChars.substring(nameCharIndex, nameCharIndex + 1));
            }
          }
        }
        // The right soft key deletes the last character and does nothing on an empty name.
        if (KeyHandler.rightSoftPressed && playerName.length() > 0) {
          playerName = playerName.substring(0, playerName.length() - 1);
        }
        break;
    }
  }

  /**
   * Touch input has no effect on the menu; it only writes a line to standard output.
   */
  public final void pointerDown(int px, int py) {
    System.out.println("tuk tuk");
  }
}
