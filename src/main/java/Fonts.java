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
        largeFont = Font.getFont(0, 0, 16);
        mediumFont = Font.getFont(0, 0, 0);
        smallFont = Font.getFont(0, 0, 8);
        setSize(8);
    }

    static final void prepare() {
    }

    static final void setSize(int size) {
        useGlyphFont = false;
        switch (size) {
            case 0:
                currentFont = mediumFont;
                break;
            case 8:
                currentFont = smallFont;
                break;
            case 16:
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
            glyphFont.drawText(graphics, x, y - currentHeight, text);
        } else {
            graphics.setFont(currentFont);
            graphics.drawString(text, x, y, 36);
        }
    }

    static final void drawCentered(String text, int y, Graphics graphics) {
        drawString(text, graphics.getClipX() + (graphics.getClipWidth() - stringWidth(text)) / 2, y, graphics);
    }

    static final void drawLeft(String text, int y, Graphics graphics) {
        drawString(text, graphics.getClipX() + 3, y, graphics);
    }

    static final void drawRight(String text, int y, Graphics graphics) {
        drawString(text, graphics.getClipX() + (graphics.getClipWidth() - stringWidth(text) - 3), y, graphics);
    }
}
