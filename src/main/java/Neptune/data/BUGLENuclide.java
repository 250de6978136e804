/*
 * Holds one isotope's data as filled in directly by BUGLELibrary: neutron and gamma reaction lists
 * and the scatter matrix. The inherited read and skip hooks do nothing because the nuclide reads
 * no file itself. Lookups scan the matching list and return the first reaction with the requested
 * mt, or null.
 */
package Neptune.data;

import java.io.IOException;

public class BUGLENuclide extends MGNuclide
{

    public BUGLENuclide(BUGLELibrary l)
    {
        lib = l;
    }

    @Override
    public void readParameters() throws IOException
    {
    }

    @Override
    public void skip1DCrossSections() throws IOException
    {
    }

    @Override
    public void read1DCrossSections() throws IOException
    {
    }

    @Override
    public void skip2DCrossSections() throws IOException
    {
    }

    @Override
    public void read2DCrossSections() throws IOException
    {
    }

    @Override
    public MGReaction getNeutronXS(int mt)
    {
        for (int i = 0; i < neutron1d.size(); i++)
        {
            MGReaction mgr = neutron1d.get(i);
            if (mgr.mt == mt) return mgr;
        }

        return null;
    } // getNeutronXS

    @Override
    public MGReaction getGammaXS(int mt)
    {
        for (int i = 0; i < gamma1d.size(); i++)
        {
            MGReaction mgr = gamma1d.get(i);
            if (mgr.mt == mt) return mgr;
        }

        return null;
    } // getGammaXS
} // public class BUGLENuclide extends MGNuclide

// -----------------------------------------------------------------------------------
