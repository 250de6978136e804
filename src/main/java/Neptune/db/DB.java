/*
 * Loads a text database into DBRecord objects and can write them out again as an RCH file. The
 * file-reading constructor looks for lines starting with '#'. For each one, DBRecord reads that
 * record's body from the same reader, and the record is then alphabetized and appended. Records
 * named Class, Structure, Method and Member are also published through static fields on DBRecord.
 * CreateNewRCH writes the records in list order.
 */
package Neptune.db;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class DB {
	
	/**
	 * Holds DBRecord objects in file order; getRecord hands out this same vector, not a copy.
	 */
	private  Vector Record;
	String name;

	public void setName(String name) {
		this.name = name;
	}

	public DB() {
		Record = new Vector(10, 10);
	}
	public DB(int n) {
		Record = new Vector(n, n);
	}
	public DB(String Filename) throws FileNotFoundException, IOException {

		FileInputStream dFile = new FileInputStream(name = Filename);
		BufferedReader dStream = new BufferedReader(new InputStreamReader(dFile));
		String line;
		DBRecord r;
		
		Record = new Vector(10, 10);
		// Cleared first so a record from an earlier load does not stay published when this file
		// has no record of that name.
		DBRecord.ClassRecord=null;
		DBRecord.StructureRecord=null;
		DBRecord.MethodRecord=null;
		DBRecord.MemberRecord=null;
		
		try {
			line = dStream.readLine().trim();
			while (line != null) {
				line = line.trim();
				if ( (line.length() > 0) && (line.charAt(0)=='#') ) {
					r = new DBRecord(line, dStream);
					if (r.getName().compareTo("Class")==0) 
						DBRecord.ClassRecord = r;
					if (r.getName().compareTo("Structure")==0) 
						DBRecord.StructureRecord = r;
					if (r.getName().compareTo("Method")==0) 
						DBRecord.MethodRecord = r;
					if (r.getName().compareTo("Member")==0) 
						DBRecord.MemberRecord = r;
					r.alphabetize();
					Record.addElement(r);
				}
				// The loop ends once ready() reports no more input, since line is then set to
				// null.
				if (dStream.ready())
					line = dStream.readLine();
				else
					line = null;
		}
			dStream.close();
		} catch (IOException ee) {
			System.out.println(ee.toString());
			throw ee;
		}
	}

	public void CreateNewRCH(String RCHFilename) throws IOException {
		FileOutputStream RCHfile = new FileOutputStream(RCHFilename);
		DataOutputStream RCHOut = new DataOutputStream(RCHfile);
		int j;

		for (j=0 ; j<Record.size() ; j++)
			((DBRecord) Record.elementAt(j)).writeRecord(RCHOut);
		
		RCHOut.close();
	}

	/**
	 * Cuts off a generic part and any leading words: "public Vector<String>" becomes "public
	 * Vector" at the '<', then "Vector" after the last space.
	 */
	public static String Shorten(String S) {
		int space, leftbracket;
		S = S.trim();
		leftbracket = S.indexOf('<');
		if (leftbracket < 0)
			leftbracket = S.length();
		else
			S = S.substring(0, leftbracket);
		space = S.lastIndexOf(' ') + 1;
		if (space > 0)
			S = S.substring(space, leftbracket);
		return S;
	}
	
	/**
	 * Linear search giving the index of the first DBEntry whose name matches exactly, or -1 if
	 * none does.
	 */
	public static int nameIndexOf(Vector v, String name) {
		int i;
		for (i=0 ; i<v.size() ; i++)
			if (((DBEntry)v.elementAt(i)).getName().compareTo(name)==0)
				return i;
		return -1;
	}
	
	public static void main(String[] argv) throws FileNotFoundException, IOException {
		DB test;

		if (argv.length==0) {
			System.out.println(" No filename given.");
			return;
		}
		System.out.println("Creating the DB database...");
		test = new DB(argv[0]);
		System.out.println("Creating the new RCH file...");
		if (argv.length>1)
			test.CreateNewRCH(argv[1]);
	}
	public String getName() {
		return name;
	}
	public Vector getRecord() {
		return Record;
	}
}
