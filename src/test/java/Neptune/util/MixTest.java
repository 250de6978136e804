/*
 * Writes an isotope table and a two-line mixture file, runs Mix in that directory and checks the
 * material cards it prints for an atom-fraction mixture and a weight-fraction mixture.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixTest{
    @Test
    void atomAndWeightMixturesGiveMCards(@TempDir File dir) throws Exception{
	Files.writeString(new File(dir, "iso.dat").toPath(),
			  "sym = H-1 H-2 O-16 O-17 O-18 Fe-56 Fe-57\nzzaaa = 1001 1002 8016 8017 8018 26056 26057\n"
			  + "atompc = 99.9885 0.0115 99.757 0.038 0.205 97 3\nawt = 1.0078 2.0141 15.9949 16.9991 17.9992 55.9349 56.9354\n"
			  + "wtpc = 99.977 0.023 99.7317 0.0404 0.2303 96.95 3.05\n");
	// Element names are given in lower case, and the expected output prints each mixture name
	// split at its capitals.
	Files.writeString(new File(dir, "mix.inp").toPath(), "LightWater = atom h 2 o 1\nIronWeight = weight fe 50\n");
	String out = RunMain.run(dir, null, "Neptune.util.Mix");
	// Atom amounts are atom% times the count; the fifth entry wraps onto a continuation line.
	assertTrue(out.contains("c  Light Water\nMxx    1001 199.977000   1002   0.023000   8016  99.757000   8017   0.038000 \n"
				+ "       8018   0.205000 \n"), out);
	// Weight amounts are minus wt% times the amount over 100.
	assertTrue(out.contains("c  Iron Weight\nMxx   26056 -48.475000  26057  -1.525000 \n"), out);
    }
}
