package Neptune.View3D;

/***
**
**	Shape3D
**
**	A body shape; View3D only keeps an array of them
**/
class Shape3D {
}
