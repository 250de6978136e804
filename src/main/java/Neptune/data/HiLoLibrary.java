/*
 * Loads the HILO coupled neutron-gamma library by handing the data file and ini file paths
 * straight to the BUGLELibrary constructor, adding nothing of its own.
 */
package Neptune.data;

import java.io.PrintStream;

/**
 * HiLoLibrary is the coupled neutron-gamma HILO text library (ANISN/BUGLE format plus a Koffi ini
 * file) that the solvers load; it is read exactly as BUGLELibrary reads it.
 */
public class HiLoLibrary extends BUGLELibrary
{

    public HiLoLibrary(PrintStream out, String dataFile, String iniFile) throws Exception
    {
        super(out, dataFile, iniFile);
    }

} // public class HiLoLibrary extends BUGLELibrary
