/*
 * A mutable x,y pair that ConnectedPointFunction stores, searches by x and edits in place.
 */
package Neptune.montecarlo;

/**
 * Class <code>ConnectedPoint</code> is one (x,y) point of a ConnectedPointFunction.
 */
public class ConnectedPoint
{
	public double x, y;

	public ConnectedPoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
}
