/*
 * Builds three AMPX working libraries that differ only in U-235's group-2 data. It runs
 * ResonanceFit on their folder through RunMain and checks the fit table, the group file and the
 * per-nuclide cross-section files that it writes. main lets a forked run load the produced group
 * file with ResonanceFitLibrary and print the group count, energies and lethargies. The last test
 * reads one working library directly with AMPXLibrary.
 */
package Neptune.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResonanceFitTest{

    /** Run in a forked JVM: ResonanceFitLibrary reads \Neptune\data\<dir>\Group.xs in the working directory. */
    public static void main(String[] args) throws Exception{
	ResonanceFitLibrary l = new ResonanceFitLibrary(System.out, args[0]);
	System.out.println(l.getNumberOfGroups() + " " + Arrays.toString(l.getNeutronEnergies()) + " " + Arrays.toString(l.getNeutronLethargies()));
    }

    /**
     * A 3-group working library: H-1 (1001001, no fission, MT 2 plus MT 4 at two temperatures,
     * gamma scatter), then U-235 (1092235, MT 1 2 18 452, P1 scatter) whose group-2 total is utot2.
     */
    static void wrk(File f, double utot2, int ipm) throws Exception{
	try(Records r = new Records(f)){
	    r.header(2, 3, ipm, "CSAS working library");
	    // Four neutron boundaries make three groups. The second array starts at 0 and is what the
	    // forked main prints as lethargies.
	    r.f(2e7, 1e5, 1, 1e-5).f(0, 5.3, 16.8, 28.3).end();
	    // Written only when ipm is positive. workingLibraryRecords expects this record as
	    // photonLethargyBoundaries {0, 6.9} and a group count of 4.
	    if(ipm > 0) r.f(1e7, 1e4).f(0, 6.9).end();
	    r.s("92235", 200).end().s("1001", 200).end();
	    r.parameters("H-1", 1001001, 2, 2, ipm > 0 ? 1 : 0, 1);
	    // Each 1-D record starts with its MT and then gives one value per group. num1dn in the
	    // parameter record matches the MT count: 2 here, 4 for U-235.
	    r.f(1, 4, 20, 30).f(102, 0, 0.1, 0.3).end();
	    if(ipm > 0) r.f(501, 0.5).end();
	    r.i(2, 4).i(0, 0).i(0, 0).i(0, 2).end();
	    // One, two and three values follow the three words, and a 0 word ends the block.
	    r.i(1001001).f(2).i(1002002).f(15, 1.9).i(1003003).f(29.7, 4, 0.1).i(0).end();
	    r.f(0.0253, 0.1).end();
	    // The first temperature's MT 4 block gives 1. The next record, with 99, is a second
	    // temperature that the reader is expected to ignore, so H-1 in-group scatter is 2+1=3.
	    r.i(0).i(1001001).f(1).i(0).end();
	    r.i(1001001).f(99).i(0).end();
	    r.i(1).end().f(1).end();
	    r.parameters("U-235", 1092235, 4, 1, 0, 0);
	    // Only the group-2 values depend on utot2 (total, scatter and fission). This is why the
	    // fit reports the changing group as 2 and the xs file repeats only that group's totals.
	    r.f(1, 7, utot2, 60).f(2, 4, utot2 / 3, 10).f(18, 1.2, utot2 / 2, 40).f(452, 2.6, 2.45, 2.43).end();
	    r.i(2, 0, 1, 0).end();
	    r.i(1001001).f(3.9).i(1002002).f(3.3, 0.1).i(1003003).f(10, 0.2, 0.01).i(0).end();
	    r.i(1001001).f(0.1).i(1002002).f(0.05, 0.02).i(1003003).f(0.1, 0, 0).i(0).end();
	}
    }
    /**
     * Files are created in a, b, c order with group-2 totals 20, 15 and 12, the order the xs file
     * is expected to list them.
     */
    static File folder(File dir, int ipm) throws Exception{
	File d = new File(dir, "u235");
	d.mkdir();
	wrk(new File(d, "a_inf.wrk"), 20, ipm);
	wrk(new File(d, "b_100.wrk"), 15, ipm);
	wrk(new File(d, "c_10.wrk"), 12, ipm);
	return d;
    }

    @Test
    void resonanceFitWritesFitGroupsAndCrossSections(@TempDir File dir) throws Exception{
	folder(dir, 0);
	String out = RunMain.run(dir, null, "Neptune.data.ResonanceFit", "u235", "92235");
	assertTrue(out.contains("Groups change from   2 to   2"), out);
	String[] fit = Files.readString(new File(dir, "fit.csv").toPath()).split("\n");
	assertEquals(4, fit.length);
	// 15.0 and 7.5 are the second file's group-2 total and its fission value utot2/2.
	assertEquals("0.50,  15.00000,   7.50000,   3.50000,", fit[2].trim());
	// DataInputStream reads big-endian, so the produced files use the opposite byte order to the
	// little-endian working libraries.
	try(DataInputStream grp = new DataInputStream(new FileInputStream(new File(dir, "3.grp")))){
	    assertEquals(3, grp.readInt());
	    assertEquals(2e7f, grp.readFloat());
	}
	try(DataInputStream xs = new DataInputStream(new FileInputStream(new File(dir, "92235.xs")))){
	    assertEquals(200f, xs.readFloat());
	    assertArrayEquals(new int[]{3, 1, 1}, new int[]{xs.readInt(), xs.readInt(), xs.readInt()});
	    // group 1 from the first file: total, fission, scatter band 0..2 with P0 and P1
	    assertEquals(7f, xs.readFloat());
	    assertEquals(1.2f, xs.readFloat());
	    assertArrayEquals(new int[]{0, 2, 2}, new int[]{xs.readInt(), xs.readInt(), xs.readInt()});
	    assertArrayEquals(new float[]{3.9f, 0.1f, 0.01f, 0.1f, 0.02f, 0f}, new float[]{xs.readFloat(), xs.readFloat(), xs.readFloat(), xs.readFloat(), xs.readFloat(), xs.readFloat()});
	    // the changing group: file count, then totals of every file
	    assertEquals(3, xs.readInt());
	    assertArrayEquals(new float[]{20, 15, 12}, new float[]{xs.readFloat(), xs.readFloat(), xs.readFloat()});
	}
    }

    @Test
    void groupFileOfResonanceFitLoadsAndUnchangedNuclideIsWrittenOnce(@TempDir File dir) throws Exception{
	// with a photon group, the group file holds the neutron groups only
	folder(dir, 1);
	RunMain.run(dir, null, "Neptune.data.ResonanceFit", "u235", "1001");
	// header 16 bytes, then per group total, fission, first, last, orders (20 bytes) and the band
	assertEquals(16 + 3 * 20 + 4 * (3 + 2 + 1), new File(dir, "1001.xs").length());
	// Puts the group file under the name ResonanceFitLibrary opens relative to the working
	// directory.
	Files.copy(new File(dir, "3.grp").toPath(), new File(dir, "\\Neptune\\data\\u235\\Group.xs").toPath());
	String out = RunMain.run(dir, null, "Neptune.data.ResonanceFitTest", "u235");
	// The floats are printed as doubles, so a value such as 1e-5 appears with its float rounding.
	assertTrue(out.contains("3 [2.0E7, 100000.0, 1.0, 9.999999747378752E-6] [0.0, 5.300000190734863, 16.799999237060547, 28.299999237060547]"), out);
    }

    @Test
    void workingLibraryRecords(@TempDir File dir) throws Exception{
	File f = new File(dir, "g.wrk");
	wrk(f, 20, 1);
	AMPXLibrary lib = new AMPXLibrary(new PrintStream(new ByteArrayOutputStream()), f.getPath());
	// 3 neutron groups plus the one photon group written because ipm is 1.
	assertEquals(4, lib.getNumberOfGroups());
	assertEquals(2, lib.getNumberOfNuclides());
	assertArrayEquals(new double[]{0, 6.9}, lib.photonLethargyBoundaries, 1e-6);
	int u = lib.findNuclide(1, 92235), h = lib.findNuclide(1, 1001);
	assertEquals(-1, lib.findNuclide(2, 92235));
	assertArrayEquals(new double[]{7, 20, 60}, lib.getTotal(u), 1e-6);
	assertArrayEquals(new double[]{1.2, 10, 40}, lib.getFission(u), 1e-6);
	assertNull(lib.getFission(h));
	// [from][to][l]: values run from source ienh down to ienl into the sink group
	double[][][] su = lib.getScat(u);
	// U-235's scatter blocks carry P0 and P1, so each cell has two moments. H-1 has one moment per
	// cell.
	assertEquals(2, su[0][0].length);
	// The U-235 band word 1003003 carries 10, 0.2 and 0.01 for sink group 3. Its second value
	// lands at source group 2, i.e. [1][2].
	assertEquals(0.2, su[1][2][0], 1e-6);
	assertEquals(0.02, su[0][1][1], 1e-6);
	// MTs are summed, only the first temperature counts, a word with ienl 0 carries no values
	double[][][] sh = lib.getScat(h);
	assertEquals(1, sh[0][0].length);
	assertEquals(3, sh[0][0][0], 1e-6);
	// 0.5 is the single MT 501 value written only in the ipm>0 record.
	assertEquals(0.5, ((MGNuclide)lib.getNuclide(h)).getGammaXS(501).xs[0], 1e-6);
    }
}
