/*
 * Builds the direction set in the constructor, which rejects any dimension but 1 and any order
 * that is odd or below 2. addZero and makePL then work on the public arrays in place. makePL sizes
 * pl from numberOfDirections when it is called, so it must run after addZero for the mu = -1
 * direction to get a row.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

/**
 * Class <code>Quadrature</code> is the angular quadrature of the 1-D S_N solvers: the snOrder
 * Gauss-Legendre directions in increasing mu, with weights summing to 1. addZero puts the
 * starting direction mu = -1 (weight 0) in front, and makePL tabulates P_l(mu) for every
 * direction up to the Legendre order kept, min(maxL, snOrder-1).
 */
public class Quadrature {
	public int dimension;
	public int snOrder;
	public int legendre;
	public int numberOfDirections;
	public double[] mu;
	public double[] weight;
	/** pl[m][l] = P_l(mu[m]) */
	public double[][] pl;

	/**
	 * @param dim
	 *            dimension; only 1-D (slab/sphere) sets are made
	 * @param snOrder
	 *            number of directions N
	 * @param maxL
	 *            highest Legendre order wanted
	 */
	public Quadrature(int dim, int snOrder, int maxL) throws Exception {
		if (dim != 1)
			throw new Exception(" Quadrature: only 1-D sets are available, not dimension " + dim);
		if (snOrder < 2 || snOrder % 2 != 0)
			throw new Exception(" Quadrature: the S_N order must be even and at least 2, not " + snOrder);
		dimension = dim;
		this.snOrder = snOrder;
		// The recurrence in makePL stops at this order; for example, maxL 5 with snOrder 4 keeps
		// orders 0 to 3.
		legendre = Math.min(maxL, snOrder - 1);
		numberOfDirections = snOrder;
		mu = new double[snOrder];
		weight = new double[snOrder];
		// Newton iteration on P_N from the Chebyshev-like first guess; roots come out in
		// decreasing mu and are stored from the end.
		for (int i = 0; i < snOrder / 2; i++) {
			// The guess for i = 0 lies nearest +1, so the largest root is found first.
			double x = Math.cos(Math.PI * (i + 0.75) / (snOrder + 0.5));
			double dp = 0.;
			for (int it = 0; it < 100; it++) {
				double p0 = 1., p1 = x;
				// After the loop p1 holds P_N(x) and p0 holds P_{N-1}(x).
				for (int l = 2; l <= snOrder; l++) {
					double p2 = ((2 * l - 1) * x * p1 - (l - 1) * p0) / l;
					p0 = p1;
					p1 = p2;
				}
				// P_N'(x) = N (x P_N - P_{N-1}) / (x^2 - 1), used both for the Newton step and for
				// the weight.
				dp = snOrder * (x * p1 - p0) / (x * x - 1.);
				double dx = p1 / dp;
				x -= dx;
				// Stops on a step below 1e-15, or after 100 steps.
				if (Math.abs(dx) < 1.e-15) break;
			}
			// Gauss-Legendre weights sum to 2; halved they sum to 1.
			double w = 1. / ((1. - x * x) * dp * dp);
			// Roots come in ± pairs, filled from both ends. For N = 2: x = 1/√3, dp = √3, and w =
			// 1 / ((2/3)·3) = 0.5, so mu = {-0.577, 0.577} with weights 0.5 each.
			mu[snOrder - 1 - i] = x;
			weight[snOrder - 1 - i] = w;
			mu[i] = -x;
			weight[i] = w;
		}
	}

	/**
	 * Inserts the starting direction mu = -1 with weight 0 at index 0.
	 */
	public void addZero() {
		// Each call adds one more direction; legendre is left unchanged.
		double[] m = new double[numberOfDirections + 1];
		double[] w = new double[numberOfDirections + 1];
		m[0] = -1.;
		w[0] = 0.;
		System.arraycopy(mu, 0, m, 1, numberOfDirections);
		System.arraycopy(weight, 0, w, 1, numberOfDirections);
		mu = m;
		weight = w;
		numberOfDirections++;
	}

	/**
	 * Tabulates pl[m][l] = P_l(mu[m]) for l = 0..legendre.
	 */
	public void makePL() {
		pl = new double[numberOfDirections][legendre + 1];
		for (int m = 0; m < numberOfDirections; m++) {
			double x = mu[m];
			pl[m][0] = 1.;
			if (legendre >= 1) pl[m][1] = x;
			// For mu = -1 this gives P_l = (-1)^l, so the added direction has a full row too.
			for (int l = 2; l <= legendre; l++)
				pl[m][l] = ((2 * l - 1) * x * pl[m][l - 1] - (l - 1) * pl[m][l - 2]) / l;
		}
	}

	public void print(LimitedPrintStream out) {
		out.ffln("\n\n S@ii quadrature, Legendre order @ii", snOrder, legendre);
		out.ffln("   M       Mu            Weight ");
		out.ffln("  ===  ============  ============");
		for (int m = 0; m < numberOfDirections; m++)
			out.ffln("  @ii  @e.eeeeeeee  @e.eeeeeeee", m, mu[m], weight[m]);
	}

} // public class Quadrature
