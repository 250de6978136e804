package Neptune.util;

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
