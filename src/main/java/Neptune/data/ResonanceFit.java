/*
 * Scans a directory for .wrk working libraries, pulls one nuclide's total, fission and scattering
 * group data from each file, and finds which groups vary between files. main sets the shared
 * static directory and ZAID, then readWrks fills the static per-file arrays and writes the group
 * structure once through writeEnergyData. It then prints the varying groups to fit.csv and writes
 * every group to <zaid>.xs. Groups outside the varying span are written once from the first file,
 * and groups inside it carry one value per file.
 */
package Neptune.data;

import Neptune.io.LimitedPrintStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Collects the group cross sections of one nuclide from a directory of AMPX working libraries
 * and writes them to fit.csv and a binary .xs file.
 */

public class ResonanceFit {
    
    static int ifirst=2;
    static int zaid  =0;
    static String direct;
    static int isecond=5;
    static double ybest=0.;
    static double totFirst0=0.;

    static LimitedPrintStream out=new LimitedPrintStream(System.out);
    static double[] sigt=new double[2];
    static double[] sigf=new double[2];
    static double[] sig0=new double[13];
    static double[] fj=new double[2];
    static double f=1.;

    /**
     * Indexed [file][group]; scat adds a destination group and a last index whose entry 0 is what
     * totscat sums.
     */
    static double[][] total;
    static double[][] fission;
    static double[][][][] scat;
    static double[][] totscat;
    static double totH[];
    static double totO[];
    static double err1;
    static double err2;

    static boolean print=false;
    static boolean debug=false;

    static double[]        r  ={0,1,2,5,10,20,50,100,200,500,1000,2000,1e20};
        
    public static void main(String[] args) {
        try {
            direct=args[0];
            // Without a second argument the directory name itself must parse as the ZAID, so a
            // directory named 92235 selects ZAID 92235.
            if (args.length>1) zaid=Integer.parseInt(args[1]);
            else zaid=Integer.parseInt(direct);
            out.ffln(" Directory: "+direct);
            out.ffln("      ZAID: "+zaid);
            readWrks();
           
            
            System.exit(0);         


        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

   
    /**
     * Writes G, then the energy boundaries, then the lethargy boundaries as floats to <G>.grp,
     * which is the layout the ResonanceFitLibrary constructor reads from Group.xs when each array
     * holds G+1 values.
     */
    static void writeEnergyData(AMPXLibrary library) throws Exception {
        int G=library.getNumberOfNeutronGroups();
        DataOutputStream out=new DataOutputStream(new FileOutputStream(G+".grp"));
        double[] bound=library.getNeutronEnergies();
        out.writeInt(G);
        for (int i=0; i<bound.length; i++) out.writeFloat((float)bound[i]);
        double[] leth=library.getNeutronLethargies();
        for (int i=0; i<leth.length;  i++) out.writeFloat((float)leth[i]);
    }

    static void readWrks() throws Exception {
        Vector files=new     Vector();
        out.ffln(" Got to readWrks");
        // The path is relative to the working directory.
        File dir=new File(direct);
        System.out.println("\n Extracting files from directory "+dir.getName()+"...");
        File[] list=dir.listFiles();
        // File.compareTo orders by pathname, so 10.wrk sorts ahead of 2.wrk and takes the earlier
        // row.
        java.util.Arrays.sort(list);
        for (int i=0; i<list.length; i++) {
            // Only .wrk files take part, and each one becomes one row of the fit, in name order.
            if (list[i].getName().endsWith(".wrk")) {
                files.add(list[i]);
                out.ffln("  Adding "+list[i].getName());
            }
        }
        total   =new double[files.size()][];
        fission =new double[files.size()][];
        totscat =new double[files.size()][];
        scat    =new double[files.size()][][][];
        for (int ifile=0; ifile<files.size(); ifile++) {
            File file  =(File)files.get(ifile);
            out.ffln("  Adding "+file.getName());
            AMPXLibrary library=new AMPXLibrary(out, file.getPath());
            // The group structure comes from the first file only, and every later file is indexed
            // with the first file's group count.
            if (ifile==0) writeEnergyData(library);
            library.getNumberOfNuclides();
            total  [ifile]=library.getTotal   (library.findNuclide(1, zaid));
            fission[ifile]=library.getFission (library.findNuclide(1, zaid));
            // A missing fission array becomes zeros so the printing and writing below can index
            // every file alike.
            if (fission[ifile]==null) fission[ifile]=new double[total[ifile].length];
            totscat[ifile]=new double[total[ifile].length];
            scat   [ifile]=library.getScat    (library.findNuclide(1, zaid));
            for (int j=0; j<total[ifile].length; j++) {
                totscat[ifile][j]=0.;
                // Sums entry 0 over every destination group jprime, giving the total scattering
                // out of group j.
                for (int jprime=0; jprime<total[ifile].length; jprime++) {
                    totscat[ifile][j]+=scat[ifile][j][jprime][0];
                }
                out.ffln(" Group @iii Total @fff.fffff Fission @fff.fffff Scat @fff.fffff",
                        j+1, total[ifile][j], fission[ifile][j], totscat[ifile][j]);
            }
        }

        int min=1000000;
        int max=0;
        for (int i=0; i<total[0].length; i++) {
            for (int ifile=1; ifile<files.size(); ifile++) {
                // A group changes when any later file's total differs from the first file's by
                // more than 5 percent: totals 10.0 and 10.6 give |1-1.06|=0.06 and count. The
                // break stops at the first such file.
                if (Math.abs(1.-total[ifile][i]/total[0][i])>.05) {
                    out.ffln(" Group @iii changes", i+1);
                    // min and max keep only the outermost changed groups, so unchanged groups
                    // lying between them are still treated as changing.
                    if (i<min) min=i;
                    if (i>max) max=i;
                    break;
                }
            }
        }

        out.ffln("\n Groups change from @ii to @ii ", min+1, max+1);
        // This local stream shadows the static console one, so the rows below go to fit.csv.
        LimitedPrintStream out=new LimitedPrintStream("fit.csv");

        out.ff(",");
        for (int i=min; i<max+1; i++) out.ff("Tot@ii,Fiss@ii,Scat@ii, ", i+1, i+1, i+1);
        out.ffln("");
        for (int ifile=0; ifile<files.size(); ifile++) {
            // x spreads the files evenly over 0 to 1: with five files the rows get 0, .25, .5, .75
            // and 1.
            double x=1.*ifile/(files.size()-1);
            out.ff("@.ff, ", x);
            for (int i=min; i<max+1; i++) {
                out.ff(" @f.fffff, ", total [ifile][i]);
                out.ff(" @f.fffff, ", fission [ifile][i]);
                out.ff(" @f.fffff, ", totscat[ifile][i]);
            }
            out.ffln("");
        }

        DataOutputStream xs=new DataOutputStream(new FileOutputStream(zaid+".xs"));

        // Header: a float 200, the group count, then min and max as found, before the clamping
        // below, so a file with no changing group records 1000000 and 0.
        xs.writeFloat((float)200.);
        xs.writeInt(total[0].length);
        xs.writeInt(min);
        xs.writeInt(max);
        if (min>total[0].length) min=total[0].length;
        if (max<min) max=min-1;  // no group changes: every group is written once, from file 0
        for (int i=0; i<min; i++) {
            xs.writeFloat((float)total [0][i]);
            xs.writeFloat((float)fission [0][i]);
            // first and last bracket the destination groups with a nonzero entry 0, and the
            // scattering block stores only that span.
            int first=10000;
            int last =0;
            for (int iprime=0; iprime<total[0].length; iprime++) {
                if (scat[0][i][iprime][0]!=0.) {
                    if (iprime<first) first=iprime;
                    if (iprime>last ) last=iprime;
                }
            }
            xs.writeInt(first);
            xs.writeInt(last);
            xs.writeInt(scat[0][i][first].length);
            // Floats are grouped by the last index m, each m covering destination groups first
            // through last, so the block holds count*(last-first+1) values.
            for (int m=0; m<scat[0][i][first].length; m++) {
                for (int iprime=first; iprime<last+1; iprime++) {
                    xs.writeFloat((float)scat   [0][i][iprime][m]);
                }
            }
        }
        for (int i=min; i<max+1; i++) {
            // A changing group starts with the file count, then the totals of all files, then all
            // fissions, then one scattering block per file in the same form as above.
            xs.writeInt(total.length);
            for (int j=0; j<total.length; j++) xs.writeFloat((float)total [j][i]);
            for (int j=0; j<total.length; j++) xs.writeFloat((float)fission [j][i]);
            for (int j=0; j<total.length; j++) {
                int first=10000;
                int last =0;
                for (int iprime=0; iprime<total[0].length; iprime++) {
                    if (scat[j][i][iprime][0]!=0.) {
                        if (iprime<first) first=iprime;
                        if (iprime>last ) last=iprime;
                    }
                }
                xs.writeInt(first);
                xs.writeInt(last);
                xs.writeInt(scat[j][i][first].length);
                for (int m=0; m<scat[j][i][first].length; m++) {
                    for (int iprime=first; iprime<last+1; iprime++) {
                        xs.writeFloat((float)scat   [j][i][iprime][m]);
                    }
                }
            }
        }
        // Groups above max repeat the single-file form used below min.
        for (int i=max+1; i<total[0].length; i++) {
            xs.writeFloat((float)total [0][i]);
            xs.writeFloat((float)fission [0][i]);
            int first=10000;
            int last =0;
            for (int iprime=0; iprime<total[0].length; iprime++) {
                if (scat[0][i][iprime][0]!=0.) {
                    if (iprime<first) first=iprime;
                    if (iprime>last ) last=iprime;
                }
            }
            xs.writeInt(first);
            xs.writeInt(last);
            xs.writeInt(scat[0][i][first].length);
            for (int m=0; m<scat[0][i][first].length; m++) {
                for (int iprime=first; iprime<last+1; iprime++) {
                    xs.writeFloat((float)scat   [0][i][iprime][m]);
                }
            }
        }

    }
}
