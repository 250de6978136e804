/*
 * Checks LimitedPrintStream.picture: an @ starts a field whose following format letters set its
 * width and a '.' sets its decimals. Numbers are right-aligned and strings left-aligned. A
 * template with % goes to the Java formatter instead. A lone @ stays literal, and the file
 * constructor is checked to leave the text on disk without close.
 */
package Neptune.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimitedPrintStreamTest{
    @Test
    void fieldsTakeTheirTemplateWidth(){
	assertEquals("*     vs best     1000.00  (   234.50 )     *",
		     LimitedPrintStream.picture("*     vs best @fffffff.ff  ( @ffff.ff )     *", 1000.0, 234.5));
	assertEquals("   1   1.500  -2.250", LimitedPrintStream.picture(" @ii @ff.fff @ff.fff", 1, 1.5, -2.25));
	assertEquals("Tot  7,Fiss 12,", LimitedPrintStream.picture("Tot@ii,Fiss@ii,", 7, 12L));
	assertEquals("abc   |x ", LimitedPrintStream.picture("@sssss|@a", "abc", "x"));
	// With no digits after the point, 12345.6 is rounded to 12346 and the point is kept.
	assertEquals("     12346.", LimitedPrintStream.picture("@fffffffff.", 12345.6));
    }
    @Test
    void pointFirstFieldsDropTheLeadingZero(){
	// A field starting with '.' is five wide here: 0.5774 gives 0.577, and -0.5774 fits only as
	// -.577.
	assertEquals("(0.577,-.577)", LimitedPrintStream.picture("(@.fff,@.fff)", 0.5774, -0.5774));
	assertEquals(" 1.70000E+07", LimitedPrintStream.picture("@e.eeeeeeeee", 1.7e7));
	assertEquals("0.17000E+08 -.12300E-01", LimitedPrintStream.picture("@.eeeeeeeee @.eeeeeeeee", 1.7e7, -0.0123));
    }
    @Test
    void literalAndFormatterForms(){
	assertEquals("symbol = @", LimitedPrintStream.picture("symbol = @"));
	assertEquals("2.0000 +/- 0.1000 (5.0%)", LimitedPrintStream.picture("%1$.4f +/- %2$.4f (%3$.1f%%)", 2.0, 0.1, 5.0));
	// Given an array, the field takes its first element.
	assertEquals(" 1.2000E+00", LimitedPrintStream.picture("@e.eeeeeeee", new double[]{1.2, 3.4}));
    }
    @Test
    void fileGetsTextWithoutClose(@TempDir File dir) throws Exception{
	File f = new File(dir, "o.txt");
	LimitedPrintStream lps = new LimitedPrintStream(f.getPath());
	lps.ffln(" @ii", 5);
	lps.ff("end");
	// ffln adds the platform line separator, and ff adds none.
	assertEquals("   5" + System.lineSeparator() + "end", Files.readString(f.toPath()));
    }
}
