/*
 * Samples one value from a fixed set by inverting the normalised cumulative sum of the weights.
 * Both arrays are cloned, so later changes to the caller's arrays do not affect sampling.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/**
 * Class <code>DiscretePDF</code> is a distribution of discrete values x[i]
 * chosen with probabilities proportional to p[i] (p need not be normalised).
 */
public class DiscretePDF extends PDF
{
	double[] x;
	double[] p;
	double[] cdf;

	/**
	 * @param x the discrete values
	 * @param p their unnormalised probabilities
	 */
	public DiscretePDF(double[] x, double[] p)
	{
		this.x = x.clone();
		this.p = p.clone();
		cdf = cumulative(this.p);
	}

	/**
	 * @return the value x[i] chosen with probability p[i]/sum(p)
	 */
	public double choose(double r)
	{
		return x[chooseItem(r, 0.)];
	}

	/**
	 * Chooses an index by inverting the cumulative distribution with r1.
	 * r2 is not needed by this method.
	 * @return the index chosen
	 */
	public int chooseItem(double r1, double r2)
	{
		int i = findBin(cdf, r1);
		// findBin returns -1 only when every weight is zero; index 0 is then used, so x[0] comes
		// out.
		return i < 0 ? 0 : i;
	}

	/**
	 * @return the value of point i
	 */
	public double getX(int i)
	{
		return x[i];
	}

	public void print(LimitedPrintStream out)
	{
		out.ffln("  Discrete distribution of @iii points", x.length);
		out.ffln("    #        Value     Probability");
		for(int i=0; i<x.length; i++)
			out.ffln("  @iii @e.eeeeeeee @e.eeeeeeee", i+1, x[i], cdf[i+1]-cdf[i]);
	}
}
