/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. It holds only what
 * GameCanvas uses: a Canvas that takes the whole screen from its constructor.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }

   /**
    * A full-screen canvas holds no commands, so there is nothing to remove. The game passes null
    * on its first mode change, which a phone ignores.
    */
   public void removeCommand(Command command) {
   }
}
