/*
 * Scores particle tracks into a box of voxels, built from nine Koffi values, and reports the
 * result. contribute clips each straight track to the box, cuts it at the voxel planes and adds
 * weight times length times response to each voxel it crosses, using index to place each piece.
 * After the run, normalize divides by the number of histories and the voxel volume and sets the
 * flag that print shows. average, makeCSV and print all read the same dose array.
 */
package Neptune.TR;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

import java.util.Arrays;

/**
 * A box of voxels scored by a track-length estimator.  Read from a Koffi keyword
 * with the values xmin xmax nx ymin ymax ny zmin zmax nz.  The response passed to
 * contribute decides what is scored (dose equivalent, deposited dose, flux...).
 */
public class DoseMap{
	String name;
	double xmin, xmax, ymin, ymax, zmin, zmax;
	int nx, ny, nz;
	double[][][] dose;
	boolean normalized = false;

	public DoseMap( Koffi kof, String keyword ) throws Exception{
		name = keyword;
		// Exactly nine values are read, and the voxel counts are rounded, so 4.6 becomes 5.
		double[] v = kof.readDoubles( keyword, 9 );
		xmin = v[0];  xmax = v[1];  nx = (int) Math.round( v[2] );
		ymin = v[3];  ymax = v[4];  ny = (int) Math.round( v[5] );
		zmin = v[6];  zmax = v[7];  nz = (int) Math.round( v[8] );
		if( xmax <= xmin || ymax <= ymin || zmax <= zmin || nx < 1 || ny < 1 || nz < 1 )
			throw new Exception( " Error: dose map "+keyword+" needs min < max and at least one voxel on each axis" );
		dose = new double[nx][ny][nz];
	}

	/**
	 * Scores weight * (path length in each voxel) * response for the track of length
	 * dist from the state's position along its direction (dist may be huge: the track
	 * is clipped to the box).
	 * @return the total added to the map
	 */
	public double contribute( TRState st, double dist, double response, LimitedPrintStream screen ) throws Exception{
		// Packing the axes into arrays lets one loop handle x, y and z alike.
		double[] lo = { xmin, ymin, zmin }, hi = { xmax, ymax, zmax };
		double[] p = { st.x, st.y, st.z }, u = { st.mu, st.eta, st.xsi };
		int[] n = { nx, ny, nz };
		// clip the track [0,dist] to the box
		double t0 = 0., t1 = dist;
		for( int a=0; a<3; a++ ){
			// A track parallel to an axis's planes never enters the box if it starts outside that
			// slab. If it starts inside, that axis does not limit the track.
			if( u[a] == 0. ){
				if( p[a] < lo[a] || p[a] > hi[a] ) return 0.;
				continue;
			}
			// For a box x from 0 to 10, a start at x = -5 and mu = 1, ta is 5 and tb is 15. So t0
			// rises to 5, and t1 falls to 15 when dist is larger.
			double ta = ( lo[a]-p[a] )/u[a], tb = ( hi[a]-p[a] )/u[a];
			t0 = Math.max( t0, Math.min( ta, tb ) );
			t1 = Math.min( t1, Math.max( ta, tb ) );
		}
		// An empty or reversed interval means the track misses the box or ends before reaching it.
		if( t1 <= t0 ) return 0.;
		// the voxel planes crossed inside the box split the track into pieces
		double[] t = new double[2+nx+ny+nz];
		int nt = 0;
		t[nt++] = t0;
		t[nt++] = t1;
		for( int a=0; a<3; a++ ){
			if( u[a] == 0. ) continue;
			double step = ( hi[a]-lo[a] )/n[a];
			// Only the inner planes k = 1 to n-1 are tried, because the box faces are already
			// covered by t0 and t1.
			for( int k=1; k<n[a]; k++ ){
				double tk = ( lo[a]+k*step-p[a] )/u[a];
				if( tk > t0 && tk < t1 ) t[nt++] = tk;
			}
		}
		// Only the filled part of the array is sorted, since the unused tail holds zeros.
		Arrays.sort( t, 0, nt );
		double added = 0.;
		// Continuing the example with nx 5, the step is 2 and the planes at 2, 4, 6 and 8 give t =
		// 7, 9, 11 and 13. That makes five pieces of length 2 between 5 and 15.
		for( int k=0; k+1<nt; k++ ){
			double len = t[k+1]-t[k];
			// A piece has zero length when two planes are crossed at the same t, as at a voxel
			// edge or corner.
			if( len <= 0. ) continue;
			// The voxel is found from the midpoint, never from an end that lies exactly on a
			// plane, so each piece falls clearly inside one voxel.
			double tm = 0.5*( t[k]+t[k+1] );
			int i = index( p[0]+tm*u[0], xmin, xmax, nx );
			int j = index( p[1]+tm*u[1], ymin, ymax, ny );
			int l = index( p[2]+tm*u[2], zmin, zmax, nz );
			double c = st.weight*len*response;
			dose[i][j][l] += c;
			added += c;
		}
		return added;
	}

	/** Voxel index of coordinate v on an axis of n voxels, kept inside the map. */
	static int index( double v, double lo, double hi, int n ){
		// Math.floor, unlike a cast, rounds negative values down. With lo 0, hi 10 and n 5, v = 10
		// gives 5, which is clamped to 4.
		int i = (int) Math.floor( ( v-lo )/( hi-lo )*n );
		return Math.max( 0, Math.min( n-1, i ) );
	}

	/**
	 * Divides the scores by the number of histories and the voxel volume.
	 */
	public void normalize( long n ){
		// For a box 10 long on each axis with 5 voxels per axis, the volume is 2*2*2 = 8.
		double volume = ( xmax-xmin )/nx*( ymax-ymin )/ny*( zmax-zmin )/nz;
		for( int i=0; i<nx; i++ )
			for( int j=0; j<ny; j++ )
				for( int k=0; k<nz; k++ )
					dose[i][j][k] /= n*volume;
		// The flag only changes the label that print shows.
		normalized = true;
	}

	/**
	 * @return the mean over the voxels of the map
	 */
	public double average(){
		double sum = 0.;
		for( int i=0; i<nx; i++ )
			for( int j=0; j<ny; j++ )
				for( int k=0; k<nz; k++ )
					sum += dose[i][j][k];
		// The sum is divided by the voxel count, not the volume, so this is the plain mean of the
		// stored values whether or not normalize has run.
		return sum/( nx*ny*nz );
	}

	/**
	 * Writes the map as CSV: per z plane a line "For z =", a header of x voxel centres,
	 * then one row per y centre with the values.
	 */
	public void makeCSV( LimitedPrintStream cfile ){
		double dx = ( xmax-xmin )/nx, dy = ( ymax-ymin )/ny, dz = ( zmax-zmin )/nz;
		cfile.ffln( " Dose map "+name );
		for( int k=0; k<nz; k++ ){
			// With zmin 0 and dz 2, the plane centres are 1, 3, 5 and so on.
			cfile.ffln( " For z = @fff.fff ", zmin+( k+.5 )*dz );
			for( int i=0; i<nx; i++ )
				cfile.ff( ",@fff.fff ", xmin+( i+.5 )*dx );
			cfile.ffln( "" );
			for( int j=0; j<ny; j++ ){
				cfile.ff( "@fff.fff ", ymin+( j+.5 )*dy );
				for( int i=0; i<nx; i++ )
					cfile.ff( ",@e.eeeeeeee ", dose[i][j][k] );
				cfile.ffln( "" );
			}
			cfile.ffln( "" );
		}
	}

	public void print( LimitedPrintStream p ){
		p.ffln( "\n  Dose map "+name+( normalized ? " (per history per unit volume)" : "" ) );
		p.ffln( "    x @ffff.fff to @ffff.fff in @iii, y @ffff.fff to @ffff.fff in @iii, z @ffff.fff to @ffff.fff in @iii",
			xmin, xmax, nx, ymin, ymax, ny, zmin, zmax, nz );
	}
}
