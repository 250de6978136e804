package Neptune.data;

/**
* Nuclide is an internal container for data describing a Nuclide
*/

abstract public class Nuclide 
{

    MGLibrary lib;

    public int nucid;
    
    String description;
    String name;
    int ipnorder;      // maximum legendre order in the set
    int num1dn;   // number of neutron 1d xsecs
    int num1dg;   // number of gamma 1d xsecs

    double aMass;
    double za;
    double fispwr;
    double cappwr;
    int ifastn;
    int ithrmn;
    int igamma;
    int igmprd;
    int numrec;

    MT mtlist = new MT();
    
    boolean print = false;

    
    /**
     * Highest Legendre order. The NJOY reader stores this plus one moments per group pair.
     */
    public int getLegendreOrder() {
        return ipnorder;
    }

        
}
