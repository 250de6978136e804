/*
 * Checks OKTOC's cell geometry. distanceTo gives the distance from inside a cuboid or cylinder
 * cell to its boundary (last argument true) or from outside to it, and Oktoc.LARGE on a miss. The
 * geometry reader nests cells, places holes, subtracts volumes and builds the material array, and
 * it refuses input it cannot place. Separation and containment are tested between cells. read
 * hands a problem made with no arguments the geometry lines to parse.
 */
package Neptune.oktoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GeometryTest{
    static OktocProblem read(String geom) throws Exception{
	OktocProblem p = new OktocProblem(new String[0]);
	p.readCSAS25Units(geom.split("\n"));
	return p;
    }

    @Test
    void cuboidDistancesOutAndIn(){
	Unit u = new Unit(1);
	// The distances below show this box spans x from -2 to 2, and y and z from -1 to 1.
	CuboidCell c = new CuboidCell(new String[]{"cuboid","1","1","2","-2","1","-1","1","-1"}, 2, new Material[]{null}, u);
	assertEquals(2.0, c.distanceTo(0,0,0, 1,0,0, true), 1e-15);
	// Direction (0,-s,s) meets y = -1 and z = 1 together, after sqrt(2).
	assertEquals(Math.sqrt(2), c.distanceTo(0,0,0, 0,-Math.sqrt(.5),Math.sqrt(.5), true), 1e-15);
	assertEquals(3.0, c.distanceTo(-5,0,0, 1,0,0, false), 1e-15);
	assertEquals(Oktoc.LARGE, c.distanceTo(-5,3,0, 1,0,0, false));
	// A ray starting beyond +x and moving away never meets the box.
	assertEquals(Oktoc.LARGE, c.distanceTo(5,0,0, 1,0,0, false));
    }

    @Test
    void cylinderDistancesThroughSideAndCaps(){
	Unit u = new Unit(1);
	// The distances show the axis at x = 1, y = 0, radius 2, z from -3 to 3: along +x from the
	// origin the side is at x = 3.
	CylinderCell c = new CylinderCell(1, 0, 2, -3, 3, new Material[]{null}, u);
	double s = Math.sqrt(.5);
	// out: through the side, through a cap, and along the axis
	assertEquals(3.0, c.distanceTo(0,0,0, 1,0,0, true), 1e-15);
	// Along (0,s,s) the side is 2*sqrt(2) away but the top cap z = 3 only sqrt(2), so the cap
	// wins.
	assertEquals(Math.sqrt(2), c.distanceTo(1,0,2, 0,s,s, true), 1e-12);
	assertEquals(2.0, c.distanceTo(1,0,-1, 0,0,-1, true), 1e-15);
	// in: side, cap (the side is missed), and a ray passing the top
	assertEquals(2.0, c.distanceTo(-3,0,0, 1,0,0, false), 1e-15);
	assertEquals(2.0, c.distanceTo(1.5,0,5, 0,0,-1, false), 1e-15);
	assertEquals(Oktoc.LARGE, c.distanceTo(-3,0,4, 1,0,0, false));
	assertEquals(Oktoc.LARGE, c.distanceTo(5,0,0, 1,0,0, false));
	assertEquals(Math.PI*4*6, c.externalVolume, 1e-12);
    }

    @Test
    void readerNestsCellsPlacesHolesAndFindsCells() throws Exception{
	// An "n p v" entry repeats v n times, as the volumes show: 6p10 is the box of side 20.
	OktocProblem p = read("=csas25\nread geom\nunit 2\ncom='rod'\ncylinder 3 1 1 2p1\ncuboid 1 1 6p2\n"
		+ "global unit 1\ncuboid 2 1 4p5 1 -1\ncuboid 0 1 6p10\nhole 2 7.5 0 0\nend geom\nend data");
	Unit g = p.globalUnit;
	assertEquals(1, g.number);
	Cell outer = g.cells[1];
	Hole h = outer.holes[0];
	assertSame(outer, h.cell);
	assertEquals(2, h.unit.number);
	assertEquals(7.5, h.x);
	// 20^3 = 8000, less the inner cuboid 10 x 10 x 2 = 200 and the hole's bounding cuboid 4^3 =
	// 64.
	assertEquals(8000 - 200 - 64, outer.volume, 1e-12);
	// The hole's outer cell, less the cylinder of radius 1 and height 2.
	assertEquals(64 - 2*Math.PI, h.unit.cells[1].volume, 1e-12);
	// materials in ascending mixture order, the same objects the cells hold; void is none
	p.createMatArray();
	// Three slots, with mixtures 1 and 2 each at its own index.
	assertEquals(3, p.materials.length);
	assertSame(g.cells[0].material[0], p.materials[1]);
	assertSame(h.unit.cells[0].material[0], p.materials[2]);
	assertTrue(outer.material[0] == null);
	assertSame(g.cells[0], g.findCell(0,0,0));
	assertSame(outer, g.findCell(6,0,0));
	assertThrows(Exception.class, () -> g.findCell(11,0,0));
	// into the hole from the global unit, and out again from inside it
	Cell hc = h.unit.cells[h.unit.nCell-1];
	// Points are shifted by the hole offset. x = 3 is -4.5 in the hole, 2.5 from its face at -2; x
	// = 8 is 0.5, 1.5 from the face at +2.
	assertEquals(2.5, hc.distanceTo(3-h.x,0,0, 1,0,0, false), 1e-15);
	assertEquals(1.5, hc.distanceTo(8-h.x,0,0, 1,0,0, true), 1e-15);
    }

    @Test
    void readerRefusesWhatItCannotPlace(){
	assertThrows(Exception.class, () -> read("read geom\nunit 1\nsphere 1 1 3\nend geom"));
	// A hole before any cell, and then a hole naming a unit that is never defined.
	assertThrows(Exception.class, () -> read("read geom\nunit 1\nhole 2 0 0 0\nend geom"));
	assertThrows(Exception.class, () -> read("read geom\nunit 1\ncuboid 1 1 6p1\nhole 2 0 0 0\nend geom"));
	// cells that do not nest, a hole outside its cell, overlapping holes
	assertThrows(Exception.class, () -> read("unit 1\ncuboid 1 1 4p2 1 -1\ncuboid 1 1 6p1.5\n"));
	assertThrows(Exception.class, () -> read("unit 2\ncylinder 1 1 1 2p1\nunit 1\ncuboid 0 1 6p3\nhole 2 2.5 0 0\n"));
	// The two radius 1 cylinders, at 1 and -0.5, are only 1.5 apart.
	assertThrows(Exception.class, () -> read("unit 2\ncylinder 1 1 1 2p1\nunit 1\ncuboid 0 1 6p3\nhole 2 1 0 0\nhole 2 -0.5 0 0\n"));
    }

    @Test
    void separationOfCuboidsAndCylinders(){
	Unit u = new Unit(1);
	CylinderCell a = new CylinderCell(0, 0, 1, -1, 1, new Material[]{null}, u);
	CuboidCell b = new CuboidCell(-1, 1, -1, 1, -1, 1, new Material[]{null}, u);
	// Two radius 1 cylinders offset by 2 just touch, which counts as separated.
	assertTrue(a.isSeparatedFrom(a, 2, 0, 0));
	assertFalse(a.isSeparatedFrom(a, 1.9, 0, 0));
	// touching in z counts as separated, as it does for two cuboids
	assertTrue(a.isSeparatedFrom(b, 0, 0, 2));
	// With the two offset 1.8 in x and y, the nearest cube corner is 1.13 from the axis, beyond
	// the radius. At 1.5 it is 0.71, inside the radius.
	assertTrue(a.isSeparatedFrom(b, 1.8, 1.8, 0));
	assertFalse(a.isSeparatedFrom(b, 1.5, 1.5, 0));
	// The cube's corners are sqrt(2) from the axis, within the radius 2 cylinder.
	assertTrue(b.isInside(new CylinderCell(0, 0, 2, -2, 2, new Material[]{null}, u), 0, 0, 0));
	assertFalse(a.isInside(b, 0.5, 0, 0));
    }
}
