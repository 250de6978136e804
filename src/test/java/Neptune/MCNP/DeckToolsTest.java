/*
 * Writes a small MCNP deck to deck.i in a temporary directory, runs the MCNP or Geom main on it
 * through RunMain, and checks the screen text and the files written. DECK tries renumbering, "c
 * split", "c #" numbering, continuation lines and a repeated surface. The mirror test tries
 * reflectx and reflecty. GEOM and the cylinder decks try the segment crossings that Geom lists,
 * for the segment read from segmentCross.txt.
 */
package Neptune.MCNP;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MCNP (renumber, dedupe, split, mirror) and Geom (segment crossings), run as a user runs them. */
class DeckToolsTest{
    static String read(File dir, String name) throws Exception{
	return Files.readString(new File(dir, name).toPath());
    }
    /**
     * The deck always goes to deck.i, and no typed input is given.
     */
    static String run(File dir, String deck, String main, String... args) throws Exception{
	Files.writeString(new File(dir, "deck.i").toPath(), deck);
	return RunMain.run(dir, null, main, args);
    }

    static final String DECK = "renumber test\n"
	+ "c the source cell\n"
	+ "10 1 -7.8 -1 2 -3 imp:n=1 imp:p=1   $ steel\n"
	+ "c split 3 200\n"
	+ "20 0 -4 5 imp:n=1 imp:p=1\n"
	+ "c #100\n"
	+ "30 0 #10 #20 -6\n"
	+ "     -7 imp:n=1 imp:p=1\n"
	+ "40 0 6 imp:n=0 imp:p=0\n"
	+ "\n1 px 5\n2 px -5\n3 cz 4\n4 so 30\n5 so 10\n6 so 50\n7 px 5\n8 py 1\n"
	+ "\nmode n p\nimp:n 1 1 1 0\n\n";

    @Test
    void mcnpRenumbersSplitsAndDropsDuplicateSurfaces(@TempDir File dir) throws Exception{
	String screen = run(dir, DECK, "Neptune.MCNP.MCNP", "deck.i");
	String out = read(dir, "outFile");
	assertTrue(out.startsWith("renumber test\n"), out);
	// Comment lines come out padded to a fixed width and closed with '*'.
	assertTrue(out.contains("c the source cell                                                       *\n"), out);
	// Cell 10 becomes 1, its $ note is gone, and each cell line ends in a space.
	assertTrue(out.contains("\n1 1 -7.8 -1 2 -3 imp:n=1 imp:p=1 \n"), out);
	// "c split 3 200" cuts the next cell into three between surfaces 5 (radius 10) and 4 (radius
	// 30), adding spheres 200 and 201 at 10 + 20/3 = 16.666667 and 10 + 40/3 = 23.333333.
	assertTrue(out.contains("\n2 0 -200 5 imp:n=1 imp:p=1 \n200 0 -201 200 imp:n=1 imp:p=1 \n201 0 -4 201 imp:n=1 imp:p=1 \n"), out);
	// c #100 numbers the next cell; surface 7 repeats surface 1 and is written as 1
	assertTrue(out.contains("\n100 0 #1 #2 -6 -1 imp:n=1 imp:p=1 \n"), out);
	// Surface 7 is absent from the surface list, and unused surface 8 is reported on screen.
	assertTrue(out.contains("\n \n1 px 5.0\n2 px -5.0\n3 cz 4.0\n4 so 30.0\n5 so 10.0\n6 so 50.0\n200 so 16.666667\n201 so 23.333333\n \n  mode n p\n  imp:n 1 1 1 0\n"), out);
	assertTrue(screen.contains(" Unused surfaces:    8\n"), screen);
	String dep = read(dir, "CellDependency.out");
	// The dependency of cell 30 expands #10 into the surface entries of cell 10.
	assertTrue(dep.contains(" Dependency for cell 30\n#10:\n  -1 \n  2 \n  -3 \n"), dep);
    }

    @Test
    void mcnpMirrorsDecksWithKeywordEntries(@TempDir File dir) throws Exception{
	String deck = "mirror\n1 1 -7.8 -1 2 -8 imp:n=1 imp:p=1\n2 0 -4 #1 imp:n=1 imp:p=1\n3 0 4 imp:n=0 imp:p=0\n"
	    + "\n1 px 5\n2 py -5\n8 trc 10 2 0 5 3 0 2 3\n4 so 30\n\nnps 10\n\n";
	String screen = run(dir, deck, "Neptune.MCNP.MCNP", "deck.i", "reflectx");
	assertFalse(screen.contains("Exception"), screen);
	String out = read(dir, "outFile");
	// Under reflectx, px 5 becomes px -5 and its sense in cell 1 flips from -1 to 1; the trc's x
	// components are negated, and surface 8 is renumbered 3.
	assertTrue(out.contains("\n1 1 -7.8 1 2 -3 imp:n=1 imp:p=1 \n"), out);
	assertTrue(out.contains("\n1 px -5.0\n2 py -5.0\n3 trc -10.0 2.0 0.0 -5.0 3.0 0.0 2.0 3.0\n"), out);

	screen = run(dir, deck, "Neptune.MCNP.MCNP", "deck.i", "reflecty");
	assertFalse(screen.contains("Exception"), screen);
	out = read(dir, "outFile");
	// Under reflecty, only the py surface and the trc's y components change sign, so the sense of
	// entry 2 flips.
	assertTrue(out.contains("\n1 1 -7.8 -1 -2 -3 imp:n=1 imp:p=1 \n"), out);
	assertTrue(out.contains("\n1 px 5.0\n2 py 5.0\n3 trc 10.0 -2.0 0.0 5.0 -3.0 0.0 2.0 3.0\n"), out);

	// a mirrored split cell keeps the senses of the entries its new surfaces replace
	run(dir, "split\nc split 3 200\n2 1 -1.0 -2 1 imp:n=1\n3 0 2 imp:n=0\n\n1 px 5\n2 px 20\n\nmode n\n\n", "Neptune.MCNP.MCNP", "deck.i", "reflectx");
	out = read(dir, "outFile");
	assertTrue(out.contains("\n1 1 -1.0 200 -1 imp:n=1 \n200 1 -1.0 201 -200 imp:n=1 \n201 1 -1.0 2 -201 imp:n=1 \n"), out);

	// An unknown option is reported on screen.
	assertTrue(run(dir, deck, "Neptune.MCNP.MCNP", "deck.i", "turn").contains("Do not understand turn"));
    }

    static final String GEOM = "geom test\n"
	+ "c cells\n"
	+ "1 1 -7.8 -1 2 -3 imp:n=1 imp:p=1 $ steel\n"
	+ "2 0 -4 #1\n"
	+ "     imp:n,p=1\n"
	+ "3 0 4 imp:n=0 imp:p=0\n"
	+ "\n1 px 5 $ right\n2 px -5\n3 cz 4\n4 c/z 0 0 30\n5 rpp -2 2 -2 2 -2 2\n6 p 0 0 3 1 0 3 0 1 3\n7 sph 0 0 0 1\n"
	+ "8 trc 0 0 -10 0 0 20\n     5 15\n"
	+ "\nmode n\nnps 10\n";

    @Test
    void geomListsEveryCrossingOfTheSegment(@TempDir File dir) throws Exception{
	// Crossings are given as s, the fraction along the segment from start to end, here 40 long in
	// x.
	Files.writeString(new File(dir, "segmentCross.txt").toPath(), "start = -20 0 0\nend = 20 0 0\n");
	// the $ notes on cell 1 and surface 1 are dropped
	String out = run(dir, GEOM, "Neptune.MCNP.Geom", "deck.i");
	assertTrue(out.contains(" Neutron importance is 0.0\n imp Token: imp\n Photon importance is 0.0\n"), out);
	assertTrue(out.contains("2 0 -4 #1 \n"), out);
	// px 5 is met at x = 5, so s = 25/40 = 0.625; px -5 gives 15/40 = 0.375.
	assertTrue(out.contains("1 px 5.0 \n    s is 0.625\n2 px -5.0 \n    s is 0.375\n"), out);
	// the near crossing of cz, the exit from inside c/z
	assertTrue(out.contains("3 cz 4.0 \n    s is 0.4\n4 c/z 0.0 0.0 30.0 \n    s is 1.25\n5 rpp"), out);
	// rpp from -2 to 2 is entered at x = -2, so s = 18/40 = 0.45; sph is reported as an error, and
	// the listing goes on with the next surface.
	assertTrue(out.contains("    s is 0.45\n ERROR!  Do not know how to deal with type sph\n8 trc"), out);
	// The trc widens from radius 5 at z = -10 to 15 at z = 10, so it has radius 10 at z = 0 and is
	// met at x = -10, s = 0.25.
	assertTrue(out.contains("8 trc 0.0 0.0 -10.0 0.0 0.0 20.0 5.0 15.0 \n    s is 0.25\n"), out);
	// The plane z = 3 runs parallel to the segment at z = 0, so no crossing is printed for it.
	assertFalse(out.contains("0.0 1.0 3.0 \n    s is"), out);
    }

    @Test
    void geomTrcSlopesAlongTheAxis(@TempDir File dir) throws Exception{
	// radius 1 + 0.2 z; from (-10,0,5) along (10,0,1) the side is met where 10 - 10 s = 2 + 0.2 s
	Files.writeString(new File(dir, "segmentCross.txt").toPath(), "start = -10 0 5\nend = 0 0 6\n");
	String out = run(dir, "trc\n1 0 -1 imp:n=1\n2 0 1 imp:n=0\n\n1 trc 0 0 0 0 0 10 1 3\n\nnps 1\n", "Neptune.MCNP.Geom", "deck.i");
	// 8 = 10.2 s gives s = 0.784313725…
	assertTrue(out.contains("    s is 0.78431372549019"), out);
    }

    @Test
    void geomTurnsCylindersWhoseAxisPointsDown(@TempDir File dir) throws Exception{
	// rcc radius 1 and trc radius 2 at z=5; the ray runs along x at z=5 from -5 to 5
	Files.writeString(new File(dir, "segmentCross.txt").toPath(), "start = -5 0 5\nend = 5 0 5\n");
	String out = run(dir, "down\n1 0 -1 imp:n=1\n2 0 1 imp:n=0\n\n1 rcc 0 0 10 0 0 -10 1\n2 trc 0 0 10 0 0 -10 3 1\n\nnps 1\n",
	    "Neptune.MCNP.Geom", "deck.i");
	// The rcc has radius 1 all along, so the ray from x = -5 meets it at x = -1, s = 4/10 = 0.4.
	assertTrue(out.contains("1 rcc 0.0 0.0 10.0 0.0 0.0 -10.0 1.0 \n    s is 0.4\n"), out);
	// The trc narrows from radius 3 at z = 10 to 1 at z = 0, so it is 2 at z = 5 and is met at x =
	// -2, s = 3/10 = 0.3.
	assertTrue(out.contains("2 trc 0.0 0.0 10.0 0.0 0.0 -10.0 3.0 1.0 \n    s is 0.3\n"), out);
    }
}
