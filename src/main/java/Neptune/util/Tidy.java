/*
 * tidy is the entry point: it runs reindent and hands back the input unchanged on any runtime
 * exception. reindent walks the lines once. From line to line it carries the brace depth, whether
 * a block comment is still open, and how far that comment's opening line moved. blanks, width and
 * spaces measure and build the indents. Depth grows only on a '{' met in CODE state and never
 * drops below zero.
 */
package Neptune.util;

/**
 * Tidy re-indents brace-structured text (Java, PHP, CSS) by the depth of its braces.
 * Each line loses its leading blanks and gets INDENT spaces per open brace; a line that starts
 * with '}' is moved out first. Braces inside string and character literals and inside comments
 * do not count. Inner lines of a block comment are shifted with the line that opened it, so
 * they keep their form. Blank lines and the rest of the text are kept, also a last line that
 * has no '\n'. Only spaces are written, because the editors' auto-indent counts spaces.
 */
public class Tidy
{
    /** spaces per brace level */
    static final int INDENT = 4;
    /** tab width used to measure the old indent of block comment lines */
    static final int TAB = 8;

    /**
     * Re-indents text by brace depth.
     * @param text the whole document.
     * @return the re-indented document, or text itself if anything goes wrong.
     */
    static String tidy( String text)
    {
        try
        {
            return reindent( text);
        }
        catch ( RuntimeException e)
        {
            return text;
        }
    }

    static String reindent( String text)
    {
        // The limit -1 keeps trailing empty strings, so a text ending in '\n' keeps its last empty
        // line when the lines are joined again.
        String [] lines = text.split( "\n", -1);
        StringBuilder out = new StringBuilder( text.length() + 256);
        int depth = 0;
        boolean inComment = false;    // inside a /* ... */ that started on an earlier line
        int commentShift = 0;         // columns the opening line of that comment moved
        for ( int n = 0; n < lines.length; n++)
        {
            String line = lines[n];
            // The separator goes before every line but the first, so no newline is added at the
            // end.
            if ( n > 0)
            {
                out.append( '\n');
            }
            int start = 0;
            int state = inComment ? COMMENT : CODE;
            if ( inComment)
            {
                // keep the comment's own layout, moved as far as its first line was moved
                int old = width( line);
                String rest = line.substring( blanks( line));
                // A line of only blanks inside the comment is copied unchanged.
                if ( rest.length() > 0 && rest.trim().length() > 0)
                {
                    // For example, a comment opened on a line at column 8 that moved to level 1
                    // gives commentShift = 4 - 8 = -4, so an inner line at column 9 gets 5 spaces;
                    // negative results become 0.
                    out.append( spaces( Math.max( 0, old + commentShift)));
                    out.append( rest);
                }
                else
                {
                    out.append( line);
                }
                // The scan below reads the old line from just past its blanks, because only the
                // indent has changed.
                start = blanks( line);
            }
            else
            {
                String rest = line.substring( blanks( line));
                if ( rest.trim().length() == 0)
                {
                    // blank lines stay as they are
                    out.append( line);
                    continue;
                }
                // Counts leading '}' while skipping blanks, ')' and ']', so "})" and "} }" are
                // moved out too; at depth 2, "} else {" gets level 1.
                int closing = 0;
                for ( int i = 0; i < rest.length(); i++)
                {
                    char c = rest.charAt( i);
                    if ( c == '}')
                    {
                        closing++;
                    }
                    else if ( c != ' ' && c != '\t' && c != ')' && c != ']')
                    {
                        break;
                    }
                }
                int level = Math.max( 0, depth - closing);
                // Recorded for every code line but used only if a block comment opens on this line
                // and carries on.
                commentShift = level * INDENT - width( line);
                out.append( spaces( level * INDENT));
                out.append( rest);
                start = blanks( line);
            }
            // follow braces, literals and comments through the rest of the line
            for ( int i = start; i < line.length(); i++)
            {
                char c = line.charAt( i);
                // 0 stands in for "no next character" at the end of the line.
                char next = i + 1 < line.length() ? line.charAt( i + 1) : 0;
                if ( state == COMMENT)
                {
                    if ( c == '*' && next == '/')
                    {
                        state = CODE;
                        i++;
                    }
                }
                else if ( state == STRING || state == CHAR)
                {
                    if ( c == '\\')
                    {
                        // Skips the escaped character, so \" or \' does not end the literal.
                        i++;
                    }
                    else if ( ( state == STRING && c == '"') || ( state == CHAR && c == '\''))
                    {
                        state = CODE;
                    }
                }
                else if ( c == '/' && next == '/')
                {
                    // A line comment ends the scan, so braces after it do not count.
                    break;
                }
                else if ( c == '/' && next == '*')
                {
                    state = COMMENT;
                    i++;
                }
                else if ( c == '"')
                {
                    state = STRING;
                }
                else if ( c == '\'')
                {
                    state = CHAR;
                }
                else if ( c == '{')
                {
                    depth++;
                }
                else if ( c == '}')
                {
                    // A stray '}' cannot make the depth negative.
                    depth = Math.max( 0, depth - 1);
                }
            }
            // literals end with their line; a comment carries on
            inComment = state == COMMENT;
        }
        return out.toString();
    }

    /**
     * Scanner states; only COMMENT may carry over to the next line.
     */
    static final int CODE = 0, COMMENT = 1, STRING = 2, CHAR = 3;

    // number of blanks (spaces and tabs) at the head of the line
    static int blanks( String s)
    {
        int rc = 0;
        while ( rc < s.length() && ( s.charAt( rc) == ' ' || s.charAt( rc) == '\t'))
        {
            rc++;
        }
        return rc;
    }

    // column reached by the blanks at the head of the line, tabs counted to the next tab stop
    static int width( String s)
    {
        int col = 0;
        for ( int i = 0; i < blanks( s); i++)
        {
            // A tab moves to the next multiple of TAB: column 3 goes to 8, and column 8 goes to
            // 16.
            col = s.charAt( i) == '\t' ? ( col / TAB + 1) * TAB : col + 1;
        }
        return col;
    }

    /**
     * n must not be negative; the callers pass a level times INDENT or a value kept at 0 or above.
     */
    static String spaces( int n)
    {
        StringBuilder sb = new StringBuilder( n);
        for ( int i = 0; i < n; i++)
        {
            sb.append( ' ');
        }
        return sb.toString();
    }
}
