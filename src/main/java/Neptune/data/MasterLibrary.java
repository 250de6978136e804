package Neptune.data;

import Neptune.io.LimitedPrintStream;
import Neptune.io.UnformattedFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

/** 
  * The MasterLibrary contains the Master library object which is part of the  
  * Neptune neutronics solver.
  */
public class MasterLibrary extends MGLibrary
{

   //*****************************************************
   //                       Main
   //*****************************************************
   static int pos = 0;

   public boolean debug = false;

   UnformattedFile uf;

   public LimitedPrintStream nucfile;

   /**
    * Reads the library named by the first argument and logs to standard output; any exception is
    * printed, not rethrown.
    */
   public static void main(String args[])
   {
      try {
       new MasterLibrary(System.out, args[0]);    
      }  catch (Exception e1) {
         e1.printStackTrace(System.out);
      }
  }

   //*****************************************************
   //                     Constructor
   //*****************************************************

   /** Constructor for the MasterLibrary object.  Reads the library
    *  header, the group structures and the cross section records of
    *  every nuclide, writing them out to ASCII files.
    *
    * @param out where the diagnostic messages go
    * @param inputFile file to read
    */

   public MasterLibrary(PrintStream out, String inputFile) throws Exception
   {
      uf = new UnformattedFile(inputFile);
      out.println("\n\n Opened Master Library " + inputFile);

      // The 440-byte header is ten 4-byte words (six counts and four padding words) followed by
      // the 400-character title.
      uf.readRecord(440);  // start reading ASCII header

      int tapeNumber = uf.readInteger();
      out.println(" Tape number = " + tapeNumber);
      nnuc = uf.readInteger();
      out.println(" Number of nuclides = " + nnuc);
      igm = uf.readInteger();
      out.println(" Number of neutron groups = " + igm);
      iftg = uf.readInteger();
      out.println(" First thermal group = " + iftg);
      msn = uf.readInteger();
      out.println(" MSN = " + msn);
      ipm = uf.readInteger();
      out.println(" Number of photon groups = " + ipm);

      for(int i=0;i<4;i++)
         uf.readInteger();  // skip the padding words

      title = uf.readString(400);  // the rest of the first record contains the input title
      out.println(" Title is:\n" + title);

      // One descriptor record per nuclide comes before the group structures, so these must be
      // consumed before the boundaries are read.
      for( int n = 0; n < nnuc; n++ )
      {
         uf.readRecord(0);
         uf.readString(200);  // skip Nuclide descriptors
      }

      // Group boundaries go to groups.dat. nucfile is replaced for each nuclide below, so later
      // writes go to that nuclide's file.
      nucfile = new LimitedPrintStream("groups.dat");

      if(igm>0)  // read neutron group structure
      {
         nucfile.ffln("neutronGroups =");
         // The length passed is 4 bytes per boundary, so 27 groups give 4*(27+1) = 112.
         uf.readRecord(4*(igm+1));
         neutronEnergyBoundaries=uf.readReals(igm+1);
         for(int i=0;i<igm+1;i++)
           write(neutronEnergyBoundaries[i]);
         nucfile.ffln(""); reset();  // end the block so photonGroups starts its own line
         if(debug) for(int i=0;i<igm+1;i++)
            System.out.println(" Neutron energy boundary " + i + " is " + neutronEnergyBoundaries[i]);
      }  // end of neutron group read

      if(ipm>0)  // read photon group structure
      {
         nucfile.ffln("photonGroups =");
         uf.readRecord(4*(ipm+1));
         photonEnergyBoundaries=uf.readReals(ipm+1);
         for(int i=0;i<ipm+1;i++)
           write(photonEnergyBoundaries[i]);
         nucfile.ffln(""); reset();
         if(debug) for(int i=0;i<ipm+1;i++)
            System.out.println(" Neutron energy boundary " + i + " is " + photonEnergyBoundaries[i]);
      }  // end of photon group read

      // Each nuclide's records are read in file order: parameters, Bondarenko data, resolved
      // resonances, 1-D neutron, 2-D, then 1-D gamma. Dropping any read shifts every later one.
      for( int i = 0; i < nnuc; i++ )  // read the cross section records for each nuclide
      {
         System.out.println("**************************\n Reading nuclide " + i + " out of " + nnuc);
         MasterNuclide nuc = new MasterNuclide(this);
         nuclides.addElement(nuc);
         nuc.readParameters();
         System.out.println(" Reading records for nuclide " + nuc.nucid);
         nucfile = new LimitedPrintStream(nuc.nucid + ".dat");

         if( nuc.nBond > 0 )  // skip Bondarendko data -- we don't do anything with it
         {
            if( debug)
               System.out.println(" Skipping Bondarendko data");

            uf.readRecord(0);  // record 3
            uf.readRecord(0);  // record 4
            // The three nBond-long arrays come from the record just opened, in this order.
            int mts[] = uf.readIntegers(nuc.nBond);
            int nfs[] = uf.readIntegers(nuc.nBond);
            int nls[] = uf.readIntegers(nuc.nBond);
            for(int j=0;j<nuc.nBond;j++)
            {
               if(debug) System.out.println(" Bonda MT " + mts[j] + " NF " + nfs[j] + " NL " + nls[j]);
               uf.readRecord(0);  // record 6
               if( mts[j] == 1 )
               {
                  // Only MT 1 factors are decoded, nls-nfs+1 values (nfs 3 and nls 10 give 8). For
                  // other MTs the next readRecord passes over the data.
                  double factors[] = uf.readReals(nls[j]-nfs[j]+1);
                  if(debug)
                     for(int k=nfs[j];k<nls[j]+1;k++)
                        System.out.println( k + " " + factors[k-nfs[j]]);
               }
               uf.readRecord(0);  // record 7
            }
         }
          
         if( nuc.nResolved > 0 )  // skip resolved resonance cross sections if they exist
            uf.readRecord(0);

         if(igm>0)
            nuc.read1DNeutronCrossSections();  // read and store 1-D neutron xs

         nuc.read2DCrossSections();            // read and store 2-D cross sections
         if(ipm>0)
            nuc.read1DGammaCrossSections();    // skip the 1-D gamma xs record
      }  // end of nuclide loop
   }  // end of constructor

   //*****************************************************
   //                       findNuclide
   // procedure for finding a nuclide in a composition using the ZAID
   //*****************************************************

   public int findNuclide(int Z,int A)
   {
      // The ZAID packs Z times 1000000 plus A, so Z 92 and A 235 give 92000235.
      return findNuclide(Z*1000000+A);
   }

      /** Reads a Master Library by reading in all the important
      * information from a Master Library file.
      *
      * @param out where diagnostic messages go
      * @param inputFile name of Master Library to read
      */

      public void readMasterLibrary(PrintStream out,
                                                     String inputFile)
      {
         try {
            uf = new UnformattedFile(inputFile);  // the nuclides read from this field
            out.println("\n\n Opened Master Library " + inputFile);

            uf.readRecord(440);  // start reading ASCII header

            int tapeNumber = uf.readInteger();
            out.println(" Tape number = " + tapeNumber);
            nnuc = uf.readInteger();
            out.println(" Number of nuclides = " + nnuc);
            igm = uf.readInteger();
            out.println(" Number of neutron groups = " + igm);
            iftg = uf.readInteger();
            out.println(" First thermal group = " + iftg);
            msn = uf.readInteger();
            out.println(" MSN = " + msn);
            ipm = uf.readInteger();
            out.println(" Number of photon groups = " + ipm);

            for(int i=0;i<4;i++)
               uf.readInteger();  // skip the padding words

            title = uf.readString(400);  // the rest of the first record contains the input title
            out.println(" Title is:\n" + title);

            for( int i = 0; i < nnuc; i++ )
            {
               uf.readRecord(0);
               uf.readString(200);  // skip Nuclide descriptors
            }

            if(igm>0)  // read neutron group structure
            {
               uf.readRecord(4*(igm+1));
               neutronEnergyBoundaries=uf.readReals(igm+1);
               neutronLethargyBoundaries=uf.readReals(igm+1);
            }  // end of neutron group read

            if(ipm>0)  // read photon group structure
            {
               uf.readRecord(4*(ipm+1));
               photonEnergyBoundaries=uf.readReals(ipm+1);
               photonLethargyBoundaries=uf.readReals(ipm+1);
            }  // end of photon group read

            nuclides.clear();  // the constructor has already read a library into this object
            for( int i = 0; i < nnuc; i++ )  // read the cross section records for each nuclide
            {
               MasterNuclide nuc = new MasterNuclide(this);
               nuclides.addElement(nuc);
               nuc.readParameters();
               nucfile = new LimitedPrintStream(nuc.nucid + ".dat");
               if( nuc.nBond > 0 )  // skip Bondarenko data: records 3 and 4, then 6 and 7 per set
                  for(int j=0;j<2*nuc.nBond+2;j++) uf.readRecord(0);
               if( nuc.nResolved > 0 )  // skip resolved resonance cross sections
                  uf.readRecord(0);
               if(igm>0) nuc.read1DNeutronCrossSections();
               nuc.read2DCrossSections();   // read and store 2-D cross sections
               if(ipm>0) nuc.read1DGammaCrossSections();
               out.println("\n Read and added " + nuc.nucid);
               nuc.printParameters();
            }  // end of nuclide loop

         }
	   catch (FileNotFoundException e) {
	      out.println(e.toString());
	      out.println("\n Be sure that you ran a CSASI case.");
            e.printStackTrace(System.out);
      }
      catch (IOException e) {
         out.println(" File reading Exception");
         out.println(e.toString());
         e.printStackTrace(System.out);
      }
   };  // end of read library procedure

   class writeAscii
   {
      void reset()
      {
         pos = 0;
      }

      void write( LimitedPrintStream out, double x)
      {
         out.ff(" @e.eeeeeeeee ",x);
         pos++;
         if(pos > 5)
         {
            out.ffln("");
            pos = 0;
         }
      }
   }

   /**
    * pos is static, so reset and write share one column count across every instance and the inner
    * class.
    */
   void reset()
   {
      pos = 0;
   }

   /**
    * Writes six values per line: the sixth call ends the line and resets pos. Call reset first so
    * a block starts at column zero.
    */
   void write(double x)
   {
      nucfile.ff(" @e.eeeeeeeee ",x);
      pos++;
      if(pos > 5)
      {
         nucfile.ffln("");
         pos = 0;
      }
   }
}  // MasterLibrary Class
