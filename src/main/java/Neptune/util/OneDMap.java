package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Cell;
import Neptune.oktoc.Hole;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;
import Neptune.oktoc.OktocProblem;
import Neptune.oktoc.Unit;

/** Class for calculating the dose around a uniform source in space.
 * @class OneDMap
 *
 */
public class OneDMap {
	
 	LimitedPrintStream screen;
 	LimitedPrintStream search;
 	Koffi kof;
 	boolean debug = false; //!< true to print ray information on the screen.
 	/**
 	 * Set by every findDistanceToClosestCell call and read right after it. The initial value never
 	 * serves as a distance.
 	 */
 	double distanceToClosestCell = 1E40; //!< distance to boundary between cells determined in findDistanceToClosestCell.
 	/**
 	 * iMu selects the mu column of yield and total cross section used by every ray.
 	 */
 	int nMu,iMu;
 	int nSource;
 	double[][] pos;
 	double[][] sdir;
 	double[][] yield;
 	double[] mu;
	Cell[] sourceCell;
	Cell currentCell;
	Unit currentUnit;
	Hole currentHole;
	/**
	 * The cell or hole the ray crossed out of last; it is not re-entered at zero distance, so a
	 * ray grazing an edge moves on.
	 */
	Object lastLeft;
	double xmin,xmax;
	double ymin,ymax;
	double zmin,zmax;
	int nx,ny,nz;
	double[][] attenuationCoefs;
	/**
	 * Indexed [x][y][z] by grid cell. Values are summed over all sources.
	 */
	double[][][] dose;
	
 	/**
 	 * Static method for testing routines of this class.
 	 * @param arg [0] is the name of a text file containing the koffi input records.
 	 */
 	public static void main(String[] arg) {
 		try {
 			if (arg.length<1)
 				throw new Exception(" Not enough arguments in call.");

 			OneDMap oneDMap = new OneDMap(arg);
 			oneDMap.calculateDose();
	 		oneDMap.makeCSV("OneDMap.csv");
 			
 		} catch(Exception ex) {
 			ex.printStackTrace(System.out);
 		}
 	}
 	
 	/**
 	 * Constructor.
 	 * @param arg [0] --  the name of the input file containing the koffi records.
 	 * @throws Exception
 	 */
 	public OneDMap(String[] arg) throws Exception {
 		screen = new LimitedPrintStream( System.out );
 		Koffi kof = new Koffi( arg[ 0 ] );
		
		nMu = kof.count("mu");
		mu = kof.readDoubles("mu",nMu);
		screen.ffln("\n Mu values:");
		for (int m=0; m<nMu; m++) 
			screen.ffln(" @ii  @.ffffff ",m+1,mu[m]);
 		
 		//----------- Assemble data about source(s) -------------------
	    nSource = kof.count("yield");
	    // "yield" holds nSource*nMu values, source by source. With 2 sources and 3 mu values, y[5]
	    // becomes yield[1][2]. Integer division drops any remainder.
	    double[] y = kof.readDoubles("yield",nSource);
		nSource /= nMu;	    
	    yield = new double[nSource][nMu];
		for (int i=0; i<nSource; i++)
			for (int m=0; m<nMu; m++) 
				yield[i][m] = y[i*nMu+m];
		// pos and direction each take three values per source, in x, y, z order.
		double[] p = kof.readDoubles("pos",3*nSource);
	    pos = new double[nSource][3];
	    double[] sd = kof.readDoubles("direction",nSource*3);
	    sdir = new double[nSource][3];
	    sourceCell = new Cell[nSource];
	    for (int i=0; i<nSource; i++) {
	    	screen.ffln("\n For Source #"+(i+1)+":");
	    	pos[i][0] = p[i*3];
	    	pos[i][1] = p[i*3+1];
	    	pos[i][2] = p[i*3+2];
	    	for (int m=0; m<nMu; m++) screen.ffln("  Source strength (yield): @e.eeeeeeee ",yield[i][m]);
	    	screen.ffln("\n  Source position:\n   x: @fff.ffff ",pos[i][0]);
	    	screen.ffln("   y: @fff.ffff ",pos[i][1]);
	    	screen.ffln("   z: @fff.ffff ",pos[i][2]);
	    	sdir[i][0] = sd[i*3];
	    	sdir[i][1] = sd[i*3+1];
	    	sdir[i][2] = sd[i*3+2];
	    	screen.ffln("\n  Source direction:\n    mu: @fff.ffff ",sdir[i][0]);
	    	screen.ffln("   eta: @fff.ffff ",sdir[i][1]);
	    	screen.ffln("   xsi: @fff.ffff ",sdir[i][2]);
	    }
		
	    //------------ Set up grid -------------------------------------
	    double[] g = kof.readDoubles("grid",9);
	    xmin = g[0];
	    xmax = g[1];
	    nx = (int)(g[2]+0.5);
	    ymin = g[3];
	    ymax = g[4];
	    ny = (int)(g[5]+0.5);
	    zmin = g[6];
	    zmax = g[7];
	    nz = (int)(g[8]+0.5);
	    screen.ffln("\n  Grid definition:");
	    screen.ffln("   xmin: @fff.ffff xmax: @fff.ffff nx: @iii ",xmin,xmax,nx);
	    screen.ffln("   ymin: @fff.ffff ymax: @fff.ffff ny: @iii ",ymin,ymax,ny);
	    screen.ffln("   zmin: @fff.ffff zmax: @fff.ffff nz: @iii ",zmin,zmax,nz);
	    
	    //-------------Assemble the problem geometry, as well as block 25. ----------
	    OktocProblem oktoc = new OktocProblem( arg );
	
		String geomPlusBlock25 = kof.readString("kenoInput");
		String[] tlines =	OktocProblem.readLines(geomPlusBlock25);
		oktoc.readCSAS25Units(tlines);
		oktoc.globalUnit.print(screen);
		// The material array must be built here, because attenuationCoefs is sized from it next.
		oktoc.createMatArray();
		
		//----------- Set up attenuation coefficients for the  cells ----
	    double[] c = kof.readDoubles("attenuationCoefs",oktoc.materials.length*nMu);
	    attenuationCoefs = new double[oktoc.materials.length][nMu];
	    for (int i=0; i<oktoc.materials.length; i++) 
	    	for (int m=0; m<nMu; m++) 
	    		attenuationCoefs[i][m] = c[i*nMu+m];
	    screen.ffln("\n Number of materials is @ii: ",oktoc.materials.length);    
	    for (int i=0; i<oktoc.materials.length; i++) {
				oktoc.materials[i].print(screen);
				oktoc.materials[i].total = new double[nMu];
				for (int m=0; m<nMu; m++) {
					// Each input value is the reciprocal of the total cross section: 2.0 gives 0.5
					// per unit length. An input of zero gives an infinite total.
					oktoc.materials[i].total[m] = 1./attenuationCoefs[i][m];
					screen.ffln("    Total cross section @ii is @ff.fffff ",
	    	    		m+1,oktoc.materials[i].total[m]);
				}
	    }
	   
	    //---------- Find the cell each source is in. ---------------------
		sourceCell = new Cell[nSource];
		for (int i=0; i<nSource; i++) {
			// Every ray from this source starts in this cell. Source positions are in global-unit
			// coordinates.
			sourceCell[i] = oktoc.globalUnit.findCell(pos[i][0],pos[i][1],pos[i][2]);
			screen.ffln("\n Cell for source #@iii is:",i);
			sourceCell[i].print(screen);
		}
		// The array is allocated once and calculateDose only adds to it, so a second call doubles
		// every value.
		dose = new double[nx][ny][nz];
 	}

 			
 	/**
 	 * Routine for generating a CSV output file with the dose as a function of position.  
 	 * The units of the dimensions will be those used in specifying the source positions.
 	 * @param filename a string containing the name of the file that should be created.
 	 * @throws Exception
 	 */
	public void makeCSV(String filename) throws Exception { 
 		LimitedPrintStream cfile = new LimitedPrintStream(filename);
 		// dx is the cell width. Starting half a cell below the minimum makes the first += land on
 		// the first centre. For xmin 0, xmax 10 and nx 5, the centres are 1, 3, 5, 7, 9.
 		double dx = (xmax-xmin)/nx;
 		double dy = (ymax-ymin)/ny;
 		double dz = (zmax-zmin)/nz;
 		double x,y,z;
 		
 	   	z = zmin - dz/2.;
 		for (int ir=0; ir<nz; ir++) {
 		   	z += dz;
 		   	// Each z plane gets a header row of x centres after an empty first field. One row per
 		   	// y follows, giving y and then the dose values.
 		   	cfile.ffln(" For z = @fff.fff ",z);
 		   	y = ymin - dy/2.;
 		   	x = xmin - dx/2.;
 		   	for (int j=0; j<nx; j++) {
 		   		x += dx;
 		   		cfile.ff(",@fff.fff ",x);
 		   	}
 		   	cfile.ffln("");
 		   	for (int i=0; i<ny; i++) {
 		   		y += dy;
 		   		cfile.ff("@fff.fff ",y);
 		   		x = xmin - dx/2.;
 		   		for (int j=0; j<nx; j++) {
 		   			x += dx;
 		   			cfile.ff(",@e.eeeeeeee ",dose[j][i][ir]);
 		   		}
 		   		cfile.ffln("");
 		   	}
 		   	cfile.ffln("");
 		}
 		cfile.ffln("");
 	}
 	
	/**
	 * Routine for calculating the dose at each grid point from all sources.  
	 * @throws Exception
	 */
 	public void calculateDose() throws Exception {	
 		
 		for (int source=0; source<nSource; source++) {
 			double dx = (xmax-xmin)/nx;
 			double dy = (ymax-ymin)/ny;
 			double dz = (zmax-zmin)/nz;
 			double x,y,z;
	
 			z = zmin - dz/2.;
 			for (int ir=0; ir<nz; ir++) {
 				z += dz;
 				y = ymin - dy/2.;
 				x = xmin - dx/2.;
 				for (int j=0; j<nx; j++) {
 					x += dx;
 				}
 				for (int i=0; i<ny; i++) {
 					y += dy;
 					x = xmin - dx/2.;
 					for (int j=0; j<nx; j++) {
 						x += dx;
 						double attenuation = calculateAttenuation(x,y,z,source);
 						// Each source adds its yield for mu column iMu times the attenuated point
 						// kernel.
 						dose[j][i][ir] += yield[source][iMu] * attenuation;
 					}
 				}
 			}
 		}
 	}
 	
	/**
	 * Routine for actually calculating the attenuation as a function of position.  
	 * @param x
	 * @param y
	 * @param z
	 * @param source
	 * @throws Exception
	 */
 	double calculateAttenuation(double x, double y,double z, int source) throws Exception {
 		
  		//-----------------  Calculate step-by-step through cells ----
  		double x0 = pos[source][0];
  		double y0 = pos[source][1];
  		double z0 = pos[source][2];
  		// dist is the squared distance, so factor is 1/(4πr²). A cell centre exactly at a source
  		// has no ray: its dose is the infinite factor.
  		double dist = (x-x0) * (x-x0) + (y-y0) *(y-y0) + (z-z0)*(z-z0);
  		double sqrtd = Math.sqrt(dist);
  		double factor = (1./(4.*Math.PI*dist));
  		double attenuation = 0;
  		if (dist == 0.) return factor;
		if (debug) screen.ffln(" Heading to @fff.fff @fff.fff @fff.fff ",x,y,z);
		// Each ray restarts in the source's cell. From here on, x0, y0 and z0 are in the
		// coordinates of currentUnit.
		currentCell = sourceCell[source];
		currentUnit = currentCell.unit;
		currentHole = null;
		Hole.stack.clear();
		lastLeft = null;
		//------------ Get the direction of the ray ---------------
		double dx = x - x0;
		double dy = y - y0;
		double dz = z - z0;
		double l = Math.sqrt(dx*dx+dy*dy+dz*dz);
		double ux = dx / l;
		double uy = dy / l;
		double uz = dz / l;
		if (debug) screen.ffln(" Direction is @fff.fff @fff.fff @fff.fff ",ux,uy,uz);
		boolean running = true;
		//---------------  Loop over the track segments -----------------
		while (running) {
			if (debug) screen.ffln("\n Track segment from @fff.fff @fff.fff @fff.fff ",x0,y0,z0);
			if (debug) screen.ffln("     with distance yet to go of @fff.fff ",sqrtd);
			int target = findDistanceToClosestCell(x0,y0,z0,ux,uy,uz);
			if (debug) screen.ffln("   found next segment is length @fff.fff ",distanceToClosestCell);
			// Only material[0] is used. A null material is void and adds no attenuation.
			Material mat = currentCell.material[0];
			if (debug && mat == null) screen.ffln("   in a cell with cross section 0.");
			if (debug && mat != null) screen.ffln("   in a cell with cross section @fff.fff ",mat.total[iMu]);
	    	//------------ Add to the attenuation for this segment ------------
			if (mat != null) {
  				// min stops the final segment at the grid point instead of the far boundary.
  				attenuation += Math.min(distanceToClosestCell,sqrtd) * mat.total[iMu];
			}
			if (debug) screen.ffln("   which increased the attenuation to @fff.fff ",attenuation);
			if (sqrtd < distanceToClosestCell) {
				if (debug) screen.ffln(" point was reached before end of this segment");
				//------------ Final segment ----------------------
				break;
			}			

			//-------------- not a final segment of the ray, prepare to continue ---------
			sqrtd -= distanceToClosestCell;
			if (debug) screen.ffln("  Segment was reached, the remaining distance is @fff.fff ",sqrtd);
			// A remainder under Cell.epsilon counts as arriving exactly on a boundary.
			if (sqrtd < Cell.epsilon) break; // point is reached, ended up between two cells.
			x0 += distanceToClosestCell*ux;
			y0 += distanceToClosestCell*uy;
			z0 += distanceToClosestCell*uz;
	    	// A cell's number is its array index. number-1 is the next inner cell, number+1
	    	// encloses it, and nCell-1 is the outermost cell of a unit.
	    	lastLeft = currentCell;
	    	if (target == -2) { //------- go to the next inner cell ------------
	    		currentCell = currentUnit.cells[currentCell.number-1];
			} else if (target == -1) { //--------- Go to enclosing cell -----------------
				// Leaving a unit's outermost cell returns to the cell holding the hole, and adds
				// the hole offset back. With no hole, the ray has left the global unit and stops.
				if (currentCell.number == (currentUnit.nCell-1)) { // ready to go up
					boolean inSource = true;
					if (currentHole == null) {
						running = false;
					} else {
						lastLeft = currentHole;
						currentCell = currentHole.cell;
						x0 += currentHole.x;
						y0 += currentHole.y;
						z0 += currentHole.z;
						if (debug) screen.ffln("\n because went to enclosing cell pos is now @fff.fff @fff.fff @fff.fff ",x0,y0,z0);
						currentUnit = currentCell.unit;
						if (Hole.stack.empty()) 
							currentHole = null;
						else 
							currentHole = Hole.stack.pop();
					}
				} else 
					currentCell = currentUnit.cells[currentCell.number+1];
			} else {	//---------go in to the hole ------------------------
				// Hole.stack keeps the enclosing holes so nested holes unwind in order. It is
				// static and shared by every instance.
				if (currentHole != null) Hole.stack.push(currentHole);
				currentHole = currentCell.holes[target];
				currentUnit = currentHole.unit;
				currentCell = currentUnit.cells[currentUnit.nCell-1];
				// Coordinates inside a hole are relative to the hole's offset.
				x0 -= currentHole.x;
				y0 -= currentHole.y;
				z0 -= currentHole.z;

				if (debug) screen.ffln("\n because went into a hole, pos is now @fff.fff @fff.fff @fff.fff ",x0,y0,z0);
			}
 			currentUnit = currentCell.unit;
		}
  		// For example, a summed attenuation of 2 gives factor*0.135.
  		return factor * Math.exp(-attenuation);
	}
 	
	/**
	 * A routine which finds the distance along the ray to the nearest cell boundary.
	 * It sets the value, distanceToClosestCell, and it finds the the nearest object boundary, where that is.
	 * @param x the x position.
	 * @param y the y position.
	 * @param z the z position.
	 * @param ux the x component of the unit vector indicating the direction of the ray.
	 * @param uy the y component of the unit vector.
	 * @param uz the z component of the unit vector.
	 * @return the index of the hole entered or value of -1 (enclosing cell) or -2 (next inner cell).
	 * @throws Exception
	 */
	public int findDistanceToClosestCell(double x,double y,double z, double ux, double uy, double uz) throws Exception {
		// The -999 sentinel survives only if no candidate is nearer than Oktoc.LARGE.
		int target = -999;
		double distanceToClosest = Oktoc.LARGE;
		// Strict > comparisons let ties keep the earlier candidate: the outer boundary, then the
		// inner cell, then the lowest hole index.
		double distance = currentCell.distanceTo(x,y,z,ux,uy,uz,true);
		if (distance<0) distance = 0;
  		if (distanceToClosest > distance) {
  			distanceToClosest = distance;
  			target = -1;
  		}
		if (currentCell.number > 0) {
			Cell inner = currentUnit.cells[currentCell.number-1];
			distance = inner.distanceTo(x,y,z,ux,uy,uz,false);
			if (distance<0) distance = 0;
			if (distanceToClosest > distance && !(inner == lastLeft && distance < Cell.epsilon)) {
				distanceToClosest = distance;
				target = -2;
			}
		}
		for (int h=0; h<currentCell.nHoles; h++) {
			Hole hole = currentCell.holes[h];
			Unit u = hole.unit;
			// Hole distances are measured in the hole's own coordinates against its outermost
			// cell. Holes at -epsilon or further behind are skipped, and so is the hole just left.
			distance = u.cells[u.nCell-1].distanceTo(x-hole.x,y-hole.y,z-hole.z,ux,uy,uz,false);
			if (distance > -Cell.epsilon && !(hole == lastLeft && distance < Cell.epsilon)) {
				if (distanceToClosest > distance) {
					distanceToClosest = distance;
					target = h;
				}
			}
		}
		if (distanceToClosest < 0) distanceToClosest = 0;
		distanceToClosestCell = distanceToClosest;	
		if (target < -998) 
			throw new Exception(" ERROR in findDistanceToClosest Cell");
		return target;
	}
}
