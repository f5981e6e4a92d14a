package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * One launch of the game in its own JVM: MicroEmulator's headless phone starts the MIDlet, and
 * this answers the test's commands on standard input, one "@" line each. Record stores are files
 * under the JVM's user.home, so a later launch on the same folder finds them; the JVM ends when
 * the game leaves. Started with the Idle MIDlet instead of the game, it only seeds record stores.
 * Stores are read and written through the game's own RecordStoreIO.
 */
public final class PhoneHost {
   private static Displayable hiddenCanvas;
   private static WaterGame inProcess;

   public static void main(String[] args) throws Exception {
      Headless.main(new String[] {"--rms", "file", "--quit", "--appclassloader", "system", args[0]});
      // A platformRequest is told to the test at once, before the game leaves.
      MicroEmulator phone = MIDletBridge.getMicroEmulator();
      MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(PhoneHost.class.getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (proxy, method, arguments) -> {
               if (method.getName().equals("platformRequest")) {
                  System.out.println("!" + arguments[0]);
               }
               return method.invoke(phone, arguments);
            }));
      System.out.println("@ready");
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
      for(String line = input.readLine(); line != null; line = input.readLine()) {
         String answer;
         try {
            answer = answer(line.split(" "));
         } catch (Exception e) {
            answer = "missing " + e;
         }
         System.out.println("@" + answer);
      }
   }

   private static String answer(String[] word) throws Exception {
      switch (word[0]) {
         case "press":
            display().keyPressed(Integer.parseInt(word[1]));
            return "ok";
         case "release":
            display().keyReleased(Integer.parseInt(word[1]));
            return "ok";
         case "screen":
            return screen();
         case "long":
            return String.valueOf(RecordStoreIO.loadLong(word[1]));
         case "int":
            return String.valueOf(RecordStoreIO.loadInt(word[1]));
         case "bool":
            return String.valueOf(RecordStoreIO.loadBoolean(word[1]));
         case "shorts": {
            short[] values = new short[Integer.parseInt(word[2])];
            RecordStoreIO.loadShortArray(values, word[1]);
            return join(values);
         }
         case "ints": {
            int[] values = new int[Integer.parseInt(word[2])];
            RecordStoreIO.loadIntArray(values, word[1]);
            return join(values);
         }
         case "longs": {
            long[] values = new long[Integer.parseInt(word[2])];
            RecordStoreIO.loadLongArray(values, word[1]);
            return join(values);
         }
         case "seedlong":
            RecordStoreIO.saveLong(Long.parseLong(word[2]), word[1]);
            return "ok";
         case "seedint":
            RecordStoreIO.saveInt(Integer.parseInt(word[2]), word[1]);
            return "ok";
         case "seedints": {
            int[] values = new int[word.length - 2];
            for(int index = 0; index < values.length; ++index) {
               values[index] = Integer.parseInt(word[index + 2]);
            }
            RecordStoreIO.saveIntArray(values, word[1], -1);
            return "ok";
         }
         case "hide":
            // Another screen in front hides the canvas, as an incoming call would.
            hiddenCanvas = display().getCurrent();
            Display.getDisplay(Startup.instance).setCurrent(new Form("call"));
            return "ok";
         case "show":
            Display.getDisplay(Startup.instance).setCurrent(hiddenCanvas);
            return "ok";
         default:
            return "unknown";
      }
   }

   /**
    * The game run in the test's own JVM, for the rules that need its classes at work beside it.
    * Its state is static, so it starts once; FIRE pages through the help into play, where the
    * game has a zoom to paint at. Record stores are kept in memory.
    */
   static synchronized WaterGame inProcess() throws Exception {
      if (inProcess == null) {
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[] {"--appclassloader", "system", Startup.class.getName()});
         while(!WaterGame.loaded) {
            Thread.sleep(100);
         }
         for(int page = 0; page < 5; ++page) {
            Thread.sleep(300);
            display().keyPressed(Phone.FIRE);
            display().keyReleased(Phone.FIRE);
         }
         Thread.sleep(1000);
         inProcess = ((GameCanvas)display().getCurrent()).getGame();
      }
      return inProcess;
   }

   private static String join(Object values) {
      StringBuilder text = new StringBuilder();
      for(int index = 0; index < Array.getLength(values); ++index) {
         text.append(index == 0 ? "" : " ").append(Array.get(values, index));
      }
      return text.toString();
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   // Runs nothing, so that record stores can be written before the game's next launch reads them.
   public static final class Idle extends MIDlet {
      protected void startApp() {
      }

      protected void pauseApp() {
      }

      protected void destroyApp(boolean unconditional) {
      }
   }

   // the screen as hex RGB pixels, row by row
   private static String screen() {
      MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      StringBuilder text = new StringBuilder(width + "x" + height);
      for (int pixel : pixels) {
         text.append(' ').append(Integer.toHexString(pixel & 0xffffff));
      }
      return text.toString();
   }
}
