/*
 * Stores an adjoint flux on radial bins, with the neutron groups first and then the photon groups,
 * and turns it into weight-window values on a Cartesian mesh. Data comes in through the array
 * constructor or through read, which parses the same binary layout that store writes: neutron
 * edges, photon edges, contrib per group, radial edges, then nr rows of ng+gg flux values. store
 * ends by calling makeWWINP, which takes each mesh cell centre's radius, finds its bin with findR,
 * and fills a Mesh with inverse fluxes. getSpectrum interpolates between radial rows, and findR
 * builds its lookup table on its first call.
 */
package Neptune.MCNP;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AdjointFlux {
	
	int ng; //	Number of neutron energy bins
	int gg; //	Number of photon energy bins
	int nr; // number of radial bins
	double nener[]; // neutron energy bin edges
	double gener[]; // photon energy bin edges
	double rad[]; // radial bin edges
	double flux[][]; // adjoint flux

	/**
	 * Per-radial-bin sums of the flux, neutron groups in row 0 and photon groups in row 1; only
	 * the array constructor fills it.
	 */
	double totFlux[][];
	double contrib[];
	/**
	 * findRptr[i] is a radial bin index at or below the bin holding radius i*drptr, so findR can
	 * start its scan there.
	 */
	int findRptr[];
	double drptr;
	int nptr = 1000;
	
	/**
	 * Reads the binary file named by the first argument and prints the interpolated spectrum at x
	 * = 0, 5, ..., 495.
	 */
	public static void main( String[] arg ) {
		try {
			System.out.println(" Got to 1");
			AdjointFlux me = new AdjointFlux();
			System.out.println(" Got to 2");
			me.read(arg[0]);
			double x = 0, dx= 5;
			for( int i=0; i<100; ++i) {
				x = i * dx;
				System.out.println(" x is "+x);
				me.print(me.getSpectrum(x));
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public AdjointFlux() {
		
	}
	
	/**
	 * The input flux is indexed [slab][group][radial] and only slab 0 is used; it is transposed
	 * here to [radial][group]. totFlux[1] needs no reset because a new Java array starts at zero.
	 */
	public AdjointFlux( double[] nener, double[] gener, double[] rad, double[][][] flux,
			double[] contrib ) throws Exception {
		this.nener = nener;
		this.gener = gener;
		ng = this.nener.length - 1;
		gg = this.gener.length - 1;
		this.rad = rad;
		nr = this.rad.length - 1;
		this.flux = new double[nr][ng+gg];
		totFlux = new double[2][nr];
		for (int ir=0; ir<nr; ++ir) {
			totFlux[0][ir] = 0;
			for( int j=0; j< ng; ++j)  {
				this.flux[ir][j] = flux[0][j][ir];
				totFlux[0][ir] += this.flux[ir][j];
			}
			for( int j=ng; j< ng+gg; ++j)  {
				this.flux[ir][j] = flux[0][j][ir];
				totFlux[1][ir] += this.flux[ir][j];
			}
		}
		// contrib must hold at least ng+gg values.
		this.contrib = new double[ng+gg];
		for (int ie=0; ie<ng+gg; ++ie) {
			this.contrib[ie] = contrib[ie];
		}
	}
	

	
	/**
	 * Every value is written with DataOutputStream, so read must take the same fields in the same
	 * order. After writing, a 50 x 50 x 5 mesh is built from the stored flux.
	 */
	public void store( String filename ) throws Exception {
		DataOutputStream dos = new DataOutputStream( new FileOutputStream(filename) );
		System.out.println(" Storing adjoint flux in "+filename);
		System.out.println(" ng gg " + ng + " " + gg);
		dos.writeInt(ng);
		for( int i=0; i<ng+1; ++i) 
			dos.writeDouble(nener[i]);
		dos.writeInt(gg);
		for( int i=0; i<gg+1; ++i) 
			dos.writeDouble(gener[i]);
		for( int i=0; i<ng+gg; ++i) 
			dos.writeDouble(contrib[i]);
		dos.writeInt(nr);
		for( int i=0; i<nr+1; ++i) 
			dos.writeDouble(rad[i]);
		for( int i=0; i<nr; ++i) {
			for( int j=0; j<ng+gg; ++j) 
				dos.writeDouble(flux[i][j]);
		}
		
		System.out.println(" wwinp done ");
		
		this.makeWWINP(50,50,5);

}
	
	public void read(String filename) throws Exception {
		DataInputStream dis = new DataInputStream( new FileInputStream(filename) );
		System.out.println(" Reading adjoint flux from "+filename);
		ng = dis.readInt();
		nener = new double[ng+1];
		for( int i=0; i<ng+1; ++i) 
			nener[i] = dis.readDouble();
		gg = dis.readInt();
		gener = new double[gg+1];
		for( int i=0; i<gg+1; ++i) 
			gener[i] = dis.readDouble();
		System.out.println(" ng gg " + ng + " " + gg);
		contrib = new double[ng+gg];
		for( int i=0; i<ng+gg; ++i) 
			contrib[i] = dis.readDouble();
		nr = dis.readInt();
		rad = new double[nr+1];
		for( int i=0; i<nr+1; ++i) 
			rad[i] = dis.readDouble();
		flux = new double[nr][ng+gg];
		for( int i=0; i<nr; ++i) {
			for( int j=0; j<ng+gg; ++j) 
				flux[i][j] = dis.readDouble();
		}
	}
	
	/**
	 * The loop stops at the first edge greater than x. If that is rad[0], or x is below every edge
	 * up to rad[nr-1], the end row itself is returned, not a copy. Otherwise the result blends
	 * rows ir-1 and ir. Example: rad {0,10,20}, x=5 stops at ir=1, so f=0.5 and each group is the
	 * mean of rows 0 and 1.
	 */
	double[] getSpectrum( double x ) {
		int ir = 0;
		for( ir=0; ir<nr; ++ir)
			if (x<rad[ir]) break;
		if (ir==0) return flux[0];
		if (ir>nr-1) return flux[nr-1];
		double f = (x-rad[ir-1])/(rad[ir]-rad[ir-1]);
		double[] spectrum = new double[ng+gg];
		for( int j=0; j<ng+gg; ++j)
			spectrum[j] = f*flux[ir][j]+(1-f)*flux[ir-1][j];
		return spectrum;
	}
	
	/**
	 * norm is the largest flux among groups with positive contrib. If no group qualifies, norm
	 * stays 0 and each ratio prints as Infinity or NaN.
	 */
	void print( double[] flux ) {
		System.out.println("\n Printing "+flux.length+" values:");
		double norm = 0;
		for( int j=0; j<flux.length; ++j){
			if (contrib[j]>0 && norm<flux[j] ) norm = flux[j];
		}
		for( int j=0; j<flux.length; ++j){
			System.out.println(" "+j+"+ "+flux[j]+" "+flux[j]/norm+" "+contrib[j]);
		}
	}
	
	void print(  ) {
		System.out.println("\n Printing flux");
		for( int i=0; i<nr; ++i){
			System.out.println(" For x = "+rad[i]);
			for( int j=0; j<ng+gg; ++j)
				System.out.println(" "+j+"+ "+flux[i][j]);
		}
	}
	
	/**
	 * The mesh is a cube spanning plus and minus the outer radius on each axis. Example: outer
	 * radius 100 with nx=50 gives dx=4 and x centres -98, -94, and so on.
	 */
	void makeWWINP(int nx, int ny, int nz) throws Exception {
		Mesh mesh = new Mesh(-rad[rad.length-1], rad[rad.length-1], -rad[rad.length-1], rad[rad.length-1],
				-rad[rad.length-1], rad[rad.length-1]);
		mesh.nfx = nx;
		mesh.nfy = ny;
		mesh.nfz = nz;
		mesh.mesh = new double[2][nx][ny][nz][];
		double dx = (mesh.xmax - mesh.x0)/nx;
		double dy = (mesh.ymax - mesh.y0)/ny;
		double dz = (mesh.zmax - mesh.z0)/nz;
		System.out.println(" rad length is "+ rad.length );
		System.out.println(" flux " + flux.length);
		System.out.println(" flux[0] " + flux[0].length);
		// Edges are stored in reverse order, so mesh group e maps to flux column ng-1-e. For
		// photons it maps to ng+gg-1-e. Example: with ng=3, mesh group 0 uses flux column 2.
		mesh.ener = new double[2][];
		mesh.ener[0] = new double[nener.length];
		// reverse energy bins
		for( int i = 0; i<nener.length; ++i) 
			mesh.ener[0][i] = nener[nener.length-1-i];
		mesh.ener[1] = new double[gener.length];
		// reverse energy bins
		for( int i = 0; i<gener.length; ++i) 
			mesh.ener[1][i] = gener[gener.length-1-i];
		double xd, yd, zd, r;
		int ir;
		// Starting half a cell below x0 and adding dx before each use places every point at a cell
		// centre.
		xd = mesh.x0 - dx/2;
		for( int i=0; i<nx; ++i) {
			yd = mesh.y0 - dy/2;
			xd += dx;
			for( int j=0; j<ny; ++j) {
				zd = mesh.z0 - dz/2;
				yd += dy;
				for( int k=0; k<nz; ++k) {
					zd += dz;
					mesh.mesh[0][i][j][k] = new double[ng];
					r = Math.sqrt(xd*xd+yd*yd+zd*zd);
					ir = findR(r);
					for( int e = 0; e < ng; ++e) {
						// Each value is the inverse of the flux, so a zero flux gives Infinity.
						mesh.mesh[0][i][j][k][e] =  1.0/flux[ir][ng-1-e];
						if (i==0&j==0&k==0&e==0) {
							System.out.println(" ir is "+ir);
							System.out.println(" flux is "+flux[ir][ng-1-e]);
							System.out.println(" msh " + mesh.mesh[0][0][0][0][0]);
						}
					}
					mesh.mesh[1][i][j][k] = new double[gg];
					for( int e = 0; e < gg; ++e) {
						mesh.mesh[1][i][j][k][e] = 1.0/flux[ir][ng+gg-1-e];
					}
				}
			}
		}
		mesh.normalizeToSource(0.01, 0.01, 0.01, 249.0);

		mesh.writeMeshWWINP();


	
	}
	
	/**
	 * Returns the bin idx with rad[idx] <= r < rad[idx+1]. Radii below rad[0] give 0, and radii at
	 * or past the outer edge give the last bin, rad.length-2.
	 */
	int findR(double r) {
		if (findRptr==null) {
			findRptr = new int[nptr];
			double dr = rad[rad.length-1]/nptr;
			drptr = dr;
			// Each slot resumes the scan from the previous slot's bin, which relies on the edges
			// rising.
			for( int i=1; i<nptr; ++i) {
				double r0 = i*dr;
				for( int iptr = findRptr[i-1]; iptr<rad.length-1; ++iptr) {
					findRptr[i] = iptr;
					if (rad[iptr+1]>r0) break;
				}
				
			}
		}
		
		if (r<rad[0]) return 0;
		// Example: rad {0,50,100} gives a step of 0.1, so r=60 lands in slot 600, which holds bin
		// 1. The scan then sees 60<100 at index 2 and returns 1.
		int i = (int)(r/drptr);
		if (i>nptr-1) return rad.length-2;
		for( int iptr = findRptr[i]; iptr<rad.length; ++iptr) {
			if (r<rad[iptr]) return iptr-1;
		}
		return rad.length-2;
		
	}

	

}
