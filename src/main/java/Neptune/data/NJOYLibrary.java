/*
 * Parses an NJOY text listing in a single forward pass, starting at the first line that begins
 * with " gaminr". In that pass it reads the photon group boundaries and the Legendre order, then
 * builds one NJOYNuclide per " processing mat" section. Each nuclide gets gamma cross sections
 * from mf 23 blocks and a scattering matrix from mf 26 blocks, and is added to the inherited
 * nuclides list. Group bounds and Legendre order must appear before any material section, because
 * ipm and legendreOrder size that section's arrays. print() then dumps each nuclide's parameters
 * and cross sections.
 */
package Neptune.data;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
* NJOYLibrary reads a multigroup NJOY library file
*/


public class NJOYLibrary extends MGLibrary
{
    BufferedReader reader;      // target of each input line

    LimitedPrintStream outStream;
    int nlen ;
    
    /**
     * Gates all diagnostic output of the parser; off by default.
     */
    boolean print = false;
    int nleg = 1;
    
// main entry point    
    
    public static void main(String[] args) {

        try {
            // Parses a fixed file name relative to the working directory and discards the result.
            new NJOYLibrary(new LimitedPrintStream(System.out),"MCNP5_MGXSNP_2.dat");
        }
        catch (Exception eek) {eek.printStackTrace();}
    }
    
    
    public NJOYLibrary(LimitedPrintStream ls,String file) throws Exception {

        outStream = ls;
        
        try{
            
            reader = new BufferedReader(new FileReader(file));
            if (print) outStream.println("\n\n Opened NJOY Library "+file);

            String line = reader.readLine();

            int legendreOrder = 0;
            NJOYNuclide nuc = null;

            // skip to table 1
            while(!line.startsWith(" gaminr")) {
                line = reader.readLine();
            }
            
            // Each pass tests the current line against the known headers; readAhead records
            // whether the nuclide block has already left the next unread header in line.
            while ( line != null) {    // read the entire file

                boolean readAhead = false;

// reading group structure from the gamma structure section                
                if (line.startsWith(" gamma group structure......read in")) {

                    // Each group writes slots i and i+1, so 1000 slots hold the bounds of up to
                    // 999 groups.
                    int limit = 1000;
                    double[] tempScale = new double[limit];

                    boolean cycle = true;
                    double energy;
                    double previous = 0;
                    double l;
                    double u;
                    int i = 0;
                    while(cycle) {
                        line = reader.readLine();
                        // Group lines are longer than 30 characters: index in columns 0–6, lower
                        // bound in 6–20, upper bound from 25 on; a shorter line ends the table.
                        if (line.length() > 30) {
                          
                            int index = Integer.parseInt(line.substring(0,6).trim());
                            if (print) outStream.println(" Reading energy for group "+index);
                            l=Double.parseDouble(line.substring(6,20).trim());
                            u=Double.parseDouble(line.substring(25).trim());
                            if (print) outStream.println(" from "+l+" to "+u);
                            // Each group's lower bound overwrites the previous upper bound, so
                            // groups (0.01,0.1) and (0.1,1) leave [0.01, 0.1, 1].
                            tempScale[i] = l;
                            tempScale[i+1] = u;
                            i++;
                        }
                        else {
                            cycle = false;
                        }
                    }
                    
                    // ipm is the group count, and the boundary array below keeps its ipm+1 edges.
                    ipm = i;
                    
                    if (print) outStream.println("\n Number of photon groups is "+ipm);
                    photonEnergyBoundaries = new double[i+1];
                    for (int j = 0; j < photonEnergyBoundaries.length; j++) {
                        photonEnergyBoundaries[j] = tempScale[j];
                        if (print) outStream.println(" Lower of group "+(j+1)+" is "+photonEnergyBoundaries[j]);
                    }

                }
// reading legendre order, use to determine number of pn terms to read in                
                if (line.startsWith(" legendre order")){
                    // The order is parsed from column 40 onward; legendreOrder stays 0 if no such
                    // line comes before a material.
                    legendreOrder = Integer.parseInt(line.substring(40).trim());
                    if (print) outStream.println(" Legendre order is "+legendreOrder);
                    
                }
                
// reading data fom a nuclide                
                if (line.startsWith(" processing mat")){

                    // The material number is taken from column 15 onward.
                    int nucid = Integer.parseInt(line.substring(15).trim());
                    if (print) outStream.println(" Nucid is "+nucid);

                    nuc = new NJOYNuclide(this, nucid);
                    
                    // The line right after the header is skipped, and the one after that is the
                    // description.
                    line = reader.readLine();  // SKIP
                    
                    line = reader.readLine();
                    nuc.description = new String(line.trim());
                    nuc.ipnorder = legendreOrder;
                    if (print) outStream.println(" Description is: "+nuc.description);
                    
                    nuclides.add(nuc);
                    
// table 1 section                    
                    double[][][] scratch = new double[ipm][ipm][legendreOrder+1];  // storage for scattering XS
                    
                    // Consumes lines until the next material header or end of file, leaving that
                    // header in line for the outer loop to handle.
                    while (line != null && !line.startsWith(" processing mat")) {

                        if (line.startsWith(" for mf")){
                            // mf comes from columns 7–9 and mt from columns 16–19.
                            int mf = Integer.parseInt(line.substring(7,9));
                            if (print) outStream.print(" mf is "+mf);
                            int mt = Integer.parseInt(line.substring(16,19).trim());
                            if (print) outStream.println(" mt is "+mt);
 // gamma total gamma cross section - read and build a MGReaction object                              
                            if (mf == 23){
                                String data = reader.readLine();  // description 1
                                data = reader.readLine();  // description 2
                                data = reader.readLine();  // description 3
                                data = reader.readLine();  // first data line
                                
                                int count = 0;
                                double[] tempXS = new double[ipm];
                                
                                // Data lines are longer than 5 characters; the group number in
                                // columns 0–4 is 1-based and picks the slot, so groups not listed
                                // stay 0.
                                while (data.length() > 5) {
                                  int index = Integer.parseInt(data.substring(0,4).trim());  // group number
                                  tempXS[index-1] = Double.parseDouble(data.substring(4,18).trim()); // cross section
                                  if (print) outStream.ffln("@ii @ii @ii @e.eeeeeeeee ",mf,mt,count+1,tempXS[count]);
                                  data = reader.readLine();  // next data line
                                  count += 1;                                      
                                }
                                // build the MGReaction and add to the 1d cross sections list                                  
                                nuc.gamma1d.add(new NJOYReaction(MGReaction.GAMMA,mt,tempXS));
                                // num1dg counts the gamma reactions added to this nuclide.
                                nuc.num1dg += 1;
                            }
 // table 2 section                                 
                            if (mf == 26 ) {
                                String data = reader.readLine();      // skip
                                data = reader.readLine();      // skip description line
                                data = reader.readLine();      // skip description 2
                                
                                data = reader.readLine();      // first data line
                                
                                while (data.length() > 5 ) {
                                    int g1 = Integer.parseInt(data.substring(0,4).trim());
                                    // A line whose target group or moment fields do not parse or
                                    // are too short is skipped by the empty catch.
                                    try {
                                        int g2 = Integer.parseInt(data.substring(4,11).trim());

                                        if (print) outStream.ffln(" Reading @ii to @ii ",g1,g2);
                                        int iorigin = 1;
                                        int nread = 0;
// read in each of the legendre moments
                                        for (int ir = 0; ir < legendreOrder+1; ir++) {
                                            double temp =
                                                Double.parseDouble(data.substring(12+nread*13,25+nread*13).trim());
                                            if (print) outStream.ffln(" @ii @ii @ii @e.eeeeeeeeee ",g1,g2,ir,temp);
                                            // Multiplying by 2l+1 stores a moment-2 value of 0.1
                                            // as 0.5, and += sums repeated (g1,g2) entries.
                                            scratch[g1-1][g2-1][ir] += temp*(2.0*ir + 1.0);  // de-normalize the value
                                            nread += 1;
                                            if (nread == 5) {
                                                nread = 0;
                                                if (ir != legendreOrder) {data = reader.readLine(); }
                                            }
                                        }
                                        
                                    } // try  
                                    catch(NumberFormatException | StringIndexOutOfBoundsException eek) {}
                                    data = reader.readLine();      // next line
                                }   //while

                            }  // if 26 
                        }// if "for "
                        line = reader.readLine();
                    }    // while line
                    // Set so the material header already held in line is not skipped by the read
                    // below.
                    readAhead = true;
                    nuc.scatter = scratch;
 
                }   // processing nuclide

                if (!readAhead) {line = reader.readLine();} // skip a line if nothing else done
                readAhead =false;
                
            } // while end of file                      
        }
        catch(IOException eek){
            // Only IOException is caught here; parse errors such as NumberFormatException leave
            // the constructor.
            if (print) outStream.println(" File reading Exception");
            if (print) outStream.println(eek.toString());
        }
    }
      
    public void print() {
        
        NJOYNuclide nuc;

        for (int i = 0; i < nuclides.size(); i++) {
            // The cast holds for nuclides built by this class, which adds only NJOYNuclide
            // objects.
            nuc = (NJOYNuclide) getNuclide(i);
            nuc.printParameters();
            nuc.print1DCrossSections();
            nuc.print2DCrossSections(); 
        }            
    }
    
}
