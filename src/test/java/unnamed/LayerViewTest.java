package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * A view of 100x80 layers over the game running in this JVM, which paints them. Each layer is
 * first covered with a colour the game never paints, so a repaint shows where it is gone.
 */
public class LayerViewTest {
   private static final int MARK = 0x123456;
   private LayerView view;

   @Before
   public void paintedAtTheOrigin() throws Exception {
      this.view = new LayerView(100, 80, Font.getDefaultFont(), PhoneHost.inProcess());
      this.view.setPosition(0, 0);
      this.view.refresh();
   }

   private void markAll() {
      int[] left = {this.view.firstLeft(), this.view.secondLeft()};
      int[] top = {this.view.firstTop(), this.view.secondTop()};
      for(int layer = 0; layer < 4; ++layer) {
         Graphics graphics = this.view.layerGraphics(layer);
         graphics.setColor(MARK);
         graphics.fillRect(left[layer & 1], top[layer >> 1], 100, 80);
      }
   }

   // which of the four layers still show the mark, as a string of 0 and 1 in layer order
   private String unpainted() {
      Image image = Image.createImage(400, 240);
      this.view.draw(image.getGraphics());
      int[] left = {this.view.firstLeft(), this.view.secondLeft()};
      int[] top = {this.view.firstTop(), this.view.secondTop()};
      StringBuilder marks = new StringBuilder();
      int[] pixel = new int[1];
      for(int layer = 0; layer < 4; ++layer) {
         image.getRGB(pixel, 0, 1, left[layer & 1] + 50, top[layer >> 1] + 40, 1, 1);
         marks.append((pixel[0] & 0xffffff) == MARK ? '1' : '0');
      }
      return marks.toString();
   }

   @Test
   public void crossingOneCellEdgeMovesAndRepaintsOnlyTheLayersLeftBehind() {
      this.markAll();
      // Still within the same cells: nothing moves.
      this.view.setPosition(99, 79);
      this.view.refresh();
      assertEquals("1111", this.unpainted());
      this.view.setPosition(100, 0);
      assertEquals(200, this.view.firstLeft());
      assertEquals(300, this.view.firstRight());
      assertEquals(100, this.view.secondLeft());
      assertEquals(200, this.view.secondRight());
      this.view.refresh();
      assertEquals("0101", this.unpainted());
      this.view.setPosition(100, 80);
      assertEquals(160, this.view.firstTop());
      assertEquals(240, this.view.firstBottom());
      assertEquals(80, this.view.secondTop());
      assertEquals(160, this.view.secondBottom());
      this.markAll();
      this.view.refresh();
      assertEquals("0011", this.unpainted());
   }

   @Test
   public void aFarOffPositionThenTheRealOneRepaintsEveryLayer() {
      this.markAll();
      this.view.setPosition(-9999, -9999);
      this.view.setPosition(0, 0);
      this.view.refresh();
      assertEquals("0000", this.unpainted());
   }
}
