/*
 * Writes a one-nuclide library with two neutron and one photon group and P1 scatter in fixed
 * 11-column text, plus the keyword file that describes it. Both are read back through the ANISN
 * and BUGLE mains and HiLoLibrary, which checks groups, energies, totals, the scatter band layout
 * and the FIDO-style number forms. The NJOY test feeds a separate text listing to NJOYLibrary.
 */
package Neptune.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import Neptune.io.LimitedPrintStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextLibrariesTest{
    /**
     * In this file both names are used only through new File(dir, ...), so they resolve inside the
     * test's temporary folder.
     */
    static final String DATA = "c:\\HILO2k\\asc.modified", INI = "C:\\HILO2k\\hilo2k.dat";
    /**
     * Discards everything written to it, so library loading stays silent.
     */
    static final PrintStream QUIET = new PrintStream(new ByteArrayOutputStream());

    /** A data line: tokens 11 wide, padded to 80 columns. */
    static String line(String... tokens){
	StringBuilder sb = new StringBuilder();
	// Every token is right-aligned in 11 columns. Six tokens fill 66 columns, and the line is then
	// padded to 80.
	for(String t : tokens) sb.append(String.format("%11s", t));
	return String.format("%-80s", sb) + "\n";
    }
    /** Writes the 1-nuclide, 2+1 group, P1 library: each row is col1, 7 zeros, total, then the band. */
    static void hilo(File dir, String[][] rows) throws Exception{
	StringBuilder sb = new StringBuilder();
	// Two Legendre blocks (l=0 and l=1). Each has the same header line and one row per group. The
	// ANISN main is expected to echo the header's nlen = 12 once per block.
	for(int l = 0; l < 2; l++){
	    sb.append("    3   12    0    6\n");
	    for(int g = 0; g < 3; g++) sb.append(line(rows[l * 3 + g]));
	}
	Files.writeString(new File(dir, DATA).toPath(), sb);
	// nleg 1 gives P0 and P1. Three neutron boundaries make two neutron groups, and two photon
	// boundaries make one photon group.
	Files.writeString(new File(dir, INI).toPath(), "nnuc = 1\nigm = 2\nipm = 1\nnleg = 1\n"
	    + "nEnergy = 1.7e7 1.0e5 1.0e-5\npEnergy = 1.0e7 1.0e4\nisotopes = 1001\n");
    }
    /**
     * Rows 0 to 2 are the P0 rows of groups 1 to 3, and rows 3 to 5 are their P1 rows. "7z" stands
     * for the seven zero columns.
     */
    static final String[][] SAMPLE = {
	{"1.0-2", "7z", "1.0+0", "5.0-1", "0.", "0."},
	{"2.0-2", "7z", "2.0+0", "5.0-1", "2.0-1", "0."},
	{"3.0-2", "7z", "3.0+0", "5.0-1", "2.0-1", "1.0-1"},
	{"1.0-2", "7z", "1.0+0", "2.5-1", "0.", "0."},
	{"2.0-2", "7z", "2.0+0", "2.5-1", "1.0-1", "0."},
	{"3.0-2", "7z", "3.0+0", "2.5-1", "1.0-1", "5.0-2"}};

    static BUGLELibrary load(File dir) throws Exception{
	return new HiLoLibrary(new LimitedPrintStream(QUIET), new File(dir, DATA).getPath(), new File(dir, INI).getPath());
    }

    @Test
    void anisnMainEchoesEveryBlockHeader(@TempDir File dir) throws Exception{
	hilo(dir, SAMPLE);
	String out = RunMain.run(dir, null, "Neptune.data.ANISNLibrary");
	assertTrue(out.contains("Opened ANISN Library"), out);
	assertEquals(2, out.split(" nlen = 12").length - 1, out);
	assertTrue(out.contains("...Legendre order 1"), out);
    }

    @Test
    void bugleMainReadsTheLibrary(@TempDir File dir) throws Exception{
	hilo(dir, SAMPLE);
	String out = RunMain.run(dir, null, "Neptune.data.BUGLELibrary");
	assertTrue(out.contains("Reading isotope 1001") && out.contains("...Legendre order 1"), out);
	assertTrue(!out.contains("Exception"), out);
    }

    @Test
    void hiloGivesGroupsEnergiesTotalsAndCoupledScatter(@TempDir File dir) throws Exception{
	hilo(dir, SAMPLE);
	MGLibrary lib = load(dir);
	assertEquals(3, lib.getNumberOfGroups());
	assertEquals(2, lib.getNumberOfNeutronGroups());
	assertArrayEquals(new double[]{1.0e7, 1.0e4}, lib.getPhotonEnergies());
	assertEquals(-1, lib.findNuclide(8016));
	MGNuclide nuc = (MGNuclide)lib.getNuclide(lib.findNuclide(1001));
	// The third token of each row is the total. Groups 1 and 2 give 1 and 2 as neutron data, and
	// group 3 gives 3 as photon reaction 501.
	assertArrayEquals(new double[]{1, 2}, nuc.getNeutronXS(1).xs, 1e-12);
	assertArrayEquals(new double[]{3}, nuc.getGammaXS(501).xs, 1e-12);
	assertEquals(1, nuc.getLegendreOrder());
	// column 10 is g->g, column 10+k comes from group g-k: [from][to][l]
	assertEquals(0.5, nuc.scatter[2][2][0], 1e-12);
	assertEquals(0.2, nuc.scatter[0][1][0], 1e-12);
	assertEquals(0.05, nuc.scatter[0][2][1], 1e-12);
	// No column feeds a sink group from a higher group, so upscatter such as [1][0] stays zero.
	assertEquals(0.0, nuc.scatter[1][0][0]);
    }

    @Test
    void fidoNumberForms(@TempDir File dir) throws Exception{
	// clone copies only the outer array, so assigning rows[0] leaves SAMPLE unchanged for other
	// tests.
	String[][] rows = SAMPLE.clone();
	// 3r repeat, z zeros, + and - exponents without E, a negative mantissa, a plain integer
	rows[0] = new String[]{"3r1.5-2", "5z", "2.0+3", "-2.5-1", "12", "1.5"};
	hilo(dir, rows);
	MGNuclide nuc = (MGNuclide)load(dir).getNuclide(0);
	assertEquals(2000, nuc.getNeutronXS(1).xs[0], 1e-9);
	assertEquals(-0.25, nuc.scatter[0][0][0], 1e-12);
	// An exponent written with E is expected to fail to parse.
	rows[0] = new String[]{"1.0-2", "7z", "1.0E+00", "5.0-1", "0.", "0."};
	hilo(dir, rows);
	assertThrows(NumberFormatException.class, () -> load(dir));
    }

    @Test
    void trimmedLinesAndNegativeRepeats(@TempDir File dir) throws Exception{
	String[][] rows = SAMPLE.clone();
	// "3r-0.5" supplies three band values from one token, so the row is shorter than six fields.
	rows[0] = new String[]{"1.0-2", "7z", "1.0+0", "3r-0.5"};
	hilo(dir, rows);
	File f = new File(dir, DATA);
	// Strips trailing blanks, so no line reaches 80 columns any more.
	Files.writeString(f.toPath(), Files.readString(f.toPath()).replaceAll(" +\n", "\n"));
	assertEquals(-0.5, ((MGNuclide)load(dir).getNuclide(0)).scatter[0][0][0], 1e-12);
	String out = RunMain.run(dir, null, "Neptune.data.ANISNLibrary");
	assertEquals(2, out.split(" nlen = 12").length - 1, out);
	assertTrue(!out.contains("Exception"), out);
    }

    @Test
    void njoyReadsPhotonGroupsTotalsAndSummedMatrices(@TempDir File dir) throws Exception{
	// The gamma group lines give boundaries 1e4, 1e5 and 1e6, and the mf23 lines give the totals.
	// The mf26 rows hold source group, sink group, P0 and P1. Summing 0.1 from MT 502 and 0.1 from
	// MT 504 gives [0][0][0]=0.2, and the P1 value 0.03 times 3 gives 0.09. The row whose sink
	// group is x is skipped.
	String body = String.join("\n", " gaminr...", "", " gamma group structure......read in",
	    "     1  1.000000E+04  -  1.000000E+05", "     2  1.000000E+05  -  1.000000E+06", "",
	    " legendre order                         1", " processing mat 1000", " -----", "   hydrogen",
	    " for mf23 and mt501", " d1", " d2", " d3", "   1  1.000000E+00", "   2  2.000000E-01", "",
	    " for mf26 and mt502", " s", " d1", " d2",
	    "   1      1  1.000000E-01 3.000000E-02 ", "   1      2  2.000000E-01 1.000000E-02 ",
	    "   2      x  9.000000E-01 9.000000E-01 ", "   2      2  4.000000E-01 0.000000E+00 ", "",
	    " for mf26 and mt504", " s", " d1", " d2", "   1      1  1.000000E-01 0.000000E+00 ", "", "");
	File f = new File(dir, "MCNP5_MGXSNP_2.dat");
	Files.writeString(f.toPath(), body);
	NJOYLibrary lib = new NJOYLibrary(new LimitedPrintStream(QUIET), f.getPath());
	assertEquals(2, lib.getNumberOfPhotonGroups());
	assertArrayEquals(new double[]{1e4, 1e5, 1e6}, lib.getPhotonEnergies());
	MGNuclide nuc = (MGNuclide)lib.getNuclide(lib.findNuclide(1000));
	assertEquals("hydrogen", nuc.description);
	assertArrayEquals(new double[]{1, 0.2}, nuc.getGammaXS(501).xs, 1e-7);
	// sections are summed and moments multiplied by 2l+1; the row with a bad sink group is skipped
	assertEquals(0.2, nuc.scatter[0][0][0], 1e-7);
	assertEquals(0.09, nuc.scatter[0][0][1], 1e-7);
	assertEquals(0.4, nuc.scatter[1][1][0], 1e-7);
	assertEquals(0.0, nuc.scatter[1][0][0]);
    }
}
