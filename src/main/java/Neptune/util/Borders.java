/*
 * Searches a layered sphere design by moving cell boundaries between material regions, ranking
 * each move with forward and adjoint multigroup discrete-ordinates transport solutions. The
 * constructor reads the keyword input and builds regions, cells and mixed cross sections. bid()
 * then loops: a forward solve; matchDose stretches of the non-fixed regions until the outer-cell
 * dose is within 0.1% of the target; findMetrics; an adjoint solve; and findNewBest, which scores
 * each boundary with perturbation sums and a finite-difference stretch test. The best feasible bid
 * shifts one cell across a boundary, and findGeometry rebuilds radii from the shared volumes Vi0
 * and Vr0, the multiplier fullStretch, mapOriginal and lastCell. The loop ends only by an
 * exception, or by System.exit once the metric passes maxMetric.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

import java.util.Vector;

/**
 * Holds all input, geometry, cross sections and solution arrays as fields shared by the methods;
 * most methods read and write these fields directly rather than passing arguments.
 */
public class Borders {
    // ***********************************************************************************
    //                        d a t a    s t o r a g e 
    // ***********************************************************************************

    // edge fluxes for the forward and adjoint solutions
    double[][][] eForw;
    double[][][] eAdj;

    /**
     * drOriginal keeps the dr input, which is read only when nr is absent; dRi holds the current
     * width of each cell, including the extra cells past the last region.
     */
    double[] drOriginal, dRi;
    Bid currentBid;
    /**
     * Frm[region][material] is the volume fraction of each material in a region; the map input
     * sets one entry per non-void row to 1.0 and leaves void rows all zero.
     */
    double[][] Frm;
    /**
     * Per-region sensitivities that findNewBest fills for non-fixed regions: metric and dose per
     * unit radius, and dose per unit volume converted across the region's outer boundary.
     */
    double[] dMdR, dDdR, dDdV;
    double dMds;
    /**
     * Snapshot of Frm taken by save and copied back by restore.
     */
    double[][] FrmOld;
    String[] matname;

    double dDds;
    /**
     * lastCell[r] is the index of the last cell of region r; bid moves it by one to shift a
     * boundary, and findNewBest reads the cells lastCell[r] and lastCell[r] + 1 on either side of
     * it.
     */
    int[] lastCell;
    /**
     * Parameters of the fit D(s) = v0 * exp(mu0 * s) through the dose before and after the trial
     * stretch in findNewBest.
     */
    double v0, mu0;

    boolean noneUsed = true; // used materials flag
    double ndose = 0, gdose = 0, tdose = 0;
    /**
     * Number of cells added between the last region radius and outerRadius; these cells carry no
     * cross sections.
     */
    int nExtra = 0;
    double outerRadius = 0;
    double originalStretchable = 0;
    double originalNonstretchable = 0;
    /**
     * incStretch is the natural log of the last stretch step chosen by matchDose; sPrev records
     * that step before clamping.
     */
    double incStretch = 0.01, sPrev = 2.0;
    /**
     * findMetrics ends the program when the metric exceeds this value.
     */
    double maxMetric = 1.e25;
    /**
     * Multipliers applied once to the neutron and photon detector groups in readInput, then reset
     * to 1.0.
     */
    double neutronNorm = 1.0, photonNorm = 1.0;
    double[][] coefA, leftA, rightA;
    double[][] coefF, leftF, rightF;
    Bid[] bids;
    /**
     * Number of cells in each region.
     */
    int[] nDiv;
    /**
     * doseTarget is the dose that matchDose drives the forward solution toward; bid accepts a dose
     * within 0.1% of it.
     */
    double doseTarget = 2.0, maximumChange = 0.2;
    int reason = 0;
    /**
     * Indexed by region; a ChangeVector stores itself here on construction, so a later vector for
     * the same region replaces the earlier one.
     */
    ChangeVector[] CVs;
    double maxChange;
    /**
     * Values for type; calculateFlux, inner, printSpectrum and calculateDose branch on it to pick
     * the forward or the adjoint problem.
     */
    int FORWARD = 0, ADJOINT = 1;
    int type = FORWARD;
    /**
     * forwardDose is set by calculateDose after each forward solve; forwardDoseOld holds the
     * previous value for the slope in matchDose and for restore.
     */
    double forwardDose, adjointDose, forwardDoseOld;
    double limitAbsolute = 0.05, limit;
    String file;
    /**
     * out receives the full report, search a summary of the search, screen the console, and csv
     * one row per printBanner() call.
     */
    LimitedPrintStream out, csv,
            screen = new LimitedPrintStream(System.out),
            search;
    boolean runScale = true;

    //---------------------------------------------------------------------------
    double stretch = 1.0, fullStretch = 1.0;

    /**
     * Keyword reader over the input file; every input value comes through it.
     */
    Koffi kof;
    /**
     * Built once in readInput from snOrder; its weights, cosines and Legendre table pl drive the
     * sweeps in inner.
     */
    Quadrature quad = null;
    String method = null;
    int snOrder;
    /**
     * Highest Legendre moment kept; every flux, source and scatter array has legendre + 1 moment
     * slots.
     */
    int legendre = 0;

    /**
     * fixed is indexed by region, and a fixed region keeps its volume when fullStretch changes;
     * used is indexed by material and only sets noneUsed.
     */
    boolean[] fixed, used;
    /**
     * Density of each material; findMetrics multiplies it by volume to get Weight.
     */
    double[] rhom;

    /**
     * Mass of the non-fixed regions from findMetrics, divided by 1000 to give the kilogram figure
     * shown in the banner.
     */
    double Weight;
    //------------------- metrics ----------------------------
    double[] Cm;
    /**
     * Cost of each region from findMetrics, scaled by fullStretch even for fixed regions.
     */
    double[] Ci;
    /**
     * Total cost of the non-fixed regions.
     */
    double C;
    /**
     * Metric value per unit volume of each material, read under the keyword named by the metric
     * input.
     */
    double[] Mm;
    /**
     * M is the metric of the non-fixed regions at the current stretch; metricBest is the lowest M
     * that findMetrics has seen.
     */
    double M, Mprev, metricOld = 0, metricBest = 1.e30;
    double E, convergence;
    int leg = 1, inners, outers, neutronGroups, photonGroups;
    int outer;
    /**
     * Passed to inner as its diamond flag; false selects the step scheme for every direction.
     */
    boolean diamond0 = false;
    /**
     * Group boundaries from the library and the midpoints of adjacent boundaries.
     */
    double[] neutronEnergyBoundaries, neutronEnergy,
              photonEnergyBoundaries, photonEnergy;
    /**
     * Innermost radius, rr[0], used by findGeometryOld.
     */
    double r0;
    /**
     * ri has nRi + 1 edges; areai[k] is the sphere area at ri[k], so cell k has inner area
     * areai[k] and outer area areai[k + 1].
     */
    double[] ri, // cell edges 
            dRiOld, areai, Vi0;

    /**
     * Unstretched volume of each region; bid moves one cell's Vi0 between neighbouring entries,
     * and findGeometry turns these volumes into region radii.
     */
    double[] Vr0; //rr

    double offset = 68.5;
    /**
     * Total stretched volume of the real cells from findMetrics; Vprev is set by printBanner.
     */
    double V, Vprev;

    //------------------ geometry, sources and detectors -------------------------------
    double[] rr, detector, xsour;
    /**
     * Source multiplier: the multiplier input times the optional strength of the named source.
     */
    double yield;
    /**
     * nRr counts regions, realNi the cells inside them, and nRi those cells plus the extra cells
     * out to outerRadius.
     */
    int nRi, nRr, realNi;
    /**
     * materials are the named input materials; regions holds one mixed Material per region, built
     * from Frm by makeRegionXS.
     */
    Material[] materials, regions;

    //-------------------cross sections ------------------------------------
    String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001",
            scaleWorkLib = "xn27g19v7",
            sourceKeyword = "source", metricKeyword,
            detectorKeyword = "detector";
    /**
     * Multigroup library that supplies the group structure and from which the material cross
     * sections are mixed.
     */
    MGLibrary awl;
    /**
     * mapOriginal[cell] is the region index of each cell; bid rewrites one entry each time a
     * boundary moves.
     */
    int[] mapOriginal;

    /**
     * Total group count, neutron groups followed by photon groups.
     */
    int igm;
    int[] range;
    //--------------------- neutronics arrays ------------------------------
    double[][][] flux, forw, forwOld, adj, adjOld;
    /**
     * Neutron and photon parts of the forward dose, set by calculateDose.
     */
    double nDose, gDose;
    /**
     * fluxo is the previous outer iterate of the scalar flux; sout and sext are per-cell,
     * per-moment sources built in inner.
     */
    double[][] fluxo, sout, sext;
    /**
     * fluxi is the previous inner iterate of one group's scalar flux; pangflux holds the angular
     * flux carried from one direction to the next in each cell; alpha holds the angular
     * redistribution coefficients.
     */
    double[] fluxi, pangflux, alpha;
    /**
     * Total per-cell source used in the current inner sweep, including in-group scatter.
     */
    double[][] sour;

    // **********************************************************************************
    //                        m a i n    p r o g r a m 
    // **********************************************************************************

    public static void main(String[] args) {
        try {
            // At least the input file is required; the output file defaults to its name with
            // extension out and may be given as a second argument, while the search file always
            // takes extension search.
            if (args.length < 1)
                throw new Exception(" Not enough arguments in call.");
            String outputFile = newExtension(args[0], "out");
            if (args.length > 1)
                outputFile = args[1];
            String searchFile = newExtension(args[0], "search");
            // The constructor reads all input and builds the cross sections, so bid can start at
            // once.
            Borders b = new Borders(args[0], outputFile, searchFile);
            int type = b.type;
            b.screen.println(" Performing a BID search");
            b.search.println(" Performing a BID search");
            // bid returns only through an exception, which lands in the catch below.
            b.bid();
        }
        catch (Exception e) {
            // Any exception, including the normal stop when no bids remain, is printed here with
            // its stack trace.
            e.printStackTrace(System.out);
        }
    }

    // **********************************************************************************
    //                        c o n s t r u c t o r s 
    // **********************************************************************************

    public Borders() throws Exception {
    }

    /**
     * Opens the reader and the three report streams and echoes the file names to each, then opens
     * a csv file named after the input before readInput writes its header.
     */
    public Borders(String file, String outputFile, String searchFile)
                 throws Exception {
        this.file = file;
        kof = new Koffi(this.file);

        out = new LimitedPrintStream(outputFile);
        search = new LimitedPrintStream(searchFile);
        screen.ffln("\n   Input file: " + file);
        screen.ffln("  Output file: " + outputFile);
        screen.ffln("  Search file: " + searchFile + "\n");
        out.ffln("\n   Input file: " + file);
        out.ffln("  Output file: " + outputFile);
        out.ffln("  Search file: " + searchFile + "\n");
        search.ffln("\n   Input file: " + file);
        search.ffln("  Output file: " + outputFile);
        search.ffln("  Search file: " + searchFile + "\n");

        String csvFile = newExtension(file, "csv");
        csv = new LimitedPrintStream(csvFile);
        // readInput runs last because it writes to out, search, screen and csv.
        readInput();
    }

    // **********************************************************************************
    //                        r e a d  I n p u t  (reads the input file) 
    // **********************************************************************************

    void readInput() throws Exception {
        //offset
        try {
            // Optional keywords are read inside try blocks that fall back to a default when the
            // read throws.
            offset = kof.readDouble("offset");
        }
        catch (Exception e) {
            offset = 68.5;
        }
        out.ffln("      Offset = " + offset + " cm");
        //outerRadius
        try {
            outerRadius = kof.readDouble("outerRadius");
        }
        catch (Exception e) {
            outerRadius = 0.0;
        }
        out.ffln("      Outer radius = " + outerRadius + " cm");
        //neutronNorm
        try {
            neutronNorm = kof.readDouble("neutronNorm");
        }
        catch (Exception e) {
            neutronNorm = 1.0;
        }
        out.ffln("      Neutron normalization = " + neutronNorm);
        //photonNorm
        try {
            photonNorm = kof.readDouble("photonNorm");
        }
        catch (Exception e) {
            photonNorm = 1.0;
        }
        out.ffln("      Photon normalization = " + photonNorm);

        // When stretch is missing, fullStretch is also reset to 1.0; when it is present,
        // stretchGeometry applies it later.
        try {
            stretch = kof.readDouble("stretch");
            out.ffln("      Stretch = " + stretch);
        }
        catch (Exception e) {
            stretch = 1.0;
            fullStretch = 1.0;
        }

        //Convergence
        convergence = kof.readDouble("convergence");
        // convergence, sn, inners and outers have no default, so a missing keyword ends readInput
        // with the reader's exception.
        out.ffln("      Convergence = " + convergence);

        //snOrder
        snOrder = kof.readInt("sn");
        out.ffln("      SN order is " + snOrder);

        //Legendre order
        leg = 1;
        //Inner iterations
        inners = kof.readInt("inners");
        out.ffln(" inner iterations = " + inners);

        //Outer iterations
        outers = kof.readInt("outers");
        out.ffln(" outer iterations = " + outers);

        // Number of regions from the radius list
        nRr = kof.count("r") - 1;
        // The r list holds region boundaries, so its count minus one is the number of regions.
        search.println(" nRr is " + nRr);
        screen.println(" nRr is " + nRr);

        // The outer radii
        rr = kof.readDoubles("r", nRr + 1);

        // if nr is specified
        try {
            // Cells per region come from nr when present; otherwise each region gets
            // (int)(thickness / dr) + 1 cells, so a region from 0 to 10 cm with dr 3 gets 4 cells.
            nDiv = kof.readInts("nr", nRr);
        }
        catch (Exception e) {
            double[] drr = new double[nRr];
            int single = 0;
            drOriginal = kof.readDoubles("dr", nRr);
            drr = kof.readDoubles("dr", nRr);
            nDiv = new int[nRr];
            for (int i = 0; i < nRr; i++) {
                if (single != 0) {
                    nDiv[i] = (int)((rr[i + 1] - rr[i]) / drr[0]) + 1;
                }
                else {
                    nDiv[i] = (int)((rr[i + 1] - rr[i]) / drr[i]) + 1;
                }
            }
        }
        scaleWorkLib = kof.readString("scaleWorkingLibrary", "xn27g19v7");

        // Read in the material data base.
        matname = kof.readStrings("materials", kof.count("materials"));
        // Each named material is built from its own keywords in the same input.
        materials = new Material[matname.length];
        out.ffln(" MATERIAL LIST");
        for (int i = 0; i < materials.length; i++) {
            out.ffln(" Making material #" + i + " == " + matname[i]);
            materials[i] = new Material(matname[i], kof);
            materials[i].print(out);
        }

        // The csv header order matches the row written by printBanner(): six totals, then one cost
        // per material.
        csv.ff("Metric,");
        csv.ff("Cost,");
        csv.ff("Dose,");
        csv.ff("Radius,");
        csv.ff("Volume,");
        csv.ff("Weight,");
        for (int i = 0; i < materials.length; i++) {
            csv.print(materials[i].name + ",");
        }
        csv.ffln(" ");

        // Per-region arrays are sized here because the region and material counts are now known.
        Frm = new double[nRr][materials.length];
        dMdR = new double[nRr];
        dDdR = new double[nRr];
        dDdV = new double[nRr];
        FrmOld = new double[nRr][materials.length];
        regions = new Material[nRr];

        try {
            // The map gives one material name or void per region; it is required, because a
            // missing map raises the error below.
            String[] smap = kof.readStrings("map", nRr);
            int[] map = new int[nRr];

            // Map the smap to the matname.
            for (int i = 0; i < smap.length; i++) {
                // A name that matches no material throws; matches are stored as index + 1 so that
                // 0 can mean void.
                if (smap[i].compareTo("void") != 0) {
                    for (int j = 0; j < matname.length; j++) {
                        if (smap[i].compareTo(matname[j]) == 0) {
                            map[i] = j + 1;
                            break;
                        }
                        else if (j == matname.length - 1) {
                            throw new Exception(" ERROR in map: No material <" +
                                                smap[i] + "> found\n");
                        }
                    }
                }
                else {
                    map[i] = 0;
                }
            }

            // Each region becomes pure: its matched material gets fraction 1.0 and every other
            // material 0.
            for (int i = 0; i < nRr; i++) {
                for (int j = 0; j < materials.length; j++) {
                    Frm[i][j] = 0.0;
                }
                int j = map[i];
                if (j != 0) {
                    Frm[i][j - 1] = 1.0;
                    out.println(" Material for region " + i + " is " +
                                materials[j - 1].name);
                }
                else {
                    out.println(" Material for region " + i + " is void");
                }
            }
        }
        catch (KoffiKeywordNotFound kke) {
            throw new Exception(" Error: The mixedMap input is disabled");
        }

        // make the cell arrays
        nRi = 0;
        for (int i = 0; i < nRr; i++) {
            nRi += nDiv[i];
        }

        search.println(" nRi is " + nRi);
        screen.println(" nRi is " + nRi);
        // realNi fixes the count of cells inside the regions before any extra cells are added.
        realNi = nRi;
        Vr0 = new double[nRr];
        // Region volumes are spherical shells, 4/3 pi (r_out^3 - r_in^3), taken before any
        // stretch.
        for (int i = 0; i < nRr; i++) {
            Vr0[i] = Math.PI * 4.0 / 3.0 *
                     ( (rr[i + 1]) * (rr[i + 1]) * (rr[i + 1]) - (rr[i]) *
                     (rr[i]) * (rr[i]));
        }
        double realOuter = rr[nRr];
        System.out.println(" Real outer is " + realOuter);
        System.out.println(" User specified outer is " + outerRadius);
        nExtra = 0;
        // Extra cells fill the gap to a larger outerRadius at one per 2 cm, rounded down: a 7 cm
        // gap gives 3 cells, and a gap under 2 cm gives none.
        if (outerRadius > realOuter) {
            nExtra = (int)( (outerRadius - realOuter) / 2.0);
            nRi += nExtra;
        }

        // Cell arrays are sized to include the extra cells; ri and areai hold one more entry than
        // there are cells because they store edges.
        ri = new double[nRi + 1];
        dRi = new double[nRi];
        dRiOld = new double[nRi];
        areai = new double[nRi + 1];
        mapOriginal = new int[nRi];
        lastCell = new int[nRr];
        ri[0] = rr[0];
        int nTemp = 0;
        double dr = 0.0;

        for (int i = 0; i < nRr; i++) {
            // Compute the division size for the region.  Store it in each
            // division.
            // Store the map value so local flux quantities can be calculated.
            dr = (rr[i + 1] - rr[i]) / nDiv[i];
            // A region whose outer radius is below its inner one gives a negative width and stops
            // the run.
            if (dr < 0.0) {
                throw new Exception(" Geometry error: Region " + i +
                                    " has negative thickness");
            }
            else {
                // Every cell of the region gets the same width and records its region; after the
                // loop, lastCell[i] is the region's final cell.
                for (int j = 0; j < nDiv[i]; j++) {
                    dRi[nTemp + j] = dr;
                    mapOriginal[nTemp + j] = i;
                    lastCell[i] = nTemp + j;
                }
            }
            nTemp = nTemp + nDiv[i];
        }
        ri[0] = rr[0];

        // Edges are the running sum of widths from rr[0]; the last real edge is set separately
        // because the loop stops before realNi.
        for (int k = 1; k < realNi; k++) {
            ri[k] = ri[k - 1] + dRi[k - 1];
        }

        ri[realNi] = ri[realNi - 1] + dRi[realNi - 1];
        screen.println(" realNi is " + realNi + ", and nRi is " + nRi);

        if (nExtra > 0) {
            // Extra cells split the remaining distance evenly, and their widths fill the tail of
            // dRi.
            double drx = (outerRadius - ri[realNi]) / nExtra;
            screen.println(" x " + outerRadius + " " + ri[realNi] + " " +
                           nExtra + " " + drx);
            out.println(" x " + outerRadius + " " + ri[realNi] + " " + nExtra +
                        " " + drx);
            for (int k = realNi + 1; k < nRi + 1; k++) {
                ri[k] = ri[k - 1] + drx;
                dRi[k - 1] = drx;
            }
        }

        Vi0 = new double[nRi];
        // Vi0 keeps each cell's unstretched volume, from which findGeometry rebuilds every radius.
        for (int i = 0; i < nRi; i++) {
            // Volume is 4/3 Pi (Ri+1^3 -Ri^3)
            Vi0[i] = Math.PI * 4.0 / 3.0 *
                     ( (ri[i + 1]) * (ri[i + 1]) * (ri[i + 1]) - (ri[i]) *
                     (ri[i]) * (ri[i]));
        }

        out.ffln("\n\n  Performing a bid to find metric/dose curve\n");

        fixed = new boolean[regions.length];
        // Entries beyond the length of the fixed list default to not fixed; any nonzero entry
        // fixes the region.
        int[] ifixed = kof.readInts("fixed", kof.count("r") - 1);
        for (int i = 0; i < regions.length; i++) {
            fixed[i] = false;
            if (i < ifixed.length && ifixed[i] != 0) {
                fixed[i] = true;
            }
        }
        used = new boolean[materials.length];
        // noneUsed stays true unless at least one material has a nonzero used entry; findMetrics
        // stops the run in that case.
        int[] iused = kof.readInts("used", kof.count("used"));
        noneUsed = true;
        for (int i = 0; i < materials.length; i++) {
            used[i] = false;
            if (i < iused.length && iused[i] != 0) {
                used[i] = true;
                noneUsed = false;
            }
        }

        // The per-material cost, metric and density lists must each have exactly one entry per
        // material.
        Cm = kof.readDoubles("cost", kof.count("cost"));
        if (Cm.length != materials.length) {
            throw new Exception(
                    "ERROR: Number of cost entries " + Cm.length +
                    " not the same as the number of materials (" +
                    materials.length + ")");
        }

        // The metric keyword names another keyword, and that keyword holds the metric values.
        metricKeyword = kof.readString("metric");
        Mm = kof.readDoubles(metricKeyword, kof.count(metricKeyword));
        if (Mm.length != materials.length) {
            throw new Exception(
                    "ERROR: Number of metric entries " + Mm.length +
                    " not the same as the number of materials (" +
                    materials.length + ")");
        }

        rhom = kof.readDoubles("density", kof.count("density"));
        if (rhom.length != materials.length) {
            throw new Exception(
                    "ERROR: Number of density entries " + rhom.length +
                    " not the same as the number of materials (" +
                    materials.length + ")");
        }

        r0 = rr[0];

        // Sets the real-cell widths and the cell-to-region map again from rr and nDiv, giving the
        // same values as the first pass.
        int nTemp1 = 0;
        for (int k = 0; k < nRr; k++) {
            // Compute the division size for the region.  Store it in each
            // division.
            // Store the map value so local flux quantities can be calculated.
            double drx = (rr[k + 1] - rr[k]) / nDiv[k];
            for (int j = 0; j < nDiv[k]; j++) {
                dRi[nTemp1 + j] = drx;
                mapOriginal[nTemp1 + j] = k;
            }
            nTemp1 = nTemp1 + nDiv[k];
        }

        // Applies the input stretch to fullStretch, then rebuilds radii and areas from the cell
        // volumes; this call gives areai its first values.
        stretchGeometry();
        findGeometry();
        printGeometry();

        printContents(out);
        printContents(search);
        printContents(screen);

        //================== Cross Sections ==============================

        Oktoc.screen = out;
        Oktoc.outfile = out;

        // HiLo options **************************************************
        scaleLibrary = "c:\\HILO2k\\asc.modified";
        out.ffln("Reading HiLo library from " + scaleLibrary);
        // The library and data file locations are fixed in the code; the library supplies the
        // group boundaries and counts.
        awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary,
                              "C:\\HILO2k\\hilo2k.dat");
        neutronEnergyBoundaries = awl.getNeutronEnergies();
        // Group energies are the midpoints of adjacent boundaries, so there is one fewer energy
        // than boundaries.
        neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
        for (int i = 0; i < neutronEnergy.length; i++) {
            neutronEnergy[i] = 0.5 * (neutronEnergyBoundaries[i] +
                                      neutronEnergyBoundaries[i + 1]);
        }
        photonEnergyBoundaries = awl.getPhotonEnergies();
        photonEnergy = new double[photonEnergyBoundaries.length - 1];
        for (int i = 0; i < photonEnergy.length; i++) {
            photonEnergy[i] = 0.5 * (photonEnergyBoundaries[i] +
                                     photonEnergyBoundaries[i + 1]);
        }
        int igmTemp = awl.getNumberOfGroups();
        neutronGroups = awl.getNumberOfNeutronGroups();
        photonGroups = awl.getNumberOfPhotonGroups();
        out.ffln(" Group " + igmTemp + ", n " + neutronGroups + ", g " +
                 photonGroups);
        // Every material gets the library's group count and a Legendre limit of 5 before its cross
        // sections are mixed.
        for (int i = 0; i < materials.length; i++) {
            materials[i].igm = igmTemp;
            materials[i].Lmax = 5;
        }
        // The run stops if any isotope has no library nuclide; otherwise each material's totals
        // and scatter matrices are mixed from the library.
        if (!Material.relateIsotopesToLibraryNuclides(awl, materials))
            throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
        Material.mixAllCrossSections(awl, materials);

        for (int i = 0; i < materials.length; i++) {
            search.println(" for material " + materials[i].name + " number " +
                           materials[i].number);
            screen.println(" for material " + materials[i].name + " number " +
                           materials[i].number);
        }

        igm = igmTemp;
        out.ffln(" IGM is now " + igm);

        //*****************************************************************
        out.ffln(" Neutron groups : " + neutronGroups);
        out.ffln("  Photon groups : " + photonGroups);

        // yield starts from multiplier; when exactly one source keyword is given, it is multiplied
        // by <name>Strength, which defaults to 1.
        yield = kof.readDouble("multiplier");
        search.println("    After MULTIPLIER keyword, yield is " + yield);
        screen.println("    After MULTIPLIER keyword, yield is " + yield);
        if (kof.count("source") == 1) {
            sourceKeyword = kof.readString("source");
            out.ffln("\n Source keyword is " + sourceKeyword);
            yield *= kof.readDouble(sourceKeyword + "Strength", 1.0);
            search.println("    After " + sourceKeyword +
                           "Strength keyword, yield is " + yield);
            screen.println("    After " + sourceKeyword +
                           "Strength keyword, yield is " + yield);
        }

        // The source spectrum is normalized to sum 1 and then scaled by yield, so {1, 3} with
        // yield 10 becomes {2.5, 7.5}.
        xsour = kof.readDoubles(sourceKeyword, igm);
        xsour = normalize(xsour);
        for (int i = 0; i < xsour.length; i++) {
            xsour[i] *= yield;
        }
        // As with the source, a single detector keyword names the keyword that holds the per-group
        // response.
        if (kof.count("detector") == 1) {
            detectorKeyword = kof.readString("detector");
        }
        detector = kof.readDoubles(detectorKeyword, igm);

        // Each norm scales the detector's neutron or photon groups once and is then reset to 1.0,
        // so the scaling is not applied a second time.
        if (neutronNorm != 1.0) {
            out.ffln(
                    "\n  Adjusting the detector sensitivity for neutron groups.\n");
            for (int i = 0; i < neutronGroups; i++) {
                detector[i] *= neutronNorm;
            }
            neutronNorm = 1.0;
        }
        if (photonNorm != 1.0) {
            out.ffln(
                    "\n  Adjusting the detector sensitivity for photon groups.\n");
            for (int i = neutronGroups; i < igm; i++) {
                detector[i] *= photonNorm;
            }
            photonNorm = 1.0;
        }

        // doseTarget and maximumChange are required; maxMetric defaults to 1e25.
        doseTarget = kof.readDouble("doseTarget");
        out.ffln(" Target dose is @ffff.fff mrem/hr", doseTarget);

        maximumChange = kof.readDouble("maximumChange");
        out.ffln(" Maximum fraction dose change per step is @f.ffffff",
                 maximumChange);

        maxMetric = kof.readDouble("maxMetric", 1.0e25);
        out.ffln(" Maximum metric to continue search:  @fffff.ff", maxMetric);
        out.ffln("  Grp     Source       Detector ");
        out.ffln("  ===  ============ ============");
        // Photon rows index the photon boundaries by group number minus neutronGroups.
        for (int i = 0; i < igm; i++) {
            if (i < neutronGroups) {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i,
                         neutronEnergyBoundaries[i], xsour[i], detector[i]);
            }
            else {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i,
                         photonEnergyBoundaries[i - neutronGroups], xsour[i],
                         detector[i]);
            }
        }

        out.ffln("\n  Source strength is " + yield);
        // The quadrature is built only once; legendre is taken from it and sizes every moment
        // array.
        if (quad == null) {
            quad = new Quadrature(1, snOrder, 9);
            quad.addZero();
            quad.makePL();
            legendre = quad.legendre;
            quad.print(out);
        }
        // alpha array
        alpha = new double[snOrder + 1];
        // alpha[0] is 0, and each next value subtracts the weight times the cosine of the next
        // direction, the recursion for angular redistribution in spherical sweeps: weights 0.5 and
        // cosines -0.5, 0.5 give alpha 0, 0.25, 0.
        alpha[0] = 0.0;
        for (int e = 0; e < snOrder; e++) {
            alpha[e + 1] = alpha[e] - quad.weight[e + 1] * quad.mu[e + 1];
        }

        out.ffln("\n\n Alpha values ");
        out.ffln("============= ");
        for (int e = 0; e < snOrder + 1; e++) {
            out.ff(" @ii @ff.ffff\n", e, alpha[e]);
        }
        // Builds the mixed per-region cross sections from Frm now that the materials are mixed.
        makeRegionXS();
    }

    // **********************************************************************************
    //                        o t h e r   S u b r o u t i n e s 
    // **********************************************************************************

    // Largest relative change between two flux vectors.
    double checkInnerConvergence(double[] f1, double[] f2) {
        // Returns the signed value of 1 - f2/f1 with the largest magnitude, skipping entries where
        // f1 is zero: f1 = 2 and f2 = 1.5 give 0.25. If every f1 is zero it returns 0, which ends
        // the calling loop.
        int ni = f1.length;
        double maxE = 0.0, delta;
        for (int i = 0; i < ni; i++) {
            if (f1[i] != 0.0) {
                delta = 1 - f2[i] / f1[i];
                if (Math.abs(delta) > Math.abs(maxE)) {
                    maxE = delta;
                }
            }
        }
        return maxE;
    }

    /**
     * Applies the same measure as checkInnerConvergence over every group and cell of a scalar-flux
     * array.
     */
    double checkOuterConvergence(double[][] f1, double[][] f2) {
        int ng = f1.length;
        int ni = f1[0].length;
        double maxE = 0.0, delta;
        for (int igp = 0; igp < igm; igp++) {
            for (int i = 0; i < ni; i++) {
                if (f1[igp][i] != 0.0) {
                    delta = 1 - f2[igp][i] / f1[igp][i];
                    if (Math.abs(delta) > Math.abs(maxE)) {
                        maxE = delta;
                    }
                }
            }
        }
        return maxE;
    }

    /**
     * Prints z in fixed format when 0.1 < |z| < 9999 and in exponent format otherwise, zero
     * included.
     */
    void putout13(double z, LimitedPrintStream lps) {
        if (Math.abs(z) < 9999 && Math.abs(z) > 0.1) {
            lps.ff("@fffff.fffff ", z);
        }
        else {
            lps.ff("@e.eeeeeeeee ", z);
        }
    }

    /**
     * Starts the solve from an all-zero flux.
     */
    double[][][] calculateFlux() throws Exception {
        return calculateFlux(new double[legendre + 1][igm][nRi]);
    }

    /**
     * Runs one full forward or adjoint solve for the current type, replacing the flux field and
     * the matching edge-flux and coefficient arrays, and ends by setting forwardDose or
     * adjointDose through calculateDose. The returned array is the flux field itself.
     */
    double[][][] calculateFlux(double[][][] startFlux) throws Exception {
        pangflux = new double[nRi];

        flux = new double[legendre + 1][igm][nRi];
        if (type == ADJOINT) {
            eAdj = new double[legendre + 1][igm][nRi + 1];
            coefA = new double[regions.length][igm];
            leftA = new double[regions.length][igm];
            rightA = new double[regions.length][igm];
        }
        else {
            eForw = new double[legendre + 1][igm][nRi + 1];
            coefF = new double[regions.length][igm];
            leftF = new double[regions.length][igm];
            rightF = new double[regions.length][igm];
        }

        // Start from the supplied flux.
        for (int igp = 0; igp < igm; igp++) {
            for (int i = 0; i < nRi; i++) {
                for (int i2 = 0; i2 < legendre + 1; i2++) {
                    // Only cells present in startFlux are copied; the rest start at zero. startFlux still
                    // needs at least legendre + 1 moments and igm groups.
                    if (i < startFlux[0][0].length) {
                        flux[i2][igp][i] = startFlux[i2][igp][i];
                    }
                }
            }
        }

        // Now perform the iterative solution.  First is the outer iteration.
        fluxo = new double[igm][nRi];
        sout = new double[nRi][legendre + 1];
        sext = new double[nRi][legendre + 1];
        fluxi = new double[nRi];
        out.ffln("\n Outer iterations...");
        outer = 0;
        // chio starts large so that at least one outer pass runs.
        double chio = 1.e+6;
        // Assign starter fluxo to the flux.
        for (int igp = 0; igp < igm; igp++) {
            for (int i = 0; i < nRi; i++) {
                fluxo[igp][i] = flux[0][igp][i];
            }
        }
        sour = new double[nRi][legendre + 1];
        // Stops after outers passes, or when the largest relative change in the scalar flux
        // between passes falls to |convergence|.
        while ( (outer < outers) && (Math.abs(chio) > Math.abs(convergence))) {
            for (int igp = 0; igp < igm; igp++) {
                //inner iteration
                int ig = igp;
                // The adjoint sweeps groups from last to first, mirroring the transposed
                // scattering used in inner.
                if (type == ADJOINT) {
                    ig = igm - igp - 1;
                }
                for (int i = 0; i < nRi; i++) {
                    // fluxo keeps each group's scalar flux from before its sweep for the outer
                    // convergence test.
                    fluxo[ig][i] = flux[0][ig][i];
                }
                inner(ig, diamond0);
            } //end of group loop
              //Calculate the convergence
            chio = checkOuterConvergence(flux[0], fluxo);
            outer++;
        } //end of outers
        out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ", outer,
                 chio);
        //Done with outer solution

        // print out the spectrum and the dose

        printSpectrum();
        // calculateDose reads the flux at the outer or inner cell, so it must follow the solve.
        calculateDose();

        return flux;
    } // calculateFlux

    /**
     * Solves one group ig by source iteration. It builds the fixed part of the source once, then
     * repeats sweeps over all directions until the scalar flux changes by no more than convergence
     * / 10, or until 1000 sweeps have run. Returns the change measured after the first sweep.
     */
    double inner(int ig, boolean diamond) {
        double fnew, omega;
        double[] outLeft, outRight;
        boolean flip = false;
        int iter = 0;
        double result = 0.0;
        double fact = 0.0;
        double chii;
        double firstChii = 0.0;
        for (int i = 0; i < nRi; i++) {
            for (int i2 = 0; i2 < legendre + 1; i2++) {
                //Set the external source
                sext[i][i2] = 0.0;
                // Sources are densities, so they are divided by the cell volume, which is
                // stretched unless the cell's region is fixed.
                double fs = fullStretch;
                if (fixed[mapOriginal[i]]) {
                    fs = 1.0;
                }
                // The forward source enters only the isotropic moment of the innermost cell; the
                // adjoint source is the detector response in the outermost cell.
                if ( (i2 == 0) && (type == FORWARD) && (i == 0)) {
                    sext[i][i2] += xsour[ig] / (fs * Vi0[i]);
                }
                if ( (i2 == 0) && (type == ADJOINT) && (i == (nRi - 1))) {
                    sext[i][i2] += detector[ig] / (fs * Vi0[i]);
                }
                //Add the scattering source
                sout[i][i2] = sext[i][i2];
                // Extra cells past realNi carry no material, so they get no scattering source.
                if (i < realNi) {
                    int m = mapOriginal[i];

                    for (int igpp = 0; igpp < igm; igpp++) {
                        //scattering from the other groups
                        if (ig != igpp) {
                            // The forward problem takes scatter from group igpp into ig; the
                            // adjoint uses the transposed entry.
                            if (type == FORWARD) {
                                sout[i][i2] += flux[i2][igpp][i] *
                                        regions[m].scatter(igpp, ig, i2);
                            }
                            else if (type == ADJOINT) {
                                sout[i][i2] += flux[i2][igpp][i] *
                                        regions[m].scatter(ig, igpp, i2);
                            }
                        }
                    } //end of igpp loop
                }
            } //end of i2 loop
        } //end of i loop

        // Net currents through the cell boundaries
        outLeft = new double[nRi];
        outRight = new double[nRi];

        chii = 1.E+6;
        while ( (iter < 1000) && (Math.abs(chii) > convergence / 10)) {
            double fluxiSum = 0.0;
            for (int i = 0; i < nRi; i++) {
                // fluxi keeps this group's scalar flux from the previous sweep for the convergence
                // test.
                fluxi[i] = flux[0][ig][i];
                for (int i2 = 0; i2 < legendre + 1; i2++) {
                    sour[i][i2] = sout[i][i2];
                    if (i < realNi) {
                        // Get the in-group source (including the flux from the in-group scatter)
                        int m = mapOriginal[i];

                        // In-group scatter uses the flux from the previous sweep; the group's flux
                        // and edge arrays are then zeroed so that this sweep accumulates them
                        // again.
                        sour[i][i2] = flux[i2][ig][i] *
                                      regions[m].scatter(ig, ig, i2) +
                                      sour[i][i2];
                    }
                    flux[i2][ig][i] = 0.0;
                    if (type == FORWARD) {
                        eForw[i2][ig][i] = 0.0;
                    }
                    if (type == ADJOINT) {
                        eAdj[i2][ig][i] = 0.0;
                    }
                }
            } //end of cell loop

            // calc flux in each direction
            double influx = 0.0;
            // outLeft and outRight collect, per cell, the currents through its inner and outer
            // surfaces during this sweep.
            for (int i2 = 0; i2 < nRi; i2++) { // i2 is actually cell
                outLeft[i2] = 0.0;
                outRight[i2] = 0.0;
            }

            // Directions are taken in quadrature order, and each carries the incoming edge flux,
            // inside, across the mesh. Negative cosines sweep from the outer cell inward, starting
            // from zero incoming flux; positive cosines sweep outward, starting from influx.
            for (int i2 = 0; i2 < quad.numberOfDirections; i2++) { // i2 is direction index
                omega = quad.weight[i2];
                double smu = Math.abs(quad.mu[i2]);
                double inside = 0.0;
                // influx is the value left at the end of direction 0's sweep, so positive
                // directions start at the centre from it.
                if (quad.mu[i2] > 0.0) {
                    inside = influx; // initial influx is the bc flux
                }

                for (int i3 = 0; i3 < nRi; i3++) { // i3 is geometry region k
                    int k = (nRi - 1) - i3; // for negative mu start at outside
                    if (quad.mu[i2] > 0.0) {
                        k = i3; //for positive mu start at inside
                    }
                    double dr = dRi[k]; // height of region k
                    double area = areai[k], // area of inside surface
                            areap = areai[k + 1]; // area of outside surface
                    double fs = fullStretch;
                    if (fixed[mapOriginal[k]]) {
                        fs = 1.0;
                    }
                    // Cell volume is stretched unless the region is fixed, matching the source
                    // density built above.
                    double vol = fs * Vi0[k];
                    double source = 0.0;
                    double sigma = 0.0;
                    // The directional source is the Legendre expansion of the cell's source
                    // moments evaluated at this direction.
                    for (int i4 = 0; i4 < legendre + 1; i4++) { // i4 is Legendre order index
                        source = quad.pl[i2][i4] * sour[k][i4] + source;
                    } // end of Legendre component loop
                    // Extra cells have zero total cross section, so only streaming acts there.
                    if (k < realNi) {
                        int m = mapOriginal[k];
                        sigma = regions[m].total(ig);
                    }
                    // Direction 0 uses a plain one-dimensional balance without areas or alpha
                    // terms, and it gives pangflux its first values, which the later directions
                    // need for their redistribution terms. For example, the step form with inside
                    // 0, width 1, source 1 and sigma 1 gives result 0.5.
                    if (i2 == 0) {
                        flip = false;
                        // Diamond difference takes the cell average as the mean of the two edges,
                        // so the outgoing edge is 2 * average - incoming; a negative outgoing
                        // value switches this cell to the step form.
                        if (diamond) {
                            result = (2 * inside + dr * source) /
                                     (2 + dr * sigma);
                            pangflux[k] = result; //stuff into angflux
                            fnew = 2 * result - inside;
                            if (fnew < 0) {
                                flip = true;
                            }
                            else {
                                inside = fnew;
                            }
                        }
                        if ( (!diamond) || (flip)) { // switched diamond to step
                            result = (inside + dr * source) / (1 + dr * sigma);
                            pangflux[k] = result;
                            inside = result;
                        }
                    }
                    else if (quad.mu[i2] < 0.0) { // mu negative
                        // fact is the outer minus the inner surface area, which weights the
                        // angular redistribution between neighbouring directions.
                        fact = areap - area; // area of stuff crossed
                        flip = false;
                        if (diamond) {
                            // Diamond balance for an inward direction: streaming through both
                            // surfaces, redistribution with alpha at this direction and the
                            // previous one, and removal over the cell volume. pangflux is then
                            // extrapolated to the next direction's edge.
                            double l = 2.0 * smu * area +
                                       2.0 * fact * alpha[i2] / omega +
                                       vol * sigma;
                            double m = smu * (area + areap) * inside +
                                       fact * (alpha[i2] + alpha[i2 - 1]) *
                                       pangflux[k] / omega + vol * source;
                            result = m / l;
                            pangflux[k] = 2.0 * result - pangflux[k];
                            fnew = 2.0 * result - inside;
                            if (fnew < 0) {
                                flip = true;
                            }
                            else {
                                inside = fnew;
                            }
                        }
                        // The step form sets both the outgoing edge and pangflux to the cell
                        // average, and uses only the outgoing-surface area and the current alpha
                        // in the loss term.
                        if ( (!diamond) || (flip)) { // switched diamond to step
                            double l = smu * area + 1. * fact * alpha[i2] /
                                       omega + vol * sigma;
                            double m = smu * areap * inside +
                                       fact * alpha[i2 - 1] * pangflux[k] /
                                       omega
                                       + vol * source;
                            result = m / l;
                            pangflux[k] = result;
                            fnew = result;
                            if (fnew < 0) {
                                flip = true;
                            }
                            else {
                                inside = fnew;
                            }
                        }
                        // inside now holds the flux leaving through the inner surface, so this
                        // adds the inward current across area areai[k].
                        outLeft[k] -= quad.mu[i2] * quad.weight[i2] * inside *
                                      area;
                    }
                    else {
                        // positive mu
                        fact = areap - area;
                        flip = false;
                        // Outward directions mirror the inward case with the roles of the inner
                        // and outer surfaces swapped.
                        if (diamond) {
                            double l = 2.0 * smu * areap +
                                       2.0 * fact * alpha[i2] / omega +
                                       vol * sigma;
                            double m = smu * (area + areap) * inside +
                                       fact * (alpha[i2] + alpha[i2 - 1]) *
                                       pangflux[k] / omega + vol * source;
                            result = m / l;
                            pangflux[k] = 2.0 * result - pangflux[k];
                            fnew = 2.0 * result - inside;
                            if (fnew < 0) {
                                flip = true;
                            }
                            else {
                                inside = fnew;
                            }
                        }
                        if ( (!diamond) || (flip)) { // switched diamond to step
                            double l = smu * areap + 1. * fact * alpha[i2] /
                                       omega + vol * sigma;
                            double m = smu * area * inside +
                                       fact * alpha[i2 - 1] * pangflux[k] /
                                       omega
                                       + vol * source;
                            result = m / l;
                            pangflux[k] = result;
                            inside = result;
                        }
                        // Adds the outward current through the outer surface, areai[k + 1].
                        outRight[k] += quad.mu[i2] * quad.weight[i2] * inside *
                                       areap;
                    }
                    // The cell-average angular flux adds to each scalar moment, weighted by the
                    // quadrature weight times the Legendre value; the edge arrays add pangflux at
                    // outer edge k + 1 for outward directions and at inner edge k for inward ones.
                    for (int i4 = 0; i4 < legendre + 1; i4++) { // i4 is Legendre order index
                        flux[i4][ig][k] += result * quad.weight[i2] *
                                           quad.pl[i2][i4];
                        int kk = k + 1;
                        if (quad.mu[i2] < 0.0) {
                            kk = k;
                        }
                        if (type == FORWARD) {
                            eForw[i4][ig][kk] += pangflux[k] * quad.weight[i2] *
                                                 quad.pl[i2][i4];
                        }
                        else {
                            eAdj[i4][ig][kk] += pangflux[k] * quad.weight[i2] *
                                                quad.pl[i2][i4];
                        }
                    } // end of Legendre component loop
                } // end of i3 (geometry) loop
                // Only direction 0 sets influx, after reaching the far end of its sweep.
                if (i2 == 0) {
                    influx = inside;
                }
            }
            // Compares with the previous sweep; firstChii records the change after the first
            // sweep.
            chii = checkInnerConvergence(flux[0][ig], fluxi);
            iter++;
            if (iter == 1) {
                firstChii = chii;
            }
        } //end of inners
        return firstChii;
    }

    /**
     * Runs the search loop. Each pass re-solves the forward problem from the last forward flux and
     * the adjoint from the last adjoint flux, so later solves start close to converged.
     */
    void bid() throws Exception {
        int i;

        forw = new double[legendre + 1][igm][nRi];
        forwOld = new double[legendre + 1][igm][nRi];
        adj = new double[legendre + 1][igm][nRi];
        adjOld = new double[legendre + 1][igm][nRi];

        limit = limitAbsolute;

        // The very large starting dose only seeds the first log line.
        forwardDose = 1.0e30; // cold start

        double bottom;
        bottom = .5 * forwardDose;

        int firstSteps = 0;
        int stage = 1;
        double fracBottom = 0.0;

        boolean searchBids = true; // cold start
        double vb = 0, mDence = 0, tDence = 0, fracAvg = 0;
        // ******************** do the search **********************************************

        // the loop is left only through an exception or an exit
        while (stage != 0) {
            type = FORWARD;
            search.println("Calculating FORWARD");
            screen.println("Calculating FORWARD");
            out.println("Calculating FORWARD");

            double newDose = forwardDose;
            double oldDose = forwardDose;

            // Forward solve at the current geometry; calculateDose, called inside, sets
            // forwardDose.
            forw = calculateFlux(forw);
            newDose = forwardDose;
            screen.println("\n\n DOSE changed from " + oldDose + " to " +
                           newDose + ".\n");
            search.println("\n\n DOSE changed from " + oldDose + " to " +
                           newDose + ".\n");
            out.println("\n\n DOSE changed from " + oldDose + " to " +
                        newDose + ".\n");
            int matchDose = 0;
            // Restretches the non-fixed regions until the dose is within 0.1% of doseTarget, for
            // example 1.998 to 2.002 for a target of 2.0. The counter makes matchDose's first step
            // a fixed trial and its later ones secant steps.
            while (Math.abs(1 - forwardDose / doseTarget) > 0.001) {
                matchDose(matchDose);
                forw = calculateFlux(forw);
                matchDose++;
            }
            double prevMet = metricBest;

            // Computes volume, metric, cost and weight at the matched dose and prints them; it
            // exits the program if the metric is above maxMetric.
            findMetrics(); //dose

            type = ADJOINT;
            search.println("Calculating ADJOINT");
            screen.println("Calculating ADJOINT");
            out.println("Calculating ADJOINT");

            // The adjoint solve must follow the forward one because findNewBest combines both
            // fluxes.
            adj = calculateFlux(adj);

            if (searchBids) {
                // One bid per non-fixed region, each being the predicted metric change for growing
                // that region by one cell width at constant dose.
                Bid[] bids = findNewBest();

                screen.ffln("\n  There are @iii bids ", bids.length);
                out.ffln("\n  There are @iii bids ", bids.length);

                // sort by decreasing magnitude of the gradient
                boolean done = false;
                // Bubble sort on |gradient|, largest first, so the strongest predicted change is
                // tried first.
                while (!done) {
                    done = true;
                    for (i = 1; i < bids.length; i++) {
                        if (Math.abs(bids[i].gradient) >
                            Math.abs(bids[i - 1].gradient)) {
                            done = false;
                            Bid temp = bids[i - 1];
                            bids[i - 1] = bids[i];
                            bids[i] = temp;
                        }
                    }
                }
                // Skip bids whose move would leave region r or r + 1 without a cell; the
                // outermost region has no r + 1, its lastCell + 1 being outside the mesh.
                int take = 0;
                // For example, with lastCell {3, 7, 9}, a positive bid for region 1 moves its end
                // to cell 6, which lies after 3 and before 9, so it is taken; a negative bid for
                // region 0 when lastCell[1] is 4 would leave region 1 empty, so it is skipped.
                for (; take < bids.length; take++) {
                    int r = bids[take].r, n = lastCell[r] + (bids[take].gradient > 0.0 ? -1 : 1);
                    if (r + 1 < nRr && n > (r > 0 ? lastCell[r - 1] : -1) && n < lastCell[r + 1])
                        break;
                }
                // Reaching the end of the list means no region can move, which is the normal way
                // the search stops.
                if (bids.length == take) {
                    throw new Exception(
                            "\nStopping because no new bids found.");
                }

                for (i = 0; i < bids.length; i++) {
                    currentBid = bids[i];
                    currentBid.print(screen);
                    currentBid.print(out);
                }
                // currentBid holds the chosen bid once the print loop is done.
                currentBid = bids[take];


                // A positive gradient predicts that the metric rises if region r grows, so region
                // r gives its last cell, and that cell's unstretched volume, to region r + 1.
                if (currentBid.gradient > 0.0) {
                    screen.ffln(" The current bid is positive");
                    mapOriginal[lastCell[currentBid.r]] = mapOriginal[ (lastCell[
                            currentBid.r] + 1)];
                    screen.ffln(
                            "mapOriginal @iii changed to match @ii at @ii ",
                            lastCell[currentBid.r],
                            (lastCell[currentBid.r] + 1),
                            mapOriginal[lastCell[currentBid.r]]);
                    Vr0[currentBid.r] -= Vi0[lastCell[currentBid.r]];
                    screen.ffln(" Vr0 @iii lowered to @fff.fffff ",
                                currentBid.r, Vr0[currentBid.r]);
                    Vr0[currentBid.r + 1] += Vi0[lastCell[currentBid.r]];
                    screen.ffln(" Vr0 @iii raised to @fff.fffff ",
                                (currentBid.r + 1), Vr0[currentBid.r + 1]);
                    lastCell[currentBid.r] -= 1;
                    screen.ffln(" lastCell @ii changed to @ii ", currentBid.r,
                                lastCell[currentBid.r]);
                }
                else {
                    // Otherwise region r takes the first cell of region r + 1, along with its
                    // volume.
                    screen.ffln(" The current bid is negative");
                    mapOriginal[ (lastCell[currentBid.r] + 1)] = mapOriginal[ (
                            lastCell[currentBid.r])];
                    screen.ffln(
                            "mapOriginal @iii changed to match @ii at @ii ",
                            (lastCell[currentBid.r] + 1), lastCell[currentBid.r],
                            mapOriginal[ (lastCell[currentBid.r] + 1)]);
                    Vr0[currentBid.r + 1] -=
                            Vi0[ (lastCell[currentBid.r] + 1)];
                    screen.ffln(" Vr0 @iii lowered to @fff.fffff ",
                                (currentBid.r + 1), Vr0[currentBid.r + 1]);

                    Vr0[currentBid.r] += Vi0[ (lastCell[currentBid.r] + 1)];
                    screen.ffln(" Vr0 @iii raised to @fff.fffff ",
                                currentBid.r, Vr0[currentBid.r]);

                    lastCell[currentBid.r] += 1;
                    screen.ffln(" lastCell @ii changed to @ii ", currentBid.r,
                                lastCell[currentBid.r]);
                }

                // Region cross sections and radii are rebuilt before the next pass; a cell moved
                // between a fixed and a stretched region changes its width.
                makeRegionXS();
                findGeometry();
            } // searchBids
        }
        screen.ffln("\n Stopping bids.");
        out.ffln("\n Stopping bids.");
    }

    /**
     * Builds one Bid per non-fixed region from the forward flux forw and the adjoint flux adj at
     * that region's outer boundary. It then measures how the dose responds to stretching by a
     * finite difference and combines the two, so that each bid predicts the metric change once the
     * dose is restored.
     */
    Bid[] findNewBest() throws Exception {

        Vector vb = new Vector();

        out.println(" Calculating the dD/dR values by region and material");
        screen.println(" Calculating the dD/dR values by region and material");
        dDds = 0.0;
        // Overwritten for each non-fixed region; the value from the last one processed is the
        // stretch tried below, and 1.01 remains if every region is fixed.
        double checkStretch = 1.01;
        for (int i = 0; i < nRr; i++) {
            out.println("  Region " + i);
            screen.println("  Region " + i);
            //check here for fixed
            if (!fixed[i]) {
                int a = lastCell[i];

                // The trial stretch is one plus the boundary cell's width relative to the region's
                // inner radius; width 1 at radius 20 gives 1.05.
                checkStretch = dRi[a] / rr[i] + 1;
                screen.ffln("  checkStretch = @.ffffffff ", checkStretch);
                // first material present in this region and in the next one; -1 marks void
                int mIn = -1, mOut = -1;
                // Only the first nonzero material counts, which matches the pure regions set up
                // from the map input.
                for (int j = 0; j < materials.length; j++) {
                    if (Frm[i][j] != 0.0) {
                        mIn = j;
                        break;
                    }
                }

                int a2 = i + 1;

                if (a2 < nRr) {
                    for (int j = 0; j < materials.length; j++) {
                        if (Frm[a2][j] != 0.0) {
                            mOut = j;
                            break;
                        }
                    }
                }
                else {
                    // The outermost region borders void.
                    mOut = -1;
                }

                screen.ffln("    mIn @i mOut @i ", mIn, mOut);
                screen.ff("    mIn @ssssssssss ", mIn > -1 ? matname[mIn] : "void");
                if (mOut > -1) {
                    screen.ffln("    mOut @ssssssssss ", matname[mOut]);
                }
                else {
                    screen.ffln("    mOut void ");
                }

                double result = 0, totals = 0;
                double sign;
                // totals collects total-cross-section terms and result collects scattering terms.
                // mIn contributes at cell a (this region's last) and mOut at a + 1 with opposite
                // sign. The sign alternates with Legendre order.
                for (int igp = 0; igp < igm; igp++) {
                    sign = 1.0;
                    for (int i2 = 0; i2 < legendre + 1; i2++) {
                        if (mIn > -1) {
                            // The factor (2 i2 + 1) weights each Legendre moment pair in the
                            // removal term.
                            totals -= (adj[i2][igp][a] *
                                       materials[mIn].total(igp) * forw[i2][igp][a] *
                                       sign * (2 * i2 + 1));
                        }
                        if (mOut > -1) {
                            totals += (adj[i2][igp][a + 1] *
                                       materials[mOut].total(igp) *
                                       forw[i2][igp][a + 1] * sign *
                                       (2 * i2 + 1));
                        }
                        sign = -sign;
                    } //end of i2 (leg) loop
                    for (int igpp = 0; igpp < igm; igpp++) {
                        sign = 1.0;
                        for (int j = 0; j < legendre + 1; j++) {
                           //assumes that all scatter data has legendre+1 in P-dimension
                           if (mIn > -1) {
                              result += (materials[mIn].scatter(igp, igpp, j) *
                                         forw[j][igp][a] *
                                         adj[j][igpp][a] * sign);
                           }
                           if (mOut > -1) {
                              result -= (materials[mOut].scatter(igp, igpp, j) *
                                         forw[j][igp][a + 1] *
                                         adj[j][igpp][a + 1] * sign);
                           }
                           sign = -sign;
                        } //end of j (leg) loop
                    } //end of igpp (to) loop
                } //end of igp (from) loop

                // dDdV is the first-order dose change per unit volume converted from mOut to mIn
                // at the boundary, scaled by fullStretch. The adjoint-weighted removal of mIn
                // enters with a minus sign and its scattering with a plus sign at cell a; mOut's
                // terms enter with the opposite signs at cell a + 1.
                dDdV[i] = (fullStretch * (totals + result));
                screen.ffln("\n  dDdV[" + i + "] is @e.eeeeeeeee ", dDdV[i]);
screen.ffln("   which translates into dDds of @e.eeeeeeeee ",dDdV[i]*Vr0[i]);
                // dDds is only a running estimate here; the finite-difference value below replaces
                // it.
                dDds = dDds + dDdV[i] * Vr0[i];

                // The area at ri[a], the inner edge of the region's last cell, converts the
                // per-volume rates into per-radius rates.
                double area = 4 * Math.PI * ri[a] * ri[a]; //dar = 4 pi r^2
                dDdR[i] = dDdV[i] * area;

                screen.ffln("\n  dDdR[" + i + "] is @e.eeeeeeeee ", dDdR[i]);

                //stuff for metric
                double mCont = mIn > -1 ? fullStretch * Mm[mIn] : 0.0;

                // dMdR is the metric change per unit radius from replacing mOut by mIn across that
                // area, with void contributing zero.
                if (mOut > -1) {
                    mCont -= fullStretch * Mm[mOut];
                }
                dMdR[i] = mCont * area;

            } //end of fixed section
        } //end of regions

        screen.ffln("  My guess for dDds is @.eeeeeeeee ", dDds);

        out.println(" Calculating the dD/ds");
        screen.println(" Calculating the dD/ds");

        // Finite difference on the whole stretch: solve forward at fullStretch * checkStretch,
        // then undo the stretch and the geometry. The solve updates flux and forwardDose but not
        // forw, and forwardDose keeps the stretched value until the next forward solve in bid.
        double dose0 = forwardDose;
        screen.println(" Before .0001 stretch, forwardDose is "+dose0);
        fullStretch =fullStretch*checkStretch;
        findGeometry();
        printGeometry();
        type=FORWARD;
        calculateFlux(forw);
        screen.println(" After .001 stretch, forwardDose is "+forwardDose);
        fullStretch =fullStretch/checkStretch;

        findGeometry();
        // Gives the slope per unit relative stretch: a dose of 2.0 before and 1.9 after a 1.05
        // stretch gives dDds = -2.0.
        dDds = forwardDose-dose0;
        dDds /= (checkStretch-1.);
        out.println("\n dD/ds = "+dDds);
        screen.println("\n dD/ds = "+dDds);
        // metric
        mu0=Math.log(forwardDose/dose0)/(checkStretch-1.);
        v0=dose0*Math.exp(-mu0);
        screen.println(" Predicted before after are: "+v0*Math.exp(mu0*1.)+" "+v0*Math.exp(mu0*checkStretch));

        // M is proportional to fullStretch, so its derivative with respect to a relative stretch
        // equals M.
        dMds=(M);
        out.println("\n dM/ds = "+dMds);
        screen.println("\n dM/ds = "+dMds);
        // Each bid adds one cell width to region i. It combines the direct metric change dMdR * dR
        // with the metric change of the stretch, -dDdR * dR / dDds, that brings the dose back. For
        // example, a direct change of 5, a dose change of 0.1, dDds of -2 and M of 100 give 5 + 5
        // = 10.
        for (int i = 0; i < nRr; i++) {
            int a = lastCell[i];
            if (!fixed[i]) {
                screen.println("\n Prediction: If you add "+dRi[a]+" to the radius of region "+i);
                screen.println("   1. The metric will immediately change by "+dMdR[i]*dRi[a]+" from "+M+" to "+(M+dMdR[i]*dRi[a]));
                screen.println("   2. The dose will change by "+dDdR[i]*dRi[a]+" from "+dose0+" to " +(dose0+dDdR[i]*dRi[a] ));
                screen.println("   3. The new dose will be balanced by a stretch of "+(1.-dDdR[i]/dDds*dRi[a]));
                screen.println("   4. Which will change the metric by an additional "+(-dMds* dDdR[i]/dDds*dRi[a]));
                screen.println("        for a total change of "+(dMdR[i]*dRi[a]-dMds* dDdR[i]/dDds*dRi[a]));
                screen.println("        which will change the metric to "+(M+dMdR[i]*dRi[a]-dMds* dDdR[i]/dDds*dRi[a]));
                vb.add(new Bid(i,dMdR[i]*dRi[a]-dMds* dDdR[i]/dDds*dRi[a]));
            }
        }

        // Bids come back in region order; bid sorts them.
        return (Bid[])vb.toArray(new Bid[0]);
    }

    /**
     * Multiplies the cumulative stretch by the latest step; the radii follow only after
     * findGeometry runs.
     */
    void stretchGeometry() {
        fullStretch *= stretch;
        screen.println("\n  Stretch is now " + fullStretch + "\n");
        out.println("\n  Stretch is now " + fullStretch + "\n");
    }

    /**
     * Rebuilds radii outward from rr[0] and ri[0] by adding each volume as a spherical shell,
     * r_next = cbrt(r^3 + 3V / (4 pi)), with V scaled by fullStretch unless the region is fixed.
     * For example, r = 0, V = 4000 pi / 3 and a stretch of 1.331 give r_next = 11 instead of 10.
     */
    void findGeometry() throws Exception {
        for (int i = 0; i < nRr; i++) {
            if (!fixed[i])
                rr[i + 1] = Math.pow( (rr[i] * rr[i] * rr[i] + 3 * Vr0[i] *
                                       fullStretch / 4. / Math.PI), (1 / 3.));
            else
                rr[i + 1] = Math.pow( (rr[i] * rr[i] * rr[i] + 3 * Vr0[i] / 4. /
                                       Math.PI), (1 / 3.));
        }

        // Each cell uses its own region's fixed flag through mapOriginal, so cells moved by bid
        // follow their new region.
        for (int i = 0; i < realNi; i++)
            if (!fixed[mapOriginal[i]])
                ri[i + 1] = Math.pow( (ri[i] * ri[i] * ri[i] + 3 * Vi0[i] *
                                       fullStretch / 4 / Math.PI), (1 / 3.));
            else
                ri[i + 1] = Math.pow( (ri[i] * ri[i] * ri[i] + 3 * Vi0[i] / 4 /
                                       Math.PI), (1 / 3.));
        // Real cell widths follow from the new edges.
        for (int i = 0; i < realNi; i++) {
            dRi[i] = ri[i + 1] - ri[i];
        }
        // Extra cells again split the distance to outerRadius evenly, and their Vi0 is recomputed
        // as the true shell volume because they are never stretched.
        if (nExtra > 0) {
            double drx = (outerRadius - ri[realNi]) / nExtra;
            for (int k = realNi + 1; k < nRi + 1; k++) {
                ri[k] = ri[k - 1] + drx;

                dRi[k - 1] = drx;

                Vi0[k - 1] = 4.0 / 3.0 * Math.PI *
                             ( (ri[k]) * (ri[k]) * (ri[k]) -
                             (ri[k - 1]) * (ri[k - 1]) * (ri[k - 1]));
            }
        }

        // Surface areas at every edge, used by the streaming terms in inner.
        for (int i = 0; i < nRi + 1; i++)
            areai[i] = 4 * Math.PI * ri[i] * ri[i];
    }

    /**
     * Rebuilds the edges by summing dRi from r0 instead of from volumes, spreads the extra cells
     * to outerRadius and recomputes the areas; it also replaces dRiOld with a fresh zero array.
     */
    void findGeometryOld() throws Exception {
        dRiOld = new double[nRi];
        areai = new double[nRi + 1];
        ri[0] = r0;
        for (int i = 1; i < realNi; i++) {
            ri[i] = ri[i - 1] + dRi[i - 1];
        }
        ri[realNi] = ri[realNi - 1] + dRi[realNi - 1];
        if (nExtra > 0) {
            double drx = (outerRadius - ri[realNi]) / nExtra;
            for (int k = realNi + 1; k < nRi + 1; k++) {
                ri[k] = ri[k - 1] + drx;
            }
        }
        for (int i = 0; i < nRi + 1; i++)
            areai[i] = 4 * Math.PI * ri[i] * ri[i];

        out.println("\n Outer radius is now " + ri[realNi]);
    }

    /**
     * Prints one row per cell: index, region, fixed flag, outer radius, width, outer area and
     * volume, the volume stretched for non-fixed regions; extra cells show no region.
     */
    void printGeometry() {
        out.ffln("\n\n   I   Orig Fixed?     R          DR       Area      Volume ");
        out.ffln("  ===  ==== ====== =========  ========= ========= ===========");
        double area0 = 0.0, volume = 0.0;

        for (int i = 0; i < nRi; i++) {
            if (i < realNi) {
                if (fixed[mapOriginal[i]]) {
                    out.ffln(
                            "  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",
                            i, mapOriginal[i], ri[i + 1], dRi[i], areai[i + 1],
                            Vi0[i]);
                }
                else {
                    out.ffln(
                            "  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",
                            i, mapOriginal[i], ri[i + 1], dRi[i], areai[i + 1],
                            fullStretch * Vi0[i]);
                }
            }
            else {
                out.ffln(
                        "  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",
                        i, ri[i + 1], dRi[i], areai[i + 1], Vi0[i]);
            }
        }
    }

    /**
     * Returns a new array scaled to sum 1 and leaves d unchanged, so {2, 2} gives {0.5, 0.5}; a
     * zero sum gives NaN or infinite entries.
     */
    double[] normalize(double[] d) {
        double[] t = new double[d.length];
        double sum = 0.0;
        for (int i = 0; i < d.length; i++)
            sum += d[i];
        for (int i = 0; i < d.length; i++)
            t[i] = d[i] / sum;
        return t;
    }

    /**
     * Replaces every region's Material with fraction-weighted sums of the material totals and
     * scatter matrices, Frm[i][k] times each value, so a void region gets all zeros. It must run
     * again whenever Frm changes.
     */
    void makeRegionXS() throws Exception {
        for (int i = 0; i < regions.length; i++) {
            regions[i] = new Material(igm);
            regions[i].scatter = new double[igm][igm][legendre + 1];

            for (int j = 0; j < igm; j++) {
                regions[i].total[j] = 0.0;
                for (int k = 0; k < materials.length; k++) {
                    regions[i].total[j] += Frm[i][k] * materials[k].total(j);
                }
            }
            for (int j = 0; j < igm; j++) {
                for (int k = 0; k < igm; k++) {
                    for (int l = 0; l < legendre + 1; l++) {
                        regions[i].scatter[j][k][l] = 0.0;
                        for (int m = 0; m < materials.length; m++) {
                            regions[i].scatter[j][k][l] +=
                                    Frm[i][m] *
                                    materials[m].scatter(j, k, l);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists each nonzero material fraction per region with an estimated thickness, the fraction
     * times rr[i + 1] - rr[i].
     */
    void printContents(LimitedPrintStream lps) {
        for (int i = 0; i < regions.length; i++) {
            lps.println(" Region " + i);
            double thickness = rr[i + 1] - rr[i];
            for (int j = 0; j < materials.length; j++) {
                if (Frm[i][j] != 0.0) {
                    lps.print("   Material " + materials[j].name + " is " +
                              Frm[i][j]);
                    lps.println(", thickness is about " + Frm[i][j] * thickness);
                }
            }
        }
    }

    /**
     * Snapshots the forward flux, the fractions, the cell widths and the forward dose; restore
     * copies them back.
     */
    void save() {
        for (int i = 0; i < nRi; i++) {
            for (int j = 0; j < igm; j++) {
                for (int k = 0; k < legendre + 1; k++) {
                    forwOld[k][j][i] = forw[k][j][i];
                }
            }
        }
        for (int i = 0; i < Frm.length; i++)
            for (int j = 0; j < materials.length; j++)
                FrmOld[i][j] = Frm[i][j];
        for (int i = 0; i < nRi; i++)
            dRiOld[i] = dRi[i];
        forwardDoseOld = forwardDose;
    }

    /**
     * After copying back, findGeometry rebuilds radii, areas and real-cell widths from the current
     * volumes and fullStretch.
     */
    void restore() throws Exception {
        for (int i = 0; i < nRi; i++) {
            for (int j = 0; j < igm; j++) {
                for (int k = 0; k < legendre + 1; k++) {
                    forw[k][j][i] = forwOld[k][j][i];
                }
            }
        }
        for (int i = 0; i < Frm.length; i++)
            for (int j = 0; j < materials.length; j++)
                Frm[i][j] = FrmOld[i][j];
        for (int i = 0; i < nRi; i++)
            dRi[i] = dRiOld[i];
        forwardDose = forwardDoseOld;
        findGeometry();
    }

    /**
     * A proposed shift, in one region, of volume fraction from material l to material k by the
     * amount change. Constructing one stores it in CVs[region], so CVs must be allocated first.
     */
    class ChangeVector {
        int region, k, l;
        double change;

        public ChangeVector(int region, int k, int l, double change) {
            this.region = region;
            this.k = k;
            this.l = l;
            this.change = change;
            CVs[this.region] = this;
        }

        void print(LimitedPrintStream lps) {
            lps.ffln(
                    "\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",
                    region, materials[k].name, materials[l].name, change);
        }
    }

    /**
     * Prints one row per region; a region without a vector, or with k below zero, shows only its
     * index. The footer shows maxChange both as is and relative to forwardDose.
     */
    void printChangeVectors(LimitedPrintStream lps) {
        lps.ffln("\n  Current Change Vectors");
        lps.ffln(
                "\n   Reg   New material   Old Material   Rel. effect    ");
        lps.ffln(
                "  ==== =============== =============== =========== ");
        for (int i = 0; i < regions.length; i++) {
            ChangeVector cv = CVs[i];
            if (cv == null)
                lps.ffln("  @iii", i);
            else if (cv.k < 0)
                lps.ffln("  @iii", i);
            else
                lps.ffln("  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ",
                         cv.region, materials[cv.k].name, materials[cv.l].name,
                         cv.change);
        }
        lps.ffln("\n Maximum change is @fffffffff.fff (@fff.fffff) ", maxChange,
                 maxChange / forwardDose);
    }

    /**
     * Finds the most negative change, or 0 if none is below zero, and divides every change by it
     * so that the most negative becomes 1.0: changes -4 and -1 become 1.0 and 0.25. Returns the
     * divisor.
     */
    double normalizeChangeVectors() {
        double max = 0.0;
        for (int i = 0; i < CVs.length; i++) {
            if (CVs[i] != null && CVs[i].change < max) {
                max = CVs[i].change;
            }
        }
        for (int i = 0; i < CVs.length; i++) {
            if (CVs[i] != null) {
                CVs[i].change = CVs[i].change / max;
            }
        }
        return max;
    }

    /**
     * Line search in log10 of the fraction step along the change vectors. Each trial restores the
     * saved state, applies perturbFIJ, rebuilds the cross sections and solves forward, keeping the
     * step with the lowest dose. Returns 10 raised to the best exponent.
     */
    double findBottom() throws Exception {
        search.ffln(" Searching for the bottom");
        screen.ffln(" Searching for the bottom");
        out.ffln(" Searching for the bottom");

        // restMin, the smallest ratio of a region's old-material fraction to its change (at most
        // 1), is only reported.
        double restMin = 1.0;
        int restRegion = -1;
        for (int i = 0; i < regions.length; i++) {
            if (CVs[i] != null) {
                ChangeVector cv = CVs[i];
                if (restMin > Frm[i][cv.l] / cv.change) {
                    restMin = Frm[i][cv.l] / cv.change;
                    restRegion = i;
                }
            }
        }
        screen.ffln(
                "  Region @ii limits fraction VF change to @f.fffffff ",
                restRegion, restMin);
        search.ffln(
                "  Region @ii limits fraction VF change to @f.fffffff ",
                restRegion, restMin);
        out.ffln(
                "  Region @ii limits fraction VF change to @f.fffffff ",
                restRegion, restMin);
        printChangeVectors(screen);
        printChangeVectors(search);

        double len = 0.0;

        int maxjj = 10;

        type = FORWARD;
        double best, start = forwardDose;

        // The state saved here is restored before every trial, so the trials do not compound.
        save();

        double scale = 1.0;
        // Exponents run from -6 to 0, with an initial step of 6 that is halved after each of the
        // maxjj rounds.
        double logLow = -6.0, lenInc = 6.0,
                length = logLow;
        best = start;
        double len2 = Math.pow(10, length);
        restore();
        perturbFIJ(len2 * scale);

        printContents(out);
        makeRegionXS();
        forw = calculateFlux(forw);
        screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                    len2 * scale, forwardDose, forwardDose / start - 1);
        search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                    len2 * scale, forwardDose, forwardDose / start - 1);
        best = forwardDose;
        len = length;
        screen.ffln(" New best value!");
        search.ffln(" New best value!");
        // Each round first tries one step smaller, within logLow; only if that does not lower the
        // dose does it try one step larger, up to 0. The first round, for example, skips 10^-12
        // and tries 10^0.
        for (int jj = 0; jj < maxjj; jj++) {
            double len1 = len - lenInc;
            boolean done = false;
            if (len1 >= logLow) {
                len2 = Math.pow(10, len1);

                restore();
                perturbFIJ(len2 * scale);

                printContents(out);
                makeRegionXS();
                forw = calculateFlux(forw);

                screen.ffln(
                        " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                        len2 * scale, forwardDose, forwardDose / start - 1);
                search.ffln(
                        " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                        len2 * scale, forwardDose, forwardDose / start - 1);

                if (forwardDose < best) {
                    best = forwardDose;
                    done = true;
                    len = len1;
                    screen.ffln("1 New best value!");
                    search.ffln("1 New best value!");

                }
            }
            else {
                screen.ffln(" Not trying change of " + Math.pow(10, len1) +
                            " because it is too small");
                search.ffln(" Not trying change of " + Math.pow(10, len1) +
                            " because it is too small");

            }

            if (!done) {
                len1 = len + lenInc;
                if (len1 <= 0) {
                    len2 = Math.pow(10, len1);

                    restore();
                    perturbFIJ(len2 * scale);

                    printContents(out);
                    makeRegionXS();
                    forw = calculateFlux(forw);

                    screen.ffln(
                            " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                            len2 * scale, forwardDose, forwardDose / start - 1);
                    search.ffln(
                            " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                            len2 * scale, forwardDose, forwardDose / start - 1);

                    if (forwardDose < best) {
                        best = forwardDose;
                        len = len1;
                        done = false;
                        screen.ffln("2 New best value!");
                        search.ffln("2 New best value!");

                    }
                }
                else {
                    screen.ffln(" Not trying change of " + Math.pow(10, len1) +
                                " because it is too large");
                    search.ffln(" Not trying change of " + Math.pow(10, len1) +
                                " because it is too large");
                }
            }
            lenInc *= 0.5;

            search.ffln(
                    "\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
                    Math.pow(10, len), best);
            screen.ffln(
                    "\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
                    Math.pow(10, len), best);

        }

        len2 = Math.pow(10, len) * scale;

        return (len2);
    }

    /**
     * Moves len2 * change of volume fraction from material l to material k in each region that has
     * a change vector, capped at the fraction of l present so that it never goes below zero: len2
     * 0.1, change 0.5 and Frm[l] 0.03 move 0.03.
     */
    void perturbFIJ(double len2) {
        search.ffln(" perturbFIJ with fraction @.ffffffff ", len2);
        screen.ffln(" perturbFIJ with fraction @.ffffffff ", len2);
        out.ffln(" perturbFIJ with fraction @.ffffffff ", len2);

        for (int i = 0; i < CVs.length; i++) {
            if (CVs[i] != null) {
                ChangeVector cv = CVs[i];
                double fract = len2 * cv.change;
                out.ffln("     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff",
                         i, cv.change * maxChange, cv.change);
                if (fract > Frm[cv.region][cv.l]) {
                    fract = Frm[cv.region][cv.l];
                }
                out.ffln("Changing region @ii FIJ by factor @.fffffff",
                         cv.region, fract);
                Frm[cv.region][cv.k] += fract;
                Frm[cv.region][cv.l] -= fract;
            }
        }
    }

    /**
     * Trims the name and replaces everything after its last dot with the new extension, or appends
     * one if there is no dot, so case.inp and case both give case.out. The last dot anywhere in
     * the string counts, including one in a directory part.
     */
    static String newExtension(String file, String newExtension) {
        file = file.trim();
        int loc;
        String newName;
        if ( (loc = file.lastIndexOf('.')) == -1) {
            newName = new String(file + "." + newExtension);
        }
        else {
            newName = new String(file.substring(0, loc) + "." + newExtension);
        }
        return newName;
    }

    /**
     * Picks a stretch step so that the forward dose reaches doseTarget. The first call tries
     * exp(-0.01); later calls treat log dose as linear in log stretch and scale the previous log
     * step by the needed change over the observed log-dose change. For example, a -0.01 step that
     * took the dose from 1.8 to 1.9, with a target of 2.0, gives about -0.0095. The factor is
     * clamped to 0.7..1.5, and the method always returns true.
     */
    boolean matchDose(int matchDose) throws Exception {
        double solnSlope, desiredStretch, stretchNet;

        if (matchDose != 0) {
            solnSlope = Math.log(forwardDose / forwardDoseOld);
            stretchNet = Math.log(doseTarget / forwardDose);
            desiredStretch = stretchNet / solnSlope;
            incStretch *= desiredStretch;
        }
        else
            incStretch = -0.01;

        // Saved before the next solve so that the following call can measure the slope.
        forwardDoseOld = forwardDose;
        stretch = Math.exp(incStretch);

        sPrev = stretch;

        // The clamp limits a single step; sPrev keeps the unclamped value.
        if (stretch > 1.5) stretch = 1.5;
        if (stretch < 0.7) stretch = 0.7;

        // Applies the step to fullStretch and rebuilds the radii; the caller then solves forward
        // again.
        stretchGeometry();
        findGeometry();
        printGeometry();
        return true;
    }

    /**
     * Prints a boxed summary of the current dose, metric, cost, weight, outer real radius and
     * volume (V / 1000), with the difference from metricBest. It also records M and V as Mprev and
     * Vprev.
     */
    void printBanner(LimitedPrintStream lps) {
        lps.ffln("\n*********************************************");
        lps.ffln("*                                           *");
        lps.ffln("* Dose is now @fffffff.ff  mrem/hr          *", forwardDose);
        lps.ffln("* Metric is now @fffffff.ff    $              *", M);
        lps.ffln("* Cost is now @fffffff.ff    $              *", C);
        lps.ffln("* Weight is now @fffffff.ff  kg             *", Weight);
        lps.ffln("* Radius is now @fffff.ffff  cm             *", ri[realNi]);
        lps.ffln("* Volume is now @fffff.ffff  L              *", V / 1000.);
        lps.ffln("*                                           *");
        lps.ffln("*     vs best @fffffff.ff  ( @ffff.ff )     *", metricBest,
                 (M - metricBest));
        // findMetrics updates metricBest only after printing, so IMPROVED marks a metric below
        // every earlier one.
        if (metricBest > M)
            lps.ffln("*     IMPROVED METRIC                       *");
        lps.ffln("*     Reason code is @ii                    *", reason);
        lps.ffln("*                                           *");
        lps.ffln("*********************************************");
        Mprev = M;
        Vprev = V;
    }

    /**
     * Writes the banner to each open stream, then one csv row in the header's order.
     */
    void printBanner() {
        if (screen != null)
            printBanner(screen);
        if (out != null)
            printBanner(out);
        if (search != null)
            printBanner(search);
        double cost = 0.0;
        csv.ff("@fffffff.ff ,", M);
        csv.ff("@fffffff.ff ,", C);
        csv.ff("@fffffff.ff ,", forwardDose);
        csv.ff("@fff.ffffff ,", ri[realNi]);
        csv.ff("@fffffff.ff ,", V);
        csv.ff("@fffffff.ff ,", Weight);
        // The per-material cost includes fixed regions at unit stretch, unlike C, which counts
        // only non-fixed regions.
        for (int m = 0; m < materials.length; m++) {
            cost = 0.0;
            for (int r = 0; r < regions.length; r++) {
                cost += Frm[r][m] * Cm[m] * (fixed[r] ? 1.0 : fullStretch) * Vr0[r];
            }
            csv.ff("@fffffff.ff ,", cost);
        }
        csv.ffln(" ");
    }

    /**
     * Prints the per-group response: for forward, the detector-weighted flux in the outermost
     * cell; for adjoint, the source-weighted adjoint flux in the innermost cell; with neutron and
     * photon totals. Groups are numbered from 1 within each kind.
     */
    void printSpectrum() {
        out.ffln("\n Final dose spectrum");
        double total = 0.0;
        int j = nRi - 1;
        for (int i = 0; i < neutronGroups; i++) {
            if (type == FORWARD) {
                out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ", i + 1,
                         neutronEnergyBoundaries[i],
                         flux[0][i][j] * detector[i]);
                total += flux[0][i][nRi - 1] * detector[i];
            }
            else if (type == ADJOINT) {
                out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ", i + 1,
                         neutronEnergyBoundaries[i],
                         flux[0][i][0] * xsour[i]);
                total += flux[0][i][0] * xsour[i];
            }
        }
        out.ffln("                        Neutron Total @.eeeeeeeee ", total);
        screen.ffln("                        Neutron Total @.eeeeeeeee ", total);
        search.ffln("                        Neutron Total @.eeeeeeeee ", total);
        double total2 = 0.0;
        for (int i = neutronGroups; i < igm; i++) {
            if (type == FORWARD) {
                out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ",
                         i - neutronGroups + 1,
                         photonEnergyBoundaries[i - neutronGroups],
                         flux[0][i][j] * detector[i]);
                total2 += flux[0][i][nRi - 1] * detector[i];
            }
            else if (type == ADJOINT) {
                out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ",
                         i - neutronGroups + 1,
                         photonEnergyBoundaries[i - neutronGroups],
                         flux[0][i][0] * xsour[i]);
                total2 += flux[0][i][0] * xsour[i];
            }
        }
        out.ffln("                        Photon Total @.eeeeeeeee ", total2);
        screen.ffln("                        Photon Total @.eeeeeeeee ", total2);
        search.ffln("                        Photon Total @.eeeeeeeee ", total2);
    } //end of Spectrum

    /**
     * Forward dose is the detector-weighted scalar flux of the outermost cell, split into neutron
     * and photon parts; the adjoint dose weights the innermost cell's adjoint flux by the source
     * placed there in the forward problem.
     */
    void calculateDose() {
        if (type == FORWARD) {
            int j = nRi - 1;
            nDose = 0.0;
            for (int i = 0; i < neutronGroups; i++) {
                nDose += flux[0][i][j] * detector[i];
            }
            gDose = 0.0;
            for (int i = neutronGroups; i < igm; i++) {
                gDose += flux[0][i][j] * detector[i];
            }
            forwardDose = nDose + gDose;
            search.println("\n   Outer radius is now " + ri[realNi]);
            search.println(" calculateDose: Forward dose is " + nDose +
                           " (n) + " + gDose + " (p) = " + forwardDose);
            search.println("   Outer radius is now " + ri[realNi]);
            screen.println("\n   Outer radius is now " + ri[realNi]);
            screen.println("   Outer radius is now " + ri[realNi]);
            screen.println(" calculateDose: Forward dose is " + nDose +
                           " (n) + " + gDose + " (p) = " + forwardDose);
            search.println(" calculateDose: Forward dose is " + nDose +
                           " (n) + " + gDose + " (p) = " + forwardDose);
            out.println(" calculateDose: Forward dose is " + nDose +
                        " (n) + " + gDose + " (p) = " + forwardDose);
        }
        else if (type == ADJOINT) {
            int j = 0;
            adjointDose = 0.0;
            for (int i = 0; i < igm; i++) {
                adjointDose += flux[0][i][j] * xsour[i];
            }
            out.println(" calculateDose: Adjoint dose is " + adjointDose);
            search.println(" calculateDose: Adjoint dose is " + adjointDose);
            screen.println(" calculateDose: Adjoint dose is " + adjointDose);
        }
    }

    /**
     * One region's bid: the region index and the predicted metric change for growing that region
     * by one cell; the sign decides which way bid moves the boundary.
     */
    class Bid {
        int r;
        double gradient;

        Bid() {
        }

        Bid(int r, double gradient) {
            this.r = r;
            this.gradient = gradient;
        }

        Bid(Bid currentBid) {
            this.r = currentBid.r;
            this.gradient = currentBid.gradient;
        }

        void print(LimitedPrintStream out) {
            out.ffln("\n Bid");
            out.ffln("           Region: @ii", r);
            out.ffln("         Gradient: @ffffffffff. ", gradient);
        }

        void set(int r, double gradient) {
            this.r = r;
            this.gradient = gradient;
        }

    }

    /**
     * Computes totals at the current stretch: volume over the real cells, and metric, cost and
     * weight summed over non-fixed regions as fraction-weighted per-volume values times stretched
     * region volume. It throws when the metric is zero or no material is used, and exits the
     * program after printing when the metric exceeds maxMetric.
     */
    void findMetrics() throws Exception {
        //  Compute volume
        V = 0.0;
        for (int i = 0; i < realNi; i++) {
            V += (fixed[mapOriginal[i]] ? 1.0 : fullStretch) * Vi0[i];
        }
        M = 0.0;
        for (int i = 0; i < regions.length; i++) {
            double temp = 0.0;
            for (int j = 0; j < materials.length; j++) {
                temp += Frm[i][j] * Mm[j];
            }
            if (!fixed[i]) {
                M += fullStretch * Vr0[i] * temp; // Add in values for the normal regions
            }
        }
        // A zero metric also results when every non-fixed region is void or has zero metric
        // values, not only when all regions are fixed.
        if (M == 0.0)
            throw new Exception(" No bidding possible because all regions are fixed.");
        if (noneUsed) {
            printContents(out);
            printContents(search);
            throw new Exception(
                    " No bidding possible because no materials are used.");
        }
        C = 0.0;
        Ci = new double[regions.length];
        for (int i = 0; i < regions.length; i++) {
            double temp = 0.0;
            for (int j = 0; j < materials.length; j++) {
                temp += Frm[i][j] * Cm[j];
            }
            Ci[i] = fullStretch * Vr0[i] * temp;
            if (!fixed[i]) {
                C += Ci[i]; // Add in values for the normal regions
            }
        }
        Weight = 0.0; // Compute weight
        for (int i = 0; i < regions.length; i++) {
            double temp = 0.0;
            for (int j = 0; j < materials.length; j++) {
                temp += Frm[i][j] * rhom[j];
            }
            if (!fixed[i]) {
                // Dividing by 1000 gives the kilogram value that the banner labels.
                Weight += fullStretch * Vr0[i] * temp / 1.e3; // Add in values for the normal regions
            }
        }

        printContents(search);
        printContents(screen);
        printContents(out);

        printBanner();
        // metricBest is updated after printBanner, so the banner compares against the previous
        // best.
        if (M < metricBest)
            metricBest = M;
        metricOld = M;

        if (M > maxMetric) {
            out.ffln("\n This is more than $@fffff.ff, so stopping.",
                     maxMetric);
            screen.ffln(
                    "\n This is more than $@fffff.ff, so stopping.",
                    maxMetric);
            search.ffln(
                    "\n This is more than $@fffff.ff, so stopping.",
                    maxMetric);
            // Exit code 0: passing the metric limit is a normal end to the search.
            System.exit(0);
        }
    }
} // end of class borders
