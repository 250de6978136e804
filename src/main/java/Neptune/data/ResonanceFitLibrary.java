/*
 * Builds a multigroup library for resonance fitting. The constructor reads only the group count
 * and the energy and lethargy boundaries from Group.xs in a directory under \Neptune\data\.
 * readResonanceFitWorkingLibrary instead fills the header, the boundaries and the nuclide list
 * from an unformatted working library, creating one ResonanceFitNuclide per nuclide and having it
 * read its data in order.
 */
package Neptune.data;

import Neptune.io.LimitedPrintStream;
import Neptune.io.UnformattedFile;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

public class ResonanceFitLibrary extends MGLibrary {
    String directory;

    static LimitedPrintStream out=new LimitedPrintStream(System.out);

    public ResonanceFitLibrary(PrintStream out, String directory) throws Exception {
        try {
            // Backslash separators and a leading backslash root the path on the current drive
            // under Windows.
            this.directory="\\Neptune\\data\\"+directory;
            ResonanceFitLibrary.out.ffln(" Directory containing cross section data is: "+this.directory);

            // Read energy grid
            DataInputStream xs=new DataInputStream(new FileInputStream(this.directory+"\\Group.xs"));
            // igm groups have igm+1 boundaries: a 44-group file holds 45 energies followed by 45
            // lethargies.
            igm=xs.readInt();
            neutronEnergyBoundaries =new double[igm+1];
            neutronLethargyBoundaries=new double[igm+1];
            for (int i=0; i<igm+1; i++) neutronEnergyBoundaries   [i]=xs.readFloat();
            for (int i=0; i<igm+1; i++) neutronLethargyBoundaries [i]=xs.readFloat();
        } catch (IOException io) {
            // Only IOException is caught here, and the fields read before the failure stay set.
            out.println(" File reading Exception");
            out.println(io.toString());
        }

    }

    public int findNuclide(int type, int zaid) {
        // Folds the type into the lookup key: type 1 with ZAID 92235 looks up 1092235.
        return findNuclide(type*1000000+zaid);
    }

    public void readResonanceFitWorkingLibrary(PrintStream out, String filename) {
        try {
            UnformattedFile file=new UnformattedFile(filename);
            out.println("\n\n Opened ResonanceFit WorkingLibrary "+filename);

            // Header record; the integers, skipped words and title below are read from it in
            // order.
            file.readRecord(440);

            int tape=file.readInteger();
            out.println( " Tape number = "+tape);
            nnuc=file.readInteger();
            out.println( " Number of nuclides = "+nnuc);

            igm=file.readInteger();
            out.println( " Number of neutron groups = "+igm);
            iftg=file.readInteger();
            out.println( " First thermal group = "+iftg);
            msn=file.readInteger();
            out.println( " MSN = "+msn);
            ipm=file.readInteger();
            out.println( " Number of photon groups = "+ipm);

            for (int i=0; i<4; i++) file.readInteger();

            title=file.readString(400);
            out.println(" Title is:\n"+title);

            // Each boundary record carries energies and then lethargies, and it is read only when
            // its group count is positive.
            if (igm>0) {
                file.readRecord(4*(igm+1));
                neutronEnergyBoundaries =file.readReals(igm+1);
                neutronLethargyBoundaries=file.readReals(igm+1);
            }
            if (ipm>0) {
                file.readRecord(4*(ipm+1));
                photonEnergyBoundaries =file.readReals(ipm+1);
                photonLethargyBoundaries=file.readReals(ipm+1);
            }

            // One record per nuclide is read and its text discarded before the nuclide data.
            for (int i=0; i<nnuc; i++) {
                file.readRecord(0);
                file.readString(200);
            }

            for (int i=0; i<nnuc; i++) {
                ResonanceFitNuclide nuclide=new ResonanceFitNuclide(this);
                nuclides.addElement(nuclide);
                // Each nuclide is added to the list before it reads, in the order parameters, 1D,
                // 2D.
                nuclide.readParameters();
                nuclide.read1DCrossSections();
                nuclide.read2DCrossSections();
                out.println("\n Read and added "+nuclide.nucid);
            }

        } catch (FileNotFoundException io) {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file gets the hint below.
            out.println(io.toString());
            out.println("\n Be sure that you ran a CSASI case.");
        } catch (IOException io) {
            out.println(" File reading Exception");
            out.println(io.toString());
        }
    }
}
