/*
 * Samples a continuous value with one random number. r first picks a bin through the normalised
 * cumulative weights, then r's position within that bin's cdf span places the value linearly
 * between the bin's edges.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/**
 * Class <code>HistogramPDF</code> is a distribution that is uniform within each
 * bin, with bin probabilities proportional to the given weights (MCNP SI H).
 */
public class HistogramPDF extends PDF
{
	double[] edges;
	double[] binProb;
	double[] cdf;

	/**
	 * @param edges the n+1 bin edges, ascending
	 * @param binProb the n unnormalised bin probabilities
	 */
	public HistogramPDF(double[] edges, double[] binProb)
	{
		this.edges = edges.clone();
		this.binProb = binProb.clone();
		cdf = cumulative(this.binProb);
	}

	/**
	 * Chooses the bin by the cumulative distribution, then a uniform point in it.
	 */
	public double choose(double r)
	{
		int i = findBin(cdf, r);
		// When every weight is zero, the lowest edge is returned.
		if(i < 0) return edges[0];
		// With cdf {0, 0.25, 1}, edges {0, 1, 3} and r = 0.625, bin 1 gives f = 0.5 and a result
		// of 2.
		double f = (r-cdf[i])/(cdf[i+1]-cdf[i]);
		// Clamped because findBin can step back from an empty top bin, leaving r at or above that
		// bin's upper cdf value.
		if(f < 0.) f = 0.;
		if(f > 1.) f = 1.;
		return edges[i] + f*(edges[i+1]-edges[i]);
	}

	public void print(LimitedPrintStream out)
	{
		out.ffln("  Histogram distribution of @iii bins", binProb.length);
		out.ffln("    #      Lower edge   Upper edge   Probability");
		for(int i=0; i<binProb.length; i++)
			out.ffln("  @iii @e.eeeeeeee @e.eeeeeeee @e.eeeeeeee", i+1, edges[i], edges[i+1], cdf[i+1]-cdf[i]);
	}
}
