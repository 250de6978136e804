/*
 * Runs a multi-file Swing text editor: run() opens the stream out, builds the frame and menus,
 * opens each command-line path and builds the replace dialog. Each file is an NTFile with its own
 * pane, undo history, saved caret offset and View-menu item, kept in files; makeCurrent shows one
 * in the shared scroll pane and sets currentFile and currentTa, which most actions use. One
 * listener, mal, handles every menu command by its label. Saving goes through NTFile methods that
 * act on the current file; helpers split text into lines, add or strip trace lines and indent
 * after Enter.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
import java.io.FileNotFoundException;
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

/**
 * The frame is also the Runnable handed to invokeLater, so run() builds the window; the fields
 * below hold the state shared by the frame, the NTFile objects and the listeners.
 */
public class EEditor extends JFrame implements Runnable
{
    /**
     * Offset just past the last line readLine returned; after reading "a" from "a\nb" it is 2.
     */
    static int readPosition = 0;
    /**
     * Command-line paths; run() opens each one, in order, as a file.
     */
    String[] args;

    static int DELETE = 0;

    /**
     * Stays null until the end of run(); jd is built in its field initializer while this is still
     * null, and later dialogs get the frame as their parent through it.
     */
    EEditor me = null;
    /**
     * Open files in View-menu order: the index picks each file's Alt accelerator, close() uses it
     * to choose the next current file, and Split Window uses it to pick the lower pane. Exit and
     * window closing empty it from the front.
     */
    Vector<NTFile> files = new Vector<>();
    /**
     * The one scroll pane in the frame; makeCurrent swaps which pane its viewport shows instead of
     * adding each pane to the layout.
     */
    JScrollPane sp;

    /**
     * Colors and size that startoff gives each new pane; Colors... and Settings... change them and
     * also apply the new values to every open pane.
     */
    Color bgColor = Color.WHITE;
    Color fgColor = Color.BLACK;
    int fontSize = 13;

    /**
     * Shared by every menu item; it tells items apart by action command, which is the item's
     * label, so labels double as command names.
     */
    final NTEActionListener mal = new NTEActionListener();
    /**
     * Static log stream created by run() before setup(); each out.println("Got to N") marker below
     * writes to it, so nothing that logs can run before run() creates it.
     */
    static LimitedPrintStream out;


    JMenu view = new JMenu( "View");
    JMenu file = new JMenu( "File");
    JMenu edit = new JMenu( "Edit");
    JMenu search = new JMenu( "Search");
    JMenu options = new JMenu( "Options");
    JMenu help = new JMenu( "Help");

    /**
     * Kept as fields because updateView empties the View menu and adds these back each time.
     */
    JMenuItem viewSplitwindow = new JMenuItem( "Split Window");
    JMenuItem viewSizewindow = new JMenuItem( "Size Window");
    JMenuItem viewClosewindow = new JMenuItem( "Close Window");
    /**
     * Kept as fields so makeCurrent can enable Tidy, DARS and Add JavaDoc by the current file's
     * extension.
     */
    JMenuItem optionsTidy = new JMenuItem( "Tidy", KeyEvent.VK_T);
    JMenuItem optionsAddGotTo = new JMenuItem( "Add Got To", KeyEvent.VK_G);
    JMenuItem optionsRemoveGotTo = new JMenuItem( "Remove Got To", KeyEvent.VK_R);
    JMenuItem optionsDARS = new JMenuItem( "DARS", KeyEvent.VK_D);
    JMenuItem optionsAddJavaDoc = new JMenuItem( "Add JavaDoc comments", KeyEvent.VK_J);

    /**
     * Non-modal replace dialog, filled by makeReplaceBox at the end of run() and shown by
     * showReplaceBox.
     */
    final JDialog jd = new JDialog(me, "Replace", false);
    /**
     * Content panel: the scroll pane in the center and the status field jtf at the bottom; Split
     * Window, Size Window and Close Window pass it to EditorTools.
     */
    JPanel jp = new JPanel ();
    /**
     * Set by Find... and by an unsuccessful Repeat Last Find; while it is set, indentIt skips the
     * next Enter and clears it.
     */
    boolean justFound = false;

    /**
     * The pane every edit, search and Options action works on; makeCurrent points it at the
     * current file's pane and clearCurrent sets it to null.
     */
    JTextPane currentTa;
    StyledDocument currentDoc;
    JTextField jtf;

    /**
     * The file whose pane is shown, or null once the last file closes; save(File) and the caret
     * listener write through it instead of through their own object.
     */
    NTFile currentFile = null;
    /**
     * Line and column, counted from 1, computed by the caret listener on each caret move.
     */
    int currentLine = 0;
    int currentColumn = 0;
    int currentCaretPosition = 0;

    /**
     * Status text shown in jtf; the caret listener rebuilds it on each caret move.
     */
    String memo = new String( "Line: 1 Column: 1");
    /**
     * Last search and replacement text, shared by Find..., Repeat Last Find and the replace dialog
     * buttons, which overwrite them from their fields.
     */
    String searchString = "";
    String replaceString = "";
    JFrame replaceFrame;
    /**
     * True only while Replace all runs, so the caret listener skips the many caret moves its
     * replacements make.
     */
    boolean replacingAll = false;

    public static void main(String args[])
    {
        EEditor nt = new EEditor(args);
        // The work runs on Swing's event thread, which keeps the JVM alive once the frame is shown
        // (a daemon thread ended with the JVM first), and the first layout cannot race it.
        javax.swing.SwingUtilities.invokeLater(nt);
    }

    /**
     * Only keeps the arguments; all building waits for run(), which main schedules on the event
     * thread.
     */
    EEditor( String[] args )
    {
        this.args = args;
    }

    /**
     * Builds the editor in a fixed order: out first, since every later step logs to it; setup()
     * next, so currentTa, sp and the menus exist before files are opened and made current;
     * makeReplaceBox last. An exception stops the build at that point and is printed to
     * System.out.
     */
    public void run()
    {
      // The Got To items stay enabled for every file; makeCurrent and clearCurrent toggle only
      // Tidy, DARS and Add JavaDoc.
      optionsAddGotTo.setEnabled(true);
      optionsRemoveGotTo.setEnabled(true);
      setMinimumSize( new Dimension( 300, 300));

      try
      {
         out = new LimitedPrintStream("EEditor.out");
         // Closing the window is handled here because setup sets DO_NOTHING_ON_CLOSE; this does
         // the same as File > Exit.
         addWindowListener(new WindowAdapter()
         {
             public void windowClosing(WindowEvent e)
             {
                // With no files open the prompts are skipped and the editor exits at once.
                if (files.size() > 0)
                {
                   // The first file is made current before the loop because save writes the
                   // current pane; with three files and the third shown, this switches to the
                   // first so its prompt saves its own text.
                   makeCurrent(files.get(0));
                   out.println("Got to 0");
                   // exit() removes the first file whenever it returns true, so this loop walks
                   // the list until it is empty or a prompt returns false. A Cancel keeps the
                   // remaining files and the editor open.
                   while (files.size() > 0 && files.get(0).exit())
                   {
                      ;
                   }
                   out.println("Got to 1");
                }
                if (files.size() == 0) System.exit(0);
                out.println("Got to 2");
             }
         });

         out.println("Got to 3");
         setup();
         out.println("Got to 4");
         // Each path is opened in turn; a missing path still leaves an empty entry, so
         // files.get(0) exists afterwards whenever args is not empty.
         if (args.length > 0)
         {
            for (int gt = 0; gt < args.length; gt++)
            {
                open( args[ gt ]);
                out.println("Got to 5");
            }
            makeCurrent(files.get(0));
            out.println("Got to 6");
         }
         else
         {
            // The first pane belongs to no file, so a new one is made for Save, Close and Tidy.
            new NTFile();
         }
         me = this;
         out.println("Got to 7");
         // pack sizes the frame from the preferred sizes: the 800 by 500 scroll pane, the
         // 20-pixel-high status field and the menu bar.
         pack();
         out.println("Got to 8");
         makeReplaceBox();
         out.println("Got to 9");
      }
      catch ( Exception e)
      {
             e.printStackTrace (System.out);
             out.println("Got to 10");
      }
    }

    /**
     * Creates a first pane with the Enter indent listener, the menu bar and the layout, then shows
     * the frame; no file exists yet, so the View menu built here holds only its three fixed items.
     */
    void setup()
    {
      currentTa = new JTextPane();
      out.println("Got to 11");
      currentDoc = currentTa.getStyledDocument();
      out.println("Got to 12");

      // keyReleased fires after the newline is already in the document, so indentIt can read the
      // previous line's indent; makeCurrent adds the same listener to file panes that have no key
      // listener.
      currentTa.addKeyListener(new KeyListener()
      {
          public void keyPressed(KeyEvent e)
          {
          }

          public void keyReleased(KeyEvent e)
          {
              if (e.getKeyCode() ==  KeyEvent.VK_ENTER)
              {
                 indentIt();
                 out.println("Got to 13");
              }
          }

          public void keyTyped(KeyEvent e)
          {
          }
      });

      out.println("Got to 14");
      setTitle("                       NEPTUNE Eeditor");
      out.println("Got to 15");
      setBackground(bgColor);
      out.println("Got to 16");
      // Closing the window then runs the windowClosing handler from run(), which keeps the frame
      // open when a save prompt is cancelled.
      setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE);
      out.println("Got to 17");
      setJMenuBar( createMenuBar());
      out.println("Got to 18");
      setLayout( new BorderLayout());
      out.println("Got to 19");
      jp.setLayout( new BorderLayout());
      out.println("Got to 20");
      this.getContentPane().add( jp);
      out.println("Got to 21");

      // sp shows this setup pane until the first makeCurrent replaces its view.
      sp = new JScrollPane( currentTa);
      out.println("Got to 22");
      sp.setPreferredSize( new Dimension( 800, 500));
      out.println("Got to 23");
      sp.setMinimumSize( new Dimension( 300, 300));
      out.println("Got to 24");
      jp.add( sp, BorderLayout.CENTER);
      out.println("Got to 25");
      // The status field starts with memo's initial text; the caret listener replaces it as the
      // caret moves.
      jtf = new JTextField( memo);
      out.println("Got to 26");
      jp.add( jtf, BorderLayout.SOUTH);
      out.println("Got to 27");
      jtf.setPreferredSize( new Dimension( 800, 20));
      out.println("Got to 28");
      jtf.setMinimumSize( new Dimension( 300, 20));
      out.println("Got to 29");
      // The frame is shown here, before run() opens any file or calls pack().
      setVisible(true);
      out.println("Got to 30");
    }

    /**
     * Builds File, Edit, Search, View, Options and Help in bar order, with every item on mal; mal
     * matches commands by label, so renaming an item means changing its test in actionPerformed.
     */
    JMenuBar createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        out.println("Got to 31");

        file.setMnemonic( 'F');
        out.println("Got to 32");
        JMenuItem menuItem = new JMenuItem( "New", KeyEvent.VK_N);
        out.println("Got to 33");
        menuItem.addActionListener( mal);
        out.println("Got to 34");
        file.add( menuItem);
        out.println("Got to 35");
        menuItem = new JMenuItem( "Open...", KeyEvent.VK_O);
        out.println("Got to 36");
        menuItem.addActionListener( mal);
        out.println("Got to 37");
        file.add( menuItem);
        out.println("Got to 38");
        menuItem = new JMenuItem( "Save", KeyEvent.VK_S);
        out.println("Got to 39");
        menuItem.addActionListener( mal);
        out.println("Got to 40");
        file.add( menuItem);
        out.println("Got to 41");
        menuItem = new JMenuItem( "Save As...", KeyEvent.VK_A);
        out.println("Got to 42");
        menuItem.addActionListener( mal);
        out.println("Got to 43");
        file.add( menuItem);
        out.println("Got to 44");
        menuItem = new JMenuItem( "Close", KeyEvent.VK_C);
        out.println("Got to 45");
        menuItem.addActionListener( mal);
        out.println("Got to 46");
        file.add( menuItem);
        out.println("Got to 47");
        menuItem = new JMenuItem( "Print...", KeyEvent.VK_P);
        out.println("Got to 48");
        menuItem.addActionListener( mal);
        out.println("Got to 49");
        file.add( menuItem);
        out.println("Got to 50");
        menuItem = new JMenuItem( "Exit", KeyEvent.VK_X);
        out.println("Got to 51");
        menuItem.addActionListener( mal);
        out.println("Got to 52");
        file.add( menuItem);
        out.println("Got to 53");
        menuBar.add( file);
        out.println("Got to 54");

        edit.setMnemonic( 'E');
        out.println("Got to 55");
        menuBar.add( edit);
        out.println("Got to 56");
        menuItem = new JMenuItem( "Cut");
        out.println("Got to 57");
        // Cut, Copy, Paste, Undo and Redo use Ctrl accelerators.
        menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_X, ActionEvent.CTRL_MASK));
        out.println("Got to 58");
        menuItem.addActionListener( mal);
        out.println("Got to 59");
        edit.add( menuItem);
        out.println("Got to 60");
        menuItem = new JMenuItem( "Copy");
        out.println("Got to 61");
        menuItem.addActionListener( mal);
        out.println("Got to 62");
        menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        out.println("Got to 63");
        edit.add( menuItem);
        out.println("Got to 64");
        menuItem = new JMenuItem( "Paste");
        out.println("Got to 65");
        menuItem.addActionListener( mal);
        out.println("Got to 66");
        menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_V, ActionEvent.CTRL_MASK));
        out.println("Got to 67");
        edit.add( menuItem);
        out.println("Got to 68");
        menuItem = new JMenuItem( "Clear");
        out.println("Got to 69");
        // Clear takes the Delete key with no modifier and runs replaceSelection("") through mal.
        menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0));
        out.println("Got to 70");
        menuItem.addActionListener( mal);
        out.println("Got to 71");
        edit.add( menuItem);
        out.println("Got to 72");

        menuItem = new JMenuItem( "Undo");
        out.println("Got to 73");
        menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
        out.println("Got to 74");
        menuItem.addActionListener( mal);
        out.println("Got to 75");
        edit.add( menuItem);
        out.println("Got to 76");

        menuItem = new JMenuItem( "Redo");
        out.println("Got to 77");
        menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_Y, ActionEvent.CTRL_MASK));
        out.println("Got to 78");
        menuItem.addActionListener( mal);
        out.println("Got to 79");
        edit.add( menuItem);
        out.println("Got to 80");

        search.setMnemonic( 'S');
        out.println("Got to 81");
        menuBar.add( search);
        out.println("Got to 82");
        menuItem = new JMenuItem( "Find...", KeyEvent.VK_F);
        out.println("Got to 83");
        menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F, ActionEvent.CTRL_MASK));
        out.println("Got to 84");
        menuItem.addActionListener( mal);
        out.println("Got to 85");
        search.add( menuItem);
        out.println("Got to 86");
        menuItem = new JMenuItem( "Repeat Last Find", KeyEvent.VK_L);
        out.println("Got to 87");
        menuItem.addActionListener( mal);
        out.println("Got to 88");
        menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0));
        out.println("Got to 89");
        search.add( menuItem);
        out.println("Got to 90");
        menuItem = new JMenuItem( "Replace...", KeyEvent.VK_R);
        out.println("Got to 91");
        menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        out.println("Got to 92");
        menuItem.addActionListener( mal);
        out.println("Got to 93");
        search.add( menuItem);
        out.println("Got to 94");

        view.setMnemonic( 'V');
        out.println("Got to 95");
        // The View menu's contents come from updateView, which makeCurrent calls again on every
        // switch so the file list follows files.
        updateView();
        out.println("Got to 96");
        menuBar.add( view);
        out.println("Got to 97");

        options.setMnemonic( 'O');
        out.println("Got to 98");
        menuBar.add( options);
        out.println("Got to 99");
        menuItem = new JMenuItem( "Settings...", KeyEvent.VK_S);
        out.println("Got to 100");
        menuItem.addActionListener( mal);
        out.println("Got to 101");
        options.add( menuItem);
        out.println("Got to 102");
        menuItem = new JMenuItem( "Colors...", KeyEvent.VK_C);
        out.println("Got to 103");
        menuItem.addActionListener( mal);
        out.println("Got to 104");
        options.add( menuItem);
        out.println("Got to 105");
        optionsTidy.addActionListener( mal);
        out.println("Got to 106");
        options.add( optionsTidy);
        out.println("Got to 107");
        optionsAddGotTo.addActionListener( mal);
        out.println("Got to 108");
        options.add( optionsAddGotTo);
        out.println("Got to 109");
        optionsRemoveGotTo.addActionListener( mal);
        out.println("Got to 110");
        options.add( optionsRemoveGotTo);
        out.println("Got to 111");
        optionsDARS.addActionListener( mal);
        out.println("Got to 112");
        options.add( optionsDARS);
        out.println("Got to 113");
        optionsAddJavaDoc.addActionListener( mal);
        out.println("Got to 114");
        options.add( optionsAddJavaDoc);
        out.println("Got to 115");


        help.setMnemonic( 'H');
        out.println("Got to 116");
        menuBar.add( help);
        out.println("Got to 117");
        menuItem = new JMenuItem( "Commands...", KeyEvent.VK_C);
        out.println("Got to 118");
        menuItem.addActionListener( mal);
        out.println("Got to 119");
        help.add( menuItem);
        out.println("Got to 120");
        menuItem = new JMenuItem( "About...", KeyEvent.VK_A);
        out.println("Got to 121");
        menuItem.addActionListener( mal);
        out.println("Got to 122");
        help.add( menuItem);
        out.println("Got to 123");
        menuBar.setVisible( true);
        out.println("Got to 124");

        return menuBar;
    }

    /**
     * One open file: its path (null until it is opened or saved), its own pane, its View-menu
     * item, a modified flag set by watch() and cleared by a completed save, and the caret offset
     * makeCurrent restores. Each constructor registers it in files and makes it current through
     * startoff.
     */
    private class NTFile
    {
         File f  = null;
         JTextPane ta;
         /**
          * Replaced on every updateView; the action listener finds a file by comparing the clicked
          * item with this.
          */
         JMenuItem jmi;
         boolean modifiedSinceLastSave = false;
         // Each file keeps its own history, so Undo and Redo act on the pane that is showing.
         final UndoManager undo = new UndoManager();
         /**
          * Written by the caret listener while this file is current; makeCurrent puts the caret
          * back here when the file is shown again.
          */
         int caretPosition = 0;

         /**
          * Unnamed empty file; startoff registers and shows it.
          */
         NTFile() throws Exception
         {
            startoff();
         }

         /**
          * startoff runs before the stream is opened, so a missing path still leaves a registered
          * empty file named by f, which open() reports as an empty document.
          */
         NTFile( String f) throws Exception
         {
            this.f = new File( f);
            out.println("Got to 125");
            startoff();
            out.println("Got to 126");
            FileInputStream fis = new FileInputStream( this.f);
            out.println("Got to 127");
            BufferedReader in = new BufferedReader( new InputStreamReader( fis));
            out.println("Got to 128");
            // read() installs a new document filled from the file; watch() runs again on it only
            // after the load, so loading records no undo edit and the file starts unmodified.
            ta.read( in, in);
            watch();
            out.println("Got to 129");
            // Shown again so the title, the extension options and the caret reflect the loaded
            // document; startoff's makeCurrent ran before the load.
            makeCurrent( this);
            out.println("Got to 130");
         }

         /**
          * Same steps as the String constructor, for a File picked in the Open dialog.
          */
         NTFile( File f) throws Exception
         {
            this.f = f;
            out.println("Got to 131");
            startoff();
            out.println("Got to 132");

            FileInputStream fis = new FileInputStream( this.f);
            out.println("Got to 133");
            BufferedReader in = new BufferedReader( new InputStreamReader( fis));
            out.println("Got to 134");
            ta.read( in, in);
            watch();
            out.println("Got to 135");
            makeCurrent( this);
            out.println("Got to 136");
         }

         void setJMI(JMenuItem j)
         {
             jmi = j;
             out.println("Got to 137");
         }

         /**
          * The pane takes the frame's current fontSize and colors. files.add must come before
          * makeCurrent, since makeCurrent rebuilds the View menu from files and that is what gives
          * this file its jmi.
          */
         void startoff()
         {
            ta = new JTextPane();
            out.println("Got to 138");
            Font f = new Font( "Monospaced", Font.PLAIN, fontSize);
            out.println("Got to 139");
            ta.setFont( f);
            out.println("Got to 140");
            ta.setForeground( fgColor);
            out.println("Got to 141");
            ta.setBackground( bgColor);
            out.println("Got to 142");
            ta.setEditable( true);
            out.println("Got to 143");
            ta.setCaretPosition( 0);
            out.println("Got to 144");
            // Each pane gets its own caret listener, which reports through currentFile and
            // currentTa rather than through this object.
            ta.addCaretListener( new NTECaretListener());
            out.println("Got to 145");
            watch();
            out.println("Got to 149");
            files.add( this);
            out.println("Got to 150");
            makeCurrent( this);
            out.println("Got to 151");
         }

         /**
          * Puts the one undo listener on the pane's document, after startoff and again after
          * read() has installed the loaded document. It marks this file as modified.
          */
         void watch()
         {
            ta.getDocument().addUndoableEditListener(
            new UndoableEditListener()
            {
                 public void undoableEditHappened(UndoableEditEvent uee)
                 {
                    UndoableEdit edit  =  uee.getEdit();
                    out.println("Got to 146");
                    undo.addEdit(edit);
                    out.println("Got to 147");
                    modifiedSinceLastSave = true;
                    out.println("Got to 148");
                 }
            });
         }

         /**
          * Returns true when the file was closed, and false only when the user picked Cancel
          * (option 2) or dismissed the dialog (CLOSED_OPTION, -1), or Yes (0) left it unsaved.
          * Yes saves before closing. No closes the file without saving.
          */
         boolean exit()
         {
            boolean rc = true;

            out.println("Got to 152");
            // ret starts at YES_OPTION (0), so an unmodified file skips the prompt, rc stays true
            // and the file is closed at once.
            int ret = 0;
            out.println("Got to 153");
            if ( modifiedSinceLastSave)
            {
                ret = JOptionPane.showConfirmDialog(
                      null, "Save file before closing?", ( f != null ? f.getName() : "(No name)")
                      + " has unsaved modifications", JOptionPane.YES_NO_CANCEL_OPTION);
                out.println("Got to 154");
                // An unnamed file takes Save As, as Save does; left unsaved there, it counts as Cancel.
                if ( ret == JOptionPane.YES_OPTION && f == null)
                {
                    saveAs();
                    if ( modifiedSinceLastSave) ret = JOptionPane.CANCEL_OPTION;
                }
                else if ( ret == JOptionPane.YES_OPTION)
                {
                    save();
                    // a failed write keeps the file open, as Cancel does
                    if ( modifiedSinceLastSave) ret = JOptionPane.CANCEL_OPTION;
                }
                out.println("Got to 155");
                if ( ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION)
                {
                    rc = false;
                }
                out.println("Got to 156");
            }
            if ( rc)
            {
               close();
            }
            out.println("Got to 157");
            return rc;
         }

         /**
          * Drops this file and makes another current: the one that followed it, else the new last
          * file, else none. With [A,B,C], closing A (x 0) leaves [B,C] and 1 < 2 shows B; closing
          * C (x 2) leaves [A,B] and the else branch shows B; closing the only file calls
          * clearCurrent.
          */
         void close()
         {
            int x = files.indexOf( this);
            out.println("Got to 158");
            files.remove( this);
            out.println("Got to 159");
            if ( ( x + 1) < files.size())
            {
                makeCurrent(files.get( x));
                out.println("Got to 160");
            }
            else
            {
                if ( files.size() > 0)
                {
                    makeCurrent(files.get( files.size() - 1));
                    out.println("Got to 161");
                }
                else
                {
                    clearCurrent();
                    out.println("Got to 162");
                }
            }
         }

         /**
          * Saves under the current path; the Save action and exit() send unnamed files to saveAs
          * instead.
          */
         void save()
         {
            save( f);
            out.println("Got to 163");
         }

         /**
          * Writes the text of currentTa, not of this object's own pane, and repoints
          * currentFile.f, so the file being saved has to be the current one. The exit loops rely
          * on this: they make the first file current, and close() makes the next file current
          * before the loop reaches it. If opening or writing throws, a message says so and
          * modifiedSinceLastSave stays true, because it is cleared only after the write.
          */
         void save( File F)
         {
            try
            {
               currentFile.f = F;
               out.println("Got to 164");
               FileWriter fw = new FileWriter( currentFile.f);
               out.println("Got to 165");
               fw.write( currentTa.getText());
               out.println("Got to 166");
               fw.close();
               out.println("Got to 167");
               makeCurrent(currentFile);
               out.println("Got to 168");
               modifiedSinceLastSave = false;
               out.println("Got to 169");
            }
            catch( Exception e)
            {
               JOptionPane.showMessageDialog( me, "Could not save " + F + ":\n" + e,
                                              "Not saved", JOptionPane.ERROR_MESSAGE);
            }
         }

         /**
          * Asks for a path starting in the working directory and saves the current file there.
          * Cancelling the chooser writes nothing and leaves modifiedSinceLastSave set, which
          * exit() reads as Cancel.
          */
         void saveAs()
         {
             JFileChooser fc = new JFileChooser();
             out.println("Got to 170");
             fc.setCurrentDirectory(new File( System.getProperty( "user.dir")));
             out.println("Got to 171");
             int returnVal = fc.showSaveDialog(  me);
             out.println("Got to 172");
             if (returnVal == JFileChooser.APPROVE_OPTION)
             {
                out.println(  "You chose to save as this file: "
                          + fc.getSelectedFile().getName());
                out.println("Got to 173");
                try
                {
                   currentFile.save(fc.getSelectedFile());
                   out.println("Got to 174");
                }
                  catch (Exception e)
                  {
                     try
                     {
                         makeCurrent(new NTFile( fc.getSelectedFile().getName()));
                         out.println("Got to 175");
                     }
                     catch( Exception e2)
                     {
                        out.println( " Not supposed to get here.");
                        out.println("Got to 176");
                        out.println( e2.toString());
                        out.println("Got to 177");
                        e2.printStackTrace( System.out);
                        out.println("Got to 178");
                        System.exit(  0);
                        out.println("Got to 179");
                     }
                  }
             }
         }
    }


    /**
     * Rebuilds the View menu: the three window items, a separator, then one item per file in files
     * order, each with a fresh jmi and an Alt accelerator by position. It runs from createMenuBar
     * and from each makeCurrent, so labels follow names changed by Save As.
     */
    void updateView()
    {
        view.removeAll();
        out.println("Got to 180");
        view.add( viewSplitwindow);
        out.println("Got to 181");
        // updateView runs at every switch of file; one listener each, or the item acts several times
        if ( viewSplitwindow.getActionListeners().length == 0) viewSplitwindow.addActionListener( mal);
        out.println("Got to 182");
          viewSplitwindow.setAccelerator(
                        KeyStroke.getKeyStroke( KeyEvent.VK_F6, ActionEvent.CTRL_MASK));
        out.println("Got to 183");
        view.add( viewSizewindow);
        out.println("Got to 184");
          viewSizewindow.setAccelerator(
                        KeyStroke.getKeyStroke( KeyEvent.VK_F8, ActionEvent.CTRL_MASK));
        out.println("Got to 185");
        if ( viewSizewindow.getActionListeners().length == 0) viewSizewindow.addActionListener( mal);
        out.println("Got to 186");
        view.add( viewClosewindow);
        out.println("Got to 187");
          viewClosewindow.setAccelerator(
                            KeyStroke.getKeyStroke( KeyEvent.VK_F4, ActionEvent.CTRL_MASK));
        out.println("Got to 188");
        if ( viewClosewindow.getActionListeners().length == 0) viewClosewindow.addActionListener( mal);
        out.println("Got to 189");
        view.add( new JSeparator());
        out.println("Got to 190");

        for ( int gt = 0; gt < files.size(); gt++)
        {
            NTFile nf = files.get( gt);
            out.println("Got to 191");
            JMenuItem jmi = new JMenuItem( nf.f != null ? nf.f.getName() : "(No name)");
            out.println("Got to 192");
            nf.setJMI( jmi);
            out.println("Got to 193");
            // gt 0 to 8 map to VK_1 to VK_9, so the first nine files take Alt-1 to Alt-9; for the
            // tenth, gt 9, VK_8 + 9 is VK_A.
            if ( gt < 9)
            {
                jmi.setAccelerator( KeyStroke.getKeyStroke(
                                        KeyEvent.VK_1 + gt, ActionEvent.ALT_MASK));
                out.println("Got to 194");
            }
            else
            {
                // from the tenth file on: Alt-A, Alt-B, ...
                jmi.setAccelerator( KeyStroke.getKeyStroke(
                                        KeyEvent.VK_8 + gt, ActionEvent.ALT_MASK));
                out.println("Got to 195");
            }
            // All file items share mal, whose last branch matches the clicked item against each
            // file's jmi.
            jmi.addActionListener( mal);
            out.println("Got to 196");
            view.add( jmi);
            out.println("Got to 197");
        }
        // setMnemonic(char) maps lowercase letters to the same key codes as uppercase, so these
        // put back the letters createMenuBar set before the checks below may replace them.
        edit.setMnemonic( 'e');
        out.println("Got to 198");
        file.setMnemonic( 'f');
        out.println("Got to 199");
        search.setMnemonic( 's');
        out.println("Got to 200");
        view.setMnemonic( 'v');
        out.println("Got to 201");
        options.setMnemonic( 'o');
        out.println("Got to 202");
        help.setMnemonic( 'h');
        out.println("Got to 203");
        // A menu's mnemonic becomes '@' once enough files exist for a file accelerator to take its
        // letter: the fourteenth file (gt 13) gets VK_8 + 13 = VK_E, and more than 13 files
        // switches off Edit's E; likewise the fifteenth file gets F, the seventeenth H and the
        // twenty-fourth O.
        if ( files.size() > 13)
        {
            edit.setMnemonic( '@');
        }
        out.println("Got to 204");
        if ( files.size() > 14)
        {
            file.setMnemonic( '@');
        }
        out.println("Got to 205");
        if ( files.size() > 22)
        {
            search.setMnemonic( '@');
        }
        out.println("Got to 206");
        if ( files.size() > 25)
        {
            view.setMnemonic( '@');
        }
        out.println("Got to 207");
        if ( files.size() > 23)
        {
            options.setMnemonic( '@');
        }
        out.println("Got to 208");
        if ( files.size() > 16)
        {
            help.setMnemonic( '@');
        }
        out.println("Got to 209");
    }

    /**
     * Leaves the editor with no current file: the viewport is emptied and the extension options
     * disabled; with currentFile null, the action listener ignores Save, Save As and Close.
     */
    void clearCurrent()
    {
       currentFile = null;
       out.println("Got to 210");
       currentTa = null;
       out.println("Got to 211");
       sp.setViewportView( currentTa);
       out.println("Got to 212");
       setTitle( "(No name)            EEditor");
       out.println("Got to 213");
       optionsTidy.setEnabled( false);
       out.println("Got to 214");
       optionsDARS.setEnabled( false);
       out.println("Got to 215");
       optionsAddJavaDoc.setEnabled( false);
       out.println("Got to 216");
    }

    /**
     * Shows nf: rebuilds the View menu first so a newly added file is listed, points currentFile
     * and currentTa at it, swaps it into the scroll pane, sets the title and restores its saved
     * caret. nf must be non-null with its pane built.
     */
    void makeCurrent( NTFile nf)
    {
       updateView();
       out.println("Got to 217");
       currentFile = nf;
       out.println("Got to 218");
       currentTa = currentFile.ta;
       // Adds the Enter indent listener once per pane; the length check keeps repeated switches
       // from stacking listeners that would each indent again.
       if ( currentTa.getKeyListeners().length == 0)
       {
          currentTa.addKeyListener(new KeyListener()
          {
              public void keyPressed(KeyEvent e)
              {
              }

              public void keyReleased(KeyEvent e)
              {
                  if (e.getKeyCode() ==  KeyEvent.VK_ENTER)
                  {
                     indentIt();
                  }
              }

              public void keyTyped(KeyEvent e)
              {
              }
          });
       }
       sp.setViewportView( currentTa);
       if ( currentFile.f != null)
       {
           setTitle(  currentFile.f.getName() + "                      NEPTUNE Eeditor");
       }
       else
       {
           setTitle( "(No name)            EEditor");
       }
       // The caret returns to where caretPosition recorded it while the file was last current; a
       // new file restores offset 0.
       currentTa.setCaretPosition( currentFile.caretPosition);
      currentTa.requestFocus();
      // Tidy and Add JavaDoc need a name ending in .java, DARS one ending in .dars, and an unnamed
      // file gets all three disabled; Main.java enables Tidy and Add JavaDoc and disables DARS.
      optionsTidy.setEnabled( currentFile.f != null && currentFile.f.getName().endsWith( ".java"));
      optionsDARS.setEnabled( currentFile.f != null && currentFile.f.getName().endsWith( ".dars"));
      optionsAddJavaDoc.setEnabled( currentFile.f != null && currentFile.f.getName().endsWith( ".java"));
   }

   /**
    * Opens one path as a new current file. Only FileNotFoundException is handled here: by then the
    * constructor has registered an empty file, so the user is told an empty document was opened;
    * other exceptions go to the caller.
    */
   void open( String f) throws Exception
   {
      try
      {
         new NTFile( f);
      }
      catch (FileNotFoundException e)
      {
        JOptionPane.showMessageDialog(  null,  "File " + f
                                        + " not found.  Opening empty document.",
                                        "File not found", JOptionPane.INFORMATION_MESSAGE);
      }
   }

   /**
    * Same as open(String) for a File from the Open dialog; the message shows only the file's name.
    */
   void open( File f) throws Exception
   {
      try
      {
         new NTFile( f);
      }
      catch (FileNotFoundException e)
      {
        JOptionPane.showMessageDialog(  null,  "File " + f.getName()
                                              + " not found.  Opening empty document.",
                                              "File not found", JOptionPane.INFORMATION_MESSAGE);
      }
   }

   /**
    * Each caret move updates the line, column, status field and currentFile's saved offset, except
    * while Replace all runs; any exception is dropped, leaving the status as it was.
    */
   class NTECaretListener implements CaretListener
   {
        public void caretUpdate(CaretEvent e)
        {
            try
            {
               if (!replacingAll)
               {
                  currentLine = getLine(e.getDot());
                  currentColumn = getColumn(e.getDot());
                  memo = new String( "Line: "
                           + currentLine + "    Column: " + currentColumn);
                  jtf.setText(memo);
                  currentFile.caretPosition = e.getDot();
               }
            }
            catch( Exception ee)
            {
            }
        }
   }


   /**
    * Branches on the item's action command, its label, testing File, Edit, Search, View, Options
    * and Help commands in that order; the first equal label wins, and anything unmatched is taken
    * to be a file item from the View menu.
    */
   class NTEActionListener implements ActionListener
   {
       public void actionPerformed(ActionEvent e)
       {
            String ac = e.getActionCommand();
            //
            //  File menu
            //
            if ( ac.compareTo( "New") == 0)
            {
               try
               {
                   // startoff already made the new file current; this shows the same file again.
                   new NTFile();
                   makeCurrent( currentFile);
               }
               catch( Exception e2)
               {
               }
            }
            else if ( ac.compareTo( "Open...") == 0)
            {
               // Several files may be picked; each goes through open(File), so a missing one still
               // adds an empty entry.
               JFileChooser fc = new JFileChooser();
               fc.setCurrentDirectory(new File( System.getProperty( "user.dir")));
               fc.setMultiSelectionEnabled( true);
               int returnVal = fc.showOpenDialog(  me);
               if (returnVal == JFileChooser.APPROVE_OPTION)
               {
                  try
                  {
                     File[] f = fc.getSelectedFiles();
                     // c is the count before opening, so files.get(c) is the first file just
                     // opened: with 2 files open and 3 chosen, they take indexes 2 to 4 and index
                     // 2 is shown.
                     int c = files.size();
                     for ( int gt = 0; gt < f.length; gt++)
                     {
                          open( f[ gt]);
                     }
                     makeCurrent(files.get( c));
                  }
                    catch (Exception e2)
                    {
                       try
                       {
                           makeCurrent(new NTFile( fc.getSelectedFile()));
                       }
                       catch( Exception e7)
                       {
                          System.out.println( " Not supposed to get here.");
                          System.out.println( e7.toString());
                          e7.printStackTrace( System.out);
                          System.exit(  0);
                       }
                    }
               }
            }
            else if ( currentFile == null && ( ac.compareTo( "Save") == 0
                      || ac.compareTo( "Save As...") == 0 || ac.compareTo( "Close") == 0))
            {
               // every file is closed, so there is nothing to save or close
            }
            else if ( ac.compareTo( "Save") == 0)
            {
               // An unnamed file goes through Save As, as it does in exit().
               if ( currentFile.f == null)
               {
                  currentFile.saveAs();
               }
               else
               {
                  currentFile.save();
               }
            }
            else if ( ac.compareTo( "Save As...") == 0)
            {
               currentFile.saveAs();
            }
            else if ( ac.compareTo( "Close") == 0)
            {
               // asks to save a modified file first, as Exit does
               currentFile.exit();
            }
            else if ( ac.compareTo( "Print...") == 0)
            {
               try
               {
                  // print() shows the print dialog and prints the pane's text; a failure is
                  // written only to System.out.
                  currentTa.print();
               }
               catch( Exception ee)
               {
                  System.out.println( ee.toString());
               }
            }
            else if ( ac.compareTo( "Exit") == 0)
            {
               // Same closing loop as windowClosing: the first file is made current so each save
               // writes its own text, and the editor exits only when every file has closed.
               if (files.size() > 0)
               {
                  makeCurrent(files.get(0));
                  while (files.size() > 0 && files.get(0).exit())
                  {
                     ;
                  }
               }
               if (files.size() == 0) System.exit(0);
            }
            //
            //  Edit menu
            //
            else if ( ac.compareTo( "Cut") == 0)
            {
               // Cut, Copy and Paste go through the pane and the system clipboard.
               currentTa.cut();
            }
            else if ( ac.compareTo( "Copy") == 0)
            {
               currentTa.copy();
            }
            else if ( ac.compareTo( "Paste") == 0)
            {
               currentTa.paste();
            }
            else if ( ac.compareTo( "Clear") == 0)
            {
               // Replacing the selection with an empty string deletes it; with no selection the
               // text is unchanged.
               currentTa.replaceSelection( "");
            }
            else if ( ac.compareTo( "Undo") == 0)
            {
               try
               {
                   // Each file's UndoManager is filled by its watch() listener, so Undo and Redo
                   // act only on the current file; the canUndo and canRedo checks and the catches
                   // cover an empty history.
                   if (currentFile != null && currentFile.undo.canUndo())
                   {
                      currentFile.undo.undo();
                   }
               }
               catch (CannotUndoException eee) {
               }
            }
            else if ( ac.compareTo( "Redo") == 0)
            {
                try
                {
                   if (currentFile != null && currentFile.undo.canRedo())
                   {
                      currentFile.undo.redo();
                   }
                }
                catch (CannotRedoException eee) {
                }
            }
            //
            //  Search menu
            //
            else if ( ac.compareTo( "Find...") == 0)
            {
                // Set before the dialog, so the next Enter released on the pane is ignored by
                // indentIt; a cancelled dialog clears it again.
                justFound = true;
                int pos;
                // The prompt is prefilled with the last search text; Cancel returns null and
                // leaves the pane untouched.
                searchString = JOptionPane.showInputDialog( "Text to find", searchString);
                if (searchString == null)
                {
                   justFound = false;
                }
                if (( currentTa != null) && (searchString != null))
                {
                   // Text and search string are both lowercased, so the match ignores case; the
                   // search starts at the caret, and selecting a match leaves the caret at its
                   // end. In "Foo foo" with the caret at 0, "foo" selects 0 to 3, and Repeat Last
                   // Find then finds 4.
                   pos = currentTa.getText().toLowerCase().indexOf(
                          searchString.toLowerCase(), currentTa.getCaretPosition());
                   if (pos > -1)
                   {
                      currentTa.setSelectionStart( pos);
                      currentTa.setSelectionEnd( pos + searchString.length());
                   }
                   else
                   {
                       JOptionPane.showMessageDialog( null, "End of document", "Results", JOptionPane.INFORMATION_MESSAGE);
                   }
                }
            }
            else if ( ac.compareTo( "Repeat Last Find") == 0)
            {
               int pos;
               // Repeats the search without a dialog and does nothing before any search text
               // exists; when no match is left it sets justFound, so the next Enter on the pane is
               // skipped as well.
               if ((searchString != null) && (searchString.length() > 0))
               {
                  pos = currentTa.getText().toLowerCase().indexOf( searchString.toLowerCase(),
                            currentTa.getCaretPosition());
                  if ( pos > -1)
                  {
                     currentTa.setSelectionStart( pos);
                     currentTa.setSelectionEnd( pos + searchString.length());
                  }
                  else
                  {
                     justFound = true;
                     JOptionPane.showMessageDialog( null, "No more found.");
                  }
               }
            }
            else if ( ac.compareTo( "Replace...") == 0)
            {
               showReplaceBox();
            }
            //
            //  View menu
            //
            else if ( ac.compareTo( "Split Window") == 0)
            {
               // the current file above, the one before it in the list below
               int x = files.indexOf( currentFile);
               // Adding files.size() before the modulo keeps the index non-negative: with 3 files
               // and the first current, (0 + 3 - 1) % 3 = 2, the last file; with a single file its
               // own pane is passed.
               EditorTools.splitWindow( jp, sp, files.get( ( x + files.size() - 1) % files.size()).ta);
            }
            else if ( ac.compareTo( "Size Window") == 0)
            {
               EditorTools.sizeWindow( me, jp);
            }
            else if ( ac.compareTo( "Close Window") == 0)
            {
               EditorTools.closeWindow( jp, sp);
            }
            //
            //  Options menu
            //
            else if ( ac.compareTo( "Settings...") == 0)
            {
               // The new size is kept for panes made later by startoff and applied now to every
               // open pane; deriveFont with a float changes only the size.
               fontSize = EditorTools.askNumber( me, "Text font size", fontSize);
               for ( NTFile nf : files)
               {
                  nf.ta.setFont( nf.ta.getFont().deriveFont( ( float) fontSize));
               }
            }
            else if ( ac.compareTo( "Colors...") == 0)
            {
               // Both colors are asked in turn and set on every open pane; new panes read bgColor
               // and fgColor in startoff.
               bgColor = EditorTools.pickColor( me, "Background", bgColor);
               fgColor = EditorTools.pickColor( me, "Foreground", fgColor);
               for ( NTFile nf : files)
               {
                  nf.ta.setBackground( bgColor);
                  nf.ta.setForeground( fgColor);
               }
            }
            else if ( ac.compareTo( "Tidy") == 0)
            {
               // These Options commands replace the whole text, then put the caret back at offset
               // x. setText goes through the document, so the undo listener records it and the
               // file counts as modified. Only NoClassDefFoundError is caught, raised when the
               // helper class cannot be loaded, and then the text stays as it was.
               int x = currentTa.getCaretPosition();
               try
               {
                  currentTa.setText( Tidy.tidy( currentTa.getText()));
                  currentTa.setCaretPosition( x);
               }
               catch( NoClassDefFoundError ex)
               {
                  JOptionPane.showMessageDialog(  null,
                              "  Warning: Error in Tidy, so nothing done.",
                              "Danger Will Robinson", JOptionPane.INFORMATION_MESSAGE);
               }
            }
            else if ( ac.compareTo( "Add Got To") == 0)
            {
               // Add Got To and Remove Got To run addGotTo and removeGotTo below on the whole
               // text, in the same way as Tidy.
               int x = currentTa.getCaretPosition();
               try
               {
                  currentTa.setText( addGotTo( currentTa.getText()));
                  currentTa.setCaretPosition( x);
               }
               catch( NoClassDefFoundError ex)
               {
                  JOptionPane.showMessageDialog(  null,
                              "  Warning: Error in Add Got To, so nothing done.",
                              "Danger Will Robinson", JOptionPane.INFORMATION_MESSAGE);
               }
            }
            else if ( ac.compareTo( "Remove Got To") == 0)
            {
               int x = currentTa.getCaretPosition();
               try
               {
                  currentTa.setText( removeGotTo( currentTa.getText()));
                  currentTa.setCaretPosition( x);
               }
               catch( NoClassDefFoundError ex)
               {
                  JOptionPane.showMessageDialog(  null,
                              "  Warning: Error in Add Got To, so nothing done.",
                              "Danger Will Robinson", JOptionPane.INFORMATION_MESSAGE);
               }
            }
            else if ( ac.compareTo( "DARS") == 0)
            {
               int x = currentTa.getCaretPosition();
               try
               {
                  currentTa.setText( DARS.dars( currentTa.getText()));
                  currentTa.setCaretPosition( x);
               }
               catch( NoClassDefFoundError ex)
               {
                  JOptionPane.showMessageDialog(  null,
                              "  Warning: Error in DARS, so nothing done.",
                              "Danger Will Robinson", JOptionPane.INFORMATION_MESSAGE);
               }
            }
            else if ( ac.compareTo( "Add JavaDoc comments") == 0)
            {
               int x = currentTa.getCaretPosition();
               try
               {
                  // An exception raised by addJavaDoc leaves the text as it was and shows no
                  // message.
                  currentTa.setText( AddJavaDoc.addJavaDoc( currentTa.getText()));
                  currentTa.setCaretPosition( x);
               }
               catch( Exception ex)
               {
               }
            }
            //
            //  Help menu
            //
            else if ( ac.compareTo( "About...") == 0)
            {
               JOptionPane.showMessageDialog( me, "EEditor", "About", JOptionPane.INFORMATION_MESSAGE);
            }
            else if ( ac.compareTo( "Commands...") == 0)
            {
               EditorTools.commands( me, getJMenuBar());
            }
            else
            {
               // A label matching none of the commands is taken as a file item, and the source is
               // compared by identity with each file's current jmi; a file whose name equals a
               // command label, such as Exit, runs that command instead.
               JMenuItem j = ( JMenuItem)e.getSource();
               for ( int gt = 0; gt < files.size(); gt++)
               {
                    NTFile nf = files.get( gt);
                    if ( j == nf.jmi)
                    {
                        makeCurrent( nf);
                        return;
                    }
               }
               // Reached only by an item that is neither a command nor any open file's current
               // jmi.
               System.out.println( " Do not know command " + ac);
            }
       }
   }

   /**
    * Shows the dialog built once by makeReplaceBox; its fields keep the text they held when it was
    * last closed.
    */
   void showReplaceBox()
   {
      jd.setVisible( true);
   }

   /**
    * Builds the replace dialog once: old and new text fields, prefilled with searchString and
    * replaceString as they are at build time, and four buttons in a 4 by 2 grid. Each button reads
    * the fields when pressed and works on whichever pane is current at that moment.
    */
   void makeReplaceBox()
   {
        JLabel jl = new JLabel( "Old text:");
        JTextField oldText = new JTextField( searchString, 20);
        JLabel jl2 = new JLabel( "New text:");
        JTextField newText = new JTextField( replaceString, 20);
        jd.setLocation( 300, 300);

        JPanel jp1 = new JPanel();
        JButton jb = new JButton( "Find next");
        jb.addActionListener(
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int pos = 0;
                searchString = oldText.getText();
                // Find next is case-sensitive, unlike Find..., and starts one past the caret: in
                // "abab" with the caret at 0 it selects the match at 2. A found match is selected,
                // leaving the caret at its end; no match leaves the pane as it was.
                int cp = currentTa.getCaretPosition() + 1;
                if (searchString.length() > 0)
                {
                     pos = currentTa.getText().indexOf( searchString, cp);
                     if ( pos > -1)
                     {
                        currentTa.setCaretPosition( pos);
                        currentTa.setSelectionStart( pos);
                        currentTa.setSelectionEnd( pos + searchString.length());
                        currentTa.requestFocus();
                     }
                }
                else
                {
                  JOptionPane.showMessageDialog( null, "Nothing to find", "Results", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        JButton jb2 = new JButton( "Replace it");
        jb2.addActionListener(
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                searchString = oldText.getText();
                // Replaces whatever is selected, so a Find next beforehand is what makes the
                // selection a match; with no selection the new text is inserted at the caret. The
                // next search starts at the start of the inserted text and selects the first match
                // from there.
                int pos = currentTa.getSelectionStart();
                if (searchString.length() > 0)
                {
                     int epos = 0;
                     replaceString = newText.getText();
                     if ( pos > -1)
                     {
                        epos = pos + searchString.length();
                        currentTa.replaceSelection( replaceString);
                        pos = currentTa.getText().indexOf( searchString, pos);
                        if ( pos > -1)
                        {
                           currentTa.setCaretPosition( pos);
                           currentTa.setSelectionStart( pos);
                           currentTa.setSelectionEnd( pos + searchString.length());
                           currentTa.requestFocus();
                        }
                        else
                        {
                           JOptionPane.showMessageDialog( null, "End of document", "Results", JOptionPane.INFORMATION_MESSAGE);
                        }
                     }
                }
                else
                {
                  JOptionPane.showMessageDialog( null, "Nothing to replace", "Results", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        JButton jb3 = new JButton( "Replace all");
        jb3.addActionListener(
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                searchString = oldText.getText();
                replaceString = newText.getText();
                // Only matches at or after the caret are replaced; with the caret at 5, a match at
                // 2 stays.
                int pos = currentTa.getCaretPosition();
                int oldpos = currentTa.getCaretPosition();
                int epos = currentTa.getCaretPosition();
                if (searchString.length() > 0)
                {
                   int replaceCount = 0;
                   replacingAll = true;
                   // you have to set pos, epos must be set each time; the first search starts at
                   // the caret itself, so a match right there is replaced too
                   // With old "ab" and new "abab", a match at 10 sets epos to 14, so the next
                   // search starts after the inserted text and cannot find "ab" inside it again.
                   while (pos  > -1)
                   {
                        pos = currentTa.getText().indexOf( searchString, epos);
                        System.out.println( " ReplaceAll start is " + pos);
                        if ( pos > -1)
                        {
                           // continue searching after the inserted text
                           epos = pos + replaceString.length();
                           // move to the beginning of the search string and select it
                           currentTa.setSelectionStart( pos);
                           currentTa.setSelectionEnd( pos + searchString.length());
                           currentTa.replaceSelection( replaceString);
                           replaceCount++;
                        }
                        else
                        {
                           // Every replacement lies at or after oldpos, so text before oldpos is
                           // unchanged and oldpos is still a valid offset.
                           // replacingAll is still true here, so the status field is not updated
                           // for this move.
                           currentTa.setCaretPosition( oldpos);
                           ;
                        }
                   }
                   // The count covers this run only; replacingAll is cleared after the message
                   // closes, so later caret moves update the status again.
                   JOptionPane.showMessageDialog( null, "Made " + replaceCount +
                                                   " replacements", "Results", JOptionPane.INFORMATION_MESSAGE);
                   replacingAll = false;
                }
            }
        });
        JButton jb4 = new JButton( "Cancel");
        jb4.addActionListener(
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // dispose releases the dialog's window; showReplaceBox can show it again with the
                // same fields.
                jd.dispose();
            }
        });

        // The grid fills row by row: each label with its field, then the four buttons in two rows.
        jp1.setLayout( new GridLayout( 4, 2));
        jp1.add( jl);
        jp1.add( oldText);
        jp1.add( jl2);
        jp1.add( newText);
        jp1.add( jb);
        jp1.add( jb2);
        jp1.add( jb3);
        jp1.add( jb4);
        jd.setContentPane( jp1);
        jd.pack();
        jd.setVisible( false);
   }

   // after Enter, indent the new line like the previous one
   private void indentIt()
   {
        // A set justFound consumes this one Enter and leaves the new line unindented.
        if ( justFound)
        {
           justFound = false;
           return;
        }
        int cp = currentTa.getCaretPosition();
        String s = currentTa.getText();
        // cp - 1 holds the newline just typed, so the previous line is scanned from cp - 2; with
        // cp below 2 that line is empty and nothing is inserted.
        int x = cp - 2;
        if ( x < 0)
        {
            return;
        }
        // Moves x back to the newline before the previous line, or to -1 at the start of the text;
        // in "  ab\n" with cp 5, x goes 3, 2, 1, 0, -1.
        for ( int gt = 0; gt < s.length(); gt++)
        {
            if ( x < 0 || s.charAt( x) == '\n')
            {
                break;
            }
            x--;
        }
        int blanks = 0;
        // Counts spaces from the start of that line, stopping at the first other character, a tab
        // or the newline included; for "  ab" blanks becomes 2.
        for ( int gt = x + 1; gt < s.length(); gt++)
        {
            if ( s.charAt( gt) != ' ')
            {
                break;
            }
            blanks++;
        }
        StringBuffer sb = new StringBuffer();
        for ( int gt = 0; gt < blanks; gt++)
        {
            sb.append( " ");
        }
        currentTa.setSelectionStart( cp);
        currentTa.setSelectionEnd( cp);
        // The blanks go in at the caret and the caret moves past them, so cp 5 becomes 7.
        currentTa.replaceSelection( sb.toString());
        currentTa.setCaretPosition( cp + blanks);
   }

   /**
    * Copies source line by line, adding trace lines after statements. Scanning starts in state 0
    * and moves to state 1 at the first line starting with six spaces; in state 1, a line starting
    * with four spaces and ending in ';', unless its trimmed text starts with return, is followed
    * by out.println("Got to N"); at the same indent, N counting up from 0. Any other line
    * containing class returns to state 0.
    */
   String addGotTo( String source)
   {
       // This local out hides the static log stream, so the method writes only to the buffer.
       StringBuffer out = new StringBuffer();
       String LINE = new String( "abc");
       int method = 0;
       readPosition = 0;
       LINE = readLine( source);
       for ( int gt = 0; LINE != null; LINE = readLine( source))
       {
            // Every line, the last one included, is written back with '\n', so a source not ending
            // in a newline gains one.
            out.append( LINE + "\n");
            if ( method == 0)
            {
                if (LINE.startsWith( "      "))
                {
                    method = 1;
                }
            }
            else
            {
                // In state 1, "        x = 1;" with eight blanks is followed by eight blanks and
                // out.println("Got to 0");, and the next such line gets 1.
                if ( LINE.length() > 0 && LINE.startsWith( "    ") && LINE.charAt( LINE.length() - 1) == ';')
                {
                    if ( !LINE.trim().startsWith( "return"))
                    {
                        for ( int gt2 = 0; gt2 < countBlanks( LINE); gt2++)
                        {
                            out.append( " ");
                        }
                        out.append( "out.println(\"Got to " + gt + "\");\n");
                        gt++;
                    }
                }
                else
                {
                    // class anywhere in the line counts, inside a longer word or a string as well.
                    if ( LINE.indexOf( "class") > - 1)
                    {
                        method = 0;
                    }
                }
            }
       }
       return out.toString();
   }

   /**
    * Copies source without lines whose trimmed text starts with out.println("Got to, whatever
    * their number or indent; kept lines get '\n' as in addGotTo.
    */
   String removeGotTo( String source)
   {
       StringBuffer out = new StringBuffer();
       String LINE = new String( "abc");
       int method = 0;
       readPosition = 0;
       LINE = readLine( source);
       for ( int gt = 0; LINE != null; LINE = readLine( source))
       {
            if ( !LINE.trim().startsWith( "out.println(\"Got to"))
            {
               out.append( LINE + "\n");
            }
       }
       return out.toString();
   }

   /**
    * readPosition is a static cursor into source, so only one scan may run at a time, and every
    * caller resets it to 0 first. A final line that does not end in '\n' is returned as well;
    * after the last line it returns null.
    */
   static String readLine( String source)
   {
       int pos = readPosition;
       int newLine = source.indexOf( '\n', pos);
       // With "a\nb", calls return "a" (readPosition 2), then "b" with the end taken as 3
       // (readPosition 4), then null; with "a\n" the second call finds 2 >= 2 and returns null, so
       // a trailing newline yields no empty last line.
       if ( newLine == -1)
       {
          if ( pos >= source.length())
          {
             return null;
          }
          newLine = source.length();
       }
       readPosition = newLine + 1;
       return source.substring( pos, newLine);
   }

   // count blanks at the head of the line
   static int countBlanks( String s)
   {
       // Counts only ' ', so a tab ends the count; an all-blank line gives its full length, 4 for
       // four spaces.
       int rc = 0;
       for ( ; rc < s.length(); rc++)
       {
           if ( s.charAt( rc) != ' ')
           {
               break;
           }
       }
       return rc;
   }

  // line number of the caret, counted from 1
  int getLine(int start) {
    String text = currentTa.getText();
    int cp = currentTa.getCaretPosition(),
        lineCount = 1;
    for(int i = 0; i < cp; i++)
      if(text.charAt(i) == '\n') lineCount++;
    return lineCount;
  }

  // column of the given position, counted from 1
  int getColumn(int start) {
    String text = currentTa.getText();
    // c walks back from the position to the previous '\n', or to -1 at the start of the text, and
    // the column is the distance from there: position 0 gives 0 - (-1) = 1, and position 4 in
    // "ab\ncd" gives 4 - 2 = 2.
    int cp = start, c = cp;
    while(--c > -1 && text.charAt(c) != '\n');
    return (cp - c);
  }
}
