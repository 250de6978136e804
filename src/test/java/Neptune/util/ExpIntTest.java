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
    @Test
    void smallAndLargeArgumentForms() throws Exception{
	// E1(0.5) = 0.5597736, E1(2) = 0.04890051, E2(1) = 0.1484955
	assertEquals(0.5597736, ExpInt.ExpInt(1, 0.5), 1e-6);
	assertEquals(0.04890051, ExpInt.ExpInt(1, 2.0), 1e-6);
	assertEquals(0.1484955, ExpInt.ExpInt(2, 1.0), 1e-6);
    }
}
