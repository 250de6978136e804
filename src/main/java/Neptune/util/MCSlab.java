/*
 * Runs a one-dimensional slab Monte Carlo calculation of weighted scores at cell edges for neutron
 * and photon groups. The constructor opens the files named from its arguments. readInput then
 * builds the cell mesh, the materials and the sampling distributions. runCase tracks nhist
 * histories and prints a mean, error and figure of merit for each edge; the three must run in that
 * order. The tracked particle lives in fields (x, mu, eta, xsi, ig, wt, currentCell, scoreNow,
 * desiredWt, endHistory) that Bank copies in and out and that checkWeight and the sampling methods
 * read and change.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.AngularPDF;
import Neptune.montecarlo.DiscretePDF;
import Neptune.montecarlo.IntegerPDF;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

import java.util.Random;
import java.util.Vector;

/**
 *  MCS is Monte Carlo Slab. */
//=====================================================================================
//  MCS computes fluxes and currents via a 1-D Monte Carlo Slab code.
//=====================================================================================
public class MCSlab{
//=====================================================================================
	
  boolean analog        = false;
  /**
   * Switched on by runCase only when mfpIncrement is less than the right edge of the slab;
   * otherwise no bins are filled.
   */
  boolean doMfpAnalysis = false;
  /**
   * Spacing along x of the edges whose scores are also binned by optical distance; readInput
   * replaces it with the input value or 10000.
   */
  double mfpIncrement   = 1000.0;
  /**
   * Width of one optical-distance bin; each direction spans mfpRange, so there are
   * mfpRange/mfpDelta bins per direction.
   */
  double mfpDelta       = 0.1;  
  double mfpRange       = 20.0;
  /**
   * Set in runCase as the bins per direction and the number of binned edge positions; both stay 1
   * when the analysis is off.
   */
  int    nMfp           = 1;
  int    nMfpX          = 1;
  String mfpFileName;
  /**
   * Opened by the constructor, while runCase writes through new local streams on the same file
   * names.
   */
  LimitedPrintStream mfpArchive;
  LimitedPrintStream mfpEasy;

  Halton hal2 = new Halton(2);
  /**
   * Latest uniform draws, overwritten by every sampling step including TLScore's, so they only
   * hold the most recent value.
   */
  double squig1, squig2;
  /**
   * Below this weight, when importances are not used, a particle plays Russian roulette after each
   * collision.
   */
  double rrWtLimit      = 1.e-4;

  /**
   * The constructor replaces this with whether the .adj file could be opened.
   */
  boolean usesImportance = true;
  boolean printit        = false;
  /**
   * When false, the next flight starts from a cell edge and is not scored; a flight that ends
   * inside a cell sets it back to true and causes a collision.
   */
  boolean scoreNow       = true;  // false right after the particle has crossed a cell edge.
  
  /**
   * Indexed by region: 0 is void and k above 0 means materials[k-1].
   */
  int[]    map;       // region material
  /**
   * Filled by readInput with the index of the last cell in each region.
   */
  int[]    lastCell;  // For region region, lastCell[region] is last cell number in that region;

  int currentCell;      // current cell number, which lies between xi[currentCell] and xi[currentCell+1]
  /**
   * xi holds the nRi+1 cell edges, rr the nRr+1 region boundaries from the input, dRi the cell
   * widths and Vx0 the region thicknesses; x0 is the left face.
   */
  double x0, xi[], rr[], dRi[], dRiOld[], Vx0[];
  String[] matname;
  /**
   * mapOriginal gives each cell's region; nDiv gives how many cells each region is split into.
   */
  int[]    mapOriginal, nDiv;
  

  LimitedPrintStream out;
  LimitedPrintStream screen    = new LimitedPrintStream(System.out);
  
  String fileIn, fileOut;
  /**
   * kof reads the .inp file and adjKof the .adj file whose importance values drive the weight
   * windows.
   */
  Koffi  kof, adjKof;

  Quadrature quad=null;
  /**
   * Cell widths, printed as cell volumes by printGeometry.
   */
  double[] Vi0;
  /**
   * nRi is the cell count, nRr the region count and igm the total neutron plus photon group count.
   */
  int nRi, nRr, igm;
  MGLibrary awl;
  Material materials[];
  /**
   * Group boundaries come from the library; the midpoint arrays hold one value per group.
   */
  double[] neutronEnergyBoundaries, neutronEnergy, photonEnergyBoundaries, photonEnergy;
  
  //  Legendre order.
  int leg=1;
  
  int neutronGroups, photonGroups;
  /**
   * detector multiplies every score by the response of the particle's group; xsour is 1 in
   * sourceGroup and 0 elsewhere.
   */
  double detector[], xsour[];
  /**
   * Replaced in readInput before the library is read.
   */
  String scaleLibrary    = "c:\\scale6\\tmpdir\\ft04f001";

  int legendre = 0;  
  int nhist;

  /**
   * Built from xsour in readInput and used to draw the starting group of each history.
   */
  IntegerPDF sourcePDF;
  /**
   * Fixed seed, so the same input and arguments repeat the same histories; TLScore draws from its
   * own generator.
   */
  Random rand = new Random(111);  
  /**
   * mu is the direction cosine along the slab axis; eta and xsi are the other two components,
   * which deflect3d rotates along with it.
   */
  double x=0.0, mu=1.0, eta=0.0, xsi=0.0;
  /**
   * Counts how often each discrete scattering cosine index is chosen; with 20 slots, an index of
   * 20 or more throws.
   */
  int[] count = new int[20];
  int l, m, n, o;
      
  /**
   * One value per group for each cell, read flat and indexed as ig+currentCell*igm.
   */
  double importance[];
  
  /**
   * Importance of the source group in cell 0, taken at the start of runCase; each target weight is
   * this divided by the local importance.
   */
  double referenceImportance=0.;
  
  double desiredWt=1.;  
  
// source group and current group of the particle
  int  sourceGroup = 0;
  
// statistical weight of particle
  double wt = 1.;
  
// set when particle no longer being tracked
  boolean endHistory = false;

  /**
   * Current group: indices below neutronGroups score in the neutron columns, the rest in the
   * photon columns.
   */
  int ig=0;

// particles waiting to be tracked
  Vector<Bank> bank = new Vector<>();
  
	/** Entry point.  The guts of the program are in the runCase subroutine.
	 */
  public static void main(final String[] args){
  	// Any failure, bad arguments or input included, is printed to standard output rather than
  	// rethrown.
  	try{
    	new MCSlab(args);
    	}catch(Exception e){e.printStackTrace(System.out);}	
  }

  /**
   * Leaves every file and array unset, so readInput and runCase cannot run after this constructor
   * alone.
   */
  public MCSlab() throws Exception{
	    
  }
  /**
   * Needs a base file name and four integers; reading, tracking and output all happen inside this
   * constructor.
   */
  public MCSlab(final String[] args) throws Exception{
    
    // make sure there are some arguments in the args array
    if(args.length<5) throw new Exception(" Syntax: nt mcs file (.inp and .out will be appended by the code) l m n o ");
    fileIn = args[0]+".inp";

    // An l of 0 selects analog mode: only edge crossings are tallied and the expected-value
    // scoring in runCase is skipped.
    l = Integer.parseInt(args[1]);
    if( l==0 )analog = true;
    m = Integer.parseInt(args[2]);
    n = Integer.parseInt(args[3]);
    o = Integer.parseInt(args[4]);
    
    // Output names carry the four integers, so base slab with 2 1 3 0 writes slabL2M1N3O0.out and
    // slabL2M1N3O0MFP.csv.
    out = new LimitedPrintStream(fileOut = args[0]+"L"+l+"M"+m+"N"+n+"O"+o+".out"); 
    mfpFileName = args[0]+"L"+l+"M"+m+"N"+n+"O"+o+"MFP.csv";
  	mfpArchive     = new LimitedPrintStream(mfpFileName);
    mfpEasy        = new LimitedPrintStream("mcslab.csv");
    out.println(" l = " + l);
    out.println(" m = " + m);
    out.println(" n = " + n);
    out.println(" o = " + o);
    
    kof = new Koffi(fileIn);

    screen.ffln("\n   Input file: "+fileIn);
    screen.ffln("  Output file: "+fileOut);
    out.ffln("\n   Input file: "+fileIn);
    out.ffln("  Output file: "+fileOut);

	// Any exception while opening the .adj file, a missing file included, turns weight windows off
	// for the whole run.
	try{
		String adjFile = args[0]+".adj";
		adjKof = new Koffi(adjFile);
		out.ffln(" Weight Windows read from "+adjFile);
		usesImportance = true;
	}catch(Exception e){
		out.ffln("  Weight Windows not used");	
		usesImportance = false;
	}

	// readInput must fill the mesh, materials, source and importance arrays before runCase uses
	// them.
	readInput();
    runCase();  
  }
  /**
   * Reads in a fixed order because later steps need earlier ones: boundaries before divisions,
   * material names before the map, the library before the source and detector, and group counts
   * before the distributions.
   */
  void readInput()throws Exception{
//===============================================================
// Reading data from input file

  	nhist    = kof.readInt("histories");

	// reading the positions (x) of the boundaries
    nRr = kof.count("x")-1;
    screen.println(" nRr is "+nRr);
	// Four x values, for example, give three regions, and rr keeps all four boundaries.
	rr = kof.readDoubles("x",nRr+1);
	    
	// reading the divisions in each region
	try{
		// An nx card gives the cells per region directly; if it cannot be read, the dx card is
		// used.
		nDiv = kof.readInts("nx",nRr);
	}
	catch(Exception e){  // this happens if the dx card is used instead of the nx card.
		double dx[]   = new double [nRr];
		int    single = 0;
		try{
			// dx is read as one value per region, or failing that as one value used for every
			// region.
			dx = kof.readDoubles("dx",nRr);
		}catch (Exception e2) {
			dx[0] = kof.readDouble("dx");
			single = 1;
		}
		nDiv = new int[nRr];
		// Each region gets floor(thickness/dx)+1 cells, so a 10 cm region with dx 3 gets 4 cells
		// of 2.5 cm.
		for(int i=0; i<nRr; i++){
			if(single !=0)
				nDiv[i] = (int) ((rr[i+1]-rr[i])/dx[0]) + 1;
			else
				nDiv[i] = (int) ((rr[i+1]-rr[i])/dx[i]) + 1;
		}			
	}

	// reading the material 'library'
	matname = kof.readStrings("materials", kof.count("materials"));
	materials = new Material[matname.length];
	out.ffln(" MATERIAL LIST");	
	for(int i=0;i<materials.length;i++){
		out.ffln(" Making material #"+i+" == "+matname[i]);
		materials[i] = new Material(matname[i], kof);
		materials[i].print(out);
	}

	// reading map of regions and materials
	String[] mapNames = kof.readStrings("map",nRr);
	// Names are matched against the material list; a non-void name that matches none throws once
	// the last material has been compared.
	map = new int [nRr];
	for(int i=0;i<mapNames.length;i++){
		if(mapNames[i].compareTo("void")!=0) {
			for(int j=0;j<matname.length;j++){
				if(mapNames[i].compareTo(matname[j])==0){
					map[i] = j+1;   // note the conversion from numbering starting with 0 to starting with 1.
					break;
				}
				if(j == matname.length-1)
					throw new Exception(" ERROR in map: No material <"+mapNames[i]+"> found\n");			
			}				
		} else	map[i]=0;  // 'void' is encoded as 0.
	}

	/*   Dividing the regions in thin cells of almost the same size   */	

	// Find the total number of thin cells necessary
	nRi = 0;
	// The total cell count sizes every per-cell array below.
	for (int i = 0; i < nRr; i++) nRi += nDiv[i];
	screen.println(" nRi is "+nRi);

	// Region thicknesses
	Vx0       = new double [nRr];
	for(int i=0; i<nRr; i++) Vx0[i] = rr[i+1]-rr[i];

	// Fills the thin-cell data arrays.
	xi = new double [nRi+1];
	dRi = new double [nRi];
	dRiOld = new double [nRi];				
	mapOriginal = new int [nRi];	
	lastCell    = new int [nRr];

	xi[0] = rr[0] ;

	// calculates positions of the cells, trying to keep every cell
	// with almost the same thickness in each region

	int cell=0;
	// Every cell in a region gets the same width, the region thickness over its division count,
	// and lastCell ends at the region's final cell index.
	for(int i=0; i<nRr; i++){
		double thisDR = (rr[i+1]-rr[i])/nDiv[i];
		// A negative thickness means the x boundaries are not in increasing order.
		if(thisDR<0.)	throw new Exception(" Geometry error: Region "+i+" has negative thickness");
		for(int j=0;j<nDiv[i]; j++){
			dRi[cell + j] = thisDR;
			mapOriginal[cell + j] = i;
			lastCell[i]   = cell + j;
		}
		cell+=nDiv[i];
	}
    // Edges are built by summing widths, so the last edge can differ from the last region boundary
    // by rounding.
    xi[0]=rr[0];
	for(int j=1;j<nRi;j++)
	  xi[j]= xi [j-1] + dRi[j-1];
	
	xi[nRi] = xi[nRi-1] + dRi[nRi-1];

	Vi0       = new double [nRi];
	for(int j=0; j<nRi; j++) Vi0[j] = xi[j+1]-xi[j];

	// Recomputes the cell thicknesses and the cell-to-region map.
	x0 = rr[0];
	// Fills dRi and mapOriginal again with the same values as the loop above.
	cell=0;
	for(int i=0; i<nRr; i++){
		double thisDR = (rr[i+1]-rr[i])/nDiv[i];
		for(int j=0;j<nDiv[i]; j++){
			dRi[cell + j] = thisDR;
			mapOriginal[cell + j] = i;				    		
		}
		cell+=nDiv[i];
	}
	
	// The mfpIncrement default of 10000 leaves the mfp analysis off unless the slab is deeper than
	// that.
	mfpIncrement = kof.readDouble("mfpIncrement", 10000.);
	mfpDelta     = kof.readDouble("mfpDelta", 0.1);
	mfpRange     = kof.readDouble("mfpRange", 20.);
    	
//	  ========  Reading the cross section library ========
	    
	Oktoc.screen = out;
	Oktoc.outfile = out;
	    
	scaleLibrary = "c:\\HILO2k\\asc.modified";
	
	out.ffln("\n\nReading HiLo library from "+scaleLibrary);

	awl   = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary,"C:\\HILO2k\\hilo2k.dat");
			
	neutronEnergyBoundaries = awl.getNeutronEnergies();
	// Each group energy is the midpoint of its two boundaries; bounds of 10 and 20 give 15.
	neutronEnergy           = new double[neutronEnergyBoundaries.length-1];
	for(int i=0; i<neutronEnergy.length; i++) 
		neutronEnergy[i] = 0.5*(neutronEnergyBoundaries[i]+neutronEnergyBoundaries[i+1]);

	photonEnergyBoundaries = awl.getPhotonEnergies();
	photonEnergy = new double[photonEnergyBoundaries.length-1];
	for(int i=0; i<photonEnergy.length; i++) 
		photonEnergy[i]  = 0.5*(photonEnergyBoundaries[i]+photonEnergyBoundaries[i+1]);

	int   tgm  = awl.getNumberOfGroups();
	neutronGroups = awl.getNumberOfNeutronGroups();
	photonGroups = awl.getNumberOfPhotonGroups();
	out.ffln(" Group "+tgm+", n "+neutronGroups+", g "+photonGroups);
	
	// Each material must hold the group count and Legendre limit before the cross sections are
	// mixed.
	for(int i=0;i<materials.length;i++){
		materials[i].igm    = tgm;
		materials[i].Lmax = 5;
	}
	
	// Any isotope missing from the library stops the run before mixing.
	if( !Material.relateIsotopesToLibraryNuclides(awl, materials)) throw new Exception("ERROR: One or more isotopes not on library.  Halting.");		  

	Material.mixAllCrossSections(awl, materials);	

	for(int i=0;i<materials.length;i++)
		screen.println(" for material "+materials[i].name+" number "+materials[i].number);

	igm   = tgm;
	screen.ffln(" IGM is now "+igm);
	screen.ffln(" Neutron groups : "+neutronGroups);
	screen.ffln("  Photon groups : "+photonGroups);
	    	
	out.ffln(" IGM is now "+igm);
	out.ffln(" Neutron groups : "+neutronGroups);
	out.ffln("  Photon groups : "+photonGroups);
	    	
//   ===============================================================	
	// source only in the group read from the input
	sourceGroup = kof.readInt("sourcegroup");
	// A sourceGroup outside 0 to igm-1 throws here.
	xsour    = new double [igm];
	xsour[sourceGroup] = 1.;

	// One detector response per group, neutrons first, then photons.
	detector = kof.readDoubles("detector",igm);

	out.ffln("  Grp     Source       Detector ");
	out.ffln("  ===  ============ ============");
	// Photon rows look up photonEnergyBoundaries with the group index shifted down by
	// neutronGroups.
	for(int i=0; i<igm; i++){
		if(i<neutronGroups)	
			out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",i,neutronEnergyBoundaries[i],xsour[i],detector[i]);
		else				
			out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",i, photonEnergyBoundaries[i-neutronGroups],xsour[i],detector[i]);
	}	
	out.ffln("\n The source group is "+sourceGroup);	
	
	// Reported from the first listed material, whichever region holds it.
	double total = materials[0].total(sourceGroup);
	out.ffln("\n The total cross section in the source group is "+total);	

 	if(usesImportance){
		// Needed by runCase and checkWeight whenever usesImportance is true.
		importance = adjKof.readDoubles("importance");
	}

	printGeometry();

	printContents(out);
	printContents(screen);
		
	out.ffln("--- CREATING THE DISTRIBUTIONS ---");
	screen.ffln("--- CREATING THE DISTRIBUTIONS ---");
	
	sourcePDF = new IntegerPDF(xsour, 0);
		
	for(int i=0; i<materials.length; i++){
		Material material = materials[i];
		screen.ffln("     ..."+material.name);
		out.ffln("\n     ..."+material.name);
		// The AngularPDF counters are static, so the report after each material reads whatever
		// they hold after createDistributions.
		AngularPDF.firstMomentChangePrint = true;
		material.createDistributions();
		out.ffln("  Number of scattering transfers with all moments matched ==> "+AngularPDF.countMoments[0]);
		for(int ii=1; ii<10; ii++) {
			if( AngularPDF.countMoments[ii] > 0)
				out.ffln("    Transfers with all but "+ii+" moments matched ==> "+AngularPDF.countMoments[ii]);			
		}
		double nss = 0.;
		double dss = 0.;
		for(int ii=0; ii<10; ii++) {
			if(AngularPDF.momentScore[ii]>0.)
				out.ffln("    Average of moment "+ii+" is "+AngularPDF.momentScore[ii]/AngularPDF.countMoments[ii]);
			nss += AngularPDF.momentScore[ii];  dss += AngularPDF.countMoments[ii];
		}
		// Subtracts the average score from 6; a total score of 3 over 12 transfers prints 5.75.
		out.ffln("\n    Average moment matching = "+(6.-(nss)/(dss))+" out of 6");
	}	
	return;
  }
  
  /**
   * Prints one row per cell: its index, region, right edge, width and Vi0.
   */
  void printGeometry(){
	  out.ffln("\n\n   I   Orig     R          DR       Volume    ");
	  out.ffln("  ===  ==== =========  ========= ============ ");

	  double rk = 0., dHere=0.;
	  for(int i=0;i<nRi;i++){
		  out.ffln("  @ii  @iii @fffff.ff  @fffff.ff @ffffffff.ff ",i,mapOriginal[i],xi[i+1],dRi[i],Vi0[i]);		  
	  }
	  
 }
  
  
  /**
   * Returns a new array scaled to sum to 1, so {1,3} becomes {0.25,0.75}; a zero sum gives NaN or
   * infinite entries.
   */
  double[] normalize(final double[] xsi0){
	  // arbitrarily normalize
	  final double[] xsi = new double[xsi0.length];
	  double x = 0.;
	  for(int i=0;i<xsi0.length; i++)  x += xsi0[i];
	  for(int i=0;i<xsi.length; i++)  xsi[i] = xsi0[i]/x;
	  return xsi;
  }
  
  /**
   * Regions mapped to 0 are printed as void.
   */
  void printContents(final LimitedPrintStream out){
	for(int i=0; i<nRr; i++){
		out.println(" Region "+i);
		Material material = map[i]>0 ? materials[map[i]-1] : null;
		double d = rr[i+1] - rr[i];
		if(material!=null && material.number>-1)
			out.println("   Material "+material.name+", thickness is about "+d );			
		else  
			out.println("   Material  void, thickness is about "+d );			
	}
  }
  
  // Total cross section in group g of cell c's material from the map; 0 in a void cell.
  double cellTotal(final int c, final int g){
	// Goes from the cell to its region to its map entry; the minus one undoes the 1-based material
	// numbering.
	return map[mapOriginal[c]]>0 ? materials[map[mapOriginal[c]]-1].total(g) : 0.;
  }

  // Runs the case.
  void runCase() throws Exception{

	// Columns per edge: 0 is the neutron score, 1 the neutron score times optical distance, 2 and
	// 3 the same for photons, and 4 and 5 their neutron plus photon sums; tallySq holds sums of
	// squared per-history totals.
	int totc = 0;
	double tally[][]     = new double[xi.length][6];
	double tallySq[][]   = new double[xi.length][6];

  	doMfpAnalysis = false;
  	// The +0.01 keeps exact quotients from rounding down; range 20 over delta 0.1 gives 200 bins
  	// per direction, and a 100 cm slab with increment 25 gives 4 positions.
  	if( mfpIncrement < xi[xi.length-1]){
  		doMfpAnalysis = true;
  		nMfp   = (int) (mfpRange/mfpDelta + 0.01);
  		nMfpX  = (int) (xi[xi.length-1]/mfpIncrement + 0.01);
  		screen.ffln("\n Setting up mfp analysis:");
  		screen.ffln("    Increment: @ff.fff (cm) ",mfpIncrement);
  		screen.ffln("        Range: @ff.fff to @ff.fff (mfp)",-mfpRange,mfpRange);
  		screen.ffln("        Delta: @ff.fff (mfp)",mfpDelta);
  		out.ffln("\n Setting up mfp analysis:");
  		out.ffln("    Increment: @ff.fff (cm) ",mfpIncrement);
  		out.ffln("        Range: @ff.fff to @ff.fff (mfp)",-mfpRange,mfpRange);
  		out.ffln("        Delta: @ff.fff (mfp)",mfpDelta);
  	} else screen.ffln("\n No mfp analysis\n");
  	
//=====================================================================================
  	long t3   = 0;
  	
	// [mfp bin][neutron/photon][x position]
	double mfpBins[][][]   = new double[nMfp*2][2][nMfpX];
	// Forward scores use indices up to nMfp and backward scores start at nMfp+1.
	double mfpBinsSq[][][] = new double[nMfp*2][2][nMfpX];
			
  	// We will compute the fluxes and currents at the boundaries

	nhist    = kof.readInt("histories");
	// nhist is read again from the input, so it matches readInput's value.
	out.ffln("\n Number of histories = "+nhist);
	screen.ffln("\n Number of histories = "+nhist);

	long ti_time  = System.currentTimeMillis();
	long ti_plus = ti_time + 60000 ;
	
	// Cleared at the start of each history, so tallySq gets squares of whole-history totals, which
	// include the split copies drained from the bank.
	double historyTal[][] = new double[xi.length][4];

	screen.ffln("    l = "+l);
	screen.ffln("    m = "+m);
	screen.ffln("    n = "+n);
	screen.ffln("    o = "+o);

	// Throws for a negative n; the m and n factorials are fixed here for the whole run.
	TLScore score = new TLScore();

	System.out.println(" nhist "+nhist);
    // With nhist 1000, progress prints every 50 histories; ix/nPrint*nPrint equals ix only at
    // multiples of nPrint.
    int nPrint = nhist/20; if(nPrint<1) nPrint=1;
    if(printit) nPrint = 1;
    // The source starts in cell 0, so this reads importance[sourceGroup+0*igm].
    if( usesImportance )
    	referenceImportance = importance[sourceGroup];
	for( int ix=0; ix<nhist; ix++){

		    if( ix/nPrint * nPrint == ix ) System.out.println(" History "+ix+" out of "+nhist);

//=====================================================================================
//  RUN A HISTORY
//=====================================================================================
		    
			for(int j=0; j<xi.length; j++){
				for(int k=0; k<4; k++) historyTal[j][k] = 0.;
			}
		    
			// seed values for first collision
		    x           = xi[0];
			// Every history starts on the left face, heading straight into the slab along the
			// axis.
			currentCell = 0;
			mu          = 1.;
			eta         = 0.;
			xsi         = 0.;
			
		      squig1 = rand.nextDouble();
		      if(printit)
		      			screen.ffln(" a squig1 "+squig1);
			ig          = (int) sourcePDF.choose(squig1);
			
			wt          = 1.;
			
			if( usesImportance )
				desiredWt = referenceImportance/importance[ig+currentCell*igm];
			
			// This local Bank shadows the field; push copies the starting state and appends it to
			// this.bank, which the loop below drains.
			Bank bank = new Bank();

			scoreNow    = true;
		   	
			bank.   push();

	  		int sss = 0;
	  		
	  		if(printit) System.out.println(" Got to 2");		    			

		    // The analog estimator scores the left-face crossing as weight over direction cosine.
		    if(analog){
		    	int col = 2;
		    	if(ig<neutronGroups) col = 0;
		    	historyTal[currentCell][col]   += wt/mu*detector[ig];
		    }

//=====================================================================================
//  START WHILE BANK IS NOT EMPTY
//=====================================================================================
			while( !this.    bank.isEmpty() ){
				if(printit) System.out.print(" Got to 3 ");
	   			if(printit && scoreNow) System.out.println(" and scoreNow is true");	
	   			if(printit && !scoreNow) System.out.println(" and scoreNow is false");	
				endHistory = false;
				
				// pop restores the first entry into the fields and removes it, so entries are
				// taken first in, first out.
				this.    bank.get(0).pop();
				while( !endHistory ){
//=====================================================================================
//       START LOOP WITHIN A BANK ENTRY
//=====================================================================================
					  squig1 = rand.nextDouble();
					      if(printit)
					      		screen.ffln(" b squig1 "+squig1);
					// Inverts the exponential distribution, so a draw of 0.5 gives 0.693 mfp. In a
					// void cell the total is 0, so any positive sample gives an infinite path that
					// always ends on an edge.
					double nMfpSampled = -Math.log(1.-squig1); // sampled number of mean free paths
					double total = cellTotal(currentCell, ig);
					
					double pathLength = nMfpSampled/total; 	// path length in the appropriate units.
							
					if(printit)	System.out.print(" Got to 1 ");
					if(printit && scoreNow) System.out.println(" and scoreNow is true");	
					if(printit && !scoreNow) System.out.println(" and scoreNow is false");	

					// Scores are taken only where a flight starts from the source or a collision;
					// scoring flights that start from an edge would count the same future twice.
					if(scoreNow){
						if(printit)	System.out.println(" ==> score");
						if( ! analog ){
	  						int tally0;
							// tally0 becomes the first edge at or to the right of x.
							for(tally0 = 0; x>xi[tally0]; tally0++) {
							}
							
	  						if(mu>0.){
	  							// forward direction moving right adds to currents and fluxes 
	  							double xhat = score.getValue();
	  							double PathToEdge = 0.;
	  							double muprime = 0.;

	  							for(int t=tally0; t<xi.length; t++){
	  								// Dividing the slab distance by the direction cosine turns it
	  								// into path length, and multiplying by total turns that into
	  								// mean free paths. For example, an edge 2 cm ahead with mu=0.5
	  								// and total=0.3 is 4 cm away, or 1.2 mfp. Each cell crossed adds
	  								// its own total: x's cell up to the first edge, then cell t-1.
	  								PathToEdge     = (xi[t]- x)/mu ;
	  								muprime += (t==tally0 ? (xi[t]-x)*total : (xi[t]-xi[t-1])*cellTotal(t-1,ig))/mu;
	  								
	  								// mfp bin if any
	  								int mIndx     = 0; 
	  								// Only edges on a multiple of mfpIncrement are binned: with
	  								// increment 25, the edge at 50 gives mIndx 2 and column 1, and
	  								// the edge at 0 gives 0 and is skipped.
	  								if(  Math.abs( ((int) (xi[t]/mfpIncrement) * mfpIncrement) - xi[t]) < 0.01 )
	  									mIndx = (int ) ( xi[t]/mfpIncrement + 0.00001);
	  								
	  								// o picks the estimator: 0 uses fxxhat alone; otherwise edges
	  								// within o mfp get the exact attenuation exp(-muprime), and
	  								// farther ones get exp(-o) times fxxhat of the distance beyond
	  								// o.
	  								if (o==0){
	  									double priVal    = wt*score.fxxhat(muprime,xhat) / mu;
	  									if(priVal==0.) break;  // farther edges score nothing either
	  									double tallyVal0 = priVal*detector[ig];
		  		  					if(ig<neutronGroups){
		  			  					historyTal[t][0]   += tallyVal0;
		  			  					if(printit && t==0) System.out.println(" Val at edge is "+tallyVal0+" "+historyTal[0][0]);
		  			  					historyTal[t][1] += muprime*tallyVal0;
		  								if(doMfpAnalysis && (mIndx>0) ){
		  									// Forward scores fill the lower half, in mfpDelta steps
		  									// counting down from nMfp. For example, nMfp=200, mfpDelta
		  									// 0.1 and muprime=1.23 give q=188. Indices outside 0..2*nMfp-1
		  									// are dropped.
		  									int q = nMfp-(int) (muprime/mfpDelta);
		  									if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][0][mIndx-1] += tallyVal0;
		  								}
		  							} else{
		  			  					historyTal[t][2]   += tallyVal0;
		  			  					historyTal[t][3] += muprime*tallyVal0;
		  			  					if(doMfpAnalysis && (mIndx>0) ){
		  			  						int q = nMfp-(int) (muprime/mfpDelta);
		  			  						if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][1][mIndx-1] += tallyVal0;
		  			  					}
		  							}
	  								} else if( muprime < o ){
	  									double priVal = wt*Math.exp(-muprime)/mu;		

	  									if(priVal==0.) break;  // farther edges score nothing either
	  									double tallyVal0 = priVal*detector[ig];
	  									
		  		  					if(ig<neutronGroups){
		  			  					historyTal[t][0]   += tallyVal0;
		  			  					if(printit && t==0) System.out.println(" Val 1 at edge is "+tallyVal0+" "+historyTal[0][0]);
		  			  					historyTal[t][1] += muprime*tallyVal0;
		  			  					if(doMfpAnalysis && (mIndx>0) ){
		  			  						int q = nMfp-(int) (muprime/mfpDelta);
		  			  						if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][0][mIndx-1] += tallyVal0;
		  			  					}
		  			  					
		  			  				} else{
		  			  					historyTal[t][2]   += tallyVal0;
		  			  					historyTal[t][3] += muprime*tallyVal0;
		  			  					if(doMfpAnalysis && (mIndx>0) ){
		  			  						int q = nMfp-(int) (muprime/mfpDelta);
		  			  						if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][1][mIndx-1] += tallyVal0;
		  			  					}
		  			  				}
	  			  				} else{
	  			  					double priVal = wt*Math.exp(-o)*score.fxxhat(muprime-o,xhat) / mu;
		  								
	  			  					if(priVal==0.) break;  // farther edges score nothing either
	  			  					double tallyVal0 = priVal*detector[ig];

	  			  					if(ig<neutronGroups){
		  			  					historyTal[t][0]   += tallyVal0;
		  			  					if(printit && t==0) System.out.println(" Val 2 at edge is "+tallyVal0+" "+historyTal[0][0]);
		  			  					historyTal[t][1] += muprime*tallyVal0;
		  			  					if(doMfpAnalysis && (mIndx>0) ){
		  			  						int q = nMfp-(int) (muprime/mfpDelta);
		  			  						if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][0][mIndx-1] += tallyVal0;
		  			  					}
		  								
		  			  				} else{
		  			  					historyTal[t][2]   += tallyVal0;
		  			  					historyTal[t][3] += muprime*tallyVal0;
		  			  					if(doMfpAnalysis && (mIndx>0) ){
		  			  						int q = nMfp-(int) (muprime/mfpDelta);
		  			  						if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][1][mIndx-1] += tallyVal0;
		  			  					}
		  			  				}
	  			  				}
	  							}  // end of for(int t=tally0; t<xi.length; t++){
	  						} // end of if(mu>0.){
		  					
	  						if(mu<0.){
	  							//   moving left subtracts from currents and fluxes
	  							tally0 -= 1;
	  							// tally0 now points to the last edge left of x, held at 0 so the
	  							// loop has an edge to start on.
	  							if(tally0<0) tally0=0;
	  							double xhat;
	  						
	  							xhat  = score.getValue();
	  						
	  							double PathToEdge, muprime = 0.; 	  						
	  							for(int t=tally0; t>-1; t--){
	  								// Here both xi[t]-x and mu are negative, so PathToEdge and
	  								// muprime come out positive. Each cell crossed adds its own
	  								// total: x's cell down to the first edge, then cell t.
	  								PathToEdge = (xi[t]- x)/mu ;
	  								muprime += (t==tally0 ? (xi[t]-x)*total : (xi[t]-xi[t+1])*cellTotal(t,ig))/mu;
	  								// lose current - take negative because mu is negative
	  								double tallyVal0=0.;
	  								
		  							// mfp bin if any
		  							int mIndx     = 0; 
		  							if(  Math.abs( ((int) (xi[t]/mfpIncrement) * mfpIncrement) - xi[t]) < 0.01 )
		  								mIndx = (int ) ( xi[t]/mfpIncrement + 0.00001);
		  								
	  								if (o==0){
	  									tallyVal0 = - wt*score.fxxhat(muprime,xhat) / mu * detector[ig];
	  									if(ig<neutronGroups){
	  							  			historyTal[t][0]   += tallyVal0;
	  							  			if(printit && t==0) System.out.println(" Val 3 at edge is "+tallyVal0+" "+historyTal[0][0]);	  										
	  							  			historyTal[t][1] += muprime*tallyVal0;
	  							  			if(doMfpAnalysis && (mIndx>0) ){
	  							  				// Backward bins count up from nMfp+1; nMfp 200 and
	  							  				// muprime 1.23 give q=213.
	  							  				int q = 1+nMfp+(int) (muprime/mfpDelta);
	  				  							if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][0][mIndx-1] += tallyVal0;
	  							  			}
	  								  	} else{
	  								  		historyTal[t][2]  += tallyVal0;
	  								  		historyTal[t][3] += muprime*tallyVal0;
	  								  		if(doMfpAnalysis && (mIndx>0) ){
	  								  			int q = 1+nMfp+(int) (muprime/mfpDelta);
	  								  			if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][1][mIndx-1] += tallyVal0;
	  								  		}
	  								  	}
	  		  						} else if( muprime < o ){
	  			  						tallyVal0 = - wt*Math.exp(-muprime)/mu*detector[ig];
	  			  						if(ig<neutronGroups){
	  				  						historyTal[t][0]   += tallyVal0;
	  				  			  			if(printit && t==0) System.out.println(" Val 4 at edge is "+tallyVal0+" "+historyTal[0][0]);	  										
	  				  						historyTal[t][1] += muprime*tallyVal0;
	  				  						if(doMfpAnalysis && (mIndx>0) ){
	  				  							int q = 1+nMfp+(int) (muprime/mfpDelta);
	  				  							if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][0][mIndx-1] += tallyVal0;
	  				  						}
				  					  					
	  				  					} else{
	  				  						historyTal[t][2] += tallyVal0;
	  				  						historyTal[t][3] += muprime*tallyVal0;
	  							  			if(doMfpAnalysis && (mIndx>0) ){
	  							  				int q = 1+nMfp+(int) (muprime/mfpDelta);
	  							  				if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][1][mIndx-1] += tallyVal0;
	  							  			}
	  				  								
	  				  					}
	  					  			} else{
	  									tallyVal0 = - wt*Math.exp(-o)*score.fxxhat(muprime-o,xhat) / mu*detector[ig];
	  									if(ig<neutronGroups){
	  										historyTal[t][0]   += tallyVal0;
	  		  			  			  		if(printit && t==0) System.out.println(" Val 5 at edge is "+tallyVal0+" "+historyTal[0][0]);	  										
	  									  	historyTal[t][1] += muprime*tallyVal0;
	  									  	if(doMfpAnalysis && (mIndx>0) ){
	  									  		int q = 1+nMfp+(int) (muprime/mfpDelta);
	  									  		if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][0][mIndx-1] += tallyVal0;
	  									  	}
	  							  					
	  							  		} else{
	  							  			historyTal[t][2]   += tallyVal0;
	  							  			historyTal[t][3] += muprime*tallyVal0;
	  							  			if(doMfpAnalysis && (mIndx>0) ){
	  							  				int q = 1+nMfp+(int) (muprime/mfpDelta);
	  							  				if( (q < 2*nMfp) && (q > -1) ) mfpBins[q][1][mIndx-1] += tallyVal0;
	  							  			}
	  							  		}
	  							  	}
	  							} // for(int t=tally0; t>-1; t--){

	  						}  // if(mu<0.){
   						} // if( ! analog ){  
					} // if(scoreNow){
 
						// A flight past an edge is cut at that edge, so no flight crosses more
						// than one cell, and the next distance is drawn with the new cell's total.
						double deltaX = pathLength*mu;
						double xOrig = x;
						x += deltaX; 

		  				if( x > xi[currentCell+1]) {
		  					// After the increment, currentCell is also the index of the edge just
		  					// crossed, which the analog tally uses.
		  					x=xi[currentCell + 1]; ++currentCell;
		  					if(analog){
		  				    	int col = 2;
		  				    	if(ig<neutronGroups) col = 0;
		  				    	historyTal[currentCell][col]   += wt/mu*detector[ig];
		  				    }
			  				if(printit) screen.ffln(" Moved to cell "+currentCell+" wt "+wt);
		  					scoreNow = false;
		  					// Weight windows apply only while the particle is still inside the
		  					// slab.
		  					if(usesImportance && (currentCell<nRi))	
		  						checkWeight();
		  				} else if( x < xi[currentCell]) {
			  				if(printit) screen.ffln(" Moved to cell "+currentCell+" wt "+wt);
		  					// Going left, the crossed edge carries the old currentCell index, so
		  					// it is tallied before the decrement; mu is negative, so subtracting
		  					// wt/mu adds.
		  					x=xi[currentCell];
		  					if(analog){
		  				    	int col = 2;
		  				    	if(ig<neutronGroups) col = 0;
		  				    	historyTal[currentCell][col]   -= wt/mu*detector[ig];

		  				    }
		  					--currentCell;

		  					scoreNow = false;
		  					if(usesImportance && (currentCell>=0))	checkWeight();
		  				} else {
		  					scoreNow = true; 
		  				}
		  				  
		  				// Dropping below 0 means escape through the left face; reaching nRi means
		  				// escape through the right face.
		  				if(currentCell<0) endHistory = true;
		  				if(currentCell == (xi.length-1)){
		  					endHistory = true;
		  				}

	               // Collisions happen only when the flight ended inside a non-void cell.
	               // Absorption never ends a history: scatter 0.8 over total 1.0 leaves wt at 0.8
	               // of its value.
	               if( !endHistory && scoreNow ){		  
								// survival biasing: carry only the scattered fraction of the weight
								wt *= materials[map[mapOriginal[currentCell]]-1].totalScatter[ig]/total;
			    			  
			    			  //  energy change and new direction
								int newgroup	= findNewEnergyAfterScatter(ig);
								// theta holds a cosine, passed to deflect3d with an azimuth
								// uniform on 0 to 2π.
								double theta = findDeflectionCosine(ig,newgroup);	
								
								  squig1 = rand.nextDouble();
								  if(printit) screen.ffln(" c squig1 "+squig1);
								
								deflect3d(theta,2.*Math.PI*squig1);
								
								ig	= newgroup;
								if(printit) screen.ffln(" Scattered to group "+ig +" wt "+wt);

		  				// Without weight windows, a weight under rrWtLimit survives with
		  				// probability 0.1 and is multiplied by 10, so 5e-5 becomes 5e-4 and the
		  				// expected weight is kept.
		  				if(usesImportance)	checkWeight();
								else
								if(wt<rrWtLimit){
									  squig1 = rand.nextDouble();
								      if(printit)
							      			screen.ffln(" d squig1 "+squig1);
									if(squig1 < 0.1)
										wt = wt/0.1;
									else{
										wt = 0.;
										endHistory = true;
									}
								}
 								}  // end of if( !endHistory && scoreNow ){
				}  // while( !endHistory )
			} // while( !this.bank.isEmpty() )

			  // Columns 4 and 5 are summed inside each history before squaring, so their variance
			  // includes the neutron–photon covariance.
			  for(int t=0; t<xi.length; t++){
				  for(int k=0; k<4; k++){
					  tally[t][k] += historyTal[t][k];

					  if( printit && t==0 && k==0) 
					  	 System.out.println(" Save in bin  "+historyTal[0][0]); 
					  
					  tallySq[t][k] += historyTal[t][k]*historyTal[t][k];

				  }
				  for(int k=4; k<6; k++){
					  tally[t][k]  +=  historyTal[t][k-4] + historyTal[t][k-2];
					  tallySq[t][k] += Math.pow(historyTal[t][k-4] + historyTal[t][k-2], 2.);
				  }
			  }
	} // for( int ix=0; ix<nhist; ix++){
    // Elapsed wall time in milliseconds for all histories.
    long int_t_time  = System.currentTimeMillis() - ti_time;
    out.println(" Elapsed time is "+int_t_time);
    out.println(" Number of histories is "+nhist);
    screen.println(" Elapsed time is "+int_t_time);
    screen.println(" Number of histories is "+nhist);
	double prevAns  = 0.;	  // previous answer, used to compute the mean free paths
	for(int t=0; t<xi.length; t++){
		for(int k=0; k<6; k++){           // to be used to compute results and print them
			// Computes the mean, the sample variance with the n/(n-1) correction, the standard
			// error and the relative error; nhist must exceed 1. For nhist 100, a mean of 2 and a
			// mean square of 5 give variance 1.0101, error 0.101 and relative error 0.0505.
			double ansn = tally[t][k]/nhist;
			double val2 = tallySq[t][k]/nhist;
			double vari = val2 - ansn*ansn;
			double var1 = (double) nhist/(nhist-1)*vari;
			double stdd = Math.sqrt(var1);
			double pool = Math.sqrt(var1/(nhist-1));
			double fsln = pool/ansn;
			String chc = "n";
			// n marks neutron columns 0 and 1, p photon columns 2 and 3, and t the totals 4 and 5.
			if(k>1) chc = "p";
			if(k>3) chc = "t";
			if(k==0 || k==2 ||k==4){
				screen.printf(" For x ==> %1$6.2f ANS"+chc+" is %2$14.8e +/- %3$10.8e (FSD"+chc+" =%4$8.4f )\n",xi[t],ansn,pool,fsln);
				// The Var line prints the relative variance var1 over the squared mean.
				screen.printf(" For x ==> %1$6.2f Var"+chc+" is %2$12.6e \n",xi[t],var1/ansn/ansn);
				out.printf(" For x ==> %1$6.2f ANS"+chc+" is %2$14.8e +/- %3$10.8e (FSD"+chc+" =%4$8.4f )\n",xi[t],ansn,pool,fsln);
				out.printf(" For x ==> %1$6.2f Var"+chc+" is %2$12.6f \n",xi[t],var1/ansn/ansn);
				// Dividing milliseconds into 1000 makes this 1/(seconds×FSD²), so 2000 ms at FSD
				// 0.05 gives 200.
				double fom = 1000./(int_t_time*fsln*fsln);
				screen.printf(" For x ==> %1$6.2f FOM"+chc+" is %2$12.6f \n",xi[t],fom);
				out.printf(" For x ==> %1$6.2f FOM"+chc+" is %2$12.6f \n",xi[t],fom);
			}
			if(k==1 || k==3 || k==5){
				// For odd k, prevAns still holds the preceding even column's mean, so this prints
				// the weighted average optical distance.
				screen.printf(" For x ==> %1$6.2f MFP"+chc+" is %2$12.6f +/- %3$8.6f FSD"+chc+" =%4$8.4f\n\n",xi[t],ansn/prevAns,pool,fsln);
				out.printf(" For x ==> %1$6.2f MFP"+chc+" is %2$12.6f +/- %3$8.6f FSD"+chc+" =%4$8.4f\n\n",xi[t],ansn/prevAns,pool,fsln);
			}
			prevAns = ansn;
		}
	}	
	  
	// These locals shadow the fields and reopen the same files for writing.
	if( doMfpAnalysis ){
		LimitedPrintStream mfpArchive = new LimitedPrintStream(mfpFileName); 
	  	LimitedPrintStream mfpEasy    = new LimitedPrintStream("mcslab.csv");

		screen.ffln("\n Writing MFP analysis to file: "+mfpFileName);		  	  	
		out.ffln("\n Writing MFP analysis to file: "+mfpFileName);		  	  	
    	
    // write xi values
    	for(int ix=0;ix<nMfpX;ix++) mfpEasy.ff(",x="+ ((ix+1.))*mfpIncrement+",");
    	// Column headers give x=(ix+1)*mfpIncrement, matching column mIndx-1 in the tallies.
    	mfpEasy.ff("\nmfp,");
    	for(int ix=0; ix<nMfpX; ix++) mfpEasy.ff("Neutron,Photon,");
    	mfpEasy.ffln("");
    	
    	for(int ix=0;ix<nMfpX;ix++) mfpArchive.ff(",x="+ ((ix+1.))*mfpIncrement+",");
    	mfpArchive.ff("\nmfp,");
    	for(int ix=0; ix<nMfpX; ix++) mfpArchive.ff("Neutron,Photon,");
    	mfpArchive.ffln("");

	  	// turn bins over to averages
    	for(int bin=0; bin<2*nMfp; bin++)
    		for(int ip=0; ip<2; ip++)
    			for(int ix=0; ix<nMfpX; ix++){
    				// Sums become per-history averages.
    				mfpBins[bin][ip][ix] /= nhist;
    				mfpBinsSq[bin][ip][ix] /= nhist;
    			}
    		
    	for(int bin=0; bin<2*nMfp; bin++){
    		// Each row's label is (bin-0.5)*mfpDelta-mfpRange, so bin 0 with range 20 and delta
    		// 0.1 gives -20.05.
    		double x = (bin-0.5);
    		x *= mfpDelta;
    		x -= mfpRange;
    		mfpEasy.ff(""+x+",");
    		for(int ix=0; ix<nMfpX; ix++){
    			mfpEasy.ff(""+mfpBins[bin][0][ix]+","+mfpBins[bin][1][ix]+",");
    		}

    		mfpEasy.ffln("");
    	
    		mfpArchive.ff(""+x+",");
    		for(int ix=0; ix<nMfpX; ix++){
    			  mfpArchive.ff(""+mfpBins[bin][0][ix]+","+mfpBins[bin][1][ix]+",");
    		}
    		mfpArchive.ffln("");
    	}
	}
  }
//=====================================================================================

  void checkWeight(){

	  // Target weight for the current group and cell; runCase calls this after in-slab edge
	  // crossings and after collisions.
	  desiredWt   = referenceImportance/importance[ig+currentCell*igm];
	  
	  if(printit) screen.ffln(" wt vs desired "+wt+" "+desiredWt);
		// Below half the target, the particle survives Russian roulette with probability
		// wt/desiredWt at the target weight; wt 0.2 against 1 survives 20% of the time at weight
		// 1.
		if(wt < desiredWt/2.){
		  squig1 = rand.nextDouble();
			if(printit) screen.ffln(" e squig1 "+squig1);
			if(squig1 < wt/desiredWt){
				wt =  desiredWt;
			} else{
				wt = 0.;
				endHistory = true;
				if(printit) 
					screen.ffln("    Died from RR");
			}
		}
		else if(wt > desiredWt*2.){
			// Above double the target, the weight splits into floor(wt/desiredWt) equal copies:
			// 3.5 against 1 gives three of 1.1667, the current particle keeps one and two go to
			// the bank. The weight is divided before pushing so the copies carry it, and between
			// half and double nothing changes.
			int howMany = (int) (wt/desiredWt);
			wt = wt/howMany;
			for(int i=1;i<howMany;i++)
				(new Bank()).push();
		}
	}
	
  /**
   * Draws the post-scatter group from the current cell material's transfer distribution for the
   * given group, using two uniforms.
   */
  public int findNewEnergyAfterScatter(final int group)  throws Exception{
		int tally=0;
		 IntegerPDF pdf = materials[map[mapOriginal[currentCell]]-1].forwardScatterEnergyPDF(group);
		  squig1 = rand.nextDouble();
			if(printit)
				screen.ffln(" f squig1 "+squig1);
		  squig2 = rand.nextDouble();
			if(printit)
				screen.ffln("  squig2 "+squig2);
		return pdf.chooseItem(squig1,squig2);
	}
	/**
	 * Draws a discrete scattering cosine for the given group-to-group transfer and counts which
	 * point was chosen.
	 */
	public double findDeflectionCosine(final int group, final int newGroup) throws Exception{
		double theta = 0.;
		 AngularPDF pdf    = materials[map[mapOriginal[currentCell]]-1].angularPDF(group,newGroup);
		 DiscretePDF    distribution = (DiscretePDF )pdf.getDistribution();
		  squig1 = rand.nextDouble();
			if(printit)
				screen.ffln(" g squig1 "+squig1);
		  squig2 = rand.nextDouble();
			if(printit)
				screen.ffln("  squig2 "+squig2);
		int dChosen = distribution.chooseItem(squig1,squig2);
		count[dChosen]++;
		return 1.*distribution.getX(dChosen);
	}
	/**
	 * Updates only mu from the deflection cosine and azimuth, leaving eta and xsi unchanged.
	 */
	public void deflect(final double deflectionCosine, final double phi) throws Exception{
		   double perpMu   = Math.sqrt(1.-mu*mu);
		   double vertical = perpMu*(Math.sqrt(1.-deflectionCosine*deflectionCosine)*Math.sin(phi));
		   mu = deflectionCosine*mu - vertical;
	}
	/**
	 * Rotates the direction (mu, eta, xsi) by a polar cosine and an azimuth phi measured about
	 * xsi. For example, (1,0,0) with cosine 0 and phi π/2 goes to about (0,1,0).
	 */
	public void deflect3d(final double deflectionCosine, final double phi) throws Exception{
		   double impact0  = Math.sqrt(1.-deflectionCosine*deflectionCosine);

		// impact0 is computed above first, but an out-of-range cosine throws before that value is
		// used.
		if( deflectionCosine < -1.) throw new Exception("deflect: deflectionCosine < -1. not allowed: "+deflectionCosine);
		if( deflectionCosine > 1.) throw new Exception("deflect: deflectionCosine > 1. not allowed: "+deflectionCosine);
		double lt   = impact0*Math.cos(phi);
		double lb   = impact0*Math.sin(phi);

		// tx and ty are mu and eta divided by the direction's component perpendicular to xsi.
		double t = Math.sqrt(1.-xsi*xsi);
		double tx = mu/t;
		double ty = eta/t;

		   double mum = tx*xsi*lt - ty*lb + mu*deflectionCosine;
		   double etp = ty*xsi*lt + tx*lb + eta*deflectionCosine;
		   double xsp = -t*lt             + xsi*deflectionCosine;

		   // All three new components are computed from the old ones before any is stored.
		   mu = mum;
		   eta = etp;
		   xsi = xsp;
		   
	}
	
	 
	/**
	 * Supplies the random scoring weight for the non-analog estimator, using l, m and n from the
	 * enclosing run.
	 */
	class 	TLScore{
		int[] bin      = new int[100];	
		int nn         = 1000000;

		double factm   = 1.;	
		double factn   = 1.;	
		
		Random rand    = new Random(4321);
		
		public TLScore()throws Exception{

			if(n<0)	throw new Exception(" Cannot do n<0 since n+1 is average number of mean free paths.");
			
			// factm becomes m! and factn n!; since 0! and 1! are both 1, they stay 1 for m or n
			// below 2.
			if(m>1)
				factm *= factorial(m);
			if(n>1)
				factn *= factorial(n);
			System.out.println(" factm is "+factm);
			System.out.println(" factn is "+factn);
		}
		
		/**
		 * Recursive; returns 1 for 0 and 1.
		 */
		double factorial(final int i){
			if(i==0) return 1.;
			if(i==1) return 1.;
			return  i*factorial(i-1);
		}
		
		// samples a sum of n+1 exponential mean free paths, scaled by l
		public double getValue(){

			double mfp = 0.;
		
			// For n=1, two draws of 0.5 give 1.386 mfp, which an l of 2 scales to 2.77.
			for( int iN =0; iN<(n+1); iN++){  // note n +1 necessary
				  squig1 = rand.nextDouble();
			      if(printit)
		      		screen.ffln(" h squig1 "+squig1);

			      mfp -=  Math.log(1.-squig1);
				}
			return l*mfp;
		}	
		
		// scoring weight at optical distance tau for the sampled value t0; zero beyond t0
		public double fxxhat(final double tau, final double t0){
			// A zero beyond t0 ends scoring at the sampled depth; muprime only grows along a
			// flight, so runCase's forward loop stops at the first zero.
			if(tau>t0) 			
				return 0.;
			
			// With l=1 and n=m=0 the weight is 1 for tau≤t0, and t0 is then a single exponential
			// draw, so its mean is exp(-tau), the same as direct attenuation.
			return 1.*
					Math.exp(-t0*(1.-1./l))*
							factn*Math.pow(l,n+1)/factm/Math.pow(t0,n-m)*Math.pow(1.-tau/t0,m);
													
		}
	}
	
	/**
	 * Snapshot of the tracked particle: push copies the outer fields in and appends this object to
	 * the outer bank, and pop copies them back and removes the first entry.
	 */
	class Bank{
		
		int bankGroup;
		double bankX, bankMu, bankWt;
  		int bankCurrentCell;
  		boolean bankScoreNow;
		double bankEta;
		double bankXsi;
		double bankDesiredWt;
		/**
		 * This flag shadows the outer printit, so Bank's traces follow only this one.
		 */
		boolean printit = false;
  		void push(){
			bankGroup = ig;  
			bankX = x;  
			bankMu = mu;  
			bankWt = wt;  
			bankCurrentCell = currentCell;  
			bankEta = eta;
			bankXsi = xsi;
			bankScoreNow = scoreNow;
			bankDesiredWt = desiredWt;
	
			// The object itself is appended, so each push needs a new Bank.
			bank.add(this);
  			if(printit) System.out.println(" checkweight  Pushed "+bankGroup+" "+bankX+" "+bankMu+" "+bankWt+" "+bankCurrentCell+" "+bankEta+" "+bankXsi + " "+bankDesiredWt);
  			if(printit) System.out.println("     Bank size is now "+bank.size());
  		}
  		
  		void pop(){
  			    ig = bankGroup;  
				x = bankX;  
				mu = bankMu;  
				wt = bankWt;  
				currentCell = bankCurrentCell;  
				eta = bankEta;
				xsi = bankXsi;
				scoreNow = bankScoreNow;
				desiredWt = bankDesiredWt;
	  			if(printit) System.out.println(" checkweight Popped "+ig+" "+x+" "+mu+" "+wt+" "+currentCell+" "+eta+" "+xsi + " "+desiredWt);
			
				// Removes index 0 whichever entry this is; runCase always pops bank.get(0), so the
				// two agree.
				bank.remove(0);
	  			if(printit) System.out.println("     Bank size is now "+bank.size());
  		}
  		
 	}

	// Halton low-discrepancy sequence in the given base
	class Halton{
	  
	  public int base;
		int count = 0;
		double previous = 0.;
		
		
		Halton(int base) {
			this.base = base;
		}

		/**
		 * Reflects the counter's digits about the radix point; base 2 gives 0.5, 0.25 and 0.75 on
		 * the first three calls.
		 */
		double next(){
			count++;
			int qq = count;
			double fact = 1./base;
			double result = 0.;
			int digit;
			while(qq != 0){
				digit = qq % base;
				result += digit*fact;
				qq = (qq-digit)/base;
				fact /= base;
			}
			return result;
		}
		
	} 

}
