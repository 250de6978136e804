/*
 * Loads a cross-section text library into BUGLENuclide objects, with sizes, Legendre order count,
 * energy boundaries and isotope ids taken from a settings file through Koffi. For each isotope,
 * loadData decodes one block per order 0..nleg into the shared data buffer and row length nlen.
 * Each block is then sliced: at order 0 a fixed column gives one neutron and one photon total
 * cross section, and at every order a band of scattering values fills the nuclide's scatter
 * matrix. Finished nuclides are appended to the inherited nuclides list, and loadData must run
 * before either slicing method.
 */
package Neptune.data;

import Neptune.io.Koffi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class BUGLELibrary extends MGLibrary
{

    // -------------------------------------------------------------------------------

    public BUGLELibrary(PrintStream out, String datName, String iniName) throws Exception
    {
        // Kept in a field because loadData also echoes each block header to it.
        outStream = out;
        try
        {
            reader = new BufferedReader(new FileReader(datName));

            outStream.println("\n\n Opened BUGLE Library " + datName);
            Koffi k = new Koffi(iniName);

            nnuc = k.readInt("nnuc");
            igm = k.readInt("igm");
            ipm = k.readInt("ipm");
            // The settings value replaces the field's default of 1 before any array is sized from
            // it.
            nleg = k.readInt("nleg");
            iftg = igm;

            outStream.println("  nnuc = " + nnuc);
            outStream.println("   igm = " + igm);
            outStream.println("   ipm = " + ipm);
            outStream.println("   nleg = " + nleg);

            neutronEnergyBoundaries = k.readDoubles("nEnergy", igm + 1);
            photonEnergyBoundaries = k.readDoubles("pEnergy", ipm + 1);

            int isotopes[] = k.readInts("isotopes", nnuc);

            for (int i = 0; i < nnuc; i++)
            {
                outStream.println(" Reading isotope " + isotopes[i]);
                System.out.println(" Reading isotope " + isotopes[i]);

                BUGLENuclide nuc = new BUGLENuclide(this);
                nuc.lib = this;
                nuc.nucid = isotopes[i];
                nuc.ipnorder = nleg;
                nuc.num1dn = 1;
                nuc.num1dg = 1;
                // One matrix indexed [source group][sink group][order] covers neutron groups then
                // photon groups; Java zero-fills it, so entries the band never reaches stay 0.
                nuc.scatter = new double[igm + ipm][igm + ipm][nleg + 1];

                for (int order = 0; order < nleg + 1; order++)
                {
                    outStream.println("  ...Legendre order " + order);

                    // Each call consumes the next block from the reader and replaces data and
                    // nlen, which the slicing calls below read.
                    loadData();

                    // Totals come only from the order-0 block: rows 0..igm-1 give the neutron
                    // reaction tagged 1, rows igm..igm+ipm-1 the photon reaction tagged 501.
                    if (order == 0)
                    {
                        add1DCrossSection(nuc, 0, igm, 9, 1, MGReaction.NEUTRON);
                        add1DCrossSection(nuc, igm, ipm, 9, 501, MGReaction.PHOTON);
                    }

                    read2DCrossSections(nuc, igm + ipm, order);

                } // for (int order=0; order<=nleg; order++) {

                nuclides.add(nuc);
            } // for (int i=0; i<nnuc; i++) {
        }
        catch (IOException e)
        {
            outStream.println(" File reading Exception");
            outStream.println(e.toString());
        }
    } // BUGLELibrary
    
    //-------------------------------------------------------------------------------

    void loadData() throws Exception
    {
        // Header tokens are the group count, the values per group (kept in nlen for the slicing
        // methods), then two more integers.
        String line = reader.readLine();

        outStream.println("\n" + line);
        StringTokenizer st = new StringTokenizer(line);

        int ngrp = Integer.parseInt(st.nextToken());
        nlen = Integer.parseInt(st.nextToken());
        int zero = Integer.parseInt(st.nextToken());
        int nrec = Integer.parseInt(st.nextToken());

        // A new buffer is allocated for every block, row-major with nlen values per group.
        data = new double[ngrp * nlen];

        int done = 0;
        int record = 0;
        while (done == 0)
        {
            line = reader.readLine();
            // Only the first 75 columns are parsed; a shorter line is taken whole.
            line = line.substring(0, Math.min(75, line.length()));
            st = new StringTokenizer(line);
            String vals;
            while (st.hasMoreTokens())
            {
                vals = st.nextToken();

                // Unpack the string and be prepared for Z1. section
                int z = vals.indexOf('z');
                int r = vals.indexOf('r');
                int plus = vals.indexOf('+');
                // The search skips the first character of the value (past any repeat count) so a
                // leading sign is not taken as an exponent.
                int minus = vals.substring(r + 2).indexOf('-');
                if (minus != -1) minus += r + 2;

                int num = 1;
                double dvalue = 0.;
                int exp = 0;

                // For "5z", num becomes 5 and vals is nulled, so five zeros are stored.
                if (z != -1)
                {
                    num = Integer.parseInt(vals.substring(0, z));
                    vals = null;
                }

                // For "3r2.0+1", num is 3 and vals becomes "2.0+1"; the plus block then yields
                // exponent 1 and "2.0", so 20.0 is stored three times.
                if (r != -1)
                {
                    num = Integer.parseInt(vals.substring(0, r));
                    vals = vals.substring(r + 1);
                }

                if (plus != -1)
                {
                    int ii = vals.indexOf('+');
                    exp = Integer.parseInt(vals.substring(ii));
                    vals = vals.substring(0, ii);
                }
                if (minus != -1)
                {
                    int ii = vals.substring(1).indexOf('-') + 1;
                    exp = Integer.parseInt(vals.substring(ii));
                    vals = vals.substring(0, ii);
                }

                if (vals != null)
                {
                    dvalue = Double.parseDouble(vals) * Math.pow(10., exp);
                }

                for (int n1 = 0; n1 < num; n1++)
                {
                    data[record] = dvalue;
                    record++;
                }
            }

            // The block ends only at a line boundary once ngrp * nlen values are stored; a repeat
            // run past the end throws ArrayIndexOutOfBoundsException.
            if (record >= nlen * ngrp) done = 1;
        } // while(done==0) {

    } // loadData

    //-------------------------------------------------------------------------------
    void add1DCrossSection(BUGLENuclide nuc, int idx, int ngrp, int offset, int mt1, int type) throws Exception
    {
        // Takes column offset - 1 from each of ngrp consecutive rows starting at row idx; with
        // nlen 12, offset 9, idx 0 and ii 2, the index is 9 + 24 - 1 = 32, row 2 column 8.
        double xs[] = new double[ngrp];
        for (int ii = 0; ii < ngrp; ii++)
        {
            // In the BUGLE library, the diagonal locations are the total cross section.
            int i = offset + (idx + ii) * nlen - 1;
            xs[ii] = data[i];
        }

        // Any type other than NEUTRON goes to the gamma list.
        if (type == MGReaction.NEUTRON) nuc.neutron1d.add(new BUGLEReaction(type, mt1, xs));
        else nuc.gamma1d.add(new BUGLEReaction(type, mt1, xs));

    } // add1dCrossSection

    //-------------------------------------------------------------------------------
    void read2DCrossSections(BUGLENuclide nuc, int ngrp, int order)
    {
        // Row i holds group i's values: column 9 is within-group scattering and column 9 + k is
        // scattering from group i - k into i, stored as scatter[i-k][i][order]; since i never
        // falls below j, entries with sink below source stay 0.
        for (int j = 0; j < ngrp; j++)
            for (int i = j; i < ngrp; i++)
            {
                int n = 9 + i - j;
                // Transfers beyond the row are dropped; with nlen 12 only k = 0, 1 and 2 fit, in
                // columns 9, 10 and 11.
                if (n < nlen)
                {
                    int idx = i * nlen + n;
                    nuc.scatter[j][i][order] = data[idx];
                }
            }

    } // read2DCrossSections

    //-------------------------------------------------------------------------------

    public static void main(String args[])
    {
        try
        {
            // Fixed Windows paths: the data library, then the settings file read by Koffi.
            new BUGLELibrary(System.out, "c:\\HILO2k\\asc.modified", "C:\\HILO2k\\hilo2k.dat");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    } // main

    // ===============================================================================
    //                          PRIVATE SECTION
    // ===============================================================================

    PrintStream outStream;
    BufferedReader reader;
    /**
     * Row length of the latest block, shared by loadData and both slicing methods.
     */
    int nlen;
    int nleg = 1;
    double data[];

} // public class BUGLELibrary
// -----------------------------------------------------------------------------------
