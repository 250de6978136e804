/*
 * Holds a KENO unit's cells in a growable array, innermost first. addCell appends, findCell scans
 * from the inside out and returns the first cell that contains a point, and print lists the cells.
 * Because each cell encloses the one before it, the first hit is the innermost cell.
 */
package Neptune.oktoc;

import java.io.PrintStream;

/**
   A KENO unit: its cells, innermost first, each enclosing the one before it
*/
// ----------------------------------------------------------------------------------------------------------------
public class Unit {
   public int number;            // KENO unit number
   public int nCell;
   public Cell[] cells = new Cell[0];
// ----------------------------------------------------------------------------------------------------------------
   public Unit(int number) {
      this.number = number;
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- Append a cell; its number (index) is set by the caller to nCell before the call.
   public void addCell(Cell c) {
      // Capacity grows to 2n+1, so an empty unit goes 0, 1, 3, 7; only the first nCell entries are
      // valid.
      if (nCell == cells.length) {
         Cell[] bigger = new Cell[2*nCell+1];
         System.arraycopy(cells,0,bigger,0,nCell);
         cells = bigger;
      }
      cells[nCell++] = c;
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- The innermost cell of this unit holding (x,y,z), in this unit's coordinates. Holes are
   // --- not entered: the cell returned is the one that contains the hole.
   public Cell findCell(double x, double y, double z) throws Exception {
      for (int i=0; i<nCell; i++) 
         if (cells[i].isInside(x,y,z)) return cells[i];
      // A point outside the outermost cell raises an exception rather than returning null.
      throw new Exception(" Point ("+x+","+y+","+z+") is outside unit "+number);
   }
// ----------------------------------------------------------------------------------------------------------------
   public void print(PrintStream p) {
      p.println("\n Unit "+number+" has "+nCell+" cells (innermost first):");
      for (int i=0; i<nCell; i++) {
         p.print("   Cell "+i+": ");
         cells[i].print(p);
      }
   }
}
// ----------------------------------------------------------------------------------------------------------------
