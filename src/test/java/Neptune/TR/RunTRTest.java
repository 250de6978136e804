/*
 * Writes small binary TR files, runs RunTR in forked JVMs, and also drives TR, RectangularShield,
 * TRState, DoseMap and ImportanceDeducer directly. One generator writes the TR layout that every
 * file-based test shares. The RunTR tests first deduce importances with a target and then feed the
 * written .imp file back as input. They then check the dose map CSV that the biased run writes,
 * and the row helper pulls one labelled row out of that CSV.
 */
package Neptune.TR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.ImportanceDeducer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunTRTest{
    /**
     * Writes a small TR file in the layout of stubs/make_tr.py: 2+1 groups, 4 directions of weights
     * w, .5-w, .5-w, w, 10 cm, group 0 of mfp0 mean free paths. Reflection keeps the group, at refl per
     * reflected direction. Transmission
     * turns every group into the photon group 2 if toPhotons, else keeps the group and comes, but for
     * photons, only from the oblique incident bin 2.
     */
    static void makeTR(File f, double w, double mfp0, boolean toPhotons, float refl) throws Exception{
	try(DataOutputStream o = new DataOutputStream(new FileOutputStream(f))){
	    // The file opens with a char string preceded by its length.
	    o.writeInt(10); o.writeChars("2024-01-01");
	    // Each list is an int count followed by floats, and this one carries one float more than
	    // its count.
	    o.writeInt(2); for(double v : new double[]{14, 1, 1e-8}) o.writeFloat((float)v);
	    // Only the sixth value of this record changes between calls: mfp0.
	    o.writeInt(1); for(double v : new double[]{10, .01, 1, 1, 1, mfp0, 3, 1.5, 10}) o.writeFloat((float)v);
	    // The cosines are symmetric about zero. With w = .1 they are -.9, -.4, .4, .9, and the
	    // weights written next sum to 1.
	    double[] mu = {w-1, w-.5, .5-w, 1-w};
	    o.writeInt(4); for(double m : mu) o.writeFloat((float)m);
	    for(double v : new double[]{w, .5-w, .5-w, w}) o.writeFloat((float)v);
	    o.writeInt(2); o.writeFloat(0); o.writeFloat(10);
	    o.writeInt(2); o.writeInt(0);
	    // Records exist only for incident directions 2 and 3, the two with positive cosine. Each
	    // record lists outgoing groups from g up to 2, so no group ever moves to a lower index.
	    for(int g=0; g<3; g++)
		for(int d=2; d<4; d++){
		    o.writeInt(g); o.writeInt(d); o.writeInt(g);
		    for(int gp=g; gp<3; gp++) for(double m : mu)
			o.writeFloat(m < 0 ? (gp == g ? refl : 0) : (toPhotons ? gp == 2 : gp == g && (d == 2 || g == 2)) ? .4f : 0);
		}
	}
    }

    @Test
    void trReadsAGeneratedFile(@TempDir File dir) throws Exception{
	File f = new File(dir, "slab.tr");
	makeTR(f, .1, 2, true, .05f);
	TR tr = new TR(f.getPath());
	assertEquals(3, tr.igm);
	assertEquals(0.3, tr.total[1], 1e-6);
	assertEquals(-0.8, tr.angleBoundary[0], 1e-6);
	assertEquals(1.1, tr.angleBoundary[3], 1e-12);
	// group 1 reflects into itself and transmits into group 2: 2 directions of .05 and of .4
	assertEquals(0.1, tr.reflectionProb[1][3], 1e-6);
	assertEquals(0.8, tr.transmissionProb[1][3], 1e-6);
	// With a single target group each, any draw, here 0.0, picks group 1 for reflection and group
	// 2 for transmission.
	assertEquals(1.0, tr.reflGroupPDF[1][3].choose(0.0));
	assertEquals(2.0, tr.transGroupPDF[1][3].choose(0.0));
	assertNull(tr.transDirPDF[1][3][0]);
	assertNull(tr.reflGroupPDF[0][1]);   // directions before the first positive one have no entry
    }

    /**
     * Returns the values after the first comma of the first line whose trimmed text starts with y,
     * or null when no line matches. Here y is the row label as printed, such as "0.000".
     */
    static double[] row(List<String> csv, String y){
	for(String l : csv)
	    if(l.trim().startsWith(y)){
		String[] t = l.split(",");
		double[] v = new double[t.length-1];
		for(int i=1; i<t.length; i++) v[i-1] = Double.parseDouble(t[i].trim());
		return v;
	    }
	return null;
    }

    @Test
    void runTRDeducesImportancesThenSplitsWithThem(@TempDir File dir) throws Exception{
	// wall1 transmits only obliquely incident neutrons (bin 2 is |mu| < .8 there, but |mu| < .2 in
	// wall2's bins); wall2 turns transmitted neutrons into photons, the only group detected.
	makeTR(new File(dir, "wall1.tr"), .1, 20, false, .05f);
	// A w of .4 gives wall2 the cosines -.6, -.1, .1, .6.
	makeTR(new File(dir, "wall2.tr"), .4, 2, true, .05f);
	// The target voxel at 95..100 lies just behind wall2. dosemap1 spans 60..120 in six 10 cm
	// voxels and -30..30 in three y rows.
	String common = "histories = 2000\ndetector = 0 0 1\nsource = 1 0 0\nsourcePosition = 0 0 0\n"
	    + "shields = wall1 wall1.tr 50 60 -100 100 -100 100\n  wall2 wall2.tr 80 90 -100 100 -100 100\n"
	    + "dosemap1 = 60 120 6 -30 30 3 -30 30 1\n";
	Files.writeString(new File(dir, "case.inp").toPath(), common + "target = 95 100 1 -30 30 1 -30 30 1\n");
	// This first run, which has a target, deduces importances and writes case.imp.
	RunMain.run(dir, null, "Neptune.TR.RunTR", "case.inp");
	Koffi imp = new Koffi(new File(dir, "case.imp").getPath());
	double[] importance = imp.readDoubles("importance");
	// There are 12 importances per shield and two shields.
	assertEquals(24, importance.length);
	double total = imp.readDouble("total");
	// importance grows toward the target: entering wall1 < leaving wall1 < leaving wall2,
	// and the source particle is worth less than one that reached wall1 (same units)
	assertTrue(total < importance[0] && importance[0] < importance[7] && importance[7] < importance[19]);
	assertTrue(importance[19]/total < 100);

	// The .imp file uses the same key = value form as the input, so appending it makes the second
	// run use those importances.
	Files.writeString(new File(dir, "case2.inp").toPath(), common + Files.readString(new File(dir, "case.imp").toPath()));
	// Arguments 0 and 1 run task 0 of 1, and the -0 in the CSV name read below comes from that
	// task number.
	String out = RunMain.run(dir, null, "Neptune.TR.RunTR", "case2.inp", "0", "1");
	assertTrue(out.contains("Run time is"), out);
	List<String> csv = Files.readAllLines(new File(dir, "case2-0.csv").toPath());
	// Three y voxels over -30..30 have centres -20, 0 and 20, so the row labelled 0.000 is the
	// middle one.
	double[] mid = row(csv, "0.000");
	// voxel centres 65 75 85 95 105 115: no photons between the walls (wall2 reflects neutrons)
	// nor inside wall2, most right behind it
	assertEquals(0.0, mid[0] + mid[1] + mid[2]);
	assertTrue(mid[3] > mid[4] + mid[5] && mid[5] > 0, csv.toString());
    }

    @Test
    void biasedSamplingSkipsAnOutcomeWithoutProbability(@TempDir File dir) throws Exception{
	// group 1 never reflects, and transmits only from the oblique bin
	makeTR(new File(dir, "wall.tr"), .1, 2, false, 0f);
	// All three biasing probabilities set to 1 still include reflection, which this wall never
	// does; the run must end normally anyway.
	Files.writeString(new File(dir, "case.inp").toPath(), "histories = 300\ndetector = 1 1 1\nsource = 0 1 0\n"
	    + "sourcePosition = 0 0 0\nshields = wall wall.tr 50 60 -100 100 -100 100\ndosemap = 60 120 2 -30 30 1 -30 30 1\n"
	    + "reflectProb = 1\ntransmitProb = 1\nuncollidedProb = 1\n");
	String out = RunMain.run(dir, null, "Neptune.TR.RunTR", "case.inp");
	assertTrue(out.contains("Run time is") && !out.contains("Exception"), out);
    }

    @Test
    void importancesWithZerosKeepParticlesAtAFiniteWeight(@TempDir File dir) throws Exception{
	makeTR(new File(dir, "wall.tr"), .1, 2, false, 0f);   // never reflects
	String common = "histories = 300\ndetector = 1 1 1\nsource = 0 1 0\nsourcePosition = 0 0 0\n"
	    + "shields = wall wall.tr 50 60 -100 100 -100 100\ndosemap = 60 120 1 -100 100 1 -100 100 1\n";
	// source importance 0 (an infinite ratio at the wall); then exit importances 0, so every
	// importance-weighted probability is 0, with no input probabilities and with 2 1 1
	String zero = "importance = 1 1 1 1 1 1 0 0 0 0 0 0\ntotal = 1\n";
	// Three inputs are tried: all importances 1 with total 0; the first six importances 1 and the
	// rest 0; and that same case with input probabilities 2 1 1.
	for(String imp : new String[]{"importance = 1 1 1 1 1 1 1 1 1 1 1 1\ntotal = 0\n", zero,
		zero + "reflectProb = 2\ntransmitProb = 1\nuncollidedProb = 1\n"}){
	    Files.writeString(new File(dir, "case.inp").toPath(), common + imp);
	    RunMain.run(dir, null, "Neptune.TR.RunTR", "case.inp");
	    // The map has a single voxel, so behind[0] covers all of x from 60 to 120.
	    double[] behind = row(Files.readAllLines(new File(dir, "case-0.csv").toPath()), "0.000");
	    // Each case must still score a positive, finite dose behind the wall.
	    assertTrue(behind[0] > 0 && behind[0] < 1e30, imp);
	}
    }

    @Test
    void parallelTargetTasksWriteTheirOwnImportanceFiles(@TempDir File dir) throws Exception{
	makeTR(new File(dir, "wall.tr"), .1, 2, false, .05f);
	Files.writeString(new File(dir, "case.inp").toPath(), "histories = 200\ndetector = 1 1 1\nsource = 0 1 0\n"
	    + "sourcePosition = 0 0 0\nshields = wall wall.tr 50 60 -100 100 -100 100\ntarget = 60 120 1 -30 30 1 -30 30 1\n");
	// Two tasks out of 2 run one after the other on the same input. Each must leave its own
	// case-<task>.imp holding the 12 importances of the one shield.
	for(String task : new String[]{"0", "1"}) RunMain.run(dir, null, "Neptune.TR.RunTR", "case.inp", task, "2");
	for(String task : new String[]{"0", "1"})
	    assertEquals(12, new Koffi(new File(dir, "case-" + task + ".imp").getPath()).readDoubles("importance").length);
    }

    @Test
    void boxEntryExitAndSides(){
	// The box spans x 50..60 and -10..10 in y and z. The first two strings are the shield name and
	// its TR file.
	RectangularShield s = new RectangularShield(0, new String[]{"w", "x.tr", "50", "60", "-10", "10", "-10", "10"});
	double c = Math.sqrt(0.5);
	TRState st = new TRState(1, 0, 0, 0, 0, c, c, 0, -1, 1);
	// From the origin along (c,c,0), the particle reaches x = 50 at y = 50, outside the box, so
	// the distance is -1.
	assertEquals(-1, s.findIntersectionDistance(st, -1e-4));     // passes x = 50 at y = 50: a miss
	TRState along = new TRState(1, 0, 0, 0, 0, 1, 0, 0, -1, 1);
	assertEquals(50, s.findIntersectionDistance(along, -1e-4), 1e-12);
	// Moving 50 cm along x lands on the entry face x = 50, side 0. The exit face x = 60 is side 1,
	// 10 cm further.
	TRState atEntry = new TRState(along, 50);
	assertEquals(0, s.findSide(atEntry));
	assertEquals(10, s.findIntersectionDistance(atEntry, .001), 1e-12);  // exit distance
	assertEquals(1, s.findSide(new TRState(atEntry, 10)));
	// Heading away from the box, or starting at y = 20 outside its y range, gives no intersection.
	assertEquals(-1, s.findIntersectionDistance(new TRState(1, 0, 0, 0, 0, -1, 0, 0, -1, 1), -1e-4));
	assertEquals(-1, s.findIntersectionDistance(new TRState(1, 0, 20, 0, 0, 1, 0, 0, -1, 1), -1e-4));
    }

    @Test
    void trackLengthsAreScoredPerVoxel(@TempDir File dir) throws Exception{
	File k = new File(dir, "m.kof");
	// The map has two 2 cm voxels along x from 0 to 4 and one voxel from 0 to 2 in y and z, so
	// each voxel's volume is 8.
	Files.writeString(k.toPath(), "map = 0 4 2 0 2 1 0 2 1\n");
	DoseMap m = new DoseMap(new Koffi(k.getPath()), "map");
	// from x = -1 along x with an unbounded track: 2 cm in each voxel, weight 3, response 0.5
	double added = m.contribute(new TRState(3, -1, 1, 1, 0, 1, 0, 0, -1, 1), 1e30, 0.5, null);
	assertEquals(6.0, added, 1e-12);
	// a track stopped at x = 2 scores only 2 cm, all in the first voxel
	m.contribute(new TRState(1, -1, 1, 1, 0, 1, 0, 0, -1, 1), 3, 1, null);
	assertEquals(5.0, m.dose[0][0][0], 1e-12);
	assertEquals(3.0, m.dose[1][0][0], 1e-12);
	// After normalizing by 2 histories, average divides by the voxel volume and the voxel count:
	// (5+3)/2/8/2 = 0.25.
	m.normalize(2);
	assertEquals((5+3)/2./8/2, m.average(), 1e-12);   // 2 histories, voxel volume 8, 2 voxels
    }

    @Test
    void importanceIsTheLaterScorePerUnitWeight(@TempDir File dir) throws Exception{
	// Deducers are keyed by number. Both 100 and 101 are registered, but only 100 sees decisions.
	new ImportanceDeducer(100, "a");
	new ImportanceDeducer(101, "b");
	ImportanceDeducer.decisionMade(100, 2, 1);
	ImportanceDeducer.historyScore(5);        // (5-1)/2
	ImportanceDeducer.decisionMade(100, 2, 0);
	ImportanceDeducer.historyScore(0);        // (4+0)/(2+2) = 1
	File f = new File(dir, "x.imp");
	LimitedPrintStream out = new LimitedPrintStream(f.getPath());
	// printImp writes an importance per deducer number plus a total. With 0.5 passed in, both the
	// never-used entry and total come out as 0.5.
	ImportanceDeducer.printImp(out, 0.5);
	out.close();
	Koffi k = new Koffi(f.getPath());
	double[] imp = k.readDoubles("importance");
	assertEquals(1.0, imp[100], 1e-6);
	assertEquals(0.5, imp[101], 1e-6);      // never passed: floor, never zero
	assertEquals(0.5, k.readDouble("total"), 1e-6);
    }
}
