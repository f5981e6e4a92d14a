package unnamed;

/**
 * Sine and cosine in 10-bit fixed point (1024 = 1.0), read from a table of whole degrees and
 * interpolated between them.
 */
public final class TrigTable {
   // sine[d] for d = 0..360, so interpolation may read one entry past any whole degree below 360
   private static int[] sine = null;

   public static void init() {
      int[] table = new int[361];

      for(int degree = 0; degree <= 360; ++degree) {
         table[degree] = (int)Math.round(Math.sin(Math.toRadians(degree)) * 1024.0);
      }

      sine = table;
   }

   public static boolean isReady() {
      return sine != null;
   }

   /**
    * The angle is in degrees, 10-bit fixed: 60 << 10 is 60 degrees. Whole turns are dropped
    * first, so negative angles give the same value as their positive twins.
    */
   public static int sinFixed(int angle) {
      int turn = 360 << 10;
      angle %= turn;
      if (angle < 0) {
         angle += turn;
      }

      int degree = angle >> 10;
      int fraction = angle & 1023;
      return sine[degree] + ((sine[degree + 1] - sine[degree]) * fraction >> 10);
   }

   public static int cosFixed(int angle) {
      return sinFixed(angle + (90 << 10));
   }

   public static int sinDegrees(int degrees) {
      return sinFixed(degrees << 10);
   }

   public static int cosDegrees(int degrees) {
      return cosFixed(degrees << 10);
   }
}
