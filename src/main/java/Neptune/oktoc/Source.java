/*
 * Reads a source definition from an input deck and samples source particles from it. The
 * constructor gathers SDEF, SI and SP cards, with their five-space continuation lines, from
 * between a "read source" line and an "end source" line. In a fixed order it then builds numbered
 * distributions from SI/SP pairs (and response functions from DE/DF pairs), binds the SDEF
 * keywords to constants or to those distributions, checks the keyword set, picks one of four
 * spatial shapes and prints a summary. After that, choose() draws a position, energy and direction
 * for one particle from the shared Oktoc.rand generator. The output stream is a static field, so
 * setting it through any instance or constructor changes it for every Source.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.ConnectedPoint;
import Neptune.montecarlo.ConnectedPointFunction;
import Neptune.montecarlo.DiscretePDF;
import Neptune.montecarlo.HistogramPDF;
import Neptune.montecarlo.LinearPDF;
import Neptune.montecarlo.PDF;
import Neptune.montecarlo.PowerPDF;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Public fields hold the parsed source for other classes to read; each PDF field stays null unless
 * its SDEF keyword appears.
 */
public class Source {
    /**
     * Set true by the constructor as soon as any line is read after "read source"; only then are
     * the distributions built, checked and printed.
     */
    public boolean exists = false;
    
    public int    par = -1;  // Particle type (-1 until a PAR keyword sets it)
    /**
     * Particle codes are the PAR number minus one, so PAR 1 gives NEUTRON and PAR 2 gives PHOTON.
     */
    public static int NEUTRON = 0;
    public static int PHOTON  = 1;
    public PDF    x;    // Distribution of X
    public PDF    y;    // Distribution of Y
    public PDF    z;    // Distribution of Z
    public PDF    rad;  // Distribution of Radius
    /**
     * Normalised to unit length when read; choose() turns a cylinder's height onto this axis.
     */
    public double [] axs;  // Axis for a cylindrical coordinate system (x,y,z)
    /**
     * Also normalised to unit length; choose() turns each chosen direction so that the dir cosine
     * is measured from it.
     */
    public double [] vec;  // Reference vector for the direction distribution (x,y,z)
    public PDF    ext;  // Distribution of Ext
    public PDF    dir;  // Distribution of direction cosines 
    public double [] pos;   // Position vector of source
    public PDF    erg;  // Distribution of energies (Emission spectrum)
    public int    shape = -1; // Overall shape of source distribution
    /**
     * Shape codes chosen by check() from which spatial keywords are present.
     */
    static int    CUBOID = 0;
    static int    CYLINDER = 1;
    static int    SPHERE = 2;
    static int    POINT = 3;
    
    /**
     * When true, the parser echoes every line, token and card class it sees.
     */
    boolean       debug = false;
    /**
     * Raw card text, each card with its continuation lines joined by single spaces; assign() fills
     * these as each card ends.
     */
    String        SDEFline = null;
    Vector <String> SIline = new Vector <String> ();
    Vector <String> SPline = new Vector <String> ();
    Vector <String> DEline = new Vector <String> ();
    Vector <String> DFline = new Vector <String> ();
    
    /**
     * One entry per SI card, kept in card order and looked up by number through linear searches.
     */
    Vector <InternalDistribution> ids = new Vector <InternalDistribution> (10,10);
    /**
     * Response functions built from DE cards, with their DF values filled in afterwards.
     */
    Vector <ConnectedPointFunction> rf = new Vector <ConnectedPointFunction> (10,10);
    Vector <Multiplier> fm = new Vector <Multiplier> (10,10);
    
    /**
     * Holds the text of the card being gathered until assign() moves it into the right list and
     * starts a new buffer.
     */
    StringBuffer sb = new StringBuffer ("");
    
    // These are the tokens that can be SDEF, SI or SP
    int           type = -1;
    /**
     * Values of type, naming which list assign() puts the buffered card into.
     */
    static int  SDEF = 0;
    static int  SI   = 1;
    static int  SP   = 2;
    
    /**
     * Static, so the stream set by setOut or by the constructor is the one every Source instance
     * writes to.
     */
    static LimitedPrintStream out = new LimitedPrintStream (System.out);

    /**
     * Command-line entry: builds a source from the named file and prints 50 sampled particles, one
     * numbered row each. Any exception, the missing-argument one included, is printed as a stack
     * trace instead of ending the program.
     */
    public static void main (String [] arg) throws Exception {
        try {
            if (arg.length < 1) throw new Exception ("Syntax: nt source inputFilename");
            System.out.println (" Input file: " + arg[0]);
            
            // Every line is lower-cased here, which the lowercase card matching in the constructor
            // relies on.
            Vector v = readSourceLines (arg[0]);
            Source s = new Source (v, out);
            s.printHeader ();
            // Each row is a fresh draw from choose(), labelled 0 to 49.
            for (int i=0; i<50; i++) s.printSelection (i, s.choose ());
        }
        catch (Exception e) {
            e.printStackTrace (out);
        }
    }
    
    /**
     * Reads the whole file, lower-casing each line so that card names and keywords match the
     * lowercase strings the parser compares against.
     */
    public static Vector <String> readSourceLines (String sourceFilename) throws Exception {
        BufferedReader br = new BufferedReader (new FileReader (sourceFilename));
        Vector <String> lines = new Vector <String> ();
        while (br.ready()) lines.add (br.readLine ().toLowerCase());
        return lines;
    }
    
    /**
     * Because out is static, this also redirects the output of every other Source.
     */
    public void setOut (LimitedPrintStream out) {
        this.out = out;
    }
    
    /**
     * Leaves every field at its default: no cards, exists false, par -1 and shape -1.
     */
    public Source () {
    }
    
    /**
     * Parses the lines one at a time as a small state machine. parsing turns on after a "read
     * source" line and off at "end source", and saving is true while a card is being gathered. A
     * new SDEF, SI or SP card, or any other line, first flushes the card in progress through
     * assign(), so a card ends only when the next non-continuation line is seen.
     */
    public Source (Vector <String> lines, LimitedPrintStream out) throws Exception {
        this.out = out;
        boolean parsing = false;
        boolean saving = false;
        exists = false;
        for (int i=0; i<lines.size(); i++){
            String line = lines.get(i);
            if (debug) {
                Source.out.ffln (line);
            }
            if (parsing) {
                // Every line seen while parsing, the end marker included, marks the source as
                // present.
                exists = true;
                // SDEF is tested before SI and SP, and each line is trimmed before its prefix is
                // checked, so indented card names still count.
                if (line.trim().startsWith("sdef")) {
                    if (debug) Source.out.ffln ("   Found SDEF line");
                    // Flush the previous card before this one's text goes into the buffer;
                    // otherwise the two would be joined.
                    if (saving) assign ();
                    sb.append(line.trim());
                    type = SDEF;
                    saving = true;
                }
                else if (line.trim().startsWith("si")) {
                    if (debug) Source.out.ffln ("   Found SI line");
                    if (saving) assign ();
                    sb.append(line.trim());
                    type = SI;
                    saving = true;
                }
                else if (line.trim().startsWith("sp")) {
                    if (debug) Source.out.ffln ("   Found SP line");
                    if (saving) assign ();
                    sb.append(line.trim());
                    type = SP;
                    saving = true;
                }
                else if (line.startsWith("     ")) {
                    if (debug) Source.out.ffln ("   Found CONTINUATION line");
                    if (saving) {
                        sb.append (" " + line.substring(5).trim());
                    }
                }
                else {
                    // Any other line, comments included, closes the card in progress. The end
                    // marker also stops parsing, and later lines are ignored until another "read
                    // source" line.
                    if (debug) Source.out.ffln ("   Found OTHER line");
                    if (saving) assign ();
                    saving = false;
                    if (line.trim().toLowerCase().startsWith("end source")) parsing = false;
                }
            }
            // Tested after the block above, so the "read source" line itself is never treated as a
            // card.
            if (line.trim().toLowerCase().startsWith("read source")) parsing = true;
        }
        // The steps must run in this order: SDEF values that name a distribution need its PDF
        // built first, check() needs those fields set, and print() needs the shape that check()
        // picks.
        if (exists) {
            makeDistributions ();
            assignDistribution ();
            check ();
            print ();
        }
    }
    
    /**
     * Moves the buffered card into SDEFline or the SI/SP lists according to type and starts a new
     * buffer; a second SDEF card is an error.
     */
    void assign () throws Exception {
        if (type == SDEF) {
            if (SDEFline != null) throw new Exception (" Error: You can only have one SDEF line");
            SDEFline = sb.toString();
            sb = new StringBuffer ("");
        }
        else if (type == SI) {
            SIline.add(sb.toString());
            sb = new StringBuffer("");
        }
        else if (type == SP) {
            SPline.add(sb.toString());
            sb = new StringBuffer("");
        }
    } 

    /**
     * Turns the collected cards into numbered distributions. Each card's number is the text
     * between its two-letter name and the first space after it. For example, "si3 h 0 1 2" gives
     * index1 2, index2 3 and number 3, with tokens h, 0, 1, 2. A space must follow the number.
     */
    void makeDistributions () throws Exception {
        int nn;
        String line;
        if (debug) out.ffln ("\n Making source distributions...");
        StringTokenizer st;
        
        for (int i=0; i<SIline.size(); i++) {
            line = SIline.get(i);
            int index1 = line.indexOf ("si") + 2;
            int index2 = line.substring (index1).indexOf (" ") + index1;
            int no = Integer.parseInt (line.substring (index1, index2));
            
            if (debug) {
                out.ffln ("<"+line+">");
            }
            // Distribution numbers must be unique across SI cards.
            if (isUsed (no)) throw new Exception (" Error: Line <" + line + "> tries to create distribution " + no + " that already exists");
            InternalDistribution id = new InternalDistribution (no);
            ids.add (id);
            // Tokens after the number are kept as strings; their meaning is decided later, once
            // the matching SP card is known.
            st = new StringTokenizer (line.substring(index2), "= \n");
            id.xParameter = new String [st.countTokens()];
            for (int j = 0; j < id.xParameter.length; j++) {
                id.xParameter [j] = st.nextToken ();
                if (debug) out.ffln ("  Token @ii is @ssssssssssss ", j, id.xParameter[j]);
            }
        }
        
        for (int i=0; i<SPline.size(); i++) {
            line = SPline.get(i);
            int index1 = line.indexOf ("sp") + 2;
            int index2 = line.substring (index1).indexOf (" ") + index1;
            int no = Integer.parseInt (line.substring (index1, index2));
            
            if (debug) {
                out.ffln ("<"+line+">");
            }
            
            // An SP card pairs with the SI card of the same number, and each number takes at most
            // one SP card. All SI cards are processed first, so an SP card may come before its SI
            // card in the deck.
            if (!isUsed (no)) { 
                throw new Exception (" Error: Line <" + line + "> is an SP card for which no SI card exists");
            }
            InternalDistribution id = findID (no);
            if (id.yParameter != null) { 
                throw new Exception (" Error: Line <" + line + "> is an SP card for which an SP card already exists");
            }
            
            st = new StringTokenizer (line.substring(index2), "= \n");
            id.yParameter = new String [st.countTokens()];
            for (int j = 0; j < id.yParameter.length; j++) { 
                id.yParameter [j] = st.nextToken ();
                if (debug) out.ffln ("  Token @ii is @ssssssssssss ", j, id.yParameter[j]);
            }
        }
        
        // DE cards give the x points of a response function; each point starts with y 0 until the
        // matching DF card sets it.
        for (int i=0; i<DEline.size(); i++) {
            line = DEline.get(i);
            int index1 = line.indexOf ("de") + 2;
            int index2 = line.substring (index1).indexOf (" ") + index1;
            int no = Integer.parseInt (line.substring (index1, index2));
            
            if (debug) {
                out.ffln ("<"+line+">");
            }
            if (isUsedCPF (no)) { 
                throw new Exception (" Error: Line <" + line + "> tries to create DE " + no + " that already exists");
            }
            ConnectedPointFunction rf1 = new ConnectedPointFunction (no);
            rf.add (rf1);
            st = new StringTokenizer (line.substring(index2), "= \n");
            String token = (String) st.nextElement();
            // Interpolation codes add up: DE gives 2 for lin or 4 for log, and DF adds 1 for log.
            // The final code is therefore 2 LIN_LIN, 3 LIN_LOG, 4 LOG_LIN or 5 LOG_LOG.
            if (token.toLowerCase().compareTo ("lin") == 0) {
                // Linear interpolation on the DE axis, so use internal function code 2
                rf1.interp = 2;
            }
            else if (token.toLowerCase().compareTo ("log") == 0) {
                // Log interpolation on the DE axis
                rf1.interp = 4;
            }
            else {
                // If the interpolation style is not given, log interpolation on the DE axis is assumed
                rf1.interp = 4;
                // With no keyword, the tokenizer is rebuilt so that the first token is read back
                // as a value rather than lost.
                st = new StringTokenizer (line.substring(index2), "= \n");
            }
            while (st.hasMoreElements()) {
                rf1.add (Double.parseDouble ((String) (st.nextElement())), 0);
            }
        }
        
        for (int i=0; i<DFline.size(); i++) {
            line = DFline.get(i);
            
            int index1 = line.indexOf ("df") + 2;
            int index2 = line.substring (index1).indexOf (" ") + index1;
            int no = Integer.parseInt (line.substring (index1, index2));
            
            if (debug) {
                out.ffln ("<"+line+">");
            }
            
            // A DF card needs a DE card of the same number, created above.
            ConnectedPointFunction rf1 = findCPF (no);
            if (rf1 == null) { 
                throw new Exception (" Error: Could not find a DF line corresponding to DE number " + no);
            }
            
            st = new StringTokenizer (line.substring(index2), "= \n");
            // The token count, taken before any keyword is read, must match the number of DE
            // points.
            int leftOver = st.countTokens ();
            if (leftOver != rf1.point.size ()) {
                throw new Exception (" Error: DF " + no + " has " + leftOver + " elements instead of the " + rf1.point.size () + " that DE " + no + " has");
            }
            String token = (String) st.nextElement();
            if (token.toLowerCase().compareTo ("lin") == 0) {
                // Linear interpolation on the DF axis, so no change to interp mode
            }
            else if (token.toLowerCase().compareTo ("log") == 0) {
                // Log interpolation on the DF axis, so increase interp mode by 1
                rf1.interp++;
            }
            else {
                // If the interpolation style is not given, log interpolation on the DF axis is assumed
                rf1.interp++;
                // Same rebuild as for DE, so the first token counts as a value.
                st = new StringTokenizer (line.substring(index2), "= \n");
            }
            nn = 0;
            while (st.hasMoreElements()) {
                // DF values are set in order onto the DE points, by index from 0.
                rf1.set (nn++, Double.parseDouble ((String) (st.nextElement())));
            }
        }
        
        if (rf.size() > 0) out.ffln ("\n********************************\n" + " RESPONSE FUNCTIONS\n" + "******************************");
        for (int i=0; i<rf.size(); i++) {
            ConnectedPointFunction rf1 = rf.get(i);
            out.ff ("\n\n  Response function # @i ", rf1.number );
            // Example: DE with lin and DF with log gives 2 + 1 = 3, printed as LIN_LOG.
            if (rf1.interp == 2) out.ffln ("LIN_LIN");
            else if (rf1.interp == 3) out.ffln ("LIN_LOG");
            else if (rf1.interp == 4) out.ffln ("LOG_LIN");
            else if (rf1.interp == 5) out.ffln ("LOG_LOG");
            else throw new Exception ("  ERROR: Do not understand interp style " + rf1.interp + " in DE/DF " + rf1.number); 
            out.ffln ("  #        DE          DF");
            out.ffln (" === ============ ===========");
            for (int j=0; j<rf1.point.size(); j++) {
                ConnectedPoint cp = rf1.point.get(j);
                out.ffln (" @ii @e.eeeeeeeee @e.eeeeeeee ", j+1, cp.x, cp.y );
            }
        }
        
        // Every distribution is created by an SI card, so this check mainly catches SI cards with
        // no SP card.
        for (int i=0; i<ids.size(); i++) {
            InternalDistribution id = ids.get(i);
            if (id.xParameter == null) {
                throw new Exception (" Error: No SI card found for distribution " + id.number);
            }
            if (id.yParameter == null) {
                throw new Exception (" Error: No SP card found for distribution " + id.number);
            }
        }
        
        for (int i=0; i<ids.size(); i++) {
            InternalDistribution id = ids.get(i);
            // The first SI token picks the form: a for linear, l for discrete, and h or a number
            // for a histogram or power law. For a and l, the SI values after the keyword and all
            // the SP values must be equal in number.
            if (id.xParameter[0].compareTo ("a") == 0) {
                double [] x = new double [id.xParameter.length-1];
                double [] y = new double [id.yParameter.length];
                if (x.length != y.length) {
                    throw new Exception (" Error: For LINEAR distribution " + id.number + ", the number of SP entries is " + y.length + " rather than equal to the SI entry count of " + x.length);
                }
                for (int j=1; j<id.xParameter.length; j++) {
                    x[j-1] = Double.parseDouble(id.xParameter[j]);
                }
                for (int j=0; j<id.yParameter.length; j++) {
                    y[j] = Double.parseDouble(id.yParameter[j]);
                }
                id.pdf = new LinearPDF (x, y);
                // Prints five sample values at cumulative probabilities 0.1 to 0.5 as a quick
                // check of the new PDF.
                for (int j=0; j<5; j++) {
                    out.ffln (" Choice @ii is @f.fff ", j, id.pdf.choose (0.1*j+0.1));
                }
            }
            else if (id.xParameter[0].compareTo ("l") == 0) {
                double [] x = new double [id.xParameter.length-1];
                double [] y = new double [id.yParameter.length];
                if (x.length != y.length) {
                    throw new Exception (" Error: For DISCRETE distribution " + id.number + ", the number of SP entries is " + y.length + " rather than equal to the SI entry count of " + x.length);
                }
                for (int j=1; j<id.xParameter.length; j++) {
                    x[j-1] = Double.parseDouble(id.xParameter[j]);
                }
                for (int j=0; j<id.yParameter.length; j++) {
                    y[j] = Double.parseDouble(id.yParameter[j]);
                }
                id.pdf = new DiscretePDF (x, y);
                for (int j=0; j<5; j++) {
                    out.ffln (" Choice @ii is @f.fff ", j, id.pdf.choose (0.1*j+0.1));
                }
            }
            else {
                // With an h keyword, offset 1 skips it; without one, the first SI token is itself
                // a value. The first SP token is never a weight here, so y holds one fewer entry
                // than the SP card.
                int offset = 0;
                if (id.xParameter[0].compareTo ("h") == 0) offset++;
                double [] x = new double [id.xParameter.length-offset];
                double [] y = new double [id.yParameter.length-1];
                // An SP card whose first token starts with -21 makes a power law between the two
                // SI values, with the power taken from the second SP token.
                if (id.yParameter[0].startsWith("-21")) {
                    // This is a power PDF
                    out.ffln (" SP starts with -21: Power series");
                    if (x.length != 2) {
                        throw new Exception (" Error: Power distribution " + id.number + ", the number of SI entries is " + x.length + " rather than the 2 required.");
                    }
                    x[0] = Double.parseDouble(id.xParameter[offset]);
                    x[1] = Double.parseDouble(id.xParameter[1+offset]);
                    double power = Double.parseDouble(id.yParameter[1]);
                    out.ffln (" Power is " + power);
                    id.pdf = new PowerPDF (x[0], x[1], power);
                }
                else {
                    // This is a histogram PDF
                    if (x.length != y.length + 1) {
                        // A histogram needs one more SI edge than SP weights. For example, "si1 h
                        // 0 1 2" with "sp1 0 0.5 0.5" gives edges 0, 1, 2 and weights 0.5, 0.5, so
                        // 3 = 2 + 1.
                        throw new Exception (" Error: For HISTOGRAM distribution " + id.number + ", the number of SP entries is " + y.length + " rather than one less that the SI entry count of " + x.length);
                    }
                    for (int j=offset; j<id.xParameter.length; j++) {
                        x[j-offset] = Double.parseDouble(id.xParameter[j]);
                    }
                    for (int j=1; j<id.yParameter.length; j++) {
                        y[j-1] = Double.parseDouble(id.yParameter[j]);
                    }
                    id.pdf = new HistogramPDF (x, y);
                }
                // Sample values here use probabilities 0, 0.11, 0.22, 0.33 and 0.44.
                for (int j=0; j<5; j++) {
                    out.ffln (" Choice @ii is @f.fff ", j, id.pdf.choose (0.11*j));
                }
            }
        }
    }
    
    /**
     * Debug dump of the raw SDEF, SI and SP cards, each between angle brackets.
     */
    void printLines () {
        out.ffln ("\nSDEF line:");
        if (SDEFline == null) out.ffln (" (No SDEF line found)");
        else out.ffln ("<"+SDEFline+">");
        out.ffln ("\nSI lines:");
        for (int i=0; i<SIline.size(); i++) {
            String line = SIline.get(i);
            out.ffln ("<"+line+">");
        }
        out.ffln ("\nSP lines:");
        for (int i=0; i<SPline.size(); i++) {
            String line = SPline.get(i);
            out.ffln ("<"+line+">");
        }
    }
    
    /**
     * Pairs a distribution number with its raw SI and SP tokens and, once makeDistributions has
     * run, the PDF built from them.
     */
    class InternalDistribution {
        int number;
        String [] xParameter;
        String [] yParameter;
        PDF pdf;
        InternalDistribution (int number) {
            this.number = number;
        }
    }
    
    /**
     * Linear search over ids; true if an SI card has already used this number.
     */
    boolean isUsed (int no) {
        for (int i=0; i<ids.size(); i++) {
            if (ids.get(i).number == no) return true;
        }
        return false;
    }
    
    boolean isUsedCPF (int no) {
        for (int i=0; i<rf.size(); i++) {
            if (rf.get(i).number == no) return true;
        }
        return false;
    }
    
    /**
     * Returns null when no DE card has this number, so callers must check.
     */
    ConnectedPointFunction findCPF (int no) {
        for (int i=0; i<rf.size(); i++) {
            ConnectedPointFunction rf1 = rf.get(i);
            if (rf1.number == no) return rf1;
        }
        return null;
    }
    
    /**
     * Returns null when the number is absent; makeDistributions calls it only after isUsed has
     * confirmed the number.
     */
    InternalDistribution findID (int no) {
        for (int i=0; i<ids.size(); i++) {
            InternalDistribution id = ids.get(i);
            if (id.number == no) return id;
        }
        return null;
    }
    
    /**
     * Reads the SDEF card as keyword/value pairs, skipping the first token, which is the card
     * name. Keywords taking one value become either a reference like d3, resolved through readD,
     * or a constant, wrapped by readOne; axs, vec and pos each take three numbers. Since '=' is a
     * delimiter, "erg=d2" reads the same as "erg d2". A keyword given twice keeps its last value,
     * and an unknown keyword is an error.
     */
    void assignDistribution () throws Exception {
        if (SDEFline == null) return;
        String token, value;
        StringTokenizer st = new StringTokenizer (SDEFline, "= \n");
        token = (String) st.nextElement();
        int offset = 0;
        while (st.hasMoreElements ()) {
            token = (String) st.nextElement();
            if (debug) out.ffln ("  SDEF Token @ii is @ssssssssssss ", offset, token);
            // offset only numbers the tokens for the debug echo.
            offset++;
            if (token.compareTo ("x") == 0) {
                value = (String) st.nextElement();
                if (value.startsWith ("d")) x = readD (value); 
                else x = readOne (value);
            }
            else if (token.compareTo ("y") == 0) {
                value = (String) st.nextElement();
                if (value.startsWith ("d")) y = readD (value); 
                else y = readOne (value);
            }
            else if (token.compareTo ("z") == 0) {
                value = (String) st.nextElement();
                if (value.startsWith ("d")) z = readD (value); 
                else z = readOne (value);
            }
            else if (token.compareTo ("rad") == 0) {
                value = (String) st.nextElement();
                if (value.startsWith ("d")) rad = readD (value); 
                else rad = readOne (value);
            }
            else if (token.compareTo ("axs") == 0) {
                axs = new double [3];
                axs[0] = Double.parseDouble ((String) st.nextElement ());
                axs[1] = Double.parseDouble ((String) st.nextElement ());
                axs[2] = Double.parseDouble ((String) st.nextElement ());
                // Normalised so that only the direction counts; for example, axs 0 0 2 becomes
                // (0,0,1).
                double len = Math.sqrt (axs[0]*axs[0] + axs[1]*axs[1] + axs[2]*axs[2]);
                axs[0] /= len;
                axs[1] /= len;
                axs[2] /= len;
            }
            else if (token.compareTo ("vec") == 0) {
                vec = new double [3];
                String x1 = (String) st.nextElement ();
                vec[0] = Double.parseDouble (x1);
                String y1 = (String) st.nextElement ();
                vec[1] = Double.parseDouble (y1);
                String z1 = (String) st.nextElement ();
                vec[2] = Double.parseDouble (z1);
                // Example: vec 0 3 4 has length 5 and becomes (0, 0.6, 0.8).
                double len = Math.sqrt (vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2]);
                vec[0] /= len;
                vec[1] /= len;
                vec[2] /= len;
            }
            else if (token.compareTo ("ext") == 0) {
                value = (String) st.nextElement();
                if (value.startsWith ("d")) ext = readD (value); 
                else ext = readOne (value);
            }
            else if (token.compareTo ("dir") == 0) {
                value = (String) st.nextElement();
                if (value.startsWith ("d")) dir = readD (value); 
                else dir = readOne (value);
            }
            else if (token.compareTo ("pos") == 0) {
                pos = new double [3];
                String x1 = (String) st.nextElement ();
                // Each position token is echoed as it is read.
                out.ffln ("  Token is <" + x1 + ">");
                pos[0] = Double.parseDouble (x1);
                String y1 = (String) st.nextElement ();
                out.ffln ("  Token is <" + y1 + ">");
                pos[1] = Double.parseDouble (y1);
                String z1 = (String) st.nextElement ();
                out.ffln ("  Token is <" + z1 + ">");
                pos[2] = Double.parseDouble (z1);
            }
            else if (token.compareTo ("erg") == 0) {
                value = (String) st.nextElement();
                if (value.startsWith ("d")) erg = readD (value); 
                else erg = readOne (value);
            }
            else if (token.compareTo ("par") == 0) {
                // Stored one lower than given, so par 1 becomes 0 (NEUTRON) and par 2 becomes 1
                // (PHOTON).
                par = Integer.parseInt ((String) st.nextElement ()) - 1;
            }
            else {
                throw new Exception (" Error: Do not understand SDEF token " + token);
            }
        }
    }
    
    /**
     * A single constant becomes a one-point discrete distribution with probability 1, so choosing
     * from it gives that value.
     */
    PDF readOne (String value) throws Exception {
        double [] v = new double [1];
        double [] p = new double [1];
        v[0] = Double.parseDouble (value);
        p[0] = 1.;
        return new DiscretePDF (v, p);
    }
    
    /**
     * Strips the leading d and returns the PDF of the distribution with that number, so d3 gives
     * distribution 3. It relies on makeDistributions having built the PDFs first.
     */
    PDF readD (String value) throws Exception {
        int no = Integer.parseInt (value.substring (1));
        for (int i=0; i<ids.size(); i++) {
            InternalDistribution idi = ids.get(i);
            if (idi.number == no) return idi.pdf;
        }
        throw new Exception (" Error: Could not find distribution #" + no);
    }

    /**
     * Validates the keyword set and picks the shape. PAR and ERG are mandatory, DIR and VEC must
     * appear together, and the spatial keywords must match one of four exact patterns, tried in
     * the order POINT, CUBOID, SPHERE, CYLINDER.
     */
    void check () throws Exception {
        if (par == -1) throw new Exception (" Error: Must specify particle type with PAR keyword (Does not assume neutron like MCNP)");
        if (erg == null) throw new Exception (" Error: Must specify energy with ERG keyword (Does not assume 14.1 MeV like MCNP)");
        if (dir != null && vec == null) throw new Exception (" Error: Specification of DIR requires specification of VEC");
        if (dir == null && vec != null) throw new Exception (" Error: Specification of VEC requires specification of DIR");

        // The POINT test only requires pos and the absence of rad, axs and ext, and it runs first.
        if      (pos != null && rad == null && axs == null && ext == null) shape = POINT;
        else if (x != null && y != null && z != null        && rad == null && axs == null && ext == null && pos == null) shape = CUBOID;
        else if (x == null && y == null && z == null        && rad != null && axs == null && ext == null && pos != null) shape = SPHERE;
        else if (x == null && y == null && z == null        && rad != null && axs != null && ext != null && pos != null) shape = CYLINDER;
        else {
            // Builds one exception message listing the spatial keywords that were given, followed
            // by the allowed sets.
            StringBuffer sb = new StringBuffer ();
            sb.append (" Error: Do not understand the combination of SDEF spatial keywords:\n");
            if (x != null) sb.append ("     X\n");
            if (y != null) sb.append ("     Y\n");
            if (z != null) sb.append ("     Z\n");
            if (rad != null) sb.append ("     RAD\n");
            if (axs != null) sb.append ("     AXS\n");
            if (ext != null) sb.append ("     EXT\n");
            if (pos != null) sb.append ("     POS\n");
            sb.append ("\n  The only combinations allowed are:\n");
            sb.append ("                         POS for POINT\n");
            sb.append ("                  X, Y and Z for CUBOID\n");
            sb.append ("                 POS and RAD for SPHERE\n");
            sb.append ("       POS, AXS, EXT and RAD for CYLINDER");
            throw new Exception (sb.toString());
        }
    }

    /**
     * Prints the particle number as given (par+1), the energy PDF, the direction setup when dir is
     * set, and the details of the chosen shape. It relies on check() having passed, since it uses
     * vec, pos, axs and the shape's PDFs without testing them.
     */
    void print () {
        out.ffln ("\n Particle type is " + (par+1));
        out.ffln ("\n Energy distribution is:");
        erg.print (out);
        if (dir != null) {
            out.ffln ("\n Direction polar axis is (@.fff,@.fff,@.fff)", vec[0], vec[1], vec[2]);
            out.ffln ("   with cosine distribution given by:");
            dir.print (out);
        }

        if      (shape == POINT) {
            out.ffln ("\n Spatial shape is POINT source at (@.fff,@.fff,@.fff)", pos[0], pos[1], pos[2]);
        }
        else if (shape == CUBOID) {
            out.ffln ("\n Spatial shape is a CUBOID with:");
            out.ffln ("   X:");
            x.print (out);
            out.ffln ("   Y:");
            y.print (out);
            out.ffln ("   Z:");
            z.print (out);
        }
        else if (shape == SPHERE) {
            out.ffln ("\n Spatial shape is SPHERE source with center at (@.fff,@.fff,@.fff)", pos[0], pos[1], pos[2]);
            out.ffln ("   and RAD given by:");
            rad.print (out);
        }
        else if (shape == CYLINDER) {
            out.ffln ("\n Spatial shape is CYLINDER source with base center at ( @.fff, @.fff, @.fff ) ", pos[0], pos[1], pos[2]);
            out.ffln ("    AXS of (@.fff,@.fff,@.fff)", axs[0], axs[1], axs[2]);
            out.ffln ("   EXT given by:");
            ext.print (out);
            out.ffln ("   RAD given by:");
            rad.print (out);
        }
    }


    // This method returns information about a randomly chosen particle from the source
    // The array index has the follow information:
    // chosen[0] is the X position of the particle
    // chosen[1] is the Y position of the particle
    // chosen[2] is the Z position of the particle
    // chosen[3] is the Energy of the particle
    // chosen[4] is the direction cosine along X of the particle
    // chosen[5] is the direction cosine along Y of the particle
    // chosen[6] is the direction cosine along Z of the particle
    double [] choose () throws Exception {
        // Draws from Oktoc.rand in a fixed order. First come the spatial draws for the shape (none
        // for POINT, three for SPHERE and CUBOID, four for CYLINDER), then one for energy, one for
        // phi and one for the direction cosine. An isotropic point source therefore uses three
        // draws per particle. Changing this order changes which particles a given random sequence
        // produces.
        double [] chosen = new double [7];
        if (shape == POINT) {
            chosen[0] = pos[0];
            chosen[1] = pos[1];
            chosen[2] = pos[2];
        }
        else if (shape == SPHERE) {
            // Find the angular coordinates of the chosen point
            double cosTheta = Oktoc.rand.nextDouble() * 2 - 1;
            // cosTheta uniform on [-1,1) and phi uniform on [0,2π) give a direction uniform over
            // the sphere. The radius comes straight from the rad PDF, so how points spread through
            // the volume depends entirely on that distribution.
            double    phi   =    Math.PI * 2 * Oktoc.rand.nextDouble();
            
            // Find the radial coordinate of the chosen point
            double rCh = rad.choose (Oktoc.rand.nextDouble());
            
            // Calculate the sine of the adjusted angle
            double sinTheta = Math.sqrt (1. - cosTheta*cosTheta);
            
            // Offsets the chosen point from the centre pos along that unit direction.
            chosen[0] = rCh*Math.cos(phi)*sinTheta + pos[0];
            chosen[1] = rCh*Math.sin(phi)*sinTheta + pos[1];
            chosen[2] = rCh*cosTheta               + pos[2];
        }
        else if (shape == CYLINDER) {
            // Pick a random phi
            double    phi   =    Math.PI * 2 * Oktoc.rand.nextDouble();
            // Find the radial coordinate
            double rCh = rad.choose (Oktoc.rand.nextDouble());
            // An Ext choice is drawn and discarded before the one that is used
            ext.choose (Oktoc.rand.nextDouble());
            // (tx, ty, h) is the point in the cylinder's own frame: radius rCh at angle phi, and
            // height h along the axis.
            double tx = rCh*Math.cos(phi), ty = rCh*Math.sin(phi), h = ext.choose (Oktoc.rand.nextDouble());
            // The point, built about the z axis, is turned so that its z axis lands on axs, as the
            // direction is turned onto vec below (axs along -z turns about the y axis).
            double ux = axs[0], uy = axs[1], uz = axs[2], denom = Math.sqrt (1 - uz*uz);
            // When axs lies within about 1e-10 of the z axis, ax=1 and ay=0 avoid a division by
            // zero, and the formulas below reduce to a sign change on x and z.
            double ax = denom < 1.e-10 ? 1 : ux / denom, ay = denom < 1.e-10 ? 0 : uy / denom;
            
            // Example: axs (1,0,0) gives uz 0, denom 1, ax 1 and ay 0, so the point becomes (h,
            // ty, -tx) plus pos, with the height running along x.
            chosen[0] = ax*uz*tx - ay*ty + ux*h + pos[0];
            chosen[1] = ay*uz*tx + ax*ty + uy*h + pos[1];
            chosen[2] = -denom*tx        + uz*h + pos[2];
        }
        else if (shape == CUBOID) {
            // Find the X, Y and Z components by separate choice from the PDFs
            chosen[0] = x.choose (Oktoc.rand.nextDouble());
            chosen[1] = y.choose (Oktoc.rand.nextDouble());
            chosen[2] = z.choose (Oktoc.rand.nextDouble());
        }
        // Find the energy choice components by separate choice from the PDFs
        chosen[3] = erg.choose (Oktoc.rand.nextDouble());

        // phi is drawn before the branch, so the isotropic case and the dir case both use it as
        // the azimuth about their axis.
        double cosEta = 0;
        double    phi   =    Math.PI * 2 * Oktoc.rand.nextDouble();
        if (dir == null) {
            // Isotropic case: cosEta is uniform on [-1,1) and is measured from the z axis.
            cosEta = 2. * Oktoc.rand.nextDouble() - 1.;
            double sinEta = Math.sqrt (1. - cosEta*cosEta);
            chosen[4] = Math.cos(phi) * sinEta;
            chosen[5] = Math.sin(phi) * sinEta;
            chosen[6] = cosEta;
        }
        else {
            // Initial cosine of angle relative to the axis of the dir distribution
            cosEta = dir.choose (Oktoc.rand.nextDouble());
            double sinEta = Math.sqrt (1. - cosEta*cosEta);
            // The dir PDF may only give cosines in [-1, 1]; any other value stops the draw with an
            // exception.
            if (cosEta < -1) throw new Exception ("Error: SDEF dir choose cosine < -1.: " + cosEta);
            if (cosEta > 1)  throw new Exception ("Error: SDEF dir choose cosine > 1.: " + cosEta);
            double ux = vec[0], uy = vec[1], uz = vec[2];
            // (tx, ty, cosEta) is the direction in a frame whose z axis is vec; the same turn as
            // for the cylinder maps it onto vec.
            double tx = sinEta * Math.cos(phi), ty = sinEta * Math.sin(phi);
            double denom = Math.sqrt (1 - uz*uz);
            // For vec = (0,0,-1), uz is -1, so only the z component flips, giving (tx, ty,
            // -cosEta).
            if (denom < 1.e-10) {
                // vec along the z axis: no rotation is needed (only the sign of z)
                chosen[4] = tx;
                chosen[5] = ty;
                chosen[6] = uz*cosEta;
                return chosen;
            }
            double ax = ux / denom, ay = uy / denom;
            // Example: vec (0,1,0) gives uz 0, denom 1, ax 0 and ay 1, so the direction is (-ty,
            // cosEta, -tx), and its y part is the chosen cosine along vec.
            chosen[4] = ax*uz*tx - ay*ty + ux*cosEta;
            chosen[5] = ay*uz*tx + ax*ty + uy*cosEta;
            chosen[6] = -denom*tx        + uz*cosEta;
        }
        return chosen;
    }
    
    /**
     * Column heads for printSelection; mu, eta and xsi head the three direction cosines in
     * chosen[4..6].
     */
    void printHeader () {
        out.ffln ("\n");
        out.ffln ("  #     x       y       z     Energy   Par   mu      eta     xsi");
        out.ffln (" === ======= ======= ======= ========= === ======= ======= =======");
    }
    
    /**
     * Prints one row of a choose() result: the index, position, energy, particle number par+1,
     * then the direction cosines.
     */
    void printSelection (int number, double [] chosen) {
        out.ffln (" @ii @ff.fff @ff.fff @ff.fff @f.ffffff @ii @f.ffff @f.ffff @f.ffff ", number, chosen[0], chosen[1], chosen[2], chosen[3], par+1, chosen[4], chosen[5], chosen[6]);
    }
}
