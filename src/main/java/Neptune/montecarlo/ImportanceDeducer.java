/*
 * Accumulates, for each registered slot, the score a history makes after each crossing and the
 * weight carried there. All state is static and shared. The constructor fills the slot table, and
 * decisionMade queues crossings for the running history. historyScore must be called once at the
 * end of each history to credit and clear the queued crossings; crossings from an unfinished
 * history stay queued into the next. printAll reports the table, and printImp writes the
 * importance lines, substituting a floor value for slots with no positive estimate.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

import java.util.Vector;

/**
 * Class <code>ImportanceDeducer</code> deduces importances from a Monte Carlo run.
 * Each decision slot (e.g. a side of a shield crossed inward or outward) is
 * registered once.  During a history, every crossing of a slot is remembered with
 * the particle weight and the score so far; when the history ends, the slot is
 * credited with the score made after the crossing.  The importance of a slot is
 * the sum of those later scores divided by the sum of the weights, i.e. the
 * expected future score per unit weight.
 */
public class ImportanceDeducer
{
	public static boolean debug = false;

	/**
	 * Indexed by slot number; unregistered numbers hold null and are skipped when printing.
	 */
	static Vector<ImportanceDeducer> slots = new Vector<ImportanceDeducer>();
	static Vector<double[]> decisions = new Vector<double[]>();   // {slot, weight, scoreSoFar}
	static long histories = 0;
	static double sumHistoryScore = 0.;

	int slot;
	String name;
	long count = 0;
	double sumFuture = 0., sumWeight = 0.;

	/**
	 * Registers a decision slot.
	 * @param slot its number
	 * @param name a label for the printout
	 */
	public ImportanceDeducer(int slot, String name)
	{
		this.slot = slot;
		this.name = name;
		while(slots.size() <= slot) slots.add(null);
		// Padding with nulls lets any slot number be set. Registering the same number twice
		// replaces the earlier object and discards its sums.
		slots.set(slot, this);
	}

	/**
	 * Remembers, for the current history, that a particle of the given weight passed
	 * the slot when the history had scored scoreSoFar.
	 */
	public static void decisionMade(int slot, double weight, double scoreSoFar)
	{
		if(debug) System.out.println("   ImportanceDeducer: decision at slot "+slot+" weight "+weight+" score so far "+scoreSoFar);
		// Stored as a double array, so historyScore casts the slot number back to int.
		decisions.add(new double[]{slot, weight, scoreSoFar});
	}

	/**
	 * Ends a history: each remembered decision credits its slot with the score made
	 * after it, and the list is cleared.
	 */
	public static void historyScore(double finalScore)
	{
		for(double[] d : decisions){
			// Every queued slot number must have been registered before historyScore runs.
			ImportanceDeducer s = slots.get((int)d[0]);
			s.count++;
			s.sumWeight += d[1];
			// For example, a crossing with score so far 2 and final score 5 credits 3. A slot
			// crossed twice in one history is counted twice, each time with its own later score.
			s.sumFuture += finalScore - d[2];
		}
		// Clearing stops these crossings from being credited again at the end of the next history.
		decisions.clear();
		histories++;
		sumHistoryScore += finalScore;
	}

	/**
	 * @return the mean score of a history
	 */
	public static double averageScore()
	{
		return histories > 0 ? sumHistoryScore/histories : 0.;
	}

	/**
	 * @return the expected future score per unit weight, 0 if the slot was never passed
	 */
	double importance()
	{
		// This is a ratio of sums, not a mean of per-crossing ratios: crossings of weight 1 and 3,
		// each followed by a score of 2, give 4/4 = 1.
		return sumWeight > 0. ? sumFuture/sumWeight : 0.;
	}

	/**
	 * Prints a table of slot, name, count and importance (null prints to standard output).
	 */
	public static void printAll(LimitedPrintStream out)
	{
		if(out == null) out = new LimitedPrintStream(System.out);
		out.ffln("\n  Importances deduced from @iiiiiiiiii histories", histories);
		out.ffln("   Slot  Name                      Count   Importance");
		for(ImportanceDeducer s : slots){
			if(s == null) continue;
			out.ffln("  @iiii  "+String.format("%-20s", s.name)+" @iiiiiiiiii @e.eeeeeeee", s.slot, s.count, s.importance());
		}
	}

	/**
	 * Writes the Koffi lines that RunTR reads back: "importance =" with the value of
	 * every slot in slot order, and "total =" with the importance of a source particle,
	 * which the caller gives in the same units.  A slot that was never passed or
	 * scored nothing gets the smallest positive importance found (1 if none), so that
	 * no particle is killed for lack of data.
	 */
	public static void printImp(LimitedPrintStream out, double average)
	{
		// The floor starts at the average score when it is positive, then drops to the smallest
		// positive slot importance. For example, an average of 0.5 with importances 0.2 and 0
		// gives a floor of 0.2, which is written for the slot with 0.
		double floor = average > 0. ? average : Double.MAX_VALUE;
		for(ImportanceDeducer s : slots)
			if(s != null && s.importance() > 0.) floor = Math.min(floor, s.importance());
		// Reached only when the average is not positive and no slot has a positive importance.
		if(floor == Double.MAX_VALUE) floor = 1.;
		out.println("importance =");
		for(int i=0; i<slots.size(); i++){
			ImportanceDeducer s = slots.get(i);
			double imp = s != null && s.importance() > 0. ? s.importance() : floor;
			out.print(String.format(" %.6e", imp));
			// Six values per line. Null gaps also write the floor, so each value's position equals
			// its slot number.
			if(i%6 == 5 || i == slots.size()-1) out.println();
		}
		// Falls back to the floor when the caller's average is not positive.
		out.println("total = "+String.format("%.6e", average > 0. ? average : floor));
	}
}
