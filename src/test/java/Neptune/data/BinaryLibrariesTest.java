package Neptune.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import Neptune.io.Koffi;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryLibrariesTest{

    @Test
    void masterLibraryDumpsGroupsAndNuclides(@TempDir File dir) throws Exception{
	try(Records r = new Records(new File(dir, "h1.master"))){
	    r.header(1, 2, 1, "sample master");
	    r.s("descriptor", 200).end();
	    r.f(1.7e7, 1e5, 1e-5).f(0, 5.1, 22.2).end();
	    r.f(1e7, 1e4).f(0, 6.9).end();
	    r.parameters("H-1", 1001, 3, 1, 1, 0);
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
	assertEquals(0, nuc.count("chi"));
	double[] s = nuc.readDoubles("scatter");
	assertEquals(6 * 9, s.length);
	// [from][to] blocks per order: 1->2 is 0.4, 2->1 stays 0
	assertArrayEquals(new double[]{1, 0.4, 0, 0, 2, 0, 0, 0, 0, 0.1}, java.util.Arrays.copyOf(s, 10), 1e-6);
	assertEquals(0, s[11]);
    }

    @Test
    void sswPrintsTheFirstCrossing(@TempDir File dir) throws Exception{
	try(Records r = new Records(new File(dir, "wssa"))){
	    for(int n : new int[]{143, 32, 80, 20, 64, 88}) r.s("", n).end();
	    r.d(0.5, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 7.5, 8.5, 9.5, 10.5).end();
	    r.d(new double[11]).end();
	}
	String[] out = RunMain.run(dir, null, "Neptune.data.SSW", "wssa").trim().split("\\s+");
	assertEquals("Opened", out[0]);
	assertEquals(13, out.length);
	assertEquals(0.5, Double.parseDouble(out[2]));
	assertEquals(10.5, Double.parseDouble(out[12]));
    }
}
