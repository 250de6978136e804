/*
 * Uses Monte Carlo sampling to estimate exp(-d) at depths d = 0, 0.1, ..., 10. Each sampled path
 * length x scores a weight at every depth it reaches. flux and flux2 keep, per depth, the sum and
 * the sum of squares of those scores over n histories. imeth is fixed at 0, so only the PDF0
 * branch runs; the other branches pair PDF1 to PDF5 with weights (1-d/x)^k.
 */
import java.util.Scanner;

public class Test1 {
	 
	static int n = 0;
	static double tau = 1;
	static double compress;
	static double flux[] = new double[101];
	static double flux2[] = new double[101];
	
	   public static void main(String[] args) {
	    	try {
	    		double x = 0;
	    		double dx = 20;
	    		Scanner scan = new Scanner(System.in);
	    		System.out.println(" N?");
	    		n = scan.nextInt();
	    		System.out.println(" Stretch?");
	    		int imeth=0;
	    		compress = scan.nextDouble();
	    		// The input is a stretch factor; its reciprocal is the sampling rate, so a stretch
	    		// of 2 gives a mean path of 2.
	    		compress = 1.0/compress;
	    		double nratio, dr;
	    		for (int i=0; i<n; ++i) {	
	    			
	    			if (imeth==0) {
	    				x = PDF0();
	    				// The weight is exp(-x) divided by the sampling density
	    				// compress*exp(-compress*x), so each depth's mean converges to exp(-d).
	    				// Example: a stretch of 2 gives weight 2*exp(-0.5x).
	    				nratio = Math.exp((compress-1)*x)/compress;
	    				dr = 0;
	    				for (int ir=0; ir<101; ++ir) {
	    				// A path scores only at the depths it reaches; the first depth beyond x
	    				// ends the loop.
	    				if (x<dr) break;
	    				flux[ir] += nratio;
	    				flux2[ir] += nratio*nratio;
	    				dr += 0.1;
	    				}
	    			}

	    			if (imeth==1) {
	    				x = PDF1();
	    				dr = 0;
	    				for (int ir=0; ir<101; ++ir) {
	    				if (x<dr) break;
	    				nratio = 1.0-dr/x;
	    				flux[ir] += nratio;
	    				flux2[ir] += nratio*nratio;
	    				dr += 0.1;
	    				}
	    			}

	    			if (imeth==2) {
	    				x = PDF2();
	    				dr = 0;
	    				for (int ir=0; ir<101; ++ir) {
	    				if (x<dr) break;
	    				nratio = Math.pow(1.0-dr/x,2);
	    				flux[ir] += nratio;
	    				flux2[ir] += nratio*nratio;
	    				dr += 0.1;
	    				}
	    			}

	    			if (imeth==3) {
	    				x = PDF3();
	    				dr = 0;
	    				for (int ir=0; ir<101; ++ir) {
	    				if (x<dr) break;
	    				nratio = Math.pow(1.0-dr/x,3);
	    				flux[ir] += nratio;
	    				flux2[ir] += nratio*nratio;
	    				dr += 0.1;
	    				}
	    			}




	    			if (imeth==4) {
	    				x = PDF4();
	    				dr = 0;
	    				for (int ir=0; ir<101; ++ir) {
	    				if (x<dr) break;
	    				nratio = Math.pow(1.0-dr/x,4);
	    				flux[ir] += nratio;
	    				flux2[ir] += nratio*nratio;
	    				dr += 0.1;
	    				}
	    			}	    		

	    			if (imeth==5) {
	    				x = PDF5();
	    				dr = 0;
	    				for (int ir=0; ir<101; ++ir) {
	    				if (x<dr) break;
	    				nratio = Math.pow(1.0-dr/x,5);
	    				flux[ir] += nratio;
	    				flux2[ir] += nratio*nratio;
	    				dr += 0.1;
	    				}
	    			}
	    			
	    		}


	    		dr = 0;
	    		double relErr;
	    		for (int ir=0; ir<101; ++ir) {
	    			double fluxAvg = flux[ir]/n;
	    			// This is sqrt(E[w^2]-mean^2)/mean, the relative spread of one history's
	    			// score.
	    			double fluxerr = Math.sqrt(flux2[ir]/n - fluxAvg*fluxAvg)/fluxAvg;
	    			// fluxAvg estimates exp(-dr), so relErr is its relative deviation from the
	    			// exact value.
	    			relErr = 1.0- (fluxAvg/Math.exp(-dr));
	    					System.out.printf("%1$5.1f %2$12.5e %3$5.2f %4$12.5e \n",dr,fluxAvg,fluxerr,relErr);
	    			dr += 0.1;
	    		}
	  
	    	} catch(Exception e) {
    			System.out.println(e.toString());
    			e.printStackTrace();
    		}
	    }  
	   
	   /**
	    * Solves exp(-x)(1+x+x²/2) = 1-r by fixed-point iteration. The loop always starts because
	    * xOld=1 differs from x=0, and it stops once a step moves x by at most 1e-7. PDF1, PDF3,
	    * PDF4 and PDF5 keep one, three, four and five power terms instead of two.
	    */
	   static double PDF2() { 
	        double x=0;
	    	double xOld=1;
	    	double r = Math.random();
	        while( Math.abs((x-xOld)) > 1.0e-7){
	        	
	            xOld = x;
	            x = -Math.log(1.0-r)  +  Math.log( x*x/2.0 + x + 1.0);
	        }        
	        return x;
	     }
	   
	   static double PDF3() { 
	        double x=0;
	    	double xOld=1;
	    	double r = Math.random();
	        while( Math.abs((x-xOld)) > 1.0e-7){
	        	
	            xOld = x;
	            x = -Math.log(1.0-r)  +  Math.log( x*x*x/6.0 + x*x/2.0 + x + 1.0);
	        }        
	        return x;
	     }
	   



	   static double PDF4() { 
	        double x=0;
	    	double xOld=1;
	    	double r = Math.random();
	        while( Math.abs((x-xOld)) > 1.0e-7){
	        	
	            xOld = x;
	            x = -Math.log(1.0-r)  +  Math.log( x*x*x*x/24.0 + x*x*x/6.0 + x*x/2.0 + x + 1.0);
	        }        
	        return x;
	     }
	        

	
	   static double PDF5() { 
	        double x=0;
	    	double xOld=1;
	    	double r = Math.random();
	        while( Math.abs((x-xOld)) > 1.0e-7){
	        	
	            xOld = x;
	            x = -Math.log(1.0-r)  +  Math.log( x*x*x*x*x/120.0 + x*x*x*x/24.0 +
	            		x*x*x/6.0 + x*x/2.0 + x + 1.0);
	        }        
	        return x;
	     }
	        

	

	   
	  static double PDF1() { 
	        double x=0;
	    	double xOld=1;
	    	double r = Math.random();
	        while( Math.abs((x-xOld)) > 1.0e-7){
	        	
	            xOld = x;
	            x = -Math.log(1.0-r)  +  Math.log( x + 1.0);
	        }        
	        return x;
	     }
	   /**
	    * Gives an exponential draw with mean 1/compress; a Math.random value of exactly 0 gives
	    * positive infinity.
	    */
	   static double PDF0() {
		   return -Math.log(Math.random())/(compress);
	   }
	   
	   /**
	    * Computes x^n * e^-x * (1-tau/x)^(2n) from the static n and tau. Example: x=2, n=1, tau=1
	    * gives 2*e^-2*0.25.
	    */
	   static double f( double x) {
	       double c, f;
	       c = 1.0 - tau/x;
	       f = Math.pow(x,n)* Math.exp(-x)* Math.pow(c, 2*n);
	       return f;   
	   }
	   
	   /**
	    * Recursive; any n of 1 or less returns 1, and the int result wraps for n above 12.
	    */
	   static int factorial (int n) {
	      
	       int f;
	      f = 1;
	      if (n > 1) 
	    	  f = n * factorial(n-1);
	      return f;
	       
	    }
	   
	}
