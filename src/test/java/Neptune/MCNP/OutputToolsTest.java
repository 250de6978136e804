/*
 * Writes hand-made MCNP output excerpts into a temporary directory, using the fixed-column
 * builders table60, table126 and tally. Runs Balance, RDF5 and PointXSReaction on them through
 * RunMain and checks the numbers printed or written. The AdjointFlux test runs a one-file program
 * that stores a mesh, checks the wwinp file it writes, and then runs AdjointFlux's own main on the
 * stored file.
 */
package Neptune.MCNP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Balance, RDF5, PointXSReaction and AdjointFlux with Mesh, on hand-made MCNP output excerpts. */
class OutputToolsTest{
    static void write(File dir, String name, String text) throws Exception{
	File f = new File(dir, name);
	// Parent directories are made so that names with a path, such as "deep/run2o", can be written.
	f.getParentFile().mkdirs();
	Files.writeString(f.toPath(), text);
    }
    /** MCNP table 60; the importance column starts at column 88. */
    static String table60(double... imp){
	StringBuilder sb = new StringBuilder("1cells                                 print table 60\n\n"
	    + "                               atom        gram                                            neutron    proton\n"
	    + "              cell      mat   density     density     volume       mass            pieces importance importance\n\n");
	for(int i=0;i<imp.length;i++){
	    // Nine fixed-width fields per cell; the row is then padded to 88 characters so the
	    // importance field starts at column 88.
	    String row = String.format("%9d%9d%7d%12.5E%12.5E%12.5E%12.5E", i+1, i+1, 1, .1, 1., 1., 1.);
	    sb.append(String.format("%-88s%12.4E%n", row, imp[i]));
	}
	return sb.append("\n total                                          3.00000E+00\n").toString();
    }
    /** MCNP table 126; the population is in columns 31-44. */
    static String table126(int... pop){
	StringBuilder sb = new StringBuilder("1neutron  activity in each cell                     print table 126\n\n"
	    + "                       tracks     population   collisions\n"
	    + "              cell    entering                               * weight\n"
	    + "                                                          (per history)\n\n");
	for(int i=0;i<pop.length;i++)
	    sb.append(String.format("%9d%9d%13d%14d%13d   1.0000E+00%n", i+1, i+1, 2*pop[i], pop[i], 0));
	return sb.append("\n           total         3000          3000\n").toString();
    }

    @Test
    void balanceRescalesImportancesToTheVoidPopulation(@TempDir File dir) throws Exception{
	// The void output lists table 60 before table 126 and the non-void output the reverse, so the
	// tables must be found whatever their order.
	write(dir, "voido", table60(1, 1, 1, 1, 0) + "\n" + table126(1000, 500, 250, 0, 0) + "\nend\n");
	write(dir, "nonvoido", table126(1000, 1000, 1000, 1000, 0) + "\n" + table60(1, 1, 1, 1, 0) + "\nend\n");
	String out = RunMain.run(dir, null, "Neptune.MCNP.Balance", "voido", "nonvoido");
	// a zero population counts as 1, and the smallest importance becomes 1
	assertTrue(out.contains("\nimp:n  1000.00   500.00   250.00     1.00 0\n"), out);
    }

    static String det(double x, double y, double z){
	return String.format("%-28s%12.5E%12.5E%12.5E%n", " detector located at x,y,z =", x, y, z);
    }
    /** One tally: each detector with its total, then its uncollided part. */
    static String tally(String particle, double[]... dets){
	// The header carries nps = 100000 in a fixed column, and that value is echoed on every result
	// line.
	StringBuilder sb = new StringBuilder(String.format("%-34s%s%12d%60s%n", "1tally        5", "nps =", 100000, "x"));
	sb.append("           tally for  " + particle + "\n\n");
	for(double[] d : dets){
	    sb.append(det(d[0], d[1], d[2])).append(String.format("      total      %11.5E %6.4f%n%n", d[3], d[4]));
	    // The second block for each detector is the uncollided part, a tenth of the total with the
	    // same relative error.
	    sb.append(det(d[0], d[1], d[2])).append(String.format("      total      %11.5E %6.4f%n%n", d[3]/10, d[4]));
	}
	return sb.toString();
    }

    @Test
    void rdf5AddsPhotonsToTheNeutronsAtTheSamePosition(@TempDir File dir) throws Exception{
	// Photons are listed in another order than the neutrons, so they must be matched by position,
	// and the photon at x = 300 has no neutron partner.
	write(dir, "runo", tally("neutrons", new double[]{100, 0, 0, 2, .1}, new double[]{200, 0, 0, 1, .2})
	      + tally("photons", new double[]{200, 0, 0, 3, .05}, new double[]{100, 0, 0, 4, .05}, new double[]{300, 0, 0, 1.5e-5, .3}));
	write(dir, "deep/run2o", tally("neutrons", new double[]{1, 2, 3, 5, .1}));
	write(dir, "run.inp", "not an output\n");
	String screen = RunMain.run(dir, null, "Neptune.MCNP.RDF5", "run");
	String out = Files.readString(new File(dir, "out").toPath());
	// A lone photon keeps its own value: 1.5e-5 ± 30% gives 4.5e-6.
	assertTrue(out.contains("PHOTON  x y z   300.0000     0.0000     0.0000 1.5000E-05 +/-  4.5000E-06 ( 30.0%)           100000\n"), out);
	// At x = 100: 2 + 4 = 6 with errors 0.2 + 0.2 = 0.4 (6.7%). At x = 200: 1 + 3 = 4 with errors
	// 0.2 + 0.15 = 0.35 (8.8%). The absolute errors are added, not combined in quadrature.
	assertTrue(out.contains(" TOTAL  x y z   100.0000     0.0000     0.0000 6.0000E+00 +/-  4.0000E-01 (  6.7%)           100000\n"
				+ " TOTAL  x y z   200.0000     0.0000     0.0000 4.0000E+00 +/-  3.5000E-01 (  8.8%)           100000\n"
				+ " TOTAL  x y z   300.0000     0.0000     0.0000 1.5000E-05"), out);
	// An output in a subdirectory is found and listed under its own file name.
	assertTrue(out.contains("<run2o>\nNEUTRON x y z     1.0000     2.0000     3.0000 5.0000E+00"), out);
	// run.inp shares the prefix but must not be read as an output.
	assertFalse(out.contains("run.inp"), out);
	assertTrue(screen.contains(" TOTAL  x y z   200.0000     0.0000     0.0000 4.0000E+00"), screen);
    }

    @Test
    void pointXSReactionMixesEachMaterialOnItsOwn(@TempDir File dir) throws Exception{
	// The h1, o16 and fe56 tables are written under this path in the run directory.
	String table = "\\Neptune\\data\\PointData\\";
	write(dir, table + "h1.dat", " 1.000000E-05  1.000000E+01\n 1.000000E-02  1.000000E+01\n 1.000000E+00  2.000000E+01\n");
	write(dir, table + "o16.dat", " 1.000000E-05  4.000000E+00\n 5.000000E-01  4.000000E+00\n 1.000000E+00  6.000000E+00\n");
	write(dir, table + "fe56.dat", " 1.000000E-05  1.000000E+00\n 1.000000E+00  1.000000E+00\n");
	write(dir, "pxs.inp", "water = h1 2 o16 1\niron = fe56 1\n");
	RunMain.run(dir, null, "Neptune.MCNP.PointXSReaction");
	// Each mix gets the union of its own nuclides' energy grids. At 0.5, h1 interpolates linearly
	// to 10 + 10·0.49/0.99 = 14.949, so 2·14.949 + 4 = 33.899; at 1, 2·20 + 6 = 46.
	assertEquals(List.of("0.1000000E-04 0.2400000E+02 ", "0.1000000E-01 0.2400000E+02 ",
			     "0.5000000E+00 0.3389899E+02 ", "0.1000000E+01 0.4600000E+02 "),
		     Files.readAllLines(new File(dir, "water.dat").toPath()));
	// Iron keeps only fe56's two points; water's extra grid points do not leak into it.
	assertEquals(List.of("0.1000000E-04 0.1000000E+01 ", "0.1000000E+01 0.1000000E+01 "),
		     Files.readAllLines(new File(dir, "iron.dat").toPath()));
    }

    @Test
    void adjointFluxStoresReadsAndWritesTheWeightWindowMesh(@TempDir File dir) throws Exception{
	// the producer API has no main of its own: a one-file program calls it as a user's code does
	write(dir, "Store.java", "public class Store{ public static void main(String[] a) throws Exception{\n"
	      + " new Neptune.MCNP.AdjointFlux(new double[]{250,10,1e-3}, new double[]{10,.01}, new double[]{0,50,100,200},\n"
	      + "  new double[][][]{{{8,4,1},{4,2,.5},{2,1,.25}}}, new double[]{1,0,1}).store(\"adj.bin\");}}\n");
	RunMain.run(dir, null, "Store.java");
	List<String> ww = Files.readAllLines(new File(dir, "wwinp").toPath());
	assertTrue(ww.get(0).startsWith("         1         1         2        10                    "), ww.get(0));
	// The following lines are the wwinp mesh header, coarse-mesh lines and energy bounds, checked
	// field by field.
	assertEquals("         2         1", ww.get(1));
	assertEquals("  5.00000E+01  5.00000E+01  5.00000E+00 -2.00000E+02 -2.00000E+02 -2.00000E+02", ww.get(2));
	assertEquals("  1.00000E+00  1.00000E+00  1.00000E+00  1.00000E+00", ww.get(3));
	assertEquals(" -2.00000E+02  1.00000E+00  2.00000E+02  5.00000E+01", ww.get(4));
	assertEquals(" -2.00000E+02  1.00000E+00  2.00000E+02  5.00000E+00", ww.get(6));
	assertEquals("  1.00000E+01  2.50000E+02", ww.get(7));
	// 12500 windows per energy bin, x fastest: the corner cell lies in the outer shell (flux .5
	// in the low bin), the source cell (25,25,2) in the inner one, scaled so it gets 0.5 at 249 MeV
	List<String> low = ww.subList(8, 8 + 12500/6 + 1);
	assertEquals(2.0*4, Double.parseDouble(low.get(0).substring(0, 13)));
	// The window index runs x fastest with 50 per x and 50 per y, so 12500 = 50·50·5 and the
	// source cell is 25 + 1250 + 5000 = 6275.
	int source = 25 + 50*25 + 2500*2;
	// Skips the 2084 lines of the low bin, then 6275/6 = 1045 lines; the value is the 13-character
	// field at 6275 % 6 = 5.
	String line = ww.get(8 + 12500/6 + 1 + source/6);
	assertEquals(0.5, Double.parseDouble(line.substring(13*(source%6), 13*(source%6+1))));

	// AdjointFlux's main reads the stored adj.bin back and prints its values.
	String out = RunMain.run(dir, null, "Neptune.MCNP.AdjointFlux", "adj.bin");
	assertTrue(out.contains(" x is 75.0\n\n Printing 3 values:\n 0+ 2.5 1.0 1.0\n 1+ 1.25 0.5 0.0\n 2+ 0.625 0.25 1.0\n"), out);
    }
}
