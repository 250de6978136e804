/*
 * Abstract geometry cell. Each subclass supplies point containment, nesting and separation checks,
 * ray distance and point sampling for one shape. This base keeps the unit membership,
 * per-perturbation materials, volumes and hole list. place must run once per cell, after the shape
 * fields are set, because it takes the cell's number from the unit's current count and registers
 * the cell there. addHole attaches holes and links each one back to its cell, and halt writes to
 * both standard output and the Oktoc output file before exiting.
 */
package Neptune.oktoc;

import java.io.PrintStream;

/**
   Base of the KENO-style cells (CuboidCell, CylinderCell): a body of one shape in a unit,
   filled with a material, enclosing the unit's previous cell and possibly holes
*/
// ----------------------------------------------------------------------------------------------------------------
public abstract class Cell {
   /**
    * Stored in shape; the nesting and separation tests switch on these codes to pick a
    * shape-specific comparison.
    */
   public static final int CUBOID = 0, CYLINDER = 1, SPHERE = 2;
   // --- Geometric tolerance in cm: hits down to -epsilon count, faces closer than it touch.
   public static double epsilon = 1.0e-8;
   public int shape;
   public int number;                // index in unit.cells
   public Unit unit;
   public Material[] material;       // [perturbation]; material[0] == null is void
   public double externalVolume;     // volume inside the outer surface
   public double volume;             // externalVolume less the inner cell and the holes
   /**
    * Count of entries in holes; addHole keeps the two equal.
    */
   public int nHoles;
   public Hole[] holes = new Hole[0];
// ----------------------------------------------------------------------------------------------------------------
   public abstract boolean isInside(double x, double y, double z);
   public abstract boolean isInside(Cell enclosing, double dx, double dy, double dz);
   public abstract boolean isSeparatedFrom(Cell sep, double dx, double dy, double dz);
   public abstract double distanceTo(double x, double y, double z, double mu, double eta, double xsi, boolean outward);
   public abstract void print(PrintStream p);
   public abstract Point choosePoint(double fx, double fy, double fz);
// ----------------------------------------------------------------------------------------------------------------
   // --- Set unit and material and append the cell to the unit; number is its index there.
   protected void place(Material[] mtl, Unit u) {
      unit = u;
      material = mtl;
      number = unit.nCell;
      unit.addCell(this);
   }
   // --- Report an inconsistent cell and halt, as CuboidCell does.
   protected static void halt(String msg) {
      System.out.println(msg);
      Oktoc.outfile.println(msg);
      System.exit(0);
   }
// ----------------------------------------------------------------------------------------------------------------
   public void addHole(Hole h) {
      // Grows the array by one on each call, keeping insertion order, so holes[k] is the k-th hole
      // added.
      Hole[] more = new Hole[nHoles+1];
      System.arraycopy(holes,0,more,0,nHoles);
      more[nHoles++] = h;
      holes = more;
      // Back link that lets a hole reach the cell that contains it.
      h.cell = this;
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- True if the disc of radius r about (xc,yc) and the rectangle do not overlap; touching
   // --- within epsilon counts as separated.
   public static boolean circleRectangleSeparate(double xmin, double xmax, double ymin, double ymax,
                                                 double xc, double yc, double r) {
      // Clamping the centre to the rectangle gives the rectangle's nearest point. For example,
      // rectangle [0,2] x [0,2], centre (3,1) and r = 1 give distance 1, which exceeds 1 -
      // epsilon, so the touching shapes count as separated.
      double dx = xc - Math.max(xmin,Math.min(xc,xmax));
      double dy = yc - Math.max(ymin,Math.min(yc,ymax));
      return Math.sqrt(dx*dx + dy*dy) > r - epsilon;
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- Material line, volume and holes, in the form CuboidCell.print uses.
   protected void printMaterialAndVolume(PrintStream p, String shapeName) {
      // A null array or a null first entry prints as void; otherwise one segment is printed per
      // perturbation index.
      if (material == null || material[0] == null) {
         p.print(shapeName+" of material void");
      } else {
         for (int i=0; i<material.length; i++) {
            p.print("Perturbation: "+i+" "+shapeName+" of material "+material[i].name);
            // The separator goes between perturbations but not after the last, so the volume
            // follows on the last line.
            if (i < material.length - 1) p.println(" ");
         }
      }
      p.printf(" and volume %1$12.3f cc\n",volume);
   }
   protected void printHoles(PrintStream p) {
      if (nHoles > 0) {
         p.println("\n      Includes HOLES:");
         for (int i=0; i<nHoles; i++) holes[i].print(p);
      } else {
         p.println("\n    (No included holes)");
      }
   }
}
// ----------------------------------------------------------------------------------------------------------------
