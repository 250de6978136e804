/*
 * Runs ESAS1, Borders and MCSlab as separate programs on inputs built from the samples/solvers
 * files, each test overriding a few keywords, and checks their CSV and text outputs against
 * closed-form values or against each other. ESAS1 tests compare spherical dose profiles with
 * point-kernel shell averages. Borders tests follow the boundary moves of its search. MCSlab tests
 * compare Monte Carlo edge results with exponential attenuation within a few standard errors.
 * Every run starts by copying the two library files into the test's directory.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ESAS1, Borders and MCSlab run as a user runs them, on the 2-group library of samples/solvers. */
class SolversTest{
    /**
     * These names, backslashes and all, are copied from samples/solvers into each test directory
     * under the same names.
     */
    static final String[] LIBRARY = {"c:\\HILO2k\\asc.modified", "C:\\HILO2k\\hilo2k.dat"};

    /** Copies the sample library and the named sample input into dir; the lines given replace the keywords they name or are added. */
    static void setUp(File dir, String sample, String... lines) throws Exception{
	for(String f : LIBRARY)
	    Files.copy(Path.of("samples", "solvers", f), dir.toPath().resolve(f), StandardCopyOption.REPLACE_EXISTING);
	StringBuilder sb = new StringBuilder();
	List<String> add = new ArrayList<String>(List.of(lines));
	for(String l : Files.readAllLines(Path.of("samples", "solvers", sample))){
	    String key = l.split("=")[0].trim();
	    // add.remove removes the first equal string only, so a key that matches twice is removed
	    // once and is not appended.
	    for(String r : lines) if(r.split("=")[0].trim().equals(key)){ l = r; add.remove(r); }
	    sb.append(l).append('\n');
	}
	for(String r : add) sb.append(r).append('\n');
	Files.writeString(new File(dir, sample).toPath(), sb.toString());
    }

    /** Cell-averaged exp(-S r)/(4 pi r^2) over the shell r1..r2. */
    static double shellKernel(double s, double r1, double r2){
	return (Math.exp(-s*r1) - Math.exp(-s*r2))/s/(4*Math.PI/3*(r2*r2*r2 - r1*r1*r1));
    }

    /**
     * Skips the header row and keeps columns 1 to 3, which the tests use as the cell radius, the
     * neutron dose and the gamma dose.
     */
    static double[][] doseCsv(File dir) throws Exception{
	List<String> rows = Files.readAllLines(new File(dir, "Dose.csv").toPath());
	double[][] d = new double[rows.size() - 1][];
	for(int i=1; i<rows.size(); i++){
	    String[] t = rows.get(i).split(",");
	    d[i-1] = new double[]{Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])};
	}
	return d;
    }

    @Test
    void esas1PureAbsorberFollowsThePointKernel(@TempDir File dir) throws Exception{
	// Two regions of 80 cells give 160 cells of 0.125 cm, and multiplier 2.0 doubles the expected
	// kernel.
	setUp(dir, "esas.inp", "nx = 80 80", "materials = absorber", "absorber = 99 0.1", "map = absorber absorber",
	      "used = 1", "multiplier = 2.0");
	RunMain.run(dir, null, "Neptune.util.ESAS1", "esas.inp");
	double[][] d = doseCsv(dir);
	assertEquals(160, d.length);
	for(int i=40; i<160; i+=20){
	    // At i = 40 the cell runs from 5.0 to 5.125 cm, so its radius column must read 5.0625.
	    double r1 = i*0.125, r2 = r1 + 0.125;
	    assertEquals((r1 + r2)/2, d[i][0], 1e-9);
	    assertEquals(2*shellKernel(0.1, r1, r2), d[i][1], 0.04*d[i][1]);   // S8 within 3 % here
	    assertEquals(0., d[i][2]);
	}
	assertTrue(Files.readString(new File(dir, "esas.out").toPath()).contains("Dose profile"));
    }

    @Test
    void esas1P1ScatterMatchesTheTransportCorrectedIsotropicCase(@TempDir File dir) throws Exception{
	// nuclide 98: total 1, P0 0.6, P1 0.9 = 3*0.5*0.6 with (2l+1); nuclide 97: total 0.7, P0 0.3
	double[][][] d = new double[2][][];
	// k = 0 uses nuclide 98 and k = 1 nuclide 97: taking the P1 term 0.9/3 = 0.3 from nuclide 98's
	// total 1 and P0 0.6 gives 0.7 and 0.3, nuclide 97's values.
	for(int k=0; k<2; k++){
	    setUp(dir, "esas.inp", "nx = 80 80", "materials = m", "m = " + (98 - k) + " 0.2", "map = m m", "used = 1");
	    RunMain.run(dir, null, "Neptune.util.ESAS1", "esas.inp");
	    d[k] = doseCsv(dir);
	}
	// Cells 20 to 70, in steps of 10, must agree within 5 %.
	for(int i=20; i<80; i+=10) assertEquals(d[1][i][1], d[0][i][1], 0.05*d[1][i][1], "cell " + i);
    }

    @Test
    void esas1CoupledRunGivesNeutronAndGammaDoses(@TempDir File dir) throws Exception{
	// The sample input, unchanged, gives 20 cells.
	setUp(dir, "esas.inp");
	RunMain.run(dir, null, "Neptune.util.ESAS1", "esas.inp");
	double[][] d = doseCsv(dir);
	assertEquals(20, d.length);
	for(int i=1; i<20; i++){
	    assertTrue(d[i][1] < d[i-1][1]);
	    assertTrue(d[i][2] > 0.);     // gammas only from neutron capture
	}
    }

    @Test
    void esas1VoidRegionCarriesTheInnerShieldsDoseAsOneOverRSquared(@TempDir File dir) throws Exception{
	// void from 5 to 15 cm: the dose is the inner shield's exp(-0.5) times 1/(4 pi r^2)
	setUp(dir, "esas.inp", "x = 0.0 5.0 15.0 20.0", "nx = 40 80 40", "materials = shield", "shield = 99 0.1",
	      "map = shield void shield", "used = 1");
	RunMain.run(dir, null, "Neptune.util.ESAS1", "esas.inp");
	double[][] d = doseCsv(dir);
	assertEquals(160, d.length);
	for(int i=41; i<120; i+=13){
	    // In the void, r² times the dose must stay at its cell-41 value within 2 %.
	    assertEquals(d[41][1]*d[41][0]*d[41][0], d[i][1]*d[i][0]*d[i][0], 0.02*d[41][1]*d[41][0]*d[41][0]);
	    assertEquals(Math.exp(-0.5)/(4*Math.PI*d[i][0]*d[i][0]), d[i][1], 0.06*d[i][1]);
	}
    }

    @Test
    void esas1FirstCellOutsideAnInnerRadiusIsAShell(@TempDir File dir) throws Exception{
	// x from 1 cm: cell 0 is the shell 1 to 1.125 cm, volume 1.78, not the 5.96 of the sphere
	setUp(dir, "esas.inp", "x = 1.0 1.125 11.0", "nx = 1 20");
	// Cell 0's row shows its outer radius 1.125 and width 0.125 rounded to 1.13 and 0.13, followed
	// by the shell volume.
	RunMain.run(dir, null, "Neptune.util.ESAS1", "esas.inp");
	assertTrue(Files.readString(new File(dir, "esas.out").toPath()).contains("    0     0    No       1.13       0.13     15.90         1.78 "));
    }

    static List<String[]> csvRows(File f) throws Exception{
	List<String[]> rows = new ArrayList<String[]>();
	// Splitting on commas with their surrounding blanks leaves any leading blank on the first
	// field, which the callers trim.
	for(String l : Files.readAllLines(f.toPath())) rows.add(l.split("\\s*,\\s*"));
	return rows;
    }

    @Test
    void bordersOnePassWritesItsRowAndStopsAtMaxMetric(@TempDir File dir) throws Exception{
	// One pass gives the header and one row; the metric then exceeds the cap, so the search stops
	// and its .search log says so.
	setUp(dir, "borders.inp", "maxMetric = 1.0e5");
	RunMain.run(dir, null, "Neptune.util.Borders", "borders.inp");
	List<String[]> rows = csvRows(new File(dir, "borders.csv"));
	assertEquals(2, rows.size());
	assertEquals("Metric", rows.get(0)[0]);
	assertEquals(10.0, Double.parseDouble(rows.get(1)[2]), 0.01);     // dose matched to doseTarget
	assertTrue(Double.parseDouble(rows.get(1)[0].trim()) > 1.0e5);
	assertTrue(Files.readString(new File(dir, "borders.search").toPath()).contains("so stopping"));
    }

    @Test
    void bordersMovesKeepTheRegionVolumes(@TempDir File dir) throws Exception{
	// iron gives a cell to the fixed water each pass; the metric may only change by that cell
	setUp(dir, "borders.inp");
	RunMain.run(dir, null, "Neptune.util.Borders", "borders.inp");
	List<String[]> rows = csvRows(new File(dir, "borders.csv"));
	// The header plus three rows, with each row's metric within 5 % of the row before.
	assertEquals(4, rows.size());
	for(int i=2; i<4; i++){
	    double m0 = Double.parseDouble(rows.get(i-1)[0].trim()), m1 = Double.parseDouble(rows.get(i)[0].trim());
	    assertTrue(Math.abs(m1/m0 - 1) < 0.05, m0 + " -> " + m1);
	}
    }

    @Test
    void bordersRegionTakingTheNextCellAdvancesItsLastCell(@TempDir File dir) throws Exception{
	// with iron cheaper, iron takes the first cell of the water outside it each pass; the run
	// never passes maxMetric, so it is stopped after two moves
	setUp(dir, "borders.inp", "cost = 3.0 1.0", "maxMetric = 1e25");
	// Run directly so that output can be read while the child works; it is killed once two moves
	// are seen, since this run does not end by itself.
	Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Neptune.util.Borders", "borders.inp")
	    .directory(dir).redirectErrorStream(true).start();
	List<String> moves = new ArrayList<String>();
	try(BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))){
	    String l;
	    // Stops at two lastCell lines or at the end of output; blanks are collapsed so the
	    // comparison ignores column spacing.
	    while(moves.size() < 2 && (l = in.readLine()) != null)
		if(l.contains("lastCell")) moves.add(l.trim().replaceAll("\\s+", " "));
	} finally {
	    // Killing in finally keeps the child from outliving a failed read.
	    p.destroyForcibly();
	}
	assertEquals(List.of("lastCell 1 changed to 20", "lastCell 1 changed to 21"), moves);
    }

    @Test
    void bordersTakesNoBidThatEmptiesARegion(@TempDir File dir) throws Exception{
	// iron gives one of its 2 cells to the fixed water; then every bid would empty iron
	setUp(dir, "borders.inp", "nr = 10 2 10", "maxMetric = 1e25");
	String log = RunMain.run(dir, null, "Neptune.util.Borders", "borders.inp");
	assertTrue(log.contains("Stopping because no new bids found."));
	List<String[]> rows = csvRows(new File(dir, "borders.csv"));
	assertEquals(3, rows.size());
	// Every value in the last row, volumes included, must stay positive, so no region was emptied.
	for(String v : rows.get(2)) assertTrue(Double.parseDouble(v.trim()) > 0., v);
    }

    @Test
    void bordersCountsFixedRegionsUnstretched(@TempDir File dir) throws Exception{
	// one pass, stretched; the fixed water (21 to 31 cm, cost 1) keeps its volume
	setUp(dir, "borders.inp", "maxMetric = 1.0e5");
	RunMain.run(dir, null, "Neptune.util.Borders", "borders.inp");
	String[] row = csvRows(new File(dir, "borders.csv")).get(1);
	double[] v = new double[row.length];
	for(int i=0; i<row.length; i++) v[i] = Double.parseDouble(row[i].trim());
	// Column 4 must equal the volume of the shell from 1 cm out to the radius in column 3.
	assertEquals(4*Math.PI/3*(v[3]*v[3]*v[3] - 1), v[4], 1e-6*v[4]);
	// Columns 6 and 7 less column 1 must give the fixed water shell from 21 to 31 cm, 4π/3·(29791
	// - 9261) ≈ 85,996 cm³, within 0.1.
	assertEquals(4*Math.PI/3*(31*31*31 - 21*21*21), v[6] + v[7] - v[1], 0.1);
    }

    @Test
    void bordersBidsBesideAVoidRegion(@TempDir File dir) throws Exception{
	// the void region and the water inside it bid (void has no cross section and no cost)
	setUp(dir, "borders.inp", "nr = 2 2 2", "map = water void iron");
	String log = RunMain.run(dir, null, "Neptune.util.Borders", "borders.inp");
	assertTrue(log.contains("Stopping because no new bids found."), log);
	assertEquals(4, csvRows(new File(dir, "borders.csv")).size());
    }

    /** ANSn mean and its +/- at edge x from an MCSlab .out file. */
    static double[] ans(File out, String x) throws Exception{
	// Pattern.quote makes the dot in an edge such as 10.00 literal; only the first match is read,
	// and a missing edge fails the test.
	Matcher m = Pattern.compile("For x ==> +" + Pattern.quote(x) + " ANSn is (\\S+) \\+/- (\\S+)").matcher(Files.readString(out.toPath()));
	assertTrue(m.find());
	return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    }

    @Test
    void mcslabAbsorberInTwoRegionsOfOneMaterial(@TempDir File dir) throws Exception{
	setUp(dir, "slab.inp", "histories = 4000", "x = 0.0 5.0 10.0", "nx = 5 5", "materials = absorber",
	      "absorber = 99 0.1", "map = absorber absorber");
	// The four digits after the input name appear in the output file names as L, M, N and O.
	RunMain.run(dir, null, "Neptune.util.MCSlab", "slab", "0", "0", "0", "0");
	File out = new File(dir, "slabL0M0N0O0.out");
	String text = Files.readString(out.toPath());
	assertTrue(text.contains(" Region 1\n   Material absorber, thickness is about 5.0\n"));
	double[] a = ans(out, "10.00");
	// 10 cm at Σ 0.1 is one mean free path, so the mean must lie within four standard errors of
	// e^-1.
	assertEquals(Math.exp(-1.), a[0], 4*a[1]);
	assertTrue(text.contains("FOMn is"));
	assertTrue(new File(dir, "slabL0M0N0O0MFP.csv").exists());
    }

    @Test
    void mcslabTracksEachRegionInItsMaterialAndBinsByMfpDelta(@TempDir File dir) throws Exception{
	// 5 cm of absorber (0.5 mfp), then 5 cm of void: both estimators give exp(-0.5) at x = 10
	setUp(dir, "slab.inp", "histories = 4000", "x = 0.0 5.0 10.0", "nx = 5 5", "materials = absorber",
	      "absorber = 99 0.1", "map = absorber void", "mfpIncrement = 5.0", "mfpDelta = 0.2", "mfpRange = 2.0");
	// Each L value writes its own slabL…M0N0O0.out.
	for(String l : new String[]{"0", "1"}){
	    RunMain.run(dir, null, "Neptune.util.MCSlab", "slab", l, "0", "0", "0");
	    double[] a = ans(new File(dir, "slabL" + l + "M0N0O0.out"), "10.00");
	    assertEquals(Math.exp(-0.5), a[0], 4*a[1], "l = " + l);
	}
	// the only scores at x = 5 and 10 are uncollided, 0.5 mfp from the source: bin 0.4-0.6, labelled -0.5
	List<String> scored = new ArrayList<String>();
	// Rows 2 to 21 of mcslab.csv, skipping the first two; a row counts as scored if column 1 or
	// column 3 is positive.
	for(String[] r : csvRows(new File(dir, "mcslab.csv")).subList(2, 22))
	    if(Double.parseDouble(r[1]) > 0. || Double.parseDouble(r[3]) > 0.) scored.add(r[0]);
	assertEquals(List.of("-0.5"), scored);
    }

    @Test
    void mcslabTrackLengthEstimatorAgreesWithAnalogCounting(@TempDir File dir) throws Exception{
	setUp(dir, "slab.inp");
	RunMain.run(dir, null, "Neptune.util.MCSlab", "slab", "0", "0", "0", "0");
	RunMain.run(dir, null, "Neptune.util.MCSlab", "slab", "1", "0", "0", "0");
	for(String x : new String[]{"2.00", "10.00"}){
	    double[] a = ans(new File(dir, "slabL0M0N0O0.out"), x), t = ans(new File(dir, "slabL1M0N0O0.out"), x);
	    // The two runs are independent, so their errors combine as √(a² + t²), and four times that
	    // is allowed.
	    assertEquals(a[0], t[0], 4*Math.hypot(a[1], t[1]), x);
	}
    }
}
