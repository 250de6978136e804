package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/** This application will:
 *   create a list of all java files in this directory and below
 *   compare two java text files, and tell differeneces
 *
 *   javatxt create filename
 *   javatxt compare file1 file2
*/

public class JavaTXT {
   private Koffi kof;    // Keyword Reader
   String directory;
   String filename;
   File homeDir;
   /**
    * Filled by addFiles in walk order; createAfter writes one record per entry in this same order.
    */
   Vector<File> allFiles = new Vector<File>();    // contains java.io.File records
   boolean fileList = false;
   private LimitedPrintStream out = new LimitedPrintStream( System.out);

/** Create a JavaTXT. */
   public static void main( String[] args) {
      try {
         new JavaTXT( args);
      } catch ( Exception e) {
         e.printStackTrace( System.out );
      }
   }

/** Create a JavaTXT, and call the proper routines to do so
 @param args   static input data.
 */
   public JavaTXT( String[] args) throws Exception {
      if ( args.length < 1) throw new Exception
         ( "\n\nERROR: Syntax is 'nt javatxt compare/createAfter/createAll/extract/extractAfter/extractAll/findduplicates/list ...'");
      homeDir = new File( ".");
      // Commands are matched without regard to case, so "CreateAll" and "createall" select the
      // same branch.
      if ( args[ 0].toLowerCase().compareTo( "compare") == 0) {
         if ( args.length < 3) throw new Exception
            ( "\n\nERROR: For compare, you must give two filenames (.txt will be added)\n\n" +
           "          Syntax: nt javatxt compare filename1 filename2 ");
         // replace strips every ".txt" in the argument and exactly one is appended back, so "old"
         // and "old.txt" both become "old.txt".
         String file1 = args[ 1].replace( ".txt", "");
         String file2 = args[ 2].replace( ".txt", "");
         compare( file1 + ".txt", file2 + ".txt");
      } else if ( args[ 0].toLowerCase().compareTo( "createafter") == 0) {
         if ( args.length < 3) throw new Exception
            ( "\n\nERROR: For createAfter, you must give a filename (.txt will be added)\n\n" +
           "          Syntax: nt javatxt createAfter date filename ");
         // Only files modified strictly after this moment are written; getTime gives milliseconds
         // since the epoch, the same unit the record headers use.
         Date afterDate = new Date( args[ 1]);
         out.println( "Date is : " + afterDate.toString());
         long dateInt = afterDate.getTime();
         String file = args[ 2].replace( ".txt", "");
         // The file list must be built before createAfter, which walks only allFiles and never the
         // disk.
         addFiles( homeDir);
         createAfter( new LimitedPrintStream( file + ".txt"), dateInt);
      } else if ( args[ 0].toLowerCase().compareTo( "createall") == 0) {
         if ( args.length < 2) throw new Exception
            ( "\n\nERROR: For createAll, you must give a filename (.txt will be added)\n\n" +
           "          Syntax: nt javatxt create filename ");
         String file = args[ 1].replace( ".txt", "");
         addFiles( homeDir);
         createAll( new LimitedPrintStream( file + ".txt"));
      } else if ( args[ 0].toLowerCase().compareTo( "extract") == 0) {
         if ( args.length < 4) throw new Exception
            ( "\n\nERROR: For extract, you must give a .txt file (.txt will be added) and a directory.filename (.java will be added)\n\n" +
           "          Syntax: nt javatxt extract javatxtfile dirname filename ");
         String file1 = args[ 1].replace( ".txt", "") + ".txt";    // txt file to extract from
         String dirname = args[ 2];
         String file2 = args[ 3].replace( ".java", "");
         String option = "";
         if ( args.length > 4) option = args[ 4];
         extract( file1, dirname, file2, option);
      } else if ( args[ 0].toLowerCase().compareTo( "extractafter") == 0) {
         if ( args.length < 3) throw new Exception
            ( "\n\nERROR: For extractAfter, you must give a .txt file (.txt will be added) and a date\n\n" +
           "          Syntax: nt javatxt extractAfter date javatxt ");
         String file = args[ 2].replace( ".txt", "") + ".txt";    // txt file to extract from
         Date afterDate = new Date( args[ 1]);
         out.println( "Date is : " + afterDate.toString());
         long dateInt = afterDate.getTime();
         String option = "";
         if ( args.length > 3) option = args[ 3];
         extractAfter( file, dateInt, option);
      } else if ( args[ 0].toLowerCase().compareTo( "extractall") == 0) {
         if ( args.length < 2) throw new Exception
            ( "\n\nERROR: For extractAll, you must give a .jtxt file (.txt will be added)\n\n" +
           "          Syntax: nt javatxt extractAll javatxtfile ");
         String file = args[ 1].replace( ".txt", "") + ".txt";    // txt file to extract from
         String option = "";
         if ( args.length > 2) option = args[ 2];
         extractAll( file, option);
      } else if ( args[ 0].toLowerCase().compareTo( "findduplicates") == 0) {
         if ( args.length < 2) throw new Exception
            ( "\n\nERROR: For findDuplicates, you must give a filename (.txt will be added)\n\n" +
           "          Syntax: nt javatxt findDuplicates filename ");
         String file = args[ 1].replace( ".txt", "");
         findDuplicates( readRecord( file + ".txt"));
      } else if ( args[ 0].toLowerCase().compareTo( "list") == 0) {
         if ( args.length < 2) throw new Exception
            ( "\n\nERROR: For list, you must give a filename (.txt will be added)\n\n" +
           "          Syntax: nt javatxt list filename ");
         String file = args[ 1].replace( ".txt", "");
         list( readRecord( file + ".txt"));
      } else throw new Exception( "\n\nERROR: Do not understand command '" + args[ 0] + "'");
   }


   String DoubletoString( double d) {
      return Double.toString( d);
   }


/** Recursive method which will find all of the .java files in the directory and subdirectories
@param dir the directory to add files from.
*/
   void addFiles( File dir) {
      if ( false) System.out.println
         ( "\n Extracting files from directory " + dir.getName() + "...");
      // dir must be a directory that can be listed; listFiles gives no array otherwise.
      File[] allFilesInDirectory = dir.listFiles();
      // All .java files of one directory are added before any subdirectory is entered, so a
      // directory's files are written together, ahead of those of its subdirectories.
      for ( int i=0; i < allFilesInDirectory.length; i++)
         if ( allFilesInDirectory[ i].getName().endsWith( ".java"))
         allFiles.add( allFilesInDirectory[ i]);
      for ( int i=0; i < allFilesInDirectory.length; i++) {
         if ( allFilesInDirectory[ i].isDirectory()) {
            // Directories whose names start with "NeptuneSource" or "best" are skipped along with
            // everything below them.
            if ( !allFilesInDirectory[ i].getName().startsWith( "NeptuneSource") &&
               !allFilesInDirectory[ i].getName().startsWith( "best"))
               addFiles( allFilesInDirectory[ i]);
         }
      }
   }


/** routine which fills two Strings with the separated path. Directory name and file name respectively.
 @param path the path of a file.
 */
   void getDirFilename( String path) {
      if ( path.charAt( 1) == ':') path = path.substring( 2);    // remove drive letter
      int index = path.lastIndexOf( File.separator);
      if ( index != (-1)) {
         // The walk starts at ".", so absolute paths carry a "/./" (Windows "\.\") segment;
         // collapsing it makes the same directory read the same in every listing.
         directory = path.substring( 0, index).replace( File.separator + "." + File.separator, File.separator);
         filename = path.substring( index + 1).replace( ".java", "");
      } else {
         directory = new String( ".");
         filename = new String( path).replace( ".java", "");
      }
   }


/** Lists all of the files in v.
@param v a Vector or File records, contains the files.
*/
   void list( Vector<JavaTXTRecord> v) {
       out.ffln ("\n\n List of file names:") ;
       int index = 0;
       for (int i=0;i< v.size();i++) {
         index++;
         JavaTXTRecord j = v.get(i) ;
         Date d = new Date ( j.time) ;
         out.ffln ("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
          j.directory,j.name, DateFormat.getDateInstance().format(d),DateFormat.getTimeInstance().format(d)) ;
      }
      if ( index == 0) out.ffln( "     (none found)");
      out.ffln (" ") ;
   }


/** Puts all java files in Java.txt
@param out a PrintStream capable of writing files.
*/
   void createAll ( LimitedPrintStream out) throws Exception {
      // File.lastModified gives 0 for a file it cannot read, so a 0 cutoff still leaves such files
      // out.
      long afterDate = 0;    // 0= the beginning of time
      createAfter( out, afterDate);
   }


/** Puts all java files in Java.txt modified after the afterDate.
@param out a LimitedPrintStream capable of writing files.
@param afterDate  int data which contains a data.
*/
   void createAfter ( LimitedPrintStream out, long afterDate) throws Exception {
      for ( int i = 0; i < allFiles.size(); i++) {
         File javaFile = allFiles.get( i);
         // getDirFilename leaves its result in the directory and filename fields, so it must run
         // before the header below is printed.
         getDirFilename( javaFile.getAbsolutePath());
         Date d = new Date( javaFile.lastModified());
         if ( d.getTime() > afterDate) {
            // Header is "$$$ directory name millis"; read back, name and time are the last two
            // tokens, so the name must not contain blanks. The time is kept in raw milliseconds so
            // compare can test it for exact equality.
            out.println( "$$$ " + directory + " " + filename + " " + d.getTime()) ;
            // The file body follows its header and ends at the next line that starts with "$$$".
            printFile( javaFile, out);
         }
      }
   }


/** Puts java file javaFile into PrintStream out
@param javaFile  File object which is to have its contents read.
@param out a LimitedPrintStream capable of printing into a file or the Terminal.
*/
   void printFile( File javaFile, LimitedPrintStream out) throws Exception {
      FileInputStream in2 = new FileInputStream( javaFile);
      BufferedReader fileBuffer = new BufferedReader( new InputStreamReader( in2));
      while ( fileBuffer.ready()) out.println( fileBuffer.readLine());
   }


/** finds filepairs in v that have the same name.
@param v a data Vector containing the File records.
*/
   void findDuplicates (Vector<JavaTXTRecord> v) {
      out.ffln ("\n\n List of Duplicate file names:") ;
      int index = 0;
      for (int i=0;i< v.size();i++) {
         JavaTXTRecord j1 = v.get(i) ;
         for (int i2=i+1;i2< v.size();i2++) {
            JavaTXTRecord j2 = v.get(i2) ;
            // Only names are compared, whatever the directory; a name held by three records prints
            // three pairs.
            if ( j1.name.compareTo( j2.name) == 0) {
               index++;
               out.ffln ("\n") ;
               Date d = new Date ( j1.time) ;
               out.ffln ("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
                j1.directory,j1.name, DateFormat.getDateInstance().
                  format(d),DateFormat.getTimeInstance().format(d)) ;
               d = new Date ( j2.time) ;
               out.ffln ("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
                j2.directory,j2.name, DateFormat.getDateInstance().format(d),DateFormat.getTimeInstance().format(d)) ;
            }       // if two names match
         }            // second record index loop
      }               // first record index loop
      if ( index == 0) out.ffln( "     (none found)");
      out.ffln (" ") ;
   }


/** Compares two text files.
    First make two file list a-la JavaTXT create firstname
    Syntax is JavaTXT compare thisFilename otherFilename.
@param file1 output of one backup of all the java files.
@param file2 output of another backup of all the java files.
*/
   void compare ( String file1, String file2) throws Exception {
      Vector<JavaTXTRecord> one = readRecord( file1);
      Vector<JavaTXTRecord> two = readRecord( file2);
      // categorize must run before the loops read status: it replaces every NotChecked, so the
      // status < 0 test below sees only partner line numbers and never -99999.
      categorize( one, two);
      out.ffln ("\n\nFILES THAT ARE IDENTICAL IN BOTH:") ;
      for (int i=0;i< one.size();i++) {
         JavaTXTRecord j = one.get(i) ;
         if ( j.status == j.Identical) {
            Date d = new Date ( j.time) ;
            out.ffln ("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
             j.directory,j.name, DateFormat.getDateInstance().format(d),DateFormat.getTimeInstance().format(d)) ;
         }
      }
      out.ffln ("\n\nFILES THAT ARE IN " + file1 + " BUT NOT IN " + file2) ;
      for (int i=0;i< one.size();i++) {
         JavaTXTRecord j = one.get(i) ;
         if ( j.status == j.NotInOther) {
            Date d = new Date ( j.time) ;
            out.ffln ("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
               j.directory,j.name, DateFormat.getDateInstance().format(d),DateFormat.getTimeInstance().format(d)) ;
         }
      }
      out.ffln ("\n\nFILES THAT ARE IN " + file2 + " BUT NOT IN " + file1) ;
      for (int i=0;i< two.size();i++) {
         JavaTXTRecord j = two.get(i) ;
         if ( j.status == j.NotInOther) {
            Date d = new Date ( j.time) ;
            out.ffln ("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
               j.directory,j.name, DateFormat.getDateInstance().format(d),DateFormat.getTimeInstance().format(d)) ;
         }
      }
      out.ffln ("\n\nFILES THAT ARE IN BOTH " + file1 + " AND " + file2 + " BUT WITH DIFFERENT TIME/DATE STAMPS") ;
      for (int i=0;i< one.size();i++) {
         JavaTXTRecord j1 = one.get(i) ;
         // A negative status means same directory and name but a different time, and holds minus
         // the header line of the match in the second file.
         if ( j1.status < 0) {
            out.ffln ("==> @ssssssssssssssssssssssssss  @ssssssssssssssssssssss ",
               j1.directory,j1.name) ;
            out.ffln ("  Line number in the first is " + j1.lineNumber);
            // Both temp files are overwritten for every pair before fc compares them.
            extract( file1, "zzztemp1.txt", j1.lineNumber);
            out.ffln ("  Line number in the second is " + ( -j1.status));
            extract( file2, "zzztemp2.txt", -j1.status);
            runCommand( "fc zzztemp1.txt zzztemp2.txt ");
         }
      }
   }


/** Subrecord for the modified text file.
 */
   class JavaTXTRecord {
      /**
       * The 1-based line number of the "$$$" header in the file the record came from; the extract
       * routines use it to find the body.
       */
      int lineNumber;
      String directory;
      String name;
      long time;      // long containing the time int.
      /**
       * Status is NotChecked until categorize runs, then Identical, NotInOther, or minus the
       * partner's header line.
       */
      int NotChecked = -99999;
      int Identical = 1;
      int NotInOther = 2;
      int status = NotChecked;    // negative values are minus the line number of the matching record in the other file

/** Creates the record
@param lineNumber
@param line a string containing the entire line from the file.
*/
      JavaTXTRecord ( int lineNumber, String line) throws Exception
      {
         this.lineNumber = lineNumber;
         StringTokenizer st = new StringTokenizer( line.trim());
         // The line must hold at least four whitespace-separated tokens; with fewer, it throws.
         if ( st.nextToken().compareTo( "$$$") != 0)
            throw new Exception( "ERROR: JavaTXTRecord line <" + line.trim() + "> does not start with '$$$'");
         // Name and time are the last two tokens; the directory is all between, blanks included.
         String s = line.trim();
         int it = s.lastIndexOf( ' '), in = s.lastIndexOf( ' ', it - 1);
         directory = s.substring( 4, in);
         name = s.substring( in + 1, it);
         String timestring = s.substring( it + 1);
         time = new Long( timestring).longValue();
      }
   }


/** Categorizes 1 and 2. Rcategorizes them by checking in each for similar names in the same directory and entered at the same time.
@param one record of all files in one backup disk.
@param two=record of all files in a more recent backup.
*/
   void categorize( Vector<JavaTXTRecord> one, Vector<JavaTXTRecord> two) {
      boolean verbose = false;
      for (int i1=0;i1< one.size();i1++) {
         JavaTXTRecord jfirst = one.get(i1) ;
         if ( verbose) out.ffln (" " + jfirst.directory + " " + jfirst.name + " " + DateFormat.getDateInstance().format( new Date( jfirst.time)));
         // Only the first record in two with the same directory and name is paired, because of the
         // break. A record in two that several records in one match keeps the status set by the
         // last of them.
         for (int i2=0;i2< two.size();i2++) {
            JavaTXTRecord jsecond = two.get(i2) ;
            if ( verbose) out.ffln ( "  ==> " + jsecond.directory + " " + jsecond.name + " " + DateFormat.getDateInstance().format( new Date( jsecond.time)));
            if ( jfirst.directory.compareTo( jsecond.directory) == 0) {
               if ( verbose) out.ffln( " same directory");
               if ( jfirst.name.compareTo( jsecond.name) == 0) {
                  if ( verbose) out.ffln( " same name");
                  // Times must agree to the millisecond to count as identical.
                  if ( jfirst.time == jsecond.time) {
                     if ( verbose) out.ffln( " same time");
                     jfirst.status = jfirst.Identical;
                     jsecond.status = jfirst.Identical;
                  } else {
                     // Each record is pointed at its partner's header line, so compare can extract
                     // both bodies.
                     jfirst.status = -jsecond.lineNumber;
                     jsecond.status = -jfirst.lineNumber;
                  }
                  one.set( i1, jfirst);
                  two.set( i2, jsecond);
                  break;
               }
            }
         }
         // jfirst has no record with the same directory and name in two.
         // Remove the status NotChecked
         if ( jfirst.status == jfirst.NotChecked) {
            jfirst.status = jfirst.NotInOther;
            one.set( i1, jfirst);
         }
      }    // first file loop
      // Remove the status of NotChecked
      for (int i2=0;i2< two.size();i2++) {
         JavaTXTRecord jsecond = two.get(i2) ;
         if ( jsecond.status == jsecond.NotChecked) jsecond.status = jsecond.NotInOther;
      }
   }


/** Returns the record data in the file named name.
@param name a string output by JavaTXT.
@return vector of all file-1 in these list of files.
*/
   Vector<JavaTXTRecord> readRecord( String name) throws Exception {
      File file = new File( name);
      FileInputStream in2 = new FileInputStream( file);
      BufferedReader buffer = new BufferedReader( new InputStreamReader( in2));
      Vector<JavaTXTRecord> ret = new Vector<JavaTXTRecord>();
      int linenumber = 0;
      // Lines are counted from 1. Any line that starts with "$$$" is read as a header, so a source
      // line starting that way would split its file in two.
      while ( buffer.ready()) {
         linenumber++;
         String line = buffer.readLine();
         if ( line.startsWith( "$$$")) ret.add( new JavaTXTRecord( linenumber, line));
      }
      return ret;
   }


/** Extracts data starting with recordNumber to the file outname.
@param infname the name of a file to extract from.
@param outfname the name of a file to create.
@param recordNumber the line number in the input file to begin at.
*/
   // read one record starting at recordNumber
   void extract( String infname, String outfname, int recordNumber) throws Exception {
      LimitedPrintStream out = new LimitedPrintStream( outfname);
      FileInputStream in2 = new FileInputStream( infname);
      BufferedReader buffer = new BufferedReader( new InputStreamReader( in2));
      int linenumber = 0;
      boolean copying = false;
      // Copying begins only after line recordNumber has been read, so the header is not copied. It
      // stops before the next header; for a header on line 5, lines 6 up to the next "$$$" are
      // written.
      while ( buffer.ready()) {
         String line = buffer.readLine();
         if ( copying && line.startsWith( "$$$")) break;
         if ( copying) out.println( line);
         linenumber++;
         if ( linenumber == recordNumber) copying = true;
      }
      buffer.close();
      in2.close();
      out.close();
   }


/** Extracts data from infname beginning with this filename.
@param infname the name of a file to extract from.
@param directoryname the driectory in infname.
@param name  the file name in infname, without .java and without the path to get there.
@param addFront text to add to the front of this name.
*/
   // read one record starting with  this filename
   void extract( String infname, String directoryname, String name,
      String addFront) throws Exception {
      Vector<JavaTXTRecord> all = readRecord(infname) ;
      JavaTXTRecord jfound = null;    // records with same name
      boolean foundDir = false, foundName = false;
      for (int i=0;i< all.size();i++) {
         JavaTXTRecord j = all.get(i) ;
         if ( j.directory.compareTo( directoryname) == 0) foundDir = true;
         System.out.println( " Comparing <" + j.name + "> to <" + name + ">");
         if ( j.name.compareTo( name) == 0) {
            foundName = true;
            System.out.println( " FOUNDIT");
            if ( jfound == null) jfound = j;
            // The record in directoryname itself is taken over an earlier one of that name elsewhere.
            if ( j.directory.compareTo( directoryname) == 0) { jfound = j; break; }
         }
      }
      if ( jfound == null) {
         StringBuffer sb = new StringBuffer(
         "ERROR: Directory: " + directoryname + ", file: " + name + " not found.");
         if ( foundDir) {
            if ( foundName)
               sb.append( "\n       Directory and filename each found, but not together.");
            else sb.append( "\n       Directory was found, but not the filename.");
         } else {
            if ( foundName) sb.append( "\n       Filename was found, but not the directory.");
            else sb.append( "\n       Neither directory nor filename was found.");
         }
         throw new Exception( sb.toString());
      }

      LimitedPrintStream out = null;
      // A missing directory is created, with any missing parents.
      if ( !new File( directoryname).isDirectory()) {
         System.out.println( " Creating directory <" + directoryname + ">");
         new File( directoryname).mkdirs();
      }
      // Paths are joined with the platform's separator.
      out = new LimitedPrintStream( directoryname + File.separator + addFront + name + ".java");
      FileInputStream in2 = new FileInputStream( infname);
      BufferedReader buffer = new BufferedReader( new InputStreamReader( in2));
      int linenumber = 0;
      boolean copying = false;
      while ( buffer.ready()) {
         String line = buffer.readLine();
         if ( copying) {
            if ( line.startsWith( "$$$")) break;
            out.println( line);
         }
         linenumber++;
         if ( linenumber == jfound.lineNumber) copying = true;
      }
      buffer.close();
      in2.close();
      out.close();
      // change the date of the file
      File file = new File( directoryname + File.separator + addFront + name + ".java");
      // Set after close so the write does not replace the time; the extracted file keeps its
      // recorded time, and a fresh listing then compares as Identical.
      file.setLastModified( jfound.time);
   }


/** Reads all records in the file with date/time after afterDate.
@param infname name of the text file output by JavaTXT.
@param option String to add to the filenames.
*/
   void extractAll( String infname, String option) throws Exception {
      long afterDate = 0;    // 0= the beginning of time
      extractAfter( infname, afterDate, option);
   }


/** Reads all records in the file with date/time after afterDate.
@param infname name of the text file output by JavaTXT.
@param afterDate date/time from the operating system.
@param option String to add to the filenames.
*/
   void extractAfter( String infname, long afterDate, String option) throws Exception {
      // Each selected record reopens and rereads infname from the start to find its body.
      Vector<JavaTXTRecord> all = readRecord( infname);
      for (int i=0;i< all.size();i++) {
         JavaTXTRecord j = all.get(i) ;
         if ( j.time > afterDate) {
            String dirname = j.directory;
            System.out.println( " Original is <" + dirname + ">");
            if ( dirname.startsWith("" + File.separatorChar)) dirname = dirname.substring( 1);
            if ( dirname.endsWith( "" + File.separatorChar + ".")) dirname = dirname.substring( 0, dirname.length() - 2);
            System.out.println( " Changed to <" + dirname + ">");
            System.out.println( " Creating " + dirname + File.separatorChar + j.name + ".java");
            LimitedPrintStream out = null;
            File dir = new File( dirname + "" + File.separatorChar + ".");
            File target = new File( dirname + "" + File.separatorChar + option + j.name + ".java");
            // The check comes before any directory or file is made for this record; throwing stops
            // the whole run, and files already extracted stay where they are.
            if ( !insideWorkingDir( dir) || !insideWorkingDir( target))
               throw new Exception( "ERROR: <" + dirname + File.separatorChar + j.name + ".java> is outside the working directory");
            System.out.println( " Creating directory <" + dirname + ">");
            // mkdirs creates every missing level and returns false when the directory already
            // exists; the result is not checked.
            dir.mkdirs();
            out = new LimitedPrintStream( dirname + "" + File.separatorChar + option + j.name + ".java");
            FileInputStream in2 = new FileInputStream( infname);
            BufferedReader buffer = new BufferedReader( new InputStreamReader( in2));
            int linenumber = 0;
            boolean copying = false;
            while ( buffer.ready()) {
               String line = buffer.readLine();
               if ( copying) {
                  if ( line.startsWith( "$$$")) break;
                  out.println( line);
               }
               linenumber++;
               if ( linenumber == j.lineNumber) copying = true;
            }
            buffer.close();
            in2.close();
            out.close();
            // change the date of the file
            File file = new File( dirname + "" + File.separatorChar + option + j.name + ".java");
            file.setLastModified( j.time);
         }
      }
   }


/** Tells whether f lies in the working directory or below it.
@param f the file to check.
@return true if f is inside the working directory.
*/
   private boolean insideWorkingDir( File f) throws IOException {
      // Canonical paths resolve "." and "..", so a recorded directory cannot climb out through
      // them. Adding the separator keeps "C:\work2" from counting as inside "C:\work".
      String base = new File( ".").getCanonicalPath();
      String path = f.getCanonicalPath();
      return path.equals( base) || path.startsWith( base.endsWith( File.separator) ? base : base + File.separator);
   }


/**  Runs a command and prints its output to the screen.
@param command the command name passed to this routine from the calling method.
*/
   public static void runCommand( String command) throws IOException, Exception {
      Process p = Runtime.getRuntime().exec( command);
      // Standard output is read to its end before waitFor; only standard output is read, not the
      // error stream.
      InputStream is = p.getInputStream();
      BufferedReader br = new BufferedReader( new InputStreamReader( is));
      String line;
      while ( ( line = br.readLine()) != null) {
         System.out.println ( line);
      }
      try {
         p.waitFor();
      } catch ( InterruptedException e) {
         br.close();
         throw new Exception( "ERROR: SCALE run was interrupted");
      }
      System.out.println( " FC terminated with code " + p.exitValue());
      br.close();
   }
}
