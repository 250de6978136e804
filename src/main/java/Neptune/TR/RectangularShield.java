/*
 * Describes an axis-aligned box shield parsed from eight strings of the shields keyword, starting
 * at a given offset. findSide gives the face nearest a state's position. findIntersectionDistance
 * gives how far along the state's direction the next face lies. The constructor does not set tr.
 */
package Neptune.TR;

import Neptune.io.LimitedPrintStream;

/**
 * A box shield whose slab response comes from a TR file.  Read from 8 values of the
 * shields keyword: name trFile xmin xmax ymin ymax zmin zmax.  Sides are numbered
 * 0..5 = -x,+x,-y,+y,-z,+z (the faces at xmin, xmax, ymin, ymax, zmin, zmax).
 */
public class RectangularShield extends Shield{
	public String trName;
	public TR tr;
	public double xmin, xmax, ymin, ymax, zmin, zmax;

	/**
	 * The start offset lets several shields share one values array. A value that is not a number
	 * makes parseDouble throw NumberFormatException.
	 */
	public RectangularShield( int start, String[] values ){
		name   = values[start];
		trName = values[start+1];
		xmin = Double.parseDouble( values[start+2] );
		xmax = Double.parseDouble( values[start+3] );
		ymin = Double.parseDouble( values[start+4] );
		ymax = Double.parseDouble( values[start+5] );
		zmin = Double.parseDouble( values[start+6] );
		zmax = Double.parseDouble( values[start+7] );
	}

	/**
	 * @return the side 0..5 whose face is nearest the state's position
	 */
	public int findSide( TRState st ){
		double[] d = { Math.abs( st.x-xmin ), Math.abs( st.x-xmax ), Math.abs( st.y-ymin ),
		               Math.abs( st.y-ymax ), Math.abs( st.z-zmin ), Math.abs( st.z-zmax ) };
		int side = 0;
		// The strict comparison keeps the lower side on ties. For x from 0 to 10, a point at x =
		// 9.9 is 0.1 from xmax, so it gets side 1.
		for( int i=1; i<6; i++ )
			if( d[i] < d[side] ) side = i;
		return side;
	}

	/**
	 * Distance along the state's direction to the box (slab method): the entry distance
	 * if it is at least tol, else the exit distance if that is at least tol, else -1
	 * (also when the ray misses the box).
	 */
	public double findIntersectionDistance( TRState st, double tol ){
		double[] lo = { xmin, ymin, zmin }, hi = { xmax, ymax, zmax };
		double[] p = { st.x, st.y, st.z }, u = { st.mu, st.eta, st.xsi };
		double tNear = -Double.MAX_VALUE, tFar = Double.MAX_VALUE;
		for( int a=0; a<3; a++ ){
			// A ray parallel to this axis's faces misses the box if it starts outside that slab.
			if( u[a] == 0. ){
				if( p[a] < lo[a] || p[a] > hi[a] ) return -1.;
				continue;
			}
			double t1 = ( lo[a]-p[a] )/u[a], t2 = ( hi[a]-p[a] )/u[a];
			tNear = Math.max( tNear, Math.min( t1, t2 ) );
			tFar  = Math.min( tFar,  Math.max( t1, t2 ) );
		}
		if( tNear > tFar ) return -1.;
		// tol skips the face the state stands on. There tNear is about 0, below tol, so the exit
		// distance is returned. From inside the box tNear is negative, which also returns the
		// exit.
		if( tNear >= tol ) return tNear;
		if( tFar >= tol ) return tFar;
		return -1.;
	}

	public void print( LimitedPrintStream p ){
		p.ffln( "  Shield "+name+" with TR file "+trName );
		p.ffln( "    x @ffff.ffff to @ffff.ffff, y @ffff.ffff to @ffff.ffff, z @ffff.ffff to @ffff.ffff", xmin, xmax, ymin, ymax, zmin, zmax );
	}
}
