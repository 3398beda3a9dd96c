public final class Layout {
   public static int originX = 176;
   public static int originY = 88;
   public static int rowHeight = 58;
   public static int panelX = 206;
   public static int panelY = 103;
}
