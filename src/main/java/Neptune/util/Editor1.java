/*
 * Runs a multi-file Swing text editor. Each open file gets its own text pane, undo history,
 * modified flag and saved caret position, and one scroll pane shows the current file's pane. The
 * files vector holds them in opening order. NTFile constructors add themselves to it and call
 * makeCurrent, which rebuilds the View menu, swaps the shown pane and refreshes the title and the
 * Java-only Options items; close() picks a neighbour to show or clears the view. All menu items
 * share one listener that dispatches on the item's label, and any unmatched item is taken as a
 * View menu file entry. A non-modal dialog does find and replace, Enter releases copy the previous
 * line's indentation, and a caret listener keeps a line and column status field.
 */
package Neptune.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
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
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.StyledDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

// ------------------ main class ----------------------- //

public class Editor1 extends JFrame {
  static int DELETE = 0;
  /**
   * Holds this frame once the constructor ends, and is the parent of the dialogs and choosers.
   * During field initialisation it is still null, and that null is the owner jd is built with.
   */
  Editor1 me = null;

  /**
   * The open files in opening order. That order sets the View menu entries and their Alt
   * accelerators, which file close() shows next, the front-to-back order of Exit, and the lower
   * pane of Split Window.
   */
  Vector<NTFile> files = new Vector<NTFile>();

  /**
   * The one scroll pane in the frame; makeCurrent and clearCurrent swap which text pane it shows
   * instead of adding new components.
   */
  JScrollPane sp;

  /**
   * Defaults that startoff gives each new pane. Colors... and Settings... change them and also
   * apply the new values to every open pane.
   */
  Color bgColor = Color.WHITE;
  Color fgColor = Color.BLACK;
  int fontSize = 13;

  /**
   * Shared by every menu item. It tells items apart by their action command, which is the item's
   * label, so a label renamed here must be renamed in actionPerformed too.
   */
  final NTEActionListener mal = new NTEActionListener();

  JMenu view = new JMenu("View");
  JMenu file = new JMenu("File");
  JMenu edit = new JMenu("Edit");
  JMenu search = new JMenu("Search");
  JMenu options = new JMenu("Options");
  JMenu help = new JMenu("Help");

  /**
   * Kept as fields because updateView empties and refills the View menu on every file switch and
   * must add these same items back.
   */
  JMenuItem viewSplitwindow = new JMenuItem("Split Window");
  JMenuItem viewSizewindow = new JMenuItem("Size Window");
  JMenuItem viewClosewindow = new JMenuItem("Close Window");
  /**
   * Enabled by makeCurrent only while the shown file's name ends in ".java".
   */
  JMenuItem optionsTidy = new JMenuItem("Tidy", KeyEvent.VK_T);
  JMenuItem optionsAddJavaDoc = new JMenuItem("Add JavaDoc comments", KeyEvent.VK_J);

  /**
   * Non-modal Replace dialog, filled once by makeReplaceBox and afterwards only shown or hidden,
   * so its text fields keep their contents between uses.
   */
  final JDialog jd = new JDialog(me, "Replace", false);
  JPanel jp = new JPanel();

  /**
   * Makes indentIt skip exactly one Enter release and clear the flag. It is set by Find... when
   * its input dialog is confirmed, and by Repeat Last Find when that reports no more matches.
   */
  boolean justFound = false;
  /**
   * The pane of the shown file, read by most commands; clearCurrent sets it to null when the last
   * file is closed.
   */
  JTextPane currentTa;
  StyledDocument currentDoc;
  JTextField jtf;

  /**
   * Null only while no file is open, after clearCurrent; actionPerformed then skips Save, Save
   * As... and Close.
   */
  NTFile currentFile = null;

  /**
   * Written by the caret listener on each caret move; line and column both start at 1.
   */
  int currentLine   = 0, currentColumn = 0;
  int currentCaretPosition = 0;

  /**
   * Text of the status field under the editor, rebuilt from currentLine and currentColumn.
   */
  String memo = new String("Line: (unknown) Column: (unknown)");
  /**
   * Shared by Find..., Repeat Last Find and the Replace dialog, so a search typed in one is what
   * the others continue with. Find... sets it to null when its dialog is cancelled.
   */
  String searchString     = "";
  String replaceString    = "";

  JFrame replaceFrame;

  // ------------------------------------------------- //

  public static void main(String args[]) {
    // Built on Swing's event thread, so that the first layout cannot race the building.
    javax.swing.SwingUtilities.invokeLater(() -> {
    try {
      new Editor1(args);
    } catch (Exception exc) {
      exc.printStackTrace(System.out);
    }
    });
  }

  /**
   * setup must run first, because open and the NTFile constructors call makeCurrent, which needs
   * the scroll pane and View menu that setup creates. Any exception other than a missing file
   * leaves the constructor and is printed by main.
   */
  Editor1(String args[]) throws Exception {
    setup();
    if (args.length > 0) {
      for (int i = 0; i < args.length ; i++ ) {
        System.out.println(" Opening " + args[i]);
        open(args[i]);
      }
      // Each opened file made itself current in turn; this shows the first one instead. files is
      // not empty here, because a file that is not found still gets an entry.
      makeCurrent(files.get(0));
    } else {
      // The first pane belongs to no file, so a new one is made for Save, Close and Tidy to use.
      new NTFile();
    }
    me = this;
    // Built last. Its button listeners read currentTa when clicked, not now, so the pane shown at
    // click time is the one searched.
    makeReplaceBox();
  }

  // ------------------------------------------------- //

  void setup() {
    // Files are closed front to back, and each close may ask to save.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        if (files.size() > 0) {
          // exit() returns false only when its dialog is cancelled or its save fails, which stops
          // the loop with the remaining files still open, and the editor with them.
          makeCurrent(files.get(0));
          while (files.size() > 0 && files.get(0).exit());
        }
        // Files remain here only when an exit() was refused. The frame then stays open, since its
        // default close operation does nothing.
        if (files.size() == 0) System.exit(0);
      }
    });

    currentTa = new JTextPane();
    currentDoc = currentTa.getStyledDocument();

    // The pane made here is outside any NTFile, so it gets its Enter-release indent handler here
    // rather than in makeCurrent.
    currentTa.addKeyListener(
      new KeyListener() {
        public void keyPressed(KeyEvent e)  { }
        public void keyReleased(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            indentIt();
          }
        }
        public void keyTyped(KeyEvent e)    { }
      }
    );

    setTitle("                       NEPTUNE Eeditor");
    setBackground(bgColor);
    // With no default close action, windowClosing alone decides whether the program ends, after
    // asking about each unsaved file.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setJMenuBar(createMenuBar());
    setVisible(true);

    setLayout(new BorderLayout());

    jp.setLayout(new BorderLayout());
    getContentPane().add(jp);

    // Starts out showing the pane built above; the first makeCurrent replaces it with a file's
    // pane.
    sp = new JScrollPane(currentTa);

    setSize(900, 600);

    jp.add(sp, BorderLayout.CENTER);

    jtf = new JTextField(memo);
    jp.add(jtf, BorderLayout.SOUTH);
    // The frame is already visible, so the status field shows only after a new layout.
    validate();
  }

  // ------------------------------------------------- //

  JMenuBar createMenuBar() {
    // Each item carries mal as its listener. The number given to an item's constructor is its
    // mnemonic inside the menu, while setAccelerator gives a key that works with the menu closed.
    JMenuBar mb = new JMenuBar();

    JMenuItem mi;

    file.setMnemonic('F');

    mi = new JMenuItem("New",KeyEvent.VK_N);
    mi.addActionListener(mal);
    file.add(mi);

    mi = new JMenuItem("Open...",KeyEvent.VK_O);
    mi.addActionListener(mal);
    file.add(mi);

    mi = new JMenuItem("Save",KeyEvent.VK_S);
    mi.addActionListener(mal);
    file.add(mi);

    mi = new JMenuItem("Save As...",KeyEvent.VK_A);
    mi.addActionListener(mal);
    file.add(mi);

    mi = new JMenuItem("Close",KeyEvent.VK_C);
    mi.addActionListener(mal);
    file.add(mi);

    mi = new JMenuItem("Print...",KeyEvent.VK_P);
    mi.addActionListener(mal);
    file.add(mi);

    mi = new JMenuItem("Exit",KeyEvent.VK_X);
    mi.addActionListener(mal);
    file.add(mi);
    mb.add(file);

    edit.setMnemonic('E');

    mb.add(edit);

    JMenuItem cut = new JMenuItem("Cut");
    cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
    cut.addActionListener(mal);
    edit.add(cut);

    JMenuItem copy = new JMenuItem("Copy");
    copy.addActionListener(mal);
    copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
    edit.add(copy);

    JMenuItem paste = new JMenuItem("Paste");
    paste.addActionListener(mal);
    paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
    edit.add(paste);

    JMenuItem del = new JMenuItem("Clear");
    // Clear takes the plain Delete key and removes the selection, which actionPerformed replaces
    // with the empty string.
    del.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    del.addActionListener(mal);
    edit.add(del);

    JMenuItem undoi = new JMenuItem("Undo");
    undoi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
    undoi.addActionListener(mal);
    edit.add(undoi);

    JMenuItem redoi = new JMenuItem("Redo");
    redoi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ActionEvent.CTRL_MASK));
    redoi.addActionListener(mal);
    edit.add(redoi);

    search.setMnemonic('S');

    mb.add(search);

    JMenuItem find = new JMenuItem("Find...", KeyEvent.VK_F);
    find.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
    find.addActionListener(mal);
    search.add(find);

    JMenuItem findAgain = new JMenuItem("Repeat Last Find", KeyEvent.VK_L);
    findAgain.addActionListener(mal);
    findAgain.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
    search.add(findAgain);

    JMenuItem replace = new JMenuItem("Replace...", KeyEvent.VK_R);
    replace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
    replace.addActionListener(mal);
    search.add(replace);

    view.setMnemonic('V');
    // Called before any file exists, so the View menu starts with only the three window items and
    // the separator.
    updateView();

    mb.add(view);

    options.setMnemonic('O');
    mb.add(options);

    JMenuItem settings = new JMenuItem("Settings...", KeyEvent.VK_S);
    settings.addActionListener(mal);
    options.add(settings);

    JMenuItem colors = new JMenuItem("Colors...", KeyEvent.VK_C);
    colors.addActionListener(mal);
    options.add(colors);


    optionsTidy.addActionListener(mal);
    options.add(optionsTidy);

    optionsAddJavaDoc.addActionListener(mal);
    options.add(optionsAddJavaDoc);

    help.setMnemonic('H');
    mb.add(help);

    JMenuItem commands = new JMenuItem("Commands...", KeyEvent.VK_C);
    commands.addActionListener(mal);
    help.add(commands);

    JMenuItem about = new JMenuItem("About...", KeyEvent.VK_A);
    about.addActionListener(mal);
    help.add(about);

    mb.setVisible(true);

    return mb;
  }

  // ------------------------------------------------- //

  private class NTFile {

    /**
     * Null for a file that has never been saved. Save then goes through Save As..., and the title
     * and View entry show "(No name)".
     */
    File file = null;
    JTextPane ta;
    /**
     * This file's entry in the View menu. updateView replaces it on each rebuild, and
     * actionPerformed finds the file by comparing the clicked item with it by identity, so two
     * files with the same name stay distinct.
     */
    JMenuItem jmi;
    StyledDocument doc;

    /**
     * Set by every undoable edit to the pane's document and cleared only when a write succeeds;
     * exit() asks to save only while it is set.
     */
    boolean modifiedSinceLastSave = false;
    // Each file keeps its own history, so Undo and Redo act on the file that is shown.
    final UndoManager undo = new UndoManager();
    /**
     * Updated by the caret listener while this file is shown, and put back on the pane by
     * makeCurrent when the file is shown again.
     */
    int caretPosition = 0;

    NTFile() throws Exception {
      startoff();
    }

    /**
     * startoff runs before the file is opened. So when FileInputStream throws
     * FileNotFoundException, this file is already listed and shown as an empty pane under the
     * given name, and open(String) only reports it.
     */
    NTFile(String fileName) throws Exception {
      file = new File(fileName);
      startoff();
      FileInputStream fis = new FileInputStream(file);
      BufferedReader r = new BufferedReader(new InputStreamReader(fis));
      // JTextComponent.read installs a new document in the pane, so the listener that startoff put
      // on the old document is gone and watch() has to run again. As a result, the loaded text
      // leaves no undo entry and does not mark the file modified. The reader is also passed as the
      // document's description.
      ta.read(r, r);
      watch();
      // Run again once the text is loaded, so the caret is placed and focus is requested on the
      // new document.
      makeCurrent(this);
    }

    NTFile(File file) throws Exception {
      this.file = file;
      startoff();
      FileInputStream fis = new FileInputStream(file);
      BufferedReader r = new BufferedReader(new InputStreamReader(fis));
      ta.read(r, r);
      watch();
      makeCurrent(this);
    }

    void setJMI(JMenuItem jmi) {
      this.jmi = jmi;
    }

    /**
     * Builds the pane with the current font size and colours, then lists and shows the file. The
     * entry is added to files before makeCurrent, so the rebuilt View menu includes it.
     */
    void startoff() {
      ta = new JTextPane();
      Font f = new Font("Monospaced", Font.PLAIN, fontSize);
      ta.setFont(f);
      ta.setForeground(fgColor);
      ta.setBackground(bgColor);
      ta.setEditable(true);
      ta.setCaretPosition(0);
      // Each pane has its own caret listener, but every one of them writes to the shared status
      // field and to currentFile.
      ta.addCaretListener(new NTECaretListener());
      watch();

      files.add(this);
      makeCurrent(this);
    }

    /**
     * Puts the one undo listener on the pane's document; it marks this file as modified.
     */
    void watch() {
      ta.getDocument().addUndoableEditListener(
        new UndoableEditListener() {
          public void undoableEditHappened(UndoableEditEvent e) {
            UndoableEdit ue = e.getEdit();
            // Kept even if later undone: an edit followed by Undo still leaves the file marked
            // modified until it is saved.
            undo.addEdit(ue);
            modifiedSinceLastSave = true;
          }
        }
      );
    }

    /**
     * Returns false only on Cancel or closing the dialog, or when Yes leaves the file unsaved. Yes
     * saves, then closes. No closes without saving.
     */
    boolean exit() {
      boolean exit = true;
      int result = 0;
      // An unmodified file closes at once, without a question.
      if (modifiedSinceLastSave) {
        result = JOptionPane.showConfirmDialog(
                    null,
                    "Save file before closing?",
                    (file != null ? file.getName() : "(No name)") + " has unsaved modifications",
                    JOptionPane.YES_NO_CANCEL_OPTION
        );
        // An unnamed file takes Save As, as Save does; left unsaved there, it counts as Cancel.
        if (result == JOptionPane.YES_OPTION && file == null) {
          saveAs();
          if (modifiedSinceLastSave) result = JOptionPane.CANCEL_OPTION;
        } else if (result == JOptionPane.YES_OPTION) {
          save();
          // a failed write keeps the file open, as Cancel does
          if (modifiedSinceLastSave) result = JOptionPane.CANCEL_OPTION;
        }
        if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
          exit = false;
        }
      }
      if (exit) {
        close();
      }
      return exit;
    }

    /**
     * Picks the file to show next from the index the closed file had. With A, B, C open: closing A
     * leaves [B, C], and 1 < 2 shows B. Closing B or C fails that test and shows the last entry, C
     * or B. Closing the only file calls clearCurrent.
     */
    void close() {
      int i = files.indexOf(this);
      files.remove(this);
      if ((i+1) < files.size()) {
        makeCurrent(files.get(i));
      } else if (files.size() > 0) {
        makeCurrent(files.get(files.size() - 1));
      } else {
        clearCurrent();
      }
    }

    void save() {
      save(file);
    }

    /**
     * Writes currentTa and names currentFile, not this. It therefore depends on the file being
     * saved being the shown one, as it is for the menu's Save and for exit() called from the Exit
     * loop.
     */
    void save(File f) {
      try {
        currentFile.file = f;
        // FileWriter uses the platform's default character encoding and truncates any existing
        // file.
        FileWriter fw = new FileWriter(currentFile.file);
        fw.write(currentTa.getText());
        fw.close();
        // Refreshes the title, the View menu entry and the Tidy and JavaDoc items, since Save
        // As... may have changed the name.
        makeCurrent(currentFile);
        // Reached only when the write succeeded. After an IOException a message says so and the
        // file stays marked as modified.
        modifiedSinceLastSave = false;
      } catch (IOException ie) {
        JOptionPane.showMessageDialog(me, "Could not save " + f + ":\n" + ie, "Not saved", JOptionPane.ERROR_MESSAGE);
      }
    }

    void saveAs() {
      JFileChooser fc = new JFileChooser();
      // The chooser opens in the directory the program was started from.
      fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
      int result = fc.showSaveDialog(me);
      if (result == JFileChooser.APPROVE_OPTION) {
        System.out.println("You chose to save as this file: " +
             fc.getSelectedFile().getName());
        try {
          // save reports an IOException itself. This catch receives only other exceptions, and
          // then opens the chosen file as a new entry.
          currentFile.save(fc.getSelectedFile());
        } catch (Exception e) {
          try {
            makeCurrent(new NTFile(fc.getSelectedFile()));
          } catch(Exception e2) {
            System.out.println(" Not supposed to get here.");
            System.out.println(e2.toString());
            e2.printStackTrace(System.out);
            System.exit(0);
          }
        }
      }
    }
  }

  // ------------------------------------------------- //

  void updateView() {
    // Rebuilt from scratch at each makeCurrent: the three window items are put back, and every
    // file gets a new entry labelled with its file name.
    view.removeAll();
    view.add(viewSplitwindow);
    // updateView runs at every switch of file; one listener each, or the item acts several times
    if (viewSplitwindow.getActionListeners().length == 0) viewSplitwindow.addActionListener(mal);
    viewSplitwindow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, ActionEvent.CTRL_MASK));

    view.add(viewSizewindow);
    viewSizewindow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, ActionEvent.CTRL_MASK));
    if (viewSizewindow.getActionListeners().length == 0) viewSizewindow.addActionListener(mal);

    view.add(viewClosewindow);
    viewClosewindow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.CTRL_MASK));
    if (viewClosewindow.getActionListeners().length == 0) viewClosewindow.addActionListener(mal);
    view.add(new JSeparator());

    for (int i = 0; i < files.size(); i++) {
      NTFile file = files.get(i);
      JMenuItem m = new JMenuItem(file.file != null ? file.file.getName() : "(No name)");
      file.setJMI(m);
      // Alt+1 to Alt+9 go to the first nine files. From the tenth file on, VK_8 + i lands on
      // letters, since VK_8 + 9 is VK_A: the tenth file gets Alt+A and the fourteenth gets Alt+E.
      if (i < 9) {
        m.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1 + i, InputEvent.ALT_MASK));
      } else {
        m.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_8 + i, InputEvent.ALT_MASK));
      }
      m.addActionListener(mal);
      view.add(m);
    }

    // Mnemonics are reset on every rebuild, so closing files gives back the ones taken below.
    edit.setMnemonic('e');
    file.setMnemonic('f');
    search.setMnemonic('s');
    view.setMnemonic('v');
    options.setMnemonic('o');
    help.setMnemonic('h');

    // A menu's mnemonic becomes '@' once file entries may take its Alt letter. With 14 files the
    // last one is Alt+E, so Edit moves; with 15, File's Alt+F goes the same way.
    if (files.size() > 13) { edit.setMnemonic('@'); }
    if (files.size() > 14) { file.setMnemonic('@'); }
    if (files.size() > 22) { search.setMnemonic('@'); }
    if (files.size() > 25) { view.setMnemonic('@'); }
    if (files.size() > 23) { options.setMnemonic('@'); }
    if (files.size() > 16) { help.setMnemonic('@'); }
  }

  // ------------------------------------------------- //

  void open(String fileName) throws Exception {
    try {
      new NTFile(fileName);
    } catch (FileNotFoundException fnf) {
      JOptionPane.showMessageDialog(
          null,
          "File " + fileName + " not found.  Opening empty document.",
          "File not found",
          JOptionPane.INFORMATION_MESSAGE
      );
    }
  }

  // ------------------------------------------------- //

  void clearCurrent() {
    currentFile = null;
    currentTa = null;
    currentDoc = null;
    // With no view set, the scroll pane shows nothing until the next makeCurrent.
    sp.setViewportView(currentTa);
    setTitle("(No name)            Editor1");
    optionsTidy.setEnabled(false);
    optionsAddJavaDoc.setEnabled(false);
  }

  // ------------------------------------------------- //

  void makeCurrent(NTFile f) {
    // updateView runs before the switch, so the View menu already lists f, which startoff adds
    // just before calling here.
    updateView();
    currentFile = f;
    currentTa = currentFile.ta;
    currentDoc = currentFile.doc;
    // A pane gets the Enter handler the first time it is made current. The test for existing
    // listeners keeps later switches from adding a second handler that would indent twice.
    if (currentTa.getKeyListeners().length == 0) {
      currentTa.addKeyListener(
        new KeyListener() {

          public void keyPressed(KeyEvent e)  { }

          public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
              indentIt();
            }
          }

          public void keyTyped(KeyEvent e)    { }
        }
      );
    }
    sp.setViewportView(currentTa);
    if (currentFile.file != null) {
      setTitle(currentFile.file.getName() + "                      NEPTUNE Eeditor");
    } else {
      setTitle("(No name)            Editor1");
    }
    // Puts back the position the caret listener stored while this file was last shown. Setting it
    // fires that listener, which refreshes the status field for the new pane.
    currentTa.setCaretPosition(currentFile.caretPosition);
    currentTa.requestFocus();
    // The name test is case-sensitive: "A.java" enables Tidy and JavaDoc, but "A.JAVA" does not.
    optionsTidy.setEnabled(currentFile.file != null && currentFile.file.getName().endsWith(".java"));
    optionsAddJavaDoc.setEnabled(currentFile.file != null && currentFile.file.getName().endsWith(".java"));
  }

  // ------------------------------------------------- //

  void open(File f) throws Exception {
    try {
      new NTFile(f);
    } catch (FileNotFoundException fnf) {
      JOptionPane.showMessageDialog(
          null,
          "File " + f + " not found.  Opening empty document.",
          "File not found",
          JOptionPane.INFORMATION_MESSAGE
      );
    }
  }

  // ------------------------------------------------- //

  class NTECaretListener implements CaretListener {
    /**
     * Runs for caret moves in whichever pane fires it. Any exception while counting is dropped,
     * which leaves the status field as it was.
     */
    public void caretUpdate(CaretEvent e) {
      try {
        currentLine = getLine(e.getDot());
        currentColumn = getColumn(e.getDot());
        memo = new String("Line: " + currentLine + "    Column: " + currentColumn);
        jtf.setText(memo);
        // Stored on the current file, the one whose pane is shown, so makeCurrent can restore it
        // later.
        currentFile.caretPosition = e.getDot();
      } catch(Exception ex) {
      }
    }
  }

  // ------------------------------------------------- //

  class NTEActionListener implements java.awt.event.ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Commands are matched by their label text in one chain of comparisons; anything unmatched
      // is treated as a View menu file entry.
      String action = e.getActionCommand();
      if (action.compareTo("New") == 0) {
        try {
          // The new file lists and shows itself inside its constructor.
          new NTFile();
          makeCurrent(currentFile);
        } catch (Exception ignore) { }
      } else if (action.compareTo("Open...") == 0) {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
        fc.setMultiSelectionEnabled(true);
        int result = fc.showOpenDialog(me);
        if (result == JFileChooser.APPROVE_OPTION) {
          try {
            File[] pickedFiles = fc.getSelectedFiles();
            // Entries are appended in order, one for each picked file even when it is missing, so
            // files.get(count) is the first of them, and that one is shown.
            int count = files.size();
            for (int i = 0 ; i < pickedFiles.length ; i++) {
              open(pickedFiles[i]);
            }
            makeCurrent(files.get(count));
          } catch (Exception ex) {
            try {
              makeCurrent(new NTFile(fc.getSelectedFile()));
            } catch(Exception e2) {
              System.out.println(" Not supposed to get here.");
              System.out.println(e2.toString());
              e2.printStackTrace(System.out);
              System.exit(0);
            }
          }
        }
      } else if (currentFile == null && (action.compareTo("Save") == 0
          || action.compareTo("Save As...") == 0 || action.compareTo("Close") == 0)) {
        // every file is closed, so there is nothing to save or close
      } else if (action.compareTo("Save") == 0) {
        // An unnamed file has no target, so Save asks for one as Save As... does.
        if (currentFile.file == null) {
          currentFile.saveAs();
        } else {
          currentFile.save();
        }
      } else if (action.compareTo("Save As...") == 0) {
        currentFile.saveAs();
      }  else if (action.compareTo("Close") == 0) {
        // asks to save a modified file first, as Exit does
        currentFile.exit();
      } else if (action.compareTo("Print...") == 0) {
        try {
          currentTa.print();
        } catch (Exception ex) {
          System.out.println(ex.toString());
        }
      } else if (action.compareTo("Exit") == 0) {
        if (files.size() > 0) {
          // Each exit() closes files.get(0), and close() then shows the new first file. So every
          // exit() runs on the shown file, which is the one save() writes from. The loop stops at
          // the first refused exit().
          makeCurrent(files.get(0));
          while (files.size() > 0 && files.get(0).exit());
        }
        if (files.size() == 0) System.exit(0);
      } else if (action.compareTo("Cut") == 0) {
        currentTa.cut();
      } else if (action.compareTo("Copy") == 0) {
        currentTa.copy();
      } else if (action.compareTo("Paste") == 0) {
        currentTa.paste();
      } else if (action.compareTo("Clear") == 0) {
        // replaceSelection with an empty string deletes the selected text, and does nothing when
        // there is no selection.
        currentTa.replaceSelection("");
      } else if (action.compareTo("Undo") == 0) {
        try {
          // canUndo guards against an empty history. Each file has its own UndoManager, so only
          // the shown file changes.
          if (currentFile != null && currentFile.undo.canUndo()) {
            currentFile.undo.undo();
          }
        } catch (CannotUndoException cue) {
          // do nothing
        }
      } else if (action.compareTo("Redo") == 0) {
        try {
          if (currentFile != null && currentFile.undo.canRedo()) {
            currentFile.undo.redo();
          }
        } catch (CannotRedoException cue) {
          // do nothing
        }
      } else if (action.compareTo("Find...") == 0) {
        // Raised before the input dialog and lowered on Cancel, so after a confirmed search the
        // next Enter release in the pane inserts no indent.
        justFound = true;
        searchString = JOptionPane.showInputDialog("Text to find", searchString);
        if (searchString == null) {
          justFound = false;
        }
        if ((currentTa == null) || (searchString == null)) {
          return;
        }
        // Case-insensitive search from the caret onward. With text "Hello hello", caret 1 and
        // search "HELLO", both sides are lowercased and the match is found at 6, not 0.
        int ch = currentTa.getText().toLowerCase().indexOf(
                    searchString.toLowerCase(), currentTa.getCaretPosition());

        if (ch > -1) {
          // Selecting start then end leaves the caret at the match's end, so the next Repeat Last
          // Find starts after this match.
          currentTa.setSelectionStart(ch);
          currentTa.setSelectionEnd(ch + searchString.length());
        } else {
          JOptionPane.showMessageDialog(null, "End of document", "Results", JOptionPane.INFORMATION_MESSAGE);
        }
      } else if (action.compareTo("Repeat Last Find") == 0) {
        // Does nothing before any search, or after Find... was cancelled and left searchString
        // null.
        if ((searchString == null) || (searchString.length() == 0)) {
          return;
        }
        int ch = currentTa.getText().toLowerCase().indexOf(
                    searchString.toLowerCase(),
                    currentTa.getCaretPosition());
        if (ch > -1) {
          currentTa.setSelectionStart(ch);
          currentTa.setSelectionEnd(ch + searchString.length());
        } else {
          // Raised here too, so the next Enter release in the pane after this message inserts no
          // indent.
          justFound = true;
          JOptionPane.showMessageDialog(null, "No more found.");
        }
      } else if (action.compareTo("Replace...") == 0) {
        showReplaceBox();
      } else if (action.compareTo("Split Window") == 0) {
        // the current file above, the one before it in the list below
        int i = files.indexOf(currentFile);
        // Wraps around: with three files and the first one shown, (0 + 3 - 1) % 3 = 2 puts the
        // last file in the lower pane.
        EditorTools.splitWindow(jp, sp, files.get((i + files.size() - 1) % files.size()).ta);
      } else if (action.compareTo("Size Window") == 0) {
        EditorTools.sizeWindow(me, jp);
      } else if (action.compareTo("Close Window") == 0) {
        EditorTools.closeWindow(jp, sp);
      } else if (action.compareTo("Settings...") == 0) {
        // deriveFont keeps each pane's family and style and changes only the size; fontSize also
        // applies to panes made later.
        fontSize = EditorTools.askNumber(me, "Text font size", fontSize);
        for (NTFile t : files) {
          t.ta.setFont(t.ta.getFont().deriveFont((float) fontSize));
        }
      } else if (action.compareTo("Colors...") == 0) {
        // Background is asked first, then foreground; both also become the defaults for new panes.
        bgColor = EditorTools.pickColor(me, "Background", bgColor);
        fgColor = EditorTools.pickColor(me, "Foreground", fgColor);
        for (NTFile t : files) {
          t.ta.setBackground(bgColor);
          t.ta.setForeground(fgColor);
        }
      } else if (action.compareTo("Tidy") == 0) {
        // The whole text is replaced, so the caret is moved back to its old offset. Only a missing
        // class is caught here, and it gets a warning.
        int caretPosition = currentTa.getCaretPosition();
        try {
          currentTa.setText(Tidy.tidy(currentTa.getText()));
          currentTa.setCaretPosition(caretPosition);
        } catch (NoClassDefFoundError ncdfe) {
          JOptionPane.showMessageDialog(
            null,
            "  Warning: Error in Tidy, so nothing done.",
            "Danger Will Robinson",
            JOptionPane.INFORMATION_MESSAGE
          );
        }
      } else if (action.compareTo("Add JavaDoc comments") == 0) {
        int caretPosition = currentTa.getCaretPosition();
        try {
          currentTa.setText(AddJavaDoc.addJavaDoc(currentTa.getText()));
          currentTa.setCaretPosition(caretPosition);
        } catch (Exception ignore) {
        }
      } else if (action.compareTo("About...") == 0) {
        JOptionPane.showMessageDialog(me, "Editor1", "About", JOptionPane.INFORMATION_MESSAGE);
      } else if (action.compareTo("Commands...") == 0) {
        EditorTools.commands(me, getJMenuBar());
      } else {
        // the remaining items are the per-file entries of the View menu
        JMenuItem b = (JMenuItem)e.getSource();
        for (int i = 0; i < files.size() ; i++) {
          NTFile next = files.get(i);
          if (b == next.jmi) {
            makeCurrent(next);
            return;
          }
        }
        System.out.println(" Do not know command " + action);
      }
    }
  }

  // ------------------------------------------------- //

  void showReplaceBox() {
    jd.setVisible(true);
  }

  // ------------------------------------------------- //

  void makeReplaceBox() {
    JMenuItem mi = null;

    JLabel oldLabel = new JLabel("Old text:");
    // Filled from searchString and replaceString once, when the dialog is built; later Find...
    // searches do not update these fields.
    final JTextField oldTextField = new JTextField(searchString, 20);
    JLabel newLabel = new JLabel("New text:");
    final JTextField newTextField = new JTextField(replaceString, 20);

    jd.setLocation(300, 300);

    JPanel panel = new JPanel();

    JButton findNext = new JButton("Find next");
    findNext.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Each button copies the dialog's text back into searchString, so Repeat Last Find
          // continues with it. Unlike Find..., this search is case-sensitive, and it starts at the
          // caret.
          searchString = oldTextField.getText();
          int start = currentTa.getCaretPosition();

          if (searchString.length() > 0) {
            int found = 0;
            int next = currentTa.getText().indexOf(searchString, start);
            if (next > -1) {
              currentTa.setCaretPosition(next);
              currentTa.setSelectionStart(next);
              currentTa.setSelectionEnd(next + searchString.length());
              currentTa.requestFocus();
            }
          } else {
            JOptionPane.showMessageDialog(null, "Nothing to find", "Results", JOptionPane.INFORMATION_MESSAGE);
          }
        }
      }
    );

    JButton replaceIt = new JButton("Replace it");
    replaceIt.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          searchString = oldTextField.getText();
          // Works on the current selection and replaces whatever it holds; Find next is what
          // selects a match first. The next search starts one past the replaced text's start:
          // replacing a selected "ab" in "ab ab" with "c" gives "c ab", and the search from 1
          // finds the second "ab" at 2.
          int start = currentTa.getSelectionStart();

          if (searchString.length() > 0) {
            int found = 0;
            replaceString = newTextField.getText();
            if (start > -1) {
              int end = start + searchString.length();
              currentTa.replaceSelection(replaceString);
              int next = currentTa.getText().indexOf(searchString, start + 1);

              if (next > -1) {
                currentTa.setCaretPosition(next);
                currentTa.setSelectionStart(next);
                currentTa.setSelectionEnd(next + searchString.length());
                currentTa.requestFocus();
              } else {
                JOptionPane.showMessageDialog(null, "End of document", "Results", JOptionPane.INFORMATION_MESSAGE);
              }
            }
          } else {
            JOptionPane.showMessageDialog(null, "Nothing to replace", "Results", JOptionPane.INFORMATION_MESSAGE);
          }
        }
      }
    );

    JButton replaceAll = new JButton("Replace all");
    replaceAll.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          searchString = oldTextField.getText();
          replaceString = newTextField.getText();
          // Replaces from the caret onward only, not from the top of the document, and counts each
          // replacement for the closing message.
          int start = currentTa.getCaretPosition();

          if (searchString.length() > 0) {
            int found = 0;
            int next = currentTa.getText().indexOf(searchString, start);
            currentTa.setSelectionStart(next);
            currentTa.setSelectionEnd(next + searchString.length());
            // With text "xx", search "x" and replacement "xy" from caret 0, the first replace
            // gives "xyx" and the search resumes at 0 + 2 = 2, so the new "x" inside "xy" is
            // skipped. The second replace gives "xyxy", the search from 4 finds nothing, and 2
            // replacements are reported.
            while (next > -1) {
              int end = next + searchString.length();
              currentTa.replaceSelection(replaceString);
              // continue searching after the inserted replacement text
              next = currentTa.getText().indexOf(searchString, next + replaceString.length());
              currentTa.setSelectionStart(next);
              currentTa.setSelectionEnd(next + searchString.length());
              found++;
            }
            JOptionPane.showMessageDialog(null, "Made " + found + " replacements", "Results", JOptionPane.INFORMATION_MESSAGE);
          }
        }
      }
    );

    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // dispose hides the dialog and releases its resources; showReplaceBox can show it again
          // with its fields as they were.
          jd.dispose();
        }
      }
    );
    // Four rows of two: the two label-and-field pairs first, then the four buttons in two rows.
    panel.setLayout(new GridLayout(4, 2));
    panel.add(oldLabel);
    panel.add(oldTextField);
    panel.add(newLabel);
    panel.add(newTextField);
    panel.add(findNext);
    panel.add(replaceIt);
    panel.add(replaceAll);
    panel.add(cancel);
    jd.setContentPane(panel);
    jd.pack();
    jd.setVisible(false);
  }

  // ------------------------------------------------- //

  /** method to indent the next line as appropriate */
  private void indentIt() {
    if (justFound) {
      justFound = false;
      return;
    }
    // Runs on the Enter key's release, so the new line break is already in the text and the caret
    // sits just after it; caret - 2 is the last character of the line above.
    int caret = currentTa.getCaretPosition();
    String s = currentTa.getText();
    int last = caret - 2;

    // An Enter at the very start leaves the caret at 1, so there is no line above to copy from.
    if (last < 0)  return;
    // walk back to the start of the previous line
    for (int i = 0; last >= 0 && i < s.length() && s.charAt(last) != '\n'; last--, i++);
    int tab = 0;
    // Counts leading spaces only; a tab ends the count. With the text "  ab" plus the new line
    // break and the caret at 5, the walk back runs off the start (last = -1), the count from 0
    // finds 2 spaces, and two spaces are inserted with the caret left at 7. An empty line above
    // stops the walk at once on its line break and gives 0.
    for (int i = last + 1; i < s.length() && s.charAt(i) == ' '; i++, tab++);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < tab; i++) {
      sb.append(" ");
    }
    // Collapsing the selection to the caret makes replaceSelection insert the spaces without
    // deleting anything.
    currentTa.setSelectionStart(caret);
    currentTa.setSelectionEnd(caret);
    currentTa.replaceSelection(sb.toString());
    currentTa.setCaretPosition(caret + tab);
  }

  // ------------------------------------------------- //

  int getLine(int offset) {
    int currentLine = 1;
    String s = currentTa.getText();
    for (int i = 0; i < offset; i++) {
      if (s.charAt(i) == '\n') currentLine++;
    }
    return currentLine;
  }

  // ------------------------------------------------- //

  int getColumn(int offset) {
    // Returns a 1-based column measured back from offset - 1 to the previous newline. In "ab\ncd",
    // offset 3 ('c') scans back to the newline at 2, giving 3 - 2 = 1.
    String s = currentTa.getText();
    int i = offset -1;
    for (i = offset - 1; i > -1 && s.charAt(i) != '\n'; i--);
    return (offset - i);
  }

  // ------------------------------------------------- //

}
