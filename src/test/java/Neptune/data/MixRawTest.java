/*
 * Builds a small keyword text file of reaction tables, runs MixRaw on it, and reads the resulting
 * ".new" file back with Koffi to check the total, nufiss and scatter tables it writes. The at
 * helper reads those tables as flat energy/value pairs.
 */
package Neptune.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Neptune.io.Koffi;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixRawTest{
    /** Value at e of the pairs table t, by lin-lin interpolation. */
    static double at(double[] t, double e){
	for(int i=2; i<t.length; i+=2)
	    if(e <= t[i]) return t[i-1] + (e-t[i-2])/(t[i]-t[i-2])*(t[i+1]-t[i-1]);
	return Double.NaN;
    }

    @Test
    void writesCollapsedTotalNufissAndScatter(@TempDir File dir) throws Exception{
	StringBuilder mt1 = new StringBuilder("mt1 =");
	// mt1 is 100/E on 50 points, a curve that no straight segments reproduce. The test therefore
	// expects fewer than 100 numbers (50 pairs) and allows a 0.25% relative error at every integer
	// energy.
	for(int i=1; i<=50; i++) mt1.append(" "+i+" "+(100.0/i));
	File in = new File(dir, "raw.kof");
	Files.writeString(in.toPath(), mt1 + "\nmt452 = 1 2.0 50 3.0\nmt18 = 1 1.0 50 1.0\n"
		+ "mt2 = 1 4.0 20 4.0 50 4.0\nmt4 = 10 0.5 50 0.5\nmt16 = 20 0.1 50 0.1\nmt17 = 30 0.05 50 0.05\n");
	MixRaw.main(new String[]{in.getPath()});
	Koffi k = new Koffi(in.getPath() + ".new");
	double[] total = k.readDoubles("total");
	assertEquals(true, total.length < 100);
	for(int e=1; e<=50; e++) assertEquals(100.0/e, at(total, e), 0.0025*100.0/e + 1e-9);
	double[] nufiss = k.readDoubles("nufiss");
	assertEquals(4, nufiss.length);            // a straight line keeps its end points only
	assertEquals(3.0, nufiss[3], 1e-9);
	double[] scatter = k.readDoubles("scatter");
	// mt2 + mt4 + 2 mt16 + 3 mt17 on the merged grid; reactions are zero below threshold
	assertEquals(4.0, at(scatter, 1), 1e-9);
	assertEquals(4.5, at(scatter, 10), 1e-9);
	assertEquals(4.7, at(scatter, 20), 1e-9);
	assertEquals(4.85, at(scatter, 30), 1e-9);
    }
}
