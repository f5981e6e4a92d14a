/*
 * Runs the game on a full-screen canvas. init builds an off-screen buffer the size of the canvas
 * and a one-line strip for soft-key labels, creates the WaterGame with this canvas as its host,
 * and starts a thread that loops forever. Each pass advances the game, renders it and the strip
 * into the buffer, then asks for a repaint and waits for it before sleeping out the rest of the
 * frame budget. Key events become WaterGame direction, fire and command calls. All fields are
 * static, so every instance shares one buffer, one game and one timing record.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements FrameHost, Runnable, CommandListener {
   private static Image backImage;
   private static Image overlayImage;
   private static Graphics overlayGraphics;
   private static Graphics backBuffer;
   /**
    * painted and repainting gate paint: the loop sets repainting while it draws into the buffer
    * and clears painted each frame, so paint copies the buffer at most once per frame and never
    * mid-render.
    */
   private static boolean painted = false;
   private static boolean repainting;
   private static boolean overlayDrawn = false;
   private static int overlayHeight = 32;
   private static int canvasWidth = 0;
   private static int tickCount = 0;
   private static long startTime;
   private static long frameCount;
   private static WaterGame game;
   private static Startup startup;
   private static String message = null;
   private static boolean hidden = false;
   private static long overrun = 0L;
   private static long overrunSum = 0L;
   private static long averageOverrun = 0L;
   private static long sampleCount = 0L;
   private static boolean throttle = true;
   private static long frameBudget = 0L;
   private static int frameIndex = 0;
   /**
    * Ring of the start times of the last 20 frames; frameIndex points at the newest, and the slot
    * after it holds the oldest once ringFilled is set, or the resetTiming start time before that.
    */
   private static long[] frameTimes = new long[20];
   private static boolean ringFilled = false;

   /**
    * Pauses the loaded game once per hide: hidden stays set until the loop finishes its next
    * rendered frame, so repeated hide notices in between do nothing.
    */
   public void hideNotify() {
      if (game != null && WaterGame.loaded && !hidden) {
         hidden = true;
         game.pauseGame(false);
      }

   }

   public void showNotify() {
      if (game != null && WaterGame.loaded) {
         WaterGame.pendingExit = false;
      }

   }

   public final void init(Startup startup) {
      GameCanvas.startup = startup;

      try {
         backImage = Image.createImage(this.getWidth(), this.getHeight());
         backBuffer = backImage.getGraphics();
         Font font = Font.getDefaultFont();

         try {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         } catch (Exception e) {
            font = Font.getDefaultFont();
         }

         canvasWidth = this.getWidth();
         // Labels are drawn at y = 1, so the extra 2 pixels leave a margin above and below; a
         // 14-pixel font gives a 16-pixel strip.
         overlayHeight = font.getHeight() + 2;
         overlayImage = Image.createImage(canvasWidth, overlayHeight);
         overlayGraphics = overlayImage.getGraphics();
         overlayGraphics.setFont(font);
      } catch (Exception e) {
      }

      startTime = 0L;
      frameCount = 0L;

      try {
         game = new WaterGame(this);
      } catch (Exception e) {
      }

      overrun = 0L;
      overrunSum = 0L;
      averageOverrun = 0L;
      sampleCount = 0L;
      startTime = System.currentTimeMillis();
      frameCount = 0L;
      this.resetTiming();
      (new Thread(this)).start();
   }

   public final void quit() {
      startup.exit();
   }

   public final void resetTiming() {
      startTime = System.currentTimeMillis();
      frameCount = 0L;
      overrun = 0L;
      overrunSum = 0L;
      averageOverrun = 0L;
      sampleCount = 0L;

      for(int index = 0; index < frameTimes.length; ++index) {
         frameTimes[index] = startTime;
      }

      frameIndex = 0;
      ringFilled = false;
   }

   public final void setThrottle(boolean enabled) {
      throttle = enabled;
   }

   public final void setFrameBudget(long milliseconds) {
      frameBudget = milliseconds;
   }

   public void run() {
      this.resetTiming();
      long now = 0L;
      long sleptTime = 0L;
      long delay = 0L;

      while(true) {
         long frameStart;
         now = frameStart = System.currentTimeMillis();
         // The index advances before the write, so after a reset the first frame lands in slot 1,
         // and ringFilled turns on when slot 19 is first written, after 19 frames.
         frameIndex = (frameIndex + 1) % frameTimes.length;
         frameTimes[frameIndex] = now;
         if (frameIndex == frameTimes.length - 1) {
            ringFilled = true;
         }

         try {
            // The game advances and draws only while no exit is pending, or whenever returnToMenu
            // is set; otherwise the loop just keeps timing and sleeping.
            if (!WaterGame.pendingExit || WaterGame.returnToMenu) {
               ++tickCount;
               repainting = true;
               painted = false;
               game.runFrame(tickCount);
               if (!overlayDrawn) {
                  overlayGraphics.setColor(0xffffff);
                  overlayGraphics.fillRect(0, 0, canvasWidth, overlayHeight);
                  overlayGraphics.setColor(0);
                  if (WaterGame.leftCommand != null) {
                     overlayGraphics.drawString(WaterGame.leftCommand.getLabel(), 0, 1, 20);
                  }

                  if (WaterGame.rightCommand != null) {
                     overlayGraphics.drawString(WaterGame.rightCommand.getLabel(), this.getWidth() - 1, 1, 24);
                  }

                  overlayDrawn = true;
               }

               game.paint(backBuffer);
               // The game may leave a translation or clip on the buffer; translating by the
               // negative of the current offset returns it to the origin, so the strip lands at
               // the true bottom of the screen.
               int translateX = backBuffer.getTranslateX();
               int translateY = backBuffer.getTranslateY();
               backBuffer.translate(-translateX, -translateY);
               backBuffer.setClip(0, 0, this.getWidth(), this.getHeight());
               backBuffer.drawImage(overlayImage, 0, this.getGameHeight(), 20);
               repainting = false;
               this.repaint();
               // serviceRepaints returns only after the pending paint has run, so the buffer is
               // copied before the next frame starts drawing over it.
               this.serviceRepaints();
               hidden = false;
            }
         } catch (Exception e) {
         }

         long renderDone = System.currentTimeMillis();
         long drawTime = renderDone - frameStart;
         ++frameCount;
         // sleep the rest of the frame budget, less the average oversleep measured so far
         if (throttle) {
            // For example, a 50 ms budget, 20 ms of drawing and an average overrun of 2 ms give a
            // 28 ms sleep; 60 ms of drawing gives -12, which is raised to 1 so the thread still
            // yields.
            delay = frameBudget - drawTime - averageOverrun;
            if (delay <= 0L) {
               delay = 1L;
            }
         } else {
            delay = 1L;
         }

         try {
            Thread.sleep(delay);
         } catch (Exception e) {
         }

         long sleepEnd = System.currentTimeMillis();
         sleptTime = sleepEnd - renderDone;
         // Only the first 21 sleeps after a reset are sampled, as sampleCount 0 to 20 pass the
         // test, so the average then stays fixed until resetTiming.
         if (delay > 0L && sampleCount <= 20L) {
            ++sampleCount;
            // Overruns are capped at 3 ms but not floored: a 28 ms sleep that took 35 counts as 3,
            // and an early wake counts as negative.
            overrun = Math.min(sleptTime - delay, 3L);
            overrunSum += overrun;
            averageOverrun = overrunSum / sampleCount;
         }
      }
   }

   // frames per second over the ring of recent frame times, scaled by 1000
   public final long getFps() {
      // The slot after the newest holds the oldest surviving time, or the reset time before the
      // ring has filled; the span is kept at least 1 ms so the division below never divides by
      // zero.
      long elapsedMs = Math.max(1L, frameTimes[frameIndex] - frameTimes[(frameIndex + 1) % frameTimes.length]);
      // A filled ring holds 19 intervals: 19 frames over 950 ms give 1000000 × 19 / 950 = 20000,
      // that is 20.000 fps; before that, frameIndex frames are counted from the reset time.
      return 1000000L * (ringFilled ? frameTimes.length - 1 : frameIndex) / elapsedMs;
   }

   public void paint(Graphics graphics) {
      // Skips the copy while the loop is drawing and once this frame has already been copied, so
      // system repaints between frames draw nothing.
      if (!repainting && !painted) {
         painted = true;
         graphics.drawImage(backImage, 0, 0, 20);
      }

   }

   public void keyPressed(int keyCode) {
      // Game actions are checked first. Raw codes follow: soft keys -6 and -7 or '*' and '#' trigger
      // the left and right commands, and digits '1' to '9' give eight directions with '5' as fire.
      int action = this.getGameAction(keyCode);
      switch(action) {
      case UP:
         WaterGame.setUp(true);
         return;
      case LEFT:
         WaterGame.setLeft(true);
         return;
      case RIGHT:
         WaterGame.setRight(true);
         return;
      case DOWN:
         WaterGame.setDown(true);
         return;
      case FIRE:
         WaterGame.setFire(true);
         return;
      default:
         // Soft keys and '*' or '#' act only on press; keyReleased has no case for them.
         switch(keyCode) {
         case -7:
         case KEY_POUND:
            this.commandAction(WaterGame.rightCommand, null);
            return;
         case -6:
         case KEY_STAR:
            this.commandAction(WaterGame.leftCommand, null);
            return;
         case KEY_NUM1:
            WaterGame.setUp(true);
            WaterGame.setLeft(true);
            return;
         case KEY_NUM2:
            WaterGame.setUp(true);
            return;
         case KEY_NUM3:
            WaterGame.setUp(true);
            WaterGame.setRight(true);
            return;
         case KEY_NUM4:
            WaterGame.setLeft(true);
            return;
         case KEY_NUM5:
            WaterGame.setFire(true);
            return;
         case KEY_NUM6:
            WaterGame.setRight(true);
            return;
         case KEY_NUM7:
            WaterGame.setDown(true);
            WaterGame.setLeft(true);
            return;
         case KEY_NUM8:
            WaterGame.setDown(true);
            return;
         case KEY_NUM9:
            WaterGame.setDown(true);
            WaterGame.setRight(true);
            return;
         default:
         }
      }
   }

   public void keyReleased(int keyCode) {
      int action = this.getGameAction(keyCode);
      switch(action) {
      case UP:
         WaterGame.setUp(false);
         return;
      case LEFT:
         WaterGame.setLeft(false);
         return;
      case RIGHT:
         WaterGame.setRight(false);
         return;
      case DOWN:
         WaterGame.setDown(false);
         return;
      case FIRE:
         WaterGame.setFire(false);
         return;
      default:
         switch(keyCode) {
         case KEY_NUM1:
            WaterGame.setUp(false);
            WaterGame.setLeft(false);
            return;
         case KEY_NUM2:
            WaterGame.setUp(false);
            return;
         case KEY_NUM3:
            WaterGame.setUp(false);
            WaterGame.setRight(false);
            return;
         case KEY_NUM4:
            WaterGame.setLeft(false);
            return;
         case KEY_NUM5:
            WaterGame.setFire(false);
            return;
         case KEY_NUM6:
            WaterGame.setRight(false);
            return;
         case KEY_NUM7:
            WaterGame.setDown(false);
            WaterGame.setLeft(false);
            return;
         case KEY_NUM8:
            WaterGame.setDown(false);
            return;
         case KEY_NUM9:
            WaterGame.setDown(false);
            WaterGame.setRight(false);
         default:
         }
      }
   }

   public final int getCanvasWidth() {
      return this.getWidth();
   }

   public final int getGameHeight() {
      return this.getHeight() - overlayHeight;
   }

   /**
    * The command is not used; this only marks the label strip for redraw on the next frame, which
    * reads the current left and right commands.
    */
   public final void resetOverlay(Command command) {
      overlayDrawn = false;
   }

   public void commandAction(Command command, Displayable displayable) {
      // The displayable is ignored, which is why keyPressed can pass null; every command is cast
      // to GameCommand before it reaches the game.
      WaterGame.pressKey((GameCommand)command);
   }

   public final void setBufferFont(Font font) {
      backBuffer.setFont(font);
   }

   public final WaterGame getGame() {
      return game;
   }

   public final void openUrl(String url) {
      try {
         startup.platformRequest(url);
      } catch (Exception e) {
         throw rethrow(e);
      }
   }

   // passes a checked exception on without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets the original exception object leave as is; the RuntimeException
      // return type only lets callers write throw rethrow(e).
      throw (T)thrown;
   }
}
