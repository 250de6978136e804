/*
 * Reads a deck made of a title line and cell, surface and data sections split by blank lines. It
 * can mirror the geometry across x = 0, y = 0 or both, and then writes the deck back out
 * renumbered. The constructor parses everything into Cell, Surface and Data objects and applies
 * the mirroring. print then writes the deck, mapping each cell's references to new numbers and
 * marking the surfaces it references as used. Equal surfaces are folded into the first of them,
 * and a 'c split' comment turns the next cell into slices divided by interpolated surfaces.
 * notUsed relies on the used flags, so it must run after print.
 */
package Neptune.MCNP;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Cell, Surface and Data are inner classes that read this object's state directly. cells.size(),
 * surfaces.size(), increment, offset and globaloffset determine each new card's desiredNumber at
 * parse time, and findSurface and the cell writers share literal.
 */
public class MCNP {

    /**
     * When true, cell card headers are right-justified to widths 4, 5 and 10, and cell
     * continuation lines are indented 19 blanks, the sum of those widths.
     */
    boolean    lineup = false;
    /**
     * findSurface sets this when it meets a non-integer cell entry, and it is cleared at the start
     * of each written cell line; while it is set, joinsColon keeps blanks away from ':' entries.
     */
    boolean    literal = false;
    String     title;
    /**
     * Mirroring mode taken from the second argument: 0 none, 1 reflectX, 2 reflectY, 3 both.
     */
    int        change = 0;   
    /**
     * Pending values from the latest 'c split' comment. They are copied into the next cell card
     * and then reset to 0, so each split comment affects a single cell.
     */
    int        splitNo0 = 0;
    int        splitStart0 = 0;
    
    /**
     * Cards are kept in file order; a card's desiredNumber depends on how many cards of its kind
     * came before it.
     */
    Vector<Cell>        cells = new Vector<Cell>();
    Vector<Surface>     surfaces = new Vector<Surface>();
    Vector<Data>        data = new Vector<Data>();
    /**
     * Comment lines seen since the last card. Each new card copies them, and the vector is then
     * cleared. A blank line does not clear it, so comments at the end of one section are attached
     * to the first card of the next section.
     */
    Vector<String>      currentComment = new Vector<String>();

    int[] surfaceOrder = null;
    
    /**
     * Section codes. type starts at TITLELINE and goes up by one after the title line and after
     * each blank line, so lines after the third blank line match no section and are only echoed.
     */
    static int TITLELINE    = 1;
    static int CELLSECTION  = 2;
    static int SURFACESECTION  = 3;
    
    static int DATASECTION = 4;
    
    int        type = TITLELINE;
    
    /**
     * Most recently created cell, surface and data card. Continuation lines go to the last element
     * of each vector rather than through these fields.
     */
    Cell      currentCell;
    
    Surface   currentSurface;
    
    Data      currentData;
    
    /**
     * A new card gets desiredNumber = earlier cards of its kind * increment + increment + offset +
     * globaloffset; with increment 1, offset 0 and globaloffset 100, the third cell becomes 2 + 1
     * + 0 + 100 = 103. A 'c #N' comment sets offset and each blank line resets it to 0, while the
     * third argument sets globaloffset.
     */
    int increment = 1;
    int offset = 0;
    int globaloffset = 0;
    
    /**
     * Log stream over standard output, used for offset, split and unused-surface messages.
     */
    LimitedPrintStream out = new LimitedPrintStream(System.out);

    /**
     *  the program
     */
    public static void main(String[] args){

        // Any failure while parsing, mirroring or writing ends up in the handler below and is only
        // printed as a stack trace.
        try {

            if (args.length < 1) {
                throw (new Exception(" Error.  Syntax: MCNP inputfilename"));
            }

            MCNP inputFile = new MCNP(args);

            // Writes the renumbered deck to a file named outFile and the dependency listing to
            // CellDependency.out.
            inputFile.print("outFile");
            
            // Reads the used flags that print set while rewriting cell references, so this call
            // has to come after print.
            inputFile.notUsed();
        } catch(Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * args[0] is the input path, the optional args[1] chooses the mirroring and the optional
     * args[2] gives the global number offset. The whole file is parsed before any mirroring, so
     * the reflect methods see every cell entry and surface parameter.
     */
    public MCNP(String[] args) throws Exception {
        if (args.length>1) {
           
            // Matching is case-insensitive, and an unknown word ends the program with exit status
            // 1.
            String temp = args[1].toLowerCase();
            if (temp.compareTo("reflectx")== 0) {
                change = 1;
            } else if (temp.compareTo("reflecty")== 0) {
                change = 2;
            } else if (temp.compareTo("rotate")== 0) {
                change = 3;
            } else {
                System.out.println(" ERROR:  Do not understand " + args[1]);
                System.out.println("         Allowable: reflectx  reflecty rotate");
                System.exit(1);
            }
            if (args.length>2) {
               // A non-integer third argument throws NumberFormatException, which is caught by
               // main's handler.
               globaloffset = Integer.parseInt(args[2]);
            }
            
        }


        
        // open the file
        out.println("  Input file: " + args[0]);
        FileInputStream stream = new FileInputStream(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(stream));
        String s = null;

        int ctr = 0;

        // Reads until the reader reports no more buffered input. ctr counts physical lines so that
        // the first one can be taken as the title.
        while (in.ready()) {
            ctr++;
            s = in.readLine();
            
            // cut comment text
            
            int dollar = s.indexOf('$');
            if (dollar > -1) {
                s = s.substring(0,dollar);
            }
            
            System.out.println("<" + s + ">");
            
            // if blank, increment type
            if (s.trim().length() == 0) {
                System.out.println("    Blank line");
                type++;
                offset = 0;
            } else if (ctr == 1) {
                System.out.println("    Title line");
                title = s;
                // causes type = CELLSECTION (2)
                type++;             
            } else if (type == CELLSECTION) {
                System.out.println("    Cell line");
                // if 5 or more blanks, append
                if (s.startsWith("     ")) {
                    appendCurrentCell(s);
                } else {
                    // comment lines are collected for the next cell
                    if (s.toLowerCase().startsWith("c ") ||
                           (s.toLowerCase().startsWith("c") &&
                                  (s.length() < 2))) {
                        currentComment.add(s);
                        // look at split character
                        if (s.length() > 1 && s.toLowerCase().startsWith("c split")) {
                            String temp;
                            int beg = 8;
                            temp = findNextInteger(s,beg);
                            splitNo0 = Integer.parseInt(temp);
                            beg += temp.length()+1;
                            temp = findNextInteger(s,beg);
                            splitStart0 = Integer.parseInt(temp);
                            beg += temp.length()+1;
                            
                        }
                       // look at commentary for offset
                       if ( s.length() > 2 && (s.charAt(2) == '#') ) {
                           StringBuffer tmpc = new StringBuffer();
                           int q = 3;
                            while  (s.length()>q && s.charAt(q) != ' ' )  {
                                tmpc.append(s.charAt(q));
                                q++;
                            }
                           offset = Integer.parseInt((tmpc.toString()));
                           offset = offset - ((cells.size()*increment) + increment);
                           out.println(" offset is " + offset);
                       }
                    } else {
                        // add cell
                        currentCell = new Cell(s,currentComment);
                        if (splitNo0 != 0)  {
                            out.ffln(" Setting cell to split characteristics");
                            currentCell.splitNo = splitNo0;
                            currentCell.splitStart = splitStart0;
                            splitNo0 = 0;
                            splitStart0 = 0;
                        }
                        cells.add(currentCell);
                        // Clearing does not affect the new cell, which copied each comment into
                        // its own vector.
                        currentComment.clear();
                    }
                }
            } else if (type == SURFACESECTION) {
                System.out.println("    Surface line");
                // if 5 or more blanks, append
                if (s.startsWith("     ")) {
                    appendCurrentSurface(s);
                } else {
                    // comment lines are collected for the next surface
                    if (s.toLowerCase().startsWith("c ") ||
                           (s.toLowerCase().startsWith("c") && 
                                  (s.length() < 2 ))) {  
                        currentComment.add(s);
                        
                       // look at commentary for offset
                       if ( s.length() > 2 && (s.charAt(2) == '#') ) {
                           StringBuffer tmpc = new StringBuffer();
                           int q = 3;
                           while (q < s.length() && s.charAt(q) != ' ' )  {
                                tmpc.append(s.charAt(q));
                                q++;
                            }
                           offset = Integer.parseInt((tmpc.toString()));
                           offset = offset - ((surfaces.size()*increment) + increment);
                           out.println(" offset is " + offset);
                       }                        
                        
                    } else {
                        // add surface
                        currentSurface = new Surface(s,currentComment);
                        surfaces.add(currentSurface);
                        currentComment.clear();
                    }
                }
            } else if (type == DATASECTION) {
                System.out.println("    Data line");
                // if 5 or more blanks, append
                if (s.startsWith("     ")) {
                    appendCurrentData(s);
                } else {
                    // comment lines are collected for the next data card
                    if (s.toLowerCase().startsWith("c ") ||
                           (s.toLowerCase().startsWith("c") &&
                                  (s.length() < 2 ))) {
                        currentComment.add(s);
                    } else {
                        // add data card
                        currentData = new Data(s,currentComment);
                        data.add(currentData);
                        currentComment.clear();
                    }

                }
            }

        }


        if (change == 1) reflectX();
        if (change == 2) reflectY();   
        // Applies both mirrors in turn, so every x and y coordinate the reflect methods handle
        // changes sign.
        if (change == 3) {
            reflectX();
            reflectY();
        }

    }
    
    
    



    /**
     * Mirrors the geometry across the plane x = 0 by changing surface parameters in place; surface
     * types other than px, p, rcc, trc and rpp are left unchanged. A px plane at x = a moves to x
     * = -a, and each cell's side of it swaps, so every cell reference to that surface changes
     * sign: 'px 5' becomes 'px -5', and a cell entry '-1' (x below 5) becomes '1' (x above -5).
     */
    void reflectX() {
        
        for (int i=0;i<surfaces.size();i++) {
            Surface s = surfaces.elementAt(i);
            
            if (s.symbol.compareTo("px") == 0) {
                System.out.println(" For px surface " + s.number);
                s.params[0] = -s.params[0];
                System.out.println(" parameter 0 changed to " + s.params[0]);
                
                
                // need to find corresonding cells      
                for (int j=0;j<cells.size();j++) {
                    Cell c = cells.elementAt(j);
                    System.out.println("    checking cell " + c.number);

                    // True when the previous entry was '#', meaning the current number names a
                    // cell rather than a surface. This local hides the field of the same name.
                    boolean literal = false;
                    
                    for (int k=0;k<c.entries.size();k++) {
                        CellEntry sur =
                                                c.entries.elementAt(k);
                        
                    
                        
                        
                        // An entry right after '#' is a cell number and is left alone, and so are
                        // keyword entries (imp, n=1, u=2). Every other reference to this surface
                        // has its sign flipped.
                        if ((sur.type == 0) && (!literal) && sur.value.matches("[-+]?\\d+")) {
                            System.out.println ("      entry " + sur.value);
                            int kk = Integer.parseInt(sur.value);
                            // Entries are matched by absolute value so that both senses are found,
                            // and the sign of the matching entry is reversed.
                            if ( Math.abs(kk) == s.number) {
                                sur.value = "" + (-kk);
                                System.out.println  ("        changed to "
                                                            + sur.value);
                                
                            }
                         }
                        
                        if (sur.type==3) {
                            literal = true;
                        } else {
                            literal = false;
                        }
                    }                    
                }  
            }
            //  # changing a pair of parameters
            if (s.symbol.compareTo("p") == 0) {
                System.out.println(" For p surface " + s.number);
                s.params[0] = -s.params[0];
                            System.out.println("  P length is " + s.nParams);
                System.out.println(" parameter 0 changed to " + s.params[0]);
                if (s.nParams == 9) {
                    s.params[3] = -s.params[3];
                    System.out.println(" parameter 3 changed to " + s.params[3]);
                    s.params[6] = -s.params[6];
                    System.out.println(" parameter 6 changed to " + s.params[6]);
                }
                
            }
            // ##  CHANGING FIRST AND 4TH PARAMETERS
            if (s.symbol.compareTo("rcc") == 0) {
                System.out.println(" For rcc surface " + s.number);
                s.params[0] = -s.params[0];
                System.out.println(" parameter 0 changed to " + s.params[0]);
                s.params[3] = -s.params[3];
                System.out.println(" parameter 3 changed to " + s.params[3]);
                
            }
            // ## CHANGING FIRST AND 4TH PARAMETERS
            if (s.symbol.compareTo("trc") == 0) {
                System.out.println(" For trc surface " + s.number);
                s.params[0] = -s.params[0];
                System.out.println(" parameter 0 changed to " + s.params[0]);
                s.params[3] = -s.params[3];
                System.out.println(" parameter 3 changed to " + s.params[3]);
                
            }
            
            // changing 1st and second parameter
            
            if (s.symbol.compareTo("rpp") == 0) {
                System.out.println(" For rpp surface " + s.number);
                double temp = -s.params[0];
                
                s.params[0] = -s.params[1];
                s.params[1] = temp;
                System.out.println(" parameter 0 changed to " + s.params[0]);
                System.out.println(" parameter 1 changed to " + s.params[1]);
                
            }
            
        }
    }
            
            
            /**
             * Same as reflectX but across y = 0, using each surface type's y parameters: index 0
             * of py; index 1 of p, plus 4 and 7 in the nine-parameter form; 1 and 4 of rcc and
             * trc; and the ymin/ymax pair 2 and 3 of rpp, where 2 4 becomes -4 -2.
             */
            void reflectY() {
        
        for (int i=0;i<surfaces.size();i++) {
            Surface s = surfaces.elementAt(i);
            // ##  CHANGING FIRST PARAMETER
            if (s.symbol.compareTo("py") == 0) {
                System.out.println(" For py surface " + s.number);
                s.params[0] = -s.params[0];
                System.out.println(" parameter 0 changed to " + s.params[0]);
                
                
                // need to find corresonding cells      
                for (int j=0;j<cells.size();j++) {
                    Cell c = cells.elementAt(j);
                    
                    System.out.println("    checking cell " + c.number);

                    boolean literal = false;
                    
                    for (int k=0;k<c.entries.size();k++) {
                        CellEntry sur =
                                                c.entries.elementAt(k);
                        
                    
                        
                        // Only py surfaces have their cell references sign-flipped, using the same
                        // rule as reflectX.
                        if ((sur.type == 0) && (!literal) && sur.value.matches("[-+]?\\d+")) {
                            System.out.println ("      entry " + sur.value);
                            int kk = Integer.parseInt(sur.value);
                            if ( Math.abs(kk) == s.number) {
                                sur.value = "" + (-kk);
                                System.out.println  ("        changed to "
                                                            + sur.value);
                                
                            }
                         }
                        
                        if (sur.type==3) {
                            literal = true;
                        } else {
                            literal = false;
                        }
                        
                    }                    
                }    
                
                
            }
            //  # changing a pair of parameters
            if (s.symbol.compareTo("p") == 0) {
                System.out.println(" For p surface " + s.number);
                s.params[1] = -s.params[1];
                System.out.println("  P length is " + s.nParams);
                System.out.println(" parameter 0 changed to " + s.params[0]);
                if (s.nParams == 9) {
                    s.params[4] = -s.params[4];
                    System.out.println(" parameter 4 changed to " + s.params[4]);
                    s.params[7] = -s.params[7];
                    System.out.println(" parameter 7 changed to " + s.params[7]);
                }
                
            }
            // ##  CHANGING 2ND AND 5TH PARAMETERS
            if (s.symbol.compareTo("rcc") == 0) {
                System.out.println(" For rcc surface " + s.number);
                s.params[1] = -s.params[1];
                System.out.println(" parameter 1 changed to " + s.params[1]);
                s.params[4] = -s.params[4];
                System.out.println(" parameter 4 changed to " + s.params[4]);
                
            }
            // ## CHANGING 2ND AND 5TH PARAMETERS
            if (s.symbol.compareTo("trc") == 0) {
                System.out.println(" For trc surface " + s.number);
                s.params[1] = -s.params[1];
                System.out.println(" parameter 1 changed to " + s.params[1]);
                s.params[4] = -s.params[4];
                System.out.println(" parameter 4 changed to " + s.params[4]);
                
            }
            
            // changing 3rd and 4th parameter
            
            if (s.symbol.compareTo("rpp") == 0) {
                System.out.println(" For rpp surface " + s.number);
                double temp = -s.params[2];
                
                s.params[2] = -s.params[3];
                s.params[3] = temp;
                System.out.println(" parameter 2 changed to " + s.params[2]);
                System.out.println(" parameter 3 changed to " + s.params[3]);
                
            }
            
        }
    }
    
        
    

    /**
     * Left padding that brings a non-negative number of up to three digits to four characters: 7
     * gets three blanks, 42 two, 512 one, and 1000 or more none.
     */
    String blanks(int num) {
        if (num < 10) {
            return("   ");
        } else if (num < 100) {
            return("  ");
        } else if (num < 1000) {
            return(" ");
        }
        return("");
    }
   
    /**
     *  Append information to the current surface until we get
     *  another record
     */
    void appendCurrentSurface(String s) {
        if (surfaces.isEmpty()) {
            surfaces.add(new Surface(s,currentComment));
        } else {
            Surface s1 = surfaces.lastElement();
            s1.add(s);
        }
    }
    
    /**
     *  Append information to the current cell until we get
     *  another record
     */
    void appendCurrentCell(String s) {
        if (cells.isEmpty()) {
            cells.add(new Cell(s,currentComment));
        } else {
            Cell s1 = cells.lastElement();
            s1.add(s);
        }
    }  
        
    
    /**
     *  Append information to the current data card until we get
     *  another record
     */
    void appendCurrentData(String s) {
        if (data.isEmpty()) {
            data.add(new Data(s,currentComment));
        } else {
            Data s1 = data.lastElement();
            s1.add(s);
        }
    }  
    
    /**
     *  print the file
     */
    void print(String fileName) throws Exception {
        System.out.println("\n\n Creating output file");
        LimitedPrintStream out = new LimitedPrintStream(fileName);
        surfaceOrder = orderSurfaces();
        out.println(title);
        System.out.println("\n There are " + cells.size() + " cells");
        for (int i=0;i<cells.size();i++) {
            System.out.println("    Printing cell " + i);
            Cell temp = cells.elementAt(i);
            temp.print(out);
        }  
        
        
        // Lists each cell's geometry tree, with '#' complements expanded into the referenced
        // cell's own entries.
        LimitedPrintStream out2 = new LimitedPrintStream("CellDependency.out");
        for (int i=0;i<cells.size();i++) {
            
            Cell cell = cells.elementAt(i);
            out2.println ("\n Dependency for cell " + cell.number);
            cell.printCellDependency(0,out2);
        }      
        
        // With surfaceOrder cleared, surfaces are written in list order, which includes any
        // surfaces appended by split cells; Surface.print leaves out unused surfaces and
        // duplicates.
        surfaceOrder = null;
        
        if ( surfaceOrder == null) {
            System.out.println(" Surface order is null");
            // A line holding one blank separates the sections; it trims to empty, so reading the
            // output back treats it as a section break.
            out.println (" ");
            for (int i=0;i<surfaces.size();i++) {
                Surface temp = surfaces.elementAt(i);
                temp.print(out);
            }  
        } else  {
            // need to re-order them
            System.out.println (" Ordering surfacs");
            out.println (" ");
            for (int i=0;i<surfaces.size();i++) {
                int l = surfaceOrder[i];
                Surface temp = surfaces.elementAt(l);
                temp.print(out);
            }              
        }
        
        
        
        out.println (" ");
        for (int i=0;i<data.size();i++) {
            Data temp = data.elementAt(i);
            temp.print(out);
        }          
        
        
    }
    /**
     *  Find out which surfaces are not used
     */
    void notUsed() {
        out.print(" Unused surfaces:");
        for (int i=0;i<surfaces.size();i++) {
            Surface temp = surfaces.elementAt(i);
            if (! temp.used) {
                out.println ("    " + temp.desiredNumber);
            }
        }        
    }
    
     /**
     *  returnCell  -- given a cell number find a Cell object
     */
    Cell returnCell(int number) throws Exception {
        for (int i=0;i<cells.size();i++) {
           Cell c = cells.elementAt(i);
           if (c.number == number) return (c);
        }
        throw(new Exception(" ERROR in returnCell: No cell number " 
                                        + number + " found"))  ;
    }
    
    /**
     * findDesiredCell -- given an old number, return the desired number
     */
     int findDesiredCell(int number) {
        for (int i=0;i<cells.size();i++) {
           Cell c = cells.elementAt(i);
           if (c.number == number) return (c.desiredNumber);
        }
        return(9999);
     }

     /**
     * findDesiredSurface -- given an old number, return the desired number
     */
     int findDesiredSurface(int number) {
        for (int i=0;i<surfaces.size();i++) {
           Surface c = surfaces.elementAt(i);
           if (c.number == number) {
                    c.used = true;
                    if ( c.dup > -1) {
                     return (findDesiredSurface(c.dup));
                    }
                    return  (c.desiredNumber);
            }
        }
        return(9999);
     }
     
     
     /**
      * orderSurfaces -- bubble sort of the surfaces, marking duplicates
      */
     int[] orderSurfaces() {
         int[] order = new int[surfaces.size()] ;
         
         // Any positive start value makes the first pass run; each pass then counts its swaps, and
         // the loop ends after a pass that makes none.
         int count = 1000;

         int  p;

	for (int i=0;i<surfaces.size();i++) {
            order[i] = i;
        }

	// repeat passes until no pair was swapped
	while (count > 0) {
            count = 0;

	for (int i=1;i<surfaces.size();i++) {
            int m = order[i-1];
            int n = order[i];
            int difference = 0;
            Surface s1 = surfaces.elementAt(m);
            Surface s2 = surfaces.elementAt(n);

	   // rank order difference;
	   // first by translatability.
	   
            if ( s1.translation > s2.translation )  {
		difference = 1;
            } else if ( s1.translation == s2.translation )  {
   
   // ## next by symbol:
		if ( s1.symbol.compareTo(s2.symbol) > 0) {
                    difference = 1;
		} else if ( s1.symbol.compareTo(s2.symbol) == 0 ) {
   // then by the parameter values:
                    for (p=0;p<s2.nParams;p++) {

                        if ( s1.params[p] > s2.params[p] ) {
                            difference = 1;
                            break;
			} else if ( (s1.params[p] < s2.params[p] ) ) {
                            break;
			}
   // if we made it through the entire set of parameters then keep a note
   // that there is a duplicate

                        if (p == (s2.nParams-1)) {
                            s2.dup = s1.number;
			}
                    }
	       }
            }
   
   // swap neighbours that are out of order
            if (difference != 0) {
                count++;
                order[i-1] = n;
                order[i] = m;
            }
       }
    System.out.println(" count = " + count);
    
       }
	return(order);    
         
     }
            
    
    
    /**
     * One token of a cell's geometry: a number or keyword (type 0), or one of the symbols ( ) # :.
     */
    class CellEntry {
        int type;  // 0 numeric, 1 (, 2 ), 3 #, 4 :
        String value;
        
        
        
        /**
         * Only numeric entries are written, one per line, indented by levelNo. A number after '#'
         * appears as "#N:" followed by that cell's own entries two columns deeper. returnCell
         * throws if no such cell exists. The indent is returned unchanged.
         */
        int print(int levelNo, LimitedPrintStream out,int previousType) 
                                                throws Exception{
            if (type == 0) {
                for (int k=0;k<levelNo;k++) out.print(" ");
                if (previousType == 3) {
                    out.println("#" + value + ":");
                    int number2 = Integer.parseInt(value);
                    Cell cell = returnCell(Math.abs(number2));
                    cell.printCellDependency(levelNo+2,out);
                } else {
                    out.println(value + " ");
                }   
            }
            
            return(levelNo);
        }
        
        /**
         * Classifies a token by its first character. readTokens returns the four symbols as
         * separate one-character tokens, so anything else, such as '-12' or 'n=1', is type 0.
         */
        CellEntry(String s) {
            if (s.startsWith("(")) {
                type = 1;
                value = "(";
            } else if (s.startsWith(")")) {
                type = 2;
                value = ")";
            } else if (s.startsWith("#")) {
                type = 3;
                value = "#";
            }
             else if (s.startsWith(":")) {
                type = 4;
                value = ":";} 
            else {
                type = 0;
                value = s;
            }
        }
        
    }
    
    /**
     *  Cell
     */
    class Cell {
        Vector<String>      lines = new Vector<String>();
        Vector<String>      comments = new Vector<String>();
        int         number;
        int         desiredNumber;
        int         mat;
        double      density;
        Vector<CellEntry>   entries = new Vector<CellEntry>();
        
        double      impN = 1;
        double      impP = 1;
        double      impE = 1;
        
        /**
         * Copied from the outer pending split values; splitNo 0 means the cell is written once.
         */
        int         splitNo = 0;
        int         splitStart = 0;

      
        
        
        /**
         *  constructor
         */
        Cell(String s,Vector<String> newComments) {
            if (!newComments.isEmpty() ) {
                for (int i=0;i<newComments.size();i++) {
                    String cn = newComments.elementAt(i);
                    comments.add(cn);
                }
            }
            parse(s);
        }
        
        
        /**
         *  add the string to the lines
         */
        void add(String s) {
             parseMore(s);
        }
        
        /**
         *  print the cell dependency
         */
         void printCellDependency(int levelNo,LimitedPrintStream out) 
                                                        throws Exception {
            int previousType = -1;
            for (int i=0;i<entries.size();i++) {
                CellEntry cellEntry = entries.elementAt(i);
                cellEntry.print(levelNo,out,previousType);
                previousType = cellEntry.type;
            }
         }      
        
        
        
        /**
         * Splits on blanks and on ( ) # :, keeping the four symbols as tokens, dropping empty ones
         * and lowercasing all of them. '10 0 -1 #(2:3) IMP:N=1' gives 10, 0, -1, #, (, 2, :, 3, ),
         * imp, :, n=1.
         */
        String[] readTokens(String s) {
            Vector<String> tokens = new Vector<String>();
            StringTokenizer st = new StringTokenizer(s.trim(),"()#: ",
                                                                            true);
            
            while (st.hasMoreTokens()) {
                String temp = st.nextToken().trim().toLowerCase();
                if (temp.length() > 0) tokens.add(temp);  
            }
            
            String[] newTokens = new String[tokens.size()];
            for (int i=0;i<tokens.size();i++) {
                newTokens[i] = tokens.elementAt(i);
            }
            
            
            return (newTokens);
        }
        
        
        /**
         *  Parse the line
         */
        void parse(String s) {
            
            String[] tokens = readTokens(s);
            for (int i=0;i<tokens.length;i++) {
            }
            number = Integer.parseInt(tokens[0]);
            desiredNumber = (cells.size()*increment+increment+offset
                                                        +globaloffset);
            mat = Integer.parseInt(tokens[1]);
            
            int j=2;
            
            if (mat>0) {
                density = Double.parseDouble(tokens[j]);
                j++;
            }
            
            
            for (int i=j;i<tokens.length;i++) {
                entries.add(new CellEntry(tokens[i]));
                
            }
        }
        
        /**
         *  Parse when there is already a line
         */
        void parseMore(String s) {
            
            
            String[] tokens = readTokens(s);
            for (int i=0;i<tokens.length;i++) {
            }  
            
            for (int i=0;i<tokens.length;i++) {
                entries.add(new CellEntry(tokens[i]));
                
            }
            
        }
        
        void addComment(String s) {
             comments.add(s);
        }
        
        
        /**
         *  print the cell out
         */
        void print(LimitedPrintStream out) throws Exception{

            if (comments.size() != 0) {
                for (int i=0;i<comments.size();i++) {
                    String comment =
                               comments.elementAt(i).trim();
                    if ( i==0 && 
                            comment.compareTo("c ***********************************************************************") != 0) {
                        out.println("c ***********************************************************************");
                        out.println("c                                                                       *");    
                    }
                    
                    if (comment.length() < 73) {
                        out.print(comment);
                        for (int j=0;j+comment.length()<72;j++) 
                                                     out.print(" ");
                        out.println("*");
                    } else {
                        out.println(comment);
                    }
                    if ( i==(comments.size()-1) && 
                            comment.compareTo("c ***********************************************************************") != 0) {    
                        out.println("c                                                                       *");       
                        out.println("c ***********************************************************************");
                    }
                }
            }
            
            if (splitNo == 0) {
                writeCellLine(out);
            } else {
                writeSplitCellLine(out);
            }      
        }
        
        /** 
         *  writeCellLine
         */
         void writeCellLine(LimitedPrintStream out) throws Exception {
            StringBuffer str =  new StringBuffer();
            
            if (lineup) {
                str.append(stringWidth("" +
                                    desiredNumber,4));
                str.append(stringWidth(" " + mat,5));
                if (mat > 0) {
                    str.append(stringWidth(" " + density + " ",10));
                } else {
                    str.append(stringWidth(" ",10));
                }
            } else {
                str.append(desiredNumber);
                str.append(" " + mat);
                if (mat > 0) {
                    str.append(" " + density);
                }
                str.append(" ");
            }
             
             // must keep track of previous type so we can know what 
             // to do if this element is a number
            
            int pType = 0;
            
            literal = false;
            
            for (int i=0;i<entries.size();i++) {
                CellEntry cellEntry =
                                                        entries.elementAt(i);
                
                int maxWidth = 72;
                String value = cellEntry.value;
                
                if (cellEntry.type == 0) {
                    if (pType == 3) {
                        value =  findCell(value) ;       
                    } else {
                        value =  findSurface(value) ;               
                    }
                }
                pType = cellEntry.type;
                
                
                // A line is ended before it would pass 72 characters, or 68 for a '#', which
                // leaves room on the line for the number written right after the '#'.
                if (cellEntry.type == 3) maxWidth = 68;
                if ( str.length() + value.length()  > maxWidth) {
                   out.println(str.toString());
                   str = new StringBuffer();
                   if (lineup) {
                        // Continuation lines start with at least five blanks, the rule the reader
                        // uses to join lines, so the output parses back the same way; the 19
                        // blanks line up with the lineup header widths.
                        str.append("                   ");
                    } else {
                        str.append("     ");
                    }
                }
                str.append(value);
                
                // A space follows each entry except '#', so a complement comes out as "#12".
                // Once a keyword entry has been met, none goes on either side of ':', so
                // "imp:n=1 imp:p=1" keeps its form.
                if ((cellEntry.type != 3) && !(literal && joinsColon(i)))  str.append(" ");
            
            }
            
            // Only the last line of the card is echoed to standard output; wrapped lines go to the
            // file alone.
            System.out.println(str.toString());
            out.println(str.toString());
         }
         
         
          /** 
         *  writeSplitCellLine
         */
         void writeSplitCellLine(LimitedPrintStream out) throws Exception {
             
             int desiredNumber = this.desiredNumber;   
             int pType = 0;
             
            int  splitSurface1 = 0;   
            int  splitSurface2 = 1;
             for (int j=0;j<splitNo;j++) {
                                                
                StringBuffer str =  new StringBuffer();
            if (lineup) {
                str.append(stringWidth("" +
                                    desiredNumber,4));
                str.append(stringWidth(" " + mat,5));
                if (mat > 0) {
                    str.append(stringWidth(" " + density + " ",10));
                } else {
                    str.append(stringWidth(" ",10));
                }
            } else {
                str.append(desiredNumber);
                str.append(" " + mat);
                if (mat > 0) {
                    str.append(" " + density);
                }
                str.append(" ");
            }
            
            if (j == 0) {
                desiredNumber  = splitStart;
            } else {
                desiredNumber++;
            }
             

            
            pType = 0; 
            
            literal = false;
            
            for (int i=0;i<entries.size();i++) {
                CellEntry cellEntry =
                                                        entries.elementAt(i);
                
                int maxWidth = 72;
                String value = cellEntry.value;
                
                // The first two entries must be plain integers naming two surfaces of the same
                // type, or parseInt throws. Their input numbers, signs included, are passed to
                // addSplitSurface, which ignores the signs.
                if (i==0) splitSurface1 = Integer.parseInt(value);
                if (i==1) splitSurface2 = Integer.parseInt(value);
                       
                if (( i == 0 ) &&  (j !=(splitNo-1)) ) {
                    // Each copy is bounded by the new surfaces instead of the originals. Every
                    // copy except the last gets splitStart+j in place of its first entry. Every
                    // copy except the first gets splitStart+j-1 in place of its second entry. Each
                    // keeps the sign of the entry it replaces (a mirrored deck reads "outer -inner").
                    // With splitNo 3, splitStart 200 and entries "-1 2" the copies read "-200 2",
                    // "-201 200" and "-1 201", with 1 and 2 still renumbered through findSurface.
                    int number = splitStart+j;
                    value = (value.startsWith("-") ? "-" : "") +  Integer.toString(number);
                } else if ( (i == 1) && (j!=0)) {
                    int number = splitStart+j-1;
                    value = (value.startsWith("-") ? "-" : "") + Integer.toString(number);
                } else
                if (cellEntry.type == 0) {
                    if (pType == 3) {
                        value =  findCell(value) ;       
                    } else {
                        value =  findSurface(value) ;               
                    }
                }
    
                pType = cellEntry.type;
                if (cellEntry.type == 3) maxWidth = 68;
                if ( str.length() + value.length()  > maxWidth) {
                   out.println(str.toString());
                   str = new StringBuffer();
                   if (lineup) {
                        str.append("                   ");
                    } else {
                        str.append("     ");
                    }
                }
                str.append(value);
                
                if ((cellEntry.type != 3) && !(literal && joinsColon(i)))  str.append(" ");
                
            }
            
            System.out.println(str.toString());
            out.println(str.toString());
            
            // make the surface
            
            
            if (j!=0) {
                addSplitSurface(splitSurface1,splitSurface2,j);
            }
            
         }
             
             
         }
            
        
        
        /**
         *  joinsColon -- entry i is a ':' or comes right before one
         */
        boolean joinsColon(int i) {
            return entries.elementAt(i).type == 4 || (i+1 < entries.size()
                        && entries.elementAt(i+1).type == 4);
        }
        
        /**
         * Builds the dividing surface for slice j by copying surface1 and interpolating each
         * parameter from surface2 (ratio 0) toward surface1 (ratio 1) at ratio j / splitNo. With
         * surface1 'px 10', surface2 'px 4' and splitNo 3, slice 1 gives 'px 6' numbered
         * splitStart and slice 2 gives 'px 8' numbered splitStart + 1. Both surfaces must exist in
         * the deck and share a symbol.
         */
        void addSplitSurface(int surface1, int surface2, int j) 
                                                        throws Exception {
             System.out.println(" addSplitSurface: first " +  
                                                   surface1 + " second " + surface2);
             
             Surface s1 = findSurfaceByNumber(surface1);
             
             Surface s2 = findSurfaceByNumber(surface2);          
             
             if (s1.symbol.compareTo(s2.symbol) != 0) {
                 throw (new Exception("\n ERROR: In cell "  + number +
                               " cannot split because the first " +
                               "two surfaces are type " + s1.symbol + 
                               " and " + s2.symbol));
             }
             
             
             
             System.out.println(" Creating surface " + 
                                                     (splitStart+j-1));       
             
             // desiredNumber equals the new number, which is the value the split cell lines wrote
             // directly, so no renumbering lookup is needed.
             Surface s3 = new Surface(splitStart+j-1,s1);
             // Marked used here because no cell reference to it goes through findDesiredSurface,
             // and Surface.print skips unused surfaces.
             s3.used = true;
             
             // ratio moves from 1/splitNo toward (splitNo - 1)/splitNo over the slices, so each
             // new surface lies strictly between the two it is built from.
             double ratio = j;
             ratio = ratio/splitNo;
             
             for (int k=0;k<s3.params.length;k++) {
                 double value = 
                                    s2.params[k] + ratio*
                                    (s1.params[k] -
                                    s2.params[k]);
                                   
                                    
                // Rounds the magnitude to six decimals, with halves rounded away from zero, and
                // then restores the sign: 6.6666666 becomes 6.666667.
                s3.params[k] = ((double) ((long) 
                                            (Math.abs(value)*1000000 + 0.5)))
                                               /1000000;
                if (value < 0) s3.params[k] = -s3.params[k];
                System.out.println(k + " " + s1.params[k] + " " +
                                     s2.params[k] + " " +                
                                    s3.params[k] + " " + ratio);
             }
             
             
             // Appended after orderSurfaces has run, so new surfaces are never checked for
             // duplicates; they are written in append order after the surfaces read from the deck.
             surfaces.add(s3);
         }

    }
    
    
    
    
    /**
     * Surface
     */
    class Surface {
        Vector<String>      lines = new Vector<String>();
        Vector<String>      comments = new Vector<String>();
        int         number;
        int         desiredNumber;
        String           symbol;
        int             nParams = 0;
        /**
         * Fixed capacity of 200 parameters across the first line and its continuations; more throw
         * ArrayIndexOutOfBoundsException.
         */
        double         params[] = new double[200];
        /**
         * Input number of an equal, earlier surface found by orderSurfaces, or -1.
         */
        int              dup = -1;
        /**
         * Set when findDesiredSurface resolves a reference to this surface, or when a split
         * surface is created; print and notUsed read it.
         */
        boolean       used = false;
        boolean       reflected = false;
        
        /**
         * Transform number from the card, or -1 when the card has none.
         */
        int translation = -1;
        
        
        /**
         * Copy used for split surfaces: symbol and parameters come from old, translation stays -1
         * and no comments are kept.
         */
        Surface(int newNumber,Surface old) {
            number = newNumber;
            desiredNumber = number;
            symbol = old.symbol;
                nParams = old.nParams;
                
                for (int j=0;j<nParams;j++) {
                    params[j] = old.params[j];
                }
                
        }
        
        
        
        
        Surface(String s,Vector<String> newComments) {
            if (!newComments.isEmpty() ) {
                for (int i=0;i<newComments.size();i++) {
                    String cn = newComments.elementAt(i);
                    comments.add(cn);
                }
            }
            System.out.println(" parsing <" + s + ">");
            parse(s);
        }
        
        
        /**
         *  add the string to the lines
         */
        void add(String s) {
             parseMore(s);
        }
        
        /**
         *  parse the surface line
         */
        void parse(String s) {
            StringTokenizer st = new StringTokenizer(
                                    s.trim());
                                    number = Integer.parseInt(
                    st.nextToken().trim().toLowerCase());
                    
            // Counts only earlier surfaces, because the caller adds this surface after
            // construction; 'c #N' offsets apply as they do for cells.
            desiredNumber = (surfaces.size()*increment+increment+offset
                                +globaloffset);
                            
                            
                    String temp = st.nextToken().trim().toLowerCase();
                    
                    try {
                      translation = Integer.parseInt(temp);
                      temp = st.nextToken().trim().toLowerCase();
                    } catch(NumberFormatException e) {
                        translation = -1;
                    }
                    
                    symbol = new String(temp.toLowerCase());
                    int ii = 0;
                    while (st.hasMoreTokens()) {
                        temp = st.nextToken().trim().toLowerCase();
                        params[ii] = Double.parseDouble(temp);
                        ii++;
                    }
                    nParams = ii;
   
            
        }
        
        /**
         *  parse a continuation line of the surface
         */
        void parseMore(String s) {
                StringTokenizer st = new StringTokenizer(s.trim());
                int ii = 0;
                while (st.hasMoreTokens()) {
                    String temp = st.nextToken().trim().toLowerCase();
                    params[nParams + ii] = Double.parseDouble(temp);
                    ii++;
                }
                nParams += ii;
        }
        
        /**
         *  addComment
         */
         void addComment(String s) {
            comments.add(s);
        }
        
        
        /**
         *  print the surface out
         */
        void printOld(LimitedPrintStream out) {
            
            for (int i=0;i<comments.size();i++) {
                String comment = comments.elementAt(i);
                if ( i==0 && 
                        comment.compareTo("c ***********************************************************************") != 0) {
                    out.println("c ***********************************************************************");
                    out.println("c                                                                       *");            
                }
                if (comment.length() < 73) {
                    out.print(comment);
                    for (int j=0;j+comment.length()<72;j++)
                                                 out.print(" ");
                    out.println("*");
                } else {
                      out.println(comment);
                 }
                 if ( i==(comments.size()-1) && 
                            comment.compareTo("c ***********************************************************************") != 0) {    
                        out.println("c                                                                       *"); 
                        out.println("c ***********************************************************************");
                 }
            }
            for (int i=0;i<lines.size();i++) {
                String s = lines.elementAt(i);
                
                if (i == 0) {
                    out.println("  " + s.trim());
                } else {
                    out.println("     " + s.trim()) ;   
                }
            }
        }
       
        
        /**
         *  print the surface out
         */
        void print(LimitedPrintStream out) {
             if (!used) return;
             if (dup>-1) return;
            for (int i=0;i<comments.size();i++) {
                String comment =
                                                comments.elementAt(i);
                if ( i==0 && 
                            comment.compareTo("c ***********************************************************************") != 0) {
                    out.println("c ***********************************************************************");
                    out.println("c                                                                       *");    
                }
                
                 if (comment.length() < 73) {
                    out.print(comment);
                    for (int j=0;j+comment.length()<72;j++) out.print(" ");
                    out.println("*");
                 } else {
                     out.println(comment);
                 }
                 if ( i==(comments.size()-1) && 
                        comment.compareTo("c ***********************************************************************") != 0) {    
                    out.println("c                                                                       *"); 
                    out.println("c ***********************************************************************");
                }
            }
            
            
                    out.print(desiredNumber);
                    if (translation>0) {
                        out.print(" " + translation);
                    } else {
                        out.print("");
                    }
                    out.print(" " + symbol);
                    for (int ii=0;ii<nParams;ii++) {
                       out.print(" " + params[ii]);
                    
                    }
            out.println("");
        }
        
        /**
         * Drops a trailing '.0', turning '5.0' into '5' and leaving '2.5' unchanged.
         */
        String strip(String temp) {
            if (temp.endsWith(".0")) {    
                return(temp.substring(0,temp.length()-2));
            }
            return(temp);
        }
    }
    
    /**
     * A data card kept as its raw lines, along with the comments that came before it.
     */
    class Data {
       Vector<String>       lines = new Vector<String>();
       Vector<String>       comments = new Vector<String>();
       
        /**
         *  constructor
         */
        Data(String s,Vector<String> newComments) {
            lines.add(s);
            if (!newComments.isEmpty() ) {
                for (int i=0;i<newComments.size();i++) {
                    String cn = newComments.elementAt(i);
                    comments.add(cn);
                }
            }
        }
        
                /**
         *  add the string to the lines
         */
        void add(String s) {
            lines.add(s);
        }
        
         /**
         *  addComment
         */
         void addComment(String s) {
            comments.add(s);
        }
        
        
        /**
         *  print the data card out
         */
        void print(LimitedPrintStream out) {
            
            
            
            // Builds the same comment box as Cell.print, except that the comments are not trimmed
            // first.
            for (int i=0;i<comments.size();i++) {
                String comment =
                                                 comments.elementAt(i);
                if ( i==0 && 
                        comment.compareTo("c ***********************************************************************") != 0) {
                    out.println("c ***********************************************************************");
                    out.println("c                                                                       *");                    
                }
                
                if (comment.length() < 73) {
                    
                       out.print(comment);
                    for (int j=0;j+comment.length()<72;j++) 
                                                    out.print(" ");
                    out.println("*");
                 } else {
                     out.println(comment);
                 }
                 if ( i==(comments.size()-1) && 
                               comment.compareTo("c ***********************************************************************") != 0) {    
                     out.println("c                                                                       *"); 
                     out.println("c ***********************************************************************");
                }
            }
            
            for (int i=0;i<lines.size();i++) {
                String s = lines.elementAt(i);
                
                // The first line is indented two blanks, fewer than the five that mark a
                // continuation, so reading the output back starts a new card there; later lines
                // get five.
                if (i == 0) {
                    out.println("  " + s.trim());
                } else {
                    out.println("     " + s.trim()) ;   
                }
            }
        }
    }
    
    /**
     *  findNextInteger -- given a string and a position, find
     * location of next integer
     */
     String findNextInteger(String source,int start) {
         StringBuffer sb = new StringBuffer();
         int beg = start;
         
         while (source.charAt(beg) ==' ') beg++;
         while ((source.charAt(beg) != ' '))  {
             sb.append(source.charAt(beg));
             beg++;
             if (beg+1 > source.length()) break;
         }
         
         return(sb.toString());
     }
     
     /**
      *  stringWidth -- O/P string of given length, blank padded
      */
    String stringWidth(String s, int desiredLength) {
        if ( s.length() >  desiredLength) {
            return(s);
        }
        StringBuffer sb =  new StringBuffer();
        for (int j=0;j<desiredLength-s.length();j++) {
            sb.append (" ");
        }
        sb.append(s);
        
        return(sb.toString());
        
    }
    
    /**
     * Converts a cell-number entry and maps it through findDesiredCell; a non-integer entry throws
     * NumberFormatException.
     */
    String findCell(String number) throws Exception{
        int value = Integer.parseInt(number);
        return ("" + findDesiredCell(value));
    }
     
    /**
     * Maps one surface reference and keeps its sign: '-3', where surface 3 has desiredNumber 12,
     * becomes '-12'.
     */
    String findSurface (String value) throws Exception{
        int v = 0;
        try   { 
            v = Integer.parseInt(value);
        } catch (NumberFormatException e) {
             // A non-integer entry is written unchanged and sets literal. That suppresses the
             // space around every later ':' of the cell being written.
             literal = true;
             return(value);
        }
        if (v<0) {
            return ("" + ((-1)*findDesiredSurface(-v)));
        } else {
            return ("" + findDesiredSurface(v));
        }
        
    }
    
/**
 *  findSurfaceByNumber
 */
        Surface findSurfaceByNumber(int originalN) throws Exception {
            int n = originalN;
            if (n<0) n = -1*n;
            for (int i=0;i<surfaces.size();i++) {
               Surface s = surfaces.elementAt(i);
               out.ffln("  Is " + n + " same as " + s.number);
               if (s.number == n) return(s);
            }
            return (null);
        }    
        

    
}
