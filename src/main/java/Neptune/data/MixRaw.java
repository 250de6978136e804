/*
 * Reads the Koffi file named by args[0], where each named array holds alternating energy and value
 * pairs, and writes mixed cross sections to args[0]+".new". Each needed array is loaded into a
 * ConnectedPointFunction. Three results are written in order: "total" from mt1, "nufiss" as mt18
 * times mt452 at each mt18 energy, and "scatter" as mt2 + mt4 + 2·mt16 + 3·mt17. The scatter
 * energies come from mt2's points, and weave merges in the points of each other part that is
 * present. Any exception inside main's try is printed to the console stream.
 */
package Neptune.data;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.ConnectedPointFunction;

import java.util.Vector;

/**
* MixRaw reads a Koffi data file with raw data in it 
* and outputs a Koffi data file with mixed cross sections in it
* 
* @param args[0] name of source data file 
*/

public class MixRaw {

    public ConnectedPointFunction pointTotal;  // total cross section
    public ConnectedPointFunction pointFission;   // fission nu times cross section

    /**
     * Shared by main and weave for progress and trace output.
     */
    static LimitedPrintStream screen = new LimitedPrintStream(System.out);
    
    public static void main(String[] args) throws Exception {
        // Opened before the source is read, so every newKoffi call below appends its block to this
        // one stream.
        LimitedPrintStream destinationFile = new LimitedPrintStream(args[0]+".new");

        try {
            Koffi sourceFile = new Koffi(args[0]);

  
// mt1 - total
            screen.println("  mt1 count is "+sourceFile.count("mt1"));
            // The total block runs only when count reports a nonzero value for mt1; otherwise only
            // a message is printed and nothing is written for it.
            if (sourceFile.count("mt1") != 0) {     
                ConnectedPointFunction mt1 = new ConnectedPointFunction(1);
                double[] data = sourceFile.readDoubles("mt1");
                // data.length/2 pairs are read, so an odd trailing element is ignored; six doubles
                // give three points (d0,d1), (d2,d3), (d4,d5).
                for (int i = 0; i < data.length/2; i++)
                    mt1.add(data[2*i],data[2*i+1]);

                // The lengths printed on either side of collapse show how many points it kept.
                screen.println(" Before total collapse, length is "+mt1.point.size());                    
                mt1.collapse(0.0025);
                screen.println(" After total collapse, length is "+mt1.point.size());                    
                mt1.newKoffi("total",destinationFile);
            }
            else{
                screen.println(" No total cross section");
            }

// fission  - mt18 * mt452
            screen.println("  mt452 count is "+sourceFile.count("mt452"));
            if (sourceFile.count("mt452") != 0) {     
                ConnectedPointFunction mt452 = new ConnectedPointFunction(452);
                double[] data = sourceFile.readDoubles("mt452");
                for (int i = 0; i < data.length/2; i++)
                    mt452.add(data[2*i],data[2*i+1]);

                screen.println(" nu length is "+mt452.point.size());                    

                // The product takes mt18's energy grid: each mt18 point (E, σ) becomes (E,
                // σ·mt452.value(E)), so a point (2.0, 1.5) with mt452.value(2.0) = 2.4 is stored
                // as (2.0, 3.6).
                ConnectedPointFunction nuFission = new ConnectedPointFunction(18);
                data = sourceFile.readDoubles("mt18");
                for (int i = 0; i < data.length/2; i++) {
                    nuFission.add(data[2*i],data[2*i+1]*mt452.value(data[2*i]));
                }

                screen.println(" Before nuFiss collapse, length is "+nuFission.point.size());                    
                nuFission.collapse(0.0025);
                screen.println(" After nuFiss collapse, length is "+nuFission.point.size());                    
                nuFission.newKoffi("nufiss",destinationFile);
            }
            else{
                screen.println(" No fission cross section");
            }

// scatter mt2 + mt4 + 2mt16 + 3mt17
            ConnectedPointFunction mt2 = null;
            ConnectedPointFunction mt4 = null;
            ConnectedPointFunction mt16 = null;
            ConnectedPointFunction mt17 = null;
            
            screen.println("  mt2 count is "+sourceFile.count("mt2"));
            if (sourceFile.count("mt2") != 0) {
                mt2 = new ConnectedPointFunction(2);
                double[] data = sourceFile.readDoubles("mt2");
                for (int i = 0; i < data.length/2; i++)
                    mt2.add(data[2*i],data[2*i+1]);
                screen.println(" mt2 length is "+mt2.point.size());                    
            }
            else{
                screen.println(" No elastic cross section");
            }          
            screen.println("  mt4 count is "+sourceFile.count("mt4"));
            if (sourceFile.count("mt4") != 0                    ) {                
                mt4 = new ConnectedPointFunction(4);
                double[] data = sourceFile.readDoubles("mt4");
                for (int i = 0; i < data.length/2; i++)
                    mt4.add(data[2*i],data[2*i+1]);
                screen.println(" mt4 length is "+mt4.point.size());                    
            }
            else{
                screen.println(" No inelastic cross section");
            }
            screen.println("  mt16 count is "+sourceFile.count("mt16"));
            if (sourceFile.count("mt16") != 0) {                
                mt16 = new ConnectedPointFunction(16);
                double[] data = sourceFile.readDoubles("mt16");
                for (int i = 0; i < data.length/2; i++)
                    mt16.add(data[2*i],data[2*i+1]);
                screen.println(" mt16 length is "+mt16.point.size());                    
            }
            else{
                screen.println(" No (n,2n) cross section");
            }
            screen.println("  mt17 count is "+sourceFile.count("mt17"));
            if (sourceFile.count("mt17") != 0) {                
                mt17 = new ConnectedPointFunction(17);
                double[] data = sourceFile.readDoubles("mt17");
                for (int i = 0; i < data.length/2; i++)
                    mt17.add(data[2*i],data[2*i+1]);
                screen.println(" mt17 length is "+mt17.point.size());                    
            }
            else{
                screen.println(" No (n,3n) cross section");
            }

            // Holds the merged energy grid, seeded with mt2's energies in mt2's order, which weave
            // treats as sorted ascending.
            Vector e = new Vector();

            for (int i = 0; i < mt2.point.size(); i++) {
                e.add(new Double(mt2.point.get(i).x));
            }
            screen.println(" MT2");
            mt2.print(screen);
            
            // Weaving each present part into e means the sum below is evaluated at that part's
            // energies as well as mt2's.
            if (mt4 != null) {
                weave(e,mt4);
            }
            if (mt16 != null) {
                weave(e,mt16);
            }
            if (mt17 != null) {
                weave(e,mt17);
            }
            
            ConnectedPointFunction mtScatter = new ConnectedPointFunction(64);

            for (int i=0 ; i < e.size() ; i++) {
                double erg =(double) e.get(i);
                // Worked example: at an energy where mt2=4, mt4=1, mt16=0.5 and mt17=0.1 the sum
                // is 4 + 1 + 2·0.5 + 3·0.1 = 6.3.
                double sum = mt2.value(erg);
                if (mt4 != null) {
                    sum += mt4.value(erg);
                }
                if (mt16 != null) {
                    sum += 2.0*mt16.value(erg);
                }
                if (mt17 != null) {
                    sum += 3.0*mt17.value(erg);
                }
                mtScatter.add(erg,sum);
            }
            
            screen.println(" Before ");
            mtScatter.print(screen);
            mtScatter.collapse(0.0025);
            screen.println(" After ");
            mtScatter.print(screen);
            mtScatter.newKoffi("scatter",destinationFile);


        } // try

        catch (Exception eek) {
            // Errors such as an unreadable source file land here and are reported on screen.
            eek.printStackTrace(screen);
        }
        
    }
        

    // merges the energy points of input into the sorted energy list e
    static void weave(Vector<Double> e, ConnectedPointFunction input) {
        screen.println(" MT4");
        input.print(screen);

        // Two-pointer merge: i walks e and j walks input, both taken as ascending, and input needs
        // at least one point because point 0 is read at once. For e=[1,3,5] and input=[2,3,6], 2
        // is inserted before 3, the equal 3 is skipped, and 6 is never added because inserts only
        // happen before an existing entry, giving [1,2,3,5].
        int j = 0;
        double etry = input.point.get(j).x;
            
        for (int i=0 ; i < e.size() ; i++) {
            double erg =(double) e.get(i);
            screen.ffln(i+" e is "+erg);
            screen.ffln(j+" etry is "+etry);
                
            // An equal energy only advances j, so duplicates are not inserted; the new etry is
            // then checked against the same erg in the next if.
            if ( etry == erg) {
                screen.ffln(" Equal, so incrementing j");
                j += 1;
                // Once input runs out the loop ends and the rest of e is left as it is.
                if (j == input.point.size()) {   // no more to add
                    break;
                }
                etry = input.point.get(j).x;
                screen.ffln(j+" etry is "+etry);
            } 
            if (erg > etry) {
                screen.ffln(" etry in middle, so adding");
                e.add(i,new Double(etry));
                // The insert shifts erg to index i+1, so stepping i back makes the next pass
                // compare the inserted value, and then erg, against the new etry.
                i--;
                
                j += 1;
                if (j == input.point.size()) {   // no more to add
                    break;
                }
                etry = input.point.get(j).x;
                screen.ffln(j+" etry is "+etry);
            }
           
        }

    }


}
