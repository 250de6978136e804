/*
 * Builds an 8-point set, adds a zero-weight direction at μ = -1 in front and tabulates Legendre
 * polynomials, then checks the moments and the orthogonality that Gauss-Legendre quadrature
 * guarantees.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuadratureTest{
    @Test
    void s8IsGaussLegendreWithTheStartingDirectionInFront() throws Exception{
	Quadrature q = new Quadrature(1, 8, 9);
	q.addZero();
	q.makePL();
	// There are eight points plus the added one, and the Legendre orders run to N - 1 = 7.
	assertEquals(9, q.numberOfDirections);
	assertEquals(7, q.legendre);
	assertEquals(-1., q.mu[0]);
	assertEquals(0., q.weight[0]);
	for(int m=2; m<9; m++) assertTrue(q.mu[m] > q.mu[m-1]);
	// exact for mu^k up to k = 2N-1 with weights summing to 1
	for(int k=0; k<16; k++){
	    double s = 0;
	    for(int m=0; m<9; m++) s += q.weight[m]*Math.pow(q.mu[m], k);
	    assertEquals(k%2 == 0 ? 1./(k + 1) : 0., s, 1e-13, "moment " + k);
	}
	// P_l orthogonality: sum w P_l P_l' = delta/(2l+1)
	for(int l=0; l<=7; l++)
	    for(int lp=0; lp<=7; lp++){
		double s = 0;
		for(int m=0; m<9; m++) s += q.weight[m]*q.pl[m][l]*q.pl[m][lp];
		assertEquals(l == lp ? 1./(2*l + 1) : 0., s, 1e-13);
	    }
	assertEquals((3*q.mu[3]*q.mu[3] - 1)/2, q.pl[3][2], 1e-15);
	assertEquals(1., q.pl[0][0]);
	// pl[m][l] is P_l at mu[m], so at μ = -1 P_7 is (-1)^7 = -1.
	assertEquals(-1., q.pl[0][7]);
    }
}
