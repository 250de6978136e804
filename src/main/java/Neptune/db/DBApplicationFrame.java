/*
 * Swing editor for an RCH database: a file is read into a DB, and its records, their entries and
 * each entry's categories are shown in three linked lists, with the category lines in a text area.
 * Selection flows downward: choosing a record rebuilds the entry list, which clears the entry and
 * rebuilds the categories, which clears the text area, so a lower level is always reset when a
 * higher one changes. List index i always means element i of the matching Vector, which is why
 * entries are sorted before they are listed. Saving writes the whole DB back through CreateNewRCH.
 */
package Neptune.db;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The DB Editor. Three lists show the records of the open RCH file, the entries of the selected
 * record and the categories of the selected entry; the lines of the selected category are shown in
 * an editable area below, and every edit there is stored back into the DB at once.
 */
public class DBApplicationFrame extends JFrame implements ActionListener {
	static final String TITLE = "DB Editor - ";

	DB db = null;
	DBRecord currentRecord = null;
	DBEntry currentEntry = null;
	/** Null while the text area is being filled, so that filling it is not taken as an edit. */
	DBCategory currentCategory = null;

	JList recordList = new JList();
	JList entryList = new JList();
	JList categoryList = new JList();
	JTextArea lineArea = new JTextArea();

	JMenuItem fileOpen = new JMenuItem("Open RCH...");
	JMenuItem fileSave = new JMenuItem("Save");
	JMenuItem fileSaveAs = new JMenuItem("Save As...");
	JMenuItem fileExit = new JMenuItem("Exit");
	JMenuItem editAddEntry = new JMenuItem("Add Entry...");
	JMenuItem editDeleteEntry = new JMenuItem("Delete Entry");
	JMenuItem editAddCategory = new JMenuItem("Add Category...");
	JMenuItem editDeleteCategory = new JMenuItem("Delete Category");

	public DBApplicationFrame(String title) {
		super(title);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar mb = new JMenuBar();
		JMenu file = new JMenu("File");
		JMenu edit = new JMenu("Edit");
		file.add(fileOpen);
		file.add(fileSave);
		file.add(fileSaveAs);
		file.addSeparator();
		file.add(fileExit);
		edit.add(editAddEntry);
		edit.add(editDeleteEntry);
		edit.addSeparator();
		edit.add(editAddCategory);
		edit.add(editDeleteCategory);
		mb.add(file);
		mb.add(edit);
		setJMenuBar(mb);
		JMenuItem items[] = { fileOpen, fileSave, fileSaveAs, fileExit,
				editAddEntry, editDeleteEntry, editAddCategory, editDeleteCategory };
		// This frame is the one listener for every menu item, and actionPerformed tells the items
		// apart by their source.
		for (int i=0 ; i<items.length ; i++)
			items[i].addActionListener(this);

		JPanel lists = new JPanel(new GridLayout(1, 3));
		lists.add(titled(recordList, "Records"));
		lists.add(titled(entryList, "Entries"));
		lists.add(titled(categoryList, "Categories"));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, lists, titled(lineArea, "Lines"));
		split.setResizeWeight(0.5);
		getContentPane().add(split, BorderLayout.CENTER);

		recordList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int i = recordList.getSelectedIndex();
				// Index i maps straight into the DB's record Vector because open fills the list in
				// that order; -1 (no selection) clears the record.
				currentRecord = (i < 0) ? null : (DBRecord) db.getRecord().elementAt(i);
				showEntries();
			}
		});
		entryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int i = entryList.getSelectedIndex();
				// This index is valid only because showEntries lists the entries in the Vector's
				// current, sorted order.
				currentEntry = (i < 0) ? null : (DBEntry) currentRecord.getEntries().elementAt(i);
				showCategories();
			}
		});
		categoryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int i = categoryList.getSelectedIndex();
				// Categories are listed in Vector order without sorting, so the index is used as
				// it stands.
				showLines((i < 0) ? null : (DBCategory) currentEntry.getCategories().elementAt(i));
			}
		});
		// Every change stores the whole text back into the category at once; there is no separate
		// apply step.
		lineArea.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { storeLines(); }
			public void removeUpdate(DocumentEvent e) { storeLines(); }
			public void changedUpdate(DocumentEvent e) { storeLines(); }
		});
		showLines(null);
	}

	private static JScrollPane titled(java.awt.Component c, String title) {
		JScrollPane sp = new JScrollPane(c);
		sp.setBorder(javax.swing.BorderFactory.createTitledBorder(title));
		// Single selection makes getSelectedIndex the one item that the listeners act on.
		if (c instanceof JList)
			((JList) c).setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		return sp;
	}

	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		try {
			if (s == fileOpen) {
				JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
				if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					open(fc.getSelectedFile().getPath());
			}
			else if (s == fileSave) {
				// Save writes to db.getName(), which Save As updates to the chosen path; with no
				// DB open it does nothing.
				if (db != null)
					db.CreateNewRCH(db.getName());
			}
			else if (s == fileSaveAs) {
				JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
				if ( (db != null) && (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) ) {
					// The file is written before the name changes, so a failed write leaves the
					// old name and title in place.
					db.CreateNewRCH(fc.getSelectedFile().getPath());
					db.setName(fc.getSelectedFile().getPath());
					setTitle(TITLE+db.getName());
				}
			}
			else if (s == fileExit)
				System.exit(0);
			else if (s == editAddEntry)
				addEntry(JOptionPane.showInputDialog(this, "Entry name or declaration:"));
			else if ( (s == editDeleteEntry) && (currentEntry != null) ) {
				// Removal is by identity from the sorted Vector, and showEntries then clears the
				// entry selection.
				currentRecord.getEntries().removeElement(currentEntry);
				showEntries();
			}
			else if (s == editAddCategory)
				addCategory(JOptionPane.showInputDialog(this, "Category name:"));
			else if ( (s == editDeleteCategory) && (categoryList.getSelectedIndex() >= 0) ) {
				currentEntry.getCategories().removeElementAt(categoryList.getSelectedIndex());
				showCategories();
			}
		} catch (IOException ee) {
			// Every IOException from opening or saving ends here as a message dialog instead of
			// leaving the handler.
			JOptionPane.showMessageDialog(this, ee.toString(), "DB Editor", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Reads an RCH file and shows its records; the title shows the file. */
	void open(String path) throws IOException {
		db = new DB(path);
		setTitle(TITLE+path);
		Vector names = new Vector();
		for (int i=0 ; i<db.getRecord().size() ; i++)
			names.addElement(((DBRecord) db.getRecord().elementAt(i)).getName());
		recordList.setListData(names);
		// The new DB's records start unselected, so the lower lists and the text area are emptied.
		currentRecord = null;
		showEntries();
	}

	/** A new entry is added to the selected record, which is sorted again, and selected. */
	void addEntry(String header) {
		// Cancel gives null and blank input is ignored; with no record chosen there is nowhere to
		// add the entry.
		if ( (currentRecord == null) || (header == null) || (header.trim().length() == 0) )
			return;
		// The marker is prefixed because the DBEntry constructor drops the first character of the
		// line it receives.
		DBEntry entry = new DBEntry(DBEntry.MARKER+header);
		currentRecord.getEntries().addElement(entry);
		currentRecord.alphabetize();
		showEntries();
		// Sorting moves the new entry, so its position is looked up after showEntries instead of
		// being taken as the last one.
		entryList.setSelectedIndex(currentRecord.getEntries().indexOf(entry));
	}

	/** A new empty category is added at the end of the selected entry and selected. */
	void addCategory(String name) {
		if ( (currentEntry == null) || (name == null) || (name.trim().length() == 0) )
			return;
		currentEntry.getCategories().addElement(new DBCategory(DBEntry.CATEGORY_MARKER+name));
		showCategories();
		categoryList.setSelectedIndex(currentEntry.getCategories().size()-1);
	}

	/** Lists the entries of the selected record, by name, in alphabetical order. */
	void showEntries() {
		Vector names = new Vector();
		// Cleared first so that an entry of the previously chosen record is never kept with this
		// record's list.
		currentEntry = null;
		if (currentRecord != null) {
			// Sorting here keeps the list order equal to the Vector order that the entry listener
			// indexes into.
			currentRecord.alphabetize();
			for (int i=0 ; i<currentRecord.getEntries().size() ; i++)
				names.addElement(((DBEntry) currentRecord.getEntries().elementAt(i)).getName());
		}
		entryList.setListData(names);
		showCategories();
	}

	void showCategories() {
		Vector names = new Vector();
		if (currentEntry != null)
			for (int i=0 ; i<currentEntry.getCategories().size() ; i++)
				names.addElement(((DBCategory) currentEntry.getCategories().elementAt(i)).getName());
		categoryList.setListData(names);
		showLines(null);
	}

	/** Shows one line of the category per line of the text area; null clears and locks the area. */
	void showLines(DBCategory c) {
		// Cleared before setText so that the document events fired while filling the area reach
		// storeLines with nothing to store into; it is set again only once the text is in place.
		currentCategory = null;
		StringBuffer sb = new StringBuffer();
		if (c != null)
			for (int i=0 ; i<c.getLine().size() ; i++) {
				if (i > 0)
					sb.append('\n');
				sb.append((String) c.getLine().elementAt(i));
			}
		lineArea.setText(sb.toString());
		lineArea.setCaretPosition(0);
		lineArea.setEditable(c != null);
		currentCategory = c;
	}

	/** Stores the text area back into the shown category, one line per text line. */
	void storeLines() {
		if (currentCategory == null)
			return;
		Vector v = new Vector(10, 10);
		String text = lineArea.getText();
		if (text.length() > 0) {
			// The -1 limit keeps trailing empty strings, so text ending in a newline stores an
			// empty last line; an empty area stores no lines at all rather than one empty line.
			String lines[] = text.split("\n", -1);
			for (int i=0 ; i<lines.length ; i++)
				v.addElement(lines[i]);
		}
		// The category receives a fresh Vector on every change, replacing its old lines.
		currentCategory.setLine(v);
	}
}
