/*
 * Stores a vertex as floats, so double inputs lose precision, together with a lighting normal that
 * starts at zero unless one is given. The copy constructor makes an independent point.
 */
package Neptune.View3D;

/***
**
**	Point3D
**
**	A vertex of a surface: its position and the normal used for lighting
**/
class Point3D {
	float	x, y, z;
	float	nx, ny, nz;

	/***
	**	A point with its normal left at 0
	**/
	Point3D(double x, double y, double z) {
		this.x = (float) x;
		this.y = (float) y;
		this.z = (float) z;
	}

	Point3D(double x, double y, double z, double nx, double ny, double nz) {
		this(x, y, z);
		setNormal(nx, ny, nz);
	}

	/***
	**	A new point with the position and normal of p, so the copy's normal can change
	**	without touching p
	**/
	Point3D(Point3D p) {
		this(p.x, p.y, p.z, p.nx, p.ny, p.nz);
	}

	void setNormal(double nx, double ny, double nz) {
		this.nx = (float) nx;
		this.ny = (float) ny;
		this.nz = (float) nz;
	}
}
