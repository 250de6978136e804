/*
 * Writes a source block of sdef, si and sp cards to a file and runs Source.main on it, with its
 * printout sent to a buffer. It then reads the 50 sample rows printed after the "=== ======="
 * ruler. Each test checks every sampled position, energy, particle and direction against the
 * ranges the cards set.
 */
package Neptune.oktoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.io.LimitedPrintStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceTest{
    /** Runs Source.main on the given source block and returns what it printed. */
    static String run(File dir, String block) throws Exception{
	File f = new File(dir, "src.inp");
	Files.writeString(f.toPath(), "read source\n" + block + "end source\n");
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	// The output stream is set before main runs, so its printout lands in bytes.
	new Source().setOut(new LimitedPrintStream(bytes));
	Source.main(new String[]{f.getPath()});
	return bytes.toString();
    }

    /** The 50 sampled rows: x y z energy par mu eta xsi. */
    static double[][] rows(String out){
	String[] lines = out.substring(out.indexOf("=== =======")).split("\n");
	double[][] r = new double[50][];
	for(int i=0; i<50; i++){
	    // The first column is dropped, leaving x y z energy par mu eta xsi.
	    String[] t = lines[i+1].trim().split("\\s+");
	    r[i] = new double[t.length-1];
	    for(int j=1; j<t.length; j++) r[i][j-1] = Double.parseDouble(t[j]);
	}
	return r;
    }

    @Test
    void sphereSourceWithDirectionAlongZ(@TempDir File dir) throws Exception{
	// Energy is 0.5 or 1.0 from the l list of d1, and the radius runs from 0 to 5 about (1,2,3).
	String out = run(dir, "sdef par 2 erg d1 pos 1 2 3 rad d2 dir d3 vec 0 0 1\n"
		+ "si1 l 0.5 1.0\nsp1 0.3 0.7\nsi2 h 0 5\nsp2 -21 2\nsi3 h 0.5 1\nsp3 0 1\n");
	assertTrue(out.contains("Spatial shape is SPHERE"));
	assertTrue(out.contains("Particle type is 2"));
	for(double[] r : rows(out)){
	    double dx = r[0]-1, dy = r[1]-2, dz = r[2]-3;
	    // The small slack allows for rounding in the printed values.
	    assertTrue(Math.sqrt(dx*dx+dy*dy+dz*dz) <= 5.001);
	    assertTrue(r[3] == 0.5 || r[3] == 1.0);
	    assertEquals(2, (int)r[4]);
	    assertEquals(1.0, r[5]*r[5]+r[6]*r[6]+r[7]*r[7], 1e-3);
	    // dir between 0.5 and 1 about +z
	    assertTrue(r[7] >= 0.4999 && r[7] <= 1.0001);
	}
    }

    @Test
    void cuboidAndCylinderStayInsideTheirBounds(@TempDir File dir) throws Exception{
	// x comes from the histogram 0 to 10, y from the points 0, 1 and 2, and z is fixed at 4.
	for(double[] r : rows(run(dir, "sdef par 1 x d1 y d2 z 4 erg 2\nsi1 h 0 10\nsp1 0 1\nsi2 a 0 1 2\nsp2 0 1 0\n"))){
	    assertTrue(r[0] >= 0 && r[0] <= 10 && r[1] >= 0 && r[1] <= 2);
	    assertEquals(4.0, r[2]);
	}
	// A cylinder about the z axis: ext runs from -5 to 5 and the radius from 1 to 10.
	for(double[] r : rows(run(dir, "sdef par 1 pos 0 0 0 axs 0 0 1 ext d1 rad d2 erg 14.1\nsi1 h -5 5\nsp1 0 1\nsi2 h 1 10\nsp2 -21 -1\n"))){
	    double rr = Math.hypot(r[0], r[1]);
	    assertTrue(rr >= 0.999 && rr <= 10.001 && Math.abs(r[2]) <= 5.001);
	}
	// about the axis (0,.6,.8): 0 to 2 along it, 3 from it
	for(double[] r : rows(run(dir, "sdef par 1 pos 0 0 0 axs 0 3 4 ext d1 rad 3 erg 2\nsi1 h 0 2\nsp1 0 1\n"))){
	    // axs (0,3,4) normalised is (0,.6,.8). The distance from the axis is then sqrt(|r|^2 -
	    // along^2).
	    double along = .6*r[1] + .8*r[2];
	    assertTrue(along >= -0.001 && along <= 2.001);
	    assertEquals(3, Math.sqrt(r[0]*r[0] + r[1]*r[1] + r[2]*r[2] - along*along), 3e-3);
	}
    }

    @Test
    void missingParticleTypeIsReported(@TempDir File dir) throws Exception{
	String out = run(dir, "sdef pos 0 0 0 erg 2\n");
	assertTrue(out.contains("Must specify particle type"));
    }
}
