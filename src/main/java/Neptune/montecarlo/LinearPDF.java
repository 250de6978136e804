/*
 * Samples a piecewise-linear density in two steps. The trapezoid areas of the intervals form the
 * cumulative table used to pick an interval. The leftover fraction of r is then turned into a
 * position by inverting that interval's quadratic cumulative area.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/**
 * Class <code>LinearPDF</code> is a continuous distribution whose density is y[i]
 * at the points x[i] and linear in between (MCNP SI A / SP cards).  The density
 * need not be normalised.
 */
public class LinearPDF extends PDF
{
	double[] x;
	double[] y;
	double[] cdf;

	/**
	 * @param x ascending points
	 * @param y density at each point
	 */
	public LinearPDF(double[] x, double[] y)
	{
		this.x = x.clone();
		this.y = y.clone();
		// Needs at least two points: one point gives no intervals, and an empty x makes this array
		// length negative.
		double[] area = new double[x.length-1];
		for(int i=0; i<area.length; i++)
			area[i] = 0.5*(y[i]+y[i+1])*(x[i+1]-x[i]);
		cdf = cumulative(area);
	}

	/**
	 * Chooses the interval by its area, then inverts the quadratic cumulative
	 * distribution inside it.
	 */
	public double choose(double r)
	{
		int i = findBin(cdf, r);
		if(i < 0) return x[0];
		double h = x[i+1]-x[i];
		double f = (r-cdf[i])/(cdf[i+1]-cdf[i]);
		if(f < 0.) f = 0.;
		if(f > 1.) f = 1.;
		double a = f*0.5*(y[i]+y[i+1])*h;     // area wanted inside the interval
		double s = (y[i+1]-y[i])/h;           // slope of the density
		// solve y0 t + s t^2/2 = a in the form that stays accurate for small s
		double root = Math.sqrt(Math.max(0., y[i]*y[i]+2.*s*a));
		// Dividing by y0 + root instead of s keeps a flat interval finite. For example, y0 = y1 =
		// 2, h = 1 and f = 0.5 give a = 1, s = 0, root = 2 and t = 0.5.
		double t = (y[i]+root) > 0. ? 2.*a/(y[i]+root) : 0.;
		// Capped at h so rounding cannot step past the interval's right end.
		return x[i] + Math.min(t, h);
	}

	public void print(LimitedPrintStream out)
	{
		out.ffln("  Linear distribution of @iii points", x.length);
		out.ffln("    #        X            Density      Cumulative");
		for(int i=0; i<x.length; i++)
			out.ffln("  @iii @e.eeeeeeee @e.eeeeeeee @e.eeeeeeee", i+1, x[i], y[i], cdf[i]);
	}
}
