/*
 * Holds a rectangular weight-window mesh and writes it as an MCNP WWINP file named wwinp. The
 * constructor sets only the extents, so the caller must assign mesh, ener and the fine counts nfx,
 * nfy and nfz before calling normalizeToSource or writeMeshWWINP. normalizeToSource rescales the
 * windows of each particle by one factor so that the source cell reaches sourceWindow.
 * writeMeshWWINP then streams the header, the geometry, the energy bounds and the windows through
 * the inner Values writer, which packs the numbers six to a line.
 */
package Neptune.MCNP;

import Neptune.io.LimitedPrintStream;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rectangular MCNP weight-window mesh: one coarse mesh per axis, split into nfx, nfy, nfz fine
 * meshes, with a window for each fine cell and energy bin of each particle (0 neutron, 1 photon).
 * It is written in the MCNP WWINP layout.
 */
public class Mesh {

	double x0, xmax; // x extent of the mesh
	double y0, ymax; // y extent of the mesh
	double z0, zmax; // z extent of the mesh
	/**
	 * These counts stay 0 until assigned, and findCell and every loop over cells depend on them.
	 */
	int nfx, nfy, nfz; // number of fine meshes along x, y and z
	/**
	 * Weight-window lower bounds, indexed [particle][i][j][k][energy bin].
	 */
	double mesh[][][][][];
	/**
	 * Energy bin edges per particle, ascending, one more than the number of bins.
	 */
	double ener[][];
	/**
	 * Window given to the source cell by normalizeToSource.
	 */
	double sourceWindow = 0.5;

	/**
	 * The lower bounds are stored as x0, y0 and z0, which are also written out as the mesh origin.
	 */
	public Mesh( double xmin, double xmax, double ymin, double ymax, double zmin, double zmax ) {
		this.x0 = xmin;
		this.xmax = xmax;
		this.y0 = ymin;
		this.ymax = ymax;
		this.z0 = zmin;
		this.zmax = zmax;
	}

	/**
	 * Fine cell index of the coordinate v on an axis from lo to hi with n cells; points outside
	 * are taken into the end cells.
	 */
	int findCell( double v, double lo, double hi, int n ) {
		// With lo 0, hi 10 and n 5, v = 7 gives 3.5 and then cell 3. The cast truncates toward
		// zero, so v = -1 gives 0 directly and v = -3 gives -1, which is clamped to 0. v = 10
		// gives 5, which is clamped to 4.
		int i = (int)((v - lo)/(hi - lo)*n);
		if (i < 0) i = 0;
		if (i > n-1) i = n-1;
		return i;
	}

	/**
	 * Scales the windows of each particle so that the cell holding (x,y,z), in the energy bin
	 * holding E, gets sourceWindow. E below the first edge takes the first bin, above the last
	 * edge the last bin.
	 */
	public void normalizeToSource( double x, double y, double z, double E ) {
		int i = findCell(x, x0, xmax, nfx);
		int j = findCell(y, y0, ymax, nfy);
		int k = findCell(z, z0, zmax, nfz);
		for( int p=0; p<mesh.length; ++p) {
			int ne = mesh[p][i][j][k].length;
			int e = 0;
			while (e < ne-1 && E >= ener[p][e+1]) e++;
			// If sourceWindow is 0.5 and the source cell holds 0.25, the factor is 2, so every
			// window of that particle doubles.
			double factor = sourceWindow/mesh[p][i][j][k][e];
			System.out.println(" Particle "+p+" source cell "+i+" "+j+" "+k+" bin "+e
					+" factor "+factor);
			// Every cell and bin of the particle is scaled by the same factor, so the ratios
			// between windows are kept.
			for( int ii=0; ii<nfx; ++ii)
				for( int jj=0; jj<nfy; ++jj)
					for( int kk=0; kk<nfz; ++kk)
						for( int ee=0; ee<mesh[p][ii][jj][kk].length; ++ee)
							mesh[p][ii][jj][kk][ee] *= factor;
		}
	}

	/**
	 * Writes the file "wwinp": header (if iv ni nr), energy bins per particle, the fine and coarse
	 * mesh counts with the origin, the coarse mesh of each axis, and per particle the upper energy
	 * bounds followed by the windows, x fastest, then y, then z, one energy bin after the other.
	 */
	public void writeMeshWWINP() throws Exception {
		LimitedPrintStream out = new LimitedPrintStream("wwinp");
		System.out.println(" Writing weight windows to wwinp");
		int ni = mesh.length;
		// The header carries 1, 1, the particle count and 10, then a timestamp. ni comes from
		// mesh.length, so ener needs a row for every particle index of mesh.
		out.ffln("@iiiiiiiii@iiiiiiiii@iiiiiiiii@iiiiiiiii                    @aaaaaaaaaaaaaaaaaa",
				1, 1, ni, 10, new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date()));
		for( int p=0; p<ni; ++p)
			out.ff("@iiiiiiiii", ener[p].length-1);
		out.ffln("");
		// One Values object serves all blocks, and each end() closes a partly filled line so that
		// the next block starts on a fresh line.
		Values v = new Values(out);
		v.add(nfx); v.add(nfy); v.add(nfz); v.add(x0); v.add(y0); v.add(z0);
		v.end();
		// These are the coarse mesh counts of 1 on each axis, followed by one more 1.
		v.add(1); v.add(1); v.add(1); v.add(1);
		v.end();
		// one coarse mesh per axis: origin, then fine mesh ratio 1, coarse end, fine count
		v.add(x0); v.add(1); v.add(xmax); v.add(nfx);
		v.end();
		v.add(y0); v.add(1); v.add(ymax); v.add(nfy);
		v.end();
		v.add(z0); v.add(1); v.add(zmax); v.add(nfz);
		v.end();
		for( int p=0; p<ni; ++p) {
			// Starting at index 1 writes only the upper edges: edges 0, 1 and 10 write 1 and 10.
			for( int e=1; e<ener[p].length; ++e)
				v.add(ener[p][e]);
			v.end();
			for( int e=0; e<ener[p].length-1; ++e) {
				// k is the outer loop and i the inner one, so x varies fastest within each energy
				// bin.
				for( int k=0; k<nfz; ++k)
					for( int j=0; j<nfy; ++j)
						for( int i=0; i<nfx; ++i)
							v.add(mesh[p][i][j][k][e]);
				// With nfx 4, nfy 3 and nfz 2, the 24 values fill exactly 4 lines. The sixth add
				// of each line has already closed it, so this end() writes nothing more.
				v.end();
			}
		}
		out.close();
	}

	/**
	 * Writes values six to a line, 13 columns each (Fortran 6g13.5).
	 */
	class Values {
		LimitedPrintStream out;
		int n = 0;
		Values( LimitedPrintStream out ) {
			this.out = out;
		}
		void add( double value ) {
			// The sixth value closes the line at once, so n never goes past 6.
			out.ff(" @e.eeeeeeeee", value);
			if (++n == 6) end();
		}
		void end() {
			// Skipping when n is 0 keeps a block that ended exactly on a sixth value from leaving
			// a blank line.
			if (n > 0) out.ffln("");
			n = 0;
		}
	}
}
