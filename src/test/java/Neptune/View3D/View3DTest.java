/*
 * Builds the default View3D scene without an OpenGL context and checks the geometry builders and
 * the menu actions. Builders return bodies of laid surfaces whose points carry positions and
 * normals. The helpers check that each polygon is wound outward and that the point normals agree
 * with that winding. Menu actions are fired straight at each item's listeners and change static
 * view angles and pan offsets on View3D, as well as instance fields such as shrink, ortho and
 * m_change.
 */
package Neptune.View3D;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The body builders and the menus of View3D, without a GL context (the menu bar needs a display). */
class View3DTest{
    /**
     * A fresh scene for each test, built in setUp.
     */
    View3D v;

    @BeforeEach
    void setUp() throws Exception{
	// The eye and light angles and the pan centre are static and shared by every View3D. Each test
	// therefore resets them to their starting values, or a rotation in one test would shift the
	// expectations of the next.
	View3D.eyeAzimuthalAngle = View3D.eyeAzimuthalAngle0;
	View3D.eyePolarAngle = View3D.eyePolarAngle0;
	View3D.lightAzimuthalAngle = View3D.lightAzimuthalAngle0;
	View3D.lightPolarAngle = View3D.lightPolarAngle0;
	View3D.dxc = View3D.dyc = View3D.dzc = 0;
	// An empty argument list gives the default scene: three bodies in one unit.
	v = new View3D(new String[0]);
    }

    /** Newell's normal of the polygon in the order its points are drawn (counter-clockwise gives outward). */
    static double[] winding(Surface3D s){
	// The sum runs over each edge (a,b), with the last point wrapping back to the first. The
	// result is twice the polygon's area in length and points the way the right-hand rule gives
	// for the drawing order.
	double n[] = new double[3];
	int m = s.laidPoints.size();
	for(int i = 0; i < m; i++){
	    Point3D a = (Point3D) s.laidPoints.get(i), b = (Point3D) s.laidPoints.get((i + 1) % m);
	    n[0] += (a.y - b.y) * (a.z + b.z);
	    n[1] += (a.z - b.z) * (a.x + b.x);
	    n[2] += (a.x - b.x) * (a.y + b.y);
	}
	return n;
    }

    /** Every point's normal and the winding point away from the centre (cx,cy,cz). */
    static void assertOutward(Body3D b, double cx, double cy, double cz){
	for(Object o : b.laidSurfaces){
	    Surface3D s = (Surface3D) o;
	    double w[] = winding(s);
	    for(Object q : s.laidPoints){
		Point3D p = (Point3D) q;
		// On a convex body, the vector from the centre to any vertex of a face must have a
		// positive dot product with that face's outward winding normal.
		double out[] = {p.x - cx, p.y - cy, p.z - cz};
		assertTrue(w[0]*out[0] + w[1]*out[1] + w[2]*out[2] > 0, "winding points inward");
		// The stored normal must lie on the winding's side and have unit length.
		assertTrue(p.nx*w[0] + p.ny*w[1] + p.nz*w[2] > 0, "normal disagrees with winding");
		assertEquals(1.0, Math.sqrt(p.nx*p.nx + p.ny*p.ny + p.nz*p.nz), 1e-5);
	    }
	}
    }

    @Test
    void constructorBuildsTheSceneOnceAndColoursIt(){
	assertEquals(3, v.body_size);
	assertEquals(1, v.unit_size);
	assertEquals(3, v.units[0].bodies.size());
	// Each material has its palette colour before the first frame, and every body is filled
	for(int i = 0; i < v.material_size; i++){
	    Material m = v.materials[i];
	    assertTrue(m.Red >= 0 && m.Green >= 0 && m.Blue >= 0 && m.Red + m.Green + m.Blue > 0, m.name);
	}
	assertEquals(1.f, v.materials[0].Red);
	for(int i = 0; i < v.body_size; i++) assertEquals(1, v.bodies[i].visible);
	// An m_change of 1 means a display list still has to be built.
	assertEquals(1, v.m_change);
    }

    @Test
    void rppHasSixFacesWithOutwardNormals(){
	// Corners (1,2,3) and (4,6,8) give the centre (2.5,4,5.5) checked below.
	Body3D b = v.MakeRPP(1, 2, 3, 4, 6, 8, v.MaterialAdd("Box"));
	assertEquals(6, b.laidSurfaces.size());
	assertOutward(b, 2.5, 4, 5.5);
	// Each face lies in its plane: the normal axis coordinate is the same at all 4 corners
	double sum[] = new double[3];
	for(Object o : b.laidSurfaces){
	    Surface3D s = (Surface3D) o;
	    assertEquals(4, s.laidPoints.size());
	    Point3D p0 = (Point3D) s.laidPoints.get(0);
	    for(Object q : s.laidPoints){
		Point3D p = (Point3D) q;
		// Every corner has the same projection on the first corner's normal, so the face is flat
		// and the normal is perpendicular to it.
		assertEquals(p0.nx*p0.x + p0.ny*p0.y + p0.nz*p0.z, p0.nx*p.x + p0.ny*p.y + p0.nz*p.z, 1e-6);
	    }
	    sum[0] += p0.nx; sum[1] += p0.ny; sum[2] += p0.nz;
	}
	// Opposite faces have opposite normals, so the six sum to zero.
	assertEquals(0, Math.abs(sum[0]) + Math.abs(sum[1]) + Math.abs(sum[2]), 1e-9);
    }

    @Test
    void rccHasBottomSidesTopWithOutwardNormals(){
	// Twelve segments give 12 side faces plus a bottom and a top: 14 surfaces.
	v.m_CylinderRes = 12;
	// The checks below fix the shape: radius 2 about (1,1) in x,y, running from z = -1 to z = 3,
	// so height 4 centred on z = 1.
	Body3D b = v.MakeRCC(4, 2, 1, 1, 1, v.MaterialAdd("Pipe"));
	assertEquals(14, b.laidSurfaces.size());
	assertOutward(b, 1, 1, 1);
	// The first surface is the bottom, facing -z, and the last is the 12-point top.
	Point3D bottom = (Point3D) ((Surface3D) b.laidSurfaces.firstElement()).laidPoints.get(0);
	Point3D top = (Point3D) ((Surface3D) b.laidSurfaces.lastElement()).laidPoints.get(0);
	assertEquals(-1, bottom.z, 1e-6);
	assertEquals(-1, bottom.nz, 1e-6);
	assertEquals(3, top.z, 1e-6);
	assertEquals(12, ((Surface3D) b.laidSurfaces.lastElement()).laidPoints.size());
	// Surfaces 1 to 12 are the sides: every point sits at radius 2 from the axis and has a
	// horizontal normal.
	for(int i = 1; i < 13; i++){
	    Surface3D side = (Surface3D) b.laidSurfaces.get(i);
	    for(Object q : side.laidPoints){
		Point3D p = (Point3D) q;
		assertEquals(2, Math.hypot(p.x - 1, p.y - 1), 1e-5);
		assertEquals(0, p.nz, 1e-9);
	    }
	}
    }

    @Test
    void sphIsSubdividedIcosahedronOnTheSphere(){
	// Each depth level splits every triangle into four, so depth 2 gives 20*4*4 = 320 triangles.
	v.sphereDepth = 2;
	Body3D b = v.MakeSPH(3, 1, -2, 5, v.MaterialAdd("Ball"));
	assertEquals(20 * 16, b.laidSurfaces.size());
	assertOutward(b, 1, -2, 5);
	for(Object o : b.laidSurfaces)
	    for(Object q : ((Surface3D) o).laidPoints){
		Point3D p = (Point3D) q;
		assertEquals(3, Math.sqrt((p.x - 1)*(p.x - 1) + (p.y + 2)*(p.y + 2) + (p.z - 5)*(p.z - 5)), 1e-5);
		// The normal is the radius vector divided by the radius 3, checked here in x.
		assertEquals(0, (p.x - 1) - 3*p.nx, 1e-5);
	    }
    }

    /** Chooses a menu item as a user does: its listeners get its action. */
    static void choose(ViewMenuBar mb, String label){
	// Only items directly inside each top-level menu are searched. The first label match fires all
	// its listeners once and returns.
	for(int i = 0; i < mb.getMenuCount(); i++){
	    Menu m = mb.getMenu(i);
	    for(int j = 0; j < m.getItemCount(); j++){
		MenuItem mi = m.getItem(j);
		if(mi.getLabel().equals(label)){
		    for(ActionListener l : mi.getActionListeners())
			l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand()));
		    return;
		}
	    }
	}
	// A missing label fails the test rather than passing silently.
	throw new AssertionError("no menu item " + label);
    }

    @Test
    void viewMenusRotateZoomPanAndReset(){
	ViewMenuBar mb = new ViewMenuBar(v);
	// d is the step that every rotate and light item uses.
	float az = View3D.eyeAzimuthalAngle, pol = View3D.eyePolarAngle, d = View3D.deltaAngle;
	choose(mb, "Rotate Left");
	assertEquals(az - d, View3D.eyeAzimuthalAngle, 1e-6);
	choose(mb, "Rotate Right");
	choose(mb, "Rotate Right");
	assertEquals(az + d, View3D.eyeAzimuthalAngle, 1e-6);
	choose(mb, "Rotate Up");
	assertEquals(pol - d, View3D.eyePolarAngle, 1e-6);
	choose(mb, "Rotate Down");
	choose(mb, "Rotate Down");
	assertEquals(pol + d, View3D.eyePolarAngle, 1e-6);
	// Zoom in narrows the orthographic box (smaller shrink) but moves the perspective near plane out
	choose(mb, "Zoom In");
	assertTrue(v.shrink < 1);
	choose(mb, "Perspective");
	assertEquals(false, v.ortho);
	choose(mb, "Zoom In");
	assertTrue(v.shrink > 1);
	choose(mb, "Zoom Out");
	choose(mb, "Zoom Out");
	assertTrue(v.shrink < 1);
	choose(mb, "Orthographic");
	assertEquals(true, v.ortho);
	// Pan left/right moves the centre across the line of sight, up/down along z
	v.delta = 2; v.dirx = 0.6f; v.diry = -0.8f; v.dirz = 0;
	choose(mb, "Pan Left");
	assertEquals(0, View3D.dxc*v.dirx + View3D.dyc*v.diry, 1e-6);
	assertEquals(2, Math.hypot(View3D.dxc, View3D.dyc), 1e-5);
	choose(mb, "Pan Right");
	assertEquals(0, Math.hypot(View3D.dxc, View3D.dyc), 1e-6);
	choose(mb, "Pan Up");
	// Pan Up moves the centre by -delta in z.
	assertEquals(-2, View3D.dzc, 1e-6);
	choose(mb, "Pan Down");
	choose(mb, "Pan Right");
	// This leaves the view panned and zoomed, so Reset View has something to undo.
	choose(mb, "Zoom In");
	choose(mb, "Reset View");
	assertEquals(View3D.eyeAzimuthalAngle0, View3D.eyeAzimuthalAngle);
	assertEquals(View3D.eyePolarAngle0, View3D.eyePolarAngle);
	assertEquals(0, Math.abs(View3D.dxc) + Math.abs(View3D.dyc) + Math.abs(View3D.dzc));
	assertEquals(1, v.shrink);
	assertEquals(1, v.m_change);
    }

    @Test
    void lightBackgroundAndResolutionMenus(){
	ViewMenuBar mb = new ViewMenuBar(v);
	choose(mb, "Light Left");
	choose(mb, "Light Up");
	assertEquals(View3D.lightAzimuthalAngle0 - View3D.deltaAngle, View3D.lightAzimuthalAngle, 1e-6);
	assertEquals(View3D.lightPolarAngle0 - View3D.deltaAngle, View3D.lightPolarAngle, 1e-6);
	choose(mb, "Light Right");
	choose(mb, "Light Down");
	choose(mb, "Light Down");
	choose(mb, "Reset Light");
	assertEquals(View3D.lightPolarAngle0, View3D.lightPolarAngle);
	choose(mb, "Black");
	assertEquals(0, v.bgRed + v.bgGreen + v.bgBlue);
	choose(mb, "White");
	assertEquals(3, v.bgRed + v.bgGreen + v.bgBlue);
	// Resolution rebuilds the same three bodies with the new counts and asks for a new display list
	v.m_change = 0;
	choose(mb, "Sphere Coarser");
	assertEquals(3, v.body_size);
	assertEquals(1, v.m_change);
	// One step coarser leaves 20*64 triangles, which is depth 3. Five more steps end at depth 0,
	// the 20 faces of the bare icosahedron, so coarsening stops at 0.
	assertEquals(20 * 64, v.bodies[2].laidSurfaces.size());
	for(int i = 0; i < 5; i++) choose(mb, "Sphere Coarser");
	assertEquals(0, v.sphereDepth);
	assertEquals(20, v.bodies[2].laidSurfaces.size());
	choose(mb, "Cylinder Finer");
	// One step finer gives 62 surfaces: 60 sides plus a bottom and a top. Six coarser steps then
	// end at 3 segments.
	assertEquals(62, v.bodies[1].laidSurfaces.size());
	for(int i = 0; i < 6; i++) choose(mb, "Cylinder Coarser");
	assertEquals(3, v.m_CylinderRes);
	// Rebuilding replaces the unit's bodies instead of adding more.
	assertEquals(3, v.units[0].bodies.size());
    }
}
