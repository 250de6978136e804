/*
 * Starts TauN in its own JVM in a temporary folder and polls vint.csv every 100 ms for up to a
 * minute, until the file has four lines. It then kills the process and checks the x=0 and x=0.1
 * rows against known values of the integrals.
 */
package Neptune.montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TauNTest{
    /** Runs TauN until vint.csv holds the rows x=0 and x=0.1 (the full table takes minutes). */
    @Test
    void firstRowsMatchKnownIntegrals(@TempDir File dir) throws Exception{
	Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Neptune.montecarlo.TauN")
	    .directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	File csv = new File(dir, "vint.csv");
	String[] rows = {};
	try{
	    // 600 tries of 100 ms. Waiting for four lines means the x=0.1 row is followed by more
	    // output, so it is read whole.
	    for(int t = 0; t < 600 && rows.length < 4; t++){
		Thread.sleep(100);
		if(csv.exists()) rows = Files.readString(csv.toPath()).split("\n");
	    }
	} finally {
	    // Done in finally, so the child JVM is killed even when waiting fails.
	    p.destroyForcibly();
	}
	assertTrue(rows.length >= 4, "vint.csv rows: " + rows.length);
	String[] x0 = rows[1].split(",");
	String[] x1 = rows[2].split(",");
	assertEquals("x=0.0", x0[0]);
	// The label plus ten values, for n = 0 to 9.
	assertEquals(11, x0.length);
	// I(0,n) = 1 for every n, to the accuracy the adaptive rule reaches.
	for(int n = 1; n <= 10; n++) assertEquals(1.0, Double.parseDouble(x0[n]), 1e-4, "n=" + (n-1));
	// I(x,0) = e^-x; I falls with n at x > 0.
	assertEquals(Math.exp(-0.1), Double.parseDouble(x1[1]), 1e-12);
	for(int n = 2; n <= 10; n++) assertTrue(Double.parseDouble(x1[n]) < Double.parseDouble(x1[n-1]), rows[2]);
    }
}
