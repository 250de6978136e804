/*
 * Writes small binary master-library files with Records, runs MasterLibrary and SSW on them in
 * forked JVMs, and reads back the Koffi files they leave in the working directory. The master
 * helper builds a two-nuclide library, H-1 then O-16, so a wrong record count in H-1 shows up as
 * wrong totals for O-16. The class's own main is the entry point for the forked run that calls
 * readMasterLibrary after the constructor.
 */
package Neptune.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import Neptune.io.Koffi;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryLibrariesTest{

    /** Run in a forked JVM (MasterLibrary writes to the working directory): the constructor, then readMasterLibrary. */
    public static void main(String[] args) throws Exception{
	// The constructor's listing goes to a discarded buffer, so only the reload's output and the
	// summary line reach stdout.
	MasterLibrary l = new MasterLibrary(new PrintStream(new ByteArrayOutputStream()), args[0]);
	l.readMasterLibrary(System.out, args[0]);
	// The test expects "loaded 2 1": two nuclides, with O-16 second at index 1.
	System.out.println("loaded " + l.getNumberOfNuclides() + " " + l.findNuclide(8016));
    }

    /** H-1 (one P0 matrix, gamma matrices of one MT in P0 and P1 when gamScat), then O-16 with one Bondarenko set. */
    static void master(File f, boolean gamScat) throws Exception{
	try(Records r = new Records(f)){
	    r.header(2, 2, 1, "two nuclides");
	    r.s("H-1", 200).end().s("O-16", 200).end();
	    r.f(1.7e7, 1e5, 1e-5).f(0, 5.1, 22.2).end();
	    r.f(1e7, 1e4).f(0, 6.9).end();
	    r.parameters("H-1", 1001, 1, 1, 1, gamScat ? 1 : 0);
	    // The leading value is followed by the H-1 totals 20 and 21, which 1001.dat must hold.
	    r.f(1, 20, 21).end();
	    r.i(2, 0, 0, 0).end().i(1001001).f(1).i(0).end();
	    // The extra gamma records are written only with gamScat. Reading must skip them exactly,
	    // or O-16's records are read out of place.
	    if(gamScat) r.i(502, 0, 1, 0).end().i(0).end().i(0).end();
	    r.f(501, 3).end();
	    // nBond 1: records 3, 4 (mt nf nl), then 6 and 7
	    r.s("O-16", 72).i(8016, 0, 0, 1, 0, 0, 0, 0, 0, 0).f(0, 0).i(0, 0, 0, 0, 0, 0, 1).i(new int[13]).end();
	    r.end().i(2, 1, 1).end().end().end();
	    // O-16's totals, 4 and 3.9, follow the leading value.
	    r.f(1, 4, 3.9).end();
	}
    }

    @Test
    void gammaMatricesOfEveryOrderAreSkipped(@TempDir File dir) throws Exception{
	// With gamma matrices present, O-16's totals must still read as 4 and 3.9.
	master(new File(dir, "two.master"), true);
	String out = RunMain.run(dir, null, "Neptune.data.MasterLibrary", "two.master");
	assertTrue(out.contains("Reading records for nuclide 8016") && !out.contains("Exception"), out);
	assertArrayEquals(new double[]{4, 3.9}, new Koffi(new File(dir, "8016.dat").getPath()).readDoubles("total"), 1e-6);
    }

    @Test
    void readMasterLibraryLoadsEveryNuclide(@TempDir File dir) throws Exception{
	master(new File(dir, "two.master"), false);
	// This runs this class's main, which reads the file twice: once in the constructor and again
	// in readMasterLibrary.
	String out = RunMain.run(dir, null, "Neptune.data.BinaryLibrariesTest", "two.master");
	assertTrue(out.contains("loaded 2 1") && !out.contains("Exception"), out);
	// each nuclide's file holds its own total and scatter once
	assertEquals(2, new Koffi(new File(dir, "8016.dat").getPath()).nKeyword());
	assertArrayEquals(new double[]{20, 21}, new Koffi(new File(dir, "1001.dat").getPath()).readDoubles("total"), 1e-6);
    }

    @Test
    void masterLibraryDumpsGroupsAndNuclides(@TempDir File dir) throws Exception{
	try(Records r = new Records(new File(dir, "h1.master"))){
	    r.header(1, 2, 1, "sample master");
	    r.s("descriptor", 200).end();
	    r.f(1.7e7, 1e5, 1e-5).f(0, 5.1, 22.2).end();
	    r.f(1e7, 1e4).f(0, 6.9).end();
	    r.parameters("H-1", 1001, 3, 1, 1, 0);
	    // After its leading value, the last record holds the fission values 0.5 and 0.25 read back
	    // below.
	    r.f(1, 20, 21).f(2, 19, 20).f(18, 0.5, 0.25).end();
	    r.i(2, 0, 1, 0).end();
	    // magic word ienl*1000000+ienh*1000+sink, values from ienh down to ienl, trailing 0
	    r.i(1001001).f(1).i(1002002).f(2, 0.4).i(0).end();
	    // ienl 0: nothing follows that word
	    r.i(0).i(1001001).f(0.1).i(0).end();
	    r.f(501, 3).end();
	}
	String out = RunMain.run(dir, null, "Neptune.data.MasterLibrary", "h1.master");
	assertTrue(out.contains("Reading records for nuclide 1001"), out);
	Koffi groups = new Koffi(new File(dir, "groups.dat").getPath());
	assertArrayEquals(new double[]{1.7e7, 1e5, 1e-5}, groups.readDoubles("neutronGroups"), 1);
	assertArrayEquals(new double[]{1e7, 1e4}, groups.readDoubles("photonGroups"), 1e-3);
	Koffi nuc = new Koffi(new File(dir, "1001.dat").getPath());
	assertArrayEquals(new double[]{20, 21}, nuc.readDoubles("total"), 1e-9);
	assertArrayEquals(new double[]{0.5, 0.25}, nuc.readDoubles("fission"), 1e-9);
	// No chi keyword is written.
	assertEquals(0, nuc.count("chi"));
	double[] s = nuc.readDoubles("scatter");
	assertEquals(6 * 9, s.length);
	// [from][to] blocks per order: 1->2 is 0.4, 2->1 stays 0
	assertArrayEquals(new double[]{1, 0.4, 0, 0, 2, 0, 0, 0, 0, 0.1}, java.util.Arrays.copyOf(s, 10), 1e-6);
	// s[11] is the second order's 1->3 entry.
	assertEquals(0, s[11]);
    }

    @Test
    void sswPrintsTheFirstCrossing(@TempDir File dir) throws Exception{
	try(Records r = new Records(new File(dir, "wssa"))){
	    // Six character records of the listed lengths come before two records of 11 doubles each.
	    for(int n : new int[]{143, 32, 80, 20, 64, 88}) r.s("", n).end();
	    r.d(0.5, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 7.5, 8.5, 9.5, 10.5).end();
	    r.d(new double[11]).end();
	}
	// The output is "Opened", one more word, then the 11 values of the first double record.
	String[] out = RunMain.run(dir, null, "Neptune.data.SSW", "wssa").trim().split("\\s+");
	assertEquals("Opened", out[0]);
	assertEquals(13, out.length);
	assertEquals(0.5, Double.parseDouble(out[2]));
	assertEquals(10.5, Double.parseDouble(out[12]));
    }
}
