/*
 * Gives every shield a name and a place in one static list that lasts for the whole program.
 */
package Neptune.TR;

import java.util.Vector;

/**
 * Base of the shields RunTR transports through; all shields of a run are kept in
 * the static list in input order, so a shield's index is its number.
 */
public class Shield{
	public static Vector<Shield> shields = new Vector<Shield>();
	public String name;
}
