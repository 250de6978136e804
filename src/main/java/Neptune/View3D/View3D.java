/*
 * Opens an AWT frame holding a JOGL canvas and draws a small hand-built scene of a box, a cylinder
 * and a sphere with fixed-function OpenGL lighting. The constructor sets up growable arrays and
 * builds the bodies through MakeTestUnit. Its builders (MakeRPP, MakeRCC, MakeSPH) append polygon
 * surfaces to the shared bodies array and register material names with MaterialAdd. initialize
 * then resets the view and gives uncoloured materials palette colours. On each display,
 * restOfDrawWithOpenGL sets the projection, places the eye and light from spherical angles, and
 * calls Draw twice; m_change decides whether Draw compiles display list 1 or replays it.
 */
package Neptune.View3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.gl2.GLUgl2;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.FloatBuffer;
import java.util.ListIterator;

/***
**
**	View3D
**	
**	Resposnible for drawing 3D objects
**/
class View3D implements GLEventListener {
	/**
	 * Static because main's window listener and restOfDrawWithOpenGL both read it; the aspect
	 * ratio comes from the frame's size, not the canvas's.
	 */
	static Frame		frame;
	static boolean	gotto = true;
	static GLCanvas 	glcanvas;
	/**
	 * Display-list flag passed to Draw: 1 compiles list 1 on the next display, 0 replays it.
	 * MakeTestUnit and initialize set it to 1, and every draw clears it.
	 */
	public 	int 			m_change;

	/**
	 * Refreshed from the drawable at the start of every display call, so it is only meaningful
	 * inside a GL callback.
	 */
	static GL2			gl;
	static GLUgl2		glu;

	/**
	 * Each store pairs an array with a capacity (_max) and a fill count (_size); the Grow methods
	 * double the capacity by copying.
	 */
	Point3D					points[];
	int						point_max,point_size;
	Surface3D				surfaces[];
	int						surface_max,surface_size;
	Unit3D					units[];
	int						unit_max,unit_size;
	/**
	 * Builders write the new body at bodies[body_size] and then increment. Growing as soon as the
	 * count reaches capacity keeps that next slot allocated, which MakeSPH and drawtriangle rely
	 * on.
	 */
	Body3D					bodies[];
	int						body_max,body_size;
	Shape3D					shapes[];
	int						shape_max,shape_size;

	/**
	 * Indexed by Body3D.material; names stay unique because MaterialAdd returns the existing index
	 * for a repeated name.
	 */
	public Material			materials[];
	public int				material_max;
	public int				material_size;


/***
**	The Parameters which determine how things are drawn on the screen
**/

	public static float deltaAngle = ((float) (Math.PI/60.));

	/**
	 * Angles are in steps of deltaAngle = π/60, i.e. 3 degrees, so the default eye sits at azimuth
	 * -75° and polar angle 66° from +z.
	 */
	public static float eyeAzimuthalAngle0 = -25.0f*deltaAngle;
	public static float eyePolarAngle0     = 22.0f*deltaAngle;
	public static float eyeRadius0 = 0.0f;  // compute it later 

	public static float eyeAzimuthalAngle = eyeAzimuthalAngle0;
	public static float eyePolarAngle     = eyePolarAngle0;
	/**
	 * Overwritten with 4*dmax on every draw before it is used.
	 */
	public static float eyeRadius         = eyeRadius0;

	/**
	 * Default light direction: azimuth -30°, polar angle 75°.
	 */
	public static float lightAzimuthalAngle0 = -10.0f*deltaAngle;
	public static float lightPolarAngle0 = 25.0f*deltaAngle;
	/**
	 * Only scales the light position vector; the light is directional, so this magnitude does not
	 * change its direction.
	 */
	public static float lightRadius0 = 100000;

	public static float lightAzimuthalAngle = lightAzimuthalAngle0;
	public static float lightPolarAngle     = lightPolarAngle0;
	public static float lightRadius         = lightRadius0;
	
	/**
	 * Recomputed as frame height / width on every draw and used only by the perspective frustum.
	 */
	public static float aspectRatio = 0.79f;
	/**
	 * Added to each vertex by ConvexSurfaceDraw but not by SurfaceOutline; initialize sets them to
	 * zero.
	 */
	public static float xc = 0,yc=0,zc=0;
	/**
	 * Pan offsets added to the bounding-box centre that the eye looks at.
	 */
	public static float dxc=0,dyc=0,dzc=0;
	/**
	 * Up vector for gluLookAt; the polar-angle clamp in restOfDrawWithOpenGL keeps the view
	 * direction from lining up with it.
	 */
	public static float upx=0,upy=0,upz=1;  

	float delta;
	/**
	 * A negative dmax tells the next draw to derive dmax and the dmin chain from the bounds; both
	 * projection branches then overwrite dmin and dmax with fixed values.
	 */
	public float dmin,dmax,dmin0,dmin00;
	int m_cy, m_cx;
	public boolean change = true;

	int m_printit;
	/**
	 * true selects glOrtho and false selects glFrustum in restOfDrawWithOpenGL.
	 */
	boolean ortho = true;

	int		m_hPalette;
	boolean IncludeAllUnits;
	boolean DrawUnitsOnce;

	public float	dirx,diry,dirz;
	public float	shrink;

	/**
	 * Scene bounds used to centre the view and, while dmax is negative, to size it.
	 */
	float		xmin;
	float		xmax;
	float		ymin;
	float		ymax;
	float		zmin;
	float		zmax;
	/**
	 * Clear colour, mid grey by default.
	 */
	float		bgRed=0.5f,bgGreen=0.5f,bgBlue=0.5f;	

	/**
	 * Subdivision levels for spheres: each level multiplies the 20 icosahedron faces by 4, so the
	 * default 4 gives 20*256 = 5120 triangles.
	 */
	int		sphereDepth;
	/**
	 * Segments around a cylinder: 30 gives 60 ring points and 32 surfaces.
	 */
	int		m_CylinderRes;
	int		m_Surfaces;

	// Icosahedron vertices and faces used to build spheres

double X=.525731112119133606;
/**
 * X² + Z² = 1 (about 0.2764 + 0.7236), so every vdata vertex, a cyclic arrangement of ±X, 0 and
 * ±Z, lies on the unit sphere.
 */
double Z=.850650808352039932;

/**
 * Twelve icosahedron vertices, used by subdivide as unit direction vectors.
 */
double vdata[][]={{-X,0.0,Z},{X,0.0,Z},{-X,0.0,-Z},{X,0.0,-Z},
{0.0,Z,X},{0.0,Z,-X},{0.0,-Z,X},{0.0,-Z,-X},
{Z,X,0.0},{-Z,X,0.0},{Z,-X,0.0},{-Z,-X,0.0},
};

/**
 * Twenty faces, each made of three indices into vdata. Face {0,4,1}, for one, winds clockwise as
 * seen from outside, and drawtriangle adds its points in reverse.
 */
int tindices[][]={{0,4,1},{0,9,4},{9,5,4},{4,5,8},{4,8,1},
         {8,10,1},{8,3,10},{5,3,8},{5,2,3},{2,7,3},
         {7,10,3},{7,6,10},{7,11,6},{11,0,6},{0,1,6},
         {6,1,10},{9,0,11},{9,11,2},{9,2,5},{7,2,11}};


	/**
	 * Called by the canvas for each repaint. It fetches a fresh GL2 and GLU before drawing, and
	 * any exception thrown while drawing is caught and discarded so the callback returns normally.
	 */
	public void	display(GLAutoDrawable drawable) {
		gl		= drawable.getGL().getGL2();
		glu			= new GLUgl2();
		try {
			restOfDrawWithOpenGL();
		} catch (Exception e) {}
	}

	/***
	**	Builds the scene once, from the constructor, and again when the menus change the
	**	sphere or cylinder resolution; display() only draws it.
	**/
	void MakeTestUnit() {
			// Resetting both counts makes a rebuild overwrite the earlier unit and bodies from
			// slot 0 instead of appending. Materials are not reset, but MaterialAdd finds the
			// three names again and returns the same indices.
			unit_size = 0;
			body_size = 0;
			units[unit_size] = new Unit3D();
			unit_size++;
			// Grow as soon as the count reaches capacity so units[unit_size] is always a free
			// slot.
			if(unit_size == unit_max) UnitGrow();

		//	for testing we'll create a unit by hand here.....

			Body3D body = MakeRPP( -5.0,  -5.0,  -5.0, 
			 	 5.0,  5.0,  5.0, MaterialAdd("Test"));
			// The scene is a cube of side 10 centred on the origin, a cylinder of height 8 and
			// radius 4 centred at (-12,0,0), and a sphere of radius 4 centred at (12,0,0).
			units[unit_size-1].addBody(body);
			units[unit_size-1].addBody(MakeRCC(8.0, 4.0, -12.0, 0.0, 0.0, MaterialAdd("Cylinder")));
			units[unit_size-1].addBody(MakeSPH(4.0, 12.0, 0.0, 0.0, MaterialAdd("Sphere")));
			// Makes Draw recompile display list 1 on the next display so the rebuilt bodies
			// appear.
			m_change = 1;
	}

	public void	dispose(GLAutoDrawable drawable) {
	}

	public void	init(GLAutoDrawable drawable) {
	}

	/**
	 * Does nothing; the projection is rebuilt from the frame size on every display instead.
	 */
	public void	reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
	}

	
	public static void main(String[] args) {
		try {
			// Requests the fixed-function GL2 profile, which the immediate-mode and display-list
			// calls in Draw need.
			GLProfile	glp		= GLProfile.get(GLProfile.GL2);
			GLCapabilities	caps	= new GLCapabilities(glp);

			glcanvas			= new GLCanvas(caps);
			View3D		vd		= new View3D(args);
			
			// Attaching the View3D as listener makes display() run on each repaint.
			glcanvas.addGLEventListener(vd);
			glcanvas.setSize(400, 400);

			frame 				= new Frame(" View3D");
			// Only the 'e' key prints a message; all other keys are ignored.
			frame.addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
					if(e.getKeyChar() == 'e') System.out.println(" Got to e");
				}
			
				@Override
				public void keyPressed(KeyEvent e) {
					
				}
			
				@Override
				public void keyReleased(KeyEvent e) {}
			});
			frame.setMenuBar(new ViewMenuBar(vd));
			frame.setSize(900,900);
			frame.setLocation(0,0);
			frame.setBackground(java.awt.Color.WHITE);
			// Closing the window destroys the canvas, releasing its GL context, and then ends the
			// JVM.
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					glcanvas.destroy();
					System.exit(0);
				}
			});
			// In the frame's default border layout the canvas fills the content area, so the
			// 400x400 size gives way to the 900x900 frame.
			frame.add(glcanvas);
			frame.setVisible(true);
		}
		catch(Exception e) {
			// Any setup failure is printed to standard output and main returns.
			e.printStackTrace(System.out);
		}
    }

	View3D(String args[]) throws Exception {
		shape_size = 0;

		/*  Default Initializations  */
		IncludeAllUnits = true;
		DrawUnitsOnce	= false;
		// MakeSPH and MakeRCC read these defaults, so they must be set before MakeTestUnit runs.
		sphereDepth	= 4;
		m_CylinderRes = 30;

		// Capacities start at 1000, or 100 for materials, and double when full.
		point_max=1000; point_size=0; points = new Point3D[point_max];
		surface_max=1000; surface_size=0; surfaces = new Surface3D[surface_max];
	 	unit_max=1000; unit_size=0; units = new Unit3D[unit_max];
	 	body_max=1000; body_size=0; bodies = new Body3D[body_max];
	 	material_max=100; material_size=0; materials = new Material[material_max];
	 	shape_max=1000; shape_size=0; shapes = new Shape3D[shape_max];
		// The materials must exist before initialize() gives them their colours.
		MakeTestUnit();
		initialize();
	}
/***
**	
**	RCC: right circular cylinder of height d_H and radius d_r
**	centred at (xbar, ybar, zbar), axis along z
**	
**/
	Body3D MakeRCC(double d_H, double d_r, double xbar, double ybar, double zbar, 
		int material) {
		int	axes = m_CylinderRes;
		int i;
		double theta;
		double x,y,z;
		double d_nx, d_ny, d_nz;
		Point3D points[];

		//   Compute sites
		points = new Point3D[2*axes];
		theta = 0. ;
		for (i = 0;i < axes;i++) {
			x = xbar + d_r*Math.cos(theta);
			y = ybar + d_r*Math.sin(theta);
			z = zbar -0.5* d_H;
			d_nx = 0.;
			d_ny = 0.;
			d_nz = -1.;
			points[i] = new Point3D(x, y, z, d_nx, d_ny, d_nz);
			// Math.acos(-1.0) is π.
			theta = theta + (2.*Math.acos(-1.0))/axes;
		}
		theta = 0. ;
		for (i = axes ;i < (2*axes) ;i++) {
				x = xbar + d_r*Math.cos(theta);
				y = ybar + d_r*Math.sin(theta);
				z = zbar +0.5 * d_H;
				d_nx = 0.;
				d_ny = 0.;
				d_nz = 1.;
				points[i] = new Point3D(x, y, z, d_nx, d_ny, d_nz);
				theta = theta + 2.*Math.acos(-1.0)/axes;
		}
		Surface3D	tmpSurffaces[];
		tmpSurffaces = new Surface3D[2 + axes];
		 //  Surf 000 is the BOTTOM!!!
		tmpSurffaces[0] = new Surface3D();
		// The bottom cap lists its ring backwards so that, like the top cap, it winds
		// counterclockwise as seen from outside, which OpenGL's default treats as the front face.
		for (i = 0; i < axes; i++)  tmpSurffaces[0].add(points[axes - 1 - i]);
		tmpSurffaces[1] = new Surface3D();
		// The top cap uses increasing angle, which is counterclockwise seen from above.
		for (i = axes; i < 2*axes; i++)  tmpSurffaces[1].add(points[i]);
		double theta3 = 0.;
			// Each side quad goes bottom i, bottom i+1, top i+1, top i, counterclockwise seen from
			// outside. Its corners are copies, so the radial normals set here leave the cap
			// normals on the ring points unchanged.
			for(i=0;i<axes;i++) {
				// Radial normals at the quad's two edge angles, so neighbouring quads share
				// normals along their common edge and smooth shading rounds the side.
				float n0x = (float) Math.cos(theta3);
				float n0y = (float) Math.sin(theta3);
				float n1x = (float) Math.cos(theta3+2.*Math.acos(-1.0)/axes);
				float n1y = (float) Math.sin(theta3+2.*Math.acos(-1.0)/axes);
				tmpSurffaces[i + 2] = new Surface3D();
				Point3D np;
				np = new Point3D(points[i]);
				np.setNormal(n0x, n0y, 0.0);
				tmpSurffaces[i + 2].add(np);
				// The last quad wraps to points 0 and axes to close the ring: with axes = 30, quad
				// 29 uses points 29, 0, 30 and 59.
				if(i != axes-1) {		
					np = new Point3D(points[i+1]);
					np.setNormal(n1x, n1y, 0.0);
					tmpSurffaces[i + 2].add(np);

					np = new Point3D(points[i+1+axes]);
					np.setNormal(n1x, n1y, 0.0);
					tmpSurffaces[i + 2].add(np);
				} else {
					np = new Point3D(points[0]);
					np.setNormal(n1x, n1y, 0.0);
					tmpSurffaces[i + 2].add(np);
				
					np = new Point3D(points[axes]);
					np.setNormal(n1x, n1y, 0.0);
					tmpSurffaces[i + 2].add(np);
				}
				np = new Point3D(points[i+axes]);
				np.setNormal(n0x, n0y, 0.0);
				tmpSurffaces[i + 2].add(np);
				theta3 += ((float) 2.*Math.acos(-1.0)/axes);
			}
		// The body holds the bottom cap, then the axes side quads, then the top cap; original_cell
		// records its slot index.
		bodies[body_size] = new Body3D();
		bodies[body_size].material = material;
		bodies[body_size].original_cell = body_size;
		bodies[body_size].goodbad = 1;
		bodies[body_size].add(tmpSurffaces[0]);
		for(i=0;i<axes;i++) bodies[body_size].add(tmpSurffaces[i+2]);
		bodies[body_size].add(tmpSurffaces[1]);
		body_size++;
		if(body_size == body_max) BodyGrow();
		return bodies[body_size-1];
	}

	/**
	 * Doubles the capacity, e.g. from 1000 to 2000, copying references so bodies already returned
	 * to callers are still in the array.
	 */
	void BodyGrow() {
		Body3D newbods[];

		newbods = new Body3D[2*body_max];
		for(int i=0; i < body_max; i++)  newbods[i] = bodies[i];
		body_max *= 2;
		bodies = newbods;
		debug("\n [Increased size of BodyArray from "+(body_max/2)+" to "+body_max+"\n");
	}

	void UnitGrow() {
		Unit3D newunits[];

		newunits = new Unit3D[2*unit_max];
		for(int i=0;i<unit_max;i++) newunits[i] = units[i];
		unit_max *= 2;
		units = newunits;
		debug("\n [Increased size of UnitArray from "+(unit_max/2)+" to "+unit_max+"\n");
	}

	void debug(String s) { System.out.println(s); }

/***
**
**
** Draw Facets 
**
**
**/
	void Draw(int bodies_list_selection, GL2 gl) throws Exception {
		int mat,ib;
		Surface3D theSurf;

		ListIterator sf;
		int	order[];
		// Identity order, so bodies are drawn in index order.
		order = new int[body_size];
		for(int i=0;i<body_size;i++) order[i] = i;

	    // With 1, the outlines and fills are recorded into list 1 while they draw. Any other value
	    // replays the last compiled list, so changes to bodies or materials show only after
	    // m_change is set to 1.
	    if(bodies_list_selection == 1) {
			gl.glNewList(1, GL2.GL_COMPILE_AND_EXECUTE);
			// Outlines are black; with GL_COLOR_MATERIAL on, glColor also sets the ambient and
			// diffuse material.
			gl.glColor4f(0.f, 0.f, 0.f, 1.f);
			for (int i = 0; i < body_size; ++i) {
				ib = order[i];
				// Groom
				if((bodies[ib].material < 0) && (bodies[ib].visible > 0) )  
					bodies[ib].visible = 2;
				// visible 2 draws the outline only, 3 draws outline and fill, and 1 draws the fill
				// only. A visible body with a negative material is forced to 2, so the fill loop
				// never indexes materials with a negative value.
				if(bodies[ib].visible > 1) {
					sf = bodies[ib].laidSurfaces.listIterator(0);
					for( ; sf.hasNext(); ) {
						SurfaceOutline((Surface3D) sf.next(), gl);
					}	 
				}
			}
			for (int i = 0; i < body_size; ++i) {
				ib = order[i];
				if(bodies[ib].visible == 1 || bodies[ib].visible == 3) {
					mat = bodies[ib].material;
					gl.glColor4f(materials[mat].Red, materials[mat].Green, materials[mat].Blue, materials[mat].Transparency);
					// Bodies whose material alpha is 0 or less are skipped in the fill pass.
					if(materials[mat].Transparency > 0.0) {
						sf = bodies[ib].laidSurfaces.listIterator(0); 
						for( ; sf.hasNext(); ) {
							theSurf = (Surface3D) sf.next();
							// A surface with m_shape 1 goes to ConcaveSurfaceDraw. Its return
							// value 0 is stored, so later compiles send that surface to
							// ConvexSurfaceDraw.
							if(theSurf.m_shape == 1) {
								theSurf.m_shape = ConcaveSurfaceDraw(theSurf);
							} else {
								ConvexSurfaceDraw(gl, theSurf);
							}
						}
					}
				}
			}
			gl.glEndList();
		} else {
			gl.glCallList(1);
		}
	}

	/**
	 * Draws the surface border as a closed line loop at the raw point coordinates, without the
	 * xc/yc/zc offset that ConvexSurfaceDraw adds.
	 */
	void SurfaceOutline(Surface3D s, GL2 gl) {
        Point3D np;
        ListIterator nextp;
	    nextp = s.laidPoints.listIterator(0); 
		gl.glBegin(GL2.GL_LINE_LOOP);
		for( ; nextp.hasNext() ; ) {
			np = (Point3D) nextp.next();
			gl.glNormal3f( np.nx,  np.ny, np.nz);
			gl.glVertex3f(  np.x,   np.y,  np.z);
		}
		gl.glEnd();
	}

	/**
	 * Makes no GL calls; it only prints and returns 0, which Draw writes into m_shape.
	 */
	int ConcaveSurfaceDraw(Surface3D surf) {
		debug("DUMMY: ConcaveeSurfaceDraw");
		return 0;
	}

	/**
	 * Draws the points as one GL_POLYGON, which fills correctly only for convex, planar point
	 * lists; each vertex carries its own normal for smooth shading.
	 */
	void ConvexSurfaceDraw(GL2 gl, Surface3D surf) {
        Point3D np;
        ListIterator nextp;
	    nextp = surf.laidPoints.listIterator(0); 

		gl.glBegin(GL2.GL_POLYGON);

		for( ; nextp.hasNext() ; ) 	{
			np = (Point3D) nextp.next();
			gl.glNormal3f( np.nx,  np.ny, np.nz);
			gl.glVertex3f(xc+ np.x,yc+  np.y,zc+ np.z);
		}
		gl.glEnd();
	}


	/**
	 * Doubles the capacity, e.g. from 100 to 200; MaterialAdd calls it before storing rather than
	 * after.
	 */
	void MaterialGrow() {

		Material	newmats[] = new Material[2*material_max];

		for(int i=0;i<material_max;i++) newmats[i] = materials[i];
		
		material_max *= 2;
		materials = newmats;

		debug("\n [Increased size of Materials from "+(material_max/2)+" to "+material_max);
	}

	/***
	**
	**
	** Add a Material to the materials set
	**
	**/
	int MaterialAdd(String name) {

		// Linear search by exact name, so a duplicate gets the earlier index: "Test", "Cylinder"
		// and "Sphere" get 0, 1 and 2, and repeat calls return the same.
		for(int i=0 ; i < material_size ; i++) if(name.compareTo(materials[i].name) == 0) return i;
		if(material_size == material_max) MaterialGrow();
		materials[material_size] = new Material(name);
		material_size++;
		return (material_size - 1);
	}

	

	/***
	**
	**
	** RESET initialization
	**
	**/
	void initialize () {

		m_cy = 0;
		m_cx = 0;
		m_hPalette = 0;
		m_change = 1; /* m_change set to one means to rebuild the display list  */
		m_printit = 0;

		// Makes the next draw re-derive dmax, dmin00, dmin0 and dmin from the bounds.
		dmax = ((float) -1.0);

		IncludeAllUnits	= true;
		DrawUnitsOnce	= false;
		shrink			= ((float) 1.0);
		xc = ((float) 0.0);
		yc = ((float) 0.0);
		zc = ((float) 0.0);
		dirx = ((float) 0.0);
		// dirx..dirz are recomputed from the eye angles on each draw, so these values last only
		// until then.
		diry = (float) (- ((float) (1.0)));
		dirz = ((float) 0.0);
		upx = (float) 0.0;
		upy = (float) 0.0;
		upz = (float) 1.0;
		setDefaultColors();
	}

	/***
	**
	**
	** Set the Material Default colors
	**
	**/
	void setDefaultColors() {
		// Twelve palette entries, read across the three arrays at the same index: entry 0 is
		// (1,0,0), entry 1 is (0,1,0) and entry 2 is (0,0,1).
		float fred[] = {  1.f ,  0.f ,  0.f , 1.f ,
			1.f ,  0.f , 1.f , 1.f ,
			0.f ,  0.5f ,  0.5f , 0.f };
	    float fblue[] = {  0.f ,  0.f ,  1.f , 0.f ,
			1.f ,  1.f , 0.f , 0.5f ,
			0.5f ,  0.f ,  1.f , 1.f };
	    float fgreen[] = {  0.f ,  1.f ,  0.f , 1.f ,
			0.f ,  1.f , 0.5f , 0.f ,
			1.f ,  1.f ,  0.f , 0.5f };
		int col = 0;
		// After all 12 entries are used, col restarts and offset doubles. The 13th uncoloured
		// material therefore gets (0.5,0,0) and the 25th gets (0.25,0,0).
		float offset = 1;

		 debug("SetDefaultColors: Setting default colors:");
		for (int i=0; i < material_size; ++i) { 
			// Only materials whose Red is negative get a palette colour; others keep their colour
			// and do not advance the palette.
			if(materials[i].Red < 0) {
	          materials[i].Red 	     = fred[col]/offset;
	          materials[i].Green 	 = fgreen[col]/offset;
	          materials[i].Blue 	 = fblue[col]/offset;
	          col++;
	          if(col == 12) {
				  col = 0;
				  offset = offset * 2;
			  } 
			}
	 		debug("SetDefaultColors: For material "+i+" == "+materials[i].name+" ("+materials[i].Red+","+materials[i].Green+","+materials[i].Blue+")");
		}
	}

	void restOfDrawWithOpenGL() throws Exception {
		float lightPosition[];
		float ambientIntensity[] = { 0.5f, 0.5f, 0.5f, 1.f };
		float diffuseIntensity[] = { 0.5f, 0.5f, 0.5f, 1.f };
		float materialSpecular[] = { 0.25f, 0.25f, 0.25f, 1.f };
		float specularExponent[] = { 0.125f, 0.125f, 0.125f, 1.f };

		float xe,ye,ze;
		float xcenter, ycenter, zcenter;
		float borderx, bordery, borderz;

		/*  Graphic Initializations  */
		gl.glShadeModel(gl.GL_SMOOTH);  // Only one switch in OpenGL : FLAT vs SMOOTH
		/*  Enable Lighting  */

		gl.glEnable(gl.GL_LIGHTING);
		/*  Antialias the lines  */
		gl.glEnable(gl.GL_LINE_SMOOTH);
		/* Enable Color Material */
		gl.glEnable(gl.GL_COLOR_MATERIAL);
		gl.glColorMaterial(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT_AND_DIFFUSE);
		gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT_AND_DIFFUSE, FloatBuffer.wrap(diffuseIntensity));
		/*  Enable Cull Face  */
		gl.glEnable(gl.GL_CULL_FACE);
		/*  Enable Depth Test  */

		gl.glEnable(gl.GL_DEPTH_TEST);

		/*  Note that the OpenGL transparency function blends
		**  based on the Alpha value.
		*/

		gl.glEnable(gl.GL_BLEND);
		// Standard alpha blending: the result is alpha * fill colour + (1 - alpha) * what is
		// behind it, so a Transparency of 0.5 mixes the two half and half.
		gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);

		/*  Background color  */
		gl.glClearColor(bgRed, bgGreen, bgBlue, 1.f);
		gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);

		// The view centre is the middle of the bounds plus the pan offsets; x from -5 to 5 with
		// dxc = 0 gives 0.
		xcenter = (xmin + xmax) / 2.f + dxc;
		ycenter = (ymin + ymax) / 2.f + dyc;
		zcenter = (zmin + zmax) / 2.f + dzc;

		/*  Compute size of outer box  */
		borderx = (xmax - xmin);
		bordery = (ymax - ymin);
		borderz = (zmax - zmin);

		// The largest box edge becomes dmax and dmin00 = dmax/50, so a 10-unit box gives dmax 10
		// and dmin 0.2. The projection below then overwrites dmin and dmax.
		if (dmax < 0) {
			dmax = borderx;
			if (dmax < bordery) dmax = bordery;
			if (dmax < borderz)  dmax = borderz;
			dmin00 = dmax / ((float) 50.);
			dmin0 = dmin00;
			dmin = dmin0;
		}

		/*  Initialize View  */
		gl.glMatrixMode(gl.GL_PROJECTION);
		gl.glLoadIdentity();

		Dimension size = frame.getSize();
		// A 900x900 frame gives 1.0.
		aspectRatio = (float) (size.getHeight() / size.getWidth());
		debug(" ht "+size.getHeight()+" width "+size.getWidth()+" ratio "+aspectRatio);

		// Fixed half-width 20 scaled by shrink: with shrink 1 the view spans -20..20 in x and y
		// and depth 0 to 80000. The aspect ratio is not applied here.
		if (ortho) {
			dmin = 20;
			dmax = 20;
			gl.glOrtho(-dmax * shrink, dmax * shrink,
							-dmax * shrink, dmax * shrink,
							0.0, ((float) 4000.0) * dmax);
		} else {
			debug(" dmin is "+dmin);
			// dmax/50 as for dmin00 above: a near plane of 4*dmin = 80 would cut the scene at its centre
			dmin =  20 / ((float) 50.);
			dmax =  20;
			// Half-width 0.4 at the near plane and half-height aspectRatio * 0.4, so a taller
			// frame widens the vertical view.
			gl.glFrustum(-dmin, dmin,
								-aspectRatio*dmin, aspectRatio*dmin,
		              								shrink * dmin*4, 14 * dmax);
		}
		debug(" dmax is "+dmax);
		/*  Initialize Eye View  */
		gl.glMatrixMode(gl.GL_MODELVIEW);
		gl.glLoadIdentity();

		// One tenth of dmax, i.e. 2 when dmax = 20.
		delta = dmax/10.f;

		// Converts the spherical eye angles to a unit direction: z = cos(polar), and the xy part,
		// of length sin(polar), points along the azimuth.
		dirz = (float) Math.cos(eyePolarAngle);
		// Scaling cos just below ±1 keeps eyedistinxy above zero, so the direction never lines up
		// exactly with the +z up vector, where gluLookAt has no defined orientation.
		if(Math.abs(dirz) > 0.999999) {
			dirz = dirz * 0.999999f;
		}
		float eyedistinxy;
		// With the defaults, polar 66° gives dirz ≈ 0.407 and azimuth -75° gives dirx ≈ 0.236 and
		// diry ≈ -0.882.
		eyedistinxy = (float) Math.sqrt(1.0f - dirz*dirz);
		dirx = (float) (eyedistinxy * Math.cos(eyeAzimuthalAngle));
		diry = (float) (eyedistinxy * Math.sin(eyeAzimuthalAngle));

		// The eye sits 4*dmax from the centre: 80 with dmax = 20. That lies inside the frustum's
		// range of 1.6 * shrink to 280.
		eyeRadius = 4.0f*dmax; 

		// Eye = centre + eyeRadius * dir; about (18.9, -70.6, 32.5) for a centre at the origin.
		xe = xcenter + dirx*eyeRadius;
		ye = ycenter + diry*eyeRadius ;
		ze = zcenter + dirz*eyeRadius ;

		glu.gluLookAt(xe , ye , ze , 
					xcenter, ycenter , zcenter , 
					upx, upy, upz);

		debug("    Eye at ("+xe+","+ye+" "+ze+")");
		debug("     "+eyePolarAngle+" "+eyeAzimuthalAngle);
		debug(" Center at ("+xcenter+","+ycenter+" "+zcenter+")");
		debug("     Up is ("+upx+","+upy+" "+upz+")");


		// set up the light position

		lightPosition = new float[4];
		// Same angle-to-direction conversion and clamp as for the eye.
		lightPosition[2] = (float) Math.cos(lightPolarAngle);
		if(Math.abs(lightPosition[2]) > 0.999999) {
			lightPosition[2] = lightPosition[2] * 0.999999f;
		}
		float d = (float) Math.sqrt(1.0f - lightPosition[2]*lightPosition[2]);
		lightPosition[0] = (float) (d * Math.cos(lightAzimuthalAngle));
		lightPosition[1] = (float) (d * Math.sin(lightAzimuthalAngle));

		lightPosition[0] *= lightRadius;
		lightPosition[1] *= lightRadius;
		lightPosition[2] *= lightRadius;
		// w = 0 makes LIGHT0 directional. Because it is set after gluLookAt, the view matrix
		// transforms it, so the light stays fixed in the scene as the eye moves.
		lightPosition[3] =0.f;

		debug("Light "+lightPosition[0]+" "+lightPosition[1]+" "+lightPosition[2]);

		gl.glLightfv(gl.GL_LIGHT0, gl.GL_DIFFUSE, FloatBuffer.wrap(diffuseIntensity));

		gl.glLightfv(gl.GL_LIGHT0, gl.GL_AMBIENT,  FloatBuffer.wrap(ambientIntensity));
		gl.glEnable(gl.GL_LIGHT0);
		gl.glLightfv(gl.GL_LIGHT0, gl.GL_POSITION, FloatBuffer.wrap(lightPosition));

		/* Discriminate the cull */
		gl.glCullFace(gl.GL_BACK);
		// Front faces are drawn with back faces culled, then back faces with front faces culled.
		// When m_change is 1, both calls compile list 1; culling is set outside the list, so
		// replays follow each pass's cull face.
		Draw(m_change, gl);
		gl.glCullFace(gl.GL_FRONT);
		Draw(m_change, gl);
		// Later displays replay the compiled list until something sets m_change back to 1.
		m_change = 0;
		/*  Flush buffers  */
		gl.glFlush();
	}

/***
**
**	MakeRPP
**	
**/
	Body3D MakeRPP(double xmin, double ymin, double zmin, 
		double xmax, double ymax, double zmax, int material) {

		// The first letter is zmin (F) or zmax (B), the second ymin (T) or ymax (B), and the third
		// xmin (L) or xmax (R).
		final int FTL=0, FTR=1, FBL=3, FBR=2, BTL=4, BTR=5, BBL=7, BBR=6;
		Point3D points[];
		Surface3D tmpSurffaces[];
		int i,j;

		float normals[][];
		/*  Looking from the negative Y axis towards and through the origin  */
		int faces[][];

		//   Compute the 8 vertices

		points = new Point3D[8];
		tmpSurffaces = new Surface3D[6];
		points[FTL] = new Point3D(xmin, ymin, zmin);
		points[FTR] = new Point3D(xmax, ymin, zmin);
		points[FBR] = new Point3D(xmax, ymax, zmin);
		points[FBL] = new Point3D(xmin, ymax, zmin);
		points[BTL] = new Point3D(xmin, ymin, zmax);
		points[BTR] = new Point3D(xmax, ymin, zmax);
		points[BBR] = new Point3D(xmax, ymax, zmax);
		points[BBL] = new Point3D(xmin, ymax, zmax);

		normals = new float[6][3];
		faces = new int[6][4];

		// Each face lists its corners counterclockwise as seen from outside, matching its outward
		// normal, so GL_BACK culling removes the hidden side.
		normals[0][0]=0; normals[0][1]=0;     normals[0][2]=-1;   faces[0][0] = FBL; faces[0][1] = FBR; faces[0][2] = FTR; faces[0][3] = FTL;
		normals[1][0]=0; normals[1][1]=0;     normals[1][2]=1;    faces[1][0] = BTL; faces[1][1] = BTR; faces[1][2] = BBR; faces[1][3] = BBL;
		normals[2][0]=0; normals[2][1]=-1;    normals[2][2]=0;    faces[2][0] = FTL; faces[2][1] = FTR; faces[2][2] = BTR; faces[2][3] = BTL;
		normals[3][0]=1; normals[3][1]=0;     normals[3][2]=0;    faces[3][0] = FTR; faces[3][1] = FBR; faces[3][2] = BBR; faces[3][3] = BTR;
		normals[4][0]=0; normals[4][1]=1;     normals[4][2]=0;    faces[4][0] = BBL; faces[4][1] = BBR; faces[4][2] = FBR; faces[4][3] = FBL;
		normals[5][0]=-1; normals[5][1]=0;    normals[5][2]=0;    faces[5][0] = BTL; faces[5][1] = BBL; faces[5][2] = FBL; faces[5][3] = FTL;

		// The zmin and zmax faces use the eight shared points directly; each point belongs to only
		// one of them, so setting its normal here causes no clash.
		i=0;
		tmpSurffaces[i] = new Surface3D();
		for (j = 0; j < 4; j++) {
			Point3D p = points[faces[i][j]];
			p.setNormal(normals[i][0], normals[i][1], normals[i][2]);
			tmpSurffaces[i].add(p);
			debug("    Adding point "+faces[i][j]);
		}
		i = 1;
		tmpSurffaces[i] = new Surface3D();
		for (j = 0; j < 4; j++) {
			Point3D p =  points[faces[i][j]];
			p.setNormal(normals[i][0], normals[i][1], normals[i][2]);
			tmpSurffaces[i].add(p);
			debug("    Adding point "+faces[i][j]);
		}

/***
**  
**  All other RPP faces get their own point sets
**
***/
		for (i = 2; i < 6; i++) {
			// Side faces copy their corners, so their normals leave the cap normals on the shared
			// points unchanged.
			tmpSurffaces[i] = new Surface3D();
			for (j = 0; j < 4; j++) {
				Point3D p = new Point3D(points[faces[i][j]]);
				p.setNormal(normals[i][0], normals[i][1], normals[i][2]);
				tmpSurffaces[i].add(p);
				debug("    Adding point "+faces[i][j]);
			}
		}

		bodies[body_size] = new Body3D();
		bodies[body_size].material = material;
		bodies[body_size].original_cell = body_size;
		bodies[body_size].goodbad = 1;
		bodies[body_size].add(tmpSurffaces[0]);
		bodies[body_size].add(tmpSurffaces[1]);
		bodies[body_size].add(tmpSurffaces[2]);
		bodies[body_size].add(tmpSurffaces[3]);
		bodies[body_size].add(tmpSurffaces[4]);
		bodies[body_size].add(tmpSurffaces[5]);

		bodies[body_size].material = material;

		body_size++;
		if(body_size == body_max) BodyGrow();
		return bodies[body_size-1];

	}


/***
**
**	MakeSPH
**	
**/
	Body3D MakeSPH(double radius, double xc, double yc, double zc, int material) {

		int 		i;
		// Local copy of the field, passed as the starting recursion depth. The xc, yc and zc
		// parameters here are the sphere centre, not the static view offsets of the same names.
		int 		sphereDepth = this.sphereDepth;

		// The body is stored at bodies[body_size] before the count advances, because drawtriangle
		// appends each triangle to bodies[body_size]; body_size increments only after all 20 faces
		// are subdivided.
		bodies[body_size] = new Body3D();
		bodies[body_size].material = material;
		bodies[body_size].original_cell = body_size;
		bodies[body_size].goodbad = 1;

		double[] vtx_a = new double[3];
		double[] vtx_b = new double[3];
		double[] vtx_c = new double[3];

		for (i = 0; i < 20; i++) {
			subdivide(vdata[tindices[i][0]], vdata[tindices[i][1]],
			vdata[tindices[i][2]],sphereDepth, (float) xc, (float) yc, (float) zc, (float) radius);
		}

		body_size++;
		if(body_size == body_max) BodyGrow();
		return bodies[body_size-1];
	}
	/**
	 * Splits a spherical triangle into four through its edge midpoints, pushed back onto the unit
	 * sphere, until depth reaches 0; depth 4 turns one face into 256 triangles. The four children
	 * keep the parent's winding.
	 */
	void subdivide(double v1[], double v2[], double v3[], int depth,
		float xc, float yc, float zc, float r) {
		double v12[] = new double[3];
		double v23[] = new double[3];
		double v31[] = new double[3];
		int i;

		if (depth == 0) {
			drawtriangle(v1, v2, v3, xc, yc, zc, r);
			return;
		}

		for (i = 0; i < 3; i++) {
			v12[i] = v1[i]+v2[i];
			v23[i] = v2[i]+v3[i];
			v31[i] = v3[i]+v1[i];
		}

		// Each sum of two neighbouring unit vectors is scaled back to unit length in place.
		v12 = normalize(v12);
		v23 = normalize(v23);
		v31 = normalize(v31);
		subdivide(v1, v12, v31, depth-1, xc, yc, zc, r);
		subdivide(v2, v23, v12, depth-1, xc, yc, zc, r);
		subdivide(v3, v31, v23, depth-1, xc, yc, zc, r);
		subdivide(v12, v23, v31, depth-1, xc, yc, zc, r);
	}
	/**
	 * Scales v to unit length in place and returns the same array; a zero-length vector returns
	 * null.
	 */
	double[] normalize(double v[]) {
		double d;

		d = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if(d==0.0) {
			return null;
		}
		v[0] /= d; v[1] /= d; v[2] /= d;
		return v;
	}

    /**
     * Maps unit directions to points on the sphere of radius R around (xc, yc, zc) and reuses each
     * direction as the vertex normal, which is exact for a sphere.
     */
    void drawtriangle(double v1[], double v2[], double v3[], float xc, float yc, float zc, float R) {

		Point3D p1, p2, p3;
		Surface3D Tri;

		p1 = new Point3D(xc + R * v1[0], yc + R * (float) v1[1], zc + R * (float) v1[2], v1[0], v1[1], v1[2]);
		p2 = new Point3D(xc + R * v2[0], yc + R * (float) v2[1], zc + R * (float) v2[2], v2[0], v2[1], v2[2]);
		p3 = new Point3D(xc + R * v3[0], yc + R * (float) v3[1], zc + R * (float) v3[2], v3[0], v3[1], v3[2]);
		Tri = new Surface3D();
		// Added as p3, p2, p1, the reverse of the order given.
		Tri.add(p3);
		Tri.add(p2);
		Tri.add(p1);
		bodies[body_size].add(Tri);

	}



}
