/*
 * Builds the viewer's AWT menu bar and handles every item through one listener. The constructor
 * creates each menu from a label list. actionPerformed matches the clicked label against fixed
 * strings and changes camera, light, background or resolution settings, kept partly in static
 * View3D fields and partly in the instance v. It then asks the shared GL canvas to redraw. A label
 * changed in the constructor must be changed in actionPerformed too, or that item only redraws.
 */
package Neptune.View3D;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/***
**
**	ViewMenuBar
**
**	The viewer's menus. Each item changes the view state held in View3D's fields and
**	redraws; items are told apart by their labels.
**/
class ViewMenuBar extends MenuBar implements ActionListener {
	View3D	v;

	ViewMenuBar(View3D v) {
		this.v = v;
		add(makeMenu("File", new String[] {"Exit"}));
		// Each "-" entry becomes a separator rather than an item.
		add(makeMenu("View", new String[] {"Rotate Left", "Rotate Right", "Rotate Up", "Rotate Down", "-",
			"Zoom In", "Zoom Out", "-", "Pan Left", "Pan Right", "Pan Up", "Pan Down", "-",
			"Orthographic", "Perspective", "-", "Reset View"}));
		add(makeMenu("Light", new String[] {"Light Left", "Light Right", "Light Up", "Light Down", "-",
			"Reset Light"}));
		add(makeMenu("Background", new String[] {"Grey", "White", "Black", "Blue"}));
		add(makeMenu("Resolution", new String[] {"Sphere Coarser", "Sphere Finer", "-",
			"Cylinder Coarser", "Cylinder Finer"}));
	}

	/***
	**	A menu of the given items; "-" is a separator
	**/
	Menu makeMenu(String name, String labels[]) {
		Menu	m = new Menu(name);
		for(int i=0; i < labels.length; i++) {
			if(labels[i].equals("-")) {
				m.addSeparator();
			} else {
				MenuItem	mi = new MenuItem(labels[i]);
				// The same listener serves every item, which is why the labels alone tell the
				// items apart.
				mi.addActionListener(this);
				m.add(mi);
			}
		}
		return m;
	}

	public void actionPerformed(ActionEvent e) {
		String	c = e.getActionCommand();
		// The eye looks from (dirx,diry,dirz) towards the centre with z up, so the screen's
		// right points along (-diry, dirx, 0).
		float	r = (float) Math.sqrt(v.dirx*v.dirx + v.diry*v.diry);
		float	rx = (r > 0) ? -v.diry/r : 1.f;
		float	ry = (r > 0) ?  v.dirx/r : 0.f;

		if(c.equals("Exit")) {
			// The canvas is destroyed before the exit, and this branch never reaches the redraw at
			// the end.
			View3D.glcanvas.destroy();
			System.exit(0);
		} else if(c.equals("Rotate Left")) {
			// Each click moves by the fixed step deltaAngle, and repeated clicks add up without
			// wrapping.
			View3D.eyeAzimuthalAngle -= View3D.deltaAngle;
		} else if(c.equals("Rotate Right")) {
			View3D.eyeAzimuthalAngle += View3D.deltaAngle;
		} else if(c.equals("Rotate Up")) {
			View3D.eyePolarAngle -= View3D.deltaAngle;
		} else if(c.equals("Rotate Down")) {
			View3D.eyePolarAngle += View3D.deltaAngle;
		} else if(c.equals("Zoom In")) {
			// A smaller shrink narrows the orthographic box; in perspective shrink moves the
			// near plane out, which narrows the view the other way round.
			if(v.ortho) v.shrink /= 1.25f; else v.shrink *= 1.25f;
		} else if(c.equals("Zoom Out")) {
			// One zoom in followed by one zoom out restores shrink, since the factor 1.25 is
			// applied and then removed.
			if(v.ortho) v.shrink *= 1.25f; else v.shrink /= 1.25f;
		} else if(c.equals("Pan Left")) {
			// The bodies move the named way on the screen, so the centre moves the other way
			View3D.dxc += v.delta*rx;
			// With delta 2 and rx -1, Pan Left adds -2 to dxc.
			View3D.dyc += v.delta*ry;
		} else if(c.equals("Pan Right")) {
			View3D.dxc -= v.delta*rx;
			View3D.dyc -= v.delta*ry;
		} else if(c.equals("Pan Up")) {
			// Up and down pan along z, the screen's up axis, with the same reversed sense as the
			// side pans.
			View3D.dzc -= v.delta;
		} else if(c.equals("Pan Down")) {
			View3D.dzc += v.delta;
		} else if(c.equals("Orthographic")) {
			v.ortho = true;
			// Switching mode resets shrink to 1 because its meaning is reversed between the two
			// modes.
			v.shrink = 1.f;
		} else if(c.equals("Perspective")) {
			v.ortho = false;
			v.shrink = 1.f;
		} else if(c.equals("Reset View")) {
			View3D.eyeAzimuthalAngle = View3D.eyeAzimuthalAngle0;
			View3D.eyePolarAngle = View3D.eyePolarAngle0;
			View3D.dxc = 0; View3D.dyc = 0; View3D.dzc = 0;
			// The angles and centre offsets go back to their starting values before v.initialize
			// runs.
			v.initialize();
		} else if(c.equals("Light Left")) {
			View3D.lightAzimuthalAngle -= View3D.deltaAngle;
		} else if(c.equals("Light Right")) {
			View3D.lightAzimuthalAngle += View3D.deltaAngle;
		} else if(c.equals("Light Up")) {
			View3D.lightPolarAngle -= View3D.deltaAngle;
		} else if(c.equals("Light Down")) {
			View3D.lightPolarAngle += View3D.deltaAngle;
		} else if(c.equals("Reset Light")) {
			// Resetting the light leaves the view angles untouched.
			View3D.lightAzimuthalAngle = View3D.lightAzimuthalAngle0;
			View3D.lightPolarAngle = View3D.lightPolarAngle0;
		} else if(c.equals("Grey")) {
			// The background components range from 0 to 1.
			v.bgRed = 0.5f; v.bgGreen = 0.5f; v.bgBlue = 0.5f;
		} else if(c.equals("White")) {
			v.bgRed = 1.f; v.bgGreen = 1.f; v.bgBlue = 1.f;
		} else if(c.equals("Black")) {
			v.bgRed = 0.f; v.bgGreen = 0.f; v.bgBlue = 0.f;
		} else if(c.equals("Blue")) {
			v.bgRed = 0.1f; v.bgGreen = 0.2f; v.bgBlue = 0.5f;
		} else if(c.equals("Sphere Coarser") || c.equals("Sphere Finer")
				|| c.equals("Cylinder Coarser") || c.equals("Cylinder Finer")) {
			// Depth 0 is the bare icosahedron and each step is 4 times the triangles; a
			// cylinder needs at least 3 sides.
			if(c.equals("Sphere Coarser") && v.sphereDepth > 0) v.sphereDepth--;
			// sphereDepth is kept between 0 and 6.
			if(c.equals("Sphere Finer") && v.sphereDepth < 6) v.sphereDepth++;
			// A count of 16 becomes 8, and halving stops once the count is 3 or less.
			if(c.equals("Cylinder Coarser") && v.m_CylinderRes > 3) v.m_CylinderRes /= 2;
			if(c.equals("Cylinder Finer")) v.m_CylinderRes *= 2;
			// MakeTestUnit runs after any of the four items, even when a bound left the value
			// unchanged.
			v.MakeTestUnit();
		}
		// No redraw is requested while there is no canvas.
		if(View3D.glcanvas != null) View3D.glcanvas.display();
	}
}
