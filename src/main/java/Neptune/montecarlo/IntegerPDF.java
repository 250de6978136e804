/*
 * Samples an integer label from unnormalised weights by cumulative inversion, then shifts it by
 * offset; choose returns the same label widened to double.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/**
 * Class <code>IntegerPDF</code> chooses an integer index (plus an offset) with
 * probabilities proportional to p[i].  Entries may be zero and are then never chosen;
 * an all-zero array is allowed (it then always returns the offset).
 */
public class IntegerPDF extends PDF
{
	double[] p;
	double[] cdf;
	int offset;

	/**
	 * @param p unnormalised probabilities, zeros allowed
	 * @param offset added to the index chosen
	 */
	public IntegerPDF(double[] p, int offset)
	{
		this.p = p.clone();
		this.offset = offset;
		cdf = cumulative(this.p);
	}

	/**
	 * @return the index chosen plus the offset, as a double
	 */
	public double choose(double r)
	{
		return chooseItem(r, 0.);
	}

	/**
	 * Chooses an index by inverting the cumulative distribution with r1;
	 * r2 is not needed by this method.
	 * @return the index chosen plus the offset
	 */
	public int chooseItem(double r1, double r2)
	{
		int i = findBin(cdf, r1);
		// With p {0, 2, 2} and offset 1, the cdf is {0, 0, 0.5, 1}. r = 0.3 lands in index 1 and
		// returns 2, and index 0 (label 1) is never drawn.
		return (i < 0 ? 0 : i) + offset;
	}

	public void print(LimitedPrintStream out)
	{
		out.ffln("  Integer distribution of @iii entries, offset @iii", p.length, offset);
		for(int i=0; i<p.length; i++)
			out.ffln("  @iii @e.eeeeeeee", i+offset, cdf[i+1]-cdf[i]);
	}
}
