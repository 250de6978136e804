/*
 * A Swing text editor that keeps several buffers open in one frame and shows one at a time in a
 * shared scroll pane. Each inner NTFile holds a text area, its undo history, a modified flag and a
 * remembered caret. Creating one appends it to files and makes it current. makeCurrent swaps its
 * area into the scroll pane, rebuilds the View menu, and sets the title and the Java-only menu
 * items. Menu commands go to one action listener that dispatches on the item's label and acts on
 * currentFile and currentTa, which makeCurrent keeps in step. A caret listener feeds the line and
 * column status field, and an Enter key listener copies the previous line's leading spaces.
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
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The frame itself. All buffers share its scroll pane sp, status field jtf and menu bar. Fields
 * such as currentFile, currentTa, searchString and justFound are state shared by every listener
 * below.
 */
public class NTEditor1 extends JFrame
	{
	static int DELETE = 0;
	/**
	 * Assigned only at the end of the constructor, so dialogs opened while the first buffer is
	 * being built get a null parent.
	 */
	NTEditor1 me = null;
	/**
	 * Kept in creation order. A buffer's index gives its View-menu accelerator, and close uses it
	 * to pick the buffer shown next.
	 */
	Vector<NTFile> files = new Vector<NTFile>();
	JScrollPane sp;
	/**
	 * Given to each new text area in startoff and reapplied to every area by the Colors command.
	 */
	Color bgColor = Color.WHITE, fgColor = Color.BLACK;
	/**
	 * Point size for new areas; Settings changes it and reapplies it to every open area.
	 */
	int fontSize = 13;
	/**
	 * One listener for every menu item. It compares the action command, which is the item's label,
	 * so a renamed item needs the matching string changed there.
	 */
	final NTEActionListener mal = new NTEActionListener();
	/**
	 * Rebuilt by updateView at every switch of buffer. The three fixed items below are fields so
	 * that they keep their one listener across rebuilds.
	 */
	JMenu view = new JMenu ( "View" );
	JMenuItem
		viewSplitwindow = new JMenuItem ( "Split Window" ),
		viewSizewindow = new JMenuItem ( "Size Window" ),
		viewClosewindow = new JMenuItem ( "Close Window" );
	/**
	 * Enabled only while the current buffer's name ends in ".java", as set in makeCurrent.
	 */
	JMenuItem
		optionsTidy = new JMenuItem ( "Tidy", KeyEvent.VK_T ),
		optionsAddJavaDoc = new JMenuItem ( "Add JavaDoc comments", KeyEvent.VK_J );
	JPanel jp = new JPanel ( );
	/**
	 * When set, indentIt skips one Enter release and clears the flag. Find sets it while its input
	 * dialog is open, and Repeat Last Find sets it when it shows its message, so the Enter that
	 * confirms such a dialog does not indent.
	 */
	boolean justFound = false;
	/**
	 * The area on show. makeCurrent replaces it, and every edit, search and caret command works on
	 * it.
	 */
	JTextArea currentTa;
	JTextField jtf;
	/**
	 * Null until the first NTFile is built in the constructor.
	 */
	NTFile currentFile = null;
	/**
	 * Line and column are 1-based, as the caret listener computes them.
	 */
	int currentLine = 0, currentColumn = 0, currentCaretPosition = 0;
	String memo = new String ( "Line: (unknown) Column: (unknown)" );
	/**
	 * searchString is shared by Find, Repeat Last Find and the replace dialog. It starts empty, so
	 * Repeat does nothing before a first search, and it becomes null when Find's dialog is
	 * cancelled.
	 */
	String searchString = "", replaceString;
	JFrame replaceFrame;

	public static void main ( String[] args )
		{
		// Built on Swing's event thread, so that the first layout cannot race the building.
		javax.swing.SwingUtilities.invokeLater ( ( ) -> {
		// A failure while building is printed to standard output, not rethrown.
		try
			{
			new NTEditor1 ( args );
			}
		catch ( Exception e )
			{
			e.printStackTrace ( System.out );
			}
		} );
		}

	/**
	 * The order matters. The close listener is added first, setup then builds sp and the menus,
	 * and only then is the first buffer created, because makeCurrent uses sp and the View menu.
	 */
	NTEditor1 ( String[] args )
	throws Exception
		{
		addWindowListener ( new WindowAdapter ( )
			{
			// exit on the buffer at index 0 returns true after closing it, and close shows the
			// next one, which has moved to index 0. The loop stops at the first buffer kept open.
			// Closing the last one calls System.exit, so the loop never meets an empty list.
			public void windowClosing ( WindowEvent evt )
				{
				// each file is shown before it is asked about
				makeCurrent ( files.get ( 0 ) );
				while ( files.get( 0 ).exit ( ) );
				}
			} );
		setup ( );
		// With no argument an empty buffer named "(unnamed)" is made. Its leading "(" makes Save
		// ask for a path.
		if ( args.length > 0 )
			{
			try
				{
				open ( args[0] );
				}
			catch ( Exception e )
				{
				// If the file cannot be read, the buffer NTFile already registered under the
				// requested name stays, empty, so a later Save writes to it.
				makeCurrent ( currentFile );
				}
			}
		else
			new NTFile ( );
		// Dialogs raised before this line get a null parent.
		me = this;
		// Sizes the frame from the 30 by 80 text area and the status field; setup has already made
		// it visible.
		pack ( );
		}

	/**
	 * The area made here fills the scroll pane only until makeCurrent swaps in the first buffer's
	 * area.
	 */
	void setup ( )
		{
		currentTa = new JTextArea ( 30, 80 );
		currentTa.addKeyListener
			( new KeyListener ( )
				{
				public void keyPressed ( KeyEvent evt )
					{
					}
				public void keyReleased ( KeyEvent evt )
					{
					// Handled on release, after the newline is already in the document, so the
					// caret sits at the start of the new line.
					if ( evt.getKeyCode ( ) == evt.VK_ENTER )
						indentIt ( );
					}
				public void keyTyped ( KeyEvent evt )
					{
					}
				} );
		// makeCurrent later puts the buffer's name in front of this padding.
		setTitle ( "            NTEditor1" );
		setBackground ( bgColor );
		// The window listener closes the files; closing the last one exits, a Cancel keeps it open.
		setDefaultCloseOperation ( JFrame.DO_NOTHING_ON_CLOSE );
		setJMenuBar ( createMenuBar ( ) );
		setVisible ( true );
		setLayout ( new BorderLayout ( ) );
		jp.setLayout ( new BorderLayout ( ) );
		getContentPane ( ).add ( jp );
		// One scroll pane serves all buffers; makeCurrent changes its viewport view.
		sp = new JScrollPane ( currentTa );
		jp.add ( sp, BorderLayout.CENTER );
		// Shows memo, which the caret listener rewrites at each caret move.
		jtf = new JTextField ( memo );
		jp.add ( jtf, BorderLayout.SOUTH );
		}

	/**
	 * Every item is routed to mal, whose command strings must match these labels exactly.
	 */
	JMenuBar createMenuBar ( )
		{
		JMenuItem mi;
		JMenuBar menuBar = new JMenuBar ( );

	// File menu
		JMenu fm = new JMenu ( "File" );
		fm.setMnemonic ( KeyEvent.VK_F );

		mi = new JMenuItem ( "New", KeyEvent.VK_N );
		mi.addActionListener ( mal );
		fm.add ( mi );

		mi = new JMenuItem ( "Open...", KeyEvent.VK_O );
		mi.addActionListener ( mal );
		fm.add ( mi );

		mi = new JMenuItem ( "Save", KeyEvent.VK_S );
		mi.addActionListener ( mal );
		fm.add ( mi );

		mi = new JMenuItem ( "Save As...", KeyEvent.VK_A );
		mi.addActionListener ( mal );
		fm.add ( mi );

		mi = new JMenuItem ( "Close", KeyEvent.VK_C );
		mi.addActionListener ( mal );
		fm.add ( mi );

		mi = new JMenuItem ( "Print...", KeyEvent.VK_P );
		mi.addActionListener ( mal );
		fm.add ( mi );

		mi = new JMenuItem ( "Exit", KeyEvent.VK_X );
		mi.addActionListener ( mal );
		fm.add ( mi );

		menuBar.add ( fm );

	// Edit menu
	
		JMenu em = new JMenu ( "Edit" );
		em.setMnemonic ( KeyEvent.VK_E );
		menuBar.add ( em );

		mi = new JMenuItem ( "Cut" );
		mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_X, InputEvent.CTRL_MASK ) );
		mi.addActionListener ( mal );
		em.add ( mi );
		
		mi = new JMenuItem ( "Copy" );
		mi.addActionListener ( mal );
		mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_C, InputEvent.CTRL_MASK ) );
		em.add ( mi );

		mi = new JMenuItem ( "Paste" );
		mi.addActionListener ( mal );
		mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_V, InputEvent.CTRL_MASK ) );
		em.add ( mi );

		mi = new JMenuItem ( "Clear" );
		// Delete, with no modifier, is bound to Clear.
		mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_DELETE, 0 ) );
		mi.addActionListener ( mal );
		em.add ( mi );

		mi = new JMenuItem ( "Undo" );
		mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_Z, InputEvent.CTRL_MASK ) );
		mi.addActionListener ( mal );
		em.add ( mi );

		mi = new JMenuItem ( "Redo" );
		mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_Y, InputEvent.CTRL_MASK ) );
		mi.addActionListener ( mal );
		em.add ( mi );

	// Search Menu
		JMenu sm = new JMenu ( "Search" );
		sm.setMnemonic ( KeyEvent.VK_S );
		menuBar.add ( sm );

		mi = new JMenuItem ( "Find...", KeyEvent.VK_F );
		mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_F, InputEvent.CTRL_MASK ) );
		mi.addActionListener ( mal );
		sm.add ( mi );

		mi = new JMenuItem ( "Repeat Last Find", KeyEvent.VK_L );
		mi.addActionListener ( mal );
		// F3 with no modifier repeats the last Find.
		mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_F3, 0 ) );
		sm.add ( mi );

		mi = new JMenuItem ( "Replace...", KeyEvent.VK_R );
		mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_R, InputEvent.CTRL_MASK ) );
		mi.addActionListener ( mal );
		sm.add ( mi );

// View menu
		view.setMnemonic ( KeyEvent.VK_V );
		// Built before any buffer exists, so at first the menu holds only the three window items
		// and a separator.
		updateView ( );
		menuBar.add ( view );

// Options menu
		JMenu om = new JMenu ( "Options" );
		om.setMnemonic ( KeyEvent.VK_O );
		menuBar.add ( om );

		mi = new JMenuItem ( "Settings...", KeyEvent.VK_S );
		mi.addActionListener ( mal );
		om.add ( mi );

		mi = new JMenuItem ( "Colors...", KeyEvent.VK_C );
		mi.addActionListener ( mal );
		om.add ( mi );

		// These two are fields so that makeCurrent can enable them for ".java" names only.
		optionsTidy.addActionListener ( mal );
		om.add ( optionsTidy );

		optionsAddJavaDoc.addActionListener ( mal );
		om.add ( optionsAddJavaDoc );

// Help menu
		JMenu hm = new JMenu ( "Help" );
		hm.setMnemonic ( KeyEvent.VK_H );
		menuBar.add ( hm );

		mi = new JMenuItem ( "Commands...", KeyEvent.VK_C );
		mi.addActionListener ( mal );
		hm.add ( mi );
		
		mi = new JMenuItem ( "About...", KeyEvent.VK_A );
		mi.addActionListener ( mal );
		hm.add ( mi );

// activate
		menuBar.setVisible ( true );
		return menuBar;
		}

	/**
	 * One open buffer. A name beginning with "(" marks a buffer never saved, and any other name is
	 * the path it is read from and written to.
	 */
	private class NTFile 
		{
		String name = "(unnamed)";
		JTextArea ta;
		JMenuItem jmi;
		boolean modifiedSinceLastSave = false;
		/**
		 * Written by the caret listener at each move and restored by makeCurrent when the buffer
		 * is shown again.
		 */
		int caretPosition = 0;
		// Each file keeps its own history, so Undo and Redo act on the area that is showing.
		final UndoManager undo = new UndoManager ( );
		
		/**
		 * updateView makes a fresh item for this buffer at every rebuild. The action listener
		 * finds the buffer by comparing the event's source with this field.
		 */
		void setJMI ( JMenuItem x )
			{
			jmi = x;
			}

		NTFile ( )
		throws Exception
			{
			// startoff registers and shows the buffer before the constructor returns, so callers
			// such as New reach it through currentFile.
			startoff ( );
			}

		/**
		 * The order matters. The area is built and watched, then appended to files so that
		 * updateView in makeCurrent lists it, and then it is shown.
		 */
		void startoff ( )
			{
			ta = new JTextArea ( 30, 80 );
			Font fn = new Font ( "Monospaced", Font.PLAIN, fontSize );
			ta.setFont ( fn );
			ta.setForeground ( fgColor );
			ta.setBackground ( bgColor );
			ta.setEditable ( true );
			ta.setCaretPosition ( 0 );
			ta.addCaretListener ( new NTECaretListener ( ) );
			watch ( );
			// Inserting at index size() appends, keeping creation order.
			files.add ( files.size ( ), this );
			makeCurrent ( this );
			}

		// One undo listener per document: startoff calls it for the first document, and the
		// constructors again after read() has installed the loaded one.
		void watch ( )
			{
			ta.getDocument().addUndoableEditListener ( new UndoableEditListener ( )
				{
				public void undoableEditHappened (UndoableEditEvent ueve )
					{
					UndoableEdit edit = ueve.getEdit ( );
					// Edits of this file go into its own undo manager.
					undo.addEdit ( edit );
					// Any undoable edit marks the buffer modified, including those made by Tidy,
					// replace and auto-indent.
					modifiedSinceLastSave = true;
					}
				} );
			}
		
		/**
		 * Returns true when the buffer was closed and false when it stays open. Answering No
		 * closes it without saving. Answering Yes on an unnamed buffer and then cancelling the
		 * file chooser keeps it open.
		 */
		boolean exit ( )
			{
			boolean shouldClose = true;

			int c = 0;
			if ( modifiedSinceLastSave )
				{
				// ds is YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION.
				int ds =
					JOptionPane.showConfirmDialog
						( null, "Save file before closing?",
							name + " has unsaved modifications",
								JOptionPane.YES_NO_CANCEL_OPTION );
				// A "(" name was never saved: Save As, as Save does; left unsaved there, it
				// counts as Cancel.
				if ( ds == JOptionPane.YES_OPTION && name.startsWith ( "(" ) )
					{
					saveAs ( );
					if ( modifiedSinceLastSave )
						ds = JOptionPane.CANCEL_OPTION;
					}
				else if ( ds == JOptionPane.YES_OPTION )
					{
					save ( );
					// A failed save leaves the file modified: it stays open, as on Cancel.
					if ( modifiedSinceLastSave )
						ds = JOptionPane.CANCEL_OPTION;
					}
				// A dialog dismissed without a choice keeps the file open, as Cancel does.
				if ( ds == JOptionPane.CANCEL_OPTION || ds == JOptionPane.CLOSED_OPTION )
					shouldClose = false;
				}
			if ( shouldClose )
				close ( );
			return shouldClose;
			}
			
		/**
		 * Shows the buffer that moves into the freed index, or the last one. With [A,B,C], closing
		 * A shows B and closing C shows B. Closing B leaves [A,C] and fails the i+1 test, so the
		 * last one, C, is shown. An empty list ends the process without returning.
		 */
		void close ( )
			{
			int i = files.indexOf ( this );
			files.remove ( this );
			if ( i+1 < files.size ( ) )
				{
				makeCurrent ( files.get ( i ) );
				}
			else
				{
				if ( files.size ( ) == 0 )
					System.exit ( 0 );
				else
					makeCurrent ( files.get ( files.size ( ) - 1 ) );
				}
			}
			
		/**
		 * Writes to the buffer's own name, a path unless the name starts with "(".
		 */
		void save ( )
			{
			save ( name );
			}
		
		/**
		 * The parameter shadows the field, so the rename below must go through this.name.
		 */
		void save ( String name  )
			{
			try
				{
				// Writes this file's text area and renames it, so the title and View menu show the
				// new name.
				FileWriter oStream = new FileWriter ( name );
				// FileWriter writes in the platform's default charset, as the readers below read.
				oStream.write ( ta.getText ( ) );
				oStream.close ( );
				this.name = name;
				// Refreshes the title and View menu, and enables Tidy when the new name ends in
				// ".java"; it acts on currentFile, the buffer on show.
				makeCurrent ( currentFile );
				// A write error skips this line and is shown, so the file keeps counting as
				// modified.
				modifiedSinceLastSave = false;
				}
			catch ( Exception e )
				{
				// The modified flag is left set, so exit treats the failure as Cancel.
				JOptionPane.showMessageDialog ( me, "Could not save " + name + ": " + e, "Save", JOptionPane.ERROR_MESSAGE );
				}
			}
		
		/**
		 * The chooser starts in the working directory. Cancelling it changes nothing, so the
		 * buffer stays modified.
		 */
		void saveAs ( )
			{
			JFileChooser jfc = new JFileChooser ( );
			jfc.setCurrentDirectory ( new File ( System.getProperty ( "user.dir" ) ) );
			if ( jfc.showSaveDialog ( me ) == JFileChooser.APPROVE_OPTION )
				{
				// Reports the chosen name on standard output.
				System.out.println ( "You chose to save as this file: "
					+ jfc.getSelectedFile ( ).getName ( ) );
				try
					{
					// save catches and reports its own errors.
					save ( jfc.getSelectedFile ( ).getPath ( ) );
					}
				catch ( Exception e1 )
					{
					try
						{
						new NTFile ( );
						currentFile.name = jfc.getSelectedFile ( ).getPath ( );
						}
					catch ( Exception e2 )
						{
						System.out.println ( " Not supposed to get here." );
						System.out.println ( e2.toString ( ) );
						e2.printStackTrace ( System.out );
						System.exit ( 0 );
						}
					}
				}
			}
		
		/**
		 * startoff shows an empty buffer before the stream is opened. If the open fails, that
		 * buffer stays listed and is renamed to the requested path.
		 */
		NTFile ( String nam )
		throws Exception
			{
			startoff ( );
			// Set after startoff, so the first makeCurrent titled the buffer "(unnamed)". The call
			// at the end retitles it.
			name = nam;
			FileInputStream iStream  = new FileInputStream ( name );
			BufferedReader r
				= new BufferedReader ( new InputStreamReader ( iStream ) );
			// read() installs a fresh document in the text area, so the undo listener that
			// startoff attached stays on the old one. watch attaches one to the loaded
			// document, after the read, so loading does not mark the file modified.
			ta.read ( r, r );
			watch ( );
			// Shown again so that the title, View menu and Tidy items use the real name.
			makeCurrent ( this );
			}

		NTFile ( File fl )
		throws Exception
			{
			startoff ( );
			// The whole path is kept, so Save writes the file where it was read from.
			name = fl.getPath ( );
			FileInputStream iStream  = new FileInputStream ( fl );
			BufferedReader r
				= new BufferedReader ( new InputStreamReader ( iStream ) );
			ta.read ( r, r );
			watch ( );
			makeCurrent ( this );
			}

		}	

	/**
	 * A new item is made for each buffer at every call. Alt+1 to Alt+9 go to the first nine. From
	 * the tenth on, VK_8 + i gives VK_A for i = 9, VK_B for i = 10, and so on.
	 */
	void updateView ( )
		{
		view.removeAll ( );
		view.add ( viewSplitwindow );
		// updateView runs at every switch of file; one listener each, or the item acts several times
		if ( viewSplitwindow.getActionListeners ( ).length == 0 ) viewSplitwindow.addActionListener ( mal );
		viewSplitwindow.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_F6, InputEvent.CTRL_MASK ) );
		view.add ( viewSizewindow );
		viewSizewindow.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_F8, InputEvent.CTRL_MASK ) );
		if ( viewSizewindow.getActionListeners ( ).length == 0 ) viewSizewindow.addActionListener ( mal );
		view.add ( viewClosewindow );
		viewClosewindow.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_F4, InputEvent.CTRL_MASK ) );
		if ( viewClosewindow.getActionListeners ( ).length == 0 ) viewClosewindow.addActionListener ( mal );
		view.add ( new JSeparator ( ) );
		for ( int i = 0; i < files.size ( ); i++ )
			{
			NTFile t = files.get ( i );
			JMenuItem mi = new JMenuItem ( t.name );
			t.setJMI ( mi );
			if ( i < 9 )
				mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_1 + i, InputEvent.ALT_MASK ) );
			else
				mi.setAccelerator ( KeyStroke.getKeyStroke ( KeyEvent.VK_8 + i, InputEvent.ALT_MASK ) );
			mi.addActionListener ( mal );
			view.add ( mi );
			}
		}

	void open ( String s )
	throws Exception
		{
		new NTFile ( s );
		}

	/**
	 * Also called after a rename, to refresh the title and menu. The View menu is rebuilt first.
	 * currentFile and currentTa change together, since the listeners read both.
	 */
	void makeCurrent ( NTFile file )
		{	
		updateView ( );
		currentFile = file;
		currentTa = currentFile.ta;
		// Each buffer's area gets one Enter listener, the first time it is shown.
		if ( currentTa.getKeyListeners ( ).length == 0 )
			{
			currentTa.addKeyListener
				( new KeyListener ( )
					{
					public void keyPressed ( KeyEvent evt )
						{
						}
					public void keyReleased ( KeyEvent evt )
						{
						if ( evt.getKeyCode ( ) == evt.VK_ENTER )
							indentIt ( );
						}
					public void keyTyped ( KeyEvent evt )
						{
						}
					} );
			}
		sp.setViewportView ( currentTa );
		setTitle ( currentFile.name + "            NTEditor1" );
		// Restores where the caret was when this buffer was last shown.
		currentTa.setCaretPosition ( currentFile.caretPosition );
		currentTa.requestFocus ( );
		// Tidy and JavaDoc act only on names ending in ".java".
		optionsTidy.setEnabled ( currentFile.name.endsWith ( ".java" ) );
		optionsAddJavaDoc.setEnabled ( currentFile.name.endsWith ( ".java" ) );
		}

	void open ( File fl )
	throws Exception
		{
		new NTFile ( fl );
		}

	//--------------------------------------------------------------------
	//    Listener for caret movements, to force updating line and column
	// status display

	class NTECaretListener implements CaretListener { public void caretUpdate ( CaretEvent ce )
		{
		// Location errors are ignored, so the status field keeps its last text.
		try
			{
			currentLine = currentTa.getLineOfOffset ( ce.getDot ( ) ) + 1;
			currentColumn = ce.getDot ( ) - currentTa.getLineStartOffset ( currentLine - 1 ) + 1;
			memo = new String ( "Line: " + currentLine + "    Column: " + currentColumn );
			jtf.setText ( memo );
			// Remembered for makeCurrent when this buffer is shown again.
			currentFile.caretPosition = ce.getDot ( );
			}
		catch ( Exception e )
			{
			}
		} }

	//--------------------------------------------------------------------
	//    Listeners for menu items

	class NTEActionListener implements ActionListener { public void actionPerformed ( ActionEvent aE )
		{
		// compareTo returning 0 means an exact, case-sensitive match on the item's label.
		String command = aE.getActionCommand ( );
		if ( command.compareTo ( "New" ) == 0 )
			{
			try
				{
				new NTFile ( );
				// The new buffer counts itself. With two open, it becomes "(unnamed3)", and its
				// "(" still marks it unsaved. makeCurrent then refreshes the title and menu.
				currentFile.name = "(unnamed" + files.size ( ) + ")";
				makeCurrent ( currentFile );
				}
			catch ( Exception e )
				{
				}
			}
		else if ( command.compareTo ( "Open..." ) == 0 )
			{
			JFileChooser jfc = new JFileChooser ( );
			jfc.setCurrentDirectory ( new File ( System.getProperty ( "user.dir" ) ) );
			jfc.setMultiSelectionEnabled ( true );
			if ( jfc.showOpenDialog ( me ) == JFileChooser.APPROVE_OPTION )
				{
				try
					{
					// Files are opened in order and the last becomes current. A failure stops the
					// ones after it.
					File[] fls = jfc.getSelectedFiles ( );
					for ( int i = 0; i < fls.length; i++ )
						{
						open ( fls[i] );
						}
					}
				catch ( Exception e1 )
					{
					try
						{
						// The file that failed is already listed, empty, under its name.
						makeCurrent ( currentFile );
						}
					catch ( Exception e2 )
						{
						System.out.println ( " Not supposed to get here." );
						System.out.println ( e2.toString ( ) );
						e2.printStackTrace ( System.out );
						System.exit ( 0 );
						}
					}
				}
			}
		else if ( command.compareTo ( "Save" ) == 0 )
			{
			// A name starting with "(" has no path yet, so a location is asked for.
			if ( currentFile.name.startsWith ( "(" ) )
				{
				currentFile.saveAs ( );
				}
			else
				{
				currentFile.save ( );
				}
			}
		else if ( command.compareTo ( "Save As..." ) == 0 )
			{
			currentFile.saveAs ( );
			}
		else if ( command.compareTo ( "Close" ) == 0 )
			{
			// asks about unsaved modifications, as Exit does
			currentFile.exit ( );
			}
		else if ( command.compareTo ( "Print..." ) == 0 )
			{
			try
				{
				// JTextComponent.print opens the print dialog; a PrinterException is printed to
				// standard output.
				currentTa.print();
				}
			catch(Exception e)
				{
				System.out.println(e.toString());
				}
			}
		else if ( command.compareTo ( "Exit" ) == 0 )
			{
			// Same loop as closing the window.
			makeCurrent ( files.get ( 0 ) );
			while ( files.get ( 0 ).exit ( ) );
			}

		else if ( command.compareTo ( "Cut" ) == 0 )
			{
			currentTa.cut();
			}
		else if ( command.compareTo ( "Copy" ) == 0 )
			{
			currentTa.copy();
			}
		
		else if ( command.compareTo ( "Paste" ) == 0 )
			{
			currentTa.paste ( );
			}
		else if ( command.compareTo ( "Clear" ) == 0 )
			{
			// Deletes only the selection; it does nothing without one.
			currentTa.replaceSelection ( "" );
			}
		else if ( command.compareTo ( "Undo" ) == 0 )
			{
			try
				{
				// Acts on the shown buffer's own history.
				if ( currentFile.undo.canUndo ( ) )
					currentFile.undo.undo ( );
				}
			catch ( CannotUndoException cue ) { }
			}
		else if ( command.compareTo ( "Redo" ) == 0 )
			{
			try
				{
				if ( currentFile.undo.canRedo ( ) )
					currentFile.undo.redo ( );
				}
			catch ( CannotRedoException cue ) { }
			}
		else if ( command.compareTo ( "Find..." ) == 0 )
			{
			justFound = true;
			// Pre-filled with the last search. Cancelling returns null and clears justFound.
			searchString = JOptionPane.showInputDialog ( "Text to find", searchString );
			if ( searchString == null ) justFound = false;
			else
				{
				// Case-insensitive and forward from the caret, with no wrap. Setting the selection
				// end moves the caret there, so a repeat starts after this match.
				int i =
					currentTa.getText ( ).toLowerCase ( ).indexOf
						( searchString.toLowerCase ( ), currentTa.getCaretPosition ( ) );
				if ( i > -1 )
					{
					currentTa.setSelectionStart ( i );
					currentTa.setSelectionEnd ( i + searchString.length ( ) );
					}
				else
					{
					JOptionPane.showMessageDialog
						( null, "End of document", "Results",
							JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}

		else if ( command.compareTo ( "Repeat Last Find" ) == 0 )
			{
			// Skipped when nothing was searched yet or Find was cancelled.
			if ( searchString != null && searchString.length ( ) > 0 )
				{
				int i =
					currentTa.getText ( ).toLowerCase ( ).indexOf
						( searchString.toLowerCase ( ), currentTa.getCaretPosition ( ) );
				if ( i > -1 )
					{
					currentTa.setSelectionStart ( i );
					currentTa.setSelectionEnd ( i + searchString.length ( ) );
					}
				else
					{
					justFound = true;
					JOptionPane.showMessageDialog
						( null, "No more found." );
					}
				}
			}

		else if ( command.compareTo ( "Replace..." ) == 0 )
			{
			// The dialog is not modal, so this returns at once.
			showReplaceBox ( );
			if ( searchString.compareTo ( "" ) != 0 )
				{
				}

			}

		else if ( command.compareTo ( "Split Window" ) == 0 )
			{
			// the current file above, the one before it in the list below
			int i = files.indexOf ( currentFile );
			// The previous buffer in the list, wrapping. In a list of 3, index 0 gives (0+3-1)%3 =
			// 2. With one buffer, it is the current one itself.
			EditorTools.splitWindow ( jp, sp, files.get ( ( i + files.size ( ) - 1 ) % files.size ( ) ).ta );
			}
		else if ( command.compareTo ( "Size Window" ) == 0 )
			{
			EditorTools.sizeWindow ( me, jp );
			}
		else if ( command.compareTo ( "Close Window" ) == 0 )
			{
			EditorTools.closeWindow ( jp, sp );
			}
		else if ( command.compareTo ( "Settings..." ) == 0 )
			{
			// deriveFont keeps each area's family and style and changes only the size.
			fontSize = EditorTools.askNumber ( me, "Text font size", fontSize );
			for ( NTFile t : files )
				t.ta.setFont ( t.ta.getFont ( ).deriveFont ( ( float ) fontSize ) );
			}
		else if ( command.compareTo ( "Colors..." ) == 0 )
			{
			bgColor = EditorTools.pickColor ( me, "Background", bgColor );
			fgColor = EditorTools.pickColor ( me, "Foreground", fgColor );
			// Both colours are chosen first and then applied to every buffer.
			for ( NTFile t : files )
				{
				t.ta.setBackground ( bgColor );
				t.ta.setForeground ( fgColor );
				}
			}

		else if ( command.compareTo ( "Tidy" ) == 0 )
			{
			// The whole text is replaced by setText, and the caret goes back to the same offset,
			// not the same text.
			int i = currentTa.getCaretPosition ( );
			currentTa.setText ( Tidy.tidy ( currentTa.getText ( ) ) );
			currentTa.setCaretPosition ( i );
			}

		else if ( command.compareTo ( "Add JavaDoc comments" ) == 0 )
			{
			int i = currentTa.getCaretPosition ( );
try
   {
   // If the conversion throws, setText is skipped and the text stays as it was.
   currentTa.setText ( AddJavaDoc.addJavaDoc ( currentTa.getText ( ) ) );
   currentTa.setCaretPosition ( i );
   }
catch(Exception e){}
			}

		else if ( command.compareTo ( "About..." ) == 0 )
			{
			JOptionPane.showMessageDialog ( me, "NTEditor1", "About", JOptionPane.INFORMATION_MESSAGE );
			}
		else if ( command.compareTo ( "Commands..." ) == 0 )
			{
			EditorTools.commands ( me, getJMenuBar ( ) );
			}

			
		else
			{
			// Entries in the View menu select an open file
			JMenuItem mi = (JMenuItem) aE.getSource ( );
			// Compared by identity with the items from the latest updateView.
			for ( int i = 0; i < files.size ( ); i++ )
				{
				NTFile t = files.get ( i );
				if ( mi == t.jmi )
					{
					makeCurrent ( t );
					return;
					}
				}
			// Labels matching no branch and no buffer are reported on standard output.
			System.out.println ( " Do not know command " + command );
			}
		} }

	/**
	 * Each call opens a new dialog that is not modal. Its buttons act on currentTa at the time of
	 * the click, so they follow a switch of buffer. Matching here is case-sensitive, unlike Find.
	 */
	void showReplaceBox ( )
		{
		JLabel 
			ol = new JLabel ( "Old text:" );
		final JTextField
			oldTextField =  new JTextField ( "", 20 );
		JLabel 
			nl = new JLabel ( "New text:" );
		final JTextField
			newTextField =  new JTextField ( "", 20 );
		final JDialog jd = new JDialog ( me, "Replace", false );
		jd.setLocation ( 300, 300 );
		JPanel jp = new JPanel ( );
		JButton findNext =  new JButton ( "Find next" );
		findNext.addActionListener ( new ActionListener ( )
			{
			public void actionPerformed ( ActionEvent aE )
				{
				// Searches forward from the caret. Selecting the match leaves the caret at its
				// end, and nothing is shown when there is no further match.
				searchString = oldTextField.getText ( );
				int i = currentTa.getCaretPosition ( );
				if ( searchString.length ( ) > 0 )
					{
					int j = 0;
					j = currentTa.getText ( ).indexOf ( searchString, i );
					if ( j > -1 )
						{
						currentTa.setCaretPosition ( j );
						currentTa.setSelectionStart ( j );
						currentTa.setSelectionEnd ( j + searchString.length ( ) );
						currentTa.requestFocus ( );
						}
					}
				else
					{
					JOptionPane.showMessageDialog
						( null, "Nothing to replace", "Results",
							JOptionPane.INFORMATION_MESSAGE);
					}
				}
			} );
		JButton replaceIt =  new JButton ( "Replace it" );
		replaceIt.addActionListener ( new ActionListener ( )
			{
			public void actionPerformed ( ActionEvent aE )
				{
				searchString = oldTextField.getText ( );
				// For example, in "a foo b foo" with foo selected at 2..5 and "barr" as new text,
				// the text becomes "a barr b foo". The search restarts at 2+4 = 6 and selects 9.
				int i = currentTa.getSelectionStart ( );
				if ( searchString.length ( ) > 0 )
					{
					int j = 0;
					replaceString = newTextField.getText ( );
					// Only a selected match, as Find next leaves it, is replaced; the next match
					// is looked for after the inserted text.
					if ( searchString.equals ( currentTa.getSelectedText ( ) ) )
						{
						j = i + searchString.length ( );
						currentTa.replaceRange ( replaceString, i, j );
						j = currentTa.getText ( ).indexOf ( searchString, i + replaceString.length ( ) ); 
						if ( j > -1 )
							{
							currentTa.setCaretPosition ( j );
							currentTa.setSelectionStart ( j );
							currentTa.setSelectionEnd ( j + searchString.length ( ) );
							currentTa.requestFocus ( );
							}
						else
							{
							JOptionPane.showMessageDialog
								( null, "End of document", "Results",
									JOptionPane.INFORMATION_MESSAGE);
							}
						}
					}
				else
					{
					JOptionPane.showMessageDialog
						( null, "Nothing to replace", "Results",
							JOptionPane.INFORMATION_MESSAGE);
					}
				}
			} );
		JButton replaceAll =	new JButton ( "Replace all" );
		replaceAll.addActionListener ( new ActionListener ( )
			{
			public void actionPerformed ( ActionEvent aE )
				{
				// Replaces from the caret to the end, each match as its own edit in the undo
				// history.
				int c = 0;
				searchString = oldTextField.getText ( );
				replaceString = newTextField.getText ( );
				int i = 0;
				i = currentTa.getCaretPosition ( );
				if ( searchString.length ( ) > 0 )
					{
					int j = 0;
					int k = 0;
					j = currentTa.getText ( ).indexOf ( searchString, i ); 
					while ( j > -1 )
						{
						k = j + searchString.length ( );
						currentTa.replaceRange ( replaceString, j, k );
						// Searching again after the inserted text stops the loop when the new text
						// contains the old. For "aa" with "a" replaced by "aa", the text becomes
						// "aaa", then the search from 2 gives "aaaa", then from 4 it ends with c =
						// 2.
						j = currentTa.getText ( ).indexOf ( searchString, j + replaceString.length ( ) ); 
						c = c + 1;
						}
					JOptionPane.showMessageDialog ( null, "Made " + c + " replacements", "Results", JOptionPane.INFORMATION_MESSAGE);
					}

				}
			} );
		JButton cancelReplace =	new JButton ( "Cancel" );
		cancelReplace.addActionListener ( new ActionListener ( )
			{
			public void actionPerformed ( ActionEvent aE )
				{
				// Closes only this dialog; searchString keeps the last old text.
				jd.dispose ( );
				}
			} );
		// Four rows of two: the two labels with their fields, then the four buttons.
		jp.setLayout ( new GridLayout ( 4, 2 ) );
		jp.add ( ol );
		jp.add ( oldTextField );
		jp.add ( nl );
		jp.add ( newTextField );
		jp.add ( findNext );
		jp.add ( replaceIt );
		jp.add ( replaceAll );
		jp.add ( cancelReplace );
		jd.setContentPane ( jp );
		jd.pack ( );
		jd.setVisible ( true );
		}

	// Indents the new line with as many spaces as the previous line starts with
	private void indentIt ( )
		{
		if ( justFound )
			{
			justFound = false;
			return;
			}
		// i starts at pos - 2 to skip the newline just typed at pos - 1. It walks back to the
		// previous '\n' or to -1, and i + 1 is then the start of the previous line.
		int i = 0, j = 0, k = 0;
		int pos = currentTa.getCaretPosition ( );
		String s = currentTa.getText ( );
		i = pos - 2;
		while ( j < s.length ( ) && i >= 0 && s.charAt ( i ) != '\n' )
			{
			i = i - 1;
			j = j + 1;
			}
		int n = 0;
		i = i + 1;
		// Only spaces are counted, not tabs. For "  ab\n" with the caret at 5, the scan reaches -1
		// and counts 2, so two spaces are inserted and the caret goes to 7.
		while ( i < s.length ( ) && s.charAt ( i ) == ' ' )
			{
			i = i + 1;
			n = n + 1;
			}
		StringBuffer sb = new StringBuffer ( );
		for ( k = 0; k < n; k++ ) sb.append ( " " );
		// Only the spaces are inserted, so Undo takes back just them; the caret is placed
		// explicitly after them.
		currentTa.insert ( sb.toString ( ), pos );
		currentTa.setCaretPosition ( pos + n );
		}	

	}
