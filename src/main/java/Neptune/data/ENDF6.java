package Neptune.data;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;

/**
 * Walks a saved index listing, follows each entry's link to the first link on that entry's page,
 * and downloads one data file per distinct output name.
 */
public class ENDF6
{
    /** The web site's address; the system property neptune.endf.host points it elsewhere. */
    static String host = System.getProperty("neptune.endf.host", "http://t2.lanl.gov");

    public static void main(String argv[]) throws Exception
    {
        new ENDF6();
    }

    ENDF6() throws Exception
    {
        FileReader fr = new FileReader("endf6n.txt");
        BufferedReader in1 = new BufferedReader(fr);

        String fileName = "a";
        String url = new String("temp");
        String fileNamePrev = new String("temp");
        String urlPrev = new String("temp");
        int firstTime = 1;

        // ready() turns false once no buffered input remains, and that ends the walk.
        while (in1.ready())
        {
            String line = in1.readLine();

            // Grab the url from this line
            if (line.startsWith("<A HREF="))
            {
                int firstQuote = line.indexOf('"');
                int lastQuote = line.indexOf('"', firstQuote + 1);
                // The path is the text between the first two double quotes on the line.
                url = host + line.substring(firstQuote + 1, lastQuote);

                // Grab the filename for output
                //    MAT 1152 9436 97 1- 3- H - 2 GMNI PEN-T  68JT   2ur  68ED   3-02JL   3of 8      Disordered HAS g-grid
                //    11111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111
                //    01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890
                int ii = 39;
                while (line.charAt(ii) == ' ' || line.charAt(ii) == '>') ii++;
                while (line.charAt(ii) != ' ') ii++;
                // From column 39, spaces and '>' are skipped, then one word. The name runs from
                // just after the next '-' through the word after the following '-', with spaces
                // removed and ".dat" appended.
                int i1 = line.indexOf('-', ii);
                int i2 = line.indexOf('-', i1 + 1) + 1;
                while (line.charAt(i2) == ' ') i2++;
                while (line.charAt(i2) != ' ') i2++;
                System.out.println(" " + i1 + " " + i2);
                fileName = strip(line.substring(i1 + 1, i2) + ".dat");

                // This is null when the entry's page has no link.
                url = findData(url);

                System.out.println(url + " " + fileName + " " + fileNamePrev);

                // Don't copy first time because there's no filename to copy to.
                // Don't deal with postscript files.
                // Don't deal with isomers.  Just copy ground states.
                if (firstTime != 1 && fileName.compareTo(fileNamePrev) != 0)
                {
                    // Copies lag one entry. The previous entry is saved when the current one has a
                    // new name, so in a run of equal names the last is kept, and only when it has a
                    // data link ("temp" marks none) without a ".ps" suffix.
                    if (urlPrev.compareTo("temp") != 0 && !urlPrev.endsWith(".ps")) copyFile(urlPrev, fileNamePrev);
                }
                else System.out.println(" Skipping");

                firstTime = 0;
                fileNamePrev = new String(fileName);
                if (url != null) urlPrev = new String(url);
                else urlPrev = new String("temp");
            }

        } // while (in1.ready()) {

        // Copy the last file
        if (urlPrev.compareTo("temp") != 0 && !urlPrev.endsWith(".ps")) copyFile(urlPrev, fileNamePrev);

    } // ENDF6


    String findData(String u) throws Exception
    {
        // temp.txt is overwritten on every call.
        overwriteFile(u, "temp.txt");

        FileReader fr = new FileReader("temp.txt");
        BufferedReader in = new BufferedReader(fr);
        while (in.ready())
        {
            String line = in.readLine();

            // Grab the url from this line
            if (line.startsWith("<A HREF="))
            {
                int firstQuote = line.indexOf('"');
                int lastQuote = line.indexOf('"', firstQuote + 1);
                String nextUrl = host + line.substring(firstQuote + 1, lastQuote);
                System.out.println(" url = " + nextUrl);

                return nextUrl;
            }
        } // while (in.ready()) {

        return null;
    } // findData

    /**
     * Always overwrites fileName and copies one byte at a time.
     */
    void overwriteFile(String url1, String fileName) throws Exception
    {
        // Open the child URL
        URL childUrl = new URL(url1);
        InputStream is = childUrl.openStream();

        System.out.println(" File: " + fileName);

        FileOutputStream fs = new FileOutputStream(fileName);

        int b = is.read();
        while (b != -1)
        {
            fs.write(b);
            b = is.read();
        }
        fs.close();
    }

    /**
     * An existing file of this name is kept and nothing is written. The URL is opened before that
     * check.
     */
    void copyFile(String url1, String fileName) throws Exception
    {
        // Open the child URL
        URL childUrl = new URL(url1);
        InputStream is1 = childUrl.openStream();

        System.out.println(" File: " + fileName);

        // Make sure the file doesn't already exist
        try
        {
            new FileInputStream(fileName);
            System.out.println("        -File already exists");
        }
        catch (FileNotFoundException e1)
        {

            FileOutputStream fs = new FileOutputStream(fileName);

            int b = is1.read();
            while (b != -1)
            {
                fs.write(b);
                b = is1.read();
            }
            fs.close();

        }

    } // copyFile

    /**
     * Removes every space, so "H - 2.dat" becomes "H-2.dat".
     */
    String strip(String in)
    {
        StringBuffer sb = new StringBuffer();
        for (int ii = 0; ii < in.length(); ii++)
        {
            if (in.charAt(ii) != ' ')
            {
                {
                    sb.append(in.charAt(ii));
                }
            }
        }

        return sb.toString();
    } // strip
} // public class ENDF6
// -----------------------------------------------------------------------------------
