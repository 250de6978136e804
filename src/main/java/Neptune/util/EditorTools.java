/*
 * Builds the bodies of shared editor menu actions on plain Swing parts. The split window is kept
 * as a JSplitPane placed directly in the editor panel. splitOf finds that pane, sizeWindow resizes
 * it, and closeWindow removes it. splitWindow always closes an open split before it builds a new
 * one, so the panel never holds two. The colour and number prompts return the old value whenever
 * the user gives no usable answer.
 */
package Neptune.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

/**
 * EditorTools holds the bodies of the View, Options and Help items that the four editors
 * (EEditor, Editor1, NTEditor, NTEditor1) share: the split window, the colour and font size
 * questions and the list of commands.
 */
public class EditorTools
{
    /**
     * Lists every menu command with its keys, one line each.
     * @param mb the editor's menu bar.
     * @return the list as text.
     */
    static String commandList( JMenuBar mb)
    {
        StringBuilder sb = new StringBuilder();
        for ( int m = 0; m < mb.getMenuCount(); m++)
        {
            JMenu menu = mb.getMenu( m);
            sb.append( menu.getText());
            // A mnemonic of 0 means the menu has none; '@' is also left out of the list.
            if ( menu.getMnemonic() > 0 && menu.getMnemonic() != '@')
            {
                sb.append( "  (Alt+").append( KeyEvent.getKeyText( menu.getMnemonic())).append( ")");
            }
            sb.append( "\n");
            for ( int i = 0; i < menu.getItemCount(); i++)
            {
                // getItem returns null for a separator.
                JMenuItem mi = menu.getItem( i);
                if ( mi == null)
                {
                    continue;               // a separator
                }
                sb.append( "    ").append( mi.getText());
                KeyStroke ks = mi.getAccelerator();
                if ( ks != null)
                {
                    // Modifiers are joined to the key with '+', so Ctrl with S gives "Ctrl+S"; a
                    // keystroke without modifiers gives just the key name.
                    String mods = InputEvent.getModifiersExText( ks.getModifiers());
                    sb.append( "    ").append( mods.length() > 0 ? mods + "+" : "")
                      .append( KeyEvent.getKeyText( ks.getKeyCode()));
                }
                else if ( mi.getMnemonic() > 0)
                {
                    sb.append( "    ").append( KeyEvent.getKeyText( mi.getMnemonic()));
                }
                sb.append( "\n");
            }
        }
        return sb.toString();
    }

    /** Shows commandList in a dialog. */
    static void commands( Component parent, JMenuBar mb)
    {
        JTextArea list = new JTextArea( commandList( mb));
        list.setEditable( false);
        list.setFont( new Font( "Monospaced", Font.PLAIN, 12));
        JScrollPane pane = new JScrollPane( list);
        pane.setPreferredSize( new Dimension( 420, 400));
        JOptionPane.showMessageDialog( parent, pane, "Commands", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Asks for a colour.
     * @return the chosen colour, or old when the chooser is cancelled.
     */
    static Color pickColor( Component parent, String title, Color old)
    {
        Color c = JColorChooser.showDialog( parent, title, old);
        return c == null ? old : c;
    }

    /**
     * Asks for a whole number, for example the text font size.
     * @return the number given, or old when cancelled or not a positive whole number.
     */
    static int askNumber( Component parent, String question, int old)
    {
        // showInputDialog returns null on cancel, so s.trim() throws a NullPointerException, which
        // the catch turns into old, as it does a NumberFormatException.
        String s = JOptionPane.showInputDialog( parent, question, Integer.toString( old));
        try
        {
            int n = Integer.parseInt( s.trim());
            // Zero and negative numbers are refused as well, so the result is always positive.
            return n > 0 ? n : old;
        }
        catch ( RuntimeException e)
        {
            return old;
        }
    }

    /**
     * Shows the scroll pane sp of the current file above a second view of other's document.
     * The second view shares the document, so edits in either pane are the same edits.
     */
    static void splitWindow( JPanel jp, JScrollPane sp, JTextComponent other)
    {
        // Removes any earlier split and puts sp back in jp, so that sp can be taken out again
        // below and placed in the new split.
        closeWindow( jp, sp);
        // A JTextPane is built on the cast StyledDocument, so a JTextPane other must hold a styled
        // document.
        JTextComponent second = other instanceof JTextPane
            ? new JTextPane( ( StyledDocument) other.getDocument())
            : new JTextArea( other.getDocument());
        second.setFont( other.getFont());
        second.setForeground( other.getForeground());
        second.setBackground( other.getBackground());
        jp.remove( sp);
        JSplitPane split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, sp, new JScrollPane( second));
        // Extra height is shared equally between the two panes when the window is resized.
        split.setResizeWeight( 0.5);
        jp.add( split, BorderLayout.CENTER);
        // laid out at once, so that the divider can be put in the middle
        jp.validate();
        split.setDividerLocation( 0.5);
    }

    /** Asks how much of the window the upper pane of a split window gets. */
    static void sizeWindow( Component parent, JPanel jp)
    {
        JSplitPane split = splitOf( jp);
        if ( split == null)
        {
            return;
        }
        // Current upper share in percent; for example, a divider at 300 in a split 600 high gives
        // 50, and a split not yet laid out (height 0) is taken as 50.
        int old = split.getHeight() > 0 ? 100 * split.getDividerLocation() / split.getHeight() : 50;
        int share = askNumber( parent, "Share of the window for the upper pane (%)", old);
        // askNumber already keeps the share positive; shares above 100 are cut to 100, so 150
        // gives the whole window to the upper pane.
        split.setDividerLocation( Math.min( 100, share) / 100.0);
    }

    /** Goes back to the one pane sp. */
    static void closeWindow( JPanel jp, JScrollPane sp)
    {
        JSplitPane split = splitOf( jp);
        if ( split == null)
        {
            return;
        }
        // The split is dropped with the second view inside it, and sp moves back into jp in its
        // place.
        jp.remove( split);
        jp.add( sp, BorderLayout.CENTER);
        // Components changed after display, so layout and painting are redone.
        jp.revalidate();
        jp.repaint();
    }

    /**
     * Returns the first JSplitPane that is a direct child of jp, or null when the window is not
     * split; sizeWindow and closeWindow both do nothing on null.
     */
    static JSplitPane splitOf( JPanel jp)
    {
        for ( Component c : jp.getComponents())
        {
            if ( c instanceof JSplitPane)
            {
                return ( JSplitPane) c;
            }
        }
        return null;
    }
}
