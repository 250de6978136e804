/*
 * Computes the exponential integral E_n(x), and main checks it by summing x*E_2(x) with a midpoint
 * rule from 0 to 100, halving the step fifteen times.
 */
package Neptune.util;

/** Calculate Exponential integrals.
*/
class ExpInt{
    /**
     * Coefficients for E_1 when x<=1, evaluated by Horner's rule from the highest term before ln x
     * is subtracted.
     */
    static double[] polyCoefSmall = {   -0.57721566, 0.99999193,
                                      -0.24991055, 0.05519968,
                                      -0.00976004, 0.00107857};
    /**
     * Together with denCoef, these form monic quartics in x whose ratio, times e^-x/x, gives E_1
     * for x>1.
     */
    static double[] numCoef = { 8.5733287401,18.059016973,8.6347608925,0.2677737343};
    static double[] denCoef ={ 9.5733223454, 25.6329561486,21.0996530827,3.9584969228};
    public static void main(String args[]){
	try{
	    System.out.println(" test"); 
	    double dd = 0.1;
	    for(int j=0;j<15;j++){
		double sum = 0;
		double zz = dd/2;
		int nn = (int)(100/dd);
		for(int i=0;i<nn; i++){
		    sum += dd*zz*ExpInt(2,zz);
		    zz += dd;
		}
		System.out.println(" nn "+nn+" ans "+sum);
		dd = dd/2;
	    }
	} catch(Exception e){ e.printStackTrace(System.out);
        System.out.println(e.toString());}

    }

    /* Exponential integral E_n(x): polynomial for x<=1, rational
       approximation above, recurrence for higher orders.
     */
    static double ExpInt(int n,double x)throws Exception{
	int i;
	double EXPINT = 0.0;
	if(n<1){throw new Exception(" Error in ExpInt: Order<1 not allowed");}
	if(n==1) {
	    if(x<=1.0){
		EXPINT = polyCoefSmall[5];
		for(i=4;i>-1;i--)
		    EXPINT = EXPINT*x+polyCoefSmall[i];
		EXPINT = EXPINT - Math.log(x);
	    }
	    else{
		double num=1.0, den=1.0;
		for(i=0;i<4;i++){
		    num = num*x+numCoef[i];
		    den = den*x+denCoef[i];
                }
		EXPINT = (num/den)/x*Math.exp(-x);
	    }
	}
	else 
	    EXPINT =  (Math.exp(-x) - x*ExpInt(n-1,x))/(n-1.0);
	return EXPINT;
    }
}
