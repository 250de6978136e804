/*
 * Reads an isotropic point source from Koffi: one intensity per group and a three-value position.
 * The total intensity becomes the source weight, and the same intensities feed the IntegerPDF used
 * to pick the group.
 */
package Neptune.TR;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.IntegerPDF;

/**
 * Isotropic point source of RunTR.  Keywords:
 *   source         = intensity of each group, in TR group order (neutrons, then photons)
 *   sourcePosition = x y z
 * The source weight is the sum of the intensities; energy picks the group.
 */
public class PointSource{
	public double x, y, z, weight;
	public IntegerPDF energy;
	double[] intensity;

	public PointSource( Koffi kof ) throws Exception{
		intensity = kof.readDoubles( "source" );
		double[] pos = kof.readDoubles( "sourcePosition", 3 );
		x = pos[0];  y = pos[1];  z = pos[2];
		weight = 0.;
		// For intensities 2 and 3, the weight is 5.
		for( int i=0; i<intensity.length; i++ ) weight += intensity[i];
		energy = new IntegerPDF( intensity, 0 );
	}

	public void print( LimitedPrintStream p ){
		p.ffln( "\n  Point source at (@ffff.ffff,@ffff.ffff,@ffff.ffff), total intensity @e.eeeeeeee", x, y, z, weight );
		for( int i=0; i<intensity.length; i++ )
			p.ffln( "    Group @iii intensity @e.eeeeeeee", i, intensity[i] );
	}
}
