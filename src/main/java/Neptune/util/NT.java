package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

/** Calling program for running another program.
 */
public class NT {

	static LimitedPrintStream screen; //!< LPS for screen - including error messages.
	static LimitedPrintStream outfile; //!< LPS for output to file.
	static boolean freeConsole = false; //!<  true to use javaw, otherwise use java (console)
 /** Main method for getting the executable and calling it.
  * arguments are first the nickname of the run, with stuff needed for a particular run after that.
  */
 public static void main(String[] arg) {
	try {
		screen = new LimitedPrintStream( System.out );
		outfile = new LimitedPrintStream( "NT.out" );
		if (arg.length < 1) {
			JOptionPane.showMessageDialog(null,"\n\nError:  Syntax is: NT modulename arguments...","Fatal error",JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}
		String[] param;
		int numberToSkip = 0;
		// The module nickname is lowercased before lookup. The launcher reads both the module
		// entries and the "jarPath" key from this one file, named by -Dneptune.toc.
		Koffi kof = new Koffi(System.getProperty("neptune.toc", "c:\\Neptune\\TOC.dat"));
		try {
			param = kof.readStrings(arg[0].toLowerCase());
		} catch(KoffiKeywordNotFound ex) {
			// If the nickname has no entry, the "edit" entry runs instead. numberToSkip of -1
			// makes the loop at 58 also pass arg[0] on, as the first argument.
			param = kof.readStrings("edit");
			numberToSkip = -1;
		}
		String jarFile = kof.readString("jarPath");
		StringBuffer buffer = new StringBuffer();
		// param[0] is the subdirectory and param[1] the class name. For example, "util" and
		// "ObiWan" give the jar entry Neptune/util/ObiWan.class and the class Neptune.util.ObiWan.
		String entryName = "Neptune/"+param[0]+"/"+param[1]+".class";
		String commandName = "Neptune."+param[0]+"."+param[1];
			// The third field must be console or window, in any case. Anything else stops the run.
			if (param[2].toLowerCase().compareTo("console")==0)
				freeConsole = false;
			else if (param[2].toLowerCase().compareTo("window")==0)
				freeConsole = true;
			else
				throw new Exception(" Error TOC.dat entry "+param[0]+"\n   Syntax is name subdirector console/window");
		// Window mode launches java with no heap option. Console mode launches java with a 1000
		// MB maximum heap. The jar's manifest Class-Path brings in the jogl/gluegen jars of lib/.
		if (freeConsole)
			buffer.append("java -cp "+jarFile+" "+commandName+" ");
		else
			buffer.append("java -Xmx1000m -cp "+jarFile+" "+commandName+" ");
		for (int k = 1+numberToSkip; k<arg.length; k++)
			buffer.append(arg[k]+" ");
		JarFile jar = new JarFile(jarFile);
		if (jar == null) {
			JOptionPane.showMessageDialog(null,"\nERROR: JarFile "+jarFile+" not found.\n\nTerminating execution.","Fatal error",JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}
		// The class is looked up in the jar before launching, so a bad TOC entry gives a dialog
		// instead of a failed child process.
		JarEntry entry = (JarEntry) jar.getEntry(entryName);
		if (entry == null) {
			JOptionPane.showMessageDialog(null,"\nERROR: JarFile "+jarFile+" does not have entry "+entryName+". \n\nTerminating execution.","Fatal error",JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}
		System.out.println(" Executing: "+buffer.toString());
		runCommand(buffer.toString());
		System.exit(0);
	} catch(Exception ex) {
		ex.printStackTrace();
	}

 }

 /** Method for running a command and echoing its output.
  * @param command    , The name of the executable + parameters.
  * @throws IOException
  **/
 public static void runCommand(String command) throws IOException, InterruptedException {

	 // The command is split on whitespace, so an argument or path holding a space becomes several
	 // tokens. The child shares NT's stdin and stderr, so it can be answered and its errors are seen.
	 ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+"));
	 pb.redirectInput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
	 // In window mode the child is left to run on its own, writing to NT's stdout; its exit code
	 // is not checked.
	 if (freeConsole) pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
	 Process proc = pb.start();
		if (freeConsole) return;

	   InputStream is = proc.getInputStream ();

	   BufferedReader di = new BufferedReader(new InputStreamReader(is));
	   // Only the child's standard output is echoed. The loop ends when the child closes that
	   // stream.
	   String s = di.readLine();
	   while(s!= null) {
		   screen.println(s);
		   s=di.readLine();
	   }


	   int rc = proc.waitFor();
	   screen.ffln(" Run terminated with code @ii",rc);
	   outfile.ffln(" Run terminated with code @ii",rc);
	   // A nonzero exit code is reported, but NT itself still exits with status 0.
	   if (rc != 0) {
		screen.ffln("ERROR: Run did not end normally");
		outfile.ffln("ERROR: Run did not end normally");
		di.close();
		System.exit(0);
	   }
	   di.close();
	   return;
 }


}
