/*
 * A right circular cylinder along z, built either from a text record (axis at the origin) or from
 * an explicit axis, radius and z bounds, and registered with its unit by place at the end of
 * construction. Ray tracking uses distanceTo, which tests the curved side and one end cap and
 * keeps the nearest valid hit. The nesting and overlap checks used while building the geometry
 * depend on the other cell's shape: they are exact for two cylinders and otherwise sample rim
 * points or defer to the other shape's test. choosePoint maps three uniform fractions to a point
 * uniform in the volume.
 */
package Neptune.oktoc;

import java.io.PrintStream;

/**
   Establish a cylinder-shaped cell, its axis parallel to z through (xbase,ybase)
*/
// ----------------------------------------------------------------------------------------------------------------
public class CylinderCell extends Cell {
   public double xbase,ybase,rad,zmax,zmin;
// ----------------------------------------------------------------------------------------------------------------
   // --- s[off+1..off+3] = r +z -z, as in the KENO V.a record CYLINDER m b r +z -z
   public CylinderCell(String[] s, int off, Material mtl[], Unit u) {
      // The record gives +z before -z, so the indices are swapped to pass zmin and then zmax.
      this(0.,0.,Double.parseDouble(s[off+1]),Double.parseDouble(s[off+3]),Double.parseDouble(s[off+2]),mtl,u);
   }
// ----------------------------------------------------------------------------------------------------------------
   public CylinderCell(double xb, double yb, double r, double minz, double maxz, Material mtl[], Unit u) {
      shape = Cell.CYLINDER;
      xbase = xb;
      ybase = yb;
      rad = r;
      zmin = minz;
      zmax = maxz;
      // Only the outer volume is set here; volume, which subtracts the inner cell and holes, is
      // not computed in this constructor.
      externalVolume = Math.PI*rad*rad*(zmax - zmin);

      // --- Check for dimensional consistency, then join the unit
      if (zmax < zmin) halt(" ERROR: zmax < zmin.  Halting execution.");
      // Placed last so the cell joins the unit only after passing the check.
      place(mtl,u);
   }
// ----------------------------------------------------------------------------------------------------------------
   public boolean isInside(double x, double y, double z)  {
      // All bounds are inclusive, so a point on a cap or on the side counts as inside.
      if (z > zmax) return false;
      if (z < zmin) return false;
      return (x-xbase)*(x-xbase) + (y-ybase)*(y-ybase) <= rad*rad;
   }
// ----------------------------------------------------------------------------------------------------------------
   public void print(PrintStream p) {
      if (p == null) p = System.out;
      printMaterialAndVolume(p,"Cylinder");
      p.printf("      axis at x,y: (%1$9.5f,%2$9.5f)  radius: %3$9.5f\n",xbase,ybase,rad);
      p.printf("      z: (%1$9.5f,%2$9.5f)\n",zmin,zmax);
      printHoles(p);
   }
// ----------------------------------------------------------------------------------------------------------------
// --- distanceTo determines the distance from a point (x,y,z) heading in a direction (mu,eta,xsi)
// --- to where the ray leaves (outward) or enters (!outward) the cylinder; Oktoc.LARGE for a miss.
   public double distanceTo(double x, double y, double z, double mu, double eta, double xsi, boolean outward)  {
      double distMin = Oktoc.LARGE, dist;
      double px = x - xbase, py = y - ybase;

      // --- Side: |p + t*u|^2 = rad^2 in x-y, a t^2 + 2 b t + c = 0
      double a = mu*mu + eta*eta;
      // a = 0 means travel parallel to the axis, which never meets the side, so only the caps can
      // be hit.
      if (a > 0.) {
         double b = px*mu + py*eta;
         double c = px*px + py*py - rad*rad;
         // Reduced discriminant for the half-b form; a negative value means the ray's line misses
         // the infinite cylinder.
         double disc = b*b - a*c;
         if (disc >= 0.) {
            if (outward) {
               // Leaving uses the larger root. For example, with the axis at the origin, rad 1, a
               // start at (0,0) and direction (1,0,0): a = 1, b = 0, c = -1, disc = 1 and dist =
               // 1.
               dist = (-b + Math.sqrt(disc))/a;
               if ( (dist > - Cell.epsilon) && (dist < distMin) ) distMin = dist;
            } else {
               // Entering uses the smaller root, accepted only if the hit height lies between the
               // caps, since the side exists only there.
               dist = (-b - Math.sqrt(disc))/a;
               double zhit = z + xsi*dist;
               if ( (dist > - Cell.epsilon) && (dist < distMin) &&
                    (zhit > zmin - Cell.epsilon) && (zhit < zmax + Cell.epsilon) ) distMin = dist;
            }
         }
      }

      // --- Caps: the far one going out, the near one coming in
      if (xsi != 0.) {
         // Moving up (xsi > 0) picks zmax when leaving and zmin when entering; moving down
         // reverses both.
         double zcap = ( (xsi > 0.) == outward ) ? zmax : zmin;
         dist = (zcap - z)/xsi;
         // Comparing with distMin means a leaving ray that meets the side first keeps the side
         // distance.
         if ( (dist > - Cell.epsilon) && (dist < distMin) ) {
            if (outward) {
               distMin = dist;
            } else {
               double xh = px + mu*dist, yh = py + eta*dist;
               // An entering cap hit counts only if it falls on the cap disc. A leaving hit needs
               // no such check, because a nearer side crossing would already have lowered distMin.
               if (Math.sqrt(xh*xh + yh*yh) < rad + Cell.epsilon) distMin = dist;
            }
         }
      }
      // Stays Oktoc.LARGE when nothing qualifies, such as an entering ray parallel to the axis and
      // outside the radius.
      return distMin;
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- Check that this cylinder, shifted by (dx,dy,dz), lies inside the enclosing cell
   public boolean isInside(Cell enclosing, double dx, double dy, double dz) {
      double xc = xbase + dx, yc = ybase + dy;
      boolean ok = true;
      // Cylinder inside cylinder is tested exactly: the shifted z range must nest and the axis
      // offset plus radius must fit within the outer radius, all to epsilon.
      if (enclosing.shape == Cell.CYLINDER) {
         CylinderCell e = (CylinderCell)enclosing;
         ok = (zmin + dz > e.zmin - Cell.epsilon) && (zmax + dz < e.zmax + Cell.epsilon) &&
              (Math.hypot(xc - e.xbase, yc - e.ybase) + rad < e.rad + Cell.epsilon);
      } else {
         // --- Points on the rims of both caps: the four axis extremes (exact for a cuboid) and
         // --- twelve more between them
         for (int k=0; k<16 && ok; k++) {
            double x = xc, y = yc;
            // The four axis points are set directly, not through cos and sin, so they hold the
            // exact values.
            if (k == 0) x += rad; else if (k == 4) y += rad; else if (k == 8) x -= rad; else if (k == 12) y -= rad;
            else { x += rad*Math.cos(k*Math.PI/8.); y += rad*Math.sin(k*Math.PI/8.); }
            // Each rim point is tested at both the lower and the upper cap height after the shift.
            ok = enclosing.isInside(x,y,zmin+dz) && enclosing.isInside(x,y,zmax+dz);
         }
      }
      // The problem is reported to both outputs, but the method still returns normally, leaving
      // the caller to act on false.
      if (!ok) {
         System.out.printf("      Problem: CYLINDER at (%1$12.5f,%2$12.5f) z (%3$12.5f,%4$12.5f) outside enclosing cell.\n",xc,yc,zmin+dz,zmax+dz);
         Oktoc.outfile.printf("      Problem: CYLINDER at (%1$12.5f,%2$12.5f) z (%3$12.5f,%4$12.5f) outside enclosing cell.\n",xc,yc,zmin+dz,zmax+dz);
      }
      return ok;
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- Check whether this cylinder, shifted by (dx,dy,dz), is separated from another cell
   public boolean isSeparatedFrom(Cell sep, double dx, double dy, double dz) {
      if (sep.shape == Cell.CUBOID || sep.shape == Cell.SPHERE) {
         // The other shape's test, with the shift reversed
         return sep.isSeparatedFrom(this,-dx,-dy,-dz);
      } else if (sep.shape == Cell.CYLINDER) {
         CylinderCell csep = (CylinderCell)sep;
         // The shifted z ranges are disjoint, with touching within epsilon counted as separated.
         if (zmin + dz + Cell.epsilon > csep.zmax) return true;
         if (zmax + dz < csep.zmin + Cell.epsilon) return true;
         // Otherwise the cylinders are separated only if their axes are farther apart than the two
         // radii; radii 1 and 2 with axes 3 apart touch and count as separated.
         return Math.hypot(xbase + dx - csep.xbase, ybase + dy - csep.ybase) > rad + csep.rad - Cell.epsilon;
      } else {
         // Any other shape code is treated as separated without a test.
         return true;
      }
   }
// ----------------------------------------------------------------------------------------------------------------
   public Point choosePoint(double fx, double fy, double fz) {
      // fx is the fraction of the area inside the radius, fy of the turn, fz of the height.
      double r = rad * Math.sqrt(fx);
      double phi = 2.*Math.PI*fy;
      // Taking the radius from sqrt(fx) makes points uniform in area, since the area inside r
      // grows as r squared, so fx = 0.25 gives rad/2; z is linear in fz.
      return new Point(xbase + r*Math.cos(phi), ybase + r*Math.sin(phi), zmin + fz*(zmax-zmin));
   }
}
// ----------------------------------------------------------------------------------------------------------------
