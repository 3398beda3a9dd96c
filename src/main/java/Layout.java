/**
 * Fixed 176 by 206 screen size, with its halves and third.
 */
public final class Layout {
   public static int width = 176;
   public static int halfWidth = 88;
   public static int thirdWidth = 58;
   public static int height = 206;
   public static int halfHeight = 103;
}
