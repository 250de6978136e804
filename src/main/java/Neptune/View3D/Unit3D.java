/*
 * Collects bodies in the order they are added.
 */
package Neptune.View3D;

import java.util.Vector;

/***
**
**	Unit3D
**
**	A group of bodies (a unit or universe)
**/
class Unit3D {
	Vector	bodies;

	Unit3D() {
		bodies = new Vector();
	}

	void addBody(Body3D b) {
		bodies.addElement(b);
	}
}
