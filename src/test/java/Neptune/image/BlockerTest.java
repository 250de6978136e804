/*
 * Drives Blocker, an image-based area editor that reads outlined areas from a .dat keyword file.
 * It calls Blocker's own mouse and key listeners on the event thread and paints into an off-screen
 * image, then reads totalArea. The tests cover reading, saving and reloading areas, save failures
 * reported in a dialog, shoelace areas of rings traced either way, inserting and deleting points,
 * and calibration through setcs. Each test opens at most two Blocker windows, and close disposes
 * the last one.
 */
package Neptune.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives Blocker through its own listeners on the event thread. Needs a display (xvfb-run).
 */
class BlockerTest {
   @TempDir File dir;
   /**
    * Stays null until open runs, so close skips disposal when a test was skipped before opening.
    */
   Blocker b;

   @BeforeEach
   void image() throws Exception {
      // Skips every test when there is no display. The blank 400x300 bitmap only serves as the map
      // image.
      Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
      ImageIO.write(new BufferedImage(400,300,BufferedImage.TYPE_3BYTE_BGR),"bmp",new File(dir,"map.bmp"));
   }
   @AfterEach
   void close() throws Exception {
      if(b!=null) SwingUtilities.invokeAndWait(() -> b.jframe.dispose());
   }
   /** Opens map.bmp with the data file name.dat holding the given lines. */
   Blocker open(String name,String... dat) throws Exception {
      if(dat.length>0) Files.write(new File(dir,name+".dat").toPath(),java.util.Arrays.asList(dat));
      // Both names are given without an extension. The test writes map.bmp and name.dat so that
      // they match.
      b=new Blocker(dir+"/map",dir+"/"+name);
      return b;
   }
   void move(int x,int y) throws Exception {
      // Takes the first registered listener as Blocker's own. Moving first lets the press act at
      // the hovered position.
      SwingUtilities.invokeAndWait(() -> b.getMouseMotionListeners()[0].mouseMoved(
            new MouseEvent(b,MouseEvent.MOUSE_MOVED,0,0,x,y,0,false)));
   }
   void click(int x,int y) throws Exception {
      move(x,y);
      SwingUtilities.invokeAndWait(() -> b.getMouseListeners()[0].mousePressed(
            new MouseEvent(b,MouseEvent.MOUSE_PRESSED,0,0,x,y,1,false,MouseEvent.BUTTON1)));
   }
   void press(int code) throws Exception {
      SwingUtilities.invokeAndWait(() -> b.jframe.getKeyListeners()[0].keyPressed(
            new KeyEvent(b.jframe,KeyEvent.KEY_PRESSED,0,0,code,KeyEvent.CHAR_UNDEFINED)));
   }
   /** Paints into an off-screen image, as the screen does, and returns the total acreage. */
   double paint() throws Exception {
      // Same size as the bitmap, so paint draws exactly as on screen.
      BufferedImage img=new BufferedImage(400,300,BufferedImage.TYPE_INT_RGB);
      // A one-element array lets the event-thread lambda hand the value back.
      double[] total=new double[1];
      SwingUtilities.invokeAndWait(() -> {
         b.paint(img.getGraphics());
         total[0]=b.totalArea;
      });
      return total[0];
   }

   @Test
   void readsAreasShowsAcresAndSavesThemForReading() throws Exception {
      // The indented lines continue areaField with its third and fourth points.
      open("map","c1 = 0.0","c2 = 2.0","factor = 21780",
            "area0 = 10 10 110 10 110 110 10 110",
            "areaField = 200 50 350 60","   330 200","   220 180");
      // 2 ft per pixel: 200 ft square = 0.918 ac, and the quadrilateral is 17550 px = 1.612 ac
      assertEquals(0.918+1.612,paint(),0.001);
      String saved=dir+"/saved";
      // invokeLater is used because the 's' handler shows a modal dialog that blocks the event
      // thread until answerDialog presses OK from the test thread.
      SwingUtilities.invokeLater(() -> b.jframe.getKeyListeners()[0].keyTyped(
            new KeyEvent(b.jframe,KeyEvent.KEY_TYPED,0,0,KeyEvent.VK_UNDEFINED,'s')));
      answerDialog(saved);
      // Waits until the save handler has finished before reading the file.
      SwingUtilities.invokeAndWait(() -> {});
      String text=Files.readString(new File(saved+".dat").toPath());
      // factor is written back as a double.
      assertTrue(text.startsWith("c1 = 0.0\nc2 = 2.0\nfactor = 21780.0\narea"),text);
      b.jframe.dispose();
      // Replaces b, so the AfterEach disposes this second window.
      open("saved");
      assertEquals(2,b.areas.size());
      assertEquals(2.0,b.c2);
      assertEquals(0.918+1.612,paint(),0.001);
   }
   @Test
   void aSaveThatCannotWriteSaysSo() throws Exception {
      open("map","area0 = 10 10 110 10 110 110 10 110");
      SwingUtilities.invokeLater(() -> b.jframe.getKeyListeners()[0].keyTyped(
            new KeyEvent(b.jframe,KeyEvent.KEY_TYPED,0,0,KeyEvent.VK_UNDEFINED,'s')));
      // The first dialog asks for the name. Writing into a missing folder fails, and the second
      // dialog, answered with null, only reports the failure.
      answerDialog(dir+"/nofolder/saved");
      String shown=answerDialog(null);
      assertTrue(shown.startsWith("Save failed: ")&&shown.contains("nofolder"),shown);
   }
   /** Types text (unless null) into the dialog that is showing and presses OK; returns its message. */
   String answerDialog(String text) throws Exception {
      // Polls up to 100 times at 100 ms intervals for a showing JDialog, then fails with "no
      // dialog".
      for(int tries=0;tries<100;tries++) {
         for(Window w:Window.getWindows()) {
            if(w instanceof JDialog&&w.isShowing()) {
               String[] shown=new String[1];
               SwingUtilities.invokeAndWait(() -> {
                  if(text!=null) ((JTextField)find(w,k -> k instanceof JTextField)).setText(text);
                  shown[0]=""+((JOptionPane)find(w,k -> k instanceof JOptionPane)).getMessage();
                  ((JButton)find(w,k -> k instanceof JButton&&"OK".equals(((JButton)k).getText()))).doClick();
               });
               return shown[0];
            }
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no dialog");
   }
   /** The first component inside c that passes test, searched depth first. */
   static Component find(Container c,Predicate<Component> test) {
      for(Component k:c.getComponents()) {
         if(test.test(k)) return k;
         if(k instanceof Container) {
            Component t=find((Container)k,test);
            if(t!=null) return t;
         }
      }
      return null;
   }

   @Test
   void areaIsTheShoelaceAreaWhicheverWayAConcaveRingRuns() throws Exception {
      // factor 2 turns the doubled shoelace sum into square pixels
      open("map","factor = 2",
            "areaL = 0 0 100 0 100 50 50 50 50 100 0 100",
            "areaR = 0 100 50 100 50 50 100 50 100 0 0 0",
            "areaShort = 5");
      assertEquals(7500.0+7500.0,paint(),1e-9);
   }

   @Test
   void insertPutsAPointOnTheSlantedEdgeUnderTheCursorOnly() throws Exception {
      open("map","area0 = 10 10 110 10 110 110 10 110",
            "area1 = 200 50 350 60 330 200 220 180");
      // On the line through the square's left edge, but far beyond the edge itself
      move(10,280);
      press(KeyEvent.VK_INSERT);
      assertEquals(4,b.areas.get(0).points.size());
      // On the right edge of the quadrilateral, from (350,60) to (330,200)
      move(340,130);
      press(KeyEvent.VK_INSERT);
      assertEquals(5,b.areas.get(1).points.size());
      assertEquals(340,b.areas.get(1).points.get(2).x);
      assertEquals(130,b.areas.get(1).points.get(2).y);
      assertEquals(2,b.aps.get(0).point);
   }

   @Test
   void deletingTheSelectedLastPointLeavesAPaintableTriangle() throws Exception {
      open("map","factor = 2","area0 = 10 10 110 10 110 110 10 110");
      // Selects the fourth corner. Deleting it leaves the triangle (10,10), (110,10), (110,110),
      // half of 10000 square pixels.
      click(10,110);
      press(KeyEvent.VK_DELETE);
      assertEquals(3,b.areas.get(0).points.size());
      assertEquals(5000.0,paint(),1e-9);
      // Deleting the rest leaves an empty area, which paints as nothing
      for(int[] p:new int[][]{{10,10},{110,10},{110,110}}) {
         click(p[0],p[1]);
         press(KeyEvent.VK_DELETE);
      }
      assertEquals(0.0,paint(),1e-9);
   }

   @Test
   void rightClickCalibrationMakesTheReadoutGiveTheTypedFeet() throws Exception {
      open("map","area0 = 10 10 110 10 110 110 10 110");
      // 100 pixels to the right are 200 ft south: 2 ft per pixel
      double[] feet=new double[2];
      SwingUtilities.invokeAndWait(() -> {
         // Ties a pixel offset of 100 to the feet (0,-200). translate(100,0) must then return
         // exactly those feet, and the 100-pixel square paints as 0.918 acres, as in the first
         // test.
         b.setcs(0,-200,100,0);
         b.translate(100,0);
         feet[0]=b.x;feet[1]=b.y;
      });
      assertEquals(0.0,feet[0],1e-9);
      assertEquals(-200.0,feet[1],1e-9);
      assertEquals(21780.0,b.factor,1e-6);
      assertEquals(0.918,paint(),0.001);
   }
}
