/*
 * Models an axis-aligned box cell bounded by six planes and stores its bounds, with externalVolume
 * taken as their product. The constructors that take materials and a Unit check that no axis is
 * inverted, halting the program if one is, then record their number and append themselves to the
 * unit. Ray tracking uses distanceTo, which uses Cell.epsilon as a tolerance and Oktoc.LARGE as
 * the "no face hit" result. Geometry checks test whether the shifted box fits inside an enclosing
 * cell or stays apart from another cell, and choosePoint maps unit fractions to a point in the
 * box.
 */
package Neptune.oktoc;

import java.io.PrintStream;

/**
   Establish a rectangular cuboid-shaped cell 
*/
// ----------------------------------------------------------------------------------------------------------------
public class CuboidCell  extends Cell {
   /**
    * Public bounds read directly by other cells, for example the cuboid branch of isSeparatedFrom.
    * isInside treats them as inclusive limits.
    */
   public double xmax,xmin,ymax,ymin,zmax,zmin;
// ----------------------------------------------------------------------------------------------------------------
   public CuboidCell(Material mtl) throws Exception {
      // Always throws, so a cuboid can only be built from explicit bounds.
      throw new Exception(" Not supposed to use CuboidCell(Material)");
   }
// ----------------------------------------------------------------------------------------------------------------
   public CuboidCell(double minx, double maxx, double miny, double maxy, double minz, double maxz) {
      // Sets only the bounds and externalVolume, with no shape, unit or material, no ordering
      // check and no registration. For example, bounds 0..2, 0..3, 0..4 give a volume of 2*3*4 =
      // 24.
      xmin = minx; xmax = maxx;
      ymin = miny; ymax = maxy;
      zmin = minz; zmax = maxz;
      externalVolume = (xmax - xmin)*(ymax - ymin)*(zmax - zmin);
   }
// ----------------------------------------------------------------------------------------------------------------
   public CuboidCell(String[] s, int off, Material mtl[], Unit u) {
      // Reads six tokens after s[off] in max-before-min order: xmax, xmin, ymax, ymin, zmax, zmin.
      // This is the reverse of the argument order in the numeric constructors. s[off] itself is
      // not read here, and a token that is not a number makes the Double constructor throw.
      shape = Cell.CUBOID;
      xmax = new Double(s[off+1]).doubleValue();
      xmin = new Double(s[off+2]).doubleValue();
      ymax = new Double(s[off+3]).doubleValue();
      ymin = new Double(s[off+4]).doubleValue();
      zmax = new Double(s[off+5]).doubleValue();
      zmin = new Double(s[off+6]).doubleValue();
      // The volume is computed before the checks below, so an inverted axis would give a negative
      // value, but execution stops before that cell is used.
      externalVolume = (xmax - xmin)*(ymax - ymin)*(zmax - zmin);

      // --- Check for dimensional consistency
      if (xmax < xmin) {
         // Only a strictly inverted range halts the program; equal bounds pass and give a flat box
         // of zero volume. The message goes to both the console and Oktoc.outfile before exit
         // status 0.
         System.out.println(" ERROR: xmax < xmin.  Halting execution.");
         Oktoc.outfile.println(" ERROR: xmax < xmin.  Halting execution.");
         System.exit(0);
      }
      if (ymax < ymin) {
         System.out.println(" ERROR: ymax < ymin.  Halting execution.");
         Oktoc.outfile.println(" ERROR: ymax < ymin.  Halting execution.");
         System.exit(0);
      }
      if (zmax < zmin) {
         System.out.println(" ERROR: zmax < zmin.  Halting execution.");
         Oktoc.outfile.println(" ERROR: zmax < zmin.  Halting execution.");
         System.exit(0);
      }

      // Registration comes last, so only a cell whose bounds passed the checks is added to the
      // unit.
      unit = u;
      material = mtl;
      // The number is read before addCell runs, so it is the value of unit.nCell as it stood
      // before this cell was added.
      number = unit.nCell;
      unit.addCell(this);
   }
// ----------------------------------------------------------------------------------------------------------------
   public CuboidCell(double minx, double maxx, double miny, double maxy, double minz, double maxz, Material mtl[], Unit u) {
      // Same as the string-parsing constructor, but the bounds arrive in min-before-max order per
      // axis.
      shape = Cell.CUBOID;
      xmax = maxx;
      xmin = minx;
      ymax = maxy;
      ymin = miny;
      zmax = maxz;
      zmin = minz;
      externalVolume = (xmax - xmin)*(ymax - ymin)*(zmax - zmin);

      // --- Check for dimensional consistency
      if (xmax < xmin) {
         System.out.println(" ERROR: xmax < xmin.  Halting execution.");
         Oktoc.outfile.println(" ERROR: xmax < xmin.  Halting execution.");
         System.exit(0);
      }
      if (ymax < ymin) {
         System.out.println(" ERROR: ymax < ymin.  Halting execution.");
         Oktoc.outfile.println(" ERROR: ymax < ymin.  Halting execution.");
         System.exit(0);
      }
      if (zmax < zmin) {
         System.out.println(" ERROR: zmax < zmin.  Halting execution.");
         Oktoc.outfile.println(" ERROR: zmax < zmin.  Halting execution.");
         System.exit(0);
      }

      unit = u;
      material = mtl;
      number = unit.nCell;
      unit.addCell(this);
   }
// ----------------------------------------------------------------------------------------------------------------
   public boolean isInside(double x, double y, double z)  {
      // Points exactly on a face count as inside; unlike distanceTo, no epsilon is used here.
      if (x > xmax) return false;
      if (x < xmin) return false;
      if (y > ymax) return false;
      if (y < ymin) return false;
      if (z > zmax) return false;
      if (z < zmin) return false;
      return true;
   }
// ----------------------------------------------------------------------------------------------------------------
   public void print(PrintStream p) {
      // A null stream falls back to standard output.
      if (p == null) p = System.out;
      // These diagnostics always go to System.out, whatever stream was passed in.
      if (material == null || material[0] == null) {
         if (material == null) System.out.println(" material was null");
         if (material != null && material[0] == null) System.out.println(" material[0] was null");
         p.print("Cuboid of material void");
      } else {
         // Prints one entry per perturbation material, with a line break between entries but none
         // after the last, so the volume text follows the final entry.
         for (int i=0; i<material.length; i++) {
            p.print("Perturbation: "+i+" Cuboid of material "+material[i].name);
            if (i < material.length - 1) p.println(" ");
         }
      }
      // Prints the inherited volume field, not the externalVolume computed in the constructors.
      p.printf(" and volume %1$12.3f cc\n",volume);
      p.printf("      x: (%1$9.5f,%2$9.5f)\n",xmin,xmax);
      p.printf("      y: (%1$9.5f,%2$9.5f)\n",ymin,ymax);
      p.printf("      z: (%1$9.5f,%2$9.5f)\n",zmin,zmax);
      if (nHoles > 0) {
         p.println("\n      Includes HOLES:");
         // Each hole prints itself to the same stream.
         for (int i=0; i<nHoles; i++) holes[i].print(p);
      } else {
         p.println("\n    (No included holes)");
      }
   }
// ----------------------------------------------------------------------------------------------------------------
// --- distanceTo determines the distance from a point (x,y,z) heading in a direction (mu,eta,xsi)
// --- to intercept the first bounding plane of the cuboid.
   public double distanceTo(double x, double y, double z, double mu, double eta, double xsi, boolean outward)  {
      // With debug at 0, every trace line below is skipped.
      int debug = 0;
      // distMin starts at Oktoc.LARGE, which is returned unchanged when no face is crossed.
      double distMin = Oktoc.LARGE, dist, coord1, coord2;

      if (debug != 0) System.out.println(" xmin test " + mu + " " + outward);

      // --- Check for intersection with potential intersection planes perpendicular to x
      if ( mu==0. ) { ; }
      else if ( (mu > 0.) && (!outward) || (mu < 0.) && (outward) ) {
         // A ray travelling +x meets the xmin plane when entering (outward false) and exits
         // through it when travelling -x (outward true). For example, with the box at x 0..2, x =
         // -1 and mu = 1, dist = (0 - (-1))/1 = 1.
         dist = (xmin - x)/mu;
         if(debug!=0) System.out.println("  xmin  dist is " + dist);
         // The -epsilon margin keeps a point sitting on the plane, or just past it through
         // rounding, as a hit. The crossing is accepted only if the intersection lies within the
         // face widened by epsilon.
         if ( (dist > - Cell.epsilon) && (dist < distMin) ) {
            coord1 = y + eta*dist; coord2 = z + xsi*dist;
            if(debug!=0) System.out.println(" yint, ymin " + coord1 + " " + ymin);
            if(debug!=0) System.out.println(" yint, ymax "+coord1+" "+ymax);
            if(debug!=0) System.out.println(" zint, zmin "+coord2+" "+zmin);
            if(debug!=0) System.out.println(" zint, zmax "+coord2+" "+zmax);
            if ( ( (coord1 > (ymin - Cell.epsilon)) && (coord1 < (ymax + Cell.epsilon)) ) &&
                 ( (coord2 > (zmin - Cell.epsilon)) && (coord2 < (zmax + Cell.epsilon)) ) ) {
               distMin = dist;
            }
         }
      } // end else if
      if(debug!=0) System.out.println(" After xmin distmin is " + distMin);
      if ( mu==0. ) { ; }
      else if ( ((mu > 0.) && (outward)) || ((mu < 0.) && (!outward)) ) {
         // This is the opposite pairing: travelling +x the ray exits through xmax, and travelling
         // -x it enters through xmax.
         dist = (xmax - x)/mu;
         if(debug!=0) System.out.println("  xmax  dist is " + dist);
         if ( dist > - Cell.epsilon && dist < distMin ) {
            coord1 = y + eta*dist;
            coord2 = z + xsi*dist;
            if(debug!=0) System.out.println(" x,y,z "+x+" "+y+" "+z);
            if(debug!=0) System.out.println(" mu,eta,xsi "+mu+" "+eta+" "+xsi);
            if(debug!=0) System.out.println(" Y: "+ymin+" "+coord1+" "+ymax);
            if(debug!=0) System.out.println(" Z: "+zmin+" "+coord2+" "+zmax);
            if(debug!=0) System.out.println(" epsilon: "+Cell.epsilon);
            if ( ( (coord1 > (ymin - Cell.epsilon)) && (coord1 < (ymax + Cell.epsilon)) ) &&
                 ( (coord2 > (zmin - Cell.epsilon)) && (coord2 < (zmax + Cell.epsilon)) ) ) {
               distMin = dist;
            } // end if
         } // end if
      } // end else if
      if(debug!=0) System.out.println(" After xmax distmin is " + distMin);

      // --- Check for intersection with potential intersection planes perpendicular to y.
      if ( eta==0. ) { ; }
      else if ( ((eta > 0.) && (!outward)) || ((eta < 0.) && (outward)) ) {
         // The y faces are handled as for x, with eta as the direction cosine and the hit checked
         // against the x and z ranges.
         dist = (ymin - y)/eta;
         if(debug!=0) System.out.println("  ymin  dist is " + dist);
         if ( (dist > - Cell.epsilon) && (dist < distMin) ) {
            coord1 = x + mu*dist;
            coord2 = z + xsi*dist;
            if ( ( (coord1 > (xmin - Cell.epsilon)) && (coord1 < (xmax + Cell.epsilon)) ) &&
                 ( (coord2 > (zmin - Cell.epsilon)) && (coord2 < (zmax + Cell.epsilon)) ) ) {
               distMin = dist;
            } // end if
         } // end if
      } // end else if
      if(debug!=0) System.out.println(" After ymin distmin is " + distMin);
      if ( eta==0. ) { ; }
      else if ( ((eta > 0.) && (outward)) || ((eta < 0.) && (!outward)) ) {
         dist = (ymax - y)/eta;
         if(debug!=0) System.out.println("  ymax  dist is " + dist);
         if ( (dist > - Cell.epsilon) && (dist < distMin) ) {
            coord1 = x + mu*dist; coord2 = z + xsi*dist;
            if ( ( (coord1 > (xmin - Cell.epsilon)) && (coord1 < (xmax + Cell.epsilon)) ) &&
                 ( (coord2 > (zmin - Cell.epsilon)) && (coord2 < (zmax + Cell.epsilon)) ) ) {
               distMin = dist;
            } // end if
         } // end if
      } // end else if
      if(debug!=0) System.out.println(" After ymax distmin is " + distMin);

      // --- Check for intersection with potential intersection planes perpendicular to z.
      if ( xsi==0. ) { ; }
      else if ( ((xsi > 0.) && (!outward)) || ((xsi < 0.) && (outward)) ) {
         // The z faces are handled the same way, with the hit checked against the x and y ranges.
         dist = (zmin - z)/xsi;
         if(debug!=0) System.out.println("  zmin  dist is " + dist);
         if ( (dist > - Cell.epsilon) && (dist < distMin) ) {
            coord1 = x + mu*dist; coord2 = y + eta*dist;
            if ( ( (coord1 > (xmin - Cell.epsilon)) && (coord1 < (xmax + Cell.epsilon)) ) &&
                 ( (coord2 > (ymin - Cell.epsilon)) && (coord2 < (ymax + Cell.epsilon)) ) ) {
               distMin = dist;
            } // end if
         } // end if
      } // end else if
      // The zero-direction test is folded into this condition. A zero cosine means the ray is
      // parallel to the faces and the division would give an infinite or undefined distance.
      if( (xsi!=0.) && ( ( (xsi > 0.) && (outward) ) || ( (xsi < 0.) && (!outward) ) ) ) {
         dist = (zmax - z)/xsi;
         if(debug!=0) System.out.println("  zmax  dist is " + dist);
         if ( (dist > - Cell.epsilon) && (dist < distMin) ) {
            coord1 = x + mu*dist;
            coord2 = y + eta*dist;
            if ( ( (coord1 > (xmin - Cell.epsilon)) && (coord1 < (xmax + Cell.epsilon)) ) &&
                 ( (coord2 > (ymin - Cell.epsilon)) && (coord2 < (ymax + Cell.epsilon)) ) ) {
               distMin = dist;
            } // end if
         } // end if
      } // end if
      // The result is the smallest qualifying distance over the faces tested for this direction
      // and sense, or Oktoc.LARGE if none qualified.
      return distMin;
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- Check that all eight corners, shifted by (dx,dy,dz), lie inside the enclosing cell
   public boolean isInside(Cell enclosing, double dx, double dy, double dz) {
      // All eight corners are tested without an early return, so every corner outside the
      // enclosing cell is reported before returning false.
      boolean ok = true;
      // Each corner is shifted by the same offset, so the test applies to the box moved by
      // (dx,dy,dz).
      if (!enclosing.isInside(xmin+dx,ymin+dy,zmin+dz)) {
         System.out.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmin+dx,ymin+dy,zmin+dz);
         Oktoc.outfile.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmin+dx,ymin+dy,zmin+dz);
         ok = false;
      }
      if (!enclosing.isInside(xmin+dx,ymin+dy,zmax+dz)) {
         System.out.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmin+dx,ymin+dy,zmax+dz);
         Oktoc.outfile.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmin+dx,ymin+dy,zmax+dz);
         ok = false;
      }
      if (!enclosing.isInside(xmin+dx,ymax+dy,zmin+dz)) {
         System.out.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmin+dx,ymax+dy,zmin+dz);
         Oktoc.outfile.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmin+dx,ymax+dy,zmin+dz);
         ok = false;
      }
      if (!enclosing.isInside(xmin+dx,ymax+dy,zmax+dz)) {
         System.out.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmin+dx,ymax+dy,zmax+dz);
         Oktoc.outfile.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmin+dx,ymax+dy,zmax+dz);
         ok = false;
      }
      if (!enclosing.isInside(xmax+dx,ymin+dy,zmin+dz)) {
         System.out.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmax+dx,ymin+dy,zmin+dz);
         Oktoc.outfile.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmax+dx,ymin+dy,zmin+dz);
         ok = false;
      }
      if (!enclosing.isInside(xmax+dx,ymin+dy,zmax+dz)) {
         System.out.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmax+dx,ymin+dy,zmax+dz);
         Oktoc.outfile.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmax+dx,ymin+dy,zmax+dz);
         ok = false;
      }
      if (!enclosing.isInside(xmax+dx,ymax+dy,zmin+dz)) {
         System.out.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmax+dx,ymax+dy,zmin+dz);
         Oktoc.outfile.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmax+dx,ymax+dy,zmin+dz);
         ok = false;
      }
      if (!enclosing.isInside(xmax+dx,ymax+dy,zmax+dz)) {
         System.out.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmax+dx,ymax+dy,zmax+dz);
         Oktoc.outfile.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",xmax+dx,ymax+dy,zmax+dz);
         ok = false;
      }
      return ok;
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- Check whether this cuboid, shifted by (dx,dy,dz), is separated from another cell
   public boolean isSeparatedFrom(Cell sep, double dx, double dy, double dz) {
      // The sphere does the test, and the offset is negated because shifting this box by +d is the
      // same as shifting the sphere by -d relative to it.
      if (sep.shape == Cell.SPHERE) {
         return sep.isSeparatedFrom(this,-dx,-dy,-dz);
      } else if (sep.shape == Cell.CUBOID) {
         CuboidCell csep = (CuboidCell)sep;
         // Overlap of epsilon or less counts as separated. For example, if xmin+dx = 2 and
         // csep.xmax = 2, then 2+epsilon > 2 and this returns true.
         if (xmin + dx + Cell.epsilon > csep.xmax) return true;
         if (xmax + dx < csep.xmin + Cell.epsilon) return true;
         if (ymin + dy + Cell.epsilon > csep.ymax) return true;
         if (ymax + dy < csep.ymin + Cell.epsilon) return true;
         if (zmin + dz + Cell.epsilon > csep.zmax) return true;
         if (zmax + dz < csep.zmin + Cell.epsilon) return true;
         // This is reached only when the two boxes overlap by more than epsilon on all three axes.
         return false;
      } else if (sep.shape == Cell.CYLINDER) {
         // The cast relies on the shape code matching the subclass.
         CylinderCell csep = (CylinderCell)sep;
         // The z ranges are compared as for two cuboids, touching counts as separated. If the
         // ranges overlap, the answer rests on the x-y cross-section, the rectangle against the base circle.
         if (zmax + dz < csep.zmin + Cell.epsilon) return true;
         if (zmin + dz + Cell.epsilon > csep.zmax) return true;
         // The shifted x-y rectangle is passed with the cylinder's base centre and radius.
         return circleRectangleSeparate(xmin+dx,xmax+dx,ymin+dy,ymax+dy,csep.xbase,csep.ybase,csep.rad);
      } else {
         // Any other shape code is reported as separated without a geometric test.
         return true;
      }
   }
// ----------------------------------------------------------------------------------------------------------------
   public Point choosePoint(double fx, double fy, double fz) {
      // Each fraction maps linearly onto its axis, so 0 gives the min bound and 1 the max. For
      // example, fx = 0.5 on x 0..2 gives x = 1.
      double x = xmin + fx * (xmax-xmin);
      double y = ymin + fy * (ymax-ymin);
      double z = zmin + fz * (zmax-zmin);
      return new Point(x,y,z);
   }
}
// ----------------------------------------------------------------------------------------------------------------
