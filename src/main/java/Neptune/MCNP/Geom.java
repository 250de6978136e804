/*
 * Reads a Monte Carlo geometry input deck of cells and surfaces, echoes it to standard output, and
 * then reports which surfaces a line segment crosses. The constructor reads the deck in one pass:
 * a header line, then cell cards until the first blank line, surface cards until the second, and
 * data cards until a third. Comment lines are held until the next cell or surface claims them.
 * Cells become lists of Items, surfaces keep a mnemonic and up to 15 numeric parameters, and each
 * list is printed when its section ends. segmentCross then calls Surface.intersect with a start
 * point and an end-minus-start direction; intersect uses det for the plane type and rotate for the
 * cone and cylinder types.
 */
package Neptune.MCNP;

import Neptune.io.Koffi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class Geom {

  /**
   * Output of rotate: each call overwrites all three, so callers copy them out before rotating
   * again.
   */
  double xrot, yrot, zrot;

  /**
   * Takes the deck path as the first argument; parsing happens in the constructor, so segmentCross
   * runs on cards already loaded. Any failure, a missing argument included, is printed as a stack
   * trace.
   */
  public static void main(String[] arg){
    
    try{
      Geom geom = new Geom(arg[0]);      
      geom.segmentCross();
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }

  String file;
  String title;
  /**
   * Type codes stored in Item.type; Item.write prints the symbol each stands for, and only NUMBER
   * items carry a meaningful number.
   */
  static int NUMBER=1, 
             OPENPAREN=2,
             CLOSEPAREN=3,
             POUND=4,
             COLON=5;

  /**
   * An I/O error or a malformed card propagates out of here, so no Geom is built.
   */
  public Geom(String file) throws Exception{

    this.file = file;
    FileInputStream inFile = new FileInputStream(this.file);
    BufferedReader reader = new BufferedReader(new InputStreamReader(inFile));

    // The three flags track the section. A card is only added to its list when the next card
    // starts or its section ends, so the last card of a section is stored at the blank line.
    boolean blankLine = false;
    boolean readingCells = true;
    boolean readingSurfaces = false;
    boolean readingData = false;

    // The first line is the title; it is echoed and never parsed as a card.
    String header = reader.readLine();
    System.out.println(header);

    String input = reader.readLine();
     
    // Every branch leaves the next unprocessed line in input; the comment branch stops on the
    // first non-comment line and leaves it for the next pass.
    while (reader.ready()){
      // Everything from a '$' on is an end-of-line note and is dropped.
      if (input.indexOf('$') > -1) input = input.substring(0, input.indexOf('$'));
      // Trailing spaces are trimmed after the note is cut, so a line of only spaces or only a '$'
      // note counts as blank; e.g. "   $ end" becomes "" and closes the section.
      while(input.endsWith(" "))
        input = input.substring(0,input.length()-1);
    
      // A blank line moves cells to surfaces to data, and a third blank line stops the loop.
      if (input.length() == 0){
        blankLine = true;
        if(readingCells){
          // The last cell is still pending in currentCell, so it is stored before all cells are
          // echoed.
          if(currentCell != null) cells.add(currentCell);
          writeCells();
          currentCell = null;
          readingCells = false;
          readingSurfaces = true;
          input = reader.readLine();
        }
        else if (readingSurfaces){
          if (currentSurface != null) surfaces.add(currentSurface);
          writeSurfaces();
          currentSurface = null;
          readingSurfaces = false;
          readingData = true;
          input = reader.readLine();
        }
        else break;
      }
      else if(input.startsWith("c ") || input.startsWith("C ") ||
              (input.length() == 1 &&
              (input.startsWith("c") || input.startsWith("C")))){

        // Consecutive comment lines go into one Comment. Only "c " or "C " prefixes or a lone c or
        // C count, so a card beginning "cz" is not a comment.
        currentComment = new Comment(input);  
        input = reader.readLine();
        while (input.startsWith("c ") || input.startsWith("C ") ||
               (input.length() == 1 &&
              (input.startsWith("c") || input.startsWith("C")))){
          currentComment.add(input);
          input = reader.readLine();
          // A null at end of file ends the gathering before startsWith is called on it.
          if(input == null) break;
        }
      }
      else if (input.length() > 5 && input.startsWith("     ")){
        // A line longer than five characters that starts with five spaces continues the current
        // card. In the data section neither flag is set, so the line is skipped.
        if(readingCells) currentCell.add(input);
        if(readingSurfaces)currentSurface.add(input);
        input = reader.readLine();
      }
      else if(readingCells){
        if (currentCell != null) cells.add(currentCell);
        // Starting a new cell stores the previous one; the Cell constructor also claims any
        // pending comment.
        currentCell = new Cell(input);      
        input = reader.readLine();
        // The density is printed with its sign flipped, so -7.86 appears as 7.86.
        System.out.println(" Reading cell "+currentCell.number+
                           " material "+currentCell.mat+
                           " density "+(-currentCell.density));
      }
      else if (readingSurfaces){
        if(currentSurface != null) surfaces.add(currentSurface);
        currentSurface = new Surface(input);
        input = reader.readLine();
        System.out.println(" Reading surface "+currentSurface.number+
                           " type "+currentSurface.mnemonic);
      }
      else{
        input = reader.readLine();
        // Echoes the line just read, which is the next line to be examined.
        System.out.println(" Reading data card: "+"<"+input+">");
      }
    }
      
  }

  /**
   * Cards in file order. currentCell and currentSurface hold the card still collecting
   * continuation lines, and currentComment holds comment lines not yet claimed.
   */
  Vector cells = new Vector();
  Vector surfaces = new Vector();
  Cell currentCell;
  Surface currentSurface;
  Comment currentComment;

  /**
   * One geometry token of a cell: a signed integer, or one of the symbols #, (, ), :.
   */
  class Item{
    int type, number;
    Item(int number, int type){
      this.type = type;
      this.number = number;
    }
    void write(){
      if(type == NUMBER) System.out.print(number+" ");
      // No space follows '#', so POUND then NUMBER 5 prints as "#5 ".
      if(type == POUND)  System.out.print("#");
      if(type == OPENPAREN)      System.out.print("( ");
      if(type == CLOSEPAREN)     System.out.print(") ");
      if(type == COLON)  System.out.print(": ");
    }
  }

  class Comment{
    Vector lines = new Vector();
    Comment(String line){
      lines.clear();
      lines.add(line);
    }
    void add(String line){
      lines.add(line);
    }
    void write(){
      for(int i=0; i<lines.size(); i++){
       String line = (String)lines.elementAt(i);
       System.out.print("c ");
       // Drops the first two characters of the stored line and prints "c " in their place; a lone
       // "c" line prints just "c ".
       if (line.length() > 2)
         System.out.println(line.substring(2));
       else
         System.out.println("");
      }
    }
  }

  /**
   * A cell card: number, material number, density, importances, and the geometry as Items in card
   * order.
   */
  class Cell{
    int number;
    Comment comment = null;
    int mat;
    double density, neutronImportance, photonImportance;
    Vector items = new Vector();

    Cell(String card) throws Exception{
      // Claims the pending comment so it is written before this cell and not reused by a later
      // card.
      if(currentComment != null) {
        comment = currentComment;
        currentComment = null;
      }
      // After openUp every symbol is its own token; e.g. "1 0 -2 #(3:-4)" yields 1, 0, -2, #, (,
      // 3, :, -4, ).
      card = openUp(card);
      
      StringTokenizer tokens = new StringTokenizer(card);

      number = Integer.parseInt(tokens.nextToken());
      mat = Integer.parseInt(tokens.nextToken());
      density = 0;
      // A cell with material 0 has no density field, so the next token is already geometry.
      if(mat != 0) density = Double.valueOf(tokens.nextToken()).doubleValue();

      while(tokens.hasMoreTokens()){
        boolean more = true;
        String tok = tokens.nextToken();
        // Leading symbols are peeled off and recorded one at a time until the token is empty or
        // only a number or keyword remains.
        while(more){
          if(tok.length() == 0){ 
            more = false;
            continue;
          }

          if(tok.startsWith("#")){
            items.add(new Item(0,POUND));
            tok = tok.substring(1);
            continue;
          }

         if(tok.startsWith("(")){
            items.add(new Item(0,OPENPAREN));
            tok = tok.substring(1);
            continue;
          }

          if(tok.startsWith(":")){
            items.add(new Item(0,COLON));
            tok = tok.substring(1);
            continue;
          }

          if(tok.startsWith(")")){
            items.add(new Item(0,CLOSEPAREN));
            tok = tok.substring(1);
            continue;
          }
          
          if(tok.startsWith("imp")){
            System.out.println(" imp Token: "+tok);
            // openUp has split "imp:n=1" into "imp", ":", "n=1", so the ":" token is discarded
            // here. The value follows "n,p=" or "n=" in the next token: "n,p=2" and "n=2" give 2.
            tokens.nextToken().toLowerCase();
            tok = tokens.nextToken().toLowerCase();
            if(tok.startsWith("p,n") || tok.startsWith("n,p")){
              neutronImportance = Double.valueOf(tok.substring(4,tok.length())).
                                    doubleValue();
              System.out.println(" Neutron importance is "+neutronImportance);
              photonImportance = Double.valueOf(tok.substring(4,tok.length())).
                                    doubleValue();
              System.out.println(" Photon importance is "+photonImportance);
            }
            else if(tok.startsWith("p")){
              photonImportance = Double.valueOf(tok.substring(2,tok.length())).
                                    doubleValue();
              System.out.println(" Photon importance is "+photonImportance);
            }
            else if(tok.startsWith("n")){
              neutronImportance = Double.valueOf(tok.substring(2,tok.length())).
                                    doubleValue();
              System.out.println(" Neutron importance is "+neutronImportance);
            }
            more = false;
            continue;
          }

          else{
            System.out.println(" else Token: "+tok);
          }

          // Any token other than a symbol, an imp keyword or an integer makes parseInt throw,
          // which aborts the constructor and the whole load.
          int x = Integer.parseInt(tok);
          
          items.add(new Item(x,NUMBER));
          more = false;
        }
      }

    }

 /**
  * Appends a continuation line's geometry and importances to this cell, with the same token rules
  * as the constructor.
  */
 void add(String card) throws Exception{
   card = openUp(card);
   
   StringTokenizer tokens = new StringTokenizer(card.trim());
 
   while(tokens.hasMoreTokens()){
     boolean more = true;
     String tok = tokens.nextToken();
     int nClose = 0;
     while(more){
       if(tok.length() == 0){ // We're done.
         more = false;
         continue;
       }
 
       else if(tok.startsWith("#")){
         items.add(new Item(0,POUND));
         tok = tok.substring(1);
         continue;
       }
 
       else if(tok.startsWith("(")){
         items.add(new Item(0,OPENPAREN));
         tok = tok.substring(1);
         continue;
       }
 
       else if(tok.startsWith(":")){
         items.add(new Item(0,COLON));
         tok = tok.substring(1);
         continue;
       }
 
       else if(tok.endsWith(")")){
         // A trailing ")" is counted and stripped, and its CLOSEPAREN is appended only after the
         // rest of the token; "4)" would give 4 then ). A lone ")" from openUp also takes this
         // path and gives one CLOSEPAREN.
         nClose++;
         tok = tok.substring(0,tok.length()-1);
         continue;
       }
 
       else if(tok.startsWith(")")){
         items.add(new Item(0,CLOSEPAREN));
         tok = tok.substring(1);
         continue;
       }
 
       else if(tok.startsWith("imp")){
         System.out.println(" imp Token: "+tok);
         // As in the constructor, the ':' token is discarded and the value after n=, p= or n,p=
         // comes from the following token.
         tokens.nextToken().toLowerCase();
         tok = tokens.nextToken().toLowerCase();
         if(tok.startsWith("p,n") || tok.startsWith("n,p")){
           neutronImportance = Double.valueOf(tok.substring(4,tok.length())).
                                 doubleValue();
           System.out.println(" Neutron importance is "+neutronImportance);
           photonImportance = Double.valueOf(tok.substring(4,tok.length())).
                                 doubleValue();
           System.out.println(" Photon importance is "+photonImportance);
         }
         else if(tok.startsWith("p")){
           photonImportance = Double.valueOf(tok.substring(2,tok.length())).
                                 doubleValue();
           System.out.println(" Photon importance is "+photonImportance);
         }
         else if(tok.startsWith("n")){
           neutronImportance = Double.valueOf(tok.substring(2,tok.length())).
                                 doubleValue();
           System.out.println(" Neutron importance is "+neutronImportance);
         }
         more = false;
         continue;
       }
 
       System.out.println(" Token: "+tok);
       int x = Integer.parseInt(tok);
       items.add(new Item(x,NUMBER));
       more = false;
     }
     if(nClose > 0){
       for(int i=0; i<nClose; i++){
         items.add(new Item(0,CLOSEPAREN));     
       }
     }
   }
 
 }
 
    /**
     * Prints the claimed comment, then number, material, density only for a nonzero material, and
     * the items in order on one line.
     */
    void write() throws Exception{
      if(comment != null) comment.write();
      StringBuffer buffer = new StringBuffer(number+" ");
      buffer.append(mat+" ");
      if(mat != 0) buffer.append(density+" ");
      System.out.print(buffer.toString());
       
      for(int i=0; i<items.size(); i++){
        ((Item)items.elementAt(i)).write(); 
      }
      System.out.println("");
    }

  }


  /**
   * A surface card: number, optional transformation number, mnemonic and its numeric parameters in
   * card order, at most 15.
   */
  class Surface{
    int number;
    /**
     * -1 means the card had no transformation number.
     */
    int translation = -1;
    double[] trans = null;
    double[] rot = null;
    String mnemonic;
    Comment comment = null;
    double[] parameters = new double[15];
    int nParam = 0;

    Surface(String card) throws Exception{
      if(currentComment != null) {
        comment = currentComment;
        currentComment = null;
      }

      card = openUp(card);

      StringTokenizer tok = new StringTokenizer(card);
      number = Integer.parseInt(tok.nextToken());
      mnemonic = tok.nextToken();
      nParam = 0;
      try{
        // If the second token decodes as an integer, it is the transformation number and the
        // mnemonic is the next token; e.g. "5 2 px 3" gives translation 2, mnemonic px, parameter
        // 3.
        translation = Integer.decode(mnemonic).intValue();
	mnemonic = tok.nextToken();
      }
      catch(Exception ee){
	// Mnemonic wasn't an integer, so is hopefully a real mnemonic.
      }
      while(tok.hasMoreTokens()){
        // Every remaining token must parse as a double; a sixteenth value overruns parameters and
        // throws.
        Double d = new Double(tok.nextToken());
	parameters[nParam] = d.doubleValue();
	nParam++;
      }
    }

    /**
     * Continuation lines carry only more parameters, so they are parsed as doubles without openUp.
     */
    void add(String card) throws Exception{
      System.out.println(" Line is: "+card);      
      StringTokenizer tok = new StringTokenizer(card);
      while(tok.hasMoreTokens()){
        Double d = new Double(tok.nextToken());
        parameters[nParam] = d.doubleValue();
	nParam++;
      }

    }

    /**
     * Parameters print in Java double form, so an input of 3 echoes as 3.0.
     */
    void write() throws Exception{
      if(comment != null) comment.write();
      StringBuffer buffer = new StringBuffer(number+" ");
      if(translation > -1) buffer.append(translation+" ");
      buffer.append(mnemonic+" ");
      for(int i=0; i<nParam; i++){
	buffer.append(parameters[i]+" ");
      }

      System.out.println(buffer.toString());

    }

    /**
     * Returns the positive multiple s of (dx,dy,dz) that carries the point onto the surface, or -1
     * for no crossing; with a direction that is not unit length, s is not a distance. Mnemonics
     * are matched exactly and case-sensitively.
     */
    double intersect(double x, double y, double z, double dx, double dy, 
                   double dz) throws Exception{
      // Find the distance to the surface given a particle at position
      // x,y,z with direction dx,dy,dz

      if(mnemonic.compareTo("rpp") == 0){
        double xmin=parameters[0], xmax=parameters[1],
	       ymin=parameters[2], ymax=parameters[3],
	       zmin=parameters[4], zmax=parameters[5];

        // A point outside one of the slabs and moving away from it can never enter the box.
        if(x<xmin && dx<0) return -1.;
        if(x>xmax && dx>0) return -1.;
        if(y<ymin && dy<0) return -1.;
        if(y>ymax && dy>0) return -1.;
        if(z<zmin && dz<0) return -1.;
        if(z>zmax && dz>0) return -1.;

        // 1e40 marks that no face has been hit yet; a face counts only if its crossing lies
        // strictly inside the face rectangle and is nearer than the best so far. A zero direction
        // component makes that s infinite or NaN, which fails the test. E.g. box 0 1 0 1 0 1 from
        // (-1,0.5,0.5) along (2,0,0): the min-x face gives s=0.5.
        double sCurr = 1.e40;
        //Intersection with min-x
        double sx = (xmin - x)/dx;
        if(sx > 0. && sx < sCurr){
          double tx = x+sx*dx, ty=y+sx*dy, tz=z+sx*dz;
          if(ty>ymin && ty<ymax && tz>zmin && tz<zmax) sCurr = sx;
        }
        //Intersection with max-x
        sx = (xmax - x)/dx;
        if(sx > 0. && sx < sCurr){
          double tx = x+sx*dx, ty=y+sx*dy, tz=z+sx*dz;
          if(ty>ymin && ty<ymax && tz>zmin && tz<zmax) sCurr = sx;
        }
        //Intersection with min-y
        double sy = (ymin - y)/dy;
        if(sy > 0. && sy < sCurr){
          double tx = x+sy*dx, ty=y+sy*dy, tz=z+sy*dz;
          if(tx>xmin && tx<xmax && tz>zmin && tz<zmax) sCurr = sy;
        }
        //Intersection with max-y
        sy = (ymax - y)/dy;
        if(sy > 0. && sy < sCurr){
          double tx = x+sy*dx, ty=y+sy*dy, tz=z+sy*dz;
          if(tx>xmin && tx<xmax && tz>zmin && tz<zmax) sCurr = sy;
        }
        //Intersection with min-z
        double sz = (zmin - z)/dz;
        if(sz > 0. && sz < sCurr){
          double tx = x+sz*dx, ty=y+sz*dy, tz=z+sz*dz;
          if(tx>xmin && tx<xmax && ty>ymin && ty<ymax) sCurr = sz;
        }
        //Intersection with max-z
        sz = (zmax - z)/dz;
        if(sz > 0. && sz < sCurr){
          double tx = x+sz*dx, ty=y+sz*dy, tz=z+sz*dz;
          if(tx>xmin && tx<xmax && ty>ymin && ty<ymax) sCurr = sz;
        }

        //If sCurr is still unchanged, then the particle misses the RPP.
        if(sCurr > 1.e39) return -1.;

        return sCurr;
      }

      else if(mnemonic.compareTo("px") == 0){
        if(dx == 0.) return -1.;
        // parameters[0] is the plane's position; e.g. px 3 from x=1 with dx=4 gives s=0.5. A
        // negative s falls through to the final -1.
        double s = (parameters[0]-x)/dx;
        if(s > 0.) return s;
      }
      
      else if(mnemonic.compareTo("py") == 0){
        if(dy == 0.) return -1.;
        double s = (parameters[0]-y)/dy;
        if(s > 0.) return s;
      }
      
      else if(mnemonic.compareTo("pz") == 0){
        if(dz == 0.) return -1.;
        double s = (parameters[0]-z)/dz;
        if(s > 0.) return s;
      }
      
      else if(mnemonic.compareTo("cz") == 0){
        double r = parameters[0];

	// Solves a*s*s+b*s+c=0 for x*x+y*y=r*r around the z axis, trying the smaller root first. E.g.
	// r=1 from (-2,0) along (1,0): a=1, b=-4, c=3, root 2, s=1. A tangent ray or one parallel to z
	// gives a discriminant of 0 and counts as a miss.
	double a = dx*dx + dy*dy;
	double b = 2*(dx*x + dy*y);
	double c = x*x + y*y - r*r;
	double root = b*b - 4*a*c;
	if(root > 0){
	  root = Math.sqrt(root);
	  double s = (-b - root)/2/a;
	  if(s >= 0) return s;
	  s = (-b + root)/2/a;
	  if(s >= 0) return s;

	}

      }

      else if(mnemonic.compareTo("c/z") == 0){
	// x is parameters[0]
	// y is parameters[1]
	// r is parameters[2]
        double r = parameters[2];

        // Shifting the point by the centre reduces this to the cz case; only the local copies of x
        // and y change.
        x -= parameters[0];
        y -= parameters[1];

	double a = dx*dx + dy*dy;
	double b = 2*(dx*x + dy*y);
	double c = x*x + y*y - r*r;
	double root = b*b - 4*a*c;
	if(root < 0) return -1.;
	root = Math.sqrt(root); 
	double s = (-b - root)/(2*a);
	if(s >= 0) return s;
	s = (-b + root)/2/a;
	if(s >= 0) return s;

        return -1.;
      }

      else if(mnemonic.compareTo("trc") == 0){
        // vertex x0,y0,z0
        double x0=parameters[0],y0=parameters[1],z0=parameters[2];
        // Axis
        double ax=parameters[3],ay=parameters[4],az=parameters[5];
        // Base and top radii 
        double br=parameters[6],tr=parameters[7];

        // Unit vector along axis
        double norm=Math.sqrt(ax*ax+ay*ay+az*az),
               ux=ax/norm,uy=ay/norm,uz=az/norm;

        // vector from vertex to point
        x -= x0;
        y -= y0;
        z -= z0;

        // Radius change per unit height: the radius at height z above the vertex is br+slope*z,
        // going from br at the vertex to tr at height norm.
        double slope = (tr-br)/norm;

	// If the axis is not along the z axis then rotate so that it is
        if(ux!=0. || uy!=0){
          // The rotation keeps lengths, so moving both the point and the direction leaves s
          // unchanged. An axis already along z needs no rotation, and rotate would divide by zero
          // there; an axis along -z is mirrored instead.
          rotate(ux,uy,uz, x,y,z);
	  x=xrot; y=yrot; z=zrot;
          rotate(ux,uy,uz, dx,dy,dz);
	  dx=xrot; dy=yrot; dz=zrot;
        }
        else if(uz<0){ z=-z; dz=-dz; }

        if(z<0 && dz<0) return -1.;
        if(z>norm && dz>norm) return -1.;
        
        // Substituting the ray into x*x+y*y=(br+slope*z)^2 gives this quadratic. Side hits count
        // only strictly between the caps, 0<z<norm, and the nearest positive candidate from sides
        // and caps replaces the 1e30 sentinel.
        double a = dx*dx + dy*dy - slope*slope*dz*dz;
        double b = 2*(dx*x + dy*y - (br+slope*z)*slope*dz);
        double c = x*x + y*y - (br+slope*z)*(br+slope*z);
	double root = b*b - 4*a*c;
	if(root < 0) return -1.;
        root = Math.sqrt(root);
        // check intersection with side of trc
        double best=1.e30, s, zz;
	s = (-b - root)/(2*a);
        if(s>0){
          zz = z+s*dz;
          if(zz>0 && zz<norm) best=s;
        }
	s = (-b + root)/(2*a);
        if(s>0){
          zz = z+s*dz;
          if(zz>0 && zz<norm && s<best) best=s;
        }
        // check bottom cap
	s = -z/dz;
        // The caps are the planes z=0 with radius br and z=norm with radius tr; a hit must fall
        // strictly inside the disc.
        if(s > 0.){
          zz = z+s*dz;
          double xx = x+s*dx, yy=y+s*dy;
          if(xx*xx+yy*yy<br*br && s<best) best=s;
        }
        // check top cap
	s = (norm-z)/dz;
        if(s > 0){
          zz = z+s*dz;
          double xx = x+s*dx, yy=y+s*dy;
          if(xx*xx+yy*yy<tr*tr && s<best) best=s;
        }

	// If we didn't find an intersection, record that.
        if(best > 1.e29) return -1.;

        return best;
      }

      else if(mnemonic.compareTo("rcc") == 0){
        // vertex x0,y0,z0
        double x0=parameters[0],y0=parameters[1],z0=parameters[2];
        // Axis
        double ax=parameters[3],ay=parameters[4],az=parameters[5];
        // Radius
        double r=parameters[6];

        // Unit vector along axis
        double norm=Math.sqrt(ax*ax+ay*ay+az*az),
               ux=ax/norm,uy=ay/norm,uz=az/norm; 

        // vector from vertex to point
        x -= x0;
        y -= y0;
        z -= z0;

        // If the axis is not along the z axis then rotate so that it is
        if(ux!=0. || uy!=0){
          rotate(ux,uy,uz, x,y,z);
	  x=xrot; y=yrot; z=zrot;
          rotate(ux,uy,uz, dx,dy,dz);
	  dx=xrot; dy=yrot; dz=zrot;
        }
        else if(uz<0){ z=-z; dz=-dz; }

        if(z<0 && dz<0) return -1.;
        if(z>norm && dz>norm) return -1.;
        
        // Same scheme as trc with a constant radius, so the side quadratic has no slope terms.
        double a = dx*dx + dy*dy;
        double b = 2*(dx*x + dy*y);
        double c = x*x + y*y - r*r;
	double root = b*b - 4*a*c;
	if(root < 0) return -1.;
        root = Math.sqrt(root);
        // check intersection with side of rcc
        double best=1.e30, s, zz;
	s = (-b - root)/(2*a);
        if(s>0){
          zz = z+s*dz;
          if(zz>0 && zz<norm) best=s;
        }
	s = (-b + root)/(2*a);
        if(s>0){
          zz = z+s*dz;
          if(zz>0 && zz<norm && s<best) best=s;
        }
        // check bottom cap
	s = -z/dz;
        if(s > 0.){
          zz = z+s*dz;
          double xx = x+s*dx, yy=y+s*dy;
          if(xx*xx+yy*yy<r*r && s<best) best=s;
        }
        // check top cap
	s = (norm-z)/dz;
        if(s > 0){
          zz = z+s*dz;
          double xx = x+s*dx, yy=y+s*dy;
          if(xx*xx+yy*yy<r*r && s<best) best=s;
        }

	// If we didn't find an intersection, record that.
        if(best > 1.e29) return -1.;

        return best;
      }

      else if(mnemonic.compareTo("p") == 0){
	// define a plane with points x1,y1,z1; x2,y2,z2; and x3,y3,z3
        double x1=parameters[0], y1=parameters[1], z1=parameters[2];
        double x2=parameters[3], y2=parameters[4], z2=parameters[5];
        double x3=parameters[6], y3=parameters[7], z3=parameters[8];

        // The determinants give a normal (a,b,c) of the plane through the three points, and d
        // fixes its offset, so s=(d-(a,b,c)·(x,y,z))/((a,b,c)·(dx,dy,dz)). E.g.
        // (1,0,0),(0,1,0),(0,0,1) give a=b=c=1 and d=1; from the origin along (1,1,1), s=1/3.
        double a = det(1,y1,z1, 1,y2,z2, 1,y3,z3);
        double b = det(x1,1,z1, x2,1,z2, x3,1,z3);
        double c = det(x1,y1,1, x2,y2,1, x3,y3,1);
        double d = a*x1 + b*y1 + c*z1;
        double denom = a*dx + b*dy + c*dz;

        // Direction parallel to the plane: no intersection.
        if(Math.abs(denom)<1.e-10) return -1.;
	double s = d - a*x - b*y - c*z;
	s /= denom;
        if(s>0) return s;
      }

      else{
        // Types with no branch here print an error and count as a miss.
        System.out.println(" ERROR!  Do not know how to deal with type "+
	                   mnemonic);
        return -1.;
      }

      return -1.;
    }
      
  }

  /**
   * Pads each of ( ) : # with spaces so StringTokenizer splits them off; e.g. "#(3:-4)" becomes "
   * #  ( 3 : -4 ) ". No other character changes.
   */
  String openUp(String card){
    // Separate parens, colons, and pound signs from other stuff. 
    StringBuffer buffer = new StringBuffer();
    for(int i=0; i<card.length(); i++){
      char c = card.charAt(i);
      if(c == '(' || c == ')' || c == ':' || c == '#') 
        buffer.append(" "+c+" ");
      else buffer.append(c);
    }
    return buffer.toString();
  }

  /**
   * Echoes each stored card in file order; the constructor calls each writer once, when the blank
   * line closing that section is read.
   */
  void writeCells() throws Exception{
    for(int i=0; i<cells.size(); i++) ((Cell)cells.elementAt(i)).write(); 
  }

  void writeSurfaces() throws Exception{
    for(int i=0; i<surfaces.size(); i++) 
      ((Surface)surfaces.elementAt(i)).write(); 
  }

  /**
   * Takes the first three values under the start and end keys of segmentCross.txt, read through
   * Koffi, as the segment's endpoints.
   */
  void segmentCross() throws Exception{
    System.out.println(" Got to segmentCross");
    Koffi koffi = new Koffi("segmentCross.txt");
    double[] trial;

    int count = koffi.count("start");
    trial = koffi.readDoubles("start",count);
    double x0=trial[0], y0=trial[1], z0=trial[2];
    System.out.println(" Start ("+x0+","+y0+","+z0+")");
    count = koffi.count("end");
    trial = koffi.readDoubles("end",count);
    double x1=trial[0], y1=trial[1], z1=trial[2];

    // The direction is the end-minus-start segment vector, so s=1 is the end point, 0<s<1 lies on
    // the segment, and the distance is s times the printed length. Every surface with s>0 is
    // printed, crossings beyond the end included.
    double dx=x1-x0, dy=y1-y0, dz=z1-z0;
    System.out.println(" End ("+x1+","+y1+","+z1+")");
    
    double s = Math.sqrt(dx*dx+dy*dy+dz*dz);
    System.out.println(" Length is "+s);
    Surface currSurf;
    for(int i=0; i<surfaces.size(); i++){
      currSurf = (Surface)surfaces.elementAt(i);
      double dist = currSurf.intersect(x0, y0, z0, dx, dy, dz);
      if(dist > 0.){
        currSurf.write();
        System.out.println("    s is "+dist);
      }
    }

  }

  /**
   * Determinant of the 3x3 matrix given row by row, expanded by the rule of Sarrus.
   */
  double det(double a11, double a12, double a13, 
             double a21, double a22, double a23, 
             double a31, double a32, double a33){
    return a11*a22*a33 + a12*a23*a31 + a13*a21*a32 
         - a13*a22*a31 - a12*a21*a33 - a11*a23*a32;

  }

  void rotate(double ux,double uy,double uz, double x, double y, double z){
    // Rotate the point x,y,z so that the ux,uy,uz,axis points along z.
    // Rotated points are saved in xrot,yrot,zrot.

    double xy2 = Math.sqrt(ux*ux+uy*uy);
    // The rows are orthonormal when (ux,uy,uz) is a unit vector with ux or uy nonzero, and the
    // last row is the axis itself, so zrot is the height along it. E.g. axis (1,0,0) maps (5,0,0)
    // to (0,0,5).
    xrot = ux*uz/xy2*x + uy*uz/xy2*y - xy2*z;
    yrot = -uy*x/xy2 + ux*y/xy2;
    zrot = ux*x + uy*y + uz*z;
  }


}
