package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of a running game, each launch a fresh JVM with MicroEmulator's headless phone.
 */
public class PlayJobsTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   // the help text between the page header and the footer
   private static int[] helpText(Phone phone) throws Exception {
      return Arrays.copyOfRange(phone.screen(), 20 * Phone.WIDTH, 150 * Phone.WIDTH);
   }

   @Test
   public void firstLaunchLoadsIntoTheHelpPagesAndALaterOneIntoTheGame() throws Exception {
      File home = this.folder.getRoot();
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::help);
         assertEquals(1, phone.number("int", "ttp"));
      }
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playing);
         assertEquals(2, phone.number("int", "ttp"));
      }
   }

   @Test
   public void helpPagesTurnScrollAndStartTheGame() throws Exception {
      try (Phone phone = new Phone(this.folder.getRoot())) {
         phone.waitShown(Phone::help);
         int[] first = helpText(phone);
         phone.tap(Phone.FIRE);
         assertFalse(Arrays.equals(first, helpText(phone)));
         phone.tap(Phone.RIGHT_SOFT);
         assertTrue("Back shows the first page again", Arrays.equals(first, helpText(phone)));
         phone.hold(Phone.DOWN, 600);
         assertFalse("DOWN scrolls the text", Arrays.equals(first, helpText(phone)));
         for(int page = 0; page < 4; ++page) {
            phone.tap(Phone.FIRE);
         }
         assertTrue(phone.help());
         phone.tap(Phone.FIRE);
         phone.waitShown(Phone::playing);
      }
   }

   // centre of the yellow angle label beside the cannon
   private static int[] angleLabel(int[] screen) {
      int[] sum = new int[3];
      for(int index = 0; index < screen.length; ++index) {
         if (screen[index] == 0xffff00) {
            sum[0] += index % Phone.WIDTH;
            sum[1] += index / Phone.WIDTH;
            ++sum[2];
         }
      }
      assertTrue("the angle is shown", sum[2] > 20);
      return new int[] {sum[0] / sum[2], sum[1] / sum[2]};
   }

   @Test
   public void arrowsAimTheCannonAndTheShotBlowsACrater() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      long[] before;
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         before = phone.numbers("shorts", "dirtheig", 1600);
         // A short turn brings the view to the cannon.
         phone.hold(Phone.LEFT, 300);
         Thread.sleep(2000);
         int[] aimed = angleLabel(phone.screen());
         phone.hold(Phone.RIGHT, 6000);
         int[] flat = angleLabel(phone.screen());
         assertTrue("at 0 degrees the label stands right of and lower than at 45", flat[0] > aimed[0] && flat[1] > aimed[1]);
         // With no power the shot drops from the muzzle, 8 right of the cannon at column 16.
         phone.hold(Phone.DOWN, 8000);
         phone.tap(Phone.FIRE);
         phone.saveAndLeave();
      }
      try (Phone reader = Phone.idle(home)) {
         long[] after = reader.numbers("shorts", "dirtheig", 1600);
         int deepest = 0;
         for(int column = 0; column < 1600; ++column) {
            if (after[column] - before[column] > after[deepest] - before[deepest]) {
               deepest = column;
            }
         }
         assertTrue("a crater near the muzzle, deepest at " + deepest, deepest < 50 && after[deepest] - before[deepest] >= 10);
      }
   }

   private static String join(long[] values) {
      StringBuilder text = new StringBuilder();
      for (long value : values) {
         text.append(' ').append(value);
      }
      return text.toString();
   }

   // moves the first saved targets onto the cannon's ledge at column 18, where the muzzle is
   static void targetsAtTheMuzzle(Phone reader, int count) throws Exception {
      long[] x = reader.numbers("ints", "hitx", 32);
      long[] y = reader.numbers("ints", "hity", 32);
      for(int index = 0; index < count; ++index) {
         x[index] = 18;
         y[index] = -100;
      }
      reader.ask("seedints hitx" + join(x));
      reader.ask("seedints hity" + join(y));
   }

   // a short turn leaves the opening view for the cannon at zoom 1, and FIRE shoots
   static void fire(Phone phone) throws Exception {
      phone.hold(Phone.LEFT, 300);
      phone.tap(Phone.FIRE);
   }

   @Test
   public void aShotThatReachesATargetScoresAndBuriesIt() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      long score;
      long[] ground;
      try (Phone reader = Phone.idle(home)) {
         score = reader.number("long", "r");
         ground = reader.numbers("shorts", "dirtheig", 1600);
         targetsAtTheMuzzle(reader, 1);
      }
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         fire(phone);
         phone.saveAndLeave();
      }
      try (Phone reader = Phone.idle(home)) {
         // a first-shot hit: (6 - 1) * 100 points, doubled by the combo
         assertEquals(score + 1000, reader.number("long", "r"));
         // A ledge near the world's top lets the mound rise only up to level 0.
         assertTrue("the target is buried in a mound", reader.numbers("shorts", "dirtheig", 1600)[18] <= Math.max(0, ground[18] - 20));
      }
   }

   // Timers and the aim's labels redraw up to about 650 pixels of a still view, and a move over
   // flat ground or open sky may change as few as about 5000.
   private static final int MOVED = 2000;

   // pixels that differ in the view between the top bar and the status line
   private static int changed(int[] before, int[] after) {
      int count = 0;
      for(int index = 14 * Phone.WIDTH; index < 190 * Phone.WIDTH; ++index) {
         if (before[index] != after[index]) {
            ++count;
         }
      }
      return count;
   }

   @Test
   public void lookFollowsTheImpactArrowsPanAndZoomSteps() throws Exception {
      try (Phone phone = new Phone(this.folder.getRoot())) {
         phone.startPlaying();
         // The view follows the opening shot's impact; FIRE brings it back to the cannon.
         phone.tap(Phone.FIRE);
         Thread.sleep(2000);
         int[] cannon = phone.screen();
         phone.tap(Phone.RIGHT_SOFT);
         Thread.sleep(2000);
         int[] impact = phone.screen();
         assertTrue("LOOK", changed(cannon, impact) > MOVED);
         // from -2 through -4 to -8, where the whole world fits the screen
         phone.tap(Phone.RIGHT_SOFT);
         phone.tap(Phone.RIGHT_SOFT);
         Thread.sleep(2000);
         int[] zoomed = phone.screen();
         assertTrue("ZOOM", changed(impact, zoomed) > MOVED);
         phone.hold(Phone.UP, 1500);
         Thread.sleep(1000);
         assertTrue("UP pans", changed(zoomed, phone.screen()) > MOVED);
      }
   }

   // the water left at the bottom right of the view
   private static int[] status(Phone phone) throws Exception {
      return Arrays.copyOfRange(phone.screen(), 192 * Phone.WIDTH, 203 * Phone.WIDTH);
   }

   @Test
   public void targetsFillOverGameTimeAndDrainTheWater() throws Exception {
      File home = this.folder.getRoot();
      int[] left;
      try (Phone phone = new Phone(home)) {
         phone.startPlaying();
         left = status(phone);
         phone.saveAndLeave();
      }
      long targets;
      try (Phone reader = Phone.idle(home)) {
         assertEquals(666, reader.number("int", "waterh"));
         targets = reader.number("int", "hitnum");
         // Two hours away fill every target, which fill within one.
         reader.ask("seedlong lasttime " + (reader.number("long", "lasttime") - 7200000));
      }
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         assertFalse("the water left went down", Arrays.equals(left, status(phone)));
         phone.saveAndLeave();
      }
      try (Phone reader = Phone.idle(home)) {
         long water = reader.number("int", "waterh");
         assertTrue("each full target drains 8 of the water: " + water, water >= 666 + 8 * targets && (water - 666) % 8 == 0);
         // one every 5 minutes of game time, more than the four that every resume drops
         assertTrue("new targets dropped", reader.number("int", "hitnum") > targets + 4);
      }
   }

   @Test
   public void theFirstCraterMeasuresTheFrameRateAndLaterLaunchesKeepIt() throws Exception {
      File home = this.folder.getRoot();
      try (Phone phone = new Phone(home)) {
         phone.startPlaying();
         long rate = phone.number("long", "fr");
         assertTrue(rate >= 10000 && rate <= 40000);
         phone.saveAndLeave();
      }
      Phone.seed(home, "seedlong fr 12345");
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         long played = phone.number("long", "tl");
         long start = System.currentTimeMillis();
         fire(phone);
         phone.saveAndLeave();
         long wall = System.currentTimeMillis() - start;
         try (Phone reader = Phone.idle(home)) {
            assertEquals("a crater does not measure again", 12345, reader.number("long", "fr"));
            // frames run at the stored rate, so game time keeps pace with the clock
            assertTrue(reader.number("long", "tl") - played < 2 * wall);
         }
      }
   }

   @Test
   public void eachSavedValueHasItsOwnRecordStore() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      String[] names = {"dirtheig", "fr", "hf", "hfdt", "hft", "hitheal2", "hithealt", "hitnum", "hitsize", "hittype",
         "hitx", "hity", "lasttime", "r", "sht", "spawnt", "st", "tl", "ttp", "upgrade", "wa", "waterh"};
      File stores = new File(home, ".microemulator/suite-null");
      for (String name : names) {
         assertTrue(name, new File(stores, name + ".rs").isFile());
      }
      try (Phone reader = Phone.idle(home)) {
         assertEquals("0 0 0 0", reader.ask("ints upgrade 4"));
         assertEquals("false", reader.ask("bool wa"));
         assertEquals(1, reader.number("int", "ttp"));
         assertTrue(reader.number("long", "st") <= System.currentTimeMillis());
         for (long surface : reader.numbers("shorts", "dirtheig", 1600)) {
            assertTrue(surface >= 0 && surface < 1000);
         }
      }
   }
}
