package Neptune.data;

import Neptune.io.LimitedPrintStream;
import Neptune.io.UnformattedFile;

/**
 * * Reads an MCNP Source surface dump file (ssw or ssr).
 */

public class SSW extends UnformattedFile {
    LimitedPrintStream screen;
    String file;

    /** Invokes the class. **/
    public static void main(String[] args) {
        try {
            if (args.length<1) {
                System.out.println("Syntax: SSW fileStart");
                System.exit(0);
            }
            new SSW(args);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * args[0] is the file opened. Six header records of fixed byte lengths are read and not used
     * before the first crossing.
     */
    public SSW(String[] args) throws Exception {
        super(args[0]);
        file=args[0];
        System.out.println(" Opened "+file);
        readRecord(143);
        readRecord(32);
        readRecord(80);
        readRecord(20);
        readRecord(64);
        readRecord(88);
        readCrossing();        
    }

    /** Reads the one record at a surface. **/
    void readCrossing() throws Exception {
        // Eleven double values of 8 bytes each fill the 88-byte record.
        readRecord(88);
        for (int i=0; i<11; i++) System.out.println(readDReal());
    }
}
