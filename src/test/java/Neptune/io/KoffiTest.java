/*
 * Checks Koffi's keyword file parsing: case-insensitive lookup, indented continuation lines, a
 * leading heading line, prefix search, and the defaults and exceptions for missing keys, empty
 * values and too few values.
 */
package Neptune.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KoffiTest{
    static Koffi koffi(File dir, String text) throws Exception{
	File f = new File(dir, "k.inp");
	Files.writeString(f.toPath(), text);
	return new Koffi(f.getPath());
    }
    @Test
    void readsKeywordsAndContinuedValues(@TempDir File dir) throws Exception{
	// The heading line is not counted as a keyword, so there are 4: nLeg, LightWater, symbol and
	// keno. "   o 1" continues LightWater. keyword keeps the original case, and "x=1" after the
	// first '=' stays one token.
	Koffi k = koffi(dir, "heading line\nnLeg = 3\nLightWater = a h 2\n   o 1\n\nsymbol = @\nkeno = read geom x=1 end\n");
	assertEquals(3, k.readInt("nleg"));
	assertArrayEquals(new String[]{"a", "h", "2", "o", "1"}, k.readStrings("lightwater"));
	assertEquals("LightWater", k.keyword(1));
	assertEquals("@", k.readString("symbol"));
	assertEquals(4, k.nKeyword());
	assertArrayEquals(new String[]{"read", "geom", "x=1", "end"}, k.readStrings("keno"));
	assertArrayEquals(new String[]{"LightWater"}, k.startsWith("light"));
    }
    @Test
    void absentKeysAndDefaults(@TempDir File dir) throws Exception{
	// "empty =" has a keyword but no values, so readDouble is expected to fall back to its
	// default.
	Koffi k = koffi(dir, "x = 1.5 2.5\nempty =\n");
	assertEquals(0, k.count("missing"));
	assertEquals(7, k.readInt("missing", 7));
	assertEquals(3.0, k.readDouble("empty", 3.0));
	assertThrows(KoffiKeywordNotFound.class, () -> k.readDoubles("missing"));
	// x has two values, so asking for three must fail with an error other than the one for a
	// missing key.
	Exception e = assertThrows(Exception.class, () -> k.readDoubles("x", 3));
	assertFalse(e instanceof KoffiKeywordNotFound);
	assertArrayEquals(new double[]{1.5}, k.readDoubles("x", 1));
	assertThrows(IOException.class, () -> new Koffi(new File(dir, "none").getPath()));
    }
}
