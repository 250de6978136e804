/*
 * Exercises the RCH text format, where # opens a record, @ an entry, * a category, and the lines
 * after a category form its body. The tests check that DB.main writes entries sorted by name and
 * that a second pass reproduces the file byte for byte. They also check that DBApplicationFrame
 * edits, deletes and saves through its widgets, and that records and categories ending at the
 * file's last line still parse.
 */
package Neptune.db;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBTest {
	/**
	 * The stray first line precedes any record and is expected to vanish. Zeta comes before Alpha
	 * so that sorting shows, and the blank body line checks how empty lines are kept.
	 */
	static final String SAMPLE = "stray line\n#Class\n@public class Zeta<T>\n*Purpose\n   indented\n\n text\n"
			+ "*Methods\n public Zeta()\n@public class Alpha\n*Purpose\n one\n#Member\n@private Vector Record\n*Type\n Vector\n";

	@TempDir
	Path tmp;

	Path write(String name, String text) throws Exception {
		return Files.writeString(tmp.resolve(name), text);
	}

	static DBEntry entry(DB db, int r, int e) {
		// The collections are used as raw Vectors, so each element is cast.
		return (DBEntry) ((DBRecord) db.getRecord().elementAt(r)).getEntries().elementAt(e);
	}

	static DBCategory category(DB db, int r, int e, int c) {
		return (DBCategory) entry(db, r, e).getCategories().elementAt(c);
	}

	@Test
	void mainWritesAlphabetizedCopyThatReadsBackTheSame() throws Exception {
		Path in = write("in.rch", SAMPLE), out1 = tmp.resolve("out1.rch"), out2 = tmp.resolve("out2.rch");
		DB.main(new String[] { in.toString(), out1.toString() });
		DB.main(new String[] { out1.toString(), out2.toString() });
		// Body lines keep their one-space prefix on output, and the blank body line comes back as
		// a single space.
		assertEquals("#Class\n@public class Alpha\n*Purpose\n one\n@public class Zeta<T>\n*Purpose\n   indented\n \n text\n"
				+ "*Methods\n public Zeta()\n#Member\n@private Vector Record\n*Type\n Vector\n", Files.readString(out1));
		assertEquals(Files.readString(out1), Files.readString(out2));
	}

	@Test
	void frameEditsACategoryLineAndSavesIt() throws Exception {
		Path in = write("gui.rch", SAMPLE);
		DBApplicationFrame f = new DBApplicationFrame("DB Editor - (No RCH file opened yet)");
		try {
			f.open(in.toString());
			assertEquals("DB Editor - " + in, f.getTitle());
			f.recordList.setSelectedIndex(0);
			f.entryList.setSelectedIndex(1);
			f.categoryList.setSelectedIndex(0);
			// The area shows the body lines without their first column, joined by newlines: "
			// indented" becomes "  indented" and the blank line becomes empty.
			assertEquals("  indented\n\ntext", f.lineArea.getText());
			f.lineArea.setText("changed\nsecond");
			// Adding Notes gives Zeta three categories, and deleting the selected one leaves two.
			// The lines typed before it must still reach Purpose.
			f.addCategory("Notes");
			f.editDeleteCategory.doClick();
			// After sorting, index 0 is Alpha, so deleting it leaves Zeta as the record's only
			// entry.
			f.entryList.setSelectedIndex(0);
			f.editDeleteEntry.doClick();
			f.fileSave.doClick();
		} finally {
			f.dispose();
		}
		DB back = new DB(in.toString());
		assertEquals(1, ((DBRecord) back.getRecord().elementAt(0)).getEntries().size());
		assertEquals("Zeta", entry(back, 0, 0).getName());
		assertEquals(2, entry(back, 0, 0).getCategories().size());
		assertEquals(new Vector<>(java.util.List.of("changed", "second")), category(back, 0, 0, 0).getLine());
	}

	@Test
	void recordBoundariesAndTheLastLine() throws Exception {
		// A category ending at a record header on the file's last line, then a category header
		// on the last line.
		DB db = new DB(write("a.rch", "#Method\n@f\n*Body\n x\n#Member").toString());
		assertEquals(2, db.getRecord().size());
		// MemberRecord is expected to be the record just read. ClassRecord is expected to be null
		// because this file has no #Class, even when earlier tests read one.
		assertSame(db.getRecord().elementAt(1), DBRecord.MemberRecord);
		assertNull(DBRecord.ClassRecord);
		db = new DB(write("b.rch", "#Class\n@f\n*Body\n x\n*Empty\n").toString());
		assertEquals(0, category(db, 0, 0, 1).getLine().size());
		assertEquals("Empty", category(db, 0, 0, 1).getName());
		// Lines outside entries and categories are skipped; a blank body line is kept as "".
		db = new DB(write("c.rch", "#Class\nnote\n@f\nnote\n*Body\n\n x\n").toString());
		// "note" lines before the entry and before the category are dropped, while the blank body
		// line stays as "".
		assertEquals(new Vector<>(java.util.List.of("", "x")), category(db, 0, 0, 0).getLine());
	}
}
