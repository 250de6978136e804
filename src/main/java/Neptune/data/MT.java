/*
 * Turns reaction numbers into printable names through one static table that is filled once when
 * the class loads; instances only read it.
 */
package Neptune.data;

import java.util.HashMap;

/**
 * MT maps ENDF/AMPX reaction numbers to names. The table is shared, so a new MT per nuclide
 * costs nothing.
 */
public class MT
{

    /**
     * Static, so every MT instance sees the same map, and a put here changes names for all of
     * them.
     */
    static final HashMap<Integer, String> names = new HashMap<Integer, String>();

    static
    {
        names.put(1, "total");
        names.put(2, "elastic");
        names.put(3, "nonelastic");
        names.put(4, "inelastic");
        names.put(16, "(n,2n)");
        names.put(17, "(n,3n)");
        names.put(18, "fission");
        names.put(27, "absorption");
        names.put(101, "disappearance");
        names.put(102, "(n,gamma)");
        names.put(103, "(n,p)");
        names.put(107, "(n,alpha)");
        names.put(452, "nubar");
        names.put(1018, "chi");
        names.put(3018, "fissionID");
        names.put(501, "gamma total");
        names.put(502, "coherent");
        names.put(504, "incoherent");
        names.put(516, "pair production");
        names.put(522, "photoelectric");
    }

    public MT()
    {
    }

    /**
     * Name of the reaction; response functions 9001-9099 are "drf" plus the number, anything else
     * unknown is "MT" plus the number.
     */
    public String name(int mt)
    {
        String s = names.get(mt);
        if (s != null) return s;
        // Both bounds are exclusive: 9001 gives drf9001, while 9000 and 9100 fall through to
        // MT9000 and MT9100.
        if (mt > 9000 && mt < 9100) return "drf" + mt;
        return "MT" + mt;
    } // name

} // public class MT
