/*
 * Holds one multigroup nuclide as two lists of 1-D reactions, neutron and gamma, plus the scatter
 * array indexed [from group][to group][Legendre order]. Subclasses fill these through the abstract
 * read and skip methods and answer lookups by MT number, and the static find gives them a
 * first-match scan over either list. The print methods only read this state and print to standard
 * output, naming reactions through mtlist.
 */
package Neptune.data;

import java.io.IOException;
import java.util.Vector;

/**
 * MGNuclide is a multigroup nuclide: 1-D neutron and gamma cross sections and a combined
 * neutron-gamma scattering matrix indexed [from][to][legendre order].
 */
public abstract class MGNuclide extends Nuclide
{

    public Vector<MGReaction> neutron1d = new Vector<MGReaction>();
    public Vector<MGReaction> gamma1d = new Vector<MGReaction>();

    /**
     * Stays null until filled, and print2DCrossSections then prints nothing; the print loops take
     * every dimension from the array itself, so ragged rows print as they are.
     */
    public double scatter[][][];

    public abstract void readParameters() throws IOException;

    public abstract void skip1DCrossSections() throws IOException;

    public abstract void read1DCrossSections() throws IOException;

    public abstract void skip2DCrossSections() throws IOException;

    public abstract void read2DCrossSections() throws IOException;

    public abstract MGReaction getNeutronXS(int mt);

    public abstract MGReaction getGammaXS(int mt);

    /**
     * First reaction of the list with this mt, or null when none matches.
     */
    static MGReaction find(Vector<MGReaction> list, int mt)
    {
        // Linear scan in list order, so with duplicate MT numbers the earlier reaction wins, and
        // an empty list gives null.
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).mt == mt) return list.get(i);
        return null;
    } // find

    public void printParameters()
    {
        // A null description prints nothing after the id; otherwise it is trimmed first.
        System.out.println("\n Nuclide " + nucid + (description == null ? "" : "  " + description.trim()));
        System.out.println("   Legendre order = " + ipnorder);
        System.out.println("   neutron 1-D cross sections = " + neutron1d.size());
        System.out.println("   gamma 1-D cross sections = " + gamma1d.size());
    } // printParameters

    public void print1DCrossSections()
    {
        for (int i = 0; i < neutron1d.size(); i++)
            neutron1d.get(i).print(mtlist);
        for (int i = 0; i < gamma1d.size(); i++)
            gamma1d.get(i).print(mtlist);
    } // print1DCrossSections

    /**
     * Prints the non-zero entries of the scattering matrix, one per line: from, to, order, value
     * (groups 1-based).
     */
    public void print2DCrossSections()
    {
        if (scatter == null) return;
        System.out.println(" Scattering matrix of " + nucid + ": from to l value");
        for (int i = 0; i < scatter.length; i++)
            for (int j = 0; j < scatter[i].length; j++)
                for (int l = 0; l < scatter[i][j].length; l++)
                    if (scatter[i][j][l] != 0.)
                        System.out.println("   " + (i + 1) + " " + (j + 1) + " " + l + "  " + scatter[i][j][l]);
    } // print2DCrossSections

} // public abstract class MGNuclide
