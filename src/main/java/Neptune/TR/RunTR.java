package Neptune.TR;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.ImportanceDeducer;

import java.util.Random;
import java.util.Vector;

public class RunTR{
  	/**
  	 * The fixed seed is shared by every task. nextDouble relies on all tasks starting from the
  	 * same sequence so that striding gives disjoint draws, and a rerun reproduces the same
  	 * histories.
  	 */
  	Random rand = new Random( 1234567 ); 
	final String [] inOrOut       = {"in","out" };
	final String [] direction     = {"-x","+x","-y","+y","-z","+z"  };
	boolean debug0 = false;
	int nShield;
	boolean accelerate = true;
	double minutes, fromImportance, fromImportance0, toImportance;      
	int allTasks=0, thisTask=0;

	Vector <TRState> bank = new Vector<TRState>();
	double inCosine, outCosine;
	boolean debug;
	double startTime, elapsedTime;
	double [] importances;
	boolean importancesRead = false;
      double preflUsed, preflUsed0, ptransUsed, ptransUsed0, punclUsed, punclUsed0;
	double score=0.;
	int [] debugPrint;
	double [] detector;
	double sourceMult = 1.;

	LimitedPrintStream out;
	LimitedPrintStream screen = new LimitedPrintStream( System.out ); 
	LimitedPrintStream outcsv, impout;
	String fileIn,     fileOut, csvFile, impoutFile;  

	Koffi   			kof;

     
	PointSource 		sor;
      DoseMap [] 		doseMap;    //multiple maps, any combination of dose equivalent and deposited dose
            DoseMap 		target;

	long nHistories = 1000000000000L;
      double prefl,ptrans,puncl;
	RectangularShield shieldCurrent;
	int inSide, outSide, frequency;
      double rrProb = .1, rrCutoff = .1;

   public static void main( String [] args ) {
      try {
   	   if( args.length < 1 ) 
	        throw new Exception( " Syntax: nt runtr file #job #allJobs "  );
		int task=0, allJobs=0;
		// A job number requires the total job count as the third argument.
		if( args.length > 1 )
		   {	task    = Integer.parseInt( args[1] );
			   allJobs = Integer.parseInt( args[2] );
		}		
		new RunTR( args[0], task, allJobs);   // run with this input file  
       } catch (Exception e){ e.printStackTrace( System.out );   } 
   }//****************************************************main
   
   public RunTR()throws Exception{ 
   
   }//************************************************constructor
         
   public RunTR( String fileIn, int thisTask, int allTasks )throws Exception{ 
      startTime = System.currentTimeMillis();//************************************************************0
      String s = strip( fileIn );
	 this.fileIn = fileIn;
	 // strip cuts at the first dot, so case.inp run as task 2 writes case-2.out and case-2.csv.
	 // The .imp name carries the task number only when several tasks run (case-2.imp).
	 impoutFile = s+( allTasks > 1 ? "-"+thisTask : "" )+".imp";
      
      kof = new Koffi( this.fileIn );// ************************************get keywords from file  
      this.thisTask = thisTask;
      this.allTasks = allTasks;
      if( this.allTasks < this.thisTask )
		    throw new Exception( "Error: This job # "  + thisTask + " is less than the total number of jobs = " + this.allTasks    );
	 for( int i=0 ; i<this.thisTask;   i++ )
         rand.nextDouble();//Burn off a sample for each skipped task so the allTasks jobs all sample different realizations
	 fileOut  =  s+       "-"+this.thisTask + ".out" ; 
	 csvFile  =  s+       "-"+this.thisTask + ".csv" ; 
	 screen.ffln( "\n   Input file: "+  fileIn );
	 screen.ffln( "  Output file: "+ fileOut );
	 out  = new LimitedPrintStream( fileOut );  
	 out.ffln( "\n   Input file: "+  fileIn );
	 out.ffln( "  Output file: "+ fileOut );
	 outcsv  = new LimitedPrintStream( csvFile );  
	 out.ffln( "\n   CSV file: "+  csvFile );
	 out.ffln( "  Output file: "+ csvFile );
	 
      System.out.println(" Task "+ this.thisTask + " out of " +  this.allTasks);
	 readInput();//*******************************************************************1-4        	
       runCase();//*******************************************************************5        
       screen.ffln( "\n\n  Run time is "+ elapsedTime +" minutes");
       out.ffln(     "\n\n  Run time is "+ elapsedTime +" minutes");
    }//************************************************constructor                
   
   void readInput() throws Exception{
      if( this.kof.count( "debug") >0 )
		    { 
		String s  = this.kof.readString(       "debug" );
		screen.ffln( " debug keyword returns "+ s);
		if( s.startsWith( "y")) debug0 = true;
	 }  
	 debug = debug0;
	 ImportanceDeducer.debug = debug;
	 
	 
	 preflUsed  = kof.readDouble(  "reflectProb" ,  0. ); // overall reflect  prob 
	 ptransUsed = kof.readDouble( "transmitProb" ,  0. ); // overall transmit  prob 
	 punclUsed  = kof.readDouble( "uncollidedProb" ,0. ); // overall uncollided  prob 
         
         // These raw input values are kept for the fallback used when all importance-weighted
         // probabilities are zero.
         preflUsed0  = preflUsed;
         ptransUsed0 = ptransUsed;
         punclUsed0  = punclUsed;
         
          screen.ffln( "  Probabilities to use (real probs used as wt correction):");
          screen.ffln( "     Reflect  @ff.fff ",  preflUsed );
          screen.ffln( "    Transmit  @ff.fff ", ptransUsed );
          screen.ffln( "  Uncollided  @ff.fff ", punclUsed );
         
      // If all three are zero, acceleration is off, and the 0/0 below leaves NaN. runCase replaces
      // those values with the physical probabilities before any use. Otherwise the values are
      // scaled to sum to 1, e.g. 2,1,1 becomes .5,.25,.25.
      if( preflUsed + ptransUsed + punclUsed == 0. )
      {  accelerate = false;
      }
	 
      double total = preflUsed +ptransUsed+punclUsed;
      if( total != 1.) // normalize 
	    { 
		preflUsed  /= total;  
		ptransUsed /= total;  
		punclUsed  /= total;
        }
	 if( kof.count( "debugPrint") == 0) 
	      { 
		debugPrint = new int[0];
	 }
    else{ 
         debugPrint = kof.readInts( "debugPrint");
         for(int i=0;i< debugPrint.length; i++)
           { screen.ffln("  Debug print history " + debugPrint[i]);
	   }
      }
	 
	  rrCutoff = kof.readDouble(    "rrCutoff",  .1 );
      rrProb   = kof.readDouble(    "rrProb",    .1 );
      sourceMult = kof.readDouble( "sourceMult" ,1.  );
      screen.ffln( "  Russian roulette parameters:\n   Cutoff = "+rrCutoff+"\n     Prob = "+rrProb);
	 
      frequency = kof.readInt( "frequency", 1000  );   
      screen.ffln( "\n  Print frequence = "+frequency);
      
      nHistories = kof.readInt( "histories", -1 );
	 if( nHistories == -1 )  // so if max histories not in input file 
	      { 
	      nHistories = 1000000000000000L; // set to 1e15 
	 } 
	 screen.ffln( "\n Max number of histories = "+  nHistories  );
	 out.ffln( "\n Max number of histories = "+  nHistories  + "\n\n"  );
	 
	  minutes = kof.readDouble( "minutes",   1.e30  );
	 screen.ffln( "\n Max number of minutes to run = "+  minutes  );
	 out.ffln( "\n Max number of minutes to run = "+  minutes   );

      // A missing target keyword, or any value starting with null, leaves importance-determination
      // mode off.
      if( !kof.readString( "target", "null").startsWith( "null") )// single dosemap used for importance determination 
		{ target = new DoseMap( kof, "target" );
			impout = new LimitedPrintStream( impoutFile  );
       }
      String [] dosemapNames = kof.startsWith( "dosemap" );
      
      for( int i=0; i<dosemapNames.length; i++)
	 screen.ffln( " Dosemap @ii is @aaaaaaaaaaa " ,i, dosemapNames[i] );

      doseMap = new DoseMap [dosemapNames.length];
 
	 for( int i=0; i<dosemapNames.length; i++)//read in as many as exist
      {doseMap[i] = new DoseMap( kof, dosemapNames[i] );
       doseMap[i].print( screen );
       doseMap[i].print( out );
      }
      
      sor = new PointSource( kof );
      sor.print( screen ); sor.print( out );
	   
      detector = kof.readDoubles( "detector" );
      String [] shieldValues = kof.readStrings( "shields");
       screen.ffln( " Length of shield keyword = "+ shieldValues.length  );
      // Each shield takes 8 consecutive values of the shields keyword, with shield i starting at
      // index i*8.
      nShield = shieldValues.length/8;
      if( shieldValues.length-8*nShield != 0 )
	    throw new Exception( "\n\n shields keyword count not divisible by 8."  );
      for( int i=0; i<nShield; i++)
	      { int shieldIndex = -1;
		RectangularShield shield = new RectangularShield(     i*8, shieldValues );
		Shield.shields.add( shield );
		
            RectangularShield compare=null;
            // Shields with the same trName share one TR object.
            for( int j2=0; j2<i; j2++)
		      { RectangularShield compare2 =  (RectangularShield) Shield.shields.get( j2 );
		       if( compare2.trName.compareTo( shield.trName) == 0 )
		          { compare = compare2;
                  shield.tr = compare.tr; //do not need duplicates
                  break;//------------------^
               }
		       
             }
            
             if( compare == null )
		     {
		         shield.tr = new TR( shield.trName );  // shield with no twin
          }
             
		if( target != null ) //if running in importance determination "pseudo" mode
		     { 
		// There are twelve deducer slots per shield, numbered like the importance indices in
		// runCase.
		for( int i2 =0; i2<2; i2++ )
		for( int d =0; d <6; d++ )          
	      { new ImportanceDeducer( i*12+     i2*6+d, shield.name+"-"+inOrOut[i2]+direction[d] );
            }
        
         }
		
	 }  //here  read importance
	 
	 
	 // This is a presence test, so a first importance value of exactly -1 reads as absent. Twelve
	 // values are read per shield, in slot order.
	 if( kof.readDouble( "importance", -1. ) != -1. )
	    { 
		importancesRead = true;
		importances = kof.readDoubles( "importance",     2*nShield*6    );
		
		 if( debug )
          for( int i=0; i<importances.length; i++)
               screen.ffln( "  Importance @ii is @e.eeeeeeee " ,i , importances[i]);

      	fromImportance0 = kof.readDouble(     "total" ); //read in part of history score due to sources outside problem geometry
		}

    }//readInput     



	 void runCase( ) throws Exception{  //MAIN  COMPUTATION: 
       
      boolean tmpDebug = debug;
	 
       for( long i=0; i<nHistories; i++)
          {              
		debug = tmpDebug;
		for(int h=0;h< debugPrint.length; h++)
		{
			if( i == debugPrint[h] ) { debug = true;  }
	    }
         // Integer division makes this true only when i is a multiple of frequency, so frequency
         // must not be 0. The time limit is checked only on these histories.
         if( debug  ||   i/frequency*frequency == i )
		   { elapsedTime = (System.currentTimeMillis()-startTime)/(1000*60.);
          	screen.ff(" History @iiiiiiii (@ff.ff percent)",i, 100.*i/nHistories  );
			out.ff(   " History @iiiiiiii (@ff.ff percent)",i, 100.*i/nHistories  );
              
             screen.ffln(" Elapsed time @fff.ff minutes ",  elapsedTime );
			out.ffln(   " Elapsed time @fff.ff minutes ",   elapsedTime );

			if( elapsedTime > minutes ) //stop if running too long  
		       {
			   screen.ffln( "\n Requested run time reached ");
			   // After the loop, the dose maps are normalized by the i histories run.
			   nHistories=i;
				break; 
			}
			
          }//  print info every frequency histories
        if( debug ) screen.ffln("\n*****New source particle ************************************* ");
         ImportanceDeducer.debug = debug;
         
         //=======================source and aliasing
	      bank.removeAllElements();
	           //***** Source particle properties source
	           int g   =  (int) sor.energy.choose( nextDouble() );
                // A cosine uniform on [-1,1] with uniform azimuth gives an isotropic direction,
                // and uu keeps it unit length. x here is a direction component; the position is
                // xs, ys, zs.
                double u = 2.*nextDouble()-1.  , 
                          w = 2.*Math.PI*nextDouble()  , 
                          uu = Math.sqrt( 1. - u*u   ), 
                          v = uu*Math.cos( w )  , 
                          x = uu*Math.sin( w ), xs = sor.x, ys = sor.y, zs = sor.z;
                          
         // Each history starts from the importance read as keyword total, or 0.
         fromImportance = fromImportance0;//0 if no external-to-problem sources        
         int currentShield = -1;
                          
              // Shield number -1 marks a state not on any shield.
              TRState st = new TRState( sor.weight*sourceMult, xs, ys, zs, g, v,x, u, -1, fromImportance );

              bank.add( st );
              score = 0.;
              double rrLost = 50.;
              while(bank.size() > 0    )//while particles remain in the transporting queue      
			  {
                  // This acts on whatever st holds from the previous pass. Each win multiplies the
                  // weight by 1/rrProb, and the test repeats until the weight reaches rrCutoff.
                  // Example: with cutoff .1 and prob .1, a weight of .005 must win twice, ending
                  // at .5.
                  while( st.weight < rrCutoff  )//Russian roulette low weight particles so transport is not too long
                   { if(debug) screen.ffln(  "   Wt is below rrCutoff " + st.weight+" "+rrCutoff );
                     if(  nextDouble() > rrProb )// lose RR with probability 1-rrProb, so kill the particle
                      { if(debug ) screen.ffln(  "   Lost RR, so dying" );
                         st.weight = 0.;
             	          break; 
                       }
                    st.weight /= rrProb;
                    if( debug)   screen.ffln(  "   Won RR, weight changed to " + st.weight );
                   }
 
	           // The bank is processed first in, first out. Each state taken has a fixed 1/50
	           // chance of being dropped, and survivors get weight times 50/49 ≈ 1.0204 to keep
	           // the expected weight.
	           st = bank.remove( 0 );
                    if( nextDouble() <  1./rrLost ) continue; // lost roulette, drop the track
                    st.weight *= 1./ (1. - 1./rrLost) ;            
              
              //=======================transport new particle
	      double trackX=st.x,trackY=st.y,trackZ=st.z;
	      int energyGroup=st.g;
	      double trackCosineX=st.mu,trackCosineY=st.eta,trackCosineZ=st.xsi;
            shieldCurrent = null;
		fromImportance = st.importance;
		if( debug ) screen.ffln(  " New track first FROM importance  is " + fromImportance);
		shieldCurrent = null;
            // A banked state records the shield it just left. It starts with that shield's
            // exit-slot importance, and the distance search skips that shield.
            if( st.shieldNumber >  -1 )
		{ shieldCurrent =   (RectangularShield) RectangularShield.shields.get( st.shieldNumber );  //get the shield 
	             currentShield = st.shieldNumber;
			
		int findSide = shieldCurrent.findSide(st);
		if( importancesRead ){
		  fromImportance = importances[currentShield*12 + 6 + findSide];
	          if( debug ) screen.ffln(  " IR out importance " + (currentShield*12 + 6 + findSide) + " is " + fromImportance);
                } 
            }
	    if( debug )
	    { screen.ffln(  "\n===========================");
             	      screen.ffln(  "  Starting a track.  Current state and shield are:");
	      st.print( screen );
		screen.ffln(  "  Current shield is:");
	                   
		if( shieldCurrent != null )  
		{       shieldCurrent.print( screen );  
		}
		else screen.ffln(  "    (No shield");
	    }
		     
                //get distance to the nearest shield
              double dist = 1.e30;
		      int newShieldNumber = -1; 
		      // Hits slightly behind the particle, down to -.0001, still count, so a particle on a
		      // face is not missed; they are clamped to 0 below. With no hit, dist stays 1e30 and
		      // currentShield becomes -1. The track is then scored to that length and ends.
		      for( int iii=0; iii < Shield.shields.size(); iii++ )
		      { if( iii ==currentShield) continue;   
		          shieldCurrent = (RectangularShield)        RectangularShield.shields.get( iii );  
		          double d= shieldCurrent.findIntersectionDistance( st, -.0001 );                                    


                           if( d >= -.0001 )
                               if( d<dist )  
	                             {dist = d;  newShieldNumber = iii; }
                }
                 currentShield = newShieldNumber;
          
                if( dist < 0. ) dist=0.;
                
                
		//===============scoring
                try {
                // Any scoring exception ends the whole run with exit status 0.
                for( int k=0; k<doseMap.length;k++ )
                      doseMap[k].contribute( st, dist,detector[ energyGroup ], screen );//deposit energy
                   
                   if( target != null ){ 
	                   double contribution = target.contribute( st, dist, detector[ energyGroup ], screen );
                          score += contribution;    
                          if( debug ) screen.ffln(  " Incrementing score by "+ contribution +" to "+ score   );       
                      }
                  }catch( Exception e ) { e.printStackTrace( System.out ); 
                      screen.ffln("\n Problem in history "+ i ); 
                      System.exit( 0 );
                  }
			//============ROULETTE
			//====using import. map
		    if( st.weight > 0. && currentShield >-1 )
		    { st = new TRState( st, dist );							//position at the shield entry
            RectangularShield shield = (RectangularShield) RectangularShield.shields.get( currentShield );//get the shield
		    st.shieldNumber = currentShield;
		    inSide =    shield.findSide( st );                         //which side-  used to select p's  



		    inCosine = findCosine( st, shield, inSide );  
			  if( debug ) {
			      screen.ffln(  " For state:");
			      st.print( screen );
			      screen.ffln(  " and shield:");
			      shield.print( screen );
			      screen.ffln(  " side "+inSide+" cosine "+inCosine);
                      }
		    int inn = currentShield*12+    inSide; 
		    // Records the entry crossing with the history score so far.
		    if( target != null ){ ImportanceDeducer.decisionMade( inn, st.weight, score*sor.weight*sourceMult );//for the target importance maker
			if( debug ) screen.ffln(  "      incoming decision made for "+inn+ " with weight "+ st.weight + " and score "+ score*sor.weight*sourceMult) ;
						}
			 
			//these will all be redone below for the new state, but the score as an adjoint response is here for the outgoing angle
			//of the incoming particle.
			
				//make the weight of the exiting particle then evaluate the importances.
			double dtry = shield.findIntersectionDistance( st, .001 );
                
			if( dtry > 1.e10) throw new Exception( "   dtry > 1e10");                      
			
                      // A non-positive exit distance leaves the state at the entry point. It is
                      // banked with this shield recorded and moves on in a later pass.
                      if( dtry <= 0.) 
                         {
			     bank.add( st );
			     continue;
			 }

			TRState stOut = new TRState( st, dtry );								//position at the shield exit
			
			outSide = shield.findSide( stOut );  							//which side-  used to select p's  

			outCosine = findCosine( stOut, shield, outSide );
			// This int shadows the out print stream field for the rest of the block, and holds a
			// slot index. There are 12 slots per shield: 0-5 for entry sides and 6-11 for exit
			// sides, each in the order -x,+x,-y,+y,-z,+z. Example: shield 2 leaving by +y is
			// 2*12+6+3 = 33.
			int out = currentShield*12+6+outSide;    
			
			if( debug )
			   { 
	                    st.print( screen );
	                    stOut.print( screen );
		        	    shield.print(screen);
		        	  screen.ffln(  " sides are "+inSide+" "+outSide );
		        	  screen.ffln( "absolute "+ inn +" "+ out );
		   
	                    if( importancesRead ){
		        	     screen.ffln( " from Importance is "+ fromImportance  );
			 	     screen.ffln( " importances "+importances[inn] +" "+ importances[out] );
                    }
		            screen.ffln( " thickness is "+ shield.tr.thickness );
			    screen.ffln( " and cosine "+ inCosine );
			    screen.ffln( " dtry is "+ dtry +" vs "+ shield.tr.thickness/Math.abs(inCosine) );
			}
			//******IMPORTANCE LOOKUP
			int splits = 1;
			if( importancesRead )
			{ toImportance = importances[inn];      // out via negative of cosine
			    if( debug )      screen.ffln(  " IR to importance  "+inn+" is " + toImportance);
					// Toward lower importance, the particle survives with probability to/from and
					// its weight is divided by that probability. Example: going from 4 to 1
					// survives one time in four with weight times 4.
					if( fromImportance > toImportance ) //then do RR
					{ double winFraction =  (     toImportance/ fromImportance) ;  //will be<1 if RR
					if( nextDouble() > winFraction ) 
						{ 
						if( debug )screen.ffln(  " Lost RR ==> Killing particle" );
						st.weight = 0; continue; 
						}else {
					    if( debug ) screen.ffln(  " Won RR ==> Weight increased by factor of @ff.ffff ",(fromImportance/ toImportance) );
						st.weight /= winFraction;   
					}
					
					}else { //then do post-reflection splitting

				    // Toward higher or equal importance, the whole part of the ratio is the copy
				    // count and the fraction is the chance of one more. Example: a ratio of 2.3
				    // gives 2 copies, or 3 with probability .3. Equal importances give 1 copy, and
				    // the count is capped at 5 (also for an infinite ratio, from importance 0).
				    splits =     (int) Math.min( toImportance/ fromImportance, 5 );   //  split
					double decimal =    toImportance/ fromImportance    - splits;      //probability that have one more than this many
				    if( nextDouble() <  decimal  ) splits += 1;
					if( splits>5 ) splits=5;
					
				   }	
			}

                        //=======================processes
			//the change of prefl et al due to dtry passage is applied to the 
			//eqivalent set of transmission probabilities
		 
				int inCosIndex = findAng( Math.abs(inCosine), shield );
                   prefl =    shield.tr.reflectionProb[        energyGroup ][   inCosIndex ];
			      ptrans =  shield.tr.transmissionProb[   energyGroup ][ inCosIndex ];
				puncl =  Math.exp( -shield.tr.total[   energyGroup     ]*dtry );	
				
				    // The .01 tolerance separates a full crossing, where dtry equals
				    // thickness/|cosine|, from a clipped one.
				    if( Math.abs( dtry-shield.tr.thickness/Math.abs(inCosine) ) > .01  )
					{
					 double ratioThickness = shield.tr.thickness/Math.abs(inCosine);       
					if(debug ) {
			   			screen.ffln(  " Since dtry < full thickness = "+ dtry +"<"+ ratioThickness +",");
			   			screen.ffln(  " ptrans and prefl changed from "+ptrans+" "+prefl);
					}
					//and need to renormalize these.... (cannot just leave puncl, since prefl and ptrans might have different denominators.) 
                        ptrans = Math.exp( -(-Math.log( ptrans )/ratioThickness)*dtry );
			  		if(debug )screen.ffln(  "                            to "+ptrans+" "+prefl);
				}
				double asum =prefl+ptrans+puncl;
				prefl/=asum;      ptrans/=asum;     puncl/=asum;              
                                
                                // Without acceleration the sampling probabilities equal the
                                // physical ones, so the weight factor is just asum.
                                if( !accelerate )
					{ preflUsed  = prefl;
                        ptransUsed = ptrans;
                        punclUsed  = puncl;
                       }
                                
				if( importancesRead )    
					{ preflUsed  = prefl  *   importances[ inn ] ;
					  
					  ptransUsed = ptrans  *   importances[ out ] ;
					  punclUsed  = puncl  *   importances[ out ] ;
					   double asum2 =preflUsed+ptransUsed+punclUsed;
					   // If every outcome leads to zero importance, this falls back to the input
					   // probabilities, normalized, or without them to the physical ones.
					   if( asum2 == 0. )
					    { double asum0 = preflUsed0+ptransUsed0+punclUsed0;
						 preflUsed  = accelerate ? preflUsed0/asum0  : prefl;
                               ptransUsed = accelerate ? ptransUsed0/asum0 : ptrans;
                               punclUsed  = accelerate ? punclUsed0/asum0  : puncl;
                         }else
					    {
						   preflUsed /=asum2;   ptransUsed/=asum2;  punclUsed /=asum2;
						}
					}
				
				
				
				TRState stOriginal = new TRState( st, 0. );
				// Each copy carries weight/splits using the capped count, so the expected total
				// weight matches the parent.
				stOriginal.weight /= splits;   
				double  prob, oldProb = asum;   
				
				int newG1 =         energyGroup;
                for( int iii=0; iii <splits; iii++ )
				{
					 if( debug ) screen.ffln( "\n For split "+ iii +" of "+ splits);
				     // Each split starts from its own copy of the pre-split state, so one branch
				     // does not alter the next.
				     st = new TRState( stOriginal, 0. );
					newG1 = energyGroup;
					double rn = nextDouble();
					if( debug ) 
					{ screen.ffln( "\n Starting state:");
					  st.print( screen );                                       
					  shield.print( screen );  
					}
        			  
                                 if( debug )
		  			        screen.ffln( "  Actual refl @ff.fffff trans @ff.fffff uncl @e.eeeeeeee ", prefl, ptrans, puncl);
	
				  if( debug )  screen.ffln( "   Using refl @ff.fffff trans @ff.fffff uncl @e.eeeeeeee ", preflUsed, ptransUsed, punclUsed);

				  if( debug ) screen.ffln( "   rnd is @.ffffff ",rn );
					if( rn < preflUsed )         //process 1  
					{ //reflected
						if( prefl == 0. ) continue;  // a copy of weight 0 is not followed
						// A reflected particle leaves through the side it entered, so it takes the
						// exit slot of inSide.
						out = currentShield*12+inSide+6;
						// The weight factor is the true probability over the sampling probability,
						// since asum times the normalized prefl gives back the raw prefl. Example:
						// raw refl .2, trans .3 and uncollided .1 give asum .6. With unbiased
						// sampling preflUsed is .333 and the factor is .6, the fraction not
						// absorbed.
						prob = asum*( prefl/preflUsed);  //importance of exiting particle is already included in preflUsed
		                    newG1 = (int)   shield.tr.reflGroupPDF[ energyGroup ][inCosIndex].choose( nextDouble() );
						int ang1 =      (int)   shield.tr.reflDirPDF[ energyGroup ][inCosIndex][newG1].choose( nextDouble() );
						st.g =  newG1;
						double muMin = -1;                        
						// The cosine is uniform within bin ang1, between the previous
						// angleBoundary (-1 for bin 0) and mu[ang1]. The azimuth is uniform on
						// 0..2pi.
						if( ang1 != 0 ) muMin = shield.tr.angleBoundary[ ang1-1 ];
						double muCentre = shield.tr.mu[ ang1 ];                                                               
						double cnew = muMin+nextDouble()*(muCentre-muMin);  //mu2
                                                double w1 = nextDouble()*2.*Math.PI;
                                                double y2 = Math.sqrt( 1 - cnew*cnew ); 
						double eta2 = y2*Math.cos( w1 ),               xsi2 = y2*Math.sin( w1 );
		                      
						//which side, then reflect and scale by p's
							if( inSide<2 ) 
			             { if( inSide == 1 ) cnew = -cnew;
			               st.mu=cnew; st.eta=eta2; st.xsi=xsi2;
                        }else if( inSide<4 ) 
                           { if( inSide == 3 ) cnew = -cnew;
                st.eta=cnew;                st.mu=eta2; st.xsi=xsi2;
                          }else
                              { if( inSide == 5 ) cnew = -cnew;
                               st.xsi=cnew;                 st.eta=eta2;st.mu= xsi2;
                            }                            

                        st.weight *= prob;
						
			    if( debug ) {screen.ffln( "\n After reflection, state:");  st.print( screen );	}          
			
			if( target != null )if( debug )  screen.ffln(  "    reflection decision made for "+out+ " with weight"+ st.weight);  
		   	if( target != null ) { ImportanceDeducer.decisionMade( out, st.weight, score*sor.weight*sourceMult );
				 if( debug ) screen.ffln(  "  reflection decision made for "+out+ " with weight"+ st.weight+" and score "+ score*sor.weight*sourceMult);
			}							
				

					}
					else if( rn < preflUsed+ptransUsed )    //process 2  
					{ if( ptrans == 0. ) continue;  // a copy of weight 0 is not followed
					st = new TRState( st, dtry );
					prob = asum*( ptrans/ptransUsed);
		  
					newG1 = (int) shield.tr.transGroupPDF[ energyGroup ][ inCosIndex ].choose( nextDouble() );
						int ang1 =      (int)   shield.tr.transDirPDF[ energyGroup ][inCosIndex][newG1].choose( nextDouble() );
						st.g = newG1;
						double muMin = -1;                        
						if( ang1 != 0 ) muMin = shield.tr.angleBoundary[ ang1-1 ];
						double muCentre = shield.tr.mu[ ang1 ];                                                               
						double cnew = muMin+nextDouble()*(muCentre-muMin);  //mu2
						
                                                double w1 = nextDouble()*2.*Math.PI;
                                                double y2 = Math.sqrt( 1 - cnew*cnew ); 
						double eta2 = y2*Math.cos( w1 ),               xsi2 = y2*Math.sin( w1 );
		                      
							
						//which side, then reflect and scale by p's
                        if( outSide<2 )
                           { if( outSide == 0 ) cnew = -cnew;
                st.mu=cnew; st.eta=eta2; st.xsi=xsi2;
                            }else if( outSide<4 ) 
                           { if( outSide == 2 ) cnew = -cnew;
                st.eta=cnew;   st.mu=eta2; st.xsi=xsi2;
                              }else
                              { if( outSide == 4 ) cnew = -cnew;
                               st.xsi=cnew; st.eta=eta2; st.mu= xsi2;
                            }                            

                        st.weight *= prob;


			if( debug ) {screen.ffln( "\n After transmission, state:");
			st.print( screen );}
			if( target != null ){ ImportanceDeducer.decisionMade( out, st.weight, score*sor.weight*sourceMult );
			 if( debug ) screen.ffln(  "  transmission decision made for "+out+ " with weight"+ st.weight+" and score "+ score*sor.weight*sourceMult) ;
						}
				} else{                            //process 3
				 st = new TRState( st, dtry );
				 prob = asum*( puncl/punclUsed);
				
				st.weight *= prob;
				    if( debug ) {screen.ffln( "\n After uncollided, state:");    st.print( screen );}   
			if( target != null ){ ImportanceDeducer.decisionMade( out, st.weight, score*sor.weight*sourceMult );
				   if( debug ) screen.ffln(  "        uncollided decision made for "+out+ " with weight"+ st.weight );}  
				}		
				
						

                if( st.weight != 0. ) bank.add( st );  //not dead yet                     
				if( debug ) screen.ffln( " Banking the state to make length "+  bank.size() );
				} //end of splits 		
			}
		    else if( debug ) screen.ffln( " No shield hit, so ending the particle. Current weight is "+ st.weight );
	     }//end of tracking for all split streams

		// This is sent once per history, after all banked states are done, scaled like the
		// decisions.
		if( target != null ){ ImportanceDeducer.historyScore( score*sor.weight*sourceMult );
		    if( debug ) screen.ffln(  "\n******* historyScore sent with "+ score*sor.weight*sourceMult   );
		} 
		
	   }//transport
	for( int i =0; i<doseMap.length; i++ )
		doseMap[i].normalize( nHistories );  //normalize dose map   
      if( target != null )   target.normalize( nHistories );  //normalize dose map    
      
      elapsedTime = (System.currentTimeMillis()-startTime)/(1000*60.);
      outcsv.ffln(" DoseMap for case "+fileIn);
      outcsv.ffln( "   Output file "+ fileOut );
      outcsv.ffln( " Number of histories "+ nHistories );
      outcsv.ffln( " CPU time "+ elapsedTime+ " minutes" );
      out.ffln( " CPU time "+ elapsedTime+ " minutes" );
      screen.ffln( " CPU time "+ elapsedTime+ " minutes" );
         
      for( int i =0; i<doseMap.length; i++ )
         doseMap[i].makeCSV( outcsv );
	if( target != null )   {
        ImportanceDeducer.printAll( null );  //print to the screen
        ImportanceDeducer.printAll( out );  //print to the out
        screen.ffln( " Average score is "+  target.average() );
		ImportanceDeducer.printImp( impout, ImportanceDeducer.averageScore()/(sor.weight*sourceMult) );  // source importance, in the slot units
		if( debug ) screen.ffln(  "\n******* ID print to screen, out, and to .imp");
	} 
	     
    }//runCase                
  	/**
  	 * Sides 0-1 give the signed x cosine, 2-3 the y cosine and 4-5 the z cosine. A side of 6 or
  	 * more throws.
  	 */
  	double findCosine( TRState st, RectangularShield shield, int side ) throws Exception{
	
		  if( side < 2  )return st.mu;       					        
		  if( side < 4 )return st.eta;                          
		  if( side < 6  )return st.xsi;                           
		  else throw new Exception ("Lost: point is at +("+st.x +","+st.y+","+
		    st.z+") \n  which does not fit the shield min-max:"+  shield.xmin
	           +" "+  shield.xmax+" "+  shield.ymin+" "+  shield.ymax+" "+ shield.zmin+" "+shield.zmax  );           
		   
	}//findCosine
	
	
	/**
	 * Returns the first bin of the shield's TR file whose boundary exceeds the cosine, or -1 if
	 * none does.
	 */
	int findAng( double cosine, RectangularShield shield ){ for( int i=0; i<shield.tr.angleBoundary.length; i++ )
	  if( cosine < shield.tr.angleBoundary[i]  )
	  { 
           return i;
          }
	  return -1;
	}//findAng
	
        /**
         * Returns the text before the first '.' of the file name (directories are kept), or all of
         * s if there is no dot. Example: ./a.b.c gives ./a.
         */
        public static String strip( String s ) throws Exception{
            int loc0 = s.indexOf( '.', s.lastIndexOf( '/' )+1 );
            if( loc0 == -1 )
                 return s;
            else return s.substring( 0,loc0 );
        }//strip

       	 /**
       	  * Each call draws allTasks values and returns the last. With the thisTask values burned
       	  * in the constructor, task t returns draws t+allTasks-1, t+2*allTasks-1, and so on.
       	  * Example: allTasks=3 gives task 0 draws 2,5,8, task 1 draws 3,6,9 and task 2 draws
       	  * 4,7,10, so tasks 0..allTasks-1 never share a value. With allTasks 0 or 1 the loop is
       	  * skipped and draws are consecutive. Every random number must come through here, not from
       	  * rand directly, or the streams shift.
       	  */
       	 double nextDouble(){
		for( int i=0; i<allTasks-1; i++)
		     rand.nextDouble();
		return rand.nextDouble();
        }//nextDouble
    
}//RunTR
