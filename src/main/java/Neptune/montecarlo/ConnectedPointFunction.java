/*
 * Builds a tabulated function point by point and evaluates it. Evaluation binary-searches for the
 * bracketing pair of points, then interpolates with a separate linear or logarithmic mode on each
 * axis, chosen by interp. The point vector is the shared state. add appends without sorting, so
 * value and collapse both rely on callers adding points in ascending x. collapse thins the table
 * by extending segments greedily, testing them with the same interpolate that value uses, so the
 * thinned table evaluates within tolerance of the full one. newKoffi and print write out the
 * current points.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

import java.util.Vector;

/**
 * Class <code>ConnectedPointFunction</code> is a function given by a table of
 * (x,y) points in ascending x, interpolated between the points and zero outside
 * the table.  The interpolation codes are those Source sets from DE/DF cards,
 * first word for the x axis, second for the y axis:
 * 2 lin-lin, 3 lin-log, 4 log-lin, 5 log-log.
 */
public class ConnectedPointFunction
{
	public int number;
	/**
	 * The default 2 gives lin-lin, and any code other than 3, 4 or 5 also behaves as lin-lin in
	 * interpolate.
	 */
	public int interp = 2;
	public Vector<ConnectedPoint> point = new Vector<ConnectedPoint>();

	/**
	 * @param number identifying number (DE/DF card number or MT number)
	 */
	public ConnectedPointFunction(int number)
	{
		this.number = number;
	}

	/**
	 * Appends a point; points must be added in ascending x.
	 */
	public void add(double x, double y)
	{
		point.add(new ConnectedPoint(x, y));
	}

	/**
	 * Sets the y value of point i.
	 */
	public void set(int i, double y)
	{
		point.get(i).y = y;
	}

	/**
	 * @return the function at x, interpolated by interp, or 0 outside the table
	 */
	public double value(double x)
	{
		int n = point.size();
		// Outside the closed range from the first x to the last x the result is 0, not the end
		// value; an x equal to an end point counts as inside.
		if(n == 0 || x < point.get(0).x || x > point.get(n-1).x) return 0.;
		int lo = 0, hi = n-1;
		// Narrows to adjacent indices with point[lo].x <= x. For example, with x values 1, 2, 4
		// and x = 3, mid = 1 sets lo = 1, ending with the pair at 2 and 4.
		while(hi-lo > 1){
			int mid = (lo+hi)/2;
			if(point.get(mid).x <= x) lo = mid;
			else hi = mid;
		}
		// lo == hi only for a one-point table, where the range check has already forced x to equal
		// that point; an exact hit returns the stored y without interpolating.
		if(point.get(lo).x == x || lo == hi) return point.get(lo).y;
		return interpolate(point.get(lo), point.get(hi), x);
	}

	/**
	 * Interpolates between p0 and p1 at x.  A log axis with a value that is not
	 * positive falls back to linear on that axis.
	 */
	double interpolate(ConnectedPoint p0, ConnectedPoint p1, double x)
	{
		boolean logX = (interp == 4 || interp == 5) && p0.x > 0. && p1.x > 0. && x > 0.;
		boolean logY = (interp == 3 || interp == 5) && p0.y > 0. && p1.y > 0.;
		// For log x, f = ln(x/x0)/ln(x1/x0). With x0 = 1, x1 = 100 and x = 10 this gives f = 0.5,
		// where lin-lin would give about 0.0909.
		double f = logX ? Math.log(x/p0.x)/Math.log(p1.x/p0.x) : (x-p0.x)/(p1.x-p0.x);
		// Log y interpolates geometrically: y0 = 1, y1 = 100 and f = 0.5 give 10.
		if(logY) return p0.y*Math.pow(p1.y/p0.y, f);
		return p0.y + f*(p1.y-p0.y);
	}

	/**
	 * Removes the points that interpolation between the points kept reproduces
	 * within the relative tolerance relTol.  The first and last points stay.
	 */
	public void collapse(double relTol)
	{
		int n = point.size();
		// With two or fewer points, every point is an end point that must stay.
		if(n < 3) return;
		Vector<ConnectedPoint> kept = new Vector<ConnectedPoint>();
		int a = 0;
		kept.add(point.get(0));
		// Each pass starts at the last kept point a and moves b as far right as reproduces allows.
		// b always advances by at least one, so the loop ends and the last point is always kept.
		while(a < n-1){
			int b = a+1;
			// extend the segment from a as long as every point between is reproduced
			while(b+1 < n && reproduces(a, b+1, relTol)) b++;
			kept.add(point.get(b));
			a = b;
		}
		// kept is a new vector, so the old vector object still holds the full table for anyone who
		// kept a reference to it.
		point = kept;
	}

	/**
	 * @return true if every point strictly between a and b lies within relTol of the
	 *         interpolation from point a to point b
	 */
	boolean reproduces(int a, int b, double relTol)
	{
		ConnectedPoint pa = point.get(a), pb = point.get(b);
		// A zero-width segment cannot be interpolated, so ends with equal x are never merged.
		if(pb.x == pa.x) return false;
		for(int i=a+1; i<b; i++){
			ConnectedPoint p = point.get(i);
			if(p.x == pa.x || p.x == pb.x) return false;   // keep both sides of a step
			double v = interpolate(pa, pb, p.x);
			// The tolerance is relative to the dropped point's own y, so a point with y = 0 must
			// be reproduced exactly. For example, relTol 0.01 and y = 50 allow |v - y| up to 0.5.
			if(Math.abs(v-p.y) > relTol*Math.abs(p.y)) return false;
		}
		return true;
	}

	/**
	 * Writes "keyword =" followed by the x y pairs, three pairs a line, so that
	 * Koffi.readDoubles(keyword) gives them back.
	 */
	public void newKoffi(String keyword, LimitedPrintStream out)
	{
		out.println(keyword+" =");
		for(int i=0; i<point.size(); i++){
			ConnectedPoint p = point.get(i);
			out.print(String.format(" %17.10e %17.10e", p.x, p.y));
			// Ends a line after every third pair and after the last one, so 7 points give lines of
			// 3, 3 and 1 pairs; an empty table writes only the keyword line.
			if(i%3 == 2 || i == point.size()-1) out.println();
		}
	}

	public void print(LimitedPrintStream out)
	{
		out.ffln("  Function @iiiii, interpolation @i, @iiiiii points", number, interp, point.size());
		out.ffln("      #         X               Y");
		for(int i=0; i<point.size(); i++)
			out.ffln("  @iiiii @e.eeeeeeeee @e.eeeeeeeee", i+1, point.get(i).x, point.get(i).y);
	}
}
