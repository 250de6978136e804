/*
 * Shows a BMP image in a window and lets the user trace polygonal areas on it, read the cursor's
 * offset in feet, chains and sections, and see each polygon's area in acres. The constructor loads
 * the image and a .dat file whose c1, c2 and factor calibrate pixels to ground units and whose
 * area keys give saved polygons. Key, mouse and motion listeners then edit shared fields that
 * paint renders. Areas hold Point objects in order, with a closing edge from the last point to the
 * first. The selection aps stores area and point indices, while pointedPoint stores the Point
 * references under the cursor. Because inserting or removing points shifts those indices, the
 * insert paths start from or replace the selection and delete clears it.
 */
package Neptune.image;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Keeps all view, cursor, calibration and polygon state in fields shared by the listeners and
 * paint; most handlers end by calling repaint so the title and drawing follow each change.
 */
class Blocker extends JPanel {
   /**
    * Viewport size, used to centre the cursor and to clamp scrolling; while both are zero the
    * cursor sits directly under the mouse.
    */
   int width=0,height=0;
   /**
    * Image pixel shown at the panel's top-left corner; paint draws the image at the negated offset
    * to scroll it.
    */
   int rootx=0,rooty=0;
   /**
    * Origin for the distance readout: paint converts the offset from here to the cursor into feet.
    * Left clicks, the a, b and B keys, and drags move it to the cursor.
    */
   int basex=0,basey=0;
   /**
    * Cursor position in image pixels, clamped to the image and snapped onto a nearby point by
    * mouseMoved.
    */
   int posx=0,posy=0;
   /**
    * x and y are the ground offset in feet written by translate; totalArea is the acre sum rebuilt
    * on each paint.
    */
   double x=0.0,totalArea=0.0;
   /**
    * Data name shown at the start of the window title.
    */
   String name;
   double y=0.0;
   // Default rotation coefficients and area scale factor
   double c1=-0.02522616,c2=8.160663906;double factor=1308.165625;
   BufferedImage bigImage;
   JFrame jframe;
   /**
    * Polygons in load and creation order; an area's index is its position here, which AreaPoint
    * records depend on.
    */
   Vector<Area>areas=new Vector<Area>();
   /**
    * Current selection as area and point indices; shift with an arrow key moves these points and
    * paint marks them.
    */
   Vector<AreaPoint> aps=new Vector<AreaPoint>();
   /**
    * Area that b and B append to; set by a, and left at the last area read by loadAreas.
    */
   Area currentArea;
   Point currentPoint;
   /**
    * Points within 5 pixels of the cursor, kept by reference so they can be found again with ==
    * after indices shift.
    */
   Vector<Point> pointedPoint=new Vector<Point>();
   boolean normalized=false;
   /**
    * Toggled by l and r: labelOn prefixes each area's label with its index, and redOn draws marks,
    * outlines and labels in red instead of black.
    */
   boolean labelOn=false;
   boolean redOn=false;

   /**
    * One argument names both the image (.bmp added) and the data file (.dat added); a second
    * argument gives a separate data name. Any exception during setup is printed and ends the
    * process.
    */
   public static void main(String[] args) {
      try {
         if(args.length<1)
         {
         	StringBuffer s=new StringBuffer();
         	s.append("ERROR: Syntax 'nt blocker filename'");
            JOptionPane.showMessageDialog(null,"\n\n"+s.toString(),
            			"Fatal error",JOptionPane.INFORMATION_MESSAGE);
            printInstructions();
            System.exit(0);
         }
         else if(args.length<2)
         {
         	new Blocker(args[0],args[0]);
         }
         else
         {
         	new Blocker(args[0],args[1]);
         }
        } catch(Exception exc){
         System.out.println(" Error found "+exc.toString());
         exc.printStackTrace(System.out);   System.exit(0);
        }
    }

   /**
    * Loads the image, calibration and saved areas before building the frame, which is sized to the
    * image's pixel dimensions. Key events go to the frame and mouse events go to this panel.
    */
   Blocker(String fn,String outName) 
      throws Exception
   {
      name=outName;
      bigImage=ImageIO.read(
      				new File(fn+".bmp"));
      // One reader supplies both the calibration and the areas; each readDouble call passes the
      // field's initial value as its second argument.
      Koffi kof=new Koffi(outName+".dat");
      c1=kof.readDouble("c1",-0.02522616);
      c2=kof.readDouble("c2",8.160663906);
      factor=kof.readDouble("factor",1308.165625);

      loadAreas(kof);

      jframe=new JFrame("Image processing");
      jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      setVisible(true);
      jframe.add(this);
      jframe.setSize(bigImage.getWidth(this),bigImage.getHeight(this));
      jframe.setVisible(true);

      // Character keys: s saves, l and r toggle display flags, t snaps close points together, a
      // starts an area at the cursor, b appends the cursor point and selects only it, and B
      // appends it and adds it to the selection.
      jframe.addKeyListener(new KeyListener()
         {
            public void keyTyped(KeyEvent ke)
            {
               char kch=ke.getKeyChar();
               if(kch=='s')
               {
                  save();
               }
               if(kch=='l')
               {
                  labelOn=!labelOn;
                  repaint();
               }
               if(kch=='r')
               {
                  redOn=!redOn;
                  repaint();
               }
               if(kch=='t') bringTogether();
               
               if(kch=='a')
               {
                  currentArea=new Area();
                  areas.add(currentArea);
                  currentPoint=new Point(posx,posy);
                  currentArea.add(currentPoint);
                  // Taking the last area and last point is correct because currentArea was just
                  // appended.
                  int areaIndex=areas.size()-1;
                  int pointIndex=currentArea.points.size()-1;
                  aps.clear();
                  aps.add(new AreaPoint(areaIndex,pointIndex));
                  // Moving the base here makes the readout measure from the point just placed.
                  basex=posx;basey=posy;
                  System.out.println(" Starting new area");
               } 
               if(kch=='b')
               {
                  currentPoint=new Point(posx,posy);
                  // Needs currentArea, set by a or by loading; if neither has happened, it is null
                  // here and the add throws.
                  currentArea.add(currentPoint);
                  int areaIndex=areas.size()-1;
                  int pointIndex=currentArea.points.size()-1;
                  aps.clear();
                  aps.add(new AreaPoint(areaIndex,pointIndex));
                  basex=posx;basey=posy;
                  System.out.println(" added point to area");
               }             
               if(kch=='B')
               {
                  currentPoint=new Point(posx,posy);
                  currentArea.add(currentPoint);
                  int areaIndex=areas.size()-1;
                  int pointIndex=currentArea.points.size()-1;
                  // Unlike b, keeps the earlier selection so that several placed points can be
                  // moved together.
                  aps.add(new AreaPoint(areaIndex,pointIndex));
                  basex=posx;basey=posy;
                  System.out.println(" added point to area");
               }             
      
            }
            // Arrow keys scroll the view and the cursor together, or with shift move every
            // selected point; control makes each step 50 pixels instead of 1. The scroll offset is
            // clamped afterwards and the panel repainted.
            public void keyPressed(KeyEvent kevent)
            {
               int kcode=kevent.getKeyCode();

               int singleMove=1;
               boolean shift=false;
               if(kevent.isShiftDown()) shift=true;
               if(kevent.isControlDown()) singleMove=50;
               if(kcode==KeyEvent.VK_INSERT)
               {
                  System.out.println(" INSERT pressed");
                  // INSERT is refused while a selection exists, so the inserted points become the
                  // whole new selection.
                  if(aps.size()!=0)
                  { 
                     JOptionPane.showMessageDialog(null,
                            "Cannot INSERT when points selected",
                            "Error",JOptionPane.INFORMATION_MESSAGE);
                  }
                  else
                  {
                     // Every area gets a point on each edge near the cursor, so an edge shared by
                     // two areas gains a point in both, and all of them are selected to move as
                     // one.
                     for(int areaIndex=0;areaIndex<areas.size();areaIndex++)
                     {
                        System.out.println("     Looking at area "+areaIndex);
                        Area area=areas.get(areaIndex);
                        for(int pointIndex=0;pointIndex<area.points.size();pointIndex++)
                        {
                           System.out.println("       Point "+pointIndex);
                           Point p1=area.points.get(pointIndex);
                           Point p2=area.points.get(0);
                           if(pointIndex+1<area.points.size())
                           {
                              p2=area.points.get(pointIndex+1);
                           }
                           boolean cont=false;
                           int px=posx;
                           int py=posy;
                           // Tests the cursor against each edge, including the closing edge from
                           // the last point to the first. Being within 5 pixels of the segment
                           // counts; t is the fraction along the edge of the nearest point.
                           double ex=p2.x-p1.x,ey=p2.y-p1.y;
                           double t=0.0;
                           // A zero-length edge keeps t at 0, which measures to p1 alone and
                           // avoids dividing by zero.
                           if(ex!=0.0||ey!=0.0)
                              t=Math.max(0.0,Math.min(1.0,((px-p1.x)*ex+(py-p1.y)*ey)/(ex*ex+ey*ey)));
                           if(Math.hypot(px-p1.x-t*ex,py-p1.y-t*ey)<5) cont=true;
	                        if(cont)
	                        {
	                           Point p=new Point(posx,posy);
	                           // Inserting at pointIndex+1 also covers the closing edge: from the
	                           // last point it appends, which places the new point between last
	                           // and first.
	                           area.points.insertElementAt(p,pointIndex+1);
	                           aps.add(new AreaPoint(areaIndex,pointIndex+1));   
	                           repaint();
	                           // Skips the edge that starts at the new point; that edge begins at
	                           // the cursor, so it would match at distance 0 and insert again on
	                           // every step.
	                           pointIndex++;
	                        }
                        } 
                     }
                  }
               }
               if(kcode==KeyEvent.VK_DELETE)
               {
                  System.out.println(" DELETE pressed");
                  if(aps.size()!=0)
                  {
                     System.out.println(" Deleting pointedPoints");
                     // Removes the points under the cursor, not the selected ones. A non-empty
                     // selection only allows the delete. The selection is then cleared, as its
                     // indices no longer name the same points.
                     for(int j=0;j<pointedPoint.size();j++)
                     {
                        Point p=pointedPoint.get(j);
                        removePoint(p);
                     }
                     pointedPoint.clear();
                     aps.clear();
                  }
               }  
               if(kcode==KeyEvent.VK_LEFT)
               {
                  if(shift)
                  {
                     for(int i=0;i<aps.size();i++)
                     {
                        AreaPoint p=aps.get(i);
                        int area=p.area;
                        int pt=p.point;
                        areas.get(area).points.get(pt).x-=singleMove;
                     }
                     repaint();
                  }
                  else
                  {
                     // Plain arrows move the scroll offset and the cursor by the same step, so the
                     // cursor keeps its place on screen.
                     rootx-=singleMove;
                     posx-=singleMove;
                  }
               }
               if(kcode==KeyEvent.VK_RIGHT)
               {
                  if(shift)
                  {
                     for(int i=0;i<aps.size();i++)
                     {
                        AreaPoint p=aps.get(i);
                        int area=p.area;
                        int pt=p.point;
                        areas.get(area).points.get(pt).x+=singleMove;
                     }
                     repaint();
                  }
                  else
                  {
                     rootx+=singleMove;
                     posx+=singleMove;
                  }
               }
               if(kcode==KeyEvent.VK_UP)
               {
                  if(shift)
                  {
                     for(int i=0;i<aps.size();i++)
                     {
                        AreaPoint p=aps.get(i);
                        int area=p.area;
                        int pt=p.point;
                        areas.get(area).points.get(pt).y-=singleMove;
                     }
                     repaint();
                  }
                  else
                  {
                     rooty-=singleMove;
                     posy-=singleMove;
                  }
               }
               if(kcode==KeyEvent.VK_DOWN)
               {
                  if(shift)
                  {
                     for(int i=0;i<aps.size();i++)
                     {
                        AreaPoint p=aps.get(i);
                        int area=p.area;
                        int pt=p.point;
                        areas.get(area).points.get(pt).y+=singleMove;
                     }
                     repaint();
                  }
                  else
                  {
                     rooty+=singleMove;
                     posy+=singleMove;
                  }
               }
               // Clamped after every key: rootx ends up between 0 and the image width minus the
               // viewport width. The cursor itself is not clamped here.
               if(rootx<0) rootx=0;
               if(rootx>bigImage.getWidth()-width) rootx=bigImage.getWidth()-width;
               if(rooty<0) rooty=0;
               if(rooty>bigImage.getHeight()-height) rooty=bigImage.getHeight()-height;
               
               repaint();
            }
            public void keyReleased(KeyEvent kevent){}
         });
      addMouseListener(new MouseAdapter()
         {
            // A left click sets the readout origin to the cursor. It then clears the selection if
            // nothing is under the cursor, or adds the hovered points to it. A right click
            // calibrates from the offset between the base and the cursor.
            public void mousePressed(MouseEvent me)
            {
               int btn=me.getButton();
               if(btn==MouseEvent.BUTTON1)
               {
                  basex=posx;basey=posy;
                  if(pointedPoint.size()==0) aps.clear();
                  else
                  {
                     for(int i=0;i<pointedPoint.size();i++)
                     {
                        Point p=pointedPoint.get(i);
                        // findAreaPoint returns null for points already selected, so repeated
                        // clicks on the same point add no duplicates.
                        AreaPoint ap=findAreaPoint(p);
                        if(ap!=null)
                        {
                           aps.add(ap);
                        }
                     }
                  }
               }
               else if(btn==MouseEvent.BUTTON3)
               {
                  String temp;
                  // A cancelled dialog returns null and text that is not an integer throws
                  // NumberFormatException; either one ends the handler before setcs.
                  temp=JOptionPane.showInputDialog("Input x change.").trim();
                  int x1=Integer.parseInt(temp);
                  temp=JOptionPane.showInputDialog("Input y change.").trim();
                  int y1=Integer.parseInt(temp);
                  // The measured pixel offset runs from the base to the cursor; the user types the
                  // ground offset in feet that it should map to.
                  int x2=posx;int y2=posy;
                  System.out.println(" setcs "+x1+" "+y1+" "+(x2-basex)+" "+(y2-basey));
                  setcs(x1,y1,x2-basex,y2-basey);
               }
               repaint();
            }
         });
      addMouseMotionListener(new MouseAdapter()
         {
            // Converts the mouse to image coordinates, clamps it, then collects every point within
            // 5 pixels on both axes. The cursor snaps to each match in turn, so later tests
            // compare against the snapped position.
            public void mouseMoved(MouseEvent mevent)
            {
               int x=mevent.getX();int y=mevent.getY();
               // While width and height are zero, this is the mouse position plus the scroll
               // offset.
               posx=x-width/2+rootx;
               posy=y-height/2+rooty;
               if(posx<0) posx=0;
               if(posx>bigImage.getWidth()-width) posx=bigImage.getWidth()-width;
               if(posy<0) posy=0;
               if(posy>bigImage.getHeight()-height) posy=bigImage.getHeight()-height;
               // Rebuilt on each move, so it holds only what is near the current cursor.
               pointedPoint.clear();
               for(int areaIndex=0;areaIndex<areas.size();areaIndex++)
               {
                  Area area=areas.get(areaIndex);
                  for(int pi=0;pi<area.points.size();pi++)
                  {
                     Point p=area.points.get(pi);
                     if(Math.abs(p.x-posx)<5.0&&
                        Math.abs(p.y-posy)<5.0)
                     {
                        pointedPoint.add(p);
                        posx=p.x;
                        posy=p.y;
                     }
                  }               
               }          
               repaint();
            }
            // Each drag event moves the base to the new cursor, so the title shows the step since
            // the last event rather than since the press. No snapping happens while dragging.
            public void mouseDragged(MouseEvent mevent)
            {
               posx=mevent.getX()-width/2+rootx;
               posy=mevent.getY()-height/2+rooty;
               if(posx<0) posx=0;
               if(posx>bigImage.getWidth()-width) posx=bigImage.getWidth()-width;
               if(posy<0) posy=0;
               if(posy>bigImage.getHeight()-height) posy=bigImage.getHeight()-height;
               jframe.setTitle(" Moved "+(posx-basex)+" "+(posy-basey));
               basex=posx;basey=posy;
               repaint();
            }
         });
      repaint();
   }
   /**
    * Writes the cursor's ground offset from the base into the title, then draws the scrolled
    * image, the hover and selection marks, and each area's outline and acre label, summing
    * totalArea along the way.
    */
   public void paint(Graphics g)
   {
      // Sets x and y, which the readouts below format.
      translate(posx-basex,posy-basey);
      double d=Math.sqrt(x*x+y*y);

      String sFeetX=String.format("%1$1.0f",x);
      String sFeetY=String.format("%1$1.0f",y);
      String sFeetDist=String.format("%1$1.0f",d);

      // Chains are 66 feet and sections 5280 feet, so x=1320 reads 20.00 chains and 0.250
      // sections.
      double xx=x/66.0;double yy=y/66.0;double dd=d/66.0;
      String sChainsX=String.format("%1$1.2f",xx);
      String sChainsY=String.format("%1$1.2f",yy);
      String sChainsDist=String.format("%1$1.2f",dd);

      xx=x/5280.0;yy=y/5280.0;dd=d/5280.0;
      String sSectionsX=String.format("%1$1.3f",xx);
      String sSectionsY=String.format("%1$1.3f",yy);
      String sSectionsDist=String.format("%1$1.3f",dd);
      
      String sTotal=String.format("%1$1.2f",totalArea);
      
      jframe.setTitle(
         name+
         " Feet ("+sFeetX+","+sFeetY+") = "+
         sFeetDist+"   "+
         "Chains ("+sChainsX+","+sChainsY+") = "+
         sChainsDist+"    "+
         "Sections ("+sSectionsX+","+sSectionsY+") = "+
         sSectionsDist+
         " Total area "+sTotal);
      g.setColor(Color.black);
      // The single colour set here serves the marks, outlines and labels drawn after the image.
      if(redOn) g.setColor(Color.red);
      
      // The black argument fills any transparent image pixels.
      g.drawImage(bigImage,-rootx,-rooty,Color.black,this);
      if(pointedPoint.size()!=0)
      {
         for(int i=0;i<pointedPoint.size();i++)
         {
            Point po=pointedPoint.get(i);
            AreaPoint ap=findAreaPoint(po);
            // Draws a disc of diameter 10 centred on the point, in screen coordinates after
            // subtracting the scroll offset.
            g.fillOval(po.x-5-rootx,po.y-5-rooty,10,10);
         }
      }
      for(int i=0;i<aps.size();i++)
      {
         AreaPoint ap=aps.get(i);
         int areaIndex=ap.area;
         int pi=ap.point;
         Point p=areas.get(areaIndex).points.get(pi);
         g.fillOval(p.x-5-rootx,p.y-5-rooty,10,10);
      }
         
      // Reset after the title was set above, so the title shows the total from the previous paint.
      totalArea=0;
      for(int areaIndex=0;areaIndex<areas.size();areaIndex++)
      {
         Area a=areas.get(areaIndex);
         // An area whose points were all deleted has nothing to draw or label.
         if(a.points.size()==0) continue;
         Point first=a.points.get(0);
         double sum=0.0;
         // Bounding box, used only to centre the label.
         int maxx=-1000000,minx=1000000;
         int maxy=-1000000,miny=1000000;
         for(int pi=0;pi<a.points.size();pi++)
         {
            Point p1=a.points.get(pi);
            Point p2=a.points.get(0);
            // Wrapping to the first point closes the polygon.
            if(pi+1<a.points.size()) p2=a.points.get(pi+1);
            // Five offset copies of each edge, shifted in a plus shape, draw a line about three
            // pixels wide.
            g.drawLine(p1.x-rootx,p1.y-1-rooty,
                  p2.x-rootx,p2.y-1-rooty);
            g.drawLine(p1.x-1-rootx,p1.y-rooty,
                  p2.x-1-rootx,p2.y-rooty);
            g.drawLine(p1.x-rootx,p1.y-rooty,
                  p2.x-rootx,p2.y-rooty);
            g.drawLine(p1.x-rootx,p1.y+1-rooty,
                  p2.x-rootx,p2.y+1-rooty);
            g.drawLine(p1.x+1-rootx,p1.y-rooty,
                  p2.x+1-rootx,p2.y-rooty);
            if(p1.x<minx) minx=p1.x;
            if(p1.x>maxx) maxx=p1.x;
            if(p1.y<miny) miny=p1.y;
            if(p1.y>maxy) maxy=p1.y;
            // Fan triangles use the first point as apex, so pi runs from 1 to n-2, and with fewer
            // than 3 points the sum stays 0. The square (0,0),(10,0),(10,10),(0,10) gives
            // 100+100=200, twice its pixel area.
            if(pi>0&&pi<a.points.size()-1)
            {
               // Shoelace sum over the triangle fan from the first point
               sum+=(double)(p1.x-first.x)*(p2.y-first.y)-(double)(p2.x-first.x)*(p1.y-first.y);
            }               
         }
         // Dividing by factor turns the doubled pixel area into acres; abs makes clockwise and
         // counter-clockwise tracing agree.
         totalArea+=Math.abs(sum/factor);
         
         String s=String.format("%1$1.0f ac",Math.abs(sum/factor));
         if(labelOn) s="("+areaIndex+")"+s;
         g.setFont(g.getFont().deriveFont(Font.BOLD,20.0F));
         
         // The label goes at the bounding-box centre, which can lie outside a concave polygon.
         g.drawString(s,(minx+maxx)/2-rootx,(miny+maxy)/2-rooty);
      }
   }
   /**
    * Applies the rotation-and-scale matrix [[c1,c2],[-c2,c1]] to a pixel offset to give feet in x
    * and y; with c1=0 and c2=10, (0,10) maps to (100,0).
    */
   void translate(int x2,int y2)
   {
      x=c1*(1.0*x2)+c2*(1.0*y2);
      y=-c2*(1.0*x2)+c1*(1.0*y2);
   }
   /**
    * Solves translate's equations for c1 and c2 so that the pixel offset (xp,yp) maps exactly to
    * (x,y): x=100, y=0, xp=0, yp=10 gives c1=0 and c2=10. When xp and yp are both zero, the
    * denominator is 0 and c1 and c2 become NaN.
    */
   void setcs(int x,int y,int xp,int yp)
   {
      c1=(1.0*x*xp+y*yp)/(xp*xp+yp*yp);
      c2=(-1.0*xp*y+x*yp)/(xp*xp+yp*yp);
      System.out.println(" c1 "+c1+"  c2 "+c2);
      // factor starts as feet per pixel, the length ratio of the two offsets.
      factor=Math.sqrt(x*x+y*y)/Math.sqrt(xp*xp+yp*yp);
      System.out.println(" Factor is "+factor);
      // Square feet per square pixel times 640/5280² gives acres per square pixel; taking 2 over
      // that lets paint divide the doubled shoelace sum directly. At 10 feet per pixel, factor
      // becomes 871.2.
      factor=factor*factor*640.0/5280.0/5280.0;
      factor=2.0/factor;
      System.out.println(" Factor is "+factor);
   }
   /**
    * Ordered vertices of one polygon; the last point connects back to the first when the polygon
    * is drawn, measured or inserted into.
    */
   class Area
   {
      Vector<Point> points=new Vector<Point>();
      void add(Point p)
      {
         points.add(p);
      }      
      /**
       * Console listing of consecutive point pairs; unlike the drawing, it leaves out the closing
       * edge.
       */
      void print()
      {
         if(points.size()==0)
         {
            System.out.println(" (No points in area)");
         }
         else if(points.size()==1)
         {
            System.out.println("  Single point ("+points.get(0).x+","+points.get(0).y+")");
         }
         else
         {
            for(int i=1;i<points.size();i++)
            {
               System.out.println(
                  "  Section "+i+": ("+
                  points.get(i-1).x+","+
                  points.get(i-1).y+") to ("+
                  points.get(i).x+","+
                  points.get(i).y+")");
               
            }
         }
      }
   }
   /**
    * Mutable, so moves and snapping change it in place; the == lookups compare identity, not
    * coordinates.
    */
   class Point
   {
      int x,y;
      Point(int x2,int y2)
      {
         x=x2;y=y2;
      }
   }
   /**
    * Index pair into areas and into that area's points; it goes stale when a point is inserted or
    * removed before it.
    */
   class AreaPoint
   {
      int area,point;
      AreaPoint(int a,int p)
      {
         area=a;point=p;
      }
   }
   /**
    * Linear scan of the selection for an exact index pair.
    */
   boolean isThereAlready(int area,int p)
   {
      for(int i=0;i<aps.size();i++)
      {
         AreaPoint ap=aps.get(i);
         if(ap.area==area&&ap.point==p) return true;
      }
      return false;
   }
   /**
    * Finds p by reference and returns its indices, or null when p is in no area or is already
    * selected; mousePressed skips both kinds of null alike.
    */
   AreaPoint findAreaPoint(Point p)
   {
      for(int areaIndex=0;areaIndex<areas.size();areaIndex++)
      {
         Area area=areas.get(areaIndex);
         for(int pi=0;pi<area.points.size();pi++)
         {
            Point pt=area.points.get(pi);
            if(pt==p) 
            {
               if(isThereAlready(areaIndex,pi)) 
                  return null;
               else return new AreaPoint(areaIndex,pi);
            }
         }
      }
      return null;
   }
   /**
    * Inserts the integer midpoint between point and the point after it, wrapping from last to
    * first, and makes it the only selection; (3,0) and (6,0) give (4,0) because the division
    * truncates.
    */
   void insertAreaPoint(Point point)
   {
      for(int a=0;a<areas.size();a++)
      {
         System.out.println("      area "+a);
         Area area=areas.get(a);
         for(int pIndex=0;pIndex<area.points.size();pIndex++)
         {
            System.out.println("        point "+pIndex);
            Point p=area.points.get(pIndex);
            if(p==point)
            {
               System.out.println(" Before adding:");
               area.print();
               System.out.println(" Found it at "+p.x+" "+p.y);
               int nextPointIndex=pIndex+1;
               // For the last point, the new one goes in at index 0, which in a closed polygon
               // also lies between last and first.
               if(nextPointIndex>area.points.size()-1) nextPointIndex=0;
               Point p2=area.points.get(nextPointIndex);
               System.out.println(" Next point at "+p2.x+" "+p2.y);
               Point newPoint=new Point((p.x+p2.x)/2,
                          (p.y+p2.y)/2);
               System.out.println(" New point at "+newPoint.x+" "+newPoint.y);
               area.points.add(nextPointIndex,newPoint);
               System.out.println(" After adding:");
               area.print();
               aps.clear();
               aps.add(new AreaPoint(a,nextPointIndex));
               return; 
            }
         }
      }
   }
   /**
    * Writes the calibration, then every area under a key starting with "area", the prefix
    * loadAreas looks for. A failure is shown in a message dialog.
    */
   void save()
   {
      try
      {
         // A cancelled dialog returns null, which string concatenation turns into the file name
         // null.dat.
         String fname=JOptionPane.showInputDialog("Input the name of the data file (.dat will be added).");
         LimitedPrintStream lps=new LimitedPrintStream(fname+".dat");
         lps.println("c1 = "+c1);
         lps.println("c2 = "+c2);
         lps.println("factor = "+factor);

         for(int a=0;a<areas.size();a++)
         {
            // The key joins area, the chosen name and the index, and the point lines follow as its
            // value; loadAreas reads each key's integers back as x,y pairs.
            lps.println("area"+fname+a+" = ");
            Area area=areas.get(a);
            for(int i=0;i<area.points.size();i++)
            {
               Point p=area.points.get(i);
               lps.println("   "+p.x+" "+p.y);
            }       
         }
         // PrintStream keeps write errors to itself; checkError brings them out.
         lps.close();
         if(lps.checkError()) throw new Exception("Error writing "+fname+".dat");
      }
      catch(Exception e)
      {
         JOptionPane.showMessageDialog(null,"Save failed: "+e,"Error",JOptionPane.ERROR_MESSAGE);
      }
   }
   /**
    * Each keyword starting with area becomes a new Area, in the reader's keyword order, with its
    * integers taken as x,y pairs. An odd trailing value is dropped, so 5 values make 2 points.
    * currentArea ends as the last area read.
    */
   void loadAreas(Koffi k) throws Exception
   {
      for(int i=0;i<k.nKeyword();i++)
      {
         String keyword=k.keyword(i);
         if(keyword.startsWith("area"))
         {
            System.out.println(" Reading "+keyword);
            currentArea=new Area();
            areas.add(currentArea);
            int[] vals=k.readInts(keyword);
            for(int j=0;j<vals.length/2;j++)
            {
               currentArea.points.add(new Point(vals[j*2],vals[j*2+1]));
            } 
         }
      }
   }
   /**
    * Snaps each point onto any earlier point within 5 pixels on both axes, where earlier means in
    * a lower-numbered area or at a lower index in the same area. Earlier points are already
    * snapped, so a cluster collapses toward the earliest position. Coordinates are copied, so
    * shared corners coincide but stay separate objects: (102,50) near (100,53) in an earlier area
    * becomes (100,53).
    */
   void bringTogether()
   {
      for(int a=0;a<areas.size();a++)
      {
         Area area=areas.get(a);
         for(int pIndex=0;pIndex<area.points.size();pIndex++)
         {
            Point p=area.points.get(pIndex);
            for(int a2=0;a2<a;a2++)
            {
               Area otherArea=areas.get(a2);
               for(int o2=0;o2<otherArea.points.size();o2++)
               {
                  Point p2=otherArea.points.get(o2);
                  if(Math.abs(p.x-p2.x)<5.0&&
                     Math.abs(p.y-p2.y)<5.0)
                  {
                     p.x=p2.x;
                     p.y=p2.y;
                  }
               } 
            }
            // Runs once, over the point's own area only, stopping before pIndex so that a point is
            // never compared with itself.
            for(int a2=a;a2<a+1;a2++)
            {
               Area otherArea=areas.get(a2);
               for(int o2=0;o2<pIndex;o2++)
               {
                  Point p2=otherArea.points.get(o2);
                  if(Math.abs(p.x-p2.x)<5.0&&
                     Math.abs(p.y-p2.y)<5.0)
                  {
                     p.x=p2.x;
                     p.y=p2.y;
                  }
               } 
            }
             
         }
      } 
   }
   /**
    * Removes p by reference from every area that holds it; selection indices after it shift, which
    * is why the DELETE handler clears the selection.
    */
   void removePoint(Point p)
   {
      for(int a=0;a<areas.size();a++)
      {
         System.out.println("     Looking at area "+a);
         Area area=areas.get(a);
         for(int pIndex=0;pIndex<area.points.size();pIndex++)
         {
            System.out.println("       Point "+pIndex);
            if(area.points.get(pIndex)==p)
            {
               System.out.println(" Same.  Removing");
               area.points.removeElementAt(pIndex);
            }
         }
      }
   }
   /**
    * Printed only when main gets no arguments, just before the process exits.
    */
   static void printInstructions()
   {
      System.out.println( "  Commands:"  );
      System.out.println( "    s  Save to a new SPLIT pattern" );
      System.out.println( "    l  Turn label on and off" );
      System.out.println( "    r  Turn the red lines on and off" );
      System.out.println( "    t  Move close points together" );
      System.out.println( "    a  Start a new area with the current point"  );
      System.out.println( "    b  Add the current point to the map" );
   }
}
