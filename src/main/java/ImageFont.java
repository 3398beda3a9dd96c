import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont {

    public static void vibrate2(int duration) {
        if (!Settings.vibrationOn) {
            return;
        }
        try {
            Display.getDisplay(MainMidlet.instance).vibrate(duration);
        } catch (Throwable ignored) {
        }
    }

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
            if (ch == 92) {
                // a backslash skips the following character
                offset++;
                count--;
            } else {
                int index = binarySearch(null, ch);
                if (index >= 0) {
                    width += ((byte[]) null)[index];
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
            if (ch == 92) {
                // a backslash skips the following character
                offset++;
                count--;
            } else {
                int index = binarySearch(null, ch);
                if (index >= 0) {
                    byte glyphWidth = ((byte[]) null)[index];
                    if (ch != 32) {
                        short glyphOffset = ((short[]) null)[index];
                        Image glyphs = null;
                        graphics.setClip(penX, y, glyphWidth, 0);
                        graphics.drawImage(glyphs, penX - glyphOffset, y, 20);
                    }
                    penX += glyphWidth;
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return penX;
    }
}
