package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

/**
 * The test's side of one launch: starts PhoneHost in a fresh JVM, as a phone starts the game
 * anew, on a record-store folder that later launches may share. The screen checks tell the
 * game's screens apart by colours that only they draw.
 */
final class Phone implements AutoCloseable {
   static final int FIRE = 53;
   static final int UP = 50;
   static final int DOWN = 56;
   static final int LEFT = 52;
   static final int RIGHT = 54;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static final int WIDTH = 176;
   static final int GROUND = 0x00cc00;
   static final int RED = 0xff0000;

   private final Process process;
   private final BufferedReader output;
   private final PrintStream input;
   // the last address the game asked the phone to open
   String requestedUrl = "";

   Phone(File home) throws IOException {
      this(home, Startup.class.getName());
   }

   Phone(File home, String midlet) throws IOException {
      String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
      this.process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(), "-cp", classPath,
            PhoneHost.class.getName(), midlet).redirectErrorStream(true).start();
      this.output = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
      this.input = new PrintStream(this.process.getOutputStream(), true);
      this.read();
   }

   // a launch that runs no game, to read or seed record stores through RecordStoreIO
   static Phone idle(File home) throws IOException {
      return new Phone(home, PhoneHost.Idle.class.getName());
   }

   static void seed(File home, String... commands) throws Exception {
      try (Phone phone = idle(home)) {
         for (String command : commands) {
            phone.ask(command);
         }
      }
   }

   // a first launch played into the game and left through SAVE, so the folder holds a whole save
   static void saveNewGame(File home) throws Exception {
      try (Phone phone = new Phone(home)) {
         phone.startPlaying();
         phone.saveAndLeave();
      }
   }

   // from a first launch's help pages into play, once the opening shot has landed
   void startPlaying() throws Exception {
      this.waitShown(Phone::help);
      for(int page = 0; page < 5; ++page) {
         this.tap(FIRE);
      }
      this.waitShown(phone -> phone.stored("fr"));
   }

   // Menu opens the shop once no shot flies.
   void openShop() throws Exception {
      this.waitShown(phone -> {
         if (phone.shop()) {
            return true;
         }
         phone.tap(LEFT_SOFT);
         Thread.sleep(1000);
         return false;
      });
   }

   // Menu, SAVE in the shop, then SAVE on the save screen
   void saveAndLeave() throws Exception {
      this.openShop();
      this.tap(LEFT_SOFT);
      this.waitShown(Phone::saveScreen);
      assertTrue("the game did not leave", this.leftAfterPressing(RIGHT_SOFT));
   }

   // A press that comes while a frame ends is cleared with that frame's keys, so the key is
   // pressed again until the game leaves.
   boolean leftAfterPressing(int key) throws Exception {
      for(int tries = 0; tries < 20; ++tries) {
         try {
            this.tap(key);
         } catch (IOException leftMeanwhile) {
         }
         if (this.left(1000)) {
            return true;
         }
      }
      return false;
   }

   private String read() throws IOException {
      for(String line = this.output.readLine(); line != null; line = this.output.readLine()) {
         if (line.startsWith("@")) {
            return line.substring(1);
         }
         if (line.startsWith("!")) {
            this.requestedUrl = line.substring(1);
         }
      }
      throw new IOException("the game has left");
   }

   String ask(String command) throws IOException {
      this.input.println(command);
      return this.read();
   }

   boolean stored(String name) throws IOException {
      return !this.ask("long " + name).startsWith("missing");
   }

   long number(String type, String name) throws IOException {
      return Long.parseLong(this.ask(type + " " + name));
   }

   long[] numbers(String type, String name, int count) throws IOException {
      String[] word = this.ask(type + " " + name + " " + count).split(" ");
      long[] values = new long[count];
      for(int index = 0; index < count; ++index) {
         values[index] = Long.parseLong(word[index]);
      }
      return values;
   }

   // a press and release, then time for the game to take it in
   void tap(int key) throws Exception {
      this.hold(key, 0);
   }

   void hold(int key, long milliseconds) throws Exception {
      this.ask("press " + key);
      Thread.sleep(milliseconds);
      this.ask("release " + key);
      Thread.sleep(400);
   }

   // another screen in front of the game for a second, as a call would bring
   void interrupt() throws Exception {
      this.ask("hide");
      Thread.sleep(1000);
      this.ask("show");
   }

   int[] screen() throws IOException {
      String[] word = this.ask("screen").split(" ");
      int[] pixels = new int[word.length - 1];
      for(int index = 0; index < pixels.length; ++index) {
         pixels[index] = Integer.parseInt(word[index + 1], 16);
      }
      return pixels;
   }

   // pixels of one colour in the rectangle x, y, width, height of the screen
   static int count(int[] screen, int rgb, int x, int y, int width, int height) {
      int found = 0;
      for(int row = y; row < y + height; ++row) {
         for(int column = x; column < x + width; ++column) {
            if (screen[row * WIDTH + column] == rgb) {
               ++found;
            }
         }
      }
      return found;
   }

   boolean help() throws IOException {
      return count(this.screen(), 0, 0, 20, WIDTH, 140) > 18000;
   }

   // the world is drawn: playing, catching up or over
   boolean playing() throws IOException {
      int[] screen = this.screen();
      return count(screen, GROUND, 0, 0, WIDTH, 200) > 300 && count(screen, 0, 0, 5, WIDTH, 1) < WIDTH;
   }

   boolean shop() throws IOException {
      return count(this.screen(), RED, 0, 0, WIDTH, 3) == 3 * WIDTH;
   }

   // a red-bordered panel in the middle: the save screen, the catch-up or the saving screen
   boolean panel() throws IOException {
      return count(this.screen(), RED, 0, 60, WIDTH, 100) > 150;
   }

   boolean saveScreen() throws IOException {
      int[] screen = this.screen();
      return count(screen, RED, 0, 60, WIDTH, 100) > 150 && count(screen, GROUND, 0, 0, WIDTH, 200) == 0;
   }

   boolean catchingUp() throws IOException {
      return this.playing() && this.panel();
   }

   boolean playingOn() throws IOException {
      return this.playing() && !this.panel();
   }

   // the break offer's panel is bordered in green
   boolean breakOffer() throws IOException {
      return count(this.screen(), 0x00ff00, 0, 0, WIDTH, 200) > 100;
   }

   // the pause screen's grid of black lines
   boolean paused() throws IOException {
      return count(this.screen(), 0, 0, 5, WIDTH, 1) == WIDTH;
   }

   interface Check {
      boolean holds(Phone phone) throws Exception;
   }

   boolean waitFor(Check shown, long milliseconds) throws Exception {
      long end = System.currentTimeMillis() + milliseconds;
      while(System.currentTimeMillis() < end) {
         if (shown.holds(this)) {
            return true;
         }
         Thread.sleep(200);
      }
      return false;
   }

   void waitShown(Check shown) throws Exception {
      assertTrue("the awaited screen did not come", this.waitFor(shown, 30000));
   }

   boolean left(long milliseconds) throws Exception {
      if (!this.process.waitFor(milliseconds, TimeUnit.MILLISECONDS)) {
         return false;
      }
      try {
         this.read();
      } catch (IOException e) {
         // all that the game printed before it left has been read
      }
      return true;
   }

   public void close() {
      this.process.destroyForcibly();
   }
}
