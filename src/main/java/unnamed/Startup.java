package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one GameCanvas, which then runs the game on its own
 * thread.
 */
public class Startup extends MIDlet {
   // The game reads its resources through this instance's class.
   public static Startup instance;

   protected void startApp() {
      // startApp runs again after every pauseApp; the canvas is made only on the first call.
      if (instance == null) {
         instance = this;
         GameCanvas canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(canvas);
         canvas.init(this);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
