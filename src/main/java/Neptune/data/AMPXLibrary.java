/*
 * Reads an AMPX working library sequentially through one UnformattedFile, so every read must
 * follow the record order of the file. The constructor reads the header and group boundaries and
 * skips the directory. For each nuclide it creates an AMPXNuclide, which reads its parameter, 1-D
 * and 2-D records from the shared stream and is then added to the inherited list. The accessors
 * then find nuclides by SCALE id and return their total and fission cross sections and their
 * summed neutron scattering matrix.
 */
package Neptune.data;

import Neptune.io.UnformattedFile;

import java.io.IOException;
import java.io.PrintStream;

/**
 * AMPXLibrary reads an AMPX working library (Fortran unformatted). Record order: the header, the
 * neutron and photon group records, one 200-byte directory record per nuclide, then per nuclide
 * its parameter record, its 1-D neutron and gamma records and its 2-D (scattering) records.
 * Nuclide ids follow the SCALE convention mixture*1000000+ZA.
 */
public class AMPXLibrary extends MGLibrary
{

    /**
     * The library and every AMPXNuclide share this stream, whose position is the only record
     * bookkeeping, so reads cannot be reordered or left out.
     */
    UnformattedFile uf;

    public AMPXLibrary(PrintStream out, String path) throws Exception
    {
        uf = new UnformattedFile(path);
        out.println("\n\n Opened AMPX working library " + path);

        // 440-byte header: six counts, four padding words and the 400-character title
        uf.readRecord(440);
        int tapeNumber = uf.readInteger();
        nnuc = uf.readInteger();
        igm = uf.readInteger();
        iftg = uf.readInteger();
        msn = uf.readInteger();
        ipm = uf.readInteger();
        // The padding words are read and discarded.
        uf.readIntegers(4);
        title = uf.readString(400).trim();
        out.println(" Tape " + tapeNumber + ", " + nnuc + " nuclides, " + igm + " neutron groups, " + ipm
                + " photon groups, first thermal group " + iftg);
        out.println(" Title: " + title);

        // each group record holds the energy boundaries followed by the lethargy boundaries
        if (igm > 0)
        {
            // Each boundary takes 8 bytes, two 4-byte reals for its energy and its lethargy. For
            // example, 27 groups have 28 boundaries and give a 224-byte record.
            uf.readRecord(8 * (igm + 1));
            neutronEnergyBoundaries = uf.readReals(igm + 1);
            neutronLethargyBoundaries = uf.readReals(igm + 1);
        }
        if (ipm > 0)
        {
            uf.readRecord(8 * (ipm + 1));
            photonEnergyBoundaries = uf.readReals(ipm + 1);
            photonLethargyBoundaries = uf.readReals(ipm + 1);
        }

        // The directory is skipped unread; each nuclide's id comes from its own parameter record
        // instead.
        for (int n = 0; n < nnuc; n++)
            uf.skipRecord(200);  // nuclide directory

        // The three reads must run in this order, because each one consumes the next records of
        // the shared stream.
        for (int n = 0; n < nnuc; n++)
        {
            AMPXNuclide nuc = new AMPXNuclide();
            nuc.readParameters();
            nuc.read1DCrossSections();
            nuc.read2DCrossSections();
            nuclides.addElement(nuc);
            out.println(" Read nuclide " + nuc.nucid + "  " + nuc.description.trim());
        }
    } // AMPXLibrary

    /**
     * Index of the nuclide ZA of a mixture, or -1.
     */
    public int findNuclide(int mixture, int za)
    {
        // Mixture 3 and ZA 92235 give id 3092235.
        return findNuclide(mixture * 1000000 + za);
    }

    /**
     * Total cross section (MT 1), one value per neutron group.
     */
    public double[] getTotal(int index)
    {
        // The reaction's own array is returned, so a caller's changes to it reach the nuclide.
        return ((AMPXNuclide) getNuclide(index)).getNeutronXS(1).xs;
    }

    /**
     * Fission cross section (MT 18), or null when the nuclide has none.
     */
    public double[] getFission(int index)
    {
        MGReaction r = ((AMPXNuclide) getNuclide(index)).getNeutronXS(18);
        return r == null ? null : r.xs;
    }

    /**
     * Neutron scattering matrix [from][to][l], igm x igm x (highest order + 1), summed over the
     * scattering MTs at the first temperature.
     */
    public double[][][] getScat(int index)
    {
        // This is null after skip2DCrossSections, and all zero with a single Legendre order when
        // the nuclide has no neutron scattering.
        return ((AMPXNuclide) getNuclide(index)).scatter;
    }

    // ===============================================================================

    /**
     * One nuclide of the working library, read from the library's stream in file order.
     */
    class AMPXNuclide extends MGNuclide
    {
        int nNeutScat, nGamScat;

        AMPXNuclide()
        {
            // Each nuclide is tied to the library that read it.
            lib = AMPXLibrary.this;
        }

        /**
         * 50 words: 72-character description, then nucid, nResolved, n21, num1dn, nNeutScat, n24,
         * num1dg, nGamScat and 24 further words that are not used here.
         */
        @Override
        public void readParameters() throws IOException
        {
            // The 72 description characters are 18 words, and together with the 32 integers read
            // next they fill the 200-byte record.
            uf.readRecord(200);
            description = uf.readString(72);
            int w[] = uf.readIntegers(32);
            nucid = w[0];
            num1dn = w[3];
            nNeutScat = w[4];
            num1dg = w[6];
            nGamScat = w[7];
        }

        @Override
        public void skip1DCrossSections() throws IOException
        {
            // These conditions match read1DCrossSections, so skipping passes exactly the records
            // that reading would consume.
            if (igm > 0 && num1dn > 0) uf.skipRecord(0);
            if (ipm > 0 && num1dg > 0) uf.skipRecord(0);
        }

        /**
         * One record per particle: per reaction its MT as a real followed by one value per group.
         */
        @Override
        public void read1DCrossSections() throws IOException
        {
            if (igm > 0 && num1dn > 0)
            {
                // One record holds all num1dn reactions, and each MasterReaction is built from the
                // stream in turn.
                uf.readRecord(0);
                for (int i = 0; i < num1dn; i++)
                    neutron1d.addElement(new MasterReaction(MGReaction.NEUTRON, igm, uf));
            }
            if (ipm > 0 && num1dg > 0)
            {
                uf.readRecord(0);
                for (int i = 0; i < num1dg; i++)
                    gamma1d.addElement(new MasterReaction(MGReaction.GAMMA, ipm, uf));
            }
        }

        @Override
        public void skip2DCrossSections() throws IOException
        {
            // The records are read in full to move past them, because how many there are depends
            // on the nls and nts values inside them. The matrix is then dropped.
            read2DCrossSections();
            scatter = null;
        }

        /**
         * A record of ints mts, ls, nls, nts, then per MT a temperature record when nts > 0 and,
         * per temperature, one matrix record per Legendre order 0..nls. A matrix record holds
         * words ienl*1000000+ienh*1000+sink, each followed by the values from source groups ienh
         * down to ienl (none when ienl is 0). Only the first temperature is kept. Gamma matrices
         * (two records) are passed over.
         */
        @Override
        public void read2DCrossSections() throws IOException
        {
            // This zero matrix with one order is what remains when the nuclide has no neutron
            // scattering.
            scatter = new double[igm][igm][1];
            if (nNeutScat > 0)
            {
                uf.readRecord(0);
                int mts[] = uf.readIntegers(nNeutScat);
                int ls[] = uf.readIntegers(nNeutScat);
                int nls[] = uf.readIntegers(nNeutScat);
                int nts[] = uf.readIntegers(nNeutScat);
                // nl is the highest order over all MTs, so one array holds them all, and each MT
                // adds only up to its own nls.
                int nl = 0;
                for (int i = 0; i < nNeutScat; i++)
                    nl = Math.max(nl, nls[i]);
                ipnorder = nl;
                scatter = new double[igm][igm][nl + 1];

                for (int i = 0; i < nNeutScat; i++)
                {
                    if (nts[i] > 0) uf.skipRecord(0);  // temperatures
                    // There is at least one pass even when nts is 0, for the single set of
                    // matrices.
                    for (int t = 0; t < Math.max(nts[i], 1); t++)
                        for (int l = 0; l <= nls[i]; l++)
                        {
                            // The value returned, divided by 4, is taken as the number of 4-byte
                            // words in the record.
                            int words = uf.readRecord(0) / 4;
                            // The records of later temperatures are read past and their contents
                            // ignored.
                            if (t > 0) continue;
                            // w counts the words consumed: one for each magic word and one for
                            // each value.
                            for (int w = 1; w < words; )
                            {
                                int magic = uf.readInteger();
                                w++;
                                // magic = 1003002 gives sink 2, ienh 3 and ienl 1.
                                int sink = magic % 1000;
                                int ienh = magic / 1000 % 1000;
                                int ienl = magic / 1000000;
                                // In that example, source groups 3, 2 and 1 add into
                                // scatter[2][1][l], scatter[1][1][l] and scatter[0][1][l]. The +=
                                // sums the contributions of all MTs.
                                for (int src = ienh; ienl > 0 && src >= ienl; src--, w++)
                                    scatter[src - 1][sink - 1][l] += uf.readReal();
                            }
                        }
                }
            }
            if (nGamScat > 0)
            {
                // The two gamma matrix records are passed over without reading their contents.
                uf.skipRecord(0);
                uf.skipRecord(0);
            }
        }

        @Override
        public MGReaction getNeutronXS(int mt)
        {
            return find(neutron1d, mt);
        }

        @Override
        public MGReaction getGammaXS(int mt)
        {
            return find(gamma1d, mt);
        }
    } // class AMPXNuclide

} // public class AMPXLibrary extends MGLibrary
