/*
 * Starts a main class in a separate JVM with this JVM's class path in a chosen working directory,
 * feeds it optional stdin, and returns everything it printed.
 */
package Neptune;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program's main in its own JVM in a given working directory, as a user starts it. */
public class RunMain{
    /** @return what the program printed on stdout and stderr; a run is ended after 120 s */
    public static String run(File dir, String stdin, String mainClass, String... args) throws Exception{
	// The child inherits the test's class path, so it sees the same compiled classes. Because
	// mainClass sits right before args, a JVM option passed in that slot takes effect, and the
	// first of args becomes the class.
	List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), mainClass));
	cmd.addAll(Arrays.asList(args));
	File log = File.createTempFile("run", ".log");
	// Output goes to a temp file rather than a pipe, so a child that prints a lot never stalls
	// waiting for a reader.
	Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
	// Stdin is always closed, even with nothing to write, so a program that reads it sees end of
	// input instead of waiting.
	try(OutputStream in = p.getOutputStream()){
	    if(stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
	}
	// On timeout the child is killed, and whatever it printed up to then is still returned.
	if(!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
	String out = Files.readString(log.toPath(), StandardCharsets.UTF_8);
	log.delete();
	return out;
    }
}
