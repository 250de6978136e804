/*
 * Plain holder for one multigroup cross section, with printing that names the reaction through an
 * MT table.
 */
package Neptune.data;

/**
 * One multigroup cross section: a reaction type, its MT number and one value per group.
 */
public class MGReaction
{

    public static final int NEUTRON = 0;
    public static final int PHOTON = 1;
    /**
     * GAMMA and PHOTON are the same value, so a test against either name matches a gamma reaction.
     */
    public static final int GAMMA = PHOTON;

    public int type;
    public int mt;
    public int groups;
    public double xs[];

    public MGReaction()
    {
    }

    /**
     * Printable name of an MT number, followed by the number itself.
     */
    public static String getMT(MT table, int mt)
    {
        // For example, 18 prints as "fission (18)".
        return table.name(mt) + " (" + mt + ")";
    } // getMT

    /**
     * Prints the reaction name and its values, one group per line.
     */
    public void print(MT table)
    {
        // Any type other than NEUTRON prints as Photon, and the value lines follow xs.length
        // rather than groups.
        System.out.println(" " + (type == NEUTRON ? "Neutron" : "Photon") + " reaction " + getMT(table, mt)
                + ", " + groups + " groups");
        if (xs == null) return;
        for (int g = 0; g < xs.length; g++)
            System.out.println("   " + (g + 1) + "  " + xs[g]);
    } // print

} // public class MGReaction
