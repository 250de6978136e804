/*
 * Parses one xsdir line, already split into tokens, into public fields. The first token splits at
 * its first dot into the isotope and the library suffix. Each later token is taken only if the
 * array reaches that far.
 */
package Neptune.data;

/**
 * One table of the xsdir directory: name (isotope.lib), atomic weight ratio, file name, access
 * route, file type, address, table length, record length, entries per record, temperature and the
 * optional ptable flag. Missing trailing fields keep their defaults.
 */
public class MCNPTable
{

    public String isotope;           // e.g. 1001
    public String lib;               // e.g. 80c
    public double awr;               // atomic weight ratio
    public String fileName;
    public String accessRoute = "0";
    public int fileType;             // 1 text, 2 binary
    public int address;              // line (type 1) or record (type 2) of the table start
    public int tableLength;
    public int recordLength;
    public int entriesPerRecord;
    public double temperature;       // MeV
    public boolean ptable = false;

    public MCNPTable(String[] tokens)
    {
        // For "92235" with no dot, the isotope is the whole token and lib is empty.
        int dot = tokens[0].indexOf('.');
        if (dot < 0)
        {
            isotope = tokens[0];
            lib = "";
        }
        else
        {
            isotope = tokens[0].substring(0, dot);
            lib = tokens[0].substring(dot + 1);
        }
        // The numbers are parsed without checks, so a malformed field throws NumberFormatException
        // and no table is built.
        if (tokens.length > 1) awr = Double.parseDouble(tokens[1]);
        if (tokens.length > 2) fileName = tokens[2];
        if (tokens.length > 3) accessRoute = tokens[3];
        if (tokens.length > 4) fileType = Integer.parseInt(tokens[4]);
        if (tokens.length > 5) address = Integer.parseInt(tokens[5]);
        if (tokens.length > 6) tableLength = Integer.parseInt(tokens[6]);
        if (tokens.length > 7) recordLength = Integer.parseInt(tokens[7]);
        if (tokens.length > 8) entriesPerRecord = Integer.parseInt(tokens[8]);
        if (tokens.length > 9) temperature = Double.parseDouble(tokens[9]);
        // An eleventh token other than "ptable", in any letter case, leaves ptable false.
        if (tokens.length > 10) ptable = tokens[10].equalsIgnoreCase("ptable");
    } // MCNPTable

} // public class MCNPTable
