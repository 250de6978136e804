/*
 * Groups the polygons of one body in drawing order with the material index and display mode that
 * decide how it is drawn.
 */
package Neptune.View3D;

import java.util.Vector;

/***
**
**	Body3D
**
**	One body: its surfaces in drawing order and its material
**/
class Body3D {
	Vector	laidSurfaces;
	// Index into View3D.materials; below 0 draws the outline only
	int		material;
	// 1 fill, 2 outline, 3 fill and outline, 0 or less hidden
	int		visible;
	int		original_cell;
	int		goodbad;

	Body3D() {
		laidSurfaces = new Vector();
		visible = 1;
	}

	void add(Surface3D s) {
		laidSurfaces.addElement(s);
	}
}
