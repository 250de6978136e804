package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;

import java.util.Random;

/**
 * Class <code>Oktoc</code> holds the statics shared by the Oktoc geometry, source and
 * material classes: the output streams for diagnostics, the source random number generator
 * and the "infinite distance" returned when a ray misses a surface.
 */
public class Oktoc {
	/** Distance returned when no surface is hit; finite so that comparisons still work. */
	public static double LARGE = 1.0e30;

	/** Diagnostics to the screen; programs that have their own screen stream assign it. */
	public static LimitedPrintStream screen = new LimitedPrintStream(System.out);

	/** Diagnostics to the output file; the screen stream until a program assigns its file. */
	public static LimitedPrintStream outfile = screen;

	/** Random number generator for source sampling (seeded, so runs repeat). */
	public static Random rand = new Random(12345);
}
