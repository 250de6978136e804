/*
 * Carries one particle's weight, position, direction cosines, group, shield and importance as
 * public fields. The copy constructor builds the state reached after a straight flight and leaves
 * the original state unchanged.
 */
package Neptune.TR;

import Neptune.io.LimitedPrintStream;

/**
 * State of one particle in RunTR: weight, position, energy group, direction
 * cosines along x, y and z, the shield it sits on (-1 for none) and the importance
 * it carries.
 */
public class TRState{
	public double weight, x, y, z, mu, eta, xsi, importance;
	public int g, shieldNumber;

	public TRState( double weight, double x, double y, double z, int g, double mu, double eta, double xsi, int shieldNumber, double importance ){
		this.weight = weight;
		this.x = x;  this.y = y;  this.z = z;
		this.g = g;
		this.mu = mu;  this.eta = eta;  this.xsi = xsi;
		this.shieldNumber = shieldNumber;
		this.importance = importance;
	}

	/**
	 * Copy of s moved a distance d along its direction; every other field is kept.
	 */
	public TRState( TRState s, double d ){
		// With d = 2 and mu = 0.6, the new x is x + 1.2. shieldNumber is copied unchanged even
		// when the move leaves the shield.
		this( s.weight, s.x+d*s.mu, s.y+d*s.eta, s.z+d*s.xsi, s.g, s.mu, s.eta, s.xsi, s.shieldNumber, s.importance );
	}

	public void print( LimitedPrintStream p ){
		p.ffln( "   Weight @e.eeeeeeee group @iii shield @iii importance @e.eeeeeeee", weight, g, shieldNumber, importance );
		p.ffln( "   Position (@ffff.ffff,@ffff.ffff,@ffff.ffff) direction (@f.ffffff,@f.ffffff,@f.ffffff)", x, y, z, mu, eta, xsi );
	}
}
