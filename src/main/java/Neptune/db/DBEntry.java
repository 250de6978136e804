/*
 * Parses and writes one '@' entry of an RCH file: the header line, then the '*' categories under
 * it, each read by DBCategory from the same reader. Reading stops at the next entry or record
 * header, which is pushed back so that the enclosing record reader sees it.
 */
package Neptune.db;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/* One named entry of a DB record: its header line and its categories. */
public class DBEntry {
	/** First character of an entry header line, e.g. "@public class DB". */
	public static final char MARKER = '@';
	/** First character of a category header line, e.g. "*Purpose"; DBCategory drops it. */
	public static final char CATEGORY_MARKER = '*';

	private Vector Category = new Vector(10,10);
	private String header;
	private String name;

	public String getName() {
		return name;
	}
	public Vector getCategories() {
		return Category;
	}

	/**
	 * The header is kept as written (without the marker) and the name is its short form through
	 * DB.Shorten, so "@public class Foo<T>" is named "Foo".
	 */
	public DBEntry(String line0) {
		// Only the full header is written back by writeEntry; the short name is used for listing
		// and sorting.
		header = line0.substring(1);
		name = DB.Shorten(header);
	}

	/**
	 * Reads the categories that follow the header. Other lines are skipped; an entry or record
	 * header ends the entry and is given back to the caller by mark/reset.
	 */
	public DBEntry(String line0, BufferedReader D) throws IOException {
		this(line0);
		String line;
		// Each line is read only after a mark, so a header that ends the entry can be unread with
		// reset.
		D.mark(5000);
		line = D.readLine();
		while (line != null) {
			if (endsBody(line, MARKER)) {
				D.reset();
				return;
			}
			// Lines that come before the first category and are neither headers nor category lines
			// are dropped and not written back.
			if ( (line.length() > 0) && (line.charAt(0)==CATEGORY_MARKER) )
				Category.addElement(new DBCategory(line, D));
			D.mark(5000);
			line = D.readLine();
		}
	}

	/**
	 * True for a record header ("#..." after trimming, as DB reads it) and for a line starting
	 * with the given marker.
	 */
	static boolean endsBody(String line, char marker) {
		return line.trim().startsWith("#") || ( (line.length() > 0) && (line.charAt(0)==marker) );
	}

	public void writeEntry(DataOutputStream rch) throws IOException {
		DBCategory c;
		rch.writeBytes(MARKER+header+"\n");
		for (int j=0 ; j<Category.size() ; j++) {
			c = (DBCategory) Category.elementAt(j);
			rch.writeBytes(CATEGORY_MARKER+c.getName()+"\n");
			c.writeLines(rch);
		}
	}
}
