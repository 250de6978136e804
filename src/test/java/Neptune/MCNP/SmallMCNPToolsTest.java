/*
 * Runs the Histogram, Process and Layer programs in a forked JVM on small input files written to a
 * temp directory, then checks the cards or messages they print. The shared run helper writes the
 * input under the first program argument, or under "input" when no argument is given, so the file
 * name always matches what the program is told to read.
 */
package Neptune.MCNP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Histogram, Process and Layer, run as a user runs them. */
class SmallMCNPToolsTest{
    /**
     * The forked program gets no stdin, and its stdout and stderr come back merged as one string.
     */
    static String run(File dir, String input, String main, String... args) throws Exception{
	Files.writeString(new File(dir, args.length > 0 ? args[0] : "input").toPath(), input);
	return RunMain.run(dir, null, main, args);
    }
    @Test
    void histogramRebinsIntoSourceCards(@TempDir File dir) throws Exception{
	// Rebinning is by overlap. Old bins [0,1.5] and [1.5,3] each hold 3, so new bin [0,1] gets
	// 3*(1/1.5) = 2, [1,2] gets 1+1 = 2, and [2,4] gets 3*(1/1.5) = 2.
	String out = run(dir, "mode = h\nnewgroups = 0 1 2 4\nsi = 0 1.5 3\nsp = 0 3 3\n", "Neptune.MCNP.Histogram", "h.inp");
	assertTrue(out.contains("SI H 0.00000E+00 0.10000E+01 0.20000E+01 0.40000E+01 \n"), out);
	assertTrue(out.contains("SP 0.00000E+00 0.20000E+01 0.20000E+01 0.20000E+01 \n"), out);
    }
    @Test
    void histogramAveragesLinearDataAndWrapsDoubledCards(@TempDir File dir) throws Exception{
	// The extra "double" argument writes each value twice, and a card wraps after five values onto
	// a line indented by five blanks.
	String out = run(dir, "mode = a\nnewgroups = 0 1 2 4\nsi = 0 1.5 3\nsp = 0 3 3\n", "Neptune.MCNP.Histogram", "a.inp", "double");
	assertTrue(out.contains("DE 0.00000E+00 0.00000E+00 0.10000E+01 0.10000E+01 0.20000E+01 \n     0.20000E+01 0.40000E+01"), out);
	assertTrue(out.contains("DF 0.00000E+00 0.00000E+00 0.10000E+01 0.10000E+01 0.27500E+01 \n     0.27500E+01 0.15000E+01"), out);
	// A non-increasing newgroups list is refused with a message instead of a result.
	assertTrue(run(dir, "mode = h\nnewgroups = 0 2 1\nsi = 0 1\nsp = 0 1\n", "Neptune.MCNP.Histogram", "b.inp").contains("NEWGROUPS must increase"));
    }
    @Test
    void processInterpolatesInsideAndBelowTheGrid(@TempDir File dir) throws Exception{
	// The grid data equals x*y. So (1.5,1.5) interpolates to 2.25, and (0.5,1), below the x grid,
	// gives 0.5, the same x*y carried linearly past the edge.
	String out = run(dir, "points = 1.5 1.5  0.5 1\nx = 1 2 3\ndata = 1  1 2 3\n 2  2 4 6\n 3  3 6 9\nfsd = 1 .1 .1 .1\n2 .2 .2 .2\n3 .3 .3 .3\n",
			 "Neptune.MCNP.Process", "p.inp");
	assertTrue(out.contains("Dose at point is 2.25\n"), out);
	assertTrue(out.contains("Dose at point is 0.5\n"), out);
	assertFalse(out.contains("Exception"), out);
	// Three point values cannot form x,y pairs.
	assertTrue(run(dir, "points = 1 2 3\nx = 1 2\ndata = 1 1 1\nfsd = 1 1 1\n", "Neptune.MCNP.Process", "q.inp").contains("not divisible by 2"));
    }
    @Test
    void layerWritesCellsAndSpheres(@TempDir File dir) throws Exception{
	// Each layer's neutron importance is the reciprocal of the nonzero entry in its block of ten,
	// so 1, 4 and 8 give 1.0, 0.25 and 0.125. Cells are numbered from first, and the fixed cells
	// 998 and 999 and sphere 999 of radius 250 follow.
	String out = run(dir, "first = 2\ndata = lead 10 water 30\nimportances = 0 0 0 1 0 0 0 0 0 0  0 0 0 4 0 0 0 0 0 0  0 0 0 8 0 0 0 0 0 0\n", "Neptune.MCNP.Layer");
	assertEquals("2 13 -11.34 1 -2 imp:n=1.0 imp:p=1\n3 6 -1.0 2 -3 imp:n=0.25 imp:p=1\n998 0 3 -999 imp:n=0.125 imp:p=1\n"
		     + "999 0 999  imp:n=0 imp:p=0\n\n2 so 10\n3 so 30\n999 so 250\n", out);
    }
}
