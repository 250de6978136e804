/*
 * Reads two text output listings and prints rescaled cell importances as an "imp:n" line. In the
 * first file, the cell table sets nCell and sizes the arrays, and the activity table gives
 * voidPopulation from columns 31-45. In the second file, the activity table gives oldPopulation
 * and another table gives oldImportance from columns 88-100. The arrays exist only after the cell
 * table is read, so in the first file it must come before the activity table.
 */
package Neptune.MCNP;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Balance {
	double[] oldImportance;
	double[] newImportance;
	double[] oldPopulation;
	double[] voidPopulation;
	LimitedPrintStream screen = new LimitedPrintStream( System.out);
	
	public static void main( String[] args ) {
		try{
			if (args.length < 2) throw new Exception(" Error.  Syntax: Balance voido nonvoido");
			new Balance(args);
		} catch (Exception e) {
			e.printStackTrace( System.out );
		}
	}
	
	public Balance( String[] args ) throws Exception {
		FileInputStream fis = new FileInputStream(args[0]);
		BufferedReader fnb = new BufferedReader( new InputStreamReader(fis) );
		
		String line;
		String sub;
		int nCell=0;
		while( fnb.ready() ) {
				line = fnb.readLine();
				if (line.startsWith("1neutron  activity in each cell")) {
					fnb.readLine();
					fnb.readLine();
					fnb.readLine();
					fnb.readLine();
					fnb.readLine();
					line = fnb.readLine();
					int i = 0;
					// A table ends at the first line whose trimmed length is 10 or less.
					while ( line.trim().length() > 10 ) {
						sub = line.substring(31,45);
						voidPopulation[i] = Double.parseDouble(sub.trim());
						screen.ffln(" pop @iii is @fffffffff. ",i,voidPopulation[i]);
						// A zero population becomes 1 so the product and division below stay
						// finite.
						if (voidPopulation[i] == 0 ) voidPopulation[i] = 1;
						line = fnb.readLine();
						++i;
					}
				}
			
				if (line.startsWith("              cell      mat   density ")) {
					screen.ffln(" Found it");
					line = fnb.readLine();
					line = fnb.readLine();
					while ( line.trim().length() > 10 ) {
						sub = line.substring(0,11);
						// nCell is overwritten on every row, so it ends as the cell number on the
						// last row and is then used as the array size.
						nCell=Integer.parseInt(sub.trim());
						line = fnb.readLine();
					}
					screen.ffln("  nCell is " + nCell);
					voidPopulation 	= new double[nCell];
					oldPopulation  	= new double[nCell];
					oldImportance  	= new double[nCell];
					newImportance  	= new double[nCell];
				}
			}
		fis = new FileInputStream(args[1]);
		fnb = new BufferedReader( new InputStreamReader(fis) );
		while( fnb.ready() ) {
			line = fnb.readLine();
			if (line.startsWith("1neutron  activity in each cell")) {
				fnb.readLine();
				fnb.readLine();
				fnb.readLine();
				fnb.readLine();
				fnb.readLine();
				line = fnb.readLine();
				int i = 0;
				while ( line.trim().length() > 10 ) {
					sub = line.substring(31,45);
					oldPopulation[i] = Double.parseDouble(sub.trim());
					screen.ffln(" old pop @iii is @fffffffff. ",i,oldPopulation[i]);
					if (oldPopulation[i] == 0 ) oldPopulation[i] = 1;
					line = fnb.readLine();
					++i;
				}
			}
			
			// The three reads that follow skip two lines and leave the first data row in line.
			if (line.startsWith("                               atom        gram                                            neutron    proton")) {
				line = fnb.readLine();
				line = fnb.readLine();
				line = fnb.readLine();
				int i = 0;
				while ( line.trim().length() > 10 ) {
					sub = line.substring(88,100);
					oldImportance[i] = Double.parseDouble(sub.trim());
					screen.ffln(" old imp @iii is @fffffffff. ",i,oldImportance[i]);
					line = fnb.readLine();
					++i;
				}
			}
		}
		
		double minImp = 1.0e40;
		// Only the first nCell-1 cells are rescaled; the last one is printed as a fixed 0 at the
		// end.
		for( int i=0; i<nCell-1; ++i) {
			screen.ffln(" old pop "+oldPopulation[i]);
			screen.ffln(" void pop "+voidPopulation[i]);
			screen.ffln(" old imp "+oldImportance[i]);

			// scale importance by the ratio of void to old population
			newImportance[i] = (oldImportance[i]/oldPopulation[i])*voidPopulation[i];
			screen.ffln(" old imp "+newImportance[i]);
			if (newImportance[i] < minImp) minImp = newImportance[i];
		}
		screen.ff("imp:n ");
		for( int i=0; i<nCell-1; ++i) {
			// Dividing by the smallest value sets that cell to 1 and scales the rest to match.
			newImportance[i] /= minImp;
			screen.ff("@ffff.ff ",newImportance[i]);
		}
		screen.ffln("0");

	}

}
