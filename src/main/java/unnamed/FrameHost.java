/*
 * Declares what the game can ask of its display host: screen size, frame timing and throttling,
 * the soft-key label strip, buffer font, URL requests and shutdown.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface FrameHost {
   int getCanvasWidth();

   int getGameHeight();

   void resetTiming();

   void setThrottle(boolean enabled);

   long getFps();

   void quit();

   void resetOverlay(Command command);

   void removeCommand(Command command);

   void setBufferFont(Font font);

   WaterGame getGame();

   void init(Startup startup);

   void setFrameBudget(long milliseconds);

   void openUrl(String url);
}
