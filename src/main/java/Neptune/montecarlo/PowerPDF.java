/*
 * Samples a bounded power-law value in closed form by inverting its cumulative integral; a = -1 is
 * handled separately because that integral is a logarithm.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/**
 * Class <code>PowerPDF</code> is the distribution p(x) proportional to x^a on
 * [lo,hi] (MCNP SP -21 a).  With a = -1 it is uniform in log x.
 */
public class PowerPDF extends PDF
{
	double lo, hi, a;

	public PowerPDF(double lo, double hi, double a)
	{
		this.lo = lo;
		this.hi = hi;
		this.a = a;
	}

	/**
	 * x = [lo^(a+1) + r (hi^(a+1) - lo^(a+1))]^(1/(a+1)), or lo (hi/lo)^r when a = -1.
	 */
	public double choose(double r)
	{
		// For example, lo = 1, hi = 100 and r = 0.5 give 10.
		if(a == -1.) return lo*Math.pow(hi/lo, r);
		double b = a+1.;
		double l = Math.pow(lo, b), h = Math.pow(hi, b);
		return Math.pow(l + r*(h-l), 1./b);
	}

	public void print(LimitedPrintStream out)
	{
		out.ffln("  Power distribution x^@f.ffff from @e.eeeeeeee to @e.eeeeeeee", a, lo, hi);
	}
}
