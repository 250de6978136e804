/*
 * Holds one polygon's points in drawing order and a flag marking it as convex or concave.
 */
package Neptune.View3D;

import java.util.Vector;

/***
**
**	Surface3D
**
**	One polygon: its points in drawing order, counter-clockwise seen from outside
**/
class Surface3D {
	Vector	laidPoints;
	// 0 for a convex polygon, 1 for a concave one
	int		m_shape;

	Surface3D() {
		laidPoints = new Vector();
		m_shape = 0;
	}

	void add(Point3D p) {
		laidPoints.addElement(p);
	}
}
