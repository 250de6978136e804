/*
 * Runs the TL and TLSLAB programs in a temporary folder through RunMain.run and reads their output
 * file. The file name joins "tl", the third argument and the first argument to two decimals (0.5
 * and 3 give tl3p50.out). value finds the " For bin  i ==>" or " For cell  i ==>" line and parses
 * one field from it. The tests compare line counts, means, and the estimates that different
 * options give.
 */
package Neptune.montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TLTest{
    /** The mean (k = 0) or its error (k = 2) on the line " For <what>  <i> ==> mean +/- error ..." of file. */
    static double value(List<String> lines, String what, int i, int k){
	// After "==>" the fields, split on spaces, are mean, "+/-" and error, so k = 0 is the mean and
	// k = 2 the error. The prefix needs exactly two spaces before i.
	for(String s : lines) if(s.startsWith(" For " + what + "  " + i + " ==>")) return Double.parseDouble(s.split("==>")[1].trim().split(" +")[k]);
	throw new AssertionError(what + " " + i + " missing");
    }
    static double mean(List<String> lines, String what, int i){ return value(lines, what, i, 0); }

    @Test
    void nFlightOptionScoresSurfaceBins(@TempDir File dir) throws Exception{
	assertEquals(" Creating tl3p50.out\n", RunMain.run(dir, null, "Neptune.montecarlo.TL", "0.5", "1", "3", "2"));
	List<String> lines = Files.readAllLines(new File(dir, "tl3p50.out").toPath());
	// 101 surface bins (x = 0, 0.1, ..., 10) and their path-weighted copies, then 100 cells.
	assertEquals(4 + 202 + 100, lines.size());
	// The fourth argument is echoed as the parameter.
	assertEquals("   Parameter is 2.0", lines.get(1));
	assertTrue(mean(lines, "bin", 201) >= 0.0 && mean(lines, "bin", 0) > 1.0, lines.get(4));
    }
    @Test
    void slabCopyRunsItsOwnParameter(@TempDir File dir) throws Exception{
	// With param 1 every surface crossed scores 1, so x=0 gets the start plus at most one leak.
	RunMain.run(dir, null, "Neptune.montecarlo.TLSLAB", "0.5", "1", "3", "1");
	double m = mean(Files.readAllLines(new File(dir, "tl3p50.out").toPath()), "bin", 0);
	assertTrue(m > 1.0 && m < 1.2, "" + m);
    }
    @Test
    void collisionEstimateNamesFileByRoundedRatio(@TempDir File dir) throws Exception{
	RunMain.run(dir, null, "Neptune.montecarlo.TL", "0.29", "1", "0");
	List<String> lines = Files.readAllLines(new File(dir, "tl0p29.out").toPath());
	// Option 0 prints only bins 0 and 1 before the 100 cells.
	assertEquals(4 + 2 + 100, lines.size());
	// Reflection is a few percent and transmission through 10 mean free paths is tiny.
	assertTrue(mean(lines, "bin", 0) > 0.03 && mean(lines, "bin", 0) < 0.08, lines.get(4));
	assertTrue(mean(lines, "bin", 1) < 1e-3, lines.get(5));
	assertTrue(mean(lines, "cell", 0) > mean(lines, "cell", 50), lines.get(6));
	// The expected-value (1) and track-length (2) options estimate the same reflection.
	for(int option = 1; option < 3; option++){
	    RunMain.run(dir, null, "Neptune.montecarlo.TL", "0.29", "1", "" + option);
	    List<String> o = Files.readAllLines(new File(dir, "tl" + option + "p29.out").toPath());
	    // The two means must agree within three times the sum of their reported errors.
	    assertEquals(mean(lines, "bin", 0), mean(o, "bin", 0), 3*(value(lines, "bin", 0, 2) + value(o, "bin", 0, 2)), o.get(4));
	}
    }
}
