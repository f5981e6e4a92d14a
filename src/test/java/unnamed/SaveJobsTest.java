/*
 * Drives the game through several launches that share one TemporaryFolder as their record store,
 * and checks what each launch left behind. A Phone launches the game and is steered with taps and
 * waits on what the screen shows. A reader from Phone.idle opens the same store and reads values
 * with number, ask and stored, or rewrites them with seed commands before the next launch starts.
 * Try-with-resources closes each launch before the next one opens, so every launch sees the values
 * the previous one saved.
 */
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
 * The jobs that span launches: the shop, saving, the break, resuming, pausing and the game's end.
 * Each launch is a fresh JVM on the test's record-store folder.
 */
public class SaveJobsTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void theShopBuysUpgradesWhenTheScoreCoversTheCost() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      // Sets the score to 5000 so that exactly three purchases can be paid for.
      Phone.seed(home, "seedlong r 5000");
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         phone.openShop();
         // Shots for 3000, Blast for 500, Pump for 1000, then a pump that 500 cannot pay
         phone.tap(Phone.FIRE);
         phone.tap(Phone.DOWN);
         phone.tap(Phone.FIRE);
         phone.tap(Phone.DOWN);
         phone.tap(Phone.FIRE);
         phone.tap(Phone.FIRE);
         phone.tap(Phone.RIGHT_SOFT);
         phone.waitShown(Phone::playingOn);
         phone.saveAndLeave();
      }
      try (Phone reader = Phone.idle(home)) {
         // 5000 − 3000 − 500 − 1000 leaves 500, which is short of the second pump, so that tap
         // buys nothing.
         assertEquals(500, reader.number("long", "r"));
         assertEquals("1 1 1 0", reader.ask("ints upgrade 4"));
         assertEquals("the pump gives 16 water back", 650, reader.number("int", "waterh"));
      }
   }

   @Test
   public void fireOnTheSaveScreenOpensTheScorePageAndTheAnimationLeavesByItself() throws Exception {
      File home = this.folder.getRoot();
      try (Phone phone = new Phone(home)) {
         phone.startPlaying();
         phone.openShop();
         // The left soft key in the shop brings up the save screen.
         phone.tap(Phone.LEFT_SOFT);
         phone.waitShown(Phone::saveScreen);
         phone.tap(Phone.FIRE);
         assertTrue(phone.left(20000));
         // Fire on the save screen requests the score page, built here with the APP_ID
         // placeholder.
         assertEquals("http://scores.example?ss=APP_ID", phone.requestedUrl);
      }
      try (Phone phone = new Phone(home)) {
         // The launch before ended on the score page, and the next launch reads the stored wa flag
         // as false.
         assertEquals("false", phone.ask("bool wa"));
         phone.waitShown(Phone::playingOn);
         phone.openShop();
         phone.tap(Phone.LEFT_SOFT);
         phone.waitShown(Phone::saveScreen);
         assertTrue("saved and left once the screen filled", phone.left(30000));
         // Leaving by itself once the animation ends requests no page, so requestedUrl stays
         // empty.
         assertEquals("", phone.requestedUrl);
      }
   }

   @Test
   public void aBreakBoughtOnTheSaveScreenRunsUntilYesEndsIt() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      // 15000 covers the break offer, and the 5000 read back later shows that the break cost
      // 10000.
      Phone.seed(home, "seedlong r 15000");
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         phone.openShop();
         phone.tap(Phone.LEFT_SOFT);
         phone.waitShown(Phone::breakOffer);
         phone.tap(Phone.LEFT_SOFT);
         phone.waitShown(Phone::saveScreen);
         phone.tap(Phone.RIGHT_SOFT);
         assertTrue(phone.left(20000));
      }
      long targets;
      long played;
      try (Phone reader = Phone.idle(home)) {
         assertEquals(5000, reader.number("long", "r"));
         assertTrue(reader.number("long", "sht") > 43000000);
         targets = reader.number("int", "hitnum");
         // Play time plus break time, which the next launch must keep unchanged while the break
         // runs.
         played = reader.number("long", "tl") + reader.number("long", "sht");
      }
      // No, while the break runs, saves and leaves.
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::panel);
         Thread.sleep(3000);
         phone.tap(Phone.RIGHT_SOFT);
         assertTrue(phone.left(20000));
      }
      try (Phone reader = Phone.idle(home)) {
         assertTrue(reader.number("long", "sht") > 40000000);
         // Any time the break lost in the launch that answered No must have been added to tl, so
         // the sum stays the same.
         assertEquals("the break runs down as fast as play time runs", played, reader.number("long", "tl") + reader.number("long", "sht"));
      }
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::panel);
         Thread.sleep(3000);
         // Yes ends the break and goes back to play.
         phone.tap(Phone.LEFT_SOFT);
         phone.waitShown(Phone::playingOn);
         phone.saveAndLeave();
      }
      try (Phone reader = Phone.idle(home)) {
         // Ending the break clears sht and adds four targets, as the next assertion checks.
         assertEquals(0, reader.number("long", "sht"));
         assertEquals("Yes drops four targets", targets + 4, reader.number("int", "hitnum"));
      }
   }

   @Test
   public void aLaterLaunchPlaysBackTheTimeAwayAndSaveThereLeaves() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      long played;
      try (Phone reader = Phone.idle(home)) {
         played = reader.number("long", "tl");
         // Moves the last-saved time 3 hours into the past, so the next launch plays that time
         // back.
         reader.ask("seedlong lasttime " + (reader.number("long", "lasttime") - 3 * 3600000));
      }
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::catchingUp);
         phone.waitShown(Phone::playingOn);
         // the catch-up's own save
         assertTrue(phone.number("long", "tl") > played + 5 * 1800000);
         assertTrue(phone.number("long", "lasttime") > System.currentTimeMillis() - 60000);
         // Makes the next launch find three hours away again.
         phone.ask("seedlong lasttime " + (System.currentTimeMillis() - 3 * 3600000));
      }
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::catchingUp);
         // Leaving from the catch-up with the left soft key must close the game.
         assertTrue(phone.leftAfterPressing(Phone.LEFT_SOFT));
      }
      try (Phone reader = Phone.idle(home)) {
         // The last-saved time is still more than 10 minutes old, so the time not yet played back
         // is kept for a later launch.
         assertTrue("the time still to play back is kept", reader.number("long", "lasttime") < System.currentTimeMillis() - 600000);
      }
   }

   // the pause box's question is the only red text
   private static int question(int[] screen) {
      return Phone.count(screen, Phone.RED, 30, 92, 116, 20);
   }

   @Test
   public void hidingPausesBackResumesAndYesQuits() throws Exception {
      try (Phone phone = new Phone(this.folder.getRoot())) {
         phone.startPlaying();
         // Hiding the game pauses it.
         phone.interrupt();
         phone.waitShown(Phone::paused);
         // Right soft on the pause screen resumes play.
         phone.tap(Phone.RIGHT_SOFT);
         phone.waitShown(Phone::playingOn);
         phone.interrupt();
         phone.waitShown(Phone::paused);
         phone.tap(Phone.LEFT_SOFT);
         // Left soft raises the quit question, and more than 10 red pixels show that it is up.
         phone.waitShown(shown -> question(shown.screen()) > 10);
         phone.tap(Phone.LEFT_SOFT);
         assertEquals("Cancel goes back", 0, question(phone.screen()));
         assertTrue(phone.paused());
         phone.tap(Phone.LEFT_SOFT);
         phone.waitShown(shown -> question(shown.screen()) > 10);
         // Right soft on the question quits.
         phone.tap(Phone.RIGHT_SOFT);
         assertTrue(phone.left(20000));
      }
      try (Phone reader = Phone.idle(this.folder.getRoot())) {
         assertFalse("quitting saves nothing", reader.stored("waterh"));
      }
   }

   @Test
   public void waterRunningOutEndsTheGameAndTheNextLaunchBuildsANewWorld() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      long[] world;
      try (Phone reader = Phone.idle(home)) {
         // Keeps the 1600 heights of the current world to compare with the world that is rebuilt.
         world = reader.numbers("shorts", "dirtheig", 1600);
         reader.ask("seedint waterh 1000");
      }
      try (Phone phone = new Phone(home)) {
         // Waits for more than 10 pixels of colour 0x880000 in the top 200 rows.
         phone.waitShown(shown -> Phone.count(shown.screen(), 0x880000, 0, 0, Phone.WIDTH, 200) > 10);
         phone.tap(Phone.FIRE);
         assertTrue(phone.left(20000));
      }
      try (Phone phone = new Phone(home)) {
         // A launch after the game's end reads the stored wa flag as true and then starts a new
         // game.
         assertEquals("true", phone.ask("bool wa"));
         phone.waitShown(Phone::playingOn);
         phone.saveAndLeave();
      }
      try (Phone reader = Phone.idle(home)) {
         assertFalse(Arrays.equals(world, reader.numbers("shorts", "dirtheig", 1600)));
         // The new game resets waterh to 666.
         assertEquals(666, reader.number("int", "waterh"));
      }
   }

   @Test
   public void clearingTheLastTargetBringsTheSaveScreenWithTheBonus() throws Exception {
      File home = this.folder.getRoot();
      Phone.saveNewGame(home);
      long score;
      try (Phone reader = Phone.idle(home)) {
         score = reader.number("long", "r");
         // Places one target at the muzzle and sets hitnum to 1, so a single shot clears the last
         // target.
         PlayJobsTest.targetsAtTheMuzzle(reader, 1);
         reader.ask("seedint hitnum 1");
         // A break as long as the time away keeps the catch-up from dropping new targets.
         reader.ask("seedlong sht 60000");
         reader.ask("seedlong lasttime " + (reader.number("long", "lasttime") - 60000));
      }
      try (Phone phone = new Phone(home)) {
         phone.waitShown(Phone::playingOn);
         PlayJobsTest.fire(phone);
         phone.waitShown(Phone::saveScreen);
         phone.tap(Phone.RIGHT_SOFT);
         assertTrue(phone.left(20000));
      }
      try (Phone reader = Phone.idle(home)) {
         // The hit is worth 1000 and the bonus 2000, so the score rises by exactly 3000.
         assertEquals("the hit and the bonus for no filled target", score + 1000 + 2000, reader.number("long", "r"));
      }
   }
}
