/*
 * Wraps three system fonts and an optional ImageFont behind static helpers that measure text and
 * draw it left-aligned, centred or right-aligned within the clip of a Graphics. init must run
 * first: it fetches the small, medium and large plain system fonts and selects the small one.
 * setSize then picks the current font and caches its height. Draw calls treat y as the bottom edge
 * of the text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Fonts {
    private static Font currentFont = null;
    private static Font largeFont = null;
    static Font mediumFont = null;
    static Font smallFont = null;
    private static ImageFont glyphFont = null;
    static int currentHeight;
    private static boolean useGlyphFont = false;

    static final void init() {
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setSize(Font.SIZE_SMALL);
    }

    static final void prepare() {
    }

    /**
     * Clears glyph-font mode; a size other than the three constants keeps the previous font, so
     * before init the height lookup has no font to read.
     */
    static final void setSize(int size) {
        useGlyphFont = false;
        switch (size) {
            case Font.SIZE_MEDIUM:
                currentFont = mediumFont;
                break;
            case Font.SIZE_SMALL:
                currentFont = smallFont;
                break;
            case Font.SIZE_LARGE:
                currentFont = largeFont;
        }

        currentHeight = currentFont.getHeight();
    }

    static final int stringWidth(String text) {
        if (useGlyphFont) {
            return glyphFont.measure(text);
        } else {
            return currentFont.stringWidth(text);
        }
    }

    static final void drawString(String text, int x, int y, Graphics graphics) {
        if (useGlyphFont) {
            // The glyph font draws from its top edge, so subtracting the system font height puts
            // the text bottom near y, matching the BOTTOM anchor below.
            glyphFont.drawText(graphics, x, y - currentHeight, text);
        } else {
            graphics.setFont(currentFont);
            graphics.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    static final void drawCentered(String text, int y, Graphics graphics) {
        // Centres within the clip: a 176-wide clip at x 0 and 40-pixel text give x = 0 + (176 -
        // 40) / 2 = 68.
        drawString(text, graphics.getClipX() + (graphics.getClipWidth() - stringWidth(text)) / 2, y, graphics);
    }

    static final void drawLeft(String text, int y, Graphics graphics) {
        drawString(text, graphics.getClipX() + 3, y, graphics);
    }

    static final void drawRight(String text, int y, Graphics graphics) {
        // Keeps a 3-pixel right margin: the same clip and text give x = 133.
        drawString(text, graphics.getClipX() + (graphics.getClipWidth() - stringWidth(text) - 3), y, graphics);
    }
}
