/*
 * Walks the current directory and every subdirectory found below it, and in each one scans the
 * text output files whose names start with the given prefix and end in "o". Each file is read line
 * by line as fixed-column text: tally headers set the particle type, detector lines set the
 * position, an nps line sets the history count, and "total" lines become DoseRate records in a
 * per-file DoseSet. When a file ends, its DoseSet builds neutron-plus-photon totals and is printed
 * to the screen and to the file "out". The current particle type is a field, so it carries from
 * one file into the next.
 */
package Neptune.MCNP;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/** Class to read detector dose rates from MCNP output files */

public class RDF5 {
	/**
	 * Particle type codes kept in DoseRate.type; PHOTON is the same code as GAMMA, and TOTAL marks
	 * summed records built by DoseSet.makeTotal.
	 */
	static int NEUTRON = 0;
	static int GAMMA = 1;
	static int PHOTON=GAMMA;
	static int TOTAL = 2;
	/**
	 * Tolerance, per coordinate, within which a photon record and a neutron record count as the
	 * same detector position in makeTotal.
	 */
	static double EPSILON = .001;
    /**
     * Particle type of the tally being read. It starts at 0 (NEUTRON) and is set only by the tally
     * header lines, so a file whose totals come before any header takes the previous file's type.
     */
    int currentType;
    boolean debug = false;    
    DoseSet currentDoseSet = null;
    /**
     * Receives the current DoseSet once for each recorded total line, so the same set can appear
     * here many times.
     */
    Vector dosesets = new Vector();
    /**
     * Grows during the breadth-first walk in the constructor; its index order is the order in
     * which directories are later scanned.
     */
    Vector directories  = new Vector();
        
    public static void main(String[] args) {
        try {
            if(args.length < 1) {
                System.out.println("Syntax: rdf5 fileStart");
            	System.exit(0);
            }
            new RDF5(args[0]);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    public RDF5(String fileStart) throws Exception {
    	// Every directory line and every DoseSet report goes both to the screen and to the file
    	// "out".
    	LimitedPrintStream fileOut = new LimitedPrintStream("out");
    	LimitedPrintStream screen = new LimitedPrintStream(System.out);    	  
        // Construct list of directories
        File dir = new File(".");
        directories.add(dir);
        fileOut.println(" Directory: "+dir.getCanonicalPath());
        screen.println(" Directory: "+dir.getCanonicalPath());
        int i= 0;
        // The list is appended to while it is walked, so this loop visits the start directory and
        // then each subdirectory level by level until no new directories turn up.
        while(i<directories.size()) {
        	dir =(File) directories.elementAt(i++);
            File list[] = dir.listFiles();
            fileOut.println("  Directory structure");
            for(int j = 0; j<list.length; j++) {
            	if(list[j].isDirectory()) {
                    fileOut.println(" Directory: "+list[j].getCanonicalPath());
                    screen.println(" Directory: "+list[j].getCanonicalPath());
                    directories.add(list[j]);
                }
            }

        }
        for(int idir = 0; idir < directories.size(); idir++ ){
            dir = (File) directories.elementAt(idir);
            String dirName = dir.getCanonicalPath();
            screen.println("\n**** Checking directory: " + dirName);
            fileOut.println("\n**** Checking directory: " + dirName);
            // Only files accepted by Filter are read, e.g. with prefix "run" the name "run1o" is
            // kept and "run1i" is not.
            File filesOfDir[] = dir.listFiles(new Filter(fileStart));
            // Position and the detector flag are reset per directory, not per file, so they carry
            // from one file to the next within the same directory.
            double x = 0.;
            double y = 0.;
            double z = 0.;
            int at = 0;
            if(debug) screen.println("  There are " + filesOfDir.length + " files");    

            for (int ifile = 0; ifile < filesOfDir.length; ifile++ ){
                // The history count restarts at 0 for every file; records read before the nps line
                // hold 0 until setNPS overwrites them.
                long nps = 0;
                if(debug) screen.println(" Found "+filesOfDir[ifile].getName());
                currentDoseSet = new DoseSet(filesOfDir[ifile].getName());
                if(debug) screen.println(" Back from "+filesOfDir[ifile].getName());
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filesOfDir[ifile])));
    
                while(in.ready()){
                    String temp = in.readLine();
                    if (temp.startsWith("           tally for  neutrons")){
                    	if(debug) screen.ffln(" Found tally for neutrons");
                    	currentType = NEUTRON;
                    }
                    if (temp.startsWith("           tally for  photons")){
                    	if(debug) screen.ffln(" Found tally for photons");
                    	currentType = PHOTON;
                    }
                    if (temp.startsWith(" detector located at")){   
                    	if(debug) screen.ffln(" Found detector located at");                 	
                        // Coordinates come from fixed columns 28-40, 40-52 and 52-64. A shorter
                        // line throws StringIndexOutOfBoundsException and a blank field throws
                        // NumberFormatException; either one ends the whole scan.
                        x = Double.parseDouble(temp.substring(28,40));
                        y = Double.parseDouble(temp.substring(40,52));
                        z = Double.parseDouble(temp.substring(52,64));
                        // The flag flips between 1 and 0 on each detector line, so total lines are
                        // taken after the first, third, fifth and later odd detector lines in a
                        // directory, and skipped after the even ones.
                        at = at == 0 ? 1 : 0;
                       	if(debug) screen.ffln(" %1$8.3f  %2$8.3f  %3$8.3f" , x, y, z);
                    }
                    // The length test makes sure columns 34-51 exist before they are read. The
                    // count is parsed as a double, so exponent forms such as 1.0E+06 are accepted
                    // and then truncated to a long.
                    if (temp.length()>105 && temp.substring(34,39).compareTo("nps =")==0){
                    	if(debug) screen.ffln(" Found nps");
                        nps = (long) Double.parseDouble(temp.substring(39,51));
                        currentDoseSet.setNPS(nps);
                    }
                    // Dose comes from columns 16-28 and the fractional standard deviation from
                    // columns 28-35; the record takes the current position, type and nps.
                    if  (at != 0 && temp.startsWith("      total ")){
                        double dose = Double.parseDouble(temp.substring(16,28));
                        double fsd = Double.parseDouble(temp.substring(28,35));
                        DoseRate dr = new DoseRate(x, y, z, currentType, dose, fsd, nps);
                        currentDoseSet.add(dr);
                        dosesets.add(currentDoseSet);
                    }
                } 
                // Totals are built only after the whole file is read, so every neutron record is
                // in place before photons are matched against it.
                currentDoseSet.makeTotal();
                currentDoseSet.write(screen);
                currentDoseSet.write(fileOut);
            }	
        }
    }

    /**
     * Accepts a file when its name both starts with start and ends with the letter o.
     */
    class Filter implements FileFilter{
    	String start = "";
    	Filter(String start){
    		this.start = start;
    	}
    	public boolean accept(File file){
    		boolean keep = true;
    		if (!file.getName().endsWith("o")) keep = false;
    		if (!file.getName().startsWith(start)) keep = false;
    		return keep;
    	}
    }
    
    /**
     * Holds one detector result: position, particle type, dose, fractional standard deviation fsd
     * and history count. setNPS later changes nps, and makeTotal changes dose and fsd in TOTAL
     * records.
     */
    class DoseRate {
    	double x, y, z, dose, fsd;
        long nps;
        int type;
    	
    	DoseRate(double x, double y, double z, int type, double dose,  double fsd, long nps){
            this.nps = nps;
    		this.x = x;
    		this.y = y;
    		this.z = z;
            this.type = type;
            this.dose = dose;
            this.fsd = fsd;
    	}
        
        /**
         * Writes the type label, the coordinates and the dose figures as one output line.
         */
        void write(LimitedPrintStream out){
            if(type == NEUTRON) out.ff("NEUTRON");
            if(type == PHOTON) out.ff("PHOTON ");
            if(type == TOTAL) out.ff(" TOTAL ");
            out.ff(" x y z %1$10.4f %2$10.4f %3$10.4f", x, y, z);
			// Prints the dose, the absolute error dose*fsd and fsd as a percent. Dose 2.0 with fsd
			// 0.05 shows 2.0000E+00 +/- 1.0000E-01 (5.0%), so doses below 1e-4 do not show as 0.
			out.ffln("%1$11.4E +/- %2$11.4E (%3$5.1f%%)  %4$15d", dose, dose*fsd, fsd*100., nps); 
        }
    }
    
    /**
     * Collects the results of one output file. add fills the neutron and photon lists while the
     * file is read, and only makeTotal fills totalDoses.
     */
    class DoseSet {
        String name;
        Vector neutronDoses = new Vector();
        Vector photonDoses = new Vector();
        Vector totalDoses = new Vector();
        
        DoseSet(String name){
            this.name = name;
        }
        
        /**
         * Only neutron and photon records are kept; a record with any other type code, TOTAL
         * included, is dropped here.
         */
        void add(DoseRate dr){
            if(dr.type == NEUTRON) neutronDoses.add(dr);
            if(dr.type == PHOTON) photonDoses.add(dr);
        }
        
        /**
         * Prints neutrons, then photons, then totals, with a blank line between the groups even
         * when a group is empty.
         */
        void write(LimitedPrintStream out){
            out.ffln("\n Dose rates for output file <"+name+">");
            if(debug) System.out.println(" neut "+neutronDoses.size()+" phot "+photonDoses.size()+" total "+totalDoses.size());
            for(int i = 0; i < neutronDoses.size(); i++){
                ((DoseRate) neutronDoses.elementAt(i)).write(out);
            }
            out.ffln(" ");
            for(int i = 0; i < photonDoses.size(); i++){
                ((DoseRate) photonDoses.elementAt(i)).write(out);
            }
            out.ffln(" ");
            for(int i = 0; i < totalDoses.size(); i++){
                ((DoseRate) totalDoses.elementAt(i)).write(out);
            }
        }
        
        /**
         * Applies one history count to every record already held, so records read before the nps
         * line still end up with the file's count; records added later get nps from the
         * constructor.
         */
        void setNPS(long nps){
            for(int i = 0; i < neutronDoses.size(); i++){
                ((DoseRate) neutronDoses.elementAt(i)).nps = nps;
            }
            for(int i = 0; i < photonDoses.size(); i++){
                ((DoseRate) photonDoses.elementAt(i)).nps = nps;
            }
            for(int i = 0; i < totalDoses.size(); i++){
                ((DoseRate) totalDoses.elementAt(i)).nps = nps;
            }
        }
        
        /**
         * Fills totalDoses so that entry i first holds a copy of neutron i. Each photon is then
         * merged into the total at a matching position, or appended as its own total when none
         * matches. It is called once per file, after reading, so the neutrons are copied only
         * once.
         */
        void makeTotal(){
            // Add neutrons to totals
            for(int i = 0; i < neutronDoses.size(); i++) {
                DoseRate nd = (DoseRate) neutronDoses.elementAt(i);
                DoseRate td = new DoseRate(nd.x, nd.y, nd.z, TOTAL, nd.dose, nd.fsd, nd.nps);
                totalDoses.add(td);
            }
            // Add photons to totals
                for(int i = 0; i < photonDoses.size(); i++) {
                    DoseRate pd = (DoseRate) photonDoses.elementAt(i);
                    int ifound = -1;
                    // The neutron at the same index is tried first. On a position mismatch the
                    // search below looks through all the neutrons.
                    if(neutronDoses.size() > i) {
                        DoseRate nd = (DoseRate) neutronDoses.elementAt(i);
                        // Positions match when no coordinate differs by more than EPSILON, e.g.
                        // 10.0004 matches 10.0 but 10.002 does not.
                        if(!(Math.abs(pd.x - nd.x) > EPSILON || Math.abs(pd.y - nd.y) > EPSILON || Math.abs(pd.z - nd.z) > EPSILON)){
                            ifound = i;
                        }
                    }
                    if(ifound < 0) {
                        for(int in = 0; in < neutronDoses.size(); in++) {
                            DoseRate nd = (DoseRate) neutronDoses.elementAt(in);
                            if(Math.abs(pd.x - nd.x) > EPSILON || Math.abs(pd.y - nd.y) > EPSILON || Math.abs(pd.z - nd.z) > EPSILON){
                                continue;
                            }
                            ifound = in;
                            break;
                        } 
                    }
                    if(ifound > -1) {
                        // ifound indexes a neutron. The neutron copies fill the first entries of
                        // totalDoses in the same order, so ifound also indexes that neutron's
                        // total.
                        DoseRate td = (DoseRate) totalDoses.elementAt(ifound);
                        double temp = td.dose + pd.dose;
                        // Absolute errors are added and divided by the summed dose: neutron 2.0
                        // with fsd 0.05 and photon 1.0 with fsd 0.1 give dose 3.0 and fsd 0.2/3 =
                        // 0.067.
                        double varSum = +td.fsd*td.dose + pd.fsd*pd.dose;
                        double ftemp = 0.;
                        // When the summed dose is zero or negative, fsd stays 0 and no division
                        // takes place.
                        if(temp>0.)ftemp = varSum/temp;
                        td.dose = temp;
                        td.fsd = ftemp;
                    } else {
                        // A photon with no neutron at its position is appended after the neutron
                        // copies; since ifound only ranges over neutrons, a later photon never
                        // merges into it.
                        DoseRate td = new DoseRate(pd.x, pd.y, pd.z, TOTAL, pd.dose, pd.fsd, pd.nps);
                        totalDoses.add(td);
                    }
                }                
            
        }
    }
}
