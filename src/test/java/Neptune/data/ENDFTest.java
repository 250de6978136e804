/*
 * Runs ENDF6 and ENDFDirectory in forked JVMs against a small web server started from stubs/endf
 * on a free local port, then compares what they save with the server's own files. The server
 * starts once before all tests and stops after them. Each run gets the server address through a
 * system property placed before the class name. The tests share the server but not their
 * directory, because tmp is fresh for each test.
 */
package Neptune.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Neptune.RunMain;

/** ENDF6 and ENDFDirectory against the stand-in web site stubs/endf, started here on 127.0.0.1. */
class ENDFTest {
	/**
	 * The server serves these files, and the expected outputs are read from here too.
	 */
	static final Path SITE = Path.of("stubs/endf/site");
	static Process server;
	/** The JVM option that points both programs at the stand-in. */
	static String hostOption;

	@TempDir
	Path tmp;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the server take any free port, which it prints as its first line in the form
		// "port N".
		server = new ProcessBuilder("java", "stubs/endf/Serve.java", "0", SITE.toString()).redirectErrorStream(true).start();
		// Reading blocks until the server has printed its port, so no test runs before the address
		// is known.
		String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		hostOption = "-Dneptune.endf.host=http://127.0.0.1:" + first.substring("port ".length());
	}

	@AfterAll
	static void stopStandIn() {
		server.destroy();
	}

	static void assertSameBytes(Path expected, Path actual) throws Exception {
		assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(actual), actual.toString());
	}

	@Test
	void endf6WritesOneFilePerEntryAndKeepsExistingOnes() throws Exception {
		// ENDF6 reads this index file from its working directory.
		Files.copy(Path.of("stubs/endf/endf6n.txt"), tmp.resolve("endf6n.txt"));
		// An existing H-1.dat must survive the run.
		Files.writeString(tmp.resolve("H-1.dat"), "old");
		// The JVM option goes before the class name.
		RunMain.run(tmp.toFile(), null, hostOption, "Neptune.data.ENDF6");
		assertEquals("old", Files.readString(tmp.resolve("H-1.dat")));
		assertSameBytes(SITE.resolve("data/n/h2.endf"), tmp.resolve("H-2.dat"));
		assertSameBytes(SITE.resolve("data/n/he4.endf"), tmp.resolve("He-4.dat"));
	}

	@Test
	void endf6SkipsAnEntryWhoseLinkIsPostScriptOrMissing() throws Exception {
		// Be-9's page links only a .ps file; the last entry's page (a data file) has no link.
		Files.writeString(tmp.resolve("endf6n.txt"), String.join("\n",
			"<A HREF=\"/data/n/h2.html\">             MAT 128 1- H - 2 LANL EVAL-FEB97 P.G.YOUNG",
			"<A HREF=\"/data/n/be9.html\">            MAT 425 4- Be- 9 LANL EVAL-JUL97 P.G.YOUNG",
			"<A HREF=\"/data/n/he4.html\">            MAT 228 2- He- 4 LANL EVAL-OCT05 G.HALE",
			"<A HREF=\"/data/n/h1.endf\">             MAT 125 1- H - 1 LANL EVAL-OCT05 G.HALE", ""));
		String log = RunMain.run(tmp.toFile(), null, hostOption, "Neptune.data.ENDF6");
		assertFalse(log.contains("Exception"), log);
		assertSameBytes(SITE.resolve("data/n/h2.endf"), tmp.resolve("H-2.dat"));
		assertSameBytes(SITE.resolve("data/n/he4.endf"), tmp.resolve("He-4.dat"));
		// Be-9's page links only a PostScript file and H-1's link is itself a data file, so
		// neither gets a file.
		assertFalse(Files.exists(tmp.resolve("Be-9.dat")));
		assertFalse(Files.exists(tmp.resolve("H-1.dat")));
	}

	@Test
	void endfDirectoryWritesLinkedFilesOnceUnderTheirAtNames() throws Exception {
		// Each linked data file is saved under its last path part with an @ in front.
		RunMain.run(tmp.toFile(), null, hostOption, "Neptune.data.ENDFDirectory", "endf6", "endf6-");
		assertSameBytes(SITE.resolve("data/data/endf6/u235"), tmp.resolve("@u235.dat"));
		assertSameBytes(SITE.resolve("data/data/endf6/pu239"), tmp.resolve("@pu239.dat"));
		assertSameBytes(SITE.resolve("data/data/endf6/fe56"), tmp.resolve("@fe56.dat"));
		// Three data links and one /cgi-bin/ link; the link to readme.html is not followed.
		assertEquals(4, tmp.toFile().list().length);
		// A second run keeps what the first wrote.
		Files.writeString(tmp.resolve("@u235.dat"), "kept");
		RunMain.run(tmp.toFile(), null, hostOption, "Neptune.data.ENDFDirectory", "endf6", "endf6-");
		assertEquals("kept", Files.readString(tmp.resolve("@u235.dat")));
	}
}
