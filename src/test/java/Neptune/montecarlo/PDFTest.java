/*
 * Checks how PDF subclasses turn a uniform number in [0,1) into a sample. fraction draws N values
 * through choose and counts those in [lo,hi), so each test compares observed frequencies, or exact
 * inverse-CDF values, with numbers worked out by hand. All draws come from one seeded Random, so
 * results repeat from run to run. AngularPDF is checked through the DiscretePDF it builds.
 * ConnectedPointFunction is checked through its interpolation, its point reduction and a Koffi
 * write and read-back.
 */
package Neptune.montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import java.io.File;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sampling rules of the distributions, as Source, MCSlab and TR draw from them. */
class PDFTest{
    static final int N = 200000;
    /**
     * JUnit makes a new instance for each test method, so every test starts from seed 7 and its
     * draws do not depend on test order.
     */
    Random rand = new Random(7);

    /** Fraction of N draws of pdf that fall in [lo,hi). */
    double fraction(PDF pdf, double lo, double hi){
	int n = 0;
	for(int i=0; i<N; i++){
	    double v = pdf.choose(rand.nextDouble());
	    if(v >= lo && v < hi) n++;
	}
	return (double)n/N;
    }

    @Test
    void discreteAndIntegerFollowTheirProbabilitiesAndSkipZeros(){
	DiscretePDF d = new DiscretePDF(new double[]{0.5, 1.0, 2.0}, new double[]{3, 0, 7});
	// Weights 3, 0, 7 normalise to 0.3, 0, 0.7, and the window [0.4, 0.6) holds only 0.5. The
	// tolerance of 0.005 is about five standard errors of a fraction near 0.3 over N draws.
	assertEquals(0.3, fraction(d, 0.4, 0.6), 0.005);
	assertEquals(0.0, fraction(d, 0.9, 1.1));
	IntegerPDF p = new IntegerPDF(new double[]{0, 1, 0, 3, 0}, 0);
	int[] count = new int[5];
	// choose returns the index as a double, so it is cast to an int to count it.
	for(int i=0; i<N; i++) count[(int)p.choose(rand.nextDouble())]++;
	assertEquals(0, count[0] + count[2] + count[4]);
	// Weights 1 and 3 at indices 1 and 3 give probabilities 1/4 and 3/4.
	assertEquals(0.25, (double)count[1]/N, 0.005);
	// the edges of the random range never land on an empty entry
	assertEquals(1.0, p.choose(0.0));
	assertEquals(3.0, p.choose(Math.nextDown(1.0)));
	// r = 0.25 sits exactly on the cumulative sum 1/4 reached after index 1, and the expected item
	// is the next non-zero index, 3.
	assertEquals(3, p.chooseItem(0.25, 0.9));
	// an all-zero array (TR builds them) does not throw
	assertEquals(0.0, new IntegerPDF(new double[]{0, 0}, 0).choose(0.5));
    }

    @Test
    void continuousDistributionsKeepTheirBoundsAndShapes(){
	HistogramPDF h = new HistogramPDF(new double[]{0, 1, 3}, new double[]{0.4, 0.6});
	assertEquals(0.4, fraction(h, 0, 1), 0.005);
	// The second bin is two wide, so [1,2) holds half of its 0.6.
	assertEquals(0.3, fraction(h, 1, 2), 0.005);
	assertEquals(1.0, fraction(h, 0, 3));
	// density x^2 on [0,2]: P(x<1) = 1/8
	PowerPDF pw = new PowerPDF(0, 2, 2);
	assertEquals(0.125, fraction(pw, 0, 1), 0.003);
	assertEquals(1.0, fraction(pw, 0, 2));
	// a = -1 is uniform in log x
	assertEquals(0.5, fraction(new PowerPDF(1, 100, -1), 1, 10), 0.005);
	// triangle 0..1..2: P(x<0.5) = 1/8, and inverting the CDF gives sqrt(2r) below the peak
	LinearPDF l = new LinearPDF(new double[]{0, 1, 2}, new double[]{0, 1, 0});
	assertEquals(0.125, fraction(l, 0, 0.5), 0.003);
	assertEquals(Math.sqrt(0.2), l.choose(0.1), 1e-12);
	// Above the peak the CDF is 1 - (2-x)^2/2, so by symmetry r = 0.9 gives 2 - sqrt(0.2).
	assertEquals(2 - Math.sqrt(0.2), l.choose(0.9), 1e-12);
	// a flat segment samples uniformly
	assertEquals(4.5, new LinearPDF(new double[]{4, 5}, new double[]{2, 2}).choose(0.5), 1e-12);
    }

    /** <mu^k> of the discrete distribution. */
    static double moment(DiscretePDF d, int k){
	double s = 0, t = 0;
	// Weighted mean of x^k divided by the summed weights, so p need not be normalised.
	for(int i=0; i<d.x.length; i++){ s += d.p[i]*Math.pow(d.x[i], k); t += d.p[i]; }
	return s/t;
    }

    @Test
    void angularDistributionsMatchTheLegendreMoments(){
	// <P1> = 0.5, <P2> = 0.2 give <mu> = 0.5, <mu^2> = (2*0.2+1)/3
	double[] f = {2.0, 1.0, 0.4, 0.1, 0.02, 0.0};
	int before = AngularPDF.countMoments[0];
	AngularPDF a = new AngularPDF(f, 5);
	DiscretePDF d = (DiscretePDF)a.getDistribution();
	assertEquals(3, d.x.length);
	assertEquals(0.5, moment(d, 1), 1e-9);
	assertEquals(1.4/3, moment(d, 2), 1e-9);
	// countMoments is static and shared by every AngularPDF made in this JVM, so only its increase
	// by one is checked.
	assertEquals(before + 1, AngularPDF.countMoments[0]);
	// sampled cosines have the same mean
	double s = 0;
	for(int i=0; i<N; i++) s += a.choose(rand.nextDouble());
	assertEquals(0.5, s/N, 0.005);
	// <P1> = 1.2 is impossible: moments are dropped, counted, and the cosines stay in [-1,1]
	int full = AngularPDF.countMoments[0];
	AngularPDF bad = new AngularPDF(new double[]{1, 1.2, 0, 0, 0, 0}, 5);
	for(double x : ((DiscretePDF)bad.getDistribution()).x) assertTrue(x >= -1 && x <= 1);
	assertEquals(full, AngularPDF.countMoments[0]);
    }

    @Test
    void connectedPointFunctionInterpolatesCollapsesAndRereads(@TempDir File dir) throws Exception{
	ConnectedPointFunction c = new ConnectedPointFunction(1);
	for(int i=1; i<=100; i++) c.add(i, 3.0*i);
	c.add(100.5, 1000.);
	// Outside the first and last x (1 and 100.5) the value is 0.
	assertEquals(0.0, c.value(0.5));
	assertEquals(0.0, c.value(101));
	// Interpolation is linear by default: halfway between (2,6) and (3,9) gives 7.5.
	assertEquals(7.5, c.value(2.5), 1e-12);
	c.interp = 5;   // log-log: y = 3x is reproduced exactly
	assertEquals(3*Math.sqrt(2), c.value(Math.sqrt(2)), 1e-12);
	c.interp = 2;
	c.collapse(0.0025);
	// On the straight line y = 3x only the ends (1,3) and (100,300) and the jump point
	// (100.5,1000) stay. value(50) = 150 shows that the line between them survives.
	assertEquals(3, c.point.size());
	assertEquals(150.0, c.value(50), 1e-9);
	File f = new File(dir, "cpf.kof");
	LimitedPrintStream out = new LimitedPrintStream(f.getPath());
	c.newKoffi("total", out);
	// Closed before reading, so the whole file is on disk.
	out.close();
	double[] back = new Koffi(f.getPath()).readDoubles("total");
	// Three points come back as six doubles, x then y, so indices 4 and 5 hold the last point.
	assertEquals(6, back.length);
	assertEquals(100.5, back[4], 1e-9);
	assertEquals(1000., back[5], 1e-9);
    }
}
