/*
 * Reads a cross-section text library laid out in blocks per isotope and Legendre order, with
 * sizes, energy boundaries and isotope ids taken from a separate settings file through Koffi. For
 * each isotope and each order from 0 to nLeg, a header line gives the block's group count and row
 * length. The following lines are decoded into the data buffer until it holds group count times
 * row length values. Values are only parsed and echoed to the log and console, each block
 * overwriting the buffer. A main method runs the reader on fixed file paths.
 */
package Neptune.data;

import Neptune.io.Koffi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class ANISNLibrary extends MGLibrary
{

    /**
     * Everything is read in the constructor. An IOException is reported to outStream and
     * swallowed, leaving the object partly filled, while parse errors such as
     * NumberFormatException propagate to the caller.
     */
    public ANISNLibrary(PrintStream outStream, String datName, String iniName) throws Exception
    {
        try
        {
            // The reader stays open in a field and blocks are taken from it strictly in sequence,
            // so the file must hold at least nnuc times (nLeg + 1) blocks in isotope-then-order
            // sequence.
            reader = new BufferedReader(new FileReader(datName));
            outStream.println("\n\n Opened ANISN Library " + datName);
            Koffi k = new Koffi(iniName);

            nnuc = k.readInt("nnuc");
            igm = k.readInt("igm");
            ipm = k.readInt("ipm");
            iftg = igm;

            outStream.println("  nnuc = " + nnuc);
            outStream.println("   igm = " + igm);
            outStream.println("   ipm = " + ipm);

            // Each boundary array holds one more entry than its group count, since igm groups are
            // bounded by igm + 1 energies.
            neutronEnergyBoundaries = k.readDoubles("nEnergy", igm + 1);
            photonEnergyBoundaries = k.readDoubles("pEnergy", ipm + 1);

            int nleg = k.readInt("nLeg");

            // Isotope ids are used only for progress messages here; data blocks are matched to
            // isotopes by position alone.
            int isotopes[] = k.readInts("isotopes", nnuc);

            String line;
            for (int n = 0; n < nnuc; n++)
            {
                outStream.println(" Reading isotope " + isotopes[n]);
                System.out.println(" Reading isotope " + isotopes[n]);

                // Orders run from 0 to nleg inclusive, so nleg + 1 blocks are read per isotope.
                for (int order = 0; order < nleg + 1; order++)
                {
                    outStream.println("  ...Legendre order " + order);
                    System.out.println("  ...Legendre order " + order);
                    line = reader.readLine();

                    outStream.println("\n" + line);
                    System.out.println("\n" + line);
                    StringTokenizer st = new StringTokenizer(line);

                    // Header tokens are the group count, the values per group, then two integers
                    // that are only printed; a header with fewer than four tokens throws
                    // NoSuchElementException.
                    int ngrp = Integer.parseInt(st.nextToken());
                    System.out.println(" ngrp = " + ngrp);
                    int nlen = Integer.parseInt(st.nextToken());
                    System.out.println(" nlen = " + nlen);
                    int zero = Integer.parseInt(st.nextToken());
                    System.out.println(" zero = " + zero);
                    int nrec = Integer.parseInt(st.nextToken());
                    System.out.println(" nrec = " + nrec);

                    // The buffer is reallocated only when the block shape changes; ngrpPrev starts
                    // at 0, so the first block always allocates, and each block then fills all
                    // ngrp * nlen slots.
                    if (ngrp != ngrpPrev || nlen != nlenPrev)
                    {
                        data = new double[ngrp * nlen];
                        ngrpPrev = ngrp;
                        nlenPrev = nlen;
                    }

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
                            // Token forms: "Nz" stands for N zeros, "NrV" repeats V N times, and a
                            // sign after the mantissa starts a power-of-ten exponent, so "1.5+2"
                            // gives 150.
                            int r = vals.indexOf('r');
                            int plus = vals.indexOf('+');
                            // The search starts after the first character of the value (past any
                            // repeat count) so a leading sign is not taken as an exponent; "-2.5-1"
                            // yields -2.5 times 10 to the -1.
                            int minus = vals.substring(r + 2).indexOf('-');
                            if (minus != -1) minus += r + 2;

                            int num = 1;
                            double dvalue = 0.;
                            int exp = 0;

                            // For "5z", num becomes 5 and vals is nulled, so dvalue stays 0 and
                            // five zeros are stored.
                            if (z != -1)
                            {
                                num = Integer.parseInt(vals.substring(0, z));
                                vals = null;
                            }

                            // For "3r1.0-2", num is 3 and vals becomes "1.0-2"; the minus block
                            // then takes exponent -2 and leaves "1.0", so 0.01 is stored three
                            // times.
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
                                // The search again skips the first character, now of the stripped
                                // value, so a leading minus sign stays with the mantissa.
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

                        // Completion is checked only after a whole line, so the block's last line
                        // must end exactly at value ngrp * nlen; a run past that throws
                        // ArrayIndexOutOfBoundsException.
                        if (record >= nlen * ngrp) done = 1;
                    } // while (done == 0) {
                } // for (int order=0; order<nleg+1; order++) {
            } // for (int n=0; n<nnuc; n++) {
        }
        catch (IOException e)
        {
            outStream.println(" File reading Exception");
            outStream.println(e.toString());
        }
    } // ANISNLibrary

    public static void main(String argv[])
    {
        try
        {
            // Fixed Windows paths: the first is the data library, the second the settings file
            // read by Koffi.
            new ANISNLibrary(System.out, "c:\\HILO2k\\asc.modified", "C:\\HILO2k\\hilo2k.dat");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    } // main

    // ===============================================================================
    //                          PRIVATE SECTION
    // ===============================================================================

    BufferedReader reader;
    /**
     * Shape of the current buffer, kept across blocks so the buffer can be reused.
     */
    int ngrpPrev = 0;
    int nlenPrev = 0;
    double data[];

} // public class ANISNLibrary
// -----------------------------------------------------------------------------------
