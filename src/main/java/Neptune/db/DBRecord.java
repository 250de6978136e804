/*
 * Parses and writes one '#' record of an RCH file: its name and the '@' entries that follow, each
 * parsed by DBEntry from the shared reader until the next record header.
 */
package Neptune.db;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/* One record of the DB file: a "#Name" header and its entries. */
public class DBRecord {
	/** The last record read under each of these names; DB clears and sets them. */
	public static DBRecord ClassRecord, StructureRecord, MethodRecord, MemberRecord;

	private Vector Entry = new Vector(10,10);
	private String name;

	public String getName() {
		return name;
	}
	public Vector getEntries() {
		return Entry;
	}

	/**
	 * Reads the entries up to the next record header, which is given back by mark/reset so that
	 * DB reads it next. Lines that are not entry headers are skipped, as DB skips them.
	 */
	public DBRecord(String line0, BufferedReader D) throws IOException {
		// The text after '#' is trimmed, so "# Class " is named "Class".
		name = line0.substring(1).trim();
		String line;
		D.mark(5000);
		line = D.readLine();
		while (line != null) {
			// With '#' as the marker only a record header ends the record; entry headers are
			// handled just below.
			if (DBEntry.endsBody(line, '#')) {
				D.reset();
				return;
			}
			if ( (line.length() > 0) && (line.charAt(0)==DBEntry.MARKER) )
				Entry.addElement(new DBEntry(line, D));
			D.mark(5000);
			line = D.readLine();
		}
	}

	/** Sorts the entries by name. */
	public void alphabetize() {
		// String.compareTo orders by char value, so upper-case names sort before lower-case ones,
		// for example Zeta before alpha.
		Entry.sort((a, b) -> ((DBEntry) a).getName().compareTo(((DBEntry) b).getName()));
	}

	public void writeRecord(DataOutputStream rch) throws IOException {
		rch.writeBytes("#"+name+"\n");
		for (int j=0 ; j<Entry.size() ; j++)
			((DBEntry) Entry.elementAt(j)).writeEntry(rch);
	}
}
