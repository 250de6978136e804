/*
 * Reads an MCNP xsdir listing line by line, joining lines that end in '+', and uses a small state
 * switch on the first token to sort lines into atomic weight ratio pairs and directory tables.
 * After reading, the carbon-12 ratio sets the factor used to print weights on the carbon scale.
 * atomicWeight and getTable then search the two lists linearly, and the first match wins.
 */
package Neptune.data;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * * Reads the XSDIR file and allows the data in it to be accessed.
 */

public class XSDIR {
    private BufferedReader          xsdirFile;
    private Vector<AtomicWeightRatio>  awr=new Vector();
    private Vector<MCNPTable>         table=new Vector();
    static  LimitedPrintStream     out=new LimitedPrintStream(System.out);
    /**
     * Replaced at the end of the constructor by 12 divided by the 6012 ratio, and construction
     * throws if that entry is absent.
     */
    private double         conversionToCarbonSystem=1.008664916;

    public static void main(String[] args) {
        try {
            new XSDIR();

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Reads the file.
     */

    XSDIR() throws Exception {
        FileInputStream in=new FileInputStream("c:\\mcnp6\\mcnp_data\\xsdir");
        xsdirFile=new BufferedReader(new InputStreamReader(in));
        int readingAtomicWeightInput=0;
        int readingDirectory=0;
        out.ffln("\n...Reading the XSDIR file");
        // ready() ends the loop once no buffered input remains.
        while (xsdirFile.ready()) {
            String line=xsdirFile.readLine();
            
            // Only one following line is joined per pass: 'a b +' followed by 'c' becomes the
            // tokens a, b, c.
            if (line.trim().endsWith("+")) line=line.trim().substring(0, line.trim().length()-1)+" "+xsdirFile.readLine().trim();
            String[] tokens=getTokens(line);
            if (tokens.length>0) {
                // 'atomic' turns on pair reading, 'directory' switches to tables for the rest of
                // the file, and a first token containing '/' turns pair reading off.
                if (tokens[0].toLowerCase().compareTo("atomic")==0) {
                    readingAtomicWeightInput=1;
                } else if (tokens[0].toLowerCase().compareTo("directory")==0) {
                    readingAtomicWeightInput=0;
                    readingDirectory        =1;
                } else if (tokens[0].toLowerCase().indexOf("/")>-1) {
                    readingAtomicWeightInput=0;
                } else if (readingAtomicWeightInput!=0) {
                    // Tokens are consumed two at a time as isotope and ratio, and an odd trailing
                    // token is ignored, so '1001 0.999 1002' adds one entry.
                    for (int i=0; i<tokens.length-1; i++, i++) {
                        awr.add(new AtomicWeightRatio(tokens[i], tokens[i+1]));
                    }
                } else if (readingDirectory!=0) {
                    table.add(new MCNPTable(tokens));
                }
            }
        }
        // A ratio equal to carbon-12's own ratio prints as 12 on the carbon scale.
        conversionToCarbonSystem=12./atomicWeight(6012);
    }
            
        /**
         * Inner rather than static, so print can read the enclosing conversionToCarbonSystem.
         */
        private class AtomicWeightRatio {
            int    isotope;
            double ratio;

            /**
             * Constructor.
             *
             * @param iso Isotope identifier (e.g, 1001)
             * @param ratio Atomic weight ratio
             */
            AtomicWeightRatio(int iso, double ratio) {
                isotope=iso;
                this.ratio=ratio;
            }

            AtomicWeightRatio(String iso, String ratio) {
                // Malformed numbers throw NumberFormatException out of the XSDIR constructor.
                this(Integer.parseInt(iso), Double.parseDouble(ratio));
            }

            void print() {
                out.ffln("   Isotope @iiiii  AWT @fff.fffff (C-12 @fff.fffff) ", isotope, ratio, ratio*conversionToCarbonSystem);
            }
        }


    /**
     * A blank line yields an empty array, which the reader skips.
     */
    private String[] getTokens(String line) {
        Vector vector=new Vector();
        StringTokenizer tokenizer=new StringTokenizer(line);
        while (tokenizer.hasMoreTokens()) {
            vector.add(tokenizer.nextToken());
        }
        
        String[] tokens=new String[vector.size()];
        for (int i=0; i<vector.size(); i++) tokens[i]=(String)vector.get(i);
        return tokens;
    }

    /**
     * Retrieves the atomic weight.
     * @param zaid ZAID number
     */
    double atomicWeight(int zaid) throws Exception {
        // Linear scan; if a ZAID appears twice, its first entry wins.
        for (int i=0; i<awr.size(); i++) {
            AtomicWeightRatio a=awr.get(i);
            if (a.isotope==zaid) return a.ratio;
        }
        throw new Exception(" No AWR entry for isotope "+zaid);
    }

    /**
     * Retrieves MCNPTable information from the XSDIR file.
     * @param name ZAID or "ZAID.Library"
     */
    public MCNPTable getTable(String name) throws Exception {
        // hasLibrary is 1 when name carries a library suffix and is matched
        // against isotope.lib, and 0 when name must equal the isotope alone. The first match wins.
        int hasLibrary=1;
        if (name.indexOf('.')<0) hasLibrary=0;
        for (int i=0; i<table.size(); i++) {
            MCNPTable t=table.get(i);
            if (hasLibrary!=0) {
                // For '92235.80c' the entry's isotope and lib must join to exactly that string.
                if (name.compareTo(t.isotope+"."+t.lib)==0) return t;
            } else {
                if (name.compareTo(t.isotope)==0) return t;
            }
        }
        throw new Exception(" MCNP table "+name+" not found");
    }
    
}
