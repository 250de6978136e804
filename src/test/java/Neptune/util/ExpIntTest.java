/*
 * Runs ExpInt's self test and checks that it prints sixteen lines, the last holding, four
 * characters past "ans", a number within 1e-8 of one third.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Neptune.RunMain;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpIntTest{
    @Test
    void selfTestConvergesToOneThird(@TempDir File dir) throws Exception{
	String[] lines = RunMain.run(dir, null, "Neptune.util.ExpInt").trim().split("\n");
	assertEquals(16, lines.length);
	String last = lines[15];
	assertEquals(1.0/3, Double.parseDouble(last.substring(last.indexOf("ans") + 4)), 1e-8);
    }
}
