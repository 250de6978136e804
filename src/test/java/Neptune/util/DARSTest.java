/*
 * Runs DARS on a small report and checks which lines reach dars.out. "header", "dropped" and
 * "after" are removed, the credits line loses its leading spaces, and the Cum GPA line is kept.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Neptune.RunMain;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DARSTest{
    static final String REPORT = "header\nNO  courses taken\nstill kept\n\ndropped\n  The following credits apply\n\nkept through blank\n____\nafter\nCum GPA";

    @Test
    void mainWritesKeptSections(@TempDir File dir) throws Exception{
	Files.writeString(new File(dir, "r.txt").toPath(), REPORT);
	RunMain.run(dir, null, "Neptune.util.DARS", "r.txt");
	assertEquals("NO  courses taken\nstill kept\n\nThe following credits apply\n\nkept through blank\n____\nCum GPA\n",
		     Files.readString(new File(dir, "dars.out").toPath()));
    }
    @Test
    void lastLineWithoutNewlineIsKept(){
	// A last line with no newline is still kept and gets one.
	assertEquals("Cum GPA\n", DARS.dars("x\nCum GPA"));
    }
}
