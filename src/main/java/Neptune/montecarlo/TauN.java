/*
 * Tabulates, for x from 0 to 9.9 in steps of 0.1 and n from 0 to 9, the integral of f over r in
 * (0,1] using adaptive midpoint segments, and writes rows to vint.csv and the console. Through u =
 * -ln r this equals e^-x/n! times the integral over u from 0 to infinity of u^(2n)(x+u)^-n e^-u.
 * calculate must run before split, since split reads segmentValue and the total held in value.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

import java.util.Vector;

class TauN
{
	static Vector<Segment> seg = new Vector<Segment>();

	static double [] segmentValue;

	static double lowerLimit;
	static double upperLimit;
	static double prefactor;
	static boolean firstCall = true;
	static boolean converged = false;

	static double value = 0.0;
	static double x = 0.0;
	static int n = 5;

	public static void main (String args[])
	{
		try
		{
			LimitedPrintStream lps = new LimitedPrintStream("vint.csv");
			x = 0.0;
			for (int k=0; k<100; k++)
			{
				System.out.print("\nx=" + x);
				lps.print("\nx=" + x);
				for (n=0; n<10; n++)
				{
					seg.clear();
					seg.add(new Segment(0.25, 0.5));
					seg.add(new Segment(0.75, 0.5));

					value = 0.0;
					double previous = 1.0e30;
					double convcrit = 1.0e-7;

					converged = false;
					// Resetting firstCall makes f recompute prefactor for the new x and n.
					firstCall = true;
					while (!converged)
					{
						value = calculate();
						converged = split();
						double diff = Math.abs(1.0 - value/previous);
						// Stops when no segment splits or the total changes by a relative amount
						// below 1e-7.
						if (diff < convcrit)
						{
							converged = true;
						}
						previous = value;
					}

					System.out.print("," + value);
					lps.print("," + value);
				}
				x += 0.1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	static double calculate()
	{
		double sum = 0.0;

		segmentValue = new double[seg.size()];

		for (int k=0; k<seg.size(); k++)
		{
			Segment segment = seg.get(k);
			segmentValue[k] = segment.dx * f(segment.x);
			sum += segmentValue[k];
		}
		return sum;
	}

	static boolean split()
	{
		int size = seg.size();

		for (int k=0; k<size; k++)
		{
			Segment segment = seg.get(k);

			// halve segments that carry more than their share of the integral
			if (segmentValue[k]/value > 1.0/size)
			{
				// A split keeps the left half in place and appends the right half, e.g. center
				// 0.25 width 0.5 becomes centers 0.125 and 0.375 with width 0.25.
				segment.dx= segment.dx/2.0;
				segment.x = segment.x - segment.dx/2.0;

				seg.add(new Segment(segment.x + segment.dx, segment.dx));
			}
		}
		if (seg.size() == size)
		{
			return true;
		}
		return false;
	}

	static boolean splitAll()
	{
		int size = seg.size();

		for (int k=0; k<size; k++)
		{
			Segment segment = seg.get(k);

			segment.dx= segment.dx/2.0;
			segment.x = segment.x - segment.dx/2.0;

			seg.add(new Segment(segment.x + segment.dx, segment.dx));
		}
		if (seg.size() > 1000)
		{
			return true;
		}
		return false;
	}

	static class Segment
	{
		double x;
		double dx;

		Segment(double x, double dx)
		{
			this.x = x;
			this.dx = dx;
		}
	}

	static double f3(double x)
	{
		return x*x;
	}


	static double f(double r)
	{
		if (firstCall)
		{
			firstCall = false;
			lowerLimit = 0.0;
			upperLimit = 1.0;
			prefactor = Math.exp(-x)/TauN.factorial(n);
		}

		double u = -Math.log(lowerLimit + r*(upperLimit - lowerLimit));

		return Math.pow(u, 2*n)/Math.pow(x + u, n) * (upperLimit - lowerLimit) * prefactor;
	}

	/**
	 * int results stay exact up to n = 12; here n is at most 9.
	 */
	static int factorial(int n)
	{
		if (n == 0) return 1;
		if (n == 1) return 1;

		return n*factorial(n-1);
	}
}
