/*
 * Static helpers for the game: fixed-point rescaling, random numbers, a one-slot save and restore
 * of a Graphics clip, image and sprite loading that returns null instead of throwing, and record
 * store checks. The loading and record store methods pair Logger.enter with Logger.exit, so the
 * log indent ends where it began.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class Common
{
    static private Random oRandom = new Random();

    /**
     * One saved clip rectangle; a second saveClip before restoreClip overwrites the first.
     */
    static private int storedClipX;
    static private int storedClipY;
    static private int storedClipWidth;
    static private int storedClipHeight;

    // prepocita hodnotu z rozsahu a_iMax do rozsahu a_iTarget (fixed point 16 bitov)
    static final int scaleValue(int a_iValue, int a_iMax, int a_iTarget)
    {
        // Each step keeps 8 fractional bits. For value 5 of max 10 into 4: (5<<16)/(10<<8) gives
        // 128, times 4<<8 gives 131072, and shifting right by 16 gives 2.
        return (((a_iValue << 8 << 8)
            /(a_iMax << 8))
            * (a_iTarget << 8))
            >> 8
            >> 8;
    }

    static final int nextRandom(int a_iRange)
    {
        // Java's % keeps the sign of nextInt, so the result lies between -(a_iRange-1) and
        // a_iRange-1.
        return oRandom.nextInt() % a_iRange;
    }

    static final int nextRandomIndex(int a_iRange)
    {
        // A range of 1 can only yield 0; otherwise Math.abs of the remainder gives 0 to
        // a_iRange-1.
        if (a_iRange == 1) return 0;
        else return Math.abs (oRandom.nextInt() % a_iRange);
    }

    static final void saveClip(Graphics a_pGraphics)
    {
        storedClipX = a_pGraphics.getClipX();
        storedClipY = a_pGraphics.getClipY();
        storedClipWidth = a_pGraphics.getClipWidth();
        storedClipHeight = a_pGraphics.getClipHeight();
    }

    static final void restoreClip(Graphics a_pGraphics)
    {
        a_pGraphics.setClip( storedClipX, storedClipY, storedClipWidth, storedClipHeight );
    }

    static final Image loadImage(String a_sImageName)
    {
        Logger.enter ("> Common.createImage(" + a_sImageName + ")");
        Image image = null;
        try
        {

            image = Image.createImage (a_sImageName);

        }
        catch(Throwable e) {}

        System.gc();
        Logger.exit("< Common.createImage()");

        return image;
    }

    static final Sprite loadSprite(String a_sImageName, int a_iSubimages, int a_iAnimations)
    {
        Logger.enter ("> Common.createImage(" + a_sImageName + ")");

        Sprite sprite = null;
        try
        {
            Image image = loadImage (a_sImageName);

            // The image is split into a grid of frames: a 96x32 image with 3 subimages and 2
            // animations gives 32x16 frames.
            int l_iWidth = image.getWidth() / a_iSubimages;
            int l_iHeight = image.getHeight() / a_iAnimations;

            sprite = new Sprite (image, l_iWidth, l_iHeight);

        }
        catch(Throwable e)
        {
            // A null image from loadImage fails at getWidth and ends up here, so the caller also
            // gets null.
            sprite = null;
            Logger.print("Exception : " + e.getMessage());
        }

        System.gc();
        Logger.exit("< Common.createSprite()");

        return sprite;
    }

    static final void deleteRecordStore(String a_sRecordStore)
    {
        Logger.enter ("> Common.deleteRecordStore(" + a_sRecordStore + ")");
        try
        {
            RecordStore.deleteRecordStore(a_sRecordStore);
        }
        catch (Exception e)
        {
            Logger.print (e.getMessage());
        }
        Logger.exit ("< Common.deleteRecordStore()");
    }

    static final boolean recordStoreExists(String a_sRecordStore)
    {
        Logger.enter ("> Common.recordStoreExists(" + a_sRecordStore + ")");
        boolean b = true;
        try
        {
            // Opening with createIfNecessary false throws when the store is absent, and that
            // exception is what makes the result false. The store is closed again at once.
            RecordStore rs = RecordStore.openRecordStore(a_sRecordStore, false);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            Logger.print (e.getMessage());
            b = false;
        }
        Logger.exit ("< Common.recordStoreExists() = " + b);
        return b;
    }
}
