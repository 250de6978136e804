/*
 * Builds a material's macroscopic multigroup data from nuclide ids and atom densities. The
 * composition is parsed from its keyword. relateIsotopesToLibraryNuclides then binds each id to a
 * library nuclide and numbers the materials. mixAllCrossSections sums density times microscopic
 * data into total, scatter and totalScatter. createDistributions turns the mixed scattering matrix
 * into per-group sampling tables, which forwardScatterEnergyPDF and angularPDF hand out. The steps
 * must run in that order: mixing reads the nuclides array set by binding, and the sampling tables
 * read scatter, whose last dimension fixes the Legendre order of each AngularPDF.
 */
package Neptune.oktoc;

import Neptune.data.MGLibrary;
import Neptune.data.MGNuclide;
import Neptune.data.MGReaction;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.AngularPDF;
import Neptune.montecarlo.IntegerPDF;

import java.io.PrintStream;

/**
 * Class <code>Material</code> is a mixture of library nuclides and its macroscopic multigroup
 * cross sections.
 * <p>
 * The composition is the keyword named like the material: pairs of nuclide id (as in the
 * library's <code>isotopes</code> list) and atom density in atoms/(barn cm), e.g.
 * <pre>   water = 1001 0.0669 8016 0.0334</pre>
 * Groups run over neutrons first, then photons (the library's combined index). The scattering
 * matrix is scatter[from][to][l] and carries the (2l+1) factor of the ANISN convention, as the
 * library stores it; the S_N solvers sum P_l(mu)*flux_l*scatter_l with weights summing to 1.
 */
public class Material {
	/** name of the material, also the keyword of its composition */
	public String name;
	/** index in the material array given to relate/mix; -1 for void or unmixed */
	public int number = -1;
	/** total number of groups (neutron plus photon), set by the caller before mixing */
	public int igm;
	/** highest Legendre order kept, set by the caller before mixing */
	public int Lmax = 5;
	/** highest Legendre order stored by mixAllCrossSections: min(Lmax, library order) */
	public int order;

	/** nuclide ids and atom densities of the composition */
	public int[] ids = new int[0];
	/**
	 * density[i] belongs to ids[i]. Both start empty, so a material built from a name alone prints
	 * no nuclides and mixes to all-zero cross sections.
	 */
	public double[] density = new double[0];
	/** library nuclides bound to ids by relateIsotopesToLibraryNuclides */
	public MGNuclide[] nuclides;

	/** macroscopic total cross section per group (1/cm) */
	public double[] total;
	/** macroscopic scattering matrix [from][to][l], (2l+1) included */
	public double[][][] scatter;
	/** total scattering out of each group, sum over to of scatter[g][to][0] */
	public double[] totalScatter;

	/**
	 * One table per source group, built by createDistributions; until then it is null, and
	 * forwardScatterEnergyPDF returns null.
	 */
	IntegerPDF[] energyPDF;
	/**
	 * Indexed [from][to]; an entry stays null when its P0 transfer is not positive, and angularPDF
	 * fills such entries on demand.
	 */
	AngularPDF[][] angular;

	/**
	 * A bare material with only a name (a geometry mixture); the caller allocates total.
	 */
	public Material(String name) {
		this.name = name;
	}

	/**
	 * An empty material of igm groups whose cross sections the caller fills (a mixed region).
	 */
	public Material(int igm) {
		// Only total is allocated here; scatter stays null, so scatter() and createDistributions
		// need the caller to set it first.
		this.igm = igm;
		name = "region";
		total = new double[igm];
	}

	/**
	 * Reads the composition from the keyword <code>name</code>: nuclide id, atom density pairs.
	 */
	public Material(String name, Koffi kof) throws Exception {
		this.name = name;
		String[] s = kof.readStrings(name);
		// A count of zero or an odd count is rejected, since the strings must pair up; for
		// example, water = 1001 0.0669 8016 0.0334 gives four strings and so two nuclides.
		if (s.length == 0 || s.length % 2 != 0)
			throw new Exception(" Material " + name + " needs pairs of nuclide id and atom density, found "
					+ s.length + " values");
		ids = new int[s.length / 2];
		density = new double[s.length / 2];
		for (int i = 0; i < ids.length; i++) {
			// Integer.parseInt throws NumberFormatException on an id that is not an integer, and
			// Double.parseDouble does the same on a bad density.
			ids[i] = Integer.parseInt(s[2 * i]);
			density[i] = Double.parseDouble(s[2 * i + 1]);
		}
	}

	/**
	 * @return the macroscopic total cross section of group g
	 */
	public double total(int g) {
		return total[g];
	}

	/**
	 * @return the macroscopic P_l transfer from gFrom to gTo, (2l+1) included; 0 above the
	 *         stored order
	 */
	public double scatter(int gFrom, int gTo, int l) {
		double[] s = scatter[gFrom][gTo];
		// Every entry holds order+1 moments, so an l above the stored order returns 0 instead of
		// indexing past the array; callers may loop to any Legendre order.
		return l < s.length ? s[l] : 0.;
	}

	/**
	 * Prints the composition: name, then one line per nuclide.
	 */
	public void print(PrintStream p) {
		p.println("\n Material " + name + ", " + ids.length + " nuclides");
		for (int i = 0; i < ids.length; i++)
			p.println(LimitedPrintStream.picture("   @iiiiiiii  @e.eeeeeeee", ids[i], density[i]));
	}

	/**
	 * Binds each nuclide id of every material to the library's nuclide and numbers the materials
	 * by their index. Ids missing from the library are reported on Oktoc.screen and
	 * Oktoc.outfile.
	 *
	 * @return false if any id is missing
	 */
	public static boolean relateIsotopesToLibraryNuclides(MGLibrary lib, Material[] mats) {
		boolean ok = true;
		for (int m = 0; m < mats.length; m++) {
			Material mat = mats[m];
			// number is the index in mats, so mats[number] is this material again;
			// mixAllCrossSections sets the same value.
			mat.number = m;
			mat.nuclides = new MGNuclide[mat.ids.length];
			for (int i = 0; i < mat.ids.length; i++) {
				// A negative index means the id is not on the library. Its nuclides slot stays
				// null, and mixAllCrossSections skips it. The loop goes on, so every missing id is
				// reported in one pass.
				int k = lib.findNuclide(mat.ids[i]);
				if (k < 0) {
					String msg = " ERROR: nuclide " + mat.ids[i] + " of material " + mat.name + " is not on the library";
					Oktoc.screen.println(msg);
					if (Oktoc.outfile != Oktoc.screen) Oktoc.outfile.println(msg);
					ok = false;
				} else
					mat.nuclides[i] = (MGNuclide) lib.getNuclide(k);
			}
		}
		return ok;
	} // relateIsotopesToLibraryNuclides

	/**
	 * Macroscopic cross sections of every material: total[g] = sum N_i sigma_t,i(g), neutron
	 * groups from mt 1 and photon groups from mt 501; scatter[g][g'][l] = sum N_i
	 * sigma_s,l,i(g to g') for l up to min(Lmax, library order); totalScatter[g] = sum over g' of
	 * scatter[g][g'][0].
	 */
	public static void mixAllCrossSections(MGLibrary lib, Material[] mats) {
		int nN = lib.getNumberOfNeutronGroups();
		for (int m = 0; m < mats.length; m++) {
			Material mat = mats[m];
			mat.number = m;
			// An igm set before mixing takes precedence; 0 takes the library's group count. Groups
			// beyond a nuclide's data stay zero because of the length checks below.
			int ng = mat.igm > 0 ? mat.igm : lib.getNumberOfGroups();
			mat.igm = ng;
			mat.total = new double[ng];
			mat.order = 0;
			// order is the largest min(Lmax, nuclide order) over bound nuclides. With Lmax 5 and
			// nuclides of order 3 and 7 it is max(3, 5) = 5, so every entry gets 6 moments.
			for (int i = 0; i < mat.ids.length; i++)
				if (mat.nuclides[i] != null)
					mat.order = Math.max(mat.order, Math.min(mat.Lmax, mat.nuclides[i].getLegendreOrder()));
			// The arrays are zero-filled, so a nuclide of lower order adds only its own moments
			// and leaves the higher ones untouched.
			mat.scatter = new double[ng][ng][mat.order + 1];
			mat.totalScatter = new double[ng];
			for (int i = 0; i < mat.ids.length; i++) {
				MGNuclide nuc = mat.nuclides[i];
				if (nuc == null) continue;
				double n = mat.density[i];
				// mt 1 is read for the neutron total and mt 501 for the photon total; either may
				// be null, and then that nuclide adds nothing to those groups.
				MGReaction tn = nuc.getNeutronXS(1);
				MGReaction tg = nuc.getGammaXS(501);
				for (int g = 0; g < ng; g++) {
					// Combined group g at or above nN reads photon index g - nN; with 27 neutron
					// groups, combined group 30 reads tg.xs[3].
					if (g < nN) {
						if (tn != null && g < tn.xs.length) mat.total[g] += n * tn.xs[g];
					} else if (tg != null && g - nN < tg.xs.length)
						mat.total[g] += n * tg.xs[g - nN];
				}
				// A nuclide without a scattering matrix still adds its total cross section before
				// it is skipped here.
				if (nuc.scatter == null) continue;
				int lmax = Math.min(mat.order, nuc.getLegendreOrder());
				// gmax caps both indices, so a nuclide matrix smaller than ng adds only over its
				// own square.
				int gmax = Math.min(ng, nuc.scatter.length);
				for (int g = 0; g < gmax; g++)
					for (int gp = 0; gp < gmax; gp++)
						for (int l = 0; l <= lmax && l < nuc.scatter[g][gp].length; l++)
							mat.scatter[g][gp][l] += n * nuc.scatter[g][gp][l];
			}
			// totalScatter is summed after all nuclides, from the mixed P0 entries of each source
			// group.
			for (int g = 0; g < ng; g++)
				for (int gp = 0; gp < ng; gp++)
					mat.totalScatter[g] += mat.scatter[g][gp][0];
		}
	} // mixAllCrossSections

	/**
	 * Sampling tables for Monte Carlo: per group the destination group distribution, and per
	 * transfer with a nonzero probability the discrete cosine distribution matching the Legendre
	 * moments f_l = scatter_l/((2l+1) scatter_0), l up to the stored order. The AngularPDF counters are reset
	 * first, so they describe this material.
	 */
	public void createDistributions() {
		for (int k = 0; k < AngularPDF.countMoments.length; k++) {
			AngularPDF.countMoments[k] = 0;
			AngularPDF.momentScore[k] = 0.;
		}
		energyPDF = new IntegerPDF[igm];
		angular = new AngularPDF[igm][igm];
		for (int g = 0; g < igm; g++) {
			double[] p = new double[igm];
			for (int gp = 0; gp < igm; gp++) {
				// Negative P0 transfers get probability zero and no angular table; the row is
				// still passed to IntegerPDF even when it is all zero.
				p[gp] = Math.max(0., scatter[g][gp][0]);
				if (p[gp] > 0.) {
					// lm is the stored order, the same for every entry, because
					// mixAllCrossSections gives each entry order+1 moments.
					int lm = scatter[g][gp].length - 1;
					double[] f = new double[lm + 1];
					for (int l = 0; l <= lm; l++)
						f[l] = scatter[g][gp][l] / ((2 * l + 1) * scatter[g][gp][0]);
					angular[g][gp] = new AngularPDF(f, lm);
				}
			}
			energyPDF[g] = new IntegerPDF(p, 0);
		}
	} // createDistributions

	/**
	 * @return the distribution of the group after a scatter from group g
	 */
	public IntegerPDF forwardScatterEnergyPDF(int g) {
		return energyPDF[g];
	}

	/**
	 * @return the distribution of the scattering cosine for the transfer g to gNew; a transfer
	 *         that never happens (a particle of zero weight after survival biasing in a pure
	 *         absorber) gets the two-point isotropic set
	 */
	public AngularPDF angularPDF(int g, int gNew) {
		// The set is built on first request and stored, so later calls for the same pair return
		// the same object.
		if (angular[g][gNew] == null)
			angular[g][gNew] = new AngularPDF(new double[] { 1., 0., 0., 0. }, 3);
		return angular[g][gNew];
	}

} // public class Material
