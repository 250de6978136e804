/*
 * Reads one nuclide's data from the library's shared UnformattedFile and writes selected parts to
 * lib.nucfile. The reader is shared with MasterLibrary, so calls must follow the record order:
 * readParameters, then the library skips any Bondarenko and resolved-resonance records, then
 * read1DNeutronCrossSections, read2DCrossSections and read1DGammaCrossSections. Output goes
 * through lib.write and lib.reset, which share one static counter. That counter breaks lines after
 * six values, so every block resets it before writing.
 */
package Neptune.data;

import Neptune.io.UnformattedFile;

import java.io.IOException;

public class MasterNuclide extends MGNuclide
{

   boolean debug = false;

   /**
    * nBond tells MasterLibrary how many Bondarenko record sets to skip, num1dn counts neutron 1-D
    * reactions, and nNeutScat and nGamScat count the scattering MTs listed in each record 10.
    */
   int nBond, num1dn, nNeutScat, nGamScat;
   int nResolved;  // number of resolved resonance cross sections

   MasterLibrary lib;
   /**
    * This is the library's reader, not a copy, so every read here moves the library's position
    * too.
    */
   UnformattedFile uf;

   /**
    * Captures lib.uf at construction, so the library must open its file before it creates any
    * nuclide.
    */
   public MasterNuclide(MasterLibrary parent)
   {
      lib = parent;
      uf = lib.uf;
   }

   @Override
   public void readParameters() throws IOException
   {
      // The parameter record is a 72-character description followed by a fixed run of integer and
      // real words. Each read advances the cursor, so the order of reads must match the record
      // exactly. The unnamed values are read only to keep the position, and they are printed only
      // in debug mode.
      uf.readRecord(0);
      description = uf.readString(72);
      if(debug) System.out.println(" DESCRIPTION: " + description);
      nucid = uf.readInteger();
      nResolved = uf.readInteger();
      int n21 = uf.readInteger();
      num1dn = uf.readInteger();
      nNeutScat = uf.readInteger();
      int n24 = uf.readInteger();
      num1dg = uf.readInteger();
      nGamScat = uf.readInteger();
      int n27 = uf.readInteger();
      int n28 = uf.readInteger();
      double n29 = uf.readReal();
      double n30 = uf.readReal();
      int n31 = uf.readInteger();
      int n32 = uf.readInteger();
      int n33 = uf.readInteger();
      int n34 = uf.readInteger();
      int n35 = uf.readInteger();
      int n36 = uf.readInteger();
      // This count drives the Bondarenko skipping done by the library before any cross sections
      // are read.
      nBond = uf.readInteger();
      int nsig0 = uf.readInteger();
      int nt = uf.readInteger();
      int bondarenkoGroups = uf.readInteger();
      int n41 = uf.readInteger();
      int n42 = uf.readInteger();
      int n43 = uf.readInteger();
      int n44 = uf.readInteger();
      int n45 = uf.readInteger();
      int n46 = uf.readInteger();
      int n47 = uf.readInteger();
      int n48 = uf.readInteger();
      int n49 = uf.readInteger();
      int n50 = uf.readInteger();

      if(debug)
      System.out.println( "  Description: " + description + "\n" +
                          "  nucid: " + nucid + "\n" +
                          "  nResolved: " + nResolved + "\n" +
                          "  n21: " + n21 + "\n" +
                          "  num1dn: " + num1dn + "\n" +
                          "  nNeutScat: " + nNeutScat + "\n" +
                          "  n24: " + n24 + "\n" +
                          "  num1dg: " + num1dg + "\n" +
                          "  nGamScat: " + nGamScat + "\n" +
                          "  n27: " + n27 + "\n" +
                          "  n28: " + n28 + "\n" +
                          "  n29: " + n29 + "\n" +
                          "  n30: " + n30 + "\n" +
                          "  n31: " + n31 + "\n" +
                          "  n32: " + n32 + "\n" +
                          "  n33: " + n33 + "\n" +
                          "  n34: " + n34 + "\n" +
                          "  n35: " + n35 + "\n" +
                          "  n36: " + n36 + "\n" +
                          "  nBond: " + nBond + "\n" +
                          "  nsig0: " + nsig0 + "\n" +
                          "  nt: " + nt + "\n" +
                          "  bondarenkoGroups: " + bondarenkoGroups + "\n" +
                          "  n41: " + n41 + "\n" +
                          "  n42: " + n42 + "\n" +
                          "  n43: " + n43 + "\n" +
                          "  n44: " + n44 + "\n" +
                          "  n45: " + n45 + "\n" +
                          "  n46: " + n46 + "\n" +
                          "  n47: " + n47 + "\n" +
                          "  n48: " + n48 + "\n" +
                          "  n49: " + n49 + "\n" +
                          "  n50: " + n50 + "\n" );
   }


   @Override
   public void skip1DCrossSections() throws IOException
   {

      // Each kind of 1-D data occupies a single record, so one skip per kind present is enough.
      if( num1dn > 0 )  // skip neutron 1-D cross section data
        uf.skipRecord(0);

      if( num1dg > 0 )  // skip gamma 1-D cross section data
         uf.skipRecord(0);
   }

   @Override
   public void read1DCrossSections() throws IOException
   {
      // Always throws, because in this layout the gamma 1-D record comes after the 2-D records, so
      // the two kinds cannot be read in one call.
      throw new IOException(" Error: Master libraries read neutron and gamma 1D cross sections separately");
   }

   public void read1DNeutronCrossSections() throws IOException
   {
      if(debug)
         System.out.println(" Got to read1DCrossSections");

      if( num1dn > 0 )  // read neutron 1-D cross section data
      {
         // All num1dn reactions come from this one record, and each MasterReaction consumes one MT
         // word plus igm values.
         uf.readRecord(0);
         for(int i=0;i<num1dn;i++)  // loop on number of reactions
         {
            if(debug) System.out.println("  Reading neutron reaction " + i);
            MGReaction xs = new MasterReaction(MGReaction.NEUTRON, lib.igm, uf);
            if(debug) xs.print(mtlist);
            neutron1d.addElement(xs);
            // Only the listed MTs are written, each under its own label. Resetting first makes the
            // six-per-line count start fresh, and the trailing ffln closes a partial last line.
            if(xs.mt==1)  // total cross section -- write to file
            {
               lib.reset();
               lib.nucfile.ffln("total = ");
               for(int k=0;k<xs.xs.length;k++)
                  lib.write(xs.xs[k]);
               lib.nucfile.ffln("");
            }
            if(xs.mt==1018)  // chi -- write to file
            {
               lib.reset();
               lib.nucfile.ffln("chi = ");
               for(int k=0;k<xs.xs.length;k++)
                  lib.write(xs.xs[k]);
               lib.nucfile.ffln("");
            }
            if(xs.mt==452)  // nu -- write to file
            {
               lib.reset();
               lib.nucfile.ffln("nu = ");
               for(int k=0;k<xs.xs.length;k++)
                  lib.write(xs.xs[k]);
               lib.nucfile.ffln("");
            }
            if(xs.mt==3018)  // fissionID -- write to file
            {
               lib.reset();
               lib.nucfile.ffln("fissionID = ");
               for(int k=0;k<xs.xs.length;k++)
                  lib.write(xs.xs[k]);
               lib.nucfile.ffln("");
            }
            if(xs.mt==18)  // fission -- write to file
            {
               lib.reset();
               lib.nucfile.ffln("fission = ");
               for(int k=0;k<xs.xs.length;k++)
                  lib.write(xs.xs[k]);
               lib.nucfile.ffln("");
            }
            // The label carries the MT itself, so MT 9005 is written as "drf9005 = ".
            if(xs.mt>9000 && xs.mt < 9100)  // MTs 9001-9099 -- write to file
            {
               lib.reset();
               lib.nucfile.ffln("drf" + xs.mt + " = ");
               for(int k=0;k<xs.xs.length;k++)
                  lib.write(xs.xs[k]);
               lib.nucfile.ffln("");
            }
         }
      }
   }

   public void read1DGammaCrossSections() throws IOException
   {
      // The gamma record is consumed to keep the position, but nothing is stored.
      if( num1dg > 0 )  // read gamma 1-D cross section data
         uf.readRecord(0);
   }

   @Override
   public void skip2DCrossSections() throws IOException
   {
      if(debug) System.out.println(" Got to skip2DCrossSections");
      // Counts from record 2 upward and adds one for each group structure present, then skips
      // through numrec inclusive. For example, with igm > 0, ipm = 0 and numrec = 10, irec becomes
      // 3 and 8 records are skipped.
      int irec = 2;
      if(lib.igm>0) irec++;
      if(lib.ipm>0) irec++;

      for( int rec=irec;rec<numrec+1;rec++)
      {
         uf.skipRecord(0);
      }
   }

   @Override
   public void read2DCrossSections() throws IOException
   {
      if(debug) System.out.println(" Got to read2DCrossSections");

      // Indexed by the two group numbers taken from the magic words and by Legendre order, with
      // slots for orders 0 through 5. Contributions from every MT are summed into the same cells.
      double scatter[][][] = new double[lib.igm+lib.ipm][lib.igm+lib.ipm][6];

      int mts[], nls[], nts[], ls[];

      if( nNeutScat > 0 )  // read neutron data
      {
         if(debug) System.out.println(" nNeutScat is " + nNeutScat);

         if(debug) System.out.println(" Record 10 neutron");
         // Record 10 holds four arrays of nNeutScat integers in this fixed order: MT, L, highest
         // Legendre order and number of temperatures.
         uf.readRecord(0);  // record 10
         mts = uf.readIntegers(nNeutScat);
         ls = uf.readIntegers(nNeutScat);
         nls = uf.readIntegers(nNeutScat);
         nts = uf.readIntegers(nNeutScat);
         for(int i=0;i<nts.length;i++)
         {
            if(debug) System.out.println(i + " MT " + MGReaction.getMT(mtlist, mts[i]) + " L " + ls[i] + " NL " + nls[i] + " NT " + nts[i] );
         }
         for(int i=0;i<nNeutScat;i++)  // loop on number of MTs
         {
            // When nts[i] is positive, a temperature record 11 comes first. Its length in bytes
            // divided by 4 gives the number of reals, which are read only to pass them and for
            // debug output.
            int nt=1;  // number of temperatures for this MT (default is 1)
            if(nts[i]>0)
            {
               if(debug) System.out.println(" Record 11 neutron");
               int n = uf.readRecord(0)/4;  // record length in words = number of temperatures
               if(debug) System.out.println("   number of temps " + n);
               double temps[] = uf.readReals(n);
               if(debug) for( int j=0;j<temps.length;j++) System.out.println(" Temp " + j + " " + temps[j]
                  + " ~= " + (int)(0.5+temps[j]*11604.5221) + " K" );
               nt = nts[i];
            }

               // There is one record 12 for each temperature and Legendre order, nt*(nls[i]+1) in
               // all. Later temperatures are opened but their contents are not parsed.
               for(int ilt=0;ilt<nt;ilt++)  // loop on number of temperatures
               {

                 for(int jl=0;jl<nls[i]+1;jl++)  // loop on legendre order
                 {
                    if(debug) System.out.print(" Record 12 neutron MT " + MGReaction.getMT(mtlist, mts[i]) + " order " + jl);
                    int n = uf.readRecord(0)/4;  // record length in words
                    
                    if(debug) System.out.println(" Length " + n);

                    if( ilt==0)  // read only if it's the first temperature
                    {
                       // ien counts the words consumed, starting at 1, and the loop stops once it
                       // reaches the record length n.
                       for( int ien=1;ien<n;)  // process data
                       {
                          int mw = uf.readInteger();
                          if(debug) System.out.println(" magicword " + mw); 
                          ien++;
                          // The magic word packs three fields as ienl*1000000 + ienh*1000 + mw1.
                          // For example, 3005012 gives ienl = 3, ienh = 5 and mw1 = 12, and the
                          // next three reals go to scatter[4][11][jl], scatter[3][11][jl] and
                          // scatter[2][11][jl], in that order. When ienl is 0, no values follow
                          // the word.
                          int mw1 = mw - (mw/1000)*1000;
                          int ienh = mw/1000-(mw/1000000)*1000;
                          int ienl = mw/1000000;

                          if( ienl > 0 )
                             for(int ipnt=ienh;ipnt>ienl-1;ipnt--)
                             {
                                if(debug) System.out.println(" ien " + ipnt + " mw1 " + mw1 + " l " + jl);
                                // Accumulated rather than assigned, so repeated entries and
                                // several MTs add up.
                                scatter[ipnt-1][mw1-1][jl] += uf.readReal();
                                ien++;
                                if(debug) System.out.println(" aaa ien " + ipnt + " mw1 " + mw1 + " l " + jl + " = " +  scatter[ipnt-1][mw1-1][jl]);
                             }
                       }  // end of magicword processing
                    }  // end of first temperature read

                 }  // end of legendre order loop
              }  // end of temperature loop
            }//  end of MT loop
      }  // end of scattering matrix read
      // Gamma records are laid out as the neutron ones and consumed, so gamma scattering never
      // reaches the matrix.
      if( nGamScat > 0 )  // read gamma data (just skip)
      {
         if(debug) System.out.println(" Record 10 gamma");
         uf.readRecord(0);  // record 10
         mts = uf.readIntegers(nGamScat);
         ls = uf.readIntegers(nGamScat);
         nls = uf.readIntegers(nGamScat);
         nts = uf.readIntegers(nGamScat);
         for(int i=0;i<nGamScat;i++)  // loop on number of MTs
         {
            if(nts[i]>0) uf.readRecord(0);  // record 11, the temperatures
            if(debug) System.out.println(" Record 12 gamma");
            // Mirrors the neutron layout. For example, nts = 0 and nls = 3 means 4 records 12,
            // while nts = 2 and nls = 3 means 8.
            for(int j=0;j<Math.max(nts[i],1)*(nls[i]+1);j++)
               uf.readRecord(0);  // record 12, one per temperature and Legendre order
         }
      }

      // Writes six blocks, one per Legendre order. Each row i lists every j value, and lib.write
      // breaks the row into lines of six. The ffln and reset after each row and each block keep
      // the next line starting with a fresh count.
      lib.nucfile.ffln("scatter = ");
      lib.reset();
      for(int k=0;k<6;k++)
      {
         for(int i=0;i<lib.igm+lib.ipm;i++)
         {
            for(int j=0;j<lib.igm+lib.ipm;j++)
               lib.write(scatter[i][j][k]);
            lib.nucfile.ffln("");
            lib.reset();
          }
          lib.nucfile.ffln("");
          lib.reset();
      }
   }

   @Override
   public MGReaction getNeutronXS(int imt)
   {
      // Linear search that returns the first reaction with the given MT, or null if none matches.
      for(int i=0;i<neutron1d.size();i++)
      {
         MGReaction xs = neutron1d.get(i);
         if(xs.mt==imt)
            return xs;
      }
      return null;
   }

   @Override
   public MGReaction getGammaXS(int imt)
   {
      // In this class read1DGammaCrossSections stores nothing in gamma1d, so this search finds
      // only reactions added by other code.
      for(int i=0;i<gamma1d.size();i++)
      {
         MGReaction xs = gamma1d.get(i);
         if(xs.mt==imt)
            return xs;
      }
      return null;
   }
}
