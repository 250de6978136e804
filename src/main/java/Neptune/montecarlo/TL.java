/*
 * Runs a time-limited Monte Carlo simulation of particles entering a width-10 slab at x=0 moving
 * inward, and prints per-history means, errors and FSDs of surface and cell tallies. The
 * constructor runs every history itself. On each flight it calls the one scoreN method picked by
 * option, which reads x, mu, dx and wt and adds into tbin and tflux. Those per-history arrays are
 * folded into the run sums once the history ends.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

class TL
{
	double wt = 1.0;
	int nbin = 2;

	double tbin[];
	double mu;
	double x;
	static double param = 0.0;

	double delx;
	double dx;
	double dd;

	double bin[];
	double bin2[];

	double flux[];
	double flux2[];
	double tflux[];

	double width = 10.0;
	int nx = 100;
	double totxs = 1.0;

	public static void main(String args[])
	{
		try
		{
			double sigs = Double.parseDouble(args[0]);
			int tl = (int) Double.parseDouble(args[1]);
			int option = (int) Double.parseDouble(args[2]);

			// Encodes option and sigs in hundredths, e.g. sigs 0.5 with option 1 gives tl1p50.out.
			String name = "tl" + option + "p" + (int) Math.round(sigs*100.0) + ".out";

			int arg = 3;
			param = 0.0;
			if (option > 2)
			{
				param = Double.parseDouble(args[arg]);
				arg++;
			}

			System.out.println(" Creating " + name);
			new TL(name, sigs, option, param, tl);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	public TL(String name, double sigs, int option, double param, int tc)
		throws Exception
	{
		LimitedPrintStream lps = new LimitedPrintStream(name);

		totxs = 1.0;

		sigs = sigs;

		lps.println(" Option is " + option);
		lps.println("   Parameter is " + param);
		lps.println("   Time limit is " + tc);

		// score3 scores surface bins every 0.1 from 0 to 10 (nbin = nx+1), then a path-weighted
		// copy of them from index nbin on.
		if (option == 3) nbin = nx + 1;
		int nb = (option == 3) ? 2 * nbin : nbin;
		bin = new double[nb];
		bin2 = new double[nb];

		delx = width / nx;
		tflux = new double[nx];
		flux = new double[nx];
		flux2 = new double[nx];

		for (int bin = 0; bin < nb; bin++)
		{
			this.bin[bin] = 0.0;
			this.bin2[bin] = 0.0;
		}

		int N = 0;
		long t1 = System.currentTimeMillis();
		long time = 0;
		tbin = new double[nb];

		// run histories until the time limit (in seconds) is reached
		while (time < (tc * 1000))
		{
			N++;
			wt = 1.0;

			for (int bin = 0; bin < nb; bin++) tbin[bin] = 0.0;
			for (int cell = 0; cell < nx; cell++) tflux[cell] = 0.0;

			x = 0.0;
			mu = 1.0;

			boolean done = false;

			while (!done)
			{
				dd = -Math.log(1.0 - Math.random()) / totxs;
				dx = dd * mu;

				// Scoring precedes the leakage tests so the flight that leaves the slab is still
				// scored.
				if (option == 0) this.score0();
				if (option == 1) this.score1();
				if (option == 2) this.score2();
				if (option == 3) this.score3();

				if (x + dx < 0.0)
				{
					done = true;
					continue;
				}

				if (x + dx > width)
				{
					done = true;
					continue;
				}

				if (Math.random() > 3.0)
				{
					done = true;
					continue;
				}

				// Weight shrinks by sigs/totxs at each collision; below 1e-6 one in ten survives
				// at ten times the weight, which keeps the expected weight unchanged.
				wt = wt * (sigs / totxs);
				if (wt < 1.0e-6)
				{
					if (Math.random() < 0.10)
					{
						wt = wt * 10.0;
					}
					else
					{
						wt = 0.0;
					}

					if (wt == 0.0) done = true;
				}

				x += dx;
				mu = 2.0 * Math.random() - 1.0;
			}
			for (int bin = 0; bin < nb; bin++)
			{
				this.bin[bin] += tbin[bin];
				this.bin2[bin] += tbin[bin] * tbin[bin];
			}
			for (int cell = 0; cell < nx; cell++)
			{
				flux[cell] += tflux[cell];
				flux2[cell] += tflux[cell] * tflux[cell];
			}

			time = System.currentTimeMillis() - t1;
		}
		lps.println(" No. of histories is " + N);
		for (int bin = 0; bin < nb; bin++)
		{
			double ave = this.bin[bin] / N;
			// With a single history N-1 is zero and these statistics are not finite.
			double var = ((double) N / (N - 1)) * (this.bin2[bin] / N - ave * ave);
			double sem = Math.sqrt(var / (N - 1));
			lps.printf(" For bin  %1$1d ==> %2$8.6f +/- %3$8.6f FSD=%4$8.4f\n", bin, ave, sem, sem / ave);
		}
		for (int cell = 0; cell < nx; cell++)
		{
			double ave = flux[cell] / N;
			double var = ((double) N / (N - 1)) * (flux2[cell] / N - ave * ave);
			double sem = Math.sqrt(var / (N - 1));
			double fsd = sem / ave;
			// FOM is 1/(FSD squared times the time limit), e.g. FSD 0.01 over 10 seconds gives
			// 1000.
			lps.printf(" For cell  %1$1d ==> %2$8.6f +/- %3$8.6f (FSD=%4$8.4f) FOM=%5$8.0f\n", cell, ave, sem, fsd, 1.0 / fsd / fsd / tc);
		}
	}

	/**
	 * Collision estimator: an endpoint inside the slab adds wt/(delx*totxs) to its cell, e.g. 3.47
	 * lands in cell 34; an endpoint past a face adds wt to tbin[0] or tbin[1].
	 */
	void score0()
	{
		int cell;

		cell = (int) ((x + dx) / delx);

		if (x + dx > 0.0 && x + dx < this.width)
		{
			tflux[cell] += wt / delx / totxs;
		}

		if (x + dx < 0.0) tbin[0] += wt;
		if (x + dx > this.width) tbin[1] += wt;
	}

	/**
	 * Expected-value estimator: each cell ahead gets the chance that the next collision falls in
	 * it, exp(-start)-exp(-expo) over optical depths, divided by delx; the face ahead gets the
	 * chance of escaping uncollided.
	 */
	void score1()
	{
		int cell = (int) (x / delx);

		if (mu > 0.0)
		{
			double dist = ((cell + 1) * delx - x) / mu * totxs;
			double expo = 0.0;
			double start = 0.0;
			for (int i = cell; i < nx; i++)
			{
				expo = start + dist;
				tflux[i] += wt * (Math.exp(-start) - Math.exp(-expo)) / delx;
				dist = delx / mu;
				start = expo;
			}

			double dd = (nx * delx - x) / mu * totxs;
			tbin[1] += wt * Math.exp(-dd);
		}
		else
		{
			double dist = -(x - cell * delx) / mu * totxs;
			double expo = 0.0;
			double start = 0.0;
			for (int i = cell; i > -1; i--)
			{
				expo = start + dist;
				tflux[i] += wt * (Math.exp(-start) - Math.exp(-expo)) / delx;
				dist = -delx / mu;
				start = expo;
			}

			double dd = -x / mu * totxs;
			tbin[0] += wt * Math.exp(-dd);
		}
	}

	/**
	 * Track-length estimator: each crossed cell gets wt/|mu| per full cell, less the parts of the
	 * end cells lying outside the flight.
	 */
	void score2()
	{
		int cell1 = 0;
		int cell2 = 0;

		double x1 = x;
		double x2 = x + dx;

		if (x1 > x2)
		{
			double temp = x1;
			x1 = x2;
			x2 = temp;
		}

		double am = Math.abs(mu);

		// Adding 10 before the cast and subtracting after makes it floor small negatives: x1 of
		// -0.05 gives cell -1, not 0.
		cell1 = (int) (x1 / delx + 10.0) - 10;
		cell2 = (int) (x2 / delx + 10.0) - 10;

		for (int cell = cell1; cell < cell2 + 1; cell++)
		{
			if (cell > -1 && cell < nx)
			{
				tflux[cell] += wt / am;
			}
		}

		// E.g. from 0.23 to 0.47, cells 2 to 4 get 1 each and cells 2 and 4 lose 0.3, totalling
		// 2.4 = 0.24/0.1 in units of wt/|mu|.
		double d1 = x1 - cell1 * delx;
		if (cell1 > -1 && cell1 < nx)
		{
			tflux[cell1] -= wt * d1 / delx / am;
		}

		double d2 = (cell2 + 1) * delx - x2;
		if (cell2 > -1 && cell2 < nx)
		{
			tflux[cell2] -= wt * d2 / delx / am;
		}

		if (x + dx < 0.0) tbin[0] += wt;
		if (x + dx > this.width) tbin[1] += wt;
	}

	/**
	 * Scores each tenth-unit surface reached by the flight stretched by n-1 extra exponential
	 * lengths along mu, weighted by (1 - dd/dist) to the power param-1, and again times the path
	 * length |dd/mu| in the upper half of tbin.
	 */
	void score3()
	{
		int start = 0;
		int end = 0;

		double dist = this.dx;

		int n = (int) (this.param + 0.01);

		for (int k = 1; k < n; k++)
		{
			dist -= Math.log(1.0 - Math.random()) * this.mu;
		}

		if (mu > 0.0)
		{
			// E.g. x 0.25 and dist 0.42 give start (int)3.49999 = 3 and end (int)6.7 = 6; capping
			// end at nbin-1 keeps bin+nbin inside tbin.
			start = (int) (x * 10.0 + 0.99999);
			end = (int) ((x + dist) * 10.0);
			if (end > nbin - 1) end = nbin - 1;
		}
		else
		{
			end = (int) (x * 10.0);
			start = (int) ((x + dist) * 10.0 + 1.0);
			if (start < 0) start = 0;
		}

		for (int bin = start; bin < end + 1; bin++)
		{
			double dd = (bin / 10.0 - x);
			double contribution = Math.pow((1.0 - dd / dist), (param - 1.0));

			tbin[bin] += wt * contribution;

			tbin[bin + nbin] += (Math.abs(dd / mu) * wt * contribution);
		}
	}
}
