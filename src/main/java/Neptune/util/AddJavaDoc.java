/*
 * Scans Java source one character at a time, skipping comments and literals. It collects the text
 * of each class-level declaration until a '{', ';' or '}' at parenthesis depth zero ends it.
 * declaration examines that text; for a class, constructor or method without a doc comment, it
 * queues the skeleton and its line offset. addJavaDoc inserts all of them at the end. A block
 * stack tracks nesting: class bodies push their name and other bodies push null, and text inside a
 * null block is passed over until class level returns. modifiersOff, matching and split take the
 * header apart.
 */
package Neptune.util;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AddJavaDoc puts a JavaDoc skeleton above each class, interface, enum, constructor and method
 * declaration of a Java source that has no doc comment directly above it. The skeleton holds a
 * line to fill in, then @param per parameter, @return for a method that is not void and
 * @throws per type of its throws clause, indented like the declaration. Declarations inside
 * method bodies (local and anonymous classes) are left alone. All other text is unchanged,
 * so a second run adds nothing.
 */
public class AddJavaDoc
{
    /**
     * Annotations, with one level of nested parentheses in their arguments, are blanked out before
     * matching, so an annotation does not hide the declaration behind it.
     */
    static final Pattern ANNOTATION =
        Pattern.compile( "@\\s*[\\w$.]+(\\s*\\([^()]*(\\([^()]*\\)[^()]*)*\\))?");
    /**
     * Leading words may contain hyphens so non-sealed passes as a modifier; group 2 is the type
     * name.
     */
    static final Pattern CLASS_DECL =
        Pattern.compile( "^(?:[\\w-]+\\s+)*(class|interface|enum)\\s+([\\w$]+)");
    static final Pattern NAME_AT_END = Pattern.compile( "([\\w$]+)\\s*$");
    /**
     * A return type may only hold names, dots, generics, array brackets, wildcards and spaces; any
     * other character means the header is not a method.
     */
    static final Pattern TYPE = Pattern.compile( "[\\w$.<>\\[\\]?,&\\s]+");
    /**
     * Padded with spaces at both ends, so a lookup of a space-wrapped word matches whole words
     * only.
     */
    static final String MODIFIERS = " public protected private static final abstract synchronized"
        + " native strictfp default transient volatile sealed non-sealed ";

    /**
     * Adds the missing JavaDoc skeletons.
     * @param src the text of a .java file.
     * @return the text with the skeletons inserted.
     */
    static String addJavaDoc( String src)
    {
        // class level blocks hold the class name ("" for the file), code blocks hold null
        Vector<String> blocks = new Vector<String>();
        // The root entry is the empty name, so file level counts as class level, and no
        // constructor name can equal it.
        blocks.add( "");
        Vector<Integer> at = new Vector<Integer>();
        Vector<String> docs = new Vector<String>();
        StringBuilder header = new StringBuilder();
        // Offset of the header's first non-blank character, or -1 while none has been seen; the
        // skeleton goes on that character's line.
        int headerStart = -1;
        // While parens is positive, a '{', ';' or '}' does not end the header.
        int parens = 0;
        boolean docSeen = false;
        int n = src.length();
        for ( int i = 0; i < n; i++)
        {
            char c = src.charAt( i);
            char next = i + 1 < n ? src.charAt( i + 1) : 0;
            // The stack can empty after an unbalanced '}', and that is then treated as class
            // level.
            boolean classLevel = blocks.isEmpty() || blocks.lastElement() != null;
            // comments and literals are skipped whole
            if ( c == '/' && next == '/')
            {
                int end = src.indexOf( '\n', i);
                // i stops before the newline so the loop's i++ lands on it; the comment becomes
                // one space so the words on either side stay apart.
                i = ( end < 0 ? n : end) - 1;
                header.append( ' ');
                continue;
            }
            if ( c == '/' && next == '*')
            {
                int end = src.indexOf( "*/", i + 2);
                end = end < 0 ? n : end + 2;
                if ( classLevel && headerStart < 0 && src.startsWith( "/**", i) && end - i > 4)
                {
                    docSeen = true;
                }
                i = end - 1;
                header.append( ' ');
                continue;
            }
            if ( c == '"' || c == '\'')
            {
                int j = i + 1;
                // The literal ends at its closing quote or at the line end; a backslash skips the
                // next character, so an escaped quote does not close it.
                while ( j < n && src.charAt( j) != c && src.charAt( j) != '\n')
                {
                    j += src.charAt( j) == '\\' ? 2 : 1;
                }
                if ( classLevel)
                {
                    if ( headerStart < 0)
                    {
                        headerStart = i;
                    }
                    // Literals are copied whole, so parentheses and braces inside them are never
                    // counted.
                    header.append( src, i, Math.min( j + 1, n));
                }
                i = j;
                continue;
            }
            if ( !classLevel)
            {
                if ( c == '{')
                {
                    // Inside a code block only braces matter, and every nested block pushes null.
                    blocks.add( null);
                }
                else if ( c == '}')
                {
                    blocks.remove( blocks.size() - 1);
                    // Clearing here keeps the body text of a method out of the next declaration's
                    // header.
                    if ( blocks.isEmpty() || blocks.lastElement() != null)
                    {
                        // back at class level: a new declaration may start
                        header.setLength( 0);
                        headerStart = -1;
                        docSeen = false;
                    }
                }
                continue;
            }
            // At depth zero a '{' or ';' ends a header; a '}' only closes a block and never
            // declares anything.
            if ( parens == 0 && ( c == '{' || c == ';' || c == '}'))
            {
                String enclosing = blocks.isEmpty() ? "" : blocks.lastElement();
                String kind = null;
                if ( c != '}')
                {
                    kind = declaration( header.toString(), enclosing, src, headerStart, docSeen, at, docs);
                }
                if ( c == '{')
                {
                    // A class name pushed here makes the body class level; null from a method or
                    // initializer makes it a code block.
                    blocks.add( kind);
                }
                else if ( c == '}' && !blocks.isEmpty())
                {
                    blocks.remove( blocks.size() - 1);
                }
                header.setLength( 0);
                headerStart = -1;
                docSeen = false;
                continue;
            }
            if ( c == '(')
            {
                parens++;
            }
            else if ( c == ')' && parens > 0)
            {
                parens--;
            }
            // headerStart is the first non-blank character, so the skeleton lands on that line
            // with its indentation.
            if ( headerStart < 0 && !Character.isWhitespace( c))
            {
                headerStart = i;
            }
            if ( headerStart >= 0)
            {
                header.append( c);
            }
        }
        // put the skeletons in, back to front so that the offsets stay right
        StringBuilder out = new StringBuilder( src);
        for ( int k = at.size() - 1; k >= 0; k--)
        {
            out.insert( at.get( k).intValue(), docs.get( k));
        }
        return out.toString();
    }

    /**
     * Looks at the text in front of a '{' or ';' on class level; if it declares a class, a
     * constructor or a method without a doc comment, a skeleton is queued for it.
     * @return the class name if a class body opens here, otherwise null (a code block).
     */
    static String declaration( String header, String enclosing, String src, int start,
                               boolean docSeen, Vector<Integer> at, Vector<String> docs)
    {
        // @interface becomes interface first, so an annotation type matches as a class instead of
        // being blanked as an annotation.
        String text = ANNOTATION.matcher( header.replace( "@interface", "interface")).replaceAll( " ").trim();
        Vector<String> params = new Vector<String>();
        Vector<String> thrown = new Vector<String>();
        String name;
        String kind = null;
        boolean returns = false;
        Matcher m = CLASS_DECL.matcher( text);
        if ( m.find())
        {
            name = m.group( 2);
            kind = name;
        }
        else
        {
            // Without a '(' the header is a field or similar, which gets no skeleton.
            int open = text.indexOf( '(');
            if ( open < 0)
            {
                return null;
            }
            String prefix = text.substring( 0, open);
            Matcher nm = NAME_AT_END.matcher( prefix);
            // An '=' before the '(' means a field whose initializer calls a method, as in int x =
            // f(1).
            if ( prefix.indexOf( '=') >= 0 || !nm.find())
            {
                return null;
            }
            name = nm.group( 1);
            String type = modifiersOff( prefix.substring( 0, nm.start()));
            // An empty type means a constructor, accepted only when the name equals the enclosing
            // class name; inside class Unit, public Unit(int number) qualifies.
            if ( type.length() == 0)
            {
                if ( !name.equals( enclosing))
                {
                    return null;            // not a constructor (an enum constant, for instance)
                }
            }
            else if ( !TYPE.matcher( type).matches() || type.matches( ".*\\b(new|return|throw)\\b.*"))
            {
                return null;
            }
            returns = type.length() > 0 && !type.equals( "void");
            // close is the ')' matching the parameter list; annotations are already gone, so their
            // parentheses cannot interfere.
            int close = matching( text, open);
            for ( String p : split( text.substring( open + 1, close)))
            {
                // Trailing array brackets are stripped so int a[] yields a, and String... args
                // yields args.
                Matcher pm = NAME_AT_END.matcher( p.replaceAll( "[\\[\\]\\s]+$", ""));
                if ( pm.find())
                {
                    params.add( pm.group( 1));
                }
            }
            // Text after the parameter list that follows the word throws is split into types;
            // anything from the word default on is dropped.
            Matcher tm = Pattern.compile( "\\bthrows\\b(.*)$", Pattern.DOTALL).matcher( text.substring( close + 1));
            if ( tm.find())
            {
                thrown.addAll( split( tm.group( 1).replaceAll( "\\bdefault\\b.*$", "")));
            }
        }
        // The header is parsed even when no skeleton is written, so a class body still gets its
        // name pushed.
        if ( docSeen || start < 0)
        {
            return kind;
        }
        // The skeleton is inserted at the line start and repeats the indentation; four spaces
        // before static int f(int a) give a four-space skeleton with @param a and @return.
        int lineStart = src.lastIndexOf( '\n', start - 1) + 1;
        String indent = src.substring( lineStart, start);
        if ( indent.trim().length() > 0)
        {
            return kind;                    // not first on its line: no place for a comment
        }
        StringBuilder doc = new StringBuilder();
        doc.append( indent).append( "/**\n");
        doc.append( indent).append( " * Describe ").append( name).append( " here.\n");
        for ( String p : params)
        {
            doc.append( indent).append( " * @param ").append( p).append( "\n");
        }
        if ( returns)
        {
            doc.append( indent).append( " * @return\n");
        }
        for ( String t : thrown)
        {
            doc.append( indent).append( " * @throws ").append( t).append( "\n");
        }
        doc.append( indent).append( " */\n");
        // at is filled in source order, which the back-to-front insertion in addJavaDoc relies on.
        at.add( Integer.valueOf( lineStart));
        docs.add( doc.toString());
        return kind;
    }

    // the text in front of the name without modifiers and a leading type parameter list
    static String modifiersOff( String s)
    {
        // A leading type parameter list is skipped by depth count, so public static <T> List<T>
        // leaves List<T>.
        String rest = s.trim();
        while ( true)
        {
            if ( rest.startsWith( "<"))
            {
                int depth = 0, i = 0;
                for ( ; i < rest.length(); i++)
                {
                    depth += rest.charAt( i) == '<' ? 1 : rest.charAt( i) == '>' ? -1 : 0;
                    if ( depth == 0)
                    {
                        break;
                    }
                }
                rest = rest.substring( Math.min( i + 1, rest.length())).trim();
                continue;
            }
            int sp = rest.indexOf( ' ');
            String word = sp < 0 ? rest : rest.substring( 0, sp);
            // Stops at the first word that is not a modifier: the return type, or empty text for a
            // constructor.
            if ( word.length() == 0 || MODIFIERS.indexOf( " " + word + " ") < 0)
            {
                return rest;
            }
            rest = rest.substring( word.length()).trim();
        }
    }

    // index of the ')' that closes the '(' at open, or the end of s
    static int matching( String s, int open)
    {
        int depth = 0;
        for ( int i = open; i < s.length(); i++)
        {
            depth += s.charAt( i) == '(' ? 1 : s.charAt( i) == ')' ? -1 : 0;
            if ( depth == 0)
            {
                return i;
            }
        }
        // If the parenthesis never closes, the last index is returned, so the caller's substring
        // calls still succeed.
        return s.length() - 1;
    }

    // splits a list at the commas that are not inside <...> or (...)
    static Vector<String> split( String list)
    {
        Vector<String> parts = new Vector<String>();
        int depth = 0, from = 0;
        for ( int i = 0; i <= list.length(); i++)
        {
            // A comma is supplied past the end so the last part is emitted by the same branch;
            // Map<K, V> m, int n splits into two parts.
            char c = i < list.length() ? list.charAt( i) : ',';
            if ( c == '<' || c == '(')
            {
                depth++;
            }
            else if ( c == '>' || c == ')')
            {
                depth--;
            }
            else if ( c == ',' && depth <= 0)
            {
                String part = list.substring( from, i).trim();
                if ( part.length() > 0)
                {
                    parts.add( part);
                }
                from = i + 1;
            }
        }
        return parts;
    }
}
