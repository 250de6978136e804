/*
 * Checks XSDIR parsing and RenameDTT in forked JVMs, each run in a temp directory that holds the
 * input under the name the program opens. The class's main is a forked entry point: it loads the
 * directory, looks up one table and prints that table's fields with the AWR of 8016.
 */
package Neptune.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataToolsTest{
    /**
     * XSDIR opens this name. The test writes it under the temp directory, which is the forked
     * program's working directory.
     */
    static final String XSDIR_FILE = "c:\\mcnp6\\mcnp_data\\xsdir";

    /** Run in a forked JVM, since XSDIR reads a fixed name in the working directory. */
    public static void main(String[] args) throws Exception{
	XSDIR x = new XSDIR();
	MCNPTable t = x.getTable(args[0]);
	System.out.println(t.isotope + " " + t.lib + " " + t.fileName + " " + x.atomicWeight(8016));
    }

    @Test
    void xsdirLoadsAndFindsTables(@TempDir File dir) throws Exception{
	// the + continuation has trailing blanks
	Files.writeString(new File(dir, XSDIR_FILE).toPath(), "datapath=/d\natomic weight ratios\n"
	    + " 1001 0.999167 6012 11.8969 +  \n 8016 15.8575\ndirectory\n"
	    + " 1001.80c 0.999167 x/1001.800nc 0 1 1 12 0 0 2.53E-08\n"
	    + " 8016.80c 15.857510 x/8016.800nc 0 1 4 9 0 0 2.53E-08\n");
	// Loading prints only its progress message, so any other text is an error.
	assertEquals("", RunMain.run(dir, null, "Neptune.data.XSDIR").replace("...Reading the XSDIR file", "").trim());
	// Output before the third line is dropped. The AWR printed, 15.8575, comes from the atomic
	// weight table, not from the 15.857510 on the directory line.
	assertEquals("8016 80c x/8016.800nc 15.8575", RunMain.run(dir, null, "Neptune.data.DataToolsTest", "8016.80c").split("\n", 3)[2].trim());
	// A bare isotope number still finds the 80c table.
	assertTrue(RunMain.run(dir, null, "Neptune.data.DataToolsTest", "1001").contains("1001 80c x/1001.800nc"));
	assertTrue(RunMain.run(dir, null, "Neptune.data.DataToolsTest", "1001.70c").contains("MCNP table 1001.70c not found"));
	// the AWR of carbon is required
	Files.writeString(new File(dir, XSDIR_FILE).toPath(), "atomic weight ratios\n 1001 0.999167\ndirectory\n");
	// Without a 6012 entry, loading stops with this message.
	assertTrue(RunMain.run(dir, null, "Neptune.data.XSDIR").contains("No AWR entry for isotope 6012"));
    }

    @Test
    void renameDTTCopiesUnderTheTitle(@TempDir File dir) throws Exception{
	Files.writeString(new File(dir, "page.html").toPath(), "<html>\n<title> T2 - U 235 </title>\nbody\n");
	RunMain.run(dir, null, "Neptune.data.RenameDTT", "page.html");
	// The title "T2 - U 235" names the copy U235.dat, and the content is left unchanged.
	assertEquals("<html>\n<title> T2 - U 235 </title>\nbody\n", Files.readString(new File(dir, "U235.dat").toPath()));
    }
}
