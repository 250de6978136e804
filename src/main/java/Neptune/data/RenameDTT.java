package Neptune.data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;

/**
* RenameDTT copies a file to a new file named after the title string found
* in its first &lt;title&gt; line, taking the part after the first '-',
* with spaces removed and a ".dat" extension appended.
*/

public class RenameDTT {
    
    public static void main(String argv[]) throws Exception {
       
        System.out.println(" Renaming "+argv[0]);
        new RenameDTT(argv[0]);
    }

    RenameDTT(String fileName) throws Exception {
        
        FileReader fr = new FileReader(fileName);
        BufferedReader buff = new BufferedReader(fr);

        // Output name used when no <title> line is found.
        String out = "a";
        
        while(buff.ready()) {
            String line = buff.readLine();

            
            if (line.startsWith("<title>")) {
                System.out.println(line);

                // Drops the first 8 and last 9 characters, so a title line shorter than 17
                // characters throws.
                out = strip(line.substring(8,line.length()-9));
                System.out.println("output file: <"+out+">");
                break;
            }
        }
        copyFile(fileName,out);
    }

    String strip(String input) {
        StringBuffer sb = new StringBuffer();
        
        // With no '-', indexOf gives -1 and the whole title is kept. Example: "X - U 235" gives
        // "U235.dat".
        for ( int ii = input.indexOf('-')+1 ; ii < input.length() ; ii++) {
            if (input.charAt(ii) != ' ') {
                sb.append(input.charAt(ii));
            }
        }
        sb.append(".dat");
        
        return sb.toString();
    }
    
    
    void copyFile(String inputFile, String outputFile) throws Exception {
        FileReader fr = new FileReader(inputFile);
        BufferedReader buff = new BufferedReader(fr);

        PrintStream ps = new PrintStream(outputFile);
        
        // Each line is rewritten with the platform line separator.
        while(buff.ready()) {
            ps.println(buff.readLine());
        }
    }
    
    
}
