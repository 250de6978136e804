/*
 * Ties a nuclide to its ResonanceFitLibrary; the three read methods consume nothing from the file,
 * and both reaction lookups return null for every group.
 */
package Neptune.data;

import java.io.IOException;

public class ResonanceFitNuclide extends Nuclide {
    public ResonanceFitNuclide(ResonanceFitLibrary lib) {
        this.lib=lib;
    }

    public void readParameters() throws IOException {

    }

    public void read1DCrossSections() throws IOException {
        
    }

    public void read2DCrossSections() throws IOException {
       
    }

    public MGReaction getNeutronXS(int grp) {
        return null;
    }

    public MGReaction getGammaXS(int grp) {
        return null;
    }
}
