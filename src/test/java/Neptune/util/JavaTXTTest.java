/*
 * Drives the JavaTXT command line in a scratch tree, running each command as a separate program
 * whose working directory decides where archives are written and read. Every test starts from the
 * same four files made by setUp. createAll writes an archive named after its argument plus .txt,
 * and later commands read that archive, so each test creates one before it lists, extracts or
 * compares. Extraction tests copy the archive into a fresh directory so that rebuilt files cannot
 * be mistaken for the originals.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs javatxt commands in a small tree: src/a/A.java (old), src/a/b/B.java and src/a/b/A.java (new), best1/C.java (skipped). */
class JavaTXTTest{
    @TempDir File dir;
    File tree;
    /**
     * Set on src/a/A.java only, so that file falls before the 2010 cut-off, and this is the time
     * extraction must restore.
     */
    static final long OLD = 946728000000L;    // 1 Jan 2000, noon UTC

    @BeforeEach
    void setUp() throws Exception{
	tree = new File(dir, "tree");
	write("src/a/A.java", "class A {}\n").setLastModified(OLD);
	write("src/a/b/B.java", "class B {\n int x;\n}\n");
	write("src/a/b/A.java", "class A2 {}\n");
	// Expected never to reach an archive; the tests check that it is left out.
	write("best1/C.java", "class C {}\n");
    }
    File write(String name, String text) throws Exception{
	File f = new File(tree, name);
	f.getParentFile().mkdirs();
	Files.writeString(f.toPath(), text);
	return f;
    }
    /**
     * Runs JavaTXT with where as its working directory and returns what it printed.
     */
    String javatxt(File where, String... args) throws Exception{
	return RunMain.run(where, null, "Neptune.util.JavaTXT", args);
    }
    String read(File f) throws Exception{
	return Files.readString(f.toPath());
    }

    @Test
    void createAllListsAndFindsDuplicates() throws Exception{
	javatxt(tree, "createAll", "one");
	String d = new File(tree, "src/a").getAbsolutePath();
	String txt = read(new File(tree, "one.txt"));
	// Each record is a header line after $$$ giving the directory, the bare file name and the
	// modification time, followed by the file's text. A.java's record comes first, and the next
	// header is for the b subdirectory.
	assertTrue(txt.startsWith("$$$ " + d + " A " + OLD + "\nclass A {}\n$$$ " + d + File.separator + "b "), txt);
	assertFalse(txt.contains("class C"), txt);
	String list = javatxt(tree, "list", "one");
	assertTrue(list.contains(String.format("%-27s  %-23s", d, "A")), list);
	// The listing is expected to hold four lines besides the three records.
	assertEquals(3, list.split("\n").length - 4, list);
	String dup = javatxt(tree, "findDuplicates", "one.txt");
	assertTrue(dup.contains(d + " ") && dup.contains(d + File.separator + "b "), dup);
	// B.java exists once, so it must not be reported, while A.java sits in both directories.
	assertFalse(dup.contains(" B "), dup);
    }
    @Test
    void extractAllRebuildsTheTreeWithItsTimes() throws Exception{
	javatxt(tree, "createAll", "one");
	File out = new File(dir, "out");
	out.mkdir();
	Files.copy(new File(tree, "one.txt").toPath(), new File(out, "one.txt").toPath());
	// The last argument is a prefix put before each extracted file name, giving XA.java and
	// XB.java.
	javatxt(out, "extractAll", "one", "X");
	// The recorded directory is absolute; it is rebuilt below the working directory.
	File a = new File(out, tree.getAbsolutePath().substring(1) + "/src/a/XA.java");
	assertEquals("class A {}\n", read(a));
	assertEquals(OLD, a.lastModified());
	assertEquals("class B {\n int x;\n}\n", read(new File(a.getParentFile(), "b/XB.java")));
    }
    @Test
    void afterDateKeepsOnlyNewerFiles() throws Exception{
	// The cut-off is after OLD but before the files written in setUp, so only src/a/A.java is left
	// out.
	javatxt(tree, "createAfter", "1/1/2010", "new");
	String txt = read(new File(tree, "new.txt"));
	assertTrue(txt.contains(" B ") && txt.contains("class A2"), txt);
	assertFalse(txt.contains("class A {}"), txt);
	javatxt(tree, "createAll", "one");
	File out = new File(dir, "out");
	out.mkdir();
	Files.copy(new File(tree, "one.txt").toPath(), new File(out, "one.txt").toPath());
	// extractAfter applies the same cut-off while reading a full archive.
	javatxt(out, "extractAfter", "1/1/2010", "one");
	File a = new File(out, tree.getAbsolutePath().substring(1) + "/src/a");
	assertTrue(new File(a, "b/B.java").isFile());
	assertFalse(new File(a, "A.java").exists());
    }
    @Test
    void extractMakesAMissingDirectory() throws Exception{
	javatxt(tree, "createAll", "one");
	// new/sub does not exist yet; extract must create it and give B.java its recorded time.
	javatxt(tree, "extract", "one", "new/sub", "B.java");
	File b = new File(tree, "new/sub/B.java");
	assertEquals("class B {\n int x;\n}\n", read(b));
	assertEquals(new File(tree, "src/a/b/B.java").lastModified(), b.lastModified());
    }
    @Test
    void extractTakesTheRecordOfTheNamedDirectoryUnderAFolderWithABlank() throws Exception{
	File sp = new File(dir, "my tree");
	// Renaming moves the whole tree into a folder whose name has a blank.
	assertTrue(tree.renameTo(sp));
	javatxt(sp, "createAll", "one");
	// src/a/A.java comes first in the archive; the one asked for is src/a/b/A.java.
	File b = new File(sp, "src/a/b");
	javatxt(sp, "extract", "one", b.getAbsolutePath(), "A", "X");
	assertEquals("class A2 {}\n", read(new File(b, "XA.java")));
    }
    @Test
    void compareListsEachGroupAndRunsFc() throws Exception{
	javatxt(tree, "createAll", "one");
	// B.java gets a changed body and a new time, so its record differs between the two archives.
	write("src/a/b/B.java", "class B {\n int y;\n}\n").setLastModified(OLD + 1000);
	new File(tree, "src/a/b/A.java").delete();
	write("src/N.java", "class N {}\n");
	javatxt(tree, "createAll", "two");
	// compare runs fc, which the stand-in under stubs/ hands on to diff.
	ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Neptune.util.JavaTXT", "compare", "one", "two")
	    .directory(tree).redirectErrorStream(true);
	// Putting stubs first on PATH makes the child find that fc before any other.
	pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
	Process p = pb.start();
	String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	// Output is read to its end before waiting, so the child cannot block on a full pipe.
	p.waitFor(60, TimeUnit.SECONDS);
	String d = new File(tree, "src/a").getAbsolutePath();
	// The four sections must come in this order: a record unchanged in both, one only in the first
	// archive, one only in the second, and one whose stamps differ, marked with ==>.
	assertTrue(out.matches("(?s).*IDENTICAL IN BOTH:\n" + d + " +A .*IN one.txt BUT NOT IN two.txt\n" + d + File.separator + "b +A .*"
			       + "IN two.txt BUT NOT IN one.txt\n" + new File(tree, "src").getAbsolutePath() + " +N .*"
			       + "DIFFERENT TIME/DATE STAMPS\n==> " + d + File.separator + "b +B .*"), out);
	// fc's report is diff's hunk for the changed line, then the line giving exit code 1, the code
	// diff returns for files that differ.
	assertTrue(out.contains("2c2\n<  int x;\n---\n>  int y;\n FC terminated with code 1"), out);
    }
}
