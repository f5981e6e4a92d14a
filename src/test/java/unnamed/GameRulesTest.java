package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The game's rules where play reaches them, from seeded saves.
 */
public class GameRulesTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void hitsInARowGrowTheCombo() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      long score;
      try (Phone reader = Phone.idle(home)) {
         score = reader.number("long", "r");
         // Two targets stacked at the muzzle are hit one after the other by one shot.
         PlayJobsTest.targetsAtTheMuzzle(reader, 2);
      }
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         PlayJobsTest.fire(phone);
         phone.saveAndLeave();
      }
      try (Phone reader = Phone.idle(home)) {
         // the first on the shot's first try: 500, doubled; the second with no shot since: 600,
         // tripled
         assertEquals(score + 1000 + 1800, reader.number("long", "r"));
      }
   }

   @Test
   public void upgradesStopAtTheirCapsWithoutCharging() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      Phone.seed(home, "seedlong r 100000", "seedints upgrade 28 111 0 0");
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         phone.openShop();
         // the 30th shot for 3000 * 29, then no more; blast 124 for 500, then no more
         phone.tap(Phone.FIRE);
         phone.tap(Phone.FIRE);
         phone.tap(Phone.DOWN);
         phone.tap(Phone.FIRE);
         phone.tap(Phone.FIRE);
         phone.tap(Phone.LEFT_SOFT);
         // 12500 left is over 10000, so the save screen first offers the break: No
         phone.waitShown(Phone::breakOffer);
         phone.tap(Phone.RIGHT_SOFT);
         phone.waitShown(Phone::saveScreen);
         phone.tap(Phone.RIGHT_SOFT);
         assertTrue(phone.left(20000));
      }
      try (Phone reader = Phone.idle(home)) {
         assertEquals("29 112 0 0", reader.ask("ints upgrade 4"));
         assertEquals(100000 - 87000 - 500, reader.number("long", "r"));
         assertEquals("no break bought", 0, reader.number("long", "sht"));
      }
   }

   @Test
   public void targetsUnderTheWaterLineFillTenTimesFaster() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      int count;
      long[] heights;
      long[] filled;
      long line;
      try (Phone reader = Phone.idle(home)) {
         count = (int)reader.number("int", "hitnum");
         heights = reader.numbers("ints", "hity", 32);
         filled = reader.numbers("longs", "hitheal2", 32);
         long lowest = heights[0];
         long highest = heights[0];
         for(int index = 0; index < count; ++index) {
            lowest = Math.max(lowest, heights[index]);
            highest = Math.min(highest, heights[index]);
         }
         // a line between the highest and the lowest target
         line = (lowest + highest) / 2;
         assertTrue(lowest > highest);
         reader.ask("seedint waterh " + line);
         reader.ask("seedlong lasttime " + (reader.number("long", "lasttime") - 180000));
      }
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         phone.saveAndLeave();
      }
      try (Phone reader = Phone.idle(home)) {
         long[] now = reader.numbers("longs", "hitheal2", 32);
         long[] fallen = reader.numbers("ints", "hity", 32);
         long above = 0;
         long below = 0;
         // Targets only fall, so one under the line before stayed under, and one above after was
         // above all along.
         for(int index = 0; index < count; ++index) {
            if (heights[index] > line) {
               below = now[index] - filled[index];
            } else if (fallen[index] <= line) {
               above = now[index] - filled[index];
            }
         }
         assertTrue(above + " above, " + below + " below", below > 9 * above && below < 11 * above);
      }
   }
}
