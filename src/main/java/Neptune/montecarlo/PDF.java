/*
 * Base for sampling distributions. Subclasses turn their weights into a normalised cumulative
 * table with cumulative and map a uniform r into it with findBin, then place the value inside the
 * chosen bin their own way. Both helpers share the table layout: length n + 1, with bin i spanning
 * cdf[i] to cdf[i+1].
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/**
 * Class <code>PDF</code> is the base of the probability distributions sampled
 * by the Monte Carlo codes.  A subclass maps a uniform random number in [0,1)
 * onto a value of its distribution.
 */
public abstract class PDF
{
	/**
	 * @param r uniform random number in [0,1)
	 * @return the value chosen from the distribution
	 */
	public abstract double choose(double r);

	/**
	 * Prints the distribution.
	 */
	public abstract void print(LimitedPrintStream out);

	/**
	 * Returns the cumulative sums of p, divided by their total, with cdf[0] = 0 and
	 * cdf[p.length] = 1.  An all-zero p leaves the total 0 and every entry 0.
	 */
	static double[] cumulative(double[] p)
	{
		double[] cdf = new double[p.length+1];
		for(int i=0; i<p.length; i++) cdf[i+1] = cdf[i] + p[i];
		double total = cdf[p.length];
		// Skipping the division when the total is zero avoids NaN entries.
		if(total > 0.)
			for(int i=1; i<=p.length; i++) cdf[i] /= total;
		return cdf;
	}

	/**
	 * Returns the index i with cdf[i] <= r < cdf[i+1] whose bin has a probability
	 * above zero, so an empty bin is never chosen.  Returns -1 when every bin is empty.
	 */
	static int findBin(double[] cdf, double r)
	{
		int n = cdf.length-1;
		int lo = 0, hi = n;
		// binary search for the last i with cdf[i] <= r
		while(hi-lo > 1){
			int mid = (lo+hi)/2;
			// lo never reaches n, so r >= 1 lands in the last bin: cdf {0, 0.5, 1} and r = 1 give
			// lo = 1.
			if(cdf[mid] <= r) lo = mid;
			else hi = mid;
		}
		// step over empty bins: forward first, back if r sits at the very top
		for(int i=lo; i<n; i++)
			if(cdf[i+1] > cdf[i]) return i;
		// Reached only when no non-empty bin lies at or after lo. For example, p {1, 0} and r = 1
		// give lo = 1, an empty bin, so bin 0 is taken.
		for(int i=lo-1; i>=0; i--)
			if(cdf[i+1] > cdf[i]) return i;
		return -1;
	}
}
