/*
 * Builds a discrete distribution of scattering cosines from Legendre coefficients. powerMoments
 * turns the coefficients into power moments using legendreCoefficients; quadrature turns a leading
 * set of those moments into nodes and weights using gaussNodes, poly and solve; and the
 * constructor retries with one moment fewer until quadrature succeeds. The result is kept in a
 * DiscretePDF, which choose and print defer to. The static counters are shared by every instance
 * and record how many moments were given up.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Oktoc;

/**
 * Class <code>AngularPDF</code> is a discrete distribution of scattering cosines
 * whose power moments mu^0 ... mu^Lmax equal those of the angular distribution
 * given by its Legendre coefficients.  With Lmax+1 = 2n moments it is the n-point
 * Gauss quadrature of the distribution; with 2n+1 moments it is the (n+1)-point
 * Radau quadrature with a node at mu = 1.  When the moments can not be matched
 * (a node outside [-1,1] or a negative weight) the highest moments are dropped
 * one at a time.
 */
public class AngularPDF extends PDF
{
	/** countMoments[k] counts the distributions made with all but k moments matched. */
	public static int[] countMoments = new int[20];
	/** momentScore[k] adds k for each distribution counted in countMoments[k]. */
	public static double[] momentScore = new double[20];
	/** If true, the first reduction of the moments is printed and the flag cleared. */
	public static boolean firstMomentChangePrint = false;

	DiscretePDF distribution;
	int matched;

	/**
	 * @param f Legendre coefficients f[0..Lmax] of the transfer, scaled so that
	 *          f[l]/f[0] is the average of P_l(mu) over the distribution
	 * @param Lmax highest Legendre order used
	 */
	public AngularPDF(double[] f, int Lmax)
	{
		int nMom = Lmax+1;
		double[] m = powerMoments(f, Lmax);
		double[][] q = null;
		// Each failure drops the highest moment, so a 4-moment Gauss fit that fails is retried as
		// a 3-moment Radau fit, then with 2 moments, then with 1.
		for(matched=nMom; matched>=1; matched--){
			q = quadrature(m, matched);
			if(q != null) break;
		}
		if(q == null){
			// not even the mean cosine lies in [-1,1]: isotropic pair of points
			q = new double[][]{{-0.5773502691896258, 0.5773502691896258}, {0.5, 0.5}};
			matched = 0;
		}
		distribution = new DiscretePDF(q[0], q[1]);
		// On the fallback the index nMom-matched reaches Lmax+1, so Lmax must not exceed 18 for
		// these arrays.
		countMoments[nMom-matched]++;
		momentScore[nMom-matched] += nMom-matched;
		if(matched < nMom && firstMomentChangePrint){
			Oktoc.screen.ffln("  AngularPDF: only "+matched+" of "+nMom+" moments could be matched");
			firstMomentChangePrint = false;
		}
	}

	/**
	 * @return the discrete cosine distribution
	 */
	public PDF getDistribution()
	{
		return distribution;
	}

	public double choose(double r)
	{
		return distribution.choose(r);
	}

	public void print(LimitedPrintStream out)
	{
		out.ffln("  Angular distribution matching @ii moments", matched);
		distribution.print(out);
	}

	/**
	 * Converts Legendre coefficients into normalised power moments m[k] = <mu^k>,
	 * using <P_l> = sum over k of (coefficient of mu^k in P_l) m[k].
	 */
	static double[] powerMoments(double[] f, int Lmax)
	{
		double[][] c = legendreCoefficients(Lmax);
		double[] m = new double[Lmax+1];
		for(int l=0; l<=Lmax; l++){
			// When f[0] ≤ 0, or l is past the end of f, the isotropic value is used: 1 for l = 0
			// and 0 otherwise.
			double pl = (f[0] > 0. && l < f.length) ? f[l]/f[0] : (l == 0 ? 1. : 0.);
			double sum = pl;
			for(int k=0; k<l; k++) sum -= c[l][k]*m[k];
			// P_l has degree l, so m[l] follows from m[0..l-1]; for l = 2, P2 = 1.5 mu^2 - 0.5
			// gives m[2] = (f2/f0 + 0.5)/1.5.
			m[l] = sum/c[l][l];
		}
		return m;
	}

	/**
	 * @return c[l][k], the coefficient of mu^k in P_l(mu)
	 */
	static double[][] legendreCoefficients(int Lmax)
	{
		double[][] c = new double[Lmax+2][Lmax+2];
		c[0][0] = 1.;
		if(Lmax >= 1) c[1][1] = 1.;
		for(int l=1; l<Lmax; l++)
			for(int k=0; k<=l+1; k++){
				// Bonnet's recursion (l+1) P_{l+1} = (2l+1) mu P_l - l P_{l-1}; l = 1 gives
				// c[2][0] = -0.5 and c[2][2] = 1.5.
				double v = -l*c[l-1][k];
				if(k > 0) v += (2*l+1)*c[l][k-1];
				c[l+1][k] = v/(l+1);
			}
		return c;
	}

	/**
	 * Makes nodes and weights that match the first nMom moments m[0..nMom-1].
	 * @return {nodes, weights}, or null if they are not realisable in [-1,1]
	 */
	static double[][] quadrature(double[] m, int nMom)
	{
		double[] nodes;
		// A single node with weight m[0] matches one moment whatever the node is.
		if(nMom == 1) nodes = new double[]{0.};
		else if(nMom%2 == 0) nodes = gaussNodes(m, nMom/2);
		else {
			// Radau: Gauss nodes of the measure (1-mu) dm plus a node at 1
			int n = nMom/2;
			double[] mm = new double[2*n];
			// For the isotropic moments 1, 0, 1/3 this gives mm = 1, -1/3 and a node at -1/3, with
			// weights 0.75 and 0.25 for -1/3 and 1, which reproduce m[2] = 1/3.
			for(int k=0; k<2*n; k++) mm[k] = m[k]-m[k+1];
			double[] g = gaussNodes(mm, n);
			if(g == null) return null;
			nodes = new double[n+1];
			System.arraycopy(g, 0, nodes, 0, n);
			nodes[n] = 1.;
		}
		if(nodes == null) return null;
		int n = nodes.length;
		// weights from the first n moments (Vandermonde system)
		double[][] a = new double[n][n];
		double[] b = new double[n];
		for(int k=0; k<n; k++){
			for(int j=0; j<n; j++) a[k][j] = Math.pow(nodes[j], k);
			b[k] = m[k];
		}
		double[] w = solve(a, b);
		if(w == null) return null;
		// Weights slightly negative from rounding are set to 0, while clearly negative ones mean
		// the moments cannot be realised.
		for(int j=0; j<n; j++) if(w[j] < -1.e-12) return null;
		for(int j=0; j<n; j++) if(w[j] < 0.) w[j] = 0.;
		// check every moment asked for
		for(int k=0; k<nMom; k++){
			double s = 0.;
			for(int j=0; j<n; j++) s += w[j]*Math.pow(nodes[j], k);
			// The weights were solved from only n moments, so the higher moments asked for are
			// checked here to within 1e-6.
			if(Math.abs(s-m[k]) > 1.e-6) return null;
		}
		return new double[][]{nodes, w};
	}

	/**
	 * Nodes of the n-point Gauss quadrature of the moments m[0..2n-1]: the roots of
	 * the monic orthogonal polynomial of degree n, which must all lie in [-1,1].
	 * @return the ascending nodes, or null if fewer than n roots lie in [-1,1]
	 */
	static double[] gaussNodes(double[] m, int n)
	{
		// sum_j c[j] m[i+j] = -m[i+n] for i = 0..n-1 gives the polynomial x^n + sum c[j] x^j
		double[][] a = new double[n][n];
		double[] b = new double[n];
		for(int i=0; i<n; i++){
			// For n = 1 this gives c0 = -m1/m0, so when m0 = 1 the single node is the mean cosine.
			for(int j=0; j<n; j++) a[i][j] = m[i+j];
			b[i] = -m[i+n];
		}
		double[] c = solve(a, b);
		if(c == null) return null;
		double[] roots = new double[n];
		int found = 0;
		int steps = 4000;
		double lo = -1.-1.e-9, flo = poly(c, lo);
		for(int s=1; s<=steps && found<n; s++){
			// The range [-1,1] is widened by 1e-9 and cut into 4000 steps. Only sign changes
			// between step ends and exact zeros at step ends are counted, so roots less than one
			// step apart with no sign change between them are not found; finding fewer than n
			// roots returns null.
			double hi = -1.-1.e-9 + s*(2.+2.e-9)/steps, fhi = poly(c, hi);
			if(flo == 0.){
				roots[found++] = lo;
			}
			else if(flo*fhi < 0.){
				double x0 = lo, x1 = hi, f0 = flo;
				for(int it=0; it<100; it++){
					double xm = 0.5*(x0+x1), fm = poly(c, xm);
					if(fm*f0 <= 0.) x1 = xm;
					else { x0 = xm; f0 = fm; }
				}
				roots[found++] = 0.5*(x0+x1);
			}
			lo = hi;
			flo = fhi;
		}
		if(found < n) return null;
		// Roots in the widened margin are pulled back onto -1 or 1.
		for(int i=0; i<n; i++) roots[i] = Math.max(-1., Math.min(1., roots[i]));
		return roots;
	}

	/** Value of x^n + sum c[j] x^j, n = c.length. */
	static double poly(double[] c, double x)
	{
		double v = 1.;
		// Horner's rule with a leading coefficient of 1: c = {-0.3} gives x - 0.3.
		for(int j=c.length-1; j>=0; j--) v = v*x + c[j];
		return v;
	}

	/**
	 * Solves a x = b by Gaussian elimination with partial pivoting.
	 * @return x, or null if a is singular
	 */
	static double[] solve(double[][] a, double[] b)
	{
		int n = b.length;
		double[][] m = new double[n][];
		for(int i=0; i<n; i++) m[i] = a[i].clone();
		double[] x = b.clone();
		for(int col=0; col<n; col++){
			int piv = col;
			for(int r=col+1; r<n; r++) if(Math.abs(m[r][col]) > Math.abs(m[piv][col])) piv = r;
			// A pivot below 1e-14 counts as singular, and the null return makes the caller reject
			// the fit.
			if(Math.abs(m[piv][col]) < 1.e-14) return null;
			double[] t = m[col]; m[col] = m[piv]; m[piv] = t;
			double tx = x[col]; x[col] = x[piv]; x[piv] = tx;
			for(int r=col+1; r<n; r++){
				double f = m[r][col]/m[col][col];
				for(int k=col; k<n; k++) m[r][k] -= f*m[col][k];
				x[r] -= f*x[col];
			}
		}
		for(int r=n-1; r>=0; r--){
			double s = x[r];
			for(int k=r+1; k<n; k++) s -= m[r][k]*x[k];
			x[r] = s/m[r][r];
		}
		return x;
	}
}
