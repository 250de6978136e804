/*
 * Loads a binary response table with DataInputStream (big-endian ints, floats and two-byte chars)
 * and turns it into sampling tables. readHeader must run first, because the igm and
 * numberOfDirections values it reads size every array that the constructor then allocates. Each
 * following entry, one per incoming group and direction, is split by readEntry into reflected (mu
 * < 0) and transmitted (mu >= 0) parts. These parts are stored as total probabilities and as
 * IntegerPDF tables over outgoing group and direction.
 */
package Neptune.TR;

import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.IntegerPDF;

import java.io.DataInputStream;
import java.io.FileInputStream;

public class TR{

    /**
     * Incoming group of the entry read most recently; every readEntry call overwrites it.
     */
    int group;
    String file;
    double[] x;
    int nx;
    double[] angleBoundary;
    double[] weight;
    double[] mu;
    int firstPositiveDirection;
    int highGroup;
    int numberOfDirections;
    double thickness;
    double mfp[], total[];
    /**
     * Neutron and photon groups counted together; this is the size of every per-group array.
     */
    int igm;
    double[] photonEnergyBoundaries;
    int photonGroups;
    double[] neutronEnergyBoundaries;
    int neutronGroups;
    String timeStamp;
    static LimitedPrintStream screen = new LimitedPrintStream(System.out);
    
    /**
     * Indexed [incoming group][incoming direction][outgoing group]; slots for outgoing groups
     * below an entry's firstNonZeroGroup stay null.
     */
    IntegerPDF[][][] reflDirPDF;
    IntegerPDF[][][] transDirPDF;
    /**
     * Indexed [incoming group][incoming direction]; a pair with no entry in the file stays null.
     */
    IntegerPDF[][] reflGroupPDF;
    IntegerPDF[][] transGroupPDF;

    /**
     * Summed reflected, transmitted and uncollided probabilities per incoming group and direction.
     */
    double[][] reflectionProb;
    double[][] transmissionProb;
    double[][] uncollidedProb;


    /**
     * The table file path is args[0]; any error, including a missing argument, is printed to
     * standard output.
     */
    public static void main(String[] args){
        try{
            new TR(args[0]);
        }catch(Exception e){
            e.printStackTrace(System.out);
        }
    }
    public TR(String file) throws Exception{
        this.file = file;
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        readHeader(in);
        // find the first positive direction.
        firstPositiveDirection = in.readInt();
        System.out.println(" First positive direction is " + firstPositiveDirection);
        highGroup = in.readInt();
        System.out.println(" High group is " + highGroup);
        // number of entries expected
        int nEntries = (numberOfDirections - firstPositiveDirection)*(igm - highGroup);
        System.out.println(" nEntries is " + nEntries);
        
        
        // allocate probability distributions
        reflDirPDF = new IntegerPDF[igm][numberOfDirections][igm];
        transDirPDF = new IntegerPDF[igm][numberOfDirections][igm];
        reflGroupPDF = new IntegerPDF[igm][numberOfDirections];
        transGroupPDF = new IntegerPDF[igm][numberOfDirections];

        reflectionProb = new double[igm][numberOfDirections];
        transmissionProb = new double[igm][numberOfDirections];
        uncollidedProb = new double[igm][numberOfDirections];

        // The entry count comes only from the header, so a file holding fewer entries makes
        // readInt throw EOFException.
        for(int i = 0; i < nEntries; i++){
            readEntry(in);
        }
    }
    void readHeader(DataInputStream in) throws Exception{
        // The string length is read first, then that many chars of two bytes each.
        int sl = in.readInt();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < sl; i++){
            sb.append(in.readChar());
        }
        timeStamp = sb.toString();
        System.out.println(" timeStamp "+timeStamp);
        neutronGroups = in.readInt();
        System.out.println(" neutronGroups "+neutronGroups);
        neutronEnergyBoundaries = new double[neutronGroups+1];
        for(int i = 0; i < (neutronGroups+1); i++){
            neutronEnergyBoundaries[i] = in.readFloat();
            System.out.println(" Grp "+i+ " " + neutronEnergyBoundaries[i]);
        }
        photonGroups = in.readInt();
        System.out.println(" photonGroups "+photonGroups);
        photonEnergyBoundaries = new double[photonGroups+1];
        for(int i = 0; i < (photonGroups+1); i++){
            photonEnergyBoundaries[i] = in.readFloat();
            System.out.println(" Grp "+i+ " " + photonEnergyBoundaries[i]);
        }
        igm = neutronGroups + photonGroups;
        // read and ignore detectors
        double[] detectors = new double[igm];
        for(int i = 0; i < igm; i++){
            detectors[i] = in.readFloat();
            System.out.println(" Det "+i+ " " + detectors[i]);
        }
        // read mean free paths
        mfp = new double[igm];
        total = new double[igm];
        for(int i = 0; i < igm; i++){
            mfp[i] = in.readFloat();
            System.out.println(" MFP "+i+ " " + mfp[i]);
        }
        thickness = in.readFloat();
        System.out.println(" Thickness (cm) "+thickness);
        // calculate total cross sections
        for(int i = 0; i < igm; i++){
            // Divides each mean free path value by the thickness, e.g. 3.0 over 1.5 cm gives 2.0;
            // a zero thickness yields Infinity or NaN instead of an exception.
            total[i] = mfp[i]/thickness;
            System.out.println(" Total "+i+ " " + total[i]);
        }
        numberOfDirections = in.readInt();
        mu = new double[numberOfDirections];
        System.out.println(" Number of directions is "+numberOfDirections);
        // read direction center mu
        for(int i = 0; i < numberOfDirections; i++){
            mu[i] = in.readFloat();
            System.out.println(" Mu "+i + " "+mu[i]);
        }
        // read direction quadrature weights
        weight = new double[numberOfDirections];
        for(int i = 0; i < numberOfDirections; i++){
            weight[i] = in.readFloat();
            System.out.println(" Wt "+i + " "+weight[i]);
        }
        // calculate direction angular boundaries
        angleBoundary = new double[numberOfDirections];
        // Boundaries accumulate from mu = -1, with each direction taking twice its weight: four
        // weights of 0.25 give -0.5, 0, 0.5 and 1.0.
        double ang = -1.0;
        for(int i = 0; i < numberOfDirections; i++){
            angleBoundary[i] = ang + weight[i]*2.0;
            ang = angleBoundary[i];
            System.out.println(" Angle boundary "+i + " "+angleBoundary[i]);
        }
        angleBoundary[numberOfDirections-1] = 1.1;  // last boundary lies beyond mu = 1
        // read spatial tally x boundaries
        nx = in.readInt();
        System.out.println(" Nx is "+nx);
        x = new double[nx];
        for(int i = 0; i < nx; i++){
            x[i] = in.readFloat();
        }
    }
   
    /**
     * Reads one entry: incoming group, incoming direction and first nonzero outgoing group, then
     * one float per direction for each outgoing group from there up to igm-1. Outgoing groups
     * below firstNonZeroGroup are absent from the file and keep zero probability.
     */
    void readEntry(DataInputStream in) throws Exception{
        // group and direction index the tables directly, so values outside 0..igm-1 or
        // 0..numberOfDirections-1 throw ArrayIndexOutOfBoundsException.
        group = in.readInt();
        int direction = in.readInt();
        int firstNonZeroGroup = in.readInt();
        
        double totalReflectionProb = 0.0;
        double totalTransmissionProb = 0.0;
        
        double[] transGroupProb = new double[igm];
        double[] reflGroupProb = new double[igm];

        double[][] dirProb = new double[2][numberOfDirections];
        
        for(int grp = firstNonZeroGroup; grp < igm; grp++){
           // Fresh arrays for each outgoing group keep the PDFs of different groups from sharing
           // storage.
           double[][] dirProbRef = new double[2][numberOfDirections];
           double[] refl = new double[2];
           double[] trans = new double[2];
           for(int dir = 0; dir<numberOfDirections; dir++){
              double p = in.readFloat();
              // Negative values are read as 0, so they add nothing to any sum or table.
              if(p < 0.) p = 0;
              // The sign of mu picks the side: mu < 0 counts as reflection and mu >= 0, zero
              // included, as transmission; the other row of dirProbRef stays 0 for that direction.
              if(mu[dir] < 0.){
                totalReflectionProb = totalReflectionProb + p;
                dirProbRef[0][dir] = p;
                reflGroupProb[grp] = reflGroupProb[grp] + p;
                dirProb[0][dir] = dirProb[0][dir] + p;
              }else{
                totalTransmissionProb = totalTransmissionProb + p;
                dirProbRef[1][dir] = p;
                transGroupProb[grp] = transGroupProb[grp] + p;
                dirProb[1][dir] = dirProb[1][dir] + p;
              }
           }  // end of direction loop
           // Row 0 holds only reflected directions and row 1 only transmitted ones, but each row
           // still spans all numberOfDirections slots.
           reflDirPDF[group][direction][grp] = new IntegerPDF(dirProbRef[0], 0);
           transDirPDF[group][direction][grp] = new IntegerPDF(dirProbRef[1], 0);
        }  // end of group loop
        // save data
        reflectionProb[group][direction] = totalReflectionProb;
        transmissionProb[group][direction] = totalTransmissionProb;
        // Group PDFs span all igm outgoing groups, with zeros below firstNonZeroGroup.
        reflGroupPDF[group][direction] = new IntegerPDF(reflGroupProb, 0);
        transGroupPDF[group][direction] = new IntegerPDF(transGroupProb, 0);
    }
}
