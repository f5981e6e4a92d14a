package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cached picture of the ground: four off-screen images the size of the game area, laid as a
 * 2x2 grid over the zoomed world so that together they always cover the visible area. A layer is
 * repainted whole only when it moves to another grid cell; in between, the game updates its
 * picture block by block.
 */
public final class LayerView {
   private final int width;
   private final int height;
   private final WaterGame game;
   private final Image[] images = new Image[4];
   private final Graphics[] graphics = new Graphics[4];
   // Layer i lies in column i & 1 and row i >> 1 of the grid.
   private final int[] columnLeft = new int[2];
   private final int[] rowTop = new int[2];
   private final boolean[] marked = new boolean[4];

   public LayerView(int width, int height, Font font, WaterGame game) {
      this.width = width;
      this.height = height;
      this.game = game;

      for(int layer = 0; layer < 4; ++layer) {
         this.images[layer] = Image.createImage(width, height);
         this.graphics[layer] = this.images[layer].getGraphics();
         this.graphics[layer].setFont(font);
         // Nothing is painted yet, so every layer waits for its first refresh.
         this.marked[layer] = true;
      }
   }

   /**
    * x and y are the visible area's top-left corner in zoomed-world pixels. The area starts in
    * the cell holding that corner and reaches at most into the next cell on each axis. Each cell
    * goes to the grid column (or row) of its parity, so crossing one cell edge moves only the
    * column or row that the view left behind. A mark stays until refresh, which is how a far-off
    * position followed by the real one repaints every layer.
    */
   public void setPosition(int x, int y) {
      int cellX = cellOf(x, this.width);
      int cellY = cellOf(y, this.height);

      for(int cell = cellX; cell <= cellX + 1; ++cell) {
         int column = cell & 1;
         if (this.columnLeft[column] != cell * this.width) {
            this.columnLeft[column] = cell * this.width;
            this.marked[column] = true;
            this.marked[column + 2] = true;
         }
      }

      for(int cell = cellY; cell <= cellY + 1; ++cell) {
         int row = cell & 1;
         if (this.rowTop[row] != cell * this.height) {
            this.rowTop[row] = cell * this.height;
            this.marked[row << 1] = true;
            this.marked[(row << 1) + 1] = true;
         }
      }
   }

   // rounds down, also for negative positions
   private static int cellOf(int position, int size) {
      int cell = position / size;
      if (position < 0 && cell * size != position) {
         --cell;
      }

      return cell;
   }

   /**
    * Repaints each marked layer whole. Its Graphics is first translated so that the game draws
    * in zoomed-world pixels, and clipped to the layer's own area.
    */
   public void refresh() {
      for(int layer = 0; layer < 4; ++layer) {
         if (this.marked[layer]) {
            this.marked[layer] = false;
            int left = this.columnLeft[layer & 1];
            int top = this.rowTop[layer >> 1];
            Graphics layerGraphics = this.graphics[layer];
            layerGraphics.translate(-left - layerGraphics.getTranslateX(), -top - layerGraphics.getTranslateY());
            layerGraphics.setClip(left, top, this.width, this.height);
            this.game.paintGround(layerGraphics, left, left + this.width, top, top + this.height);
         }
      }
   }

   // The game has already translated graphics by the camera.
   public void draw(Graphics graphics) {
      for(int layer = 0; layer < 4; ++layer) {
         graphics.drawImage(this.images[layer], this.columnLeft[layer & 1], this.rowTop[layer >> 1], 20);
      }
   }

   public Graphics layerGraphics(int layer) {
      return this.graphics[layer];
   }

   public int firstLeft() {
      return this.columnLeft[0];
   }

   public int firstRight() {
      return this.columnLeft[0] + this.width;
   }

   public int secondLeft() {
      return this.columnLeft[1];
   }

   public int secondRight() {
      return this.columnLeft[1] + this.width;
   }

   public int firstTop() {
      return this.rowTop[0];
   }

   public int firstBottom() {
      return this.rowTop[0] + this.height;
   }

   public int secondTop() {
      return this.rowTop[1];
   }

   public int secondBottom() {
      return this.rowTop[1] + this.height;
   }
}
