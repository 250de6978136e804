/*
 * Keeps selected blocks of lines from a text report: main joins the lines of the file named by its
 * first argument with newlines, dars scans that string line by line through readLine, and the kept
 * lines are written to dars.out. readLine and dars share the static position cursor, so dars
 * resets it before each scan.
 */
package Neptune.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DARS {
    /**
     * Index in the scanned string where readLine starts next, just past the last newline it
     * consumed.
     */
    static int position = 0;

    public static void main(String args[])throws FileNotFoundException,IOException{
	if(args.length==0){
	    System.out.println( " No argument given.");
	    return;
	}
	FileInputStream fis = new FileInputStream(args[0]);
	DataInputStream in = new DataInputStream(fis);
	FileOutputStream fos = new FileOutputStream("dars.out");
	DataOutputStream out = new DataOutputStream(fos);
	try{
	    String line = in.readLine();
	    StringBuffer s = new StringBuffer();
	    while(line!=null){
		s.append(line+"\n");
		line = in.readLine();
	    }
	    // writeBytes keeps only the low byte of each char.
	    out.writeBytes(dars(s.toString()));
	    System.out.println(" Output written to DARS.OUT");
	    in.close();
	    out.close();
	} catch( IOException e ) {
	    System.out.println( e.toString() );
        }
    }

    public static String dars(String doc){
	// print opens at any heading tested below and closes at a blank or underscore line; credit
	// opens only at the credits heading and closes only at an underscore line, so blank lines in
	// that section are kept.
	boolean print = false, credit = false;
	StringBuffer s = new StringBuffer();
	StringBuffer out = new StringBuffer();
	// start scanning from the beginning of the document
	position = 0;
	String line = readLine(doc);
	while(line!=null){
	    line = line.trim();
	    if(line.toLowerCase().startsWith("no  "))
		print = true;
	    if(line.toLowerCase().startsWith("needs:"))
		print = true;
	    if(line.toLowerCase().startsWith("--> needs:"))
		print = true;
	    if(line.toLowerCase().startsWith("60 hour"))
		print = true;
	    if(line.toLowerCase().startsWith("prepared:"))
		print = true;
	    if(line.toLowerCase().startsWith("the following credits"))
		{print = true; credit = true;}
	    if(line.endsWith("GPA"))
		print = true;
	    // Openers are tested before and closers after this append, so both the opening line and
	    // the closing blank or underscore line are kept; e.g. "Needs: 3", "ENG 101", "" yields all
	    // three.
	    if(print || credit)
		s.append(line+"\n");
	    if(line.startsWith("_"))
		print = false;
	    if(line.startsWith("_"))
		credit = false;
	    if(line.length()==0)
		print = false;
	    line = readLine(doc);
	}
	return s.toString();
    }

    /**
     * Returns the text from position up to the next newline and moves past that newline; a last
     * line without a newline is returned once; returns null at the end of the text.
     */
    static String readLine(String s){
	int fp=position, np=0;
	if(fp>=s.length())return null;
	np = s.indexOf('\n',fp);
	if(np==-1)np=s.length();
	position=np+1;
	return s.substring(fp,np);
    }

}
