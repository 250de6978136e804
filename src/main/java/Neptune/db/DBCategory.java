package Neptune.db;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/* A single category of the DB file. */
public class DBCategory {
	private Vector Line = new Vector(10,10);
	private String	name;

	public String getName() {
		return name;
	}
	public Vector getLine() {
		return Line;
	}

	public void setLine(Vector line) {
		Line = line;
	}
	
	
	/**
	 * Each line gets back the leading space the reader strips, so the output parses the same way.
	 */
	public void writeLines(DataOutputStream rch) throws IOException {
			for (int i=0 ; i<Line.size() ; i++)
				rch.writeBytes(" "+((String)Line.elementAt(i))+"\n");
	}
	
	public DBCategory(String line0, BufferedReader D) throws IOException { 
		name = new String(line0.substring(1));
		name.trim(); 
		// The limit lets the reader step back over one line of up to 5000 characters.
		D.mark(5000);
		String line = D.readLine();
		// A blank line becomes a single space, so it stays in the category as an empty entry
		// instead of ending it. A header on the file's last line has no body (line is null).
		if ((line != null) && (line.length()==0))
			line = " ";
		// Body lines are those starting with a space; the first line without one ends the
		// category.
		while ( (line != null) && (line.length()!=0) && (line.charAt(0)==' ') ) {
			line = line.substring(1);
			line.trim();
			Line.addElement(line);
			if (D.ready()) {
				D.mark(5000);
				line = D.readLine();
				if (line.length()==0)
					line = " ";
			}
			else
				line = null;
		}
		// Step back so the line that ended this category is read again by the caller, also
		// when it is the file's last line
		if (line != null)
			D.reset(); 
	} 
	public DBCategory(String line0) { 
		// The first character of line0 is dropped, so an empty line0 throws.
		name = new String(line0.substring(1));
		name.trim(); 
	} 
	public DBCategory(String line0, Vector V) { 
		int j;
		name = line0.substring(1);
		for (j=0 ; j<V.size() ; j++)
			Line.addElement((String)V.elementAt(j)); 
	} 
	public DBCategory(String s1, String s2) { 
		name = s1.substring(1);
		Line.addElement(s2);
	} 
	public int toScreen() { 
		int l;
		String sl;
		System.out.println("  Category: "+name); 
		for (l=0 ; l<Line.size() ; l++) {
			sl = (String) Line.elementAt(l);
			System.out.println("    >"+sl); 
		}
		return 0; 
	} 
}
