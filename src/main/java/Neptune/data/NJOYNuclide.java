/*
 * Holds one material's multigroup data, which NJOYLibrary fills directly while parsing, so its
 * read and skip methods have empty bodies. Lookups scan the neutron or gamma 1D reaction list in
 * order and return the first reaction whose mt matches, or null when none does.
 */
package Neptune.data;

import java.io.IOException;

/**
* NJOYNuclide is a multigroup nuclide
*/


public class NJOYNuclide extends MGNuclide
{

  
    /**
     * Only the owning library and material number are set here; description, order, reactions and
     * scattering data are assigned by the library afterward.
     */
    public NJOYNuclide(NJOYLibrary library,int nucid){
        
        lib = library;
        this.nucid = nucid;
    }

// the NJOY library sets its data while reading, so these do nothing
    public void readParameters() throws IOException{
        
    }

    public void skip1DCrossSections() throws IOException{
        
    }

    public void read1DCrossSections() throws IOException {
        
    }
    
    public void skip2DCrossSections() throws IOException {
        
    }

    public void read2DCrossSections() throws IOException {

    }

    public MGReaction getNeutronXS(int mt) {

            for (int i = 0; i < neutron1d.size(); i++) {
                MGReaction m = neutron1d.get(i);
                if (m.mt == mt) {return m;}
            }
        return null;
    }

    public MGReaction getGammaXS(int mt) {

            for (int i = 0; i < gamma1d.size(); i++) {
                MGReaction m = gamma1d.get(i);
                if (m.mt == mt) {return m;}
            }
        return null;
    }    

    
}
