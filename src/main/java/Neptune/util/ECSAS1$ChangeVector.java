package Neptune.util;

import Neptune.io.LimitedPrintStream;

class ChangeVector{
    int region, fromMaterial,toMaterial;
    double change;
    public ChangeVector(int r, int fM, int tM,double mu){
	region = r;
	fromMaterial = fM;
	toMaterial = tM;
	change = mu;
	// Registers itself in CVs by region, replacing any vector already stored for that region.
	CVs[region] = this;
    }
    void print(LimitedPrintStream out){
	out.ffln("\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",
		 region,materials[fromMaterial].name,
		 materials[toMaterial].name,change);	
    }
}
