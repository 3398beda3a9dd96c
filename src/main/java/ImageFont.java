/*
 * Draws and measures text from one strip image holding glyphs side by side, with parallel arrays
 * giving each character's glyph width and its x offset in the strip. Lookups go through
 * binarySearch over the character codes, so the characters array must be sorted ascending. A
 * backslash in the text hides itself and the character after it, both when measuring and when
 * drawing. The class also offers a vibrate helper gated by the vibration setting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont {
    private final Image image;
    private final short[] characters;
    private final byte[] widths;
    private final short[] offsets;

    public ImageFont(Image image, short[] characters, byte[] widths, short[] offsets) {
        this.image = image;
        this.characters = characters;
        this.widths = widths;
        this.offsets = offsets;
    }

    /**
     * Does nothing when vibration is off; any failure from the device call is swallowed.
     */
    public static void vibrate(int duration) {
        if (!Settings.vibrationOn) {
            return;
        }
        try {
            Display.getDisplay(MainMidlet.instance).vibrate(duration);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the match index, or the bitwise complement of the insertion point, which is
     * negative, when the key is absent.
     */
    public static int binarySearch(short[] values, short key) {
        int low = 0;
        int high = values.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            short value = values[mid];
            if (value < key) {
                low = mid + 1;
            } else if (value > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return ~low;
    }

    public int measure(String text) {
        return measureRange(text, 0, text.length());
    }

    public int measureRange(String text, int offset, int count) {
        int width = 0;
        while (count-- > 0) {
            short ch = (short) text.charAt(offset++);
            if (ch == '\\') {
                // a backslash skips the following character
                offset++;
                count--;
            } else {
                // Characters missing from the table add no width.
                int index = binarySearch(characters, ch);
                if (index >= 0) {
                    width += widths[index];
                }
            }
        }
        return width;
    }

    public int drawText(Graphics graphics, int x, int y, String text) {
        return drawTextRange(graphics, x, y, text, 0, text.length());
    }

    public int drawTextRange(Graphics graphics, int x, int y, String text, int offset, int count) {
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipWidth = graphics.getClipWidth();
        int penX = x;
        while (count-- > 0) {
            short ch = (short) text.charAt(offset++);
            if (ch == '\\') {
                // a backslash skips the following character
                offset++;
                count--;
            } else {
                int index = binarySearch(characters, ch);
                if (index >= 0) {
                    byte glyphWidth = widths[index];
                    if (ch != ' ') {
                        short glyphOffset = offsets[index];
                        // The clip is narrowed to this glyph's cell and the whole strip is drawn
                        // shifted left by the glyph's offset, so only its columns appear; spaces
                        // just advance the pen.
                        graphics.setClip(penX, y, glyphWidth, image.getHeight());
                        graphics.drawImage(image, penX - glyphOffset, y, Graphics.TOP | Graphics.LEFT);
                    }
                    penX += glyphWidth;
                }
            }
        }
        // Restores the clip saved on entry, since each glyph replaced it; the return value is the
        // pen x after the last glyph, e.g. x 10 plus widths 5 and 6 gives 21.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return penX;
    }
}
