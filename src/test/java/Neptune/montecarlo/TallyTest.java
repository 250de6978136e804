/*
 * Checks Tally's mean, error of the mean and fractional error on small hand-worked inputs. It
 * covers both one score per history and several scores summed into each history by endHistory.
 */
package Neptune.montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.io.LimitedPrintStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class TallyTest{
    @Test
    void scoresGiveAverageAndErrors(){
	Tally t = new Tally("dose");
	for(double v : new double[]{1, 2, 3, 4}) t.score(v);
	assertEquals(2.5, t.getAverage(), 1e-12);
	// sample variance 5/3, error of the mean sqrt(5/3/4)
	assertEquals(Math.sqrt(5.0/12), t.getSD(), 1e-12);
	// FSD is SD over the mean: 0.645497/2.5 = 0.25820, the figure the printout shows.
	assertEquals(Math.sqrt(5.0/12)/2.5, t.getFSD(), 1e-12);
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	t.print(new LimitedPrintStream(b));
	assertTrue(b.toString().contains("Value:  2.50000e+00 +/-  6.45497e-01 ( 0.25820 FSD)"), b.toString());
    }
    @Test
    void multipleScoresMakeOneHistory() throws Exception{
	Tally t = new Tally("flux", true);
	t.score(1); t.score(2); t.endHistory();
	t.score(5); t.endHistory();
	// getNumber counts the three scores, while the average is taken over the two history sums 3
	// and 5.
	assertEquals(3, t.getNumber());
	assertEquals(4.0, t.getAverage(), 1e-12);
	// A Tally made without the true flag refuses endHistory.
	assertThrows(Exception.class, () -> new Tally("single").endHistory());
	t.reset();
	t.score(1); t.endHistory(); t.score(1); t.endHistory();
	assertEquals(0.0, t.getSD(), 1e-12);
    }
}
