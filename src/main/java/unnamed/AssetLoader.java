package unnamed;

/**
 * One step of the loading screen. The game draws everything it shows itself, so there is no
 * asset to read; the step only has to be passed once.
 */
public final class AssetLoader {
   private static boolean loaded = false;

   public static void load() {
      loaded = true;
   }

   public static boolean isLoaded() {
      return loaded;
   }
}
