package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A soft-key command that carries its slot in WaterGame's command table, so a press can be
 * latched in keyDown by that slot.
 */
public class GameCommand extends Command {
   private final int id;

   public GameCommand(String label, int commandType, int priority, int id) {
      super(label, commandType, priority);
      this.id = id;
   }

   public int getId() {
      return this.id;
   }
}
