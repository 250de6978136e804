/*
 * Writes a Koffi material list to a temporary file and makes one Material per name. Each isotope
 * is linked to a nuclide of the small HiLoLibrary in samples/solvers, then macroscopic cross
 * sections are mixed and sampling distributions built. Each result is checked against
 * density-weighted sums of the library's values. The calls must come in this order:
 * relateIsotopesToLibraryNuclides, mixAllCrossSections, createDistributions.
 */
package Neptune.oktoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.DiscretePDF;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Material on the hand-made 2-group library of samples/solvers (1 neutron + 1 photon group, P0 and P1). */
class MaterialTest{
    static MGLibrary library() throws Exception{
	// The library's own messages go to a buffer that is thrown away.
	return new HiLoLibrary(new PrintStream(new ByteArrayOutputStream()),
			       new File("samples/solvers/c:\\HILO2k\\asc.modified").getAbsolutePath(),
			       new File("samples/solvers/C:\\HILO2k\\hilo2k.dat").getAbsolutePath());
    }

    /**
     * The "materials" entry lists names. Each name is also the key of a line of nuclide numbers
     * and densities, which the Material constructor reads.
     */
    static Material[] materials(File dir, String... lines) throws Exception{
	File f = new File(dir, "m.inp");
	Files.writeString(f.toPath(), String.join("\n", lines) + "\n");
	Koffi kof = new Koffi(f.getPath());
	String[] names = kof.readStrings("materials");
	Material[] m = new Material[names.length];
	for(int i=0; i<m.length; i++){
	    m[i] = new Material(names[i], kof);
	    m[i].igm = 2;
	    m[i].Lmax = 5;
	}
	return m;
    }

    @Test
    void mixSumsDensityTimesMicroscopicDataOverTheCoupledGroups(@TempDir File dir) throws Exception{
	Material[] m = materials(dir, "materials = iron water", "iron = 26000 0.0848", "water = 1001 0.0669 8016 0.0334");
	MGLibrary lib = library();
	// True only when every isotope of every material is found.
	assertTrue(Material.relateIsotopesToLibraryNuclides(lib, m));
	Material.mixAllCrossSections(lib, m);
	Material w = m[1];
	// Water, second in the list, gets number 1.
	assertEquals(1, w.number);
	// 0.0669*3.0 + 0.0334*3.5 = 0.31760.
	assertEquals(0.0669*3.0 + 0.0334*3.5, w.total(0), 1e-12);          // neutron total, mt 1
	assertEquals(0.0669*0.30 + 0.0334*1.70, w.total[1], 1e-12);        // photon total, mt 501
	assertEquals(0.0669*2.9 + 0.0334*3.4, w.scatter(0, 0, 0), 1e-12);
	assertEquals(0.0669*5.22 + 0.0334*1.02, w.scatter(0, 0, 1), 1e-12); // P1 as stored, (2l+1) included
	assertEquals(0.0669*0.05 + 0.0334*0.01, w.scatter(0, 1, 0), 1e-12); // n -> gamma production
	assertEquals(0., w.scatter(1, 0, 0));
	assertEquals(0., w.scatter(0, 0, 2));                                // above the library order
	// The highest Legendre order the library holds, P1.
	assertEquals(1, w.order);
	// Group 0's total scatter includes both the in-group neutron scatter and the photon
	// production.
	assertEquals(w.scatter(0, 0, 0) + w.scatter(0, 1, 0), w.totalScatter[0], 1e-12);
	assertEquals(0.0848*7.0, m[0].total(1), 1e-12);
    }

    @Test
    void missingNuclideIsReportedAndRelateFails(@TempDir File dir) throws Exception{
	Material[] m = materials(dir, "materials = odd", "odd = 1001 0.1 92235 0.01");
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	// screen and outfile are static and shared, so they are swapped for a buffer and restored in
	// finally.
	LimitedPrintStream old = Oktoc.screen, oldOut = Oktoc.outfile;
	Oktoc.screen = Oktoc.outfile = new LimitedPrintStream(b);
	try{
	    assertFalse(Material.relateIsotopesToLibraryNuclides(library(), m));
	} finally {
	    Oktoc.screen = old;
	    Oktoc.outfile = oldOut;
	}
	assertTrue(b.toString().contains("nuclide 92235 of material odd is not on the library"));
	// The unmatched second isotope keeps a null nuclide.
	assertNull(m[0].nuclides[1]);
    }

    @Test
    void distributionsFollowTheTransferMatrix(@TempDir File dir) throws Exception{
	Material[] m = materials(dir, "materials = water", "water = 1001 0.0669 8016 0.0334");
	MGLibrary lib = library();
	Material.relateIsotopesToLibraryNuclides(lib, m);
	Material.mixAllCrossSections(lib, m);
	Material w = m[0];
	w.createDistributions();
	int n = 100000, toGamma = 0;
	double meanMu = 0;
	DiscretePDF mu = (DiscretePDF) w.angularPDF(0, 0).getDistribution();
	for(int i=0; i<n; i++){
	    // Evenly spaced r instead of random numbers make the counts nearly exact, hence the 2/n
	    // tolerance.
	    double r = (i + 0.5)/n;
	    // Item 1 is the photon group.
	    if(w.forwardScatterEnergyPDF(0).chooseItem(r, 0.5) == 1) toGamma++;
	    meanMu += mu.choose(r)/n;
	    assertEquals(1, w.forwardScatterEnergyPDF(1).chooseItem(r, 0.5));   // gammas never go back
	}
	assertEquals(w.scatter(0, 1, 0)/w.totalScatter[0], (double) toGamma/n, 2./n);
	// The stored P1 includes the factor 2l+1 = 3, so <mu> is P1/(3 P0).
	assertEquals(w.scatter(0, 0, 1)/(3*w.scatter(0, 0, 0)), meanMu, 1e-4);
    }
}
