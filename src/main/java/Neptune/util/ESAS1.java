/*
 * Reads a keyword input file, builds a one-dimensional spherical-shell mesh with mixed multigroup
 * neutron and photon cross sections, solves a discrete-ordinates transport problem by source
 * iteration, and reports detector-weighted doses. The constructor calls readKoffiInput, which lays
 * out the mesh through findGeometry and builds the quadrature and alpha coefficients.
 * calculateFlux then sweeps every group per outer pass through inner, which records region totals
 * through calculateRegionCMCoefs. All methods share instance fields such as flux, x, vol, detector
 * and materials, so calculateFlux must run before the reporting methods; makeDosecsv reads forw,
 * which main sets from the calculateFlux result.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ESAS1 {
	
	LimitedPrintStream csv;
	int leg = 1;
	String file;
	/**
	 * Default library name, replaced by the scaleWorkingLibrary keyword in readKoffiInput.
	 */
	String scaleWorkLib = "xn27g19v7";
	int inners;
	boolean[] used;
	boolean noneUsed = true;
	double[] xx;
	String detectorKeyword = "detector";
	int outers;
	boolean diamond0 = false;
	/**
	 * Scalar flux per group and cell from before the current outer pass, compared against flux[0]
	 * to test outer convergence.
	 */
	double[][] fluxo;
	int outer;
	double convergence;
	double[] dxOld;
	boolean[] fixed;
	double[] area;
	int nx0;
	/**
	 * Material number per input region: index into materials plus one, with 0 meaning void, so
	 * code reading materials subtracts one after checking for a positive value.
	 */
	int[] map0;
	String[] matmap;
	double Dose0;
	double muave = 0.0;
	double forwardDose;

	double[][] coefF;
	double[][] cmsourF;
	double[][] leftF;
	double[][] rightF;
	double[][] cmfluxF;
	double[][][] forw;

	double[] detector;
	Material[] materials;
	double[] vol;
	double[] vol3D;
	double r0;
	double[] x;
	/**
	 * Count of cells that belong to input regions; set equal to nx, and every lookup through
	 * mapOriginal is guarded by i < realNX.
	 */
	int realNX;
	/**
	 * Angular flux per cell from the previous direction, carried into the next direction's angular
	 * redistribution term with alpha.
	 */
	double[] pangflux;
	/**
	 * Total source per cell and Legendre moment for the current inner sweep: sout plus
	 * within-group scatter from the previous sweep.
	 */
	double[][] sour;
	/**
	 * Source per cell and moment held fixed during a group's inner iterations: external source
	 * plus scatter from all other groups.
	 */
	double[][] sout;
	double[] fluxi;
	double[][] sext;

	double yield;
	
	/** Number of mesh cells */
	int nx;

	/**
	 * Flux moments indexed [Legendre moment][group][cell]; moment 0 is the scalar flux used for
	 * convergence and doses.
	 */
	double[][][] flux;
	/**
	 * Angular redistribution coefficients, one more than the SN order, filled by the recurrence at
	 * the end of readKoffiInput.
	 */
	double[] alpha;
	int igm;

	LimitedPrintStream screen;

	double[] xsour;

	String sourceKeyword = "source";
	int neutronGroups;
	int photonGroups;
	LimitedPrintStream out;
	String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
	MGLibrary awl;
	double[] neutronEnergyBoundaries;
	double[] neutronEnergy;
	double[] photonEnergyBoundaries;
	double[] photonEnergy;
	double ndose = 0.0;
	double gdose = 0.0;
	double tdose = 0.0;

	Koffi kof;
	
	Quadrature quad = null;
	int snOrder;
	int legendre = 0;

	int[] nDiv;
	/**
	 * Input region index of each fine mesh cell, filled while cells are laid out region by region.
	 */
	int[] mapOriginal;
	double[] dx;
	
	public static void main(String args[]) {
		try {
			if (args.length < 1) {
				throw new Exception(" Not enough arguments in call.");
			}
			// Default output name swaps the input extension, so "case.inp" becomes "case.out"; a
			// second argument overrides it.
			String outfile = newExtension(args[0], "out");
			if (args.length > 1) {
				outfile = args[1];
			}
			ESAS1 esas = new ESAS1(args[0], outfile);

			esas.screen.println(" Calculating FORWARD");
			// Stored in forw because makeDosecsv reads that field, so this assignment must come
			// before makeDosecsv.
			esas.forw = esas.calculateFlux();
			esas.makeDosecsv();
			esas.postProcess();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public ESAS1() throws Exception {
		screen = new LimitedPrintStream(System.out);
	}

	public ESAS1(String infileName, String outfileName) throws Exception {
		this();
		file = infileName;

		// The keyword reader must exist before readKoffiInput runs at the end of the constructor.
		kof = new Koffi(file);

		out = new LimitedPrintStream(outfileName);
		screen.ffln("\n   Input file: " + infileName);
		screen.ffln("  Output file: " + outfileName);
		out.ffln("\n   Input file: " + infileName);
		out.ffln("  Output file: " + outfileName);

		String csvFile = newExtension(infileName, "csv");
		csv = new LimitedPrintStream(csvFile);

		readKoffiInput();
	}

	void readKoffiInput() throws Exception {
		convergence = kof.readDouble("convergence");
		out.ffln("      Convergence = " + convergence);

		snOrder = kof.readInt("sn");
		out.ffln("      SN order is " + snOrder);

		leg = 1;

		inners = kof.readInt("inners");
		out.ffln(" inner iterations = " + inners);

		outers = kof.readInt("outers");
		out.ffln(" outer iterations = " + outers);

		// nx0 boundaries define nx0 - 1 regions, which sizes the nx, dx and map lists.
		nx0 = kof.count("x");
		xx = kof.readDoubles("x", nx0);
		try {
			// When no per-region cell counts are given, counts are derived from dx, either one
			// value per region or a single value for all regions.
			nDiv = kof.readInts("nx", nx0 - 1);
		} catch (Exception e) {
			double[] dxr = new double[nx0 - 1];
			boolean dxIsSingleValue = false;
			try {
				dxr = kof.readDoubles("dx", nx0 - 1);
			} catch (Exception e2) {
				// Only one value of dx was given, not nx0-1.
				dxr[0] = kof.readDouble("dx");
				dxIsSingleValue = true;
			}
			nDiv = new int[nx0 - 1];
			for (int r = 0; r < nx0 - 1; r++) {
				if (dxIsSingleValue) {
					// Truncates and adds one, so boundaries 0 and 10 with dx 3 give (int)(3.33) +
					// 1 = 4 cells; the cells are later given equal widths of 2.5.
					nDiv[r] = (int) ((xx[r + 1] - xx[r]) / dxr[0]) + 1;
				} else {
					nDiv[r] = (int) ((xx[r + 1] - xx[r]) / dxr[r]) + 1;
				}
			}
		}

		scaleWorkLib = kof.readString("scaleWorkingLibrary", "xn27g19v7");
		String[] mats = kof.readStrings("materials", kof.count("materials"));
		materials = new Material[mats.length];
		out.ffln(" MATERIAL LIST");
		for (int i = 0; i < materials.length; i++) {
			out.ffln(" Making material #" + i + " == " + mats[i]);
			materials[i] = new Material(mats[i], kof);
			materials[i].print(out);
		}

		matmap = kof.readStrings("map", nx0 - 1);
		// Build array of material numbers rather than names and voids.
		map0 = new int[nx0 - 1];
		// Check for void, and assemble array.
		for (int reg = 0; reg < matmap.length; reg++) {
			if (matmap[reg].compareTo("void") != 0) {
				// Look for material number.
				for (int j = 0; j < mats.length; j++) {
					if (matmap[reg].compareTo(mats[j]) == 0) {
						// Stores j + 1 so that 0 stays reserved for void.
						map0[reg] = j + 1;
						break;
					} else if (j == mats.length - 1) {
						throw new Exception(" ERROR in map: No material <" + matmap[reg] + "> found\n");
					}
				}
			} else {
				map0[reg] = 0;
			}
		}

		// Total fine cell count is the sum of the per-region counts.
		nx = 0;
		for (int r = 0; r < nx0 - 1; r++) {
			nx += nDiv[r];
		}

		screen.println(" nx is " + nx);

		realNX = nx;
		// Boundary and area arrays have nx + 1 entries, one per cell face.
		x = new double[nx + 1];
		dx = new double[nx];
		dxOld = new double[nx];
		area = new double[nx + 1];
		vol = new double[nx];
		vol3D = new double[nx];
		mapOriginal = new int[nx];
		int cellNumber = 0;
		double x0 = 0.0;

		String type = kof.readString("type", "forward");
		out.ffln("\n\n  Forward calculation\n");

		// extract list of "used" materials
		used = new boolean[materials.length];
		int[] uf = kof.readInts("used", kof.count("used"));
		noneUsed = true;
		// Materials beyond the length of the used list stay unused; noneUsed stays true when no
		// entry is nonzero.
		for (int i = 0; i < materials.length; i++) {
			used[i] = false;
			if (i < uf.length) {
				if (uf[i] != 0) {
					used[i] = true;
					noneUsed = false;
				}
			}
		}

		r0 = xx[0];
		for (int i = 0; i < nx0 - 1; i++) {
			// Each region is split into cells of equal width, so its cells always end exactly on
			// the next boundary.
			double dxo = (xx[i + 1] - xx[i]) / nDiv[i];
			for (int j = 0; j < nDiv[i]; j++) {
				dx[cellNumber + j] = dxo;
				mapOriginal[cellNumber + j] = i;
			}
			cellNumber += nDiv[i];
		}

		// Needs r0, nx and dx filled above; it sets x, area, vol and vol3D.
		findGeometry();
		printGeometry();

		// Static output streams are pointed at the output file before the library is read and
		// materials are mixed.
		Oktoc.screen = out;
		Oktoc.outfile = out;

		scaleLibrary = "c:\\HILO2k\\asc.modified";
		out.ffln("Reading HiLo library from " + scaleLibrary);
		awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");

		neutronEnergyBoundaries = awl.getNeutronEnergies();
		neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
		for (int i = 0; i < neutronEnergy.length; i++) {
			// Representative energy is the midpoint of adjacent boundaries; for example, 2.0 and
			// 1.0 give 1.5.
			neutronEnergy[i] = 0.5 * (neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i + 1]);
		}

		photonEnergyBoundaries = awl.getPhotonEnergies();
		photonEnergy = new double[photonEnergyBoundaries.length - 1];
		for (int i = 0; i < photonEnergy.length; i++) {
			photonEnergy[i] = 0.5 * (photonEnergyBoundaries[i] + photonEnergyBoundaries[i + 1]);
		}

		int iprim = awl.getNumberOfGroups();
		neutronGroups = awl.getNumberOfNeutronGroups();
		photonGroups = awl.getNumberOfPhotonGroups();
		out.ffln(" Group " + iprim + ", n " + neutronGroups + ", g " + photonGroups);

		// Group count and Lmax are set on each material before isotopes are related and cross
		// sections mixed.
		for (int i = 0; i < materials.length; i++) {
			materials[i].igm = iprim;
			materials[i].Lmax = 5;
		}
		if (!Material.relateIsotopesToLibraryNuclides(awl, materials)) {
			throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
		}
		Material.mixAllCrossSections(awl, materials);
		for (int i = 0; i < materials.length; i++) {
			screen.println(" for material " + materials[i].name + " number " + materials[i].number);
		}

		// Groups run neutrons first and then photons, so any index at or above neutronGroups is a
		// photon group.
		igm = iprim;
		out.ffln(" IGM is now " + igm);
		out.ffln(" Neutron groups : " + neutronGroups);
		out.ffln("  Photon groups : " + photonGroups);

		yield = kof.readDouble("multiplier", 1.0);
		if (kof.count("source") == 1) {
			sourceKeyword = kof.readString("source");
			out.ffln("\n Source keyword is " + sourceKeyword);
			// When exactly one source keyword is given, yield is the multiplier times the strength
			// read under that keyword's name plus "Strength".
			yield = yield * kof.readDouble(sourceKeyword + "Strength", 1.0);
			screen.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
		}
		xsour = kof.readDoubles(sourceKeyword, igm);
		// Source spectrum is scaled to sum to one, so entries 2 and 6 become 0.25 and 0.75; yield
		// carries the magnitude.
		xsour = normalize(xsour);

		if (kof.count("detector") == 1) {
			detectorKeyword = kof.readString("detector");
		}
		detector = kof.readDoubles(detectorKeyword, igm);

		out.ffln("  Grp     Source       Detector ");
		out.ffln("  ===  ============ ============");
		for (int i = 0; i < igm; i++) {
			if (i < neutronGroups) {
				out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i, neutronEnergyBoundaries[i], xsour[i],
						detector[i]);
			} else {
				// Photon rows index the photon boundary list after shifting by the neutron group
				// count.
				out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i, photonEnergyBoundaries[i - neutronGroups],
						xsour[i], detector[i]);
			}
		}
		out.ffln("\n  Source strength is " + yield);

		if (quad == null) {
			// Built only once; the Legendre order used to size every flux array comes from the
			// quadrature.
			quad = new Quadrature(1, snOrder, 9);
			quad.addZero();
			quad.makePL();
			this.legendre = quad.legendre;
			quad.print(out);
		}

		// Calculate the alpha's
		alpha = new double[snOrder + 1];
		alpha[0] = 0.0;
		for (int i = 0; i < snOrder; i++) {
			// alpha[m] = alpha[m - 1] - w[m] * mu[m], starting from alpha[0] = 0 and skipping
			// quadrature direction 0; with w[1] = 0.5 and mu[1] = -0.5, alpha[1] is 0.25.
			alpha[i + 1] = alpha[i] - quad.weight[i + 1] * quad.mu[i + 1];
		}

		// Write out the alpha's
		out.ffln("\n\n Alpha values ");
		out.ffln("============= ");
		for (int i = 0; i < snOrder + 1; i++) {
			out.ff(" @ii @ff.ffff\n", i, alpha[i]);
		}

	}

	/**
	 * Compares the flux of the current iteration to that of the last iteration.
	 * 
	 * @param newFlux
	 *                    phi after the iteration
	 * @param oldFlux
	 *                    phi before the iteration
	 * @return the largest relative change in the flux
	 */
	double checkInnerConvergence(double[] newFlux, double[] oldFlux) {
		// Cells whose new flux is exactly zero are skipped; the signed change with the largest
		// magnitude is kept, so old 0.8 against new 1.0 gives 0.2, and an empty array gives 0.
		int nx = newFlux.length;
		double d = 0.0;
		for (int i = 0; i < nx; i++) {
			if (newFlux[i] != 0.0) {
				double dd = 1.0 - oldFlux[i] / newFlux[i];
				if (Math.abs(dd) > Math.abs(d)) {
					d = dd;
				}
			}
		}
		return d;
	}

	/**
	 * Compares the flux of the current iteration to that of the last iteration.
	 * 
	 * @param newFlux
	 *                    phi after the iteration
	 * @param oldFlux
	 *                    phi before the iteration
	 * @return the largest relative change in the flux
	 */
	double checkOuterConvergence(double[][] newFlux, double[][] oldFlux) {
		int ngroups = newFlux.length;
		int nx = newFlux[0].length;
		double d = 0.0;
		// Loops over igm groups, so both arrays need at least igm rows.
		for (int i = 0; i < igm; i++) {
			for (int j = 0; j < nx; j++) {
				if (newFlux[i][j] != 0.0) {
					double dd = 1.0 - oldFlux[i][j] / newFlux[i][j];
					if (Math.abs(dd) > Math.abs(d)) {
						d = dd;
					}
				}
			}
		}
		return d;
	}

	void putout13(double x, LimitedPrintStream qout) {
		// Fixed-point format applies only when 0.1 < |x| < 9999; values such as 0.05 or 12000
		// print in exponent form.
		if (Math.abs(x) < 9999.0 && Math.abs(x) > 0.1) {
			qout.ff("@fffff.fffff ", x);
		} else {
			qout.ff("@e.eeeeeeeee ", x);
		}
	}

	/**
	 * Calculate forward flux
	 * 
	 * @return flux[legendre + 1][igm][nx]
	 * @throws Exception
	 */
	double[][][] calculateFlux() throws Exception {
		// Starts the iteration from an all-zero flux of the shape that calculateFlux fills.
		return calculateFlux(new double[legendre + 1][igm][nx]);
	}

	/**
	 * 
	 * @param initialFlux
	 *                        starting flux
	 * @return double flux[legendre + 1][igm][nx]
	 * @throws Exception
	 */
	double[][][] calculateFlux(double[][][] initialFlux) throws Exception {
		int g;

		pangflux = new double[nx];
		flux = new double[legendre + 1][igm][nx];
		coefF = new double[nx0 - 1][igm];
		cmsourF = new double[nx0 - 1][igm];
		cmfluxF = new double[nx0 - 1][igm];
		leftF = new double[nx0 - 1][igm];
		rightF = new double[nx0 - 1][igm];

		for (g = 0; g < igm; g++) {
			for (int i = 0; i < nx; i++) {
				for (int l = 0; l < legendre + 1; l++) {
					// Copies the starting flux only for cells within its length; any further cells
					// start at zero.
					if (i < initialFlux[0][0].length) flux[l][g][i] = initialFlux[l][g][i];
				}
			}
		}

		fluxo = new double[igm][nx];

		sout = new double[nx][legendre + 1];
		sext = new double[nx][legendre + 1];

		fluxi = new double[nx];

		out.ffln("\n Outer iterations...");
		outer = 0;
		double testOuter = 1.0e6;
		for (g = 0; g < igm; g++) {
			for (int i = 0; i < nx; i++) {
				fluxo[g][i] = flux[0][g][i];
			}
		}

		sour = new double[nx][legendre + 1];
		// Stops after outers passes or once the largest relative change is within |convergence|;
		// testOuter starts at 1.0e6, so at least one pass runs when outers is positive.
		while (((outer < outers) && (Math.abs(testOuter) > Math.abs(convergence)))) {
			for (g = 0; g < igm; g++) {
				for (int i = 0; i < nx; i++) {
					fluxo[g][i] = flux[0][g][i];
				}
				// Groups are solved in order within a pass, and inner reads the latest flux of
				// every other group, so later groups already see updates from earlier ones in the
				// same pass.
				inner(g, diamond0);
			} // next group
			testOuter = checkOuterConvergence(flux[0], fluxo);
			outer++;
		}

		out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ", outer, testOuter);
		printSpectrum();
		// Both printSpectrum and calculateDose read the flux field just computed.
		calculateDose();

		return flux;
	}

	/**
	 * Performs the inner iterations for a single group.
	 * 
	 * @param g
	 *                     group index
	 * @param diamond0
	 *                     whether to try diamond differencing first
	 * @return convergence of the first inner iteration
	 */
	double inner(int g, boolean diamond0) {
		double d1;
		double d5;

		double test = 0.0;
		double test1;
		for (int i = 0; i < nx; i++) {
			for (int l = 0; l < (legendre + 1); l++) {
				sext[i][l] = 0.0;
				if (l == 0 && i == 0) {
					// External source enters only the innermost cell, scalar moment, as yield
					// times the group fraction divided by that cell's volume.
					sext[i][l] = sext[i][l] + yield * xsour[g] / vol[i];
				}
				sout[i][l] = sext[i][l];
				if (i < realNX && map0[mapOriginal[i]] > 0) {
					int reg = mapOriginal[i];
					for (int g4 = 0; g4 < igm; g4++) {
						if (g != g4) {
							// Other-group scatter uses the flux moment of the same order; void
							// cells get none.
							sout[i][l] += flux[l][g4][i] * materials[map0[reg] - 1].scatter(g4, g, l);
						}
					}
				}
			}
		}
		double[] blm = new double[nx];
		double[] fp = new double[nx];
		double diff = 1.0E6;
		// Sweeps repeat up to 1000 times until the largest relative change falls below one tenth
		// of convergence.
		for (int inn = 0; inn < 1000 && Math.abs(diff) > convergence / 10.0; inn++) {
			double balance = 0.0;
			for (int i = 0; i < nx; i++) {

				// Keeps the previous sweep's scalar flux for the convergence test before flux is
				// zeroed and rebuilt from the angular sweeps.
				fluxi[i] = flux[0][g][i];
				for (int l = 0; l < (legendre + 1); l++) {
					sour[i][l] = sout[i][l];
					if (i < realNX && map0[mapOriginal[i]] > 0) {
						int reg = mapOriginal[i];
						sour[i][l] += flux[l][g][i] * materials[map0[reg] - 1].scatter(g, g, l);
					}
					flux[l][g][i] = 0.0;
				}
			}

			double pin = 0.0;
			for (int i = 0; i < nx; i++) {
				blm[i] = 0.0;
				fp[i] = 0.0;
			}
			// Direction 0 is solved without angular redistribution; its final edge value becomes
			// the incoming value for every later direction with positive mu, while directions with
			// negative mu start with zero incoming flux at the outer edge.
			for (int m = 0; m < quad.numberOfDirections; m++) {
				double weight = quad.weight[m];
				double mu = Math.abs(quad.mu[m]);
				double pm = 0.0;
				if (quad.mu[m] > 0.0) {
					pm = pin;
				}
				for (int c = 0; c < nx; c++) {
					int i = nx - 1 - c;
					if (quad.mu[m] > 0.0) {
						// Directions with positive mu sweep cells from inside out, all others from
						// outside in.
						i = c;
					}
					double del = dx[i];
					double aM = area[i];
					double aP = area[i + 1];
					double vl = vol[i];
					double src = 0.0;
					double xnt = 0.0;
					for (int l = 0; l < (legendre + 1); l++) {
						// Angular source is the Legendre moments projected onto this direction
						// through pl.
						src += quad.pl[m][l] * sour[i][l];
					}
					if (i < realNX && map0[mapOriginal[i]] > 0) {
						int reg = mapOriginal[i];
						xnt = materials[map0[reg] - 1].total(g);
					}
					double pi = 0.0;

					// Diamond differencing gives cell value (2pm + src*del)/(2 + xnt*del); if the
					// outgoing 2pi - pm is negative, the step form (pm + src*del)/(1 + xnt*del)
					// replaces it, so pm = 1, src = 0, xnt = del = 1 gives 2/3, or 0.5 by step.
					if (m == 0) {
						boolean negative = false;
						if (diamond0) {
							pi = (2.0 * pm + src * del) / (2.0 + xnt * del);
							pangflux[i] = pi;
							d1 = 2.0 * pi - pm;
							if (d1 < 0.0) {
								negative = true;
							} else {
								pm = d1;
							}
						}
						if (!diamond0 || negative) {
							pi = (pm + src * del) / (1.0 + xnt * del);
							pangflux[i] = pi;
							pm = pi;
						}

					} else if (quad.mu[m] < 0.0) {
						// Face area difference times alpha couples this direction to the previous
						// one through pangflux, the curvature term of spherical geometry.
						double dp = (aP - aM);
						boolean negative = false;
						if (diamond0) {
							d5 = 2. * mu * aM + 2. / weight * dp * alpha[m] + xnt * vl;
							pi = (mu * (aM + aP) * pm + dp * (alpha[m] + alpha[m - 1]) * pangflux[i] / weight + src
									* vl) / d5;
							// Angular flux for the next direction is extrapolated from the cell
							// value as 2pi minus the previous value, mirroring the spatial diamond
							// relation.
							pangflux[i] = 2 * pi - pangflux[i];
							d1 = 2.0 * pi - pm;
							if (d1 < 0.0) {
								negative = true;
							} else {
								pm = d1;
							}
						}
						if (!diamond0 || negative) {

							d5 = mu * aM + 1. / weight * dp * alpha[m] + xnt * vl;
							pi = (mu * aP * pm + dp * alpha[m - 1] * pangflux[i] / weight + src * vl) / d5;
							pangflux[i] = pi;
							if (pi < 0.0) {
								negative = true;
							} else {
								pm = pi;
							}
						}
						// Accumulates leakage through the inner face aM; mu is negative here, so
						// the term adds a positive amount.
						blm[i] = blm[i] - quad.mu[m] * quad.weight[m] * pm * aM;
					} else {
						double dp = (aP - aM);
						boolean negative = false;
						if (diamond0) {
							d5 = 2. * mu * aP + 2. / weight * dp * alpha[m] + xnt * vl;
							pi = (mu * (aM + aP) * pm + dp * (alpha[m] + alpha[m - 1]) * pangflux[i] / weight + src
									* vl) / d5;
							pangflux[i] = 2 * pi - pangflux[i];
							d1 = 2.0 * pi - pm;
							if (d1 < 0.0) {
								negative = true;
							} else {
								pm = d1;
							}
						}
						if (!diamond0 || negative) {
							d5 = mu * aP + 1. / weight * dp * alpha[m] + xnt * vl;
							pi = (mu * aM * pm + dp * alpha[m - 1] * pangflux[i] / weight + src * vl) / d5;
							pangflux[i] = pi;
							pm = pi;
						}
						// Accumulates leakage through the outer face aP for outward directions.
						fp[i] = fp[i] + quad.mu[m] * quad.weight[m] * pm * aP;
					} // end if mu>0
					for (int l = 0; l < (legendre + 1); l++) {
						// Each direction's cell value adds to every moment with its weight and
						// Legendre factor.
						flux[l][g][i] += pi * quad.weight[m] * quad.pl[m][l];
					}
				} // end nx loop

				if (m == 0) {
					pin = pm;
				}

			} // end quadrature loop

			test1 = checkInnerConvergence(flux[0][g], fluxi);

			// Only the first sweep's change is returned to the caller.
			if (inn == 0) test = test1;

		} // end of inner iteration loop

		// Region totals are recorded after the inner iterations for this group finish.
		calculateRegionCMCoefs(g, blm, fp);

		return test;
	} // end calculation of inner()

	/**
	 * Performs geometric calculations for spherical shells.
	 * 
	 * Variables which need to be initialized: nx : number of mesh intervals, r0 : inner radius, dx : width of each
	 * interval
	 * 
	 * Variables which are set: x : mesh boundaries, area : surface area at each boundary, vol : volume of each shell
	 * 
	 * @throws Exception
	 */
	void findGeometry() throws Exception {
		// Initialize arrays.
		dxOld = new double[nx];
		area = new double[nx + 1];
		vol = new double[nx];
		vol3D = new double[nx];

		// Boundaries are cumulative sums of cell widths starting at the inner radius.
		x[0] = r0;
		for (int i = 1; i < nx; i++) {
			x[i] = x[i - 1] + dx[i - 1];
		}
		x[nx] = x[nx - 1] + dx[nx - 1];
		for (int i = 0; i < nx + 1; i++) {
			double r = x[i];
			area[i] = 4.0 * Math.PI * r * r;
		}
		for (int i = 0; i < nx; i++) {
			double r = x[i + 1];
			// Holds the full sphere volume inside each cell's outer boundary until the
			// differencing loop below turns it into shell volumes.
			vol[i] = 4.0 * Math.PI * r * r * r / 3.0;
			double x1 = -9.6 - r * 0.35036;
			double y1 = r * 0.93366150;
			double dist = Math.sqrt(x1 * x1 + y1 * y1);
			// vol3D tracks vol and receives the same differencing.
			vol3D[i] = vol[i];
		}

		// Find volume of cells.
		for (int i = nx - 1; i > 0; i--) {
			// Differencing runs from the top down so each step subtracts a cumulative volume that
			// has not yet become a shell volume. Example with r0=0 and dx=1: cumulative 4.19 and
			// 33.51 give a second shell of 29.32. vol[0] loses the cavity inside r0 below.
			vol[i] -= vol[i - 1];
			vol3D[i] -= vol3D[i - 1];
		}
		vol[0] -= 4.0 * Math.PI * r0 * r0 * r0 / 3.0;
		vol3D[0] = vol[0];

		out.println("\n Outer radius is now " + x[realNX]);

	}// end of findGeometry()

	void printGeometry() {
		out.ffln("\n\n   I   Orig Fixed?     X          DX       Area      Volume ");
		out.ffln("  ===  ==== ====== =========  ========= ========= ===========");

		double avgerrora = 0.0;
		double avgerrorv = 0.0;
		for (int i = 0; i < nx; i++) {
			if (i < realNX) {
				// When fixed is null, every row prints No.
				if (fixed != null && fixed[mapOriginal[i]]) {
					out.ffln("  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff @ffffffff.ff ", i,
							mapOriginal[i], x[i + 1], dx[i], area[i + 1], vol[i], vol3D[i]);
				} else {
					out.ffln("  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff @ffffffff.ff ", i,
							mapOriginal[i], x[i + 1], dx[i], area[i + 1], vol[i], vol3D[i]);
				}
			} else {
				out.ffln("  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, x[i + 1], dx[i],
						area[i + 1], vol[i]);
			}
		}

	}

	double[] normalize(double x[]) {
		double[] xn = new double[x.length];
		double tot = 0.0;
		for (int i = 0; i < x.length; i++) {
			tot += x[i];
		}
		for (int i = 0; i < x.length; i++) {
			// Each entry is divided by the plain sum, so a zero sum gives infinite or NaN entries.
			xn[i] = x[i] / tot;
		}
		return xn;
	}

	static String newExtension(String s, String ext) {
		s = s.trim();
		// Replaces everything after the last dot, so "run.inp" becomes "run.csv"; a name with no
		// dot gets the extension appended.
		int i = s.lastIndexOf('.');
		String r;
		if (i == -1) {
			r = new String(s + "." + ext);
		} else {
			r = new String(s.substring(0, i) + "." + ext);
		}
		return r;
	}

	void printSpectrum() {

		out.ffln("\n Final dose spectrum");
		// Spectrum and totals are taken at the outermost cell only; the local totals hide the
		// ndose and gdose fields, which stay unchanged.
		int ir = nx - 1;
		double ndose = 0.0;
		for (int g = 0; g < neutronGroups; g++) {
			out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ", g + 1, neutronEnergyBoundaries[g],
					flux[0][g][ir] * detector[g]);
			ndose += flux[0][g][ir] * detector[g];
		}
		out.ffln("                        Neutron Total @.eeeeeeeee ", ndose);
		screen.ffln("                        Neutron Total @.eeeeeeeee ", ndose);
		double gdose = 0.0;
		for (int g = neutronGroups; g < igm; g++) {
			out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", g - neutronGroups + 1,
					photonEnergyBoundaries[g - neutronGroups], flux[0][g][ir] * detector[g]);
			gdose += flux[0][g][ir] * detector[g];
		}
		out.ffln("                        Photon Total @.eeeeeeeee ", gdose);
		screen.ffln("                        Photon Total @.eeeeeeeee ", gdose);
	}

	void calculateDose() {

		// Calculate total doses
		int ir = 0;
		double ndose = 0.0;
		for (int g = 0; g < neutronGroups; g++) {
			ndose += flux[0][g][ir] * detector[g];
		}
		double gdose = 0.0;
		for (int g = neutronGroups; g < igm; g++) {
			gdose += flux[0][g][ir] * detector[g];
		}
		Dose0 = ndose + gdose;

		ir = nx / 2;
		ndose = 0.0;
		for (int g = 0; g < neutronGroups; g++) {
			ndose += flux[0][g][ir] * detector[g];
		}
		gdose = 0.0;
		for (int g = neutronGroups; g < igm; g++) {
			gdose += flux[0][g][ir] * detector[g];
		}
		double dosemid = ndose + gdose;

		ir = nx - 1;
		ndose = 0.0;
		for (int g = 0; g < neutronGroups; g++) {
			ndose += flux[0][g][ir] * detector[g];
		}
		gdose = 0.0;
		for (int g = neutronGroups; g < igm; g++) {
			gdose += flux[0][g][ir] * detector[g];
		}
		forwardDose = ndose + gdose;

		screen.println("\n   Outer radius is now " + x[nx]);
		screen.println(" calculateDose: Forward dose is " + ndose + " (n) + " + gdose + " (p) = " + forwardDose);
		screen.println("   Outer radius is now " + x[nx]);

		// Slope of ln(dose × r²) between the middle and outer boundaries: if that product falls by
		// a factor e over 10 cm, muave is -0.1; a zero dose at either point makes the logarithm
		// infinite.
		muave = (Math.log(forwardDose * x[nx] * x[nx]) - Math.log(dosemid * x[nx / 2] * x[nx / 2]))
				/ (x[nx] - x[nx / 2]);

	} // end calculateDose()

	int matNumber(String mat, int nmat) {
		// Searches only the first nmat materials and returns the first name match, or -1.
		for (int i = 0; i < nmat; i++) {
			if (materials[i].name.compareTo(mat) == 0) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Takes the calculated neutron and gamma flux and turns it into dose.
	 */
	void postProcess() {

		// Dose by zone, to get mid-zone doses
		out.ffln("\n\n  Dose profile");
		out.ffln("    I      X      Neutron     Gamma      Total");
		// Placeholder previous values; the first cell prints no slopes, so they are never used in
		// a ratio.
		double dndx0 = 1.0;
		double dgdx0 = 1.0;
		// Start loop through zones
		for (int i = 0; i < nx; i++) {
			double ndose = 0.0;
			for (int g = 0; g < neutronGroups; g++) {
				ndose += flux[0][g][i] * detector[g];
			}

			double gdose = 0.0;
			for (int g = neutronGroups; g < igm; g++) {
				gdose += flux[0][g][i] * detector[g];
			}

			forwardDose = ndose + gdose;
			double xi = (x[i] + x[i + 1])/2.0;
			// Dose times the square of the cell's midpoint radius, which removes the geometric
			// spreading of a point source.
			double ndxi = ndose*xi*xi;
			double gdxi = gdose*xi*xi;
			if (i > 0) {
				double idxi = ((x[i] + x[i + 1])/2.0 - ((x[i] + x[i - 1])/2.0));
				// Spacing divided by the log ratio gives a relaxation length: a previous value of
				// 100 falling to 36.8 over a spacing of 2 gives about 2.
				double nslope = idxi / Math.log(dndx0 / ndxi);
				double gslope = idxi / Math.log(dgdx0 / gdxi);
				out.ffln(" @iiii @ffff.ff @.eeeeeeee @.eeeeeeee = @.eeeeeeee (@fff.ff @fff.ff)", i + 1,
						(x[i] + x[i + 1])/2.0, ndose, gdose, forwardDose, nslope, gslope);
			} else {
				out.ffln(" @iiii @ffff.ff @.eeeeeeee @.eeeeeeee = @.eeeeeeee", i + 1, (x[i] + x[i + 1])/2.0, ndose, gdose, forwardDose);
			}
			// Carried to the next cell as the previous r²-weighted dose.
			dndx0 = ndxi;
			dgdx0 = gdxi;

		} // end i loop

	} // end postProcess

	/**
	 * @throws Exception
	 */
	void makeDosecsv() throws Exception {

		// Written to Dose.csv in the working directory, whatever the input name.
		LimitedPrintStream dsrCsv = new LimitedPrintStream("Dose.csv");

		dsrCsv.ff("I,");
		dsrCsv.ff("R,");
		dsrCsv.ff("neutron,");
		dsrCsv.ff("gamma,");
		dsrCsv.ff("total,");
		dsrCsv.ffln(" ");

		for (int i = 0; i < nx; i++) {
			int reg = 0;
			if (i < realNX) reg = mapOriginal[i];
			dsrCsv.ff(i + ",");
			double R = (x[i] + x[i + 1])/2.0;
			dsrCsv.ff(R + ",");

			double ndose = 0.0;
			double gdose = 0.0;
			double num = 0.0;
			double den = 0.0;
			for (int g = 0; g < neutronGroups; g++) {
				ndose += forw[0][g][i] * detector[g];
				if (i < realNX) {
					double xnt = map0[reg] > 0 ? materials[map0[reg] - 1].total(g) : 0.0;
					// Mean energy weights each group's midpoint energy by its dose contribution:
					// doses 1 and 3 at energies 2 and 1 give 1.25; cells outside realNX keep 0.
					num += forw[0][g][i] * detector[g] * neutronEnergy[g];
					den += forw[0][g][i] * detector[g];
				}
			}
			double eMeanNeutron = 0.0;
			if (den != 0.0) eMeanNeutron = num / den;

			num = 0.0;
			den = 0.0;
			for (int g = neutronGroups; g < igm; g++) {
				gdose += forw[0][g][i] * detector[g];
				if (i < realNX) {
					double xnt = map0[reg] > 0 ? materials[map0[reg] - 1].total(g) : 0.0;
					num += forw[0][g][i] * detector[g] * photonEnergy[g - neutronGroups];
					den += forw[0][g][i] * detector[g];
				}
			}

			double eMeanPhoton = 0.0;
			if (den != 0.0) eMeanPhoton = num / den;
			dsrCsv.ffln(ndose + "," + gdose + "," + (ndose + gdose) + "," + eMeanNeutron + "," + eMeanPhoton);
		}

	}

	void calculateRegionCMCoefs(int g, double[] blm, double[] fp) {

		for (int i = 0; i < nx0 - 1; i++) {
			// Called once per group per inner solve, so that group's region totals are zeroed
			// before being rebuilt.
			coefF[i][g] = 0.0;
			cmsourF[i][g] = 0.0;
			leftF[i][g] = 0.0;
			rightF[i][g] = 0.0;
		}

		for (int i = 0; i < nx; i++) {
			boolean left = false;
			boolean right = false;
			if (i < realNX) {
				int reg = mapOriginal[i];
				// A cell is a region's left edge when it is the first cell or its neighbour lies
				// in another region; right edges work the same way.
				if (i == 0) left = true;
				else if (mapOriginal[i - 1] != reg) left = true;
				if (i == realNX - 1) right = true;
				else if (mapOriginal[i + 1] != reg) right = true;
				// Region flux integral is the sum of scalar flux times shell volume; the external
				// source is integrated the same way.
				coefF[reg][g] = coefF[reg][g] + flux[0][g][i] * vol[i];
				cmsourF[reg][g] = cmsourF[reg][g] + sext[i][0] * vol[i];

				// Only leakage through a region's outer faces is kept: inward leakage at its first
				// cell and outward leakage at its last.
				if (left) leftF[reg][g] = leftF[reg][g] + blm[i];
				if (right) rightF[reg][g] = rightF[reg][g] + fp[i];
			}
		}

	}

	void balanceCMForward() {
		double den0;
		for (int g = 0; g < igm; g++) {
			for (int i = 0; i < nx0 - 1; i++) {
				double num0 = cmsourF[i][g];
				for (int g1 = 0; g1 < igm; g1++) {
					if (g != g1) {
						// Here map0 is indexed by region directly, since coarse totals are per
						// region rather than per cell.
						den0 = map0[i] > 0 ? materials[map0[i] - 1].scatter(g1, g, 0) : 0.0;
						num0 = num0 + den0 * coefF[i][g1];
					}
				}

				if (i != 0) num0 = num0 + rightF[i - 1][g];
				// The last region, index nx0 - 2, has no right neighbour to gain leakage from.
				if (i != nx0 - 1 - 1) num0 = num0 + leftF[i + 1][g];
				den0 = map0[i] > 0 ? materials[map0[i] - 1].total(g) - materials[map0[i] - 1].scatter(g, g, 0) : 0.0;
				cmfluxF[i][g] = 1.0;
				// Coarse flux factor is gains (source, other-group scatter, neighbour leakage)
				// over losses (removal times the flux integral plus own leakages); it stays 1.0
				// when gains are zero.
				if (num0 != 0) cmfluxF[i][g] = num0 / (coefF[i][g] * den0 + leftF[i][g] + rightF[i][g]);
				screen.ffln("F @ii @ii @e.eeeeeee @e.eeeeeee @e.eeeeeeee @e.eeeeeeee @e.eeeeeeee ", g, i,
						coefF[i][g], cmsourF[i][g], leftF[i][g], rightF[i][g], cmfluxF[i][g]);
			}
		}

	}

	void runCommand(String command) throws IOException, Exception {

		Process ps = Runtime.getRuntime().exec(command);
		InputStream sin = ps.getInputStream();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(sin));
		String line = null;
		// Output is read until the stream closes before waiting for exit, so the child never
		// blocks on a full output pipe.
		while ((line = stdin.readLine()) != null) {
			screen.println(line);
		}
		try {
			int code = ps.waitFor();
		} catch (InterruptedException e) {
			stdin.close();
			throw new Exception("ERROR: SCALE run was interrupted");
		}
		screen.ffln(" SCALE terminated with code @ii", ps.exitValue());
		out.ffln(" SCALE terminated with code @ii", ps.exitValue());
		// A nonzero exit code raises an exception after the stream is closed.
		if (ps.exitValue() != 0) {
			stdin.close();
			throw new Exception("ERROR: SCALE run did not end normally");
		}
		stdin.close();

	}

}
