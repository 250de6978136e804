/*
 * Reads a KENO V.a style geometry block into units, cells and holes, then checks it. readLines
 * loads the file, and readCSAS25Units parses one record per line. A UNIT record opens a Unit, cell
 * records are appended to the current unit, and a HOLE is attached to the last cell read. Mixture
 * numbers map to shared Material objects through mixtures, so cells with the same number point at
 * one Material, and createMatArray lists those in ascending number. After parsing, holes are bound
 * to units by number, and checkGeometry validates nesting and overlap and sets cell volumes.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.TreeMap;
import java.util.Vector;

/**
   The geometry of an Oktoc problem, read from the KENO V.a geometry block of a CSAS25 input:
   units of nested CUBOID and CYLINDER cells, HOLEs placing units in cells, one Material per
   mixture number
*/
// ----------------------------------------------------------------------------------------------------------------
public class OktocProblem {
   /**
    * The outermost unit: the one marked GLOBAL, or else the last unit read.
    */
   public Unit globalUnit;
   // --- The mixtures in ascending mixture number (void, mixture 0, excluded); set by createMatArray.
   public Material[] materials;
   /**
    * Units keyed by KENO number; used to catch duplicates and to resolve the unit numbers that
    * holes name.
    */
   TreeMap<Integer,Unit> units = new TreeMap<Integer,Unit>();
   /**
    * Mixture number to Material; the TreeMap's key order is what makes createMatArray ascending.
    */
   TreeMap<Integer,Material> mixtures = new TreeMap<Integer,Material>();
   /**
    * Every hole read, kept so that the unit references can be bound once all units exist.
    */
   Vector<Hole> holes = new Vector<Hole>();
// ----------------------------------------------------------------------------------------------------------------
   // --- args are the calling program's arguments; the geometry is read by readCSAS25Units.
   public OktocProblem(String[] args) throws Exception {
      // Restores the shared streams if a program left them null; args is not read here.
      if (Oktoc.screen == null) Oktoc.screen = new LimitedPrintStream(System.out);
      if (Oktoc.outfile == null) Oktoc.outfile = Oktoc.screen;
   }
// ----------------------------------------------------------------------------------------------------------------
   public static String[] readLines(String name) throws Exception {
      Vector<String> lines = new Vector<String>();
      // The whole file is held in memory, so readCSAS25Units can scan once for the geometry
      // markers and again for the records.
      BufferedReader in = new BufferedReader(new FileReader(name));
      String line;
      while ((line = in.readLine()) != null) lines.add(line);
      in.close();
      return lines.toArray(new String[0]);
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- Reads the records between "read geom(etry)" and "end geom(etry)" (all lines if there is no
   // --- "read geom"), one record a line:
   // ---    [global] unit n        cuboid m b +x -x +y -y +z -z        hole u x y z
   // ---    cylinder m b r +z -z [origin x=xb y=yb]
   // --- Mixture 0 is void. KENO's nPv repeats (4p5 is 5 -5 5 -5) are expanded. Lines starting
   // --- with ' are comments.
   public void readCSAS25Units(String[] lines) throws Exception {
      int first = 0, last = lines.length;
      // The scan stops at the first end geom line; the last read geom line before it marks the
      // start, and without markers every line is parsed.
      for (int i=0; i<lines.length; i++) {
         String l = lines[i].trim().toLowerCase();
         if (l.startsWith("read geom")) first = i+1;
         if (l.startsWith("end geom")) { last = i; break; }
      }
      Unit unit = null;
      for (int i=first; i<last; i++) {
         String l = lines[i].trim().toLowerCase();
         // Matching is done on the trimmed, lower-cased line; empty lines, lines starting with '
         // and com= title lines are skipped.
         if (l.length() == 0 || l.startsWith("'") || l.startsWith("com=")) continue;
         // Tokens split at whitespace or commas, so cuboid 1 1 4p5 2p3 becomes cuboid, 1, 1, 5,
         // -5, 5, -5, 3, -3.
         String[] t = expandRepeats(l.split("[\\s,]+"));
         // k is the offset of the record keyword: 1 after GLOBAL, so every later index is shifted
         // by k.
         int k = t[0].equals("global") ? 1 : 0;
         if (k == 1 && (t.length < 2 || !t[1].equals("unit")))
            throw new Exception(" GLOBAL must be followed by UNIT: "+lines[i]);
         String key = t[k];
         if (key.equals("unit")) {
            int n = Integer.parseInt(t[k+1]);
            if (units.containsKey(n)) throw new Exception(" Unit "+n+" is defined twice");
            unit = new Unit(n);
            // This unit receives the following cell and hole records until the next UNIT record.
            units.put(n,unit);
            if (k == 1) {
               if (globalUnit != null) throw new Exception(" Two GLOBAL units: "+globalUnit.number+" and "+n);
               globalUnit = unit;
            }
            continue;
         }
         if (unit == null) throw new Exception(" Geometry record before the first UNIT: "+lines[i]);
         if (key.equals("cuboid")) {
            // t[k+1] is the mixture number; the constructor reads from token k+2, the b field,
            // onward.
            new CuboidCell(t,k+2,mixture(t[k+1]),unit);
         } else if (key.equals("cylinder")) {
            CylinderCell c = new CylinderCell(t,k+2,mixture(t[k+1]),unit);
            // Origin tokens can only follow r, +z and -z, so the search starts at token k+6; a
            // cylinder without them keeps the base its constructor gave.
            for (int j=k+6; j<t.length; j++) {
               if (t[j].startsWith("x=")) c.xbase = Double.parseDouble(t[j].substring(2));
               if (t[j].startsWith("y=")) c.ybase = Double.parseDouble(t[j].substring(2));
            }
         } else if (key.equals("hole")) {
            // A hole belongs to the last cell read in the current unit, so at least one cell
            // record must come before it.
            if (unit.nCell == 0) throw new Exception(" HOLE before any cell of unit "+unit.number+": "+lines[i]);
            Hole h = new Hole(Integer.parseInt(t[k+1]),Double.parseDouble(t[k+2]),
                              Double.parseDouble(t[k+3]),Double.parseDouble(t[k+4]));
            unit.cells[unit.nCell-1].addHole(h);
            holes.add(h);
         } else {
            throw new Exception(" KENO record '"+key+"' is not supported (only UNIT, GLOBAL UNIT, CUBOID,"
                               +" CYLINDER and HOLE are): "+lines[i]);
         }
      }
      // A block with no UNIT record would leave unit null below, so it is rejected first.
      if (units.isEmpty()) throw new Exception(" No UNIT in the geometry");
      if (globalUnit == null) {
         globalUnit = unit;
         Oktoc.screen.println(" No GLOBAL UNIT given; unit "+unit.number+", the last one read, is the global unit.");
      }
      // Binding here, after all records, lets a hole name a unit defined later in the block; a
      // unit with no cells has no outer cell to place, so it is rejected.
      for (Hole h : holes) {
         h.unit = units.get(h.unitNumber);
         if (h.unit == null || h.unit.nCell == 0) throw new Exception(" HOLE names unit "+h.unitNumber+", which has no cells");
      }
      checkGeometry();
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- Each cell must enclose the one before it; each hole must lie in its cell, clear of the
   // --- cell's inner neighbour and of the other holes. Also sets the cell volumes.
   void checkGeometry() throws Exception {
      // Errors are collected and reported one by one before a single exception, so one run lists
      // every problem.
      boolean ok = true;
      for (Unit u : units.values()) {
         for (int i=0; i<u.nCell; i++) {
            Cell c = u.cells[i];
            // The volume is the external volume minus the inner cell's and each hole's outer
            // cell's; a 1000 cm3 cuboid around a 200 cm3 cell with one 50 cm3 hole gets 750 cm3.
            c.volume = c.externalVolume;
            if (i > 0) {
               c.volume -= u.cells[i-1].externalVolume;
               // The inner cell is tested at zero offset because both cells share the unit's
               // origin.
               if (!u.cells[i-1].isInside(c,0.,0.,0.)) {
                  report(" ERROR: cell "+(i-1)+" of unit "+u.number+" is not inside cell "+i);
                  ok = false;
               }
            }
            for (int h=0; h<c.nHoles; h++) {
               Hole hole = c.holes[h];
               // A hole takes the space of its unit's outermost cell, shifted by the hole's
               // position.
               Cell outer = hole.unit.cells[hole.unit.nCell-1];
               c.volume -= outer.externalVolume;
               if (!outer.isInside(c,hole.x,hole.y,hole.z)) {
                  report(" ERROR: hole of unit "+hole.unitNumber+" is not inside cell "+i+" of unit "+u.number);
                  ok = false;
               }
               // Only the immediate inner neighbour is tested; because each cell encloses the one
               // before it, that neighbour bounds all cells further in.
               if (i > 0 && !outer.isSeparatedFrom(u.cells[i-1],hole.x,hole.y,hole.z)) {
                  report(" ERROR: hole of unit "+hole.unitNumber+" overlaps cell "+(i-1)+" of unit "+u.number);
                  ok = false;
               }
               // Each pair of holes in the cell is tested once (g < h), with the offset between
               // the two hole positions.
               for (int g=0; g<h; g++) {
                  Hole other = c.holes[g];
                  if (!outer.isSeparatedFrom(other.unit.cells[other.unit.nCell-1],
                                             hole.x-other.x,hole.y-other.y,hole.z-other.z)) {
                     report(" ERROR: holes of units "+other.unitNumber+" and "+hole.unitNumber+" overlap in unit "+u.number);
                     ok = false;
                  }
               }
            }
         }
      }
      if (!ok) throw new Exception(" Geometry errors; see above.");
   }
   /**
    * Writes to both streams, but only once when the output file is the screen.
    */
   void report(String msg) {
      Oktoc.screen.println(msg);
      if (Oktoc.outfile != Oktoc.screen) Oktoc.outfile.println(msg);
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- The cell's material array for mixture token m: {null} for void, else the mixture's
   // --- one Material.
   Material[] mixture(String m) {
      int n = Integer.parseInt(m);
      // Void gets a one-element array holding null, so every cell's material array has length one.
      if (n == 0) return new Material[]{null};
      Material mat = mixtures.get(n);
      if (mat == null) {
         // The first use of a number creates a Material named mixture n, and later uses share it;
         // no composition is read here.
         mat = new Material("mixture "+n);
         mixtures.put(n,mat);
      }
      return new Material[]{mat};
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- KENO nPv: n values alternating +v and -v
   static String[] expandRepeats(String[] t) {
      Vector<String> out = new Vector<String>();
      for (String s : t) {
         int p = s.indexOf('p');
         // A token counts as a repeat only if digits come before the p and an unsigned number
         // after it, so words starting with p pass unchanged; 3p2 gives 2, -2, 2.
         if (p > 0 && s.substring(0,p).matches("\\d+") && s.substring(p+1).matches("[0-9.]+(e[-+]?\\d+)?")) {
            String v = s.substring(p+1), mv = "-"+v;
            for (int j=0; j<Integer.parseInt(s.substring(0,p)); j++) out.add(j%2 == 0 ? v : mv);
         } else {
            out.add(s);
         }
      }
      return out.toArray(new String[0]);
   }
// ----------------------------------------------------------------------------------------------------------------
   // --- Fill materials with the mixtures' Materials, in ascending mixture number; void excluded.
   public void createMatArray() {
      // Called after reading. materials[i] is the Material of the i-th smallest nonzero mixture
      // number, and relateIsotopesToLibraryNuclides later sets each number to that index.
      materials = mixtures.values().toArray(new Material[0]);
   }
}
// ----------------------------------------------------------------------------------------------------------------
