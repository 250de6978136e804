/*
 * Drives the Swing editors EEditor, Editor1, NTEditor and NTEditor1 through reflection, as a user
 * would through their menus. start invokes an editor's main on the event thread and polls for its
 * shown frame. text reads the private currentTa field, click presses a menu item by label, and
 * answer waits for a modal JOptionPane or JFileChooser dialog and acts on it. onEdt runs a step on
 * the event thread and rethrows its failure. A click that opens a modal dialog is posted with
 * invokeLater, because the dialog blocks until answer, on the test thread, closes it. Cases in
 * which an editor calls exit run in a forked JVM through RunMain.run, with this class or a nested
 * class as main, and the test looks for the marker line that main prints.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each editor is started through its main with a file, a second file (in the same temporary
 * folder, not the working directory) is opened as Open... does, then each is edited, undone
 * twice and saved through the menu items. Needs a display: run under xvfb-run.
 */
class EditorsTest {

  /**
   * A fresh folder for each test. Forked JVMs use it as their working directory.
   */
  @TempDir Path tmp;

  @BeforeEach
  void needsDisplay() {
    // Skips each test, rather than failing it, when there is no display.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "editors need a display (xvfb-run)");
  }

  @Test void ntEditor() throws Exception { drive("NTEditor"); }

  @Test void ntEditor1() throws Exception { drive("NTEditor1"); }

  @Test void editor1() throws Exception { drive("Editor1"); }

  /** EEditor writes EEditor.out into the working directory, so it runs in a forked JVM in tmp. */
  @Test void eEditor() throws Exception {
    // With two arguments, main calls drive(EEditor, tmp) and prints "driven" only if that call
    // returned.
    String log = Neptune.RunMain.run(tmp.toFile(), null, EditorsTest.class.getName(), "EEditor", tmp.toString());
    assertTrue(log.contains("driven"), log);
    assertTrue(Files.readString(tmp.resolve("EEditor.out")).contains("Got to 9"));
  }

  /** EEditor used to start on a daemon thread and end before its window appeared. */
  @Test void eEditorStaysUp() throws Exception {
    // Started with no file. The test passes if the process is still running after four seconds.
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
        "Neptune.util.EEditor").directory(tmp.toFile()).start();
    try {
      assertFalse(p.waitFor(4, java.util.concurrent.TimeUnit.SECONDS), "EEditor ended at once");
    } finally {
      // Waits for the forced end, so the process is gone before tmp is removed.
      p.destroyForcibly().waitFor();
    }
  }

  /**
   * Exit, Yes on an unnamed buffer offers Save As: Cancel there keeps the editor open with the
   * text, a name saves it and ends the program (each editor in its own JVM, as it calls exit).
   */
  @Test void exitUnnamedSavesAs() throws Exception {
    for (String editor : new String[] {"EEditor", "Editor1", "NTEditor", "NTEditor1"}) {
      Path saved = tmp.resolve(editor + ".txt");
      // Three arguments make main call exitUnnamed, with the third as the file to save to.
      String log = Neptune.RunMain.run(tmp.toFile(), null, EditorsTest.class.getName(), editor, tmp.toString(), saved.toString());
      // "driven" must be missing because the successful save ends the JVM, through the editor's
      // exit, before main can print it.
      assertTrue(log.contains("stayed open") && !log.contains("driven"), editor + ": " + log);
      assertEquals("one\ntwo\n", Files.readString(saved), editor);
    }
  }

  /** Add Got To and Remove Got To keep a last line that has no newline (in tmp, as EEditor writes EEditor.out). */
  @Test void gotToKeepsLastLine() throws Exception {
    String log = Neptune.RunMain.run(tmp.toFile(), null, GotTo.class.getName());
    // Removing the Got to line from "a, Got to 3, b" leaves "a\nb\n". Adding to the block inserts
    // the numbered line after y;, with the block's indentation.
    assertTrue(log.contains("[a\nb\n][{\n      x;\n      y;\n      out.println(\"Got to 0\");\n]"), log);
  }

  static class GotTo {
    public static void main(String[] args) {
      EEditor e = new EEditor(new String[0]);
      System.out.println("[" + e.removeGotTo("a\nout.println(\"Got to 3\");\nb") + "][" + e.addGotTo("{\n      x;\n      y;") + "]");
      // Exits at once, so no editor window keeps the forked JVM alive.
      System.exit(0);
    }
  }

  /**
   * EEditor and Editor1, each in its own JVM: a failed Save says so, Close asks to save and keeps
   * the file when that save fails, No closes it, then with no file Save, Save As and Close do nothing.
   */
  @Test void closeAsksAndFailedSaveShows() throws Exception {
    for (String editor : new String[] {"EEditor", "Editor1"}) {
      String log = Neptune.RunMain.run(tmp.toFile(), null, SaveClose.class.getName(), editor, tmp.toString());
      assertTrue(log.contains("checked"), editor + ": " + log);
    }
  }

  static class SaveClose {
    public static void main(String[] args) {
      try {
        // The file sits in its own subfolder, which is deleted after opening so every save to it
        // fails.
        Path a = Files.createDirectories(Path.of(args[1], "gone")).resolve("a.txt");
        Files.writeString(a, "hello\n");
        JFrame frame = start(Class.forName("Neptune.util." + args[0]), "hello", a.toString());
        // Typing X at the start gives "Xhello\n", a modified buffer.
        onEdt(() -> { text(frame).setCaretPosition(0); text(frame).replaceSelection("X"); });
        Files.delete(a);
        Files.delete(a.getParent());
        SwingUtilities.invokeLater(() -> click(frame, "Save"));
        answer(JOptionPane.class, p -> p.setValue(JOptionPane.OK_OPTION));
        SwingUtilities.invokeLater(() -> click(frame, "Close"));
        // Yes to saving before closing. That save fails, and the next answer dismisses its error.
        answer(JOptionPane.class, p -> p.setValue(JOptionPane.YES_OPTION));
        answer(JOptionPane.class, p -> p.setValue(JOptionPane.OK_OPTION));
        onEdt(() -> assertEquals("Xhello\n", text(frame).getText()));
        SwingUtilities.invokeLater(() -> click(frame, "Close"));
        // No closes the file unsaved, leaving currentTa null.
        answer(JOptionPane.class, p -> p.setValue(JOptionPane.NO_OPTION));
        // With no file open, these items must return without an error or a dialog.
        onEdt(() -> { assertEquals(null, text(frame)); for (String c : new String[] {"Save", "Save As...", "Close"}) click(frame, c); });
        System.out.println("checked");
      } catch (Throwable t) {
        t.printStackTrace(System.out);
      } finally {
        // Always exits, so the forked JVM ends even after a failure.
        System.exit(0);
      }
    }
  }

  /** Undo acts on the shown file only; Close asks about a modified file, Cancel keeps it. */
  @Test void undoPerFileCloseAsks() throws Exception {
    for (String editor : new String[] {"EEditor", "Editor1", "NTEditor", "NTEditor1"}) {
      Path a = Files.writeString(tmp.resolve("u.txt"), "one\n"), b = Files.writeString(tmp.resolve("v.txt"), "two\n");
      Class<?> c = Class.forName("Neptune.util." + editor);
      JFrame frame = start(c, "one", a.toString());
      try {
        JTextComponent first = text(frame);
        // The caret is at 0, so the first file becomes "Xone\n".
        onEdt(() -> first.replaceSelection("X"));
        Method open = c.getDeclaredMethod("open", File.class);
        open.setAccessible(true);
        // open is private. It is called reflectively on the event thread, as the Open... item
        // would call it after its chooser.
        onEdt(() -> { try { open.invoke(frame, b.toFile()); } catch (Exception e) { throw new RuntimeException(e); } });
        // This Undo must not reach the first file's edit, so the first file stays "Xone\n" while
        // the second becomes "Ytwo\n".
        onEdt(() -> { click(frame, "Undo"); text(frame).replaceSelection("Y"); });
        assertEquals("Xone\n", first.getText(), editor);
        SwingUtilities.invokeLater(() -> click(frame, "Close"));
        // Cancel at the save prompt keeps the modified second file open.
        answer(JOptionPane.class, p -> p.setValue(JOptionPane.CANCEL_OPTION));
        onEdt(() -> assertEquals("Ytwo\n", text(frame).getText(), editor));
      } finally {
        // Disposed so that the next editor's start finds only its own frame.
        onEdt(frame::dispose);
      }
    }
  }

  /** NTEditor/NTEditor1 Replace it replaces only a selected match, then selects the next one after the new text. */
  @Test void ntReplaceIt() throws Exception {
    for (String editor : new String[] {"NTEditor", "NTEditor1"}) {
      Path a = Files.writeString(tmp.resolve("r.txt"), "hello\nworld\n");
      JFrame frame = start(Class.forName("Neptune.util." + editor), "hello", a.toString());
      try {
        onEdt(() -> {
          click(frame, "Replace...");
          java.awt.Container box = null;
          // The showing JDialog owned by the frame is the Replace box. Components 1 and 3 are its
          // find and replace fields, and 4 and 5 are the buttons pressed below.
          for (Window w : frame.getOwnedWindows()) if (w.isShowing() && w instanceof JDialog) box = ((JDialog) w).getContentPane();
          ((JTextField) box.getComponent(1)).setText("o");
          ((JTextField) box.getComponent(3)).setText("oo");
          JTextComponent ta = text(frame);
          // The caret is at 0 with nothing selected, so the first press of button 5 leaves the
          // text alone.
          ta.setCaretPosition(0);
          ((javax.swing.JButton) box.getComponent(5)).doClick(0);
          assertEquals("hello\nworld\n", ta.getText(), editor);
          ((javax.swing.JButton) box.getComponent(4)).doClick(0);
          ((javax.swing.JButton) box.getComponent(5)).doClick(0);
          // After button 4 selects the "o" at 4, replacing it gives "helloo\nworld\n". The next
          // "o", in "world", starts at 8.
          assertEquals("helloo\nworld\n", ta.getText(), editor);
          assertEquals(8, ta.getSelectionStart(), editor);
        });
      } finally {
        onEdt(frame::dispose);
      }
    }
  }

  /** Exit, then a closed save prompt, or Yes and a save that fails: the editor stays open with the text. */
  @Test void exitKeepsUnsaved() throws Exception {
    for (String editor : new String[] {"EEditor", "Editor1", "NTEditor", "NTEditor1"}) {
      // Each editor gets its own folder under tmp, which NTExit deletes.
      String log = Neptune.RunMain.run(tmp.toFile(), null, NTExit.class.getName(), editor, tmp.resolve(editor).toString());
      assertTrue(log.contains("kept -1") && log.contains("kept 0"), editor + ": " + log);
    }
  }

  /** Run in its own JVM, as the editor calls exit: a file whose folder is gone before Exit. */
  static class NTExit {
    public static void main(String[] args) throws Exception {
      try {
        Path dir = Files.createDirectories(Path.of(args[1])), f = Files.writeString(dir.resolve("a.txt"), "one\n");
        JFrame frame = start(Class.forName("Neptune.util." + args[0]), "one", f.toString());
        onEdt(() -> text(frame).replaceSelection("X"));
        Files.delete(f);
        Files.delete(dir);
        // CLOSED_OPTION is -1 and YES_OPTION is 0, hence the "kept -1" and "kept 0" lines the test
        // looks for.
        for (int answer : new int[] {JOptionPane.CLOSED_OPTION, JOptionPane.YES_OPTION}) {
          SwingUtilities.invokeLater(() -> click(frame, "Exit"));
          answer(JOptionPane.class, p -> p.setValue(answer));
          // After Yes the save fails, and OK dismisses its error message.
          if (answer == JOptionPane.YES_OPTION) answer(JOptionPane.class, p -> p.setValue(JOptionPane.OK_OPTION));
          onEdt(() -> System.out.println(frame.isShowing() && "Xone\n".equals(text(frame).getText()) ? "kept " + answer : "lost"));
        }
      } catch (Throwable t) {
        t.printStackTrace(System.out);
      } finally {
        System.exit(0);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    try {
      // Three arguments mean the exit case; otherwise the two arguments mean drive, with the
      // folder in the second.
      if (args.length > 2) exitUnnamed(args[0], Path.of(args[2])); else drive(args[0], Path.of(args[1]));
      System.out.println("driven");
    } catch (Throwable t) {
      t.printStackTrace(System.out);
    } finally {
      System.exit(0);
    }
  }

  static void exitUnnamed(String editor, Path file) throws Exception {
    // Started without a file, so the buffer is unnamed and any text matches the empty begin.
    JFrame frame = start(Class.forName("Neptune.util." + editor), "");
    onEdt(() -> text(frame).replaceSelection("one\ntwo\n"));
    for (boolean cancel : new boolean[] {true, false}) {
      SwingUtilities.invokeLater(() -> click(frame, "Exit"));
      answer(JOptionPane.class, p -> p.setValue(JOptionPane.YES_OPTION));
      // The first pass cancels Save As and the editor stays open. The second pass saves to file,
      // after which the editor exits and ends the JVM.
      answer(JFileChooser.class, fc -> { if (cancel) fc.cancelSelection(); else { fc.setSelectedFile(file.toFile()); fc.approveSelection(); } });
      onEdt(() -> assertEquals("one\ntwo\n", text(frame).getText()));
      if (cancel) System.out.println(frame.isShowing() ? "stayed open" : "closed");
    }
  }

  /** Waits for the shown dialog that holds a t, and answers it on the event thread. */
  static <T> void answer(Class<T> t, java.util.function.Consumer<T> a) throws Exception {
    // Up to 100 tries, 100 ms apart, about ten seconds in all.
    for (int i = 0; i < 100; i++, Thread.sleep(100)) {
      for (Window w : Window.getWindows()) {
        // A dialog built for an option pane or a file chooser holds it as the first component of
        // its content pane.
        if (w.isShowing() && w instanceof JDialog && t.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
          onEdt(() -> a.accept(t.cast(((JDialog) w).getContentPane().getComponent(0))));
          return;
        }
      }
    }
    throw new AssertionError("no " + t.getSimpleName());
  }

  /**
   * The in-process form of drive, writing its files into this test's tmp.
   */
  void drive(String editor) throws Exception {
    drive(editor, tmp);
  }

  static void drive(String editor, Path dir) throws Exception {
    Path a = dir.resolve("a.txt"), b = dir.resolve("b.txt");
    Files.writeString(a, "hello\nworld\n");
    Files.writeString(b, "  second\n");
    Class<?> c = Class.forName("Neptune.util." + editor);
    final JFrame frame = start(c, "hello", a.toString());
    try {
      // C is typed at the start of the first file.
      checkFile(frame, a, "hello\nworld\n", "Chello\nworld\n");
      // the status of the caret at the end of line 1 (Editor1 used to count one off)
      onEdt(() -> text(frame).setCaretPosition(5));
      JTextField status = (JTextField) field(frame, "jtf");
      assertTrue(status.getText().matches("Line: 1\\s+Column: 6"), status.getText());
      // a file from another folder, opened as Open... does, is saved over itself
      Method open = c.getDeclaredMethod("open", File.class);
      open.setAccessible(true);
      onEdt(() -> { try { open.invoke(frame, b.toFile()); } catch (Exception e) { throw new RuntimeException(e); } });
      checkFile(frame, b, "  second\n", "C  second\n");
    } finally {
      onEdt(frame::dispose);
    }
  }

  /** Starts c through its main with args, and waits for its frame to show text starting with begin. */
  static JFrame start(Class<?> c, String begin, String... args) throws Exception {
    // started on the event thread, so that building the frame does not race the test's clicks
    onEdt(() -> { try { c.getMethod("main", String[].class).invoke(null, (Object) args); }
        catch (ReflectiveOperationException e) { throw new RuntimeException(e); } });
    JFrame f = null;
    // Polls for up to about ten seconds until a frame is found, has a text area and shows text
    // starting with begin. It returns whatever frame was last found.
    for (int i = 0; i < 100 && (f == null || text(f) == null || !text(f).getText().startsWith(begin)); i++) {
      Thread.sleep(100);
      // getFrames also returns disposed frames from earlier runs, and isShowing leaves them out.
      for (Frame fr : Frame.getFrames()) if (c.isInstance(fr) && fr.isShowing()) f = (JFrame) fr;
    }
    return f;
  }

  /** Two edits, Undo twice gives the text back, then one edit and Save writes it. */
  static void checkFile(JFrame frame, Path file, String before, String after) throws Exception {
    // Everything runs in one event-thread task, so no other event runs between the edits, the
    // undos and the save. Save must therefore finish without opening a dialog.
    onEdt(() -> {
      JTextComponent ta = text(frame);
      assertEquals(before, ta.getText());
      ta.setCaretPosition(0);
      ta.replaceSelection("A");
      // Two separate edits, undone one at a time by the two Undo clicks.
      ta.replaceSelection("B");
      click(frame, "Undo");
      click(frame, "Undo");
      assertEquals(before, ta.getText());
      ta.setCaretPosition(0);
      ta.replaceSelection("C");
      click(frame, "Save");
    });
    // Save has written the file by the time invokeAndWait returns.
    assertEquals(after, Files.readString(file));
  }

  static JTextComponent text(JFrame f) {
    // currentTa is null when no file is open.
    return (JTextComponent) field(f, "currentTa");
  }

  static Object field(Object o, String name) {
    try {
      // getDeclaredField looks only at the runtime class, not at its superclasses.
      Field fd = o.getClass().getDeclaredField(name);
      fd.setAccessible(true);
      return fd.get(o);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static void click(JFrame f, String label) {
    JMenuBar mb = f.getJMenuBar();
    for (int m = 0; m < mb.getMenuCount(); m++) {
      JMenu menu = mb.getMenu(m);
      for (int i = 0; i < menu.getItemCount(); i++) {
        // getItem is null for entries such as separators. The first item with the label wins.
        if (menu.getItem(i) != null && label.equals(menu.getItem(i).getText())) {
          // doClick(0) fires the action at once, with no pressed-button delay.
          menu.getItem(i).doClick(0);
          return;
        }
      }
    }
    throw new AssertionError("no menu item " + label);
  }

  static void onEdt(Runnable r) throws Exception {
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (java.lang.reflect.InvocationTargetException e) {
      // invokeAndWait wraps whatever r throws. Unwrapping it lets an assertion failure surface as
      // itself.
      if (e.getCause() instanceof Error) throw (Error) e.getCause();
      throw (RuntimeException) e.getCause();
    }
  }
}
