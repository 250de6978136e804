/*
 * Makes a copy of a text file in which the run of lines from the first to the last line holding a
 * symbol is written once for each integer from first to last, with the symbol replaced by that
 * integer. main reads the symbol, the two file names and the two bounds from a settings file
 * through Koffi, and echoes them. It then loads every input line into a Vector while finding the
 * block bounds. Finally it writes the lines before the block, the repeated block, and the lines
 * after it, in that order, through the static stream obiwan.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * A program for making a case text file have a series of repeats.
 * 
 */
public class ObiWan {
	
	/**
	 * Stream for the generated file, assigned in main only after the input file has been opened.
	 */
	static LimitedPrintStream obiwan;
	
	/**
	 * Main program.
	 * @param arg [0] is the name of an input file to the program.
	 * @throws FileNotFoundException If the input file is not found.
	 * @throws IOException 
	 */
	public static void main(String[] arg) throws FileNotFoundException, IOException {
		// Every exception from here on, including one from a missing input file, is caught below
		// and printed instead of being passed to the caller.
		try {
			LimitedPrintStream ls = new LimitedPrintStream( System.out);
			// With no argument, the usage text and its worked example are printed and the program
			// exits without reading any file.
			if (arg.length<1) {
				ls.println("***********************************************************************");
		    	ls.println("*                                                                     *");
			    ls.println("* ERROR: Run this using the syntax: nt obiwan inputfilename           *");
			    ls.println("*                                                                     *");
			    ls.println("* For example, enter 'nt obiwan obiwan.inp'                           *");
			    ls.println("* when the file obiwan.inp contains:                                  *");
			    ls.println("* symbol = @                                                          *");
			    ls.println("* first = 1                                                           *");
			    ls.println("* last = 5                                                            *");
			    ls.println("* inputfile = test.inp                                                *");
			    ls.println("* outputfile = obiwan.out                                             *");
			    ls.println("*                                                                     *");
			    ls.println("* This will take what is in file test.inp and make a copy of it       *");
			    ls.println("* in obiwan.out.  The only difference in the two files is that        *");
			    ls.println("* all lines from the FIRST appearance of the character @ to the       *");
			    ls.println("* LAST appearance of the character @ will be repeated 5 times,        *");
			    ls.println("* with the @ replaced by 1 in the first version of the lines, 2 in    *");
			    ls.println("* the second, etc.                                                    *");
		    	ls.println("*                                                                     *");
			    ls.println("* If test.inp starts as:                                              *");
			    ls.println("* This is an MCNP input deck                                          *");
			    ls.println("* c Cells                                                             *");
			    ls.println("* 1 1 -19.05 -1 imp:n=1 imp:p=1                                       *");
			    ls.println("* 2 @ 0.9982 1 -2 imp:n=1 imp:p=1                                     *");
			    ls.println("* 999 0 @ imp:n=0 imp:p=0                                             *");
			    ls.println("*                                                                     *");
			    ls.println("* c Surfaces                                                          *");
			    ls.println("* 1 sph 5.0                                                           *");
			    ls.println("* 2 sph 35.48                                                         *");
			    ls.println("*                                                                     *");
			    ls.println("* c Data                                                              *");
			    ls.println("* kcode 1000                                                          *");
			    ls.println("* ksrc 0 0 0                                                          *");
			    ls.println("*                                                                     *");
			    ls.println("* then the file obiwan.out will end up as:                            *");
			    ls.println("* This is an MCNP input deck                                          *");
			    ls.println("* c Cells                                                             *");
			    ls.println("* 1 1 -19.05 -1 imp:n=1 imp:p=1                                       *");
			    ls.println("* 2 1 0.9982 1 -2 imp:n=1 imp:p=1                                     *");
			    ls.println("* 999 0 1 imp:n=0 imp:p=0                                             *");
			    ls.println("* 2 2 0.9982 1 -2 imp:n=1 imp:p=1                                     *");
			    ls.println("* 999 0 2 imp:n=0 imp:p=0                                             *");
			    ls.println("* 2 3 0.9982 1 -2 imp:n=1 imp:p=1                                     *");
			    ls.println("* 999 0 3 imp:n=0 imp:p=0                                             *");
			    ls.println("* 2 4 0.9982 1 -2 imp:n=1 imp:p=1                                     *");
			    ls.println("* 999 0 4 imp:n=0 imp:p=0                                             *");
			    ls.println("* 2 5 0.9982 1 -2 imp:n=1 imp:p=1                                     *");
			    ls.println("* 999 0 5 imp:n=0 imp:p=0                                             *");
			    ls.println("*                                                                     *");
			    ls.println("* c Surfaces                                                          *");
			    ls.println("* 1 sph 5.0                                                           *");
			    ls.println("* 2 sph 35.48                                                         *");
			    ls.println("*                                                                     *");
			    ls.println("* c Data                                                              *");
			    ls.println("* kcode 1000                                                          *");
			    ls.println("* ksrc 0 0 0                                                          *");
			    ls.println("*                                                                     *");
				ls.println("***********************************************************************");
				System.exit(0);
			}
			
		    // arg[0] names the settings file; all five settings are read and echoed before the
		    // input file is opened.
		    Koffi kof = new Koffi(arg[0]);
		    String symbol = kof.readString("symbol");
		    String inputFile = kof.readString("inputfile");
		    String outputFile = kof.readString("outputfile");
		    int first = kof.readInt("first");
		    int last = kof.readInt("last");
		    ls.println("  Input file: "+inputFile);
		    ls.println(" Output file: "+outputFile);
		    ls.println("      Symbol: "+symbol);
		    ls.println("       first: "+first);
		    ls.println("        last: "+last);
		    
		    // DataInputStream.readLine ends a line at \n, \r or \r\n and turns each byte into one
		    // char, so the input is read as single-byte text.
		    FileInputStream fis = new FileInputStream( inputFile );
			DataInputStream input = new DataInputStream( fis);
			// The output is opened only after the input stream, so if FileInputStream fails, this
			// line is never reached.
			obiwan = new LimitedPrintStream( outputFile );
			
			
			// put file into array
			Vector<String> v = new Vector<String>();
			// Every line is stored in v. start tracks the 0-based index of the first line containing
			// symbol, and end the index of the last. For example, symbol on lines 3 and 6 gives
			// start=3 and end=6, and lines 4 and 5 join the block even without the symbol.
			String text = input.readLine();
			// i counts the lines read so far. start = -1 means no symbol has been seen yet. end
			// starts at 0 only as a placeholder, since the first matching line overwrites it.
			int start = -1, end = 0, i = 0;
			while (text != null) {
				v.add(text);
				if (text.indexOf(symbol) != -1) {
					end = i;
					if (start<0) start = end;
				}
				text = input.readLine();
				i++;
			}
			// Shows the 0-based block bounds. They are labelled i1 and i2 but held in start and end.
			ls.println("\n i1 = "+start+"\n i2 = "+end);
			// Without the symbol there is no block: every line is copied once, unchanged.
			if (start<0) { start = v.size(); end = start-1; }
			
			for (i=0; i<start;i++) {
				obiwan.println(v.get(i));
			}
			
			// end becomes an exclusive end, so the block is lines start to end-1.
			end++;
			// The block is written last-first+1 times; for example, first=1 and last=5 give five
			// copies, numbered 1 to 5. If last is below first, this loop never runs and the block
			// is left out of the output. With no symbol, end equals start here, so the inner loop
			// writes nothing.
			for (i=first; i<(last+1); i++) {
				for (int j=start; j<end; j++) {
					String s = v.get(j);
					// replace reads symbol as literal text, as indexOf does. The replacement is just
					// the digits of i.
					obiwan.println(s.replace(symbol,""+i));
				}
			}
			// The suffix runs from the exclusive end to the last stored line. When there is no
			// symbol, end equals v.size(), so nothing is written.
			for (i=end; i<v.size(); i++) {
				obiwan.println(v.get(i));
			}
			// This line is reached only if every read and write above finished without an
			// exception.
			ls.println("\n\n  Outfile created: "+outputFile);
		} catch(Exception ex) {
			// The exception text goes to standard output, and printStackTrace writes the trace to
			// standard error.
			System.out.println(ex.toString());
			ex.printStackTrace();
		}

	}

}
