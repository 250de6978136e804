/*
 * Writes an ObiWan control file and a deck, runs ObiWan on them and compares the output deck.
 * Lines holding the symbol are repeated with the symbol replaced by each value from first to last,
 * and all other lines are copied once.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Neptune.RunMain;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObiWanTest{
    static String run(File dir, String symbol, String deck) throws Exception{
	// first = 1 and last = 5, so every block is written five times.
	Files.writeString(new File(dir, "obiwan.inp").toPath(), "symbol = " + symbol + "\nfirst = 1\nlast = 5\ninputfile = test.inp\noutputfile = obiwan.out\n");
	Files.writeString(new File(dir, "test.inp").toPath(), deck);
	RunMain.run(dir, null, "Neptune.util.ObiWan", "obiwan.inp");
	return Files.readString(new File(dir, "obiwan.out").toPath());
    }

    @Test
    void usageExampleRepeatsTheBlock(@TempDir File dir) throws Exception{
	String head = "This is an MCNP input deck\nc Cells\n1 1 -19.05 -1 imp:n=1 imp:p=1\n";
	String tail = "\nc Surfaces\n1 sph 5.0\n2 sph 35.48\n\nc Data\nkcode 1000\nksrc 0 0 0\n";
	StringBuilder block = new StringBuilder();
	// The two lines with the symbol are repeated together as one block, once per value, not each
	// line five times in a row.
	for(int i = 1; i <= 5; i++) block.append("2 " + i + " 0.9982 1 -2 imp:n=1 imp:p=1\n999 0 " + i + " imp:n=0 imp:p=0\n");
	assertEquals(head + block + tail,
		     run(dir, "@", head + "2 @ 0.9982 1 -2 imp:n=1 imp:p=1\n999 0 @ imp:n=0 imp:p=0\n" + tail));
    }
    @Test
    void symbolIsLiteralTextNotAPattern(@TempDir File dir) throws Exception{
	// As a regular expression $ would be an end-of-line anchor; here it must be replaced as plain
	// text.
	assertEquals("a\nx 1.0\nx 2.0\nx 3.0\nx 4.0\nx 5.0\nb\n", run(dir, "$", "a\nx $.0\nb\n"));
    }
    @Test
    void deckWithoutTheSymbolIsCopiedUnchanged(@TempDir File dir) throws Exception{
	assertEquals("a\nx 1.0\nb\n", run(dir, "@", "a\nx 1.0\nb\n"));
    }
}
