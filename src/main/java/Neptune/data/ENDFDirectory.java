/*
 * Fetches one index page, host + "/data/" + first argument + ".html", collects link targets that
 * follow each HREF, and downloads each into a local file. fileName turns a link into a file name
 * and stripIt removes as many leading characters as the second argument has. Downloads skip
 * stripped names starting with "data" or "ace" and any file whose "@"-prefixed name already
 * exists. A failed download is printed and the loop moves on.
 */
package Neptune.data;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.ArrayList;

public class ENDFDirectory
{

    public static void main(String argv[]) throws Exception
    {
        new ENDFDirectory(argv[0], argv[1]);
    }

    /**
     * Sets the static base and html and the strip prefix before getChildren and stripIt use them.
     */
    ENDFDirectory(String d, String s) throws Exception
    {
        html = ENDF6.host + "/data/" + d + ".html";
        strip = s;
        base = new String(ENDF6.host + "/data/");
        System.out.println(" Looking for <" + html + ">");

        url = new URL(html);

        // Get a list of the children of this url (if any)
        child = getChildren(url);

        // See if there are any children
        if (child == null)
        {
            System.out.println("(No children)");
        }
        else
        {
            System.out.println(" Children:");
            // Links beginning "/cgi-bin/" are joined to the base with its last five characters,
            // "data/", removed; all others are appended to the full base.
            for (int n = 0; n < child.length; n++)
            {
                String dataUrl;

                // If the URL starts with /cgi, it gets a special
                // base
                if (child[n].startsWith("/cgi-bin/"))
                {
                    dataUrl = new String(base.substring(0, base.length() - 5) + child[n]);
                }
                else
                {
                    dataUrl = new String(base + child[n]);
                }

                System.out.println("   " + n + ": " + dataUrl);
                System.out.println("          " + fileName(child[n]));
                System.out.println(" Stripped to: " + stripIt(fileName(child[n])));
                // Exceptions from one download are printed so the remaining links are still tried.
                try
                {
                    System.out.println(" Copying <" + dataUrl + "> to <" + stripIt(fileName(child[n])) + ">");
                    copyFile(dataUrl, stripIt(fileName(child[n])));
                }
                catch (Exception e)
                {
                    System.out.println(e.toString());
                }
            }
        }

    } // ENDFDirectory

    /**
     * Returns, in page order, each word that follows an HREF and starts with "data" (after
     * dropping a leading "/data/") or "/cgi-bin/", and an empty array when none are found.
     */
    String[] getChildren(URL url1) throws Exception
    {
        // Open the child URL
        is = url1.openStream();
        StreamTokenizer st = new StreamTokenizer(is);

        // Punctuation and bytes 0x21 through 0xff become word characters, so a path like data/x.y
        // stays one token.
        st.wordChars(0x21, 0x2f);
        st.wordChars(0x3a, 0x40);
        st.wordChars(0x5b, 0x60);
        st.wordChars(0x7b, 0xff);
        // The double quote, space, "=", "<" and ">" are then split back out as single-character
        // tokens, so the quoted target of HREF="..." comes out as a bare word.
        st.ordinaryChar(0x22);
        st.ordinaryChar(0x20);
        st.ordinaryChar(0x3d);
        st.ordinaryChar(0x3c);
        st.ordinaryChar(0x3e);

        int nMiss = 0;
        boolean go = true;
        boolean hrefFound = false;
        ArrayList children = new ArrayList();
        while (go)
        {
            st.nextToken();
            if (st.sval != null)
            {
                nMiss = 0;

                // See if we want to add this url (these will be children)
                if (hrefFound)
                {
                    // The flag is cleared only on the first word after HREF; the "=" and quote
                    // tokens before it leave sval null and do not reset it.
                    hrefFound = false;

                    // Get rid of leading /data/
                    if (st.sval.startsWith("/data/")) st.sval = st.sval.substring(6);

                    System.out.println("  Checking start with data <" + st.sval + ">");

                    if (st.sval.startsWith("data"))
                    {
                        System.out.println("    Okay.  Starts with 'data', so adding.");
                        children.add(st.sval);
                    }
                    else if (st.sval.startsWith("/cgi-bin/"))
                    {
                        System.out.println("    Okay.  Starts with '/cgi-bin/', so adding.");
                        children.add(st.sval);
                    }
                    else
                    {
                        System.out.println("    Skipping.");
                    }
                }

                // Look for the end of the html marker
                if (st.sval.compareTo("/HTML") == 0)
                {
                    go = false;
                }

                // Look for another URL
                if (st.sval.compareTo("HREF") == 0)
                {
                    // Matching is case-sensitive: only "/HTML" ends the scan and only "HREF" marks
                    // a link.
                    hrefFound = true;
                }
            }
            else
            {
                // Give up after 100 non-word tokens in a row
                nMiss++;
                // At end of stream every call yields a null-sval token, so a page without "/HTML"
                // still ends after 100 of them.
                if (nMiss == 100) go = false;
            }
        }

        // Make a list of the children.
        String c[] = new String[children.size()];
        System.out.println(" Making the list");
        for (int n = 0; n < children.size(); n++)
        {
            c[n] = (String) children.get(n);
        }
        return c;
    } // getChildren

    /**
     * Drops the first five characters and turns slashes into dashes: "data/abc/x" becomes
     * "abc-x.dat".
     */
    String fileName(String s)
    {
        return s.substring(5).replace('/', '-').concat(".dat");
    }

    /**
     * The URL is opened before the name checks, and the stream is read only when a new file is
     * written.
     */
    void copyFile(String url1, String fileName) throws Exception
    {
        // Open the child URL

        url = new URL(url1);
        is = url.openStream();

        System.out.println(" File: " + fileName);

        // The names checked here are already stripped, so "data" and "ace" are prefixes of the
        // stripped name.
        if (fileName.startsWith("data"))
        {
            System.out.println("        -Ignoring data files");
            return;
        }

        if (fileName.startsWith("ace"))
        {
            System.out.println("        -Ignoring ACE files");
            return;
        }

        // Make sure the file doesn't already exist
        try
        {
            // Existence is checked under the name the output is written to, "@" plus the name.
            new FileInputStream("@" + fileName);
            System.out.println("        -File already exists");
        }
        catch (FileNotFoundException e1)
        {

            FileOutputStream fs = new FileOutputStream("@" + fileName);

            int b = is.read();
            while (b != -1)
            {
                fs.write(b);
                b = is.read();
            }
            fs.close();

        } // catch
    } // copyFile

    /**
     * The prefix text is never compared, only its length used; an s shorter than it throws
     * StringIndexOutOfBoundsException.
     */
    String stripIt(String s)
    {
        return s.substring(strip.length());
    }

    /**
     * base and html are static, so a later instance overwrites them for all; url and is are
     * reassigned by each copyFile call.
     */
    InputStream is;
    static String base, html;
    URL url;
    String child[];
    String strip;

} // public class ENDFDirectory
// -----------------------------------------------------------------------------------
