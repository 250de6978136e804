/*
 * Reads n from standard input and runs two loops of n trials, each trial summing three
 * -log(nextDouble) terms. The first loop counts how many sums exceed 6, and the second averages
 * exp(sum-6). Each loop prints its mean with a standard error.
 */
import java.util.Scanner;

public class Test2 {
	 
	static int n = 0;
	static double tau = 1;

	
	static MyRandom rand = new MyRandom(12345678L);
	
	   public static void main(String[] args) {
	    	try {

	    		
	    		Scanner scan = new Scanner(System.in);
	    		System.out.println(" N?");
	    		n = scan.nextInt();

	    		double x1,avg, err, suma=0, sum2=0;
	    		double sum1=0;
	    		
	    		for (int i=0; i<n; ++i) {	
	    			
	    			

	    			x1 = -Math.log( rand.nextDouble() ) + -Math.log( rand.nextDouble() ) + -Math.log( rand.nextDouble() );
	    			if (x1>6) sum1 +=1;

	    		}
	    		avg = sum1/n;
	    		// Binomial standard error sqrt(p(1-p)/n). Example: 20 hits in 1000 give 0.02 with
	    		// an error of about 0.0044.
	    		err = Math.sqrt( (avg - avg*avg)/n);
	    		System.out.println(" Ave " + avg + " +/- " + err);
	  
	    		for (int i=0; i<n; ++i) {	
	    			
	    			

	    			x1 = Math.exp(-Math.log( rand.nextDouble() ) + -Math.log( rand.nextDouble() ) + 
	    					-Math.log( rand.nextDouble() ) -6);
	    			suma += x1;
	    			sum2 += x1*x1;

	    		}
	    		avg = suma/n;
	    		// Standard error of the mean, computed from the second moment.
	    		err = Math.sqrt( (sum2/n -avg*avg)/n);
	    		System.out.println(" Ave " + avg + " +/- " + err);

	    	} catch(Exception e) {
    			System.out.println(e.toString());
    			e.printStackTrace();
    		}
	    }  

	}
