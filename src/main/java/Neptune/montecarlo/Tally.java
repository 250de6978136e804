package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/**
 * Class <code>Tally</code> is a generic class that computes
 * average values, standard deviation, and the fractional
 * standard deviation of a set of scored quantities.
 * Tallies can be used to compute dose and other quantities over
 * a region and allow these quantities to be reported or printed.
 * The tally can store information about multiple scores or about
 * one score (a new score can be either a new history or the same
 * history).
 */

public class Tally
{
	double bin;
	double tbin;
	double bin2;
	double previous;
	/**
	 * Sum of products of consecutive history totals, used by getAutoCorrelation.
	 */
	double bin1;

	int nHist = 0;
	int nContrib = 0;

	String title;

	/**
	 * When false, every score() call is treated as one complete history.
	 */
	boolean multiple = false;

	public static void main(String[] args)
	{
	}

	/**
	 * @param title a string title for the tally
	 */
	public Tally(String title)
	{
		this.title = title;
		bin = 0.0;
		tbin = 0.0;
		bin2 = 0.0;
		multiple = false;
	}

	/**
	 * @param title a string title for the tally
	 * @param multiple - if true, this is a multiple score toward a single history
	 *                   if false, this is a single score toward a history
	 */
	public Tally(String title, boolean multiple)
	{
		this.title = title;
		bin = 0.0;
		tbin = 0.0;
		bin2 = 0.0;
		this.multiple = multiple;
	}

	/**
	 * Constructor
	 */
	public Tally()
	{
		title = new String(" ");
		bin = 0.0;
		tbin = 0.0;
		bin2 = 0.0;
		multiple = false;
	}

	/**
	 * Sets the title for this tally.
	 * @param title - a title string for the tally
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}


	/**
	 * score adds a score to this tally.
	 * @param value - a scored quantity
	 */
	public void score(double value)
	{
		tbin += value;
		nContrib++;

		if (!multiple)
		{
			// The lag-one product pairs this history with the previous one; the first history has
			// no predecessor and is skipped.
			if (nHist > 0) bin1 += previous * tbin;
			previous = tbin;
			bin += tbin;
			bin2 += tbin*tbin;
			tbin = 0.0;
			nHist++;
		}
	}


	/**
	 * endHistory ends the current history and triggers the tally
	 * to update averages, variance, std. dev. and fsd.  This method
	 * should only be used for a multiple history tally.
	 */
	public void endHistory() throws Exception
	{
		// Only multiple tallies gather several scores per history, so only they may close one
		// here.
		if (!multiple) throw new Exception(" ERROR: You cannot call endHistory() for a non-multiple tally.");

		if (nHist > 0) bin1 += previous * tbin;
		previous = tbin;
		bin += tbin;
		bin2 += tbin*tbin;
		tbin = 0.0;
		nHist++;
	}

	/**
	 * print prints out a formatted version of this tally
	 * @param lps - a LimitedPrintStream to hold the output.
	 */
	public void print(LimitedPrintStream lps)
	{
		double ave = bin/nHist;
		double ave2 = bin2/nHist;
		// Needs at least 2 histories; 0 or 1 gives NaN or infinity.
		double var = ((double) nHist/(nHist-1))*(ave2-ave*ave);
		// Standard error of the mean: sample variance over nHist.
		double sem = Math.sqrt(var/nHist);
		lps.println("\n * * * * * * * * * * * * * * * * * \n");
		lps.println("\n                   Tally: " + title + "\n");
		lps.println("    Number of histories: " + nHist + "\n");
		lps.print(" Number of contributions: " + nContrib);
		lps.printf(" (%1$12.5f/history)", (double) nContrib/nHist);
		lps.println("\n");
		// A zero mean prints 0 so the FSD is never divided by zero.
		if (ave == 0.0)
			lps.printf("  Value: %1$12.5e\n", 0.0);
		else
			lps.printf("  Value: %1$12.5e +/- %2$12.5e (%3$8.5f FSD) \n",  ave, sem, sem/ave);
	}


	/**
	 * printGroup prints out a formatted version of this tally to
	 * a line in a set of group tallies.
	 * @param lps - a LimitedPrintStream to hold the output.
	 */
	public void printGroup(int group, LimitedPrintStream lps)
	{
		double ave = bin/nHist;
		double ave2 = bin2/nHist;
		double var = ((double) nHist/(nHist-1))*(ave2-ave*ave);
		double sem = Math.sqrt(var/nHist);
		if (ave == 0.0)
			lps.ffln("  @iii @.eeeeeeeeeeee @.ffff", group + 1, 0.0, 0.0);
		else
			lps.ffln("  @iii @.eeeeeeeeeeee @.ffff", group + 1, ave, sem/ave);
	}

	/**
	 * getSD() - gets the std. dev. for this tally.
	 */
	public double getSD()
	{
		double ave = bin/nHist;
		double ave2 = bin2/nHist;
		double var = ((double) nHist/(nHist-1))*(ave2-ave*ave);
		return Math.sqrt(var/nHist);
	}

	/**
	 * getAutoCorrelation() - gets the autocorrelation
	 * ratio of the avg. of the product of neighboring tallys to
	 * the overall variance.
	 */
	public double getAutoCorrelation()
	{
		double ave = bin/nHist;
		// There are nHist-1 neighbour pairs, e.g. 5 histories give 4 products.
		double ave1 = bin1/(nHist-1.0);
		double ave2 = bin2/nHist;
		double autoCorrelation = (ave1-ave*ave);
		double var = ((double) nHist/(nHist-1))*(ave2-ave*ave);
		return autoCorrelation/var;
	}

	/**
	 * getVariance() - gets the variance for this tally.
	 */
	public double getVariance()
	{
		double ave = bin/nHist;
		double ave2 = bin2/nHist;
		double var = ((double) nHist/(nHist-1))*(ave2-ave*ave);
		// This is the variance of the mean, not of a single history.
		return var/nHist;
	}

	/**
	 * getSampleSD() - gets the std. dev. for this sample.
	 */
	public double getSampleSD()
	{
		double ave = bin/nHist;
		double ave2 = bin2/nHist;
		double var = ((double) nHist/(nHist-1))*(ave2-ave*ave);
		return Math.sqrt(var);
	}

	/**
	 * getAverage() - gets the average currently tallied
	 */
	public double getAverage()
	{
		return bin/nHist;
	}

	/**
	 * getNumber() - gets the number of scores tallied
	 */
	public int getNumber()
	{
		// Counts score() calls, which can exceed the number of histories.
		return nContrib;
	}

	/**
	 * getFSD() - gets the fractional std. dev. for this score
	 */
	public double getFSD()
	{
		// A zero mean returns 0 instead of dividing by zero.
		if (getAverage() == 0.0) return 0.0;
		return getSD()/getAverage();
	}

	/**
	 * reset clears out this tally's contents.
	 */
	public void reset()
	{
		nHist = 0;
		nContrib = 0;
		bin = 0.0;
		tbin = 0.0;
		bin2 = 0.0;
		// previous is not cleared, but with nHist at 0 the next history skips the bin1 update, so
		// the old value is not used.
		bin1 = 0.0;
	}

}
