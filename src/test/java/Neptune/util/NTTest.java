/*
 * Builds a jar of every compiled class plus one class file that cannot load, writes a TOC that
 * points NT at that jar and maps nicknames to a package, a class and a console or window mode, and
 * then runs NT. Console entries are waited for: NT echoes the child's output and writes its exit
 * code, plus an error line on failure, to NT.out. A window entry is left running, so its test
 * polls for the child's output file. ObiWan, working from obiwan.inp, is the child in every test.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Neptune.RunMain;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs NT as a user does: a TOC the test writes, a jar of the compiled classes, and ObiWan as the child. */
class NTTest{
    @TempDir File dir;

    @BeforeEach
    void setUp() throws Exception{
	// The jar NT checks and launches from: every compiled class, plus a class file that cannot load.
	Path classes = Path.of(NT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	File jar = new File(dir, "n.jar");
	try(JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> all = Files.walk(classes)){
	    for(Path p : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator){
		// Entry names are paths relative to that root, using the / separator that jar entries
		// need.
		out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
		out.write(Files.readAllBytes(p));
	    }
	    out.putNextEntry(new JarEntry("Neptune/util/Broken.class"));
	    out.write(new byte[]{1, 2, 3});
	}
	// Each entry reads nickname = package, class, mode; edit is the entry NT falls back on for a
	// name it does not know.
	Files.writeString(new File(dir, "TOC.dat").toPath(), "jarPath = " + jar.getAbsolutePath() + "\n"
			  + "obiwan = util ObiWan console\nbroken = util Broken console\n"
			  + "win = util ObiWan window\nedit = util ObiWan console\n");
	// Tells ObiWan to repeat the line holding @ for the values 1 and 2.
	Files.writeString(new File(dir, "obiwan.inp").toPath(), "symbol = @\nfirst = 1\nlast = 2\ninputfile = test.inp\noutputfile = obiwan.out\n");
	Files.writeString(new File(dir, "test.inp").toPath(), "top\nline @\nend\n");
    }
    /** nt with the TOC setting; the -D option goes in front of the class name. */
    String nt(String... args) throws Exception{
	String[] a = new String[args.length + 1];
	a[0] = "Neptune.util.NT";
	System.arraycopy(args, 0, a, 1, args.length);
	// Because it comes before the class name, the -D option sets a system property of the child
	// JVM instead of becoming an argument.
	return RunMain.run(dir, null, "-Dneptune.toc=TOC.dat", a);
    }
    String read(String name) throws Exception{
	return Files.readString(new File(dir, name).toPath());
    }

    @Test
    void consoleEntryEchoesChildAndLogsExitCode() throws Exception{
	// The nickname is given in capitals, while the TOC has it in lower case.
	String out = nt("OBIWAN", "obiwan.inp");
	assertTrue(out.contains("Outfile created: obiwan.out\n Run terminated with code   0"), out);
	// NT.out holds only the exit-code line; the child's output goes to the console.
	assertEquals(" Run terminated with code   0\n", read("NT.out"));
	assertEquals("top\nline 1\nline 2\nend\n", read("obiwan.out"));
    }
    @Test
    void unknownNicknameRunsEditWithItAsFirstArgument() throws Exception{
	// obiwan.inp is not a nickname, so NT runs the edit entry, ObiWan, with it as the first
	// argument.
	nt("obiwan.inp");
	assertEquals("top\nline 1\nline 2\nend\n", read("obiwan.out"));
    }
    @Test
    void childThatFailsIsReported() throws Exception{
	String out = nt("broken");
	assertTrue(out.contains("Broken"), out);
	// A class that cannot load makes the child end with code 1, which NT logs together with an
	// error line.
	assertEquals(" Run terminated with code   1\nERROR: Run did not end normally\n", read("NT.out"));
    }
    @Test
    void windowEntryIsNotWaitedFor() throws Exception{
	String out = nt("win", "obiwan.inp");
	// NT ends without waiting, so the child may still be running: wait for its outfile. NT logs no exit code.
	File made = new File(dir, "obiwan.out");
	// Polls every 100 ms for up to 30 s until the file ends with the deck's last line.
	for(int i = 0; i < 300 && !(made.exists() && read("obiwan.out").endsWith("end\n")); i++) Thread.sleep(100);
	assertEquals("top\nline 1\nline 2\nend\n", read("obiwan.out"));
	assertFalse(out.contains("Run terminated"), out);
	assertEquals("", read("NT.out"));
    }
}
