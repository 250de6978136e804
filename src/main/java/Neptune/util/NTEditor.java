/*
 * A multi-file text editor built on Swing keeps every open file as an NTFile, and each NTFile has
 * its own text area and undo history. Only one file is shown at a time, in a shared scroll pane
 * above a line and column status field. The constructor runs setup, which builds the menus and
 * layout, and then creates the first NTFile; each NTFile adds itself to files and calls
 * makeCurrent, which rebuilds the View menu and swaps its text area into view. Every menu item
 * reports to the single NTEActionListener, which dispatches on the item's label; a label that
 * matches no command is taken as a file item from the View menu. The Find commands, the Replace
 * dialog and the Enter auto-indent share searchString and justFound. When the last file closes,
 * the program ends.
 */
package Neptune.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The frame's fields are the state shared by the inner classes: the list of open files, the file
 * being shown, search text and display settings.
 */
public class NTEditor extends JFrame
{
static int DELETE = 0;
/**
 * This is set only at the end of the constructor, so dialogs opened before then get a null owner.
 */
NTEditor me = null;
/**
 * Files are kept in the order they were opened. A file's index gives its View-menu position and
 * its Alt shortcut, and Exit works from index 0.
 */
Vector<NTFile> files = new Vector<NTFile>();
JScrollPane sp;
/**
 * The two colours and the font size are applied to each new text area in startoff, and the
 * Settings and Colors commands change them.
 */
Color bgColor = Color.white;
Color fgColor = Color.black;
int fontSize = 13;
/**
 * This one listener serves every menu item and picks the action by comparing the item's label
 * text.
 */
final NTEActionListener mal = new NTEActionListener ();
/**
 * The View menu is emptied and refilled by updateView on every switch of file.
 */
JMenu view = new JMenu ("View");
JMenuItem viewSplitwindow = new JMenuItem ("Split Window");
JMenuItem viewSizewindow = new JMenuItem ("Size Window");
JMenuItem viewClosewindow = new JMenuItem ("Close Window");

/**
 * Both Options items are fields so that makeCurrent can enable them by the current file's
 * extension.
 */
JMenuItem optionsTidy = new JMenuItem ("Tidy", KeyEvent.VK_T);
JMenuItem optionsAddJavaDoc = new JMenuItem ("Add JavaDoc comments", KeyEvent.VK_J);

JPanel jp = new JPanel ();
/**
 * Find sets this so that the next Enter released in the text area skips auto-indent once; indentIt
 * clears it.
 */
boolean justFound = false;
/**
 * setup first sets this to a placeholder area, and makeCurrent replaces it with the shown file's
 * area.
 */
JTextArea currentTa;
JTextField jtf;
NTFile currentFile = null;
int currentLine = 0;
int currentColumn = 0;
int currentCaretPosition = 0;
/**
 * This is the status text shown in the bottom field; the caret listener rewrites it on each caret
 * move.
 */
String memo = new String ("Line: (unknown) Column: (unknown)");
/**
 * The Find, Repeat Last Find and Replace dialog paths share this field. Cancelling the Find prompt
 * sets it to null.
 */
String searchString = "";
String replaceString;
JFrame replaceFrame;

public static void main (String [] args)
{
// Built on Swing's event thread, so that the first layout cannot race the building.
javax.swing.SwingUtilities.invokeLater (() -> {
// A failure while building the frame is printed to standard output and is not rethrown.
try {
	new NTEditor (args);
} catch (Exception t)
	{
	t.printStackTrace (System.out);
System.out.println("Got to 0");
	}
});
}

/**
 * setup must run before any NTFile is made, because makeCurrent puts the file's area into sp and
 * the caret listener writes to jtf.
 */
NTEditor (String [] args) throws Exception
{
// The default close operation is set to do nothing, so this handler decides whether the window
// really goes away.
addWindowListener (new WindowAdapter ()
                            {
                            public void windowClosing (WindowEvent e)
                            {
                            // each file is shown before it is asked about
                            makeCurrent (files.get (0));
                            while (files.get (0).exit ());
System.out.println("Got to 1");
                            }
                            });
System.out.println("Got to 2");
setup ();
System.out.println("Got to 3");
// With no argument an unnamed file is made, so Save, Close and Tidy have a file to work on.
if (args.length > 0)
	{
	try {
		open (args [0]);
System.out.println("Got to 4");
		} catch (Exception e)
			{// usually File Not Found: NTFile has already listed an empty file under that name
			// This refreshes the title and the View menu so that the listed name is shown.
			makeCurrent (currentFile);
System.out.println("Got to 5");
			}
	}
else
	new NTFile ();
// Only from here on do dialogs that pass me get the frame as their owner.
me = this;
System.out.println("Got to 7");
// The frame takes the preferred size of the 30 by 80 text area plus the status field.
pack ();
System.out.println("Got to 8");
}

/**
 * setup builds a placeholder text area and the menu bar. It lays out the content as the scroll
 * pane in the centre and the status field to the south.
 */
void setup ()
{
// This placeholder is shown only until the first file becomes current; it gets the same Enter
// handler as the file areas.
currentTa = new JTextArea (30, 80);
System.out.println("Got to 9");
currentTa.addKeyListener (new KeyListener ()
						{
						public void keyPressed (KeyEvent ke) {};
						public void keyReleased (KeyEvent ke)
							{
							// The indent runs on key release, after the area has already inserted
							// the newline, so indentIt finds the caret just past it.
							if (ke.getKeyCode () == KeyEvent.VK_ENTER)
								{
								indentIt ();
System.out.println("Got to 10");
								}
							};
						public void keyTyped (KeyEvent ke) {};
						}
						);
System.out.println("Got to 11");
setTitle ("            NTEditor");
System.out.println("Got to 12");
setBackground (bgColor);
System.out.println("Got to 13");
// Closing the window is left to the windowClosing handler, which may keep the window open when a
// file's prompt is cancelled.
setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
System.out.println("Got to 14");
setJMenuBar (createMenuBar ());
System.out.println("Got to 15");
setVisible (true);
System.out.println("Got to 16");
setLayout (new BorderLayout ());
System.out.println("Got to 17");
jp.setLayout (new BorderLayout ());
System.out.println("Got to 18");
getContentPane ().add (jp);
System.out.println("Got to 19");
sp = new JScrollPane (currentTa);
System.out.println("Got to 20");
jp.add (sp, BorderLayout.CENTER);
System.out.println("Got to 21");
// The status field starts with the unknown-position memo until the first caret event.
jtf = new JTextField (memo);
System.out.println("Got to 22");
jp.add (jtf, BorderLayout.SOUTH);
System.out.println("Got to 23");
}

/**
 * Each item's label becomes its action command, so a label must stay identical to the string
 * compared in actionPerformed, or the item falls through to the file-name branch.
 */
JMenuBar createMenuBar ()
{
// Make the JMenuBar itself.

JMenuBar mb = new JMenuBar ();
System.out.println("Got to 24");

// Add the File menu. 

	JMenu menu = new JMenu ("File");
System.out.println("Got to 25");
	menu.setMnemonic (KeyEvent.VK_F); 
System.out.println("Got to 26");
	// The int argument is the item's mnemonic within the open menu, not an accelerator.
	JMenuItem mi = new JMenuItem ("New", KeyEvent.VK_N);
System.out.println("Got to 27");
	mi.addActionListener (mal);
System.out.println("Got to 28");
	menu.add (mi);
System.out.println("Got to 29");
	mi = new JMenuItem ("Open...", KeyEvent.VK_O);
System.out.println("Got to 30");
	mi.addActionListener (mal);
System.out.println("Got to 31");
	menu.add (mi);
System.out.println("Got to 32");
	mi = new JMenuItem ("Save", KeyEvent.VK_S);
System.out.println("Got to 33");
	mi.addActionListener (mal);
System.out.println("Got to 34");
	menu.add (mi);
System.out.println("Got to 35");
	mi = new JMenuItem ("Save As...", KeyEvent.VK_A);
System.out.println("Got to 36");
	mi.addActionListener (mal);
System.out.println("Got to 37");
	menu.add (mi);
System.out.println("Got to 38");
	mi = new JMenuItem ("Close", KeyEvent.VK_C);
System.out.println("Got to 39");
	mi.addActionListener (mal);
System.out.println("Got to 40");
	menu.add (mi);
System.out.println("Got to 41");
	mi = new JMenuItem ("Print...", KeyEvent.VK_P);
System.out.println("Got to 42");
	mi.addActionListener (mal);
System.out.println("Got to 43");
	menu.add (mi);
System.out.println("Got to 44");
	mi = new JMenuItem ("Exit", KeyEvent.VK_X);
System.out.println("Got to 45");
	mi.addActionListener (mal);
System.out.println("Got to 46");
	menu.add (mi);
System.out.println("Got to 47");
	mb.add (menu);
System.out.println("Got to 48");


// Add the Edit Menu.

	menu = new JMenu ("Edit");
System.out.println("Got to 49");
	menu.setMnemonic (KeyEvent.VK_E);
System.out.println("Got to 50");
	mb.add (menu);
System.out.println("Got to 51");
	mi = new JMenuItem ("Cut");
System.out.println("Got to 52");
	// The char widens to an int key code, and upper-case letters equal their VK_ codes, so 'X'
	// with CTRL_MASK is Ctrl+X.
	mi.setAccelerator (KeyStroke.getKeyStroke ('X', Event.CTRL_MASK));
System.out.println("Got to 53");
	mi.addActionListener (mal);
System.out.println("Got to 54");
	menu.add (mi);
System.out.println("Got to 55");
	mi = new JMenuItem ("Copy");
System.out.println("Got to 56");
	mi.addActionListener (mal);
System.out.println("Got to 57");
	mi.setAccelerator (KeyStroke.getKeyStroke ('C', Event.CTRL_MASK));
System.out.println("Got to 58");
	menu.add (mi);
System.out.println("Got to 59");
	mi = new JMenuItem ("Paste");
System.out.println("Got to 60");
	mi.addActionListener (mal);
System.out.println("Got to 61");
	mi.setAccelerator (KeyStroke.getKeyStroke ('V', Event.CTRL_MASK));
System.out.println("Got to 62");
	menu.add (mi);
System.out.println("Got to 63");
	mi = new JMenuItem ("Clear");
System.out.println("Got to 64");
	// Delete with no modifier runs Clear, which removes the current selection.
	mi.setAccelerator (KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
System.out.println("Got to 65");
	mi.addActionListener (mal);
System.out.println("Got to 66");
	menu.add (mi);
System.out.println("Got to 67");
	mi = new JMenuItem ("Undo");
System.out.println("Got to 68");
	mi.setAccelerator (KeyStroke.getKeyStroke ('Z', Event.CTRL_MASK));
System.out.println("Got to 69");
	mi.addActionListener (mal);
System.out.println("Got to 70");
	menu.add (mi);
System.out.println("Got to 71");
	mi = new JMenuItem ("Redo");
System.out.println("Got to 72");
	mi.setAccelerator (KeyStroke.getKeyStroke ('Y', Event.CTRL_MASK));
System.out.println("Got to 73");
	mi.addActionListener (mal);
System.out.println("Got to 74");
	menu.add (mi);
System.out.println("Got to 75");

// Add the Search Menu.

	menu = new JMenu ("Search");
System.out.println("Got to 76");
	menu.setMnemonic (KeyEvent.VK_S);
System.out.println("Got to 77");
	mb.add (menu);
System.out.println("Got to 78");
	mi = new JMenuItem ("Find...", KeyEvent.VK_F);
System.out.println("Got to 79");
	mi.setAccelerator (KeyStroke.getKeyStroke ('F', Event.CTRL_MASK));
System.out.println("Got to 80");
	mi.addActionListener (mal);
System.out.println("Got to 81");
	menu.add (mi);
System.out.println("Got to 82");
	mi = new JMenuItem ("Repeat Last Find", KeyEvent.VK_L);
System.out.println("Got to 83");
	mi.addActionListener (mal);
System.out.println("Got to 84");
	mi.setAccelerator (KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
System.out.println("Got to 85");
	menu.add (mi);
System.out.println("Got to 86");
	mi = new JMenuItem ("Replace...", KeyEvent.VK_R);
System.out.println("Got to 87");
	mi.setAccelerator (KeyStroke.getKeyStroke ('R', Event.CTRL_MASK));
System.out.println("Got to 88");
	mi.addActionListener (mal);
System.out.println("Got to 89");
	menu.add (mi);
System.out.println("Got to 90");
	
// Add the View Menu.

	view.setMnemonic (KeyEvent.VK_V);
System.out.println("Got to 91");
	updateView ();
System.out.println("Got to 92");
	mb.add (view);
System.out.println("Got to 93");

// Add the Options Menu.

	menu = new JMenu ("Options");
System.out.println("Got to 94");
	menu.setMnemonic (KeyEvent.VK_O);
System.out.println("Got to 95");
	mb.add (menu);
System.out.println("Got to 96");
	mi = new JMenuItem ("Settings...", KeyEvent.VK_S);
System.out.println("Got to 97");
	mi.addActionListener (mal);
System.out.println("Got to 98");
	menu.add (mi);
System.out.println("Got to 99");
	mi = new JMenuItem ("Colors...", KeyEvent.VK_C);
System.out.println("Got to 100");
	mi.addActionListener (mal);
System.out.println("Got to 101");
	menu.add (mi);
System.out.println("Got to 102");
	// The Tidy and JavaDoc items are the field instances, so makeCurrent can enable or disable
	// them later.
	optionsTidy.addActionListener (mal);
System.out.println("Got to 103");
	menu.add (optionsTidy);
System.out.println("Got to 104");
	optionsAddJavaDoc.addActionListener (mal);
System.out.println("Got to 105");
	menu.add (optionsAddJavaDoc);
System.out.println("Got to 106");

// Add the Help Menu.

	menu = new JMenu ("Help");
System.out.println("Got to 107");
	menu.setMnemonic (KeyEvent.VK_H);
System.out.println("Got to 108");
	mb.add (menu);
System.out.println("Got to 109");
	mi = new JMenuItem ("Commands...", KeyEvent.VK_C);
System.out.println("Got to 110");
	mi.addActionListener (mal);
System.out.println("Got to 111");
	menu.add (mi);
System.out.println("Got to 112");
	mi = new JMenuItem ("About...", KeyEvent.VK_A);
System.out.println("Got to 113");
	mi.addActionListener (mal);
System.out.println("Got to 114");
	menu.add (mi);
System.out.println("Got to 115");
	mb.setVisible (true);
System.out.println("Got to 116");
	return mb;
}

// Our own inner class of NTFile.

private class NTFile
{
/**
 * A name starting with "(" marks a file that was never saved; Save and exit check that prefix to
 * choose Save As instead.
 */
String name = "(unnamed)";
/**
 * Each file has its own text area, so its text, caret and undo history survive switching to
 * another file.
 */
JTextArea ta;
/**
 * updateView replaces this with a new menu item on each rebuild, and the action listener finds a
 * file by comparing the event source with it.
 */
JMenuItem jmi;
boolean modifiedSinceLastSave = false;
/**
 * The caret listener saves this position, and makeCurrent restores it when the file is shown
 * again.
 */
int caretPosition = 0;
// Each file keeps its own history, so Undo and Redo act on the area that is showing.
final UndoManager undo = new UndoManager ();

/**
 * An unnamed empty file is registered and shown by startoff.
 */
NTFile () throws Exception
	{
	startoff ();
	}
void setJMI (JMenuItem jmi)
	{
	this.jmi = jmi;
System.out.println("Got to 117");
	}
/**
 * The area is configured and its listeners attached before the file joins files and becomes
 * current, since makeCurrent reads ta and name.
 */
void startoff ()
{
	ta = new JTextArea (30, 80);
System.out.println("Got to 118");
	Font ntef = new Font ("Monospaced", Font.PLAIN, fontSize);
System.out.println("Got to 119");
	ta.setFont (ntef);
System.out.println("Got to 120");
	ta.setForeground (fgColor);
System.out.println("Got to 121");
	ta.setBackground (bgColor);
System.out.println("Got to 122");
	ta.setEditable(true);
System.out.println("Got to 123");
	ta.setCaretPosition (0);
System.out.println("Got to 124");
	// The caret listener writes the position into currentFile, so it records into whichever file
	// is being shown.
	ta.addCaretListener (new NTECaretListener ());
System.out.println("Got to 125");
	watch ();
System.out.println("Got to 129");
	// The file is appended, so it takes the last View-menu slot and Alt shortcut.
	files.add (this);
System.out.println("Got to 130");
	makeCurrent (this);
System.out.println("Got to 131");
}

// One undo listener per document: startoff calls it for the first document, the constructors again
// after read has installed the loaded one. Edits mark this file as modified.
void watch ()
{
	ta.getDocument ().addUndoableEditListener	(new UndoableEditListener ()
										{
										public void undoableEditHappened (UndoableEditEvent e)
											{
											UndoableEdit edit = e.getEdit ();
System.out.println("Got to 126");
											// The UndoManager collects each edit, and the Undo and
											// Redo commands step through that history.
											undo.addEdit (edit);
System.out.println("Got to 127");
											// Because the constructors call watch again after
											// read, loading a file's text is not counted as an
											// edit; only later changes set this flag, and Tidy's
											// setText does too.
											modifiedSinceLastSave = true;
System.out.println("Got to 128");
											}
										}
										);
}

/**
 * Returns false only when the user cancels or closes the prompt, or the save fails; No closes
 * without saving. Close asks it of the current file; Exit loops on files.get(0).exit(), so each
 * file is offered in turn until one is cancelled or the last close ends the program.
 */
boolean exit ()
{
// true means the file was closed, false means it stays open.
boolean ret = true;
System.out.println("Got to 132");
        int result = 0;
System.out.println("Got to 133");
	if (modifiedSinceLastSave)
		{
		// A null parent centres the prompt on the screen rather than on the frame.
		result = JOptionPane.showConfirmDialog (null,
										"Save file before closing?",
										name + " has unsaved modifications",
										JOptionPane.YES_NO_CANCEL_OPTION
										);
System.out.println("Got to 134");
		// A "(" name was never saved: Save As, as Save does; left unsaved there, it counts as Cancel.
		if (result == JOptionPane.YES_OPTION && name.startsWith ("("))
			{
			saveAs ();
			if (modifiedSinceLastSave)
				result = JOptionPane.CANCEL_OPTION;
			}
		else if (result == JOptionPane.YES_OPTION)
			{
			save ();
			// a failed save leaves the file modified: it stays open, as on Cancel
			if (modifiedSinceLastSave)
				result = JOptionPane.CANCEL_OPTION;
			}
System.out.println("Got to 135");
		// NO_OPTION passes this test, so the file closes without saving.
		if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION)
			ret = false;
System.out.println("Got to 136");
		}
	if (ret)
		close ();
System.out.println("Got to 137");
	return ret;
}

/**
 * After removal, the file that followed the closed one is shown, or the new last one if it was
 * last. With [A,B,C], closing A shows B and closing C shows B.
 */
void close ()
{
int x = files.indexOf(this);
System.out.println("Got to 138");
files.remove (this);
System.out.println("Got to 139");
// With [A,B,C] and x = 0, the list becomes [B,C] and 1 < 2, so files.get(0), which is B, is shown.
if (x+1 < files.size ())
	{
	makeCurrent (files.get (x));
System.out.println("Got to 140");
	}
else
	if (files.size () == 0)
		{
		// When the last file closes the process ends here, so nothing after this runs.
		System.exit (0);
System.out.println("Got to 141");
		}
	else
		{
		makeCurrent (files.get (files.size () - 1));
System.out.println("Got to 142");
		}
}

/**
 * This writes to the current name. Callers send names starting with "(" to saveAs instead.
 */
void save ()
{
save (name);
System.out.println("Got to 143");
}

/**
 * The write replaces any existing file at fn, using FileWriter's platform default encoding.
 */
void save (String fn)
{
// A write failure is shown and leaves modifiedSinceLastSave true, so the next exit still prompts.
try {
	FileWriter fw = new FileWriter(fn);
System.out.println("Got to 144");
	fw.write (ta.getText ());
System.out.println("Got to 145");
	fw.close ();
System.out.println("Got to 146");
	// The name changes only after the write has finished, so a failed Save As keeps the old name.
	name = fn;
System.out.println("Got to 147");
	// makeCurrent is called again so the title, the View item and the Tidy and JavaDoc enablement
	// follow the new name.
	makeCurrent (currentFile);
System.out.println("Got to 148");
	modifiedSinceLastSave = false;
System.out.println("Got to 149");
} catch (Exception e)
	{
	JOptionPane.showMessageDialog (me, "Could not save " + fn + ": " + e, "Save", JOptionPane.ERROR_MESSAGE);
	}
}

/**
 * The chooser opens in the process's working directory. Cancelling leaves the file's name and
 * modified flag unchanged, which exit treats as Cancel.
 */
void saveAs ()
{
JFileChooser chooser = new JFileChooser();
System.out.println("Got to 150");
chooser.setCurrentDirectory(new File (
			java.lang.System.getProperty ("user.dir"))
			);
System.out.println("Got to 151");
int returnVal = chooser.showSaveDialog (me);
System.out.println("Got to 152");
if (returnVal == JFileChooser.APPROVE_OPTION)
    {
    System.out.println ("You chose to save as this file: " +
    							chooser.getSelectedFile().getName ());
System.out.println("Got to 153");
    try {
    	// The whole path is stored as the name, so later plain Saves go to the same place.
    	save (chooser.getSelectedFile().getPath ());
System.out.println("Got to 154");
    	} catch (Exception e)
    		{// assume the file is not found
    		try {
    			new NTFile ();
System.out.println("Got to 155");
    			currentFile.name = chooser.getSelectedFile().getPath ();
System.out.println("Got to 156");
		} catch (Exception t)
			{
			System.out.println (" Not supposed to get here.");
System.out.println("Got to 157");
			System.out.println (t.toString ());
System.out.println("Got to 158");
			t.printStackTrace (System.out);
System.out.println("Got to 159");
			System.exit (0);
System.out.println("Got to 160");
			}
    		}
    }
}

/**
 * startoff runs before the file is opened, so the file is already listed and shown even if opening
 * it throws.
 */
NTFile (String fn) throws Exception
	{
	startoff ();
System.out.println("Got to 161");
	name = fn;
System.out.println("Got to 162");
	// InputStreamReader decodes with the platform default charset, the same one FileWriter uses on
	// save.
	FileInputStream fis = new FileInputStream (name);
System.out.println("Got to 163");
	BufferedReader br = new BufferedReader
							(new InputStreamReader (fis));
System.out.println("Got to 164");
	// read installs a fresh document holding the file's text, with the reader also passed as its
	// description; watch then attaches an undo listener to that loaded document.
	ta.read (br, br);
	watch ();
System.out.println("Got to 165");
	// This second makeCurrent shows the real name in the title and the View menu and sets the Tidy
	// and JavaDoc enablement from its extension.
	makeCurrent (this);
System.out.println("Got to 166");
	}

/**
 * This works like the String constructor but takes the file picked in the Open chooser.
 */
NTFile (File f) throws Exception
	{
	startoff ();
System.out.println("Got to 167");
	// the whole path, so Save writes the file where it was read from
	name = f.getPath ();
System.out.println("Got to 168");
	FileInputStream fis = new FileInputStream (f);
System.out.println("Got to 169");
	BufferedReader br = new BufferedReader
							(new InputStreamReader (fis));
System.out.println("Got to 170");
	ta.read (br, br);
	watch ();
System.out.println("Got to 171");
	makeCurrent (this);
System.out.println("Got to 172");
	}
}

// end of NTFile class

void updateView ()
{
view.removeAll ();
System.out.println("Got to 173");
view.add (viewSplitwindow);
System.out.println("Got to 174");
// updateView runs at every switch of file; one listener each, or the item acts several times
if (viewSplitwindow.getActionListeners ().length == 0) viewSplitwindow.addActionListener (mal);
System.out.println("Got to 175");
viewSplitwindow.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_F6, Event.CTRL_MASK));
System.out.println("Got to 176");
view.add (viewSizewindow);
System.out.println("Got to 177");
viewSizewindow.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_F8, Event.CTRL_MASK));
System.out.println("Got to 178");
if (viewSizewindow.getActionListeners ().length == 0) viewSizewindow.addActionListener (mal);
System.out.println("Got to 179");
view.add (viewClosewindow);
System.out.println("Got to 180");
viewClosewindow.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_F4, Event.CTRL_MASK));
System.out.println("Got to 181");
if (viewClosewindow.getActionListeners ().length == 0) viewClosewindow.addActionListener (mal);
System.out.println("Got to 182");
view.add (new JSeparator ());
System.out.println("Got to 183");
for (int i=0; i < files.size (); i++)
	{
	NTFile ntf = files.get (i);
System.out.println("Got to 184");
	// A new item is made each time, so a renamed file shows its new name from the next rebuild
	// onward.
	JMenuItem jmi = new JMenuItem (ntf.name);
System.out.println("Got to 185");
	ntf.setJMI (jmi);
System.out.println("Got to 186");
	if (i < 9)
		{
		// '1' + i is an int key code: for i = 2 it is 51, which is VK_3, so the third file gets
		// Alt+3.
		jmi.setAccelerator (KeyStroke.getKeyStroke ('1' + i, Event.ALT_MASK));
System.out.println("Got to 187");
		}
	else
		{
		jmi.setAccelerator (KeyStroke.getKeyStroke ('8' + i, Event.ALT_MASK));
System.out.println("Got to 188");
		}
	// Each item is new, so adding the listener here gives it exactly one.
	jmi.addActionListener (mal);
System.out.println("Got to 189");
	view.add (jmi);
System.out.println("Got to 190");
	}
}

/**
 * The NTFile constructor does all the registering and showing; open only starts it.
 */
void open (String fileName) throws Exception
{
new NTFile (fileName);
System.out.println("Got to 191");
}

void makeCurrent (NTFile ntf)
{
// The View menu is rebuilt first so it lists any file added or renamed just before this call.
updateView ();
System.out.println("Got to 192");
currentFile = ntf;
System.out.println("Got to 193");
currentTa = currentFile.ta;
System.out.println("Got to 194");
// The length check stops repeated switches from stacking more Enter handlers on the same area.
if (currentTa.getKeyListeners ().length == 0)
	{
	currentTa.addKeyListener (new KeyListener ()
						{
						public void keyPressed (KeyEvent ke) {};
						public void keyReleased (KeyEvent ke)
							{
							if (ke.getKeyCode () == KeyEvent.VK_ENTER)
								{
								indentIt ();
System.out.println("Got to 195");
								}
							};
						public void keyTyped (KeyEvent ke) {};
						}
						);
	}
System.out.println("Got to 196");
// The scroll pane shows one view at a time, so this swaps the previous file's area out.
sp.setViewportView (currentTa);
System.out.println("Got to 197");
setTitle (currentFile.name + "            NTEditor");
System.out.println("Got to 198");
// The caret goes back to where the caret listener last recorded it for this file.
currentTa.setCaretPosition (currentFile.caretPosition);
System.out.println("Got to 199");
System.out.println("Got to 203");
// Focus moves to the shown area so typing and the Enter indent go to this file.
currentTa.requestFocus ();
System.out.println("Got to 204");
// A name such as "(unnamed)" has none of these endings, so both Tidy and JavaDoc stay disabled for
// unsaved files.
optionsTidy.setEnabled (currentFile.name.endsWith (".java")
						|| currentFile.name.endsWith (".php")
						|| currentFile.name.endsWith (".css"));
System.out.println("Got to 205");
optionsAddJavaDoc.setEnabled (currentFile.name.endsWith (".java"));
System.out.println("Got to 206");
}

void open (File f) throws Exception
{
new NTFile (f);
System.out.println("Got to 207");
}


class NTECaretListener implements CaretListener
{
/**
 * A bad offset from getLineOfOffset is caught and ignored, which leaves the last status text in
 * place.
 */
public void caretUpdate (CaretEvent ce)
	{
	try {
	currentLine = currentTa.getLineOfOffset (ce.getDot ()) + 1;
System.out.println("Got to 208");
	currentColumn = ce.getDot () - currentTa.getLineStartOffset (currentLine - 1) + 1;
System.out.println("Got to 209");
	memo = new String ("Line: " + currentLine + "    Column: " + currentColumn);
System.out.println("Got to 210");
	jtf.setText (memo);
System.out.println("Got to 211");
	currentFile.caretPosition = ce.getDot (); 
System.out.println("Got to 212");
	} catch (Exception e)
		{
		}
	}
};


// A kluge to translate event commands to actions.

class NTEActionListener implements ActionListener
{
/**
 * JMenuItem's action command defaults to its label, and compareTo returning 0 means the strings
 * are equal.
 */
public void actionPerformed (ActionEvent e)
{
String command = e.getActionCommand ();

if (command.compareTo ("New") == 0)
	{ // Create an arbitrarily named new file.
	try {
		// With two files already open, the new one makes the size 3 and is named "(unnamed3)"; the
		// "(" makes Save go to Save As.
		new NTFile ();
System.out.println("Got to 213");
		currentFile.name = "(unnamed" + files.size () + ")";
System.out.println("Got to 214");
		makeCurrent (currentFile);
System.out.println("Got to 215");
	    	} catch (Exception t)
	    		{
	    		}
	}

else if (command.compareTo ("Open...") == 0)
	{
	JFileChooser chooser = new JFileChooser();
System.out.println("Got to 216");
	chooser.setCurrentDirectory (new File (java.lang.System.getProperty ("user.dir")));
System.out.println("Got to 217");
	// The files are opened in selection order. An exception from one ends the loop, so the files
	// after it are not opened.
	chooser.setMultiSelectionEnabled (true);
System.out.println("Got to 218");
	int returnVal = chooser.showOpenDialog (me);
System.out.println("Got to 219");
	if (returnVal == JFileChooser.APPROVE_OPTION) 
	    {
   	 try {
		// This local array hides the field of the same name inside this block.
		File [] files = chooser.getSelectedFiles ();
System.out.println("Got to 220");
		for (int i=0; i < files.length; i++)
			{
			open (files [i]);
System.out.println("Got to 221");
			}
		} catch (Exception exc)
			{// assume file not found
			try
    			{
    			// the file that failed is already listed, empty, under its name
    			makeCurrent (currentFile);
System.out.println("Got to 222");
			} catch (Exception t)
				{
				System.out.println (" Not supposed to get here.");
System.out.println("Got to 224");
				System.out.println (t.toString ());
System.out.println("Got to 225");
				t.printStackTrace (System.out);
System.out.println("Got to 226");
				System.exit (0);
System.out.println("Got to 227");
				}
    			}
	    }
	}

else if (command.compareTo ("Save") == 0)
	{
	// The "(" prefix marks a file that has never been saved, so it has no path to write to.
	if (currentFile.name.startsWith ("("))
		{
		currentFile.saveAs ();// i.e., new name and location
System.out.println("Got to 228");
		}
	else
		{
		currentFile.save ();// i.e., the current location and name
System.out.println("Got to 229");
		}
	}

else if (command.compareTo ("Save As...") == 0)
	{
	currentFile.saveAs ();
System.out.println("Got to 230");
	}

else if (command.compareTo ("Close") == 0)
	{
	currentFile.exit ();// asks about unsaved modifications, as Exit does
System.out.println("Got to 231");
	}

else if (command.compareTo ("Print...") == 0)
	{
	try {
		// JTextArea.print shows the system print dialog, and its PrinterException is caught below.
		currentTa.print ();
System.out.println("Got to 232");
		} catch (Exception exc)
			{
			System.out.println (exc.toString ());
System.out.println("Got to 233");
			}
	}

else if (command.compareTo ("Exit") == 0)
	{
	// This uses the same sequence as the window's close handler, starting from the first file in
	// the list.
	makeCurrent (files.get (0));
	while (files.get (0).exit ());
System.out.println("Got to 234");
	}

else if (command.compareTo ("Cut") == 0)
	{
	currentTa.cut ();
System.out.println("Got to 235");
	}

else if (command.compareTo ("Copy") == 0)
	{
	currentTa.copy ();
System.out.println("Got to 236");
	}

else if (command.compareTo ("Paste") == 0)
	{
	currentTa.paste ();
System.out.println("Got to 237");
	}

else if (command.compareTo ("Clear") == 0)
	{
	// Replacing the selection with an empty string deletes it; with no selection nothing changes.
	currentTa.replaceSelection ("");
System.out.println("Got to 238");
	}


else if (command.compareTo ("Undo") == 0)
	{
	try {
    		// canUndo is checked first, and the catch covers an edit that still refuses.
    		if (currentFile.undo.canUndo ())
    			{
    			currentFile.undo.undo ();
System.out.println("Got to 239");
    			}
	} catch (CannotUndoException cue)
		{
		}
	}

else if (command.compareTo ("Redo") == 0)
	{
	try {
    		if (currentFile.undo.canRedo ())
    			{
    			currentFile.undo.redo ();
System.out.println("Got to 240");
    			}
	} catch (CannotRedoException cue)
		{
		}
	}

else if (command.compareTo ("Find...") == 0)
	{
	// justFound is set before the prompt so that the Enter confirming it does not indent. It is
	// cleared on cancel, when the prompt returns null.
	justFound = true;
System.out.println("Got to 241");
	searchString = JOptionPane.showInputDialog ("Text to find", searchString);
System.out.println("Got to 242");
	if (searchString == null)
		justFound = false;
System.out.println("Got to 243");
	if (currentTa != null)
		{
		if (searchString != null)
			{
			// The search is case-insensitive, runs forward from the caret and does not wrap. For
			// "Foo foo" with the caret at 1, "FOO" is found at 4 and 4 to 7 is selected.
			int pos = currentTa.getText ().toLowerCase ().indexOf
								(searchString.toLowerCase (),
								 currentTa.getCaretPosition ()
								);
System.out.println("Got to 244");
			if (pos > -1)
				{
				currentTa.setSelectionStart (pos);
System.out.println("Got to 245");
				currentTa.setSelectionEnd (pos + searchString.length ());
System.out.println("Got to 246");
				}
			else
				{
				JOptionPane.showMessageDialog (null,
									"End of document",
									"Results",
									JOptionPane.INFORMATION_MESSAGE
									);
System.out.println("Got to 247");
				}
			}
		}
	}

else if (command.compareTo ("Repeat Last Find") == 0)
	{
	// Selecting a match leaves the caret at its end, so each Repeat starts after the previous
	// match.
	if (searchString != null)
		{
		if (searchString.length () > 0)
			{
			int pos = currentTa.getText ().toLowerCase ().indexOf
								(searchString.toLowerCase (),
								 currentTa.getCaretPosition ()
								);
System.out.println("Got to 248");
			if (pos > -1)
				{
				currentTa.setSelectionStart (pos);
System.out.println("Got to 249");
				currentTa.setSelectionEnd (pos + searchString.length ());
System.out.println("Got to 250");
				}
			else
				{
				// justFound is set so that the Enter dismissing the message does not indent.
				justFound = true;
System.out.println("Got to 251");
				JOptionPane.showMessageDialog (null, "No more found.");
System.out.println("Got to 252");
				}
			}
		}
	}

else if (command.compareTo ("Replace...") == 0)
	{
	// The dialog is non-modal, so this returns at once while the dialog stays open.
	showReplaceBox ();
System.out.println("Got to 253");
	if (searchString.compareTo ("") != 0)
		{
		}
	}

else if (command.compareTo ("Split Window") == 0)
	{
	// the current file above, the one before it in the list below
	int i = files.indexOf (currentFile);
	// The index wraps around: with three files and the first one current, (0 + 3 - 1) % 3 = 2
	// picks the last file. With one file it picks the same area.
	EditorTools.splitWindow (jp, sp, files.get ((i + files.size () - 1) % files.size ()).ta);
	}

else if (command.compareTo ("Size Window") == 0)
	{
	EditorTools.sizeWindow (me, jp);
	}

else if (command.compareTo ("Close Window") == 0)
	{
	EditorTools.closeWindow (jp, sp);
	}

else if (command.compareTo ("Settings...") == 0)
	{
	// deriveFont keeps each area's family and style and changes only the size, and new files take
	// fontSize in startoff.
	fontSize = EditorTools.askNumber (me, "Text font size", fontSize);
	for (NTFile ntf : files)
		ntf.ta.setFont (ntf.ta.getFont ().deriveFont ((float) fontSize));
	}

else if (command.compareTo ("Colors...") == 0)
	{
	// The two colours are asked for in turn, and then every open area is repainted with both.
	bgColor = EditorTools.pickColor (me, "Background", bgColor);
	fgColor = EditorTools.pickColor (me, "Foreground", fgColor);
	for (NTFile ntf : files)
		{
		ntf.ta.setBackground (bgColor);
		ntf.ta.setForeground (fgColor);
		}
	}

else if (command.compareTo ("Tidy") == 0)
	{
	// The caret offset is kept and set again after the whole text is replaced.
	int caretPosition = currentTa.getCaretPosition ();
System.out.println("Got to 254");
	try {
		// setText replaces the whole document through the undo listener, so the file is marked
		// modified and the change enters its undo history.
		currentTa.setText (Tidy.tidy (currentTa.getText ()));
System.out.println("Got to 255");
		currentTa.setCaretPosition (caretPosition);
System.out.println("Got to 256");
		} catch (NoClassDefFoundError ncd)
			{
			JOptionPane.showMessageDialog (null,
							"  Warning: Error in Tidy, so nothing done.", 
							"Danger Will Robinson",
							JOptionPane.INFORMATION_MESSAGE
							);
System.out.println("Got to 257");
			}
	}

else if (command.compareTo ("Add JavaDoc comments") == 0)
	{
	// This works like Tidy: the caret offset is kept, and the whole text is replaced by
	// AddJavaDoc's result.
	int caretPosition = currentTa.getCaretPosition ();
System.out.println("Got to 258");
	try {
		currentTa.setText (AddJavaDoc.addJavaDoc (currentTa.getText ()));
System.out.println("Got to 259");
		currentTa.setCaretPosition (caretPosition);
System.out.println("Got to 260");
	    } catch (Exception ex)
	    	{// just leave the text as it was.
	    	}
	}

else if (command.compareTo ("About...") == 0)
	{
	JOptionPane.showMessageDialog (me, "NTEditor", "About", JOptionPane.INFORMATION_MESSAGE);
	}

else if (command.compareTo ("Commands...") == 0)
	{
	EditorTools.commands (me, getJMenuBar ());
	}

else
	{// assume this is a name for a current file
	// The source is matched by identity with the item that the latest updateView stored through
	// setJMI.
	JMenuItem jmi = (JMenuItem) e.getSource ();
System.out.println("Got to 261");
	for (int i=0; i < files.size (); i++)
		{
		NTFile ntf = files.get (i);
System.out.println("Got to 262");
		if (jmi == ntf.jmi)
			{
			makeCurrent (ntf);
System.out.println("Got to 263");
			return;
			}
		}
	System.out.println (" Do not know command " + command);
System.out.println("Got to 264");
	}
}

}// end of NTEActionListener class

/**
 * A non-modal Replace dialog is built, and its buttons act on currentTa at the moment they are
 * pressed, so switching files redirects them.
 */
void showReplaceBox ()
{
// Build the dialog box.
System.out.println("Got to 265");
JLabel labelOldText = new JLabel ("Old text:");
System.out.println("Got to 266");
final JTextField oldTextField = new JTextField ("", 20);
System.out.println("Got to 267");
JLabel labelNewText = new JLabel ("New text:");
System.out.println("Got to 268");
final JTextField newTextField = new JTextField ("", 20);
System.out.println("Got to 269");
// The false flag makes the dialog non-modal, so the text area stays editable while it is open.
final JDialog jd = new JDialog (me, "Replace", false);
System.out.println("Got to 270");
// The dialog is placed at fixed screen coordinates rather than relative to the frame.
jd.setLocation (300, 300);
System.out.println("Got to 271");
JPanel panel = new JPanel ();
System.out.println("Got to 272");
final JButton findNext = new JButton ("Find next");
System.out.println("Got to 273");
findNext.addActionListener (new ActionListener ()
							{
							public void actionPerformed (ActionEvent ae)
								{
								// This search is case-sensitive, unlike Find. When nothing follows
								// the caret, nothing is selected and no message is shown.
								searchString = oldTextField.getText ();
System.out.println("Got to 274");
								int caretPosition = currentTa.getCaretPosition();
System.out.println("Got to 275");
								if (searchString.length () > 0)
									{
									int pos = 0;
System.out.println("Got to 276");
									pos = currentTa.getText ().indexOf (searchString,
															caretPosition
															);
System.out.println("Got to 277");
									if (pos > -1)
										{
										// The caret is moved before selecting, so the match is
										// scrolled into view and selected from pos.
										currentTa.setCaretPosition (pos);
System.out.println("Got to 278");
										currentTa.setSelectionStart (pos);
System.out.println("Got to 279");
										currentTa.setSelectionEnd (pos + searchString.length ());
System.out.println("Got to 280");
										currentTa.requestFocus ();
System.out.println("Got to 281");
										}
									}
								else
									{
									JOptionPane.showMessageDialog (null,
															"Nothing to replace",
															"Results",
															JOptionPane.INFORMATION_MESSAGE
															);
System.out.println("Got to 282");
									}
								}
							}
							);
System.out.println("Got to 283");
final JButton replaceIt = new JButton ("Replace it");
System.out.println("Got to 284");
replaceIt.addActionListener (new ActionListener ()
							{
							public void actionPerformed (ActionEvent ae)
								{
								// Replace works on the selection, so Find next must select a match
								// first.
								searchString = oldTextField.getText ();
System.out.println("Got to 285");
								int selectionStart = currentTa.getSelectionStart ();
System.out.println("Got to 286");
								if (searchString.length () > 0)
									{
									int pos = 0;
System.out.println("Got to 287");
									replaceString = newTextField.getText ();
System.out.println("Got to 288");
									// Only a selected match, as Find next leaves it, is
									// replaced.
									if (searchString.equals (currentTa.getSelectedText ()))
										{
										int selectionEnd = selectionStart + searchString.length ();
System.out.println("Got to 289");
										currentTa.replaceRange (replaceString, selectionStart, selectionEnd);
System.out.println("Got to 290");
										// search past the text just inserted
										pos = currentTa.getText ().indexOf (searchString, selectionStart + replaceString.length ());
System.out.println("Got to 291");
										if (pos > -1)
											{
											currentTa.setCaretPosition (pos);
System.out.println("Got to 292");
											currentTa.setSelectionStart (pos);
System.out.println("Got to 293");
											currentTa.setSelectionEnd (pos + searchString.length ());
System.out.println("Got to 294");
											currentTa.requestFocus ();
System.out.println("Got to 295");
											}
										else
											{
											JOptionPane.showMessageDialog (null,
																	"End of document",
																	"Results",
																	JOptionPane.INFORMATION_MESSAGE
																	);
System.out.println("Got to 296");
											}
										}
									}
								else
									{
									JOptionPane.showMessageDialog (null,
															"Nothing to replace",
															"Results",
															JOptionPane.INFORMATION_MESSAGE
															);
System.out.println("Got to 297");
									}
								}
							}
							);
System.out.println("Got to 298");
final JButton replaceAll = new JButton ("Replace all");
System.out.println("Got to 299");
replaceAll.addActionListener (new ActionListener ()
							{
							public void actionPerformed (ActionEvent ae)
								{
								// Replace all works only from the caret forward and counts each
								// replacement for the final message.
								searchString = oldTextField.getText ();
System.out.println("Got to 300");
								replaceString = newTextField.getText ();
System.out.println("Got to 301");
								int caretPosition = currentTa.getCaretPosition ();
System.out.println("Got to 302");
								if (searchString.length () > 0)
									{
									int pos = 0;
int count = 0;
System.out.println("Got to 303");
									pos = currentTa.getText ().indexOf (searchString,
															caretPosition
															);
System.out.println("Got to 304");
									while (pos > -1)
										{
										int selectionEnd = pos + searchString.length ();
System.out.println("Got to 305");
										currentTa.replaceRange (replaceString, pos, selectionEnd);
System.out.println("Got to 306");
										// search past the text just inserted
										pos = currentTa.getText ().indexOf (searchString, pos + replaceString.length ());
System.out.println("Got to 307");
										count++;
System.out.println("Got to 308");
										}
									JOptionPane.showMessageDialog (null,
													"Made " + count + " replacements",
													"Results",
													JOptionPane.INFORMATION_MESSAGE
													);
System.out.println("Got to 309");
									}
								}
							}
							);
System.out.println("Got to 310");
JButton cancel = new JButton ("Cancel");
System.out.println("Got to 311");
cancel.addActionListener (new ActionListener ()
							{
							public void actionPerformed (ActionEvent ae)
								{
								// Cancel only disposes of the dialog; replacements already made
								// stay, and Undo can reverse them.
								jd.dispose ();
System.out.println("Got to 312");
								}
							}
							);
System.out.println("Got to 313");
// The four rows hold the two label and field pairs and then the four buttons, two per row.
panel.setLayout (new GridLayout (4, 2));
System.out.println("Got to 314");
panel.add (labelOldText);
System.out.println("Got to 315");
panel.add (oldTextField);
System.out.println("Got to 316");
panel.add (labelNewText);
System.out.println("Got to 317");
panel.add (newTextField);
System.out.println("Got to 318");
panel.add (findNext);
System.out.println("Got to 319");
panel.add (replaceIt);
System.out.println("Got to 320");
panel.add (replaceAll);
System.out.println("Got to 321");
panel.add (cancel);
System.out.println("Got to 322");
jd.setContentPane (panel);
System.out.println("Got to 323");
jd.pack ();
System.out.println("Got to 324");
jd.setVisible (true);
System.out.println("Got to 325");
}

// This tries to indent the next line after hitting return:
// 1 - Make sure no search was just done.
// So it works well after doing a "Find".
// 2 - Determine where the caret was when return was hit.
// 3 - Get text that already exists.
// 4 - Go backwards to the first '\n' or (0).
// 5 - Count how many spaces after that.
// 6 - Insert that many spaces where caret was, and then move caret over.

private void indentIt ()
{
// This skips exactly one Enter after a Find, so later Enters indent again.
if (justFound)
	{
	justFound = false;
System.out.println("Got to 326");
	return;
	}
int pos = currentTa.getCaretPosition ();
System.out.println("Got to 327");
String ts = currentTa.getText ();
System.out.println("Got to 328");
// For "  ab\n" with the caret at 5, i starts at 3 and walks back to -1. Counting spaces from 0
// gives 2, so two spaces are inserted at 5 and the caret moves to 7.
int i = pos - 2;// skipping the '\n' just before the caret position
System.out.println("Got to 329");
// An Enter typed at the very start of the text has no previous line to copy from.
if (i < 0)
	return;
System.out.println("Got to 330");
// The bound on j only limits the steps; the walk stops at a newline or before index 0.
for (int j=0; j < ts.length (); j++)
	{
	if (i < 0 || ts.charAt (i) == '\n')
		break;
System.out.println("Got to 331");
	i--;
System.out.println("Got to 332");
	}
int counter = 0;
System.out.println("Got to 333");
// go to first non-blank in what should be that previous line.
for (int k = i+1; k < ts.length (); k++)
	{
	// Only space characters count, so a line indented with tabs produces no indent.
	if (ts.charAt (k) != ' ')
		break;
System.out.println("Got to 334");
	counter++;
System.out.println("Got to 335");
	}
StringBuffer sb = new StringBuffer ();
System.out.println("Got to 336");
for (int k=0; k < counter; k++)
	{
	sb.append (" ");
System.out.println("Got to 337");
	}
currentTa.insert (sb.toString (), pos);
System.out.println("Got to 338");
currentTa.setCaretPosition (pos + counter);
System.out.println("Got to 339");
}
}// end of NTEditor class
