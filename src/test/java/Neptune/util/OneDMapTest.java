/*
 * Runs OneDMap on a small KENO-style geometry of nested holes and checks doses along a line of
 * grid points against point-kernel values worked out by hand.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import Neptune.RunMain;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OneDMapTest{
    /** Mixture 1 (Σ=0.5) in 1 (Σ=1 for mixture 2) in a void unit 3, placed at x=5 in a void global unit. */
    static final String NESTED = "read geometry\nunit 1\ncuboid 1 1 0.5 -0.5 2 -2 2 -2\ncuboid 2 1 1 -1 3 -3 3 -3\n"
	+ "unit 3\ncuboid 0 1 2 -2 4 -4 4 -4\nhole 1 0 0 0\n"
	+ "global unit 4\ncuboid 0 1 10 -10 10 -10 10 -10\nhole 3 5 0 0\nend geometry\n";

    /**
     * Writes the geometry file and a .kof input with yield 2, the given source position, grid and
     * attenuation coefficients, and an absolute kenoInput path.
     */
    static File input(File dir, String pos, String grid, String geom, String coefs) throws Exception{
	Files.writeString(new File(dir, "geom.inp").toPath(), geom);
	File kof = new File(dir, "in.kof");
	Files.writeString(kof.toPath(), "mu = 1\nyield = 2\npos = " + pos + "\ndirection = 1 0 0\ngrid = " + grid
		+ "\nkenoInput = " + new File(dir, "geom.inp").getAbsolutePath() + "\nattenuationCoefs = " + coefs + "\n");
	return kof;
    }

    /**
     * Expected dose: yield 2 times exp(-attenuation), divided by 4πr².
     */
    static double kernel(double att, double r){
	return 2*Math.exp(-att)/(4*Math.PI*r*r);
    }

    @Test
    void mapThroughNestedHolesMatchesHandValues(@TempDir File dir) throws Exception{
	// the grid reaches past the global unit, so rays end in a hole and later ones leave the geometry
	RunMain.run(dir, null, "Neptune.util.OneDMap", input(dir, "0 0 0", "-12 12 24 -1 1 1 -1 1 1", NESTED, "2.0 1.0").getName());
	String[] rows = Files.readString(new File(dir, "OneDMap.csv").toPath()).split("\n");
	assertEquals(" For z =    0.000 ", rows[0]);
	String[] x = rows[1].split(","), d = rows[2].split(",");
	// Column k holds the cell centred at k - 12.5, so column 24 is x = 11.5, column 17 is 4.5 and
	// column 3 is -9.5.
	assertEquals(11.5, Double.parseDouble(x[24]));
	// To reach 11.5 the ray crosses mixture 2 from 4 to 4.5 and from 5.5 to 6, and mixture 1 from
	// 4.5 to 5.5: 1 cm at Σ 1 plus 1 cm at Σ 0.5.
	assertEquals(kernel(0.5*1 + 1*1, 11.5), Double.parseDouble(d[24]), 1e-4*kernel(1.5, 11.5));
	// To reach 4.5 the ray crosses only the outer 0.5 cm of mixture 2, from 4 to 4.5.
	assertEquals(kernel(1*0.5, 4.5), Double.parseDouble(d[17]), 1e-4*kernel(0.5, 4.5));
	// At -9.5 the ray meets only void.
	assertEquals(kernel(0, 9.5), Double.parseDouble(d[3]), 1e-4*kernel(0, 9.5));
    }

    @Test
    void rayGrazingAHoleEdgeEnds(@TempDir File dir) throws Exception{
	// from (1,2,3) to (5.5,-11.5,-11) the ray passes the corner x=3, y=-4 of unit 3's hole
	File kof = input(dir, "1 2 3", "5 6 1 -12 -11 1 -11.5 -10.5 1", NESTED, "2.0 1.0");
	OneDMap map = new OneDMap(new String[]{kof.getPath()});
	// The timeout turns a ray that never ends into a failure instead of a hang.
	assertTimeoutPreemptively(Duration.ofSeconds(10), () -> map.calculateDose());
	// The single cell is unattenuated at distance √(4.5² + 13.5² + 14²).
	assertEquals(kernel(0, Math.sqrt(4.5*4.5 + 13.5*13.5 + 14*14)), map.dose[0][0][0], 1e-12);
    }
}
