/*
 * Holds the records of a composition-change search over regions. A Bid proposes moving one region
 * from one material to another, with a fraction change and a metric change. A ChangeVector is the
 * change chosen for a region and files itself in the enclosing CVs array. SearchItem pairs a
 * material name and thickness with a region.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;

/**
 * ECSAS1 is the composition-change search: a region's materials are swapped by volume
 * fraction. Only its inner classes and the fields they use remain.
 */
public class ECSAS1 {

    /** the chosen change vector of each region */
    ChangeVector[] CVs;
    /**
     * Indexed by the fromMaterial and toMaterial numbers of ChangeVector; print reads the name of
     * both entries.
     */
    Material[] materials;

/**
 * A proposed change of one region from one material to another.
 */
class Bid{
    int region, fromMaterial, toMaterial;
    double metricChange, fracChange;
    /**
     * Takes fracChange before metricChange.
     */
    Bid(int r, int fM, int tM, double fC,double mC){
	region = r;
	toMaterial = tM ;
	fromMaterial = fM ;
	metricChange = mC;
	fracChange = fC;
    }
}

class ChangeVector{
    int region, fromMaterial,toMaterial;
    double change;
    /**
     * CVs must already be allocated with room for region before this runs, or the store at the end
     * throws.
     */
    public ChangeVector(int r, int fM, int tM,double c){
	region = r;
	fromMaterial = fM;
	toMaterial = tM;
	change = c;
	// Registers itself in CVs by region, replacing any vector already stored for that region.
	CVs[region] = this;
    }
    void print(LimitedPrintStream out){
	// Both material numbers must index entries of materials, since the names are looked up here.
	out.ffln("\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",
		 region,materials[fromMaterial].name,
		 materials[toMaterial].name,change);	
    }
}

/**
 * Holds a material name and thickness together with a region index.
 */
class SearchItem{
    String material;
    double thickness;
    int region;
}

} // public class ECSAS1
