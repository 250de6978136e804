/*
 * Records where a unit is placed inside a cell of another unit. The origin offset and unit number
 * come from the record, unit is linked once all units exist, and Cell.addHole sets cell. print
 * writes one line with the unit number and origin.
 */
package Neptune.oktoc;

import java.io.PrintStream;
import java.util.Stack;

/**
   A HOLE record: a unit placed inside a cell of another unit, its origin at (x,y,z) of the
   containing unit
*/
// ----------------------------------------------------------------------------------------------------------------
public class Hole {
   // --- The holes a ray has entered, outermost at the bottom; shared by every ray.
   public static Stack<Hole> stack = new Stack<Hole>();
   /**
    * Offset of the placed unit's origin in the containing unit's coordinates.
    */
   public double x,y,z;
   public int unitNumber;   // KENO unit number of the HOLE record
   public Unit unit;        // that unit, set once all units are read
   public Cell cell;        // the containing cell; cell.holes[k] is this hole
// ----------------------------------------------------------------------------------------------------------------
   public Hole(int unitNumber, double x, double y, double z) {
      this.unitNumber = unitNumber;
      this.x = x;
      this.y = y;
      this.z = z;
   }
// ----------------------------------------------------------------------------------------------------------------
   public void print(PrintStream p) {
      p.printf("        Unit %1$d with origin at (%2$9.5f,%3$9.5f,%4$9.5f)\n",unitNumber,x,y,z);
   }
}
// ----------------------------------------------------------------------------------------------------------------
