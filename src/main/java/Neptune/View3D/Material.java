/*
 * Holds one material's name, colour and alpha. The colours start negative to mark them as not yet
 * chosen.
 */
package Neptune.View3D;

/***
**
**	Material
**
**	Name, colour and transparency (alpha) of the bodies made of it
**/
class Material {
	String	name;
	// A negative colour means none given yet: setDefaultColors then picks one from its palette
	float	Red = -1.f, Green = -1.f, Blue = -1.f;
	// Used as alpha: 1 is opaque, 0 hides the body
	float	Transparency = 1.f;

	Material(String name) {
		this.name = name;
	}
}
