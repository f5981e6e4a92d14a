package unnamed;

/**
 * Squared distances for the hit and crater tests, which compare them with squared radii and so
 * need no square root.
 */
public final class Geometry {
   // The loading step calls this beside TrigTable.init; the distance is computed directly, so
   // there is no table to build.
   public static void init() {
   }

   // The x pair comes first, then the y pair: (ax - bx)^2 + (ay - by)^2.
   public static int distanceSq(int ax, int bx, int ay, int by) {
      int dx = ax - bx;
      int dy = ay - by;
      return dx * dx + dy * dy;
   }
}
