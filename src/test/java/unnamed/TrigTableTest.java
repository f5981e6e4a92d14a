/*
 * Checks TrigTable's sine and cosine, which return values scaled by 1024, so 1024 stands for 1.0.
 * The table is built once by init before any test runs. The Degrees methods take whole degrees,
 * and the Fixed methods take degrees shifted left by 10.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrigTableTest {
   @BeforeClass
   public static void build() {
      TrigTable.init();
   }

   @Test
   public void signsAndValuesAtTheQuadrantEdges() {
      assertEquals(0, TrigTable.sinDegrees(0));
      assertEquals(1024, TrigTable.sinDegrees(90));
      assertEquals(0, TrigTable.sinDegrees(180));
      assertEquals(-1024, TrigTable.sinDegrees(270));
      assertEquals(1024, TrigTable.cosDegrees(0));
      assertEquals(0, TrigTable.cosDegrees(90));
      assertEquals(-1024, TrigTable.cosDegrees(180));
      assertEquals(512, TrigTable.sinDegrees(30));
      assertEquals(512, TrigTable.cosDegrees(60));
   }

   @Test
   public void negativeAndFractionalAnglesInFixedPoint() {
      // Shifting -90 left by 10 gives -92160, and the result must come out as -1024, so negative
      // angles work.
      assertEquals(-1024, TrigTable.sinFixed(-90 << 10));
      assertEquals(-512, TrigTable.sinFixed(-30 << 10));
      assertEquals(512, TrigTable.cosFixed(-60 << 10));
      // Angles wrap around, so 370 degrees gives the same value as 10 degrees.
      assertEquals(TrigTable.sinFixed(10 << 10), TrigTable.sinFixed(370 << 10));
      // half a degree past 30 lies between sin 30 and sin 31 (527)
      int between = TrigTable.sinFixed((30 << 10) + 512);
      // 512 in the low 10 bits is half a degree, and strict bounds require a value strictly
      // between the whole-degree entries.
      assertTrue(between > 512 && between < 527);
   }
}
