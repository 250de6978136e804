/*
 * Holds the group counts, boundaries, title and nuclide list that a subclass constructor fills,
 * and answers lookups from them. Nothing here reads a file. The getters return the stored fields,
 * except that missing energy boundaries are replaced by a single zero.
 */
package Neptune.data;

import java.util.Vector;

/**
 * MGLibrary is the base of every multigroup library reader. The subclasses fill the group counts,
 * the group boundaries and the nuclide list; this class only looks them up.
 */
public abstract class MGLibrary
{

    int nnuc;      // number of nuclides
    int igm;       // number of neutron groups
    int ipm;       // number of photon groups
    int iftg;      // first thermal group
    int msn;

    String title;

    double neutronEnergyBoundaries[];
    double photonEnergyBoundaries[];
    double neutronLethargyBoundaries[];
    double photonLethargyBoundaries[];

    Vector<Nuclide> nuclides = new Vector<Nuclide>();

    public MGLibrary()
    {
    }

    /**
     * Index of the first nuclide with this id, or -1 when the library does not hold it.
     */
    public int findNuclide(int id)
    {
        // The scan runs in list order, so with duplicate ids the earlier nuclide wins.
        for (int i = 0; i < nuclides.size(); i++)
            if (nuclides.get(i).nucid == id) return i;
        return -1;
    } // findNuclide

    public Nuclide getNuclide(int index)
    {
        // An index outside 0 to size-1, such as the -1 from findNuclide, makes Vector.get throw.
        return nuclides.get(index);
    }

    public int getNumberOfNuclides()
    {
        return nuclides.size();
    }

    /**
     * Neutron and photon groups together.
     */
    public int getNumberOfGroups()
    {
        // For example, 27 neutron groups and 18 photon groups give 45.
        return igm + ipm;
    }

    public int getNumberOfNeutronGroups()
    {
        return igm;
    }

    public int getNumberOfPhotonGroups()
    {
        return ipm;
    }

    /**
     * Neutron group boundaries, igm+1 values; a single zero when the library has none.
     */
    public double[] getNeutronEnergies()
    {
        // The one-element array makes length-1 equal 0 neutron groups.
        if (neutronEnergyBoundaries == null || neutronEnergyBoundaries.length == 0) return new double[1];
        return neutronEnergyBoundaries;
    }

    /**
     * Photon group boundaries, ipm+1 values; a single zero when the library has no photon groups,
     * since callers take length-1 as the group count.
     */
    public double[] getPhotonEnergies()
    {
        if (photonEnergyBoundaries == null || photonEnergyBoundaries.length == 0) return new double[1];
        return photonEnergyBoundaries;
    }

    public double[] getNeutronLethargies()
    {
        // There is no substitute here, so the result is null when the subclass set none.
        return neutronLethargyBoundaries;
    }

} // public abstract class MGLibrary
