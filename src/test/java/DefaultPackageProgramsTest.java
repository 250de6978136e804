/*
 * Runs the default-package programs Test1 and Test2 through RunMain with typed answers and checks
 * the numbers they print.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultPackageProgramsTest{
    @Test
    void test1PrintsATableOfDepths(@TempDir File dir) throws Exception{
	String out = RunMain.run(dir, "2000\n2.0\n", "Test1");
	// Takes what follows the "Stretch?" prompt and splits it into rows; 101 rows running from 0.0
	// to 10.0 are expected.
	String[] rows = out.substring(out.indexOf("Stretch?") + 9).trim().split("\n");
	assertEquals(101, rows.length);
	String[] first = rows[0].trim().split("\\s+");
	assertEquals("0.0", first[0]);
	assertEquals(1.0, Double.parseDouble(first[1]), 0.1);
	assertTrue(rows[100].trim().startsWith("10.0"));
    }
    @Test
    void test2EstimatesTheGammaTail(@TempDir File dir) throws Exception{
	String out = RunMain.run(dir, "100000\n", "Test2");
	// Reads the number after "Ave" and one more character, up to the next space.
	String ave = out.substring(out.indexOf("Ave") + 4).split(" ")[0];
	// P(X > 6) for the sum of three Exp(1) draws is 25 exp(-6)
	assertEquals(25 * Math.exp(-6), Double.parseDouble(ave), 0.003);
    }
}
